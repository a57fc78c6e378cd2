/*
 * Robolectric tests of the admin screen against the test backend behind TestStub. The mute test
 * signs in as root, reaches AdminActivity through the main screen's admin button, searches for a
 * freshly registered user and mutes them for one hour. It checks the dialog's empty-reason
 * validation, then the saved mute state and the updated row. The second test opens the screen with
 * an ordinary session and expects a permission error with no rows.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() { TestStub.base(); }

    private static View find(View root, String text) { return TestStub.find(root, text); }

    private static JSONObject me(String token) throws Exception {
        return TestStub.call("GET", "/auth/me", null, token).getJSONObject("user");
    }

    @Test public void staffMutesUserForAnHourWithReason() throws Exception {
        // A suffix below 1,000,000 taken from the clock gives each run a distinct username.
        JSONObject target = TestStub.signUp("mute" + System.nanoTime() % 1000000, "secret12");
        String name = target.getJSONObject("user").getString("username"), token = target.getString("token");
        JSONObject root = TestStub.rootLogin();
        // Storing root's session makes MainActivity start as a staff account, so the admin entry
        // is present.
        ApiClient.saveSession(ctx, root.getString("token"), root.getJSONObject("user"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestStub.settle();
        ArrayList<View> crown = new ArrayList<>();
        // The admin entry is matched by its content description, not by visible text.
        main.getWindow().getDecorView().findViewsWithText(crown, "Админ-панель", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        crown.get(0).performClick();
        // The intent MainActivity launched is used to build the admin screen, as a real tap would.
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestStub.settle();
        a.searchInput.setText(name);
        ((ViewGroup) a.searchInput.getParent()).getChildAt(1).performClick();
        TestStub.settle();
        assertEquals("Пользователей: 1", a.subtitleView.getText().toString());
        find(a.listLayout, "🔇 Замутить").performClick();
        find(a.listLayout, "1 час").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View box = d.getWindow().getDecorView();
        find(box, "Замутить").performClick();
        // An empty reason must produce a toast and leave the dialog open.
        assertEquals("Укажите причину мута", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        TestStub.settle();
        // After settling, the server still reports no mute, which shows that nothing was sent.
        assertFalse(me(token).getBoolean("chat_muted"));

        ((EditText) find(box, "Причина")).setText("Спам в чате");
        find(box, "Замутить").performClick();
        TestStub.settle();
        assertFalse(d.isShowing());
        JSONObject u = me(token);
        assertEquals("Спам в чате", u.getString("chat_mute_reason"));
        // toMinutes truncates, and time passes between the request and this check, so anything
        // from 58 to 60 minutes counts as one hour.
        long min = Duration.between(Instant.now(), Instant.parse(u.getString("chat_muted_until"))).toMinutes();
        assertTrue(min >= 58 && min <= 60);
        assertNotNull(find(a.listLayout, "🔇 Чат заблокирован до " + u.getString("chat_muted_until")));
        assertNotNull(find(a.listLayout, "Причина: Спам в чате"));
        assertNotNull(find(a.listLayout, "🔊 Снять мут"));
    }

    @Test public void nonStaffIsRefused() throws Exception {
        TestStub.signIn(ctx);
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        TestStub.settle();
        assertEquals("Ошибка: Недостаточно прав", a.subtitleView.getText().toString());
        // A refused staff request must leave the list completely empty.
        assertEquals(0, a.listLayout.getChildCount());
    }
}
