/*
 * Encodes Bitmaps as an animated GIF89a stream. The first addFrame writes the header, the logical
 * screen size and, if setRepeat was called, a loop block. Each frame is then scaled to that size,
 * given its own median-cut palette, mapped to palette indices and written as an LZW-compressed
 * image with a local colour table. finish writes the trailer. start must come first, since every
 * write goes to the stream it stores. Settings are read as each frame is written, so they must be
 * set before the frames they should affect.
 */
package com.ralvetia.android.apps.looksee.encoder.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Writes an animated GIF89a stream: start, one addFrame per frame, then finish. Each frame gets its
 * own colour table of at most 256 colours, quantised from that frame's pixels by median cut.
 */
public class AnimatedGifEncoder {
	private static final int NO_REPEAT = -1;

	private OutputStream mOut;
	private int mWidth;
	private int mHeight;
	private boolean mHeaderWritten;
	private int mDelayMs;
	private int mFrameRate;
	private int mRepeat = NO_REPEAT;
	private boolean mHasTransparent;
	private int mTransparent;
	/**
	 * Sampling step of the quantiser; the default 10 lets every tenth pixel feed the histogram.
	 */
	private int mQuality = 10;

	/**
	 * Time each frame shows, in milliseconds. A positive delay wins over the frame rate.
	 */
	public void setDelay(int ms) {
		mDelayMs = ms;
	}

	/**
	 * Frames per second, used for the frame delay when no positive delay was set.
	 */
	public void setFrameRate(int fps) {
		mFrameRate = fps;
	}

	/**
	 * Pixels of this colour (compared at 5 bits a channel) are written transparent.
	 */
	public void setTransparent(int color) {
		mHasTransparent = true;
		mTransparent = color;
	}

	/**
	 * Number of times the animation repeats, 0 for ever. Without a call no loop block is written
	 * and the animation plays once.
	 */
	public void setRepeat(int count) {
		mRepeat = count;
	}

	/**
	 * Pixel sampling step of the quantiser: 1 samples every pixel, larger is faster and coarser.
	 */
	public void setQuality(int quality) {
		mQuality = Math.max(1, quality);
	}

	public void start(OutputStream out) {
		mOut = out;
		// Clearing the flag lets one encoder write a second file: the next addFrame writes a fresh
		// header and screen size.
		mHeaderWritten = false;
	}

	/**
	 * The first frame sets the size of the logical screen; later frames are scaled to it.
	 */
	public void addFrame(Bitmap bmp) throws IOException {
		if (!mHeaderWritten) {
			writeHeader(bmp.getWidth(), bmp.getHeight());
		}
		if (bmp.getWidth() != mWidth || bmp.getHeight() != mHeight) {
			bmp = Bitmap.createScaledBitmap(bmp, mWidth, mHeight, true);
		}
		int[] pixels = new int[mWidth * mHeight];
		bmp.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);

		// Pixels whose 5-bit key equals this key are left out of the palette and later written as
		// transIndex. Keys never exceed 15 bits, so -1 never matches any pixel.
		int transKey = mHasTransparent ? key(mTransparent) : -1;
		// One slot is held back for the transparent colour so the table still fits in 256 entries.
		int[] palette = quantise(pixels, transKey, mHasTransparent ? 255 : 256);
		// The transparent entry sits just past the quantised colours.
		int transIndex = palette.length;
		int colors = palette.length + (mHasTransparent ? 1 : 0);
		// bits is the smallest exponent whose table holds all the colours, and it is at least 1
		// because a GIF table has at least 2 entries. For example, 5 colours gives bits 3, a table
		// of 8.
		int bits = 1;
		while ((1 << bits) < colors) {
			bits++;
		}

