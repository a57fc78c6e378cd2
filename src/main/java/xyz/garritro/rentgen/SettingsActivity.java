/*
 * Builds a settings screen entirely in code: five tabbed pages for appearance, account security,
 * notifications, support and app info, with one page shown at a time inside a scroll view. Account
 * actions (email binding, Telegram linking, authenticator 2FA, password change), bug reports,
 * update checks and the admin rollback list all follow one pattern: read form fields on the main
 * thread, run the network call on the single worker thread, then post the result back with
 * runOnUiThread. The sync*Ui methods redraw each security section from ApiClient's stored session,
 * so each successful call saves the returned user before calling them. onDestroy stops polling,
 * tickers and the worker.
 */
package xyz.garritro.rentgen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses no layout file; every view is created in onCreate, and the fields below keep only the views
 * that later methods must update or read.
 */
public class SettingsActivity extends Activity {
    /**
     * Theme snapshot read once in onCreate; every builder takes colors, compact mode and the dark
     * flag from it. A theme change only shows after the activity is recreated, as
     * handlePickedWallpaper does.
     */
    private ThemeConfig tc;
    /**
     * Starting download target that checkUpdates overwrites on each check that returns without
     * error; the download button stays hidden until a check finds an update, so the button is only
     * reachable after this field has been set by a check.
     */
    private String latestDownloadUrl = "https://nordlab.example/downloads/rentgen-otzyvov.apk";
    /**
     * Must equal one of the strings in the categories array built in onCreate, because
     * updateCatBtns highlights buttons by string equality; the default matches the first entry, so
     * that button starts selected and submitBug sends it if the user picks nothing else.
     */
    private String selectedCategory = "Анализ отзывов";
    /**
     * Request codes passed to startActivityForResult; onActivityResult routes by them, checking
     * the wallpaper code first and ignoring any other code.
     */
    private static final int REQ_PICK_MEDIA = 201;
    private static final int REQ_PICK_WALLPAPER = 202;
    /**
     * Container for attachment rows; renderAttachments checks it for null because it is only
     * created partway through onCreate.
     */
    private LinearLayout attachmentsListLayout;
    /**
     * URIs picked for the bug report, capped at 5 and kept free of duplicates by onActivityResult;
     * submitBug uploads a copy and clears this list only after the report is posted.
     */
    private final List<Uri> attachedUris = new ArrayList<>();

    /**
     * Email widgets: bindEmailBox is shown when no verified email is stored, unbindEmailBox only
     * on demand after one is; syncEmailBindingUi switches between the two states.
     */
    private EditText bindEmailInput;
    private EditText bindCodeInput;
    private EditText unbindCodeInput;
    private TextView emailStatusView;
    private Button bindSendCodeBtn;
    private Button bindConfirmBtn;
    private Button unbindSendCodeBtn;
    private Button unbindConfirmBtn;
    private Button toggleChangeEmailBtn;
    private LinearLayout bindEmailBox;
    private LinearLayout unbindEmailBox;

    /**
     * Telegram, update and 2FA widgets kept as fields because the sync methods and the network
     * callbacks change their text, color and visibility after onCreate.
     */
    private TextView tgStatusView;
    private Button linkTgBtn;
    private Button unlinkTgBtn;
    private CheckBox tgNotifyCheck;
    private TextView updateStatusView;
    private Button downloadUpdateBtn;
    private TextView totpStatusView;
    private Button totpSetupBtn;
    private Button totpOpenAppBtn;
    private LinearLayout totpSetupBox;
    private LinearLayout totpDisableBox;
    private EditText totpEnableCodeInput;
    private EditText totpDisableCodeInput;
    private EditText totpDisablePassInput;
    private TextView totpSecretView;
    private ImageView totpQrImageView;
    private TextView totpSetupErrView;
    private Button totpEnableConfirmBtn;
    private Button totpDisableBtn;
    private Button totpDisableConfirmBtn;
    private TextView totpDisableErrView;
    /**
     * Secret and otpauth URI from the latest setup response; the copy and open-in-app buttons do
     * nothing while these are empty, which is their state until startTotpSetup succeeds.
     */
    private String totpCurrentSecret = "";
    private String totpCurrentUri = "";
    /**
     * Written on the main thread and read by the poll chain and onDestroy; true means a link
     * challenge is being polled, and clearing it makes the next scheduled poll return without
     * sending a request.
     */
    private volatile boolean tgLinkPollingActive = false;
    /**
     * Challenge id and poll token of the newest link challenge; scheduleTgLinkPoll refuses to
     * schedule while either is empty.
     */
    private String tgLinkChallengeId = "";
    private String tgLinkPollToken = "";
    /**
     * Seconds left before the matching send-code button unlocks; set to 60 after a code is sent
     * and counted down by the tickers below.
     */
    private int bindCooldownSeconds = 0;
    private int unbindCooldownSeconds = 0;
    /**
     * Quick-tap counter on the footer version line and the time of its last tap, used to open the
     * fullscreen image after 7 taps.
     */
    private int versionTapCount = 0;
    private long lastVersionTapMs = 0L;
    /**
     * Main-looper handler that runs the cooldown tickers and the delayed Telegram polls, so both
     * touch views on the UI thread; onDestroy drops all of its pending callbacks.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts the unbind send button down once per second. Worked example: after a send the count
     * is set to 60 and the ticker posted at once, so the first run shows 59, later runs show 58
     * down to 1 at one-second steps, and the run that reaches 0 re-enables the button with its
     * normal label, about 59 seconds after the send.
     */
    private final Runnable unbindCooldownTicker = new Runnable() {
        @Override
        public void run() {
            // Returns when already counted out or the button does not exist yet, so a stray extra
            // post does nothing.
            if (unbindCooldownSeconds <= 0 || unbindSendCodeBtn == null) return;
            unbindCooldownSeconds--;
            if (unbindCooldownSeconds > 0) {
                unbindSendCodeBtn.setEnabled(false);
                unbindSendCodeBtn.setText("⏳ Повторно через " + unbindCooldownSeconds + " с");
                // Reposts itself only while time remains, so the chain ends on its own at zero.
                uiHandler.postDelayed(this, 1000);
            } else {
                unbindSendCodeBtn.setEnabled(true);
                unbindSendCodeBtn.setText("📧 Отправить код на текущую почту");
            }
        }
    };
    /**
     * Same countdown as unbindCooldownTicker, but for the bind send button and its own counter;
     * the two run independently, so sending a bind code does not lock the unbind button.
     */
    private final Runnable bindCooldownTicker = new Runnable() {
        @Override
        public void run() {
            if (bindCooldownSeconds <= 0 || bindSendCodeBtn == null) return;
            bindCooldownSeconds--;
            if (bindCooldownSeconds > 0) {
                bindSendCodeBtn.setEnabled(false);
                bindSendCodeBtn.setText("⏳ Повторно через " + bindCooldownSeconds + " с");
                uiHandler.postDelayed(this, 1000);
            } else {
                bindSendCodeBtn.setEnabled(true);
                bindSendCodeBtn.setText("📧 Отправить код (noreply@nordlab.example)");
            }
        }
    };

