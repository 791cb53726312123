/*
 * Keeps each capture as a folder of numbered JPEG frames under a root folder, with static helpers
 * to list, import, archive and renumber captures, and instance methods that edit one capture's
 * frames. Frame order comes only from the number in each file name, so every edit works by
 * renaming files. Shifts rename from the highest number down so that no rename lands on a file
 * that still exists. The instance caches its frame list in mPictures, which getPictures fills on
 * first use and resetPictures or a direct null clears after files move. Thumbnails go in a
 * "thumbnails" subfolder under the same names as the frames.
 */
package com.ralvetia.android.apps.looksee.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralvetia.android.apps.looksee.common.LookSeeConstants;
import com.ralvetia.android.lib.util.FileSys;
import com.ralvetia.android.lib.util.ProgressListener;
import com.ralvetia.android.lib.util.Streams;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Capture {

  // file in dir listing frame names
  public static final String INDEX_FILE = "index";

  private static final String TAG = Capture.class.getSimpleName();

  /**
   * Shared by every static helper that resolves or scans captures; setRootDir swaps it for all
   * later calls.
   */
  private static File sRootDir = LookSeeConstants.CAPTURE_DIR;

  protected static FileFilter sJpgFileFilter = new FileFilter() {
    public boolean accept(File file) {
      return file.getName().endsWith(".jpg");
    }
  };

  /**
   * Orders frames by the number in their names, so 000000010.jpg comes after 000000009.jpg; a name
   * that isn't a number makes Long.valueOf throw out of the sort.
   */
  protected static Comparator<File> sFileNameComparator = new Comparator<File>() {
    public int compare(File a, File b) {
      long la = Long.valueOf(FileSys.baseName(a, ".jpg")).longValue(),
          lb = Long.valueOf(FileSys.baseName(b, ".jpg")).longValue();
      return la >= lb ? 1 : -1;
    }
  };

  protected static Comparator<File> sFileDateComparator = new Comparator<File>() {
    public int compare(File a, File b) {
      long la = a.lastModified(), lb = b.lastModified();
      return la > lb ? 1 : la < lb ? -1 : 0;
    }
  };

  /**
   * Newest folder first: a later lastModified returns -1, so it sorts ahead.
   */
  protected static Comparator<Capture> sCaptureReverseDateComparator = new Comparator<Capture>() {
    public int compare(Capture a, Capture b) {
      long la = a.getDir().lastModified(), lb = b.getDir().lastModified();
      return la > lb ? -1 : la < lb ? 1 : 0;
    }
  };

  public static File getRootDir() {
    return sRootDir;
  }

  public static void setRootDir(File dir) {
    sRootDir = dir;
  }

  /**
   * Each subfolder of the root becomes a capture, newest first; a root that can't be listed gives
   * an empty list.
   */
  public static List<Capture> all() {
    List<Capture> list = new ArrayList<Capture>();

    File dir = sRootDir;

    File[] files = dir.listFiles(new FileFilter() {
      public boolean accept(File f) {
        return f.isDirectory();
      }
    });

    if (files != null) {
      for (File file : files) {
        Capture cap = from(file);
        if (cap != null) {
          list.add(cap);
        }
      }
    }

    Collections.sort(list, sCaptureReverseDateComparator);

    return list;
  }

  public static boolean delete(Capture capture) {
    boolean result = false;
    File dir = capture.getDir();

    result = FileSys.rmdir(dir);
    return result;
  }

  public static Capture from(File dir) {
    return from(dir, false);
  }

  /**
   * Returns null when dir doesn't exist; with init set it also writes a .nomedia file, and a
   * failure there is printed while the capture is still returned.
   */
  public static Capture from(File dir, boolean init) {
    Capture capture = null;

    if (dir.exists()) {
      if (init) {
        // keep the media scanner out of this directory
        try {
          File nom = new File(dir, ".nomedia");
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(nom));
          try {
            bos.write("No media".getBytes());
          } finally {
            bos.flush();
            bos.close();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      capture = new Capture(dir);
    }

    return capture;
  }

  /**
   * The id is taken as a folder path.
   */
  public static Capture findById(String id) {
    File dir = new File(id);
    return !dir.exists() ? null : Capture.from(dir);
  }

  /**
   * Unpacks a zip into a root subfolder named after the zip minus its last extension, so
   * "trip.smc" goes to "trip", while ".smc" keeps its full name because pos must be above 0. The
   * listener is called after each file and must not be null; returning false stops the import and
   * keeps the files already written.
   */
  public static Capture importCaptureFrom(File zipFile, ProgressListener<File> listener) throws Exception {
    String baseName = zipFile.getName();
    int pos = baseName.lastIndexOf(".");

    if (pos > 0) {
      baseName = baseName.substring(0, pos);
    }

    File dir = new File(sRootDir, baseName);

    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        throw new Exception(String.format("unable to make directory %s", dir.getAbsolutePath()));
      }
    }

    ZipFile zip = new ZipFile(zipFile.getAbsolutePath());
    Enumeration<?> en = zip.entries();

    try {
      while (en.hasMoreElements()) {
        ZipEntry entry = (ZipEntry)en.nextElement();
        String name = entry.getName();

        Log.v(TAG, "Extract " + name);

        File out = new File(dir, name);

        // skip entries that would land outside the capture directory
        if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
          continue;
        }

        InputStream in = zip.getInputStream(entry);

        Streams.copyAndClose(in, new FileOutputStream(out));

        if (!listener.onProgress(out)) {
          break;
        }
      }
    } finally {
      // The zip is closed even when an entry fails or the listener stops early.
      zip.close();
    }

    return Capture.from(dir);
  }


  /**
   * Only the top-level files of the capture directory are stored, by name alone; folders such as
   * "thumbnails" are left out. A null listener is allowed. If the directory cannot be listed, the
   * returned file is never written.
   */
  public static File makeArchiveFile(Capture capture, ProgressListener<File> listener) throws Exception {
    File dir = LookSeeConstants.SHARE_DIR;

    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        throw new Exception(String.format("Unable to create %s.", dir.getAbsolutePath()));
      }
    }

    // Named after the capture folder with an .smc extension, so a later export of the same capture
    // reuses the same name.
    File zip = new File(dir, String.format("%s.smc", capture.getName()));

    File[] files = capture.getDir().listFiles();

    if (files != null) {
      ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip));

      try {
        for (File f : files) {
          if (f.isDirectory()) {
            continue;
          }

          // The listener sees each file before it is written; returning false leaves that file out
          // of the archive.
          if ((listener != null) && !listener.onProgress(f)) {
            break;
          }
          
          ZipEntry ze = new ZipEntry(f.getName());
          zipOut.putNextEntry(ze);
            
          InputStream fin = new FileInputStream(f);
          
          try {
            Streams.copy(fin, zipOut);
          } finally {
            fin.close();
            // closeEntry runs even when the copy throws, so the next entry can still begin.
            zipOut.closeEntry();
          }
        }
      } finally {
        zipOut.flush();
        zipOut.close();        
      }
    }

    return zip;
  }

  /**
   * Renumbers the JPEG frames 1, 2, 3... in numeric order, so 000000003.jpg and 000000010.jpg
   * become 000000001.jpg and 000000002.jpg.
   */
  public static void fixImageSequences(Capture cap) throws Exception {
    File dir = cap.getDir();
    File[] files = dir.listFiles(sJpgFileFilter);


    if (files != null) {
      File tmpDir = new File(dir, "tmp");

      if (!tmpDir.exists() && !tmpDir.mkdirs()) {
        throw new Exception(String.format("Cannot create directory %s", tmpDir));
      }


      List<File> list = new ArrayList<File>();

      for (File file : files) {
        list.add(file);
      }

      Collections.sort(list, sFileNameComparator);

      try {

        // renumber into the tmp dir so new names don't collide with old ones
        int idx = 0;

        for (File file : list) {
          ++idx;
          String fname = formatFilename(idx);
          file.renameTo(new File(tmpDir, fname));
        }

        // move to dir
        files = tmpDir.listFiles(sJpgFileFilter);

        for (File file : files) {
          file.renameTo(new File(dir, file.getName()));
        }
      } finally {
        // File.delete removes tmp only when it is empty, so any frame left there keeps the folder.
        tmpDir.delete();
      }
    }
  }

  /**
   * Creates the thumbnails folder beside the file when it is missing, so callers can write to the
   * result at once.
   */
  public static File getThumbnailFor(File file) {
    File dir = new File(file.getParentFile(), "thumbnails");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return new File(dir, file.getName());
  }

  public static void writeThumbnail(File file, int height) throws Exception {
    File thumb = getThumbnailFor(file);
    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

    int w = bitmap.getWidth(), h = bitmap.getHeight();

    // Keeps the aspect ratio by matching the target height; a 640x480 frame with height 120 gives
    // scale 0.25 and a 160x120 thumbnail, with the int casts truncating fractions.
    float scale = height / (float)h;

    int scaleWidth = (int)(scale * w),
        scaleHeight = (int)(scale * h);

    // resize to target dims and quality, then write it
    bitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, false);
    OutputStream out = new FileOutputStream(thumb);

    try {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    } finally {
      out.flush();
      out.close();
    }
  }

  /**
   * Pads to nine digits so names also sort as text, e.g. 7 gives 000000007.jpg.
   */
  protected static String formatFilename(int index) {
    return String.format("%09d.jpg", index);
  }

  /**
   * Returns -1 when the base name doesn't parse as an int; callers check for -1 to refuse the
   * edit.
   */
  protected static int toInt(File file) {
    String base = FileSys.baseName(file, ".");
    int i = -1;

    try {
      i = Integer.valueOf(base).intValue();
    } catch (Exception ex) {
    }

    return i;
  }

  private File mDir;
  private List<File> mPictures;
  private long mTotalBytes;

  public Capture(File dir) {
    mDir = dir;
  }

  public File getDir() {
    return mDir;
  }

  public String getName() {
    return mDir.getName();
  }

  /**
   * Adds up sizes only once the frame list is loaded and otherwise returns 0. The sum is cached,
   * and a total of 0 is worked out again on each call; resetPictures doesn't clear the cached
   * total.
   */
  public long getTotalBytes() {
    if (hasPictures()) {
      if (0L == mTotalBytes) {
        List<File> pix = getPictures();

        for (File f : pix) {
          mTotalBytes += f.length();
        }
      }

      return mTotalBytes;
    } else {
      return 0L;
    }
  }

  /**
   * Names that aren't numbers are printed and skipped; with no frames the result is 0.
   */
  public long getMaxFilenameIndex() {
    long max = 0L;

    for (File file : getPictures()) {
      try {
        long value = Long.valueOf(FileSys.baseName(file, ".jpg")).longValue();
        if (value > max) {
          max = value;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    return max;
  }

  public Capture resetPictures() {
    mPictures = null;
    return this;
  }

  public File getIndexFile() {
    File index = new File(mDir, INDEX_FILE);
    return index.exists() ? index : null;
  }

  /**
   * Uses the cached list, which is sorted, when it has frames; otherwise it takes the first JPEG
   * from the folder listing, whose order File.listFiles does not define.
   */
  public File getFirstPicture() {
    if ((mPictures != null) && (mPictures.size() > 0)) {
      return mPictures.get(0);
    } else {
      File[] files = mDir.listFiles(sJpgFileFilter);
      return (files != null) && (files.length > 0) ? files[0] : null;
    }

  }

  /**
   * True only once getPictures has loaded the list, not when the folder has frames.
   */
  public boolean hasPictures() {
    return mPictures != null;
  }

  public boolean hasThumbnails() {
    File dir = getThumbnailDirectory();

    if (dir.exists()) {
      File[] files = dir.listFiles(sJpgFileFilter);
      return (files != null) && (files.length > 0);
    } else {
      return false;
    }
  }

  public File getThumbnailDirectory() {
    return new File(mDir, "thumbnails");
  }

  public boolean clearThumbnails() {
    return FileSys.rmdir(getThumbnailDirectory());
  }

  public void add(File file) {
    getPictures().add(file);
  }

  /**
   * Rereads the directory, then moves the frame at pos and every frame after it up by one number,
   * working from the highest down. For frames 0 to 4 and pos 1, 4 becomes 5, 3 becomes 4, 2
   * becomes 3 and 1 becomes 2, which frees 1.
   */
  public void insertFileBefore(int pos) {
    mPictures = null;
    List<File> pix = getPictures();
    int size = pix.size();

    // A pos outside the list changes nothing.
    if ((pos >= 0) && (pos < size)) {
      for (int i = size - 1; i >= pos; i--) {
        File file = pix.get(i);
        int nin = toInt(file);
        File renTo = new File(mDir, formatFilename(nin + 1));
        file.renameTo(renTo);
      }

      // Drops the list holding the old File objects and loads the renamed frames.
      mPictures = null;
      getPictures();
    }
  }

  /**
   * An existing thumbnail is returned as is, so height only matters when it is first written.
   */
  public File getImageThumbnail(File file, int height) throws Exception {
    File thumb = getThumbnailFor(file);

    if (!thumb.exists()) {
      writeThumbnail(file, height);
    }

    return thumb;
  }

  public File getCaptureThumbnail(int width, int height) {
    // Named "thumb" with no .jpg ending, so the frame filter never counts it as a frame. Returns
    // null when there is no frame or the write fails.
    File thumb = new File(mDir, "thumb");

    if (!thumb.exists()) {
      File first = getFirstPicture();

      if (first != null) {
        // The folder's time is the capture's date, which writing the thumbnail must not change.
        long modified = mDir.lastModified();
        try {
          Bitmap bitmap = BitmapFactory.decodeFile(first.getAbsolutePath());
          bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
          OutputStream out = new FileOutputStream(thumb);

          try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
          } finally {
            out.flush();
            out.close();
            mDir.setLastModified(modified);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          thumb = null;
        }
      } else {
        thumb = null;
      }
    }

    return thumb;
  }

  /**
   * Deletes the frame file, drops it from the cached list and removes its thumbnail if there is
   * one.
   */
  public boolean removePicture(File picture) {
    boolean ok = getPictures().contains(picture);

    if (ok) {
      getPictures().indexOf(picture);

      picture.delete();
      ok = mPictures.remove(picture);
      File dir = new File(picture.getParentFile(), "thumbnails");

      if (dir.exists()) {
        File thumb = new File(dir, picture.getName());
        if (thumb.exists()) {
          thumb.delete();
        }
      }
    }

    return ok;
  }

  public int getFrameCount() {
    return getPictures().size();
  }

  /**
   * Lists the folder only when no list is cached, but sorts on every call. The cached list itself
   * is returned, so add and removePicture change it directly.
   */
  public List<File> getPictures() {
    if (mPictures == null) {
      mPictures = new ArrayList<File>();
      File[] files = mDir.listFiles(sJpgFileFilter);

      if (files != null) {
        for (File file : files) {
          mPictures.add(file);
        }
      }
    }

    Collections.sort(mPictures, sFileNameComparator);

    return mPictures;
  }

  /**
   * Renames the frames from last to first onto numbers after the current highest, so frames 1, 2,
   * 3 become 6, 5, 4 and play backwards. Each new name is appended to the index file, and the
   * cache is cleared afterwards.
   */
  public Capture reverseFrames() throws Exception {
    List<File> pictures = getPictures();

    if (!pictures.isEmpty()) {
      int i, size = pictures.size();

      // append the new frame names to the index
      File index = new File(mDir, INDEX_FILE);
      BufferedWriter writer = new BufferedWriter(new FileWriter(index, true));

      try {
        File last = pictures.get(size - 1);
        long idx = Long.valueOf(FileSys.baseName(last, ".jpg")).longValue();
        File dir = last.getParentFile();

        for (i = size - 1; i >= 0; i--) {
          File file = pictures.get(i);
          File newFile = new File(dir, formatFilename((int)(++idx)));
          File saved = newFile;

          file.renameTo(newFile);
          writer.write(saved.getName());
          writer.newLine();
        }
      } finally {
        writer.flush();
        writer.close();
      }

      return resetPictures();
    } else {
      return this;
    }
  }

  // move this>toMove before this>dest...
  public void moveToBefore(File dest, File toMove) throws Exception {
    int destVal = toInt(dest);
    int moveVal = toInt(toMove);

    if (destVal == -1) {
      throw new Exception("Unable to move this frame.");
    }

    if (!shiftFilenamesBy(1, dest)) {
      throw new Exception("Unable to move this frame.");
    }

    // The shift leaves dest itself in place, so it takes the freed number above it; a frame to
    // move from above dest has gone up by one with the others.
    dest.renameTo(new File(mDir, formatFilename(destVal + 1)));
    if (moveVal > destVal) {
      toMove = new File(mDir, formatFilename(moveVal + 1));
    }
    File renTo = new File(mDir, formatFilename(destVal));
    toMove.renameTo(renTo);
  }

  /**
   * Opens times numbers after pic and copies pic into each: frames 0 to 4, pic 2 and times 2 turn
   * 4 into 6 and 3 into 5, then copy 2 into 3 and 4.
   */
  public void repeatFrameFor(int times, File pic) throws Exception {
    if (!shiftFilenamesBy(times, pic)) {
      throw new Exception("Cannot repeat this frame");
    }

    int val = toInt(pic);

    for (int i = 0; i < times; i++) {
      File newFile = new File(mDir, formatFilename(val + i + 1));
      copyTo(newFile, pic);
    }
  }

  public static File copyTo(File dest, File src) throws Exception {
    Streams.copyAndClose(new FileInputStream(src), new FileOutputStream(dest));
    return dest;
  }

  /**
   * For frames 0, 1 and 3, 000000002.jpg is missing at i = 2, so the file at that place, 3, is
   * renamed to 2, and the scan starts again until no number is missing.
   */
  public void resetFilenameGaps() {
    boolean gap = false;

    do {
      gap = false;
      mPictures = null;

      List<File> pix = getPictures();
      int i, size = pix.size();

      for (i = 0; i < size; i++) {
        File file = pix.get(i);

        String name = String.format("%09d.jpg", i);
        File find = new File(mDir, name);

        if (!find.exists()) {
          gap = true;

          // file gap, move the file to the expected index,
          // then rescan from the start.
          file.renameTo(find);
          break;
        }
      }
    } while (gap);
  }

  /**
   * Returns false when startingWith has no number or the capture has no frames. startingWith
   * itself keeps its number, and only the numbers above it move up by i, so the i numbers after it
   * are freed.
   */
  private boolean shiftFilenamesBy(int i, File startingWith) {
    boolean ok = false;

    int val = toInt(startingWith);

    if (val != -1) {
      int size = getPictures().size();

      if (size != 0) {
        int end = size - 1;
        int lastVal = toInt(getPictures().get(end));

        // move everything higher than
        // val up by i, in reverse order.
        for (int k = lastVal; k > val; k--) {
          File toRename = new File(mDir, formatFilename(k));
          toRename.renameTo(new File(mDir, formatFilename(k + i)));
        }

        ok = true;
      }
    }

    return ok;
  }


}
