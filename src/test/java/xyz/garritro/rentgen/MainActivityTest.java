/*
 * Robolectric tests of MainActivity's start-up and home screen. They cover the session check that
 * sends the user to AuthActivity, the header's username, avatar and plan line, one-time
 * onboarding, history and favourite rows that open in the embedded WebView, ACTION_VIEW intents
 * whose page gets a script from the ota folder, and logging out. Tests that need an account either
 * sign in through TestStub or save a session with ApiClient before calling start(). The static
 * helpers find and click are package-visible and are reused by NotificationHelperTest.
 */
package xyz.garritro.rentgen;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestStub.base();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The activity is returned only after setup() and TestStub.settle(), so assertions see the
     * state after start-up.
     */
    private MainActivity start(Intent i) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        TestStub.settle();
        return a;
    }

    private MainActivity start() { return start(new Intent(app, MainActivity.class)); }

    /**
     * Depth-first search that returns the first view whose text or content description equals the
     * given string. String.valueOf turns a null description into the string "null", so the
     * comparison cannot throw.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Walks up from a label to the nearest ancestor with a click listener and clicks it; some
     * ancestor must have a listener.
     */
    static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void withoutSessionOpensSignIn() {
        // With no saved session, the activity starts AuthActivity and finishes itself.
        MainActivity a = start();
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void sessionRefreshesHeaderAndRejectedTokenSendsToSignIn() throws Exception {
        // The number from System.nanoTime() changes the username between runs.
        JSONObject r = TestStub.signUp("home" + System.nanoTime() % 100000, "secret12");
        // The real token is saved with the stale username "stale", so finding the server's
        // username on the home screen shows that the header is refreshed from the server.
        ApiClient.saveSession(app, r.getString("token"), new JSONObject().put("username", "stale"));
        MainActivity a = start();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(find(a.homeView, r.getJSONObject("user").getString("username")));

        // The server rejects an unknown token: AuthActivity is opened with an error text, and the
        // stored token is cleared to an empty string.
        ApiClient.saveSession(app, "no-such-token", new JSONObject().put("username", "ghost"));
        a = start();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Требуется вход в аккаунт", next.getStringExtra(AuthActivity.EXTRA_AUTH_ERROR));
        assertEquals("", ApiClient.getToken(app));
    }

    @Test
    public void closingHomeDropsTheSignInResult() throws Exception {
        ApiClient.saveSession(app, "no-such-token", new JSONObject().put("username", "ghost"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        c.get().finish(); // as AppUpdater's forced update does while /auth/me runs
        c.setup();
        TestStub.settle();
        // The rejected-token path would start AuthActivity, but the activity finished before
        // setup, so nothing is started.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerShowsAccountAvatarAndPlan() throws Exception {
        JSONObject r = TestStub.rootLogin();
        ApiClient.saveSession(app, r.getString("token"), r.getJSONObject("user"));
        MainActivity a = start();
        // avatarView and planView are not reachable from here, so they are read through
        // reflection.
        ImageView avatar = ReflectionHelpers.getField(a, "avatarView");
        assertEquals(0xFFF97316, ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(48, 48));
        assertTrue(((TextView) ReflectionHelpers.getField(a, "planView")).getText().toString().endsWith("Сегодня: 0 (без лимита)"));
        TestStub.signIn(app);
        a = start();
        // The same plan line shows "без лимита" for the rootLogin account and "Free · Сегодня: 0
        // из 5" for a regular sign-in.
        assertTrue(((TextView) ReflectionHelpers.getField(a, "planView")).getText().toString().endsWith("Free · Сегодня: 0 из 5"));
    }

    @Test
    public void onboardingShowsOnceAfterSignUp() throws Exception {
        TestStub.signIn(app);
        OnboardingHelper.markNeedsOnboarding(app);
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Откройте нужный товар"));
        start();
        // ShadowDialog keeps every dialog shown during the test, so a count still at 1 after the
        // second start means onboarding was not shown again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void historyAndFavouritesShowAndOpenInBrowser() throws Exception {
        TestStub.signIn(app);
        HistoryHelper.addOrUpdate(app, "https://www.wildberries.ru/catalog/111/detail.aspx", "Кроссовки", "wildberries", 4.8, 4.1, 20, 150, "warn", "Есть накрутка", 3990);
        FavoritesHelper.addOrUpdate(app, "https://www.ozon.ru/product/222/", "Чайник", "ozon", "Подарки", 2500, 4.7, 4.6, 3, "ok", "Честно");
        MainActivity a = start();
        assertNotNull(find(a.historyContainer, "Чайник"));
        click(find(a.historyContainer, "Кроссовки"));
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals("https://www.wildberries.ru/catalog/111/detail.aspx", shadowOf(a.webView).getLastLoadedUrl());
        // Back from the WebView returns to the home view and hides the WebView.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.homeView.getVisibility());
        assertEquals(View.GONE, a.webView.getVisibility());
    }

    @Test
    public void widgetRowOpensProductAndInjectsScripts() throws Exception {
        TestStub.signIn(app);
        File ota = new File(app.getFilesDir(), "ota");
        ota.mkdirs();
        // The script is padded with 100 extra characters; the test then expects this exact text to
        // be evaluated.
        String js = "/* content script */ window.rentgenLoaded = true; " + "x".repeat(100);
        Files.write(new File(ota, "mobile_content.js").toPath(), js.getBytes("UTF-8"));
        String url = "https://www.ozon.ru/product/333/";
        // An ACTION_VIEW intent with a product URL opens straight into the WebView and skips the
        // home view.
        MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity.class));
        assertEquals(url, shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(View.GONE, a.homeView.getVisibility());
        // onPageFinished is called by hand, which makes the activity evaluate the file's contents
        // unchanged.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, url);
        assertEquals(js, shadowOf(a.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void logOutClearsSession() throws Exception {
        TestStub.signIn(app);
        MainActivity a = start();
        click(find(a.dock, "Выход"));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is drained before checking that the token is cleared and that
        // AuthActivity was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", ApiClient.getToken(app));
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
