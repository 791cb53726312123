/*
 * Constants for the drawing app: its storage folders under the shared app directory, dialog ids,
 * activity request codes, intent extra keys, MIME types, preference keys, an analytics category
 * and event names, and a timestamp format for names. Dialog ids and request codes reuse some of
 * the same numbers, so each group should only be compared within its own kind.
 */
package com.ralvetia.android.apps.looksee.draw;

import com.ralvetia.android.apps.looksee.common.LookSeeConstants;

import java.io.File;
import java.text.SimpleDateFormat;

public class AppConstants {

    // Categories for the GA Event Tracking.
    //
    public static final String CAT_APP = "app";

    /**
     * Both folders hang off LookSeeConstants.APP_DIR and are fixed when this class loads.
     */
    public static final File DRAWINGS_DIR = new File(LookSeeConstants.APP_DIR, "drawing");
    public static final File UNDO_DIR = new File(LookSeeConstants.APP_DIR, "undo");

    /**
     * Dialog ids run from 100 to 123 with no repeats; a new one needs an unused number so no two
     * dialogs share an id.
     */
    public static final int DLG_PROGRESS = 100;
    public static final int DLG_NAME_PROMPT = 102;
    /**
     * Declaration order does not follow the numbers (101 comes after 102), so check the values,
     * not the position, when adding one.
     */
    public static final int DLG_DELETE_CONFIRM = 101;
    public static final int DLG_DELETE_CAPTURE_CONFIRM = 103;
    public static final int DLG_CANCEL_ENCODE_CONFIRM = 104;
    public static final int DLG_SHARE_CONFIRM = 105;
    public static final int DLG_IMPORT_CAPTURE_CONFIRM = 106;
    public static final int DLG_START_RESUME_ASK = 107;
    public static final int DLG_WIFI_ONLY_WARNING = 108;
    public static final int DLG_REVERSE_CAPTURE_CONFIRM = 109;
    public static final int DLG_BILLING_NOT_SUPPORTED = 110;
    public static final int DLG_BILLING_CANNOT_CONNECT = 111;
    public static final int DLG_ENCODE_CREDIT_PURCHASE = 112;
    public static final int DLG_CREDIT_NETWORK_ERROR = 113;
    public static final int DLG_IMPORT_VIDEO = 114;
    public static final int DLG_NO_ENCODER_SERVICE = 115;
    public static final int DLG_PICK_TOOL = 116;
    public static final int DLG_PEN_SIZE = 117;
    public static final int DLG_FRAME_HOLD_COUNT = 118;
    public static final int DLG_MOVE_TIP = 119;
    public static final int DLG_EXIT_CONFIRM = 120;
    public static final int DLG_COPY_FRAME = 121;
    public static final int DLG_DELETE_MULTI_FRAMES_CONFIRM = 122;
    public static final int DLG_DELETE_MULTI_CONFIRM = 123;

    ////////////////////////////////////////////////////////////////////
    //
    // Intent return requests/Activity results.

    public static final int REQ_DETAILS = 101;
    /**
     * Request codes 101 to 105 overlap the dialog ids numerically, which is harmless only while
     * the two sets are never compared with each other.
     */
    public static final int REQ_PICK = 102;
    public static final int REQ_ENCODE_SETTINGS = 103;
    public static final int REQ_PICK_VIDEO = 104;
    public static final int REQ_CONTINUE_RIP = 105;

    ////////////////////////////////////////////////////////////////////
    //
    // Intent parameters.

    public static final String EXTRA_ID = "extra.id";
    /**
     * Extra keys for this app's own intents; they differ from the encoder keys in
     * LookSeeConstants, so both can sit on one intent.
     */
    public static final String EXTRA_PATH = "extra.path";
    public static final String EXTRA_FILE = "extra.file";
    public static final String EXTRA_TITLE = "extra.title";
    public static final String EXTRA_REFRESH = "extra.refresh";
    public static final String EXTRA_INDEX = "extra.index";
    public static final String EXTRA_EDIT_PIC = "extra.edit.pic";
    public static final String EXTRA_TEMPLATE_PATH = "extra.template.path";
    public static final String EXTRA_PRODUCT_ID = "extra.product.id";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "extra.developer.payload";
    public static final String EXTRA_CONTINUE_CAPTURE = "extra.continue.capture";

    /**
     * MIMETYPE_CAPTURE is an application-specific type, not a registered media type.
     */
    public static final String MIMETYPE_JPEG = "image/jpeg";
    public static final String MIMETYPE_HTML = "text/html";
    public static final String MIMETYPE_VIDEO_ALL = "video/*";
    public static final String MIMETYPE_CAPTURE = "application/smc";

    /**
     * Keys for the last-used drawing state kept in preferences.
     */
    public static final String PREF_LAST_CAPTURE_NAME = "last.capture.name";
    public static final String PREF_LAST_FRAME_INDEX = "last.frame.index";
    public static final String PREF_LAST_PEN_SIZE = "last.pen.size";
    public static final String PREF_LAST_COLOR = "last.color";
    public static final String PREF_LAST_BACKGROUND_COLOR = "last.bg.color";
    public static final String PREF_LAST_MODE = "last.mode";

    /**
     * General time stamp format used for naming stuff.
     */
    public static final SimpleDateFormat DIRNAME_FORMAT = new SimpleDateFormat("MM-dd-yyyy-HH-mm-ss");

    /**
     * Charset name in the lowercase form accepted by Java charset lookups.
     */
    public static final String DEFAULT_ENCODING = "utf-8";

    /**
     * Event names sent with analytics, next to CAT_APP above.
     */
    public static final String EVT_EXCEPTION = "exception";
    public static final String EVT_ENCODE = "encode-movie";
    public static final String EVT_RIP = "rip-movie";

    /**
     * Preference indicating that the introduction tutorial was shown.
     */
    public static final String PREF_SHOWED_INTRO = "showed.intro";

    /**
     * Preference indicating that the hints were shown.
     */
    public static final String PREF_SHOWED_HINTS = "showed.hints";

    /**
     * Preference key for a download-directory setting.
     */
    public static final String PREF_STANDARD_DL_DIR = "standard.dl.dir";

}
