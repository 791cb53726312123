/*
 * Drives LSDMain, the drawing screen, under Robolectric. It covers first and later starts, strokes
 * made with touch events on the PaintView, the pen size and tool dialogs, writing and moving
 * between a capture's frames, copying, inserting, deleting and clearing frames, undo, menus and
 * back. Each test clears the app folder. start builds the activity and takes the PaintView as the
 * first child of the paint area. startAgain first stores that the intro and hints were shown, then
 * lets a second pass so delayed start-up work is done. preloadCapture writes a capture and records
 * it under "last.capture.name" before start, which is how the activity finds a capture to reopen.
 * Pixels are read back from the PaintView's bitmap.
 */
package com.ralvetia.android.apps.looksee.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvetia.android.apps.looksee.TestFrames;
import com.ralvetia.android.apps.looksee.draw.widget.PaintView;
import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.apps.looksee.screen.help.HelpScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LSDMainTest {
    private LSDMain mMain;
    private PaintView mPaint;
    /**
     * The application's default preferences, shared with the activity. They are written to set up
     * a start and read to check the keys the activity saves.
     */
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        TestFrames.clearAppDir();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void start() {
        mMain = Robolectric.buildActivity(LSDMain.class).setup().get();
        mPaint = (PaintView) ((FrameLayout) mMain.findViewById(R.id.paint_area)).getChildAt(0);
    }

    /** A later start: help and hints were shown before. */
    private void startAgain() {
        // commit is used rather than apply so the flags are stored before the activity reads them.
        mPrefs.edit().putBoolean("showed.intro", true).putBoolean("showed.hints", true).commit();
        start();
        // Lets up to a second of delayed start-up work run before the test goes on.
        idle(1000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A horizontal stroke: down, moves, up. */
    private void stroke(int y) {
        // Every event shares down time t and event times rise with x. The line runs from x 20 to x
        // 200 at height y in 40 px moves.
        long t = SystemClock.uptimeMillis();
        mPaint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 40; x <= 200; x += 40) {
            mPaint.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        mPaint.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 200, y, 0));
    }

    private int pixel(int x, int y) {
        // Reads from the view's bitmap, so opacity set on the view affects the pixel, as the
        // opacity check in strokeDrawsInThePenColourAndSize shows.
        return mPaint.toBitmap().getPixel(x, y);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a dialog button; AlertDialog hands the click on through its handler. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    private File captureDir() {
        // The capture folder the activity last saved. This throws if nothing was saved, since a
        // File can't be made from a null path.
        return new File(mPrefs.getString("last.capture.name", null));
    }

    private Capture preloadCapture(int... colors) throws Exception {
        // Writes a capture folder "cap" with one frame per colour and records it as the last
        // capture before the activity starts.
        File dir = TestFrames.makeCapture(AppConstants.DRAWINGS_DIR, "cap", colors);
        mPrefs.edit().putString("last.capture.name", dir.toString()).commit();
        return Capture.from(dir);
    }

    @Test
    public void startShowsCanvasAndToolLabel() throws Exception {
        // Robolectric is expected to create the application as LSDApp, which then installs itself
        // as the default uncaught exception handler.
        assertTrue(RuntimeEnvironment.getApplication() instanceof LSDApp);
        start();

        assertNotNull(mPaint);
        // After start, Capture's root folder is the drawings folder.
        assertEquals(AppConstants.DRAWINGS_DIR, Capture.getRootDir());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LSDApp);
        TextView tool = (TextView) mMain.findViewById(R.id.tool_view);
        assertEquals(mMain.getString(R.string.lbl_tool_fmt, "Draw", mPaint.getPenSize()), tool.getText().toString());

        // The start command: the main screen as a person sees it.
        View decor = mMain.getWindow().getDecorView();
        // Draws the whole window into a bitmap and writes it as a PNG under target/screens;
        // nothing is asserted on the image.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File out = new File("target/screens/main.png");
        out.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(out);
        screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
    }

    @Test
    public void firstStartOpensHelpAndHints() {
        // A first start has no shown flags stored, so the hint overlay is visible; one click hides
        // it.
        start();
        View overlay = mMain.findViewById(R.id.hint_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // After a second of looper time the help screen starts with main.html, and the intro is
        // marked as shown so that a later start skips it.
        idle(1000);
        Intent help = shadowOf(mMain).getNextStartedActivity();
        assertEquals(HelpScreen.class.getName(), help.getComponent().getClassName());
        assertEquals("main.html", help.getStringExtra("extra.path"));
        assertTrue(mPrefs.getBoolean("showed.intro", false));
        // Builds the help intent into a real HelpScreen to check that it stays open for that path.
        assertFalse(Robolectric.buildActivity(HelpScreen.class, help).setup().get().isFinishing());
    }

    @Test
    public void laterStartReopensTheLastCaptureAtItsLastFrame() throws Exception {
        preloadCapture(Color.RED, Color.GREEN, Color.BLUE);
        startAgain();

        assertEquals(View.GONE, mMain.findViewById(R.id.hint_overlay).getVisibility());
        assertNull(shadowOf(mMain).getNextStartedActivity());
        assertTrue(TestFrames.near(Color.BLUE, pixel(10, 10), 24));
        // The label counts frames from 1, so the reopened last frame, blue, at index 2 reads as 3.
        assertEquals(mMain.getString(R.string.frame_idx_fmt, 3), ((TextView) mMain.findViewById(R.id.frame_view)).getText().toString());
    }

    @Test
    public void strokeDrawsInThePenColourAndSize() {
        startAgain();
        // The pen size dialog's seek bar progress becomes the pen size on OK and is saved as
        // "last.pen.size".
        mMain.onPenSizeClick(null);
        AlertDialog dialog = latestDialog();
        SeekBar size = (SeekBar) dialog.findViewById(R.id.seek_pen_size);
        size.setProgress(30);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(30, mPaint.getPenSize());
        assertEquals(30, mPrefs.getInt("last.pen.size", 0));

        // A size-30 stroke along y 100 reaches y 112 but not y 125, which fits a width of 30
        // centred on the line.
        stroke(100);
        assertEquals(Color.BLACK, pixel(100, 100));
        assertEquals(Color.BLACK, pixel(100, 112));
        assertEquals(Color.WHITE, pixel(100, 125));
        // The drawing shows through the view's opacity.
        mPaint.setOpacity(0);
        assertEquals(Color.WHITE, pixel(100, 100));
        mPaint.setOpacity(0xff);

        // Size 0 is raised to 1; cancel puts the label back.
        size.setProgress(0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, mPrefs.getInt("last.pen.size", 0));
        TextView tool = (TextView) mMain.findViewById(R.id.tool_view);
        // The same dialog is reused after its earlier OK. Moving its seek bar previews the size in
        // the tool label, and cancel puts back the mode and the saved size of 1.
        size.setProgress(50);
        assertEquals(mMain.getString(R.string.pen_size_fmt, 50), tool.getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(mMain.getString(R.string.lbl_tool_fmt, "Draw", 1), tool.getText().toString());
    }

    @Test
    public void toolDialogSetsEachModeAndKeepsIt() {
        startAgain();
        // For each mode by ordinal, choosing list item i sets that mode on the view and saves i
        // under "last.mode". A stroke is then drawn in that mode, each one 20 px lower than the
        // last.
        for (int i = 0; i < PaintView.Mode.values().length; i++) {
            mMain.onToolClick(null);
            shadowOf(latestDialog()).clickOnItem(i);
            assertEquals(PaintView.Mode.values()[i], mPaint.getMode());
            assertEquals(i, mPrefs.getInt("last.mode", -1));
            stroke(40 + i * 20);
        }
        // The fill tool, touched where nothing was drawn, fills the untouched canvas. Its touch
        // moves across a red line and leaves nothing on it, even once the next stroke is drawn.
        mPaint.setColor(Color.RED);
        mMain.onToolClick(null);
        shadowOf(latestDialog()).clickOnItem(PaintView.Mode.Draw.ordinal());
        stroke(260);
        mPaint.setColor(Color.BLACK);
        mMain.onToolClick(null);
        shadowOf(latestDialog()).clickOnItem(PaintView.Mode.Fill.ordinal());
        long t = SystemClock.uptimeMillis();
        // The fill touch goes down at y 240, above the red line at 260, then moves across it to y
        // 290.
        mPaint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 240, 0));
        mPaint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 270, 0));
        mPaint.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 290, 0));
        mPaint.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 290, 0));
        assertEquals(Color.BLACK, pixel(300, 10));
        mMain.onToolClick(null);
        shadowOf(latestDialog()).clickOnItem(PaintView.Mode.Draw.ordinal());
        stroke(320);
        assertEquals(Color.RED, pixel(100, 260));
    }

    @Test
    public void nextWritesTheFramePreviousWritesBackAndSeekMoves() throws Exception {
        startAgain();
        stroke(100);
        // Next writes the canvas as 000000000.jpg in a new capture under the drawings folder, and
        // saves that folder's path as the last capture.
        mMain.onNextClick(null);

        File dir = captureDir();
        assertEquals(AppConstants.DRAWINGS_DIR, dir.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(new File(dir, "000000000.jpg").getAbsolutePath());
        // The tolerance of 40 allows for the frame being read back from a .jpg file.
        assertTrue(TestFrames.near(Color.BLACK, saved.getPixel(100, 100), 40));
        // A blank canvas, with the frame just left as a faint hint.
        assertEquals(Color.WHITE, pixel(100, 100));
        assertNotNull(((ImageView) mMain.findViewById(R.id.hint_area)).getDrawable());
        // The label reads 2: the canvas is now the second frame, counted from 1.
        assertEquals(mMain.getString(R.string.frame_idx_fmt, 2), ((TextView) mMain.findViewById(R.id.frame_view)).getText().toString());

        // Back without drawing writes no blank frame.
        mMain.onPrevClick(null);
        assertEquals(1, Capture.from(dir).getFrameCount());
        // Next, a stroke at y 150, then previous writes 000000001.jpg and shows frame 0 again,
        // which holds only its stroke at y 100.
        mMain.onNextClick(null);
        stroke(150);
        mMain.onPrevClick(null);
        assertTrue(new File(dir, "000000001.jpg").exists());
        assertEquals(Color.BLACK, pixel(100, 100));
        assertEquals(Color.WHITE, pixel(100, 150));

        // Five more frames, each with its own stroke, make the seek panel available.
        mMain.onNextClick(null);
        for (int i = 2; i <= 6; i++) {
            mMain.onNextClick(null);
            stroke(20 + i * 20);
        }
        // A long press on the previous button opens the frame seek panel.
        mMain.findViewById(R.id.btn_prev).performLongClick();
        View panel = mMain.findViewById(R.id.frame_seek_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        SeekBar seek = (SeekBar) mMain.findViewById(R.id.seek_frame);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1, true);
        // Seek progress 1 lands on frame 1, whose stroke is at y 150 and not y 100. The panel
        // hides again within 2 seconds of looper time.
        idle(2000);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(Color.BLACK, pixel(100, 150));
        assertEquals(Color.WHITE, pixel(100, 100));
        // The frame left by the seek keeps the stroke drawn on it last.
        boolean kept = false;
        // Scans every saved frame for black at y 140, the height of frame 6's stroke.
        for (File frame : Capture.from(dir).getPictures()) {
            kept |= TestFrames.near(Color.BLACK, BitmapFactory.decodeFile(frame.getAbsolutePath()).getPixel(100, 140), 40);
        }
        assertTrue(kept);
    }

    @Test
    public void frameEditingCopiesInsertsDeletesAndClears() throws Exception {
        Capture cap = preloadCapture(Color.RED, Color.GREEN, Color.BLUE);
        startAgain();

        // The start is on the blue frame, so copying the previous frame brings in green.
        mMain.onCopyPrevClick(null);
        assertTrue(TestFrames.near(Color.GREEN, pixel(10, 10), 24));

        // The copy-from-frame dialog lists all three frames; item 0 copies red.
        mMain.onCopyNFrameClick(null);
        AlertDialog copy = latestDialog();
        assertEquals(3, copy.getListView().getAdapter().getCount());
        shadowOf(copy).clickOnItem(0);
        assertTrue(TestFrames.near(Color.RED, pixel(10, 10), 24));

        // Insert before the last frame: it moves up one number and a blank frame takes its place.
        mMain.onInsertFrameClick(null);
        // cap was read before these edits, so resetPictures is called before its frames are
        // counted again.
        cap.resetPictures();
        assertEquals(4, cap.getFrameCount());
        assertEquals(Color.WHITE, BitmapFactory.decodeFile(new File(cap.getDir(), "000000002.jpg").getAbsolutePath()).getPixel(10, 10));
        assertTrue(TestFrames.near(Color.BLUE, BitmapFactory.decodeFile(new File(cap.getDir(), "000000003.jpg").getAbsolutePath()).getPixel(10, 10), 24));

        // Delete it again: the numbers close the gap and the view returns to frame 0.
        mMain.onDeleteFrameClick(null);
        // Delete takes effect only after its confirmation dialog is accepted.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        cap.resetPictures();
        assertEquals(3, cap.getFrameCount());
        assertTrue(TestFrames.near(Color.BLUE, BitmapFactory.decodeFile(new File(cap.getDir(), "000000002.jpg").getAbsolutePath()).getPixel(10, 10), 24));
        assertTrue(TestFrames.near(Color.RED, pixel(10, 10), 24));

        mMain.onClearClick(null);
        assertEquals(Color.WHITE, pixel(10, 10));
    }

    @Test
    public void undoBringsBackTheCanvasBeforeTheLastStroke() {
        startAgain();
        // Builds and prepares the options menu by hand, so the undo item's enabled state can be
        // read before and after the strokes.
        RoboMenu menu = new RoboMenu(mMain);
        mMain.onCreateOptionsMenu(menu);
        mMain.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_undo).isEnabled());

        stroke(100);
        stroke(150);
        mMain.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_undo).isEnabled());

        assertTrue(TestFrames.selectMenuItem(mMain, R.id.menu_undo));
        // Undo removes only the last stroke: the one at y 100 stays and the one at y 150 goes.
        assertTrue(TestFrames.near(Color.BLACK, pixel(100, 100), 40));
        assertTrue(TestFrames.near(Color.WHITE, pixel(100, 150), 40));
    }

    @Test
    public void menuAndBack() throws Exception {
        Capture cap = preloadCapture(Color.RED);
        startAgain();

        // Next at the end, where the frame cannot be written, stays on that new frame.
        mMain.onNextClick(null);
        // A folder made where 000000001.jpg would go means the next write can't create that file.
        assertTrue(new File(cap.getDir(), "000000001.jpg").mkdir());
        stroke(100);
        mMain.onNextClick(null);
        assertEquals(mMain.getString(R.string.frame_idx_fmt, 2), ((TextView) mMain.findViewById(R.id.frame_view)).getText().toString());
        assertEquals(Color.BLACK, pixel(100, 100));

        // The show-overlay menu item brings the hint overlay back.
        assertTrue(TestFrames.selectMenuItem(mMain, R.id.menu_show_overlay));
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.hint_overlay).getVisibility());

        assertTrue(TestFrames.selectMenuItem(mMain, R.id.help));
        assertEquals(HelpScreen.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());

        // A new capture: the next frame goes to a new folder.
        assertTrue(TestFrames.selectMenuItem(mMain, R.id.new_capture));
        assertEquals(Color.WHITE, pixel(10, 10));
        // With no capture yet, insert and copy have no frame to work on.
        mMain.onInsertFrameClick(null);
        mMain.onCopyNFrameClick(null);
        mMain.onNextClick(null);
        assertFalse(captureDir().getName().equals("cap"));

        // Back hides an open panel first, then asks to exit.
        mMain.findViewById(R.id.btn_options).performLongClick();
        // The long press on the options button above opens this panel.
        View panel = mMain.findViewById(R.id.frame_options_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        mMain.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(mMain.isFinishing());
        mMain.onBackPressed();
        // Confirming the exit dialog finishes the activity.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(mMain.isFinishing());

        // On a fresh activity, the quit menu item finishes at once, with no dialog.
        LSDMain other = Robolectric.buildActivity(LSDMain.class).setup().get();
        assertTrue(TestFrames.selectMenuItem(other, R.id.quit));
        assertTrue(other.isFinishing());
    }
}
