/*
 * Round-trips bitmaps through AnimatedGifEncoder and reads them back with GifFileDecoder, so the
 * checks are on decoded pixels, loop counts and delays. The one check made on raw bytes is the
 * search for the loop block. encode() wraps the start, addFrame, finish sequence on an in-memory
 * stream, and decode() reads that stream back. The tests cover the optional loop and transparency
 * blocks, how delay and frame rate combine, and an image with many colours.
 */
package com.ralvetia.android.apps.looksee.encoder.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifEncoderTest {

    /**
     * An 8x4 bitmap, white in columns 0 to 3 and rgb(200, 40, 40) in columns 4 to 7, so a
     * transparent white can be told apart from the coloured half.
     */
    private static Bitmap halfWhite() {
        Bitmap bmp = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int y = 0; y < 4; y++) {
            for (int x = 4; x < 8; x++) {
                bmp.setPixel(x, y, Color.rgb(200, 40, 40));
            }
        }
        return bmp;
    }

    private static byte[] encode(AnimatedGifEncoder encoder) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // start must come before addFrame, and the bytes are taken only after finish.
        encoder.start(out);
        encoder.addFrame(halfWhite());
        encoder.finish();
        return out.toByteArray();
    }

    private static GifFileDecoder decode(byte[] gif) {
        GifFileDecoder decoder = new GifFileDecoder();
        // The decoder is given a null first argument and the whole GIF as one stream.
        decoder.read(null, new ByteArrayInputStream(gif));
        return decoder;
    }

    @Test
    public void loopAndTransparencyOnlyWhenAsked() throws Exception {
        byte[] plain = encode(new AnimatedGifEncoder());
        // ISO-8859-1 maps each byte to one character, so the ASCII block name can be searched for
        // directly; with no setRepeat there is no loop block, and the decoder then reports a loop
        // count of 1.
        assertFalse(new String(plain, "ISO-8859-1").contains("NETSCAPE2.0"));
        GifFileDecoder decoded = decode(plain);
        assertEquals(1, decoded.getLoopCount());
        assertEquals(Color.WHITE, decoded.getFrame(0).getPixel(0, 0));

        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setRepeat(3);
        encoder.setTransparent(Color.WHITE);
        decoded = decode(encode(encoder));
        assertEquals(3, decoded.getLoopCount());
        // Transparency on white makes the white half fully transparent, while the red half keeps
        // its exact colour.
        assertEquals(0, Color.alpha(decoded.getFrame(0).getPixel(0, 0)));
        assertEquals(Color.rgb(200, 40, 40), decoded.getFrame(0).getPixel(6, 2));
    }

    @Test
    public void positiveDelayWinsOverFrameRate() {
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setFrameRate(4);
        // Frame rate 4 gives 25 hundredths, 100 / 4; a positive delay of 100 overrides it as 10, a
        // tenth of it; with the delay back at 0, rate 5 gives 100 / 5 = 20.
        assertEquals(25, encoder.frameDelay());
        encoder.setDelay(100);
        assertEquals(10, encoder.frameDelay());
        // The settings screen sends a delay of 0 for an empty field: the rate then counts.
        encoder.setDelay(0);
        encoder.setFrameRate(5);
        assertEquals(20, encoder.frameDelay());
    }

    @Test
    public void manyColoursRoundTripThroughTheLzwTable() throws Exception {
        // Enough distinct colours and pixels to widen the codes to 12 bits and clear the table.
        Bitmap bmp = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 128; x++) {
                // x * 2 and y * 2 stay below 256 and the blue term is masked to a byte, giving
                // 12,288 pixels of widely varying colour.
                bmp.setPixel(x, y, Color.rgb(x * 2, y * 2, (x * y) & 0xff));
            }
        }
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setQuality(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.start(out);
        encoder.addFrame(bmp);
        encoder.finish();
        Bitmap frame = decode(out.toByteArray()).getFrame(0);
        // Only every seventh row and fifth column are compared, and only red and green, each
        // within 47, since a GIF frame holds at most 256 palette colours; blue is not checked.
        for (int y = 0; y < 96; y += 7) {
            for (int x = 0; x < 128; x += 5) {
                int expected = bmp.getPixel(x, y), actual = frame.getPixel(x, y);
                assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 48
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 48);
            }
        }
    }
}
