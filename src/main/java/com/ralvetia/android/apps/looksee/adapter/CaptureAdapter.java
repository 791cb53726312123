/*
 * Shows saved captures as list rows with a name, the capture directory's last-modified time, a
 * frame count, a thumbnail and a checkbox. Check state is kept in a map keyed by list position,
 * not in the row views, so a recycled row can be redrawn with the right state. getView stores the
 * row's position in the checkbox tag so that the one shared listener can tell which position
 * changed. The listener then records the change and forwards it to an optional CheckStateListener,
 * and resetChecks clears every check and redraws the list.
 */
package com.ralvetia.android.apps.looksee.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetia.android.apps.looksee.common.R;
import com.ralvetia.android.apps.looksee.model.Capture;
import com.ralvetia.android.lib.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CaptureAdapter extends AbstractListAdapter<Capture>
{
	private static final String TAG = CaptureAdapter.class.getSimpleName();

	private int mThumbWidth;
	private int mThumbHeight;

	private CheckStateListener mCheckStateListener;

	protected static class Holder extends ViewHolder
	{
		TextView name;
		TextView date;
		TextView frames;
		ImageView thumb;
		CheckBox check;
	}

	protected List<Capture> mItems = new ArrayList<Capture>();

	public CaptureAdapter(final Context context, CheckStateListener checkStateListener)
	{
		super(context, R.layout.capture_list_item);

		// Width and height both come from the same dimension resource, so the thumbnail is always
		// requested as a square.
		this.mThumbWidth = (int) context.getResources().getDimension(R.dimen.capture_thumbnail_size);
		this.mThumbHeight = (int) context.getResources().getDimension(R.dimen.capture_thumbnail_size);
		this.mCheckStateListener = checkStateListener;
	}

	@Override
	protected ViewHolder createViewHolder(View v)
	{
		Holder h = new Holder();

		h.name = (TextView) v.findViewById(R.id.name);
		h.date = (TextView) v.findViewById(R.id.date);
		h.frames = (TextView) v.findViewById(R.id.frames);
		h.thumb = (ImageView) v.findViewById(R.id.thumb);

		h.check = (CheckBox) v.findViewById(R.id.check);
		h.check.setOnCheckedChangeListener(mCheckListener);

		return h;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		Holder holder;

		if (view == null)
		{
			// Rows are inflated with no parent, and createViewHolder binds the shared check
			// listener once for each new row.
			view = mInflater.inflate(mLayoutResId, null);

			holder = (Holder) createViewHolder(view);
			view.setTag(holder);
		}
		else
		{
			holder = (Holder) view.getTag();
		}

		CheckBox check = holder.check;

		populate(holder, getItem(position));

		// The tag is set before setChecked so that, if a reused box changes state, the listener
		// records the value against this row's position and not the old one.
		check.setTag(new Integer(position));
		check.setChecked(this.isChecked(position));

		return view;
	}

	/*
	 * CheckBox management
	 */
	private final HashMap <Integer, Boolean> mCheckStates = new HashMap <Integer, Boolean> ();

	public boolean isChecked(int position)
	{
		// A position with no entry reads as unchecked, so a false entry and a missing entry mean
		// the same thing.
		Boolean checked = mCheckStates.get(position);
		return checked != null && checked;
	}

	public void checkItem(final int pos, boolean check)
	{
		mCheckStates.put(pos, check);
	}

	public boolean anyItemsChecked()
	{
		// The map can hold explicit false entries, so an empty map is not the test; each value is
		// checked until a true one is found.
		boolean found = false;

		for (Integer pos : mCheckStates.keySet())
		{
			final boolean checked = mCheckStates.get(pos);
			if (checked)
			{
				found = true;
				break;
			}
		}

		return found;
	}

	public List <Capture> getCheckedItems()
	{
		List <Capture> list = new ArrayList <Capture> ();

		// Positions come out in HashMap order, not list order, and each position is resolved
		// against the current items.
		for (Integer pos : mCheckStates.keySet())
		{
			final boolean checked = mCheckStates.get(pos);
			if (checked)
			{
				list.add(this.getItem(pos));
			}
		}

		return list;
	}

	public void resetChecks()
	{
		mCheckStates.clear();
		// The listener is told first, then the visible boxes are redrawn unchecked.
		if (mCheckStateListener != null)
		{
			mCheckStateListener.onChecksCleared();
		}

		this.notifyDataSetChanged();
	}

	private final CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// A box only gets a tag from getView, so a change that fires before then is logged but
			// not stored.
			Integer pos = (Integer) buttonView.getTag();

			if (pos != null)
			{
				mCheckStates.put(pos, buttonView.isChecked());
				if (mCheckStateListener != null)
				{
					mCheckStateListener.onItemCheckChange(pos, mCheckStates.get(pos));
				}
			}
			Log.v(TAG, String.format("%d.checked=%s", pos, mCheckStates.get(pos)));
		}
	};

	public interface CheckStateListener
	{
		public void onChecksCleared();

		public void onItemCheckChange(int pos, boolean checked);
	};

	@Override
	protected void populate(ViewHolder holder, Capture item)
	{
		Holder h = (Holder) holder;

		h.name.setText(item.getName());

		h.date.setText(Strings.formatDateTimeMedium(new Date(item.getDir().lastModified())));
		h.frames.setText(mContext.getString(R.string.frame_count_fmt, item.getFrameCount()));

		// If no thumbnail is returned, the image is cleared so that a recycled row does not keep
		// the previous capture's picture.
		File thumbnail = item.getCaptureThumbnail(mThumbWidth, mThumbHeight);
		if (thumbnail != null)
		{
			h.thumb.setImageURI(Uri.fromFile(thumbnail));
		}
		else
		{
			h.thumb.setImageDrawable(null);
		}
	}
}
