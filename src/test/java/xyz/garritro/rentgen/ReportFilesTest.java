/*
 * Checks the two cache files that ApkFileProvider exposes. The first test writes each file into
 * the app cache and reads it back through the content resolver, comparing display name, size, MIME
 * type and bytes. The second calls ReportShareHelper.shareReportCard with a sample report, then
 * checks the chooser intent it starts and the PNG it leaves in the cache. Both tests depend on the
 * provider's URIs mapping to those exact cache file names, so renaming a file on either side
 * breaks them.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** The downloaded APK and the shared report card, served by ApkFileProvider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportFilesTest {
    /**
     * Robolectric's application for the running test; its cache dir is where both tests write and
     * read the served files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void providerServesNameSizeTypeAndBytesOfBothFiles() throws Exception {
        // The provider has to be registered under its authority before the resolver can route
        // these content URIs to it.
        Robolectric.setupContentProvider(ApkFileProvider.class, ApkFileProvider.AUTHORITY);
        ContentResolver cr = app.getContentResolver();
        // Each row holds the URI, the file name the provider must report, the expected MIME type
        // and the bytes to write; short fixed contents keep the size and byte checks exact.
        Object[][] files = {{ApkFileProvider.getApkUri(), "rentgen-update.apk", "application/vnd.android.package-archive", new byte[]{'P', 'K', 3, 4, 9}},
                {ApkFileProvider.getReportUri(), "shared_report.png", "image/png", new byte[]{(byte) 0x89, 'P', 'N', 'G'}}};
        for (Object[] f : files) {
            // The file is written under the display name, so the test passes only if the provider
            // resolves its URI to that cache file.
            Files.write(new File(app.getCacheDir(), (String) f[1]).toPath(), (byte[]) f[3]);
            try (Cursor c = cr.query((Uri) f[0], null, null, null, null)) {
                // One row is expected; SIZE must equal the written length, 5 for the first file
                // and 4 for the second.
                c.moveToFirst();
                assertEquals(f[1], c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(((byte[]) f[3]).length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
            assertEquals(f[2], cr.getType((Uri) f[0]));
            // left open: closing a ParcelFileDescriptor under Robolectric needs --add-opens java.base/java.io
            assertArrayEquals((byte[]) f[3], cr.openInputStream((Uri) f[0]).readAllBytes());
        }
    }

    @Test public void shareReportCardRendersPngAndOpensShareSheet() throws Exception {
        // A caution-level report with a Cyrillic title and an emoji verdict, so the share text
        // check shows these pass through unchanged.
        JSONObject report = new JSONObject().put("product_title", "Наушники беспроводные").put("product_url", "https://www.ozon.ru/product/naushniki-7")
                .put("marketplace", "ozon").put("verdict_level", "caution").put("verdict_title", "⚠️ Осторожно")
                .put("filtered_rating", 4.12).put("fake_percentage", 38.5).put("total_reviews", 812);
        ReportShareHelper.shareReportCard(app, report);
        // The helper starts the chooser from the application context, so it is read from the
        // application's shadow rather than an activity's.
        Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        // The stream is the provider's report URI, which the receiving app can open only through
        // the read grant checked below.
        assertEquals(ApkFileProvider.getReportUri(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The text is the verdict title, a spaced dash, the product title, then the product URL on
        // its own line.
        assertEquals("⚠️ Осторожно — Наушники беспроводные\nhttps://www.ozon.ru/product/naushniki-7", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        byte[] png = Files.readAllBytes(new File(app.getCacheDir(), "shared_report.png").toPath());
        // Decoding the cached file shows a valid PNG was written; the card must come out at 1080
        // by 1220 pixels.
        Bitmap card = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(1080, card.getWidth());
        assertEquals(1220, card.getHeight());
    }
}
