/*
 * Holds the names shared between the app and its separate encoder and capture services. It defines
 * storage directories under one app folder on external storage, the encoder's package and receiver
 * class, and the action and extra keys carried on requests and events. It also defines the capture
 * service's command actions and a helper that registers them on an IntentFilter. Both sides must
 * use the same strings, so changing a value here breaks matching with any component built against
 * the old one.
 */
package com.ralvetia.android.apps.looksee.common;

import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;

/**
 * Shared constants for the look-see apps.
 */
public class LookSeeConstants {


    /**
     * Borrows a generated string resource id as a fixed int, giving a notification id that stays
     * constant within a build.
     */
    public static final int NOTIFICATION_ID = R.string.app_family_name;

    //////////////////////////////////////////////////////////////////////////
    //
    // File system parameters.
    //

    public static final File APP_DIR = new File(Environment.getExternalStorageDirectory(), "LookSee");

    /**
     * The parent to all capture directories.
     */
    public static final File CAPTURE_DIR = new File(APP_DIR, "capture");
    /**
     * These folders sit under APP_DIR and are resolved once, when the class loads, from the
     * external storage root at that time.
     */
    public static final File MOVIE_DIR = new File(APP_DIR, "movies");

    public static final File SHARE_DIR = new File(APP_DIR, "share");

    /**
     * Unlike the others this points at the shared camera folder, not inside APP_DIR.
     */
    public static final File DCIM_CAMERA_DIR = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");

    public static final File LOG_DIR = new File(APP_DIR, "log");

    public static final int DEFAULT_RIP_FRAME_RATE = 15;

    //////////////////////////////////////////////////////////////////////////
    //
    // Encoder service parameters.

    public static final String ENCODER_PACKAGE_NAME = "com.ralvetia.android.service.looksee.encoder";
    /**
     * Package and fully qualified receiver class that AffmpegClient.findEncoderService puts into
     * its explicit ComponentName.
     */
    public static final String ENCODER_RECEIVER = "com.ralvetia.android.service.looksee.encoder.LookSeeEncoderReceiver";

    /**
     * Actions set on that explicit intent choose which job the encoder runs; all share one prefix
     * distinct from the capture actions below.
     */
    public static final String ACTION_ENCODE_TO_VIDEO = "com.ralvetia.android.apps.private.ENCODE_TO_VIDEO";
    public static final String ACTION_CONVERT_VIDEO = "com.ralvetia.android.apps.private.CONVERT_VIDEO";
    public static final String ACTION_EXTRACT_AUDIO = "com.ralvetia.android.apps.private.EXTRACT_AUDIO";
    public static final String ACTION_RIP_FRAMES =  "com.ralvetia.android.apps.private.RIP_FRAMES";
    public static final String ACTION_SET_STATUS_TEXT = "com.ralvetia.android.apps.private.SET_STATUS_TEXT";
    public static final String ACTION_QUERY_SUPPORTED_FORMATS = "com.ralvetia.android.apps.private.QUERY_SUPPORTED_FORMATS";

    // Sent from the encoder service.
    public static final String EVENT_HEARTBEAT = "com.ralvetia.android.apps.private.ENCODER_HEARTBEAT";
    /**
     * AffmpegClient.makeEventIntentFilter listens for these three events.
     */
    public static final String EVENT_COMPLETE = "com.ralvetia.android.apps.private.ENCODER_COMPLETE";
    public static final String EVENT_ERROR = "com.ralvetia.android.apps.private.ENCODER_ERROR";

    /**
     * Keys for request extras. The input path holds the source video for convert, extract and rip,
     * and the image path for image-to-video encoding.
     */
    public static final String EXTRA_INPUT_PATH = "extra.input.path";
    public static final String EXTRA_OUTPUT_PATH = "extra.output.path";
    public static final String EXTRA_AUDIO_PATH = "extra.audio.path";
    public static final String EXTRA_FRAME_RATE = "extra.frame.rate";
    public static final String EXTRA_FRAME_COUNT = "extra.frame.count";
    public static final String EXTRA_WIDTH = "extra.width";
    public static final String EXTRA_HEIGHT = "extra.height";
    public static final String EXTRA_PERCENT_COMPLETE = "extra.percent.complete";
    public static final String EXTRA_STATUS_TEXT = "extra.status.text";
    public static final String EXTRA_FRAME_INDEX = "extra.frame.index";
    public static final String EXTRA_RESULT_CODE = "extra.result.code";
    public static final String EXTRA_ERROR = "extra.error";
    public static final String EXTRA_SUPPORTED_FORMAT_LINES = "extra.supported.format.lines";

    //////////////////////////////////////////////////////////////////////////
    //
    // Capture service parameters.
    //

    public static final String ACTION_START_CAPTURE = "looksee.action.capture.start";
    /**
     * Capture commands use a short "looksee.action" prefix; populateForRemoteCommands registers
     * them together with ACTION_CAPTURE_FRAME.
     */
    public static final String ACTION_STOP_CAPTURE = "looksee.action.capture.stop";
    public static final String ACTION_GET_STATUS = "looksee.action.capture.getStatus";
    public static final String ACTION_GET_FRAME_DATA = "looksee.action.get.frame.data";
    public static final String ACTION_TOGGLE_FLASH = "looksee.action.toggle.flash";

    /**
     * If present -- not 0, the value of START_ACTION that caused the service to start in the
     * first place.
     */
    public static final String EXTRA_START_ACTION = "extra.start.action";

    public static final String ACTION_CAPTURE_FRAME = "looksee.action.capture.frame";

    /**
     * Preference key; it is not read or written by the code shown.
     */
    public static final String PREF_ENCODER_RUNNING = "encoder.running";

    /**
     * Adds the six capture command actions to the given filter and returns that same filter so the
     * call can be chained into a registration.
     */
    public static IntentFilter populateForRemoteCommands(IntentFilter f) {

        String[] actions = {
                ACTION_CAPTURE_FRAME,
                ACTION_START_CAPTURE,
                ACTION_STOP_CAPTURE,
                ACTION_GET_STATUS,
                ACTION_GET_FRAME_DATA,
                ACTION_TOGGLE_FLASH
        };

        for (String a: actions) {
            f.addAction(a);
        }

        return f;
    }
}
