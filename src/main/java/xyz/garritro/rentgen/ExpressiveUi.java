/*
 * Builds the themed drawables and views for the app's rounded, "expressive" look, all sized from
 * dp values through the two conversion helpers. Shape helpers return GradientDrawables whose
 * corner radii follow ThemeConfig. When expressiveShapes is on they alternate large and small
 * corners. The wallpaper routine stacks background color, an image or gradient layer, and a dim
 * overlay into a FrameLayout. The row, button and icon builders combine these drawables with
 * ExpressiveSwitch and AnimHelper press effects, while CookieAvatarView draws a wavy-edged
 * initials badge directly on a Canvas.
 */
package xyz.garritro.rentgen;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public final class ExpressiveUi {
    private ExpressiveUi() {}

    /**
     * Converts dp to whole pixels by rounding the display-metrics scaling, for use in layout
     * params, padding and stroke widths.
     */
    public static int dp(Context c, int v) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics())); }
    /**
     * Unrounded variant for corner radii and stroke widths, where fractional pixels are accepted.
     */
    public static float dpf(Context c, float v) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()); }

    public static GradientDrawable roundedBox(int fill, int stroke, float r, int strokeWidthPx) {
        GradientDrawable d = new GradientDrawable();
        // A stroke is added only for a positive width, so passing 0 gives a borderless shape
        // whatever the stroke color is.
        d.setColor(fill); d.setCornerRadius(r);
        if (strokeWidthPx > 0) d.setStroke(strokeWidthPx, stroke);
        return d;
    }
    /**
     * A 9999 px radius is larger than half of any normal button height, so the ends render as full
     * semicircles.
     */
    public static GradientDrawable pillDrawable(int fill, int stroke, int strokeWidthPx) { return roundedBox(fill, stroke, 9999f, strokeWidthPx); }

    public static GradientDrawable cardDrawable(Context c, ThemeConfig theme) {
        return cardDrawable(c, theme, theme.cardBg, theme.cardBorder);
    }

    public static GradientDrawable cardDrawable(Context c, ThemeConfig theme, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        float r = dpf(c, theme.cardRadiusDp);
        // Expressive style gives surface containers a softer, organic asymmetric shape.
        if (theme.expressiveShapes) {
            // The smaller radius is clamped at 8 dp. For example, cardRadiusDp 24 gives 14 dp,
            // while cardRadiusDp 12 gives 8 dp instead of 2.
            float alt = dpf(c, Math.max(8, theme.cardRadiusDp - 10));
            // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so the
            // large radius sits on two diagonal corners and the small one on the other two.
            d.setCornerRadii(new float[]{r, r, alt, alt, r, r, alt, alt});
        } else {
            d.setCornerRadius(r);
        }
        d.setStroke(dp(c, 1), stroke);
        return d;
    }

    // ---- Hero card ----
    public static GradientDrawable heroDrawable(Context c, ThemeConfig theme) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(theme.heroBg);
        // The hero card is slightly rounder than normal cards, capped at 34 dp. For example,
        // cardRadiusDp 24 gives 28 dp here, with an alternate radius of max(12, 18) = 18 dp.
        float r = dpf(c, Math.min(34, theme.cardRadiusDp + 4));
        if (theme.expressiveShapes) {
            float alt = dpf(c, Math.max(12, theme.cardRadiusDp - 6));
            d.setCornerRadii(new float[]{r, r, alt, alt, r, r, alt, alt});
        } else {
            d.setCornerRadius(r);
        }
        d.setStroke(dp(c, 1), theme.heroBorder);
        return d;
    }

    /**
     * Segment drawable for a vertically stacked group: the outer corners of the first and
     * last segments are fully rounded, the seams between segments use a small radius.
     */
    public static GradientDrawable segmentDrawable(Context c, int fill, int stroke, int index, int total) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        float pill = dpf(c, 20);
        float inner = dpf(c, 6);
        // A lone segment is rounded on all four corners. In a group, index 0 gets pill top corners
        // and small bottom corners, the last index the reverse, and middle segments are small on
        // every corner.
        if (total <= 1) {
            d.setCornerRadius(pill);
        } else if (index == 0) {
            d.setCornerRadii(new float[]{pill, pill, pill, pill, inner, inner, inner, inner});
        } else if (index == total - 1) {
            d.setCornerRadii(new float[]{inner, inner, inner, inner, pill, pill, pill, pill});
        } else {
            d.setCornerRadius(inner);
        }
        // A stroke of 0 means no border, matching the check in the pill button builders.
        if (stroke != 0) d.setStroke(dp(c, 1), stroke);
        return d;
    }

    // ---- Wallpaper ----
    public static void applyWallpaperBackground(FrameLayout root, ThemeConfig theme, Context ctx) {
        // Always start with the themed background color.
        root.setBackgroundColor(theme.bg);
        // Without a wallpaper the root keeps only the plain themed color and gets no extra child
        // views.
        if (!theme.hasWallpaper()) return;

        // Add wallpaper layer.
        if (ThemeConfig.WP_CUSTOM.equals(theme.wallpaperType)) {
            File f = new File(theme.wallpaperPath);
            if (f.exists()) {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // A sample size of 2 decodes half the width and half the height, a quarter of
                    // the pixels, which is enough for a cropped full-screen background.
                    opts.inSampleSize = 2; // we don't need full res for background
                    Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
                    if (bmp != null) {
                        ImageView iv = new ImageView(ctx);
                        iv.setImageBitmap(bmp);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Added as a child, so it draws above the root's background color. If the
                        // file is missing, fails to decode or throws, no image layer is added and
                        // the color shows through.
                        root.addView(iv, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                } catch (Exception ignored) {}
            }
        } else {
            int[] colors = getPresetGradientColors(theme.wallpaperType, theme);
            GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
            View bgView = new View(ctx);
            bgView.setBackground(grad);
            root.addView(bgView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // Add dim overlay on top.
        if (theme.wallpaperDim > 0.01f) {
            View overlay = new View(ctx);
            // The alpha is clamped to 0–230 so the wallpaper never fully disappears. For example,
            // dim 0.4 gives alpha 102, and dim 1.0 would give 255 but is clamped to 230.
            int alpha = Math.max(0, Math.min(230, Math.round(theme.wallpaperDim * 255f)));
            // Dark themes darken the wallpaper with black, light themes wash it out with white.
            int dimColor = theme.isDark ? 0x000000 : 0xFFFFFF;
            // The dim overlay is added last, so it sits above the image or gradient layer. It is
            // added even when the custom image layer was skipped.
            overlay.setBackgroundColor((alpha << 24) | (dimColor & 0x00FFFFFF));
            root.addView(overlay, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Each known preset has a three-stop palette for dark and for light themes, and the caller
     * draws it top-left to bottom-right.
     */
    public static int[] getPresetGradientColors(String preset, ThemeConfig theme) {
        if (ThemeConfig.WP_AURORA.equals(preset))
            return theme.isDark ? new int[]{0xFF0B132B, 0xFF1C2541, 0xFF1E4D4B} : new int[]{0xFFE0F2FE, 0xFFD1FAE5, 0xFFEDE9FE};
        if (ThemeConfig.WP_SUNSET.equals(preset))
            return theme.isDark ? new int[]{0xFF2B1228, 0xFF4A1E2E, 0xFF3E2723} : new int[]{0xFFFFEDD5, 0xFFFCE7F3, 0xFFFEF3C7};
        if (ThemeConfig.WP_MIDNIGHT.equals(preset))
            return theme.isDark ? new int[]{0xFF050816, 0xFF151934, 0xFF231942} : new int[]{0xFFE0E7FF, 0xFFEDE9FE, 0xFFF3E8FF};
        if (ThemeConfig.WP_FOREST.equals(preset))
            return theme.isDark ? new int[]{0xFF0B1F17, 0xFF143528, 0xFF1E3A2F} : new int[]{0xFFDCFCE7, 0xFFD1FAE5, 0xFFECFCCB};
        // unknown preset — gradient from the theme colors
        return new int[]{theme.bg, theme.surfaceContainer};
    }

    // ---- Switches / rows ----
    public static LinearLayout makeSwitchRow(Context ctx, ThemeConfig theme, String title, String subtitle,
                                             boolean checked, ExpressiveSwitch.OnCheckedChangeListener listener) {
        LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        int padV = dp(ctx, theme.compactMode ? 10 : 14); row.setPadding(dp(ctx,16), padV, dp(ctx,16), padV);
        LinearLayout txt = new LinearLayout(ctx); txt.setOrientation(LinearLayout.VERTICAL);
        // A zero width with weight 1 makes the text column take all the leftover width, which
        // pushes the switch to the right edge.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); lp.rightMargin = dp(ctx,12); txt.setLayoutParams(lp);
        TextView t = new TextView(ctx); t.setText(title); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); t.setTypeface(null, Typeface.BOLD); t.setTextColor(theme.textPrimary); txt.addView(t);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = new TextView(ctx); s.setText(subtitle); s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f); s.setTextColor(theme.textSecondary); s.setPadding(0, dp(ctx,2), 0, 0); txt.addView(s);
        }
        row.addView(txt);
        ExpressiveSwitch sw = new ExpressiveSwitch(ctx, theme, checked); sw.setOnCheckedChangeListener(listener); row.addView(sw);
        // A tap anywhere on the row toggles the switch with notify set to true, so the listener
        // fires just as it does for a direct tap on the switch.
        row.setOnClickListener(v -> sw.setChecked(!sw.isChecked(), true));
        return row;
    }

    // ---- Expressive switch: outlined track morphs into a filled one, thumb grows when on ----
    public static class ExpressiveSwitch extends View {
        public interface OnCheckedChangeListener { void onChanged(boolean checked); }
        private final ThemeConfig theme;
        /**
         * progress is set to the end state in the constructor, so the initial state draws without
         * animating.
         */
        private boolean checked; private float progress;
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private OnCheckedChangeListener listener;

        public ExpressiveSwitch(Context c, ThemeConfig theme, boolean initial) {
            super(c); this.theme = theme; checked = initial; progress = initial ? 1f : 0f;
            borderPaint.setStyle(Paint.Style.STROKE); borderPaint.setStrokeWidth(dpf(c, 1.5f));
            setClickable(true); setOnClickListener(v -> setChecked(!checked, true));
        }
        public void setOnCheckedChangeListener(OnCheckedChangeListener l) { listener = l; }
        public boolean isChecked() { return checked; }
        public void setChecked(boolean v, boolean notify) {
            // Setting the current value is a no-op, so it neither re-animates nor calls the
            // listener again.
            if (checked == v) return; checked = v;
            if (ThemeConfig.isAnimationsEnabled(getContext())) {
                // The animation starts from the current progress rather than 0 or 1, so toggling
                // again mid-animation reverses smoothly from where the thumb is.
                ValueAnimator anim = ValueAnimator.ofFloat(progress, v ? 1f : 0f);
                anim.setDuration(200);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.addUpdateListener(a -> { progress = (float) a.getAnimatedValue(); invalidate(); });
                anim.start();
            } else { progress = v ? 1f : 0f; invalidate(); }
            // The listener runs right away with the new value, before any animation has finished.
            if (notify && listener != null) listener.onChanged(v);
        }
        /**
         * The size is fixed at 54×32 dp, and the parent's measure specs are ignored.
         */
        @Override protected void onMeasure(int w, int h) { setMeasuredDimension(dp(getContext(),54), dp(getContext(),32)); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A radius of half the height makes the track ends full semicircles.
            float w = getWidth(), h = getHeight(), r = h / 2f;
            int trackOn = theme.primary; int trackOff = theme.surfaceContainerHighest;
            trackPaint.setColor(lerpColor(trackOff, trackOn, progress)); canvas.drawRoundRect(0, 0, w, h, r, r, trackPaint);
            if (progress < 0.99f) {
                // The outline fades out as the switch turns on. At progress 0.5, alpha is
                // round(127.5) = 128. At 0.99 and above, the border is skipped entirely.
                int ba = Math.round((1f-progress) * 255); borderPaint.setColor((ba << 24) | (theme.outline & 0x00FFFFFF));
                // The stroke is inset by half its width so it is not clipped at the view edges.
                float sw = borderPaint.getStrokeWidth(); canvas.drawRoundRect(sw/2, sw/2, w-sw/2, h-sw/2, r, r, borderPaint);
            }
            // At a height of 32 dp, the thumb radius grows from 8 dp (off) to about 11.8 dp (on).
            float tOff = h * 0.25f, tOn = h * 0.37f, thumbRadius = tOff + (tOn - tOff) * progress;
            // The thumb centre travels from h/2 to w − h/2, i.e. 16 dp to 38 dp at the fixed 54×32
            // dp size, keeping it inside the rounded ends.
            float cxOff = h * 0.5f, cxOn = w - h*0.5f; float cx = cxOff + (cxOn - cxOff) * progress;
            thumbPaint.setColor(lerpColor(theme.outline, theme.onPrimary, progress)); canvas.drawCircle(cx, r, thumbRadius, thumbPaint);
        }
        /**
         * Interpolates each ARGB channel separately, alpha included. t = 0 returns a, t = 1
         * returns b.
         */
        private static int lerpColor(int a, int b, float t) {
            int aa = Color.alpha(a), ar = Color.red(a), ag = Color.green(a), ab = Color.blue(a);
            int ba = Color.alpha(b), br = Color.red(b), bg = Color.green(b), bb = Color.blue(b);
            return Color.argb(Math.round(aa + (ba-aa)*t), Math.round(ar + (br-ar)*t), Math.round(ag + (bg-ag)*t), Math.round(ab + (bb-ab)*t));
        }
    }

    // ---- Icons and pill buttons ----
    public static ImageView tintedIcon(Context c, int resId, int color, int sizeDp) {
        ImageView iv = new ImageView(c); iv.setImageResource(resId); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // SRC_IN keeps the icon's shape and alpha but replaces its colors with the given color.
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // It uses LinearLayout params, which iconTextPillButton relies on when it casts them to
        // add a margin.
        int s = dp(c, sizeDp); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s); iv.setLayoutParams(lp); return iv;
    }

    public static LinearLayout iconPillButton(Context c, int resId, int fillColor, int strokeColor, int iconColor, int widthDp, int heightDp, int iconSizeDp, View.OnClickListener click) {
        LinearLayout btn = new LinearLayout(c); btn.setOrientation(LinearLayout.HORIZONTAL); btn.setGravity(Gravity.CENTER);
        btn.setClickable(true); btn.setFocusable(true);
        // A stroke color of 0 gives a stroke width of 0, so roundedBox draws no border.
        btn.setBackground(pillDrawable(fillColor, strokeColor, strokeColor != 0 ? dp(c,1) : 0));
        btn.setLayoutParams(new LinearLayout.LayoutParams(dp(c, widthDp), dp(c, heightDp)));
        btn.addView(tintedIcon(c, resId, iconColor, iconSizeDp));
        btn.setOnClickListener(click);
        AnimHelper.attachSpringPress(btn); return btn;
    }

    public static LinearLayout iconTextPillButton(Context c, int resId, String label, int fillColor, int strokeColor, int contentColor, int heightDp, int iconSizeDp, View.OnClickListener click) {
        LinearLayout btn = new LinearLayout(c); btn.setOrientation(LinearLayout.HORIZONTAL); btn.setGravity(Gravity.CENTER);
        btn.setClickable(true); btn.setFocusable(true);
        btn.setPadding(dp(c, 14), 0, dp(c, 14), 0);
        btn.setBackground(pillDrawable(fillColor, strokeColor, strokeColor != 0 ? dp(c,1) : 0));
        // A height of 0 or less leaves the layout params unset, so the parent's defaults apply
        // when the button is added.
        if (heightDp > 0) btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(c, heightDp)));
        ImageView icon = tintedIcon(c, resId, contentColor, iconSizeDp);
        LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) icon.getLayoutParams(); ilp.rightMargin = dp(c, 7);
        icon.setLayoutParams(ilp); btn.addView(icon);
        TextView t = new TextView(c); t.setText(label); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        t.setTypeface(null, Typeface.BOLD); t.setTextColor(contentColor); t.setSingleLine(true);
        btn.addView(t);
        btn.setOnClickListener(click);
        AnimHelper.attachSpringPress(btn); return btn;
    }

    public static void attachLeftIcon(TextView view, int resId, int sizeDp, int tintColor) {
        if (view == null || resId == 0) return;
        // Returns early when the view is null or the resource id is 0.
        Drawable d = view.getContext().getResources().getDrawable(resId);
        if (d == null) return;
        // mutate() keeps the color filter from affecting other users of the same drawable
        // resource. Explicit bounds are needed because setCompoundDrawables draws at the
        // drawable's own bounds.
        d = d.mutate(); int s = dp(view.getContext(), sizeDp); d.setBounds(0, 0, s, s);
        // A tint of 0 leaves the drawable's own colors.
        if (tintColor != 0) d.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        view.setCompoundDrawables(d, null, null, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), 8));
    }

    // ---- Cookie-shaped avatar: a circle with a scalloped 8-point wave boundary ----
    public static class CookieAvatarView extends View {
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int points = 8; // number of scallops
        /**
         * Defaults to "XR", and null passed to the constructor or setInitials falls back to the
         * same value.
         */
        private String initials = "XR";

        public CookieAvatarView(Context c, int bgColor, int textColor, String initials) {
            super(c); this.initials = initials != null ? initials : "XR";
            bgPaint.setColor(bgColor); bgPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(textColor); textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
        public void setInitials(String s) { initials = s != null ? s : "XR"; invalidate(); }
        public void setColors(int bgColor, int textColor) { bgPaint.setColor(bgColor); textPaint.setColor(textColor); invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Skips drawing before layout, while the view has no size yet.
            float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
            float cx = w / 2f, cy = h / 2f; float minD = Math.min(cx, cy);
            // Wavy scalloped boundary: amplitude 8.5% of the radius, frequency = points.
            float amp = minD * 0.085f, base = minD - amp; path.reset();
            double steps = 100;
            for (int i = 0; i < steps; i++) {
                // The angle starts at −π/2, the top of the circle, and goes once around in 100
                // straight-line steps.
                double t = (Math.PI * 2 * i / steps) - Math.PI / 2;
                // Shifting the angle by +π/2 makes the cosine equal 1 at the top, so a lobe peak
                // sits straight up. Multiplying by points gives 8 lobes per turn.
                float r = (float) (base + amp * Math.cos((t - (-Math.PI / 2)) * points));
                float x = cx + r * (float) Math.cos(t), y = cy + r * (float) Math.sin(t);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close(); canvas.drawPath(path, bgPaint);
            textPaint.setTextSize(minD * 0.72f);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The ascent is negative, so subtracting the average of ascent and descent moves the
            // baseline until the text's glyph box is centred on cy.
            float baselineY = cy - (fm.ascent + fm.descent) / 2f; canvas.drawText(initials, cx, baselineY, textPaint);
        }
    }
}
