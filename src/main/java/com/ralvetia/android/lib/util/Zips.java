/*
 * Unpacks every entry of a zip archive into a target directory. It creates the directory first and
 * stops with an exception at any entry whose resolved path falls outside that directory.
 */
package com.ralvetia.android.lib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Zips {
		
	public static void extractZip(File file, File dir) throws Exception {
		if (! dir.exists()) {
			if (! dir.mkdirs()) {
				throw new Exception(String.format("%s cannot be created.", dir.getAbsolutePath()));
			}
		}
		
		// The trailing separator makes the prefix test exact: with dir /out/a, an entry resolving
		// to /out/ab/x is rejected rather than matching /out/a.
		String dirPath = dir.getCanonicalPath();
		if (! dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		
		ZipFile zip = new ZipFile(file.getAbsolutePath());
		Enumeration<?> entries = zip.entries();
		
		try {
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				
				File outFile = new File(dir, entry.getName());
				if (! outFile.getCanonicalPath().startsWith(dirPath)) {
					throw new Exception(String.format("%s is outside %s.", entry.getName(), dir.getAbsolutePath()));
				}
				
				// A folder entry is made as a folder, and a file's folders are made before it.
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				outFile.getParentFile().mkdirs();
				
				Streams.copyAndClose(
					zip.getInputStream(entry), 
					new FileOutputStream(outFile)
				);
			}
		} finally {
			// Closes the archive even when an entry is rejected or a copy fails.
			zip.close();
		}
	}

}
