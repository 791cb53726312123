/*
 * Shows a ColorSelectorView starting at the given colour as the dialog's content, and passes each
 * colour the user sets to the caller's listener.
 */
package com.ralvetia.android.lib.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * Dialog showing a ColorSelectorView set to the initial colour; each colour the user picks is
 * passed to the listener.
 */
public class ColorSelectorDialog extends Dialog {
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final OnColorChangedListener mListener;
    private final int mInitialColor;

    public ColorSelectorDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ColorSelectorView view = new ColorSelectorView(getContext());
        view.setColor(mInitialColor);
        view.setOnColorChangedListener(new ColorSelectorView.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                // Called on every slider move, not once when the dialog closes, so the listener
                // also sees the colours in between.
                mListener.colorChanged(color);
            }
        });
        setContentView(view);
    }
}
