/*
 * Wraps a native library that asks an OTA server for firmware version details and for a code used
 * to download a firmware bin file. The library is loaded when the class initialises. Both public
 * methods refuse to run on the main looper thread and reject null arguments before calling their
 * native counterparts. Results come back as a VersionInfo or a string. Logging stays off unless
 * debugMessage(true) is set on the instance.
 */
package com.norvevia.ota;

import android.os.Looper;
import android.util.Log;

/**
 * 用于对IOT设备进行OTA相关操作
 *
 */
public class OTAContext {

	/**
	 * OTA异常
	 */
	public static class OTAException extends Exception {
		private static final long serialVersionUID = -2715200040340622729L;
		/**
		 * 正常
		 */
		public static final int RESP_200_OK = 0;
		/**
		 * 收到的http状态码非200
		 */
		public static final int RESP_NOT_200 = -1;
		/**
		 * 超时
		 */
		public static final int RESP_TIME_OUT = -2;
		
		/**
		 * The reason codes defined above are 0 for a normal response, -1 for a non-200 HTTP status
		 * and -2 for a timeout. httpRespCode carries the HTTP status alongside the reason.
		 */
		private int reason;
		private int httpRespCode;
		
		public OTAException(String message, int reason, int httpRespCode) {
			super(message);
			this.reason = reason;
			this.httpRespCode = httpRespCode;
		}
		
		public int getReason() {
			return reason;
		}
		
		public int getHttpResponseCode() {
			return httpRespCode;
		}
	}
	
	/**
	 * 版本信息
	 *
	 */
	public static class VersionInfo {
		private int state;
		private String description;
		private String version;
		private String releaseDate;
		private String size;
		private String md5;
		
		public int getState() {
			return state;
		}
		public String getDescription() {
			// Description, version and release date replace a null field with "" and store it, so
			// later calls and toString never see null for these three. Size and md5 are returned
			// as they are and may print as "null".
			if(description==null){
				description="";
			}
			return description;
		}
		public String getVersion() {
			if(version==null){
				version="";
			}
			return version;
		}
		public String getReleaseDate() {
			if(releaseDate==null){
				releaseDate="";
			}
			return releaseDate;
		}
		public String getSize() {
			return size;
		}
		public String getMD5() {
			return md5;
		}
		
		@Override
		public String toString() {
			String ret = "state=" + getState();
			ret = ret + " description=" + getDescription();
			ret = ret + " version=" + getVersion();
			ret = ret + " releaseDate=" + getReleaseDate();
			ret = ret + " size=" + getSize();
			ret = ret + " md5=" + getMD5();
			return ret;
		}
	}
	
	/* OTA 库的版本号 */
	public static final String VERSION = "1.2";
	public static final int BUILD = 1200001;
	
	private static final String TAG = OTAContext.class.getSimpleName();
	
	/**
	 * Set per instance, so each OTAContext controls its own logging.
	 */
	private boolean DEBUG = false;

	static {
		// Runs once when the class is initialised. If loading fails, the class cannot be
		// initialised and no instance can be used.
		System.loadLibrary("norvevia-android-ota");
	}
	
	private void log(String msg) {
		if (DEBUG)
			Log.i(TAG, msg);
	}
	
    /**
     * 获取版本信息
     * @param host 服务器地址
     * @param port 服务器端口
     * @param domain 域
     * @param model 设备型号
     * @param account 账号
     * @return 版本信息
     * @throws IllegalArgumentException
    */	
	public VersionInfo getVersionInfo(String host, int port, String domain, String model, String account) {
		// Compares the caller's looper with the main looper. A thread with no looper gets null
		// here and passes the check.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new RuntimeException("need to call on worker thread!");

		// A port of zero or below is rejected, as is any null string. Empty strings pass.
		if (null == host || port <= 0 || null == domain || null == model || null == account)
			throw new IllegalArgumentException("parameters are null! host(" + host + ") port (" + port 
					+ ") domain (" + domain + ") model(" + model + ") account(" + account + ")");
		
		log("get version info >> host(" + host 
				+ ") port(" + port 
				+ ") domain(" + domain 
				+ ") model(" + model 
				+ ") account(" + account + ")");
		
		return _getVersionInfo(host, port, domain, model, account);
	}
	
	/**
	 * 获取下载bin文件code
	 * 
	 * @param domain 域
	 * @param model 设备型号
	 * @param account 账号
	 * @param ver 版本号
	 * @return 下载bin文件的code
	 */
	public String getDownloadBinFileCode(String domain, String model, String account, String ver) {
		// Unlike getVersionInfo, this method takes no host or port and only checks its arguments
		// for null.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new RuntimeException("need to call on worker thread!");
		
		if (null == domain || null == model || null == account || null == ver)
			throw new IllegalArgumentException(
					"parameters are null!  domain(" + domain + ") model(" + model + ") account(" + account + ") version(" + ver + ")");
		
		String ret = _getDownloadBinFileCode(domain, model, account, ver);
		
		// Logged after the native call so the returned code is included in the message.
		log("get download bin file code >> code(" + ret + ") domain(" + domain + ") model(" + model + ") account(" + account + ") version("
				+ ver + ")");
		return ret;
	}

	/**
	 * 设置是否输出日志信息
	 * @param isDebug 是否输出日志信息
	 * @return OTAContext实例
	 */
	public OTAContext debugMessage(boolean isDebug) {
		// Returns this so the call can be chained, as in new OTAContext().debugMessage(true).
		DEBUG = isDebug;
		return this;
	}

	private native VersionInfo _getVersionInfo(String host, int port, String domain, String model, String account);
	private native String _getDownloadBinFileCode(String domain, String model, String account, String ver);
}
