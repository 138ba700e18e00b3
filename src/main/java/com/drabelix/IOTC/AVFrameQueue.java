package com.drabelix.IOTC;

import java.util.LinkedList;

/**
 * First-in first-out queue of received frames, filled by the C2C media thread and emptied by the
 * reader; every method is synchronized.
 */
public class AVFrameQueue {

	private LinkedList<AVFrame> mFrames = new LinkedList<AVFrame>();

	public synchronized void addLast(AVFrame frame) {
		mFrames.addLast(frame);
	}

	/** The oldest frame, or null when the queue is empty. */
	public synchronized AVFrame removeHead() {
		// Returns null rather than throwing, so a reader can poll in one call without a separate
		// getCount check racing the producer.
		return mFrames.isEmpty() ? null : mFrames.removeFirst();
	}

	public synchronized void removeAll() {
		mFrames.clear();
	}

	public synchronized int getCount() {
		return mFrames.size();
	}
}
