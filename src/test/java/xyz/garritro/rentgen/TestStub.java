package xyz.garritro.rentgen;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.net.URI;

import xyz.garritro.rentgen.stub.StubServer;

/** The stand-in server, started once per test JVM at the base that ApiClient reads, and a few calls to it. */
final class TestStub {
    private static StubServer server;
    private static int seq;
    private static boolean shared;

    private TestStub() {}

    static synchronized String base() {
        String base = System.getProperty("rentgen.api.base", "http://127.0.0.1:18765");
        if (server == null && !shared) {
            try {
                server = StubServer.start(URI.create(base).getPort());
            } catch (IllegalStateException e) { // another Robolectric sandbox (e.g. NATIVE graphics) runs it
                if (!(e.getCause() instanceof java.net.BindException)) throw e;
                shared = true;
            }
        }
        return base;
    }

    static synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** A request straight to the stub (the other party's side); the answer as JSON. */
    static JSONObject call(String method, String path, String body, String token) throws Exception {
        base();
        return new JSONObject(ApiClient.requestWithFallback(path, method, body, token));
    }

    static String mailCode(String email) throws Exception {
        org.json.JSONArray m = call("GET", "/stub/mailbox?email=" + email, null, null).getJSONArray("messages");
        return m.getJSONObject(m.length() - 1).getString("code");
    }

    /** Signs up a new account through the API; returns {token, user}. */
    static JSONObject signUp(String username, String password) throws Exception {
        String email = username + "@mail.test";
        call("POST", "/auth/email/send-code", new JSONObject().put("email", email).put("purpose", "register").toString(), null);
        return call("POST", "/auth/register", new JSONObject().put("username", username).put("password", password)
                .put("email", email).put("email_code", mailCode(email)).put("accepted_legal", true).toString(), null);
    }

    /** A fresh account whose session the app holds. */
    static JSONObject signIn(Context ctx) throws Exception {
        JSONObject r = signUp("user" + System.nanoTime() % 1000000 + (++seq), "secret12");
        ApiClient.saveSession(ctx, r.getString("token"), r.getJSONObject("user"));
        return r;
    }

    /** The seeded staff account root signed in through the captcha login: {token, user}. */
    static JSONObject rootLogin() throws Exception {
        String id = call("GET", "/auth/captcha", null, null).getString("captcha_id");
        String ans = call("GET", "/stub/captcha?id=" + id, null, null).getString("answer");
        return call("POST", "/auth/login", new JSONObject().put("username", "root").put("password", "rootpass1")
                .put("captcha_id", id).put("captcha_answer", ans).toString(), null);
    }

    /** The first shown view under root whose text or hint contains the given text. */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && (((TextView) v).getText() + "\n" + ((TextView) v).getHint()).contains(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps a view: clicks it or its nearest clickable parent. */
    static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Lets background threads finish and runs what they posted to the main thread. */
    static void settle() {
        // At least 2 s; on a slow machine up to 6 s more while an app worker is still at work.
        for (int i = 0; i < 40 || i < 160 && workerBusy(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean workerBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("pool-") && t.getState() == Thread.State.RUNNABLE) return true;
        return false;
    }
}
