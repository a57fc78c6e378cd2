/*
 * Picks the launcher activity-alias for a theme and makes it the only enabled alias out of
 * ALIASES. applyForTheme compares the alias from resolveAlias with the one stored in preferences
 * and only calls PackageManager when they differ. resolveAlias returns MainAliasDefault, which is
 * also the stored default, so a call made while no other alias is stored returns before changing
 * anything.
 */
package xyz.garritro.rentgen;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Переключает иконку лаунчера вместе с активной темой.
 *
 * Механизм — activity-alias: включается алиас выбранной темы, все
 * остальные алиасы из {@link #ALIASES} выключаются. Активный алиас
 * запоминается в SharedPreferences, чтобы не переключать его повторно.
 */
public final class AppIconManager {

    private static final String PREFS = "xrof_theme_prefs";
    private static final String KEY_ACTIVE_ALIAS = "active_launcher_alias";

    /**
     * Each entry is a class-name suffix joined to the package name. The package manager throws for
     * a component that is not declared, and the catch below absorbs that.
     */
    private static final String[] ALIASES = {
            "MainAliasIndigo",
            "MainAliasCobalt",
            "MainAliasCyan",
            "MainAliasTeal",
            "MainAliasEmerald",
            "MainAliasMint",
            "MainAliasLime",
            "MainAliasAmber",
            "MainAliasCoral",
            "MainAliasRuby",
            "MainAliasRose",
            "MainAliasSakura",
            "MainAliasPlum",
            "MainAliasViolet",
            "MainAliasGraphite",
            "MainAliasMonochrome",
            "MainAliasDefault",
    };

    private AppIconManager() {}

    public static void applyForTheme(Context context, ThemeConfig config) {
        if (context == null || config == null) return;

        String target = resolveAlias(context, config);
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String current = sp.getString(KEY_ACTIVE_ALIAS, "MainAliasDefault");
        if (target.equals(current)) return;

        try {
            PackageManager pm = context.getPackageManager();
            String pkg = context.getPackageName();

            // The component name is the package, a dot and the alias, for example
            // xyz.garritro.rentgen.MainAliasDefault.
            ComponentName targetCn = new ComponentName(pkg, pkg + "." + target);
            // The target is enabled before the others are disabled, so the aliases are never all
            // disabled at the same moment. DONT_KILL_APP keeps the running process alive through
            // each change.
            pm.setComponentEnabledSetting(
                    targetCn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );

            for (String alias : ALIASES) {
                if (alias.equals(target)) continue;
                ComponentName cn = new ComponentName(pkg, pkg + "." + alias);
                pm.setComponentEnabledSetting(
                        cn,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                );
            }

            // The alias is stored only after every call above has succeeded; if one throws, the
            // old value stays and the next call tries the switch again.
            sp.edit().putString(KEY_ACTIVE_ALIAS, target).apply();
        } catch (Exception ignored) {
            // Если что-то пошло не так — просто оставляем как есть.
        }
    }

    /**
     * Выбор алиаса для темы. Сейчас для любой темы используется MainAliasDefault.
     */
    private static String resolveAlias(Context context, ThemeConfig config) {
        // Both parameters are ignored, so every theme maps to the same alias.
        return "MainAliasDefault";
    }
}
