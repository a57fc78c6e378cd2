/*
 * Checks the forced-update path. With the stub's minimum supported build raised above the current
 * one, starting the app leads from MainActivity through AuthActivity to ForceUpdateActivity. That
 * screen ignores Back and offers both a site link and an in-app download. The test edits the
 * stub's app.properties and writes an APK file, then restores both in finally so other tests see
 * the original server state.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateActivityTest {

    /**
     * Depth-first search for a view whose text starts with the prefix; a view that is not VISIBLE
     * is skipped along with all its children.
     */
    private static View find(View v, String prefix) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), prefix);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Returns the first ProgressBar in depth-first order, whether it is visible or not.
     */
    private static ProgressBar bar(View v) {
        if (v instanceof ProgressBar) return (ProgressBar) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ProgressBar f = bar(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /** The stub's app.properties says build 30 is the minimum (for this test only); its apk folder holds a build-30 file. */
    @Test public void updateCheckBelowMinimumOpensBlockingScreenAndDownloads() throws Exception {
        String base = TestStub.base();
        File dir = new File(System.getProperty("rentgen.stub.dir", "stubs"));
        Path props = new File(dir, "data/app.properties").toPath(), apk = new File(dir, "apk/rentgen-30.apk").toPath();
        byte[] saved = Files.readAllBytes(props);
        try {
            // The three keys are appended to the saved text so the rest of the file stays as it
            // was; finally writes the saved bytes back unchanged.
            Files.write(props, (new String(saved, StandardCharsets.UTF_8)
                    + "\nlatest_version_code=30\nlatest_version_name=2.0.6\nmin_supported_version_code=30\n").getBytes(StandardCharsets.UTF_8));
            // A 150,000-byte file with its first four bytes set and the rest zero, served as the
            // build-30 download.
            byte[] fake = new byte[150_000];
            fake[0] = 'P'; fake[1] = 'K'; fake[2] = 3; fake[3] = 4;
            Files.write(apk, fake);

            Activity start = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The intent that MainActivity starts is used to build AuthActivity, whose version
            // check then starts ForceUpdateActivity and finishes the sign-in screen.
            Activity auth = Robolectric.buildActivity(AuthActivity.class, Shadows.shadowOf(start).getNextStartedActivity()).setup().get();
            TestStub.settle();
            Intent next = Shadows.shadowOf(auth).getNextStartedActivity();
            assertEquals(ForceUpdateActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(auth.isFinishing());

            ForceUpdateActivity f = Robolectric.buildActivity(ForceUpdateActivity.class, next).setup().get();
            View root = f.getWindow().getDecorView();
            String text = ((TextView) find(root, "Текущая версия")).getText().toString();
            // The text must show the current build 29, the offered v2.0.6 build 30 and the minimum
            // build 30.
            assertTrue(text, text.contains("(сборка 29)") && text.contains("v2.0.6 (сборка 30)") && text.contains("сборка: 30"));
            f.onBackPressed();
            // Back leaves the screen open, so the update cannot be skipped.
            assertFalse(f.isFinishing());

            find(root, "🌐 Скачать").performClick();
            Intent web = Shadows.shadowOf(f).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(base + "/app/apk", web.getDataString());

            find(root, "⬇️ Обновить до v2.0.6").performClick();
            TestStub.settle();
            // The progress is read from the first ProgressBar found in the tree.
            assertEquals(100, bar(root).getProgress());
            // the fake archive comes through whole; Robolectric's package manager cannot parse it
            assertTrue(find(root, "❌ Не удалось скачать: Не удалось разобрать скачанный APK") != null);
        } finally {
            Files.write(props, saved);
            Files.deleteIfExists(apk);
        }
    }
}