		// Graphic control extension: disposal 2 (restore to background) when transparent, so
		// earlier frames don't show through.
		mOut.write(new byte[] { 0x21, (byte) 0xf9, 4 });
		// Packed field with disposal 2 in bits 2-4 and the transparency flag in bit 0, which is
		// 0x09; without transparency every field is zero.
		mOut.write(mHasTransparent ? (2 << 2) | 1 : 0);
		writeShort(frameDelay());
		// The transparent colour index, then the block terminator.
		mOut.write(mHasTransparent ? transIndex : 0);
		mOut.write(0);

		// Image descriptor with a local colour table.
		mOut.write(0x2c);
		// Every frame covers the whole screen, starting at the origin.
		writeShort(0);
		writeShort(0);
		writeShort(mWidth);
		writeShort(mHeight);
		// 0x80 flags a local colour table, and a size field of bits - 1 means 2^bits entries.
		mOut.write(0x80 | (bits - 1));
		// Pads the table to 2^bits entries with black, except the transparent slot, which gets the
		// transparent colour's RGB.
		for (int i = 0; i < (1 << bits); i++) {
			int c = i < palette.length ? palette[i] : (i == transIndex && mHasTransparent ? mTransparent : 0);
			mOut.write((c >> 16) & 0xff);
			mOut.write((c >> 8) & 0xff);
			mOut.write(c & 0xff);
		}

