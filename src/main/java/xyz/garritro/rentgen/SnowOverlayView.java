/*
 * Draws a non-interactive snowfall overlay whose flake count and speed come from a theme intensity
 * setting read once at construction. Flake positions are seeded lazily on the first draw that has
 * a nonzero size. Each onDraw paints every flake, moves it, wraps it at the edges and schedules
 * the next frame about 36 ms later, so the animation drives itself while the view keeps drawing.
 */
package xyz.garritro.rentgen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class SnowOverlayView extends View {
    private final int flakeCount;
    private final float speedMul;
    private final float[] x;
    private final float[] y;
    private final float[] speed;
    private final float[] radius;
    private final float[] drift;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean initialized = false;
    /**
     * The seed is fixed, so each new view yields the same sequence of flake values for the same
     * size.
     */
    private final Random rnd = new Random(2027);

    public SnowOverlayView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        int intensity = ThemeConfig.getSnowIntensity(context);
        // Intensity 0 gives 14 slow flakes and 2 gives 52 fast ones. Any other value falls back to
        // 28 flakes at normal speed.
        if (intensity == 0) {
            flakeCount = 14;
            speedMul = 0.75f;
        } else if (intensity == 2) {
            flakeCount = 52;
            speedMul = 1.45f;
        } else {
            flakeCount = 28;
            speedMul = 1.0f;
        }
        x = new float[flakeCount];
        y = new float[flakeCount];
        speed = new float[flakeCount];
        radius = new float[flakeCount];
        drift = new float[flakeCount];
        paint.setColor(Color.argb(155, 226, 238, 255));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass through to the views beneath.
        return false;
    }

    private void initFlakes(int width, int height) {
        for (int i = 0; i < flakeCount; i++) {
            x[i] = rnd.nextFloat() * width;
            y[i] = rnd.nextFloat() * height;
            // Fall speed is 1.1–3.0 px per frame and drift is ±0.35 px, both scaled by speedMul.
            speed[i] = (1.1f + rnd.nextFloat() * 1.9f) * speedMul;
            radius[i] = 2.2f + rnd.nextFloat() * 4.2f;
            drift[i] = (rnd.nextFloat() - 0.5f) * 0.7f * speedMul;
        }
        // Seeding happens once, so after a later resize the flakes keep their old positions until
        // they wrap.
        initialized = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if (!initialized) {
            initFlakes(w, h);
        }
        for (int i = 0; i < flakeCount; i++) {
            canvas.drawCircle(x[i], y[i], radius[i], paint);
            y[i] += speed[i];
            x[i] += drift[i];
            // A flake more than 10px past the bottom reenters at −10 at a random x. Overflow past
            // either side wraps it to the opposite edge.
            if (y[i] > h + 10) {
                y[i] = -10;
                x[i] = rnd.nextFloat() * w;
            }
            if (x[i] < -10) {
                x[i] = w + 5;
            }
            if (x[i] > w + 10) {
                x[i] = -5;
            }
        }
        postInvalidateDelayed(36);
    }
}
