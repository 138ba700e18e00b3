package com.drabelix.wrapper;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.norvevia.common.Peer;
import com.norvevia.common.c2c.C2CCommandTask;
import com.norvevia.common.c2c.C2CCommander;
import com.norvevia.common.c2c.ErrorCode;
import com.drabelix.IOTC.Packet;

/**
 * <pre>
 * A command used to handle camera response.
 * Please use {@link #setMessage(String)} to setup which message you want to send to camera.
 * Please use {@link #setSequecne(int)} to setup which sequence number you want to send to camera.
 * Please use {@link #setChannel(int)} to setup which channel you want to send to camera.
 * 
 * Use {@link #getMessage()} to get the message you want to send to camera.
 * 
 */
public class CamCommand implements C2CCommander.Command, C2CCommandTask.ProtocolCommandResponse, ErrorCode {

	/**
	 * A C2C command that routes results from the callback thread to a Handler, then on to
	 * overridable success and fail hooks.
	 */
	private static final String TAG = CamCommand.class.getSimpleName();

	public static final int PURPOSE_QUERY 	 = 0;
	public static final int PURPOSE_SETTING = 1;
	public static final int DEFAULT_NOT_SETTING = -99;

	private Peer mPeer;
	private String mMessage;
	private int  mChannel;
	private int  mSequence;
	private int	mPurpose;
	
	private int mCommandType;
	private CommandHandler mCommandHandler;
	public String ByteTag = "B64MSG";

	/**
	 * The peer is required because every normal response is checked against its peer ID.
	 */
	public CamCommand(int sequence, int channel, @NonNull Peer peer, int purpose) {
		if (peer == null) {
			throw new NullPointerException("peer is null");
		}

		mSequence = sequence;
		mChannel  = channel;
		mPeer 	  = peer;
		mPurpose = purpose;
		mCommandHandler = new CommandHandler(this);
	}

	@Override
	public final void onCommandSendFail(C2CCommandTask task, int lineId, int type) {
		Log.v(TAG, "onCommandSendFail result: get command line ID(" + lineId + "), tyresultpe(" + type + ")");
		mCommandHandler.sendEmptyMessage(type);
	}

	@Override
	public final void onCommandResult(C2CCommandTask task, int lineId, int type, String peerId, String message) {
		Log.v(TAG, "result: get command line ID(" + lineId + "), type(" + type + "), peerId(" + peerId + "), msg(" + message + ")");

		// Negative library result types are mapped to codes from -8001 to -8008 (for example -6
		// becomes -8003), which the handler passes to onCommandFail.
		switch (type) {
			case -8:
				mCommandHandler.sendEmptyMessage(-8008);
				break;

			case -7:
				mCommandHandler.sendEmptyMessage(-8007);
				break;

			case -6:
				mCommandHandler.sendEmptyMessage(-8003);
				break;

			case -5:
				mCommandHandler.sendEmptyMessage(-8006);
				break;

			case -4:
				mCommandHandler.sendEmptyMessage(-8005);
				break;
			case -3:
				mCommandHandler.sendEmptyMessage(-8004);
				break;
			case -2:
				mCommandHandler.sendEmptyMessage(-8002);
				break;

			case -1:
				mCommandHandler.sendEmptyMessage(-8001);
				break;

			default:
				/* Check peer case */ 
				if ( !mPeer.getPeerId().equals(peerId) ) {
					Log.e(TAG, "peerId is not match, send(" + mPeer.getPeerId() + "), recv(" + peerId + ")");
					return;
				}

				Message msg = mCommandHandler.obtainMessage();
				// lineId becomes msg.what, so a negative lineId would be treated as a failure.
				msg.what = lineId;
				msg.obj = message;
				mCommandHandler.sendMessage(msg);
				break;
			}
	}

	@Override
	public final Peer getPeer() {
		return mPeer;
	}

	@Override
	public final String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		// The command type decides how the handler parses the reply: 0 is plain text and 1 is a
		// tagged Base64 frame.
		this.mCommandType = 0;
		this.mMessage = message;
	}

	/**
	 * 
	 * @param requestId
	 *            = request ID placed before the message
	 * 
	 * @param reqMessage
	 *            = Control Command Object
	 * 
	 * @param reqMessageSize
	 *            = Control Command Size Must use Control command Size
	 * 
	 */
	public void setByteMessage(int requestId, byte[] reqMessage, int reqMessageSize) {

		// The frame is a 4-byte little-endian requestId followed by the payload. For example, an
		// id of 1 with 3 bytes gives 7 bytes: 01 00 00 00 then the payload.
		this.mCommandType = 1;
		byte[] Message = new byte[4 + reqMessageSize];
		byte[] ID = Packet.intToByteArray_Little(requestId);

		System.arraycopy(ID, 0, Message, 0, ID.length);
		// This copies reqMessage.length bytes, not reqMessageSize bytes, so the two must agree or
		// arraycopy throws.
		System.arraycopy(reqMessage, 0, Message, ID.length, reqMessage.length);

		/*
		 * Protocol Messgae to Substring
		 * byte-> base64 -> String -> base64 -> byte
		 */
		String B64Message = Base64.encodeToString(Message, Base64.DEFAULT);
		// The result looks like "B64MSG;<base64>", which is the form the handler later splits on
		// ';'.
		this.mMessage = this.ByteTag + ";" + B64Message;
	}

	public final int getSequecne() {
		return mSequence;
	}

	public final void setSequecne(int sequence) {
		this.mSequence = sequence;
	}

	public final int getChannel() {
		return mChannel;
	}

	public final void setChannel(int channel) {
		this.mChannel = channel;
	}

	/**
	 * Fixed values that this class does not use for routing.
	 */
	@Deprecated
	@Override
	public final int getLineId() {
		return Integer.MIN_VALUE;
	}

	@Deprecated
	@Override
	public final String getTag() {
		return "";
	}

	@Override
	public final int getType() {
		return 2;
	}

	/**
	 * A static nested class holding an explicit reference to avoid an implicit outer reference; it
	 * runs on the looper of the thread that built the command.
	 */
	private static class CommandHandler extends Handler {

		private CamCommand mContext;

		public CommandHandler(CamCommand context) {
			mContext = context;
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg.what < 0) {
				mContext.onCommandFail(msg.what);
				return;
			}
			if (mContext.mCommandType == 1) {
				/* parser protocol result */
				String MessageData = (String) msg.obj;
				String[] Data1 = MessageData.split(";");
				// The reply must have exactly two ';' parts with a matching tag, otherwise
				// onCommandFail(-5) is called.
				if (Data1.length == 2 && Data1[0].equalsIgnoreCase(mContext.ByteTag)) {

					/* parser Protocol Message header and data */
					byte[] Message = Base64.decode(Data1[1], Base64.DEFAULT);
					int intMsgId = Packet.byteArrayToInt_Little(Message,0);
					// A decoded frame shorter than 4 bytes would make this size negative and
					// throw.
					byte[] Data = new byte[Message.length - 4];
					System.arraycopy(Message, 4, Data, 0, Data.length);

					mContext.onByteCommandSuccess(mContext, intMsgId, Data);
				} else {
					mContext.onCommandFail(-5);
				}

			} else {
				mContext.onCommandSuccess(mContext, (String) msg.obj);
			}
		}
	}

	/* For use Command */
	protected void onCommandSuccess(CamCommand cmd, String Message) {
	}

	protected void onCommandFail(int errorCode) {
	}

	protected void onByteCommandSuccess(CamCommand ctx, int MsgID, byte[] Message) {
	}

}
