/*
 * Robolectric tests, run with native graphics so that Bitmap pixels and PNG files are real, check
 * ThemeConfig and HctColorEngine from outside. The tests cover picking a wallpaper seed colour,
 * HCT round trips and Material 3 scheme tones, the AMOLED, translucent and system modes, status
 * bar styling, the UI scale reaching three activities, and the theme signature. Each test changes
 * settings through the static ThemeConfig setters on the one application context, then reads the
 * result back through current(ctx) or signature(ctx). A setting therefore shows up only in the
 * reads that come after its setter.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.*;
import static xyz.garritro.rentgen.ThemeConfig.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import xyz.garritro.rentgen.HctColorEngine.Cam16Hct;
import xyz.garritro.rentgen.HctColorEngine.M3Scheme;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeEngineTest {
    /**
     * Every setter and reader in these tests takes this one application context.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A 160px image: the left `share` of 10 columns of 16px in colour a, the rest in b. */
    private String wallpaper(int a, int b, int share) throws Exception {
        // For example, share 3 fills columns x < 48 with colour a, which is 30% of the pixels, and
        // leaves 70% in colour b.
        Bitmap bmp = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 160; x++) for (int y = 0; y < 160; y++) bmp.setPixel(x, y, x < share * 16 ? a : b);
        // The file name carries the share, so two calls with the same share overwrite one file.
        File f = new File(ctx.getFilesDir(), "wp" + share + ".png");
        // PNG ignores the quality argument and is lossless, so the pixel colours come back exact
        // and the seed can be compared as an exact int.
        try (FileOutputStream out = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f.getAbsolutePath();
    }

    private static Cam16Hct hct(int c) {
        return HctColorEngine.colorToHct(c);
    }

    @Test
    public void wallpaperAccentRebuildsTheme() throws Exception {
        // Taken before any change, so the new accent can be shown to change the theme id.
        String before = signature(ctx);
        // Teal covers only 30% of the image, yet it is expected as the seed over the 70% grey.
        String path = wallpaper(0xFF009688, 0xFF808080, 3);
        Integer seed = extractWallpaperSeedColor(path);
        assertEquals(0xFF009688, (int) seed);
        setWallpaperPath(ctx, path);
        setWallpaperType(ctx, WP_CUSTOM);
        setWallpaperAccentColor(ctx, seed);
        setAccentId(ctx, ACCENT_WALLPAPER);
        ThemeConfig tc = current(ctx);
        assertNotEquals(before, tc.id);
        assertTrue(tc.isDark && tc.hasWallpaper());
        // Same hue within 2 degrees, and tone 80, the tone that the dark scheme test also expects
        // for primary.
        assertEquals(hct(seed).hue, hct(tc.primary).hue, 2);
        assertEquals(80, hct(tc.primary).tone, 1);
    }

    @Test
    public void wallpaperColourVote() throws Exception {
        // Red at 40% is expected to win over a greyish blue at 60%.
        assertEquals(Color.rgb(200, 30, 30), (int) extractWallpaperSeedColor(wallpaper(Color.rgb(200, 30, 30), Color.rgb(100, 110, 140), 4)));
        // Two greys split half and half are expected to give rgb(150,150,150), which is neither
        // input colour.
        assertEquals(Color.rgb(150, 150, 150), (int) extractWallpaperSeedColor(wallpaper(Color.rgb(100, 100, 100), Color.rgb(200, 200, 200), 5)));
        // Here the 20% blue is expected over the 80% red.
        assertEquals(Color.rgb(0, 90, 200), (int) extractWallpaperSeedColor(wallpaper(Color.rgb(255, 60, 60), Color.rgb(0, 90, 200), 8)));
        // A path with no file behind it must give null rather than throw.
        assertNull(extractWallpaperSeedColor(new File(ctx.getFilesDir(), "none.png").getPath()));
    }

    @Test
    public void hctSolvesAndSchemeTones() {
        Cam16Hct red = hct(0xFFFF0000);
        assertEquals(27.41, red.hue, 0.05);
        assertEquals(113.36, red.chroma, 0.1);
        assertEquals(53.23, red.tone, 0.05);
        // Round trip: for each of 4 hues and 3 tones at chroma 20, the solved colour must convert
        // back within 0.5 tone, 1 chroma and 2 degrees of hue.
        for (double h : new double[]{0, 90, 200, 300}) for (double t : new double[]{20, 50, 80}) {
            Cam16Hct c = hct(HctColorEngine.solveColor(h, 20, t));
            assertEquals(t, c.tone, 0.5);
            assertEquals(20, c.chroma, 1);
            // Signed hue difference folded into [-180, 180). For example, h = 0 and c.hue = 359
            // give (359 + 540) % 360 = 179, and 179 - 180 = -1, so the result is within 2.
            assertEquals(0, Math.abs(((c.hue - h + 540) % 360) - 180), 2);
        }
        M3Scheme light = HctColorEngine.generateScheme(0xFFFF0000, false);
        M3Scheme dark = HctColorEngine.generateScheme(0xFF8A7F86, true);
        assertEquals(40, hct(light.primary).tone, 0.5);
        assertEquals(44, hct(light.primary).chroma, 0.5);
        assertEquals(0xFFFFFFFF, light.onPrimary);
        assertEquals(98, hct(light.background).tone, 0.5);
        assertEquals(80, hct(dark.primary).tone, 0.5);
        assertEquals(32, hct(dark.primary).chroma, 1);
        assertEquals(33.85, hct(dark.tertiary).hue, 3);
        assertEquals(6, hct(dark.background).tone, 0.5);
        assertEquals(10, hct(dark.surfaceContainerLow).tone, 0.5);
        // A pure grey seed must yield grey colours, with equal R, G and B, for both the dark
        // primary and the light tertiary.
        for (int c : new int[]{HctColorEngine.generateScheme(0xFF808080, true).primary, HctColorEngine.generateScheme(0xFF808080, false).tertiary})
            assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
    }

    @Test
    public void modesSurfacesAndStatusBar() {
        // The primary for an unknown accent id is expected to equal AMBER's.
        setAccentId(ctx, "REMOVED");
        int amber = current(ctx).primary;
        setAccentId(ctx, "AMBER");
        assertEquals(amber, current(ctx).primary);
        setThemeMode(ctx, MODE_AMOLED);
        ThemeConfig tc = current(ctx);
        assertTrue(tc.isDark && tc.isAmoled);
        // AMOLED is expected to use fixed colours: pure black background, #121212 surfaces and a
        // #0A0A0A toolbar.
        assertEquals(0xFF000000, tc.bg);
        assertEquals(0xFF121212, tc.surfaceContainer);
        assertEquals(0xFF0A0A0A, tc.toolbarBg);

        setTranslucentCards(ctx, true);
        // 204 is 80% of 255.
        assertEquals(204, Color.alpha(current(ctx).surfaceContainer));
        setCardAlpha(ctx, 0.1f);
        tc = current(ctx);
        // 0.1 is asked for, but 102 (40% of 255) is expected, so low alphas are raised; the border
        // gets 166, about 65%.
        assertEquals(102, Color.alpha(tc.cardBg));
        assertEquals(166, Color.alpha(tc.cardBorder));
        setTranslucentCards(ctx, false);
        setWallpaperType(ctx, WP_AURORA);
        // With translucency off, cards stay opaque even over the aurora wallpaper.
        assertEquals(255, Color.alpha(current(ctx).cardBg));

        resetDefaults(ctx);
        // Writes the stored theme id straight into the preferences file, as an earlier save would
        // have left it.
        ctx.getSharedPreferences("xrof_theme_prefs", Context.MODE_PRIVATE).edit().putString("theme_id", THEME_LIGHT_WINTER).apply();
        assertFalse(current(ctx).isDark);
        setThemeMode(ctx, MODE_SYSTEM);
        assertFalse(current(ctx).isDark);
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(current(ctx).isDark);
        // Restores day mode so the status bar checks below run in light mode.
        RuntimeEnvironment.setQualifiers("+notnight");

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        setThemeMode(ctx, MODE_LIGHT);
        tc = current(ctx);
        tc.applyStatusBar(a);
        assertEquals(tc.bg, a.getWindow().getStatusBarColor());
        // A light theme without wallpaper is expected to paint the bar in the background colour
        // with dark status icons.
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        setWallpaperType(ctx, WP_CUSTOM);
        // No path is set in this test, so the custom type alone must not count as a wallpaper.
        assertFalse(current(ctx).hasWallpaper());
        setWallpaperType(ctx, WP_FOREST);
        current(ctx).applyStatusBar(a);
        // A built-in wallpaper is expected to give a transparent status bar with light icons.
        assertEquals(Color.TRANSPARENT, a.getWindow().getStatusBarColor());
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void uiScaleReachesQrSupportAndAdminScreens() {
        int base = ctx.getResources().getConfiguration().densityDpi;
        setUiScale(ctx, 1.1f);
        // The activities are only built, not set up, and each is expected to scale the base
        // density by 1.1, rounded. The class name labels any failure.
        for (Class<? extends Activity> c : Arrays.asList(QrScanActivity.class, SupportActivity.class, AdminActivity.class))
            assertEquals(c.getSimpleName(), Math.round(base * 1.1f), Robolectric.buildActivity(c).get().getResources().getConfiguration().densityDpi);
    }

    @Test
    public void signatureFollowsEverySetting() {
        // Nineteen changes, each expected to move the signature. The last one is the night
        // qualifier alone, applied while the mode is "light".
        List<Consumer<Context>> changes = Arrays.asList(
                c -> setThemeMode(c, "light"), c -> setAccentId(c, "ROSE"),
                c -> setCustomAccentColor(c, 0xFF112233), c -> setWallpaperAccentColor(c, 0xFF332211),
                c -> setCardRadiusDp(c, 12), c -> setExpressiveShapes(c, false),
                c -> setTranslucentCards(c, true), c -> setCardAlpha(c, 0.5f),
                c -> setDockStyle(c, DOCK_CLASSIC), c -> setCompactMode(c, true),
                c -> setAnimationsEnabled(c, false), c -> setSnowEnabled(c, true),
                c -> setGarlandEnabled(c, false), c -> setUiScale(c, 1.1f),
                c -> setSnowIntensity(c, 2), c -> setWallpaperType(c, WP_SUNSET),
                c -> setWallpaperPath(c, "/w.jpg"), c -> setWallpaperDim(c, 0.5f),
                c -> RuntimeEnvironment.setQualifiers("+night"));
        String last = signature(ctx);
        for (Consumer<Context> change : changes) {
            change.accept(ctx);
            // Java evaluates the arguments left to right, so the old signature is compared first;
            // the assignment then keeps the new one for the next round.
            assertNotEquals(last, last = signature(ctx));
        }
        setCardAlpha(ctx, 0.5001f);
        // A 0.0001 change in card alpha must leave the id unchanged, and getThemeId must return
        // the same string as signature.
        assertEquals(last, getThemeId(ctx));
    }
}
