/*
 * Builds an immutable snapshot of the app's visual theme from settings kept in one private
 * SharedPreferences file. Static getters and setters read and write each setting, and several of
 * them clamp values. current() reads all the settings and decides between dark and light. It then
 * picks a seed color, gets an HctColorEngine scheme through a synchronized cache, and hands
 * everything to the private constructor, which derives the surface and semantic colors.
 * signature() joins the settings and system night state into the snapshot's id, so changing any of
 * them changes the id.
 */
package xyz.garritro.rentgen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

/**
 * Единый профиль темы. Tokens по принципам Material 3:
 * seed -> HCT-based scheme -> семантические цвета -> shape/motion.
 */
public final class ThemeConfig {

    /**
     * Schemes keyed by seed color and dark flag; only getOrGenerateScheme touches it, and that
     * method is synchronized, so the plain HashMap is accessed under the class lock.
     */
    private static final Map<Long, HctColorEngine.M3Scheme> SCHEME_CACHE = new HashMap<>();

    /**
     * Name of the SharedPreferences file that every getter, setter and resetDefaults operate on.
     */
    private static final String PREFS = "xrof_theme_prefs";

    /**
     * Stored under the theme_id key; getThemeMode maps them to modes when no theme_mode key exists
     * yet, and setThemeMode keeps theme_id in step.
     */
    public static final String THEME_DARK_WINTER = "dark_winter";
    public static final String THEME_LIGHT_CLEAN = "light_clean";
    public static final String THEME_LIGHT_WINTER = "light_winter";

    public static final String MODE_AMOLED = "amoled";
    public static final String MODE_DARK = "dark";
    public static final String MODE_LIGHT = "light";
    public static final String MODE_SYSTEM = "system";

    public static final String ACCENT_MONET = "MONET";
    public static final String ACCENT_CUSTOM = "CUSTOM";
    public static final String ACCENT_WALLPAPER = "WALLPAPER";

    public static final String WP_NONE = "none";
    public static final String WP_MIDNIGHT = "midnight";
    public static final String WP_AURORA = "aurora";
    public static final String WP_FOREST = "forest";
    public static final String WP_SUNSET = "sunset";
    public static final String WP_CUSTOM = "custom";

    public static final String DOCK_FLOATING = "floating";
    public static final String DOCK_CLASSIC = "classic";

    /**
     * Fixed seed colors chosen by accent id in resolveSeedColor; index 7 (AMBER) is the fallback
     * for an unknown id, matching the getAccentId default.
     */
    public static final AccentPreset[] PRESET_ACCENTS = new AccentPreset[] {
        new AccentPreset("INDIGO", "Индиго", 0xFF4F5BD5),
        new AccentPreset("COBALT", "Кобальт", 0xFF2B6CB0),
        new AccentPreset("CYAN", "Небо", 0xFF00838F),
        new AccentPreset("TEAL", "Бирюза", 0xFF00796B),
        new AccentPreset("EMERALD", "Изумруд", 0xFF1B8A5A),
        new AccentPreset("MINT", "Шалфей", 0xFF4F7942),
        new AccentPreset("LIME", "Лайм", 0xFF7A8F28),
        new AccentPreset("AMBER", "Янтарь", 0xFFC27803),
        new AccentPreset("CORAL", "Коралл", 0xFFD95B43),
        new AccentPreset("RUBY", "Рубин", 0xFFC62828),
        new AccentPreset("ROSE", "Малина", 0xFFC2185B),
        new AccentPreset("SAKURA", "Сакура", 0xFFD84B8C),
        new AccentPreset("PLUM", "Слива", 0xFF8E24AA),
        new AccentPreset("VIOLET", "Фиалка", 0xFF6750A4),
        new AccentPreset("GRAPHITE", "Графит", 0xFF546E7A),
        new AccentPreset("MONOCHROME", "Монохром", 0xFF757575)
    };

