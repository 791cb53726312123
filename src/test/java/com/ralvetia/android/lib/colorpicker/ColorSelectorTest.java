/*
 * Checks the colour picker dialog as used by two callers: the pen colour on the main drawing
 * screen and the transparent colour on the GIF settings screen. Each test opens the dialog and
 * idles the main looper so that it shows. drag then finds the selector in the dialog and moves one
 * RGB slider to an end with real touch events. Each test then checks where the new colour lands:
 * in the paint view, the saved preference and the swatch, or in the result intent and the button
 * background.
 */
package com.ralvetia.android.lib.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ralvetia.android.apps.looksee.draw.LSDMain;
import com.ralvetia.android.apps.looksee.draw.R;
import com.ralvetia.android.apps.looksee.draw.widget.PaintView;
import com.ralvetia.android.apps.looksee.service.AnimatedGifEncoderService;
import com.ralvetia.android.apps.looksee.ui.AnimatedGifDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorSelectorTest {

    /** Finds the selector in the shown dialog and drags one slider (0 red, 1 green, 2 blue) to an end. */
    private static void drag(int channel, boolean toEnd) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorSelectorView selector = find(dialog.getWindow().getDecorView());
        // The sliders follow the selector's first child, so red is child 1, green child 2 and blue
        // child 3.
        SeekBar slider = (SeekBar) selector.getChildAt(channel + 1);
        long now = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // The last pixel column or column 0, which pushes the slider to its maximum or its
        // minimum.
        float x = toEnd ? slider.getWidth() - 1 : 0;
        // A full down, move and up gesture, sharing one time base, lets the SeekBar track the drag
        // as it would a user's.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Depth-first search of the view tree that returns the first ColorSelectorView it meets, or
     * null when there is none.
     */
    private static ColorSelectorView find(View v) {
        if (v instanceof ColorSelectorView) {
            return (ColorSelectorView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ColorSelectorView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void penColourPickedOnTheMainScreen() {
        LSDMain main = Robolectric.buildActivity(LSDMain.class).setup().get();
        main.onColorClick(null);
        // Lets the dialog show, so that ShadowDialog.getLatestDialog in drag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        drag(0, true);

        // The paint view is the first child of the paint area.
        PaintView paint = (PaintView) ((ViewGroup) main.findViewById(R.id.paint_area)).getChildAt(0);
        // Black was the pen colour; the red slider is now at its end.
        assertEquals(Color.RED, paint.getColor());
        // Read back with 0 as the default, so a missing "last.color" key fails the check.
        assertEquals(Color.RED, PreferenceManager.getDefaultSharedPreferences(main).getInt("last.color", 0));
        assertEquals(Color.RED, ((ColorDrawable) main.findViewById(R.id.color_view).getBackground()).getColor());
    }

    @Test
    public void transparentColourPickedForTheGif() {
        AnimatedGifDetailsActivity settings = Robolectric.buildActivity(AnimatedGifDetailsActivity.class).setup().get();
        settings.onPickTransColorClick(null);
        // Lets the dialog show before the slider is dragged.
        shadowOf(Looper.getMainLooper()).idle();
        // White is the starting colour; without green it is magenta.
        drag(1, false);
        settings.onOKClick(null);

        Intent result = shadowOf(settings).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Read with 0 as the default, so a missing extra cannot pass as magenta.
        assertEquals(Color.MAGENTA, result.getIntExtra(AnimatedGifEncoderService.EXTRA_TRANS_COLOR, 0));
        assertEquals(Color.MAGENTA, ((ColorDrawable) settings.findViewById(R.id.btn_trans_color).getBackground()).getColor());
    }
}
