/*
 * Deletes a capture in the background and passes that same capture to onPostExecute, so the caller
 * can update its lists.
 */
package com.ralvetia.android.apps.looksee.task;

import android.os.AsyncTask;

import com.ralvetia.android.apps.looksee.model.Capture;

public class DeleteCaptureTask extends AsyncTask<Capture, Void, Capture> {

    @Override
    protected Capture doInBackground(Capture... params) {
        Capture capture = params[0];

        Capture.delete(capture);

        return(capture);
    }

}
