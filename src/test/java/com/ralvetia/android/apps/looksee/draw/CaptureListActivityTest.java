/*
 * Drives CaptureListActivity under Robolectric and checks several behaviours. It lists captures
 * newest first or shows an empty view, hands a chosen capture back to the main screen, renames and
 * deletes through context menus, and deletes checked rows in bulk. Each test clears the app
 * folder. makeCaptures writes "old" with one frame and "new" with three, gives them fixed
 * modification times, and only then builds the activity, so its first load sees both. start can be
 * called again to rebuild the activity over whatever is on disk.
 */
package com.ralvetia.android.apps.looksee.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvetia.android.apps.looksee.TestFrames;
import com.ralvetia.android.apps.looksee.adapter.CaptureAdapter;
import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.lib.util.Strings;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureListActivityTest {
    /**
     * The two captures written by makeCaptures; they stay null in tests that don't call it.
     */
    private File mOld;
    private File mNew;
    private CaptureListActivity mList;
    private ListView mListView;

    @Before
    public void setUp() throws Exception {
        TestFrames.clearAppDir();
        TestFrames.runTasksInline();
    }

    private void makeCaptures() throws Exception {
        mOld = TestFrames.makeCapture(AppConstants.DRAWINGS_DIR, "old", Color.RED);
        mNew = TestFrames.makeCapture(AppConstants.DRAWINGS_DIR, "new", Color.GREEN, Color.BLUE, Color.RED);
        // The fixed times make "new" the later of the two, which sets the expected order and the
        // dates shown whenever the folders were written.
        mOld.setLastModified(1000000000000L);
        mNew.setLastModified(1500000000000L);
        // The activity is built after the times are set so that its first load uses them.
        start();
    }

    private void start() {
        mList = Robolectric.buildActivity(CaptureListActivity.class).setup().get();
        mListView = (ListView) mList.findViewById(android.R.id.list);
    }

    private View row(int position) {
        // Asks the adapter for a new row view for the position, with no view to reuse. A CheckBox
        // in the returned row is clicked to change the list's checks.
        return mListView.getAdapter().getView(position, null, mListView);
    }

    /** The capture shown at the position. */
    private File dirAt(int position) {
        return ((Capture) mListView.getAdapter().getItem(position)).getDir();
    }

    private static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Clicks a button on the latest dialog, then runs every task queued on the main looper so
        // the click's effects are finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsCapturesNewestFirstOrShowsTheEmptyView() throws Exception {
        // Started with no captures at all: the adapter is empty and the list's empty view shows.
        start();
        assertEquals(0, mListView.getAdapter().getCount());
        assertEquals(View.VISIBLE, mList.findViewById(android.R.id.empty).getVisibility());

        // makeCaptures rebuilds the activity, so the list is loaded again with the two new
        // captures.
        makeCaptures();
        assertEquals(2, mListView.getAdapter().getCount());
        View first = row(0);
        assertEquals("new", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals(mList.getString(R.string.frame_count_fmt, 3), ((TextView) first.findViewById(R.id.frames)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.date)).getText().toString().isEmpty());
        assertNotNull(((ImageView) first.findViewById(R.id.thumb)).getDrawable());
        assertEquals("old", ((TextView) row(1).findViewById(R.id.name)).getText().toString());

        // A second showing keeps each capture's own date and the order.
        start();
        // Row 0 must be "new" dated 1500000000000 ms and row 1 "old" dated 1000000000000 ms, each
        // formatted the way the app formats medium dates.
        for (int i = 0; i < 2; i++) {
            File dir = i == 0 ? mNew : mOld;
            assertEquals(dir.getName(), ((TextView) row(i).findViewById(R.id.name)).getText().toString());
            assertEquals(Strings.formatDateTimeMedium(new Date(i == 0 ? 1500000000000L : 1000000000000L)),
                    ((TextView) row(i).findViewById(R.id.date)).getText().toString());
        }
    }

    @Test
    public void openedCaptureContinuesOnTheMainScreen() throws Exception {
        makeCaptures();
        LSDMain main = Robolectric.buildActivity(LSDMain.class).setup().get();
        assertTrue(TestFrames.selectMenuItem(main, R.id.captures));
        // The list is started for a result, so that result can be handed back by hand further
        // down.
        ShadowActivity.IntentForResult listRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureListActivity.class.getName(), listRequest.intent.getComponent().getClassName());

        // A tap opens the details, whose "continue capture" comes back through the list.
        File opened = dirAt(1);
        mListView.performItemClick(row(1), 1, 1);
        ShadowActivity.IntentForResult detailsRequest = shadowOf(mList).getNextStartedActivityForResult();
        // The list passes the tapped capture's folder path to the details screen in "extra.id".
        assertEquals(opened.toString(), detailsRequest.intent.getStringExtra("extra.id"));
        CaptureDetailsActivity details = Robolectric.buildActivity(CaptureDetailsActivity.class, detailsRequest.intent).setup().get();
        // Renamed there first: the capture continues under its new name.
        assertTrue(TestFrames.selectMenuItem(details, R.id.rename_capture));
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.name_input)).setText("moved");
        press(DialogInterface.BUTTON_POSITIVE);
        // Tracks the renamed folder, which the main screen is expected to store in place of the
        // folder the list showed.
        opened = new File(AppConstants.DRAWINGS_DIR, "moved");
        assertTrue(TestFrames.selectMenuItem(details, R.id.continue_capture));
        // Each activity is built on its own, so the details screen's result is fed back to the
        // list by hand. The list then finishes, passing the capture on.
        shadowOf(mList).receiveResult(detailsRequest.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        assertTrue(mList.isFinishing());

        // The same hand-off to the main screen, which saves the folder path under
        // "last.capture.name".
        shadowOf(main).receiveResult(listRequest.intent, Activity.RESULT_OK, shadowOf(mList).getResultIntent());
        assertEquals(opened.toString(), PreferenceManager.getDefaultSharedPreferences(main).getString("last.capture.name", null));

        // The context menu's continue, and record more with one row checked, return it too.
        start();
        // Continue from the context menu on row 0 sets the result at once, with that row's folder
        // in "extra.id".
        assertTrue(mList.onContextItemSelected(TestFrames.contextItem(R.string.continue_capture, 0)));
        assertEquals(dirAt(0).toString(), shadowOf(mList).getResultIntent().getStringExtra("extra.id"));
        start();
        ((CheckBox) row(1).findViewById(R.id.check)).performClick();
        // With a row checked, the record-more item marks the result with "extra.continue.capture"
        // and puts the checked row's folder in "extra.id".
        assertTrue(TestFrames.selectMenuItem(mList, R.id.menu_record_more));
        assertTrue(shadowOf(mList).getResultIntent().getBooleanExtra("extra.continue.capture", false));
        assertEquals(dirAt(1).toString(), shadowOf(mList).getResultIntent().getStringExtra("extra.id"));
    }

    @Test
    public void renameRefusesBlankAndDeleteRemoves() throws Exception {
        makeCaptures();
        File first = dirAt(0);
        File second = dirAt(1);
        // Renames from row 1's context menu. A name of only spaces is refused with a toast and the
        // folder is left alone.
        mList.onContextItemSelected(TestFrames.contextItem(R.string.menu_rename_capture, 1));
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = (EditText) rename.findViewById(R.id.name_input);
        name.setText("  ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mList.getString(R.string.capture_name_required), ShadowToast.getTextOfLatestToast());
        assertTrue(second.exists());

        mList.onContextItemSelected(TestFrames.contextItem(R.string.menu_rename_capture, 1));
        // Spaces around the name are trimmed, so the folder becomes "renamed" and the old one is
        // gone.
        name.setText(" renamed ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(second.exists());
        assertTrue(new File(AppConstants.DRAWINGS_DIR, "renamed").exists());

        // The rename can reorder the list, so the first capture's position is looked up before
        // deleting it.
        int firstPosition = dirAt(0).equals(first) ? 0 : 1;
        mList.onContextItemSelected(TestFrames.contextItem(R.string.delete, firstPosition));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        assertEquals(1, mListView.getAdapter().getCount());
    }

    @Test
    public void checkedRowsAreCountedDeletedOrClearedByBack() throws Exception {
        makeCaptures();
        ((CheckBox) row(0).findViewById(R.id.check)).performClick();
        ((CheckBox) row(1).findViewById(R.id.check)).performClick();
        // With two rows checked, the count text is formatted with 2.
        assertEquals(mList.getString(R.string.num_selected_fmt, 2),
                ((TextView) mList.findViewById(R.id.txt_num_selected)).getText().toString());

        // Back clears the checks before it leaves.
        mList.onBackPressed();
        assertFalse(mList.isFinishing());
        assertEquals(0, ((CaptureAdapter) mListView.getAdapter()).getCheckedItems().size());

        // One checked row is deleted once, with one toast.
        int toasts = ShadowToast.shownToastCount();
        // The folder at row 0 is noted before its check so that it can be tested as gone after the
        // delete.
        File checked = dirAt(0);
        ((CheckBox) row(0).findViewById(R.id.check)).performClick();
        mList.onDeleteSelectedClick(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(checked.exists());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(mList.getString(R.string.toast_captures_deleted_fmt, 1), ShadowToast.getTextOfLatestToast());

        ((CheckBox) row(0).findViewById(R.id.check)).performClick();
        // The remaining capture is now at row 0. Deleting it removes both original folders and
        // empties the list.
        mList.onDeleteSelectedClick(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mOld.exists());
        assertFalse(mNew.exists());
        assertEquals(0, mListView.getAdapter().getCount());
    }
}
