/*
 * Robolectric tests of background notification polling. Building MainActivity schedules one
 * periodic JobScheduler job for NotificationPollService, and the settings switch cancels it and
 * schedules it again. Running the job posts a system notification for each unread server
 * notification only once. The settings test button either asks for POST_NOTIFICATIONS or posts a
 * notification. setUp signs in and keeps the token for direct server calls through TestStub.call.
 */
package xyz.garritro.rentgen;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private Application app;
    private String token;

    @Before
    public void setUp() throws Exception {
        TestStub.base();
        app = RuntimeEnvironment.getApplication();
        token = TestStub.signIn(app).getString("token");
    }

    private List<JobInfo> jobs() { return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs(); }

    private NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /**
     * Titles of the notifications currently posted, read from each one's EXTRA_TITLE.
     */
    private List<String> posted() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm()).getAllNotifications())
            out.add(n.extras.getString(Notification.EXTRA_TITLE));
        return out;
    }

    /** A developer's reply to a new bug report of the account: one unread notification; returns its title. */
    private String reply() throws Exception {
        int id = TestStub.call("POST", "/bugs", new JSONObject().put("category", "bug").put("message", "Не грузится карточка").toString(), token).getInt("id");
        // The reply call is sent without a token.
        TestStub.call("POST", "/stub/bugs/" + id + "/reply", new JSONObject().put("text", "Исправили").toString(), null);
        return "Баг-репорт #" + id + ": ответ разработчика";
    }

    private void runJob() {
        // The job is run by calling onStartJob directly on a built service rather than through the
        // scheduler; the null parameters are not read by the test.
        Robolectric.buildService(NotificationPollService.class).create().get().onStartJob(null);
        TestStub.settle();
    }

    @Test
    public void switchSchedulesAndCancelsJob() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, jobs().size());
        JobInfo job = jobs().get(0);
        assertEquals(NotificationPollService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Turning the switch off cancels the job and stores the setting as disabled.
        MainActivityTest.click(MainActivityTest.find(s.getWindow().getDecorView(), "Фоновые уведомления"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(jobs().isEmpty());
        assertFalse(NotificationHelper.isBackgroundPushEnabled(app));
        // While disabled, a new MainActivity does not schedule the job again.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestStub.settle();
        assertTrue(jobs().isEmpty());
        // Turning the switch back on schedules the job right away.
        MainActivityTest.click(MainActivityTest.find(s.getWindow().getDecorView(), "Фоновые уведомления"));
        assertEquals(1, jobs().size());
    }

    @Test
    public void jobPostsEachNewUnreadOnce() throws Exception {
        String first = reply(), second = reply(), read = reply();
        JSONObject list = TestStub.call("GET", "/notifications", null, token);
        // The server lists the newest notification first, so index 0 is the third reply, the one
        // named read.
        TestStub.call("POST", "/notifications/" + list.getJSONArray("notifications").getJSONObject(0).getInt("id") + "/read", "{}", token);
        runJob();
        List<String> got = posted();
        assertEquals(2, got.size());
        assertTrue(got.contains(first) && got.contains(second) && !got.contains(read));
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals(NotificationsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // After the posted notifications are cancelled, running the job again does not post the
        // same two again, so the job tracks what it has already posted by other means than the
        // notifications still shown.
        nm().cancelAll();
        runJob();
        assertTrue(posted().isEmpty());
        String third = reply();
        runJob();
        assertEquals(List.of(third), posted());

        reply();
        // After sign-out a new reply is not posted; the count stays at 1 because the earlier
        // notification for third is still shown.
        ApiClient.clearSession(app);
        runJob();
        assertEquals(1, posted().size());
    }

    @Test
    public void testButtonPostsWhenPermittedElseAsks() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Without POST_NOTIFICATIONS granted, the button posts nothing, requests the permission
        // and opens the app's notification settings.
        MainActivityTest.click(MainActivityTest.find(s.getWindow().getDecorView(), "Проверить уведомление"));
        assertTrue(posted().isEmpty());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(s).getLastRequestedPermission().requestedPermissions);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals(app.getPackageName(), next.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivityTest.click(MainActivityTest.find(s.getWindow().getDecorView(), "Проверить уведомление"));
        assertEquals(List.of("Тестовое уведомление"), posted());
        assertEquals("Тестовое уведомление отправлено!", ShadowToast.getTextOfLatestToast());
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals(NotificationsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The posted notification uses a channel that exists in the notification manager.
        assertNotNull(nm().getNotificationChannel(n.getChannelId()));
    }
}
