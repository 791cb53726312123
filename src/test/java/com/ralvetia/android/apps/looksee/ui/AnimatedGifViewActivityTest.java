/*
 * Checks the GIF viewer screen and its GifView, using GIFs written on the fly by the app's
 * encoder. One test plays a three-frame GIF and then steps through it by hand. Another sets a
 * second GIF while the first is still decoding, and then decodes a raw resource. A third shows
 * that a content URI closes the screen. The view decodes on a thread started by its first draw, so
 * the tests either poll its status or hold that thread inside a listener with latches.
 */
package com.ralvetia.android.apps.looksee.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.ralvetia.android.apps.looksee.common.R;
import com.ralvetia.android.apps.looksee.encoder.gif.AnimatedGifEncoder;
import com.ralvetia.android.apps.looksee.encoder.gif.GifView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifViewActivityTest {
    /**
     * Frame colours in play order; stepping must show them in this order.
     */
    private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Writes one solid 16x12 frame per colour to a temporary file. setRepeat(0) asks for endless
     * looping, and finish ends the GIF before the stream is closed.
     */
    private File gif(String name, int... colors) throws Exception {
        File gif = mTemp.newFile(name);
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        FileOutputStream out = new FileOutputStream(gif);
        encoder.setRepeat(0);
        encoder.start(out);
        for (int color : colors) {
            // The frames match the canvases drawn into later, so pixel (8, 6) lies well inside the
            // picture.
            Bitmap bmp = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(color);
            encoder.addFrame(bmp);
        }
        encoder.finish();
        out.close();
        return gif;
    }

    @Test
    public void playsTheGifAndStepsThroughItsFrames() throws Exception {
        File gif = gif("anim.gif", COLORS);

        AnimatedGifViewActivity activity = Robolectric.buildActivity(AnimatedGifViewActivity.class,
                new Intent().setData(Uri.fromFile(gif))).setup().get();
        GifView view = (GifView) activity.findViewById(R.id.gif);
        Canvas canvas = new Canvas(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        // Playing decodes on a thread started by the first draw.
        view.draw(canvas);
        // Polls for at most 500 rounds of 10 ms, about five seconds, and stops early once the
        // decode thread reports DECODED.
        for (int i = 0; i < 500 && view.mDecodeStatus != GifView.DECODE_STATUS_DECODED; i++) {
            Thread.sleep(10);
        }
        // Runs whatever was posted to the main thread before the status and the subtitle are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(GifView.DECODE_STATUS_DECODED, view.mDecodeStatus);
        assertTrue(view.isAnimated());
        assertEquals(3, view.getFrameCount());
        assertEquals(activity.getString(R.string.gif_n_frames_fmt, 3), activity.getSupportActionBar().getSubtitle());

        // After pause and stop the view is expected at frame 0, which the first pass of the loop
        // asserts.
        activity.onPauseClick(null);
        activity.onStopClick(null);
        // On each step the index is checked, the frame is drawn, its middle pixel is compared with
        // the expected colour, and then the view advances.
        for (int i = 0; i < COLORS.length; i++) {
            assertEquals(i, view.getFrameIndex());
            Bitmap shown = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shown));
            assertEquals(COLORS[i], shown.getPixel(8, 6));
            activity.onNextFrameClick(null);
        }
        // Next after the last frame wraps to 0, and previous from 0 wraps to the last frame, 2.
        assertEquals(0, view.getFrameIndex());
        activity.onPrevFrameClick(null);
        assertEquals(2, view.getFrameIndex());
    }

    /** Records the decode thread, and holds it at its start until told to go on. */
    static class DecodeListener implements GifView.Listener {
        /**
         * Counted down by the decode thread once it enters onDecodeStart, so the test knows that a
         * decode is under way.
         */
        final CountDownLatch mStarted = new CountDownLatch(1);
        /**
         * The decode thread waits on this latch, so the test decides when it goes on.
         */
        final CountDownLatch mGo = new CountDownLatch(1);
        /**
         * Written by the decode thread before mStarted counts down; the latch makes the value
         * visible to the test once its await returns.
         */
        Thread mThread;

        public void onDecodeStart() {
            mThread = Thread.currentThread();
            mStarted.countDown();
            try {
                mGo.await();
            } catch (InterruptedException ex) {
                // The callback declares no checked exceptions, so an interruption must be rethrown
                // unchecked.
                throw new RuntimeException(ex);
            }
        }

        /**
         * The remaining callbacks are not needed by these tests.
         */
        public void onDecodeStep(int frame) {}
        public void onDecodeFinish() {}
        public void onPlay() {}
        public void onPause() {}
        public void onStop() {}
        public void onNextFrame(int frame) {}
        public void onPreviousFrame(int frame) {}
    }

    @Test
    public void aNewGifDuringADecodeKeepsItsOwnPictureAndAResourceDecodes() throws Exception {
        GifView view = new GifView(RuntimeEnvironment.getApplication());
        DecodeListener listener = new DecodeListener();
        view.setListener(listener);
        view.setGif(gif("red.gif", Color.RED));
        view.play();
        Canvas canvas = new Canvas(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        // The draw starts the decode thread, which then parks in onDecodeStart.
        view.draw(canvas);
        listener.mStarted.await();
        // The second GIF is set while the first decode is held mid-way.
        view.setGif(gif("blue.gif", Color.BLUE));
        // Releases the held thread, and the join then waits up to five seconds for it to end.
        listener.mGo.countDown();
        listener.mThread.join(5000);
        // The old decode must leave the new GIF marked undecoded rather than decoded.
        assertEquals(GifView.DECODE_STATUS_UNDECODE, view.mDecodeStatus);
        Bitmap shown = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // A draw shows blue, so the red picture from the old decode did not replace the new GIF's
        // picture.
        assertEquals(Color.BLUE, shown.getPixel(8, 6));

        // A raw resource has no file: the decode still ends, here as a still.
        listener = new DecodeListener();
        // Released before the decode starts, so this time the thread passes onDecodeStart without
        // waiting.
        listener.mGo.countDown();
        view.setListener(listener);
        view.setGif(R.drawable.icon, Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        view.play();
        view.draw(canvas);
        listener.mStarted.await();
        listener.mThread.join(5000);
        assertEquals(GifView.DECODE_STATUS_DECODED, view.mDecodeStatus);
        // A resource decode ends as DECODED but not animated, that is, as a still.
        assertFalse(view.isAnimated());
    }

    @Test
    public void aUriThatIsNotAFileClosesTheScreen() {
        // Only create() is run, because the screen is expected to finish during creation.
        AnimatedGifViewActivity activity = Robolectric.buildActivity(AnimatedGifViewActivity.class,
                new Intent().setData(Uri.parse("content://media/1"))).create().get();
        assertTrue(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
