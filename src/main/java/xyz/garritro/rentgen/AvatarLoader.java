package xyz.garritro.rentgen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Outline;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Лёгкий загрузчик avatar/banner изображений в ImageView.
 *
 * <p>Решает три задачи:
 * <ol>
 *   <li>Поддержка анимированных GIF/APNG: на API 28+ используется
 *       {@link ImageDecoder}, что даёт {@link AnimatedImageDrawable}, который
 *       запускается сразу после установки.</li>
 *   <li>Кеширование байтов в памяти ({@link #BYTES_CACHE}) — переиспользуем
 *       загруженные данные между вызовами {@link #load} для одного URL.</li>
 *   <li>Округлая маска для аватаров через {@link #makeCircular(ImageView)}.</li>
 * </ol>
 *
 * <p>Все сетевые запросы идут в фоновом пуле с ограниченным параллелизмом.
 */
public final class AvatarLoader {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Кэш байтов изображений. LRU на 60 файлов. */
    private static final LruCache<String, byte[]> BYTES_CACHE = new LruCache<>(60);

    private AvatarLoader() {}

    /**
     * Делает ImageView круглым аватаром: выставляет CENTER_CROP и обрезает
     * по овальному контуру через `setClipToOutline`.
     */
    public static void makeCircular(ImageView view) {
        if (view == null) return;
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                int w = v.getWidth();
                int h = v.getHeight();
                if (w > 0 && h > 0) {
                    o.setOval(0, 0, w, h);
                }
            }
        });
    }

    /**
     * Главный вход: загружает URL в ImageView, запускает анимацию гифок, кэширует.
     * Если URL null/пустой — у ImageView сбрасывается тег и ставится плейсхолдер
     * (важно при переиспользовании, чтобы не показать чужое изображение).
     */
    public static void load(Context ctx, ImageView view, String url, int placeholderRes) {
        if (view == null) return;
        if (url == null || url.trim().isEmpty()) {
            view.setTag(null);
            if (placeholderRes != 0) view.setImageResource(placeholderRes);
            return;
        }
        // Относительный адрес — на текущий хост API.
        String fullUrl = url.startsWith("http") ? url : ApiClient.getActiveBaseUrl() + url;
        view.setTag(fullUrl);

        // Если уже в кеше — отрисовываем сразу.
        byte[] cached = BYTES_CACHE.get(fullUrl);
        if (cached != null) {
            applyBytes(ctx, view, cached, fullUrl, placeholderRes);
            return;
        }
        if (placeholderRes != 0) view.setImageResource(placeholderRes);

        POOL.execute(() -> {
            byte[] data = fetchBytes(fullUrl);
            if (data == null || data.length == 0) return;
            BYTES_CACHE.put(fullUrl, data);
            MAIN.post(() -> {
                // Если ImageView уже переиспользован другим URL — не пишем.
                if (!fullUrl.equals(view.getTag())) return;
                applyBytes(ctx, view, data, fullUrl, placeholderRes);
            });
        });
    }

    private static byte[] fetchBytes(String fullUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }
            try (InputStream is = conn.getInputStream();
                 ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                int total = 0;
                while ((n = is.read(buf)) > 0) {
                    total += n;
                    if (total > 6 * 1024 * 1024) return null; // файлы больше 6 МБ не загружаем
                    os.write(buf, 0, n);
                }
                return os.toByteArray();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void applyBytes(Context ctx, ImageView view, byte[] data, String url, int placeholderRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ImageDecoder.Source src = ImageDecoder.createSource(ByteBuffer.wrap(data));
                Drawable drawable = ImageDecoder.decodeDrawable(src);
                if (!url.equals(view.getTag())) return;
                view.setImageDrawable(drawable);
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
                return;
            } catch (Exception ignored) {
                // сваливаемся на BitmapFactory внизу
            }
        }
        try {
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp != null && url.equals(view.getTag())) {
                view.setImageDrawable(new BitmapDrawable(ctx.getResources(), bmp));
                return;
            }
        } catch (Exception ignored) {}
        if (placeholderRes != 0) view.setImageResource(placeholderRes);
    }
}
