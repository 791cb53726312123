/*
 * Runs the main drawing screen of a frame-by-frame sketch tool. One canvas shows the current frame
 * of a capture directory, and the prev, next, seek and frame-option controls save the canvas to
 * that frame's JPEG file and load another. FrameSaver holds the capture and the position, and
 * PaintView holds the pixels. Prev, next and seek moves follow one order: write the canvas back if
 * mFrameModified is set, change the position, then import the new file or clear the canvas. Undo
 * keeps the latest canvas as JPEG bytes in mUndoBuffer, with earlier states on mUndoList. One
 * Handler drives panel auto-hiding, debounced seeking and ad refresh.
 */
package com.ralvetia.android.apps.looksee.draw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvetia.android.apps.looksee.common.AffmpegClient;
import com.ralvetia.android.apps.looksee.draw.adapter.FrameAdapter;
import com.ralvetia.android.apps.looksee.draw.dialog.ColorPickerDialog;
import com.ralvetia.android.apps.looksee.draw.dialog.ColorPickerDialog.OnColorChangedListener;
import com.ralvetia.android.apps.looksee.draw.model.FileUndoStack;
import com.ralvetia.android.apps.looksee.draw.widget.PaintView;
import com.ralvetia.android.apps.looksee.draw.widget.PaintView.DrawListener;
import com.ralvetia.android.apps.looksee.draw.widget.PaintView.Mode;
import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.apps.looksee.screen.help.HelpScreen;
import com.ralvetia.android.lib.util.Animate;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

public class LSDMain extends Activity {
    private static final String TAG = LSDMain.class.getSimpleName();

    /**
     * Milliseconds between ad reloads; MSG_NEW_AD re-posts itself with this delay, so one message
     * keeps the refresh going until onDestroy removes it.
     */
    private static final int AD_REFRESH_INTERVAL = 60000;
    /**
     * Milliseconds an option panel stays up before its hide message fires; the seek panel uses
     * 4000 ms (times 4/3) when opened and 1500 ms (half) after a seek-bar drag.
     */
    private static final int PANEL_HIDE_DELAY = 3000;

    /**
     * Message codes read by mHandler's callback; any other what value is reported as not handled.
     */
    private static final int MSG_MOVE_TO_FRAME = 1001;
    private static final int MSG_HIDE_SEEK_PANEL = 1002;
    private static final int MSG_HIDE_FRAME_OPTIONS_PANEL = 1003;
    private static final int MSG_HIDE_PEN_PANEL = 1004;
    private static final int MSG_MOVE_NEXT = 1005;
    private static final int MSG_MOVE_PREV = 1006;
    private static final int MSG_HIDE_CLR_OPTIONS_PANEL = 1007;
    private static final int MSG_NEW_AD = 1008;

