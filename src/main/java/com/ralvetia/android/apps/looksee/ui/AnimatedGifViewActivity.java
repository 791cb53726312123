/*
 * Plays a GIF file given as the intent's data URI in a GifView, with play, pause, stop and
 * frame-step buttons. onCreate first sets a listener that shows decode progress in the action bar
 * subtitle and the window spinner, and resets the buttons whenever playback state changes. It then
 * passes the file to the view. Playback starts in onResume and stops in onPause.
 */
package com.ralvetia.android.apps.looksee.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ralvetia.android.apps.looksee.common.R;
import com.ralvetia.android.apps.looksee.encoder.gif.GifView;

import java.io.File;
import java.net.URI;

/**
 * Minimal GIF animator and viewer
 */
public class AnimatedGifViewActivity extends SherlockFragmentActivity {
    static final String               TAG = AnimatedGifViewActivity.class.getSimpleName();

    GifView mGifView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.animated_gif_view);
        mGifView = (GifView) findViewById(R.id.gif);

        final ActionBar    bar = getSupportActionBar();

        mGifView.setListener(new GifView.Listener() {

                // For 5 frames, stopped on index 4: play again, next and previous are all enabled,
                // since 4 < 5 and 4 > 0. With one frame, play again and next stay disabled.
                void setButtonStates() {
                    boolean    playing = mGifView.isPlaying();
                    int        findex = mGifView.getFrameIndex();
                    int        fcount = mGifView.getFrameCount();

                    findViewById(R.id.btn_play_again).setEnabled(!playing && fcount > 1);
                    findViewById(R.id.btn_stop).setEnabled(playing);
                    findViewById(R.id.btn_pause).setEnabled(playing);
                    findViewById(R.id.btn_next_frame).setEnabled(!playing && findex < fcount && fcount > 1);
                    findViewById(R.id.btn_prev_frame).setEnabled(findex > 0);
                }

                @Override
                public void onStop() {
                    setButtonStates();
                }

                @Override
                public void onPlay() {
                    setButtonStates();
                }

                @Override
                public void onPause() {
                    setButtonStates();
                }

                @Override
                public void onNextFrame(int newFrameId) {
                    setButtonStates();
                }

                @Override
                public void onPreviousFrame(int newFrameId) {
                    setButtonStates();
                }

                @Override
                public void onDecodeStep(final int step) {
                    Log.v(TAG, "onDecodeStep(): step=" + step);
                    // Decode callbacks post their view changes through runOnUiThread, so they work
                    // if GifView calls them off the main thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (bar != null) {
                                bar.setSubtitle(getString(R.string.load_frame_n_fmt, step));
                            }
                        }
                    });
                }

                @Override
                public void onDecodeStart() {
                    Log.v(TAG, "onDecodeStart()");
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setProgressBarIndeterminateVisibility(true);
                        }
                    });
                }

                @Override
                public void onDecodeFinish() {
                    Log.v(TAG, "onDecodeFinish()");
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setProgressBarIndeterminateVisibility(false);
                            setButtonStates();

                            final int    frames = mGifView.getFrameCount();
                            // The transport buttons show only for GIFs with more than one frame.
                            findViewById(R.id.transport_layout)
                                .setVisibility(frames > 1 ? View.VISIBLE : View.GONE);
                            if (bar != null) {
                                // A single frame gets its own text; otherwise the count fills the
                                // format, such as 12 for a 12-frame GIF.
                                String    s = frames == 1 ? getString(R.string.gif_one_frame)
                                    : getString(R.string.gif_n_frames_fmt, frames);
                                bar.setSubtitle(s);
                            }
                        }
                    });
                }
            });

        Uri            data = getIntent().getData();

        Log.v(TAG, "data=" + data);

        if (data != null) {
            try {
                // The Uri is turned into a java.net.URI to build the File. A URI whose scheme is
                // not "file" makes the File constructor throw, which shows a toast and closes the
                // screen.
                File    f = new File(new URI(data.toString()));

                Log.v(TAG, "file=" + f);
                setTitle(f.getName());
                mGifView.setGif(f);
            } catch (Throwable ex) {
                Log.e(TAG, ex.getMessage(), ex);
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }

        } else {
            Log.w(TAG, "No image specified");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback restarts on each resume, so it also starts the first time the screen opens.
        mGifView.play();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops rather than pauses, so returning to the screen plays again through onResume.
        if (mGifView.isPlaying()) {
            mGifView.stop();
        }
    }

    public void onPlayAgainClick(View v) {
        mGifView.play();
    }

    public void onPauseClick(View v) {
        mGifView.pause();
    }

    public void onStopClick(View v) {
        mGifView.stop();
    }

    public void onNextFrameClick(View v) {
        mGifView.nextFrame();
    }

    public void onPrevFrameClick(View v) {
        mGifView.prevFrame();
    }

    void setProgressText(String info) {
        // A non-null text shows the loading shade with that text; null hides the shade.
        if (info != null) {
            findViewById(R.id.loading_shade).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.loading_status)).setText(info);
        } else {
            findViewById(R.id.loading_shade).setVisibility(View.GONE);
        }
    }

}
