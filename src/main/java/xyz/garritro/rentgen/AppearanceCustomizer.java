package xyz.garritro.rentgen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import static xyz.garritro.rentgen.ExpressiveUi.dp;

/** Вкладка «Оформление»: каждая настройка ThemeConfig применяется сразу (recreate). */
public final class AppearanceCustomizer {
    private AppearanceCustomizer() {}

    private interface Apply<T> { void to(T v); }

    public static void buildSection(Activity a, ThemeConfig tc, LinearLayout page, Runnable pickWallpaper) {
        LinearLayout mode = card(a, tc, page, "🌗 Тема");
        choices(a, tc, mode, new String[]{ThemeConfig.MODE_SYSTEM, ThemeConfig.MODE_LIGHT, ThemeConfig.MODE_DARK, ThemeConfig.MODE_AMOLED},
                new String[]{"Как в системе", "Светлая", "Тёмная", "AMOLED (чёрная)"}, tc.themeMode, v -> { ThemeConfig.setThemeMode(a, v); a.recreate(); });

        LinearLayout accent = card(a, tc, page, "🎨 Акцентный цвет");
        LinearLayout row = null;
        for (int i = 0; i < ThemeConfig.PRESET_ACCENTS.length; i++) {
            if (i % 4 == 0) { row = new LinearLayout(a); row.setPadding(0, 0, 0, dp(a, 10)); accent.addView(row); }
            row.addView(swatch(a, tc, ThemeConfig.PRESET_ACCENTS[i]));
        }
        boolean wpAccent = ThemeConfig.WP_CUSTOM.equals(tc.wallpaperType) && tc.hasWallpaper();
        choices(a, tc, accent, wpAccent ? new String[]{ThemeConfig.ACCENT_MONET, ThemeConfig.ACCENT_WALLPAPER} : new String[]{ThemeConfig.ACCENT_MONET},
                new String[]{"Monet (цвет системы)", "Из обоев"}, tc.accentId, v -> { ThemeConfig.setAccentId(a, v); a.recreate(); });
        LinearLayout custom = new LinearLayout(a);
        custom.setGravity(Gravity.CENTER_VERTICAL);
        custom.setPadding(0, dp(a, 8), 0, 0);
        EditText hex = new EditText(a);
        hex.setHint("#RRGGBB");
        hex.setText(String.format("#%06X", ThemeConfig.getCustomAccentColor(a) & 0xFFFFFF));
        hex.setSingleLine(true);
        hex.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        hex.setTextColor(tc.textPrimary);
        hex.setHintTextColor(tc.textSecondary);
        hex.setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10));
        boolean customOn = ThemeConfig.ACCENT_CUSTOM.equals(tc.accentId);
        hex.setBackground(ExpressiveUi.roundedBox(tc.inputBg, customOn ? tc.primary : tc.cardBorder, dp(a, 10), dp(a, customOn ? 2 : 1)));
        custom.addView(hex, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button applyHex = new Button(a);
        applyHex.setText("Свой цвет");
        applyHex.setAllCaps(false);
        applyHex.setTypeface(null, Typeface.BOLD);
        applyHex.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        applyHex.setTextColor(tc.onPrimary);
        applyHex.setBackground(ExpressiveUi.pillDrawable(tc.primary, 0, 0));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(a, 40));
        hp.leftMargin = dp(a, 8);
        custom.addView(applyHex, hp);
        applyHex.setOnClickListener(v -> {
            String s = hex.getText().toString().trim();
            if (!s.matches("#[0-9A-Fa-f]{6}")) {
                Toast.makeText(a, "Неверный цвет. Формат: #RRGGBB, например #6750A4", Toast.LENGTH_SHORT).show();
                return;
            }
            ThemeConfig.setCustomAccentColor(a, 0xFF000000 | Integer.parseInt(s.substring(1), 16));
            ThemeConfig.setAccentId(a, ThemeConfig.ACCENT_CUSTOM);
            a.recreate();
        });
        AnimHelper.attachSpringPress(applyHex);
        accent.addView(custom);

        LinearLayout wp = card(a, tc, page, "🖼 Обои");
        String[] wpIds = {ThemeConfig.WP_NONE, ThemeConfig.WP_AURORA, ThemeConfig.WP_SUNSET, ThemeConfig.WP_MIDNIGHT, ThemeConfig.WP_FOREST, ThemeConfig.WP_CUSTOM};
        choices(a, tc, wp, wpIds, new String[]{"Без обоев", "Аврора", "Закат", "Полночь", "Лес", "Своё изображение…"}, tc.wallpaperType, v -> {
            if (ThemeConfig.WP_CUSTOM.equals(v)) pickWallpaper.run(); else { ThemeConfig.setWallpaperType(a, v); a.recreate(); }
        });
        seek(a, tc, wp, "Затемнение обоев", "%", null, 0, 85, Math.round(tc.wallpaperDim * 100), v -> ThemeConfig.setWallpaperDim(a, v / 100f));

        LinearLayout ui = card(a, tc, page, "🧩 Карточки и интерфейс");
        seek(a, tc, ui, "Скругление карточек", " dp", null, 8, 32, tc.cardRadiusDp, v -> ThemeConfig.setCardRadiusDp(a, v));
        ui.addView(switchRow(a, tc, "Выразительные формы", "Асимметричные углы карточек", tc.expressiveShapes, v -> ThemeConfig.setExpressiveShapes(a, v)));
        ui.addView(switchRow(a, tc, "Полупрозрачные карточки", "Сквозь карточки видны обои", tc.translucentCards, v -> ThemeConfig.setTranslucentCards(a, v)));
        seek(a, tc, ui, "Непрозрачность карточек", "%", null, 40, 100, Math.round(tc.cardAlpha * 100), v -> ThemeConfig.setCardAlpha(a, v / 100f));
        TextView dockT = label(a, tc, "Стиль дока");
        dockT.setPadding(0, dp(a, 10), 0, dp(a, 6));
        ui.addView(dockT);
        choices(a, tc, ui, new String[]{ThemeConfig.DOCK_FLOATING, ThemeConfig.DOCK_CLASSIC}, new String[]{"Плавающий", "Классический"}, tc.dockStyle, v -> { ThemeConfig.setDockStyle(a, v); a.recreate(); });
        ui.addView(switchRow(a, tc, "Компактный режим", "Меньше отступов", tc.compactMode, v -> ThemeConfig.setCompactMode(a, v)));
        ui.addView(switchRow(a, tc, "Анимации", "Плавные переходы и нажатия", tc.animationsEnabled, v -> ThemeConfig.setAnimationsEnabled(a, v)));
        seek(a, tc, ui, "Масштаб интерфейса", "%", null, 80, 125, Math.round(ThemeConfig.getUiScale(a) * 100), v -> ThemeConfig.setUiScale(a, v / 100f));

        LinearLayout fx = card(a, tc, page, "❄️ Эффекты");
        fx.addView(switchRow(a, tc, "Снег", "Падающие снежинки поверх экранов", ThemeConfig.isSnowEnabled(a), v -> ThemeConfig.setSnowEnabled(a, v)));
        seek(a, tc, fx, "Интенсивность снега", "", new String[]{"слабая", "средняя", "сильная"}, 0, 2, tc.snowIntensity, v -> ThemeConfig.setSnowIntensity(a, v));
        fx.addView(switchRow(a, tc, "Гирлянда", "Новогодняя гирлянда сверху", ThemeConfig.isGarlandEnabled(a), v -> ThemeConfig.setGarlandEnabled(a, v)));

        Button reset = new Button(a);
        reset.setText("↺ Сбросить оформление");
        reset.setAllCaps(false);
        reset.setTypeface(null, Typeface.BOLD);
        reset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        reset.setTextColor(tc.textPrimary);
        reset.setBackground(ExpressiveUi.pillDrawable(tc.surfaceContainerHigh, tc.outlineVariant, dp(a, 1)));
        reset.setOnClickListener(v -> new AlertDialog.Builder(a)
                .setTitle("Сбросить оформление?")
                .setMessage("Все настройки оформления вернутся к значениям по умолчанию.")
                .setPositiveButton("Сбросить", (d, w) -> { ThemeConfig.resetDefaults(a); a.recreate(); })
                .setNegativeButton("Отмена", null)
                .show());
        AnimHelper.attachSpringPress(reset);
        page.addView(reset, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 42)));
    }

    private static LinearLayout card(Activity a, ThemeConfig tc, LinearLayout page, String title) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(a, tc.compactMode ? 12 : 16);
        c.setPadding(pad, pad, pad, pad);
        c.setBackground(ExpressiveUi.cardDrawable(a, tc));
        TextView t = label(a, tc, title);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        t.setPadding(0, 0, 0, dp(a, 10));
        c.addView(t);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(a, 14);
        page.addView(c, lp);
        return c;
    }

    private static TextView label(Activity a, ThemeConfig tc, String s) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(tc.textPrimary);
        return t;
    }

    private static View switchRow(Activity a, ThemeConfig tc, String title, String sub, boolean on, Apply<Boolean> set) {
        View row = ExpressiveUi.makeSwitchRow(a, tc, title, sub, on, checked -> { set.to(checked); a.recreate(); });
        row.setPadding(0, dp(a, 6), 0, dp(a, 6));
        return row;
    }

    /** Вертикальная группа сегментов; выбранный подсвечен primaryContainer. */
    private static void choices(Activity a, ThemeConfig tc, LinearLayout card, String[] ids, String[] names, String selected, Apply<String> onPick) {
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            boolean on = id.equals(selected);
            TextView seg = label(a, tc, (on ? "✓  " : "") + names[i]);
            seg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
            seg.setTextColor(on ? tc.onPrimaryContainer : tc.textPrimary);
            seg.setGravity(Gravity.CENTER_VERTICAL);
            seg.setPadding(dp(a, 16), 0, dp(a, 16), 0);
            seg.setBackground(ExpressiveUi.segmentDrawable(a, on ? tc.primaryContainer : tc.surfaceContainerHigh, on ? tc.primary : tc.outlineVariant, i, ids.length));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, tc.compactMode ? 40 : 46));
            lp.bottomMargin = dp(a, 2);
            seg.setOnClickListener(v -> onPick.to(id));
            AnimHelper.attachSpringPress(seg);
            card.addView(seg, lp);
        }
    }

    private static View swatch(Activity a, ThemeConfig tc, ThemeConfig.AccentPreset p) {
        boolean on = p.id.equals(tc.accentId);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        View dot = new View(a);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(p.seedColor);
        g.setStroke(dp(a, on ? 3 : 1), on ? tc.textPrimary : tc.outlineVariant);
        dot.setBackground(g);
        box.addView(dot, new LinearLayout.LayoutParams(dp(a, 38), dp(a, 38)));
        TextView name = new TextView(a);
        name.setText(p.name);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        name.setTextColor(on ? tc.primary : tc.textSecondary);
        if (on) name.setTypeface(null, Typeface.BOLD);
        name.setPadding(0, dp(a, 4), 0, 0);
        box.addView(name);
        box.setOnClickListener(v -> { ThemeConfig.setAccentId(a, p.id); a.recreate(); });
        AnimHelper.attachSpringPress(box);
        return box;
    }

    /** Ползунок lo..hi; значение применяется при отпускании. */
    private static void seek(Activity a, ThemeConfig tc, LinearLayout card, String title, String unit, String[] names, int lo, int hi, int value, Apply<Integer> set) {
        TextView t = label(a, tc, "");
        t.setPadding(0, dp(a, 10), 0, 0);
        card.addView(t);
        SeekBar sb = new SeekBar(a);
        sb.setMax(hi - lo);
        sb.setProgressTintList(ColorStateList.valueOf(tc.primary));
        sb.setThumbTintList(ColorStateList.valueOf(tc.primary));
        sb.setPadding(dp(a, 8), dp(a, 8), dp(a, 8), dp(a, 8));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) { t.setText(title + ": " + (names != null ? names[p] : (lo + p) + unit)); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) { set.to(lo + s.getProgress()); a.recreate(); }
        });
        sb.setProgress(Math.max(lo, Math.min(hi, value)) - lo);
        t.setText(title + ": " + (names != null ? names[sb.getProgress()] : (lo + sb.getProgress()) + unit));
        card.addView(sb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
