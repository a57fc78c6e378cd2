/*
 * Runs AuthActivity end to end against TestStub's HTTP server. The tests cover captcha loading and
 * refresh, password login with server errors, and second-step checks by mail code and by one-time
 * code. They also cover sign-up with a mail code and consent, password reset, bot-link sign-in
 * with polling, the outdated-app update box, legal links and password masking. The tests act on
 * the real view tree by matching text or hints, and they call TestStub.settle after each click so
 * request results reach the screen. Server-side facts such as captcha answers, mailbox contents
 * and one-time codes are read from /stub endpoints.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Sign-in screen jobs 4–11 against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Counter appended by fresh, so names made within the same nanoTime window still differ.
     */
    private static int seq;

    @Before
    public void stub() { TestStub.base(); }

    @Test
    public void captchaShownAndRefreshed() {
        AuthActivity a = open(null);
        View r = root(a);
        TextView refresh = view(r, "↻");
        // The captcha image is the first child of the row that holds the refresh control.
        ImageView img = (ImageView) ((ViewGroup) refresh.getParent()).getChildAt(0);
        Bitmap first = ((BitmapDrawable) img.getDrawable()).getBitmap();
        String id = captchaId(a);
        // The first captcha must already be in place after open: a non-empty bitmap, a non-empty
        // id and an enabled refresh control.
        assertTrue(first.getWidth() > 0 && !id.isEmpty() && refresh.isEnabled());
        view(r, "Код с картинки (капча)").setText("12345");
        click(r, "↻");
        // Refresh must change the id, swap in a new bitmap object and clear the typed code.
        assertNotEquals(id, captchaId(a));
        assertNotSame(first, ((BitmapDrawable) img.getDrawable()).getBitmap());
        assertEquals("", view(r, "Код с картинки (капча)").getText().toString());
    }

    @Test
    public void loginShowsServerErrorWithNewCaptchaThenSignsIn() throws Exception {
        AuthActivity a = open(null);
        View r = root(a);
        String id = captchaId(a);
        click(r, "Войти в XROF");
        // Submitting with empty fields is refused with the captcha message, and the captcha id
        // does not change.
        assertNotNull(view(r, "Введите код с картинки (капчу)"));
        assertEquals(id, captchaId(a));
        logIn(a, "root", "wrongpass");
        assertNotNull(view(r, "Неверный логин или пароль"));
        // A wrong password gives the server's message and a new captcha id, and the button is
        // enabled again for another try.
        assertNotEquals(id, captchaId(a));
        assertTrue(view(r, "Войти в XROF").isEnabled());
        logIn(a, "root", "rootpass1");
        assertHome(a, "root");
    }

    @Test
    public void twoFactorByEmailWithResendAndCancelThenTotp() throws Exception {
        String name = fresh("mfa"), email = name + "@mail.test";
        TestStub.signUp(name, "secret12");
        AuthActivity a = open(null);
        logIn(a, name, "secret12");
        Dialog d = ShadowDialog.getLatestDialog();
        View r = d.getWindow().getDecorView();
        assertNotNull(view(r, "2FA по почте"));
        String id = captchaId(a);
        // Cancel closes the dialog and a new captcha is fetched, so the next logIn reads the
        // answer for the new id.
        click(r, "Отмена");
        assertFalse(d.isShowing());
        assertNotEquals(id, captchaId(a));

        logIn(a, name, "secret12");
        r = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        int mails = mails(email);
        click(r, "Отправить код повторно");
        // The toast masks the address to its first letter, three stars and the domain; for the
        // name mfa1234561 it reads m***@mail.test.
        assertEquals("Новый код отправлен на " + name.charAt(0) + "***@mail.test", ShadowToast.getTextOfLatestToast());
        assertEquals(mails + 1, mails(email));
        view(r, "Код из письма").setText(TestStub.mailCode(email));
        click(r, "Подтвердить вход");
        assertHome(a, name);

        String totpName = fresh("otp");
        String token = TestStub.signUp(totpName, "secret12").getString("token");
        // Setup returns a secret, and enable is called with a current code for that secret from
        // /stub/totp, which turns on one-time codes for this account.
        String secret = TestStub.call("POST", "/auth/totp/setup", "{}", token).getString("secret");
        TestStub.call("POST", "/auth/totp/enable", new JSONObject().put("code", totp(secret)).toString(), token);
        AuthActivity b = open(null);
        logIn(b, totpName, "secret12");
        r = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(view(r, "Google Authenticator"));
        // This dialog has no resend control, and its code field is found by the 000000 hint.
        assertNull(view(r, "Отправить код повторно"));
        view(r, "000000").setText(totp(secret));
        click(r, "Подтвердить вход");
        assertHome(b, totpName);
    }

    @Test
    public void signUpWithEmailCodeAndConsentThenOnboarding() throws Exception {
        String name = fresh("new"), email = name + "@mail.test";
        AuthActivity a = open(null);
        View r = root(a);
        view(r, "Регистрация").performClick();
        view(r, "Логин (например: alex)").setText(name);
        view(r, "Пароль (от 6 символов)").setText("secret12");
        view(r, "Электронная почта (email)").setText(email);
        TextView send = view(r, "Отправить код на почту");
        click(r, "Отправить код на почту");
        assertNotNull(view(r, "✅ Код отправлен с noreply@vendor.example на " + email));
        // The send button stays disabled after sending; idling the looper for 60 seconds must
        // enable it again.
        assertFalse(send.isEnabled());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        view(r, "Код из письма (6 цифр)").setText(TestStub.mailCode(email));
        click(r, "Создать аккаунт XROF");
        assertNotNull(view(r, "Подтвердите согласие с Политикой конфиденциальности и Пользовательским соглашением"));
        // Without the consent box checked, creation is refused: no activity starts and no token is
        // stored.
        assertNull(started(a));
        assertEquals("", ApiClient.getToken(ctx));
        view(r, "Я соглашаюсь с Политикой конфиденциальности и Пользовательским соглашением").performClick();
        click(r, "Создать аккаунт XROF");
        assertHome(a, name);
        // A new account sets the onboarding flag, which consumeNeedsOnboarding reports as true.
        assertTrue(OnboardingHelper.consumeNeedsOnboarding(ctx));
    }

    @Test
    public void passwordResetThenLoginModeWithUsername() throws Exception {
        String name = fresh("rst"), email = name + "@mail.test";
        TestStub.signUp(name, "secret12");
        AuthActivity a = open(null);
        View r = root(a);
        view(r, "Забыли пароль? Восстановить через почту").performClick();
        // The reset is requested by login name, and the code goes to the address linked to it.
        view(r, "Привязанная почта или логин").setText(name);
        click(r, "Отправить код восстановления");
        assertNotNull(view(r, "✅ Код отправлен с noreply@vendor.example на " + email));
        // Appending a digit makes the code wrong, and the server's rejection message is checked
        // below.
        view(r, "Код из письма (6 цифр)").setText(TestStub.mailCode(email) + "9");
        view(r, "Новый пароль (от 6 символов)").setText("newpass1");
        view(r, "Повторить новый пароль").setText("newpass1");
        click(r, "Сбросить пароль");
        assertNotNull(view(r, "Неверный или устаревший код из письма"));
        view(r, "Код из письма (6 цифр)").setText(TestStub.mailCode(email));
        click(r, "Сбросить пароль");
        assertEquals("✅ Пароль обновлён! Войдите с новым паролем.", ShadowToast.getTextOfLatestToast());
        // A successful reset returns to login mode: the reset field is gone and the login field
        // holds the name.
        assertNull(view(r, "Привязанная почта или логин"));
        assertEquals(name, view(r, "Логин (например: alex)").getText().toString());
        logIn(a, name, "newpass1");
        // Logging in with the new password reaches the mail code dialog, which shows the new
        // password was accepted.
        assertNotNull(view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2FA по почте"));
    }

    @Test
    public void telegramApprovedCancelledAndRejected() throws Exception {
        AuthActivity a = open(null);
        startTelegram(a);
        // The second tap reopens the bot link; the start parameter taken from that intent is the
        // one approved below.
        click(root(a), "Открыть Telegram ещё раз");
        String user = decide(Uri.parse(started(a).getDataString()).getQueryParameter("start"), true).getString("username");
        poll();
        assertNull("a second tap adds no second poll chain", view(root(a), "Этот запрос уже использован. Попробуйте ещё раз."));
        assertEquals("✅ Вход через Telegram выполнен!", ShadowToast.getTextOfLatestToast());
        assertHome(a, user);

        AuthActivity b = open(null);
        View r = root(b);
        String id = startTelegram(b);
        // The request is cancelled first and approved afterwards, so after a poll period there
        // must be no sign-in and no started activity.
        view(r, "Отмена").performClick();
        decide(id, true);
        poll();
        assertNull(started(b));
        // A rejected request shows the rejection message and removes the wait box with its cancel
        // control.
        decide(startTelegram(b), false);
        poll();
        assertNotNull(view(r, "Вход отклонён в Telegram"));
        assertNull(view(r, "Отмена"));
        assertNull(started(b));
    }

    @Test
    public void outdatedAppErrorShowsUpdateBoxAndDownload() throws Exception {
        // Calls the server directly with an old version header to get the exact 426 detail text
        // that the screen would receive.
        HttpURLConnection c = (HttpURLConnection) new URL(TestStub.base() + "/auth/me").openConnection();
        c.setRequestProperty("X-App-Version", "2.0.5 (0)");
        assertEquals(426, c.getResponseCode());
        String text = new JSONObject(new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)).getString("detail");
        // The text is passed with spaces around it, and view matches by suffix, so the check below
        // needs the shown text to end with the message itself.
        AuthActivity a = open(" " + text + " ");
        View r = root(a);
        assertNotNull(view(r, text));
        view(r, "Скачать на сайте vendor.example").performClick();
        Intent web = started(a);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(TestStub.base() + "/app/apk", web.getDataString());
        TextView update = view(r, "Обновить приложение с сервера");
        // The status line is the first child of the update button's parent.
        TextView status = (TextView) ((ViewGroup) update.getParent()).getChildAt(0);
        click(r, "Обновить приложение с сервера");
        // Under Robolectric the download fails; the status shows the failure and the button is
        // enabled again.
        assertTrue(status.getText().toString().startsWith("❌ Не удалось скачать"));
        assertTrue(update.isEnabled());

        // Any other error text gives no update box.
        View other = root(open("Требуется вход в аккаунт"));
        assertNotNull(view(other, "Требуется вход в аккаунт"));
        assertNull(view(other, "Обновить приложение с сервера"));
    }

    @Test
    public void legalLinksOpenTheSite() {
        AuthActivity a = open(null);
        View r = root(a);
        view(r, "Регистрация").performClick();
        view(r, "Политика").performClick();
        assertEquals("https://vendor.example/privacy", started(a).getDataString());
        view(r, "Соглашение").performClick();
        Intent terms = started(a);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://vendor.example/terms", terms.getDataString());
    }

    @Test
    public void passwordFieldsShowDots() {
        AuthActivity a = open(null);
        // Reads the private input fields by name through reflection, so these names must match
        // AuthActivity's fields.
        for (String f : new String[]{"passwordInput", "resetNewPassInput", "resetConfirmPassInput"})
            assertTrue(f, ((TextView) ReflectionHelpers.getField(a, f)).getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(((TextView) ReflectionHelpers.getField(a, "loginInput")).getTransformationMethod() instanceof SingleLineTransformationMethod);
    }

    /**
     * Passes the optional error through EXTRA_AUTH_ERROR and settles before returning, so the
     * first captcha is shown before the test acts.
     */
    private AuthActivity open(String error) {
        Intent i = new Intent(ctx, AuthActivity.class);
        if (error != null) i.putExtra(AuthActivity.EXTRA_AUTH_ERROR, error);
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class, i).setup().get();
        TestStub.settle();
        return a;
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The shown text view whose text ends with s or whose hint is s. */
    @SuppressWarnings("unchecked")
    private static <T extends TextView> T view(View v, String s) {
        // Because of isShown, a hidden subtree gives null, so assertNull(view(...)) means the
        // control is not on screen. Suffix matching also lets labels with leading symbols match.
        if (!v.isShown()) return null;
        if (v instanceof TextView && (((TextView) v).getText().toString().endsWith(s)
                || s.equals(String.valueOf(((TextView) v).getHint())))) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = view(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * If no shown view matches, performClick on null throws, and the test fails at the missing
     * control.
     */
    private static void click(View r, String s) {
        view(r, s).performClick();
        TestStub.settle();
    }

    private static String captchaId(AuthActivity a) { return ReflectionHelpers.getField(a, "currentCaptchaId"); }

    private static void logIn(AuthActivity a, String user, String password) throws Exception {
        View r = root(a);
        view(r, "Логин (например: alex)").setText(user);
        view(r, "Пароль (от 6 символов)").setText(password);
        // The answer is looked up for the current captcha id, so logIn must run after any captcha
        // refresh.
        view(r, "Код с картинки (капча)").setText(TestStub.call("GET", "/stub/captcha?id=" + captchaId(a), null, null).getString("answer"));
        click(r, "Войти в XROF");
    }

    /**
     * Each call takes the next queued start, so a second call returns null unless another activity
     * was started.
     */
    private static Intent started(Activity a) { return Shadows.shadowOf(a).getNextStartedActivity(); }

    /**
     * A sign-in counts as done when MainActivity is started, this screen is finishing, and
     * ApiClient holds the username and a non-empty token.
     */
    private void assertHome(Activity a, String user) {
        assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals(user, ApiClient.getUsername(ctx));
        assertFalse(ApiClient.getToken(ctx).isEmpty());
    }

    /**
     * Example: prefix mfa, a nanoTime ending in 123456 and seq 1 give mfa1234561.
     */
    private static String fresh(String prefix) { return prefix + System.nanoTime() % 1000000 + (++seq); }

    private static int mails(String email) throws Exception {
        return TestStub.call("GET", "/stub/mailbox?email=" + email, null, null).getJSONArray("messages").length();
    }

    private static String totp(String secret) throws Exception {
        return TestStub.call("GET", "/stub/totp?secret=" + secret, null, null).getString("code");
    }

    /** Starts the Telegram sign-in; the bot link is opened and the wait box shown. Returns the challenge id. */
    private static String startTelegram(AuthActivity a) {
        click(root(a), "Войти / Регистрация через Telegram");
        Intent bot = started(a);
        assertEquals(Intent.ACTION_VIEW, bot.getAction());
        assertNotNull(view(root(a), "Отмена"));
        return Uri.parse(bot.getDataString()).getQueryParameter("start");
    }

    /**
     * Decides a challenge on the stub with a unique numeric id and a fresh name. The reply's
     * username field is what assertHome later expects.
     */
    private static JSONObject decide(String challenge, boolean approve) throws Exception {
        return TestStub.call("POST", "/stub/telegram/decide", new JSONObject().put("challenge_id", challenge)
                .put("approve", approve).put("telegram_id", "" + System.nanoTime())
                .put("telegram_username", fresh("tg_")).toString(), null);
    }

    /** Lets the 1600 ms poll delay pass, then the poll request finish. */
    private static void poll() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        TestStub.settle();
    }
}
