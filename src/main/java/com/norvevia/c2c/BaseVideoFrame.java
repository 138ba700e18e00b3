package com.norvevia.c2c;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * <p>編碼影像</p>
 *
 */
public final class BaseVideoFrame implements MediaFrame {
	/** 即時影像用的影像處理 */
	public static final int LIVE_VIEW = 0;
	/** 回放影像用的影像處理 */
	public static final int PLAYBACK = 1;
	/**
	 * <p>影像種類類別</p>
	 *
	 */
	@Retention(RetentionPolicy.CLASS)
	public @interface VideoType{}
	
	/**
	 * Frame type constants, reported as text by getFrameTypeName.
	 */
	public static final int FRAME_TYPE_P = 0;/** P影格 */
	public static final int FRAME_TYPE_I = 1;/** I影格 */
	public static final int FRAME_TYPE_IDR = 2; /** IDR影格 */
	
	private static final long serialVersionUID = 2708017079482370416L;
	
	private final int YEAR_STANDARD = 2018;
	private final int YEAR_DURATION = 7;
	private final int DIGITS_LENGTHS = 9;
	private int line = -1;
	private byte[] data = null;
	private int length = -1;
	private PayloadType payloadType = PayloadType.UNKNOWN;
	private int payloadTypeCode = -1;
	private int frameType = -1;
	private int timestamp = -1;
	private int frameId = -1;
	private int fps = -1;
	private int videoType = LIVE_VIEW;
	private long basicTimestamp = -1;
	
	/**影像幀物件
	 * @param line 頻道編號
	 * @param data 多媒體資料
	 * @param length 多媒體資料長度
	 * @param frameType 影格種類
	 * @param timestamp 影像時間戳
	 * @param frameId 幀編號
	 * @param fps 每秒幀數
	 */
	private BaseVideoFrame(int line, byte[] data, int length, int frameType, int timestamp, int frameId, int fps) {
		this.line = line;
		this.data = data;
		this.length = length;
		this.frameType = frameType;
		this.timestamp = timestamp;
		this.frameId = frameId;
		this.fps = fps;
		
		// This must run after timestamp is assigned, because the video type is decided from the
		// timestamp's digit count.
		checkVideoType();
	}
	
	/**影像幀物件
	 * @param line 頻道編號
	 * @param data 多媒體資料
	 * @param length 多媒體資料長度
	 * @param frameType 影格種類
	 * @param payloadType payload型態
	 * @param timestamp 影像時間戳
	 * @param frameId 幀編號
	 * @param fps 每秒幀數
	 */	
	public BaseVideoFrame(int line, byte[] data, int length, int frameType, PayloadType payloadType, int timestamp, int frameId, int fps) {
		this(line, data, length, frameType, timestamp, frameId, fps);
		// Only the enum is set here; payloadTypeCode stays -1.
		this.payloadType = payloadType;
	}
	
	/**影像幀物件
	 * @param line 頻道編號
	 * @param data 多媒體資料
	 * @param length 多媒體資料長度
	 * @param frameType 影格種類
	 * @param payloadTypeCode payload型態代碼
	 * @param timestamp 影像時間戳
	 * @param frameId 幀編號
	 * @param fps 每秒幀數
	 */	
	public BaseVideoFrame (int line, byte[] data, int length, int frameType, int payloadTypeCode, int timestamp, int frameId, int fps) {
		this(line, data, length, frameType, timestamp, frameId, fps);
		// The type is looked up from the code; with no match it stays UNKNOWN.
		this.payloadTypeCode = payloadTypeCode;
		for(PayloadType type : PayloadType.values()) {
			if(type.getCode() == payloadTypeCode) {
				this.payloadType = type;
			}
		}
	}

	public int getLine() {
		return line;
	}
	
	
	public PayloadType getPayloadType() {
		return payloadType;
	}
	
	public int getPayloadTypeCode() {
		return payloadTypeCode;
	}
	
	public byte[] getData() {
		return data;
	}
	
	
	public int getLength() {
		return length;
	}
	
	/**取得影格種類
	 * @return 影格種類
	 */
	public int getFrameType() {
		return frameType;
	}
	
	/**取得影像時間戳
	 * @return 影像時間戳
	 */
	public int getTimestamp() {
		// Playback timestamps are reported with 1000000000 removed, e.g. 1000000123 becomes 123.
		// Live view and non-positive values are returned unchanged.
		if(isLiveView()) {
			return timestamp;
		}
		else {
			if(timestamp > 0) {
				return (timestamp - 1000000000);
			}
			else {
				return timestamp;
			}
		}
	}
	
	/**取得影格編號
	 * @return 影格編號
	 */
	public int getFrameId() {
		return frameId;
	}
	
	/**取得影格FPS
	 * @return 影格FPS
	 */
	public int getFPS() {
		return fps;
	}
	
	/**取得影格種類
	 * @return 影格種類
	 */
	public String getFrameTypeName() {
		switch (frameType) {
			case FRAME_TYPE_P : return "FRAME_TYPE_P";
			case FRAME_TYPE_I : return "FRAME_TYPE_I";
			case FRAME_TYPE_IDR : return "FRAME_TYPE_IDR";
			default : return "unknown video frame type=" + frameType;
		}
	}

	/**取得影像種類
	 * @return 影像種類
	 */
	public int getVideoType() {
		return videoType;
	}

	/**判斷影像種類是否為即時顯示
	 * @return 影像種類
	 */
	public boolean isLiveView() {
		return (videoType == LIVE_VIEW);
	}
	
	/**取得基礎時間戳
	 * @return 基礎時間戳
	 */
	public long getBasicTimestamp() {
		return basicTimestamp;
	}
	
	
	
	/**
	 * A timestamp of up to 9 characters, including a minus sign, counts as live view, e.g.
	 * 123456789 or -1. Ten or more characters, e.g. 1000000123, count as playback, and
	 * basicTimestamp then stays -1.
	 */
	private void checkVideoType() {
		if((timestamp + "").length() <= DIGITS_LENGTHS) {
			videoType = LIVE_VIEW;
			generateBasicTimestamp();
		}
		else {
			videoType = PLAYBACK;
		}
	}
	
	/**
	 * Rounds the current year down to a 7-year step counted from 2018: 2024 gives 2018 and 2025
	 * gives 2025. For years before 2018 the remainder is negative and the year rounds up, so 2015
	 * gives 2018. The result is midnight on January 1 of that year.
	 */
	private void generateBasicTimestamp() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int yearStandard = year - (year - YEAR_STANDARD) % YEAR_DURATION;
		cal.set(Calendar.YEAR, yearStandard);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		
		cal.setTimeZone(TimeZone.getTimeZone("UTC-0"));
		long basicTimestampMiliSecond = cal.getTimeInMillis();
		
		// Stored in seconds, not milliseconds.
		basicTimestamp = TimeUnit.SECONDS.convert(basicTimestampMiliSecond, TimeUnit.MILLISECONDS);
	}
}
