package com.ralvetia.android.lib.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class Intents
{
    /**
     * Copies all extras, overwriting keys already in target, and returns target for chaining.
     */
    public static Intent addAnyExtrasFrom(Intent target, Intent source)
    {
        Bundle extras = source.getExtras();
        if (extras != null) {
            target.putExtras(extras);
        }

        return target;
    }

    /**
     * Reads the media DATA column of the first row, or gives null when there is no cursor or no
     * row. managedQuery ties the cursor's lifetime to the activity.
     */
    public static String getRealPathFromUri(Activity context, Uri intentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.managedQuery(intentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        return cursor.moveToFirst() ? cursor.getString(column_index) : null;
    }
}
