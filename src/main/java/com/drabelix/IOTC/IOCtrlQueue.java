package com.drabelix.IOTC;

import java.util.LinkedList;

/**
 * First-in first-out queue of IOCTRL messages (type and payload); every method is synchronized.
 */
public class IOCtrlQueue {

	public static class IOCtrlSet {
		public int IOCtrlType;
		public byte[] IOCtrlBuf;

		public IOCtrlSet(int type, byte[] buf) {
			IOCtrlType = type;
			// The payload is kept by reference, so changing the array before the channel thread
			// sends it changes what is sent.
			IOCtrlBuf = buf;
		}
	}

	private LinkedList<IOCtrlSet> mList = new LinkedList<IOCtrlSet>();

	public synchronized void Enqueue(int type, byte[] data) {
		mList.addLast(new IOCtrlSet(type, data));
	}

	/** The oldest message, or null when the queue is empty. */
	public synchronized IOCtrlSet Dequeue() {
		// The channel thread sleeps 50 ms whenever this returns null.
		return mList.isEmpty() ? null : mList.removeFirst();
	}
}
