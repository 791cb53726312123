/*
 * Turns the JPEG frames in one capture folder into an animated GIF in the camera folder, as a
 * background intent job. onHandleIntent reads the folder and the encoder options from extras,
 * collects and sorts the .jpg files, and feeds each decoded bitmap to AnimatedGifEncoder. All the
 * while it updates a single ongoing notification, keyed by the folder path. When the encode
 * succeeds, that notification becomes a tappable one that opens AnimatedGifViewActivity on the new
 * file. A failure removes the notification and is only logged, so the caller gets no result back.
 */
package com.ralvetia.android.apps.looksee.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvetia.android.apps.looksee.common.LookSeeConstants;
import com.ralvetia.android.apps.looksee.common.R;
import com.ralvetia.android.apps.looksee.encoder.gif.AnimatedGifEncoder;
import com.ralvetia.android.apps.looksee.ui.AnimatedGifViewActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AnimatedGifEncoderService extends IntentService {
    public static final String EXTRA_INPUT_DIR = "extra.input.dir";
    public static final String EXTRA_FRAME_DELAY = "extra.gif.frame.delay";
    public static final String EXTRA_FRAME_RATE = "extra.frame.rate";
    public static final String EXTRA_TRANS_COLOR = "extra.trans.color";
    public static final String EXTRA_GIF_LOOP = "extra.loop";

    static final String TAG = AnimatedGifEncoderService.class.getSimpleName();

    public AnimatedGifEncoderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The folder arrives as a serialized File extra, not as a path string.
        File                dir       = (File)
            intent.getSerializableExtra(EXTRA_INPUT_DIR);
        // The defaults are 10 for the frame rate and no loop. For delay and transparent color, -1
        // means unset, and those encoder setters are then skipped.
        int                 frameRate = intent.getIntExtra(EXTRA_FRAME_RATE, 10);
        int                 frameDelay = intent.getIntExtra(EXTRA_FRAME_DELAY, -1);
        int                 transColor = intent.getIntExtra(EXTRA_TRANS_COLOR, -1);
        boolean             loop      = intent.getBooleanExtra(EXTRA_GIF_LOOP, false);

        if (dir == null) {
            Log.w(TAG, "No input directory specified");
        } else if (!dir.exists()) {
            Log.w(TAG, dir.toString() + " not found");
        } else {
            // The GIF is named after the folder, so a folder "cap01" gives "cap01.gif". Encoding
            // the same folder again overwrites the earlier file.
            File       outfile   = new File(LookSeeConstants.DCIM_CAMERA_DIR, String.format("%s.gif", dir.getName()));

            try {
                File[]     files     = dir.listFiles(new FileFilter() {

                        @Override
                        public boolean accept(File f) {
                            // Only regular files ending in lowercase ".jpg" are frames; ".JPG" or
                            // ".jpeg" files are skipped.
                            return(f.isFile() && f.getName().endsWith(".jpg"));
                        }
                });

                // listFiles returns null when the folder cannot be listed. An empty array still
                // goes on to an encode with no frames and a completion notice.
                if (files == null) {
                    // nothing to do!
                } else {
                    // listFiles has no order; the zero-padded names sort into frame order.
                    Arrays.sort(files);
                    // The folder path's hash is the notification id, so each stage replaces the
                    // same notification, and two folders get separate ones unless their hashes
                    // collide.
                    final int                notificationId = dir.getAbsolutePath().hashCode();
                    NotificationManager      notman  = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setOngoing(true)
                        .setContentTitle(dir.getName())
                        .setContentText(getString(R.string.stat_gif_encode_detail))
                        .setSmallIcon(R.drawable.ic_stat_gif_create);

                    notman.notify(notificationId, builder.build());

                    // The camera folder is made when the device has none yet.
                    outfile.getParentFile().mkdirs();
                    // The output stream is opened before the inner try, so a failure to open it
                    // reaches only the outer catch, with no cancel of the notification.
                    OutputStream            out  = new FileOutputStream(outfile);
                    AnimatedGifEncoder      encoder = new AnimatedGifEncoder();

                    try {
                        if (frameDelay != -1) {
                            encoder.setDelay(frameDelay);
                        }

                        encoder.setFrameRate(frameRate);

                        if (transColor != -1) {
                            encoder.setTransparent(transColor);
                        }

                        if (loop) {
                            // Repeat 0 is passed when looping is wanted; without the flag
                            // setRepeat is never called.
                            encoder.setRepeat(0);
                        }

                        encoder.setQuality(10);
                        notman.notify(notificationId, builder.build());
                        encoder.start(out);

                        for (int i = 0; i < files.length; ++i) {
                            File file = files[i];

                            // The progress count is zero-based: with 10 files, the first pass
                            // shows 0 of 10 and the last shows 9 of 10.
                            notman.notify(notificationId,
                                          builder.setProgress(files.length, i, false)
                                          .setContentText(getString(R.string.gif_encode_progress_fmt, i, files.length))
                                          .build());

                            Bitmap  bmp = BitmapFactory.decodeFile(file.getAbsolutePath());

                            // A file that does not decode is left out.
                            if (bmp != null) {
                                encoder.addFrame(bmp);
                                // Each bitmap is recycled right after it is added, so only one
                                // decoded frame is held at a time.
                                bmp.recycle();
                            }
                        }

                        // @formatter:off
                        Intent          launch     = new Intent(getApplicationContext(), AnimatedGifViewActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setData(Uri.fromFile(outfile));
                        // @formatter:on
                        builder.setProgress(0, 0, false)
                                .setSmallIcon(R.drawable.ic_stat_gif_create)
                                .setContentTitle(getString(R.string.stat_gif_encode_complete))
                                .setContentText(getString(R.string.stat_gif_encode_complete_detail))
                                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, launch, 0))
                                .setAutoCancel(true)
                                .setOngoing(false);

                        notman.notify(notificationId, builder.build());
                    } catch (Throwable ex) {
                        // A failed encode takes its ongoing notification away.
                        notman.cancel(notificationId);
                        // Rethrown so the outer catch logs it, after the finally below has run.
                        throw ex;
                    } finally {
                        // The encoder is finished and the file closed on failure as well, so a
                        // partial GIF may be left in the camera folder.
                        encoder.finish();
                        out.flush();
                        out.close();
                    }
                }
            } catch (Throwable ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }
}
