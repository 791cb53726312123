/*
 * Activity that lets the user choose frame size, frame rate and output format, plus an optional
 * MP3 track, and hands them back to its caller as extras. onCreate marks the result canceled and
 * restores the three spinner positions from default shared preferences. It fills the format
 * spinner through AffmpegClient's synchronous format callback. The upload button builds the result
 * from the current selections and the caller's own extras, saves the positions and finishes with
 * RESULT_OK. Leaving any other way keeps RESULT_CANCELED. A picked audio URI arrives through
 * onActivityResult and is kept only in memory.
 */
package com.ralvetia.android.apps.looksee.draw;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvetia.android.apps.looksee.common.AffmpegClient;
import com.ralvetia.android.apps.looksee.model.MovieFormat;
import com.ralvetia.android.lib.util.Intents;

/**
 * Collects framerate, size, etc for the movie-making project.
 */
public class CaptureEncodeSettings extends Activity implements View.OnClickListener {

    /**
     * Input. required.
     */
    public static final String EXTRA_WIDTH = "capture.param.width";

    /**
     * Input. required.
     */
    public static final String EXTRA_HEIGHT = "capture.param.height";

    /**
     * Input. required.
     */
    public static final String EXTRA_FRAMERATE = "capture.param.framerate";

    /**
     * Result value is the selected position in the format spinner, not a format object.
     */
    public static final String EXTRA_FORMAT = "capture.param.format";

    /**
     * Input. optional.
     */
    public static final String EXTRA_AUDIO_URI = "audio";

    /**
     * Used only as a preference key, holding the frame size spinner position; the result carries
     * width and height instead.
     */
    public static final String EXTRA_FRAMESIZE = "capture.param.framesize";

    /**
     * MIME type given to the content picker when attaching audio.
     */
    private static final String MIMETYPE_MP3 = "audio/mp3";

    private Spinner mFormatSpinner;
    private Spinner mFrameSizeSpinner;
    private Spinner mFrameRateSpinner;
    private SharedPreferences mPrefs;
    /**
     * Null means no audio; set from the picker result and cleared by the attach toggle.
     */
    private Uri mAudioUri = null;