    /**
     * Set by current() to the signature string, not to a stored theme id.
     */
    public final String id;
    public final String themeMode;
    public final String accentId;
    public final boolean isDark;
    public final boolean isAmoled;

    // Core M3 roles built from one seed
    public final int primary;
    public final int onPrimary;
    public final int primaryContainer;
    public final int onPrimaryContainer;
    public final int secondary;
    public final int secondaryContainer;
    public final int onSecondaryContainer;
    public final int tertiary;
    public final int tertiaryContainer;
    public final int onTertiaryContainer;
    public final int outline;
    public final int outlineVariant;

    // Surface hierarchy
    public final int surfaceContainerLowest;
    public final int surfaceContainerLow;
    public final int surfaceContainer;
    public final int surfaceContainerHigh;
    public final int surfaceContainerHighest;

    // Semantic aliases
    public final int bg;
    public final int cardBg;
    public final int cardBorder;
    public final int inputBg;
    public final int textPrimary;
    public final int textSecondary;
    public final int heroBg;
    public final int heroBorder;
    public final int toolbarBg;
    public final int dividerColor;

    /**
     * Copied unchanged from the getters; the setters clamp some of them, but values stored earlier
     * are not re-clamped here.
     */
    public final int cardRadiusDp;
    public final boolean expressiveShapes;
    public final boolean translucentCards;
    public final float cardAlpha;
    public final String dockStyle;
    public final boolean compactMode;
    public final boolean animationsEnabled;
    public final int snowIntensity;

    public final String wallpaperType;
    public final String wallpaperPath;
    public final float wallpaperDim;

