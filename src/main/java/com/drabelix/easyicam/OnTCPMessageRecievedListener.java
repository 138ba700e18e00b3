package com.drabelix.easyicam;

/**
 * Told by TCPCommunicator as the firmware upload goes on.
 */
public interface OnTCPMessageRecievedListener {
	/**
	 * Runs on the thread TCPCommunicator calls it from; nothing here switches threads.
	 */
	public void onTCPMessageRecieved(String message);
}
