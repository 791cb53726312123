/*
 * Application object that sets up process-wide services at start. It registers the receiver for
 * AffmpegClient events, sets the Capture root directory, starts the analytics tracker and installs
 * itself as the default uncaught exception handler. On a crash it logs every cause, offers the
 * collected log for sending, records an analytics event and then passes the crash to the handler
 * that was in place before. get() gives other classes this instance, and the available movie
 * formats are kept here for them to read.
 */
package com.ralvetia.android.apps.looksee.draw;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ralvetia.android.apps.looksee.common.AffmpegClient;
import com.ralvetia.android.apps.looksee.common.LookSeeConstants;
import com.ralvetia.android.apps.looksee.draw.receiver.AffmpegClientReceiver;
import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.apps.looksee.model.MovieFormat;
import com.ralvetia.android.lib.util.Installation;
import com.ralvetia.android.lib.util.LogCollector;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class LSDApp extends Application implements Thread.UncaughtExceptionHandler {
	static final String TAG = LSDApp.class.getSimpleName();
	private static LSDApp sInstance;

	private Thread.UncaughtExceptionHandler mDefExceptionHandler;
	private AffmpegClientReceiver           mFfmpegReceiver;
	private MovieFormat[]                   mAvailableFormats;

	private GoogleAnalyticsTracker mTracker;

	public LSDApp() {
		// The static instance is set on construction, so get() returns null only before the
		// application object exists.
		sInstance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mFfmpegReceiver = new AffmpegClientReceiver();

		registerReceiver(mFfmpegReceiver, AffmpegClient.makeEventIntentFilter());

		Capture.setRootDir(AppConstants.DRAWINGS_DIR);

		mTracker = GoogleAnalyticsTracker.getInstance();

		final String trackId = this.getString(R.string.analytics_profile_id);
		final int dispatchPeriod = this.getResources().getInteger(R.integer.analytics_dispatch_interval);

		mTracker.start(trackId, dispatchPeriod, this);

		// The previous handler is saved before being replaced, so uncaughtException can hand the
		// crash on to it.
		mDefExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		mTracker.stop();

		try {
			unregisterReceiver(mFfmpegReceiver);
		} catch (IllegalStateException ex) {
			// ignore
		}
	}

	public static LSDApp get() {
		return sInstance;
	}

	public MovieFormat[] getAvailableFormats() {
		return mAvailableFormats;
	}
	public void setAvailableFormats(final MovieFormat[] formats) {
		mAvailableFormats = formats;
	}


	public void trackPageView(final String pageName) {
		mTracker.trackPageView(pageName);
	}

	public void trackEvent(final String category, final String action) {
		// The two-argument form labels the event with this installation's id and a value of 0.
		this.trackEvent(category, action, Installation.id(this), 0);
	}

	public void trackEvent(final String category, final String action, final String label, final int value) {
		mTracker.trackEvent(category, action, label, value);
	}


	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		Log.e(TAG, "Caught fatal exception " + ex + ", attempting to report", ex);

		Throwable whyDie = ex;

		// Walks the cause chain so each nested exception's message and stack are logged, not just
		// the outermost one.
		while (whyDie != null) {
			Log.e(TAG, whyDie.getMessage(), whyDie);
			whyDie = whyDie.getCause();
		}

		sendDiagnostics(true);

		mTracker.trackEvent("app", "exception", ex.getClass().getName(), 0);

		if (mDefExceptionHandler != null) {
			mDefExceptionHandler.uncaughtException(thread, ex);
		}
	}

	public void sendDiagnostics(boolean prefillEmailAddress) {
		try {
			LogCollector.Listener listener = new LogCollector.Listener() {
				@Override
				public void onProgress(String... messages) {

				}
			};
			LogCollector c = new LogCollector(this, LookSeeConstants.LOG_DIR, listener);
			File attachment = c.run(new ArrayList<String>());

			if (attachment != null && attachment.exists()) {
				Intent i = new Intent(Intent.ACTION_SEND);

				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// application context rather than an activity. The chooser gets the same flag for
				// the same reason.
				i.setType("text/plain")
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra(Intent.EXTRA_SUBJECT, "LookSee Draw Logs")
						.putExtra(Intent.EXTRA_TEXT, "System Log from " + new Date().toString())
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));

				// The recipient is prefilled only on request, as the crash path asks for.
				if (prefillEmailAddress) {
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.email_crash_log) });
				}

				Intent chooser = Intent.createChooser(i, getString(R.string.chooser_crash_log));

				chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(chooser);
			}

			Log.v(TAG, "Done sending diagnostics");
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage(), t);
		}
	}
}
