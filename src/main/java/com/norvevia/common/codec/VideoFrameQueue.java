/*
 * Holds encoded video frames in a bounded blocking queue: add packs a frame's seven values into a
 * SparseArray under keys 0 to 6, and take blocks until one is queued, then hands them to the
 * subclass's onTake.
 */
package com.norvevia.common.codec;

import android.util.SparseArray;

import java.util.concurrent.ArrayBlockingQueue;

abstract class VideoFrameQueue {
	private ArrayBlockingQueue<SparseArray<Object>> mQueue;

	public VideoFrameQueue(int qSize) {
		mQueue = new ArrayBlockingQueue<SparseArray<Object>>(qSize);
	}

	public void size() {
		mQueue.size();
	}

	public void clear() {
		mQueue.clear();
	}

	public boolean take() throws InterruptedException {
		SparseArray<Object> map = mQueue.take();
		// Keys must match those written by add; keys 1 to 6 are unboxed as Integers.
		return onTake((byte[]) map.get(0), (Integer) map.get(1),
				(Integer) map.get(2), (Integer) map.get(3), (Integer) map.get(4),
				(Integer) map.get(5), (Integer) map.get(6));
	}

	public boolean add(byte[] frame, int frameLen, int frameType,
			int videoWidth, int videoHeight, int frameRate, int pts) {
		SparseArray<Object> map = new SparseArray<Object>();
		map.put(0, frame);
		map.put(1, frameLen);
		map.put(2, frameType);
		map.put(3, videoWidth);
		map.put(4, videoHeight);
		map.put(5, frameRate);
		map.put(6, pts);
		// When all qSize slots are full this throws IllegalStateException rather than blocking.
		return mQueue.add(map);
	}

	protected abstract boolean onTake(byte[] frame, int frameLen, int frameType,
			int videoWidth, int videoHeight, int frameRate, int pts);
}
