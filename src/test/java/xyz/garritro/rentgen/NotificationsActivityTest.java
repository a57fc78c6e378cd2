/*
 * Robolectric tests of NotificationsActivity. It first shows the list passed in the opening
 * intent, then replaces it with the server list; it marks one or all entries read both on screen
 * and on the server; and it shows empty and error states, keeping a shown list when the server
 * fails. The find here differs from MainActivityTest.find: it skips a view that is not VISIBLE
 * together with its whole subtree, so a hidden button counts as absent.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void stub() { TestStub.base(); }

    /** A bug report of the account and the developer's reply to it: one notification. */
    private static String reply(String token) throws Exception {
        int id = TestStub.call("POST", "/bugs", new JSONObject().put("category", "bug").put("message", "Кнопка не нажимается").toString(), token).getInt("id");
        TestStub.call("POST", "/stub/bugs/" + id + "/reply", new JSONObject().put("text", "Исправлено").toString(), null);
        return "Баг-репорт #" + id + ": ответ разработчика";
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // String.equals matches only when the description is a String; contentEquals compares the
        // text of any CharSequence. Since && binds tighter than ||, the instanceof check guards
        // only the text test.
        if (text.equals(v.getContentDescription()) || v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static View find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    private static JSONArray serverList(String token) throws Exception {
        return TestStub.call("GET", "/notifications", null, token).getJSONArray("notifications");
    }

    @Test public void cachedListThenServerListThenOneAndAllRead() throws Exception {
        String token = TestStub.signIn(app).getString("token");
        // This reply exists before MainActivity starts, so it is part of the list MainActivity
        // hands to the next screen.
        String first = reply(token);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestStub.settle();
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) ;
        find(main, "Уведомления").performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());
        // This reply is created after the intent was built, so only the server list contains it.
        String second = reply(token);

        ActivityController<NotificationsActivity> c = Robolectric.buildActivity(NotificationsActivity.class, open).create();
        // After create() alone, the screen shows only the list from the intent, 1 of 1, without
        // the second reply.
        assertTrue(find(c.get(), "Непрочитанных: 1 · Всего: 1") != null && find(c.get(), second) == null);
        c.start().resume().visible();
        TestStub.settle();
        NotificationsActivity a = c.get();
        // After resume and settle, the server list replaces it with both replies.
        assertTrue(find(a, "Непрочитанных: 2 · Всего: 2") != null && find(a, second) != null);

        ((View) find(a, first).getParent().getParent().getParent()).performClick();
        assertTrue(find(a, "Непрочитанных: 1 · Всего: 2") != null);
        TestStub.settle();
        JSONArray s = serverList(token);
        // Newest first on the server: second, still unread, is at index 0 and first, now read, at
        // index 1.
        assertEquals(second, s.getJSONObject(0).getString("title"));
        assertEquals(0, s.getJSONObject(0).getInt("is_read"));
        assertEquals(1, s.getJSONObject(1).getInt("is_read"));

        find(a, "✓ Прочитать все").performClick();
        assertEquals("Все уведомления отмечены прочитанными", ShadowToast.getTextOfLatestToast());
        // After all are read, the header text changes and the mark-all button is hidden.
        assertTrue(find(a, "Все уведомления прочитаны · Всего: 2") != null && find(a, "✓ Прочитать все") == null);
        TestStub.settle();
        assertEquals(1, serverList(token).getJSONObject(0).getInt("is_read"));
    }

    @Test public void emptyStateAndErrorText() throws Exception {
        TestStub.signIn(app);
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TestStub.settle();
        assertTrue(find(a, "Нет новых событий") != null && find(a, "Пока уведомлений нет") != null);

        // The server rejects an unknown token, so loading the list fails.
        ApiClient.saveSession(app, "unknown-token", null);
        a = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        TestStub.settle();
        assertTrue(find(a, "Не удалось загрузить уведомления") != null);
        // a shown (cached) list stays when the server fails
        Intent cached = new Intent(app, NotificationsActivity.class).putExtra(NotificationsActivity.EXTRA_INITIAL_JSON,
                "[{\"id\":7,\"title\":\"Тариф продлён\",\"is_read\":0}]");
        a = Robolectric.buildActivity(NotificationsActivity.class, cached).setup().get();
        TestStub.settle();
        assertTrue(find(a, "Тариф продлён") != null && find(a, "Непрочитанных: 1 · Всего: 1") != null);
        assertFalse(find(a, "Не удалось загрузить уведомления") != null);
    }
}
