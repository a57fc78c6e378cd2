/*
 * Checks the over-the-air asset sync. Scripts and styles placed in the stubs/assets folder are
 * fetched by AssetUpdater on its worker pool and installed under the app's ota directory, and
 * loadScript returns them. Each test writes the served files, starts a sync and waits on the pool.
 * It then checks the update callback count, the loaded script and the installed version. tearDown
 * deletes the served files so later tests start with nothing to fetch.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AssetUpdaterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File dir = new File("stubs/assets");
    /**
     * The 100 slashes after the statement form a JavaScript line comment, so they make the script
     * longer without changing what it does.
     */
    private final String js = "/* ota v1 */ window.xrof = true;" + "/".repeat(100);

    @Before
    public void setUp() throws Exception {
        TestStub.base();
    }

    @After
    public void tearDown() {
        new File(dir, "mobile_content.js").delete();
        new File(dir, "styles.css").delete();
    }

    private void serve(String script, String css) throws Exception {
        Files.write(new File(dir, "mobile_content.js").toPath(), script.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "styles.css").toPath(), css.getBytes(StandardCharsets.UTF_8));
    }

    private void sync(Runnable onUpdated) throws Exception {
        AssetUpdater.syncAssetsAsync(ctx, onUpdated);
        drain();
    }

    /** Waits until the single OTA worker has run what was queued. */
    private static void drain() throws Exception {
        // Reads the private static OTA_POOL by reflection; if that field is renamed, this helper
        // throws NoSuchFieldException.
        Field f = AssetUpdater.class.getDeclaredField("OTA_POOL");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(() -> {}).get();
    }

    @Test
    public void homeInjectsSyncedScriptIntoProductPage() throws Exception {
        TestStub.signIn(ctx);
        serve(js, "body{}" + " ".repeat(100));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Draining after the activity is set up lets the sync started at that point install the
        // served script before the page load below.
        drain();
        TestStub.settle();
        Shadows.shadowOf(a.webView).performSuccessfulPageLoadClientCallbacks();
        a.openInBrowser("https://www.wildberries.ru/catalog/1/detail.aspx");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(js, Shadows.shadowOf(a.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void syncByManifestVersionWithFallback() throws Exception {
        AtomicInteger updates = new AtomicInteger();
        sync(updates::incrementAndGet);
        // With no files served, the callback is never called, the installed version reports the
        // fixed text checked here, and loadScript returns an empty string.
        assertEquals(0, updates.get());
        assertEquals("встроенная", AssetUpdater.getInstalledOtaVersion(ctx));
        assertEquals("", AssetUpdater.loadScript(ctx, "mobile_content.js"));

        serve(js, "body{}" + " ".repeat(100));
        sync(updates::incrementAndGet);
        assertEquals(1, updates.get());
        assertEquals(js, AssetUpdater.loadScript(ctx, "mobile_content.js"));
        String version = TestStub.call("GET", "/app/assets/manifest", null, null).getString("assets_version");
        assertEquals(version, AssetUpdater.getInstalledOtaVersion(ctx));
        // The manifest version is unchanged, so no update is reported and the count stays at 1.
        sync(updates::incrementAndGet);
        assertEquals(1, updates.get());

        File local = new File(ctx.getFilesDir(), "ota/mobile_content.js");
        // Overwriting the installed copy with a short body makes loadScript refuse it and return
        // an empty string. The next sync sees this and installs the served copy again, which
        // raises the count to 2.
        Files.write(local.toPath(), "broken".getBytes(StandardCharsets.UTF_8));
        assertEquals("", AssetUpdater.loadScript(ctx, "mobile_content.js"));
        sync(updates::incrementAndGet);
        assertEquals(2, updates.get());
        assertEquals(js, AssetUpdater.loadScript(ctx, "mobile_content.js"));

        // A much shorter served script is not installed: the count, the loaded script and the
        // version all keep their earlier values.
        serve("/* v2 */", "body{}" + " ".repeat(100));
        sync(updates::incrementAndGet);
        assertEquals(2, updates.get());
        assertEquals(js, AssetUpdater.loadScript(ctx, "mobile_content.js"));
        assertEquals(version, AssetUpdater.getInstalledOtaVersion(ctx));
    }
}
