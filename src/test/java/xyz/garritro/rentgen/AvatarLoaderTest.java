/*
 * Tests AvatarLoader against a local HttpServer. The server sends the same red 7 by 3 PNG for
 * every path, except paths starting with /gone, which get a 404 with no body, and it counts
 * requests per path in hits. A loaded image is recognised by its 7:3 aspect ratio. The tests cover
 * circular clipping, reuse of an image already loaded, dropped loads, failures that are retried,
 * and relative URLs resolved against ApiClient's base.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarLoaderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, and url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            hits.merge(p, 1, Integer::sum);
            byte[] body = p.startsWith("/gone") ? new byte[0] : png.toByteArray();
            // A length of -1 tells HttpServer there is no body, so writing the empty array sends
            // nothing.
            ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ImageView avatar(String url) {
        ImageView v = new ImageView(ctx);
        AvatarLoader.makeCircular(v);
        AvatarLoader.load(ctx, v, url, R.drawable.ic_app_ribs);
        return v;
    }

    private static boolean loaded(ImageView v) {
        // Compares the sides by cross-multiplying, so the 7 by 3 image, or one scaled evenly from
        // it, passes without integer division.
        return v.getDrawable() != null && v.getDrawable().getIntrinsicWidth() * 3 == v.getDrawable().getIntrinsicHeight() * 7;
    }

    @Test
    public void loadsAvatarIntoCircle() {
        ImageView v = avatar(url("/a.png"));
        // Before settling, the served image is not yet shown.
        assertFalse(loaded(v));
        TestStub.settle();
        assertTrue(loaded(v));
        v.layout(0, 0, 54, 54);
        Outline o = new Outline();
        v.getOutlineProvider().getOutline(v, o);
        // For a 54 by 54 layout, the outline radius is half the side, 27.
        assertEquals(27f, o.getRadius(), 0.01f);
        assertTrue(v.getClipToOutline());
        assertEquals(ImageView.ScaleType.CENTER_CROP, v.getScaleType());
    }

    @Test
    public void cacheReuseFailuresAndRelativeUrls() throws Exception {
        avatar(url("/a.png"));
        TestStub.settle();
        // A second view for the same URL shows the image at once, and the server still counts one
        // request.
        assertTrue(loaded(avatar(url("/a.png"))));
        assertEquals(1, (int) hits.get("/a.png"));

        ImageView reused = avatar(url("/b.png"));
        // Loading an empty URL into the same view replaces the pending load. The earlier request
        // still reaches the server once, but its image is not applied and the tag is cleared.
        AvatarLoader.load(ctx, reused, "", R.drawable.ic_app_ribs);
        TestStub.settle();
        assertEquals(1, (int) hits.get("/b.png"));
        assertFalse(loaded(reused));
        assertNull(reused.getTag());

        ImageView gone = avatar(url("/gone.png"));
        TestStub.settle();
        assertFalse(loaded(gone));
        avatar(url("/gone.png"));
        TestStub.settle();
        // The failure is not remembered: a second view for the missing path asks the server again,
        // which makes two requests.
        assertEquals(2, (int) hits.get("/gone.png"));

        Field base = ApiClient.class.getDeclaredField("preferredBase");
        base.setAccessible(true);
        // preferredBase is pointed at the server root so a path without a host is loaded from it.
        // finally sets it to the first API_ENDPOINTS entry for later tests.
        base.set(null, url(""));
        try {
            ImageView rel = avatar("/media/r.png");
            TestStub.settle();
            assertTrue(loaded(rel));
            assertEquals(1, (int) hits.get("/media/r.png"));
        } finally {
            base.set(null, ApiClient.API_ENDPOINTS[0]);
        }
    }
}
