// Stands in for the app's server: codes, hashes and pictures (captcha, QR, TOTP) for StubServer.
package xyz.garritro.rentgen.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class StubCodes {
    private StubCodes() {}

    static final SecureRandom RND = new SecureRandom();
    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    // 5x7 dot font for the captcha digits 0-9, row by row.
    private static final String[] DIGITS = {
        "01110100011001110101110011000101110", "00100011000010000100001000010001110",
        "01110100010000100010001000100011111", "11111000100010000010000011000101110",
        "00010001100101010010111110001000010", "11111100001111000001000011000101110",
        "00110010001000011110100011000101110", "11111000010001000100010000100001000",
        "01110100011000101110100011000101110", "01110100011000101111000010001001100"};

    static long now() { return Instant.now().toEpochMilli(); }

    static String iso(long ms) { return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString(); }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return hex(b);
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RND.nextInt(10));
        return sb.toString();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String newSecret() {
        byte[] b = new byte[20];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        int buf = 0, bits = 0;
        for (byte x : b) {
            buf = (buf << 8) | (x & 0xff);
            bits += 8;
            while (bits >= 5) { sb.append(B32.charAt((buf >> (bits - 5)) & 31)); bits -= 5; }
        }
        if (bits > 0) sb.append(B32.charAt((buf << (5 - bits)) & 31));
        return sb.toString();
    }

    /** RFC 6238: HMAC-SHA1, 30 s steps, 6 digits. */
    static String totp(String secret, long step) {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (char c : secret.toUpperCase().replace("=", "").toCharArray()) {
            int v = B32.indexOf(c);
            if (v < 0) continue;
            buf = (buf << 5) | v;
            bits += 5;
            if (bits >= 8) { key.write((buf >> (bits - 8)) & 0xff); bits -= 8; }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String totpNow(String secret) { return totp(secret, now() / 30_000); }

    static boolean totpOk(String secret, String code) {
        if (secret == null || secret.isEmpty() || code == null) return false;
        long step = now() / 30_000;
        for (int d = -1; d <= 1; d++) if (totp(secret, step + d).equals(code.trim())) return true;
        return false;
    }

    static String captchaPng(String text) {
        int scale = 4, w = 30 + text.length() * 28, h = 50;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF1F5F9));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(RND.nextInt(0xFFFFFF)));
            g.drawLine(RND.nextInt(w), RND.nextInt(h), RND.nextInt(w), RND.nextInt(h));
        }
        for (int i = 0; i < text.length(); i++) {
            String glyph = DIGITS[text.charAt(i) - '0'];
            int x0 = 15 + i * 28, y0 = 8 + RND.nextInt(8);
            g.setColor(new Color(RND.nextInt(120), RND.nextInt(120), 80 + RND.nextInt(120)));
            for (int k = 0; k < 35; k++)
                if (glyph.charAt(k) == '1') g.fillRect(x0 + (k % 5) * scale, y0 + (k / 5) * scale, scale, scale);
        }
        g.dispose();
        return png(img);
    }

    static String qrPng(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            return png(img);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