		byte[] indices = map(pixels, palette, transKey, transIndex);
		// A GIF minimum code size is at least 2, so a two-colour table (bits 1) still codes with
		// 2.
		writeLzw(indices, Math.max(2, bits));
	}

	/**
	 * Writes the trailer; the stream is left open for the caller.
	 */
	public void finish() throws IOException {
		if (mOut == null) {
			return;
		}
		// With no frames, a header for a 0x0 screen is written so the trailer still follows a
		// header.
		if (!mHeaderWritten) {
			writeHeader(0, 0);
		}
		mOut.write(0x3b);
		mOut.flush();
	}

	/**
	 * Returns the delay in hundredths of a second, the GIF unit. For example, 150 ms gives 15, and
	 * 12 fps gives round(8.33), which is 8.
	 */
	int frameDelay() {
		if (mDelayMs > 0) {
			return Math.round(mDelayMs / 10f);
		}
		return mFrameRate > 0 ? Math.round(100f / mFrameRate) : 0;
	}

	private void writeHeader(int width, int height) throws IOException {
		mWidth = width;
		mHeight = height;
		mOut.write("GIF89a".getBytes("US-ASCII"));
		writeShort(width);
		writeShort(height);
		// No global colour table, background index 0, no aspect ratio.
		mOut.write(new byte[] { 0, 0, 0 });
		// NETSCAPE2.0 application extension: a 3-byte sub-block with id 1, then the little-endian
		// repeat count, then a terminator.
		if (mRepeat != NO_REPEAT) {
			mOut.write(new byte[] { 0x21, (byte) 0xff, 11 });
			mOut.write("NETSCAPE2.0".getBytes("US-ASCII"));
			mOut.write(new byte[] { 3, 1 });
			writeShort(mRepeat);
			mOut.write(0);
		}
		mHeaderWritten = true;
	}

	private void writeShort(int value) throws IOException {
		mOut.write(value & 0xff);
		mOut.write((value >> 8) & 0xff);
	}

	/** A colour reduced to 5 bits a channel. */
	private static int key(int c) {
		// Keeps the top 5 bits of red, green and blue as bits 10-14, 5-9 and 0-4, and drops alpha.
		// For example, 0xFF8040 gives 31<<10 | 16<<5 | 8.
		return ((c >> 9) & 0x7c00) | ((c >> 6) & 0x03e0) | ((c >> 3) & 0x001f);
	}

	/**
	 * Widens a 5-bit channel of a key back to 0-255 by repeating its top bits, so 31 becomes 255
	 * and 0 stays 0. Channel 0 is red.
	 */
	private static int channel(int key, int ch) {
		int v = (key >> (10 - 5 * ch)) & 0x1f;
		return (v << 3) | (v >> 2);
	}

	/**
	 * Median cut over the sampled colours: the box with the widest channel is split at its
	 * weighted median until there are maxColors boxes or none can be split. Each colour is the
	 * mean of the pixels in its box. Returns RGB colours.
	 */
	private int[] quantise(int[] pixels, int transKey, int maxColors) {
		// Histogram of the sampled colours by 5-bit key. The per-key channel sums let each box's
		// mean use the full 8-bit values rather than the truncated keys.
		final int[] counts = new int[1 << 15];
		final long[][] sums = new long[3][1 << 15];
		for (int i = 0; i < pixels.length; i += mQuality) {
			int k = key(pixels[i]);
			if (k != transKey) {
				counts[k]++;
				sums[0][k] += (pixels[i] >> 16) & 0xff;
				sums[1][k] += (pixels[i] >> 8) & 0xff;
				sums[2][k] += pixels[i] & 0xff;
			}
		}
		List<Integer> all = new ArrayList<Integer>();
		for (int k = 0; k < counts.length; k++) {
			if (counts[k] > 0) {
				all.add(k);
			}
		}
		List<List<Integer>> boxes = new ArrayList<List<Integer>>();
		if (!all.isEmpty()) {
			boxes.add(all);
		}
		// Each pass splits the box whose single channel spans the most. A box with one key has
		// range 0 and any box with two or more keys has a positive range, so the loop stops early
		// once every box holds a single key.
		while (boxes.size() < maxColors) {
			int best = -1, bestRange = 0, bestChannel = 0;
			for (int b = 0; b < boxes.size(); b++) {
				for (int ch = 0; ch < 3; ch++) {
					int min = 255, max = 0;
					for (int k : boxes.get(b)) {
						min = Math.min(min, channel(k, ch));
						max = Math.max(max, channel(k, ch));
					}
					if (max - min > bestRange) {
						best = b;
						bestRange = max - min;
						bestChannel = ch;
					}
				}
			}
			if (best < 0) {
				break;
			}
			final int ch = bestChannel;
			List<Integer> box = boxes.get(best);
			Collections.sort(box, new Comparator<Integer>() {
				@Override
				public int compare(Integer a, Integer b) {
					return channel(a, ch) - channel(b, ch);
				}
			});
			long total = 0, running = 0;
			for (int k : box) {
				total += counts[k];
			}
			// split ends just past the weighted median and stays below box.size(), so both halves
			// are non-empty. For example, counts 1, 1, 8 (total 10) never reach half, and the loop
			// ends with split 2, giving halves of two keys and one key.
			int split = 1;
			for (int i = 0; i < box.size() - 1; i++) {
				running += counts[box.get(i)];
				split = i + 1;
				if (running * 2 >= total) {
					break;
				}
			}
			boxes.set(best, new ArrayList<Integer>(box.subList(0, split)));
			boxes.add(new ArrayList<Integer>(box.subList(split, box.size())));
		}
		// With no sampled colours, for example when every pixel is transparent, the palette still
		// has one entry, left black, so the table is valid.
		int[] palette = new int[Math.max(1, boxes.size())];
		for (int b = 0; b < boxes.size(); b++) {
			long r = 0, g = 0, bl = 0, n = 0;
			for (int k : boxes.get(b)) {
				r += sums[0][k];
				g += sums[1][k];
				bl += sums[2][k];
				n += counts[k];
			}
			// Means are rounded down. n is never 0, because every key in a box was counted at
			// least once.
			palette[b] = (int) ((r / n) << 16 | (g / n) << 8 | (bl / n));
		}
		return palette;
	}

	/** Each pixel's nearest palette index, cached by its 5-bit key. */
	private static byte[] map(int[] pixels, int[] palette, int transKey, int transIndex) {
		byte[] indices = new byte[pixels.length];
		// Maps a key to its palette index so the nearest-colour search runs once per distinct
		// 5-bit colour. Pixels sharing a key get the same index even where their exact RGB
		// differs.
		int[] cache = new int[1 << 15];
		Arrays.fill(cache, -1);
		for (int i = 0; i < pixels.length; i++) {
			int k = key(pixels[i]);
			if (k == transKey) {
				indices[i] = (byte) transIndex;
				continue;
			}
			if (cache[k] < 0) {
				int r = (pixels[i] >> 16) & 0xff, g = (pixels[i] >> 8) & 0xff, b = pixels[i] & 0xff;
				int best = 0, bestDist = Integer.MAX_VALUE;
				for (int p = 0; p < palette.length; p++) {
					int dr = r - ((palette[p] >> 16) & 0xff);
					int dg = g - ((palette[p] >> 8) & 0xff);
					int db = b - (palette[p] & 0xff);
					// Squared RGB distance; on a tie the lower index is kept.
					int dist = dr * dr + dg * dg + db * db;
					if (dist < bestDist) {
						best = p;
						bestDist = dist;
					}
				}
				cache[k] = best;
			}
			indices[i] = (byte) cache[k];
		}
		return indices;
	}

	private int mBitBuffer;
	private int mBitCount;
	private final byte[] mBlock = new byte[255];
	private int mBlockSize;

	/**
	 * LZW with variable code sizes up to 12 bits; the table is cleared when it fills.
	 */
	private void writeLzw(byte[] indices, int minCodeSize) throws IOException {
		// Codes start one bit wider than the minimum code size. Clear and end sit just past the
		// literal pixel values, so new strings are numbered from end + 1.
		mOut.write(minCodeSize);
		final int clear = 1 << minCodeSize;
		final int end = clear + 1;
		// Each key packs the current prefix code and the next index as prefix << 8 | c, and maps
		// to the code for that string.
		HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
		int next = end + 1;
		int codeSize = minCodeSize + 1;

		mBitBuffer = 0;
		mBitCount = 0;
		mBlockSize = 0;
		writeCode(clear, codeSize);
		if (indices.length > 0) {
			int prefix = indices[0] & 0xff;
			for (int i = 1; i < indices.length; i++) {
				int c = indices[i] & 0xff;
				Integer code = table.get((prefix << 8) | c);
				if (code != null) {
					prefix = code;
					continue;
				}
				writeCode(prefix, codeSize);
				// The table stops at 4096 codes (12 bits). When it is full, a clear code is sent
				// at the current width, and both encoder and decoder start over from the initial
				// width.
				if (next < 4096) {
					if (next == (1 << codeSize)) {
						codeSize++;
					}
					table.put((prefix << 8) | c, next++);
				} else {
					writeCode(clear, codeSize);
					table.clear();
					next = end + 1;
					codeSize = minCodeSize + 1;
				}
				prefix = c;
			}
			writeCode(prefix, codeSize);
			// The decoder adds one more entry on reading the last code, which may widen the codes.
			if (next == (1 << codeSize) && codeSize < 12) {
				codeSize++;
			}
		}
		writeCode(end, codeSize);
		// Leftover bits are padded with zeros to a whole byte.
		if (mBitCount > 0) {
			writeByte(mBitBuffer & 0xff);
		}
		flushBlock();
		// A zero-length sub-block ends the image data.
		mOut.write(0);
	}

	private void writeCode(int code, int size) throws IOException {
		// Codes are packed least significant bit first, as GIF requires. At most 12 + 7 bits are
		// ever pending, which fits in the int.
		mBitBuffer |= code << mBitCount;
		mBitCount += size;
		while (mBitCount >= 8) {
			writeByte(mBitBuffer & 0xff);
			mBitBuffer >>>= 8;
			mBitCount -= 8;
		}
	}

	private void writeByte(int b) throws IOException {
		mBlock[mBlockSize++] = (byte) b;
		// Sub-blocks hold at most 255 bytes, and flushBlock writes each one behind its length
		// byte.
		if (mBlockSize == 255) {
			flushBlock();
		}
	}

	private void flushBlock() throws IOException {
		if (mBlockSize > 0) {
			mOut.write(mBlockSize);
			mOut.write(mBlock, 0, mBlockSize);
			mBlockSize = 0;
		}
	}
}
