/*
 * Shows a first-run walkthrough dialog and keeps a one-shot flag that says when to show it. The
 * flag lives in private SharedPreferences: markNeedsOnboarding sets it, and consumeNeedsOnboarding
 * reads it and clears it, so a caller sees true once per mark. show builds a themed card by hand.
 * The card has a step counter, a skip link, an emoji avatar, a title, a body, progress dots and
 * back/next buttons. A single render lambda redraws all of these from a shared step index, and the
 * button listeners change that index.
 */
package xyz.garritro.rentgen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Helper для отображения пошаговой onboarding-инструкции.
 *
 * Флаг в SharedPreferences отмечает, что инструкцию нужно показать, и сбрасывается при чтении.
 */
public final class OnboardingHelper {

    /**
     * Both flag methods open this same preferences file and key, so a mark is only seen by consume
     * if the two names stay in sync.
     */
    private static final String PREFS = "xrof_onboarding_prefs";
    private static final String KEY_NEEDS = "needs_onboarding";

    private OnboardingHelper() {}

    /**
     * Writes with apply(), which commits to disk asynchronously. A consume call right after still
     * sees true, because the in-memory preferences are updated at once.
     */
    public static void markNeedsOnboarding(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_NEEDS, true).apply();
    }

    /**
     * Read-and-clear. It returns false when the key was never written, and true at most once after
     * each mark, because a true read resets the flag.
     */
    public static boolean consumeNeedsOnboarding(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean need = p.getBoolean(KEY_NEEDS, false);
        if (need) {
            // The flag is cleared only when it was set, so ordinary launches do not write to
            // preferences.
            p.edit().putBoolean(KEY_NEEDS, false).apply();
        }
        return need;
    }

    /**
     * Returns without building anything when there is no activity or the activity is already
     * finishing. There is no completion callback, so skip, finish and cancel all look the same to
     * the caller.
     */
    public static void show(Activity activity, ThemeConfig config) {
        if (activity == null || activity.isFinishing()) return;

        // The four arrays are parallel and indexed by the step number, so they must keep the same
        // length. The dots use steps.length, while the counter and the navigation bounds use
        // titles.length.
        String[] steps = {"🛍️", "🚫", "🔍", "🎨"};
        String[] titles = {
                "Откройте нужный товар",
                "Не переходите в приложение WB / Ozon!",
                "Нажмите «Проверить» внизу",
                "Настройте интерфейс под себя"
        };
        String[] bodies = {
                "На главном экране выберите Wildberries или Ozon, либо просто вставьте ссылку на товар в поле быстрого поиска.",
                "ВАЖНО: если сайт Ozon или Wildberries предложит «Открыть в приложении» или «Перейти в приложение», НЕ нажимайте на переход!\n\nВ сторонних приложениях WB и Ozon наш анализатор не работает — проверяйте карточки прямо здесь, во встроенном браузере.",
                "Откройте карточку товара, выберите нужный цвет, размер или объём и нажмите кнопку «Проверить» на нижней панели.",
                "Рентген отсеет ИИ-ботов, найдёт дубликаты фото и проверит рыночную цену. А в «Настройках → Оформление» можно выбрать темы, цвета Monet, обои и стиль дока."
        };
        // Шаги-предупреждения выделяются красным
        boolean[] isDont = {false, true, false, false};

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable, so the system back gesture or a tap outside closes the walkthrough at any
        // step, the same as the skip link.
        dialog.setCancelable(true);

        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(activity, 22), dp(activity, 22), dp(activity, 22), dp(activity, 18));
        sheet.setBackground(ExpressiveUi.cardDrawable(activity, config, config.surfaceContainerHigh, config.outlineVariant));

        LinearLayout stepRow = new LinearLayout(activity);
        stepRow.setOrientation(LinearLayout.HORIZONTAL);
        stepRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView stepText = new TextView(activity);
        stepText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        stepText.setTypeface(null, Typeface.BOLD);
        stepText.setTextColor(config.onPrimaryContainer);
        stepText.setPadding(dp(activity, 10), dp(activity, 4), dp(activity, 10), dp(activity, 4));
        stepText.setBackground(ExpressiveUi.pillDrawable(config.primaryContainer, 0, 0));
        stepRow.addView(stepText);

        View spacer = new View(activity);
        // A zero-width view with weight 1 takes all the free space, which pushes the skip link to
        // the right edge of the row.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        stepRow.addView(spacer);

        TextView skipBtn = new TextView(activity);
        skipBtn.setText("Пропустить");
        skipBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        skipBtn.setTypeface(null, Typeface.BOLD);
        skipBtn.setTextColor(config.textSecondary);
        skipBtn.setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 4), dp(activity, 4));
        skipBtn.setOnClickListener(v -> dialog.dismiss());
        stepRow.addView(skipBtn);
        sheet.addView(stepRow);

        // Built with the first emoji. render replaces its symbol and colours on every step change.
        ExpressiveUi.CookieAvatarView avatar = new ExpressiveUi.CookieAvatarView(
                activity, config.primary, config.onPrimary, steps[0]);
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(activity, 68), dp(activity, 68));
        avatarLp.gravity = Gravity.CENTER_HORIZONTAL;
        avatarLp.topMargin = dp(activity, 16);
        avatarLp.bottomMargin = dp(activity, 14);
        avatar.setLayoutParams(avatarLp);
        sheet.addView(avatar);

        TextView title = new TextView(activity);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.5f);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(config.textPrimary);
        sheet.addView(title);

        TextView body = new TextView(activity);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.8f);
        body.setLineSpacing(0, 1.25f);
        body.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dp(activity, 12);
        body.setLayoutParams(bodyLp);
        sheet.addView(body);

        LinearLayout progress = new LinearLayout(activity);
        progress.setOrientation(LinearLayout.HORIZONTAL);
        progress.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plp.topMargin = dp(activity, 14);
        progress.setLayoutParams(plp);
        // The dots are created once, one per step. render only resizes and recolours them and
        // never adds or removes any.
        View[] dots = new View[steps.length];
        for (int i = 0; i < dots.length; i++) {
            View dot = new View(activity);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(activity, 8), dp(activity, 8));
            dlp.leftMargin = dp(activity, 4);
            dlp.rightMargin = dp(activity, 4);
            dot.setLayoutParams(dlp);
            dots[i] = dot;
            progress.addView(dot);
        }
        sheet.addView(progress);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.topMargin = dp(activity, 16);
        actions.setLayoutParams(alp);

        Button back = new Button(activity);
        back.setText("← Назад");
        back.setAllCaps(false);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        back.setTypeface(null, Typeface.BOLD);
        back.setTextColor(config.textPrimary);
        back.setBackground(ExpressiveUi.pillDrawable(config.surfaceContainer, config.outlineVariant, dp(activity, 1)));
        // Back and next share the row by weight, 1 to 1.4. When back is GONE on the first step,
        // next is the only weighted child left and fills the full width.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, dp(activity, 42), 1f);
        blp.rightMargin = dp(activity, 8);
        back.setLayoutParams(blp);
        AnimHelper.attachSpringPress(back);
        actions.addView(back);

        Button next = new Button(activity);
        next.setAllCaps(false);
        next.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        next.setTypeface(null, Typeface.BOLD);
        next.setTextColor(config.onPrimary);
        next.setBackground(ExpressiveUi.pillDrawable(config.primary, 0, 0));
        next.setLayoutParams(new LinearLayout.LayoutParams(0, dp(activity, 42), 1.4f));
        AnimHelper.attachSpringPress(next);
        actions.addView(next);
        sheet.addView(actions);

        // A one-element array holds the current step, because lambdas can capture only effectively
        // final locals. render and both button listeners read and change this same slot.
        int[] current = {0};
        // Redraws every dynamic view from the index alone, so calling it twice for the same step
        // changes nothing. For example, index 1 gives "Шаг 2 из 4", the red warning style, a
        // visible back button and the label "Далее →".
        Runnable render = () -> {
            int idx = current[0];
            stepText.setText("Шаг " + (idx + 1) + " из " + titles.length);
            avatar.setInitials(steps[idx]);
            title.setText(titles[idx]);
            body.setText(bodies[idx]);

            // The warning palette is fixed rather than taken from the theme. Only config.isDark
            // picks between the light and dark shades of the red text and background.
            if (isDont[idx]) {
                avatar.setColors(Color.parseColor("#DC2626"), Color.WHITE);
                body.setTextColor(Color.parseColor(config.isDark ? "#FECACA" : "#991B1B"));
                body.setBackground(ExpressiveUi.roundedBox(
                        Color.parseColor(config.isDark ? "#450A0A" : "#FEF2F2"),
                        Color.parseColor("#EF4444"),
                        ExpressiveUi.dpf(activity, 16),
                        dp(activity, 1)));
            } else {
                avatar.setColors(config.primary, config.onPrimary);
                body.setTextColor(config.textPrimary);
                body.setBackground(ExpressiveUi.roundedBox(
                        config.surfaceContainer,
                        config.outlineVariant,
                        ExpressiveUi.dpf(activity, 16),
                        dp(activity, 1)));
            }

            // The active dot is widened from 8dp to 22dp and given the primary colour. At index 2
            // the third dot stretches and the other three stay round.
            for (int i = 0; i < dots.length; i++) {
                boolean active = i == idx;
                // The existing layout params are changed in place so the 4dp side margins set at
                // creation are kept.
                LinearLayout.LayoutParams dlp = (LinearLayout.LayoutParams) dots[i].getLayoutParams();
                dlp.width = dp(activity, active ? 22 : 8);
                dots[i].setLayoutParams(dlp);
                dots[i].setBackground(ExpressiveUi.pillDrawable(
                        active ? config.primary : config.outlineVariant, 0, 0));
            }

            back.setVisibility(idx == 0 ? View.GONE : View.VISIBLE);
            next.setText(idx == titles.length - 1 ? "Понятно, начать! ✓" : "Далее →");
        };

        back.setOnClickListener(v -> {
            // This guard keeps the index from going below 0. The button is also hidden on step
            // one.
            if (current[0] > 0) { current[0]--; render.run(); }
        });
        next.setOnClickListener(v -> {
            // At the last index (3) the button closes the dialog instead of moving forward. That
            // matches the label render gives it there.
            if (current[0] < titles.length - 1) {
                current[0]++;
                render.run();
            } else {
                dialog.dismiss();
            }
        });

        // Rendering before setContentView means the first frame already shows step 1 with its
        // texts, colours and dots.
        render.run();
        dialog.setContentView(sheet);
        // getWindow() may return null, so the transparent background and the width are applied
        // only when a window exists.
        if (dialog.getWindow() != null) {
            // The transparent window background lets the sheet's own card drawable show its
            // rounded corners without a default frame behind them.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The width is 92% of the screen width, truncated to whole pixels. For example, 1080
            // px × 0.92 = 993.6, which becomes 993. The height wraps the content.
            dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Converts an int dp value to pixels by delegating to ExpressiveUi.dp, which keeps the many
     * dimension calls above short.
     */
    private static int dp(Context context, int value) {
        return ExpressiveUi.dp(context, value);
    }
}
