/*
 * Static helpers for short view animations: a staggered entrance for a container's children, a
 * press-and-release scale on a single view, and a fade between activities. None of them keeps
 * state between calls; the two view animations run on each view's own animate() animator. Each one
 * asks ThemeConfig.isAnimationsEnabled whether to animate, but attachSpringPress asks on every
 * touch rather than when it is attached.
 */
package xyz.garritro.rentgen;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public final class AnimHelper {

    private AnimHelper() {}

    /**
     * Поочерёдное появление видимых детей ViewGroup: fade + подъём.
     * Если анимации выключены — ничего не делает (дети остаются видимыми).
     */
    public static void animateEntrance(ViewGroup root) {
        if (root == null) return;
        if (!ThemeConfig.isAnimationsEnabled(root.getContext())) return;

        // The lift distance is 28 dp turned into pixels, so it looks the same on any screen; at
        // density 3.0 it is 84 px.
        final float density = root.getResources().getDisplayMetrics().density;
        final float travel = 28f * density;
        final DecelerateInterpolator ease = new DecelerateInterpolator(2.2f);

        // Only visible children advance the step, so hidden or gone children leave no gap in the
        // stagger.
        int step = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;

            // The start state is set before animating, so a child that is already on screen first
            // jumps to transparent and lowered, then rises back.
            child.setAlpha(0f);
            child.setTranslationY(travel);
            // The delay grows by 45 ms per visible child and stops at 360 ms: step 8 gives 8 × 45
            // = 360, so the ninth visible child and every later one start together.
            child.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(320)
                    .setStartDelay(Math.min(step * 45L, 360L))
                    .setInterpolator(ease)
                    .start();
            step++;
        }
    }

    /**
     * Тактильное нажатие для кнопок/карточек: лёгкое сжатие (0.965) на
     * ACTION_DOWN и мягкое «отпружинивание» к 1.0 на ACTION_UP/CANCEL.
     * Возвращает false, чтобы не мешать обычному onClick.
     */
    public static void attachSpringPress(View target) {
        if (target == null) return;
        // A view holds only one touch listener, so this replaces any listener set on it before.
        target.setOnTouchListener((v, event) -> {
            // The setting is read on every touch, so turning animations on or off applies without
            // attaching the listener again.
            if (!ThemeConfig.isAnimationsEnabled(v.getContext())) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.animate()
                        .scaleX(0.965f).scaleY(0.965f)
                        .setDuration(90)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // CANCEL is handled as well, so a press that slides off the view or is taken by a
                // parent does not leave the view shrunk; the overshoot briefly goes past 1.0
                // before it settles.
                v.animate()
                        .scaleX(1f).scaleY(1f)
                        .setDuration(180)
                        .setInterpolator(new OvershootInterpolator(1.6f))
                        .start();
            }
            return false;
        });
    }

    /**
     * Лёгкий переход между экранами (fade). Без анимаций — просто no-op.
     */
    public static void transitionFade(Activity activity) {
        if (activity == null) return;
        if (!ThemeConfig.isAnimationsEnabled(activity)) return;
        // This only affects the transition just started by startActivity or finish, so callers
        // need to call it right after one of those.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
