/*
 * Keeps undo snapshots as byte arrays, each written to a temporary .jpg file in
 * AppConstants.UNDO_DIR. A stack tracks the files, so pop returns the most recent push. Each pop
 * reads its file back into memory and deletes it. clear deletes every regular file in the
 * directory, including files this stack did not push.
 */
package com.ralvetia.android.apps.looksee.draw.model;

import com.ralvetia.android.apps.looksee.draw.AppConstants;
import com.ralvetia.android.lib.util.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Stack;

public class FileUndoStack
{
	private final Stack<File> mFiles = new Stack<File>();
	private final int         mLimit;
	
	public FileUndoStack(int lim)
	{
		mLimit = lim;
	}
	
	public int getLimit()
	{
		return(mLimit);
	}
	
	public void push(byte[] b) throws Exception
	{
		File undoDir = AppConstants.UNDO_DIR;
		
		if(!undoDir.exists())
		{
			if(!undoDir.mkdirs())
			{
				throw new Exception(String.format("Cannot create dir %s", undoDir.toString()));
			}
		}
		
		// createTempFile gives each snapshot a unique name, so repeated pushes never overwrite one
		// another. deleteOnExit removes any file still left when the JVM exits.
		File f = File.createTempFile("undo", ".jpg", undoDir);
		
		f.deleteOnExit();
		
		Streams.copyAndClose(new ByteArrayInputStream(b), new FileOutputStream(f));
		
		mFiles.push(f);
	}
	
	public byte[] pop() throws Exception
	{
		byte[] b = null;
		
		// Stack.pop throws EmptyStackException when the stack is empty, so callers should check
		// size() before calling pop.
		File f = mFiles.pop();
		
		if(f != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			Streams.copyAndClose(new FileInputStream(f), baos);
			
			b = baos.toByteArray();
			f.delete();
		}
		
		return(b);
	}
	
	public void clear()
	{
		File[] fileList = AppConstants.UNDO_DIR.listFiles
		(
			new FileFilter()
			{
				@Override
				public boolean accept(File file)
				{
					return(file.isFile());
				}
			}
		);
		
		if(fileList != null)
		{
			for(File f : fileList)
			{
				f.delete();
			}
		}
		
		mFiles.clear();
	}
	
	public int size()
	{
		return(mFiles.size());
	}
}
