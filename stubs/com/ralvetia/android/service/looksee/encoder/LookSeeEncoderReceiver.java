/*
 * Stand-in for the separate encoder app's receiver (another program, which is not rebuilt here).
 * It makes no movie: it answers each request with the encoder's completion event, or with its error
 * event when the request's input does not exist.
 */
package com.ralvetia.android.service.looksee.encoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvetia.android.apps.looksee.common.LookSeeConstants;

import java.io.File;

public class LookSeeEncoderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent request) {
        String input = request.getStringExtra(LookSeeConstants.EXTRA_INPUT_PATH);
        boolean missing = input != null && !new File(input).exists();

        Intent event = new Intent(missing ? LookSeeConstants.EVENT_ERROR : LookSeeConstants.EVENT_COMPLETE)
                .putExtra(LookSeeConstants.EXTRA_START_ACTION, request.getAction())
                .putExtra(LookSeeConstants.EXTRA_OUTPUT_PATH, request.getStringExtra(LookSeeConstants.EXTRA_OUTPUT_PATH))
                .putExtra(LookSeeConstants.EXTRA_RESULT_CODE, missing ? 1 : 0);
        if (missing) {
            event.putExtra(LookSeeConstants.EXTRA_ERROR, input + " not found");
        }
        context.sendBroadcast(event);
    }
}
