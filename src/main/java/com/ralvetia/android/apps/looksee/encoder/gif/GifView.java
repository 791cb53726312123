/*
 * Shows a GIF's preview bitmap straight away, decodes the full animation on a background thread
 * once playback starts, and then steps through the frames by their delays. Each setGif variant
 * stores a source, either a file path or a raw resource id, resets the state and sizes the view to
 * the preview. onDraw branches on mDecodeStatus: the first draw after play() calls decode(), draws
 * during decoding keep scheduling redraws, and decoded frames advance once the current frame's
 * delay has passed. The decode thread writes mBitmap, mImageType, mDecodeStatus and time under the
 * view's monitor, and only while mDecoder is still the decoder that thread created. onDecodeStart
 * and onDecodeFinish run on the decode thread, while the playback callbacks run on the caller's
 * thread.
 */
package com.ralvetia.android.apps.looksee.encoder.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class GifView extends View {
    /**
     * The identity of this reference tells a decode thread whether its results are still wanted;
     * decode() replaces it and release() clears it.
     */
    private GifFileDecoder mDecoder;
    /**
     * Drawn before decoding ends, for static images and after playback stops; onBitmapDecoded may
     * swap in a decoded bitmap.
     */
    private Bitmap mBitmap;
    private int mResId;
    private String mFilePath;

    private int mWidth;
    private int mHeight;

    /**
     * Set only by the decode thread after read returns: DYNAMIC when the decoder reports a nonzero
     * width and height, otherwise STATIC.
     */
    public int mImageType = IMAGE_TYPE_UNKNOWN;
    public int mDecodeStatus = DECODE_STATUS_UNDECODE;

    public static final int IMAGE_TYPE_UNKNOWN = 0;
    public static final int IMAGE_TYPE_STATIC = 1;
    public static final int IMAGE_TYPE_DYNAMIC = 2;

    public static final int DECODE_STATUS_UNDECODE = 0;
    public static final int DECODE_STATUS_DECODING = 1;
    public static final int DECODE_STATUS_DECODED = 2;

    /**
     * Set by play() and cleared by pause(), stop() and setGif; onDraw reads it both to start
     * decoding and to advance frames.
     */
    private boolean mPlayFlag = false;

    private int mFrameIndex;
    /**
     * True only right after incrementFrameIndex wraps past the last frame; shouldPlayNext uses it
     * to count finished loops.
     */
    private boolean mAtEndFrame;
    private int mLoopsPlayed;
    /**
     * Start time of the current frame; it is moved forward by each frame's delay rather than reset
     * to now, so a late draw does not shift later frames.
     */
    private long time;

    public interface Listener {
        void onDecodeStart();
        void onDecodeStep(int frame);
        void onDecodeFinish();
        void onPlay();
        void onPause();
        void onStop();
        void onNextFrame(int frame);
        void onPreviousFrame(int frame);
    }

    private Listener mListener;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPlaying() {
        return mPlayFlag;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mDecoder != null) {
            mDecoder.dispose();
        }
    }

    private InputStream getInputStream() {
        InputStream input = null;

        if (mFilePath != null) {
            try {
                input = new FileInputStream(mFilePath);
            } catch (FileNotFoundException e) {
                // ignore
            }
        }

        // A path that fails to open falls back to the raw resource when mResId is positive; with
        // no path and mResId 0 the result is null.
        return (input != null) ? input : (mResId > 0) ? getContext().getResources().openRawResource(mResId) : null;
    }

    public void setGif(File file) {
        String filePath = file.getAbsolutePath();
        // The preview is whatever BitmapFactory decodes from the file, normally its first frame.
        Bitmap cacheImage = BitmapFactory.decodeFile(filePath);

        setGif(file, cacheImage);
    }

    public void setGif(File file, Bitmap cacheImage) {
        String filePath = file.getAbsolutePath();

        // A decode still running for the earlier image is dropped with its decoder.
        release();
        mResId = 0;
        mFilePath = filePath;
        mImageType = IMAGE_TYPE_UNKNOWN;
        mDecodeStatus = DECODE_STATUS_UNDECODE;
        mPlayFlag = false;
        mBitmap = cacheImage;

        // cacheImage must not be null, since its size sets both mWidth and mHeight and the layout
        // size.
        mWidth = mBitmap.getWidth();
        mHeight = mBitmap.getHeight();
        setLayoutParams(new LinearLayout.LayoutParams(mWidth, mHeight));
    }

    public void setGif(int resId) {
        Bitmap cacheImage = BitmapFactory.decodeResource(getResources(), resId);

        setGif(resId, cacheImage);
    }

    public void setGif(int resId, Bitmap cacheImage) {
        release();
        mFilePath = null;
        mResId = resId;
        mImageType = IMAGE_TYPE_UNKNOWN;
        mDecodeStatus = DECODE_STATUS_UNDECODE;
        mPlayFlag = false;
        mBitmap = cacheImage;

        mWidth = mBitmap.getWidth();
        mHeight = mBitmap.getHeight();
        setLayoutParams(new LinearLayout.LayoutParams(mWidth, mHeight));
    }

    private void decode() {
        release();

        mFrameIndex = 0;
        mDecodeStatus = DECODE_STATUS_DECODING;
        // The thread publishes its results only while its decoder is still this view's one; a
        // later setGif or release replaces it.
        final GifFileDecoder decoder = new GifFileDecoder();
        mDecoder = decoder;
        // Captured now so that a later setGif cannot change which file this thread reads.
        final String filePath = mFilePath;

        Thread decodeThread = new Thread() {

            @Override
            public void run() {
                decoder.setListener(new GifFileDecoder.Listener() {
                    @Override
                    public void onDecodeFrame(int frame) {
                        if (mListener != null) {
                            mListener.onDecodeStep(frame);
                        }
                    }

                    @Override
                    public void onBitmapDecoded(int frame, Bitmap bmp) {
                        synchronized (GifView.this) {
                            if (mDecoder == decoder) {
                                mBitmap = bmp;
                            }
                        }
                        // postInvalidate is used because this callback runs off the UI thread.
                        postInvalidate();
                    }
                });

                if (mListener != null) {
                    mListener.onDecodeStart();
                }

                try {
                    // A raw resource has no file path; the decoder then reads its stream alone.
                    decoder.read(filePath != null ? new File(filePath) : null, GifView.this.getInputStream());
                    synchronized (GifView.this) {
                        if (mDecoder == decoder) {
                            if (decoder.width != 0 && decoder.height != 0) {
                                mImageType = IMAGE_TYPE_DYNAMIC;
                            } else {
                                mImageType = IMAGE_TYPE_STATIC;
                            }
                        }
                    }
                } finally {
                    // Reported even when read throws; in that case the steps below it do not run.
                    if (mListener != null) {
                        mListener.onDecodeFinish();
                    }
                }


                postInvalidate();

                synchronized (GifView.this) {
                    if (mDecoder == decoder) {
                        // Resetting time here gives the first frame its full delay, counted from
                        // the end of decoding.
                        time = System.currentTimeMillis();
                        mDecodeStatus = DECODE_STATUS_DECODED;
                    }
                }
            }
        };
        decodeThread.start();
    }

    /**
     * Synchronized so it cannot interleave with the decode thread's identity checks on mDecoder.
     */
    public synchronized void release() {
        if (mDecoder != null) {
            mDecoder.dispose();
        }

        mDecoder = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDecodeStatus == DECODE_STATUS_UNDECODE) {
            canvas.drawBitmap(mBitmap, 0, 0, null);

            if (mPlayFlag) {
                // invalidate() brings another draw right away, which lands in the DECODING branch.
                decode();
                invalidate();
            }
        } else if (mDecodeStatus == DECODE_STATUS_DECODING) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
            // Keeps redrawing during decoding, so bitmaps posted by onBitmapDecoded appear as they
            // arrive.
            invalidate();
        } else if (mDecodeStatus == DECODE_STATUS_DECODED) {
            if (mImageType == IMAGE_TYPE_STATIC) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            } else if (mImageType == IMAGE_TYPE_DYNAMIC) {
                if (mPlayFlag) {
                    long curTime = System.currentTimeMillis();

                    // For example, with time 1000, a delay of 100 and curTime 1150, the frame
                    // advances and time becomes 1100; at most one frame advances per draw.
                    if ((time + mDecoder.getDelay(mFrameIndex)) < curTime) {

                        time += mDecoder.getDelay(mFrameIndex);
                        incrementFrameIndex();
                    }

                    if (shouldPlayNext()) {
                        Bitmap bitmap = mDecoder.getFrame(mFrameIndex);

                        if (bitmap != null) {
                            canvas.drawBitmap(bitmap, 0, 0, null);
                        }

                        invalidate();
                    }
                    else {
                        // Reached after the last allowed loop; stop() resets the index and
                        // counters, and the preview is drawn in place of a frame.
                        stop();

                        canvas.drawBitmap(mBitmap, 0, 0, null);
                    }
                } else {
                    // While paused, the frame at the current index stays on screen, including
                    // frames picked with nextFrame or prevFrame.
                    Bitmap bitmap = mDecoder.getFrame(mFrameIndex);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
            } else {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }
        }
    }

    /**
     * With 5 frames, index 4 goes to 5, wraps to 0, sets mAtEndFrame and counts one more loop.
     */
    private void incrementFrameIndex() {
        mFrameIndex++;

        if (mFrameIndex >= mDecoder.getFrameCount()) {
            mAtEndFrame = true;

            mFrameIndex = 0;

            mLoopsPlayed++;
        }
        else {
            mAtEndFrame = false;
        }
    }

    public int getLoopsPlayed() {
        return mLoopsPlayed;
    }

    public int getLoopCount() {
        // Reads mDecoder directly, so it needs a decode to have started.
        return mDecoder.getLoopCount();
    }

    public boolean isLooping() {
        return (getLoopCount() != 0);
    }

    public boolean isAtEndFrame() {
        return mAtEndFrame;
    }

    public boolean isAtBeginningFrame() {
        return (mFrameIndex <= 0);
    }

    public boolean isAnimated() {
        return (mImageType == IMAGE_TYPE_DYNAMIC);
    }

    public int getFrameIndex() {
        return mFrameIndex;
    }

    public int getFrameCount() {
        return (mDecoder != null) ? mDecoder.getFrameCount() : 0;
    }

    /**
     * With a loop count of 2, the second wrap brings mLoopsPlayed to 2 and playback then ends; any
     * count other than 0 caps the number of loops.
     */
    private boolean shouldPlayNext() {
        boolean doPlay = true;

        if (isAtEndFrame()) {
            int loopCount = mDecoder.getLoopCount();

            // a loop count of 0 means looping forever
            if (loopCount != 0) {
                if (mLoopsPlayed >= loopCount) {
                    doPlay = false;
                }
            }
        }

        return doPlay;
    }

    /**
     * Going back from index 0 wraps to the last frame and clears mAtEndFrame, but leaves
     * mLoopsPlayed unchanged.
     */
    private void decrementFrameIndex() {
        mFrameIndex--;

        if (mFrameIndex < 0) {
            mFrameIndex = mDecoder.getFrameCount() - 1;

            mAtEndFrame = false;
        }
    }

    public void play() {
        // The current frame gets its full delay counted from now, so resuming after a pause does
        // not skip frames.
        time = System.currentTimeMillis();

        mPlayFlag = true;

        invalidate();

        if (mListener != null) {
            mListener.onPlay();
        }
    }

    public void pause() {
        mPlayFlag = false;

        invalidate();

        if (mListener != null) {
            mListener.onPause();
        }
    }

    public void stop() {
        // stop, and reset
        mPlayFlag = false;
        mLoopsPlayed = 0;
        mAtEndFrame = false;
        mFrameIndex = 0;

        invalidate();

        if (mListener != null) {
            mListener.onStop();
        }
    }

    public void nextFrame() {
        if (mDecodeStatus == DECODE_STATUS_DECODED) {
            // Stepping past the last frame wraps to 0 and counts a loop, just as timed playback
            // does.
            incrementFrameIndex();

            invalidate();

            if (mListener != null) {
                mListener.onNextFrame(mFrameIndex);
            }
        }
    }

    public void prevFrame() {
        // Ignored until decoding has finished, because the frame count comes from the decoder.
        if (mDecodeStatus == DECODE_STATUS_DECODED) {
            decrementFrameIndex();

            invalidate();

            if (mListener != null) {
                mListener.onPreviousFrame(mFrameIndex);
            }
        }
    }
}
