/*
 * Robolectric tests with native graphics, so bitmaps really encode as JPEG. They cover archiving
 * and re-importing a capture, the bytes of a service response, CSV quoting, uri path lookup and
 * the broadcasts sent to the external encoder. Every test starts from an emptied app folder,
 * because files on external storage persist from one test to the next.
 */
package com.ralvetia.android.apps.looksee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.ralvetia.android.apps.looksee.common.AffmpegClient;
import com.ralvetia.android.apps.looksee.common.LookSeeConstants;
import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.apps.looksee.remote.ServiceResponse;
import com.ralvetia.android.lib.util.Intents;
import com.ralvetia.android.lib.util.ProgressListener;
import com.ralvetia.android.lib.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryCallsTest {
    private Application mApp;

    @Before
    public void setUp() {
        TestFrames.clearAppDir();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void captureArchiveImportsAsTheSameFrames() throws Exception {
        // Three solid red, green and blue frames of 40x30 pixels in a capture named shared.
        File dir = TestFrames.makeCapture(Capture.getRootDir(), "shared", Color.RED, Color.GREEN, Color.BLUE);
        // A frame thumbnail puts a "thumbnails" folder beside the frames; the archive leaves it out.
        Capture.from(dir).getImageThumbnail(new File(dir, "000000000.jpg"), 10);
        File archive = Capture.makeArchiveFile(Capture.from(dir), null);
        // Moved into the share folder under a new name, so the import must take the capture name
        // copy from the archive's file name.
        File moved = new File(LookSeeConstants.SHARE_DIR, "copy.smc");
        archive.renameTo(moved);

        final List<File> seen = new ArrayList<File>();
        // The listener is told of each imported file, and returning true lets the import go on.
        Capture imported = Capture.importCaptureFrom(moved, new ProgressListener<File>() {
            @Override
            public boolean onProgress(File file) {
                seen.add(file);
                return true;
            }
        });
        assertEquals(new File(Capture.getRootDir(), "copy"), imported.getDir());
        assertEquals(3, imported.getFrameCount());
        assertEquals(3, seen.size());
        for (int i = 0; i < 3; i++) {
            // Comparing file lengths frame by frame checks that the frames came back in the same
            // order.
            assertEquals(Capture.from(dir).getPictures().get(i).length(), imported.getPictures().get(i).length());
        }

        // A listener that returns false stops after the first file.
        Capture.delete(imported);
        Capture stopped = Capture.importCaptureFrom(moved, new ProgressListener<File>() {
            @Override
            public boolean onProgress(File file) {
                return false;
            }
        });
        assertEquals(1, stopped.getFrameCount());
    }

    @Test
    public void serviceResponseBytes() throws Exception {
        byte[] body = "frame-data".getBytes("US-ASCII");
        // toBytes gives an HTTP-style head: a status line, then action and length fields separated
        // by CRLF, a blank line, and the body unchanged.
        String text = new String(new ServiceResponse(200, "get.frame", body).toBytes(), "US-ASCII");
        // Splits at the first blank line only, so the body stays whole even if it contains one.
        String[] parts = text.split("\r\n\r\n", 2);
        List<String> header = Arrays.asList(parts[0].split("\r\n"));
        assertTrue(header.get(0).startsWith("HTTP/1.1 200 "));
        assertEquals("action=get.frame", header.get(1));
        assertEquals("length=" + body.length, header.get(2));
        assertArrayEquals(body, parts[1].getBytes("US-ASCII"));
    }

    @Test
    public void csvValuesAndMediaPaths() {
        // A quote inside a value is doubled, so the field ends where it should.
        assertEquals("\"say \"\"hi\"\"\",3", Strings.toCSVRow(new Object[] { "say \"hi\"", 3 }));
        // A uri that no provider answers gives no path.
        assertNull(Intents.getRealPathFromUri(Robolectric.buildActivity(Activity.class).get(), Uri.parse("content://media/none/1")));
    }

    /**
     * Picks out the broadcasts recorded on the shadow application whose component is the encoder's
     * receiver class.
     */
    private List<Intent> sentRequests() {
        List<Intent> requests = new ArrayList<Intent>();
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if (sent.getComponent() != null && LookSeeConstants.ENCODER_RECEIVER.equals(sent.getComponent().getClassName())) {
                requests.add(sent);
            }
        }
        return requests;
    }

    @Test
    public void encoderRequestsAreSentOnlyWhenTheEncoderIsThere() {
        // Before installEncoder the receiver is unknown to the package manager, so not one request
        // is broadcast, not even the status text.
        AffmpegClient client = new AffmpegClient(mApp);
        File video = new File(LookSeeConstants.MOVIE_DIR, "in.mp4");
        client.convertVideo(video, new File(LookSeeConstants.MOVIE_DIR, "out.avi"), 15);
        client.setEncoderStatusText("busy");
        assertEquals(0, sentRequests().size());

        TestFrames.installEncoder(mApp);
        client.convertVideo(video, new File(LookSeeConstants.MOVIE_DIR, "out.avi"), 15);
        client.extractAudio(video, new File(LookSeeConstants.MOVIE_DIR, "out.mp3"));
        client.ripVideo(video, new File(LookSeeConstants.APP_DIR, "frames"), 12);
        client.setEncoderStatusText("busy");
        List<Intent> requests = sentRequests();
        // There are four requests in call order. The status text is sent too once the encoder is
        // there, although installEncoder registers no filter for that action.
        assertEquals(4, requests.size());
        assertEquals(LookSeeConstants.ACTION_CONVERT_VIDEO, requests.get(0).getAction());
        assertEquals(15, requests.get(0).getIntExtra(LookSeeConstants.EXTRA_FRAME_RATE, 0));
        assertEquals(LookSeeConstants.ACTION_EXTRACT_AUDIO, requests.get(1).getAction());
        assertTrue(requests.get(1).getStringExtra(LookSeeConstants.EXTRA_AUDIO_PATH).endsWith("out.mp3"));
        assertEquals(LookSeeConstants.ACTION_RIP_FRAMES, requests.get(2).getAction());
        // With 12 passed to ripVideo, the rip request carries a frame count of 1000.
        assertEquals(1000, requests.get(2).getIntExtra(LookSeeConstants.EXTRA_FRAME_COUNT, 0));
        assertEquals(LookSeeConstants.ACTION_SET_STATUS_TEXT, requests.get(3).getAction());
        assertEquals("busy", requests.get(3).getStringExtra(LookSeeConstants.EXTRA_STATUS_TEXT));
    }
}
