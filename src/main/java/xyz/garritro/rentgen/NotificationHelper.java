package xyz.garritro.rentgen;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Фоновые уведомления: периодический опрос /notifications через JobScheduler. */
public final class NotificationHelper {
    private static final String PREFS = "xrof_notify_prefs";
    private static final String CHANNEL_ID = "xrof_notifications";
    static final int JOB_ID = 7301;

    private NotificationHelper() {}

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    public static boolean isBackgroundPushEnabled(Context c) { return prefs(c).getBoolean("background_push", true); }

    public static void setBackgroundPushEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("background_push", enabled).apply();
        if (enabled) schedule(c);
        else ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    }

    /** Планирует опрос раз в 15 минут, если фоновые уведомления включены. */
    public static void schedule(Context c) {
        if (!isBackgroundPushEnabled(c)) return;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(c, NotificationPollService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .build();
        ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    public static boolean hasNotificationPermission(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    public static void sendTestNotification(Context c) {
        post(c, 0, "Тестовое уведомление", "Фоновые уведомления работают. Нажмите, чтобы открыть список.");
    }

    /** Один проход опроса (рабочий поток): показывает непрочитанные с id больше последнего показанного. */
    static void pollOnce(Context c) {
        String token = ApiClient.getToken(c);
        if (token.isEmpty()) return;
        ApiClient.initClientMeta(c);
        try {
            JSONArray items = new JSONObject(ApiClient.requestWithFallback("/notifications", "GET", null, token)).optJSONArray("notifications");
            if (items == null) return;
            int last = prefs(c).getInt("last_posted_id", 0), max = last;
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null || it.optInt("is_read", 0) != 0) continue;
                int id = it.optInt("id", 0);
                if (id <= last) continue;
                post(c, id, it.optString("title", "Уведомление"), it.optString("body", ""));
                max = Math.max(max, id);
            }
            if (max > last) prefs(c).edit().putInt("last_posted_id", max).apply();
        } catch (Exception ignored) {}
    }

    private static void post(Context c, int id, String title, String body) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(c, CHANNEL_ID);
        } else {
            b = new Notification.Builder(c);
        }
        Intent open = new Intent(c, NotificationsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        b.setSmallIcon(R.drawable.ic_nav_bell)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(PendingIntent.getActivity(c, id, open, flags))
                .setAutoCancel(true);
        nm.notify(id, b.build());
    }
}
