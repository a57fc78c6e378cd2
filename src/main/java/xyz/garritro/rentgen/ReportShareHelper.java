/*
 * Renders a report JSON object into a fixed 1080×1220 PNG card and hands it to the system share
 * chooser with a caption. shareReportCard draws the image through renderCardBitmap, which stacks a
 * header, marketplace badge, wrapped title, verdict box, three stat boxes (via drawStatBox), an
 * extra info block and a footer, each placed relative to the block above it. The PNG goes to a
 * fixed file name in the app cache directory, so each call overwrites the previous card. Missing
 * JSON keys fall back to default text or zero, and any exception anywhere in the flow ends the
 * call with nothing shared.
 */
package xyz.garritro.rentgen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Строит и раздаёт карточку вердикта (PNG) через системный «Поделиться».
 */
public final class ReportShareHelper {

    /**
     * Only static helpers live here, so the private constructor blocks instantiation.
     */
    private ReportShareHelper() {}

    /**
     * The chooser gets FLAG_ACTIVITY_NEW_TASK, so this can be called with a non-activity context
     * as well as an activity.
     */
    public static void shareReportCard(Context context, JSONObject report) {
        // A null context or report returns at once, with nothing drawn, written or shared.
        if (context == null || report == null) {
            return;
        }
        try {
            Bitmap bitmap = renderCardBitmap(report);
            // The file name is constant, so every share writes over the same cached image.
            File outFile = new File(context.getCacheDir(), "shared_report.png");
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                // PNG is lossless, so the quality value 95 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 95, fos);
            }
            // The bitmap is recycled only after it has been fully written, and it must not be used
            // after this point.
            bitmap.recycle();

            // The attached image is whatever this URI resolves to. It is not derived from outFile
            // in this method.
            Uri uri = ApkFileProvider.getReportUri();
            String productTitle = report.optString("product_title", "Товар");
            String productUrl = report.optString("product_url", "");
            String verdictTitle = report.optString("verdict_title", "Проверено в Рентгене Отзывов");
            // The caption is the verdict title, a dash and the product title, plus the URL on a
            // new line only when the URL is non-empty. With no URL the caption has no trailing
            // newline.
            String shareText = verdictTitle + " — " + productTitle
                    + (productUrl.isEmpty() ? "" : "\n" + productUrl);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            // Without this read grant, the receiving app could not open the content URI passed in
            // EXTRA_STREAM.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(share, "Поделиться вердиктом");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception ignored) {
        }
    }

    /**
     * All coordinates are absolute pixels with 96px side padding. Only the wrapped title height
     * varies, and every block below it shifts with afterTitle.
     */
    private static Bitmap renderCardBitmap(JSONObject json) {
        final int W = 1080;
        final int H = 1220;
        final int PAD = 96;
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // Фон
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs diagonally from the top-left corner to the bottom-right corner and is
        // clamped beyond those ends.
        Shader bgShader = new LinearGradient(0, 0, W, H,
                Color.parseColor("#0F172A"), Color.parseColor("#1E1B4B"), Shader.TileMode.CLAMP);
        bgPaint.setShader(bgShader);
        canvas.drawRect(0, 0, W, H, bgPaint);

        Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cardPaint.setColor(Color.parseColor("#182235"));
        // The card is inset 48px on every side. borderPaint strokes its outline here and is reused
        // later, in a new colour, for the verdict outline.
        RectF cardRect = new RectF(48, 48, W - 48, H - 48);
        canvas.drawRoundRect(cardRect, 44, 44, cardPaint);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
        borderPaint.setColor(Color.parseColor("#334155"));
        canvas.drawRoundRect(cardRect, 44, 44, borderPaint);

        // Заголовок
        TextPaint headerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setColor(Color.parseColor("#94A3B8"));
        headerPaint.setTextSize(32f);
        headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText("РЕНТГЕН ОТЗЫВОВ · APP.EXAMPLE", PAD, 126, headerPaint);

        // Маркетплейс
        String marketplace = json.optString("marketplace", "wildberries").toUpperCase(Locale.ROOT);
        // The value is uppercased with Locale.ROOT so the match ignores case without
        // locale-specific rules. Only an exact match on the one checked name gets the first colour
        // and label. Every other value, including the default, gets the second badge.
        int marketColor = "OZON".equals(marketplace) ? Color.parseColor("#005BFF") : Color.parseColor("#CB11AB");
        Paint marketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        marketPaint.setColor(marketColor);
        // The badge is 194px wide, right-aligned to the padding and spans y 86–140. Its label is
        // centred horizontally on baseline 122.
        RectF marketRect = new RectF(W - PAD - 194, 86, W - PAD, 140);
        canvas.drawRoundRect(marketRect, 27, 27, marketPaint);

        TextPaint marketTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        marketTextPaint.setColor(Color.WHITE);
        marketTextPaint.setTextSize(26f);
        marketTextPaint.setTextAlign(Paint.Align.CENTER);
        marketTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText("OZON".equals(marketplace) ? "OZON" : "WILDBERRIES", marketRect.centerX(), 122, marketTextPaint);

        // Название товара (многострочное с обрезкой)
        String title = json.optString("product_title", "Товар маркетплейса");
        TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(42f);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        int titleTop = 180;
        // The title wraps to 1080 − 2·96 = 888px and is limited to three lines, so text past the
        // third line is not drawn.
        StaticLayout titleLayout = StaticLayout.Builder.obtain(
                        title, 0, title.length(), titlePaint, W - PAD * 2)
                .setMaxLines(3)
                .setLineSpacing(6f, 1.0f)
                .build();
        // StaticLayout draws at the canvas origin, so it is translated first. restore() keeps the
        // later absolute coordinates unaffected.
        canvas.save();
        canvas.translate(PAD, titleTop);
        titleLayout.draw(canvas);
        canvas.restore();
        // For example, a layout height of 150 gives afterTitle = 180 + 150 + 36 = 366.
        int afterTitle = titleTop + titleLayout.getHeight() + 36;

        // Вердикт
        String level = json.optString("verdict_level", "buy");
        String verdictTitle = json.optString("verdict_title", "✅ Можно брать");
        String verdictReason = json.optString("verdict_reason", "");

        // The green pair applies to "buy" and to any unrecognised level. Only an exact "avoid" or
        // "caution" switches the colours.
        int verdictBg = Color.parseColor("#064E3B");
        int verdictText = Color.parseColor("#10B981");
        if ("avoid".equals(level)) {
            verdictBg = Color.parseColor("#7F1D1D");
            verdictText = Color.parseColor("#EF4444");
        } else if ("caution".equals(level)) {
            verdictBg = Color.parseColor("#78350F");
            verdictText = Color.parseColor("#F59E0B");
        }

        Paint verdictBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        verdictBgPaint.setColor(verdictBg);
        // The verdict box is 170px tall. The title baseline sits at +76 and the reason block
        // starts at +96, which leaves 74px for up to two reason lines.
        RectF verdictRect = new RectF(PAD, afterTitle, W - PAD, afterTitle + 170);
        canvas.drawRoundRect(verdictRect, 28, 28, verdictBgPaint);
        borderPaint.setColor(verdictText);
        canvas.drawRoundRect(verdictRect, 28, 28, borderPaint);

        TextPaint verdictTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        verdictTitlePaint.setColor(Color.WHITE);
        verdictTitlePaint.setTextSize(48f);
        verdictTitlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText(verdictTitle, PAD + 36, afterTitle + 76, verdictTitlePaint);

        TextPaint reasonPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        reasonPaint.setColor(Color.parseColor("#E2E8F0"));
        reasonPaint.setTextSize(28f);
        // The reason width is 888 − 72 = 816px, matching the 36px inner padding on both sides, and
        // it is capped at two lines. An empty reason yields an empty layout.
        StaticLayout reasonLayout = StaticLayout.Builder.obtain(verdictReason, 0, verdictReason.length(), reasonPaint, W - PAD * 2 - 72)
                .setMaxLines(2)
                .build();
        canvas.save();
        canvas.translate(PAD + 36, afterTitle + 96);
        reasonLayout.draw(canvas);
        canvas.restore();

        // 3 компактных стат-карточки в 1 ряд
        int statsTop = afterTitle + 206;
        double filteredRating = json.optDouble("filtered_rating", 0d);
        double originalRating = json.optDouble("original_rating", 0d);
        double fakePct = json.optDouble("fake_percentage", 0d);
        int trustScore = json.optInt("seller_trust_score", 0);
        int totalReviews = json.optInt("total_reviews", 0);
        String sellerName = json.optString("seller_name", "Продавец");

        // Three 284px boxes with two 18px gaps span 3·284 + 2·18 = 888px, exactly W − 2·PAD.
        int statW = 284;
        int gap = 18;
        int statH = 190;
        int statsLeft = PAD;
        // Locale.US keeps the decimal point regardless of device locale, e.g. 4.567 renders as
        // "4.57 ★".
        drawStatBox(canvas, statsLeft, statsTop, statW, statH,
                String.format(Locale.US, "%.2f ★", filteredRating),
                String.format(Locale.US, "на сайте %.1f ★", originalRating),
                "Честный рейтинг", Color.parseColor("#38BDF8"));
        // The accent turns red at 35% or more: 34.9 stays green and 35.0 turns red.
        drawStatBox(canvas, statsLeft + statW + gap, statsTop, statW, statH,
                String.format(Locale.US, "%.1f%%", fakePct),
                totalReviews + " отзывов",
                "Накрутка", Color.parseColor(fakePct >= 35 ? "#F87171" : "#34D399"));
        // A trust score of zero or below shows a dash instead of "0/100". A missing key also reads
        // as 0.
        drawStatBox(canvas, statsLeft + (statW + gap) * 2, statsTop, statW, statH,
                trustScore > 0 ? trustScore + "/100" : "—",
                sellerName,
                "Доверие продавцу", Color.parseColor("#A78BFA"));

        // Контрафакт / скидки / вывод — в один блок снизу
        int bottomTop = statsTop + statH + 36;
        Paint extraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        extraPaint.setColor(Color.parseColor("#0F172A"));
        RectF extraRect = new RectF(PAD, bottomTop, W - PAD, H - 150);
        canvas.drawRoundRect(extraRect, 28, 28, extraPaint);

        // Lines are collected in the order counterfeit, discount, summary, with a blank line
        // before the summary. The later trim removes the leading newline when only the summary
        // exists and the trailing newline when the summary is absent.
        StringBuilder info = new StringBuilder();
        String counterfeit = json.optString("counterfeit_title", "");
        if (!counterfeit.isEmpty()) {
            info.append(counterfeit).append("\n");
        }
        String discount = json.optString("discount_title", "");
        if (!discount.isEmpty()) {
            info.append(discount).append("\n");
        }
        String summary = json.optString("summary_verdict", "");
        if (!summary.isEmpty()) {
            info.append("\nИтог по отзывам: ").append(summary);
        }

        TextPaint infoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setColor(Color.parseColor("#CBD5E1"));
        infoPaint.setTextSize(30f);
        // Both trim() calls produce the same string, so the end index matches the text. The layout
        // is capped at six lines.
        StaticLayout infoLayout = StaticLayout.Builder.obtain(info.toString().trim(), 0, info.toString().trim().length(), infoPaint, W - PAD * 2 - 72)
                .setMaxLines(6)
                .setLineSpacing(8f, 1.0f)
                .build();
        canvas.save();
        canvas.translate(PAD + 36, bottomTop + 32);
        infoLayout.draw(canvas);
        canvas.restore();

        // Подпись
        TextPaint footerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        footerPaint.setColor(Color.parseColor("#64748B"));
        footerPaint.setTextSize(26f);
        footerPaint.setTextAlign(Paint.Align.CENTER);
        // The footer baseline at H − 86 = 1134 sits below the info block, which ends at 1070.
        canvas.drawText("Проверено приложением «Рентген Отзывов»", W / 2f, H - 86, footerPaint);

        return bmp;
    }

    /**
     * Draws one dark rounded box with a small title, a large accent-coloured value and a truncated
     * subtitle at fixed offsets 42, 108 and 152 from top. The caller chooses the position and
     * size.
     */
    private static void drawStatBox(Canvas canvas, int left, int top, int w, int h,
                                    String value, String sub, String title, int accent) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.parseColor("#0F172A"));
        RectF rr = new RectF(left, top, left + w, top + h);
        canvas.drawRoundRect(rr, 24, 24, fill);

        TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.parseColor("#94A3B8"));
        titlePaint.setTextSize(23f);
        canvas.drawText(title, left + 22, top + 42, titlePaint);

        TextPaint valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(accent);
        valuePaint.setTextSize(42f);
        valuePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText(value, left + 22, top + 108, valuePaint);

        TextPaint subPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        subPaint.setColor(Color.parseColor("#64748B"));
        subPaint.setTextSize(22f);
        // Subtitles longer than 18 chars become the first 17 chars plus an ellipsis, 18 in total.
        // Length is counted in UTF-16 units.
        String shortSub = sub.length() > 18 ? sub.substring(0, 17) + "…" : sub;
        canvas.drawText(shortSub, left + 22, top + 152, subPaint);
    }
}
