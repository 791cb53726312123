/*
 * Adapts a list of items to list rows. A new row is inflated from one layout, its views are looked
 * up into a holder stored as the row's tag, and the holder is filled from the item at each
 * position. Subclasses supply createViewHolder and populate, and set swaps the whole list and
 * triggers a redraw.
 */
package com.ralvetia.android.apps.looksee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: rows are inflated from one layout, their views are looked up once
 * into a ViewHolder kept in the row's tag, and each item is then shown through populate.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter
{
	protected static class ViewHolder
	{
	}

	protected final Context mContext;
	protected final LayoutInflater mInflater;
	protected final int mLayoutResId;
	/**
	 * Starts empty, so getCount is 0 before set. set stores the caller's list itself rather than a
	 * copy, so later changes to it show after the next notifyDataSetChanged.
	 */
	protected List<T> mItems = new ArrayList<T>();

	public AbstractListAdapter(Context context, int layoutResId)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mLayoutResId = layoutResId;
	}

	protected abstract ViewHolder createViewHolder(View v);

	protected abstract void populate(ViewHolder h, T item);

	/**
	 * Replaces the items and refreshes attached views; returns this so it can be handed on.
	 */
	public AbstractListAdapter<T> set(List<T> items)
	{
		mItems = items;
		notifyDataSetChanged();
		return this;
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public T getItem(int position)
	{
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder h;

		// A recycled row already carries the holder made when it was first inflated, so each row's
		// views are looked up only once.
		if (convertView == null)
		{
			convertView = mInflater.inflate(mLayoutResId, null);
			h = createViewHolder(convertView);
			convertView.setTag(h);
		}
		else
		{
			h = (ViewHolder) convertView.getTag();
		}

		populate(h, getItem(position));

		return convertView;
	}
}
