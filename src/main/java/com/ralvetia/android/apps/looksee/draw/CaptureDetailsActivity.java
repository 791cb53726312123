/*
 * Shows the frames of one stored capture in a Gallery with a large ImageSwitcher preview, plays
 * them back as a flipbook, and lets the user check, delete, share, rename, reverse and encode
 * them. The capture is looked up from the launching intent's "extra.id", and loadFrom binds its
 * picture list to the adapter and fills in the size and count stats. Selection, seek and playback
 * changes travel as delayed messages through two Handlers, and the controls share the state held
 * in mPlaying, mFrameIndex, mFrameCount and mSelectedPos. Slow work (archiving, reversing,
 * deleting, fixing sequences, thumbnails) runs on AsyncTasks that call loadFrom again when done,
 * so the gallery always shows the capture's files as they now are on disk.
 */
package com.ralvetia.android.apps.looksee.draw;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.ralvetia.android.apps.looksee.adapter.ImageGalleryAdapter;
import com.ralvetia.android.apps.looksee.common.AffmpegClient;
import com.ralvetia.android.apps.looksee.common.LookSeeConstants;
import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.apps.looksee.model.MovieFormat;
import com.ralvetia.android.apps.looksee.screen.help.HelpScreen;
import com.ralvetia.android.apps.looksee.service.AnimatedGifEncoderService;
import com.ralvetia.android.apps.looksee.task.AudioCopyTask;
import com.ralvetia.android.apps.looksee.task.CaptureArchiveTask;
import com.ralvetia.android.apps.looksee.ui.AnimatedGifDetailsActivity;
import com.ralvetia.android.lib.util.Animate;
import com.ralvetia.android.lib.util.FileSys;
import com.ralvetia.android.lib.util.Strings;

import java.io.File;
import java.util.List;

