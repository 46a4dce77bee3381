/*
 * Wraps view animations built on ViewCompat: fades that toggle visibility, horizontal slides,
 * translation nudges and a bounce, plus lazily cached platform interpolators. Durations come from
 * two static fields that init overwrites with the platform's short and medium animation times.
 * Fade and slide helpers use the per-view animator from ViewCompat.animate, so each call sets its
 * own listener, and fade completion callbacks are skipped when the animation is cancelled.
 */
package com.renronix.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

public final class AnimUtils {
    private AnimUtils() {
    }

    /**
     * Loaded on first request and reused afterwards, so later calls ignore their context argument.
     */
    private static Interpolator fastOutSlowIn;
    private static Interpolator fastOutLinearIn;
    private static Interpolator linearOutSlowIn;

    /**
     * Defaults in milliseconds until init replaces both with the platform configuration values.
     */
    public static long MEDIUM_ANIMATION_DURATION = 400;
    public static long SHORT_ANIMATION_DURATION = 200;

    public static Interpolator getFastOutSlowInInterpolator(Context context) {
        if (fastOutSlowIn == null) {
            fastOutSlowIn = AnimationUtils.loadInterpolator(context,
                    android.R.interpolator.fast_out_slow_in);
        }
        return fastOutSlowIn;
    }

    public static Interpolator getFastOutLinearInInterpolator(Context context) {
        if (fastOutLinearIn == null) {
            fastOutLinearIn = AnimationUtils.loadInterpolator(context,
                    android.R.interpolator.fast_out_linear_in);
        }
        return fastOutLinearIn;
    }

    public static Interpolator getLinearOutSlowInInterpolator(Context context) {
        if (linearOutSlowIn == null) {
            linearOutSlowIn = AnimationUtils.loadInterpolator(context,
                    android.R.interpolator.linear_out_slow_in);
        }
        return linearOutSlowIn;
    }

    public static void addBounceAnimation(Context context, View view) {
        // Scales both axes from half size past full size to 1.3 and back to 1.0, giving an
        // overshoot pop.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.5F, 1.3F, 1.0F), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.5F, 1.3F, 1.0F));
        animator.setInterpolator(new AccelerateInterpolator());
        // Uses the platform short animation time directly rather than SHORT_ANIMATION_DURATION.
        animator.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.start();
    }

    /**
     * Call early with app resources; fades and slides read SHORT_ANIMATION_DURATION at the moment
     * they start.
     */
    public static void init(Resources resources) {
        SHORT_ANIMATION_DURATION = resources.getInteger(android.R.integer.config_shortAnimTime);
        MEDIUM_ANIMATION_DURATION = resources.getInteger(android.R.integer.config_mediumAnimTime);
    }

    public static void crossFade(View fadeOut, View fadeIn) {
        fadeIn(fadeIn);
        fadeOut(fadeOut);
    }

    /**
     * onComplete is tied to the fade-out, so it runs once the outgoing view is gone; the fade-in
     * has no callback.
     */
    public static void crossFade(View fadeOut, View fadeIn, Runnable onComplete) {
        fadeIn(fadeIn);
        fadeOut(fadeOut, onComplete, SHORT_ANIMATION_DURATION);
    }

    public static void fadeIn(View target) {
        fadeIn(target, null, SHORT_ANIMATION_DURATION);
    }

    public static void fadeIn(View target, long duration) {
        fadeIn(target, null, duration);
    }

    private static void fadeIn(View target, final Runnable runOnComplete, final long duration) {
        // Forcing alpha to 0 and making the view visible first means the fade always starts from
        // transparent, even if the view was hidden or partly faded.
        ViewCompat.setAlpha(target, 0F);
        target.setVisibility(View.VISIBLE);
        ViewCompat.animate(target)
                .alpha(1F)
                .setDuration(duration)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    // Set when the animation is cancelled so that onAnimationEnd, which still
                    // fires afterwards, skips the completion callback.
                    private boolean wasCanceled = false;

                    @Override
                    public void onAnimationCancel(View view) {
                        wasCanceled = true;
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        if (!wasCanceled && runOnComplete != null) {
                            runOnComplete.run();
                        }
                    }
                })
                .start();
    }

    public static void fadeOut(View target) {
        fadeOut(target, null, SHORT_ANIMATION_DURATION);
    }

    public static void fadeOut(View target, long duration) {
        fadeOut(target, null, duration);
    }

    public static void fadeOut(View target, final Runnable runOnComplete, final long duration) {
        ViewCompat.animate(target)
                .alpha(0F)
                .setDuration(duration)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    private boolean wasCanceled = false;

                    @Override
                    public void onAnimationCancel(View view) {
                        wasCanceled = true;
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        if (!wasCanceled) {
                            // Hiding the view and then restoring alpha to 1 leaves it fully
                            // opaque, so a later plain setVisibility(VISIBLE) shows it without
                            // another fade.
                            view.setVisibility(View.GONE);
                            ViewCompat.setAlpha(view, 1F);
                            if (runOnComplete != null) {
                                runOnComplete.run();
                            }
                        }
                    }
                })
                .start();
    }

    /**
     * Moves the view back to its layout position; the default listener makes it visible when the
     * slide starts, but a supplied listener replaces that and must handle visibility itself.
     */
    public static void slideIn(View view, ViewPropertyAnimatorListener listener) {
        ViewCompat.animate(view)
                .translationX(0)
                .setDuration(SHORT_ANIMATION_DURATION)
                .setListener(listener == null ? new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                        view.setVisibility(View.VISIBLE);
                    }
                } : listener)
                .start();
    }

    public static void slideOutLeft(View view, ViewPropertyAnimatorListener listener) {
        // Shifting by the negative width puts the view just past the left edge; a view not yet
        // laid out has width 0 and does not move.
        ViewCompat.animate(view)
                .translationX(-view.getWidth())
                .setDuration(SHORT_ANIMATION_DURATION)
                .setListener(listener == null ? new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        view.setVisibility(View.GONE);
                    }
                } : listener)
                .start();
    }

    /**
     * Mirror of slideOutLeft: a positive width offset moves the view off the right edge, and the
     * default listener hides it at the end.
     */
    public static void slideOutRight(View view, ViewPropertyAnimatorListener listener) {
        ViewCompat.animate(view)
                .translationX(view.getWidth())
                .setDuration(SHORT_ANIMATION_DURATION)
                .setListener(listener == null ? new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        view.setVisibility(View.GONE);
                    }
                } : listener)
                .start();
    }

    public static void ensureTranslationY(View view, int position) {
        // Skips starting an animation when the view already sits at the target offset.
        if (view.getTranslationY() != position) {
            // Passing null to setListener clears any fade or slide listener an earlier call left
            // on this view's animator.
            ViewCompat.animate(view)
                    .translationY(position)
                    .setDuration(SHORT_ANIMATION_DURATION)
                    .setListener(null)
                    .start();
        }
    }

    /**
     * Same as ensureTranslationY, on the horizontal axis.
     */
    public static void ensureTranslationX(View view, int position) {
        if (view.getTranslationX() != position) {
            ViewCompat.animate(view)
                    .translationX(position)
                    .setDuration(SHORT_ANIMATION_DURATION)
                    .setListener(null)
                    .start();
        }
    }
}
