/*
 * Helpers for Robolectric tests. They write solid-colour JPEG captures into the app's external
 * folder and clear that folder, make AsyncTask work run synchronously, register the encoder's
 * receiver, drive options and context menus without a real window, and compare colours within a
 * tolerance. Everything is static; the only state left behind is the files written and the
 * executor override.
 */
package com.ralvetia.android.apps.looksee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;

import com.ralvetia.android.apps.looksee.common.LookSeeConstants;
import com.ralvetia.android.lib.util.FileSys;
import com.ralvetia.android.service.looksee.encoder.LookSeeEncoderReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: captures made of solid-colour JPEG frames under the app's folder.
 */
public final class TestFrames {
    /**
     * Every frame written is 40x30 pixels.
     */
    public static final int WIDTH = 40;
    public static final int HEIGHT = 30;

    private TestFrames() {
    }

    /** Runs AsyncTask work on the calling thread; its results still arrive through the main looper. */
    public static void runTasksInline() {
        // Running each command directly means the background work is done by the time execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /**
     * Installs the encoder stand-in as installing the encoder app would: its receiver component is
     * known to the package manager and listens for the requests.
     */
    public static void installEncoder(Context context) {
        // Added under the encoder's package and receiver class names, so lookups for that
        // component succeed.
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(
                new ComponentName(LookSeeConstants.ENCODER_PACKAGE_NAME, LookSeeConstants.ENCODER_RECEIVER));
        IntentFilter requests = new IntentFilter();
        for (String action : new String[] { LookSeeConstants.ACTION_ENCODE_TO_VIDEO, LookSeeConstants.ACTION_CONVERT_VIDEO,
                LookSeeConstants.ACTION_EXTRACT_AUDIO, LookSeeConstants.ACTION_RIP_FRAMES }) {
            requests.addAction(action);
        }
        // Registered on the application context for the four request actions only; any other
        // action, such as the status text, finds no filter here.
        context.getApplicationContext().registerReceiver(new LookSeeEncoderReceiver(), requests);
    }

    /** A context menu item for the row at the position. */
    public static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The position is also used as the row id, and no target view is given, so a
                // handler can only go by position or id.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** Empties the app's folder on external storage, which outlives each test. */
    public static void clearAppDir() {
        FileSys.rmdir(LookSeeConstants.APP_DIR);
    }

    public static File makeCapture(File root, String name, int... colors) throws Exception {
        File dir = new File(root, name);
        dir.mkdirs();
        for (int i = 0; i < colors.length; i++) {
            // Each name is the frame index zero-padded to nine digits, such as 000000002.jpg, so
            // sorting by name gives frame order.
            writeJpeg(new File(dir, String.format("%09d.jpg", i)), colors[i]);
        }
        return dir;
    }

    public static void writeJpeg(File file, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        OutputStream out = new FileOutputStream(file);
        try {
            // JPEG is lossy, so colours read back can differ slightly from the input; near
            // compares them within a tolerance.
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
    }

    /** Builds the activity's options menu as the window does, then selects the item. */
    public static boolean selectMenuItem(Activity activity, int id) {
        Menu menu = new RoboMenu(activity);
        // Follows the window's order: create the menu, prepare it, then dispatch the selection.
        // onPreparePanel gets a null view.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    /** True when each channel of the two colours is within the tolerance. */
    public static boolean near(int expected, int actual, int tolerance) {
        // Shifts 0, 8 and 16 cover blue, green and red, and alpha is not compared. For example,
        // 0xFF0000 and 0xFA0302 are near with tolerance 5, since the channels differ by 5, 3 and
        // 2.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > tolerance) {
                return false;
            }
        }
        return true;
    }
}