public class CaptureDetailsActivity extends SherlockFragmentActivity
implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Log tag, used when a thumbnail fails to be written.
	 */
	private static final String TAG = CaptureDetailsActivity.class.getSimpleName();
	
	/**
	 * What codes for the two Handlers. MSG_SELECTION_CHANGED is used on both, and each Handler
	 * reads it in its own way.
	 */
	private static final int MSG_ADVANCE_FRAME		= 101;
	private static final int MSG_SEEK_FRAME			= 102;
	private static final int MSG_UPDATE_UI			= 103;
	private static final int MSG_SELECTION_CHANGED	= 104;
	
	/**
	 * 20 ms between frames caps playback at about 50 frames per second, before the time spent
	 * decoding each image.
	 */
	private static final int FRAME_ADVANCE_DELAY					= 20; // ms
	
	/**
	 * Request codes that onActivityResult switches on to route each returned result.
	 */
	private static final int REQ_ANIMATED_GIF = 2001;
	private static final int REQ_PICK_AUDIO			= 102;
	private static final int REQ_ENCODE_SETTINGS	= 103;
	
	/**
	 * Ids for showDialog; onCreateDialog builds the dialog that matches each one.
	 */
	private static final int DLG_REGEN_THUMBNAILS		= 100;
	private static final int DLG_DELETE_IMAGE			= 101;
	private static final int DLG_RENAME_CAPTURE			= 102;
	private static final int DLG_DELETE_CAPTURE			= 103;
	private static final int DLG_SHARE_CAPTURE			= 105;
	private static final int DLG_REVERSE_CAPTURE		= 109;
	private static final int DLG_NO_ENCODER_SERVICE		= 115;
	private static final int DLG_DELETE_MULTI_FRAMES	= 117;

	/**
	 * Capture being shown. It stays null only when lookup fails, and then the activity finishes. A
	 * rename replaces it.
	 */
	private Capture 		mCapture;
	
	private Gallery			mGallery;

	private Button 			mPlay;
	private Button 			mPause;
	private Button 			mRewind;
	private Button 			mFastForward;
	private Button 			mResume;
	
	/**
	 * True while the playback loop runs. Each MSG_ADVANCE_FRAME checks it, so clearing it ends the
	 * loop after the next tick.
	 */
	private boolean			mPlaying;
	/**
	 * Frame count taken from the adapter at the last loadFrom. It bounds playback, seeking and the
	 * Resume button.
	 */
	private int				mFrameCount;
	/**
	 * Position from the last context menu, reused when a menu item arrives without position info.
	 */
	private int				mSelectedIndex;
	
	/**
	 * Frame that the context menu acts on. The delete dialog uses its name as the title and
	 * deletes it.
	 */
	private File			mSelectedImage;
	
	/**
	 * Thumbnail progress dialog. When it is null, the background loop in regenThumbnails takes
	 * that as a cancel.
	 */
	private ProgressDialog	mProgressDlg;
	
	private SeekBar			mPositionSeekBar;
	private ImageSwitcher	mImageSwitcher;
	
	private ImageGalleryAdapter		mAdapter;
	
	/**
	 * Snapshot of the picture list taken when playback starts, so playback reads a fixed list.
	 */
	private List<File>		mImages;
	/**
	 * Gallery position last applied by the deferred selection message. It stays -1 until the first
	 * selection, and the multi-select buttons act from it.
	 */
	private int				mSelectedPos = -1;
	private View			mMultiSelectLayout;
	private Animation		mFadeIn;
	private Animation		mFadeOut;
	/**
	 * Index of the next frame playback will show. Rewind, fast-forward and seeks also set it, so
	 * Resume continues from there.
	 */
	private int				mFrameIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.lsd_capture_details);
		
		setProgressBarIndeterminate(false);
		
		mPlay	= (Button)findViewById(R.id.media_play);
		mPause	= (Button)findViewById(R.id.media_pause);
		mResume	= (Button)findViewById(R.id.media_resume);
		mFastForward	= (Button)findViewById(R.id.media_fastforward);
		mRewind			= (Button)findViewById(R.id.media_rewind);
		mMultiSelectLayout	= findViewById(R.id.multi_layout);
		mFadeIn			= AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mFadeOut		= AnimationUtils.loadAnimation(this, R.anim.fade_out_slow);
		
		// All five transport buttons share onClick, which tells them apart by view id.
		for (View v : new View[]{mPlay,mPause,mResume,mFastForward,mRewind}) {
			v.setOnClickListener(this);
		}
		
		mPositionSeekBar	= (SeekBar)findViewById(R.id.seek_position);
		mPositionSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
		
		mImageSwitcher	= (ImageSwitcher)findViewById(R.id.image_switcher);
		// The factory makes the two ImageViews that the switcher alternates between on each
		// setImageURI.
		mImageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView img = new ImageView(CaptureDetailsActivity.this);
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				return img;
			}
		});
		
		mGallery = (Gallery)findViewById(R.id.captures);
		mGallery.setOnItemSelectedListener(this);
		mGallery.setOnItemClickListener(this);
		// With callbacks off during a fling, selection events come only when the gallery settles,
		// so image loads do not start for every frame it passes.
		mGallery.setCallbackDuringFling(false);
		// Builds the menu for one gallery item. Item ids are string resource ids, which
		// onContextItemSelected matches on. Range items appear only when some frame is already
		// checked.
		mGallery.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				File image = (File)mAdapter.getItem(info.position);
				menu.setHeaderTitle(image.getName());
				if (mAdapter.anyItemsChecked()) {
					int so			= 0;
					SubMenu sub		= menu.addSubMenu(R.string.menu_multi_frame_select_title);
					// At position 0 "to start" is left out. On the last item "to end" is left out.
					if (info.position > 0) {
						sub.add(Menu.NONE, R.string.menu_multi_select_to_start, so++, R.string.menu_multi_select_to_start);
					}
					if (info.position < mAdapter.getCount() - 1) {
						sub.add(Menu.NONE, R.string.menu_multi_select_to_end, so++, R.string.menu_multi_select_to_end);
					}
					// "To previous" and "to next" are offered only when the adapter reports
					// checked frames beyond the neighbouring position on that side.
					if (mAdapter.anyItemsCheckedBefore(info.position - 1)) {
						sub.add(Menu.NONE, R.string.menu_multi_select_to_prev, so++, R.string.menu_multi_select_to_prev);
					}
					if (mAdapter.anyItemsCheckedAfter(info.position + 1)) {
						sub.add(Menu.NONE, R.string.menu_multi_select_to_next, so++, R.string.menu_multi_select_to_next);
					}
				}
				int order		= 0;
				menu.add(Menu.NONE, R.string.delete_frame, order++, R.string.delete_frame);
				menu.add(Menu.NONE, R.string.share, order++, R.string.share);
			}
		});
		
		// The id is the capture's directory path. A missing or unknown id finishes the activity
		// before any view is filled.
		String id = getIntent().getStringExtra("extra.id");
		if (id != null) {
			mCapture = Capture.findById(id);
		}
		if (mCapture == null) {
			finish();
		}
		else {
			loadFrom(mCapture);
			setProgressBarIndeterminateVisibility(false);
			LSDApp.get().trackPageView(getClass().getSimpleName());
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo(); 
		// Stores the menu's position in mSelectedIndex when the item carries info. Otherwise the
		// last stored position is used.
		int selectedPosition = info != null ? mSelectedIndex = info.position : mSelectedIndex;
		mSelectedImage = (File)mAdapter.getItem(selectedPosition);
		boolean result	= true;
		Intent intent;
		int so;
		switch (item.getItemId()) {
		case R.string.delete_frame:
			// The dialog's title is the frame's name, so it is built again for each frame.
			removeDialog(DLG_DELETE_IMAGE);
			showDialog(DLG_DELETE_IMAGE);
			break;
		case R.string.menu_multi_select_to_start:
			// Checks the range from the first frame, then checks the chosen frame on its own as
			// well.
			mAdapter.selectRange(0, selectedPosition, true);
			mAdapter.checkItem(selectedPosition, true);
			break;
		case R.string.menu_multi_select_to_end:
			mAdapter.selectRange(selectedPosition, mAdapter.getCount(), true);
			break;
		case R.string.menu_multi_select_to_next:
			int size		= mAdapter.getCount();
			// Checks forward from the chosen frame until the next frame is already checked,
			// joining onto that block. With frame 5 checked and frame 2 chosen, it checks 2, 3 and
			// 4 and stops.
			for (so=selectedPosition; so < size; so++) {
				mAdapter.checkItem(so, true);
				if (mAdapter.isChecked(so + 1)) {
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.string.menu_multi_select_to_prev:
			// Mirror of the forward case. With frame 1 checked and frame 4 chosen, it checks 4, 3
			// and 2, then stops because 1 is checked.
			for (so=selectedPosition; so > 0; so--) {
				mAdapter.checkItem(so, true);
				if (mAdapter.isChecked(so - 1)) {
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.string.share:
			intent = new Intent(Intent.ACTION_SEND);
			// Sends the single frame as a file URI typed as JPEG. If no chooser can start, the
			// error message is shown as a toast.
			intent.setType("image/jpeg")
			.putExtra("extra.path", mSelectedImage.getName())
			.putExtra(Intent.EXTRA_STREAM, Uri.parse(mSelectedImage.toURI().toString()));
			try {
				startActivity(Intent.createChooser(intent, getString(R.string.share)));
			}
			catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			}
			break;
		default:
			result	= super.onContextItemSelected(item);
			break;
		}
		// Redraws the gallery so new check marks show.
		mGallery.postInvalidate();
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		new MenuInflater(this).inflate(R.menu.options_menu_capture_details, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.encode_movie:
			startEncodeProcess();
			break;
			
		case R.id.menu_animated_gif:
			showAnimatedGifPrompt();
			break;
			
		case R.id.rename_capture:
			showDialog(DLG_RENAME_CAPTURE);
			break;
			
		case R.id.reverse_capture:
			showDialog(DLG_REVERSE_CAPTURE);
			break;
			
		case R.id.continue_capture:
			// Hands the original launch extras back to the caller with the continue flag set, then
			// closes this screen.
			Intent data = new Intent();
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				data.putExtras(extras);
			}
			data.putExtra("extra.continue.capture", true);
			// A rename here has moved the capture, so its directory is sent as it is now.
			data.putExtra("extra.id", mCapture.getDir().getAbsolutePath());
			setResult(RESULT_OK, data);
			finish();
			break;
			
		case R.id.share:
			showDialog(DLG_SHARE_CAPTURE);
			break;
			
		case R.id.delete_capture:
			showDialog(DLG_DELETE_CAPTURE);
			break;
			
		case R.id.help:
			// Opens the help screen on its capture_details.html page.
			Intent intent = new Intent(this, HelpScreen.class)
				.putExtra("extra.title", getString(R.string.menu_help))
				.putExtra("extra.path", "capture_details.html");
			startActivity(intent);
			break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only successful results are acted on. The super call still runs for every result.
		if (resultCode == RESULT_OK) {
			
			switch (requestCode) {
			case REQ_ANIMATED_GIF:
				switch (resultCode) {
				case RESULT_OK:
					// GIF settings from the prompt are passed to the encoder service unchanged,
					// plus the capture directory as its input.
					Intent launch = new Intent(getApplicationContext(), AnimatedGifEncoderService.class);
					Bundle extras = data.getExtras();
					if (extras != null) {
						launch.putExtras(extras);
					}
					launch.putExtra("extra.input.dir", mCapture.getDir());
					startService(launch);
					break;
				}
				break;
				
			case REQ_ENCODE_SETTINGS:
				onEncodeStart(data);
				break;
				
			case REQ_PICK_AUDIO:
				// Copies the picked audio into the capture on a background task, behind a progress
				// dialog the user can cancel.
				Uri audio = data.getData();
				AudioCopyTask.Job job = new AudioCopyTask.Job(getContentResolver(), audio, mCapture);
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.progress_fetching_mp3));
				final AudioCopyTask task = new AudioCopyTask() {
					
					@Override
					protected void onError(final Throwable error) {
						// The toast is posted through a view so that it is shown on the UI thread.
						mFastForward.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CaptureDetailsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
					}
					
					@Override
					protected void onPostExecute(File result) {
						progress.dismiss();
					}
					
					@Override
					protected void onPreExecute() {
						progress.show();
					}
				};
				// Backing out of the dialog cancels the copy. Any error from cancel is only
				// printed.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						try {
							task.cancel(true);
						}
						catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				});
				task.execute(new AudioCopyTask.Job[]{job});
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		View custom;
		switch (id) {
		
		// The dialog is kept in mProgressDlg. Cancelling it removes the dialog and nulls the
		// field, which stops the thumbnail loop.
		case DLG_REGEN_THUMBNAILS:
			mProgressDlg	= new ProgressDialog(this);
			mProgressDlg.setMessage(getString(R.string.regen_thumbs_progress_start));
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DLG_REGEN_THUMBNAILS);
					mProgressDlg	= null;
				}
			});
			dialog	= mProgressDlg;
			break;
			
		case DLG_DELETE_IMAGE:
			// Title comes from mSelectedImage when the dialog is built, so the context menu
			// removes the dialog first to get a fresh title.
			dialog = new AlertDialog.Builder(this)
				.setTitle(mSelectedImage.getName())
				.setMessage(R.string.delete_image_confirm)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDeleteImageConfirm();
					}
				})
				.create();
			break;
			
		case DLG_DELETE_CAPTURE:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.delete)
				.setMessage(R.string.delete_capture_confirm)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDeleteCaptureConfirm();
					}
				})
				.create();
			break;
			
		// Input is trimmed. A blank name shows a toast and renames nothing.
		case DLG_RENAME_CAPTURE:
			custom = LayoutInflater.from(this).inflate(R.layout.name_prompt_view, null);
			final EditText editText = (EditText)custom.findViewById(R.id.name_input);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.rename_capture_title)
				.setMessage(R.string.rename_capture_message)
				.setView(custom)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						String name = editText.getText().toString();
						if (name.trim().length() > 0) {
							renameCaptureTo(name.trim());
						}
						else {
							Toast.makeText(CaptureDetailsActivity.this, R.string.capture_name_required, Toast.LENGTH_SHORT).show();
						}
					}
				})
				.create();
			break;
			
		case DLG_SHARE_CAPTURE:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_share_title)
				.setMessage(R.string.dlg_share_capture_message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onShareCaptureConfirm();
					}
				})
				.create();
			break;
			
		case DLG_REVERSE_CAPTURE:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_reverse_capture_title)
				.setMessage(R.string.dlg_reverse_capture_message)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onReverseCaptureConfirm();
					}
				})
				.create();
			break;
			
		// Shown when no encoder is installed. Yes opens the store address held in a string
		// resource.
		case DLG_NO_ENCODER_SERVICE:
			dialog	= new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dlg_no_encoder_service_title)
				.setMessage(R.string.dlg_no_encoder_service_message)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url		= getString(R.string.encoder_market_url);
						Intent intent	= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
				})
				.create();
			break;				
			
		case DLG_DELETE_MULTI_FRAMES:
			dialog	= new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_delete_multi_frames_title)
				.setMessage(R.string.dlg_delete_multi_frames_cartoon_msg)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onMultiDeleteFramesConfirm();
					}
				})
				.create();
			break;
			
		default:
			dialog	= super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the frame loop so it does not keep stepping frames while the activity is in the
		// background.
		if (mPlaying) {
			stopPlaying();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first pauses playback, then clears any checked frames, and only after that leaves
		// the screen.
		if (mPlaying) {
			onClick(findViewById(R.id.media_pause));
		}
		else if (mAdapter.anyItemsChecked()) {
			mAdapter.resetChecks();
			// Panel visibility follows whatever check state the adapter reports after the reset.
			showMultiSelectPanel(mAdapter.anyItemsChecked());
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.media_rewind:
			// Rewind moves the gallery and seek bar to the start without playing. Resetting the
			// index makes Resume start at frame 0.
			mGallery.setSelection(mFrameIndex = 0);
			mPositionSeekBar.setProgress(0);
			break;
			
		case R.id.media_play:
			// Play always starts over from frame 0, while Resume continues from mFrameIndex.
			startPlayingFrom(0);
			break;
			
		case R.id.media_resume:
			startPlayingFrom(mFrameIndex);
			break;
			
		case R.id.media_pause:
			stopPlaying();
			break;
			
		case R.id.media_fastforward:
			// Jumps to the last frame and puts the seek bar at 100 percent.
			mGallery.setSelection(mFrameIndex = mFrameCount - 1);
			mPositionSeekBar.setProgress(100);
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
	}
	
	@Override
	public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
		// Widens the visible range by up to two items after it and one before it, as the window
		// for loading images. With items 3 to 7 visible out of 20, it loads 2 to 9.
		int first				= mGallery.getFirstVisiblePosition();
		int last				= mGallery.getLastVisiblePosition();
		if (last < mAdapter.getCount()) {
			last++;
		}
		if (last < mAdapter.getCount()) {
			last++;
		}
		if (first > 0) {
			first--;
		}
		File file	= (File)mAdapter.getItem(position);
		// Clearing pending messages before posting makes this a debounce. Only the last selection
		// within 100 ms updates the preview, and the range load waits 200 ms.
		mPlayHandler.removeMessages(MSG_SELECTION_CHANGED);
		Message m	= mPlayHandler.obtainMessage(MSG_SELECTION_CHANGED, position, mAdapter.getCount(), file);
		mPlayHandler.sendMessageDelayed(m, 100L);
		// The selected frame's image starts loading at once, ahead of its neighbours.
		mAdapter.startLoadImageAt(position);
		mHandler.removeMessages(MSG_SELECTION_CHANGED);
		m	= mHandler.obtainMessage(MSG_SELECTION_CHANGED, first, last, null);
		mHandler.sendMessageDelayed(m, 200L);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> av) {
	}
	
	private void loadFrom(final Capture capture) {
		setTitle(capture.getName());
		// The adapter is made once and reused. Checks are cleared on every load because positions
		// may now refer to different files.
		if (mAdapter == null) {
			mAdapter = new ImageGalleryAdapter(this, mCheckStateListener);
		}
		mAdapter.resetChecks();
		mGallery.setAdapter(mAdapter.set(capture.getPictures()));
		mFrameCount = mAdapter.getCount();
		// Total byte size is computed on a worker thread, and the text views are filled back on
		// the UI thread through post.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final long bytes = capture.getTotalBytes();
				mGallery.post(new Runnable() {
					@Override
					public void run() {
						TextView sizeText	= (TextView)findViewById(R.id.text_capture_size);
						TextView countText	= (TextView)findViewById(R.id.text_capture_frame_count);
						countText.setText(getString(R.string.capture_count_fmt, capture.getPictures().size()));
						sizeText.setText(getString(R.string.total_bytes_fmt, Strings.formatByteSize(bytes)));
						View statsView		= findViewById(R.id.stats_view);
						Animate.showView(statsView, AnimationUtils.loadAnimation(CaptureDetailsActivity.this, R.anim.fade_in), true);
					}
				});
			}
		}).start();
	}
	
	private void startPlayingFrom(int frame) {
		mPlaying = true;
		mPlay.setVisibility(View.GONE);
		mPause.setVisibility(View.VISIBLE);
		mResume.setVisibility(View.GONE);
		mFrameIndex = frame;
		// Takes the picture list at start. mFrameCount from the last load bounds the steps through
		// it.
		mImages = mCapture.getPictures();
		// The first frame comes after one delay. Each advance message then schedules the next one.
		mPlayHandler.sendEmptyMessageDelayed(MSG_ADVANCE_FRAME, FRAME_ADVANCE_DELAY);
		setProgressBarIndeterminateVisibility(true);
	}
	
	private void stopPlaying() {
		mPlaying = false;
		mPlay.setVisibility(View.VISIBLE);
		mPause.setVisibility(View.GONE);
		setResumeButtonVisibility(mFrameIndex);
		// Moves the gallery to where playback reached, if that is within range, and restores the
		// plain title in place of the percentage.
		if (mFrameIndex < mFrameCount) {
			mGallery.setSelection(mFrameIndex);
		}
		setProgressBarIndeterminateVisibility(false);
		setTitle(mCapture.getName());
	}
	
	/**
	 * Runs on the UI thread. Its selection message loads images from arg1 to arg2 around the
	 * gallery's current selection.
	 */
	private final Handler mHandler	= new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean handled	= true;
			switch (msg.what) {
			case MSG_SELECTION_CHANGED:
				int lo				= msg.arg1;
				int hi				= msg.arg2;
				mAdapter.startLoadImagesInRange(mGallery.getSelectedItemPosition(), lo, hi);
				break;
			
			default:
				handled	= false;
				break;
			}
			return handled;
		}
	});
	
	private final Handler mPlayHandler	= new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean handled	= true;
			File file;
			Uri uri;
			int pos, max, pct;
			String title;
			switch (msg.what) {
			
			// Shows the frame, moves the index on, and schedules the next tick. Percent uses the
			// advanced index: with 50 frames, showing index 9 makes mFrameIndex 10, so the bar and
			// title show 20%.
			case MSG_ADVANCE_FRAME:
				if (mPlaying) {
					if (mFrameIndex < mFrameCount - 1) {
						file	= mImages.get(mFrameIndex++);
						// The URI is parsed from the plain file path string.
						uri		= Uri.parse(file.toString());
						if (uri != null) {
							mImageSwitcher.setImageURI(uri);
							mPlayHandler.sendEmptyMessageDelayed(msg.what, FRAME_ADVANCE_DELAY);
							pct			= (int)(((float)mFrameIndex / mFrameCount) * 100);
							mPositionSeekBar.setProgress(pct);
							
							String baseTitle	= mCapture.getName();
							title				= String.format("%s - %d%%", baseTitle, pct);
							CaptureDetailsActivity.this.setTitle(title);
						}
					}
					else {
						stopPlaying();
					}
				}
				break;
				
			case MSG_SEEK_FRAME:
				pos	= msg.arg1;
				// Maps the seek percent to a frame. With 50 frames at 30 percent, fpos is 15.0 and
				// frame 15 is selected. Values at or past the last index select the last frame.
				float fpos = (float)mFrameCount * pos / 100;
				if (fpos < mFrameCount - 1) {
					mFrameIndex	= (int)fpos;
					mGallery.setSelection(mFrameIndex);
				}
				else {
					mGallery.setSelection(mFrameCount - 1);
				}
				break;
				
			case MSG_UPDATE_UI:
				// Here arg1 is taken as a frame position for the Resume button.
				setResumeButtonVisibility(msg.arg1);
				break;
				
			// Deferred preview update. It shows the file and sets the bar to pos/max, so position
			// 5 of 20 gives 25%. It then records mSelectedPos and refreshes the multi-select
			// buttons.
			case MSG_SELECTION_CHANGED:
				file			= (File)msg.obj;
				pos				= msg.arg1;
				max				= msg.arg2;
				uri				= Uri.parse(file.toString());
				if (uri != null) {
					mImageSwitcher.setImageURI(uri);
				}
				pct			= (int)(((float)pos / max) * 100);
				mPositionSeekBar.setProgress(pct);
				mSelectedPos	= pos;
				setResumeButtonVisibility(pos);
				setMultiSelectButtonStates();
				break;
				
			default:
				handled	= false;
				break;
			}
			return handled;
		}
	});
	
	private final SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user act. Playback stops first, and the seek is debounced by 100
			// ms so only the last progress value is applied.
			if (fromUser) {
				if (mPlaying) {
					stopPlaying();
				}
				mPlayHandler.removeMessages(MSG_SEEK_FRAME);
				Message msg		= mPlayHandler.obtainMessage(MSG_SEEK_FRAME, progress, 0);
				mPlayHandler.sendMessageDelayed(msg, 100L);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	
	private void onDeleteImageConfirm() {
		File target	= mSelectedImage;
		if (target != null) {
			// Gallery position is read before deleting. After the reload it is restored only if it
			// is still before the last item.
			int idx		= mGallery.getSelectedItemPosition();
			mCapture.removePicture(target);
			// resetPictures rereads the frame list, so the adapter and mFrameCount drop the
			// deleted file.
			loadFrom(mCapture.resetPictures());
			if (idx < mAdapter.getCount() - 1) {
				mGallery.setSelection(idx);
			}
		}
	}
	
	private void onDeleteCaptureConfirm() {
		Capture.delete(mCapture);
		// "extra.refresh" tells the caller to reload its list, since this capture no longer
		// exists.
		setResult(RESULT_OK, new Intent().putExtra("extra.refresh", true));
		finish();
	}
	
	private void renameCaptureTo(String newName) {
		File oldDir		= mCapture.getDir();
		// The new directory goes in the same parent folder, so only the last path part changes.
		File newDir		= new File(oldDir.getParentFile(), newName);
		try {
			if (!mCapture.getDir().renameTo(newDir)) {
				throw new Exception(String.format("Cannot rename %s to %s", oldDir.getName(), newName));
			}
			// The capture is found again by its new path, since its id is the directory path. A
			// failed rename reaches the toast with the message built above.
			mCapture	= Capture.findById(newDir.getAbsolutePath());
			loadFrom(mCapture);
		}
		catch (Throwable ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void onShareCaptureConfirm() {
		final ProgressDialog progress = new ProgressDialog(this);
		// Builds an archive of the capture in the background. Progress shows each file as it is
		// added, and a null result shares nothing.
		final CaptureArchiveTask task = new CaptureArchiveTask() {
			
			@Override
			protected void onError(final Throwable t) {
				mPlay.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(CaptureDetailsActivity.this, t.getMessage(), Toast.LENGTH_SHORT).show();						
					}
				});
			}

			@Override
			protected void onPostExecute(File result) {
				progress.dismiss();
				if (result != null) {
					showSharingUI(result);
				}
			}
			
			@Override
			protected void onPreExecute() {
				progress.show();
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				progress.setMessage(getString(R.string.capture_archive_adding_file, values[0]));
			}
		};
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel();
			}
		});
		task.execute(new Capture[]{mCapture});
	}
	
	private void showSharingUI(File file) {
		try {
			Uri dataUri	= Uri.parse(file.toURI().toString());
			// Sends the archive with the "application/smc" type, and a subject and body taken from
			// string resources.
			Intent intent = new Intent(Intent.ACTION_SEND)
				.setType("application/smc")
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_capture_email_subject, mCapture.getName()))
				.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_capture_email_body, getString(R.string.app_name), getString(R.string.app_name)))
				.putExtra(Intent.EXTRA_STREAM, dataUri);
			startActivity(Intent.createChooser(intent, getString(R.string.share_capture_chooser_caption)));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setResumeButtonVisibility(int visibility) {
		// The parameter is treated as a frame position. Resume shows only strictly between the
		// first and last frame: with 10 frames, positions 1 to 8.
		if (visibility > 0 && visibility < mFrameCount - 1) {
			mResume.setVisibility(View.VISIBLE);
		}
		else {
			mResume.setVisibility(View.GONE);
		}
	}
	
	private void onReverseCaptureConfirm() {
		// Reverses the frame order on disk off the UI thread. Any exception turns into a null
		// result and an error toast, and success reloads the gallery.
		new AsyncTask<Capture, Void, Capture>() {

			@Override
			protected Capture doInBackground(Capture... args) {
				Capture capture = args[0];
				try {
					capture.reverseFrames();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					capture	= null;
				}
				return capture;
			}
			
			@Override
			protected void onPostExecute(Capture result) {
				if (result != null) {
					loadFrom(result);
					setProgressBarIndeterminateVisibility(false);
				}
				else {
					setProgressBarIndeterminateVisibility(false);
					Toast.makeText(CaptureDetailsActivity.this, R.string.toast_error_reversing_frames, Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			protected void onPreExecute() {
				setProgressBarIndeterminateVisibility(true);
				Toast.makeText(CaptureDetailsActivity.this, R.string.toast_reversing_capture, Toast.LENGTH_SHORT).show();
			}
		}.execute(new Capture[]{mCapture});
	}
	
	private void startEncodeProcess() {
		// The settings screen gets the capture path, and its result returns under
		// REQ_ENCODE_SETTINGS.
		Intent intent	= new Intent(this, CaptureEncodeSettings.class)
			.putExtra("extra.id", mCapture.getDir().getAbsolutePath());
		startActivityForResult(intent, REQ_ENCODE_SETTINGS);
	}
	
	private void onEncodeStart(Intent data) {
		// With no encoder service found, the user is offered the store page instead.
		Intent intent	= AffmpegClient.findEncoderService(this);
		if (intent != null) {
			final AffmpegClient client	= new AffmpegClient(this);
			final File imageDir			= mCapture.getDir();
			SharedPreferences prefs		= PreferenceManager.getDefaultSharedPreferences(this);
			// The preference defaults to true, which picks the camera folder over the movie
			// folder.
			boolean standardDir			= prefs.getBoolean("standard.dl.dir", true);
			File movieDir				= standardDir ? LookSeeConstants.DCIM_CAMERA_DIR : LookSeeConstants.MOVIE_DIR;
			int formatIdx				= data.getIntExtra("capture.param.format", 0);
			MovieFormat[] formats		= LSDApp.get().getAvailableFormats();
			String extension			= MovieFormat.DEFAULT.getExtension();
			// An index past the end of the list, or no formats at all, leaves the default
			// extension. For example, index 3 with two formats falls back.
			if (formats != null && formats.length > formatIdx) {
				MovieFormat format		= formats[formatIdx];
				extension				= format.getExtension();
			}
			// The output is named after the capture plus the extension, inside the chosen folder.
			final File outFile			= new File(movieDir, String.format("%s.%s", mCapture.getName(), extension));
			Uri audioUri				= data.getParcelableExtra("audio");
			// Picked audio arrives as a content URI and is turned into a file path for the
			// encoder.
			final File audio			= audioUri != null ? new File(FileSys.getRealPathFromURI(this, audioUri)) : null;
			// When the settings give no values, the defaults are 640 by 480 at 25 frames per
			// second.
			final int width				= data.getIntExtra("capture.param.width", 640);
			final int height			= data.getIntExtra("capture.param.height", 480);
			final int frameRate			= data.getIntExtra("capture.param.framerate", 25);
			final ProgressDialog dlg	= new ProgressDialog(this);
			dlg.setMessage(getString(R.string.progress_preparing_capture));
			try {
				// Fix the image sequence numbers before handing the frames to the encoder.
				new AsyncTask<Capture, String, Capture>() {
					@Override
					protected Capture doInBackground(Capture... params) {
						Capture cap	= params[0];
						try {
							Capture.fixImageSequences(cap);
							// Rereads the picture list so the frame count passed to the encoder
							// matches the files after renumbering.
							mCapture.resetPictures();
						}
						catch (Exception ex) {
							ex.printStackTrace();
							cap	= null;
						}
						return cap;
					}
					
					@Override
					protected void onPostExecute(Capture result) {
						dlg.dismiss();
						// After the encoder is handed the job, the screen closes.
						client.encodeImagesToVideo(imageDir, outFile, audio, width, height, frameRate, mCapture.getPictures().size());
						Toast.makeText(CaptureDetailsActivity.this, R.string.toast_encode_started, Toast.LENGTH_SHORT).show();
						LSDApp.get().trackEvent("app", "encode-movie");
						finish();
					}
					
					@Override
					protected void onPreExecute() {
						dlg.show();
					}
				}.execute(new Capture[]{mCapture});
			}
			catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(this, R.string.toast_error_fix_file_indexes, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			showDialog(DLG_NO_ENCODER_SERVICE);
		}
	}
	
	private void showMultiSelectPanel(boolean show) {
		// Fades the panel in or out, then refreshes which range buttons are enabled.
		Animation animation	= show ? mFadeIn : mFadeOut;
		Animate.showView(mMultiSelectLayout, animation, show);
		setMultiSelectButtonStates();
	}
	
	enum Direction {
		Forward,
		Reverse
	}
	
	/**
	 * Adapter callbacks keep the panel visible while any frame is checked, and update the
	 * checked-count text.
	 */
	private final ImageGalleryAdapter.CheckStateListener mCheckStateListener	= new ImageGalleryAdapter.CheckStateListener() {
		
		@Override
		public void onItemCheckChange(int position, boolean checked) {
			boolean show	= mAdapter.anyItemsChecked();
			showMultiSelectPanel(show);
			if (show) {
				TextView tv	= (TextView)findViewById(R.id.txt_num_selected);
				if (tv != null) {
					tv.setText(getString(R.string.num_selected_fmt, mAdapter.getCheckedItems().size()));
				}
			}
		}

		@Override
		public void onChecksCleared() {
			showMultiSelectPanel(false);
		}
	};
	
	/**
	 * The panel buttons repeat the context menu's range actions, but act from mSelectedPos, the
	 * frame the gallery last settled on.
	 */
	public void onDeselectAllClick(View v) {
		mAdapter.resetChecks();
	}
	
	public void onDeleteSelectedClick(View v) {
		showDialog(DLG_DELETE_MULTI_FRAMES);
	}
	
	public void onMultiSelectToStartClick(View v) {
		mAdapter.selectRange(0, mSelectedPos, true);
		mAdapter.checkItem(mSelectedPos, true);
		setMultiSelectButtonStates();
	}
	
	public void onMultiSelectToPrevClick(View v) {
		// Same joining walk as the context menu: backward from the selected frame until the frame
		// before it is already checked.
		for (int i=mSelectedPos; i > 0; i--) {
			mAdapter.checkItem(i, true);
			if (mAdapter.isChecked(i - 1)) {
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
		setMultiSelectButtonStates();
	}
	
	public void onMultiSelectToNextClick(View v) {
		int size		= mAdapter.getCount();
		// Forward walk from the selected frame, stopping once it meets an already checked frame.
		for (int i=mSelectedPos; i < size; i++) {
			mAdapter.checkItem(i, true);
			if (mAdapter.isChecked(i + 1)) {
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
		setMultiSelectButtonStates();
	}
	
	public void onMultiSelectToEndClick(View v) {
		mAdapter.selectRange(mSelectedPos, mAdapter.getCount(), true);
		setMultiSelectButtonStates();
	}
	
	private void onMultiDeleteFramesConfirm() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Removes every checked file in the background. The reload afterwards clears
				// checks and rebuilds the list.
				for (File file : mAdapter.getCheckedItems()) {
					mCapture.removePicture(file);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				setProgressBarIndeterminateVisibility(false);
				loadFrom(mCapture.resetPictures());
			}
			
			@Override
			protected void onPreExecute() {
				setProgressBarIndeterminateVisibility(true);
			}
			
		}.execute();
	}
	
	private void regenThumbnails() {
		DisplayMetrics dm	= new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Thumbnails are made at half the screen height in pixels.
		final int thumbHeight	= dm.heightPixels / 2;
		
		new AsyncTask<Void, String, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				mCapture.clearThumbnails();
				List<File> imgs	= mCapture.resetPictures().getPictures();
				int count		= imgs.size();
				for (int i=0; i < count; i++) {
					File pic	= imgs.get(i);
					publishProgress(getString(R.string.regen_thumbs_progress, i + 1, count));
					try {
						// A failure on one frame is logged, and the loop moves on to the next
						// frame.
						Capture.writeThumbnail(pic, thumbHeight);
					}
					catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
					// The dialog's cancel listener nulls mProgressDlg, so this check stops the
					// loop after the current frame.
					if (mProgressDlg == null) {
						break;
					}
				}
				return null;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				if (mProgressDlg != null) {
					mProgressDlg.setMessage(values[0]);
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Removes the dialog only if the user has not already cancelled it.
				if (mProgressDlg != null) {
					removeDialog(DLG_REGEN_THUMBNAILS);
					mProgressDlg	= null;
				}
			}
			
			@Override
			protected void onPreExecute() {
				showDialog(DLG_REGEN_THUMBNAILS);
			}
		}.execute();
	}
	
	private void setMultiSelectButtonStates() {
		int position	= mSelectedPos;
		int[] ids		= new int[]{
			R.id.btn_select_to_end,
			R.id.btn_select_to_next,
			R.id.btn_select_to_prev,
			R.id.btn_select_to_start
		};
		// Disables all four buttons, then enables each one whose range makes sense from the
		// selected position.
		for (int id : ids) {
			findViewById(id).setEnabled(false);
		}
		if (position > 0) {
			findViewById(R.id.btn_select_to_start).setEnabled(true);
		}
		if (position < mAdapter.getCount() - 1) {
			findViewById(R.id.btn_select_to_end).setEnabled(true);
		}
		if (mAdapter.anyItemsCheckedBefore(position - 1)) {
			findViewById(R.id.btn_select_to_prev).setEnabled(true);
		}
		if (mAdapter.anyItemsCheckedAfter(position + 1)) {
			findViewById(R.id.btn_select_to_next).setEnabled(true);
		}
	}
	
	void showAnimatedGifPrompt() {
		// The GIF settings come back through onActivityResult under REQ_ANIMATED_GIF.
		Intent intent	= new Intent(this, AnimatedGifDetailsActivity.class);
		startActivityForResult(intent, REQ_ANIMATED_GIF);
	}
}
