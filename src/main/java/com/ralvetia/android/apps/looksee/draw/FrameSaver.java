/*
 * Tracks a cursor and a frame count over one Capture's pictures. It maps positions to files named
 * by FILENAME_FMT in the capture's directory, so position 12 gives 000000012.jpg. setCapture must
 * be given a non-null capture before the add, insert, delete and file methods run, since they use
 * it directly.
 */
package com.ralvetia.android.apps.looksee.draw;

import com.ralvetia.android.apps.looksee.model.Capture;

import java.io.File;

public class FrameSaver {
	private static final String FILENAME_FMT = "%09d.jpg";

	private Capture mCapture;

	private int mFramePosition;

	private int mFrameCount;

	public void reset() {
		mFramePosition = 0;
		mFrameCount = 0;
		mCapture = null;
	}

	public Capture getCapture() {
		return mCapture;
	}
	public void setCapture(final Capture cap) {
		mCapture = cap;

		if (cap != null) {
			mFrameCount = cap.getPictures().size();
			// The cursor starts on the last existing frame. Five pictures give a count of 5 and
			// position 4; none give position 0.
			mFramePosition = Math.max(0, mFrameCount - 1);
		} else {
			mFrameCount = 0;
			mFramePosition = 0;
		}
	}

	public int getFrameCount() {
		return mFrameCount;
	}
	public void addFile(final File file) {
		++mFrameCount;
		mCapture.add(file);
	}

	public int getPosition() {
		return mFramePosition;
	}
	public void moveNext() {
		++mFramePosition;
	}
	public void movePrevious() {
		--mFramePosition;
	}
	public void moveTo(final int pos) {
		mFramePosition = pos;
	}

	public void insertFrameBefore(final int pos) {
		mCapture.insertFileBefore(pos);
	}

	public void deleteFrameAt(final int pos) {
		File file = fileAt(pos);

		// The count drops only if the file existed and the capture removed it, and only then is
		// resetFilenameGaps called.
		if (file != null && file.exists() && mCapture.removePicture(file)) {
			--mFrameCount;
			mCapture.resetFilenameGaps();
		}
	}

	public boolean isAtBeginning() {
		return (mFramePosition <= 0);
	}
	public boolean isAtEnd() {
		// A position equal to the count is one past the last frame, as with position 5 of 5.
		return (mFramePosition >= mFrameCount);
	}

	public File nextFile() {
		return new File(mCapture.getDir(), String.format(FILENAME_FMT, mFramePosition));
	}
	public File currentFile() {
		return new File(mCapture.getDir(), String.format(FILENAME_FMT, mFramePosition));
	}
	public File fileAt(final int pos) {
		return new File(mCapture.getDir(), String.format(FILENAME_FMT, pos));
	}
}