    @Override
    protected void onCreate(Bundle bun) {
        super.onCreate(bun);

        setContentView(R.layout.capture_encode_settings);

        // Set first so that backing out before pressing upload reports a cancel.
        setResult(RESULT_CANCELED);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mFrameSizeSpinner = (Spinner)findViewById(R.id.spin_frame_size);
        // Preferences hold spinner positions under the same keys used for result extras, so
        // EXTRA_FRAMERATE stores a position here, for example the default 4, but the parsed rate
        // in the result.
        mFrameSizeSpinner.setSelection(mPrefs.getInt(EXTRA_FRAMESIZE, 0));

        mFrameRateSpinner = (Spinner)findViewById(R.id.spin_frame_rate);
        mFrameRateSpinner.setSelection(mPrefs.getInt(EXTRA_FRAMERATE, 4));

        mFormatSpinner = (Spinner)findViewById(R.id.spin_format);
        mFormatSpinner.setOnItemSelectedListener(mFormatSelectedListener);

        findViewById(R.id.button_upload).setOnClickListener(this);

        // The format callback runs before this returns, so the adapter is in place before the
        // saved position below is applied to it.
        loadMovieFormats(mFormatSpinner);

        int idx = mPrefs.getInt(EXTRA_FORMAT, 0);
        mFormatSpinner.setSelection(idx);

        LSDApp.get().trackPageView(getClass().getSimpleName());
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.button_upload: {

                // Width, height, rate and format come from the spinners; the caller's extras are
                // then merged in so the result keeps what was passed in.
                Intent ret = populate(new Intent());
                ret = Intents.addAnyExtrasFrom(ret, getIntent());

                if (mAudioUri != null) {
                    ret.putExtra(EXTRA_AUDIO_URI, mAudioUri);
                }
                else {
                    // Removing the key drops any audio extra copied from the caller's intent, so
                    // only this screen's choice is returned.
                    ret.removeExtra(EXTRA_AUDIO_URI);
                }

                // Save off settings.
                //
                mPrefs.edit()
                        .putInt(EXTRA_FRAMERATE, mFrameRateSpinner.getSelectedItemPosition())
                        .putInt(EXTRA_FRAMESIZE, mFrameSizeSpinner.getSelectedItemPosition())
                        .putInt(EXTRA_FORMAT, mFormatSpinner.getSelectedItemPosition())
                        .commit();

                // Preferences are committed synchronously above, before finishing, so the next
                // launch restores these same positions.
                setResult(RESULT_OK, ret);
                finish();
                break;
            }

            default:
                ;
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {

        // A cancelled pick leaves any earlier audio choice unchanged.
        if (resultCode == RESULT_OK) {

            switch (reqCode) {

                case AppConstants.REQ_PICK:
                    // Only the picker's request code is handled; the URI is taken from the
                    // returned intent's data.
                    mAudioUri = data.getData();
                    break;

                default:
                    ;
            }
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    public void onAttachAudioClick(View view) {

        // Acts as a toggle: a second press detaches the audio instead of picking again.
        if (mAudioUri != null) {

            mAudioUri = null;
        }
        else {

            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType(MIMETYPE_MP3);
            startActivityForResult(pick, AppConstants.REQ_PICK);
        }

        setAudioButtonState();
    }

    ////////////////////////////////////////////////
    //
    // Privates.

    private Intent populate(Intent i) {

        int width, height, frameRate;

        // The spinner position indexes mFrameSizes directly, so the two must stay the same length
        // and order.
        FrameSize fs = mFrameSizes[mFrameSizeSpinner.getSelectedItemPosition()];

        // Position 0 holds null, meaning no scaling, and still sends 640x480. Position 1 sends
        // 320x240.
        width = fs != null ? fs.width : 640;
        height = fs != null ? fs.height : 480;
        frameRate = 30;

        try {
            // Parses the selected label, so an item "24" gives 24. Any failure, such as a
            // non-numeric label or no selection, leaves the fallback of 30.
            frameRate = Integer.valueOf(mFrameRateSpinner.getSelectedItem().toString());
        }
        catch (Exception e) {}

        i.putExtra(EXTRA_WIDTH, width);
        i.putExtra(EXTRA_HEIGHT, height);
        i.putExtra(EXTRA_FRAMERATE, frameRate);
        // Sends the format position rather than the format itself.
        i.putExtra(EXTRA_FORMAT, mFormatSpinner.getSelectedItemPosition());

        return i;
    }

    private final AdapterView.OnItemSelectedListener mFormatSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    private void loadMovieFormats(final Spinner spinner) {

        AffmpegClient affmpeg = new AffmpegClient(this);
        affmpeg.querySupportedFormats(mFormatsReceiver);
    }

    private void setAudioButtonState() {
    }

    private final AffmpegClient.FormatListReceiver mFormatsReceiver = new AffmpegClient.FormatListReceiver() {
        @Override
        public void onFormatsResponse(MovieFormat[] supported) {

            // Cache the supported formats.
            LSDApp.get().setAvailableFormats(supported);

            // Stores the array through LSDApp before showing it, so the stored list and the
            // positions the spinner reports come from the same array.
            final Spinner spinner = (Spinner) findViewById(R.id.spin_format);
            final ArrayAdapter<MovieFormat> spinAdapter = new ArrayAdapter<MovieFormat>(
                    CaptureEncodeSettings.this,
                    android.R.layout.simple_spinner_item,
                    android.R.id.text1,
                    supported
            ) {
                // ArrayAdapter would show toString; both views are overridden to show each
                // format's getName in text1 instead.
                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {

                    view = super.getView(i, view, viewGroup);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setText(getItem(i).getName());

                    return view;
                }

                @Override
                public View getDropDownView(int i, View view, ViewGroup viewGroup) {

                    view = super.getDropDownView(i, view, viewGroup);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setText(getItem(i).getName());

                    return view;
                }
            };

            // Note fixing of dropdown style.
            spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The dropdown resource is set before the adapter is attached, so the open list uses
            // the platform dropdown row layout.
            spinner.setAdapter(spinAdapter);
        }
    };

    static class FrameSize {
        int width, height;

        FrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Order matches the frame size spinner: no scaling, then 320x240, 640x480 and 1024x768.
     */
    private static final FrameSize[] mFrameSizes = new FrameSize[] {

            null, /* no scaling. */
            new FrameSize(320, 240),
            new FrameSize(640, 480),
            new FrameSize(1024, 768)
    };
}
