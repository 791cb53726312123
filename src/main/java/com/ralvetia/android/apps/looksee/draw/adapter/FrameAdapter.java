/*
 * Shows frame image files as list rows, each holding the image loaded from the file's URI and the
 * row's position number counted from 1. Rows come from the frame_item layout and are reused.
 * getView attaches a Holder to a new row's tag and reads it back from a reused row, so every row
 * has its Holder before it is filled.
 */
package com.ralvetia.android.apps.looksee.draw.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetia.android.apps.looksee.adapter.AbstractListAdapter;
import com.ralvetia.android.apps.looksee.draw.R;

import java.io.File;

public class FrameAdapter extends AbstractListAdapter<File>
{
	private static class Holder extends ViewHolder
	{
		ImageView image;
		TextView  text;
	}
	
	public FrameAdapter(Context c)
	{
		super(c, R.layout.frame_item);
	}
	
	/**
	 * Appends the file to the end of the list and refreshes it, then returns this so that calls
	 * can be chained.
	 */
	public FrameAdapter add(File drawingState)
	{
		mItems.add(drawingState);
		notifyDataSetChanged();
		return this;
	}
	
	@Override
	protected ViewHolder createViewHolder(View v)
	{
		Holder h = new Holder();
		h.image = (ImageView)v.findViewById(R.id.image);
		h.text  = (TextView)v.findViewById(R.id.index);
		return(h);		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder h;
		
		// A null convertView means no recycled row is available, so a row is inflated and its
		// Holder stored in the tag. Otherwise the Holder stored earlier is read back.
		if(convertView == null)
		{
			convertView = mInflater.inflate(mLayoutResId, null);
			h = createViewHolder(convertView);
			convertView.setTag(h);
		}
		else
		{
			h = (ViewHolder)convertView.getTag();
		}
		
		populate(h, getItem(position));
		
		doPopulate(h, position, getItem(position));
		
		return convertView;
	}

	protected void doPopulate(ViewHolder h, int position, File item)
	{
		populate(h, item);
		
		// The cast holds because createViewHolder in this class builds every Holder that getView
		// attaches to a row.
		Holder holder = (Holder)h;
		
		// frame numbers are shown starting at 1
		holder.text.setText(String.format("%d", position+1));
	}
	
	@Override
	protected void populate(ViewHolder h, File item)
	{
		Holder holder = (Holder)h;
		
		holder.image.setImageURI(Uri.fromFile(item));
	}
}
