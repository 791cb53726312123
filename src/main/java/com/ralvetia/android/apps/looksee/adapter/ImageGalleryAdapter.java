/*
 * Feeds a Gallery of image files, where each cell shows a bitmap decoded in the background, a
 * 1-based index, a progress bar until the bitmap is ready, and a checkbox. Two maps keyed by
 * position hold the shared state: mLoadStates holds decoded bitmaps and mCheckStates holds check
 * flags. The caller starts loading through startLoadImagesInRange, which recycles bitmaps outside
 * the given range and starts one AsyncTask for each missing position. Each finished decode is
 * stored and redraws the gallery. Checks follow the same pattern: the position rides in the
 * checkbox tag, and a shared listener writes the map and forwards the change to an optional
 * CheckStateListener.
 */
package com.ralvetia.android.apps.looksee.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvetia.android.apps.looksee.common.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The maps use boxed Integer keys in HashMaps rather than sparse arrays.
 */
@SuppressLint("UseSparseArrays")
public class ImageGalleryAdapter extends AbstractListAdapter<File>
{
	private static final String TAG = ImageGalleryAdapter.class.getSimpleName();

	/**
	 * These are filled when the first cell is inflated; startLoadImageAt scales a bitmap only when
	 * both are positive, and it uses the height alone to set the scale.
	 */
	private int mItemWidth = 0;
	private int mItemHeight = 0;

	private final Handler mHandler = new Handler();
	private final Runnable mUpdate = new Runnable()
	{

		@Override
		public void run()
		{
			notifyDataSetChanged();
		}
	};

	private final HashMap <Integer, Bitmap> mLoadStates = new HashMap <Integer, Bitmap> ();
	private final HashMap <Integer, Boolean> mCheckStates = new HashMap <Integer, Boolean> ();

	private CheckStateListener mCheckStateListener;

	protected static class Holder extends ViewHolder
	{
		ImageView image;
		CheckBox check;
		TextView index;
		ProgressBar progress;
	}

	public ImageGalleryAdapter(final Context context, CheckStateListener checkStateListener)
	{
		super(context, R.layout.gallery_file_item);
		this.mCheckStateListener = checkStateListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		Holder holder;

		if (view == null)
		{
			view = mInflater.inflate(mLayoutResId, null);

			// A view inflated with no parent has not been laid out yet, so its width is normally 0
			// and the defaults below are used.
			if (view.getWidth() > 0)
			{
				mItemWidth = view.getWidth();
				mItemHeight = view.getHeight();
			}
			else
			{
				// Not measured yet; use a default item size.
				mItemWidth = 180;
				mItemHeight = 140;
			}

			holder = (Holder) createViewHolder(view);
			view.setTag(holder);
		}
		else
		{
			holder = (Holder) view.getTag();
		}

		CheckBox check = holder.check;

		// A missing entry gives null, which keeps the progress bar visible until onPostExecute
		// stores the bitmap and redraws.
		Bitmap bmp = mLoadStates.get(position);
		int viz = View.VISIBLE;

		// A recycled bitmap cannot be drawn, so it is treated as not loaded and the progress bar
		// stays visible over an empty image; a reused cell drops its old bitmap.
		if (bmp != null && !bmp.isRecycled())
		{
			// Loaded
			((Holder) holder).image.setImageBitmap(bmp);
			viz = View.GONE;
		}
		else
		{
			((Holder) holder).image.setImageDrawable(null);
		}

		((Holder) holder).progress.setVisibility(viz);

		// The tag is set before setChecked so that any listener call from a reused box records
		// against this position.
		check.setTag(Integer.valueOf(position));
		check.setChecked(this.isChecked(position));
		((Holder) holder).index.setText(Integer.toString(position + 1));

		return view;
	}

	/**
	 * A new list drops the decoded bitmaps, which belong to the old list's positions.
	 */
	@Override
	public AbstractListAdapter<File> set(List<File> items)
	{
		mLoadStates.clear();
		// mCheckStates is kept, so checks stay on the same positions in the new list.
		return super.set(items);
	}

	public List<File> getCheckedItems()
	{
		List<File> list = new ArrayList<File>();

		// Files are returned in HashMap iteration order, not gallery order.
		for (Integer pos : this.mCheckStates.keySet())
		{
			boolean checked = this.mCheckStates.get(pos.intValue());
			if (checked)
			{
				list.add(this.getItem(pos.intValue()));
			}
		}

		return list;
	}

	public boolean isChecked(int position)
	{
		Boolean checked = mCheckStates.get(position);
		return checked != null && checked;
	}

	public void checkItem(final int pos, boolean check)
	{
		mCheckStates.put(pos, check);
	}

