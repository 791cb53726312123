/*
 * Drives the movie-encoding flow end to end under Robolectric. A three-frame capture is made in
 * setUp, and encode() walks it from the details screen through the settings screen and hands the
 * settings result back. Each test then checks what follows, with or without the external encoder
 * installed. With the encoder, the test reads the encode broadcast's extras and waits for the stub
 * media provider to record a scan; without it, it checks the install dialog and the ad. The last
 * two tests cover the settings screen's remembered spinner positions and the parsing and storing
 * of movie format lines.
 */
package com.ralvetia.android.apps.looksee.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.ads.AdView;
import com.ralvetia.android.apps.looksee.TestFrames;
import com.ralvetia.android.apps.looksee.common.AffmpegClient;
import com.ralvetia.android.apps.looksee.common.LookSeeConstants;
import com.ralvetia.android.apps.looksee.model.MovieFormat;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieEncodeTest {
    /** The device's media provider, as far as the scanner uses it: it records the files it is asked to scan. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, so the test reads the paths
         * without holding it; copy-on-write so a path added from another thread is seen safely
         * while the test polls.
         */
        static final List<String> sScanned = new CopyOnWriteArrayList<String>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only scan_file calls are recorded, with arg taken as the path; every call, recorded
            // or not, answers with an empty Bundle.
            if ("scan_file".equals(method)) {
                sScanned.add(arg);
            }
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, which registering it through
            // Robolectric needs.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application mApp;
    private File mDir;

    @Before
    public void setUp() throws Exception {
        // The app directory is cleared first so frames and caches from an earlier test cannot leak
        // in; the capture named cap then gets one frame per colour, three in all, which is the
        // frame count the encode request must carry.
        TestFrames.clearAppDir();
        TestFrames.runTasksInline();
        mApp = RuntimeEnvironment.getApplication();
        mDir = TestFrames.makeCapture(AppConstants.DRAWINGS_DIR, "cap", Color.RED, Color.GREEN, Color.BLUE);
    }

    /** Capture details, menu encode_movie, the settings screen, upload: the details screen gets the result. */
    private CaptureDetailsActivity encode(int sizePosition, int ratePosition) {
        // The details screen is opened on the capture through its absolute path in extra.id;
        // setup() takes it through create, start and resume so its options menu can be used.
        CaptureDetailsActivity details = Robolectric.buildActivity(CaptureDetailsActivity.class,
                new Intent().putExtra("extra.id", mDir.getAbsolutePath())).setup().get();
        assertTrue(TestFrames.selectMenuItem(details, R.id.encode_movie));
        // Selecting encode_movie must start the settings screen for a result; that pending request
        // is taken and replayed into a real settings activity built from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(details).getNextStartedActivityForResult();
        CaptureEncodeSettings settings = Robolectric.buildActivity(CaptureEncodeSettings.class, request.intent).setup().get();
        ((Spinner) settings.findViewById(R.id.spin_frame_size)).setSelection(sizePosition);
        ((Spinner) settings.findViewById(R.id.spin_frame_rate)).setSelection(ratePosition);
        settings.findViewById(R.id.button_upload).performClick();
        // Upload has to end the settings screen with RESULT_OK; its result intent carries the
        // chosen size and rate back.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Robolectric does not route results between activities by itself, so the result is
        // delivered by hand with the original request intent; idling the main looper then runs
        // whatever the details screen posted in response.
        shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    @Test
    public void withTheEncoderTheMovieIsRequestedAndScanned() throws Exception {
        // The encoder is installed and the stub provider registered under the media authority
        // before any screen starts, so both are in place when the main screen and the completion
        // handling look for them.
        TestFrames.installEncoder(mApp);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // encoder.running is forced to true so the test can see the completion event clear it
        // below.
        prefs.edit().putBoolean("encoder.running", true).commit();

        LSDMain main = Robolectric.buildActivity(LSDMain.class).setup().get();
        // With the encoder present the ad area stays empty, the opposite of the case without the
        // encoder.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.ad_area)).getChildCount());

        // Size position 1 and rate position 3 must come out as 320x240 at 10 frames per second in
        // the request below.
        CaptureDetailsActivity details = encode(1, 3);
        assertTrue(details.isFinishing());
        // After a successful hand-off the details screen finishes and the frames are numbered from
        // one: 000000001 and 000000003 exist and 000000000 does not, matching the frame count of
        // 3.
        assertTrue(new File(mDir, "000000001.jpg").exists() && new File(mDir, "000000003.jpg").exists());
        assertFalse(new File(mDir, "000000000.jpg").exists());

        Intent request = null;
        // Every broadcast is scanned and the last one with the encode action is kept; if none
        // matches, request stays null and the next assertion throws a NullPointerException.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if (LookSeeConstants.ACTION_ENCODE_TO_VIDEO.equals(sent.getAction())) {
                request = sent;
            }
        }
        // The output is named after the capture directory, cap, with an .mp4 extension, inside the
        // DCIM camera directory.
        File movie = new File(LookSeeConstants.DCIM_CAMERA_DIR, "cap.mp4");
        assertEquals(mDir.getAbsolutePath(), request.getStringExtra(LookSeeConstants.EXTRA_INPUT_PATH));
        assertEquals(movie.getAbsolutePath(), request.getStringExtra(LookSeeConstants.EXTRA_OUTPUT_PATH));
        assertEquals(320, request.getIntExtra(LookSeeConstants.EXTRA_WIDTH, 0));
        assertEquals(240, request.getIntExtra(LookSeeConstants.EXTRA_HEIGHT, 0));
        assertEquals(10, request.getIntExtra(LookSeeConstants.EXTRA_FRAME_RATE, 0));
        assertEquals(3, request.getIntExtra(LookSeeConstants.EXTRA_FRAME_COUNT, 0));

        // The encoder's completion event clears the flag and has the movie scanned.
        assertFalse(prefs.getBoolean("encoder.running", true));
        // The scan can be recorded off the test thread, so this polls every 10 ms for at most 200
        // rounds, about two seconds, and stops at the first entry; if none arrives, get(0) throws.
        for (int i = 0; i < 200 && MediaProvider.sScanned.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(movie.getAbsolutePath(), MediaProvider.sScanned.get(0));

        // A failed encode shows the failure toast instead.
        mApp.sendBroadcast(new Intent(LookSeeConstants.EVENT_COMPLETE)
                .putExtra(LookSeeConstants.EXTRA_START_ACTION, LookSeeConstants.ACTION_ENCODE_TO_VIDEO)
                .putExtra(LookSeeConstants.EXTRA_OUTPUT_PATH, movie.getAbsolutePath())
                .putExtra(LookSeeConstants.EXTRA_RESULT_CODE, 1));
        // The completion event for the same action and output carries a non-zero result code, 1
        // here; idling the looper delivers it before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Possible Encoder failure", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheEncoderTheInstallDialogAndTheAdShow() {
        // setUp installs no encoder here, so the service lookup must come back null.
        assertNull(AffmpegClient.findEncoderService(mApp));
        LSDMain main = Robolectric.buildActivity(LSDMain.class).setup().get();
        ViewGroup ads = (ViewGroup) main.findViewById(R.id.ad_area);
        // Without the encoder the main screen puts an AdView first in the ad area and asks it for
        // an ad exactly once.
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(1, ((AdView) ads.getChildAt(0)).getRequestCount());

        CaptureDetailsActivity details = encode(0, 4);
        // The details screen stays open because it shows an install dialog instead of sending an
        // encode request.
        assertFalse(details.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must start an ACTION_VIEW on the encoder_market_url string, compared
        // with the screen's own resource so the test holds no copy of the address.
        Intent market = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(details.getString(R.string.encoder_market_url), market.getDataString());
    }

    @Test
    public void settingsKeepTheirPositionsAndFormatsComeFromTheCache() throws Exception {
        // Built with no intent, the settings screen shows its first-run defaults.
        CaptureEncodeSettings settings = Robolectric.buildActivity(CaptureEncodeSettings.class).setup().get();
        // The first time, the rate spinner stands at position 4 and the formats are the defaults.
        assertEquals(4, ((Spinner) settings.findViewById(R.id.spin_frame_rate)).getSelectedItemPosition());
        // No encoder is installed yet, so no cache is read and the format spinner lists exactly
        // the supported defaults.
        assertEquals(MovieFormat.SUPPORTED.length, ((Spinner) settings.findViewById(R.id.spin_format)).getCount());
        ((Spinner) settings.findViewById(R.id.spin_frame_size)).setSelection(0);
        ((Spinner) settings.findViewById(R.id.spin_frame_rate)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.spin_format)).setSelection(1);
        settings.findViewById(R.id.button_upload).performClick();
        // Size position 0 is the original size, rate position 2 is sent as 5 frames per second,
        // and format position 1 is sent as format 1.
        Intent result = shadowOf(settings).getResultIntent();
        // Original size is sent as 640x480.
        assertEquals(640, result.getIntExtra(CaptureEncodeSettings.EXTRA_WIDTH, 0));
        assertEquals(480, result.getIntExtra(CaptureEncodeSettings.EXTRA_HEIGHT, 0));
        assertEquals(5, result.getIntExtra(CaptureEncodeSettings.EXTRA_FRAMERATE, 0));
        assertEquals(1, result.getIntExtra(CaptureEncodeSettings.EXTRA_FORMAT, 0));

        // With the encoder, a .formats cache is read; lines that don't parse are dropped.
        TestFrames.installEncoder(mApp);
        // mkdirs is needed because setUp cleared the app directory; the cache holds one
        // id,name,extension,audio line per format.
        LookSeeConstants.APP_DIR.mkdirs();
        FileWriter cache = new FileWriter(new File(LookSeeConstants.APP_DIR, ".formats"));
        cache.write("5,WebM,webm,false\nbroken line\n6,Ogg,ogv,true\n");
        cache.close();
        // A fresh settings screen reads the cache: the broken line is dropped, leaving WebM and
        // Ogg, and the rate spinner reopens at position 2, the one chosen above, so positions
        // outlive the screen.
        settings = Robolectric.buildActivity(CaptureEncodeSettings.class).setup().get();
        Spinner formats = (Spinner) settings.findViewById(R.id.spin_format);
        assertEquals(2, formats.getCount());
        assertEquals("ogv", ((MovieFormat) formats.getItemAtPosition(1)).getExtension());
        assertEquals(2, ((Spinner) settings.findViewById(R.id.spin_frame_rate)).getSelectedItemPosition());
        // The application object holds the same two formats, so the cache feeds app-wide state and
        // not only this spinner.
        assertEquals(2, LSDApp.get().getAvailableFormats().length);
    }

    @Test
    public void movieFormatLinesRoundTrip() {
        // Four lines go in and two come out: nope has too few fields and x,Bad,bad,true has a
        // non-numeric id, so both are dropped; the AVI line with FALSE parses with audio off.
        List<MovieFormat> list = MovieFormat.toList("1,MPEG-4,mp4,true\nnope\n2,AVI,avi,FALSE\nx,Bad,bad,true");
        assertEquals(2, list.size());
        assertFalse(list.get(1).isAudioSupported());
        // When nothing parses, the list falls back to DEFAULT rather than coming back empty.
        assertEquals(MovieFormat.DEFAULT, MovieFormat.toList("junk").get(0));
        // from keeps one slot per input string and leaves null where a line does not parse,
        // whereas toList drops such lines.
        MovieFormat[] parsed = MovieFormat.from(new String[] { "3,Flash,flv,true", "too,few" });
        assertEquals("flv", parsed[0].getExtension());
        assertNull(parsed[1]);

        // all reads back what save stored, and saving an empty list makes all fall back to
        // DEFAULT.
        MovieFormat.save(mApp, list);
        List<MovieFormat> saved = MovieFormat.all(mApp);
        assertEquals(2, saved.size());
        MovieFormat.save(mApp, java.util.Collections.<MovieFormat>emptyList());
        assertEquals(MovieFormat.DEFAULT, MovieFormat.all(mApp).get(0));
    }
}
