/*
 * Records whether an external encoder is busy in the boolean preference encoder.running. It is set
 * true when an encode-to-video or frame-rip action arrives, and false on completion or any other
 * action. When a completed job was started as an encode to video, a nonzero result code shows a
 * warning toast. A zero code with an output path hands the file to the media scanner as video.
 */
package com.ralvetia.android.apps.looksee.draw.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ralvetia.android.apps.looksee.media.MediaScannerWrapper;

public class AffmpegClientReceiver extends BroadcastReceiver
{
 	@Override
	public void onReceive(Context c, Intent i)
	{
		String action = i.getAction();
		String start  = i.getStringExtra("extra.start.action");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		if("com.ralvetia.android.apps.private.ENCODE_TO_VIDEO".equals(action))
		{
			prefs.edit().putBoolean("encoder.running", true).commit();
		}
		else if("com.ralvetia.android.apps.private.RIP_FRAMES".equals(action))
		{
			prefs.edit().putBoolean("encoder.running", true).commit();
		}
		else if("com.ralvetia.android.apps.private.ENCODER_COMPLETE".equals(action))
		{
			prefs.edit().putBoolean("encoder.running", false).commit();
			if("com.ralvetia.android.apps.private.ENCODE_TO_VIDEO".equals(start))
			{
				String path   = i.getStringExtra("extra.output.path");
				// A missing result code defaults to 0, which counts as success.
				int    result = i.getIntExtra("extra.result.code", 0);
				
				if(result != 0)
				{
					try
					{
						Toast.makeText(c, "Possible Encoder failure", Toast.LENGTH_LONG).show();
					}
					catch(Throwable t)
					{ }
				}
				else if(path != null)
				{
					MediaScannerWrapper mediaScannerWrapper = new MediaScannerWrapper(c, path, "video/*");

					mediaScannerWrapper.scan();
				}
			}
		}
		else
		{
			prefs.edit().putBoolean("encoder.running", false).commit();
		}
	}
}