    /**
     * Copies the scheme's accent roles as they are. Surfaces are replaced with fixed near-black
     * values in AMOLED dark mode and made translucent when translucent cards are on. It then
     * derives the semantic aliases from those results, so cardBg and inputBg always equal
     * surfaceContainer and surfaceContainerHigh.
     */
    private ThemeConfig(
        String id,
        String themeMode,
        String accentId,
        boolean isDark,
        boolean isAmoled,
        HctColorEngine.M3Scheme scheme,
        int cardRadiusDp,
        boolean expressiveShapes,
        boolean translucentCards,
        float cardAlpha,
        String dockStyle,
        boolean compactMode,
        boolean animationsEnabled,
        int snowIntensity,
        String wallpaperType,
        String wallpaperPath,
        float wallpaperDim
    ) {
        this.id = id;
        this.themeMode = themeMode;
        this.accentId = accentId;
        this.isDark = isDark;
        this.isAmoled = isAmoled;

        this.primary = scheme.primary;
        this.onPrimary = scheme.onPrimary;
        this.primaryContainer = scheme.primaryContainer;
        this.onPrimaryContainer = scheme.onPrimaryContainer;
        this.secondary = scheme.secondary;
        this.secondaryContainer = scheme.secondaryContainer;
        this.onSecondaryContainer = scheme.onSecondaryContainer;
        this.tertiary = scheme.tertiary;
        this.tertiaryContainer = scheme.tertiaryContainer;
        this.onTertiaryContainer = scheme.onTertiaryContainer;
        this.outline = scheme.outline;
        this.outlineVariant = scheme.outlineVariant;

        // Local copies so the AMOLED branch can override them before alpha is applied.
        int schemeBg = scheme.background;
        int schemeLow = scheme.surfaceContainerLow;
        int schemeContainer = scheme.surfaceContainer;
        int schemeHigh = scheme.surfaceContainerHigh;
        int schemeHighest = scheme.surfaceContainerHighest;
        int schemeLowest = scheme.surfaceContainerLowest;

        // The overrides apply only when both flags are set; current() sets isAmoled only for
        // MODE_AMOLED, which it always treats as dark.
        if (isDark && isAmoled) {
            schemeBg = 0xFF000000;
            schemeContainer = 0xFF121212;
            schemeHigh = 0xFF1A1A1A;
            schemeHighest = 0xFF222222;
            schemeLow = 0xFF0A0A0A;
            schemeLowest = 0xFF000000;
        }

        // The floor of 0.35 keeps cards visible even if a lower alpha was stored; with
        // translucency off every surface stays opaque. Example: translucentCards true and
        // cardAlpha 0.8 gives 0.8, so an opaque surface gets alpha round(255*0.8)=204.
        final float cardSurfaceAlpha = translucentCards ? clampF(cardAlpha, 0.35f, 1.0f) : 1.0f;

        // Only the container tiers receive the card alpha; bg and toolbarBg stay opaque scheme or
        // AMOLED values.
        this.surfaceContainerLowest = applyAlphaIfNeeded(schemeLowest, cardSurfaceAlpha);
        this.surfaceContainerLow = applyAlphaIfNeeded(schemeLow, cardSurfaceAlpha);
        this.surfaceContainer = applyAlphaIfNeeded(schemeContainer, cardSurfaceAlpha);
        this.surfaceContainerHigh = applyAlphaIfNeeded(schemeHigh, cardSurfaceAlpha);
        this.surfaceContainerHighest = applyAlphaIfNeeded(schemeHighest, cardSurfaceAlpha);

        this.bg = schemeBg;
        this.cardBg = this.surfaceContainer;
        // Borders never drop below 65% of their alpha, so they stay more visible than the card
        // fill; cardSurfaceAlpha 0.5 gives border alpha round(255*0.65)=166.
        this.cardBorder = applyAlphaIfNeeded(scheme.outlineVariant, Math.max(cardSurfaceAlpha, 0.65f));
        this.inputBg = this.surfaceContainerHigh;
        this.textPrimary = scheme.onSurface;
        this.textSecondary = scheme.onSurfaceVariant;

        this.heroBg = applyAlphaIfNeeded(scheme.primaryContainer, cardSurfaceAlpha);
        // Fixed at 35% of primary's alpha whatever the translucency setting: an opaque primary
        // becomes alpha 89.
        this.heroBorder = applyAlphaIfNeeded(scheme.primary, 0.35f);
        // В AMOLED toolbar чуть светлее чисто чёрного bg.
        this.toolbarBg = (isDark && isAmoled) ? 0xFF0A0A0A : schemeLow;
        this.dividerColor = scheme.outlineVariant;

        this.cardRadiusDp = cardRadiusDp;
        this.expressiveShapes = expressiveShapes;
        this.translucentCards = translucentCards;
        this.cardAlpha = cardAlpha;
        this.dockStyle = dockStyle;
        this.compactMode = compactMode;
        this.animationsEnabled = animationsEnabled;
        this.snowIntensity = snowIntensity;

        this.wallpaperType = wallpaperType;
        this.wallpaperPath = wallpaperPath;
        this.wallpaperDim = wallpaperDim;
    }

    /**
     * Skips the work for alpha at or near 1.0, returning the color bit for bit.
     */
    private static int applyAlphaIfNeeded(int color, float alpha) {
        if (alpha >= 0.999f) return color;
        return withAlpha(color, alpha);
    }

