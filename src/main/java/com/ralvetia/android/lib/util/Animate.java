/*
 * Shows or hides views with an animation, either at once or after a delay. Delayed calls are
 * posted on one static Handler, and the Runnable is kept per view in a static map so that
 * removeSchedulesFor or interruptSchedule can cancel it. The Handler is bound to the Looper of the
 * thread that loads the class, so the class must first be touched on a thread that has one,
 * usually the main thread.
 */
package com.ralvetia.android.lib.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.HashMap;

public class Animate {
    private static final Handler sHandler = new Handler();
    private static final HashMap<View,Runnable> sSchedules = new HashMap<View,Runnable>();

    public static void showView(final View view, final Animation animation, final boolean visible) {
        // Does nothing when the view is already in the target state, where hidden means INVISIBLE
        // or GONE.
        if (visible ? view.getVisibility() != View.VISIBLE : (view.getVisibility() != View.INVISIBLE && view.getVisibility() != View.GONE)) {
            view.startAnimation(animation);
            if (visible) {
                view.setVisibility(View.VISIBLE);
                animation.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation arg0) { }

                    @Override
                    public void onAnimationRepeat(Animation arg0) { }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                animation.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation arg0) { }

                    @Override
                    public void onAnimationRepeat(Animation arg0) { }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        view.setVisibility(View.GONE);
                    }
                });
            }
            // Visibility changes at once, and the end listener sets the same value again; hiding
            // always uses GONE.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void showView(final Context context, final View view, final int animationId, final boolean visible) {
        Animation animation = AnimationUtils.loadAnimation(context, animationId);
        showView(view, animation, visible);
    }

    public static void removeSchedulesFor(View view) {
        Runnable r = sSchedules.get(view);
        if (r != null) {
            sHandler.removeCallbacks(r);
            sSchedules.remove(view);
        }
    }

    /**
     * The map keeps only the newest Runnable per view. An earlier Runnable still posted is not
     * removed from the Handler here, so calling removeSchedulesFor first cancels it.
     */
    public static void scheduleShowView(final View view, final Animation animation, final boolean visible, final long delay) {
        Runnable r = new Runnable() {
            @Override
            public void run()
            {
                showView(view, animation, visible);
                synchronized (sSchedules) {
                    // The Runnable drops its own entry after it has run, so a later cancel finds
                    // nothing to remove.
                    sSchedules.remove(view);
                }
            }
        };
        sSchedules.remove(view);
        sSchedules.put(view, r);
        sHandler.postDelayed(r, delay);
    }

    public static void scheduleHideView(final View view, final Animation animation, final long delay) {
        scheduleShowView(view, animation, false, delay);
    }

    /**
     * Same effect as removeSchedulesFor, with the map removal done while holding the map's lock.
     */
    public static void interruptSchedule(View view) {
        Runnable r = sSchedules.get(view);
        if (r != null) {
            sHandler.removeCallbacks(r);
            synchronized (sSchedules) {
                sSchedules.remove(view);
            }
        }
    }
}
