/*
 * Runs a LogCollector on the AsyncTask background thread with the given command lists and returns
 * the File it produces, or null when it throws. Collector progress is forwarded through
 * publishProgress as command-line strings. Exceptions go to onException, a no-op here that
 * subclasses can override, and it runs on the background thread, not the UI thread.
 */
package com.ralvetia.android.lib.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class CollectLogTask extends AsyncTask<ArrayList<String>, String, File> {
    public static final int MAX_LOG_MESSAGE_LENGTH = 100000;

    static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final Context mContext;

    private final File mOutputDir;

    public CollectLogTask(Context context, File outputDir)
    {
        super();
        mContext = context;
        mOutputDir = outputDir;
    }

    @Override
    protected File doInBackground(ArrayList<String> ... commands)
    {
        File outputFile = null;

        LogCollector collector = new LogCollector(
                mContext,
                mOutputDir,
                new LogCollector.Listener() {
                    @Override
                    public void onProgress(String... commandLine) {
                        publishProgress(commandLine);
                    }
                });

        try {
            outputFile = collector.run(commands);
        }
        catch (Exception ex)
        {
            onException(ex);
        }

        return outputFile;
    }

    protected void onException(Throwable error)
    {
    }
}
