/*
 * Lists saved captures and lets the user open one, check several, rename or delete them, or pick
 * one to keep capturing into. With no checks, a tap opens CaptureDetailsActivity for a result.
 * Once any row is checked, taps toggle checks instead, and the check listener shows the action
 * bar's custom view and keeps mSelected on the sole checked capture. The context menu, the options
 * menu and the details result all act on mSelected, which the dialogs read only when their OK
 * button is pressed. Continuing a capture hands its directory back to the caller through
 * finishWithContinueCapture and closes this screen.
 */
package com.ralvetia.android.apps.looksee.draw;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralvetia.android.apps.looksee.adapter.CaptureAdapter;
import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.apps.looksee.task.DeleteCaptureTask;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class CaptureListActivity extends SherlockFragmentActivity implements AdapterView
		.OnItemClickListener {
	private static final String TAG = CaptureListActivity.class.getSimpleName();

	private static final int DIALOG_REALLY_DELETE_CARTOON = 101;
	private static final int DIALOG_ENTER_CARTOON_NAME    = 102;

	private ListView    mListView;
	private CaptureAdapter mAdapter;
	/**
	 * The capture that rename, delete and continue act on. A tap, a long press, the check listener
	 * or the details result sets it, and a single delete clears it.
	 */
	private Capture mSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_list);

		PreferenceManager.getDefaultSharedPreferences(this);

		mListView = (ListView) findViewById(android.R.id.list);

		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter = new CaptureAdapter(this, mCheckStateListener));
		// When the adapter holds no captures, the list shows the android.R.id.empty view instead.
		mListView.setEmptyView(findViewById(android.R.id.empty));

		initContextMenu(mListView);

		ActionBar bar = getSupportActionBar();

		if (bar != null) {
			// The custom bar view is installed here but stays hidden until the check listener
			// shows it for a checked row.
			bar.setCustomView(R.layout.capture_list_actionbar);
			bar.setDisplayShowCustomEnabled(false);
		}

		loadAdapter();

		LSDApp.get().trackPageView(CaptureListActivity.this.getClass().getSimpleName());
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = new MenuInflater(this);

		inflater.inflate(R.menu.options_menu_capture_list, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
		// Record-more and rename need exactly one capture, so both are disabled for zero or
		// several checks. The check listener invalidates the menu so this runs again on each
		// change.
		boolean enable = (mAdapter.getCheckedItems().size() == 1);

		menu.findItem(R.id.menu_record_more).setEnabled(enable);
		menu.findItem(R.id.menu_rename_capture).setEnabled(enable);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// With rows checked, Back only clears the checks and the screen stays open. A second Back
		// then leaves.
		if (mAdapter.getCheckedItems().size() > 0) {
			mAdapter.resetChecks();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int id = menuItem.getItemId();

		switch (id) {
			case R.id.menu_record_more:
				finishWithContinueCapture();
				handled = true;
				break;
			case R.id.menu_rename_capture:
				// A null mSelected skips the dialog, but the item still counts as handled, so it
				// never reaches the superclass.
				if (mSelected != null) {
					showDialog(DIALOG_ENTER_CARTOON_NAME);
				}

				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	public void onItemClick(final AdapterView<?> av, final View view, final int pos, final long id) {
		// With no checks, a tap opens that capture's details. Once anything is checked, taps only
		// flip that row's check and redraw the list.
		if (mAdapter.getCheckedItems().isEmpty()) {
			Capture capture = mAdapter.getItem(pos);

			select(capture);
		} else {
			mAdapter.checkItem(pos, !mAdapter.isChecked(pos));
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
		boolean saveData = false;

		// Replies other than RESULT_OK, and request codes other than REQ_DETAILS, change nothing
		// here.
		if (resultCode == RESULT_OK) {
			switch (reqCode) {
				// Continue-capture wins over refresh, and that path finishes this activity, so no
				// reload is needed.
				case AppConstants.REQ_DETAILS:
					saveData = data.getBooleanExtra("extra.continue.capture", false);

					if (saveData) {
						// The details screen hands back the capture's directory, which a rename
						// there has changed.
						mSelected = Capture.findById(data.getStringExtra("extra.id"));
						finishWithContinueCapture();
					} else {
						// saveData is reused for the refresh flag. A refresh reloads the list,
						// which also clears every check.
						saveData = data.getBooleanExtra("extra.refresh", false);

						if (saveData) {
							loadAdapter();
						}
					}
					break;
			}
		}

		super.onActivityResult(reqCode, resultCode, data);
	}

	///////////////////////////////////////////////////////////////////////////
	///
	/// Private methods
	///

	private void loadAdapter() {
		// Checks are cleared before the list is replaced with every capture from Capture.all(), so
		// no check carries over onto the reloaded rows.
		mAdapter.resetChecks();
		mAdapter.set(Capture.all());
	}

	private void initContextMenu(final ListView listView) {
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
				Capture capture;
				AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
				int idx = 0;

				// acmi.position is the long-pressed row, and the menu header shows that capture's
				// name.
				capture = mAdapter.getItem(acmi.position);

				contextMenu.setHeaderTitle(capture.getName());

				// Each item's id is its string resource id, which onContextItemSelected switches
				// on. idx orders the items select, continue, rename, delete.
				contextMenu.add(0, R.string.select, idx++, R.string.select);
				contextMenu.add(0, R.string.continue_capture, idx++, R.string.continue_capture);
				contextMenu.add(0, R.string.menu_rename_capture, idx++, R.string.menu_rename_capture);
				contextMenu.add(0, R.string.delete, idx++, R.string.delete);
			}
		});
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
		boolean handled = true;

		// The long-pressed row becomes mSelected before any branch, so the dialogs and
		// finishWithContinueCapture act on that row rather than on an earlier choice.
		mSelected = mAdapter.getItem(acmi.position);

		switch (menuItem.getItemId()) {
			case R.string.select:
				select(mSelected);
				break;
			case R.string.delete:
				showDialog(DIALOG_REALLY_DELETE_CARTOON);
				break;
			case R.string.menu_rename_capture:
				showDialog(DIALOG_ENTER_CARTOON_NAME);
				break;
			case R.string.continue_capture:
				finishWithContinueCapture();
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// showDialog calls this only the first time an id is shown and then reuses the dialog. For
		// that reason the OK listeners read mSelected when clicked instead of capturing it here.
		Dialog dialog;

		switch (id) {
			case DIALOG_REALLY_DELETE_CARTOON:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.delete)
						.setMessage(R.string.delete_cartoon_confirm)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								onDeleteConfirm();
							}
						})
						.create();
				break;
			case DIALOG_ENTER_CARTOON_NAME:
				View dlgView = LayoutInflater.from(this).inflate(R.layout.name_prompt_view, null);
				final EditText editText = ((EditText)dlgView.findViewById(R.id.name_input));

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.rename_cartoon_title)
						.setMessage(R.string.rename_cartoon_message)
						.setView(dlgView)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dlg, final int which) {
								// The name is trimmed before use, so "  Cat " renames to "Cat". A
								// name that is blank after trimming only shows a toast.
								String newName = editText.getText().toString();

								if (newName.trim().length() > 0) {
									renameCapture(mSelected, newName.trim());
								} else {
									Toast.makeText(CaptureListActivity.this, R.string.capture_name_required, Toast.LENGTH_SHORT).show();
								}
							}
						}).create();
				break;
			// Id 118 is the one onDeleteSelectedClick passes; this dialog confirms deleting all
			// checked captures.
			case 118:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.delete)
						.setMessage(R.string.dlg_delete_multi_cartoon_confirm_msg)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								onDeleteMultiConfirm();
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	///////////////////////////////////////////////////////////////////////////////
	///
	/// View listener methods
	///

	public void onDeselectAllClick(View view) {
		mAdapter.resetChecks();
	}

	public void onDeleteSelectedClick(View view) {
		showDialog(118);
	}


	///////////////////////////////////////////////////////////////////////////////
	///
	/// Dialog confirmation methods
	///

	private void onDeleteConfirm() {
		// Deletion runs as a DeleteCaptureTask. Only when the task posts its result is the name
		// toasted, mSelected cleared and the list reloaded.
		if (mSelected != null) {
			new DeleteCaptureTask() {
				@Override
				protected void onPostExecute(final Capture result) {
					Toast.makeText(CaptureListActivity.this, getString(R.string.capture_deleted_fmt, result.getName()), Toast.LENGTH_SHORT).show();
					mSelected = null;
					loadAdapter();
				}
			}.execute(mSelected);
		}
	}

	private void onDeleteMultiConfirm() {
		// size is taken before any task starts, and each task's result is added to deleted. The
		// toast and reload happen once, when the count reaches size. For example, with three
		// checked captures only the third completion reloads.
		final int size = mAdapter.getCheckedItems().size();
		final ArrayList<Capture> deleted = new ArrayList<Capture>();

		for (final Capture item : mAdapter.getCheckedItems()) {
			new DeleteCaptureTask() {
				@Override
				protected void onPostExecute(Capture result) {
					deleted.add(result);

					if (deleted.size() == size) {
						Toast.makeText(
								CaptureListActivity.this,
								getString(R.string.toast_captures_deleted_fmt, size),
								Toast.LENGTH_SHORT
						).show();

						loadAdapter();
					}
				}
			}.execute(item);
		}

		// A checked capture is already deleted above.
		if (mSelected != null && !mAdapter.getCheckedItems().contains(mSelected)) {
			new DeleteCaptureTask() {
				@Override
				protected void onPostExecute(final Capture result) {
					Toast.makeText(CaptureListActivity.this, getString(R.string.capture_deleted_fmt, result.getName()), Toast.LENGTH_SHORT).show();
					mSelected = null;
					loadAdapter();
				}
			}.execute(mSelected);
		}
	}

	private void select(Capture capture) {
		mSelected = capture;

		Intent i = new Intent(this, CaptureDetailsActivity.class);

		// The details screen gets the capture's directory path under "extra.id", the same key that
		// onActivityResult reads back.
		i.putExtra("extra.id", capture.getDir().toString());

		startActivityForResult(i, AppConstants.REQ_DETAILS);
	}

	private void renameCapture(final Capture capture, final String newName) {
		File dir = capture.getDir();
		// The new directory sits beside the old one under the same parent, so only the last path
		// element changes.
		File newDir = new File(dir.getParentFile(), newName);

		try {
			if (!capture.getDir().renameTo(newDir)) {
				// A failed renameTo becomes an exception so the catch below reports it. The toast
				// shows that message, or the message of any other Throwable, and the list is not
				// reloaded.
				throw new Exception(String.format("Cannot rename %s to %s", dir.getName(), newName));
			}

			loadAdapter();
		} catch (Throwable ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private void finishWithContinueCapture() {
		Intent ret = new Intent();
		// The caller's own extras are copied into the result first. The capture's path and the
		// continue flag are added only when mSelected has a directory. Either way the result is
		// RESULT_OK.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			ret.putExtras(extras);
		}

		if (mSelected != null) {
			File capDir = mSelected.getDir();

			if (capDir != null) {
				ret.putExtra("extra.id", capDir.toString());
				ret.putExtra("extra.continue.capture", true);
			}
		}

		setResult(RESULT_OK, ret);

		finish();
	}

	/**
	 * Keeps the action bar, the count label, the menu and mSelected in step with the adapter's
	 * checks.
	 */
	private CaptureAdapter.CheckStateListener mCheckStateListener = new CaptureAdapter
			.CheckStateListener() {
		@Override
		public void onItemCheckChange(final int pos, final boolean isChecked) {
			// The custom bar view is shown while any row is checked.
			getSupportActionBar().setDisplayShowCustomEnabled(mAdapter.anyItemsChecked());

			TextView selCount = (TextView)findViewById(R.id.txt_num_selected);

			if (selCount != null) {
				selCount.setText(getString(R.string.num_selected_fmt, mAdapter.getCheckedItems().size()));
			}

			doInvalidateOptionsMenu();

			// mSelected follows the checks: it is the one checked capture when exactly one is
			// checked, and null for none or several.
			mSelected = (mAdapter.getCheckedItems().size() == 1)
					? mAdapter.getCheckedItems().get(0)
					: null;
		}

		@Override
		public void onChecksCleared() {
			// Clearing checks hides the custom view and refreshes the menu, but leaves mSelected
			// as it was.
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			doInvalidateOptionsMenu();
		}
	};

	/**
	 * Once found, the method is cached across instances. A failed lookup leaves it null, so the
	 * lookup is tried again on the next call.
	 */
	private static Method sInvalidateOptionsMenu = null;

	// invalidateOptionsMenu is looked up by reflection, as it may not exist on older platforms
	private void doInvalidateOptionsMenu() {
		if (sInvalidateOptionsMenu == null) {
			try {
				Class invalCls = getClass();
				sInvalidateOptionsMenu = invalCls.getMethod("invalidateOptionsMenu");
			} catch (Throwable ex) {
				sInvalidateOptionsMenu = null;
			}
		}
		// Invocation errors are printed and otherwise ignored, so a failed menu refresh never
		// stops the check handling.
		if (sInvalidateOptionsMenu != null) { try { sInvalidateOptionsMenu.invoke(this); } catch (Exception ex) { ex.printStackTrace(); } }
	}
}
