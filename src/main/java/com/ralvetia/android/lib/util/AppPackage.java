/*
 * Returns the CRC-32 stored in the installed APK's zip entry for classes.dex, opening the file at
 * the ApplicationInfo sourceDir, or 0 when no ApplicationInfo is returned.
 */
package com.ralvetia.android.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppPackage {
	public static long getCRCFor(final Context context) throws Exception {
		PackageManager m = context.getPackageManager();
		String sApkPath = context.getPackageName();
		long   crc = 0;
		ApplicationInfo mInfo;
		
		mInfo = m.getApplicationInfo(sApkPath, 0);
		if (mInfo != null) {
			ZipFile z = new ZipFile(new File(mInfo.sourceDir));
			ZipEntry e = z.getEntry("classes.dex");
			crc = e.getCrc();
		}
		return crc;
	} 
}
