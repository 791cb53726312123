/*
 * Pairs a PaintView with a bitmap and its backing file, and loads the bitmap from that file only
 * when it is first needed.
 */
package com.ralvetia.android.apps.looksee.draw.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class DrawingState
{
	public PaintView paintView;
	public Bitmap    bitmap;
	public File      file;
	
	public DrawingState(PaintView pv, Bitmap b)
	{
		paintView = pv;
		bitmap    = b;
	}
	
	public void ensureBitmap() throws Exception
	{
		if(bitmap == null)
		{
			bitmap = load(file);
		}
	}
	
	public static Bitmap load(File f) throws Exception
	{
		InputStream in = new FileInputStream(f);
		
		try
		{	
			// decodeStream returns null for data it cannot decode, so bitmap can still be null
			// after ensureBitmap. The stream is closed in either case.
			Bitmap b = BitmapFactory.decodeStream(in);
			return(b);
		}
		finally
		{
			in.close();
		}
	}	
}
