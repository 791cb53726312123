package com.ralvetia.android.apps.looksee.ui;

import static org.junit.Assert.assertEquals;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifViewActivityTest {
    private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void playsTheGifAndStepsThroughItsFrames() throws Exception {
        File gif = mTemp.newFile("anim.gif");
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        FileOutputStream out = new FileOutputStream(gif);
        encoder.setRepeat(0);
        encoder.start(out);
        for (int color : COLORS) {
            Bitmap bmp = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(color);
            encoder.addFrame(bmp);
        }
        encoder.finish();
        out.close();

        AnimatedGifViewActivity activity = Robolectric.buildActivity(AnimatedGifViewActivity.class,
                new Intent().setData(Uri.fromFile(gif))).setup().get();
        GifView view = (GifView) activity.findViewById(R.id.gif);
        Canvas canvas = new Canvas(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        // Playing decodes on a thread started by the first draw.
        view.draw(canvas);
        for (int i = 0; i < 500 && view.mDecodeStatus != GifView.DECODE_STATUS_DECODED; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(GifView.DECODE_STATUS_DECODED, view.mDecodeStatus);
        assertTrue(view.isAnimated());
        assertEquals(3, view.getFrameCount());
        assertEquals(activity.getString(R.string.gif_n_frames_fmt, 3), activity.getSupportActionBar().getSubtitle());

        activity.onPauseClick(null);
        activity.onStopClick(null);
        for (int i = 0; i < COLORS.length; i++) {
            assertEquals(i, view.getFrameIndex());
            Bitmap shown = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shown));
            assertEquals(COLORS[i], shown.getPixel(8, 6));
            activity.onNextFrameClick(null);
        }
        assertEquals(0, view.getFrameIndex());
        activity.onPrevFrameClick(null);
        assertEquals(2, view.getFrameIndex());
    }

    @Test
    public void aUriThatIsNotAFileClosesTheScreen() {
        AnimatedGifViewActivity activity = Robolectric.buildActivity(AnimatedGifViewActivity.class,
                new Intent().setData(Uri.parse("content://media/1"))).create().get();
        assertTrue(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