    /**
     * Scales the color's existing alpha instead of replacing it and keeps RGB. Example: 0x80xxxxxx
     * with alpha 0.5 gives round(128*0.5)=64, i.e. 0x40xxxxxx. The result is clamped to 0..255 for
     * factors outside 0..1.
     */
    public static int withAlpha(int color, float alpha) {
        int a = Math.max(0, Math.min(255, Math.round(Color.alpha(color) * alpha)));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    private static float clampF(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A custom wallpaper counts only with a non-empty path; any other type except none counts as
     * present, including the built-in presets.
     */
    public boolean hasWallpaper() {
        if (WP_CUSTOM.equals(wallpaperType)) {
            return wallpaperPath != null && !wallpaperPath.isEmpty();
        }
        return !WP_NONE.equals(wallpaperType);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Prefers the newer theme_mode key. Without it, the legacy theme_id is translated, and a
     * missing or unrecognised id falls back to dark.
     */
    public static String getThemeMode(Context c) {
        SharedPreferences p = prefs(c);
        if (p.contains("theme_mode")) return p.getString("theme_mode", MODE_DARK);
        String legacy = p.getString("theme_id", THEME_DARK_WINTER);
        if (THEME_DARK_WINTER.equals(legacy)) return MODE_DARK;
        if (THEME_LIGHT_CLEAN.equals(legacy) || THEME_LIGHT_WINTER.equals(legacy)) return MODE_LIGHT;
        return MODE_DARK;
    }

    /**
     * Also writes the matching legacy theme_id for dark, amoled and light so older readers of that
     * key agree; system mode leaves theme_id untouched. Both keys go in one editor, so they are
     * applied together.
     */
    public static void setThemeMode(Context c, String mode) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor edit = p.edit().putString("theme_mode", mode);
        if (MODE_DARK.equals(mode) || MODE_AMOLED.equals(mode)) edit.putString("theme_id", THEME_DARK_WINTER);
        else if (MODE_LIGHT.equals(mode)) edit.putString("theme_id", THEME_LIGHT_CLEAN);
        edit.apply();
    }

    /**
     * Returns the full settings signature rather than the stored theme_id value.
     */
    public static String getThemeId(Context c) {
        return signature(c);
    }

    /**
     * setThemeMode runs first and may write theme_id as light_clean; the later write then
     * overwrites it with the exact id passed, so light_winter is kept.
     */
    public static void setThemeId(Context c, String id) {
        if (THEME_DARK_WINTER.equals(id)) setThemeMode(c, MODE_DARK);
        else if (THEME_LIGHT_CLEAN.equals(id) || THEME_LIGHT_WINTER.equals(id)) setThemeMode(c, MODE_LIGHT);
        prefs(c).edit().putString("theme_id", id).apply();
    }

    public static String getAccentId(Context c) {
        return prefs(c).getString("accent_id", "AMBER");
    }

    public static void setAccentId(Context c, String id) {
        prefs(c).edit().putString("accent_id", id).apply();
    }

    public static int getCustomAccentColor(Context c) {
        return prefs(c).getInt("custom_accent_argb", 0xFF6750A4);
    }

    public static void setCustomAccentColor(Context c, int color) {
        prefs(c).edit().putInt("custom_accent_argb", color).apply();
    }

    public static int getCardRadiusDp(Context c) {
        return prefs(c).getInt("card_radius_dp", 24);
    }

    /**
     * Stores a value clamped to 8..32 dp; the getter returns whatever is stored, defaulting to 24.
     */
    public static void setCardRadiusDp(Context c, int dp) {
        int val = Math.max(8, Math.min(32, dp));
        prefs(c).edit().putInt("card_radius_dp", val).apply();
    }

    public static boolean isExpressiveShapes(Context c) {
        return prefs(c).getBoolean("expressive_shapes", true);
    }

    public static void setExpressiveShapes(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("expressive_shapes", enabled).apply();
    }

    public static boolean isTranslucentCards(Context c) {
        return prefs(c).getBoolean("translucent_cards", false);
    }

    public static void setTranslucentCards(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("translucent_cards", enabled).apply();
    }

    public static float getCardAlpha(Context c) {
        return prefs(c).getFloat("card_alpha", 0.8f);
    }

    /**
     * Stores 0.4..1.0; the constructor separately clamps to 0.35..1.0 when applying it.
     */
    public static void setCardAlpha(Context c, float value) {
        float clamped = clampF(value, 0.4f, 1.0f);
        prefs(c).edit().putFloat("card_alpha", clamped).apply();
    }

    public static String getDockStyle(Context c) {
        return prefs(c).getString("dock_style", DOCK_FLOATING);
    }

    public static void setDockStyle(Context c, String style) {
        prefs(c).edit().putString("dock_style", style).apply();
    }

    public static boolean isCompactMode(Context c) {
        return prefs(c).getBoolean("compact_mode", false);
    }

    public static void setCompactMode(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("compact_mode", enabled).apply();
    }

    public static boolean isAnimationsEnabled(Context c) {
        return prefs(c).getBoolean("animations_enabled", true);
    }

    public static void setAnimationsEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("animations_enabled", enabled).apply();
    }

    public static boolean isDynamicLauncherIcon(Context c) {
        // Динамическая смена иконки лаунчера отключена.
        return false;
    }

    public static void setDynamicLauncherIcon(Context c, boolean enabled) {
        // no-op: функция отключена (см. isDynamicLauncherIcon).
    }

    /** Снег. По умолчанию выключен. */
    public static boolean isSnowEnabled(Context c) {
        return prefs(c).getBoolean("snow_enabled", false);
    }

    public static void setSnowEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("snow_enabled", enabled).apply();
    }

