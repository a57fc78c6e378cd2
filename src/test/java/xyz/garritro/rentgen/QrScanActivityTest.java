/*
 * Robolectric test of signing in on the website from a QR code chosen in the gallery. A plain
 * white image sets a not-found status and opens no dialog. A QR image issued by /auth/qr/create
 * opens a confirmation naming the signed-in user, and confirming marks that QR token confirmed on
 * the server. NATIVE graphics mode gives the encoded and decoded bitmaps real pixels.
 */
package xyz.garritro.rentgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanActivityTest {

    /**
     * Writes the image to a uniquely named cache file, clicks the gallery button, checks that an
     * ACTION_GET_CONTENT request was started, then returns the file's Uri as a successful result.
     */
    private void choose(QrScanActivity a, byte[] png) throws Exception {
        File f = new File(a.getCacheDir(), "pick" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(png); }
        a.galleryBtn.performClick();
        ShadowActivity sa = shadowOf(a);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        TestStub.settle();
    }

    @Test public void chosenQrConfirmsTokenAndPlainImageSendsNothing() throws Exception {
        TestStub.base();
        String user = TestStub.signIn(RuntimeEnvironment.getApplication()).getJSONObject("user").getString("username");
        QrScanActivity a = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        blank.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        choose(a, bytes.toByteArray());
        assertEquals("❌ QR-код на изображении не найден", a.statusView.getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        JSONObject qr = TestStub.call("POST", "/auth/qr/create", "{}", null);
        String img = qr.getString("qr_image");
        // The part of qr_image after the first comma is decoded from Base64 into the image bytes.
        choose(a, Base64.getDecoder().decode(img.substring(img.indexOf(',') + 1)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Войти на сайте как " + user + "?", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStub.settle();
        assertEquals("✅ Вход на сайте подтверждён", a.statusView.getText().toString());
        // The status endpoint is queried with the QR token and no session token.
        JSONObject st = TestStub.call("GET", "/auth/qr/status/" + qr.getString("token"), null, null);
        assertEquals("confirmed", st.getString("status"));
        assertEquals(user, st.getString("username"));
    }
}
