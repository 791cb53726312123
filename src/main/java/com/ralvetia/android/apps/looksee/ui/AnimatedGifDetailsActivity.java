/*
 * Collects the GIF options: looping, frame delay, frame rate and a transparent color. It returns
 * them as a result intent whose extra keys are AnimatedGifEncoderService's own, so the caller can
 * pass them straight to the service. The result stays cancelled unless OK is pressed.
 */
package com.ralvetia.android.apps.looksee.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralvetia.android.apps.looksee.common.R;
import com.ralvetia.android.apps.looksee.service.AnimatedGifEncoderService;
import com.ralvetia.android.lib.colorpicker.ColorSelectorDialog;

/**
 *
 * Settings for the animated gif
 */
public class AnimatedGifDetailsActivity extends Activity {
    static final String           TAG        = AnimatedGifDetailsActivity.class.getSimpleName();

    /**
     * Color.WHITE is 0xFFFFFFFF, which is -1 as an int, the value the service reads as "no
     * transparent color". Keeping the default therefore sends no transparency.
     */
    private int                        mTransColor = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.animated_gif_details);
        // Set at once, so leaving by Back reports a cancel with no data.
        setResult(RESULT_CANCELED);
    }

    public void onPickTransColorClick(View v) {
        // The picked color is kept and shown as the button's background. The dialog opens on the
        // last choice.
        ColorSelectorDialog dlg = new ColorSelectorDialog(this, new ColorSelectorDialog.OnColorChangedListener() {

                @Override
                public void colorChanged(int color) {
                    mTransColor = color;
                    findViewById(R.id.btn_trans_color).setBackgroundColor(color);
                }
            }, mTransColor);

        dlg.show();
    }

    public void onOKClick(View v) {
        CheckBox    ck = (CheckBox) findViewById(R.id.chk_loop);
        EditText    edit = (EditText) findViewById(R.id.edit_frame_delay);
        Spinner    spin = (Spinner) findViewById(R.id.spin_frame_rate);
        Intent        data = new Intent();
        Object        sel = spin.getSelectedItem();
        int            frameRate = 0;

        // With nothing selected the rate stays 0. A selection that is not a number falls back to
        // 10.
        if (sel != null) {
            try {
                frameRate = Integer.valueOf(sel.toString());
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                frameRate = 10;
            }
        }

        int frameDelay = 0;

        try {
            // An empty or non-numeric field leaves the delay at 0. The service applies 0 through
            // setDelay, because it skips only -1.
            frameDelay = Integer.valueOf(edit.getText().toString());
        } catch (Throwable t) {
            // ignore it
        }

        data.putExtra(AnimatedGifEncoderService.EXTRA_FRAME_RATE, frameRate)
            .putExtra(AnimatedGifEncoderService.EXTRA_GIF_LOOP, ck.isChecked())
            .putExtra(AnimatedGifEncoderService.EXTRA_FRAME_DELAY, frameDelay)
            .putExtra(AnimatedGifEncoderService.EXTRA_TRANS_COLOR, mTransColor);
        setResult(RESULT_OK, data);
        finish();
    }
}
