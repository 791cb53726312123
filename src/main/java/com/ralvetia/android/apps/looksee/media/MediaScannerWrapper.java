package com.ralvetia.android.apps.looksee.media;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

/**
 * Media scanner wrapper.  This class can be used to scan and index media such as newly encoded GIF files.
 *
 * @see android.media.MediaScannerConnection.MediaScannerConnectionClient
 */
public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {
    private static final String TAG = MediaScannerWrapper.class.getSimpleName();

    /**
     * Stays null until a scan completes.
     */
    private Uri mUri;
    private String mPath;
    private String mMimeType;
    private MediaScannerConnection mConnection;

    /**
     * Creates a new media scanner wrapper.
     *
     * @param ctx        the context to initialize the scanner
     * @param filePath   the path of the file to index
     * @param mime       the mime type of the file being indexed
     */
    public MediaScannerWrapper(Context ctx, String filePath, String mime) {
        mPath = filePath;
        mMimeType = mime;

        // Requests the scan as soon as the scanner service binds.
        mConnection = new MediaScannerConnection(ctx, this) {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                super.onServiceConnected(className, service);

                Log.v(TAG, "onServiceConnected(): className=" + className);

                scanFile(mPath, mMimeType);
            }
        };
    }

    /**
     * Returns the URI of the scanned file.
     *
     * @return a URI to the scanned file, or <code>null</code>
     */
    public Uri getMediaUri() {
        return mUri;
    }

    /**
     * Invoking this method starts the media scanner and indexes the file at the path given when it was constructed.
     */
    public void scan() {
        // Asynchronous. The URI becomes available only after onScanCompleted, so getMediaUri
        // returns null before then.
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        mConnection.scanFile(mPath, mMimeType);
        Log.v(TAG, "media file scanned: " + mPath);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.v(TAG, "onScanCompleted(): path=" + path + " uri=" + uri);

        mUri = uri;
        // One file per wrapper: the connection is dropped once its scan reports back.
        mConnection.disconnect();
    }

}
