/*
 * Reads a GIF stream block by block. Each image's LZW data is decoded into palette indices and
 * drawn onto one screen-sized ARGB canvas, and the canvas is copied into a new Bitmap per frame. A
 * graphic control extension sets the disposal, transparency and delay for the next image only.
 * They are reset once that image is drawn, and its disposal is applied just before the following
 * image. Frames and delays are appended under the object's lock, which dispose also takes, so
 * freeing never interleaves with an append.
 */
package com.ralvetia.android.apps.looksee.encoder.gif;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF87a or GIF89a file into full-size frames, composed with each frame's disposal and
 * transparency, and tells the listener of each frame as it is decoded.
 */
public class GifFileDecoder {
	private static final String TAG = GifFileDecoder.class.getSimpleName();

	public interface Listener {
		void onDecodeFrame(int frame);

		void onBitmapDecoded(int frame, Bitmap bmp);
	}

	/** The logical screen; 0 until a header has been read. */
	public int width;
	public int height;

	private Listener mListener;
	private InputStream mIn;
	private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
	private final List<Integer> mDelays = new ArrayList<Integer>();
	private int mLoopCount = 1;

	// Graphic control of the next image.
	private int mDisposal;
	private boolean mTransparency;
	private int mTransIndex;
	private int mDelay;

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Reads the whole GIF from the stream, or from the file when the stream is null. Errors are
	 * logged; the frames read before one stay available.
	 */
	public void read(File file, InputStream stream) {
		try {
			// Closing the buffered wrapper closes the stream under it, including one the caller
			// passed in.
			mIn = new BufferedInputStream(stream != null ? stream : new FileInputStream(file));
			try {
				readContents();
			} finally {
				mIn.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, String.format("Cannot decode %s: %s", file, ex.getMessage()), ex);
		}
	}

	/** Display time of the frame in milliseconds. */
	public int getDelay(int frame) {
		// Out-of-range frame numbers give 0 rather than throwing.
		return frame >= 0 && frame < mDelays.size() ? mDelays.get(frame) : 0;
	}

