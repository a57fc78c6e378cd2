/*
 * Builds the sign-in screen in code and handles four ways into an account: username and password
 * with a server captcha, registration confirmed by an emailed code, password reset by an emailed
 * code, and a Telegram bot challenge that is polled until the server settles it. Network calls go
 * through ApiClient on one background thread, and their results are applied on the main thread,
 * where the views, mode flags and challenge fields are changed. setMode decides which blocks are
 * visible and what the submit button says, so failure handlers call it before they show their
 * message. A successful login, registration, 2FA check or Telegram approval saves the session and
 * replaces this screen with MainActivity. An update block with install and download buttons
 * appears when an incoming message or a login failure says the client version is too old.
 */
package xyz.garritro.rentgen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AuthActivity extends Activity {

    /**
     * Intent extra carrying an error text to show on open. onCreate shows it trimmed and also
     * opens the update block when it reads as an outdated-version message. Null, empty or
     * whitespace-only values are ignored.
     */
    public static final String EXTRA_AUTH_ERROR = "extra_auth_error";

    private EditText loginInput;
    private EditText passwordInput;
    private EditText captchaInput;
    private ImageView captchaImageView;
    private Button refreshCaptchaBtn;
    private TextView errorView;
    private Button submitBtn;
    private Button tabLogin;
    private Button tabRegister;
    private Button forgotPasswordBtn;
    private LinearLayout tabsRow;
    /**
     * Groups the captcha row, its answer field and the forgot-password link, so login mode shows
     * or hides them together.
     */
    private LinearLayout loginCaptchaBox;
    // Отдельный блок регистрации через email (включает чекбокс согласие)
    private LinearLayout registerEmailBox;
    private EditText emailInput;
    private EditText emailCodeInput;
    private Button sendRegCodeBtn;
    private CheckBox legalCheckBox;

    /**
     * Mode flags that submitAuth reads to pick its branch. setMode never lets both be true,
     * because reset mode takes priority over registration.
     */
    private boolean isRegisterMode = false;
    private boolean isResetMode = false;
    /**
     * Id of the captcha image now on screen, set only when a load succeeds. Empty means none has
     * loaded yet; that blocks login submission and makes setMode request one.
     */
    private String currentCaptchaId = "";
    /**
     * Seconds left before a registration code can be requested again. A successful send sets it to
     * 60, and regCooldownTicker counts it down.
     */
    private int regCooldownSeconds = 0;
    private int resetCooldownSeconds = 0;
    private TextView regCodeHintView;
    private TextView resetCodeHintView;

    private LinearLayout resetPasswordBox;
    private EditText resetEmailInput;
    private EditText resetCodeInput;
    private EditText resetNewPassInput;
    private EditText resetConfirmPassInput;
    private Button sendResetCodeBtn;
    private Button backToLoginBtn;

    /**
     * True while a Telegram status poll chain is running. Setting it to false makes the next
     * scheduled round return without sending a request.
     */
    private volatile boolean tgPollingActive = false;
    /**
     * Challenge id and poll token of the latest Telegram challenge. If either is empty,
     * scheduleTgPoll does not start a round.
     */
    private String tgChallengeId = "";
    private String tgPollToken = "";
    private Button tgAuthBtn;
    private LinearLayout tgWaitBox;
    private TextView tgWaitStatusTv;
    private Button tgCancelBtn;
    private LinearLayout outdatedUpdateBox;
    private ProgressBar authUpdateProgressBar;
    private TextView authUpdateStatusTv;
    private LinearLayout authUpdatePermBox;
    private Button authUpdateBtn;
    /**
     * Target of the update and download buttons. It is replaced by the URL from the update check
     * whenever that URL is non-empty.
     */
    private String latestDownloadUrl = "https://vendor.example/downloads/rentgen-otzyvov.apk";
    /**
     * A single worker thread, so every network task in this screen runs one at a time in the order
     * submitted. For example, a Telegram poll waits behind a pending login request.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs once per second on the main thread after a registration code is sent. With the counter
     * at 60, the first run is posted at once and shows 59. Each run reposts itself until the run
     * that takes the counter from 1 to 0, about 59 seconds later; that run re-enables the button
     * and restores its label.
     */
    private final Runnable regCooldownTicker = new Runnable() {
        @Override
        public void run() {
            // A run that finds the counter already at zero changes nothing, so an extra post
            // cannot rewrite the button.
            if (regCooldownSeconds <= 0) return;
            regCooldownSeconds--;
            if (regCooldownSeconds > 0) {
                sendRegCodeBtn.setEnabled(false);
                sendRegCodeBtn.setText("\u23F3 \u041F\u043E\u0432\u0442\u043E\u0440\u043D\u043E \u0447\u0435\u0440\u0435\u0437 " + regCooldownSeconds + " \u0441");
                uiHandler.postDelayed(this, 1000);
            } else {
                sendRegCodeBtn.setEnabled(true);
                sendRegCodeBtn.setText("\uD83D\uDCE7 \u041E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u043A\u043E\u0434 \u043D\u0430 \u043F\u043E\u0447\u0442\u0443");
            }
        }
    };

    /**
     * Same countdown as regCooldownTicker, but for the password-reset code button. It has its own
     * counter so the two cooldowns run independently.
     */
    private final Runnable resetCooldownTicker = new Runnable() {
        @Override
        public void run() {
            if (resetCooldownSeconds <= 0) return;
            resetCooldownSeconds--;
            if (resetCooldownSeconds > 0) {
                sendResetCodeBtn.setEnabled(false);
                sendResetCodeBtn.setText("\u23F3 \u041F\u043E\u0432\u0442\u043E\u0440\u043D\u043E \u0447\u0435\u0440\u0435\u0437 " + resetCooldownSeconds + " \u0441");
                uiHandler.postDelayed(this, 1000);
            } else {
                sendResetCodeBtn.setEnabled(true);
                sendResetCodeBtn.setText("\uD83D\uDCE7 \u041E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u043A\u043E\u0434 \u0432\u043E\u0441\u0441\u0442\u0430\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u044F");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Client metadata is set up before any request this screen makes, including the captcha
        // load and the update check.
        ApiClient.initClientMeta(this);
        ThemeConfig theme = ThemeConfig.current(this);
        theme.applyStatusBar(this);

        FrameLayout root = new FrameLayout(this);
        ExpressiveUi.applyWallpaperBackground(root, theme, this);

        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches the page to the screen height, so the page's vertical centering
        // still works when the form is shorter than the screen.
        scroll.setFillViewport(true);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_VERTICAL);
        page.setPadding(dp(22), dp(28), dp(22), dp(28));
        scroll.addView(page);

        // Hero-блок с версией и заголовком
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(dp(20), dp(20), dp(20), dp(20));
        hero.setBackground(roundedBox(theme.heroBg, theme.heroBorder, dp(20), dp(1)));

        TextView heroHint = new TextView(this);
        heroHint.setText("❄️ XROF v" + AppUpdater.getLocalVersionName(this));
        heroHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        heroHint.setTypeface(null, Typeface.BOLD);
        heroHint.setTextColor(Color.parseColor("#BAE6FD"));
        hero.addView(heroHint);

        TextView title = new TextView(this);
        title.setText("🎄 Рентген Отзывов");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.WHITE);
        title.setPadding(0, dp(4), 0, dp(6));
        hero.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Войдите или создайте аккаунт XROF для доступа к проверке отзывов, фото и цен WB и Ozon.");
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        subtitle.setTextColor(Color.parseColor("#E2E8F0"));
        hero.addView(subtitle);
        page.addView(hero);

        View heroGap = new View(this);
        heroGap.setLayoutParams(new LinearLayout.LayoutParams(1, dp(16)));
        page.addView(heroGap);

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(18), dp(18), dp(18), dp(18));
        form.setBackground(roundedBox(Color.WHITE, Color.parseColor("#CBD5E1"), dp(18), dp(1)));

        tabsRow = new LinearLayout(this);
        tabsRow.setOrientation(LinearLayout.HORIZONTAL);
        tabLogin = new Button(this);
        tabLogin.setText("Вход");
        tabLogin.setAllCaps(false);
        tabLogin.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 gives both tabs equal width. Only the login tab carries the gap
        // between them.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, dp(40), 1f);
        tlp.rightMargin = dp(6);
        tabLogin.setLayoutParams(tlp);
        // The tabs only switch modes; setMode repaints both tabs and sets the submit label.
        tabLogin.setOnClickListener(v -> setMode(false, false));
        tabRegister = new Button(this);
        tabRegister.setText("Регистрация");
        tabRegister.setAllCaps(false);
        tabRegister.setTypeface(null, Typeface.BOLD);
        tabRegister.setLayoutParams(new LinearLayout.LayoutParams(0, dp(40), 1f));
        tabRegister.setOnClickListener(v -> setMode(true, false));
        tabsRow.addView(tabLogin);
        tabsRow.addView(tabRegister);
        form.addView(tabsRow);

        // The login and password fields are shown in both login and register modes, and both
        // branches send their values as username and password.
        loginInput = makeInput("Логин (например: alex)", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linParams.topMargin = dp(14);
        loginInput.setLayoutParams(linParams);
        form.addView(loginInput);

        passwordInput = makeInput("Пароль (от 6 символов)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams pasParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pasParams.topMargin = dp(10);
        passwordInput.setLayoutParams(pasParams);
        form.addView(passwordInput);

        loginCaptchaBox = new LinearLayout(this);
        loginCaptchaBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lcParams.topMargin = dp(10);
        loginCaptchaBox.setLayoutParams(lcParams);

        LinearLayout captchaLine = new LinearLayout(this);
        captchaLine.setOrientation(LinearLayout.HORIZONTAL);
        captchaLine.setGravity(Gravity.CENTER_VERTICAL);
        captchaImageView = new ImageView(this);
        captchaImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        captchaImageView.setBackground(roundedBox(Color.parseColor("#F1F5F9"), Color.parseColor("#CBD5E1"), dp(10), dp(1)));
        captchaImageView.setPadding(dp(4), dp(4), dp(4), dp(4));
        LinearLayout.LayoutParams caiP = new LinearLayout.LayoutParams(0, dp(64), 1f);
        caiP.rightMargin = dp(8);
        captchaImageView.setLayoutParams(caiP);
        captchaLine.addView(captchaImageView);

        refreshCaptchaBtn = new Button(this);
        refreshCaptchaBtn.setText("↻");
        refreshCaptchaBtn.setAllCaps(false);
        refreshCaptchaBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        refreshCaptchaBtn.setTypeface(null, Typeface.BOLD);
        refreshCaptchaBtn.setTextColor(Color.parseColor("#1E293B"));
        refreshCaptchaBtn.setBackground(roundedBox(Color.parseColor("#F1F5F9"), Color.parseColor("#CBD5E1"), dp(10), dp(1)));
        refreshCaptchaBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(52), dp(64)));
        // loadCaptcha disables this button until its request finishes, so repeated taps cannot
        // stack captcha requests.
        refreshCaptchaBtn.setOnClickListener(v -> loadCaptcha());
        captchaLine.addView(refreshCaptchaBtn);
        loginCaptchaBox.addView(captchaLine);

        // The cap-characters flag is only a keyboard hint. The answer is sent as typed, after
        // trimming.
        captchaInput = makeInput("Код с картинки (капча)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        LinearLayout.LayoutParams ciParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ciParams.topMargin = dp(8);
        captchaInput.setLayoutParams(ciParams);
        loginCaptchaBox.addView(captchaInput);

        forgotPasswordBtn = new Button(this);
        forgotPasswordBtn.setText("🔑 Забыли пароль? Восстановить через почту");
        forgotPasswordBtn.setAllCaps(false);
        forgotPasswordBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        forgotPasswordBtn.setTextColor(Color.parseColor("#1D68E8"));
        forgotPasswordBtn.setBackgroundColor(Color.TRANSPARENT);
        forgotPasswordBtn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        forgotPasswordBtn.setPadding(dp(2), dp(6), dp(2), dp(2));
        // Opens reset mode. setMode's reset branch hides the tabs and the login fields.
        forgotPasswordBtn.setOnClickListener(v -> setMode(false, true));
        loginCaptchaBox.addView(forgotPasswordBtn);
        form.addView(loginCaptchaBox);

        // === Блок регистрации через почту ===
        registerEmailBox = new LinearLayout(this);
        registerEmailBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams reParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        reParams.topMargin = dp(10);
        registerEmailBox.setLayoutParams(reParams);

        emailInput = makeInput("Электронная почта (email)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        registerEmailBox.addView(emailInput);

        sendRegCodeBtn = new Button(this);
        sendRegCodeBtn.setText("Отправить код на почту");
        sendRegCodeBtn.setAllCaps(false);
        sendRegCodeBtn.setTypeface(null, Typeface.BOLD);
        sendRegCodeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        sendRegCodeBtn.setTextColor(Color.parseColor("#1D4ED8"));
        sendRegCodeBtn.setBackground(roundedBox(Color.parseColor("#EFF6FF"), Color.parseColor("#BFDBFE"), dp(10), dp(1)));
        // Иконка письма слева от текста кнопки
        ExpressiveUi.attachLeftIcon(sendRegCodeBtn, R.drawable.ic_xrof_mail_send, 18, Color.parseColor("#1D4ED8"));
        LinearLayout.LayoutParams srcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        srcParams.topMargin = dp(8);
        sendRegCodeBtn.setLayoutParams(srcParams);
        sendRegCodeBtn.setOnClickListener(v -> sendRegisterCode());
        registerEmailBox.addView(sendRegCodeBtn);

        regCodeHintView = new TextView(this);
        regCodeHintView.setTextColor(Color.parseColor("#15803D"));
        regCodeHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        regCodeHintView.setPadding(0, dp(6), 0, 0);
        // Stays hidden until a code send succeeds, then shows the address the code was sent to.
        regCodeHintView.setVisibility(View.GONE);
        registerEmailBox.addView(regCodeHintView);

        // Only the keyboard is limited to digits; the code's length is not checked before it is
        // sent.
        emailCodeInput = makeInput("Код из письма (6 цифр)", InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams ecParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ecParams.topMargin = dp(8);
        emailCodeInput.setLayoutParams(ecParams);
        registerEmailBox.addView(emailCodeInput);

        // Чекбокс юридического согласия
        legalCheckBox = new CheckBox(this);
        legalCheckBox.setText("Я соглашаюсь с Политикой конфиденциальности и Пользовательским соглашением");
        legalCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        legalCheckBox.setTextColor(Color.parseColor("#334155"));
        LinearLayout.LayoutParams lcbP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lcbP.topMargin = dp(10);
        legalCheckBox.setLayoutParams(lcbP);
        // submitAuth refuses to register until this box is checked, and only then sends
        // accepted_legal as true.
        registerEmailBox.addView(legalCheckBox);

        // Кнопки-ссылки на документы
        LinearLayout legalLinksRow = new LinearLayout(this);
        legalLinksRow.setOrientation(LinearLayout.HORIZONTAL);
        legalLinksRow.setPadding(dp(4), dp(2), dp(4), 0);
        Button privacyLnkBtn = new Button(this);
        privacyLnkBtn.setText("📄 Политика");
        privacyLnkBtn.setAllCaps(false);
        privacyLnkBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        privacyLnkBtn.setTextColor(Color.parseColor("#1D68E8"));
        privacyLnkBtn.setBackgroundColor(Color.TRANSPARENT);
        privacyLnkBtn.setPadding(0, 0, dp(12), 0);
        // Each link opens its document in a browser through openLegalDocument.
        privacyLnkBtn.setOnClickListener(v -> openLegalDocument("privacy"));
        legalLinksRow.addView(privacyLnkBtn);
        Button termsLnkBtn = new Button(this);
        termsLnkBtn.setText("📜 Соглашение");
        termsLnkBtn.setAllCaps(false);
        termsLnkBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        termsLnkBtn.setTextColor(Color.parseColor("#1D68E8"));
        termsLnkBtn.setBackgroundColor(Color.TRANSPARENT);
        termsLnkBtn.setPadding(0, 0, 0, 0);
        termsLnkBtn.setOnClickListener(v -> openLegalDocument("terms"));
        legalLinksRow.addView(termsLnkBtn);
        registerEmailBox.addView(legalLinksRow);

        form.addView(registerEmailBox);

        // === Блок восстановления пароля ===
        resetPasswordBox = new LinearLayout(this);
        resetPasswordBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rpP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rpP.topMargin = dp(8);
        resetPasswordBox.setLayoutParams(rpP);

        TextView resetTitle = new TextView(this);
        resetTitle.setText("🔑 Восстановление пароля");
        resetTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        resetTitle.setTypeface(null, Typeface.BOLD);
        resetTitle.setTextColor(Color.parseColor("#0F172A"));
        resetTitle.setPadding(0, 0, 0, dp(8));
        resetPasswordBox.addView(resetTitle);

        // Takes a login as well as an email. The reply to the send request can name the linked
        // address instead.
        resetEmailInput = makeInput("Привязанная почта или логин", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        resetPasswordBox.addView(resetEmailInput);

        sendResetCodeBtn = new Button(this);
        sendResetCodeBtn.setText("📧 Отправить код восстановления");
        sendResetCodeBtn.setAllCaps(false);
        sendResetCodeBtn.setTypeface(null, Typeface.BOLD);
        sendResetCodeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        sendResetCodeBtn.setTextColor(Color.parseColor("#1D4ED8"));
        sendResetCodeBtn.setBackground(roundedBox(Color.parseColor("#EFF6FF"), Color.parseColor("#BFDBFE"), dp(10), dp(1)));
        LinearLayout.LayoutParams srcrParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        srcrParams.topMargin = dp(8);
        sendResetCodeBtn.setLayoutParams(srcrParams);
        sendResetCodeBtn.setOnClickListener(v -> sendResetPasswordCode());
        resetPasswordBox.addView(sendResetCodeBtn);

        resetCodeHintView = new TextView(this);
        resetCodeHintView.setTextColor(Color.parseColor("#15803D"));
        resetCodeHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        resetCodeHintView.setPadding(0, dp(6), 0, 0);
        resetCodeHintView.setVisibility(View.GONE);
        resetPasswordBox.addView(resetCodeHintView);

        resetCodeInput = makeInput("Код из письма (6 цифр)", InputType.TYPE_CLASS_NUMBER);
        LinearLayout.LayoutParams rci2P = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rci2P.topMargin = dp(8);
        resetCodeInput.setLayoutParams(rci2P);
        resetPasswordBox.addView(resetCodeInput);

        resetNewPassInput = makeInput("Новый пароль (от 6 символов)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams np2P = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        np2P.topMargin = dp(8);
        resetNewPassInput.setLayoutParams(np2P);
        resetPasswordBox.addView(resetNewPassInput);

        resetConfirmPassInput = makeInput("Повторить новый пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams cp2P = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp2P.topMargin = dp(8);
        resetConfirmPassInput.setLayoutParams(cp2P);
        resetPasswordBox.addView(resetConfirmPassInput);

        backToLoginBtn = new Button(this);
        backToLoginBtn.setText("← Назад ко входу");
        backToLoginBtn.setAllCaps(false);
        backToLoginBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        backToLoginBtn.setTextColor(Color.parseColor("#475569"));
        backToLoginBtn.setBackgroundColor(Color.TRANSPARENT);
        backToLoginBtn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Going back to login mode also hides the reset block and any error shown.
        backToLoginBtn.setOnClickListener(v -> setMode(false, false));
        resetPasswordBox.addView(backToLoginBtn);

        form.addView(resetPasswordBox);

        // One error line shared by all modes. setMode hides it on every switch.
        errorView = new TextView(this);
        errorView.setTextColor(Color.parseColor("#B91C1C"));
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        errorView.setPadding(0, dp(10), 0, 0);
        errorView.setVisibility(View.GONE);
        form.addView(errorView);

        // Блок обновления устаревшей версии приложения
        outdatedUpdateBox = new LinearLayout(this);
        outdatedUpdateBox.setOrientation(LinearLayout.VERTICAL);
        outdatedUpdateBox.setPadding(dp(12), dp(12), dp(12), dp(12));
        outdatedUpdateBox.setBackground(roundedBox(Color.parseColor("#EFF6FF"), Color.parseColor("#93C5FD"), dp(12), dp(1)));
        LinearLayout.LayoutParams ubP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ubP.topMargin = dp(10);
        outdatedUpdateBox.setLayoutParams(ubP);
        // Hidden until an outdated-version error arrives, either from the launching intent or from
        // a failed login.
        outdatedUpdateBox.setVisibility(View.GONE);

        authUpdateStatusTv = new TextView(this);
        authUpdateStatusTv.setText("Доступна новая версия XROF — обновите приложение напрямую с сервера.");
        authUpdateStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        authUpdateStatusTv.setTextColor(Color.parseColor("#1E3A8A"));
        outdatedUpdateBox.addView(authUpdateStatusTv);

        authUpdateProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        authUpdateProgressBar.setMax(100);
        authUpdateProgressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams uprP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        uprP.topMargin = dp(8);
        authUpdateProgressBar.setLayoutParams(uprP);
        outdatedUpdateBox.addView(authUpdateProgressBar);

        // Блок разрешения установки неизвестных приложений
        authUpdatePermBox = new LinearLayout(this);
        authUpdatePermBox.setOrientation(LinearLayout.VERTICAL);
        authUpdatePermBox.setPadding(dp(10), dp(8), dp(10), dp(8));
        authUpdatePermBox.setBackground(roundedBox(Color.parseColor("#FFFBEB"), Color.parseColor("#F59E0B"), dp(10), dp(1)));
        // AppUpdater's inline installer receives this box along with the progress bar, status text
        // and button, and shows it when it needs the install permission.
        authUpdatePermBox.setVisibility(View.GONE);
        LinearLayout.LayoutParams apP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        apP.topMargin = dp(8);
        authUpdatePermBox.setLayoutParams(apP);

        TextView permHint = new TextView(this);
        permHint.setText("Разрешите «Установка неизвестных приложений» для XROF, затем снова нажмите «Обновить».");
        permHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        permHint.setTextColor(Color.parseColor("#92400E"));
        authUpdatePermBox.addView(permHint);

        Button permSettingsBtn = new Button(this);
        permSettingsBtn.setText("⚙️ Открыть настройки разрешений");
        permSettingsBtn.setAllCaps(false);
        permSettingsBtn.setTypeface(null, Typeface.BOLD);
        permSettingsBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        permSettingsBtn.setTextColor(Color.WHITE);
        permSettingsBtn.setBackground(roundedBox(Color.parseColor("#D97706"), Color.TRANSPARENT, dp(8), 0));
        LinearLayout.LayoutParams psP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(36));
        psP.topMargin = dp(6);
        permSettingsBtn.setLayoutParams(psP);
        // Opens the per-app setting for installing unknown apps. If no activity can handle it, the
        // tap does nothing.
        permSettingsBtn.setOnClickListener(v -> {
            try {
                startActivity(new Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {}
        });
        authUpdatePermBox.addView(permSettingsBtn);
        outdatedUpdateBox.addView(authUpdatePermBox);

        authUpdateBtn = new Button(this);
        authUpdateBtn.setText("⚡ Обновить приложение с сервера");
        authUpdateBtn.setAllCaps(false);
        authUpdateBtn.setTypeface(null, Typeface.BOLD);
        authUpdateBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        authUpdateBtn.setTextColor(Color.WHITE);
        authUpdateBtn.setBackground(roundedBox(Color.parseColor("#16A34A"), Color.TRANSPARENT, dp(10), 0));
        LinearLayout.LayoutParams abP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
        abP.topMargin = dp(10);
        authUpdateBtn.setLayoutParams(abP);
        // latestDownloadUrl is read when the button is tapped, so a URL that the update check
        // delivers later is still used.
        authUpdateBtn.setOnClickListener(v ->
                AppUpdater.downloadAndInstallApkInline(this, latestDownloadUrl,
                        authUpdateProgressBar, authUpdateStatusTv, authUpdateBtn, authUpdatePermBox));
        AnimHelper.attachSpringPress(authUpdateBtn);
        outdatedUpdateBox.addView(authUpdateBtn);

        Button openWebBtn = new Button(this);
        openWebBtn.setText("🌐 Скачать на сайте vendor.example");
        openWebBtn.setAllCaps(false);
        openWebBtn.setTypeface(null, Typeface.BOLD);
        openWebBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        openWebBtn.setTextColor(Color.parseColor("#0F172A"));
        openWebBtn.setBackground(roundedBox(Color.WHITE, Color.parseColor("#CBD5E1"), dp(10), dp(1)));
        LinearLayout.LayoutParams owbP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(38));
        owbP.topMargin = dp(6);
        openWebBtn.setLayoutParams(owbP);
        openWebBtn.setOnClickListener(v -> AppUpdater.openUrlInBrowser(this, latestDownloadUrl));
        outdatedUpdateBox.addView(openWebBtn);
        form.addView(outdatedUpdateBox);

        // No text is set here. setMode supplies the label for each mode, and every path in
        // submitAuth that shows progress text later calls setMode, directly or through
        // showTwoFactorDialog, to restore it.
        submitBtn = new Button(this);
        submitBtn.setAllCaps(false);
        submitBtn.setTextColor(Color.WHITE);
        submitBtn.setTypeface(null, Typeface.BOLD);
        submitBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        submitBtn.setBackground(roundedBox(Color.parseColor("#1D68E8"), Color.TRANSPARENT, dp(12), 0));
        LinearLayout.LayoutParams sbP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        sbP.topMargin = dp(14);
        submitBtn.setLayoutParams(sbP);
        submitBtn.setOnClickListener(v -> submitAuth());
        form.addView(submitBtn);

        // Кнопка входа через Telegram
        tgAuthBtn = new Button(this);
        tgAuthBtn.setText("Войти / Регистрация через Telegram");
        tgAuthBtn.setAllCaps(false);
        tgAuthBtn.setTextColor(Color.WHITE);
        tgAuthBtn.setTypeface(null, Typeface.BOLD);
        tgAuthBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tgAuthBtn.setBackground(roundedBox(Color.parseColor("#229ED9"), Color.TRANSPARENT, dp(12), 0));
        // Иконка Telegram слева от текста кнопки
        ExpressiveUi.attachLeftIcon(tgAuthBtn, R.drawable.ic_xrof_telegram, 18, Color.WHITE);
        LinearLayout.LayoutParams tabP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        tabP.topMargin = dp(10);
        tgAuthBtn.setLayoutParams(tabP);
        tgAuthBtn.setOnClickListener(v -> startTelegramAuth());
        form.addView(tgAuthBtn);

        tgWaitBox = new LinearLayout(this);
        tgWaitBox.setOrientation(LinearLayout.VERTICAL);
        tgWaitBox.setPadding(dp(12), dp(10), dp(12), dp(10));
        tgWaitBox.setBackground(roundedBox(Color.parseColor("#EFF6FF"), Color.parseColor("#93C5FD"), dp(10), dp(1)));
        LinearLayout.LayoutParams twP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        twP.topMargin = dp(10);
        tgWaitBox.setLayoutParams(twP);
        // Shown while a Telegram challenge is being polled and hidden again by cancelTelegramAuth.
        tgWaitBox.setVisibility(View.GONE);

        tgWaitStatusTv = new TextView(this);
        tgWaitStatusTv.setText("⏳ Откройте Telegram, нажмите «Старт» у Иксрофика (@sample_helper_bot) и вернитесь сюда…");
        tgWaitStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        tgWaitStatusTv.setTextColor(Color.parseColor("#1E3A8A"));
        tgWaitBox.addView(tgWaitStatusTv);

        tgCancelBtn = new Button(this);
        tgCancelBtn.setText("Отмена");
        tgCancelBtn.setAllCaps(false);
        tgCancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        tgCancelBtn.setTextColor(Color.parseColor("#DC2626"));
        tgCancelBtn.setBackgroundColor(Color.TRANSPARENT);
        tgCancelBtn.setPadding(0, dp(6), 0, 0);
        tgCancelBtn.setOnClickListener(v -> cancelTelegramAuth());
        tgWaitBox.addView(tgCancelBtn);
        form.addView(tgWaitBox);

        TextView footer = new TextView(this);
        footer.setText("Новым аккаунтам доступно 5 бесплатных проверок в день. Коды подтверждения приходят с noreply@vendor.example.");
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        footer.setTextColor(Color.parseColor("#64748B"));
        footer.setPadding(0, dp(12), 0, 0);
        form.addView(footer);

        page.addView(form);
        root.addView(scroll);
        // The snow overlay is added after the scroll view, so it draws on top of the form.
        if (ThemeConfig.isSnowEnabled(this)) {
            root.addView(new SnowOverlayView(this));
        }
        setContentView(root);
        // Анимации появления секций формы + cookie-пружина на всех кнопках
        AnimHelper.animateEntrance(page);
        AnimHelper.attachSpringPress(submitBtn);
        AnimHelper.attachSpringPress(tgAuthBtn);
        AnimHelper.attachSpringPress(tabLogin);
        AnimHelper.attachSpringPress(tabRegister);
        AnimHelper.attachSpringPress(refreshCaptchaBtn);
        AnimHelper.attachSpringPress(sendRegCodeBtn);
        AnimHelper.attachSpringPress(sendResetCodeBtn);
        // setMode runs before anything reads the fields, so visibility, tab colors and the submit
        // label are in place from the first frame.
        setMode(false, false);
        loadCaptcha();

        String incomingError = getIntent() != null ? getIntent().getStringExtra(EXTRA_AUTH_ERROR) : null;
        if (incomingError != null && !incomingError.trim().isEmpty()) {
            errorView.setText(incomingError.trim());
            errorView.setVisibility(View.VISIBLE);
            if (isOutdatedVersionMessage(incomingError)) {
                outdatedUpdateBox.setVisibility(View.VISIBLE);
            }
        }
        // The callback keeps a non-empty download URL and, when an update exists, puts the remote
        // version into the update button label. The status line changes only if the update block
        // is already visible.
        AppUpdater.checkForUpdates(this, true, (hasUpdate, remoteVersion, notes, downloadUrl, checksum) -> {
            if (downloadUrl != null && !downloadUrl.isEmpty()) latestDownloadUrl = downloadUrl;
            if (hasUpdate && remoteVersion != null && !remoteVersion.isEmpty()) {
                authUpdateBtn.setText("⚡ Обновить до v" + remoteVersion + " с сервера");
                if (outdatedUpdateBox.getVisibility() == View.VISIBLE) {
                    authUpdateStatusTv.setText("Доступна актуальная версия v" + remoteVersion + ".");
                }
            }
        });
    }

    /**
     * Lowercases the text with the default locale and looks for three Russian fragments about an
     * outdated app, lagging behind, or updating the app. A null message counts as no match.
     */
    private boolean isOutdatedVersionMessage(String message) {
        if (message == null) return false;
        String lower = message.toLowerCase();
        return lower.contains("устарел") || lower.contains("отставании") || lower.contains("обновите приложение");
    }

    /**
     * Applies a mode and resets visibility to match. Calling (true, true) gives reset mode with
     * isRegisterMode false. Every call hides errorView, so failure handlers must call setMode
     * before they set and show an error, or the message would be hidden.
     */
    private void setMode(boolean registerMode, boolean resetMode) {
        this.isRegisterMode = registerMode && !resetMode;
        this.isResetMode = resetMode;
        errorView.setVisibility(View.GONE);

        // The reset branch returns early and leaves the tab backgrounds untouched, because the tab
        // row is hidden.
        if (resetMode) {
            tabsRow.setVisibility(View.GONE);
            loginInput.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            loginCaptchaBox.setVisibility(View.GONE);
            registerEmailBox.setVisibility(View.GONE);
            resetPasswordBox.setVisibility(View.VISIBLE);
            submitBtn.setText("🔑 Сбросить пароль");
            return;
        }

        tabsRow.setVisibility(View.VISIBLE);
        loginInput.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);
        resetPasswordBox.setVisibility(View.GONE);

        // Активная вкладка — синяя, неактивная — светло-серая
        int primaryActive = Color.parseColor("#1D68E8");
        if (isRegisterMode) {
            tabRegister.setBackground(roundedBox(primaryActive, Color.TRANSPARENT, dp(10), 0));
            tabRegister.setTextColor(Color.WHITE);
            tabLogin.setBackground(roundedBox(Color.parseColor("#F1F5F9"), Color.TRANSPARENT, dp(10), 0));
            tabLogin.setTextColor(Color.parseColor("#334155"));
            loginCaptchaBox.setVisibility(View.GONE);
            registerEmailBox.setVisibility(View.VISIBLE);
            submitBtn.setText("🎁 Создать аккаунт XROF");
        } else {
            tabLogin.setBackground(roundedBox(primaryActive, Color.TRANSPARENT, dp(10), 0));
            tabLogin.setTextColor(Color.WHITE);
            tabRegister.setBackground(roundedBox(Color.parseColor("#F1F5F9"), Color.TRANSPARENT, dp(10), 0));
            tabRegister.setTextColor(Color.parseColor("#334155"));
            loginCaptchaBox.setVisibility(View.VISIBLE);
            registerEmailBox.setVisibility(View.GONE);
            submitBtn.setText("❄️ Войти в XROF");
            // Entering login mode fetches a captcha only when none has loaded, so switching tabs
            // back and forth keeps the current image and its id.
            if (currentCaptchaId.isEmpty()) {
                loadCaptcha();
            }
        }
    }

    private void openLegalDocument(String docType) {
        // Юридические документы открываются на сайте
        String path = "terms".equals(docType) ? "/terms" : "/privacy";
        String url = "https://vendor.example" + path;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception error) {
            Toast.makeText(this,
                    "Откройте в браузере: " + url,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Disables refresh, then on the worker thread requests a captcha, strips any data-URI header,
     * and decodes the base64 into a bitmap. On the main thread it stores the new id, shows the
     * image and clears the answer. On any failure it only re-enables refresh, so the old id and
     * image stay.
     */
    private void loadCaptcha() {
        refreshCaptchaBtn.setEnabled(false);
        pool.execute(() -> {
            try {
                String response = ApiClient.requestWithFallback("/auth/captcha", "GET", null, null);
                JSONObject json = new JSONObject(response);
                String captchaId = json.optString("captcha_id", "");
                String imageBase64 = json.optString("image_base64", "");
                // Drops a data-URI header: "data:image/png;base64,QUJD" becomes "QUJD". A string
                // without a comma is kept whole.
                int commaIdx = imageBase64.indexOf(',');
                if (commaIdx >= 0) imageBase64 = imageBase64.substring(commaIdx + 1);
                byte[] bytes = Base64.decode(imageBase64, Base64.DEFAULT);
                // decodeByteArray returns null for bytes that are not an image. The id still
                // changes in that case, but the previous picture stays on screen.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                runOnUiThread(() -> {
                    currentCaptchaId = captchaId;
                    if (bitmap != null) captchaImageView.setImageBitmap(bitmap);
                    // The answer is cleared whenever the id changes, so an answer typed for an old
                    // image is not sent with the new id.
                    captchaInput.setText("");
                    refreshCaptchaBtn.setEnabled(true);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> refreshCaptchaBtn.setEnabled(true));
            }
        });
    }

    private void sendRegisterCode() {
        String email = emailInput.getText().toString().trim();
        errorView.setVisibility(View.GONE);
        // A loose check only: "a@" passes, and any address with an at sign is sent.
        if (email.isEmpty() || !email.contains("@")) {
            errorView.setText("Введите корректный email");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        sendRegCodeBtn.setEnabled(false);
        sendRegCodeBtn.setText("⏳ Отправка…");
        pool.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("purpose", "register");
                ApiClient.requestWithFallback("/auth/email/send-code", "POST", body.toString(), null);
                runOnUiThread(() -> {
                    regCodeHintView.setText("✅ Код отправлен с noreply@vendor.example на " + email);
                    regCodeHintView.setVisibility(View.VISIBLE);
                    // On success the button stays disabled; the ticker re-enables it when the
                    // count reaches zero.
                    regCooldownSeconds = 60;
                    // Removing the ticker before posting it keeps a single chain. Two chains would
                    // both decrement the shared counter, and the wait would be halved.
                    uiHandler.removeCallbacks(regCooldownTicker);
                    uiHandler.post(regCooldownTicker);
                });
            } catch (Exception error) {
                // On failure the button is re-enabled at once with its label restored, and the
                // exception message is shown.
                runOnUiThread(() -> {
                    sendRegCodeBtn.setEnabled(true);
                    sendRegCodeBtn.setText("📧 Отправить код на почту");
                    errorView.setText(error.getMessage());
                    errorView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    private void sendResetPasswordCode() {
        String email = resetEmailInput.getText().toString().trim();
        errorView.setVisibility(View.GONE);
        if (email.isEmpty()) {
            errorView.setText("Введите привязанную почту или логин");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        sendResetCodeBtn.setEnabled(false);
        sendResetCodeBtn.setText("⏳ Отправка…");
        pool.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                String response = ApiClient.requestWithFallback("/auth/password/forgot", "POST", body.toString(), null);
                JSONObject resp = new JSONObject(response);
                // The reply's email field, when present, replaces the typed text in the hint. If a
                // login was typed, the hint can then show the linked address.
                String resolvedEmail = resp.optString("email", email);
                runOnUiThread(() -> {
                    resetCodeHintView.setText("✅ Код отправлен с noreply@vendor.example на " + resolvedEmail);
                    resetCodeHintView.setVisibility(View.VISIBLE);
                    // The same 60-second cooldown as registration, kept on its own counter.
                    resetCooldownSeconds = 60;
                    uiHandler.removeCallbacks(resetCooldownTicker);
                    uiHandler.post(resetCooldownTicker);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    sendResetCodeBtn.setEnabled(true);
                    sendResetCodeBtn.setText("📧 Отправить код восстановления");
                    errorView.setText(error.getMessage());
                    errorView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Handles the submit button by mode: reset, then register, otherwise login. Each branch checks
     * its fields locally, disables the button, runs one request on the worker thread, and on
     * failure re-enables the button and calls setMode before showing the message.
     */
    private void submitAuth() {
        errorView.setVisibility(View.GONE);

        if (isResetMode) {
            String resetEmail = resetEmailInput.getText().toString().trim();
            String resetCode = resetCodeInput.getText().toString().trim();
            // The passwords are not trimmed. The only local check is that no field is empty; no
            // length or match check happens here, and both passwords are sent.
            String newPassword = resetNewPassInput.getText().toString();
            String confirmPassword = resetConfirmPassInput.getText().toString();
            if (resetEmail.isEmpty() || resetCode.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
                errorView.setText("Заполните почту, код из письма и новый пароль");
                errorView.setVisibility(View.VISIBLE);
                return;
            }
            submitBtn.setEnabled(false);
            submitBtn.setText("⏳ Сброс пароля…");
            pool.execute(() -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", resetEmail);
                    body.put("code", resetCode);
                    body.put("new_password", newPassword);
                    body.put("confirm_password", confirmPassword);
                    String response = ApiClient.requestWithFallback("/auth/password/reset", "POST", body.toString(), null);
                    JSONObject resp = new JSONObject(response);
                    String accountUsername = resp.optString("username", "");
                    // On success the code and both password fields are cleared, the screen
                    // switches to login, and the login field is filled with the returned username
                    // when there is one.
                    runOnUiThread(() -> {
                        submitBtn.setEnabled(true);
                        resetCodeInput.setText("");
                        resetNewPassInput.setText("");
                        resetConfirmPassInput.setText("");
                        setMode(false, false);
                        if (!accountUsername.isEmpty()) loginInput.setText(accountUsername);
                        Toast.makeText(this, "✅ Пароль обновлён! Войдите с новым паролем.", Toast.LENGTH_LONG).show();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        submitBtn.setEnabled(true);
                        // Staying in reset mode keeps the typed email, code and passwords, so they
                        // can be corrected and sent again.
                        setMode(false, true);
                        errorView.setText(error.getMessage());
                        errorView.setVisibility(View.VISIBLE);
                    });
                }
            });
            return;
        }

        String login = loginInput.getText().toString().trim();
        String password = passwordInput.getText().toString();

        // Registration sends the login and password from the fields above the email block. Only
        // the email, the code and the consent box are checked locally.
        if (isRegisterMode) {
            String email = emailInput.getText().toString().trim();
            String emailCode = emailCodeInput.getText().toString().trim();
            if (email.isEmpty() || emailCode.isEmpty()) {
                errorView.setText("Укажите почту и 6-значный код из письма");
                errorView.setVisibility(View.VISIBLE);
                return;
            }
            if (!legalCheckBox.isChecked()) {
                errorView.setText("Подтвердите согласие с Политикой конфиденциальности и Пользовательским соглашением");
                errorView.setVisibility(View.VISIBLE);
                return;
            }
            submitBtn.setEnabled(false);
            submitBtn.setText("⏳ Регистрация…");
            // Регистрация: отправляем accepted_legal в API
            pool.execute(() -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("username", login);
                    body.put("password", password);
                    body.put("email", email);
                    body.put("email_code", emailCode);
                    body.put("accepted_legal", true);
                    String response = ApiClient.requestWithFallback("/auth/register", "POST", body.toString(), null);
                    JSONObject session = new JSONObject(response);
                    // getString and getJSONObject throw when token or user is missing, which lands
                    // in the error branch before any session is saved.
                    ApiClient.saveSession(this, session.getString("token"), session.getJSONObject("user"));
                    runOnUiThread(() -> {
                        // The onboarding flag is set only on this registration path, before
                        // MainActivity starts. finish removes this screen from the back stack.
                        OnboardingHelper.markNeedsOnboarding(this);
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        submitBtn.setEnabled(true);
                        setMode(true, false);
                        errorView.setText(error.getMessage());
                        errorView.setVisibility(View.VISIBLE);
                    });
                }
            });
            return;
        }

        String captchaText = captchaInput.getText().toString().trim();
        // Login needs both a loaded captcha id and a typed answer. An empty id means no image has
        // loaded yet, and the same prompt is shown.
        if (currentCaptchaId.isEmpty() || captchaText.isEmpty()) {
            errorView.setText("Введите код с картинки (капчу)");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        submitBtn.setEnabled(false);
        submitBtn.setText("⏳ Вход…");
        pool.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", login);
                body.put("password", password);
                // currentCaptchaId is read when the task runs on the worker thread, not when the
                // button is tapped.
                body.put("captcha_id", currentCaptchaId);
                body.put("captcha_answer", captchaText);

                String response = ApiClient.requestWithFallback("/auth/login", "POST", body.toString(), null);
                JSONObject resp = new JSONObject(response);

                // 2FA challenge
                if (resp.optBoolean("requires_2fa", false)) {
                    String challengeToken = resp.optString("challenge_token", "");
                    // A missing method defaults to "email", so only an explicit "totp" in any
                    // letter case gets the authenticator layout.
                    String twoFaMethod = resp.optString("two_factor_method", "email");
                    String maskedEmail = resp.optString("masked_email", "почту");
                    runOnUiThread(() -> showTwoFactorDialog(challengeToken, twoFaMethod, maskedEmail));
                    return;
                }

                ApiClient.saveSession(this, resp.getString("token"), resp.getJSONObject("user"));
                runOnUiThread(() -> {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                });
            } catch (Exception error) {
                // HTTP 426 — версия клиента устарела: показываем блок обновления
                if (error instanceof ApiClient.HttpStatusException
                        && ((ApiClient.HttpStatusException) error).statusCode == 426) {
                    runOnUiThread(() -> {
                        submitBtn.setEnabled(true);
                        setMode(false, false);
                        errorView.setText(error.getMessage());
                        errorView.setVisibility(View.VISIBLE);
                        outdatedUpdateBox.setVisibility(View.VISIBLE);
                        AppUpdater.checkForUpdates(this, false, null);
                        loadCaptcha();
                    });
                    return;
                }
                // Other errors open the update block only when the message text reads as outdated.
                // Both error branches load a new captcha, which also clears the typed answer.
                runOnUiThread(() -> {
                    submitBtn.setEnabled(true);
                    setMode(false, false);
                    errorView.setText(error.getMessage());
                    errorView.setVisibility(View.VISIBLE);
                    if (isOutdatedVersionMessage(error.getMessage())) {
                        outdatedUpdateBox.setVisibility(View.VISIBLE);
                    }
                    loadCaptcha();
                });
            }
        });
    }

    /**
     * Builds and shows the second-factor card. It cannot be closed by back or an outside tap. Its
     * cancel text closes it and loads a new captcha, so the next login attempt starts with a fresh
     * image.
     */
    private void showTwoFactorDialog(String challengeToken, String method, String maskedEmail) {
        // Возвращаем кнопку входа в обычное состояние перед показом диалога
        submitBtn.setEnabled(true);
        setMode(false, false);
        // equalsIgnoreCase means "TOTP" also counts. Any other value gets the email layout with a
        // resend button.
        boolean isTOTP = "totp".equalsIgnoreCase(method);
        ThemeConfig theme = ThemeConfig.current(this);

        // Центрированная карточка без заголовка окна, закрыть можно только кнопкой «Отмена»
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(22), dp(22), dp(18));
        content.setBackground(ExpressiveUi.cardDrawable(this, theme,
                theme.surfaceContainerHigh,
                theme.outlineVariant));

        // Верхняя строка: pill-способ + кнопка отмены попытки входа
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView methodPill = new TextView(this);
        methodPill.setText(isTOTP ? "Google Authenticator" : "2FA по почте");
        methodPill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        methodPill.setTypeface(null, Typeface.BOLD);
        methodPill.setTextColor(theme.onPrimaryContainer);
        methodPill.setPadding(dp(10), dp(4), dp(10), dp(4));
        methodPill.setBackground(ExpressiveUi.pillDrawable(theme.primaryContainer,
                Color.TRANSPARENT, 0));
        topRow.addView(methodPill);

        View stretch = new View(this);
        stretch.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        topRow.addView(stretch);

        TextView cancelTv = new TextView(this);
        cancelTv.setText("Отмена");
        cancelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        cancelTv.setTypeface(null, Typeface.BOLD);
        cancelTv.setTextColor(theme.textSecondary);
        cancelTv.setPadding(dp(8), dp(4), dp(4), dp(4));
        cancelTv.setOnClickListener(v -> {
            dialog.dismiss();
            loadCaptcha();
        });
        topRow.addView(cancelTv);
        content.addView(topRow);

        // Аватар с обозначением способа подтверждения
        ExpressiveUi.CookieAvatarView avatar = new ExpressiveUi.CookieAvatarView(this,
                theme.primary, theme.onPrimary, isTOTP ? "2FA" : "✉️");
        LinearLayout.LayoutParams avP = new LinearLayout.LayoutParams(dp(60), dp(60));
        avP.gravity = Gravity.CENTER_HORIZONTAL;
        avP.topMargin = dp(14);
        avP.bottomMargin = dp(12);
        avatar.setLayoutParams(avP);
        content.addView(avatar);

        TextView title = new TextView(this);
        title.setText(isTOTP ? "Подтверждение входа" : "Двухфакторная защита");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.5f);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(theme.textPrimary);
        content.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText(isTOTP
                ? "Введите 6-значный код из Google Authenticator"
                : "Введите 6-значный код, отправленный на " + maskedEmail);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setTextColor(theme.textSecondary);
        LinearLayout.LayoutParams subP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subP.topMargin = dp(6);
        subP.bottomMargin = dp(14);
        subtitle.setLayoutParams(subP);
        content.addView(subtitle);

        // Крупное поле с моноширинным шрифтом для 6-значного кода
        EditText codeInput = new EditText(this);
        codeInput.setHint(isTOTP ? "000000" : "Код из письма");
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setSingleLine(true);
        codeInput.setGravity(Gravity.CENTER);
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        codeInput.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeInput.setTextColor(theme.textPrimary);
        codeInput.setHintTextColor(theme.textSecondary);
        codeInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        codeInput.setBackground(ExpressiveUi.roundedBox(theme.inputBg, theme.outlineVariant, dp(14), dp(1)));
        content.addView(codeInput);

        TextView dialogError = new TextView(this);
        dialogError.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        dialogError.setTextColor(Color.parseColor("#EF4444"));
        dialogError.setGravity(Gravity.CENTER);
        dialogError.setPadding(0, dp(8), 0, 0);
        dialogError.setVisibility(View.GONE);
        content.addView(dialogError);

        Button confirmBtn = new Button(this);
        confirmBtn.setText("Подтвердить вход");
        confirmBtn.setAllCaps(false);
        confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        confirmBtn.setTypeface(null, Typeface.BOLD);
        confirmBtn.setTextColor(theme.onPrimary);
        confirmBtn.setBackground(ExpressiveUi.pillDrawable(theme.primary, Color.TRANSPARENT, 0));
        LinearLayout.LayoutParams cfP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        cfP.topMargin = dp(14);
        confirmBtn.setLayoutParams(cfP);
        AnimHelper.attachSpringPress(confirmBtn);
        content.addView(confirmBtn);

        // Stays null in TOTP mode, and the resend handler below is attached only when the button
        // exists.
        Button resendBtn = null;
        if (!isTOTP) {
            resendBtn = new Button(this);
            resendBtn.setText("Отправить код повторно");
            resendBtn.setAllCaps(false);
            resendBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            resendBtn.setTypeface(null, Typeface.BOLD);
            resendBtn.setTextColor(theme.textPrimary);
            resendBtn.setBackground(ExpressiveUi.pillDrawable(theme.surfaceContainer, theme.outlineVariant, dp(1)));
            LinearLayout.LayoutParams rsP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
            rsP.topMargin = dp(8);
            resendBtn.setLayoutParams(rsP);
            AnimHelper.attachSpringPress(resendBtn);
            content.addView(resendBtn);
        }

        confirmBtn.setOnClickListener(v -> {
            dialogError.setVisibility(View.GONE);
            String code = codeInput.getText().toString().trim();
            // Only a minimum length is checked: "12345" is rejected, while a seven-digit entry is
            // sent to the server.
            if (code.length() < 6) {
                dialogError.setText(isTOTP ? "Введите 6-значный код из приложения" : "Введите 6-значный код из письма");
                dialogError.setVisibility(View.VISIBLE);
                return;
            }
            confirmBtn.setEnabled(false);
            confirmBtn.setText("Проверка…");
            // On success the dialog is dismissed before the screen switches. On failure it stays
            // open with the button restored, so the code can be typed again.
            pool.execute(() -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("challenge_token", challengeToken);
                    body.put("code", code);
                    String response = ApiClient.requestWithFallback("/auth/2fa/verify", "POST", body.toString(), null);
                    JSONObject resp = new JSONObject(response);
                    ApiClient.saveSession(this, resp.getString("token"), resp.getJSONObject("user"));
                    runOnUiThread(() -> {
                        dialog.dismiss();
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        confirmBtn.setEnabled(true);
                        confirmBtn.setText("Подтвердить вход");
                        dialogError.setText(error.getMessage());
                        dialogError.setVisibility(View.VISIBLE);
                    });
                }
            });
        });

        if (resendBtn != null) {
            // The lambda needs an effectively final copy, because resendBtn is assigned twice.
            Button finalResend = resendBtn;
            resendBtn.setOnClickListener(v -> {
                finalResend.setEnabled(false);
                dialogError.setVisibility(View.GONE);
                pool.execute(() -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("challenge_token", challengeToken);
                        ApiClient.requestWithFallback("/auth/2fa/resend", "POST", body.toString(), null);
                        runOnUiThread(() -> Toast.makeText(this,
                                "Новый код отправлен на " + maskedEmail, Toast.LENGTH_SHORT).show());
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            dialogError.setText(error.getMessage());
                            dialogError.setVisibility(View.VISIBLE);
                        });
                    } finally {
                        // Runs after both success and failure, so resend is always re-enabled once
                        // the request ends.
                        runOnUiThread(() -> finalResend.setEnabled(true));
                    }
                });
            });
        }

        dialog.setContentView(content);
        if (dialog.getWindow() != null) {
            // A transparent window background lets only the card's rounded drawable show.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Ширина диалога — 90% ширины экрана
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9f), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Starts the Telegram login. It asks the server for a challenge, opens the bot link, and then
     * starts polling. The challenge fields and the polling flag are set only on the UI thread,
     * after all three response fields were read. A missing field throws and ends in the error
     * branch. A poll chain that is already running is not started twice.
     */
    private void startTelegramAuth() {
        errorView.setVisibility(View.GONE);
        tgAuthBtn.setEnabled(false);
        tgAuthBtn.setText("⏳ Подготовка Telegram…");
        pool.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("mode", "auth");
                // The device label falls back to a fixed name when Build.MODEL is null.
                body.put("device_label", Build.MODEL != null
                        ? Build.MODEL
                        : "Android XROF");
                String response = ApiClient.requestWithFallback("/auth/telegram/challenge", "POST", body.toString(), null);
                JSONObject resp = new JSONObject(response);
                String challengeId = resp.getString("challenge_id");
                String pollToken = resp.getString("poll_token");
                String botUrl = resp.getString("bot_url");
                runOnUiThread(() -> {
                    // A chain that is already polling takes the new challenge on its next round.
                    boolean chainRunning = tgPollingActive;
                    tgChallengeId = challengeId;
                    tgPollToken = pollToken;
                    tgPollingActive = true;
                    tgAuthBtn.setEnabled(true);
                    tgAuthBtn.setText("✈️ Открыть Telegram ещё раз");
                    tgWaitBox.setVisibility(View.VISIBLE);
                    tgWaitStatusTv.setText("⏳ Нажмите «Старт» у Иксрофика (@sample_helper_bot) и вернитесь в приложение…");
                    // If the bot link cannot be opened, a toast shows it instead, and polling
                    // still starts.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(botUrl)));
                    } catch (Exception e) {
                        Toast.makeText(this, "Откройте ссылку в Telegram: " + botUrl, Toast.LENGTH_LONG).show();
                    }
                    if (!chainRunning) scheduleTgPoll();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    tgAuthBtn.setEnabled(true);
                    tgAuthBtn.setText("✈️ Войти / Регистрация через Telegram");
                    errorView.setText(error.getMessage() != null
                            ? error.getMessage() : "Ошибка запуска Telegram-авторизации");
                    errorView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Clears the flag and both ids, so scheduleTgPoll and any round already posted return before
     * sending a request. It also hides the wait box and restores the Telegram button.
     */
    private void cancelTelegramAuth() {
        tgPollingActive = false;
        tgChallengeId = "";
        tgPollToken = "";
        tgWaitBox.setVisibility(View.GONE);
        tgAuthBtn.setEnabled(true);
        tgAuthBtn.setText("✈️ Войти / Регистрация через Telegram");
    }

    /**
     * Schedules one polling round 1600 ms ahead. A round posts the next one only for a non-final
     * status or an error, so the chain ends on approval, a final status, cancel, or destroy.
     */
    private void scheduleTgPoll() {
        if (!tgPollingActive || tgChallengeId.isEmpty() || tgPollToken.isEmpty()) return;
        uiHandler.postDelayed(() -> {
            if (!tgPollingActive) return;
            // The ids are read when the round runs, so a challenge that startTelegramAuth replaced
            // is used from the next round on.
            final String cid = tgChallengeId;
            final String tok = tgPollToken;
            pool.execute(() -> {
                try {
                    String response = ApiClient.requestWithFallback(
                            "/auth/telegram/status/" + Uri.encode(cid) + "?poll_token=" + Uri.encode(tok),
                            "GET", null, null);
                    JSONObject resp = new JSONObject(response);
                    // A missing status counts as pending, and polling continues.
                    String status = resp.optString("status", "pending");
                    // An "approved" reply without token or user matches neither branch and goes to
                    // the else, so polling continues.
                    if ("approved".equals(status) && resp.has("token") && resp.has("user")) {
                        ApiClient.saveSession(this, resp.getString("token"), resp.getJSONObject("user"));
                        runOnUiThread(() -> {
                            tgPollingActive = false;
                            Toast.makeText(this, "✅ Вход через Telegram выполнен!", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        });
                    } else if ("rejected".equals(status) || "expired".equals(status) || "consumed".equals(status)) {
                        // The server's error text is shown when present; otherwise a default
                        // message is used.
                        String err = resp.optString("error", "Время ожидания истекло. Попробуйте ещё раз.");
                        runOnUiThread(() -> {
                            cancelTelegramAuth();
                            errorView.setText(err);
                            errorView.setVisibility(View.VISIBLE);
                        });
                    } else {
                        // The reschedule goes back to the main thread, where scheduleTgPoll reads
                        // the challenge fields and posts to uiHandler.
                        runOnUiThread(this::scheduleTgPoll);
                    }
                } catch (Exception ignored) {
                    runOnUiThread(this::scheduleTgPoll);
                }
            });
        }, 1600);
    }

    @Override
    protected void onDestroy() {
        // Clears the flag, then drops every pending handler post: both cooldown tickers and any
        // scheduled poll round. shutdownNow interrupts the running task and discards queued ones,
        // so queued requests do not run after the screen is gone.
        tgPollingActive = false;
        uiHandler.removeCallbacksAndMessages(null);
        pool.shutdownNow();
        super.onDestroy();
    }

    /**
     * Shared style for the form's text fields. Callers set layout params themselves.
     */
    private EditText makeInput(String hint, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        input.setTextColor(Color.parseColor("#0F172A"));
        input.setHintTextColor(Color.parseColor("#94A3B8"));
        input.setPadding(dp(12), dp(11), dp(12), dp(11));
        input.setBackground(roundedBox(Color.parseColor("#F8FAFC"), Color.parseColor("#CBD5E1"), dp(10), dp(1)));
        return input;
    }

    /**
     * A border is drawn only when its width is above zero. Calls that pass 0 get a plain fill, and
     * their stroke color is not used.
     */
    private GradientDrawable roundedBox(int fill, int stroke, int radiusPx, int strokePx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radiusPx);
        if (strokePx > 0) {
            drawable.setStroke(strokePx, stroke);
        }
        return drawable;
    }

    /**
     * Converts dp to pixels and rounds. At density 2.75, dp(22) is 60.5, which rounds to 61 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