	/**
	 * The comparison is strict: with checks at 2 and 5, a call with 5 gives false and a call with
	 * 4 gives true.
	 */
	public boolean anyItemsCheckedAfter(int pos)
	{
		boolean found = false;

		for (Integer k : this.mCheckStates.keySet())
		{
			if (k > pos && this.mCheckStates.get(k))
			{
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * The comparison is strict here too: with checks at 2 and 5, a call with 2 gives false and a
	 * call with 3 gives true.
	 */
	public boolean anyItemsCheckedBefore(int pos)
	{
		boolean found = false;

		for (Integer k : this.mCheckStates.keySet())
		{
			if (k < pos && this.mCheckStates.get(k))
			{
				found = true;
				break;
			}
		}

		return found;
	}

	public boolean anyItemsChecked()
	{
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

	/**
	 * The range is half-open, so (3, 6, true) checks positions 3, 4 and 5. mCheckStateListener is
	 * not told; the gallery is only redrawn.
	 */
	public void selectRange(int start, int end, boolean checked)
	{
		for(int i = start; i < end; i += 1)
		{
			mCheckStates.put(i, checked);
		}

		notifyDataSetChanged();
	}

	public void resetChecks()
	{
		mCheckStates.clear();
		if(mCheckStateListener != null)
		{
			mCheckStateListener.onChecksCleared();
		}

		this.notifyDataSetChanged();
	}

	public interface CheckStateListener
	{
		public void onChecksCleared();

		public void onItemCheckChange(int pos, boolean checked);
	};

	/**
	 * The map entry is written only when a decode finishes, so each call made for the same
	 * position before then starts its own task.
	 */
	public void startLoadImageAt(int pos)
	{
		if(this.mLoadStates.get(pos) == null)
		{
			final int position = pos;
			new AsyncTask <File, Void, Bitmap>()
			{
				@Override
				protected Bitmap doInBackground(File... params)
				{
					Bitmap bitmap = null;

					File f = params[0];

					try
					{
						// A file that cannot be decoded gives null, and the getWidth call on it
						// throws; the catch turns that into a null result.
						bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
						if(mItemWidth > 0 && mItemHeight > 0)
						{
							// do resize
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							// The scale keeps the aspect ratio and fits the height: a 400 by 280
							// image with mItemHeight 140 gets scale 0.5 and becomes 200 by 140.
							float scale = (float)mItemHeight / h;
							int scaleWidth = (int)(w * scale);
							int scaleHeight = (int)(h * scale);

							Bitmap sc = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
							// The full-size decode is recycled once the scaled copy exists, so
							// only the smaller bitmap stays in memory.
							bitmap.recycle();
							bitmap = sc;
						}
					}
					catch (Exception ex)
					{
						Log.e(TAG, ex.getMessage(), ex);
						bitmap = null;
					}

					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap result)
				{
					// On a null result nothing is stored, so the cell keeps its progress bar and a
					// later call for that position tries again.
					if (result != null)
					{
						synchronized(mCheckStates)
						{
							mLoadStates.put(position, result);
						}

						notifyDataSetChanged();
					}
				}
			}.execute(getItem(pos));
		}
	}

	/**
	 * Example: with bitmaps cached at 0 to 9, first 4 and last 8, positions 0 to 3 and 9 are
	 * recycled and dropped, and loads start for any of 4 to 7 that are missing.
	 */
	public void startLoadImagesInRange(int pos, int first, int last)
	{
		// drop cached bitmaps outside the requested range
		ArrayList<Integer> toRemove = new ArrayList<Integer>();
		for(int key : mLoadStates.keySet())
		{
			if(key < first || key > last)
			{
				mLoadStates.get(key).recycle();
				toRemove.add(key);
			}
		}

		for(int key: toRemove)
		{
			mLoadStates.remove(key);
		}

		for(int i = first; i < last; i += 1)
		{
			if(mLoadStates.get(i) == null)
			{
				startLoadImageAt(i);
			}
		}
	}

	public void stopLoadingPreviousImages()
	{
	}

	@Override
	protected ViewHolder createViewHolder(View v)
	{
		Holder h = new Holder();

		h.image = (ImageView) v.findViewById(R.id.image);
		h.check = (CheckBox) v.findViewById(R.id.check);
		h.index = (TextView) v.findViewById(R.id.index);
		h.progress = (ProgressBar) v.findViewById(R.id.progress);
		// FIT_XY stretches the bitmap to the view's bounds without keeping its aspect ratio.
		h.image.setScaleType(ImageView.ScaleType.FIT_XY);
		h.check.setOnCheckedChangeListener(mCheckListener);

		// The cell is inflated with no parent, so its Gallery layout params are set here to a
		// fixed 200 by 170 pixels.
		v.setLayoutParams(new Gallery.LayoutParams(200, 170));

		return h;
	}

	private final CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// A box that getView has not yet tagged gives a null position, which is logged but not
			// stored.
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

	@Override
	protected void populate(ViewHolder holder, File item)
	{
		Holder h = (Holder) holder;
		// getView in this class does not call populate; it sets the image from mLoadStates
		// instead.
		h.image.setImageURI(Uri.fromFile(item));
	}
}
