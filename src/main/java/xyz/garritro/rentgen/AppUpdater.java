/*
 * Checks the server for a newer app build, downloads and verifies an update APK, and hands it to
 * the system installer; it also saves chosen older builds for manual rollback. checkForUpdates
 * queries the version endpoint, stores the latest code in lastKnownLatestCode, then on the UI
 * thread either replaces the task with ForceUpdateActivity or reports to the callback.
 * downloadAndInstallApkInline later reads that stored code to build cache-busting URLs, tries the
 * direct link and then the API endpoint, validates the file and calls launchApkInstallerInline.
 * All network and file work shares one background thread, and widgets are only touched through
 * runOnUiThread.
 */
package xyz.garritro.rentgen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Проверка обновлений, скачивание APK и запуск системного установщика.
 * Класс static utility (Activity передаётся явно).
 */
public final class AppUpdater {

    /**
     * A single worker thread, so version checks, update downloads and rollback downloads run one
     * at a time in submission order; a download queued after a check starts only when the check
     * has finished.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    // Один раз в сессию показываем диалог обновления
    private static boolean promptedInSession = false;

    /**
     * Private constructor; every member is static and takes the Activity as an argument.
     */
    private AppUpdater() {}

    /**
     * Reads the installed versionCode from PackageManager; if the lookup throws, a fixed fallback
     * code is returned, so callers always get a number.
     */
    public static int getLocalVersionCode(Activity activity) {
        try {
            android.content.pm.PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Exception ignored) {}
        // Fallback used only when the package lookup failed.
        return 29;
    }

    /**
     * Same lookup as getLocalVersionCode, but for the display name; both a null versionName and a
     * failed lookup give the same fixed fallback string.
     */
    public static String getLocalVersionName(Activity activity) {
        try {
            android.content.pm.PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName != null ? pInfo.versionName : "2.0.5";
        } catch (Exception ignored) {}
        return "2.0.5";
    }

    /**
     * Delivered on the UI thread; error is null on success, and on failure hasUpdate is false and
     * the three strings are empty.
     */
    public interface UpdateCallback {
        void onResult(boolean hasUpdate, String latestVersionName, String changelog, String downloadUrl, String error);
    }

    /**
     * Written by the version check on the worker thread and read by the download task; volatile
     * makes the latest value visible across threads. It stays 0 until a check succeeds.
     */
    private static volatile int lastKnownLatestCode = 0;

