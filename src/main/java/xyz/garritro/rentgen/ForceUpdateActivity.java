/*
 * Shows a full-screen update prompt that cannot be dismissed with the back key. onCreate reads the
 * target build, minimum build, changelog and download address from the launching intent, using
 * defaults for any that are missing. It compares them with the installed version reported by
 * AppUpdater in a summary text. The whole view tree is built in code inside a card coloured from
 * ThemeConfig. A status line, progress bar and install-permission warning start hidden and are
 * handed to AppUpdater.downloadAndInstallApkInline when the main button is tapped, while a second
 * button opens the same address in an external app.
 */
package xyz.garritro.rentgen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class ForceUpdateActivity extends Activity {

    /**
     * Intent extra keys read in onCreate; any absent extra falls back to a default chosen there.
     */
    public static final String EXTRA_LATEST_CODE = "extra_latest_code";
    public static final String EXTRA_LATEST_NAME = "extra_latest_name";
    public static final String EXTRA_MIN_CODE = "extra_min_code";
    public static final String EXTRA_DOWNLOAD_URL = "extra_download_url";
    public static final String EXTRA_CHANGELOG = "extra_changelog";

    /**
     * Theme palette resolved once in onCreate and read for colours while the views are built.
     */
    private ThemeConfig tc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApiClient.initClientMeta(this);
        tc = ThemeConfig.current(this);
        tc.applyStatusBar(this);

        // Installed build number and name, shown beside the target ones in the subtitle text.
        int currentCode = AppUpdater.getLocalVersionCode(this);
        String currentName = AppUpdater.getLocalVersionName(this);

        Intent intent = getIntent();
        // Without the extra, the build falls back to the fixed default, and the name below gets
        // its own default when the extra is absent, null or empty.
        int latestCode = intent != null
                ? intent.getIntExtra(EXTRA_LATEST_CODE, 29)
                : 29;
        String latestName = intent != null
                ? intent.getStringExtra(EXTRA_LATEST_NAME)
                : "2.0.5";
        if (latestName == null || latestName.isEmpty()) latestName = "2.0.5";
        // The minimum build defaults to two builds behind the target, floored at 1: a target of 29
        // gives 27, while a target of 2 gives max(1, 0) = 1.
        int minCode = intent != null
                ? intent.getIntExtra(EXTRA_MIN_CODE, Math.max(1, latestCode - 2))
                : Math.max(1, latestCode - 2);
        String changelog = intent != null ? intent.getStringExtra(EXTRA_CHANGELOG) : "";
        // A missing changelog becomes empty, which later suppresses the changelog box entirely.
        if (changelog == null) changelog = "";
        String downloadUrl = intent != null
                ? intent.getStringExtra(EXTRA_DOWNLOAD_URL)
                : "https://acme.example/downloads/rentgen-otzyvov.apk";
        // A null or empty address is replaced by the built-in download address, so both buttons
        // always get a non-empty URL.
        if (downloadUrl == null || downloadUrl.isEmpty()) downloadUrl = "https://acme.example/downloads/rentgen-otzyvov.apk";

        // A FrameLayout root lets the optional snow overlay stack on top of the scrolling content.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(tc.bg);

        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the content to at least the screen height, so the centred gravity
        // can vertically centre a short card.
        scroll.setFillViewport(true);
        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setGravity(Gravity.CENTER);
        scrollContent.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroll.addView(scrollContent);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(24), dp(22), dp(22));
        card.setBackground(roundedBox(tc.cardBg, tc.cardBorder, dp(20), dp(1)));
        card.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView icon = new TextView(this);
        icon.setText("🚀");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
        icon.setGravity(Gravity.CENTER);
        card.addView(icon);

        TextView title = new TextView(this);
        title.setText("Требуется обновление");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(tc.textPrimary);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(8), 0, dp(8));
        card.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText(
                "Текущая версия: v" + currentName + " (сборка " + currentCode + ")\n"
                        + "Актуальная версия: v" + latestName + " (сборка " + latestCode + ")\n"
                        + "Минимально поддерживаемая сборка: " + minCode + "\n\n"
                        + "Приложение поддерживает отставание не более чем на "
                        + "2 версии. Обновите ACME, чтобы продолжить работу."
        );
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        subtitle.setTextColor(tc.textSecondary);
        subtitle.setGravity(Gravity.CENTER);
        card.addView(subtitle);

        // The changelog box is added only when there is text, so an empty changelog leaves no
        // blank bordered gap.
        if (!changelog.isEmpty()) {
            LinearLayout cBox = new LinearLayout(this);
            cBox.setOrientation(LinearLayout.VERTICAL);
            cBox.setPadding(dp(12), dp(10), dp(12), dp(10));
            cBox.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(12), dp(1)));
            LinearLayout.LayoutParams cbp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cbp.topMargin = dp(12);
            cBox.setLayoutParams(cbp);
            TextView cTitle = new TextView(this);
            cTitle.setText("Что нового:\n" + changelog);
            cTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            cTitle.setTextColor(tc.textPrimary);
            cBox.addView(cTitle);
            card.addView(cBox);
        }

        // The status text and the progress bar below start GONE, so they take no space until
        // something makes them visible.
        TextView status = new TextView(this);
        status.setText("");
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        status.setTextColor(tc.textSecondary);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(View.GONE);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(12);
        status.setLayoutParams(sp);
        card.addView(status);

        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // With a max of 100, progress values are on a 0 to 100 scale.
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pp.topMargin = dp(8);
        progress.setLayoutParams(pp);
        card.addView(progress);

        // The warning panel picks dark or light amber colours from tc.isDark; nothing in this
        // class shows it, and it is only passed on to the download call.
        LinearLayout warn = new LinearLayout(this);
        warn.setOrientation(LinearLayout.VERTICAL);
        warn.setPadding(dp(12), dp(10), dp(12), dp(10));
        warn.setBackground(roundedBox(Color.parseColor(tc.isDark ? "#451A03" : "#FFFBEB"),
                Color.parseColor("#F59E0B"), dp(12), dp(1)));
        warn.setVisibility(View.GONE);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wp.topMargin = dp(12);
        warn.setLayoutParams(wp);

        TextView warnText = new TextView(this);
        warnText.setText("Разрешите «Установка неизвестных приложений» для Рентген Отзывов, "
                + "затем снова нажмите кнопку обновления.");
        warnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        warnText.setTextColor(Color.parseColor(tc.isDark ? "#FDE68A" : "#92400E"));
        warn.addView(warnText);

        Button warnBtn = new Button(this);
        warnBtn.setText("⚙️ Разрешить установку из этого источника");
        warnBtn.setAllCaps(false);
        warnBtn.setTypeface(null, Typeface.BOLD);
        warnBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        warnBtn.setTextColor(Color.WHITE);
        warnBtn.setBackground(roundedBox(Color.parseColor("#D97706"), 0, dp(10), 0));
        LinearLayout.LayoutParams wbp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(38));
        wbp.topMargin = dp(8);
        warnBtn.setLayoutParams(wbp);
        // Opens the per-app "install unknown apps" setting for this package; if starting that
        // screen throws, a toast asks the user to open the permission settings by hand.
        warnBtn.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                Toast.makeText(this, "Откройте настройки разрешений вручную",
                        Toast.LENGTH_LONG).show();
            }
        });
        warn.addView(warnBtn);
        card.addView(warn);

        Button btn = new Button(this);
        btn.setText("⬇️ Обновить до v" + latestName);
        btn.setAllCaps(false);
        btn.setTypeface(null, Typeface.BOLD);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        btn.setTextColor(Color.WHITE);
        btn.setBackground(roundedBox(Color.parseColor("#1D68E8"), 0, dp(12), 0));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        bp.topMargin = dp(16);
        btn.setLayoutParams(bp);
        // A separate copy is needed because downloadUrl is reassigned above, and lambdas may only
        // capture effectively final locals.
        String finalDownloadUrl = downloadUrl;
        // The tap passes the URL together with the hidden progress bar, status text, warning panel
        // and this button to AppUpdater, so the download call has every view it may update.
        btn.setOnClickListener(v ->
                AppUpdater.downloadAndInstallApkInline(this, finalDownloadUrl, progress, status, btn, warn));
        AnimHelper.attachSpringPress(btn);
        card.addView(btn);

        Button manual = new Button(this);
        manual.setText("🌐 Скачать на сайте acme.example");
        manual.setAllCaps(false);
        manual.setTypeface(null, Typeface.BOLD);
        manual.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        manual.setTextColor(tc.textPrimary);
        manual.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(12), dp(1)));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        mp.topMargin = dp(8);
        manual.setLayoutParams(mp);
        // Hands the same download address to whatever app handles ACTION_VIEW; if no app can, a
        // toast asks the user to open the site in a browser.
        manual.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalDownloadUrl)));
            } catch (Exception e) {
                Toast.makeText(this, "Откройте https://acme.example в браузере",
                        Toast.LENGTH_LONG).show();
            }
        });
        AnimHelper.attachSpringPress(manual);
        card.addView(manual);

        scrollContent.addView(card);
        root.addView(scroll);

        // The overlay is added after the scroll view, so FrameLayout draws it above the card.
        if (ThemeConfig.isSnowEnabled(this)) {
            root.addView(new SnowOverlayView(this));
        }

        setContentView(root);
        // The entrance animation starts after setContentView, once the card is in the window's
        // hierarchy.
        AnimHelper.animateEntrance(card);
    }

    /**
     * The empty body replaces the default behaviour of finishing the activity, so the back key
     * does nothing here.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Builds a rounded fill and adds a border only when strokeWidth is positive, which is why the
     * two filled buttons pass 0 for both stroke colour and width.
     */
    private GradientDrawable roundedBox(int fillColor, int strokeColor, int radius, int strokeWidth) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fillColor);
        d.setCornerRadius(radius);
        if (strokeWidth > 0) d.setStroke(strokeWidth, strokeColor);
        return d;
    }

    /**
     * Converts density-independent pixels to rounded physical pixels; for example, 20 dp at
     * density 2.75 gives 55 px.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }
}
