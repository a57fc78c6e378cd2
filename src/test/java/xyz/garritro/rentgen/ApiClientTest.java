/*
 * Tests ApiClient's uploads, its endpoint fallback rules, its error-message extraction and the
 * headers sent with each request. Routing tests use an in-process JDK HttpServer on a free local
 * port whose reply depends on the first path segment, and upload tests go to the TestStub backend.
 * Tests steer requests by writing ApiClient's static preferredBase through reflection and by
 * overwriting API_ENDPOINTS[0]. tearDown and a finally block restore both, because that static
 * state outlives each test.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Both lists are filled on server threads under the lock on seen, and read by the test after
     * each call returns.
     */
    private final List<Headers> seen = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private HttpServer server;
    /**
     * Each value is "status body": the first three characters are the status and everything from
     * the fifth onward is the body. For example, "409 " gives status 409 with an empty body.
     */
    private static final Map<String, String> ANSWERS = Map.of("ok", "200 {}", "e503", "503 {\"detail\":\"busy\"}",
            "e404", "404 {\"detail\":\"Нет такого товара\"}", "e400", "400 not json", "e409", "409 ",
            "e500", "500 {\"detail\":\"first\"}", "e502", "502 {\"detail\":\"second\"}");
    private Field preferred;

    @Before
    public void setUp() throws Exception {
        TestStub.base();
        preferred = ApiClient.class.getDeclaredField("preferredBase");
        preferred.setAccessible(true);
        // the first path segment picks the answer; an unknown one closes without answering
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            synchronized (seen) { seen.add(ex.getRequestHeaders()); paths.add(ex.getRequestURI().getPath()); }
            ex.getRequestBody().readAllBytes();
            // "/e503/app/version" splits into "", "e503", "app", "version", so index 1 selects the
            // "e503" answer.
            String a = ANSWERS.get(ex.getRequestURI().getPath().split("/")[1]);
            if (a == null) { ex.close(); return; }
            byte[] body = a.substring(4).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer the response has no body.
            ex.sendResponseHeaders(Integer.parseInt(a.substring(0, 3)), body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // Restores the static base URL so the next test starts from the first endpoint.
        preferred.set(null, ApiClient.API_ENDPOINTS[0]);
    }

    private String local() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Only an HttpStatusException is returned. Success or any other exception becomes an
     * AssertionError, which keeps status failures apart from I/O failures.
     */
    private static ApiClient.HttpStatusException fails(String path) {
        try {
            ApiClient.requestWithFallback(path, "GET", null, null);
        } catch (ApiClient.HttpStatusException e) {
            return e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no error for " + path);
    }

    @Test
    public void uploadsFileToBugReports() throws Exception {
        String token = TestStub.signIn(ctx).getString("token");
        File f = new File(ctx.getCacheDir(), "shot.png");
        Files.write(f.toPath(), new byte[70_000]);
        // The 70,000-byte file must come back with the same name, size and content type in the
        // "media" object.
        JSONObject media = new JSONObject(ApiClient.uploadStreamWithFallback("/bugs/upload",
                ctx.getContentResolver(), Uri.fromFile(f), "image/png", "скрин 1.png", token)).getJSONObject("media");
        assertEquals("скрин 1.png", media.getString("name"));
        assertEquals(70_000, media.getInt("size"));
        assertEquals("image/png", media.getString("content_type"));
        try {
            // Without a token and a MIME type, the upload must fail with 401.
            ApiClient.uploadStreamWithFallback("/bugs/upload", ctx.getContentResolver(), Uri.fromFile(f), null, "a.png", null);
            fail();
        } catch (ApiClient.HttpStatusException e) {
            assertEquals(401, e.statusCode);
        }
    }

    @Test
    public void uploadsMultipartPicture() throws Exception {
        String token = TestStub.signIn(ctx).getString("token");
        File f = new File(ctx.getCacheDir(), "me.png");
        byte[] png = new byte[40_000];
        // The fixed seed produces the same 40,000 bytes on every run.
        new java.util.Random(3).nextBytes(png);
        Files.write(f.toPath(), png);
        JSONObject media = new JSONObject(ApiClient.uploadMultipartFileWithFallback("/bugs/upload",
                ctx.getContentResolver(), Uri.fromFile(f), "avatar", "я.png", "image/png", token)).getJSONObject("media");
        assertEquals("я.png", media.getString("name"));
        assertEquals(40_000, media.getInt("size"));
        assertEquals("image/png", media.getString("content_type"));
    }

    @Test
    public void serverErrorsFallBackClientErrorsStop() throws Exception {
        String stub = ApiClient.API_ENDPOINTS[0];
        // The preferred base answers 503, the request falls through to the first endpoint and
        // succeeds, and that endpoint becomes active. The single hit shows the 503 base was not
        // retried.
        preferred.set(null, local() + "/e503");
        assertTrue(ApiClient.requestWithFallback("/app/version", "GET", null, null).contains("latest_version_code"));
        assertEquals(stub, ApiClient.getActiveBaseUrl());
        assertEquals(1, Collections.frequency(paths, "/e503/app/version"));
        // Under "/drop" the server closes without answering, so each attempt fails at the I/O
        // level.
        preferred.set(null, local() + "/drop");
        assertTrue(ApiClient.requestWithFallback("/app/version", "GET", null, null).contains("latest_version_code"));
        assertEquals(4, Collections.frequency(paths, "/drop/app/version")); // 2 attempts; the JDK resends each once itself
        try {
            ApiClient.httpRequest(local() + "/drop/post", "POST", "{}", null);
            fail();
        } catch (java.io.IOException expected) {
            assertEquals(2, Collections.frequency(paths, "/drop/post")); // a sent POST gets no second attempt
        }

        try {
            ApiClient.API_ENDPOINTS[0] = local();
            preferred.set(null, local() + "/e503");
            // The preferred base hit is "/e503/e404", which answers 503. The fallback to "/e404"
            // gets a 404, which ends the search with the server's detail as the message and makes
            // local() the active base.
            ApiClient.HttpStatusException e = fails("/e404");
            assertEquals(404, e.statusCode);
            assertEquals("Нет такого товара", e.getMessage());
            assertEquals(local(), ApiClient.getActiveBaseUrl());
            // The endpoint under "/ok" would succeed, so receiving an exception from fails() shows
            // that 400 and 409 are not retried anywhere.
            ApiClient.API_ENDPOINTS[0] = local() + "/ok";
            preferred.set(null, local());
            // A non-JSON body becomes the message as it stands, and an empty body yields "HTTP
            // 409".
            assertEquals("not json", fails("/e400").getMessage());
            assertEquals("HTTP 409", fails("/e409").getMessage());
            ApiClient.API_ENDPOINTS[0] = local() + "/e502";
            preferred.set(null, local() + "/e500");
            // With an empty path, the preferred base returns 500 "first" and the endpoint returns
            // 502 "second". The assertion expects the first failure's detail.
            assertEquals("first", fails("").getMessage());
        } finally {
            ApiClient.API_ENDPOINTS[0] = stub;
        }
    }

    @Test
    public void everyRequestCarriesClientHeaders() throws Exception {
        ApiClient.initClientMeta(ctx);
        // The POST is recorded first, so seen.get(0) holds its headers.
        ApiClient.httpRequest(local() + "/ok", "POST", "{\"a\":1}", "tok123");
        ApiClient.httpRequest(local() + "/ok", "GET", null, null);
        Headers h = seen.get(0);
        assertEquals("2.0.5 (29)", h.getFirst("X-App-Version"));
        assertTrue(h.getFirst("X-Client-HWID").matches("[0-9a-f]{32}"));
        assertFalse(h.getFirst("X-Device-Model").isEmpty());
        assertTrue(h.getFirst("X-OS-Version").startsWith("Android " + android.os.Build.VERSION.RELEASE + " (API 35"));
        assertTrue(h.getFirst("X-Device-Screen").matches("\\d+x\\d+ @\\d+dpi"));
        assertNotNull(h.getFirst("X-Device-Locale"));
        assertNotNull(h.getFirst("X-Device-Timezone"));
        assertEquals("Bearer tok123", h.getFirst("Authorization"));
        assertEquals("application/json", h.getFirst("Accept"));
        assertTrue(h.getFirst("Content-Type").startsWith("application/json"));
        assertEquals("close", h.getFirst("Connection"));
        // A null token sends no Authorization header, while the device id stays the same across
        // requests.
        assertNull(seen.get(1).getFirst("Authorization"));
        assertEquals(seen.get(0).getFirst("X-Client-HWID"), seen.get(1).getFirst("X-Client-HWID"));
    }
}
