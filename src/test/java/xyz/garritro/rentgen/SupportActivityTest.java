/*
 * Exercises SupportActivity against the stub. setUp signs up a fresh account, builds the activity
 * and settles its first load. The tests then drive the activity's inputs and buttons directly,
 * wait with TestStub.settle, and compare the list and thread on screen with what the server
 * returns for this account's token. One test checks that system back first closes an open ticket
 * and only then finishes the screen. The other covers creating with local validation, replying,
 * and a staff answer arriving with its notification.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {
    private SupportActivity a;
    /**
     * The account's token, used to read tickets and notifications straight from the server.
     */
    private String token;

    @Before public void setUp() throws Exception {
        TestStub.base();
        token = TestStub.signIn(RuntimeEnvironment.getApplication()).getString("token");
        a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        TestStub.settle();
    }

    private View find(String text) { return TestStub.find(a.getWindow().getDecorView(), text); }

    /**
     * Requires exactly TextView, not a subclass such as EditText or Button, so text sitting in an
     * input or on a button does not count as shown.
     */
    private void shown(String text) {
        View v = find(text);
        assertTrue(text, v != null && v.getClass() == TextView.class);
    }

    private JSONArray tickets() throws Exception {
        return TestStub.call("GET", "/support/tickets", null, token).getJSONArray("tickets");
    }

    @Test public void systemBackLeavesTicketThenScreen() throws Exception {
        a.subjectInput.setText("Вход");
        a.messageInput.setText("Не приходит код");
        a.createBtn.performClick();
        TestStub.settle();
        // A list row's title contains a spaced dot and the subject; tap climbs from the label to
        // the clickable row.
        TestStub.tap(find(" · Вход"));
        TestStub.settle();
        // A nonzero openTicketId means a thread is open; zero means the list is showing.
        assertTrue(a.openTicketId != 0);
        a.onBackPressed();
        TestStub.settle();
        // The first back only closes the thread and returns to the list.
        assertFalse(a.isFinishing());
        assertEquals(0, a.openTicketId);
        assertTrue(find(" · Вход") != null);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void createReplyAndStaffAnswer() throws Exception {
        shown("Пока обращений нет");
        a.messageInput.setText("Не проходит оплата");
        a.createBtn.performClick();
        // A missing subject is rejected locally.
        assertEquals("Укажите тему обращения", ShadowToast.getTextOfLatestToast());
        a.subjectInput.setText("Оплата");
        a.messageInput.setText("Ой!");
        a.createBtn.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("минимум 5"));
        TestStub.settle();
        // After the too-short message was refused, the server still holds no ticket for this
        // account.
        assertEquals(0, tickets().length());

        a.messageInput.setText("Не проходит оплата");
        a.createBtn.performClick();
        TestStub.settle();
        // The id is read back from the server; the account is fresh and has made one ticket, so
        // index 0 is it.
        int id = tickets().getJSONObject(0).getInt("id");
        shown("#" + id + " · Оплата");
        shown("Не проходит оплата");

        TestStub.tap(find("#" + id + " · Оплата"));
        TestStub.settle();
        a.replyInput.setText("Жду ответа");
        a.replyBtn.performClick();
        TestStub.settle();
        shown("Не проходит оплата");
        shown("Жду ответа");
        // The opening message plus the reply.
        assertEquals(2, TestStub.call("GET", "/support/tickets/" + id, null, token).getJSONArray("messages").length());

        // The staff answer is posted as root straight to the server; the test then clicks the
        // first control in the header that holds the subtitle to return to the list, which must
        // show the answered status.
        TestStub.call("POST", "/support/tickets/" + id + "/messages",
                new JSONObject().put("text", "Проверьте карту").toString(), TestStub.rootLogin().getString("token"));
        ((ViewGroup) ((ViewGroup) a.subtitleView.getParent()).getChildAt(0)).getChildAt(0).performClick();
        TestStub.settle();
        shown("ОТВЕЧЕН");
        TestStub.tap(find("#" + id + " · Оплата"));
        TestStub.settle();
        shown("Проверьте карту");
        // The user's first notification must be the support answer titled with the ticket subject.
        JSONObject n = TestStub.call("GET", "/notifications", null, token).getJSONArray("notifications").getJSONObject(0);
        assertEquals("Ответ поддержки: Оплата", n.getString("title"));
    }
}
