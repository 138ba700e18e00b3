package com.drabelix.utility;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Listens on UDP port ONLINE_PORT for the message a camera sends once it has joined the Wi-Fi
 * network from the QR code (a JSON text {"uid":..., "password":...}), and hands each datagram's
 * text to the listener on its own thread. It only listens; it sends nothing.
 */
public class OnlineUdpReciever {
	private static final String TAG = OnlineUdpReciever.class.getSimpleName();

	/**
	 * The code names no port for this message; 9998 sits beside the LAN search's reply port 9999
	 * (AVAPIsWrapper) without taking it.
	 */
	public static final int ONLINE_PORT = 9998;

	private onOnlineUdpRecievedListener mListener;
	private DatagramSocket mSocket = null;

	public interface onOnlineUdpRecievedListener {
		void onOnlineUdpReceived(String message);
	}

	public OnlineUdpReciever(onOnlineUdpRecievedListener listener) {
		mListener = listener;
	}

	public void start() {
		try {
			// Binding fails while another socket holds the port, for example a second start()
			// without stop(). In that case this logs and returns.
			mSocket = new DatagramSocket(ONLINE_PORT);
		} catch (SocketException e) {
			Log.e(TAG, "cannot listen on port " + ONLINE_PORT, e);
			return;
		}
		// Local copy, because stop() nulls mSocket. The thread still needs the socket to see it
		// closed.
		final DatagramSocket socket = mSocket;
		new Thread() {
			@Override
			public void run() {
				// A datagram longer than 1024 bytes is cut to 1024. The buffer is reused, so each
				// text is built before the next receive.
				byte[] buffer = new byte[1024];
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						String message = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
						Log.d(TAG, "received " + message);
						// Called on this background thread, not the UI thread.
						mListener.onOnlineUdpReceived(message);
					}
				} catch (IOException e) {
					// stop() closes the socket, which ends receive() here.
					Log.d(TAG, "stopped listening");
				}
			}
		}.start();
	}

	public void stop() {
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
	}
}
