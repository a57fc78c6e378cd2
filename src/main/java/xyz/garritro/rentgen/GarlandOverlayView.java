/*
 * Draws an animated string of lights across the top of a container. attachTop pins the view as a
 * 30 dp strip to the top of a FrameLayout. While the view is attached, a runnable invalidates it
 * every 60 ms. onDraw recomputes the wire and bulbs from the time elapsed since construction, so
 * no per-frame state is stored. Each frame traces a row of sagging arcs for the wire and hangs two
 * pulsing bulbs per arc exactly on that curve.
 */
package xyz.garritro.rentgen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class GarlandOverlayView extends View {
    /**
     * The paints are reused across frames: wire and cap are configured once in the constructor,
     * while the glow gets a fresh radial shader for each bulb.
     */
    private final Paint wirePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint capPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bulbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wirePath = new Path();

    /**
     * Set on attach and cleared on detach; the tick checks it first, so a callback that is already
     * queued ends the loop instead of reposting itself.
     */
    private boolean running = false;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            invalidate();
            postDelayed(this, 60L);
        }
    };

    /**
     * Start of the animation clock; it is set when the view is constructed, not when it is
     * attached.
     */
    private long startMs = System.currentTimeMillis();

    /**
     * Bulb colours are cycled by bulb index, so the pattern repeats every six bulbs.
     */
    private static final int[] BULB_COLORS = new int[] {
            0xFFFFD54F,
            0xFFFF5252,
            0xFF4ADE80,
            0xFF38BDF8,
            0xFFFF9F43,
            0xFFC084FC
    };

    public GarlandOverlayView(Context context) {
        super(context);
        // A view that is not clickable does not consume touches, so taps pass through to the views
        // underneath the strip.
        setClickable(false);
        setFocusable(false);
        wirePaint.setStyle(Paint.Style.STROKE);
        wirePaint.setStrokeWidth(ExpressiveUi.dpf(context, 1.8f));
        wirePaint.setColor(0xAA263238);

        capPaint.setStyle(Paint.Style.FILL);
        capPaint.setColor(0xFF1E293B);
    }

    /** Прилипает к верхнему краю контейнера (как реальный провод с лампочками). */
    public static void attachTop(FrameLayout container, Context context) {
        // Null arguments make this a no-op, so no overlay is added.
        if (container == null || context == null) return;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ExpressiveUi.dp(context, 30));
        lp.gravity = Gravity.TOP;
        GarlandOverlayView overlay = new GarlandOverlayView(context);
        container.addView(overlay, lp);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        // Removing the callback before posting keeps a single loop running even if attach runs
        // again without a detach in between.
        removeCallbacks(tick);
        post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        float t = (System.currentTimeMillis() - startMs) / 1000f;
        // One arc is allowed per 74 dp of width, clamped to 4 to 8 arcs; for example, 1080 px at
        // density 3 gives 1080 / 222 = 4 arcs of 270 px each.
        int arcs = Math.max(4, Math.min(8, w / ExpressiveUi.dp(getContext(), 74)));
        float arcWidth = w / (float) arcs;
        float amplitude = ExpressiveUi.dpf(getContext(), 9f);
        float baseY = ExpressiveUi.dpf(getContext(), 3f);

        wirePath.reset();
        wirePath.moveTo(0, baseY);
        for (int i = 0; i < arcs; i++) {
            float x0 = i * arcWidth;
            float x1 = (i + 1) * arcWidth;
            float cx = x0 + arcWidth * 0.5f;
            // The control point sits at twice the amplitude because a quadratic Bezier's midpoint
            // lies halfway to its control point, so each arc sags exactly amplitude below baseY.
            wirePath.quadTo(cx, baseY + amplitude * 2f, x1, baseY);
        }
        canvas.drawPath(wirePath, wirePaint);

        int bulbs = arcs * 2;
        float bulbRadius = ExpressiveUi.dpf(getContext(), 4.2f);
        float glowRadius = ExpressiveUi.dpf(getContext(), 13f);
        float capW = ExpressiveUi.dpf(getContext(), 4.2f);
        float capH = ExpressiveUi.dpf(getContext(), 3.6f);

        for (int i = 0; i < bulbs; i++) {
            // Bulbs sit at the centres of 2 × arcs equal slots; with 4 arcs, bulb 0 lands at w/16,
            // a quarter of the way into the first arc.
            float x = ((i + 0.5f) / bulbs) * w;
            float localArc = (x % arcWidth) / arcWidth;
            // This matches the Bezier exactly, because x runs linearly along each arc and the
            // curve's height is then 4·amplitude·u·(1−u); at u = 0.25 the bulb hangs
            // 0.75·amplitude below baseY.
            float y = baseY + 4f * amplitude * localArc * (1f - localArc);
            int color = BULB_COLORS[i % BULB_COLORS.length];
            // Pulse ranges from 0.04 to 1.0 with a period of about 2.24 s, and the 0.85 rad offset
            // per index keeps neighbouring bulbs out of step.
            float pulse = 0.52f + 0.48f * (float) Math.sin(t * 2.8f + i * 0.85f);
            // The glow alpha follows the pulse up to 145 but never drops below 24, so at pulse
            // 0.04 the raw value of 6 becomes 24.
            int glowAlpha = Math.max(24, Math.min(145, Math.round(145f * pulse)));
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            // The bulb centre hangs below the cap, with its top overlapping the cap bottom by 0.1
            // radius.
            float bulbY = y + capH + bulbRadius * 0.9f;
            glowPaint.setShader(new RadialGradient(
                    x, bulbY, glowRadius,
                    Color.argb(glowAlpha, r, g, b),
                    Color.argb(0, r, g, b),
                    Shader.TileMode.CLAMP));
            // Drawing order is glow, cap, body, then highlight, so each later layer covers the
            // earlier ones.
            canvas.drawCircle(x, bulbY, glowRadius, glowPaint);

            canvas.drawRect(x - capW * 0.5f, y - 1f, x + capW * 0.5f, y + capH,
                    capPaint);

            int bodyAlpha = Math.max(155, Math.min(255, Math.round(255f * (0.62f + pulse * 0.38f))));
            bulbPaint.setColor(Color.argb(bodyAlpha, r, g, b));
            canvas.drawCircle(x, bulbY, bulbRadius, bulbPaint);

            // The small white highlight up and to the left fades with the pulse, reaching at most
            // an alpha of 170.
            bulbPaint.setColor(Color.argb(Math.round(170f * pulse), 255, 255, 255));
            canvas.drawCircle(x - bulbRadius * 0.28f, bulbY - bulbRadius * 0.28f,
                    bulbRadius * 0.34f, bulbPaint);
        }
    }
}
