/*
 * Loads every capture off the UI thread, publishing each capture's name as progress and calling
 * getPictures on each one before returning the whole list.
 */
package com.ralvetia.android.apps.looksee.adapter;

import android.os.AsyncTask;

import com.ralvetia.android.apps.looksee.model.Capture;

import java.util.List;

public class CaptureLoadTask extends AsyncTask <Void, String, List <Capture>>
{
	@Override
	protected List <Capture> doInBackground(Void... nothing)
	{
		List <Capture> all = Capture.all();
		for (Capture cap : all)
		{
			this.publishProgress(cap.getName());
			cap.getPictures();
		}

		return all;
	}
}