	public Bitmap getFrame(int frame) {
		return frame >= 0 && frame < mFrames.size() ? mFrames.get(frame) : null;
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	/** Times the animation plays, 0 for ever; 1 when the file has no loop block. */
	public int getLoopCount() {
		return mLoopCount;
	}

	public synchronized void dispose() {
		for (Bitmap bmp : mFrames) {
			bmp.recycle();
		}
		mFrames.clear();
		mDelays.clear();
	}

	private void readContents() throws IOException {
		// Only the two known signatures are accepted; anything else ends the read with an
		// exception.
		String id = new String(readBytes(6), "US-ASCII");
		if (!id.equals("GIF87a") && !id.equals("GIF89a")) {
			throw new IOException("Not a GIF: " + id);
		}
		int screenWidth = readShort();
		int screenHeight = readShort();
		int packed = read();
		read(); // background colour index
		read(); // pixel aspect ratio
		// The low three bits give the table size as 2^(n+1); for example, 7 gives 256 colours.
		int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
		width = screenWidth;
		height = screenHeight;

		// Starts as all zeros, that is transparent black, and keeps the composed image from frame
		// to frame.
		int[] canvas = new int[screenWidth * screenHeight];
		int[] saved = null;
		int lastDisposal = 0;
		int[] lastRect = null;

		while (true) {
			int code = read();
			if (code == 0x2c) {
				int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
				int imagePacked = read();
				// A local table replaces the global one for this image only.
				int[] table = (imagePacked & 0x80) != 0 ? readColorTable(2 << (imagePacked & 7)) : globalTable;
				if (table == null) {
					throw new IOException("No colour table");
				}
				// The index is taken before the frame is added, so it matches the position
				// getFrame will use.
				int frame = mFrames.size();
				if (mListener != null) {
					mListener.onDecodeFrame(frame);
				}
				byte[] indices = decodeLzw(iw * ih);

				// The previous frame's disposal applies before this one is drawn.
				if (lastDisposal == 2 && lastRect != null) {
					// Disposal 2 clears the previous image's rectangle to 0, transparent black;
					// the background colour index read from the header is not used.
					fill(canvas, screenWidth, screenHeight, lastRect, 0);
				} else if (lastDisposal == 3 && saved != null) {
					// Disposal 3 restores the copy saved before the previous image was drawn.
					System.arraycopy(saved, 0, canvas, 0, canvas.length);
				}
				// The snapshot for this image's own disposal 3 must be taken before it is drawn.
				if (mDisposal == 3) {
					saved = canvas.clone();
				}
				draw(canvas, screenWidth, screenHeight, table, indices, ix, iy, iw, ih, (imagePacked & 0x40) != 0);

				// Each frame gets its own Bitmap built from the canvas, so later drawing does not
				// change frames already handed out.
				Bitmap bmp = Bitmap.createBitmap(canvas, screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
				synchronized (this) {
					mFrames.add(bmp);
					// GIF delays are in hundredths of a second, so 8 becomes 80 ms.
					mDelays.add(mDelay * 10);
				}
				if (mListener != null) {
					mListener.onBitmapDecoded(frame, bmp);
				}
				lastDisposal = mDisposal;
				lastRect = new int[] { ix, iy, iw, ih };
				// An image that has no graphic control extension in front of it gets no disposal,
				// no transparency and no delay.
				mDisposal = 0;
				mTransparency = false;
				mDelay = 0;
			} else if (code == 0x21) {
				readExtension();
			} else if (code == 0x3b || code == -1) {
				break;
			} else {
				throw new IOException("Unknown block " + code);
			}
		}
	}

	private void readExtension() throws IOException {
		int label = read();
		if (label == 0xf9) {
			// The graphic control block holds a packed byte (disposal in bits 2-4, transparency in
			// bit 0), a little-endian delay and the transparent index; skipBlocks then consumes
			// its terminator.
			read(); // block size
			int packed = read();
			mDisposal = (packed >> 2) & 7;
			mTransparency = (packed & 1) != 0;
			mDelay = readShort();
			mTransIndex = read();
			skipBlocks();
		} else if (label == 0xff) {
			// The first block is the application identifier. For NETSCAPE2.0, each data sub-block
			// with id 1 carries a little-endian loop count.
			byte[] block = readBlock();
			String app = new String(block, "US-ASCII");
			if (app.equals("NETSCAPE2.0")) {
				byte[] data;
				while ((data = readBlock()).length > 0) {
					if (data[0] == 1 && data.length >= 3) {
						mLoopCount = (data[1] & 0xff) | ((data[2] & 0xff) << 8);
					}
				}
			} else {
				skipBlocks();
			}
		} else {
			skipBlocks();
		}
	}

	private void draw(int[] canvas, int sw, int sh, int[] table, byte[] indices, int ix, int iy, int iw, int ih,
			boolean interlaced) {
		// Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every 4th from
		// 2, every 2nd from 1.
		int[][] passes = interlaced ? new int[][] { { 0, 8 }, { 4, 8 }, { 2, 4 }, { 1, 2 } } : new int[][] { { 0, 1 } };
		// row counts rows in the order they are stored in indices, while y is where each row lands
		// in the image, so interlaced data is put back in order as it is drawn.
		int row = 0;
		for (int[] pass : passes) {
			for (int y = pass[0]; y < ih; y += pass[1], row++) {
				int cy = iy + y;
				// Rows below the screen are clipped, but row still advances past them.
				if (cy >= sh) {
					continue;
				}
				for (int x = 0; x < iw && ix + x < sw; x++) {
					int index = indices[row * iw + x] & 0xff;
					// Transparent pixels leave the canvas unchanged, so the earlier frame shows
					// through.
					if (mTransparency && index == mTransIndex) {
						continue;
					}
					// An index past the end of the table draws as 0, transparent black.
					canvas[cy * sw + ix + x] = index < table.length ? table[index] : 0;
				}
			}
		}
	}

	private static void fill(int[] canvas, int sw, int sh, int[] rect, int color) {
		for (int y = rect[1]; y < rect[1] + rect[3] && y < sh; y++) {
			for (int x = rect[0]; x < rect[0] + rect[2] && x < sw; x++) {
				canvas[y * sw + x] = color;
			}
		}
	}

	/**
	 * Decodes one image into exactly pixelCount indices. If the data runs out early, the remaining
	 * indices stay 0, and data beyond the last pixel is discarded.
	 */
	private byte[] decodeLzw(int pixelCount) throws IOException {
		final int minCodeSize = read();
		final int clear = 1 << minCodeSize;
		final int end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		// Holds one string in reverse order. The extra slot leaves room for a full-length chain
		// plus the first byte pushed for a code not yet in the table.
		byte[] stack = new byte[4097];
		byte[] out = new byte[pixelCount];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}

		int codeSize = minCodeSize + 1;
		int available = end + 1;
		int old = -1;
		int first = 0;
		int bits = 0, buffer = 0, written = 0;
		byte[] block = new byte[0];
		int blockPos = 0;

		while (written < pixelCount) {
			while (bits < codeSize) {
				if (blockPos == block.length) {
					// A zero-length sub-block is the data terminator. Returning here has already
					// consumed it, so the trailing skipBlocks must not run.
					block = readBlock();
					blockPos = 0;
					if (block.length == 0) {
						return out;
					}
				}
				buffer |= (block[blockPos++] & 0xff) << bits;
				bits += 8;
			}
			int code = buffer & ((1 << codeSize) - 1);
			buffer >>>= codeSize;
			bits -= codeSize;

			if (code == clear) {
				codeSize = minCodeSize + 1;
				available = end + 1;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			// The first code after a clear is a literal and adds no table entry.
			if (old == -1) {
				out[written++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			int in = code;
			int top = 0;
			// This handles a code that is being defined by this very step: its string is the
			// previous string followed by that string's own first byte.
			if (code >= available) {
				stack[top++] = (byte) first;
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			// first is the first byte of the current string; it goes into the new table entry and
			// into the next undefined-code case.
			first = suffix[code] & 0xff;
			stack[top++] = (byte) first;
			if (available < 4096) {
				prefix[available] = (short) old;
				suffix[available] = (byte) first;
				available++;
				// The width grows once the next free code would no longer fit, and never goes past
				// 12 bits.
				if (available == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			while (top > 0 && written < pixelCount) {
				out[written++] = stack[--top];
			}
			old = in;
		}
		// Skip whatever is left of the image data, up to its terminator.
		skipBlocks();
		return out;
	}

	private int[] readColorTable(int colors) throws IOException {
		byte[] rgb = readBytes(colors * 3);
		int[] table = new int[colors];
		for (int i = 0; i < colors; i++) {
			// Every table entry is an opaque ARGB colour.
			table[i] = 0xff000000 | ((rgb[i * 3] & 0xff) << 16) | ((rgb[i * 3 + 1] & 0xff) << 8) | (rgb[i * 3 + 2] & 0xff);
		}
		return table;
	}

	private byte[] readBlock() throws IOException {
		int size = read();
		return size > 0 ? readBytes(size) : new byte[0];
	}

	private void skipBlocks() throws IOException {
		while (readBlock().length > 0) {
			// skip
		}
	}

	private byte[] readBytes(int count) throws IOException {
		byte[] b = new byte[count];
		int n = 0;
		while (n < count) {
			int r = mIn.read(b, n, count - n);
			if (r < 0) {
				throw new IOException("Unexpected end of file");
			}
			n += r;
		}
		return b;
	}

	private int read() throws IOException {
		return mIn.read();
	}

	/**
	 * GIF stores 16-bit numbers little-endian.
	 */
	private int readShort() throws IOException {
		return read() | (read() << 8);
	}
}