    /**
     * Проверить обновления.
     *
     * @param showOncePerSession если true, о найденном обновлении сообщается только один раз за сессию.
     */
    public static void checkForUpdates(Activity activity, boolean showOncePerSession, UpdateCallback callback) {
        // Параллельно запускаем синхронизацию ассетов
        AssetUpdater.syncAssetsAsync(activity.getApplicationContext(), null);

        // The network request and JSON parsing run on the worker thread; any exception from the
        // token, request or parsing is caught below and reported through the callback.
        POOL.execute(() -> {
            try {
                String token = ApiClient.getToken(activity);
                String raw = ApiClient.requestWithFallback("/app/version", "GET", null, token);
                JSONObject obj = new JSONObject(raw);
                // Missing JSON fields fall back to defaults, so a partial response still produces
                // a result instead of an exception.
                int latestCode = obj.optInt("latest_version_code", 1);
                // Сохраняем актуальную версию для принудительного обхода кэша при загрузке APK
                lastKnownLatestCode = latestCode;
                // If the server omits the minimum, it defaults to latest minus one (not below 1);
                // with latest 42 and local 40 the minimum is 41, so 40 < 41 and the forced-update
                // path is taken.
                int minCode = obj.optInt("min_supported_version_code", Math.max(1, latestCode - 1));
                String latestName = obj.optString("latest_version_name", "2.0.2");
                String downloadUrl = obj.optString("download_url", "https://updates.example/downloads/rentgen-otzyvov.apk");
                String changelog = obj.optString("changelog", "");

                int localCode = getLocalVersionCode(activity);
                // forceUpdate and hasUpdate are independent: with latest 42, minimum 40 and local
                // 41 only hasUpdate is true, and with local 42 neither is.
                boolean forceUpdate = localCode < minCode;
                boolean hasUpdate = latestCode > localCode;

                // The result is posted back to the UI thread because it may start an activity or
                // touch views; it is dropped if the activity is already closing.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;

                    // A forced update runs even when callback is null and skips the callback
                    // entirely.
                    if (forceUpdate) {
                        openForceUpdateScreen(activity, latestCode, latestName, minCode, changelog, downloadUrl);
                        return;
                    }

                    if (callback == null) return;
                    // В режиме "один раз за сессию" повторно об обновлении не сообщаем
                    if (showOncePerSession && promptedInSession && hasUpdate) return;
                    // The flag is set only when an update is actually reported, so "no update"
                    // results never use up the one prompt per session.
                    if (showOncePerSession && hasUpdate) {
                        promptedInSession = true;
                    }
                    callback.onResult(hasUpdate, latestName, changelog, downloadUrl, null);
                });
            } catch (Exception e) {
                // Failures reach the caller as hasUpdate false plus the exception message; they
                // never trigger the forced-update screen.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (callback != null) {
                        callback.onResult(false, "", "", "", e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Passes the version details to ForceUpdateActivity as extras and closes the current activity.
     */
    public static void openForceUpdateScreen(Activity activity, int latestCode, String latestName, int minCode, String changelog, String downloadUrl) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Prevents the forced-update screen from relaunching itself when a check runs from inside
        // it.
        if (activity instanceof ForceUpdateActivity) return;

        Intent i = new Intent(activity, ForceUpdateActivity.class);
        i.putExtra(ForceUpdateActivity.EXTRA_LATEST_CODE, latestCode);
        i.putExtra(ForceUpdateActivity.EXTRA_LATEST_NAME, latestName);
        i.putExtra(ForceUpdateActivity.EXTRA_MIN_CODE, minCode);
        i.putExtra(ForceUpdateActivity.EXTRA_CHANGELOG, changelog);
        i.putExtra(ForceUpdateActivity.EXTRA_DOWNLOAD_URL, downloadUrl);
        // CLEAR_TASK together with NEW_TASK removes every other activity in the task, so Back
        // cannot return to the outdated screens.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        activity.finish();
    }

    /** Добавляет к URL параметры кэш-бастинга и точный номер версии. */
    private static String appendCacheBuster(String url, int versionCode) {
        // Chooses the separator from whether a query string already exists: "a.apk" becomes
        // "a.apk?v=41&t=…", while "a.apk?x=1" becomes "a.apk?x=1&v=41&t=…".
        String sep = url.contains("?") ? "&" : "?";
        // The current time in milliseconds makes each URL unique, even for repeated downloads of
        // the same version.
        return url + sep + "v=" + versionCode + "&t=" + System.currentTimeMillis();
    }

    /**
     * Скачать APK и запустить системный установщик.
     */
    public static void downloadAndInstallApkInline(Activity activity, String downloadUrl, ProgressBar progressBar, TextView statusText, Button updateButton, View permissionHint) {
        // The UI is prepared synchronously on the calling thread, so this method must be called
        // from the UI thread; the button stays disabled until the worker posts its result.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        if (permissionHint != null) permissionHint.setVisibility(View.GONE);
        if (updateButton != null) updateButton.setEnabled(false);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
        if (statusText != null) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setTextColor(android.graphics.Color.parseColor("#1D68E8"));
            statusText.setText("⏳ Подготовка к загрузке обновления…");
        }

        POOL.execute(() -> {
            // This and the URL building run on the worker thread, after any version check queued
            // earlier has finished.
            int localCode = getLocalVersionCode(activity);
            // Гарантируем, что версия в URL всегда >= нашей локальной + 1,
            // чтобы прокси НЕ отдал старый кэш.
            int effectiveVersion = Math.max(lastKnownLatestCode, localCode + 1);

            // An empty or null link falls back to the fixed default download address.
            String primaryUrl = downloadUrl != null && !downloadUrl.isEmpty()
                ? downloadUrl : "https://updates.example/downloads/rentgen-otzyvov.apk";
            // 1) Сначала прямая ссылка с обходом кэша
            String primaryWithCacheBuster = appendCacheBuster(primaryUrl, effectiveVersion);
            // 2) Резервный вариант через API (тоже с кэш-бастингом)
            String fallbackUrl = ApiClient.getActiveBaseUrl() + "/app/apk"
                + "?v=" + effectiveVersion + "&t=" + System.currentTimeMillis();

            // Tried in order: the direct link first, then the API endpoint on the currently active
            // base URL.
            String[] sources = new String[] { primaryWithCacheBuster, fallbackUrl };
            // Downloads go to a temporary name and are renamed only after validation, so a broken
            // or partial file never sits under the name the installer URI refers to.
            File tempApk = new File(activity.getCacheDir(), "rentgen-update.tmp");
            File apk = new File(activity.getCacheDir(), ApkFileProvider.APK_FILENAME);
            boolean ok = false;
            Exception lastError = null;

            // At most four downloads in total (two sources × two attempts); the loop stops at the
            // first file that passes validation.
            for (String src : sources) {
                int attempt = 0;
                while (attempt < 2) {    // до 2 попыток на каждый URL
                    try {
                        // Validation failures (too small, not a ZIP, wrong package, wrong
                        // signature, old version) count as failed attempts just like network
                        // errors.
                        downloadFileInline(src, tempApk, activity, progressBar, statusText);
                        // Проверка: APK не меньше 100 КБ и versionCode больше текущего
                        validateDownloadedApk(activity, tempApk, localCode);
                        // OK — переименуем tmp в финальный apk
                        if (apk.exists()) apk.delete();
                        // If renaming fails, the file is copied and the temporary file deleted; a
                        // failed copy throws into the catch below and counts as another attempt.
                        if (!tempApk.renameTo(apk)) {
                            copyFile(tempApk, apk);   // фолбэк, если rename не сработал
                            tempApk.delete();
                        }
                        ok = true;
                        break;
                    } catch (Exception err) {
                        lastError = err;
                        // The partial or rejected file is removed so the next attempt starts from
                        // an empty file.
                        if (tempApk.exists()) tempApk.delete();
                    }
                    attempt++;
                }
                if (ok) break;
            }

            final boolean finalOk = ok;
            // Only the last error is shown; earlier attempts' messages are discarded.
            final String errMsg = lastError != null ? lastError.getMessage() : "Неизвестная ошибка";
            // The browser fallback gets the plain primary link, without the cache-busting
            // parameters.
            final String finalSrc = primaryUrl;

            // Progress is hidden and the button re-enabled in both outcomes, so the user can retry
            // after a failure or after granting the install permission.
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (updateButton != null) updateButton.setEnabled(true);

                if (finalOk) {
                    if (statusText != null) {
                        statusText.setTextColor(android.graphics.Color.parseColor("#16A34A"));
                        statusText.setText("✅ Обновление скачано! Запуск установщика…");
                    }
                    // Runs on the UI thread; the installer may not start yet if the
                    // install-from-this-source permission is still missing.
                    launchApkInstallerInline(activity, finalSrc, statusText, permissionHint);
                } else {
                    if (statusText != null) {
                        statusText.setTextColor(android.graphics.Color.parseColor("#DC2626"));
                        statusText.setText("❌ Не удалось скачать: " + errMsg
                            + ". Попробуйте скачать на сайте updates.example.");
                    }
                }
            });
        });
    }

    /**
     * Streams an HTTP response into target, posting progress to the UI after every chunk; any
     * non-2xx status throws IOException before the file is opened.
     */
    private static void downloadFileInline(String urlStr, File target, Activity activity, ProgressBar progressBar, TextView statusText) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // Same-protocol redirects are followed; HttpURLConnection does not follow an http↔https
        // switch, which would end with a 3xx status and the IOException below.
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(60_000);
        // Принудительно НЕ используем кэш, чтобы не получить старую версию.
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Pragma", "no-cache");

        // This call sends the request and waits for the headers, so the connect and read timeouts
        // apply here.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code);
        }

        // getContentLength returns -1 when the server sends no length, which selects the
        // byte-count display below.
        int total = conn.getContentLength();
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(target)) {

            byte[] buf = new byte[16 * 1024];
            int read;
            long downloaded = 0;

            // Reads until end of stream; opening target with FileOutputStream truncates any
            // leftover file from a previous attempt.
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
                downloaded += read;

                if (total > 0) {
                    // downloaded is a long, so the multiplication cannot overflow for large files;
                    // for example 8,388,608 of 16,777,216 bytes gives 50.
                    int percent = (int) (downloaded * 100 / total);
                    activity.runOnUiThread(() -> {
                        if (progressBar != null) {
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(percent);
                        }
                        if (statusText != null) {
                            statusText.setText("⏳ Загрузка обновления… " + percent + "%");
                        }
                    });
                } else {
                    // A final copy is needed because the lambda cannot capture the changing loop
                    // variable; shown in whole kilobytes, for example 204,800 bytes → 200 KB.
                    long dl = downloaded;
                    activity.runOnUiThread(() -> {
                        if (progressBar != null) progressBar.setIndeterminate(true);
                        if (statusText != null) {
                            statusText.setText("⏳ Загрузка… " + (dl / 1024) + " КБ");
                        }
                    });
                }
            }
        }
    }

    /**
     * Проверяет скачанный APK:
     *   1) размер ≥ 100 КБ (отсекает HTML/ошибки прокси)
     *   2) в начале — PK\x03\x04 (это ZIP)
     *   3) versionCode из archive > installedCode
     *   4) имя пакета и подпись совпадают с установленным приложением
     * Если что-то не так — бросаем исключение, чтобы downloader попробовал fallback.
     */
    private static void validateDownloadedApk(Activity activity, File apk, int installedCode) throws IOException {
        // Exactly 100,000 bytes passes; a short error page from a proxy or server fails here,
        // before any parsing.
        if (!apk.exists() || apk.length() < 100_000) {
            throw new IOException("Файл обновления повреждён или слишком мал ("
                + apk.length() + " Б)");
        }
        try (FileInputStream fis = new FileInputStream(apk)) {
            byte[] head = new byte[4];
            // The first four bytes must be the ZIP local-file header, since an APK is a ZIP
            // archive; a file shorter than four bytes also fails.
            if (fis.read(head) < 4 || head[0] != 'P' || head[1] != 'K' || head[2] != 0x03 || head[3] != 0x04) {
                throw new IOException("Сервер вернул не APK-архив");
            }
        }
        PackageManager pm = activity.getPackageManager();
        // The archive is parsed with signatures requested so they can be compared with the
        // installed app's; null means the system could not read it as a package.
        android.content.pm.PackageInfo pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (pi == null) throw new IOException("Не удалось разобрать скачанный APK");
        if (!activity.getPackageName().equals(pi.packageName)) {
            throw new IOException("Скачанный APK относится к другому приложению");
        }
        // The checks run in this order: size, header, parse, package name, signature, then
        // versionCode, and the first failure is the message the user sees.
        android.content.pm.Signature[] installedSigs;
        try {
            installedSigs = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Не удалось получить подпись установленного приложения");
        }
        // A null or empty signature array on either side counts as a mismatch, because
        // sameSignatures returns false.
        if (!sameSignatures(installedSigs, pi.signatures)) {
            throw new IOException("Подпись скачанного APK не совпадает с установленным приложением");
        }
        // The version check compares against the code read before the download, so reinstalling
        // the same build (equal codes) is rejected.
        int downloadedCode = pi.versionCode;
        if (downloadedCode <= installedCode) {
            throw new IOException("Скачана устаревшая сборка (" + downloadedCode
                + " <= " + installedCode + ")");
        }
    }

    /**
     * Compares the two signature arrays as sets, so order and duplicates are ignored: [A, B]
     * equals [B, A], but [A] differs from [A, B].
     */
    private static boolean sameSignatures(android.content.pm.Signature[] a, android.content.pm.Signature[] b) {
        if (a == null || b == null || a.length == 0 || b.length == 0) return false;
        return new java.util.HashSet<>(java.util.Arrays.asList(a))
            .equals(new java.util.HashSet<>(java.util.Arrays.asList(b)));
    }

    /**
     * Byte-for-byte copy in 16 KB chunks; an existing dst is overwritten.
     */
    private static void copyFile(File src, File dst) throws IOException {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[16 * 1024];
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
        }
    }

    /**
     * Starts the system installer on the validated APK; if install permission is missing it asks
     * for it and returns without installing.
     */
    private static void launchApkInstallerInline(Activity activity, String sourceUrl, TextView statusText, View permissionHint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the app needs the user's install-unknown-apps permission; without it,
            // installer intents are refused.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // With a hint view, the layout provides its own way to the settings; without one,
                // the settings screen for this package is opened at once.
                if (permissionHint != null) {
                    permissionHint.setVisibility(View.VISIBLE);
                } else {
                    // Если подсказки нет в layout — сразу открываем настройки
                    try {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(settings);
                    } catch (Exception ignored) {}
                }
                if (statusText != null) {
                    statusText.setTextColor(android.graphics.Color.parseColor("#D97706"));
                    statusText.setText("⚠️ Разрешите установку обновлений из этого источника.");
                }
                // Nothing is installed on this path; the re-enabled button lets the user start
                // again once the permission is granted.
                return;
            }
        }

        try {
            // URI скачанного APK через ApkFileProvider
            Uri apkUri = ApkFileProvider.getApkUri();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // ClipData + READ, чтобы установщик получил доступ к файлу
            intent.setClipData(ClipData.newRawUri("apk", apkUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Явно выдаём разрешение на чтение каждому найденному установщику
            List<ResolveInfo> installers = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Grants read access to each activity able to handle the intent, covering the case
            // where the flag alone does not reach the installer that runs.
            for (ResolveInfo resolveInfo : installers) {
                if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                    activity.grantUriPermission(resolveInfo.activityInfo.packageName,
                            apkUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            activity.startActivity(intent);
        } catch (Exception e) {
            if (statusText != null) {
                statusText.setTextColor(android.graphics.Color.parseColor("#DC2626"));
                statusText.setText("❌ Ошибка установщика: " + e.getMessage());
            }
            // If no installer can be started, the plain download link is opened so the user can
            // fetch and install the APK by hand.
            openUrlInBrowser(activity, sourceUrl);
        }
    }

    /**
     * Открыть ссылку в системном браузере.
     */
    public static void openUrlInBrowser(Activity activity, String url) {
        // Failures, such as no app to handle the link, are shown as a long toast rather than
        // thrown.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            android.widget.Toast.makeText(activity, "Не удалось открыть браузер: " + e.getMessage(),
                android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Скачать APK конкретной сборки
     * (GET /admin/app/apk/{номер сборки}) для отката к старой версии вручную.
     */
    public static void downloadRollbackApk(Activity activity,
                                           int buildNumber,
                                           String versionName,
                                           boolean autoUpdatable,
                                           ProgressBar progressBar,
                                           TextView statusText,
                                           Button button) {
        // Must be called on the UI thread; it checks for an admin token first and shows a toast,
        // changing no widget, if the token is missing or blank.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        String token = ApiClient.getToken(activity);
        if (token == null || token.trim().isEmpty()) {
            android.widget.Toast.makeText(activity, "Войдите в аккаунт администратора", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until the worker posts a success or failure result, which
        // prevents parallel downloads of the same build.
        if (button != null) button.setEnabled(false);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
        if (statusText != null) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setTextColor(android.graphics.Color.parseColor("#2563EB"));
            statusText.setText("⏳ Скачивание сборки v" + versionName + " (" + buildNumber + ")…");
        }

        POOL.execute(() -> {
            // The build number is part of the temporary name, so different builds never share a
            // temporary file.
            File tempApk = new File(activity.getCacheDir(), "rentgen-rollback-" + buildNumber + ".tmp");
            // Example: version "1.9.0", build 37 gives "rentgen-v1.9.0-b37.apk".
            String filename = "rentgen-v" + versionName + "-b" + buildNumber + ".apk";
            try {
                // Unlike the update download, there is no second source and no retry; any failure
                // goes straight to the catch block.
                String urlStr = ApiClient.getActiveBaseUrl() + "/admin/app/apk/" + buildNumber;
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(60_000);
                // The token was read on the UI thread before the task was queued and is sent as a
                // Bearer header.
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Connection", "close");

                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
                // If the length is unknown (-1), the bar stays indeterminate for the whole
                // download, with no kilobyte counter.
                int total = conn.getContentLength();

                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(tempApk)) {
                    byte[] buf = new byte[16 * 1024];
                    int read;
                    long downloaded = 0;
                    while ((read = in.read(buf)) > 0) {
                        out.write(buf, 0, read);
                        downloaded += read;
                        if (total > 0) {
                            int percent = (int) (downloaded * 100 / total);
                            activity.runOnUiThread(() -> {
                                if (progressBar != null) {
                                    progressBar.setIndeterminate(false);
                                    progressBar.setProgress(percent);
                                }
                                if (statusText != null) {
                                    statusText.setText("⏳ Скачивание APK… " + percent + "%");
                                }
                            });
                        }
                    }
                }

                // Проверка: минимум 100 КБ — отсекаем HTML/ошибки прокси
                if (!tempApk.exists() || tempApk.length() < 100_000) {
                    // The same 100,000-byte lower limit as in validateDownloadedApk.
                    throw new IOException("Скачанный файл слишком мал (" + tempApk.length() + " Б)");
                }

                // Проверка ZIP-сигнатуры APK (PK\x03\x04)
                try (FileInputStream fis = new FileInputStream(tempApk)) {
                    byte[] head = new byte[4];
                    if (fis.read(head) < 4 || head[0] != 'P' || head[1] != 'K' || head[2] != 0x03 || head[3] != 0x04) {
                        throw new IOException("Сервер вернул некорректный APK");
                    }
                }

                // Android 10+ — в общую папку Загрузки через MediaStore, ниже — в папку загрузок приложения
                String savedPath;
                // From Android 10 the file is placed in the shared Downloads collection through
                // MediaStore; earlier versions copy it into the app's own external downloads
                // directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    android.content.ContentResolver resolver = activity.getContentResolver();
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, filename);
                    values.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
                    values.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                    // insert can return null if the entry cannot be created, which is turned into
                    // an IOException.
                    Uri uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IOException("Не удалось создать файл в папке Загрузки");
                    try (FileInputStream in = new FileInputStream(tempApk);
                         java.io.OutputStream out = resolver.openOutputStream(uri)) {
                        // openOutputStream can return null; writing is aborted with an error in
                        // that case.
                        if (out == null) throw new IOException("Ошибка записи в Загрузки");
                        byte[] b = new byte[16 * 1024]; int r;
                        while ((r = in.read(b)) > 0) out.write(b, 0, r);
                    }
                    // A readable location string for the user, not a file path.
                    savedPath = "Загрузки / " + filename;
                } else {
                    File dir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
                    // If external storage is unavailable, the cache directory is used instead.
                    if (dir == null) dir = activity.getCacheDir();
                    if (!dir.exists()) dir.mkdirs();
                    File dst = new File(dir, filename);
                    copyFile(tempApk, dst);
                    savedPath = dst.getAbsolutePath();
                }
                // Removed only after the copy succeeded; on failure the catch block deletes it.
                tempApk.delete();

                // On success the controls are restored and a dialog explains how to install: the
                // current app must be uninstalled first, because Android does not install a lower
                // version over a higher one.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    if (button != null) button.setEnabled(true);
                    if (statusText != null) {
                        statusText.setTextColor(android.graphics.Color.parseColor("#16A34A"));
                        statusText.setText("✅ Сохранено: " + savedPath);
                    }

                    StringBuilder msg = new StringBuilder();
                    msg.append("Файл сохранён: ").append(savedPath).append("\n\n");
                    // The extra warning appears only for builds the caller marks as lacking
                    // auto-update; the general notice below is always shown.
                    if (!autoUpdatable) {
                        msg.append("🚨 ВНИМАНИЕ: в выбранной версии v").append(versionName)
                           .append(" НЕТ автообновления!\n");
                    }
                    msg.append("⚠️ ВАЖНО: если в выбранной версии нет автообновления, вернуться на актуальную версию придётся вручную — скачав свежий APK с сайта updates.example.\n\n");
                    msg.append("Так как Android не разрешает ставить старую версию поверх новой, сначала удалите текущую версию, а затем откройте папку «Загрузки» и установите скачанный APK.");

                    new AlertDialog.Builder(activity)
                        .setTitle("APK v" + versionName + " (сборка " + buildNumber + ") скачан")
                        .setMessage(msg.toString())
                        .setPositiveButton("🗑️ Удалить текущую", (d, w) -> {
                            // Opens the system uninstall prompt for this package; if no activity
                            // handles it, a toast asks the user to uninstall manually.
                            try {
                                Intent uninstall = new Intent(Intent.ACTION_DELETE,
                                    Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(uninstall);
                            } catch (Exception ex) {
                                android.widget.Toast.makeText(activity, "Удалите приложение вручную через Настройки",
                                    android.widget.Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNeutralButton("📂 Открыть Загрузки", (d, w) -> {
                            try {
                                // Opens the system downloads list; a toast gives directions if no
                                // app handles it.
                                Intent open = new Intent(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS);
                                activity.startActivity(open);
                            } catch (Exception ex) {
                                android.widget.Toast.makeText(activity, "Откройте файловый менеджер → Загрузки",
                                    android.widget.Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton("Закрыть", null)
                        .show();
                });
            } catch (Exception e) {
                // The temporary file is removed on every failure, including HTTP errors and failed
                // checks after the download.
                if (tempApk.exists()) tempApk.delete();
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    if (button != null) button.setEnabled(true);
                    if (statusText != null) {
                        statusText.setTextColor(android.graphics.Color.parseColor("#DC2626"));
                        statusText.setText("❌ Ошибка скачивания: " + e.getMessage());
                    }
                });
            }
        });
    }
}
