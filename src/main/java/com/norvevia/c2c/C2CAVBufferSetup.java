/*
 * Holds five buffer limits: video and audio frame counts, their sizes, and video frames per
 * second. Every setter, including the ones the constructor calls, clamps a negative value to 0, so
 * each limit is zero or more. The no-argument constructor gives all zeros.
 */
package com.norvevia.c2c;

import java.io.Serializable;

public final class C2CAVBufferSetup implements Serializable {
	private static final long serialVersionUID = 5250209969920558243L;
	
	private int maxVideoFrames;
	private int maxVideoSize;
	private int maxAudioFrames;
	private int maxAudioSize;
	/**
	 * Stored as given apart from clamping; nothing ties it to maxVideoFrames.
	 */
	private int maxVideoFramesInSec;
	
	
	public C2CAVBufferSetup() {
		this(0, 0, 0, 0, 0);
	}

	
	/**
	 * Goes through the setters so the same clamping applies; for example, a maxAudioSize of -5 is
	 * stored as 0.
	 */
	public C2CAVBufferSetup(int maxVideoFrames, int maxVideoSize,
			int maxAudioFrames, int maxAudioSize, int maxVideoFramesInSec) {
		setMaxVideoFrames(maxVideoFrames);
		setMaxVideoSize(maxVideoSize);
		setMaxAudioFrames(maxAudioFrames);
		setMaxAudioSize(maxAudioSize);
		setMaxVideoFramesInSec(maxVideoFramesInSec);
	}

	
	public int getMaxVideoFrames() {
		return maxVideoFrames;
	}

	
	/**
	 * Zero is accepted as is; only values below zero are replaced.
	 */
	public void setMaxVideoFrames(int maxVideoFrames) {
		if (maxVideoFrames < 0) {
			this.maxVideoFrames = 0;
		}
		else {
			this.maxVideoFrames = maxVideoFrames;
		}
	}

	
	public int getMaxVideoSize() {
		return maxVideoSize;
	}

	
	public void setMaxVideoSize(int maxVideoSize) {
		if (maxVideoSize < 0) {
			this.maxVideoSize = 0;
		}
		else {
			this.maxVideoSize = maxVideoSize;
		}
	}

	
	public int getMaxAudioFrames() {
		return maxAudioFrames;
	}

	
	public void setMaxAudioFrames(int maxAudioFrames) {
		if (maxAudioFrames < 0) {
			this.maxAudioFrames = 0;
		}
		else {
			this.maxAudioFrames = maxAudioFrames;
		}
	}

	
	public int getMaxAudioSize() {
		return maxAudioSize;
	}

	
	public void setMaxAudioSize(int maxAudioSize) {
		if (maxAudioSize < 0) {
			this.maxAudioSize = 0;
		}
		else {
			this.maxAudioSize = maxAudioSize;
		}
	}
	

	public int getMaxVideoFramesInSec() {
		return maxVideoFramesInSec;
	}

	
	public void setMaxVideoFramesInSec(int maxVideoFramesInSec) {
		if (maxVideoFramesInSec < 0) {
			this.maxVideoFramesInSec = 0;
		}
		else {
			this.maxVideoFramesInSec = maxVideoFramesInSec;
		}
	}

	
	/**
	 * The header has no newline, so the first limit follows it on the same line; each limit then
	 * ends with one.
	 */
	public String toString() {
		String str = ">> C2CAVBufferSetup <<";
		str += ">> Max Video Frames = " + maxVideoFrames + "\n";
		str += ">> Max Video Size = " + maxVideoSize + "\n";
		str += ">> Max Audio Frames = " + maxAudioFrames + "\n";
		str += ">> Max Audio Size = " + maxAudioSize + "\n";
		str += ">> Max Video Frames in second = " + maxVideoFramesInSec + "\n";
		
		return str;
	}
}
