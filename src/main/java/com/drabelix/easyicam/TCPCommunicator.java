/*
 * Serves one firmware file to a single TCP client through a lazily created instance whose socket
 * and streams are static. init stores the port and file path and starts an AsyncTask. The task
 * listens and accepts one connection, then sends a 4-byte length followed by the file content
 * after its first 32 bytes, in 10 KB chunks. Progress is kept in nWritelLength and nTotalLength
 * for getStatus, and listeners are notified after each chunk. getInstance must run before
 * addListener, because the constructor creates the listener list, and writeToSocket and
 * closeStreams depend on a connection the task has accepted.
 */
package com.drabelix.easyicam;

import android.os.AsyncTask;

import com.drabelix.IOTC.Packet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TCPCommunicator {


	/**
	 * The methods shown only ever return OK.
	 */
	public static enum TCPWriterErrors {
		UnknownHostException, IOException, otherProblem, OK
	}

	/**
	 * Static stream and socket fields are shared by the background task and the static methods,
	 * and stay null until a client is accepted.
	 */
	private static BufferedReader in;
	private static BufferedWriter out;
	private static Socket socket;
	private static ServerSocket serverSocket;
	private static OutputStream outputStream;
	private static TCPCommunicator uniqInstance = null;
	/**
	 * Public; setting it true stops the send loop before its next chunk.
	 */
	public boolean quit = false;
	/**
	 * Starts at 1 so that getStatus cannot divide by zero before a file has been measured.
	 */
	public static int nTotalLength = 0;
	public int nWritelLength = 0;
	private static int serverPort;
	private static String mUploadFirmwareName;
	/**
	 * Created only by the private constructor, so addListener before the first getInstance throws
	 * a NullPointerException.
	 */
	private static List<OnTCPMessageRecievedListener> allListeners = null;

	private TCPCommunicator() {
		allListeners = new ArrayList<OnTCPMessageRecievedListener>();
	}

	public static TCPCommunicator getInstance() {
		if (uniqInstance == null) {
			uniqInstance = new TCPCommunicator();
			nTotalLength = 1;
		}

		return uniqInstance;
	}

	/**
	 * Returns OK at once; the connection and the transfer happen later on the task's thread, and
	 * any failure there is only printed.
	 */
	public TCPWriterErrors init(int tcpServerPort, String firmwareName) {
		quit = false;
		nWritelLength = 0;
		setServerPort(tcpServerPort);
		setFirmwareName(firmwareName);
		new InitTCPServerTask().execute();

		return TCPWriterErrors.OK;
	}

	/**
	 * Sends the JSON text plus a line separator over the accepted connection; every exception,
	 * including one from a null writer, is printed and OK is still returned.
	 */
	public static TCPWriterErrors writeToSocket(JSONObject root) {
		try {
			out.write(root.toString() + System.getProperty("line.separator"));
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return TCPWriterErrors.OK;
	}

	public static void addListener(OnTCPMessageRecievedListener l) {
		allListeners.add(l);
	}

	/**
	 * Integer percentage, e.g. 5120 bytes written of 20480 gives 25.
	 */
	public int getStatus() {
		return (nWritelLength * 100 / nTotalLength);
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static String getFirmwareName() {
		return mUploadFirmwareName;
	}

	public static void setServerPort(int serverPort) {
		TCPCommunicator.serverPort = serverPort;
	}

	public static void setFirmwareName(String name) {
		mUploadFirmwareName = name;
	}

	/**
	 * Any exception ends the remaining closes and assignments and is printed.
	 */
	public static void closeStreams() {
		try {
			socket.close();
			serverSocket.close();
			out.close();
			in.close();
			socket = null;
			serverSocket = null;
			out = null;
			in = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class InitTCPServerTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				nWritelLength = 0;
				serverSocket =
						new ServerSocket(getServerPort());
				// accept blocks until one client connects; only one client is served for each
				// init.
				socket = serverSocket.accept();
				TCPCommunicator.in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				outputStream = socket.getOutputStream();
				BufferedOutputStream outStream = new BufferedOutputStream(socket.getOutputStream());
				TCPCommunicator.out = new BufferedWriter(new OutputStreamWriter(outputStream));

				final File firmware = new File(getFirmwareName());
				int length = (int) firmware.length();
				// A zero length, as for a missing file, leaves nTotalLength at its previous value.
				if (length > 0) {
					nTotalLength = (int) firmware.length();
				}

				InputStream inStream = new FileInputStream(firmware);


				socket.getOutputStream();


				// the 32-byte file header is skipped; send the remaining length first
				nTotalLength -= 32;
				// A file of 1,000,032 bytes gives a length field of 1,000,000, and four bytes of
				// this array are written before any data.
				byte[] intToByteArray = Packet.intToByteArray_Little(nTotalLength);
				byte AllData[] = new byte[32];
				// Reads the first 32 bytes of the file so that they are not sent.
				inStream.read(AllData);
				int DataLength = 10 * 1024;
				byte buffer[] = new byte[DataLength];
				int nReadLength = 0;
				outputStream.write(intToByteArray, 0, 4);
				quit = false;
				// The loop ends on quit, at end of file, or after a write failure sets quit.
				while (!quit
						&& (nReadLength = inStream.read(buffer)) > 0) {
					if (!socket.isConnected()) {
						nWritelLength = 0;
						quit = true;
					} else {
						try {
							outputStream.write(buffer, 0, nReadLength);
							nWritelLength += nReadLength;
						} catch (IOException exc) {
							exc.printStackTrace();
							nWritelLength = 0;
							quit = true;
						}

						// Listeners are called on the background thread with a fixed string after
						// each chunk.
						for (OnTCPMessageRecievedListener l : allListeners) {
							l.onTCPMessageRecieved("AAAA");
						}
					}

					try {
						// A 2 ms pause between chunks paces the transfer.
						Thread.sleep(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Closing a socket's output stream also closes the socket.
				outputStream.close();
				outStream.close();
				quit = true;
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
