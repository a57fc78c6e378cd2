package xyz.garritro.rentgen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Загрузчик JS/CSS-ассетов (mobile_content.js, styles.css): файлы
 * скачиваются с сервера и кешируются во внутреннем хранилище.
 *
 * <p>Схема:
 * <ol>
 *   <li>{@link #syncAssetsAsync(Context, Runnable)} запрашивает версию
 *       у сервера ({@code /app/assets/manifest}).</li>
 *   <li>Если версия изменилась — скачиваем оба файла, складываем в
 *       {@code files/ota/}, обновляем SharedPreferences.</li>
 *   <li>{@link #loadScript(Context, String)} сначала пытается прочитать файл
 *       из {@code files/ota/}. Если его нет/повреждён — читает из assets/.</li>
 * </ol>
 *
 * <p>Все сетевые операции — в фоновом потоке, чтобы не блокировать UI.
 */
public final class AssetUpdater {

    private static final String PREFS = "xrof_ota_prefs";
    private static final String KEY_VER = "assets_version";

    private static final ExecutorService OTA_POOL = Executors.newSingleThreadExecutor();

    private AssetUpdater() {}

    /** Текущая установленная (загруженная из OTA либо встроенная) версия. */
    public static String getInstalledOtaVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String v = sp.getString(KEY_VER, "");
        return v.isEmpty() ? "встроенная" : v;
    }

    /**
     * Фоновая синхронизация ассетов с сервером. Если версия изменилась —
     * скачиваем оба файла в персистентное хранилище.
     *
     * @param onUpdated вызывается в фоновом потоке только при реальном обновлении.
     */
    public static void syncAssetsAsync(Context ctx, Runnable onUpdated) {
        final Context app = ctx.getApplicationContext();
        OTA_POOL.execute(() -> {
            try {
                String manifest = ApiClient.requestWithFallback("/app/assets/manifest", "GET", null, null);
                JSONObject root = new JSONObject(manifest);
                String remoteVer = root.optString("assets_version", "");
                if (remoteVer.isEmpty()) return;

                SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String localVer = sp.getString(KEY_VER, "");
                File otaDir = new File(app.getFilesDir(), "ota");
                File mobileJs = new File(otaDir, "mobile_content.js");
                File stylesCss = new File(otaDir, "styles.css");

                // Если версии совпадают и файлы на месте — ничего не делаем.
                if (remoteVer.equals(localVer) && mobileJs.exists() && mobileJs.length() > 100
                        && stylesCss.exists() && stylesCss.length() > 100) {
                    return;
                }

                String newMobileJs = ApiClient.requestWithFallback("/app/assets/mobile_content.js", "GET", null, null);
                String newStylesCss = ApiClient.requestWithFallback("/app/assets/styles.css", "GET", null, null);

                if (newMobileJs.length() < 100 || newStylesCss.length() < 100) return;

                if (!otaDir.exists())
                    otaDir.mkdirs();

                writeUtf8(mobileJs, newMobileJs);
                writeUtf8(stylesCss, newStylesCss);

                sp.edit().putString(KEY_VER, remoteVer).apply();

                if (onUpdated != null) onUpdated.run();
            } catch (Exception ignored) {
                // Если сервер недоступен — остаёмся на текущей версии. Тихо игнорируем.
            }
        });
    }

    /**
     * Читает JS/CSS, учитывая OTA-версию в {@code files/ota/} либо fallback-ассет.
     *
     * @param filename имя файла без пути, например "mobile_content.js" или "styles.css"
     * @return содержимое или пустая строка, если совсем ничего не нашли.
     */
    public static String loadScript(Context ctx, String filename) {
        File otaFile = new File(new File(ctx.getFilesDir(), "ota"), filename);
        if (otaFile.exists() && otaFile.length() > 100) {
            try (FileInputStream fis = new FileInputStream(otaFile)) {
                return readAllUtf8(fis);
            } catch (IOException ignored) { /* читаем из assets */ }
        }
        try (InputStream is = ctx.getAssets().open(filename)) {
            return readAllUtf8(is);
        } catch (IOException e) {
            return "";
        }
    }

    private static void writeUtf8(File target, String content) throws IOException {
        // Пишем через temp + rename, чтобы чтение не увидело половину файла.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        }
        if (target.exists())
            target.delete();
        tmp.renameTo(target);
    }

    private static String readAllUtf8(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toString("UTF-8");
    }
}