    /**
     * One worker thread: network jobs from every section run one at a time in submission order, so
     * a long bug-report upload delays a Telegram poll or a profile refresh queued after it.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any resource is read, so the UI scale from ThemeConfig
        // affects dp conversions and text sizes on this screen.
        super.attachBaseContext(ThemeConfig.wrapUiScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Client metadata and the theme are prepared before any view is built, since every builder
        // below reads tc.
        ApiClient.initClientMeta(this);
        tc = ThemeConfig.current(this);
        tc.applyStatusBar(this);
        AppIconManager.applyForTheme(this, tc);

        // The root frame stacks the wallpaper background, the scrolling content and the optional
        // snow and garland overlays on top of each other.
        FrameLayout root = new FrameLayout(this);
        ExpressiveUi.applyWallpaperBackground(root, tc, this);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Compact mode trims side and top padding from 18 to 14 dp; the bottom keeps 28 dp either
        // way.
        content.setPadding(tc.compactMode ? dp(14) : dp(18), tc.compactMode ? dp(14) : dp(18), tc.compactMode ? dp(14) : dp(18), dp(28));
        scroll.addView(content);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Back closes the screen and then applies a fade transition.
        header.addView(ExpressiveUi.iconTextPillButton(this, R.drawable.ic_xrof_back, "Назад", tc.cardBg, tc.cardBorder, tc.textPrimary, 40, 16, v -> {
            finish();
            AnimHelper.transitionFade(this);
        }));
        // Title sits 12 dp to the right of the back pill, with the settings icon drawn to its
        // left.
        TextView titleView = new TextView(this);
        titleView.setText("Настройки");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(tc.textPrimary);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titlePar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titlePar.leftMargin = dp(12);
        titleView.setLayoutParams(titlePar);
        ExpressiveUi.attachLeftIcon(titleView, R.drawable.ic_xrof_settings, 22, tc.textPrimary);
        header.addView(titleView);
        content.addView(header);
        addGap(content, 14);

        // The tab strip scrolls sideways so all five labels fit on narrow screens.
        HorizontalScrollView tabsScroll = new HorizontalScrollView(this);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabsBar = new LinearLayout(this);
        tabsBar.setOrientation(LinearLayout.HORIZONTAL);
        tabsScroll.addView(tabsBar);
        content.addView(tabsScroll);
        addGap(content, 14);

        // Each page is an empty vertical container here and is filled further down; they join
        // content before being filled, which is fine because children are measured only when the
        // layout is drawn.
        LinearLayout pageAppearance = new LinearLayout(this);
        pageAppearance.setOrientation(LinearLayout.VERTICAL);
        LinearLayout pageAccount = new LinearLayout(this);
        pageAccount.setOrientation(LinearLayout.VERTICAL);
        LinearLayout pageNotify = new LinearLayout(this);
        pageNotify.setOrientation(LinearLayout.VERTICAL);
        LinearLayout pageSupport = new LinearLayout(this);
        pageSupport.setOrientation(LinearLayout.VERTICAL);
        LinearLayout pageAbout = new LinearLayout(this);
        pageAbout.setOrientation(LinearLayout.VERTICAL);

        // pages, tabTitles and tabButtons are matched by index, so adding a tab needs an entry in
        // all three and a matching size for tabButtons.
        LinearLayout[] pages = {pageAppearance, pageAccount, pageNotify, pageSupport, pageAbout};
        String[] tabTitles = {"🎨 Оформление", "🔐 Аккаунт", "🔔 Уведомления", "💬 Поддержка", "ℹ️ О приложении"};
        Button[] tabButtons = new Button[5];
        // Restores the last opened tab; an out-of-range stored value, for example 7 after a tab
        // was removed, falls back to the first tab.
        int activeTab = getSharedPreferences("xrof_theme_prefs", MODE_PRIVATE).getInt("settings_active_tab", 0);
        if (activeTab < 0 || activeTab >= tabButtons.length) activeTab = 0;

        for (int i = 0; i < tabTitles.length; i++) {
            final int tabIndex = i;
            Button tabBtn = new Button(this);
            tabBtn.setText(tabTitles[i]);
            tabBtn.setAllCaps(false);
            tabBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tabBtn.setTypeface(null, Typeface.BOLD);
            tabBtn.setPadding(dp(14), 0, dp(14), 0);
            tabBtn.setMinWidth(0);
            tabBtn.setMinimumWidth(0);
            LinearLayout.LayoutParams tabPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(38));
            // Every tab but the last gets an 8 dp right gap, so the strip has no trailing space.
            if (tabIndex < tabTitles.length - 1) tabPar.rightMargin = dp(8);
            tabBtn.setLayoutParams(tabPar);
            // A click stores the index, then restyles all five tabs and pages, not only the two
            // that changed, so exactly one page is visible afterwards. tabButtons is read at click
            // time, when the loop has already filled it.
            tabBtn.setOnClickListener(v -> {
                getSharedPreferences("xrof_theme_prefs", MODE_PRIVATE).edit().putInt("settings_active_tab", tabIndex).apply();
                for (int page = 0; page < pages.length; page++) {
                    boolean active = page == tabIndex;
                    pages[page].setVisibility(active ? View.VISIBLE : View.GONE);
                    tabButtons[page].setTextColor(active ? tc.onPrimary : tc.textPrimary);
                    tabButtons[page].setBackground(ExpressiveUi.pillDrawable(active ? tc.primary : tc.surfaceContainerHigh, active ? 0 : tc.outlineVariant, active ? 0 : dp(1)));
                }
                AnimHelper.animateEntrance(pages[tabIndex]);
            });
            AnimHelper.attachSpringPress(tabBtn);
            tabButtons[i] = tabBtn;
            tabsBar.addView(tabBtn);
        }
        // Pages are appended to content in array order, below the tab strip; only the restored tab
        // is made visible at the end of onCreate.
        for (LinearLayout page : pages) content.addView(page);

        LinearLayout accountCard = makeCard();
        accountCard.addView(sectionTitle("🔐 Аккаунт и безопасность"));
        emailStatusView = new TextView(this);
        emailStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        emailStatusView.setPadding(0, 0, 0, dp(8));
        accountCard.addView(emailStatusView);

        // Shown only after an email is verified, as syncEmailBindingUi decides; each click flips
        // the unbind box between shown and hidden.
        toggleChangeEmailBtn = new Button(this);
        toggleChangeEmailBtn.setText("✏️ Сменить почту");
        toggleChangeEmailBtn.setAllCaps(false);
        toggleChangeEmailBtn.setTypeface(null, Typeface.BOLD);
        toggleChangeEmailBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        toggleChangeEmailBtn.setTextColor(tc.textPrimary);
        toggleChangeEmailBtn.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(10), dp(1)));
        LinearLayout.LayoutParams togP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(38));
        togP.bottomMargin = dp(8);
        toggleChangeEmailBtn.setLayoutParams(togP);
        toggleChangeEmailBtn.setOnClickListener(v -> {
            boolean show = unbindEmailBox.getVisibility() != View.VISIBLE;
            unbindEmailBox.setVisibility(show ? View.VISIBLE : View.GONE);
        });
        accountCard.addView(toggleChangeEmailBtn);

        // Opens QrScanActivity with a fade transition; this screen keeps no state for it.
        Button qrLoginBtn = new Button(this);
        qrLoginBtn.setText("Войти на сайте / в расширении по QR-коду");
        qrLoginBtn.setAllCaps(false);
        qrLoginBtn.setTypeface(null, Typeface.BOLD);
        qrLoginBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        qrLoginBtn.setTextColor(Color.WHITE);
        qrLoginBtn.setBackground(roundedBox(Color.parseColor("#2563EB"), 0, dp(10), 0));
        ExpressiveUi.attachLeftIcon(qrLoginBtn, R.drawable.ic_xrof_qr, 18, Color.WHITE);
        LinearLayout.LayoutParams qrLoginP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        qrLoginP.bottomMargin = dp(8);
        qrLoginBtn.setLayoutParams(qrLoginP);
        qrLoginBtn.setOnClickListener(v -> {
            startActivity(new Intent(this, QrScanActivity.class));
            AnimHelper.transitionFade(this);
        });
        AnimHelper.attachSpringPress(qrLoginBtn);
        accountCard.addView(qrLoginBtn);

        // Unbind flow: send a code to the current address, enter it, confirm. Starts hidden and is
        // opened only by the toggle above.
        unbindEmailBox = new LinearLayout(this);
        unbindEmailBox.setOrientation(LinearLayout.VERTICAL);
        unbindEmailBox.setVisibility(View.GONE);

        unbindSendCodeBtn = new Button(this);
        unbindSendCodeBtn.setText("📧 Отправить код на текущую почту");
        unbindSendCodeBtn.setAllCaps(false);
        unbindSendCodeBtn.setTypeface(null, Typeface.BOLD);
        unbindSendCodeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        unbindSendCodeBtn.setTextColor(Color.WHITE);
        unbindSendCodeBtn.setBackground(roundedBox(Color.parseColor("#D97706"), 0, dp(10), 0));
        unbindSendCodeBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        unbindSendCodeBtn.setOnClickListener(v -> sendUnbindEmailCode());
        unbindEmailBox.addView(unbindSendCodeBtn);

        // Numeric keyboard for the code; confirmUnbindEmail only checks that something was
        // entered.
        unbindCodeInput = makeInput("Код с текущей почты (6 цифр)", InputType.TYPE_CLASS_NUMBER, false);
        LinearLayout.LayoutParams unbInP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        unbInP.topMargin = dp(8);
        unbindCodeInput.setLayoutParams(unbInP);
        unbindEmailBox.addView(unbindCodeInput);

        unbindConfirmBtn = new Button(this);
        unbindConfirmBtn.setText("🔓 Отвязать и указать новую почту");
        unbindConfirmBtn.setAllCaps(false);
        unbindConfirmBtn.setTypeface(null, Typeface.BOLD);
        unbindConfirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        unbindConfirmBtn.setTextColor(Color.WHITE);
        unbindConfirmBtn.setBackground(roundedBox(Color.parseColor("#DC2626"), 0, dp(10), 0));
        LinearLayout.LayoutParams unbConfP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        unbConfP.topMargin = dp(8);
        unbConfP.bottomMargin = dp(6);
        unbindConfirmBtn.setLayoutParams(unbConfP);
        unbindConfirmBtn.setOnClickListener(v -> confirmUnbindEmail());
        unbindEmailBox.addView(unbindConfirmBtn);
        accountCard.addView(unbindEmailBox);

        // Bind flow: enter an email, request a code, confirm it. Whether this box shows is decided
        // by syncEmailBindingUi below.
        bindEmailBox = new LinearLayout(this);
        bindEmailBox.setOrientation(LinearLayout.VERTICAL);

        bindEmailInput = makeInput("Электронная почта (email)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
        bindEmailBox.addView(bindEmailInput);

        bindSendCodeBtn = new Button(this);
        bindSendCodeBtn.setText("📧 Отправить код (noreply@nordlab.example)");
        bindSendCodeBtn.setAllCaps(false);
        bindSendCodeBtn.setTypeface(null, Typeface.BOLD);
        bindSendCodeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        bindSendCodeBtn.setTextColor(Color.WHITE);
        bindSendCodeBtn.setBackground(roundedBox(Color.parseColor("#1D68E8"), 0, dp(10), 0));
        LinearLayout.LayoutParams sendP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        sendP.topMargin = dp(8);
        bindSendCodeBtn.setLayoutParams(sendP);
        bindSendCodeBtn.setOnClickListener(v -> sendBindEmailCode());
        AnimHelper.attachSpringPress(bindSendCodeBtn);
        bindEmailBox.addView(bindSendCodeBtn);

        bindCodeInput = makeInput("Код из письма (6 цифр)", InputType.TYPE_CLASS_NUMBER, false);
        LinearLayout.LayoutParams codeP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        codeP.topMargin = dp(8);
        bindCodeInput.setLayoutParams(codeP);
        bindEmailBox.addView(bindCodeInput);

        bindConfirmBtn = new Button(this);
        bindConfirmBtn.setText("✅ Подтвердить почту");
        bindConfirmBtn.setAllCaps(false);
        bindConfirmBtn.setTypeface(null, Typeface.BOLD);
        bindConfirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        bindConfirmBtn.setTextColor(Color.WHITE);
        bindConfirmBtn.setBackground(roundedBox(Color.parseColor("#16A34A"), 0, dp(10), 0));
        LinearLayout.LayoutParams confP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        confP.topMargin = dp(8);
        confP.bottomMargin = dp(6);
        bindConfirmBtn.setLayoutParams(confP);
        bindConfirmBtn.setOnClickListener(v -> confirmBindEmail());
        AnimHelper.attachSpringPress(bindConfirmBtn);
        bindEmailBox.addView(bindConfirmBtn);
        accountCard.addView(bindEmailBox);
        // Runs once all email views exist; the stored session decides which box shows until the
        // profile refresh below can update it.
        syncEmailBindingUi();

        View divEmailTg = new View(this);
        divEmailTg.setBackgroundColor(tc.cardBorder);
        LinearLayout.LayoutParams divEtP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        divEtP.topMargin = dp(10);
        divEtP.bottomMargin = dp(10);
        divEmailTg.setLayoutParams(divEtP);
        accountCard.addView(divEmailTg);

        tgStatusView = new TextView(this);
        tgStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        tgStatusView.setPadding(0, 0, 0, dp(8));
        accountCard.addView(tgStatusView);

        linkTgBtn = new Button(this);
        linkTgBtn.setText("Привязать Telegram (@nordlab_helper_bot)");
        linkTgBtn.setAllCaps(false);
        linkTgBtn.setTypeface(null, Typeface.BOLD);
        linkTgBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        linkTgBtn.setTextColor(Color.WHITE);
        linkTgBtn.setBackground(roundedBox(Color.parseColor("#229ED9"), 0, dp(10), 0));
        ExpressiveUi.attachLeftIcon(linkTgBtn, R.drawable.ic_xrof_telegram, 18, Color.WHITE);
        LinearLayout.LayoutParams linkTgP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        linkTgP.bottomMargin = dp(8);
        linkTgBtn.setLayoutParams(linkTgP);
        linkTgBtn.setOnClickListener(v -> startTelegramLink());
        AnimHelper.attachSpringPress(linkTgBtn);
        accountCard.addView(linkTgBtn);

        unlinkTgBtn = new Button(this);
        unlinkTgBtn.setText("🔓 Отвязать Telegram");
        unlinkTgBtn.setAllCaps(false);
        unlinkTgBtn.setTypeface(null, Typeface.BOLD);
        unlinkTgBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        unlinkTgBtn.setTextColor(Color.parseColor("#DC2626"));
        unlinkTgBtn.setBackground(roundedBox(tc.inputBg, Color.parseColor("#FCA5A5"), dp(10), dp(1)));
        LinearLayout.LayoutParams unlinkTgP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(38));
        unlinkTgP.bottomMargin = dp(6);
        unlinkTgBtn.setLayoutParams(unlinkTgP);
        unlinkTgBtn.setOnClickListener(v -> confirmUnlinkTelegram());
        accountCard.addView(unlinkTgBtn);

        tgNotifyCheck = new CheckBox(this);
        tgNotifyCheck.setText("🔔 Оповещения от Нордика в Telegram");
        tgNotifyCheck.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tgNotifyCheck.setTextColor(tc.textPrimary);
        // A click listener rather than a checked-change listener, so the setChecked calls in
        // syncTelegramBindingUi and in the failure rollback of updateTelegramNotify do not send a
        // request.
        tgNotifyCheck.setOnClickListener(v -> updateTelegramNotify(tgNotifyCheck.isChecked()));
        accountCard.addView(tgNotifyCheck);

        Button openBotBtn = new Button(this);
        openBotBtn.setText("Открыть Нордика (@nordlab_helper_bot)");
        openBotBtn.setAllCaps(false);
        openBotBtn.setTypeface(null, Typeface.BOLD);
        openBotBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        openBotBtn.setTextColor(tc.textPrimary);
        openBotBtn.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(10), dp(1)));
        ExpressiveUi.attachLeftIcon(openBotBtn, R.drawable.ic_xrof_telegram, 18, tc.textPrimary);
        LinearLayout.LayoutParams openBotP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(38));
        openBotP.topMargin = dp(6);
        openBotBtn.setLayoutParams(openBotP);
        openBotBtn.setOnClickListener(v -> AppUpdater.openUrlInBrowser(this, "https://t.me/nordlab_helper_bot"));
        accountCard.addView(openBotBtn);
        // Draws the Telegram section from stored state; refreshAccountProfileForSecurity then
        // fetches the profile, and its callback is posted to the main queue, so it runs after
        // onCreate returns, when the 2FA views built below already exist.
        syncTelegramBindingUi();
        refreshAccountProfileForSecurity();

        View divTgTotp = new View(this);
        divTgTotp.setBackgroundColor(tc.cardBorder);
        LinearLayout.LayoutParams divTtP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        divTtP.topMargin = dp(10);
        divTtP.bottomMargin = dp(10);
        divTgTotp.setLayoutParams(divTtP);
        accountCard.addView(divTgTotp);

        totpStatusView = new TextView(this);
        totpStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        totpStatusView.setPadding(0, 0, 0, dp(8));
        accountCard.addView(totpStatusView);

        totpSetupBtn = new Button(this);
        totpSetupBtn.setText("Привязать Google Authenticator");
        totpSetupBtn.setAllCaps(false);
        totpSetupBtn.setTypeface(null, Typeface.BOLD);
        totpSetupBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        totpSetupBtn.setTextColor(tc.onPrimary);
        totpSetupBtn.setBackground(ExpressiveUi.pillDrawable(tc.primary, 0, 0));
        ExpressiveUi.attachLeftIcon(totpSetupBtn, R.drawable.ic_xrof_lock, 18, tc.onPrimary);
        LinearLayout.LayoutParams totpSetupP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        totpSetupP.bottomMargin = dp(8);
        totpSetupBtn.setLayoutParams(totpSetupP);
        totpSetupBtn.setOnClickListener(v -> startTotpSetup());
        AnimHelper.attachSpringPress(totpSetupBtn);
        accountCard.addView(totpSetupBtn);

        // Hidden until startTotpSetup returns a secret; holds the QR image, the secret text, the
        // copy and open buttons, and the code entry.
        totpSetupBox = new LinearLayout(this);
        totpSetupBox.setOrientation(LinearLayout.VERTICAL);
        totpSetupBox.setPadding(dp(14), dp(14), dp(14), dp(14));
        totpSetupBox.setBackground(ExpressiveUi.roundedBox(tc.surfaceContainer, tc.outlineVariant, dp(18), dp(1)));
        LinearLayout.LayoutParams totpSetupBoxP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        totpSetupBoxP.bottomMargin = dp(8);
        totpSetupBox.setLayoutParams(totpSetupBoxP);
        totpSetupBox.setVisibility(View.GONE);

        TextView step1 = new TextView(this);
        step1.setText("1. Отсканируйте QR-код, откройте приложение или скопируйте ключ:");
        step1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        step1.setTextColor(tc.textSecondary);
        step1.setPadding(0, 0, 0, dp(10));
        totpSetupBox.addView(step1);

        LinearLayout qrWrapper = new LinearLayout(this);
        qrWrapper.setOrientation(LinearLayout.VERTICAL);
        qrWrapper.setGravity(Gravity.CENTER);
        qrWrapper.setPadding(dp(10), dp(10), dp(10), dp(10));
        qrWrapper.setBackground(ExpressiveUi.roundedBox(Color.WHITE, tc.outlineVariant, dp(18), dp(1)));
        // A fixed 196 dp square with 10 dp padding, so the QR scales to fit a 176 dp area whatever
        // its pixel size.
        LinearLayout.LayoutParams qrWrapP = new LinearLayout.LayoutParams(dp(196), dp(196));
        qrWrapP.gravity = Gravity.CENTER_HORIZONTAL;
        qrWrapP.bottomMargin = dp(10);
        qrWrapper.setLayoutParams(qrWrapP);

        totpQrImageView = new ImageView(this);
        totpQrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        totpQrImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        qrWrapper.addView(totpQrImageView);
        totpSetupBox.addView(qrWrapper);

        totpSecretView = new TextView(this);
        // Selectable so the secret can also be copied by hand when the copy button is not used.
        totpSecretView.setTextIsSelectable(true);
        totpSecretView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        totpSecretView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        totpSecretView.setTextColor(tc.textPrimary);
        totpSecretView.setGravity(Gravity.CENTER);
        totpSecretView.setPadding(dp(10), dp(8), dp(10), dp(8));
        totpSecretView.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(12), dp(1)));
        LinearLayout.LayoutParams secretP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        secretP.bottomMargin = dp(8);
        totpSecretView.setLayoutParams(secretP);
        totpSetupBox.addView(totpSecretView);

        LinearLayout totpBtnRow = new LinearLayout(this);
        totpBtnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams totpBtnRowP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        totpBtnRowP.bottomMargin = dp(12);
        totpBtnRow.setLayoutParams(totpBtnRowP);

        Button copyKeyBtn = new Button(this);
        copyKeyBtn.setText("Копировать ключ");
        copyKeyBtn.setAllCaps(false);
        copyKeyBtn.setTypeface(null, Typeface.BOLD);
        copyKeyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        copyKeyBtn.setTextColor(tc.textPrimary);
        copyKeyBtn.setBackground(ExpressiveUi.pillDrawable(tc.surfaceContainerHigh, tc.outlineVariant, dp(1)));
        LinearLayout.LayoutParams copyKeyP = new LinearLayout.LayoutParams(0, dp(38), 1f);
        copyKeyP.rightMargin = dp(6);
        copyKeyBtn.setLayoutParams(copyKeyP);
        // Copies only when a secret exists and the clipboard service is available; otherwise the
        // tap does nothing and shows nothing.
        copyKeyBtn.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null && !totpCurrentSecret.isEmpty()) {
                cm.setPrimaryClip(ClipData.newPlainText("NORDLAB TOTP Secret", totpCurrentSecret));
                Toast.makeText(this, "Ключ скопирован", Toast.LENGTH_SHORT).show();
            }
        });
        AnimHelper.attachSpringPress(copyKeyBtn);
        totpBtnRow.addView(copyKeyBtn);

        totpOpenAppBtn = new Button(this);
        totpOpenAppBtn.setText("В Authenticator");
        totpOpenAppBtn.setAllCaps(false);
        totpOpenAppBtn.setTypeface(null, Typeface.BOLD);
        totpOpenAppBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        totpOpenAppBtn.setTextColor(tc.onPrimaryContainer);
        totpOpenAppBtn.setBackground(ExpressiveUi.pillDrawable(tc.primaryContainer, 0, 0));
        totpOpenAppBtn.setLayoutParams(new LinearLayout.LayoutParams(0, dp(38), 1f));
        // Hands the otpauth URI to any app that handles it; when none does, startActivity throws
        // and the toast asks the user to copy the key instead.
        totpOpenAppBtn.setOnClickListener(v -> {
            if (totpCurrentUri.isEmpty()) return;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(totpCurrentUri)));
            } catch (Exception e) {
                Toast.makeText(this, "Приложение Authenticator не найдено — скопируйте ключ вручную", Toast.LENGTH_LONG).show();
            }
        });
        AnimHelper.attachSpringPress(totpOpenAppBtn);
        totpBtnRow.addView(totpOpenAppBtn);
        totpSetupBox.addView(totpBtnRow);

        TextView step2 = new TextView(this);
        step2.setText("2. Введите 6-значный код из приложения:");
        step2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        step2.setTextColor(tc.textSecondary);
        step2.setPadding(0, 0, 0, dp(6));
        totpSetupBox.addView(step2);

        totpEnableCodeInput = makeInput("000000", InputType.TYPE_CLASS_NUMBER, false);
        totpSetupBox.addView(totpEnableCodeInput);

        totpSetupErrView = new TextView(this);
        totpSetupErrView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        totpSetupErrView.setTextColor(Color.parseColor("#EF4444"));
        totpSetupErrView.setPadding(0, dp(6), 0, 0);
        totpSetupErrView.setVisibility(View.GONE);
        totpSetupBox.addView(totpSetupErrView);

        LinearLayout totpEnableRow = new LinearLayout(this);
        totpEnableRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams totpEnableRowP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        totpEnableRowP.topMargin = dp(10);
        totpEnableRow.setLayoutParams(totpEnableRowP);

        Button cancelTotpBtn = new Button(this);
        cancelTotpBtn.setText("Отмена");
        cancelTotpBtn.setAllCaps(false);
        cancelTotpBtn.setTypeface(null, Typeface.BOLD);
        cancelTotpBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        cancelTotpBtn.setTextColor(tc.textPrimary);
        cancelTotpBtn.setBackground(ExpressiveUi.pillDrawable(tc.surfaceContainerHigh, tc.outlineVariant, dp(1)));
        LinearLayout.LayoutParams cancelP = new LinearLayout.LayoutParams(0, dp(42), 1f);
        cancelP.rightMargin = dp(8);
        cancelTotpBtn.setLayoutParams(cancelP);
        // Cancel only changes visibility and sends no request; the setup button reappears so setup
        // can be started again.
        cancelTotpBtn.setOnClickListener(v -> {
            totpSetupBox.setVisibility(View.GONE);
            totpSetupErrView.setVisibility(View.GONE);
            totpSetupBtn.setVisibility(View.VISIBLE);
        });
        AnimHelper.attachSpringPress(cancelTotpBtn);
        totpEnableRow.addView(cancelTotpBtn);

        totpEnableConfirmBtn = new Button(this);
        totpEnableConfirmBtn.setText("Включить 2FA");
        totpEnableConfirmBtn.setAllCaps(false);
        totpEnableConfirmBtn.setTypeface(null, Typeface.BOLD);
        totpEnableConfirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        totpEnableConfirmBtn.setTextColor(tc.onPrimary);
        totpEnableConfirmBtn.setBackground(ExpressiveUi.pillDrawable(tc.primary, 0, 0));
        totpEnableConfirmBtn.setLayoutParams(new LinearLayout.LayoutParams(0, dp(42), 1.4f));
        totpEnableConfirmBtn.setOnClickListener(v -> confirmEnableTotp());
        AnimHelper.attachSpringPress(totpEnableConfirmBtn);
        totpEnableRow.addView(totpEnableConfirmBtn);
        totpSetupBox.addView(totpEnableRow);
        accountCard.addView(totpSetupBox);

        totpDisableBtn = new Button(this);
        totpDisableBtn.setText("Отключить Google Authenticator");
        totpDisableBtn.setAllCaps(false);
        totpDisableBtn.setTypeface(null, Typeface.BOLD);
        totpDisableBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        totpDisableBtn.setTextColor(Color.parseColor("#DC2626"));
        totpDisableBtn.setBackground(ExpressiveUi.pillDrawable(tc.surfaceContainerHigh, Color.parseColor("#FCA5A5"), dp(1)));
        LinearLayout.LayoutParams totpDisP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        totpDisP.bottomMargin = dp(8);
        totpDisableBtn.setLayoutParams(totpDisP);
        // Toggles the disable form and clears its old error each time; the entrance animation
        // plays only when opening.
        totpDisableBtn.setOnClickListener(v -> {
            boolean show = totpDisableBox.getVisibility() != View.VISIBLE;
            totpDisableBox.setVisibility(show ? View.VISIBLE : View.GONE);
            totpDisableErrView.setVisibility(View.GONE);
            if (show) AnimHelper.animateEntrance(totpDisableBox);
        });
        AnimHelper.attachSpringPress(totpDisableBtn);
        accountCard.addView(totpDisableBtn);

        totpDisableBox = new LinearLayout(this);
        totpDisableBox.setOrientation(LinearLayout.VERTICAL);
        totpDisableBox.setPadding(dp(14), dp(14), dp(14), dp(14));
        totpDisableBox.setBackground(ExpressiveUi.roundedBox(tc.surfaceContainer, tc.outlineVariant, dp(18), dp(1)));
        LinearLayout.LayoutParams totpDisBoxP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        totpDisBoxP.bottomMargin = dp(8);
        totpDisableBox.setLayoutParams(totpDisBoxP);
        totpDisableBox.setVisibility(View.GONE);

        totpDisablePassInput = makeInput("Текущий пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false);
        totpDisableBox.addView(totpDisablePassInput);

        totpDisableCodeInput = makeInput("6-значный код из Google Authenticator", InputType.TYPE_CLASS_NUMBER, false);
        LinearLayout.LayoutParams totpDisCodeP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        totpDisCodeP.topMargin = dp(8);
        totpDisableCodeInput.setLayoutParams(totpDisCodeP);
        totpDisableBox.addView(totpDisableCodeInput);

        totpDisableErrView = new TextView(this);
        totpDisableErrView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        totpDisableErrView.setTextColor(Color.parseColor("#EF4444"));
        totpDisableErrView.setPadding(0, dp(6), 0, 0);
        totpDisableErrView.setVisibility(View.GONE);
        totpDisableBox.addView(totpDisableErrView);

        totpDisableConfirmBtn = new Button(this);
        totpDisableConfirmBtn.setText("Подтвердить отключение");
        totpDisableConfirmBtn.setAllCaps(false);
        totpDisableConfirmBtn.setTypeface(null, Typeface.BOLD);
        totpDisableConfirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        totpDisableConfirmBtn.setTextColor(Color.WHITE);
        totpDisableConfirmBtn.setBackground(ExpressiveUi.pillDrawable(Color.parseColor("#DC2626"), 0, 0));
        LinearLayout.LayoutParams totpDisOkP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        totpDisOkP.topMargin = dp(10);
        totpDisableConfirmBtn.setLayoutParams(totpDisOkP);
        totpDisableConfirmBtn.setOnClickListener(v -> confirmDisableTotp());
        AnimHelper.attachSpringPress(totpDisableConfirmBtn);
        totpDisableBox.addView(totpDisableConfirmBtn);
        accountCard.addView(totpDisableBox);
        // Sets the 2FA buttons and boxes from the stored flag now that all 2FA views exist.
        syncTotpBindingUi();

        View divChangePass = new View(this);
        divChangePass.setBackgroundColor(tc.cardBorder);
        LinearLayout.LayoutParams divCpP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        divCpP.topMargin = dp(10);
        divCpP.bottomMargin = dp(12);
        divChangePass.setLayoutParams(divCpP);
        accountCard.addView(divChangePass);

        TextView changePassTitle = new TextView(this);
        changePassTitle.setText("🔑 Смена пароля");
        changePassTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        changePassTitle.setTypeface(null, Typeface.BOLD);
        changePassTitle.setTextColor(tc.textPrimary);
        changePassTitle.setPadding(0, 0, 0, dp(8));
        accountCard.addView(changePassTitle);

        // These password fields are local to onCreate and are passed into submitChangePassword,
        // which validates them and clears them on success.
        EditText curPassInput = makeInput("Текущий пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false);
        accountCard.addView(curPassInput);

        EditText newPassInput = makeInput("Новый пароль (от 6 символов)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false);
        LinearLayout.LayoutParams newPassP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        newPassP.topMargin = dp(8);
        newPassInput.setLayoutParams(newPassP);
        accountCard.addView(newPassInput);

        EditText confPassInput = makeInput("Повторить новый пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, false);
        LinearLayout.LayoutParams confPassP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        confPassP.topMargin = dp(8);
        confPassInput.setLayoutParams(confPassP);
        accountCard.addView(confPassInput);

        Button changePassBtn = new Button(this);
        changePassBtn.setText("🔑 Сменить пароль");
        changePassBtn.setAllCaps(false);
        changePassBtn.setTypeface(null, Typeface.BOLD);
        changePassBtn.setTextColor(Color.WHITE);
        changePassBtn.setBackground(roundedBox(Color.parseColor("#1D68E8"), 0, dp(10), 0));
        LinearLayout.LayoutParams cpBtnP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        cpBtnP.topMargin = dp(10);
        changePassBtn.setLayoutParams(cpBtnP);
        changePassBtn.setOnClickListener(v -> submitChangePassword(changePassBtn, curPassInput, newPassInput, confPassInput));
        AnimHelper.attachSpringPress(changePassBtn);
        accountCard.addView(changePassBtn);
        pageAccount.addView(accountCard);

        // Support card opens SupportActivity; the hint text above is static.
        LinearLayout supportCard = makeCard();
        supportCard.addView(sectionTitle("💬 Поддержка и контакты"));
        TextView supportHint = new TextView(this);
        supportHint.setText("Telegram: @nordlab_support · Тикет-система для вопросов по оплате, подписке и работе сервиса.");
        supportHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        supportHint.setTextColor(tc.textSecondary);
        supportHint.setPadding(0, 0, 0, dp(10));
        supportCard.addView(supportHint);

        Button supportTicketBtn = new Button(this);
        supportTicketBtn.setText("🎫 Тикеты поддержки и Telegram (@nordlab_support)");
        supportTicketBtn.setAllCaps(false);
        supportTicketBtn.setTypeface(null, Typeface.BOLD);
        supportTicketBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        supportTicketBtn.setTextColor(Color.WHITE);
        supportTicketBtn.setBackground(roundedBox(Color.parseColor("#0284C7"), 0, dp(10), 0));
        supportTicketBtn.setPadding(dp(12), dp(10), dp(12), dp(10));
        supportTicketBtn.setMinimumHeight(dp(44));
        LinearLayout.LayoutParams supPar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        supportTicketBtn.setLayoutParams(supPar);
        supportTicketBtn.setOnClickListener(v -> {
            startActivity(new Intent(this, SupportActivity.class));
            AnimHelper.transitionFade(this);
        });
        AnimHelper.attachSpringPress(supportTicketBtn);
        supportCard.addView(supportTicketBtn);
        pageSupport.addView(supportCard);

        addGap(pageSupport, 14);
        // AppearanceCustomizer fills the appearance page; its wallpaper action calls back into
        // openWallpaperPicker, whose result returns through onActivityResult.
        AppearanceCustomizer.buildSection(this, tc, pageAppearance, this::openWallpaperPicker);

        LinearLayout notifyCard = makeCard();
        notifyCard.addView(sectionTitle("🔔 Фоновые уведомления"));
        // The switch starts from NotificationHelper's stored setting, and each toggle writes
        // straight back to it.
        View pushRow = ExpressiveUi.makeSwitchRow(this, tc, "Фоновые уведомления", "Получать пуши, когда приложение закрыто", NotificationHelper.isBackgroundPushEnabled(this),
               checked -> NotificationHelper.setBackgroundPushEnabled(this, checked));
        pushRow.setPadding(0, dp(4), 0, dp(8));
        notifyCard.addView(pushRow);

        Button testNotifyBtn = new Button(this);
        testNotifyBtn.setText("Проверить уведомление");
        testNotifyBtn.setAllCaps(false);
        testNotifyBtn.setTypeface(null, Typeface.BOLD);
        testNotifyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        testNotifyBtn.setTextColor(tc.onPrimary);
        testNotifyBtn.setBackground(ExpressiveUi.pillDrawable(tc.primary, 0, 0));
        LinearLayout.LayoutParams testP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        testP.topMargin = dp(8);
        testNotifyBtn.setLayoutParams(testP);
        // Without permission it asks for it on API 33 and up, where posting notifications is a
        // runtime permission, and also opens the app's notification settings; a failure to open
        // them is ignored. With permission it posts a test notification.
        testNotifyBtn.setOnClickListener(v -> {
            if (!NotificationHelper.hasNotificationPermission(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 102);
                }
                Toast.makeText(this, "Разрешите уведомления для приложения NORDLAB", Toast.LENGTH_LONG).show();
                try {
                    Intent in = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    in.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(in);
                } catch (Exception ignored) {}
            } else {
                NotificationHelper.sendTestNotification(this);
                Toast.makeText(this, "Тестовое уведомление отправлено!", Toast.LENGTH_SHORT).show();
            }
        });
        AnimHelper.attachSpringPress(testNotifyBtn);
        notifyCard.addView(testNotifyBtn);
        pageNotify.addView(notifyCard);

        LinearLayout updateCard = makeCard();
        updateCard.addView(sectionTitle("🔄 Обновления приложения"));
        TextView curVer = new TextView(this);
        // Shows the APK version name and code next to the installed parser-script version.
        curVer.setText("Версия APK: v" + AppUpdater.getLocalVersionName(this) + " (сборка " + AppUpdater.getLocalVersionCode(this) + ")"
                + "\nСкрипты парсера (OTA): " + AssetUpdater.getInstalledOtaVersion(this));
        curVer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        curVer.setTextColor(tc.textSecondary);
        updateCard.addView(curVer);

        updateStatusView = new TextView(this);
        updateStatusView.setText("Скрипты парсера обновляются автоматически. Для проверки нового APK нажмите кнопку ниже.");
        updateStatusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        updateStatusView.setTextColor(tc.textSecondary);
        updateStatusView.setPadding(0, dp(8), 0, dp(10));
        updateCard.addView(updateStatusView);

        Button checkUpdBtn = new Button(this);
        checkUpdBtn.setText("Проверить обновления с сервера");
        checkUpdBtn.setAllCaps(false);
        checkUpdBtn.setTypeface(null, Typeface.BOLD);
        checkUpdBtn.setTextColor(Color.WHITE);
        checkUpdBtn.setBackground(roundedBox(Color.parseColor("#1D68E8"), 0, dp(10), 0));
        checkUpdBtn.setMinimumHeight(dp(42));
        checkUpdBtn.setOnClickListener(v -> checkUpdates(checkUpdBtn));
        AnimHelper.attachSpringPress(checkUpdBtn);
        updateCard.addView(checkUpdBtn);

        // Horizontal bar with range 0 to 100, hidden here and handed to the download listener with
        // the other update views.
        ProgressBar dlProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        dlProgress.setMax(100);
        dlProgress.setVisibility(View.GONE);
        LinearLayout.LayoutParams progP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progP.topMargin = dp(8);
        dlProgress.setLayoutParams(progP);
        updateCard.addView(dlProgress);

        // Box for the install-unknown-apps permission; starts hidden and is passed to the download
        // button's listener, and this class never changes its visibility itself.
        LinearLayout unknownSourcesLayout = new LinearLayout(this);
        unknownSourcesLayout.setOrientation(LinearLayout.VERTICAL);
        unknownSourcesLayout.setPadding(dp(10), dp(8), dp(10), dp(8));
        unknownSourcesLayout.setBackground(roundedBox(Color.parseColor(tc.isDark ? "#451A03" : "#FFFBEB"), Color.parseColor("#F59E0B"), dp(10), dp(1)));
        unknownSourcesLayout.setVisibility(View.GONE);
        LinearLayout.LayoutParams usP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        usP.topMargin = dp(8);
        unknownSourcesLayout.setLayoutParams(usP);

        TextView usHint = new TextView(this);
        usHint.setText("Разрешите установку неизвестных приложений, затем снова нажмите «Обновить».");
        usHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        usHint.setTextColor(Color.parseColor(tc.isDark ? "#FDE68A" : "#92400E"));
        unknownSourcesLayout.addView(usHint);

        Button btnSettSources = new Button(this);
        btnSettSources.setText("⚙️ Открыть настройки разрешений");
        btnSettSources.setAllCaps(false);
        btnSettSources.setTypeface(null, Typeface.BOLD);
        btnSettSources.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        btnSettSources.setTextColor(Color.WHITE);
        btnSettSources.setBackground(roundedBox(Color.parseColor("#D97706"), 0, dp(8), 0));
        LinearLayout.LayoutParams bssP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(36));
        bssP.topMargin = dp(6);
        btnSettSources.setLayoutParams(bssP);
        btnSettSources.setOnClickListener(v -> {
            try {
                // Opens the per-app unknown-sources screen for this package; a device without that
                // screen throws, which is ignored.
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {}
        });
        unknownSourcesLayout.addView(btnSettSources);
        updateCard.addView(unknownSourcesLayout);

        // Hidden until checkUpdates reports a newer version, and hidden again when a later check
        // finds none.
        downloadUpdateBtn = new Button(this);
        downloadUpdateBtn.setText("⚡ Обновить приложение сейчас");
        downloadUpdateBtn.setAllCaps(false);
        downloadUpdateBtn.setTypeface(null, Typeface.BOLD);
        downloadUpdateBtn.setTextColor(Color.WHITE);
        downloadUpdateBtn.setBackground(roundedBox(Color.parseColor("#16A34A"), 0, dp(10), 0));
        LinearLayout.LayoutParams dP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        dP.topMargin = dp(8);
        downloadUpdateBtn.setLayoutParams(dP);
        downloadUpdateBtn.setVisibility(View.GONE);
        // The listener reads latestDownloadUrl when clicked, so it uses the URL from the latest
        // check.
        downloadUpdateBtn.setOnClickListener(new SettingsActivityProgressClickListener(this,
                downloadUpdateBtn, updateStatusView, unknownSourcesLayout, dlProgress));
        AnimHelper.attachSpringPress(downloadUpdateBtn);
        updateCard.addView(downloadUpdateBtn);
        pageAbout.addView(updateCard);
        addGap(pageAbout, 14);
        // Rollback to older builds is offered to admins only
        String userRoleVal = ApiClient.getRole(this);
        // Role comparison ignores case; any other role, including an empty one, skips the whole
        // rollback card.
        if ("admin".equalsIgnoreCase(userRoleVal) || "root".equalsIgnoreCase(userRoleVal)) {
            LinearLayout oldVersionsCard = makeCard();
            oldVersionsCard.addView(sectionTitle("⏪ Откат версии (для админов)"));
            TextView rbWarn = new TextView(this);
            rbWarn.setText("⚠️ Если выбрать версию без автообновления, вернуться на актуальную версию придётся вручную с сайта nordlab.example.\n"
                    + "Для отката на Android нужно сначала удалить текущую версию, а затем установить скачанный файл из папки «Загрузки».");
            rbWarn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            rbWarn.setTextColor(Color.parseColor(tc.isDark ? "#FDE68A" : "#92400E"));
            rbWarn.setPadding(dp(10), dp(8), dp(10), dp(8));
            rbWarn.setBackground(roundedBox(Color.parseColor(tc.isDark ? "#451A03" : "#FFFBEB"), Color.parseColor("#F59E0B"), dp(10), dp(1)));
            LinearLayout.LayoutParams rbwP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rbwP.bottomMargin = dp(10);
            rbWarn.setLayoutParams(rbwP);
            oldVersionsCard.addView(rbWarn);

            ProgressBar rbProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            rbProgress.setMax(100);
            rbProgress.setVisibility(View.GONE);
            LinearLayout.LayoutParams rbpP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rbpP.bottomMargin = dp(6);
            rbProgress.setLayoutParams(rbpP);

            TextView rbStatus = new TextView(this);
            rbStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            rbStatus.setTextColor(tc.textSecondary);
            rbStatus.setVisibility(View.GONE);
            rbStatus.setPadding(0, 0, 0, dp(8));

            LinearLayout oldVersionsList = new LinearLayout(this);
            oldVersionsList.setOrientation(LinearLayout.VERTICAL);

            Button showOldVersionsBtn = new Button(this);
            showOldVersionsBtn.setText("Показать доступные старые версии");
            showOldVersionsBtn.setAllCaps(false);
            showOldVersionsBtn.setTypeface(null, Typeface.BOLD);
            showOldVersionsBtn.setTextColor(tc.textPrimary);
            showOldVersionsBtn.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(10), dp(1)));
            showOldVersionsBtn.setMinimumHeight(dp(40));
            // Disables itself during the fetch and re-enables on both success and failure, so each
            // tap has at most one list request in flight.
            showOldVersionsBtn.setOnClickListener(v -> {
                showOldVersionsBtn.setEnabled(false);
                rbStatus.setVisibility(View.VISIBLE);
                rbStatus.setTextColor(tc.textSecondary);
                rbStatus.setText("⏳ Загрузка списка версий с сервера…");
                pool.execute(() -> {
                    try {
                        // Runs on the worker thread; the local version code is read there too, so
                        // the UI callback only builds views.
                        String resp = ApiClient.requestWithFallback("/admin/app/versions", "GET", null, ApiClient.getToken(this));
                        JSONObject jObj = new JSONObject(resp);
                        JSONArray versionsArr = jObj.optJSONArray("versions");
                        int localCode = AppUpdater.getLocalVersionCode(this);
                        runOnUiThread(() -> {
                            showOldVersionsBtn.setEnabled(true);
                            // Clears the previous list first, so repeated taps replace rows
                            // instead of appending them.
                            oldVersionsList.removeAllViews();
                            int shown = 0;
                            if (versionsArr != null) {
                                for (int i = 0; i < versionsArr.length(); i++) {
                                    JSONObject vObj = versionsArr.optJSONObject(i);
                                    if (vObj == null) continue;
                                    int vCode = vObj.optInt("version_code", 0);
                                    // Only builds older than the installed one
                                    if (vCode <= 0 || vCode >= localCode) continue;
                                    // Missing fields fall back: the name to build- plus the code,
                                    // the size to 0, and the auto-update flag to true only for
                                    // codes 28 and up, so an entry such as 27 without the flag is
                                    // labelled as lacking auto-update.
                                    String vName = vObj.optString("version_name", "build-" + vCode);
                                    long sizeBytes = vObj.optLong("size_bytes", 0);
                                    boolean hasAutoOta = vObj.optBoolean("has_auto_update", vCode >= 28);
                                    shown++;
                                    LinearLayout row = new LinearLayout(this);
                                    row.setOrientation(LinearLayout.HORIZONTAL);
                                    row.setGravity(Gravity.CENTER_VERTICAL);
                                    row.setPadding(dp(10), dp(8), dp(10), dp(8));
                                    row.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(10), dp(1)));
                                    LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    rowP.topMargin = dp(8);
                                    row.setLayoutParams(rowP);
                                    TextView vText = new TextView(this);
                                    String autoLabel = hasAutoOta
                                            ? "автообновление ✓"
                                            : "⚠️ без автообновления";
                                    // Size is shown in whole KB by integer division; for example
                                    // 5,300,000 bytes shows as 5175.
                                    vText.setText("v" + vName + " (сборка " + vCode + ") · " + (sizeBytes / 1024) + " КБ\n" + autoLabel);
                                    vText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                                    vText.setTextColor(hasAutoOta ? tc.textPrimary : Color.parseColor(tc.isDark ? "#FDE68A" : "#B45309"));
                                    LinearLayout.LayoutParams vTxtP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                                    vText.setLayoutParams(vTxtP);
                                    row.addView(vText);

                                    Button dlBtn = new Button(this);
                                    dlBtn.setText("Скачать");
                                    dlBtn.setAllCaps(false);
                                    dlBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    dlBtn.setTypeface(null, Typeface.BOLD);
                                    dlBtn.setTextColor(Color.WHITE);
                                    dlBtn.setBackground(roundedBox(Color.parseColor("#2563EB"), 0, dp(8), 0));
                                    dlBtn.setPadding(dp(12), dp(6), dp(12), dp(6));
                                    dlBtn.setOnClickListener(new SettingsActivityRetryClickListener(this,
                                            hasAutoOta, vName, vCode, rbProgress, rbStatus, dlBtn));
                                    row.addView(dlBtn);
                                    oldVersionsList.addView(row);
                                }
                            }
                            // Counts only rows actually added, so entries skipped by the filter do
                            // not raise the total.
                            rbStatus.setText(shown > 0
                                    ? "Найдено прошлых сборок: " + shown
                                    : "Прошлых сборок младше текущей пока нет на сервере.");
                        });
                    } catch (Exception e) {
                        // Any failure, network or JSON parsing, lands here and shows the exception
                        // message in red.
                        runOnUiThread(() -> {
                            showOldVersionsBtn.setEnabled(true);
                            rbStatus.setTextColor(Color.parseColor("#DC2626"));
                            rbStatus.setText("Ошибка загрузки архива: " + e.getMessage());
                        });
                    }
                });
            });
            oldVersionsCard.addView(showOldVersionsBtn);
            oldVersionsCard.addView(rbProgress);
            oldVersionsCard.addView(rbStatus);
            oldVersionsCard.addView(oldVersionsList);
            pageAbout.addView(oldVersionsCard);
            addGap(pageAbout, 14);
        }
        LinearLayout bugReportCard = makeCard();
        bugReportCard.addView(sectionTitle("🐛 Сообщить об ошибке"));
        TextView bugReportHint = new TextView(this);
        bugReportHint.setText("Баг-репорт сразу попадёт в админ-панель к разработчику (root/admin).");
        bugReportHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        bugReportHint.setTextColor(tc.textSecondary);
        bugReportHint.setPadding(0, 0, 0, dp(10));
        bugReportCard.addView(bugReportHint);

        // Four fixed categories; the grid loops below assume exactly four, laid out as two rows of
        // two.
        String[] categories = {"Анализ отзывов", "Интерфейс", "Цены ПК", "Другое"};
        LinearLayout catGrid = new LinearLayout(this);
        catGrid.setOrientation(LinearLayout.VERTICAL);

        // Category buttons laid out as a 2x2 grid
        Button[] catBtns = new Button[categories.length];
        // catIdx = gr * 2 + gc maps row 0 to indices 0 and 1 and row 1 to 2 and 3; only the first
        // row gets a bottom margin, which puts 8 dp between the rows.
        for (int gr = 0; gr < 2; gr++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            if (gr == 0) {
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rp.bottomMargin = dp(8);
                row.setLayoutParams(rp);
            }
            for (int gc = 0; gc < 2; gc++) {
                int catIdx = gr * 2 + gc;
                Button cat = new Button(this);
                cat.setText(categories[catIdx]);
                cat.setAllCaps(false);
                cat.setSingleLine(true);
                cat.setGravity(Gravity.CENTER);
                cat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                cat.setTypeface(null, Typeface.BOLD);
                cat.setPadding(dp(8), 0, dp(8), 0);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, dp(38), 1f);
                if (gc == 0) cp.rightMargin = dp(8);
                cat.setLayoutParams(cp);
                catBtns[catIdx] = cat;
                row.addView(cat);
            }
            catGrid.addView(row);
        }

        // Restyles every category button from selectedCategory; each click sets the field and
        // reruns this, so only the matching button is highlighted.
        Runnable updateCatBtns = () -> {
            for (int i = 0; i < categories.length; i++) {
                boolean active = categories[i].equals(selectedCategory);
                catBtns[i].setTextColor(active ? Color.WHITE : tc.textSecondary);
                catBtns[i].setBackground(roundedBox(active ? Color.parseColor("#1D68E8") : tc.inputBg, active ? Color.parseColor("#1D68E8") : tc.cardBorder, dp(9), dp(1)));
            }
        };
        for (int i = 0; i < categories.length; i++) {
            final String cName = categories[i];
            catBtns[i].setOnClickListener(v -> { selectedCategory = cName; updateCatBtns.run(); });
        }
        // Run once now so the default category is highlighted before any click.
        updateCatBtns.run();
        bugReportCard.addView(catGrid);

        EditText prodLinkInput = makeInput("Ссылка на товар (необязательно)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, false);
        LinearLayout.LayoutParams plP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plP.topMargin = dp(10);
        prodLinkInput.setLayoutParams(plP);
        bugReportCard.addView(prodLinkInput);

        // Multi-line input with a fixed 100 dp height and text starting at the top-left.
        EditText bugTextInput = makeInput("Опишите, что пошло не так…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
        LinearLayout.LayoutParams btP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(100));
        btP.topMargin = dp(8);
        btP.bottomMargin = dp(10);
        bugTextInput.setLayoutParams(btP);
        bugReportCard.addView(bugTextInput);

        // Hidden until renderAttachments has at least one file to list.
        attachmentsListLayout = new LinearLayout(this);
        attachmentsListLayout.setOrientation(LinearLayout.VERTICAL);
        attachmentsListLayout.setVisibility(View.GONE);
        LinearLayout.LayoutParams atlP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        atlP.bottomMargin = dp(8);
        attachmentsListLayout.setLayoutParams(atlP);
        bugReportCard.addView(attachmentsListLayout);

        Button attachBtn = new Button(this);
        attachBtn.setText("📎 Прикрепить фото / видео (до 5)");
        attachBtn.setAllCaps(false);
        attachBtn.setTypeface(null, Typeface.BOLD);
        attachBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        attachBtn.setTextColor(tc.textPrimary);
        attachBtn.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(10), dp(1)));
        LinearLayout.LayoutParams abP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
        abP.bottomMargin = dp(10);
        attachBtn.setLayoutParams(abP);
        // openMediaPicker refuses to open when 5 files are already attached.
        attachBtn.setOnClickListener(v -> openMediaPicker());
        AnimHelper.attachSpringPress(attachBtn);
        bugReportCard.addView(attachBtn);

        Button submitBugBtn = new Button(this);
        submitBugBtn.setText("📤 Отправить баг-репорт");
        submitBugBtn.setAllCaps(false);
        submitBugBtn.setTypeface(null, Typeface.BOLD);
        submitBugBtn.setTextColor(Color.WHITE);
        submitBugBtn.setBackground(roundedBox(Color.parseColor("#DC2626"), 0, dp(10), 0));
        submitBugBtn.setMinimumHeight(dp(44));
        // submitBug reads the link and text at click time; selectedCategory is read later on the
        // worker thread, when the payload is built.
        submitBugBtn.setOnClickListener(v -> submitBug(submitBugBtn, prodLinkInput, bugTextInput));
        AnimHelper.attachSpringPress(submitBugBtn);
        bugReportCard.addView(submitBugBtn);
        pageSupport.addView(bugReportCard);

        LinearLayout legalCard = makeCard();
        legalCard.addView(sectionTitle("📄 Правовые документы"));
        TextView legalHint = new TextView(this);
        legalHint.setText("Актуальные документы доступны на сайте nordlab.example.");
        legalHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        legalHint.setTextColor(tc.textSecondary);
        legalHint.setPadding(0, 0, 0, dp(10));
        legalCard.addView(legalHint);

        Button privacyBtn = new Button(this);
        privacyBtn.setText("🔒 Политика конфиденциальности ↗");
        privacyBtn.setAllCaps(false);
        privacyBtn.setTypeface(null, Typeface.BOLD);
        privacyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        privacyBtn.setTextColor(tc.textPrimary);
        privacyBtn.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(10), dp(1)));
        LinearLayout.LayoutParams ppP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        ppP.bottomMargin = dp(8);
        privacyBtn.setLayoutParams(ppP);
        privacyBtn.setOnClickListener(v -> AppUpdater.openUrlInBrowser(this, "https://nordlab.example/privacy"));
        AnimHelper.attachSpringPress(privacyBtn);
        legalCard.addView(privacyBtn);

        Button termsBtn = new Button(this);
        termsBtn.setText("📜 Пользовательское соглашение ↗");
        termsBtn.setAllCaps(false);
        termsBtn.setTypeface(null, Typeface.BOLD);
        termsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        termsBtn.setTextColor(tc.textPrimary);
        termsBtn.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(10), dp(1)));
        termsBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
        termsBtn.setOnClickListener(v -> AppUpdater.openUrlInBrowser(this, "https://nordlab.example/terms"));
        AnimHelper.attachSpringPress(termsBtn);
        legalCard.addView(termsBtn);

        Button helpBtn = new Button(this);
        helpBtn.setText("📖 Пройти мини-обучение");
        helpBtn.setAllCaps(false);
        helpBtn.setTypeface(null, Typeface.BOLD);
        helpBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        helpBtn.setTextColor(tc.onPrimaryContainer);
        helpBtn.setBackground(ExpressiveUi.pillDrawable(tc.primaryContainer, 0, 0));
        LinearLayout.LayoutParams hbP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        hbP.topMargin = dp(8);
        helpBtn.setLayoutParams(hbP);
        // Shows the onboarding flow over this screen with the current theme.
        helpBtn.setOnClickListener(v -> OnboardingHelper.show(this, tc));
        AnimHelper.attachSpringPress(helpBtn);
        legalCard.addView(helpBtn);
        pageAbout.addView(legalCard);
        addGap(pageAbout, 18);

        TextView footerInfo = new TextView(this);
        footerInfo.setText("Рентген Отзывов · v" + AppUpdater.getLocalVersionName(this) + " (" + AppUpdater.getLocalVersionCode(this) + ")");
        footerInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        footerInfo.setTextColor(tc.textSecondary);
        footerInfo.setGravity(Gravity.CENTER);
        footerInfo.setPadding(dp(8), dp(12), dp(8), dp(12));
        // Seven quick taps on the version line open the easter egg
        footerInfo.setOnClickListener(v -> {
            long nowMs = System.currentTimeMillis();
            if (nowMs - lastVersionTapMs > 1200) versionTapCount = 0;
            lastVersionTapMs = nowMs;
            versionTapCount++;
            if (versionTapCount >= 7) {
                versionTapCount = 0;
                showFullscreenEasterEgg();
            }
        });
        pageAbout.addView(footerInfo);
        // Applies the restored tab the same way a tab click does, so the first frame already shows
        // the right page and styling.
        for (int i = 0; i < pages.length; i++) {
            boolean active = i == activeTab;
            pages[i].setVisibility(active ? View.VISIBLE : View.GONE);
            tabButtons[i].setTextColor(active ? tc.onPrimary : tc.textPrimary);
            tabButtons[i].setBackground(ExpressiveUi.pillDrawable(active ? tc.primary : tc.surfaceContainerHigh, active ? 0 : tc.outlineVariant, active ? 0 : dp(1)));
        }

        root.addView(scroll);
        // Overlays are added above the scroll view, in this order, only when their settings are
        // on.
        if (ThemeConfig.isSnowEnabled(this)) root.addView(new SnowOverlayView(this));
        if (ThemeConfig.isGarlandEnabled(this)) GarlandOverlayView.attachTop(root, this);
        setContentView(root);
        // The entrance animation runs after setContentView, so it targets a view already attached
        // to the window.
        AnimHelper.animateEntrance(pages[activeTab]);
    }

    private void openWallpaperPicker() {
        // Document picker limited to images; the result comes back through onActivityResult with
        // REQ_PICK_WALLPAPER.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQ_PICK_WALLPAPER);
    }

    /**
     * Copies the picked image into app-private storage under one fixed name, replacing any earlier
     * custom wallpaper, then stores its path and type and, when a seed color can be extracted,
     * switches the accent to it. The activity is recreated on the UI thread so onCreate reads the
     * new theme.
     */
    private void handlePickedWallpaper(Uri uri) {
        if (uri == null) return;
        pool.execute(() -> {
            try {
                File dest = new File(getFilesDir(), "custom_wallpaper.jpg");
                // The copy runs on the worker thread, with both streams closed by
                // try-with-resources before the file is read for its color.
                try (InputStream in = getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(dest)) {
                    // No stream from the resolver ends the task here, without changing any setting
                    // or showing a message.
                    if (in == null) return;
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                String path = dest.getAbsolutePath();
                // Read from the copied file; null means no color was found, and the accent
                // settings are then left as they were.
                Integer dominant = ThemeConfig.extractWallpaperSeedColor(path);
                ThemeConfig.setWallpaperPath(this, path);
                ThemeConfig.setWallpaperType(this, "custom");
                if (dominant != null) {
                    ThemeConfig.setWallpaperAccentColor(this, dominant);
                    ThemeConfig.setAccentId(this, "WALLPAPER");
                }
                runOnUiThread(this::recreate);
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Не удалось загрузить обои", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Locks the button during the check and restores it in the callback; on error the stored URL
     * and the download button keep their previous state.
     */
    private void checkUpdates(Button btn) {
        btn.setEnabled(false);
        btn.setText("⏳ Проверка…");
        AppUpdater.checkForUpdates(this, false, (hasUpdate, latestVer, notes, url, err) -> {
            btn.setEnabled(true);
            btn.setText("Проверить обновления с сервера");
            if (err != null) {
                updateStatusView.setTextColor(Color.parseColor("#DC2626"));
                updateStatusView.setText("Не удалось проверить обновления: " + err);
                return;
            }
            // Assigned before the visibility change below, so the download button never becomes
            // visible while the field still holds an older URL.
            latestDownloadUrl = url;
            if (hasUpdate) {
                updateStatusView.setTextColor(Color.parseColor("#D97706"));
                updateStatusView.setText("Доступна новая версия v" + latestVer + "!\n" + notes);
                downloadUpdateBtn.setVisibility(View.VISIBLE);
            } else {
                updateStatusView.setTextColor(Color.parseColor("#16A34A"));
                updateStatusView.setText("✅ У вас установлена последняя версия (v" + AppUpdater.getLocalVersionName(this) + ").");
                downloadUpdateBtn.setVisibility(View.GONE);
            }
        });
    }

    private void openMediaPicker() {
        // Refuses before opening the picker when 5 files are attached; the picker allows several
        // images or videos at once, so onActivityResult enforces the cap again.
        if (attachedUris.size() >= 5) {
            Toast.makeText(this, "Можно прикрепить не более 5 файлов", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQ_PICK_MEDIA);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and empty results return at once; wallpaper results go to
        // handlePickedWallpaper, and media results are merged into attachedUris.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQ_PICK_WALLPAPER) {
            handlePickedWallpaper(data.getData());
            return;
        }
        if (requestCode != REQ_PICK_MEDIA) return;
        List<Uri> picked = new ArrayList<>();
        // Multi-select results arrive in ClipData, while a single pick may only set getData, so
        // both are read.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri pick = clipData.getItemAt(i).getUri();
                if (pick != null) picked.add(pick);
            }
        } else if (data.getData() != null) picked.add(data.getData());
        // Worked example: with 3 attached and 4 new small picks, the first two are added, the
        // third finds 5 and shows the limit toast, and the loop stops.
        for (Uri u : picked) {
            if (attachedUris.size() >= 5) {
                Toast.makeText(this, "Максимум 5 файлов", Toast.LENGTH_SHORT).show();
                break;
            }
            if (!attachedUris.contains(u)) {
                // The limit is 50 × 1024 × 1024 = 52,428,800 bytes; an unknown size comes back as
                // 0 and passes.
                long size = queryFileSize(u);
                if (size <= 50 * 1024 * 1024) attachedUris.add(u);
                else Toast.makeText(this, "Файл больше 50 МБ пропущен", Toast.LENGTH_SHORT).show();
            }
        }
        // Redraws even when nothing was added, which only rebuilds the same rows.
        renderAttachments();
    }

    /**
     * Rebuilds the whole list from attachedUris on each change: one row per file with an icon
     * chosen by MIME type, the name, the size when known, and a remove button.
     */
    private void renderAttachments() {
        if (attachmentsListLayout == null) return;
        attachmentsListLayout.removeAllViews();
        if (attachedUris.isEmpty()) {
            attachmentsListLayout.setVisibility(View.GONE);
            return;
        }
        attachmentsListLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < attachedUris.size(); i++) {
            Uri uri = attachedUris.get(i);
            String name = queryFileName(uri);
            long size = queryFileSize(uri);
            String mime = getContentResolver().getType(uri);
            // Only video types get the film icon; everything else, including an unknown type, gets
            // the image icon.
            String icon = (mime != null && mime.startsWith("video/")) ? "🎬 " : "🖼️ ";
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(6), dp(8), dp(6));
            row.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(8), dp(1)));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rp.bottomMargin = dp(6);
            row.setLayoutParams(rp);

            TextView attName = new TextView(this);
            // Size is appended only when it is known and positive.
            attName.setText(icon + name + (size > 0 ? " · " + formatSize(size) : ""));
            attName.setSingleLine(true);
            attName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            attName.setTextColor(tc.textPrimary);
            attName.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(attName);

            Button remBtn = new Button(this);
            remBtn.setText("✕");
            remBtn.setAllCaps(false);
            remBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            remBtn.setTextColor(Color.parseColor("#DC2626"));
            remBtn.setBackgroundColor(Color.TRANSPARENT);
            remBtn.setPadding(0, 0, 0, 0);
            remBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(30), dp(28)));
            // The captured index stays valid because each removal triggers a full rebuild, which
            // renumbers the rows.
            final int index = i;
            remBtn.setOnClickListener(v -> { attachedUris.remove(index); renderAttachments(); });
            row.addView(remBtn);
            attachmentsListLayout.addView(row);
        }
    }

    /**
     * Asks the content resolver for the display name; an empty result or any query failure falls
     * back to the URI's last path segment, and then to a fixed name.
     */
    private String queryFileName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                if (name != null && !name.isEmpty()) return name;
            }
        } catch (Exception ignored) {}
        String path = uri.getLastPathSegment();
        return path != null ? path : "file";
    }

    /**
     * Returns the provider's size column, or 0 when it is null, missing, or the query fails;
     * callers treat 0 as unknown.
     */
    private long queryFileSize(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Binary units: 512 gives bytes, 1536 gives 1 KB after integer division, 5,242,880 gives 5.0
     * MB. Locale.US keeps the decimal point a dot whatever the device locale.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " КБ";
        return String.format(Locale.US, "%.1f МБ", bytes / (1024.0 * 1024.0));
    }

    /**
     * Needs at least 5 characters of trimmed description; the link is optional and sent trimmed,
     * possibly empty.
     */
    private void submitBug(Button btn, EditText urlInput, EditText textInput) {
        String text = textInput.getText().toString().trim();
        String url = urlInput.getText().toString().trim();
        if (text.length() < 5) {
            Toast.makeText(this, "Опишите проблему подробнее (минимум 5 символов)", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = ApiClient.getToken(this);
        // A copy, so adding or removing attachments during the upload does not change what is
        // sent.
        List<Uri> uris = new ArrayList<>(attachedUris);
        btn.setEnabled(false);
        btn.setText("⏳ Отправка…");
        pool.execute(() -> {
            try {
                // Upload attachments first, then send the report referencing them
                JSONArray mediaArr = new JSONArray();
                // Files upload one by one before the report is posted, with the label showing
                // progress such as 2/3; each media object is collected, and a response without a
                // media key is skipped. Any exception aborts the whole submission and keeps the
                // form and attachments as they are.
                for (int i = 0; i < uris.size(); i++) {
                    final int idx = i;
                    runOnUiThread(() -> btn.setText("⏳ Загрузка " + (idx + 1) + "/" + uris.size() + "…"));
                    Uri u = uris.get(i);
                    String mime = getContentResolver().getType(u);
                    String fileName = queryFileName(u);
                    String uploadResp = ApiClient.uploadStreamWithFallback("/bugs/upload", getContentResolver(), u, mime, fileName, token);
                    JSONObject uploadJson = new JSONObject(uploadResp);
                    if (uploadJson.has("media")) mediaArr.put(uploadJson.getJSONObject("media"));
                }
                runOnUiThread(() -> btn.setText("⏳ Отправка репорта…"));
                // The payload carries category, text, link, app version and device model, plus the
                // collected media objects under attachments.
                JSONObject payload = new JSONObject();
                payload.put("category", selectedCategory);
                payload.put("message", text);
                payload.put("product_url", url);
                payload.put("app_version", AppUpdater.getLocalVersionName(this) + " (" + AppUpdater.getLocalVersionCode(this) + ")");
                payload.put("device_info", Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");
                payload.put("attachments", mediaArr);
                ApiClient.requestWithFallback("/bugs", "POST", payload.toString(), token);
                // Only a successful post clears the form and the attachment list, on the UI
                // thread.
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    btn.setText("📤 Отправить баг-репорт");
                    textInput.setText("");
                    urlInput.setText("");
                    attachedUris.clear();
                    renderAttachments();
                    Toast.makeText(this, "✅ Баг-репорт отправлен в админ-панель!", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    btn.setText("📤 Отправить баг-репорт");
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private int getLocalVersionCode() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception e) { return 29; }
    }
    private String getLocalVersionName() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "2.0.5";
        } 
        catch (Exception e) { return "2.0.5"; }
    }

    /**
     * A verified, non-empty email shows the bound state with the change toggle; anything else
     * shows the bind form and force-hides the unbind box, so no stale unbind form stays open after
     * unbinding.
     */
    private void syncEmailBindingUi() {
        String email = ApiClient.getEmail(this);
        boolean verified = ApiClient.isEmailVerified(this);
        if (verified && !email.isEmpty()) {
            emailStatusView.setText("✅ Почта привязана: " + email);
            emailStatusView.setTextColor(Color.parseColor("#15803D"));
            bindEmailBox.setVisibility(View.GONE);
            toggleChangeEmailBtn.setVisibility(View.VISIBLE);
        } else {
            emailStatusView.setText("⚠️ Почта не привязана. Привяжите email для безопасности аккаунта.");
            emailStatusView.setTextColor(Color.parseColor("#D97706"));
            bindEmailBox.setVisibility(View.VISIBLE);
            toggleChangeEmailBtn.setVisibility(View.GONE);
            unbindEmailBox.setVisibility(View.GONE);
        }
    }

    /**
     * Requests a code with an empty email field and purpose unbind; on success the button stays
     * disabled and the ticker takes over its label, while on failure it is restored at once.
     */
    private void sendUnbindEmailCode() {
        String token = ApiClient.getToken(this);
        unbindSendCodeBtn.setEnabled(false);
        unbindSendCodeBtn.setText("⏳ Отправка…");
        pool.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("email", "");
                payload.put("purpose", "unbind");
                ApiClient.requestWithFallback("/auth/email/send-code", "POST", payload.toString(), token);
                runOnUiThread(() -> {
                    Toast.makeText(this, "✅ Код для отвязки отправлен с noreply@nordlab.example", Toast.LENGTH_LONG).show();
                    unbindCooldownSeconds = 60;
                    // Removing before posting keeps one ticker chain running even if an earlier
                    // chain is still pending.
                    uiHandler.removeCallbacks(unbindCooldownTicker);
                    uiHandler.post(unbindCooldownTicker);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    unbindSendCodeBtn.setEnabled(true);
                    unbindSendCodeBtn.setText("📧 Отправить код на текущую почту");
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Only checks that a code was entered, with no length check, unlike the 2FA code. After
     * success the unbind box closes and syncEmailBindingUi, reading the user just saved, shows the
     * bind form for a new address.
     */
    private void confirmUnbindEmail() {
        String code = unbindCodeInput.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(this, "Введите 6-значный код с текущей почты", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = ApiClient.getToken(this);
        unbindConfirmBtn.setEnabled(false);
        unbindConfirmBtn.setText("⏳ Отвязка…");
        pool.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("code", code);
                String resp = ApiClient.requestWithFallback("/auth/email/unbind", "POST", payload.toString(), token);
                JSONObject json = new JSONObject(resp);
                // The user is saved on the worker before the UI callback, so syncEmailBindingUi
                // already reads the new state.
                if (json.has("user")) ApiClient.saveSession(this, null, json.getJSONObject("user"));
                runOnUiThread(() -> {
                    unbindConfirmBtn.setEnabled(true);
                    unbindConfirmBtn.setText("🔓 Отвязать и указать новую почту");
                    unbindCodeInput.setText("");
                    unbindEmailBox.setVisibility(View.GONE);
                    syncEmailBindingUi();
                    Toast.makeText(this, "✅ Почта отвязана! Теперь введите новую почту ниже.", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    unbindConfirmBtn.setEnabled(true);
                    unbindConfirmBtn.setText("🔓 Отвязать и указать новую почту");
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Fetches the profile so the three security sections reflect the server rather than only the
     * stored session; with no token it does nothing, and any failure is silent, leaving the stored
     * state on screen.
     */
    private void refreshAccountProfileForSecurity() {
        String token = ApiClient.getToken(this);
        if (token == null || token.isEmpty()) return;
        pool.execute(() -> {
            try {
                String resp = ApiClient.requestWithFallback("/auth/me", "GET", null, token);
                JSONObject json = new JSONObject(resp);
                if (json.has("user")) {
                    ApiClient.saveSession(this, null, json.getJSONObject("user"));
                    runOnUiThread(() -> {
                        syncEmailBindingUi();
                        syncTelegramBindingUi();
                        syncTotpBindingUi();
                    });
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Only checks for a non-empty value containing @; on success it starts the 60-second bind
     * cooldown.
     */
    private void sendBindEmailCode() {
        String email = bindEmailInput.getText().toString().trim();
        if (email.isEmpty() || !email.contains("@")) {
            Toast.makeText(this, "Введите корректный email", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = ApiClient.getToken(this);
        bindSendCodeBtn.setEnabled(false);
        bindSendCodeBtn.setText("⏳ Отправка…");
        pool.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("email", email);
                payload.put("purpose", "bind");
                ApiClient.requestWithFallback("/auth/email/send-code", "POST", payload.toString(), token);
                runOnUiThread(() -> {
                    Toast.makeText(this, "✅ Код отправлен с noreply@nordlab.example", Toast.LENGTH_LONG).show();
                    bindCooldownSeconds = 60;
                    uiHandler.removeCallbacks(bindCooldownTicker);
                    uiHandler.post(bindCooldownTicker);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    bindSendCodeBtn.setEnabled(true);
                    bindSendCodeBtn.setText("📧 Отправить код (noreply@nordlab.example)");
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Sends both email and code; the code field clears on success but the email stays, and
     * syncEmailBindingUi then decides from the saved user whether the bind box hides.
     */
    private void confirmBindEmail() {
        String email = bindEmailInput.getText().toString().trim();
        String code = bindCodeInput.getText().toString().trim();
        if (email.isEmpty() || code.isEmpty()) {
            Toast.makeText(this, "Укажите email и код из письма", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = ApiClient.getToken(this);
        bindConfirmBtn.setEnabled(false);
        bindConfirmBtn.setText("⏳ Проверка…");
        pool.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("email", email);
                payload.put("code", code);
                String resp = ApiClient.requestWithFallback("/auth/email/bind", "POST", payload.toString(), token);
                JSONObject json = new JSONObject(resp);
                if (json.has("user")) ApiClient.saveSession(this, null, json.getJSONObject("user"));
                runOnUiThread(() -> {
                    bindConfirmBtn.setEnabled(true);
                    bindConfirmBtn.setText("✅ Подтвердить почту");
                    bindCodeInput.setText("");
                    syncEmailBindingUi();
                    Toast.makeText(this, "✅ Почта успешно привязана!", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    bindConfirmBtn.setEnabled(true);
                    bindConfirmBtn.setText("✅ Подтвердить почту");
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Checks locally that all three fields are filled, that the new password has at least 6
     * characters and that it matches its repeat; values are not trimmed, so spaces count. All
     * three are sent, and the fields clear only on success.
     */
    private void submitChangePassword(Button btn, EditText curInput, EditText newInput, EditText confInput) {
        String cur = curInput.getText().toString();
        String nw = newInput.getText().toString();
        String conf = confInput.getText().toString();
        if (cur.isEmpty() || nw.isEmpty() || conf.isEmpty()) {
            Toast.makeText(this, "Заполните все поля пароля", Toast.LENGTH_SHORT).show();
            return;
        }
        if (nw.length() < 6) {
            Toast.makeText(this, "Новый пароль должен быть не короче 6 символов", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!nw.equals(conf)) {
            Toast.makeText(this, "Новые пароли не совпадают", Toast.LENGTH_SHORT).show();
            return;
        }
        String token = ApiClient.getToken(this);
        btn.setEnabled(false);
        btn.setText("⏳ Сохранение…");
        pool.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("current_password", cur);
                payload.put("new_password", nw);
                payload.put("confirm_password", conf);
                ApiClient.requestWithFallback("/auth/change-password", "POST", payload.toString(), token);
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    btn.setText("🔑 Сменить пароль");
                    curInput.setText("");
                    newInput.setText("");
                    confInput.setText("");
                    Toast.makeText(this, "✅ Пароль успешно изменён!", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    btn.setText("🔑 Сменить пароль");
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void showFullscreenEasterEgg() {
        // A black fullscreen dialog with a bundled image cropped to fill the screen; tapping
        // anywhere closes it.
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dlg.getWindow() != null) {
            dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        iv.setBackgroundColor(Color.BLACK);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageResource(R.drawable.easter_secret);
        iv.setOnClickListener(v -> dlg.dismiss());
        dlg.setContentView(iv);
        dlg.show();
    }

    /**
     * Removes the cooldown tickers and any pending Telegram poll from the main handler, then
     * interrupts the worker. Nothing posted by this screen fires after destroy.
     * The link poll flag is cleared first, so a status answer that comes later schedules nothing.
     */
    @Override protected void onDestroy() { tgLinkPollingActive = false; uiHandler.removeCallbacksAndMessages(null); pool.shutdownNow(); super.onDestroy(); }

    /**
     * Card container with 12 dp padding in compact mode and 16 dp otherwise, using the theme's
     * card background.
     */
    private LinearLayout makeCard() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(tc.compactMode ? 12 : 16);
        c.setPadding(pad, pad, pad, pad);
        c.setBackground(ExpressiveUi.cardDrawable(this, tc));
        return c;
    }
    private TextView sectionTitle(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(tc.textPrimary);
        t.setPadding(0, 0, 0, dp(10));
        return t;
    }
    /**
     * Shared input style; multiline fields also get top-left gravity so text starts in the corner
     * of a tall box.
     */
    private EditText makeInput(String hint, int type, boolean multiline) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine(!multiline);
        e.setInputType(type);
        if (multiline) e.setGravity(Gravity.TOP | Gravity.START);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        e.setTextColor(tc.textPrimary);
        e.setHintTextColor(tc.textSecondary);
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        e.setBackground(roundedBox(tc.inputBg, tc.cardBorder, dp(10), dp(1)));
        return e;
    }

    /**
     * The stored Telegram id decides the state; a linked account shows the username when known and
     * the id alone otherwise. The unlinked branch also resets the link button's label, icon and
     * enabled state, which undoes the waiting label set during a link attempt.
     */
    private void syncTelegramBindingUi() {
        if (tgStatusView == null) return;
        String tgId = ApiClient.getTelegramId(this);
        String tgUser = ApiClient.getTelegramUsername(this);
        if (!tgId.isEmpty()) {
            String label = tgUser.isEmpty() ? ("ID: " + tgId) : ("@" + tgUser + " (ID: " + tgId + ")");
            tgStatusView.setText("✈️ Telegram привязан: " + label);
            tgStatusView.setTextColor(Color.parseColor("#15803D"));
            linkTgBtn.setVisibility(View.GONE);
            unlinkTgBtn.setVisibility(View.VISIBLE);
            tgNotifyCheck.setVisibility(View.VISIBLE);
            tgNotifyCheck.setChecked(ApiClient.isTelegramNotifyEnabled(this));
        } else {
            tgStatusView.setText("✈️ Telegram не привязан. Привяжите для входа в 1 тап и команд у Нордика.");
            tgStatusView.setTextColor(tc.textSecondary);
            linkTgBtn.setVisibility(View.VISIBLE);
            linkTgBtn.setEnabled(true);
            linkTgBtn.setText("Привязать Telegram (@nordlab_helper_bot)");
            ExpressiveUi.attachLeftIcon(linkTgBtn, R.drawable.ic_xrof_telegram, 18, Color.WHITE);
            unlinkTgBtn.setVisibility(View.GONE);
            tgNotifyCheck.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for a link challenge, then on the UI thread stores its ids, opens the returned bot link
     * in the browser and starts polling. A failure redraws the section so the button is usable
     * again.
     */
    private void startTelegramLink() {
        String token = ApiClient.getToken(this);
        if (token.isEmpty()) return;
        linkTgBtn.setEnabled(false);
        linkTgBtn.setText("⏳ Подготовка ссылки…");
        pool.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("mode", "link");
                // The device model labels the request, with a fixed label when the model is null.
                payload.put("device_label", Build.MODEL != null ? Build.MODEL : "Android NORDLAB");
                String resp = ApiClient.requestWithFallback("/auth/telegram/challenge", "POST", payload.toString(), token);
                JSONObject ch = new JSONObject(resp);
                // getString throws when any of the three fields is missing, which sends control to
                // the failure branch.
                String challengeId = ch.getString("challenge_id");
                String pollToken = ch.getString("poll_token");
                String botUrl = ch.getString("bot_url");
                runOnUiThread(() -> {
                    boolean chainRunning = tgLinkPollingActive;
                    tgLinkChallengeId = challengeId;
                    tgLinkPollToken = pollToken;
                    // The flag is set on the UI thread before the first poll is scheduled, so
                    // scheduleTgLinkPoll sees it as true. Pressing the button again starts a new
                    // challenge, and the chain already running polls it with the new ids.
                    tgLinkPollingActive = true;
                    linkTgBtn.setEnabled(true);
                    linkTgBtn.setText("⏳ Ждём подтверждения в Telegram… (открыть снова)");
                    tgStatusView.setText("⏳ Нажмите «Старт» у @nordlab_helper_bot и вернитесь в Настройки…");
                    tgStatusView.setTextColor(Color.parseColor("#1D68E8"));
                    AppUpdater.openUrlInBrowser(this, botUrl);
                    // chainRunning was read before the flag was written above, so it reports
                    // whether an earlier press had already left a poll chain running.
                    if (!chainRunning) scheduleTgLinkPoll();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    syncTelegramBindingUi();
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void scheduleTgLinkPoll() {
        // Schedules the next status poll 1.6 s later; nothing is scheduled while polling is off or
        // no challenge is stored, which ends the chain.
        if (!tgLinkPollingActive || tgLinkChallengeId.isEmpty() || tgLinkPollToken.isEmpty()) return;
        uiHandler.postDelayed(this::pollTgLinkStatus, 1600);
    }

    /**
     * Reads the ids on the main thread and passes them to the worker, so the request uses the ids
     * current when it is sent.
     */
    private void pollTgLinkStatus() {
        if (!tgLinkPollingActive) return;
        final String cid = tgLinkChallengeId;
        final String tok = tgLinkPollToken;
        pool.execute(() -> checkTgLinkStatus(cid, tok));
    }

    /**
     * Runs on the worker. The status request carries no bearer token; the challenge id and poll
     * token go URL-encoded in the path and query. Approved with a user saves the session and ends
     * polling; rejected, expired or consumed end polling with the server's error text or a
     * default; any other status, a missing one read as pending, or an exception schedules another
     * poll.
     */
    private void checkTgLinkStatus(String challengeId, String pollToken) {
        try {
            String path = "/auth/telegram/status/" + Uri.encode(challengeId) + "?poll_token=" + Uri.encode(pollToken);
            String resp = ApiClient.requestWithFallback(path, "GET", null, null);
            JSONObject json = new JSONObject(resp);
            String status = json.optString("status", "pending");
            if ("approved".equals(status) && json.has("user")) {
                ApiClient.saveSession(this, null, json.getJSONObject("user"));
                runOnUiThread(() -> {
                    tgLinkPollingActive = false;
                    syncTelegramBindingUi();
                    Toast.makeText(this, "✅ Telegram успешно привязан!", Toast.LENGTH_LONG).show();
                });
                return;
            }
            if ("rejected".equals(status) || "expired".equals(status) || "consumed".equals(status)) {
                String msg = json.optString("error", "Привязка не завершена или истекла.");
                runOnUiThread(() -> {
                    tgLinkPollingActive = false;
                    syncTelegramBindingUi();
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                });
                return;
            }
            runOnUiThread(this::scheduleTgLinkPoll);
        } catch (Exception e) {
            runOnUiThread(this::scheduleTgLinkPoll);
        }
    }

    /**
     * A confirmation dialog comes first; only its positive button calls unlinkTelegramNow.
     */
    private void confirmUnlinkTelegram() {
        new AlertDialog.Builder(this)
                .setTitle("Отвязать Telegram?")
                .setMessage("После отвязки вход через Telegram будет отключён для этого аккаунта.")
                .setPositiveButton("Отвязать", (d, w) -> unlinkTelegramNow())
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Posts an empty JSON body; success saves the returned user and redraws the section, failure
     * only re-enables the button.
     */
    private void unlinkTelegramNow() {
        String token = ApiClient.getToken(this);
        if (token.isEmpty()) return;
        unlinkTgBtn.setEnabled(false);
        pool.execute(() -> {
            try {
                String resp = ApiClient.requestWithFallback("/auth/telegram/unlink", "POST", "{}", token);
                JSONObject json = new JSONObject(resp);
                if (json.has("user")) ApiClient.saveSession(this, null, json.getJSONObject("user"));
                runOnUiThread(() -> {
                    unlinkTgBtn.setEnabled(true);
                    syncTelegramBindingUi();
                    Toast.makeText(this, "Telegram отвязан", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    unlinkTgBtn.setEnabled(true);
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Sends the checkbox's new state; on failure the box is flipped back, so it shows the state
     * from before the click.
     */
    private void updateTelegramNotify(boolean enabled) {
        String token = ApiClient.getToken(this);
        if (token.isEmpty()) return;
        pool.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("enabled", enabled);
                String resp = ApiClient.requestWithFallback("/auth/telegram/notify", "POST", payload.toString(), token);
                JSONObject json = new JSONObject(resp);
                if (json.has("user")) ApiClient.saveSession(this, null, json.getJSONObject("user"));
                runOnUiThread(() -> Toast.makeText(this,
                        enabled ? "🔔 Уведомления Telegram включены" : "🔕 Уведомления Telegram выключены",
                        Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> {
                    tgNotifyCheck.setChecked(!enabled);
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Hides both 2FA forms and their errors, then shows either the setup button or the disable
     * button from the stored flag; callers use it to close the forms after success and to reset
     * after a failed setup request.
     */
    private void syncTotpBindingUi() {
        if (totpStatusView == null) return;
        boolean totpOn = ApiClient.isTotpEnabled(this);
        if (totpSetupBox != null) totpSetupBox.setVisibility(View.GONE);
        if (totpDisableBox != null) totpDisableBox.setVisibility(View.GONE);
        if (totpSetupErrView != null) totpSetupErrView.setVisibility(View.GONE);
        if (totpDisableErrView != null) totpDisableErrView.setVisibility(View.GONE);
        if (totpOn) {
            totpStatusView.setText("🛡️ Google Authenticator (2FA): подключён");
            totpStatusView.setTextColor(Color.parseColor("#15803D"));
            totpSetupBtn.setVisibility(View.GONE);
            totpDisableBtn.setVisibility(View.VISIBLE);
        } else {
            totpStatusView.setText("🛡️ Google Authenticator (2FA): не подключён. Включите для защиты входа одноразовыми кодами.");
            totpStatusView.setTextColor(tc.textSecondary);
            totpSetupBtn.setVisibility(View.VISIBLE);
            totpSetupBtn.setEnabled(true);
            totpSetupBtn.setText("Привязать Google Authenticator");
            ExpressiveUi.attachLeftIcon(totpSetupBtn, R.drawable.ic_xrof_lock, 18, tc.onPrimary);
            totpDisableBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Requests a new secret; the response supplies the secret, the otpauth URI and a QR image,
     * each defaulting to empty when absent.
     */
    private void startTotpSetup() {
        String token = ApiClient.getToken(this);
        if (token.isEmpty()) return;
        totpSetupBtn.setEnabled(false);
        totpSetupBtn.setText("⏳ Генерация ключа…");
        pool.execute(() -> {
            try {
                String resp = ApiClient.requestWithFallback("/auth/totp/setup", "POST", "{}", token);
                JSONObject json = new JSONObject(resp);
                String secret = json.optString("secret", "");
                String uri = json.optString("otpauth_uri", "");
                String qrImage = json.optString("qr_image", "");
                runOnUiThread(() -> {
                    totpCurrentSecret = secret;
                    totpCurrentUri = uri;
                    totpSetupBtn.setEnabled(true);
                    totpSetupBtn.setText("Привязать Google Authenticator");
                    totpSetupBtn.setVisibility(View.GONE);
                    totpSecretView.setText(secret);
                    totpEnableCodeInput.setText("");
                    totpSetupErrView.setVisibility(View.GONE);
                    // The open-in-app button shows only when a URI came back, since its click
                    // handler needs one.
                    totpOpenAppBtn.setVisibility(uri != null && !uri.isEmpty() ? View.VISIBLE : View.GONE);
                    // QR image arrives as a data URI with base64 payload
                    if (qrImage != null && qrImage.contains("base64,")) {
                        try {
                            // Skips the 7 characters of the base64, marker to reach the payload; a
                            // decode failure or an undecodable image leaves the image view as it
                            // was, and the setup box still opens.
                            String base64 = qrImage.substring(qrImage.indexOf("base64,") + 7);
                            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bmp != null) totpQrImageView.setImageBitmap(bmp);
                        } catch (Exception ignored) {}
                    }
                    totpSetupBox.setVisibility(View.VISIBLE);
                    AnimHelper.animateEntrance(totpSetupBox);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    syncTotpBindingUi();
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Requires exactly 6 characters after trimming; the numeric input type limits the keyboard,
     * but the characters are not checked here. Errors appear inline in the setup box rather than
     * as toasts.
     */
    private void confirmEnableTotp() {
        String code = totpEnableCodeInput.getText().toString().trim();
        totpSetupErrView.setVisibility(View.GONE);
        if (code.length() != 6) {
            totpSetupErrView.setText("Введите 6 цифр из Google Authenticator");
            totpSetupErrView.setVisibility(View.VISIBLE);
            return;
        }
        String token = ApiClient.getToken(this);
        totpEnableConfirmBtn.setEnabled(false);
        totpEnableConfirmBtn.setText("Проверка…");
        pool.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("code", code);
                String resp = ApiClient.requestWithFallback("/auth/totp/enable", "POST", payload.toString(), token);
                JSONObject json = new JSONObject(resp);
                if (json.has("user")) ApiClient.saveSession(this, null, json.getJSONObject("user"));
                runOnUiThread(() -> {
                    totpEnableConfirmBtn.setEnabled(true);
                    totpEnableConfirmBtn.setText("Включить 2FA");
                    totpEnableCodeInput.setText("");
                    syncTotpBindingUi();
                    Toast.makeText(this, "✅ Google Authenticator подключён!", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    totpEnableConfirmBtn.setEnabled(true);
                    totpEnableConfirmBtn.setText("Включить 2FA");
                    totpSetupErrView.setText(e.getMessage());
                    totpSetupErrView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Needs the current password, not trimmed, and a 6-character code; server errors appear inline
     * under the form.
     */
    private void confirmDisableTotp() {
        String pass = totpDisablePassInput.getText().toString();
        String code = totpDisableCodeInput.getText().toString().trim();
        totpDisableErrView.setVisibility(View.GONE);
        if (pass.isEmpty() || code.length() != 6) {
            totpDisableErrView.setText("Введите текущий пароль и 6-значный код");
            totpDisableErrView.setVisibility(View.VISIBLE);
            return;
        }
        String token = ApiClient.getToken(this);
        totpDisableConfirmBtn.setEnabled(false);
        totpDisableConfirmBtn.setText("Отключение…");
        pool.execute(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("password", pass);
                payload.put("code", code);
                String resp = ApiClient.requestWithFallback("/auth/totp/disable", "POST", payload.toString(), token);
                JSONObject json = new JSONObject(resp);
                if (json.has("user")) ApiClient.saveSession(this, null, json.getJSONObject("user"));
                runOnUiThread(() -> {
                    totpDisableConfirmBtn.setEnabled(true);
                    totpDisableConfirmBtn.setText("Подтвердить отключение");
                    totpDisablePassInput.setText("");
                    totpDisableCodeInput.setText("");
                    syncTotpBindingUi();
                    Toast.makeText(this, "Google Authenticator отключён", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    totpDisableConfirmBtn.setEnabled(true);
                    totpDisableConfirmBtn.setText("Подтвердить отключение");
                    totpDisableErrView.setText(e.getMessage());
                    totpDisableErrView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Spacer 1 px wide with the given height in dp, created from the parent's context.
     */
    private void addGap(LinearLayout p, int h) { View v = new View(p.getContext()); v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(h))); p.addView(v); }
    /**
     * The stroke is set only for a positive width, so callers pass 0 for a borderless box and the
     * stroke color is then ignored.
     */
    private GradientDrawable roundedBox(int color, int stroke, int radius, int strokeWidth) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(radius); if (strokeWidth > 0) g.setStroke(strokeWidth, stroke); return g; }
    /**
     * Converts dp to pixels with the current display density and rounds; at density 2.625, dp(18)
     * is 47.25 and becomes 47.
     */
    private int dp(int v) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics())); }

    // "⚡ Обновить приложение сейчас": reads latestDownloadUrl when clicked, so it uses the URL from
    // the latest check.
    void onUpdateDownloadClick(Button downloadUpdateBtn, TextView updateStatusView,
            LinearLayout unknownSourcesLayout, ProgressBar dlProgress, View v) {
        // Hands the stored URL to AppUpdater together with the update card's progress bar, status
        // text, button and permission box.
        AppUpdater.downloadAndInstallApkInline(this,
                latestDownloadUrl, dlProgress, updateStatusView, downloadUpdateBtn, unknownSourcesLayout);
    }

    // The rollback row's "Скачать" click.
    void onRollbackDownloadClick(boolean hasAutoOta, String vName, int vCode,
            ProgressBar rbProgress, TextView rbStatus, Button dlBtn, View bv) {
        // The message gains an extra leading warning line only for builds without auto-update; the
        // general warning and the download question follow in every case.
        String warnMsg = (!hasAutoOta
                ? "🚨 В версии v" + vName + " НЕТ автообновления!\n\n"
                : "")
                + "⚠️ Если в выбранной версии нет автообновления, вернуться на актуальную версию придётся вручную — скачав APK с сайта nordlab.example.\n\n"
                + "Скачать APK v" + vName + " (сборка " + vCode + ") в Загрузки?";
        // Nothing downloads until the positive button is pressed, which calls
        // AppUpdater.downloadRollbackApk with the row's code, name and flag plus the card's
        // progress views.
        new AlertDialog.Builder(this)
                .setTitle("Откат на v" + vName)
                .setMessage(warnMsg)
                .setPositiveButton("Скачать APK", (di, w) -> AppUpdater.downloadRollbackApk(this, vCode, vName, hasAutoOta, rbProgress, rbStatus, dlBtn))
                .setNegativeButton("Отмена", null)
                .show();
    }
}
