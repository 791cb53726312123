/*
 * Builds a capture's archive file in the background and lets the caller stop it part way.
 * Capture.makeArchiveFile reports each file it adds. The task publishes that file's name as
 * progress, and the task's answer tells the archiver whether to go on. A subclass supplies
 * onError.
 */
package com.ralvetia.android.apps.looksee.task;

import android.os.AsyncTask;

import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.lib.util.ProgressListener;

import java.io.File;

/**
 * Async task for bundling up an archive
 *
 */
public abstract class CaptureArchiveTask extends AsyncTask<Capture, String, File> {
    /**
     * Guards mRun, which cancel() writes and the progress callback reads across threads.
     */
    protected final Object mLock = new Object();
    protected boolean      mRun  = true;

    /**
     * Separate from AsyncTask.cancel(boolean). This only clears mRun, and the archiver sees it at
     * its next progress report.
     */
    public void cancel() {
        synchronized (mLock) {
            mRun = false;
        }
    }

    @Override
    protected File doInBackground(Capture... params) {
        Capture c = params[0];
        File    file = null;

        try {
            file = Capture.makeArchiveFile(c, new ProgressListener<File>() {

                @Override
                public boolean onProgress(File item) {
                    publishProgress(item.getName());
                    synchronized (mLock) {
                        return(mRun);
                    }
                }
            });

            // A stopped run returns null rather than a partial archive.
            if (!mRun) {
                file = null;
            }
        } catch (Exception ex) {
            // Called on the background thread; the task then returns null.
            onError(ex);
        }

        return(file);
    }

    protected abstract void onError(Throwable ex);
}