    /** Гирлянда. По умолчанию включена. */
    public static boolean isGarlandEnabled(Context c) {
        return prefs(c).getBoolean("garland_enabled", true);
    }

    public static void setGarlandEnabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("garland_enabled", enabled).apply();
    }

    /** Масштаб интерфейса (80-125%). */
    public static float getUiScale(Context c) {
        // Clamped again on read so a value stored outside 80-125% by other means still yields a
        // valid scale.
        float v = prefs(c).getFloat("ui_scale", 1.0f);
        return clampF(v, 0.8f, 1.25f);
    }
    public static void setUiScale(Context c, float scale) {
        prefs(c).edit().putFloat("ui_scale", clampF(scale, 0.8f, 1.25f)).apply();
    }

    /**
     * Bazovyy kontekst vsekh ekranov. Masshtabiruet shrifty (sp) i plotnost' (dp) cherez
     * Configuration.
     * Vozvrashchaet izmenennyy kontekst (createConfigurationContext).
     */
    public static Context wrapUiScale(Context base) {
        // Returning base when the scale is effectively 1 avoids creating a new configuration
        // context for every screen.
        if (base == null) return null;
        float scale = getUiScale(base);
        // Tolerance of 0.02 means a stored 1.01 is treated as 1.0, while 1.05 triggers scaling.
        if (Math.abs(scale - 1.0f) < 0.02f) return base; // ~1.0 — ne trogaem
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        // The result is clamped too, so system and app scales do not stack without limit: a system
        // fontScale of 1.3 times 1.1 gives 1.43, stored as 1.25.
        cfg.fontScale = clampF(cfg.fontScale * scale, 0.8f, 1.25f);
        if (cfg.densityDpi > 0) {
            // Only adjusted when the density is known; example 420 dpi at scale 1.1 becomes 462,
            // and the floor of 120 bounds shrinking.
            cfg.densityDpi = Math.max(120, Math.round(cfg.densityDpi * scale));
        }
        return base.createConfigurationContext(cfg);
    }

    public static int getSnowIntensity(Context c) {
        return prefs(c).getInt("snow_intensity", 1);
    }

    /**
     * Levels are limited to 0, 1 or 2; the default read back is 1.
     */
    public static void setSnowIntensity(Context c, int level) {
        prefs(c).edit().putInt("snow_intensity", Math.max(0, Math.min(2, level))).apply();
    }

    public static String getWallpaperType(Context c) {
        return prefs(c).getString("wallpaper_type", WP_NONE);
    }

    public static void setWallpaperType(Context c, String type) {
        prefs(c).edit().putString("wallpaper_type", type).apply();
    }

    public static String getWallpaperPath(Context c) {
        return prefs(c).getString("wallpaper_path", "");
    }

    /**
     * Null is stored as an empty string, which hasWallpaper treats as no custom wallpaper.
     */
    public static void setWallpaperPath(Context c, String path) {
        prefs(c).edit().putString("wallpaper_path", path == null ? "" : path).apply();
    }

    public static float getWallpaperDim(Context c) {
        return prefs(c).getFloat("wallpaper_dim", 0.35f);
    }

    /**
     * Dim is capped at 0.85 so the wallpaper never becomes fully covered.
     */
    public static void setWallpaperDim(Context c, float dim) {
        prefs(c).edit().putFloat("wallpaper_dim", clampF(dim, 0f, 0.85f)).apply();
    }

    /**
     * Removes every key, so all getters return their defaults and getThemeMode goes through the
     * legacy path to dark.
     */
    public static void resetDefaults(Context c) {
        prefs(c).edit().clear().apply();
    }

    /**
     * Pipe-joined values of every theme-related setting plus the current system night flag. Any
     * change, including a system dark-mode switch under MODE_SYSTEM, produces a different string.
     * Percent values are rounded to integers, so alpha 0.804 and 0.8 both give 80.
     */
    public static String signature(Context c) {
        boolean dynamic = isDynamicLauncherIcon(c);
        boolean snow = isSnowEnabled(c);
        boolean garland = isGarlandEnabled(c);
        int uiScale = Math.round(getUiScale(c) * 100);
        int snowI = getSnowIntensity(c);
        boolean animations = isAnimationsEnabled(c);
        return getThemeMode(c)
            + "|"
            + getAccentId(c)
            + "|"
            + getCustomAccentColor(c)
            + "|"
            + getWallpaperAccentColor(c)
            + "|"
            + getCardRadiusDp(c)
            + "|"
            + isExpressiveShapes(c)
            + "|"
            + isTranslucentCards(c)
            + "|"
            + Math.round(getCardAlpha(c) * 100)
            + "|"
            + getDockStyle(c)
            + "|"
            + isCompactMode(c)
            + "|"
            + animations
            + "|"
            + dynamic
            + "|"
            + snow
            + "|"
            + garland
            + "|"
            + uiScale
            + "|"
            + snowI
            + "|"
            + getWallpaperType(c)
            + "|"
            + getWallpaperPath(c)
            + "|"
            + Math.round(getWallpaperDim(c) * 100)
            + "|"
            + isSystemNight(c);
    }

    /**
     * Reads the night bits of the context's current configuration, not the stored theme mode.
     */
    private static boolean isSystemNight(Context c) {
        int uiMode = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * M3 Dynamic Color: берём системный seed акцента (system_accent1_500
     * на Android 12+) как seed для HctColorEngine.
     * Иначе — цвет пресета INDIGO.
     */
    private static int resolveMonetSeedColor(Context c) {
        // The named system accent color only exists from Android 12; lookup is by name because the
        // resource id is resolved at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // getIdentifier returns 0 when the resource is absent, which falls through to the
                // fixed seed below.
                int id = c.getResources().getIdentifier("system_accent1_500", "color", "android");
                if (id != 0) return c.getResources().getColor(id, c.getTheme());
            } catch (Exception ignore) {}
        }
        // Same value as the INDIGO preset.
        return 0xFF4F5BD5;
    }

    /**
     * Special accent ids are checked before the preset table. Wallpaper accents use the stored
     * extracted color, not the wallpaper file itself.
     */
    private static int resolveSeedColor(Context context, String accentId) {
        if (ACCENT_MONET.equals(accentId)) {
            return resolveMonetSeedColor(context);
        }
        if (ACCENT_CUSTOM.equals(accentId)) {
            return getCustomAccentColor(context);
        }
        if (ACCENT_WALLPAPER.equals(accentId)) {
            return getWallpaperAccentColor(context);
        }
        for (AccentPreset preset : PRESET_ACCENTS) {
            if (preset.id.equals(accentId)) return preset.seedColor;
        }
        // Unknown or removed ids land on AMBER.
        return PRESET_ACCENTS[7].seedColor;
    }

    public static int getWallpaperAccentColor(Context c) {
        return prefs(c).getInt("wallpaper_accent_argb", 0xFF4F5BD5);
    }

    public static void setWallpaperAccentColor(Context c, int argbColor) {
        prefs(c).edit().putInt("wallpaper_accent_argb", argbColor).apply();
    }

    /**
     * Generation happens at most once per seed and mode for the life of the process; later calls
     * return the same scheme object.
     */
    private static synchronized HctColorEngine.M3Scheme getOrGenerateScheme(int seed, boolean dark) {
        // Ключ кэша: seed + флаг тёмной схемы в младшем бите.
        long key = ((long) seed << 1) | (dark ? 1L : 0L);
        // The key keeps the seed in the upper bits; for example seed 0x10 dark gives 0x21, light
        // gives 0x20, so the two modes never collide.
        HctColorEngine.M3Scheme cached = SCHEME_CACHE.get(key);
        if (cached != null) return cached;
        HctColorEngine.M3Scheme generated = HctColorEngine.generateScheme(seed, dark);
        SCHEME_CACHE.put(key, generated);
        return generated;
    }

    /**
     * Reads every setting again on each call, so callers get a fresh snapshot after any setter.
     */
    public static ThemeConfig current(Context c) {
        String mode = getThemeMode(c);
        boolean amoled = MODE_AMOLED.equals(mode);
        boolean dark;
        // Any mode other than system or light, including amoled and unrecognised strings, is
        // treated as dark.
        if (MODE_SYSTEM.equals(mode)) dark = isSystemNight(c);
        else if (MODE_LIGHT.equals(mode)) dark = false;
        else dark = true;
        String accentId = getAccentId(c);
        // The scheme depends only on seed and dark flag; AMOLED and translucency adjustments
        // happen in the constructor on top of the cached scheme.
        HctColorEngine.M3Scheme scheme = getOrGenerateScheme(resolveSeedColor(c, accentId), dark);
        return new ThemeConfig(
            signature(c), mode, accentId, dark, amoled, scheme,
            getCardRadiusDp(c), isExpressiveShapes(c), isTranslucentCards(c),
            getCardAlpha(c), getDockStyle(c), isCompactMode(c), isAnimationsEnabled(c),
            getSnowIntensity(c), getWallpaperType(c), getWallpaperPath(c), getWallpaperDim(c)
        );
    }

    /**
     * One selectable accent: stable id stored in preferences, display name, and the seed passed to
     * the color engine.
     */
    public static final class AccentPreset {
        public final String id;
        public final String name;
        public final int seedColor;

        public AccentPreset(String id, String name, int seedColor) {
            this.id = id;
            this.name = name;
            this.seedColor = seedColor;
        }
    }

    /**
     * Квантизация по 36 hue-бакетам (по 10°), выбор бакета с наибольшим весом
     * (насыщенность важнее числа пикселей). Без подходящих бакетов — средний цвет.
     */
    private static Integer extractDominantBucketColor(Bitmap bm) {
        // Hue is split into 36 buckets of 10 degrees each; for every bucket the weight, RGB sums
        // and pixel count are accumulated in parallel arrays indexed by bucket.
        final int hueBuckets = 36;
        final int hueStep = 10;
        float[] weight = new float[hueBuckets];
        int[] sumR = new int[hueBuckets];
        int[] sumG = new int[hueBuckets];
        int[] sumB = new int[hueBuckets];
        int[] count = new int[hueBuckets];
        float[] hsv = new float[3];

        int w = bm.getWidth();
        int h = bm.getHeight();
        // Samples a grid of about 48 by 48 points whatever the image size; a 120-pixel-wide bitmap
        // uses every second column, and images narrower than 48 use every column.
        int stepX = Math.max(1, w / 48);
        int stepY = Math.max(1, h / 48);

        long totalR = 0, totalG = 0, totalB = 0;
        int total = 0;

        for (int y = 0; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                int c = bm.getPixel(x, y);
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                totalR += r; totalG += g; totalB += b; total++;

                Color.RGBToHSV(r, g, b, hsv);
                float s = hsv[1];
                float v = hsv[2];
                if (v < 0.14f || v > 0.96f) continue; // почти чёрное/белое — не голосует
                if (s < 0.18f) continue;              // бесцветное не задаёт цвет

                // Color.RGBToHSV gives hue below 360, so 359 maps to bucket 35; the clamps guard
                // the array bounds anyway.
                int bi = (int) (hsv[0] / hueStep);    // hue 0..359 -> бакет 0..35
                if (bi < 0) bi = 0;
                if (bi > hueBuckets - 1) bi = hueBuckets - 1;
                // A fully saturated pixel adds 3.0 while one at the 0.18 threshold adds about
                // 0.58, so vivid areas can outvote larger dull ones.
                float pw = 0.5f + (s * s) * 2.5f;     // насыщенность важнее доли
                weight[bi] += pw;
                sumR[bi] += r; sumG[bi] += g; sumB[bi] += b;
                count[bi] += 1;
            }
        }

        // Picks the heaviest bucket; on equal weights the lower hue index wins because the
        // comparison is strict.
        int best = -1;
        float bestW = 0f;
        for (int i = 0; i < hueBuckets; i++) {
            if (weight[i] > bestW && count[i] > 0) { bestW = weight[i]; best = i; }
        }
        // Returns the plain average RGB of the pixels in the winning bucket, not a hue-centred
        // color.
        if (best >= 0) {
            return Color.rgb(
                Math.min(255, sumR[best] / count[best]),
                Math.min(255, sumG[best] / count[best]),
                Math.min(255, sumB[best] / count[best])
            );
        }
        // The fallback average covers every sampled pixel, including the black, white and grey
        // ones skipped above.
        if (total <= 0) return null;
        return Color.rgb(
            (int) Math.min(255, totalR / total),
            (int) Math.min(255, totalG / total),
            (int) Math.min(255, totalB / total)
        );
    }

    /** Извлекает акцент из файла обоев; null, если файл не прочитан. */
    public static Integer extractWallpaperSeedColor(String wallpaperPath) {
        // Blank or null paths return null without touching the file system.
        if (wallpaperPath == null || wallpaperPath.trim().isEmpty()) return null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decoding at 1/16 of each dimension keeps memory small; the sampling above only needs
            // coarse color.
            opts.inSampleSize = 16;
            Bitmap bm = BitmapFactory.decodeFile(wallpaperPath, opts);
            if (bm == null) return null;
            try {
                // Guards against an empty bitmap, for which the sampling would produce no color.
                if (bm.getWidth() <= 0 || bm.getHeight() <= 0) return null;
                return extractDominantBucketColor(bm);
            } finally {
                // Recycled in finally so the bitmap is released on both the return and exception
                // paths; the extracted color is an independent int.
                bm.recycle();
            }
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Цвета системных баров и контраст иконок статус-бара.
     * При обоях статус-бар прозрачный.
     */
    public void applyStatusBar(Activity activity) {
        // A window may be missing, for example before the activity is attached, so the method does
        // nothing then.
        Window window = activity.getWindow();
        if (window == null) return;
        // With a wallpaper the status bar is transparent, while the navigation bar always takes
        // the opaque background color.
        window.setStatusBarColor(hasWallpaper() ? Color.TRANSPARENT : bg);
        window.setNavigationBarColor(bg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Dark status-bar icons are requested only for a light theme without wallpaper; in
            // every other case the flag is cleared so icons stay light. The flag exists from
            // Android 6, hence the version check.
            if (!isDark && !hasWallpaper()) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
