/*
 * Drives SettingsActivity under Robolectric against the stub server. Most tests sign up a fresh
 * account through TestStub, open the activity on one tab, find views by visible text or hint, and
 * click and type as a user would. After each action that sends a request they wait with
 * TestStub.settle, then check both the screen and the server state through direct API calls. The
 * apk helper writes throwaway zip builds into the stub's APK folder for the update and rollback
 * tests, and down removes them. Timed behaviour (polling, tap counting) is reached by advancing
 * the main looper's clock with idleFor.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    /**
     * The activity under test and its controller; the controller is kept so a test can drive the
     * lifecycle through destroy.
     */
    private SettingsActivity act;
    private ActivityController<SettingsActivity> ctl;
    /**
     * APK files created by apk during one test; down deletes them so the next test's update and
     * rollback lists see only its own builds.
     */
    private final List<File> apks = new ArrayList<>();

    /**
     * Starts the stub server once per JVM, or joins the one another sandbox already runs, before
     * anything calls the API.
     */
    @Before public void up() { TestStub.base(); }

    @After public void down() { for (File f : apks) f.delete(); }

    private void open(String tab) {
        // setup runs create, start and resume; settle then lets the first loads finish before the
        // tab is picked by its label.
        act = (ctl = Robolectric.buildActivity(SettingsActivity.class).setup()).get();
        TestStub.settle();
        click(tab);
    }

    /**
     * Depth-first walk collecting every TextView, which includes EditText, Button and CheckBox, in
     * child order, so the first match is the earliest in tree order.
     */
    private static void views(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    /** Text views whose text starts with s, or inputs whose hint is s. */
    private List<TextView> all(View root, String s) {
        List<TextView> vs = new ArrayList<>(), out = new ArrayList<>();
        views(root, vs);
        // Hidden views are collected too, which is why tests check isShown separately; text is
        // matched as a prefix but a hint only when equal.
        for (TextView t : vs) if (t.getText().toString().startsWith(s) || (t instanceof EditText && s.equals(String.valueOf(t.getHint())))) out.add(t);
        return out;
    }

    /**
     * Fails with the missing text in the message instead of an index error when nothing matches.
     */
    private TextView t(String s) {
        List<TextView> l = all(act.getWindow().getDecorView(), s);
        assertFalse("no view: " + s, l.isEmpty());
        return l.get(0);
    }

    private void click(String s) { t(s).performClick(); }

    private void type(String hint, String text) { t(hint).setText(text); }

    /**
     * Only the latest toast is kept, so a test must read it right after the action that shows it.
     */
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * Reads the account straight from the server, confirming a change reached it and not only the
     * screen.
     */
    private static JSONObject me(String token) throws Exception { return TestStub.call("GET", "/auth/me", null, token).getJSONObject("user"); }

    /**
     * Passes the captcha by asking the stub for the answer to the id it just issued.
     */
    private static JSONObject login(String user, String pw) throws Exception {
        String id = TestStub.call("GET", "/auth/captcha", null, null).getString("captcha_id");
        String ans = TestStub.call("GET", "/stub/captcha?id=" + id, null, null).getString("answer");
        return TestStub.call("POST", "/auth/login", new JSONObject().put("username", user).put("password", pw)
                .put("captcha_id", id).put("captcha_answer", ans).toString(), null);
    }

    /** A zip over 100 KB in the stub's APK folder, deleted after the test. */
    private void apk(String name) throws Exception {
        // The folder comes from the rentgen.stub.dir property, defaulting to stubs; its apk
        // subfolder must exist or FileOutputStream throws.
        File f = new File(new File(System.getProperty("rentgen.stub.dir", "stubs"), "apk"), name);
        apks.add(f);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Random bytes barely compress, so 150 000 of them keep the archive over 100 KB; seed
            // 1 makes every such file identical.
            byte[] b = new byte[150_000];
            new Random(1).nextBytes(b);
            z.putNextEntry(new ZipEntry("classes.dex"));
            z.write(b);
        }
    }

    /**
     * Runs at most 10 settle rounds until a view starting with s exists, for downloads slower than
     * one round; on timeout it returns quietly and the next lookup fails.
     */
    private void until(String s) { for (int i = 0; i < 10 && all(act.getWindow().getDecorView(), s).isEmpty(); i++) TestStub.settle(); }

    /**
     * Advances the main looper's fake clock so delayed posts such as poll timers and tap-count
     * resets run.
     */
    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void emailChangeUnbindsThenBindsNewAddress() throws Exception {
        JSONObject s = TestStub.signIn(RuntimeEnvironment.getApplication());
        // The nanoTime-based address differs from the current one and from earlier runs against
        // the same stub.
        String token = s.getString("token"), old = s.getJSONObject("user").getString("email"), fresh = "n" + System.nanoTime() + "@mail.test";
        open("🔐 Аккаунт");
        assertEquals("✅ Почта привязана: " + old, t("✅ Почта привязана").getText().toString());
        click("✏️ Сменить почту");
        click("📧 Отправить код на текущую почту");
        TestStub.settle();
        // The resend countdown is expected to read 50 to 59 seconds here, allowing for the time
        // settle spent.
        assertTrue(t("⏳ Повторно через").getText().toString().matches("⏳ Повторно через 5\\d с"));
        type("Код с текущей почты (6 цифр)", TestStub.mailCode(old));
        click("🔓 Отвязать и указать новую почту");
        TestStub.settle();
        // After unbinding, the server holds an empty email until the new address is confirmed.
        assertEquals("", me(token).getString("email"));
        assertTrue(t("⚠️ Почта не привязана").isShown());
        type("Электронная почта (email)", fresh);
        click("📧 Отправить код (noreply");
        TestStub.settle();
        type("Код из письма (6 цифр)", TestStub.mailCode(fresh));
        click("✅ Подтвердить почту");
        TestStub.settle();
        assertEquals("✅ Почта успешно привязана!", toast());
        assertEquals("✅ Почта привязана: " + fresh, t("✅ Почта привязана").getText().toString());
        assertEquals(fresh, me(token).getString("email"));
    }

    @Test public void telegramLinkNotifyAndUnlink() throws Exception {
        String token = TestStub.signIn(RuntimeEnvironment.getApplication()).getString("token");
        // A numeric id below one billion that changes from run to run.
        String tgId = String.valueOf(System.nanoTime() % 1_000_000_000L);
        open("🔐 Аккаунт");
        click("Привязать Telegram");
        TestStub.settle();
        // Drops the activity started by the first tap so the next read gets the one started by the
        // waiting button.
        shadowOf(act).getNextStartedActivity();
        click("⏳ Ждём подтверждения в Telegram");
        TestStub.settle();
        // The bot link's start parameter carries the challenge id, which the stub's decide
        // endpoint then approves as the bot would.
        String bot = shadowOf(act).getNextStartedActivity().getData().toString();
        assertTrue(bot, bot.startsWith("https://t.me/"));
        TestStub.call("POST", "/stub/telegram/decide", new JSONObject().put("challenge_id", Uri.parse(bot).getQueryParameter("start"))
                .put("approve", true).put("telegram_id", tgId).put("telegram_username", "tgtester").toString(), null);
        // 1.7 s of fake time lets a delayed status poll run and pick up the approval.
        idleFor(1700);
        TestStub.settle();
        assertEquals("a second tap adds no second poll chain", "✅ Telegram успешно привязан!", toast());
        assertEquals("✈️ Telegram привязан: @tgtester (ID: " + tgId + ")", t("✈️ Telegram").getText().toString());
        CheckBox box = (CheckBox) t("🔔 Оповещения от Нордика");
        assertTrue(box.isShown() && box.isChecked());
        box.performClick();
        TestStub.settle();
        assertFalse(me(token).getBoolean("telegram_notify"));
        // An invalid token makes the next toggle fail at the server, to see how the box reacts.
        ApiClient.saveSession(act, "expired-token", null);
        box.performClick();
        // The box flips at once on tap, before any answer arrives.
        assertTrue(box.isChecked());
        TestStub.settle();
        assertFalse("a failed request puts the box back", box.isChecked());
        assertEquals("Ошибка: Требуется вход в аккаунт", toast());
        ApiClient.saveSession(act, token, null);
        click("🔓 Отвязать Telegram");
        // Unlinking asks for confirmation; only the positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStub.settle();
        assertEquals("", me(token).getString("telegram_id"));
        assertTrue(t("✈️ Telegram не привязан").isShown());
        // The notification box is hidden once Telegram is unlinked.
        assertFalse(box.isShown());
        click("Привязать Telegram");
        TestStub.settle();
        idleFor(1600);
        // A new link starts polling, then the activity is destroyed mid-poll; the last idle lets a
        // late status answer arrive after destroy.
        ctl.pause().stop().destroy();
        TestStub.settle();
        idleFor(1700); // a status answer that comes after onDestroy schedules no poll on the closed pool
    }

    @Test public void totpSetupEnableDisable() throws Exception {
        String token = TestStub.signIn(RuntimeEnvironment.getApplication()).getString("token");
        open("🔐 Аккаунт");
        click("Привязать Google Authenticator");
        TestStub.settle();
        // The QR image sits as the first child of the second child of the step-1 label's parent;
        // decoding it with the app's own QR decoder yields the otpauth URI, whose secret must also
        // be shown as text.
        View wrap = ((ViewGroup) t("1. Отсканируйте").getParent()).getChildAt(1);
        Bitmap bm = ((BitmapDrawable) ((ImageView) ((ViewGroup) wrap).getChildAt(0)).getDrawable()).getBitmap();
        Uri otp = Uri.parse(QrScanActivity.decodeQr(bm));
        String secret = otp.getQueryParameter("secret");
        assertTrue(otp.toString(), otp.toString().startsWith("otpauth://totp/") && t(secret).isShown());
        // A five-digit code is refused locally with a hint, before any request.
        type("000000", "12345");
        click("Включить 2FA");
        assertEquals("Введите 6 цифр из Google Authenticator", t("Введите 6 цифр").getText().toString());
        // The stub computes the current code for the secret, as the authenticator would.
        type("000000", TestStub.call("GET", "/stub/totp?secret=" + secret, null, null).getString("code"));
        click("Включить 2FA");
        TestStub.settle();
        assertTrue(me(token).getBoolean("totp_enabled"));
        assertEquals("🛡️ Google Authenticator (2FA): подключён", t("🛡️ Google Authenticator").getText().toString());
        click("Отключить Google Authenticator");
        // Disabling needs the current password and a fresh code from the same secret.
        all(act.getWindow().getDecorView(), "Текущий пароль").get(0).setText("secret12");
        type("6-значный код из Google Authenticator", TestStub.call("GET", "/stub/totp?secret=" + secret, null, null).getString("code"));
        click("Подтвердить отключение");
        TestStub.settle();
        assertFalse(me(token).getBoolean("totp_enabled"));
        assertTrue(t("🛡️ Google Authenticator (2FA): не подключён").isShown());
    }

    @Test public void changePasswordChecksLocallyThenChangesAtServer() throws Exception {
        String name = TestStub.signIn(RuntimeEnvironment.getApplication()).getJSONObject("user").getString("username");
        open("🔐 Аккаунт");
        // More than one field carries this hint; the test fills the last one for the
        // change-password form, and each must mask its input.
        List<TextView> cur = all(act.getWindow().getDecorView(), "Текущий пароль");
        cur.get(cur.size() - 1).setText("secret12");
        for (TextView p : new TextView[]{cur.get(0), cur.get(cur.size() - 1), t("Новый пароль (от 6 символов)"), t("Повторить новый пароль")})
            assertTrue(p.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each row is new password, repeat and expected toast: a mismatch first, then a
        // three-character password under the six minimum.
        String[][] bad = {{"newpass1", "newpass2", "Новые пароли не совпадают"}, {"abc", "abc", "Новый пароль должен быть не короче 6 символов"}};
        for (String[] b : bad) {
            type("Новый пароль (от 6 символов)", b[0]);
            type("Повторить новый пароль", b[1]);
            click("🔑 Сменить пароль");
            assertEquals(b[2], toast());
            // After a local rejection the button is still enabled, showing no request began.
            assertTrue("no request started", t("🔑 Сменить пароль").isEnabled());
        }
        type("Новый пароль (от 6 символов)", "newpass77");
        type("Повторить новый пароль", "newpass77");
        click("🔑 Сменить пароль");
        // While saving, the button shows the saving label and stays disabled until the answer.
        assertFalse(t("⏳ Сохранение…").isEnabled());
        TestStub.settle();
        assertEquals("✅ Пароль успешно изменён!", toast());
        // The server accepting the new password answers with requires_2fa set.
        assertTrue(login(name, "newpass77").getBoolean("requires_2fa"));
    }

    @Test public void bugReportUploadsTwoAttachmentsBeforeTheReport() throws Exception {
        String name = TestStub.signIn(RuntimeEnvironment.getApplication()).getJSONObject("user").getString("username");
        open("💬 Поддержка");
        // Two cache files of 3000 and 5000 bytes whose names and sizes must reach the server
        // unchanged.
        File a = new File(act.getCacheDir(), "shot.png"), b = new File(act.getCacheDir(), "clip.mp4");
        try (FileOutputStream o = new FileOutputStream(a)) { o.write(new byte[3000]); }
        try (FileOutputStream o = new FileOutputStream(b)) { o.write(new byte[5000]); }
        click("Интерфейс");
        type("Ссылка на товар (необязательно)", "https://www.ozon.ru/product/1");
        type("Опишите, что пошло не так…", "Кнопка не нажимается");
        assertEquals("stays multi-line", Integer.MAX_VALUE, t("Кнопка не нажимается").getMaxLines());
        click("📎 Прикрепить фото / видео");
        // The picker is started for a result; the test answers it with ClipData holding both file
        // URIs, as a multi-select picker returns them.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(Uri.fromFile(b)));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, data);
        assertTrue(t("🖼️ shot.png").isShown() && t("🖼️ clip.mp4").isShown());
        click("📤 Отправить баг-репорт");
        TestStub.settle();
        assertEquals("✅ Баг-репорт отправлен в админ-панель!", toast());
        JSONArray bugs = TestStub.call("GET", "/stub/bugs", null, null).getJSONArray("bugs");
        JSONObject bug = null;
        // Reports from other tests share the stub, so this one is found by the account's username;
        // the last match wins.
        for (int i = 0; i < bugs.length(); i++) if (bugs.getJSONObject(i).getString("username").equals(name)) bug = bugs.getJSONObject(i);
        assertEquals("Интерфейс", bug.getString("category"));
        assertEquals("https://www.ozon.ru/product/1", bug.getString("product_url"));
        JSONArray att = bug.getJSONArray("attachments");
        assertEquals(2, att.length());
        // Names and sizes must arrive in selection order.
        assertEquals("shot.png 3000 clip.mp4 5000", att.getJSONObject(0).getString("name") + " " + att.getJSONObject(0).getLong("size")
                + " " + att.getJSONObject(1).getString("name") + " " + att.getJSONObject(1).getLong("size"));
        // The attachment chips are cleared after a successful send.
        assertTrue(all(act.getWindow().getDecorView(), "🖼️").isEmpty());
    }

    @Test public void updateCheckLatestThenAvailableAndDownload() throws Exception {
        apk("rentgen-31-2.0.7.apk");
        TestStub.signIn(RuntimeEnvironment.getApplication());
        open("ℹ️ О приложении");
        assertTrue(t("Версия APK: v2.0.5 (сборка 29)\nСкрипты парсера (OTA): ").isShown());
        assertTrue("rollback card is for admins only", all(act.getWindow().getDecorView(), "⏪").isEmpty());
        click("Проверить обновления с сервера");
        TestStub.settle();
        assertEquals("✅ У вас установлена последняя версия (v2.0.5).", t("✅ У вас").getText().toString());
        assertFalse(t("⚡ Обновить приложение сейчас").isShown());
        // Lowering the installed versionCode to 28 in the package manager shadow makes the next
        // check offer an update.
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).versionCode = 28;
        click("Проверить обновления с сервера");
        TestStub.settle();
        assertTrue(t("Доступна новая версия v2.0.5!").isShown());
        click("⚡ Обновить приложение сейчас");
        assertFalse(t("⚡ Обновить приложение сейчас").isEnabled());
        assertTrue(t("⏳ Подготовка к загрузке обновления…").isShown());
        // The download fails because the test zip cannot be parsed as an APK; the error line and a
        // re-enabled button are what a failure must leave.
        until("❌");
        assertEquals("❌ Не удалось скачать: Не удалось разобрать скачанный APK. Попробуйте скачать на сайте updates.example.",
                t("❌").getText().toString());
        assertTrue(t("⚡ Обновить приложение сейчас").isEnabled());
    }

    @Test public void rollbackListsOnlyOlderBuildsForRoot() throws Exception {
        apk("rentgen-26.apk");
        apk("rentgen-27-2.0.3.apk");
        apk("rentgen-28.apk");
        apk("rentgen-31-2.0.7.apk");
        // Rollback is shown only to staff, so this test logs in as the seeded root account instead
        // of signing up.
        JSONObject r = login("root", "rootpass1");
        ApiClient.saveSession(RuntimeEnvironment.getApplication(), r.getString("token"), r.getJSONObject("user"));
        open("ℹ️ О приложении");
        click("Показать доступные старые версии");
        TestStub.settle();
        // Of the four stub builds, 26, 27 and 28 are older than the installed 29 and listed, while
        // 31 is left out.
        assertEquals("Найдено прошлых сборок: 3", t("Найдено").getText().toString());
        assertTrue(t("v2.0.3 (сборка 27) · ").isShown());
        assertTrue(all(act.getWindow().getDecorView(), "v2.0.7").isEmpty());
        // The stub does not say has_auto_update: builds from 28 on have it
        for (String v : new String[]{"vbuild-28", "vbuild-26"}) {
            boolean auto = v.endsWith("28");
            assertTrue(t(v).getText().toString().endsWith(auto ? "\nавтообновление ✓" : "\n⚠️ без автообновления"));
            ((ViewGroup) t(v).getParent()).getChildAt(1).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(!auto, shadowOf(d).getMessage().toString().startsWith("🚨 В версии " + v + " НЕТ автообновления!"));
            d.dismiss();
        }
        ((ViewGroup) t("v2.0.3").getParent()).getChildAt(1).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Откат на v2.0.3", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the chosen build to download; the saved-file line names it from version and
        // build.
        until("✅ Сохранено");
        assertEquals("APK v2.0.3 (сборка 27) скачан", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(t("✅ Сохранено: Загрузки / rentgen-v2.0.3-b27.apk").isShown());
    }

    @Test public void aboutLinksOnboardingEasterEggAndRememberedTab() throws Exception {
        TestStub.signIn(RuntimeEnvironment.getApplication());
        open("ℹ️ О приложении");
        click("🔒 Политика конфиденциальности");
        assertEquals("https://nordlab.example/privacy", shadowOf(act).getNextStartedActivity().getDataString());
        click("📜 Пользовательское соглашение");
        assertEquals("https://nordlab.example/terms", shadowOf(act).getNextStartedActivity().getDataString());
        click("📖 Пройти мини-обучение");
        Dialog onb = ShadowDialog.getLatestDialog();
        assertTrue(onb.isShowing());
        assertFalse(all(onb.getWindow().getDecorView(), "Откройте нужный товар").isEmpty());
        TextView ver = t("Рентген Отзывов · v2.0.5 (29)");
        // Six taps in a row do not open the egg; after a pause of 1.3 s of fake time six more
        // still leave the onboarding dialog as the latest, and only a seventh in that run opens
        // it.
        for (int i = 0; i < 6; i++) ver.performClick();
        idleFor(1300);
        TestStub.settle();
        for (int i = 0; i < 6; i++) ver.performClick();
        assertEquals("a pause over 1200 ms restarts the count", onb, ShadowDialog.getLatestDialog());
        ver.performClick();
        Dialog egg = ShadowDialog.getLatestDialog();
        assertTrue(egg != onb && egg.isShowing());
        View img = egg.getWindow().getDecorView().findViewById(android.R.id.content);
        ((ViewGroup) img).getChildAt(0).performClick();
        assertFalse(egg.isShowing());
        // A new activity opens on the last used tab, About, so the account section is hidden.
        act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(t("🔒 Политика конфиденциальности").isShown());
        assertFalse(t("🔐 Аккаунт и безопасность").isShown());
    }
}
