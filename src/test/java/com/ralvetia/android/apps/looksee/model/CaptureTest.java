/*
 * Exercises Capture's on-disk frame handling, FrameSaver's position and end checks, and
 * ImageGalleryAdapter's range selection and image loading. Each test works on captures that
 * TestFrames.makeCapture builds in a temporary folder. Frames are JPEG files with nine-digit
 * numbered names. Each test edits them through Capture or FrameSaver, calls resetPictures to
 * re-read the directory, and compares names or the colour at pixel (5, 5) within a tolerance of
 * 24, since JPEG does not keep colours exact.
 */
package com.ralvetia.android.apps.looksee.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.ralvetia.android.apps.looksee.TestFrames;
import com.ralvetia.android.apps.looksee.adapter.ImageGalleryAdapter;
import com.ralvetia.android.apps.looksee.common.R;
import com.ralvetia.android.apps.looksee.draw.FrameSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Each call makes a capture named cap under the test's own temporary folder, with one frame
     * per colour given.
     */
    private Capture capture(int... colors) throws Exception {
        return Capture.from(TestFrames.makeCapture(mTemp.getRoot(), "cap", colors));
    }

    private static List<String> names(Capture cap) {
        List<String> names = new ArrayList<String>();
        // resetPictures comes first so the list reflects the directory as it is now rather than as
        // it was when the capture was read.
        for (File f : cap.resetPictures().getPictures()) {
            names.add(f.getName());
        }
        return names;
    }

    private static int color(File f) {
        return BitmapFactory.decodeFile(f.getAbsolutePath()).getPixel(5, 5);
    }

    @Test
    public void reverseFramesReversesTheOrderOnDisk() throws Exception {
        Capture cap = capture(COLORS);
        cap.reverseFrames();
        List<File> pictures = cap.resetPictures().getPictures();
        assertEquals(3, pictures.size());
        for (int i = 0; i < 3; i++) {
            // After reversing, position i holds the colour that was at 2 - i: blue, green, red.
            assertTrue(TestFrames.near(COLORS[2 - i], color(pictures.get(i)), 24));
        }
    }

    @Test
    public void fixImageSequencesNumbersFromOneInOrder() throws Exception {
        Capture cap = capture(COLORS);
        // The renames leave names that are not zero-padded; renumbering follows their numeric
        // value, so blue, renamed to 12, comes out last as 000000003.jpg, and no tmp directory is
        // left behind.
        new File(cap.getDir(), "000000002.jpg").renameTo(new File(cap.getDir(), "12.jpg"));
        new File(cap.getDir(), "000000001.jpg").renameTo(new File(cap.getDir(), "9.jpg"));
        Capture.fixImageSequences(cap);
        assertEquals("[000000001.jpg, 000000002.jpg, 000000003.jpg]", names(cap).toString());
        assertTrue(TestFrames.near(Color.BLUE, color(new File(cap.getDir(), "000000003.jpg")), 24));
        assertFalse(new File(cap.getDir(), "tmp").exists());
    }

    @Test
    public void insertAndDeleteKeepTheNumbering() throws Exception {
        Capture cap = capture(COLORS);
        // Inserting before index 1 shifts the later frames up one number and leaves 000000001 free
        // for the new frame: green moves from 1 to 2.
        cap.insertFileBefore(1);
        assertEquals("[000000000.jpg, 000000002.jpg, 000000003.jpg]", names(cap).toString());
        assertTrue(TestFrames.near(Color.GREEN, color(new File(cap.getDir(), "000000002.jpg")), 24));

        FrameSaver saver = new FrameSaver();
        saver.setCapture(cap);
        // Deleting through FrameSaver renumbers what is left with no gap: two frames remain, with
        // blue at 000000001.jpg.
        saver.deleteFrameAt(2);
        assertEquals("[000000000.jpg, 000000001.jpg]", names(cap).toString());
        assertTrue(TestFrames.near(Color.BLUE, color(new File(cap.getDir(), "000000001.jpg")), 24));
        assertEquals(2, saver.getFrameCount());

        // Moving a frame before another keeps every frame: up to the front, then back down.
        Capture moved = Capture.from(TestFrames.makeCapture(mTemp.getRoot(), "moved", COLORS));
        // The frame in the second file is moved in front of the first: blue goes before red,
        // giving blue, red, green; the second call then puts blue before green, giving red, blue,
        // green.
        moved.moveToBefore(new File(moved.getDir(), "000000000.jpg"), new File(moved.getDir(), "000000002.jpg"));
        List<File> pictures = moved.resetPictures().getPictures();
        assertEquals(3, pictures.size());
        assertTrue(TestFrames.near(Color.BLUE, color(pictures.get(0)), 24));
        assertTrue(TestFrames.near(Color.RED, color(pictures.get(1)), 24));
        moved.moveToBefore(pictures.get(2), pictures.get(0));
        pictures = moved.resetPictures().getPictures();
        assertEquals(3, pictures.size());
        assertTrue(TestFrames.near(Color.RED, color(pictures.get(0)), 24));
        assertTrue(TestFrames.near(Color.BLUE, color(pictures.get(1)), 24));
        assertTrue(TestFrames.near(Color.GREEN, color(pictures.get(2)), 24));
    }

    @Test
    public void frameSaverEnds() throws Exception {
        FrameSaver saver = new FrameSaver();
        // An empty capture counts as being at its beginning and its end at once.
        saver.setCapture(Capture.from(mTemp.newFolder("empty")));
        assertTrue(saver.isAtBeginning());
        assertTrue(saver.isAtEnd());

        saver.setCapture(capture(COLORS));
        // It starts on the last frame, which is one before the end.
        assertEquals(2, saver.getPosition());
        assertFalse(saver.isAtEnd());
        // One moveNext from the last frame reaches the end, where nextFile names the number after
        // the last frame, 000000003.jpg.
        saver.moveNext();
        assertTrue(saver.isAtEnd());
        assertEquals("000000003.jpg", saver.nextFile().getName());
        saver.moveTo(0);
        assertTrue(saver.isAtBeginning());
    }

    @Test
    public void removePictureTakesItsThumbnailAlong() throws Exception {
        Capture cap = capture(COLORS);
        File frame = new File(cap.getDir(), "000000001.jpg");
        // The thumbnail is asked for at 10 pixels high and is written to disk as a file of its
        // own.
        File thumb = cap.getImageThumbnail(frame, 10);
        assertTrue(thumb.exists());
        assertEquals(10, BitmapFactory.decodeFile(thumb.getAbsolutePath()).getHeight());

        // Removing a frame deletes its thumbnail too; a second removal of the same file returns
        // false, and the frame count drops to 2.
        assertTrue(cap.removePicture(frame));
        assertFalse(frame.exists());
        assertFalse(thumb.exists());
        assertFalse(cap.removePicture(frame));
        assertEquals(2, cap.getFrameCount());
    }

    @Test
    public void galleryAdapterRanges() throws Exception {
        // Five pictures, at positions 0 to 4.
        ImageGalleryAdapter adapter = new ImageGalleryAdapter(RuntimeEnvironment.getApplication(), null);
        adapter.set(capture(Color.RED, Color.GREEN, Color.BLUE, Color.RED, Color.GREEN).getPictures());

        // The end of a range is not included.
        adapter.selectRange(1, 3, true);
        // selectRange(1, 3) checks positions 1 and 2 only, so strictly before 1 there is only the
        // unchecked 0, and strictly after 2 there are only unchecked positions.
        assertFalse(adapter.isChecked(0));
        assertTrue(adapter.isChecked(2));
        assertFalse(adapter.isChecked(3));
        // Before and after are strict.
        assertTrue(adapter.anyItemsCheckedBefore(2));
        assertFalse(adapter.anyItemsCheckedBefore(1));
        assertTrue(adapter.anyItemsCheckedAfter(1));
        assertFalse(adapter.anyItemsCheckedAfter(2));
        assertEquals(2, adapter.getCheckedItems().size());
        adapter.resetChecks();
        assertFalse(adapter.anyItemsChecked());

        // A cell reused for a position whose bitmap is not loaded yet drops the old one, which
        // moving the range away has recycled.
        TestFrames.runTasksInline();
        // Loading for position 0 and idling the looper gives the cell at 0 a drawable; moving the
        // load range to 3 and reusing that cell for 3 must clear the image rather than keep
        // showing position 0's bitmap.
        adapter.startLoadImagesInRange(0, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View cell = adapter.getView(0, null, null);
        ImageView image = (ImageView) cell.findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        adapter.startLoadImagesInRange(3, 3, 3);
        adapter.getView(3, cell, null);
        assertNull(image.getDrawable());
    }
}
