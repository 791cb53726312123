/*
 * Returns a random UUID for this installation. It is stored in the default shared preferences on
 * the first call and cached in a static field; synchronization keeps concurrent first calls from
 * creating two ids.
 */
package com.ralvetia.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class Installation {
    private static String sId = null;
    private static final String INSTALLATION_ID = "installation.id";

    public synchronized static String id(Context context) {
        if (sId == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            sId = prefs.getString(INSTALLATION_ID, null);
            if (sId == null) {
                sId = UUID.randomUUID().toString();
                prefs.edit().putString(INSTALLATION_ID, sId).commit();
            }
        }

        return sId;
    }
}
