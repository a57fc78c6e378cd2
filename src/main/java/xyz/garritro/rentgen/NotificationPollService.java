package xyz.garritro.rentgen;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Периодический опрос уведомлений (см. NotificationHelper.schedule). */
public class NotificationPollService extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            NotificationHelper.pollOnce(getApplicationContext());
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }
}
