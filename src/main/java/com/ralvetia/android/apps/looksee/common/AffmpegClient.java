/*
 * Sends explicit broadcasts to an encoder receiver in another package, asking it to convert a
 * video, pull out its audio, turn images into a video, rip frames, or show status text. Each
 * request first asks the package manager whether that receiver is installed. If it is, the request
 * sets an action and absolute-path and number extras on a fresh intent and broadcasts it without
 * waiting for a reply. makeEventIntentFilter matches the events that come back.
 * querySupportedFormats instead answers at once through a callback, from a cached file or the
 * built-in format list. The only state is the Context given at construction.
 */
package com.ralvetia.android.apps.looksee.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.ralvetia.android.apps.looksee.model.MovieFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class AffmpegClient {

    private static final String TAG = AffmpegClient.class.getSimpleName();

    /**
     * Returns a new filter each call, matching the encoder's complete, error and heartbeat events
     * plus the set-status-text action that setEncoderStatusText also sends.
     */
    public static IntentFilter makeEventIntentFilter() {
        IntentFilter iff = new IntentFilter();
        iff.addAction(LookSeeConstants.EVENT_COMPLETE);
        iff.addAction(LookSeeConstants.EVENT_ERROR);
        iff.addAction(LookSeeConstants.EVENT_HEARTBEAT);
        iff.addAction(LookSeeConstants.ACTION_SET_STATUS_TEXT);

        return iff;
    }

    /**
     * Builds an explicit intent aimed at the encoder package's receiver class and returns it only
     * if queryBroadcastReceivers resolves at least one match. Otherwise it returns null, so every
     * caller must null-check before use.
     */
    public static Intent findEncoderService(Context context) {

        Intent result = new Intent();
        result.setComponent(new ComponentName(LookSeeConstants.ENCODER_PACKAGE_NAME, LookSeeConstants.ENCODER_RECEIVER));

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryBroadcastReceivers(result, 0);

        // An empty list means the package or that receiver is not installed; the half-built intent
        // is discarded.
        if (list.size() <= 0) {
            result = null;
        }

        return result;
    }

    /**
     * Used for package-manager lookups and for sending every broadcast, for as long as this client
     * lives.
     */
    private Context mContext;

    public AffmpegClient(Context context) {
        mContext = context;
    }

    /**
     * Asks the encoder to re-encode the video at frameRate into output; when no encoder is
     * installed it only logs a warning.
     */
    public void convertVideo(File in, File output, int frameRate) {

        Intent encoder = findEncoderService(mContext);

        if (encoder != null) {
            encoder.setAction(LookSeeConstants.ACTION_CONVERT_VIDEO);
            // Absolute paths are sent so the receiving app can open the files whatever its own
            // working directory is.
            encoder.putExtra(LookSeeConstants.EXTRA_INPUT_PATH, in.getAbsolutePath());
            encoder.putExtra(LookSeeConstants.EXTRA_OUTPUT_PATH, output.getAbsolutePath());
            encoder.putExtra(LookSeeConstants.EXTRA_FRAME_RATE, frameRate);

            // Returns as soon as the broadcast is queued; any outcome arrives later as one of the
            // events in makeEventIntentFilter.
            mContext.sendBroadcast(encoder);
        }
        else {
            Log.w(TAG, "Cannot find video encoder service.");
        }
    }

    /**
     *
     * @param video -- video file.
     * @param output -- desired audio file.
     */
    public void extractAudio(File video, File output) {

        Intent encoder = findEncoderService(mContext);
        if (encoder != null) {
            encoder.setAction(LookSeeConstants.ACTION_EXTRACT_AUDIO);
            encoder.putExtra(LookSeeConstants.EXTRA_INPUT_PATH, video.getAbsolutePath());
            encoder.putExtra(LookSeeConstants.EXTRA_AUDIO_PATH, output.getAbsolutePath());
            mContext.sendBroadcast(encoder);
        }
        else {
            Log.w(TAG, "Cannot find video encoder service.");
        }
    }

    public void encodeImagesToVideo(File imagePath, File output, File audio, int width, int height, int frameRate, int frameCount) {

        Intent encoder = findEncoderService(mContext);

        if (encoder != null) {

            encoder.setAction(LookSeeConstants.ACTION_ENCODE_TO_VIDEO);
            encoder.putExtra(LookSeeConstants.EXTRA_INPUT_PATH, imagePath.getAbsolutePath())
                    .putExtra(LookSeeConstants.EXTRA_OUTPUT_PATH, output.getAbsolutePath())
                    .putExtra(LookSeeConstants.EXTRA_AUDIO_PATH, audio != null ? audio.getAbsolutePath() : "")
                    .putExtra(LookSeeConstants.EXTRA_WIDTH, width)
                    .putExtra(LookSeeConstants.EXTRA_HEIGHT, height)
                    .putExtra(LookSeeConstants.EXTRA_FRAME_RATE, frameRate)
                    .putExtra(LookSeeConstants.EXTRA_FRAME_COUNT, frameCount);

            mContext.sendBroadcast(encoder);
        }
        else {
            Log.w(TAG, "Cannot find the encoder service");
        }
    }

    public void ripVideo(File video, File outputDir, int frameRate) {

        Intent encoder = findEncoderService(mContext);

        if (encoder != null) {
            // Ripping always asks for a fixed frame count of 1000, alongside the caller's frame
            // rate.
            encoder.setAction(LookSeeConstants.ACTION_RIP_FRAMES)
                    .putExtra(LookSeeConstants.EXTRA_INPUT_PATH, video.getAbsolutePath())
                    .putExtra(LookSeeConstants.EXTRA_OUTPUT_PATH, outputDir.getAbsolutePath())
                    .putExtra(LookSeeConstants.EXTRA_FRAME_RATE, frameRate)
                    .putExtra(LookSeeConstants.EXTRA_FRAME_COUNT, 1000);

            mContext.sendBroadcast(encoder);
        }
        else {
            Log.w(TAG, "Cannot find the encoder service");
        }
    }

    /**
     * Unlike the other requests, a missing encoder here is silently ignored, with no log.
     */
    public void setEncoderStatusText(String statusText) {

        Intent encoder = findEncoderService(mContext);
        if (encoder != null) {

            encoder.setAction(LookSeeConstants.ACTION_SET_STATUS_TEXT)
                    .putExtra(LookSeeConstants.EXTRA_STATUS_TEXT, statusText);

            mContext.sendBroadcast(encoder);
        }
    }

    /**
     * Starts from the built-in list and replaces it only when the encoder is installed and a
     * cached formats file exists. The callback then runs synchronously on the caller's thread,
     * exactly once, before this method returns.
     */
    public void querySupportedFormats(final FormatListReceiver listReceiver) {

        final Intent encoder = findEncoderService(mContext);
        MovieFormat[] supported = MovieFormat.SUPPORTED;

        if (encoder != null) {

            // Check the cache 1st.
            final File savedFile = new File(LookSeeConstants.APP_DIR, ".formats");
            if (savedFile.exists()) {

                // Use the cached formats.
                try {

                    // One format per line. Lines that MovieFormat.from returns null for are
                    // skipped, so a 3-line file with one bad line yields 2 formats, and an empty
                    // file yields an empty array.
                    final BufferedReader formatReader = new BufferedReader(new FileReader(savedFile));
                    List<MovieFormat> theFormats = new ArrayList<MovieFormat>();

                    try {
                        String line = formatReader.readLine();

                        while (line != null) {

                            MovieFormat mf = MovieFormat.from(line);
                            if (mf != null) {
                                theFormats.add(mf);
                            }

                            line = formatReader.readLine();
                        }
                    } finally {
                        // Closing in finally releases the file even when parsing throws partway
                        // through.
                        formatReader.close();
                    }

                    supported = theFormats.toArray(new MovieFormat[theFormats.size()]);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Any read or parse failure discards the partly built list and falls back to
                    // the full built-in formats.
                    supported = MovieFormat.SUPPORTED;
                }
            }
        }

        listReceiver.onFormatsResponse(supported);
    }

    /**
     * Callback for querySupportedFormats, handed the array of formats to offer.
     */
    public interface FormatListReceiver {

        void onFormatsResponse(MovieFormat[] supported);
    }
}
