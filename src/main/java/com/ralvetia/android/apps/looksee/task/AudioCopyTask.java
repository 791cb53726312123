/*
 * Copies audio from a content URI into a file named audio.mp3 in a capture's folder, on a
 * background thread. A subclass supplies onError, and the copied File, or null on failure, is
 * handed to onPostExecute.
 */
package com.ralvetia.android.apps.looksee.task;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.lib.util.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

// Copy audio content into a file
public abstract class AudioCopyTask extends AsyncTask<AudioCopyTask.Job, String, File> {
    /**
     * From Intent#getData() back to a file...
     */
    public static class Job {
        /**
         * Bundles the resolver, the source URI and the target capture, since the task takes a
         * single parameter type.
         */
        public Job(ContentResolver r, Uri u, Capture c) {
            resolver = r;
            uri = u;
            capture = c;
        }

        public Capture        capture;
        public ContentResolver resolver;
        public Uri             uri;
    }

    @Override
    protected File doInBackground(Job... params) {
        // Only the first job is used; any more are ignored.
        Job     job = params[0];
        File    file;

        try {
            // The name is fixed, so a second copy into the same capture replaces the first.
            file = new File(job.capture.getDir(), "audio.mp3");

            InputStream in = job.resolver.openInputStream(job.uri);
            try {
                Streams.copyAndClose(in, new FileOutputStream(file));
            } catch (Exception ex) {
                // The input is closed here only when the copy throws; on success, closing is left
                // to Streams.copyAndClose.
                in.close();
                throw ex;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // onError runs on the background thread, not the UI thread.
            onError(ex);
            file = null;
        }

        return(file);
    }

    protected abstract void onError(Throwable ex);
}
