/*
 * Static file helpers for recursive directory removal, cutting an extension from a name,
 * free-space queries, finding the newest matching file and resolving a content URI to a path
 * through MediaStore.
 */
package com.ralvetia.android.lib.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;

public class FileSys
{
    /**
     * Children are removed depth-first because File.delete fails on a non-empty directory.
     * Failures on children are ignored; the result only says whether dir itself was removed.
     */
    public static boolean rmdir(File dir)
    {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    rmdir(f);
                } else {
                    f.delete();
                }
            }
        }

        return dir.delete();
    }

    public static String baseName(File file, String ext)
    {
        // Cuts at the last occurrence of ext anywhere in the name, so report.txt with .txt gives
        // report. If there is no match, or the match is at position 0, the full name comes back.
        final int pos = file.getName().lastIndexOf(ext);
        return pos > 0 ? file.getName().substring(0, pos) : file.getName();
    }

    public static long freeSpace(String path)
    {
        final StatFs stat = new StatFs(path);
        // The long casts keep the product from overflowing int. For example, 3,000,000 blocks of
        // 4096 bytes is about 12.3 billion, beyond the int range.
        return Math.abs(((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize()));
    }

    public static File findNewestFileIn(File dir, FileFilter filter)
    {
        // Find the most recently modified matching file.
        File newest = null;
        // Starting at Long.MIN_VALUE lets the first file win; on equal times the file listed
        // earlier is kept.
        long lastMod = Long.MIN_VALUE;
        final File[] files = dir.listFiles(filter);
        if (files != null) {
            for (final File f : files) {
                if (f.lastModified() > lastMod) {
                    newest = f;
                    lastMod = f.lastModified();
                }
            }
        }

        return newest;
    }

    public static String getRealPathFromURI(Activity activity, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        String result = null;

        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        if(cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } else {
            // Without a cursor, the URI's own string is returned in place of a path.
            result = contentUri.toString();
        }

        return result;
    }
}