    private FrameSaver mFrameSaver;
    private PaintView mPaintView;
    private ImageView mHintArea;
    private TextView mFrameCountArea;
    private TextView mXyTouchArea;
    private TextView mToolArea;
    private SharedPreferences mPrefs;
    private Animation mFadeOut;
    /**
     * Set by a touch move or a frame copy and cleared after each save or move; when false, leaving
     * a frame skips the JPEG write.
     */
    private boolean mFrameModified;
    private FrameAdapter mFrameAdapter;
    private View mFrameSeekPanel;
    private View mFrameOptionsPanel;
    private View mColorOptionsPanel;
    private View mPenOptionsPanel;
    private SeekBar mFrameSeekBar;
    private TextView mFrameSeekFrame;
    private AdView mAdView;
    /**
     * Canvas bitmap taken at the start of the latest moveToNextFrame; copyPreviousFrame prefers it
     * over reading the previous file.
     */
    private Bitmap mLastFrameBitmap;
    /**
     * JPEG bytes of the canvas as it is now; these bytes only go onto the stack when the next
     * pushUndo replaces them.
     */
    private byte[] mUndoBuffer;

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean hndld = true;
            switch (msg.what) {
                case MSG_MOVE_TO_FRAME: {
                    // arg1 carries the seek-bar progress, used as the target position.
                    int pos = msg.arg1;
                    // A drawn frame is written back before another one is loaded, as prev and next
                    // do.
                    if (mFrameModified) {
                        try {
                            mPaintView.exportTo(mFrameSaver.currentFile(), CompressFormat.JPEG);
                        } catch (Exception ex) {
                            displayError(ex);
                        }
                    }
                    resetModified();
                    LSDMain.this.moveTo(pos);
                    break;
                }
                case MSG_HIDE_SEEK_PANEL:
                    hideFrameSeekPanel();
                    break;
                case MSG_HIDE_FRAME_OPTIONS_PANEL:
                    hideFrameOptionsPanel();
                    break;
                case MSG_HIDE_PEN_PANEL:
                    hidePenOptionsPanel();
                    break;
                case MSG_MOVE_NEXT:
                    moveToNextFrame();
                    break;
                case MSG_MOVE_PREV:
                    moveToPreviousFrame();
                    break;
                case MSG_HIDE_CLR_OPTIONS_PANEL:
                    hideColorOptionsPanel();
                    break;
                case MSG_NEW_AD:
                    doNewAd();
                    // Re-posting here makes the refresh repeat every 60 s for as long as the
                    // message is not removed.
                    LSDMain.this.mHandler.sendEmptyMessageDelayed(MSG_NEW_AD, AD_REFRESH_INTERVAL);
                    break;
                default:
                    // Returning false lets the Handler fall back to its own handleMessage for
                    // unknown codes.
                    hndld = false;
                    break;
            }
            return hndld;
        }
    });

    /**
     * Stack of earlier canvas states as JPEG byte arrays, created with a capacity argument of 10;
     * its size decides whether the Undo menu item is enabled.
     */
    private final FileUndoStack mUndoList = new FileUndoStack(10);

    /**
     * Applies a picked background color to the canvas and stores it under last.bg.color so
     * onCreate restores it on the next launch.
     */
    private final OnColorChangedListener mBackgroundColorListener = new OnColorChangedListener() {
        @Override
        public void colorChanged(int color) {
            mPaintView.setBackgroundColor(color);
            mPrefs.edit().putInt("last.bg.color", color).commit();
        }
    };

    /**
     * Links canvas touches to the frame state: a move marks the frame modified and shows the
     * coordinates, and lifting the finger enables Next and records an undo state.
     */
    private final DrawListener mDrawListener = new DrawListener() {
        @Override
        public void onDataImported(PaintView view) {
            // NOP
        }

        @Override
        public void onTouchUp(PaintView view, float x, float y) {
            Log.v(TAG, "onTouchUp()");
            // setDirectionButtonStates turns Next off at the last frame; a finished stroke turns
            // it back on so the drawing can be moved on to a new frame.
            findViewById(R.id.btn_next).setEnabled(true);
            // Each finished stroke becomes one undo step.
            pushUndo();
        }

        @Override
        public void onTouchMove(PaintView view, float x, float y) {
            mFrameModified = true;
            showTouchXY(x, y);
        }

        @Override
        public void onTouchDown(PaintView view, float x, float y) {
            // NOP
        }
    };

    /**
     * Applies a picked pen color, stores it under last.color and repaints the small color swatch.
     */
    private final OnColorChangedListener mColorChangeListener = new OnColorChangedListener() {
        @Override
        public void colorChanged(int color) {
            mPaintView.setColor(color);
            mPrefs.edit().putInt("last.color", color).commit();
            setColorIndicator(color);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        mFrameSaver = new FrameSaver();
        mFrameAdapter = new FrameAdapter(this);

        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_slow);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        ((FrameLayout)findViewById(R.id.paint_area)).addView(mPaintView = new PaintView(this));
        mPaintView.setDrawListener(mDrawListener);
        mPaintView.setBackgroundColor(Color.WHITE);

        // The view's own pen size is the default used when no last.pen.size was saved.
        int size = mPaintView.getPenSize();
        // The saved mode is the index of the tool list item, read back through Mode.from; Draw's
        // ordinal is used on the first launch.
        Mode pvMode = Mode.from(mPrefs.getInt("last.mode", Mode.Draw.ordinal()));
        int clr = mPrefs.getInt("last.color", Color.BLACK);

        mPaintView.setColor(clr);
        mPaintView.setBackgroundColor(mPrefs.getInt("last.bg.color", Color.WHITE));
        mPaintView.setMode(pvMode);
        // Clamped to at least 1, so a stored 0 gives a pen size of 1.
        mPaintView.setPenSize(Math.max(1, mPrefs.getInt("last.pen.size", size)));
        mPaintView.setNarrowInvalidate(true);

        setColorIndicator(clr);

        mFrameCountArea = (TextView)findViewById(R.id.frame_view);
        mFrameCountArea.setVisibility(View.GONE);
        mXyTouchArea = (TextView)findViewById(R.id.touch_xy_view);
        mXyTouchArea.setVisibility(View.GONE);
        mToolArea = (TextView)findViewById(R.id.tool_view);

        mHintArea = (ImageView)findViewById(R.id.hint_area);
        // ImageView alpha runs from 0 to 255, so 40 draws the hint image at about 16% opacity.
        mHintArea.setAlpha(40);

        showToolSettings();

        // Returns true for every touch, so a touch landing on a panel is consumed there and does
        // not reach views behind it.
        final OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };

        mFrameSeekPanel = findViewById(R.id.frame_seek_panel);
        mFrameSeekPanel.setOnTouchListener(touchListener);
        mFrameOptionsPanel = findViewById(R.id.frame_options_panel);
        mFrameOptionsPanel.setOnTouchListener(touchListener);
        mPenOptionsPanel = findViewById(R.id.pen_options_panel);
        mPenOptionsPanel.setOnTouchListener(touchListener);
        mColorOptionsPanel = findViewById(R.id.color_options_panel);
        mColorOptionsPanel.setOnTouchListener(touchListener);

        mFrameSeekBar = (SeekBar)findViewById(R.id.seek_frame);
        mFrameSeekFrame = (TextView)findViewById(R.id.lbl_seeked_frame);
        mFrameSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mFrameSeekFrame.setText(Integer.toString(progress));
                if (fromUser) {
                    Animate.interruptSchedule(mFrameSeekPanel);
                    // Removing the pending move before posting a new one debounces the drag: only
                    // a position held for 200 ms is loaded, so a quick slide from 3 to 9 loads
                    // frame 9 alone.
                    mHandler.removeMessages(MSG_MOVE_TO_FRAME);
                    mHandler.removeMessages(MSG_HIDE_SEEK_PANEL);
                    Message m = mHandler.obtainMessage(MSG_MOVE_TO_FRAME, progress, 0, null);
                    mHandler.sendMessageDelayed(m, 200);
                    // The hide timer restarts on each drag step, so the panel closes 1500 ms after
                    // the last change.
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE_SEEK_PANEL, PANEL_HIDE_DELAY / 2);
                }
            }
        });

        // Reopens the capture directory used last time, if it still exists on disk.
        String lastCapture = mPrefs.getString("last.capture.name", null);
        if (lastCapture != null){
            File dir = new File(lastCapture);
            if (dir.exists()) {
                mFrameSaver.setCapture(Capture.from(dir));
                showLastCaptureFrame();
            }
        }

        // Help opens once, one second after the first launch, and the flag is written only when
        // that delayed run happens.
        if (!mPrefs.getBoolean("showed.intro", false)){
            mHintArea.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHelp();
                    mPrefs.edit().putBoolean("showed.intro", true).commit();
                }
            }, 1000);
        }

        // Seeds mUndoBuffer with the starting canvas; the 1000 ms delay falls after the 500 ms
        // import in showLastCaptureFrame, so a restored frame is what gets recorded.
        mHintArea.postDelayed(new Runnable() {
            @Override
            public void run() {
                pushUndo();
            }
        }, 1000);


        // Long-pressing either direction button opens the seek panel.
        OnLongClickListener listener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showFrameSeekPanel();
                return true;
            }
        };

        findViewById(R.id.btn_prev).setOnLongClickListener(listener);
        findViewById(R.id.btn_next).setOnLongClickListener(listener);
        findViewById(R.id.btn_options).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showFrameOptionsPanel();
                return true;
            }
        });
        findViewById(R.id.btn_color).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showColorOptionsPanel();
                return true;
            }
        });
        findViewById(R.id.btn_tool).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPenOptionsPanel();
                return true;
            }
        });

        findViewById(R.id.hint_overlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });

        // The hint overlay appears by itself only on the first launch; the menu can show it again,
        // and a tap hides it.
        boolean showed = mPrefs.getBoolean("showed.hints", false);
        if (!showed) {
            findViewById(R.id.hint_overlay).setVisibility(View.VISIBLE);
            mPrefs.edit().putBoolean("showed.hints", true).commit();
        } else {
            findViewById(R.id.hint_overlay).setVisibility(View.GONE);
        }

        setDirectionButtonStates();

        // Ads are set up only when no encoder service is found; otherwise mAdView stays null and
        // doNewAd does nothing.
        Intent encoder = AffmpegClient.findEncoderService(this);
        if (encoder == null) {
            // Create the adView
            mAdView = new AdView(this, AdSize.BANNER, getString(R.string.admob_pub_id));
            ((FrameLayout)findViewById(R.id.ad_area)).addView(mAdView);
            // Starts the MSG_NEW_AD cycle at once; the handler then re-posts it every
            // AD_REFRESH_INTERVAL.
            mHandler.sendEmptyMessage(MSG_NEW_AD);
        } else {
            mAdView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing MSG_NEW_AD keeps the self-re-posting ad cycle from running on after the
        // activity ends.
        clearUndo();
        mHandler.removeMessages(MSG_NEW_AD);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.options_menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        // Undo is enabled only when at least one earlier state is on the stack; code that changes
        // the stack calls invalidateOptionsMenu so this runs again.
        if ((mi = menu.findItem(R.id.menu_undo)) != null) {
            int size = mUndoList.size();
            Log.v(TAG, "onPrepareOptionsMenu(): undo size=" + size);
            mi.setEnabled(size > 0);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores the most recent earlier state. Example: the blank canvas is seeded as mUndoBuffer,
     * then stroke A makes pushUndo push blank and keep A; undo pops blank into mUndoBuffer and
     * imports it, which leaves the stack empty and Undo disabled.
     */
    void doUndoIfPossible() {
        int size = mUndoList.size();
        Log.v(TAG, "doUndoIfPossible(): undo size=" + size);
        if (size > 0) {
            try {
                mUndoBuffer = mUndoList.pop();
                Log.v(TAG, "popped " + mUndoBuffer);
                final InputStream in = new ByteArrayInputStream(mUndoBuffer);
                try {
                    // Import failures are only logged, so the canvas keeps its content while
                    // mUndoBuffer already holds the popped state.
                    mPaintView.importFrom(in, false);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                } finally {
                    try {
                        in.close();
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    public void onBackPressed() {
        // Back first hides the first visible panel in this order, one per press. The exit
        // confirmation appears only when no panel is showing.
        for (View v : new View[] {mFrameSeekPanel, mFrameOptionsPanel, mPenOptionsPanel, mColorOptionsPanel}) {
            if (v.isShown()) {
                Animate.showView(v, mFadeOut, false);
                return;
            }
        }
        showDialog(AppConstants.DLG_EXIT_CONFIRM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hndld = true;
        switch (item.getItemId()) {
            case R.id.captures:
                // The capture list answers through onActivityResult with REQ_PICK.
                startActivityForResult(new Intent(this, CaptureListActivity.class), AppConstants.REQ_PICK);
                break;
            case R.id.help:
                showHelp();
                break;
            case R.id.new_capture:
                onNewCapture();
                break;
            case R.id.clear:
                mPaintView.clear();
                break;
            case R.id.menu_undo:
                doUndoIfPossible();
                break;
            case R.id.menu_show_overlay:
                findViewById(R.id.hint_overlay).setVisibility(View.VISIBLE);
                break;
            case R.id.send_logs:
                LSDApp.get().sendDiagnostics(false);
                break;
            case R.id.quit:
                finish();
                break;
            default:
                hndld = super.onOptionsItemSelected(item);
                break;
        }
        return hndld;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // Refills the adapter each time the dialog is shown again, because onCreateDialog
            // builds a managed dialog only once per id.
            case AppConstants.DLG_COPY_FRAME:
                mFrameAdapter.set(mFrameSaver.getCapture()
                        .resetPictures()
                        .getPictures());
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog rv;
        switch (id) {
            case AppConstants.DLG_COPY_FRAME:
                // The adapter is filled from a fresh picture list; a tapped row index is passed to
                // copyFrameFrom as the frame position.
                mFrameAdapter.set(mFrameSaver.getCapture()
                        .resetPictures()
                        .getPictures());

                rv = new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_copy_frame_title)
                .setAdapter(mFrameAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int item) {
                        copyFrameFrom(item);
                    }
                })
                .create();
                break;

            case AppConstants.DLG_DELETE_CONFIRM:
                rv = new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_delete_frame_title)
                .setMessage(R.string.dlg_delete_frame_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDeleteFrameConfirm();
                    }
                })
                .create();
                break;

            case AppConstants.DLG_PEN_SIZE:
                View v = LayoutInflater.from(this).inflate(R.layout.pen_size_view, null);
                final SeekBar seeker = (SeekBar)v.findViewById(R.id.seek_pen_size);
                // Starts at the saved size, or 20 when none was saved.
                seeker.setProgress(mPrefs.getInt("last.pen.size", 20));
                seeker.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Previews the size in the tool label while dragging; the canvas does not
                        // change until OK.
                        mToolArea.setText(getString(R.string.pen_size_fmt, progress));
                    }
                });

                rv = new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_pen_size_title)
                .setMessage(R.string.dlg_pen_size_prompt)
                .setView(v)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel puts the label back to the real pen settings after the preview.
                        showToolSettings();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clamped so a slider at 0 gives a size of 1.
                        int size = Math.max(1, seeker.getProgress());
                        mPaintView.setPenSize(size);
                        showToolSettings();
                        mPrefs.edit().putInt("last.pen.size", size).commit();
                    }
                })
                .create();
                break;

            case AppConstants.DLG_PICK_TOOL:
                // Item order matters: the tapped index goes straight to Mode.from and into
                // last.mode, and onCreate reads it back the same way.
                final CharSequence[] items = {
                        getString(R.string.tool_draw),
                        getString(R.string.tool_erase),
                        getString(R.string.tool_airbrush),
                        getString(R.string.tool_emboss),
                        getString(R.string.tool_neon),
                        getString(R.string.tool_shadow),
                        getString(R.string.tool_fill),
                        getString(R.string.tool_color_in),
                        getString(R.string.tool_repaint),
                        getString(R.string.tool_fade)
                };
                rv = new AlertDialog.Builder(this)
                .setTitle(R.string.select_tool_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        Mode mode = Mode.from(which);
                        mPaintView.setMode(mode);
                        showToolSettings();
                        mPrefs.edit().putInt("last.mode", which).commit();
                    }
                }).create();
                break;

            case AppConstants.DLG_EXIT_CONFIRM:
                rv = new AlertDialog.Builder(this)
                .setMessage(R.string.dlg_exit_confirm_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
                break;
            default:
                rv = super.onCreateDialog(id);
        }
        return rv;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a canceled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case AppConstants.REQ_PICK:
                    // Continuing a capture switches to that directory, remembers it for the next
                    // launch and loads its current file after a short delay.
                    if (data.getBooleanExtra("extra.continue.capture", false)) {
                        String id = data.getStringExtra("extra.id");

                        if (id != null) {
                            File dir = new File(id);
                            if (dir.exists()) {
                                mFrameSaver.setCapture(Capture.from(dir));
                                mPrefs.edit().putString("last.capture.name", id).commit();
                                showLastCaptureFrame();
                                setDirectionButtonStates();
                            }
                        }
                    } else if (data.getBooleanExtra("extra.edit.pic", false)) {
                        // Editing a picture sets the position to its index before importing the
                        // file; an import error is shown as a toast.
                        File image = (File)data.getSerializableExtra("extra.file");
                        if (image != null) {
                            int pos = data.getIntExtra("extra.index", 0);
                            mFrameSaver.moveTo(pos);
                            try {
                                mPaintView.importFrom(image, false);
                                setDirectionButtonStates();
                            } catch (Exception ex) {
                                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Click pick tool.
     */
    public void onToolClick(View v) {
        hidePenOptionsPanel();
        showDialog(AppConstants.DLG_PICK_TOOL);
    }

    /**
     * Pen size click.
     */
    public void onPenSizeClick(View v) {
        hidePenOptionsPanel();
        showDialog(AppConstants.DLG_PEN_SIZE);
    }

    /**
     * Pen color click.
     */
    public void onColorClick(View v) {
        hideColorOptionsPanel();
        new ColorPickerDialog(this, mColorChangeListener, mPaintView.getColor(), getString(R.string.dlg_pick_pen_color)).show();
    }

    /**
     * Background color click.
     */
    public void onBgColorClick(View v) {
        hideColorOptionsPanel();
        new ColorPickerDialog(this, mBackgroundColorListener, mPaintView.getBackgroundColor(), getString(R.string.dlg_pick_pen_color)).show();
    }

    /**
     * Clear click.
     */
    public void onClearClick(View v) {
        mPaintView.clear();
    }

    /**
     * Ignored on the first frame, where there is no earlier frame; a copy that goes ahead is
     * recorded as an undo step.
     */
    public void onCopyPrevClick(View v) {
        int pos = mFrameSaver.getPosition();
        if (pos > 0) {
            copyPreviousFrame();
            pushUndo();
        }
    }

    public void onCopyNFrameClick(View v) {
        // With no capture yet there is no frame to copy.
        if (mFrameSaver.getCapture() != null) {
            showDialog(AppConstants.DLG_COPY_FRAME);
        }
    }

    public void onInsertFrameClick(View v) {
        hideFrameOptionsPanel();

        // With no capture yet there is no frame to insert before.
        if (mFrameSaver.getCapture() == null) {
            return;
        }

        int pos = mFrameSaver.getPosition();
        File dir = mFrameSaver.getCapture().getDir();

        // The blank canvas is written to the freed position so the inserted slot has an image
        // file. After that, the capture is rebuilt from its directory so the frame list matches
        // the files on disk.
        mFrameSaver.insertFrameBefore(pos);
        mPaintView.clear();

        try {
            File current = mFrameSaver.currentFile();
            mPaintView.exportTo(current, CompressFormat.JPEG);
        } catch (Exception ex) {
            displayError(ex);
        }

        // The capture is reloaded from its directory, and moveTo(pos) then loads that position,
        // which now holds the blank file just written.
        mFrameSaver.reset();
        mFrameSaver.setCapture(Capture.from(dir));
        moveTo(pos);
    }

    public void onDeleteFrameClick(View v) {
        hideFrameOptionsPanel();
        showDialog(AppConstants.DLG_DELETE_CONFIRM);
    }

    /**
     * Previous clicked.
     */
    public void onPrevClick(View v) {
        Log.v(TAG, "prev: pos=" + mFrameSaver.getPosition());
        moveToPreviousFrame();
    }

    /**
     * Moves one frame forward. Example: with 5 frames at position 4, the drawing is written to a
     * new file, the file is added, the position becomes 5 and the canvas is cleared for the next
     * drawing.
     */
    void moveToNextFrame() {
        clearUndo();

        Animate.showView(mFrameSeekFrame, mFadeOut, false);

        try {
            // Creates a capture directory on first use, so a drawing made before any capture
            // exists still gets saved; a failure jumps to the outer catch and the position stays
            // put.
            ensureCapture();
            mLastFrameBitmap = mPaintView.toBitmap();
            clearUndo();

            // At the last frame, the drawing on screen is written to the next file before the
            // position changes. If the write fails, the position is not moved and the drawing
            // stays on screen.
            if (mFrameSaver.isAtEnd()) {
                Log.v(TAG, "at end");
                // The drawing being left becomes the faint hint image on the new frame.
                setHintImage(mPaintView.toBitmap());
                File nextFile = mFrameSaver.nextFile();

                // Export to ensure writability, then move there.
                try {
                    mPaintView.exportTo(nextFile, CompressFormat.JPEG);
                    mFrameSaver.addFile(nextFile);
                    mFrameSaver.moveNext();
                    mPaintView.clear();
                    clearUndo();
                    resetModified();
                } catch (Exception ex) {
                    displayError(ex);
                }
            } else {
                Log.v(TAG, "not at end");

                // Avoid unnecessary IO unless the page is actually modified.
                if (mFrameModified) {
                    File currFile = mFrameSaver.currentFile();
                    if (currFile != null) {
                        try {
                            mPaintView.exportTo(currFile, CompressFormat.JPEG);
                        } catch (Exception ex) {
                            displayError(ex);
                        }
                    }
                } else {
                    // An unmodified frame becomes the hint for the next one; a modified one was
                    // just saved instead.
                    setHintImage(mPaintView.toBitmap());
                }
                resetModified();

                mFrameSaver.moveNext();
                File current = mFrameSaver.currentFile();

                // A later position may have no file; then the canvas is cleared, with the old
                // frame kept as the hint.
                if (current != null && current.exists()) {
                    try {
                        mPaintView.importFrom(current, false);
                    } catch (Exception ex) {
                        // Steps back when the file cannot be read, so the position matches what is
                        // still on the canvas.
                        mFrameSaver.movePrevious();
                        displayError(ex);
                    }
                } else {
                    Log.v(TAG, "no file in position " + mFrameSaver.getPosition() + ", file=" + current);
                    setHintImage(mPaintView.toBitmap());
                    mPaintView.clear();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            displayError(ex);
        }

        // These steps run after errors too, so the buttons, seek bar, index label and undo state
        // follow the final position.
        pushUndo();
        setDirectionButtonStates();
        setFrameSeekBarPosition();
        showFrameIndex();
    }

    /**
     * Moves one frame back, saving the canvas first when it was modified, and clears the hint
     * image; at the beginning it only refreshes the buttons and labels.
     */
    void moveToPreviousFrame() {
        Animate.showView(mFrameSeekFrame, mFadeOut, false);

        if (!mFrameSaver.isAtBeginning()) {
            File currFile = mFrameSaver.currentFile();
            if (mFrameModified) {
                try {
                    mPaintView.exportTo(currFile, CompressFormat.JPEG);
                } catch (Exception ex) {
                    displayError(ex);
                }
            }
            resetModified();
            mFrameSaver.movePrevious();

            clearUndo();
            currFile = mFrameSaver.currentFile();
            Log.v(TAG, "currFile=" + currFile.getName());

            setHintImage(null);

            if (currFile.exists()) {
                try {
                    mPaintView.importFrom(currFile, false);
                } catch (Exception ex) {
                    displayError(ex);
                }
            }
        }

        pushUndo();
        setDirectionButtonStates();
        setFrameSeekBarPosition();
        showFrameIndex();
    }

    /**
     * Next clicked.
     */
    public void onNextClick(View v) {
        Log.v(TAG, "next: pos=" + mFrameSaver.getPosition());
        moveToNextFrame();
    }

    /**
     * Returns the current capture, creating one under DRAWINGS_DIR in a directory named from the
     * current time when none is set. The capture name and a frame index of 0 are stored only when
     * the directory is new; a failed mkdirs throws an Exception whose message displayError shows.
     */
    private Capture ensureCapture() throws Exception {
        if (mFrameSaver.getCapture() == null) {
            File root = AppConstants.DRAWINGS_DIR;
            if (!root.exists() && !root.mkdirs()) {
                throw new Exception(String.format("Cannot create root directory %s", root));
            }

            File dir = new File(root, AppConstants.DIRNAME_FORMAT.format(new Date()));
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new Exception(String.format("Cannot create capture directory %s", dir));
                }
                mPrefs.edit()
                        .putString("last.capture.name", dir.toString())
                        .putInt("last.frame.index", 0)
                        .commit();
            }

            mFrameSaver.setCapture(Capture.from(dir, true));
        }
        return mFrameSaver.getCapture();
    }

    /**
     * Logs the error with its stack trace and shows its message as a long toast.
     */
    private void displayError(Throwable error) {
        Log.e(TAG, error.getMessage(), error);
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Next is off at the last frame and Prev at the first; onTouchUp and copyFrameFrom turn Next
     * back on.
     */
    private void setDirectionButtonStates() {
        findViewById(R.id.btn_next).setEnabled(!mFrameSaver.isAtEnd());
        findViewById(R.id.btn_prev).setEnabled(!mFrameSaver.isAtBeginning());
    }

    /**
     * Jumps to a position without saving the canvas or touching undo; the MSG_MOVE_TO_FRAME
     * handler writes the old frame first. A position with no file gives a cleared canvas.
     */
    void moveTo(int position) {
        mFrameSaver.moveTo(position);

        try {
            File file = mFrameSaver.currentFile();
            if (file.exists()) {
                mPaintView.importFrom(file, false);
            } else {
                mPaintView.clear();
            }
            setDirectionButtonStates();
        } catch (Exception ex) {
            displayError(ex);
        }

    }

    /**
     * Falls back to Draw for the label when the view reports no mode.
     */
    private void showToolSettings() {
        Mode mode = mPaintView.getMode();
        if (mode == null) {
            mode = Mode.Draw;
        }
        mToolArea.setText(getString(R.string.lbl_tool_fmt, mode.name(), mPaintView.getPenSize()));
    }

    private void showFrameIndex() {
        // The position is zero-based and the label one-based: position 0 shows as frame 1.
        mFrameCountArea.setText(getString(R.string.frame_idx_fmt, (mFrameSaver.getPosition() + 1)));
        mFrameCountArea.setVisibility(View.VISIBLE);
        // The earlier hide is cancelled first, so the label stays 2000 ms after the latest call,
        // not the first.
        Animate.interruptSchedule(mFrameCountArea);
        Animate.scheduleHideView(mFrameCountArea, mFadeOut, 2000);
    }

    private void showTouchXY(float x, float y) {
        // Locale.US fixes the format, and %.0f rounds, so a touch at 12.6, 40.2 shows as 13, 40.
        String s = String.format(Locale.US, "%.0f, %.0f", x, y);
        mXyTouchArea.setVisibility(View.VISIBLE);
        mXyTouchArea.setText(s);
        Animate.interruptSchedule(mXyTouchArea);
        Animate.scheduleHideView(mXyTouchArea, mFadeOut, 1000);
    }

    /**
     * Only one panel shows at a time: the other three are hidden, this one is lined up with the
     * left edge of its button, and it hides itself after PANEL_HIDE_DELAY.
     */
    private void showFrameOptionsPanel() {
        hideFrameSeekPanel();
        hidePenOptionsPanel();
        hideColorOptionsPanel();

        int left = findViewById(R.id.btn_options).getLeft();
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mFrameOptionsPanel.getLayoutParams();
        rlp.leftMargin = left;
        mFrameOptionsPanel.setLayoutParams(rlp);
        mFrameOptionsPanel.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_FRAME_OPTIONS_PANEL, PANEL_HIDE_DELAY);
    }

    private void hideFrameOptionsPanel() {
        Animate.showView(mFrameOptionsPanel, mFadeOut, false);
    }

    /**
     * Same steps as the frame options panel, aligned to the color button.
     */
    private void showColorOptionsPanel() {
        hideFrameSeekPanel();
        hidePenOptionsPanel();
        hideFrameOptionsPanel();

        int left = findViewById(R.id.btn_color).getLeft();
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mColorOptionsPanel.getLayoutParams();
        rlp.leftMargin = left;
        mColorOptionsPanel.setLayoutParams(rlp);
        mColorOptionsPanel.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_CLR_OPTIONS_PANEL, PANEL_HIDE_DELAY);
    }

    private void hideColorOptionsPanel() {
        Animate.showView(mColorOptionsPanel, mFadeOut, false);
    }

    /**
     * Same steps again, aligned to the tool button.
     */
    private void showPenOptionsPanel() {
        hideFrameSeekPanel();
        hideFrameOptionsPanel();
        hideColorOptionsPanel();

        int left = findViewById(R.id.btn_tool).getLeft();
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)mPenOptionsPanel.getLayoutParams();
        rlp.leftMargin = left;
        mPenOptionsPanel.setLayoutParams(rlp);
        mPenOptionsPanel.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_PEN_PANEL, PANEL_HIDE_DELAY);
    }

    private void hidePenOptionsPanel() {
        Animate.showView(mPenOptionsPanel, mFadeOut, false);
    }

    /**
     * With five frames or fewer the seek panel does not open, though the bar is still positioned
     * first.
     */
    private void showFrameSeekPanel() {
        hideFrameOptionsPanel();
        hidePenOptionsPanel();
        hideColorOptionsPanel();

        setFrameSeekBarPosition();

        if (mFrameSaver.getFrameCount() > 5) {
            mFrameSeekPanel.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_SEEK_PANEL, PANEL_HIDE_DELAY * 4 / 3);
        }
    }

    /**
     * The bar is updated only when the seek panel can appear (more than five frames); its maximum
     * is the frame count and its progress is the zero-based position.
     */
    private void setFrameSeekBarPosition() {
        int count = mFrameSaver.getFrameCount();
        int pos = mFrameSaver.getPosition();

        if (count > 5) {
            mFrameSeekBar.setMax(count);
            mFrameSeekBar.setProgress(pos);
        }
    }

    private void hideFrameSeekPanel() {
        Animate.showView(mFrameSeekPanel, mFadeOut, false);
    }

    private void resetModified() {
        mFrameModified = false;
    }

    /**
     * Recycles the bitmap of the current hint before replacing it, freeing its pixels at once;
     * passing null removes the hint.
     */
    private void setHintImage(Bitmap bmp) {
        ImageView img = mHintArea;
        Drawable d = img.getDrawable();
        if (d != null && d instanceof BitmapDrawable) {
            Bitmap existing = ((BitmapDrawable)d).getBitmap();
            if (existing != null) {
                existing.recycle();
            }
        }
        img.setImageDrawable(bmp != null ? new BitmapDrawable(bmp) : null);
    }

    /**
     * Drops the capture so the next move forward creates a new directory through ensureCapture;
     * the stored capture name is not changed here.
     */
    private void onNewCapture() {
        mFrameSaver.setCapture(null);
        mPaintView.clear();
        setHintImage(null);
        setDirectionButtonStates();
    }

    /**
     * Imports the current file 500 ms later; failures are only printed, and the canvas stays as it
     * was.
     */
    private void showLastCaptureFrame() {
        final File current = mFrameSaver.currentFile();
        if (current != null && current.exists()) {
            mPaintView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPaintView.importFrom(current, false);
                        mPaintView.invalidate();
                        showFrameIndex();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    /**
     * Opens the help screen on its main.html page, titled with the help menu text.
     */
    private void showHelp() {
        Intent intent = new Intent(this, HelpScreen.class)
                .putExtra("extra.title", getString(R.string.menu_help))
                .putExtra("extra.path", "main.html");
        startActivity(intent);
    }

    /**
     * Empties the stack and forgets the current state, so the next pushUndo only seeds
     * mUndoBuffer, and Undo stays disabled until a second push.
     */
    void clearUndo() {
        Log.v(TAG, "clearUndo()");
        mUndoList.clear();
        mUndoBuffer = null;
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Exports the canvas as JPEG bytes; any previous current state is pushed first and then
     * replaced. A failed export is only logged and leaves both the stack and mUndoBuffer
     * unchanged.
     */
    void pushUndo() {
        Log.v(TAG, "pushUndo()");
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                mPaintView.exportTo(os, CompressFormat.JPEG);
            } finally {
                os.close();
            }

            if (mUndoBuffer != null) {
                mUndoList.push(mUndoBuffer);
                Log.v(TAG, "push " + mUndoBuffer);
            }

            // Keep the current state; it is pushed onto the stack on the next change.
            mUndoBuffer = os.toByteArray();
            Log.v(TAG, "undo size=" + mUndoList.size());
            ActivityCompat.invalidateOptionsMenu(this);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Uses the canvas captured in moveToNextFrame when there is one, otherwise the file one
     * position back.
     */
    private void copyPreviousFrame() {
        if (mLastFrameBitmap != null) {
            mPaintView.setTo(mLastFrameBitmap);
        } else {
            int pos = mFrameSaver.getPosition();
            if (pos > 0) {
                copyFrameFrom(pos - 1);
            }
        }
    }

    /**
     * The copy counts as a change, so it is saved when the frame is left, and Next is enabled as
     * after a stroke.
     */
    private void copyFrameFrom(int pos) {
        File file = mFrameSaver.fileAt(pos);
        try {
            mPaintView.importFrom(file, false);
            mFrameModified = true;
            findViewById(R.id.btn_next).setEnabled(true);
        } catch (Exception ex) {
            displayError(ex);
        }
    }

    private void onDeleteFrameConfirm() {
        int pos = mFrameSaver.getPosition();
        if (pos > 0 || pos < mFrameSaver.getFrameCount()) {
            Capture cap = mFrameSaver.getCapture();
            File dir = cap.getDir();

            // The capture is reloaded from its directory after the delete, and the view returns to
            // frame 0.
            mFrameSaver.deleteFrameAt(pos);
            mFrameSaver.reset();
            mFrameSaver.setCapture(Capture.from(dir));
            moveTo(0);
        }
    }

    /**
     * Paints the swatch view with the pen color; onCreate and each pen color change call it.
     */
    void setColorIndicator(int color) {
        View v = findViewById(R.id.color_view);
        v.setBackgroundColor(color);
    }

    /**
     * Does nothing when onCreate did not set up ads; the request leaves the gender unknown.
     */
    void doNewAd() {
        if (mAdView != null) {
            AdRequest request = new AdRequest();
            request.setGender(AdRequest.Gender.UNKNOWN);
            mAdView.loadAd(request);
        }
    }

}
