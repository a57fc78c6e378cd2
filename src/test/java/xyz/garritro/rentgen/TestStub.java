package xyz.garritro.rentgen;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.net.URI;

import xyz.garritro.rentgen.stub.StubServer;

/** The stand-in server, started once per test JVM at the base that ApiClient reads, and a few calls to it. */
final class TestStub {
    private static StubServer server;
    private static int seq;

    private TestStub() {}

    static synchronized String base() {
        if (server == null) {
            String base = System.getProperty("rentgen.api.base", "http://127.0.0.1:18765");
            server = StubServer.start(URI.create(base).getPort());
        }
        return server.base();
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

    /** Lets background threads finish and runs what they posted to the main thread. */
    static void settle() {
        for (int i = 0; i < 40; i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
