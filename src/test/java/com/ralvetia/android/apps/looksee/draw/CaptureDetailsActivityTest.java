/*
 * Drives CaptureDetailsActivity under Robolectric against a capture folder of three single-colour
 * frames, made afresh before each test. It checks playback, deleting and checking frames, sharing,
 * renaming, reversing, help and deleting the whole capture, all through the views, menus and
 * dialogs the activity shows. setUp builds the activity with the folder's absolute path in
 * "extra.id" and keeps its Gallery of frames. The helpers press the latest dialog's buttons, move
 * the gallery and read a pixel of a written frame. Each helper lets the main looper run so posted
 * work finishes before the asserts.
 */
package com.ralvetia.android.apps.looksee.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ralvetia.android.apps.looksee.TestFrames;
import com.ralvetia.android.apps.looksee.common.LookSeeConstants;
import com.ralvetia.android.apps.looksee.screen.help.HelpScreen;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureDetailsActivityTest {
    /**
     * One frame per colour in this order, so frame 0 is red, 1 green and 2 blue. The tests tell
     * frames apart by these colours, comparing within a tolerance because the frames are read back
     * from .jpg files.
     */
    private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

    /**
     * The capture folder under test. renameReverseHelpAndDelete points it at the renamed folder so
     * that frameColor and the final exists check read the right place.
     */
    private File mDir;
    private CaptureDetailsActivity mDetails;
    private Gallery mGallery;

    @Before
    public void setUp() throws Exception {
        // The app folder is cleared first so frames from an earlier test can't change the counts.
        // setUp is also called mid-test to start over with a fresh three-frame capture and a new
        // activity.
        TestFrames.clearAppDir();
        TestFrames.runTasksInline();
        mDir = TestFrames.makeCapture(AppConstants.DRAWINGS_DIR, "cap", COLORS);
        mDetails = Robolectric.buildActivity(CaptureDetailsActivity.class,
                new Intent().putExtra("extra.id", mDir.getAbsolutePath())).setup().get();
        mGallery = (Gallery) mDetails.findViewById(R.id.captures);
    }

    /**
     * Advances the main looper's clock by ms and runs everything due by then; this is how playback
     * timers and posted gallery work get to happen.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Clicks a button of the most recently shown dialog, then idles with zero delay so the click's
     * posted handling has run before the caller asserts.
     */
    private static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        idle(0);
    }

    /**
     * Moves the gallery selection, then lets 300 ms of looper time pass so delayed work that
     * follows the selection has run.
     */
    private void select(int position) {
        mGallery.setSelection(position);
        idle(300);
    }

    private int frameColor(String name) {
        // Decodes the named frame file in mDir and reads the pixel at (5, 5), which lies inside
        // the frame's single colour.
        return BitmapFactory.decodeFile(new File(mDir, name).getAbsolutePath()).getPixel(5, 5);
    }

    @Test
    public void playPauseResumeRewindForwardAndSeek() {
        // The title shows the capture name and a percentage that the asserts expect to rise in
        // thirds, 33% and then 66%, as playback moves through the three frames.
        assertEquals(3, mGallery.getAdapter().getCount());
        View play = mDetails.findViewById(R.id.media_play);
        View pause = mDetails.findViewById(R.id.media_pause);
        View resume = mDetails.findViewById(R.id.media_resume);

        play.performClick();
        assertEquals(View.VISIBLE, pause.getVisibility());
        idle(20);
        assertEquals("cap - 33%", mDetails.getTitle().toString());
        pause.performClick();
        assertEquals(View.VISIBLE, resume.getVisibility());
        // While paused, 100 ms passes without advancing. The title after resume reads 66% rather
        // than anything later, which shows the pause held.
        idle(100);
        resume.performClick();
        idle(20);
        assertEquals("cap - 66%", mDetails.getTitle().toString());
        idle(100);
        // Played to the end: stopped on the last frame.
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals(2, mGallery.getSelectedItemPosition());

        // Rewind and fast forward jump straight to the first and last frame, with no idling
        // needed.
        mDetails.findViewById(R.id.media_rewind).performClick();
        assertEquals(0, mGallery.getSelectedItemPosition());
        mDetails.findViewById(R.id.media_fastforward).performClick();
        assertEquals(2, mGallery.getSelectedItemPosition());
        SeekBar seek = (SeekBar) mDetails.findViewById(R.id.seek_position);
        // Calls the seek bar's listener directly as a user change. Progress 50 is expected to land
        // on the middle frame, index 1, once 150 ms have passed.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true);
        idle(150);
        assertEquals(1, mGallery.getSelectedItemPosition());
    }

    @Test
    public void deleteCheckedAndShareFrames() throws Exception {
        // One frame through the context menu; the strip then shows the next frame in its place.
        idle(300);
        // Deletes through the context menu item at position 0; the file goes only after the
        // confirmation dialog's positive button is pressed.
        mDetails.onContextItemSelected(TestFrames.contextItem(R.string.delete_frame, 0));
        press(DialogInterface.BUTTON_POSITIVE);
        idle(300);
        assertFalse(new File(mDir, "000000000.jpg").exists());
        assertEquals(2, mGallery.getAdapter().getCount());
        ImageView strip = (ImageView) mGallery.getSelectedView().findViewById(R.id.image);
        // near compares within 24 rather than exactly, because the image comes from a frame read
        // back from a .jpg file.
        assertTrue(TestFrames.near(Color.GREEN, ((BitmapDrawable) strip.getDrawable()).getBitmap().getPixel(5, 5), 24));

        // Check the selected frame, check on to the start, then delete the checked ones.
        select(1);
        mGallery.getSelectedView().findViewById(R.id.check).performClick();
        // Checking a single frame is enough to show the multi-select bar.
        assertEquals(View.VISIBLE, mDetails.findViewById(R.id.multi_layout).getVisibility());
        // With position 1 checked out of the two frames left, select-to-start also checks position
        // 0, so deleting the checked frames empties the capture.
        mDetails.onMultiSelectToStartClick(null);
        mDetails.onDeleteSelectedClick(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, mGallery.getAdapter().getCount());

        // Rebuilds a fresh three-frame capture and a new activity, because the capture above is
        // now empty.
        setUp();
        mDetails.onContextItemSelected(TestFrames.contextItem(R.string.share, 1));
        Intent chooser = shadowOf(mDetails).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing one frame starts a chooser that wraps ACTION_SEND, with the stream set to the
        // file of the frame at position 1. Only the paths are compared.
        assertEquals(Uri.fromFile(new File(mDir, "000000001.jpg")).getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void selectToNextAndPreviousJoinTheChecks() throws Exception {
        // Checks position 0, then goes from 2 back to the previous check, which also checks 1. All
        // three frames are then checked, so the delete empties the capture.
        select(0);
        mDetails.onMultiSelectToStartClick(null);
        select(2);
        assertTrue(mDetails.findViewById(R.id.btn_select_to_prev).isEnabled());
        mDetails.onMultiSelectToPrevClick(null);
        mDetails.onDeleteSelectedClick(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, mGallery.getAdapter().getCount());

        // The mirror case: check from 2 to the end, then from 0 forward to the next check.
        // Deselect all then clears every check and hides the multi-select bar.
        setUp();
        select(2);
        mDetails.onMultiSelectToEndClick(null);
        select(0);
        assertTrue(mDetails.findViewById(R.id.btn_select_to_next).isEnabled());
        mDetails.onMultiSelectToNextClick(null);
        mDetails.onDeselectAllClick(null);
        assertEquals(View.GONE, mDetails.findViewById(R.id.multi_layout).getVisibility());
    }

    @Test
    public void renameReverseHelpAndDelete() throws Exception {
        // The same dialog object's input is set again for each attempt. A name of a single space
        // is refused with a toast.
        assertTrue(TestFrames.selectMenuItem(mDetails, R.id.rename_capture));
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.name_input)).setText(" ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mDetails.getString(R.string.capture_name_required), ShadowToast.getTextOfLatestToast());
        // The name of another capture is refused, and this screen stays on its own capture.
        TestFrames.makeCapture(AppConstants.DRAWINGS_DIR, "other", Color.RED);
        ((EditText) rename.findViewById(R.id.name_input)).setText("other");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("cap", mDetails.getTitle().toString());
        assertTrue(mDir.exists());
        ((EditText) rename.findViewById(R.id.name_input)).setText("renamed");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("renamed", mDetails.getTitle().toString());
        // Follows the rename so the later file checks use the new folder.
        mDir = new File(AppConstants.DRAWINGS_DIR, "renamed");

        // Once confirmed, reverse reorders the frames: the gallery's first item is now the blue
        // frame and its last is the red one.
        assertTrue(TestFrames.selectMenuItem(mDetails, R.id.reverse_capture));
        press(DialogInterface.BUTTON_POSITIVE);
        // Each adapter item is a File; its name is decoded from mDir to read its colour.
        List<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i < 3; i++) {
            File frame = (File) mGallery.getAdapter().getItem(i);
            colors.add(frameColor(frame.getName()));
        }
        assertTrue(TestFrames.near(Color.BLUE, colors.get(0), 24));
        assertTrue(TestFrames.near(Color.RED, colors.get(2), 24));

        assertTrue(TestFrames.selectMenuItem(mDetails, R.id.help));
        Intent help = shadowOf(mDetails).getNextStartedActivity();
        assertEquals(HelpScreen.class.getName(), help.getComponent().getClassName());
        assertEquals("capture_details.html", help.getStringExtra("extra.path"));

        // Deleting the whole capture removes the folder and sets RESULT_OK with "extra.refresh"
        // true for the screen that opened this one.
        assertTrue(TestFrames.selectMenuItem(mDetails, R.id.delete_capture));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mDir.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(mDetails).getResultCode());
        assertTrue(shadowOf(mDetails).getResultIntent().getBooleanExtra("extra.refresh", false));
    }

    @Test
    public void shareCaptureAsAnArchive() throws Exception {
        assertTrue(TestFrames.selectMenuItem(mDetails, R.id.share));
        press(DialogInterface.BUTTON_POSITIVE);

        // Once confirmed, sharing writes an archive named after the capture with the .smc
        // extension in the share folder. The archive holds the frame files under their own names
        // and is sent with the application/smc type.
        File archive = new File(LookSeeConstants.SHARE_DIR, "cap.smc");
        ZipFile zip = new ZipFile(archive);
        assertTrue(zip.getEntry("000000000.jpg") != null && zip.getEntry("000000002.jpg") != null);
        zip.close();
        Intent send = shadowOf(mDetails).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/smc", send.getType());
        assertEquals(archive.getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }
}
