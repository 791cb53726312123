/*
 * Builds a vertical layout with a colour swatch above red, green and blue sliders, each ranging
 * 0-255. The colour is never stored on its own; it is always read back from the three slider
 * positions. One shared slider listener repaints the swatch on every change but forwards only
 * changes the user makes.
 */
package com.ralvetia.android.lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a colour with red, green and blue sliders under a swatch of the colour. Only the user's
 * changes are reported to the listener; setColor moves the sliders silently.
 */
public class ColorSelectorView extends LinearLayout {
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final View mSwatch;
    private final SeekBar[] mSliders = new SeekBar[3];
    private OnColorChangedListener mListener;

    /**
     * Shared by all three sliders. The setProgress calls in setColor can also land here, but with
     * fromUser false, so they reach no listener.
     */
    private final SeekBar.OnSeekBarChangeListener mSliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int color = getColor();
            mSwatch.setBackgroundColor(color);
            if (fromUser && mListener != null) {
                mListener.colorChanged(color);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    public ColorSelectorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 16 dp converted to pixels, used as the padding; the swatch is three times as tall.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        mSwatch = new View(context);
        addView(mSwatch, new LayoutParams(LayoutParams.MATCH_PARENT, pad * 3));

        for (int i = 0; i < mSliders.length; i++) {
            mSliders[i] = new SeekBar(context);
            mSliders[i].setMax(255);
            mSliders[i].setOnSeekBarChangeListener(mSliderListener);
            addView(mSliders[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public void setColor(int color) {
        mSliders[0].setProgress(Color.red(color));
        mSliders[1].setProgress(Color.green(color));
        mSliders[2].setProgress(Color.blue(color));
        // Painted here as well, because a slider whose value does not change sends no callback.
        mSwatch.setBackgroundColor(getColor());
    }

    int getColor() {
        // Always opaque; any alpha in a colour given to setColor is dropped.
        return Color.rgb(mSliders[0].getProgress(), mSliders[1].getProgress(), mSliders[2].getProgress());
    }
}
