/*
 * Drives the whole path from a saved capture to an animated GIF under Robolectric. The capture
 * details menu starts the settings screen for a result, and that result is fed back to the details
 * screen. The details screen then starts the encoder service, whose handleIntent is run on the
 * test thread to write the file and post a notification. The GIF is read back with the app's own
 * decoder to check its header, frame count, width, delay, loop count and the colour of each frame,
 * and the notification is checked to open the viewer on that file. setUp empties the app folder so
 * a capture or GIF left by an earlier run cannot satisfy these checks.
 */
package com.ralvetia.android.apps.looksee.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralvetia.android.apps.looksee.TestFrames;
import com.ralvetia.android.apps.looksee.common.LookSeeConstants;
import com.ralvetia.android.apps.looksee.draw.CaptureDetailsActivity;
import com.ralvetia.android.apps.looksee.draw.R;
import com.ralvetia.android.apps.looksee.encoder.gif.GifFileDecoder;
import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.apps.looksee.ui.AnimatedGifDetailsActivity;
import com.ralvetia.android.apps.looksee.ui.AnimatedGifViewActivity;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifEncoderServiceTest {
    /**
     * One colour per frame, in the order the frames are expected in the GIF; the last loop checks
     * them index by index.
     */
    private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

    @Before
    public void setUp() {
        TestFrames.clearAppDir();
    }

    @Test
    public void gifFromCaptureDetailsHasTheFramesDelayAndLoop() throws Exception {
        // The capture folder is named "cap1", and the GIF is later looked for as cap1.gif, so the
        // two names must agree.
        File dir = TestFrames.makeCapture(Capture.getRootDir(), "cap1", COLORS);

        // Capture details: menu "animated GIF" opens the settings screen.
        CaptureDetailsActivity details = Robolectric.buildActivity(CaptureDetailsActivity.class,
                new Intent().putExtra("extra.id", dir.getAbsolutePath())).setup().get();
        assertTrue(TestFrames.selectMenuItem(details, R.id.menu_animated_gif));
        // The settings screen is started for a result, so its request is kept and its intent
        // reused when the result is handed back below.
        ShadowActivity.IntentForResult settingsRequest = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(AnimatedGifDetailsActivity.class.getName(), settingsRequest.intent.getComponent().getClassName());

        // Settings: 5 fps, a 250 ms delay, looping, then OK.
        AnimatedGifDetailsActivity settings = Robolectric.buildActivity(AnimatedGifDetailsActivity.class,
                settingsRequest.intent).setup().get();
        ((Spinner) settings.findViewById(R.id.spin_frame_rate)).setSelection(2);
        ((EditText) settings.findViewById(R.id.edit_frame_delay)).setText("250");
        ((CheckBox) settings.findViewById(R.id.chk_loop)).setChecked(true);
        settings.onOKClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The details screen starts the service with those settings and the capture folder.
        shadowOf(details).receiveResult(settingsRequest.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        Application app = RuntimeEnvironment.getApplication();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AnimatedGifEncoderService.class.getName(), start.getComponent().getClassName());
        // The started service intent is handled at once on this thread, so the GIF exists before
        // the next line looks for it.
        Robolectric.buildIntentService(AnimatedGifEncoderService.class, start).create().handleIntent();

        File gif = new File(LookSeeConstants.DCIM_CAMERA_DIR, "cap1.gif");
        assertTrue(gif.exists());
        // The first six bytes of a GIF are its signature and version, and "GIF89a" is the version
        // that can carry frame delays and a loop count.
        byte[] head = new byte[6];
        FileInputStream in = new FileInputStream(gif);
        in.read(head);
        in.close();
        assertEquals("GIF89a", new String(head, "US-ASCII"));

        GifFileDecoder decoder = new GifFileDecoder();
        decoder.read(gif, null);
        assertEquals(3, decoder.getFrameCount());
        assertEquals(TestFrames.WIDTH, decoder.width);
        // The 250 typed into the delay field must reach the first frame's delay unchanged.
        assertEquals(250, decoder.getDelay(0));
        // In a GIF loop extension a count of 0 means repeat forever, which is what the checked
        // loop box asks for.
        assertEquals(0, decoder.getLoopCount());
        for (int i = 0; i < COLORS.length; i++) {
            // GIF colours pass through a palette, so each frame's pixel is compared loosely, with
            // 24 passed to TestFrames.near as the margin.
            assertTrue(TestFrames.near(COLORS[i], decoder.getFrame(i).getPixel(10, 10), 24));
        }

        // The last notification opens the viewer on the GIF.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent of the notification's pending intent is the one a tap on the
        // notification would launch.
        Intent view = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(AnimatedGifViewActivity.class.getName(), view.getComponent().getClassName());
        // The viewer gets the GIF as the intent's data URI, and its path must be the written
        // file's path.
        assertEquals(gif.getAbsolutePath(), view.getData().getPath());
    }
}
