/*
 * Implements a finger-painting view that keeps the drawing in an offscreen ARGB bitmap and shows
 * it over a solid background colour. Touch events build a smoothed Path with the single stroke
 * Paint, and onDraw shows that live path over the bitmap. Lifting the finger draws the path into
 * the bitmap through mCanvas, or in Fill mode recolours matching pixels instead. setMode rebuilds
 * the Paint's effects from the current colour, so setColor runs it again. Resizing, scaling,
 * translating and rotating replace the bitmap and recreate mCanvas over it; clear, setTo and
 * import draw into it, and export renders the whole view to a stream.
 */
package com.ralvetia.android.apps.looksee.draw.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PaintView extends View {

    /**
     * Callbacks fired from the touch handlers and after an import; onTouchUp receives the last
     * recorded move point, not the coordinates of the up event.
     */
    public interface DrawListener {
            public void onTouchDown(PaintView pv, float x, float y);
            public void onTouchUp(PaintView pv, float x, float y);
            public void onTouchMove(PaintView pv, float x, float y);
            public void onDataImported(PaintView pv);
    }

    private static final String TAG = PaintView.class.getSimpleName();
    private static final boolean LOGV = true;

    private static final int MSG_PRESSURE=101;

    /**
     * Stroke styles applied to mPaint by setMode; Draw and Fill keep a plain paint, and Fill is
     * handled separately in touch_up.
     */
    public enum Mode {
        Draw,
        Erase,
        Airbrush,
        Emboss,
        Neon,
        Shadow,
        Fill,
        ColorIn,
        Repaint,
        Fade;

        /**
         * Maps an ordinal back to its constant, falling back to Draw when nothing matches; for
         * example from(3) gives Emboss, while from(42) or from(-1) gives Draw.
         */
        public static Mode from(int i) {
              for(Mode m: Mode.values()) {
                  if(m.ordinal()==i) {
                      return m;
                  }
              }

              return Draw;
       }
    };

    /**
     * Colour painted under the drawing bitmap in onDraw, so transparent pixels of the drawing show
     * it.
     */
    private int mBackgroundColor = 0xffdddddd;
    private Mode mMode = Mode.Draw;
    private Path mPath;
    private Paint mPaint;
    private Paint mBitmapPaint;
    /**
     * Holds the committed drawing itself, not a background; mCanvas must always wrap whichever
     * bitmap is current here.
     */
    private Bitmap mBackgroundBitmap;
    private Canvas mCanvas;
    private Bitmap mHintBitmap;
    private Paint mHintPaint;
    private int mPressureSensitivity = 20;
    private boolean mNarrowInvalidate = false;
    /**
     * Last value given to setOpacity, which is also applied as the alpha of mBitmapPaint.
     */
    private int mOpacity=0xff;


    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private int mColor = Color.BLACK;
    private int mPenSize = 10;
    private int mScale = 100;

    public Mode getMode() {
         return mMode;
     }

    public void setNarrowInvalidate(boolean b) {
        mNarrowInvalidate = b;
    }

    public boolean isNarrowValidateOn() {
        return mNarrowInvalidate;
    }

    private DrawListener mDrawListener;

    public DrawListener getDrawListener() {
        return mDrawListener;
    }

    public void setDrawListener(DrawListener listener) {
        mDrawListener = listener;
    }

    public void setMode(Mode mode) {
        this.mMode = mode;
        // All effects are cleared first so that switching modes never leaves a filter, shadow or
        // transfer mode from the previous mode behind.
        if(mPaint != null) {
            mPaint.setMaskFilter(null);
            mPaint.clearShadowLayer();
            mPaint.setXfermode(null);
            switch(mode) {
                case Erase:
                    // CLEAR turns the pixels under the stroke transparent, so the background
                    // colour shows through.
                    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    break;
                case Airbrush:
                    mPaint.setMaskFilter(new BlurMaskFilter(14, BlurMaskFilter.Blur.NORMAL));
                    break;
                case Emboss:
                    mPaint.setMaskFilter(new EmbossMaskFilter(new float[] {1,1,1}, 0.4f, 6, 3.5f));
                    break;
                case Neon:
                {
                    // The glow takes the current stroke colour at 60% of its alpha, so for opaque
                    // colour 255 becomes 153; this is why setColor reapplies the mode.
                    int color = mPaint.getColor();
                    int alpha = Color.alpha(color);
                    int red = Color.red(color);
                    int green = Color.green(color);
                    int blue = Color.blue(color);
                    alpha *= 0.6f;
                    mPaint.setShadowLayer(12, 0, 0, Color.argb(alpha, red, green, blue));
                }
                    break;
                case Shadow:
                {
                    // A fixed translucent black shadow, offset 9 pixels right and down with a blur
                    // radius of 7, independent of the stroke colour.
                    int color = 0x55000000;
                    mPaint.setShadowLayer(7, 9, 9, color);
                }
                    break;
                case ColorIn:
                    mPaint.setMaskFilter(new BlurMaskFilter(14, BlurMaskFilter.Blur.NORMAL));
                    // DST_OVER puts the blurred stroke behind existing pixels, so it only shows
                    // where the drawing is still transparent.
                    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                    break;
                case Repaint:
                    // SRC_ATOP draws the stroke only where the drawing already has pixels,
                    // recolouring them without spreading onto empty areas.
                    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    break;
                case Fade:
                    mPaint.setMaskFilter(new BlurMaskFilter(14, BlurMaskFilter.Blur.NORMAL));
                    // DST_OUT uses the blurred stroke to remove alpha from the drawing, fading
                    // what lies under it.
                    mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    break;
                default:
                    mPaint.setXfermode(null);
                    break;

            }
        }

    }

    private void initPaint() {
        // A 320x480 placeholder so the canvas exists before layout; onSizeChanged replaces it with
        // a bitmap of the real view size.
        mBackgroundBitmap = Bitmap.createBitmap(320, 480, BITMAP_CONFIG);
        mCanvas = new Canvas(mBackgroundBitmap);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mPaint = new Paint();
        mPaint.setColor(0xFF000000);
        mPaint.setStrokeWidth(10);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setDither(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mHintPaint = new Paint();
        // The 0x33 alpha of this colour (51 of 255, about 20%) is what makes drawHint draw the
        // saved snapshot faintly.
        mHintPaint.setColor(0x33000000);
        mHintPaint.setStrokeWidth(10);
        mHintPaint.setStyle(Paint.Style.STROKE);
    }

    public PaintView(Context c) {
        super(c);
        initPaint();
    }

    public PaintView(Context c, AttributeSet attrs) {
        super(c, attrs);
        initPaint();
    }

    public PaintView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        initPaint();
    }

    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.v(TAG, "onSizeChanged(): w="+w+" h="+h);
        // The old bitmap is recycled and a blank one created at the new size, so any existing
        // drawing is not carried over to the new bitmap.
        if(mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
        }
        mBackgroundBitmap = Bitmap.createBitmap(w, h, BITMAP_CONFIG);

        mCanvas = new Canvas(mBackgroundBitmap);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
        if(mPaint != null) {
            mPaint.setColor(color);
        }
        // setMode is rerun after the colour change because Neon derives its glow from mPaint's
        // colour.
        Mode mode = mMode;
        setMode(mode);

    }

    public int getPenSize() {
        return mPenSize;
    }

    public void setPenSize(int penSize) {
        this.mPenSize = penSize;
        if(mPaint != null) {
            mPaint.setStrokeWidth(penSize);
        }
    }

    public int getPressureSensitivity() {
        return mPressureSensitivity;
    }

    public void setPressureSensitivity(int pressureSensitivity) {
        this.mPressureSensitivity = pressureSensitivity;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Overrides View's method without calling super; the colour is only stored and painted by
        // onDraw.
        this.mBackgroundColor = backgroundColor;
        this.postInvalidate();
    }

    public void setBackgroundAlpha(int a) {
        // Keeps the RGB of the current background and replaces only its alpha; for example
        // 0xffdddddd with a of 0x80 becomes 0x80dddddd.
        int color = mBackgroundColor;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        color = Color.argb(a, red, green, blue);
        setBackgroundColor(color);
    }

    public void setOpacity(int opacity) {
        this.mOpacity = opacity;
        // The drawing is shown through mBitmapPaint, so its alpha is the view's opacity.
        mBitmapPaint.setAlpha(opacity);
        invalidate();
    }

    public void setScale(float scale) {
        // Renders the whole view, background colour and live path included, through a matrix into
        // a new bitmap of the same size, then makes that the drawing. For example scale 2 on a
        // 320x480 bitmap enlarges about (160, 240), and pixels pushed past the edges are cropped.
        Bitmap b = mBackgroundBitmap;
        if(b != null) {
            int w = b.getWidth();
            int h = b.getHeight();

            Bitmap rb = Bitmap.createBitmap(w, h, BITMAP_CONFIG);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale, w/2, h/2);

            Canvas canvas = new Canvas(rb);
            canvas.concat(matrix);
            draw(canvas);

            mBackgroundBitmap = rb;
            mCanvas = new Canvas(mBackgroundBitmap);

            b.recycle();

            invalidate();
        }
    }

    public void setTranslateX(float dx) {
        // Same re-rendering as setScale, but shifts the image horizontally by dx; the uncovered
        // strip is whatever draw paints there.
        Bitmap b = mBackgroundBitmap;
        if(b != null) {
            int w = b.getWidth();
            int h = b.getHeight();

            Bitmap rb = Bitmap.createBitmap(w, h, BITMAP_CONFIG);

            Matrix matrix = new Matrix();
            matrix.postTranslate(dx, 0);

            Canvas canvas = new Canvas(rb);
            canvas.concat(matrix);
            draw(canvas);

            mBackgroundBitmap = rb;
            mCanvas = new Canvas(mBackgroundBitmap);

            b.recycle();

            invalidate();
        }
    }

    public void setTranslateY(float dy) {
        // Same re-rendering as setScale, but shifts the image vertically by dy.
        Bitmap b = mBackgroundBitmap;
        if(b != null) {
            int w = b.getWidth();
            int h = b.getHeight();

            Bitmap rb = Bitmap.createBitmap(w, h, BITMAP_CONFIG);

            Matrix matrix = new Matrix();
            matrix.postTranslate(0, dy);

            Canvas canvas = new Canvas(rb);
            canvas.concat(matrix);
            draw(canvas);

            mBackgroundBitmap = rb;
            mCanvas = new Canvas(mBackgroundBitmap);

            b.recycle();

            invalidate();
        }
    }

    public void setRotation(int degrees) {
        // Same re-rendering as setScale, rotating about the bitmap centre, so corners rotated
        // outside the fixed-size bitmap are cropped.
        Bitmap b = mBackgroundBitmap;
        if(b != null) {
            int w = b.getWidth();
            int h = b.getHeight();

            Bitmap rb = Bitmap.createBitmap(w, h, BITMAP_CONFIG);

            Matrix matrix = new Matrix();
            matrix.postRotate(degrees, w/2, h/2);

            Canvas canvas = new Canvas(rb);
            canvas.concat(matrix);
            draw(canvas);

            mBackgroundBitmap = rb;
            mCanvas = new Canvas(mBackgroundBitmap);

            b.recycle();

            invalidate();
        }
    }

    public int getScale() {
        return mScale;
    }

    public int getOpacity() {
        return mOpacity;
    }

    public void clear() {
        // Dropping the path discards any stroke in progress, and the CLEAR rectangle sets every
        // pixel inside the view's bounds to transparent.
        mPath = new Path();
        mCanvas = new Canvas(mBackgroundBitmap);
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCanvas.drawRect(0,0, getWidth(), getHeight(), clearPaint);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the background is filled first, then the drawing at mBitmapPaint's
        // opacity, then the uncommitted path so the stroke is visible while the finger moves.
        canvas.drawColor(mBackgroundColor);
        canvas.save();
        canvas.drawBitmap(mBackgroundBitmap, 0, 0, mBitmapPaint);
        if(mPaint != null) {
            canvas.drawPath(mPath, mPaint);
        }
        canvas.restore();
    }

    /**
     * Last touch point, used as the control point for smoothing and as the seed pixel for the fill
     * methods.
     */
    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 0;

    private void touch_start(float x, float y) {
        // Each touch starts a new subpath at the finger position without drawing anything yet.
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        if(mDrawListener != null) {
            mDrawListener.onTouchDown(this, x, y);
        }

    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if(dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint using the previous point as control, which smooths the line.
            // Example: from (10,10) moving to (20,30) adds a curve controlled by (10,10) and
            // ending at (15,20).
            mPath.quadTo(mX, mY, (x + mX)/2f, (y + mY)/2f);
            mX = x;
            mY = y;

            if(mDrawListener != null) {
                mDrawListener.onTouchMove(this, x, y);
            }
        } else {
            mPath.moveTo(mX, mY);
        }
    }

    private void floodFillAll(Canvas canvas, Bitmap bmp) {
        // Recolours every pixel in the bitmap whose colour exactly equals the colour at the last
        // touch point, connected or not. Matches are collected first and set afterwards.
        // Bitmap.getPixel throws IllegalArgumentException if that point lies outside the bitmap.
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int touchedColor = bmp.getPixel((int)mX, (int)mY);
        List<Point> points = new ArrayList<Point>();

        for(int y=0;y<h;y++) {
            for(int x=0;x<w;x++) {
                if(bmp.getPixel(x, y) == touchedColor) {
                    points.add(new Point(x,y));
                }
            }
        }

        for(Point p:points) {
            bmp.setPixel(p.x, p.y, mColor);
        }
    }

    void floodFill(Canvas canvas, Bitmap bmp) {
        // Walks the touched column up and down while pixels match the seed colour, and for each
        // such row collects the matching run left and right of that column, then paints the
        // collected points opaque red. The seed row and the pixel at currX in each row are added
        // more than once, which only repeats a setPixel.
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int touchedColor = bmp.getPixel((int)mX, (int)mY);
        List<Point> points = new ArrayList<Point>();
        int currX = (int)mX;
        int currY = (int)mY;

        int y = currY;
        while((y > 0) && bmp.getPixel(currX, y) == touchedColor) {
            addLinePoints(bmp, points, currX, y, w, touchedColor);
            y--;
        }

        y = currY;
        while((y < h) && bmp.getPixel(currX, y) == touchedColor) {
            addLinePoints(bmp, points, currX, y, w, touchedColor);
            y++;
        }

        for(Point p: points) {
            bmp.setPixel(p.x, p.y, 0xffff0000);
        }
    }

    private void addLinePoints(Bitmap bmp, List<Point> points, int currX, int y, int w, int touchedColor) {
        // Collects matching pixels leftward and then rightward from currX, stopping at the first
        // pixel of another colour or at the bound.
        int x = currX;
        while((x > 0) && bmp.getPixel(x, y) == touchedColor) {
            points.add(new Point(x, y));
            x--;
        }

        x = currX;
        while((x < w) && bmp.getPixel(x, y) == touchedColor) {
            points.add(new Point(x, y));
            x++;
        }
    }

    private void touch_up() {
        // Fill uses only the last touch point, not the path, as its seed.
        if(mMode==Mode.Fill) {
            floodFillAll(mCanvas, mBackgroundBitmap);
        } else {
            // Closes the path at the last point and commits it into the bitmap.
            mPath.lineTo(mX, mY);

            if(mPaint != null) {
                mCanvas.drawPath(mPath, mPaint);
            }
        }
        // The path is reset after a fill too, so onDraw and the next stroke do not draw it again.
        mPath.reset();

        if(mDrawListener != null) {
            mDrawListener.onTouchUp(this, mX, mY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Returning true is what keeps MOVE and UP events coming after DOWN. DOWN and UP repaint
        // the whole view because they start and finish a stroke.
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touch_start(x, y);
            postInvalidate();
            break;
        case MotionEvent.ACTION_UP:
            touch_up();
            postInvalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            touch_move(x, y);
            if(mPaint != null) {
                if(mNarrowInvalidate) {
                        // With narrow invalidation only a box four stroke widths around the finger
                        // is redrawn; stroke width 10 at (100,200) gives the box (60,160) to
                        // (140,240).
                        int w = (int)mPaint.getStrokeWidth() * 4;
                        postInvalidate((int)x-w, (int)y-w, (int)x+w, (int)y+w);
                    } else {
                        postInvalidate();
                    }
            }
            break;
        }
        return true;
    }

    public void importFrom(InputStream in, boolean scale) throws Exception {
        try {
            // When scaling, one factor fits the image inside the view while keeping its aspect
            // ratio: a 640x960 image into a 320x400 view gives min(0.5, 0.4167), so it becomes
            // about 267x400. The result is drawn at the top-left through mBitmapPaint, so the
            // current opacity applies to the imported pixels, and the stream is closed even when
            // decoding fails.
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if(scale) {
                float w = bmp.getWidth();
                float h = bmp.getHeight();
                float nw = getWidth();
                float nh = getHeight();
                float scaleWidth = nw / w;
                float scaleHeight = nh / h;
                float scaleFactor = Math.min(scaleWidth, scaleHeight);
                Matrix matrix = new Matrix();
                matrix.postScale(scaleFactor, scaleFactor, getWidth()/2, getHeight()/2);
                Bitmap myBm =
                        Bitmap.createBitmap(bmp,0,0, (int)w, (int)h, matrix, true);

                mCanvas.drawBitmap(myBm, 0, 0, mBitmapPaint);

                myBm.recycle();
            } else {
                mCanvas.drawBitmap(bmp, 0, 0, mBitmapPaint);
            }
            bmp.recycle();
        }finally {
            in.close();
        }
        postInvalidate();
        if(mDrawListener != null) {
            mDrawListener.onDataImported(this);
        }
    }

    public void importFrom(File file, boolean scale) throws Exception {
        // The stream opened here is closed by the stream version's finally block.
        importFrom(new FileInputStream(file), scale);
    }

    public Bitmap toBitmap(int w, int h) {
        // Renders the full view (background colour, drawing and any live path) into a new bitmap
        // owned by the caller; a size smaller than the view crops it.
        Bitmap bmp = Bitmap.createBitmap(w, h, BITMAP_CONFIG);
        Canvas canvas = new Canvas(bmp);
        draw(canvas);
        return bmp;
    }

    public Bitmap toBitmap() {
        // Uses the view's current size, so it needs the view to have been laid out.
        return toBitmap(getWidth(), getHeight());
    }

    public void revertTo(DrawingState op) {
        // Replaces the drawing with the bitmap held by the given state, through setTo.
        this.setTo(op.bitmap);
    }

    public void setTo(Bitmap bmp) {
        // Clears exactly as clear() does, then draws the given bitmap at the origin through
        // mBitmapPaint, so the current opacity is applied to it.
        mPath = new Path();
        mCanvas = new Canvas(mBackgroundBitmap);
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCanvas.drawRect(0,0, getWidth(), getHeight(), clearPaint);

        mCanvas.save();
        mCanvas.drawBitmap(bmp, 0, 0, mBitmapPaint);
        mCanvas.restore();

        postInvalidate();
    }

    public void exportTo(OutputStream out, Bitmap.CompressFormat format) throws Exception {
        // Captures the whole view as export() sees it on screen, background colour included, at
        // quality 100. The stream is flushed but left open for the caller to close.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), BITMAP_CONFIG);
        Canvas canvas = new Canvas(bmp);
        draw(canvas);
        try {
            bmp.compress(format, 100, out);
        } finally {
            out.flush();
        }
    }

    public void exportTo(File file, Bitmap.CompressFormat format) throws Exception {
        // The file stream is owned here and closed after export, even if compression throws.
        OutputStream out = new FileOutputStream(file);
        try {
            exportTo(out, format);
        } finally {
            out.close();
        }
    }

    public void saveHint() {
        // Snapshot of the whole view, later laid faintly over the drawing by drawHint.
        mHintBitmap = toBitmap();
    }

    public void drawHint() {
        Log.v(TAG, "drawHint()");
        if(mHintBitmap != null) {
            // Draws the snapshot at the hint paint's low alpha, then recycles and forgets it, so a
            // second call does nothing until saveHint runs again.
            Canvas canvas = new Canvas(mBackgroundBitmap);
            canvas.drawBitmap(mHintBitmap, 0, 0, mHintPaint);
            mHintBitmap.recycle();
            mHintBitmap = null;
        }
    }

    /**
     * Handler bound to the looper of the thread that built the view. A MSG_PRESSURE message whose
     * obj is a Float sets the stroke width to that value directly, without updating mPenSize, and
     * other message codes are reported as not handled.
     */
    final Handler mPressureHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = false;
            switch(msg.what) {
            case MSG_PRESSURE: {
                handled = true;
                Float pressure = (Float)msg.obj;
                if(pressure != null && mPaint != null) {
                    mPaint.setStrokeWidth(pressure);
                }
                break;
            }

            }
            return handled;
        }
    });

}
