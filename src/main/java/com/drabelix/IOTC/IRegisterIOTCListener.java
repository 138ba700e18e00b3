/*
 * Callback interface through which a Camera reports decoded frame bitmaps, frame statistics,
 * session and channel result codes, and raw IO control messages, each tagged with its AV channel
 * where one applies.
 */
package com.drabelix.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener 
{
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onLineNm, int frameCount, int incompleteFrameCount);
	public void receiveSessionInfo(Camera camera, int resultCode);
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode);
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
