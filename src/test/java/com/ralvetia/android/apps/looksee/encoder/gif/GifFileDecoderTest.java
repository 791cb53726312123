/*
 * Builds GIF files byte by byte in mGif and checks how GifFileDecoder places interlaced rows,
 * applies transparency, and reads delays and the loop count. header() writes the signature, the
 * screen size and a four-entry global palette. image() writes one frame, and extension blocks are
 * written inline between frames. decode() appends the trailer and reads the result, so the calls
 * must run header first, then the blocks, then decode.
 */
package com.ralvetia.android.apps.looksee.encoder.gif;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifFileDecoderTest {
    /**
     * Four opaque colours, so pixel indices fit in 2 bits; the header writes only the RGB bytes of
     * each.
     */
    private static final int[] PALETTE = { 0xff000000, 0xffff0000, 0xff00ff00, 0xff0000ff };

    private final ByteArrayOutputStream mGif = new ByteArrayOutputStream();

    private void bytes(int... values) {
        for (int v : values) {
            mGif.write(v);
        }
    }

    private void header(int width, int height) {
        mGif.write('G');
        mGif.write('I');
        mGif.write('F');
        // Width and height are written as single low bytes, so sizes must stay under 256; packed
        // byte 0x81 sets the global colour table flag with size field 1, giving 2^(1+1) = 4
        // entries.
        bytes('8', '9', 'a', width, 0, height, 0, 0x81, 0, 0);
        for (int c : PALETTE) {
            bytes((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
        }
    }

    /** An image of 2-bit indices, each sent as a literal after a clear code (3-bit codes). */
    private void image(int width, int height, boolean interlaced, int... indices) {
        // An image descriptor at 0,0 with flag 0x40 for interlace, then LZW minimum code size 2,
        // which makes the clear code 4, the end code 5 and codes 3 bits wide; a clear before every
        // literal keeps the width from growing.
        bytes(0x2c, 0, 0, 0, 0, width, 0, height, 0, interlaced ? 0x40 : 0, 2);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        int[] codes = new int[indices.length * 2 + 1];
        for (int i = 0; i < indices.length; i++) {
            codes[i * 2] = 4;
            codes[i * 2 + 1] = indices[i];
        }
        codes[codes.length - 1] = 5;
        for (int code : codes) {
            // Codes are packed low bit first: 4 then 1 gives 4 | 1 << 3 = 12 in six bits, and the
            // next clear, 4 << 6, raises it to 268, so byte 12 is written and 1 bit carries over.
            buffer |= code << bits;
            bits += 3;
            while (bits >= 8) {
                data.write(buffer & 0xff);
                buffer >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            data.write(buffer);
        }
        // All data goes in one sub-block whose length byte is the data size, so an image must
        // encode to at most 255 bytes; the zero after it ends the image data.
        bytes(data.size());
        mGif.write(data.toByteArray(), 0, data.size());
        bytes(0);
    }

    private GifFileDecoder decode() {
        bytes(0x3b);
        GifFileDecoder decoder = new GifFileDecoder();
        decoder.read(null, new ByteArrayInputStream(mGif.toByteArray()));
        return decoder;
    }

    @Test
    public void interlacedRowsLandInTheirPlaces() {
        header(1, 8);
        // Rows arrive as 0, 4, 2, 6, 1, 3, 5, 7.
        image(1, 8, true, 1, 2, 3, 1, 2, 3, 1, 2);
        GifFileDecoder decoder = decode();
        // The interlace passes place rows 0, then 4, then 2 and 6, then 1, 3, 5, 7, so the eight
        // indices land as row 0 = 1, row 4 = 2, row 2 = 3, row 6 = 1, and so on.
        int[] expected = { 1, 2, 3, 3, 2, 1, 1, 2 };
        for (int y = 0; y < 8; y++) {
            assertEquals(PALETTE[expected[y]], decoder.getFrame(0).getPixel(0, y));
        }
    }

    @Test
    public void transparentFrameShowsThePreviousOneAndLoopCountIsRead() {
        header(2, 1);
        // An application extension with the 11-byte NETSCAPE2.0 name, then a 3-byte sub-block of 1
        // and a loop count of 5 as a little-endian 16-bit value, then the terminator.
        mGif.write("!".getBytes()[0]);
        bytes(0xff, 11);
        mGif.write("NETSCAPE2.0".getBytes(), 0, 11);
        bytes(3, 1, 5, 0, 0);
        image(2, 1, false, 1, 2);
        // Graphic control: no disposal, transparent index 0, 30 hundredths.
        bytes(0x21, 0xf9, 4, 0x05, 30, 0, 0, 0);
        image(2, 1, false, 0, 3);
        GifFileDecoder decoder = decode();

        assertEquals(2, decoder.getFrameCount());
        assertEquals(5, decoder.getLoopCount());
        // The delay of 30 hundredths is reported as 300; in the second frame the index-0 pixel
        // shows the first frame's PALETTE[1], while index 3 is drawn.
        assertEquals(300, decoder.getDelay(1));
        assertEquals(PALETTE[1], decoder.getFrame(1).getPixel(0, 0));
        assertEquals(PALETTE[3], decoder.getFrame(1).getPixel(1, 0));
    }
}
