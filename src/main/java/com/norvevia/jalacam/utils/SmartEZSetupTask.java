/*
 * Runs a Wi-Fi provisioning flow. It joins the remote hotspot, broadcasts a SmartEZ command with
 * the local Wi-Fi credentials and account UID, and reports the peer's reply to a Listener. start
 * registers a WiFiSetuper listener before connecting, so the connect result arrives
 * asynchronously. On success, connectSuccessAction builds a SmartEZParam and starts a
 * SmartEZCommander that calls back into this object. Once start has created the WiFiSetuper,
 * outcomes go through onTaskResult or onTaskCancel, which drop the remote SSID's saved config,
 * stop listening, notify the listener and clear mIsStart. requestPermissionsResult depends on the
 * WiFiSetuper that start creates.
 */
package com.norvevia.jalacam.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.bronci.jalacam.R;
import com.norvevia.common.c2c.SmartEZCommander;
import com.norvevia.common.c2c.SmartEZParam;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SmartEZSetupTask implements SmartEZCommander.ResponseCallback
{
	private static final String TAG = "SmartEZSetupTask";
	
	/** 該裝置無此權限 */
	public static final int WIFI_SETUP_NO_PERMISSION      = -1;
	
	/** 連接目標熱點失敗 */
	public static final int WIFI_SETUP_CONNECT_FAIL       = -2;
	
	/** easy setup command 啟動失敗 */
	public static final int WIFI_SETUP_START_FAIL         = -3;
	
	/** 無法取得廣播位址 */
	public static final int WIFI_SETUP_NO_NETWORK         = -4;
	
	/** 回應失敗 */
	public static final int WIFI_SETUP_RESPONSE_FAIL      = -5;
	
	/** 拒絕設定 */
	public static final int WIFI_SETUP_DENY_FAIL          = -6;
	
	/** 佈建被中斷 */
	public static final int WIFI_SETUP_INTERRUPTED_FAIL   = -7;
	
	/** 佈建命令執行超時 */
	public static final int WIFI_SETUP_TIMEOUT_FAIL       = -8;
	
	/** 命令無法辨識 */
	public static final int WIFI_SETUP_CMD_UNRECOGNIZED_FAIL = -9;
	
	/** 配對失敗 */
	public static final int WIFI_SETUP_CMD_MATCH_FAIL = -10;
	
	/** 尚未登入, 無法取UID (帳號) */
	public static final int WIFI_SETUP_NO_ACCOUNT = -11;
	
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	/**
	 * Created anew on each start and null before the first one, so onTaskResult, onTaskCancel and
	 * requestPermissionsResult assume start has already run.
	 */
	private WiFiSetuper mWiFiSetuper;
	private Listener mListener;
	/**
	 * Set once start passes the UID check, and cleared on every result or cancel path.
	 */
	private boolean mIsStart = false;
	
	private String mLocalSSID;
	private String mLocalPassWord;
	private String mRemoteSSID;
	private String mRemotePassWord;
    private String mRegisterUID;
    
    private SmartEZCommander mCommander;
    
    public interface Listener
    {
		/**
		 * 佈建結果回調
		 */
		void onTaskResult(String peerUID, String peerAcc, String peerPwd);
		
		/**
		 * 佈建中止回調
		 */
		void onTaskCancel(int error);
	}
    
    /**
     * The dialog cannot be cancelled by the user or by touching outside it, so only the task's own
     * exit paths dismiss it.
     */
    public SmartEZSetupTask(Activity context, Listener listener)
    {
    	mActivity = context;
    	mListener = listener;
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mIsStart = false;
    }
    
	public boolean isStart()
	{
		return mIsStart;
	}
	
	protected void onTaskResult(String peerUID, String peerAcc, String peerPwd)
	{
		// Removes the saved configuration for the SSID that start connected to; a negative result
		// is only logged and the listener is still notified.
		int ret = mWiFiSetuper.eraser(mRemoteSSID, true);
		if (ret < 0)
		{
			Log.e(TAG, "eraser WiFi(" + mRemoteSSID + ") config fail (" + ret + ")");
		}
		
		if (mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
		
		mWiFiSetuper.stopListening();
		
		if (mListener != null)
		{
			mListener.onTaskResult(peerUID, peerAcc, peerPwd);
		}
		
		mIsStart = false;
	}
	
	/**
	 * Unlike onTaskResult this does not dismiss the progress dialog; each caller dismisses it
	 * itself.
	 */
	protected void onTaskCancel(int error)
	{
		int ret = mWiFiSetuper.eraser(mRemoteSSID, true);
		if (ret < 0)
		{
			Log.e(TAG, "eraser WiFi(" + mRemoteSSID + ") config fail (" + ret + ")");
		}
		mWiFiSetuper.stopListening();
		
		if (mListener != null)
		{
			mListener.onTaskCancel(error);
		}
		
		mIsStart = false;
	}
    
    
	public void start
	(
		final String localSSID, final String localPassword,
		final String remoteSSID, final String remotePassword,
		final String registerUID
	)
    {
        // A null or empty UID is reported straight to the listener before any WiFiSetuper exists,
        // bypassing onTaskCancel, which needs one.
        if (registerUID == null)
        {
            Log.e(TAG, "no c2c account");
            if (mListener != null) mListener.onTaskCancel(WIFI_SETUP_NO_ACCOUNT);
            return;
        }

        if (registerUID.isEmpty())
        {
            Log.e(TAG, "no c2c account");
            if (mListener != null) mListener.onTaskCancel(WIFI_SETUP_NO_ACCOUNT);
            return;
        }

        mIsStart = true;
		
		//============================================================
		// 連接目標熱點前, 開啟監聽接下來的 WiFi 連接狀態
		//============================================================
		mWiFiSetuper = new WiFiSetuper(mActivity);
		mWiFiSetuper.setRetryTimeAndInterval(3, 500);
		// Registered before connect so the connect outcome is delivered through these callbacks.
		mWiFiSetuper.startListening(mActivity, new IWiFiSetuper.Listener()
		{
			@Override
			public void OnWiFiConnected(WifiInfo wifiInfo, int authority, int cryptoMode)
			{
				Log.e(TAG, "[DEBUG] OnWiFiConnected authType = " + authority + ", encType = " + cryptoMode);
				
                // Callback 被呼叫代表 connect 成功, 停止監聽 Wi-Fi 狀態改變
				mWiFiSetuper.stopListening();
				
				connectSuccessAction(wifiInfo, authority, cryptoMode);
			}
			
			@Override
			public void OnWiFiConnectFailed(int wifiError)
			{
				Log.e(TAG, "[DEBUG] OnWiFiConnectFailed error = " + wifiError);
				connectFailAction(wifiError);
			}
			
			@Override
			public void OnWiFiStateChange(int state)
			{
			
			}

			@Override
			public void OnNoPermission()
			{
				// Missing permission ends the task with WIFI_SETUP_NO_PERMISSION (-1).
				mIsStart = false;
				if (mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
				onTaskCancel(WIFI_SETUP_NO_PERMISSION);
			}
		});
		
		//============================================================
		// 開啟佈建對話框 進度轉圈圈 Loading
		//============================================================
		mProgressDialog.setMessage(mActivity.getString(R.string.wifisetup_connect_dot3));
		mProgressDialog.show();
		
		
		mLocalSSID = localSSID;
		Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		
		mLocalPassWord = localPassword;
		// Passwords are logged only as null or a mask, never in clear.
		Log.d(TAG, "mLocalPassWord = " + (mLocalPassWord == null ? "null" : "****"));
		
		mRemoteSSID = remoteSSID;
		Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
		
		mRemotePassWord = remotePassword;
		Log.d(TAG, "mRemotePassWord = " + (mRemotePassWord == null ? "null" : "****"));

		mRegisterUID = registerUID;
		Log.e(TAG, "mRegisterUID = " + mRegisterUID);

		
		// 連接目標熱點, 連接結果由上方監聽回調通知
		int ret;
		Log.e(TAG, "[DEBUG] start connect");
		// A null or empty password selects the open-network connect overload; otherwise the
		// passphrase overload is used.
		if (mRemotePassWord == null || mRemotePassWord.isEmpty())
		{
			ret = mWiFiSetuper.connect(mRemoteSSID, true);
		}
		else
		{
			ret = mWiFiSetuper.connect(mRemoteSSID, mRemotePassWord, true);
		}
		Log.e(TAG, "[DEBUG] start connect end (" + ret + ")");
		
		// A negative return means the connect request itself failed and no listener callback is
		// awaited, so cleanup happens here.
		if (ret < 0)
		{
			Log.e(TAG, "connect target SSID fail(" + ret + "), SSID(" + mRemoteSSID + "), authority(" + (mRemotePassWord == null ? "null" : "****") + ")");
			if (mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			mWiFiSetuper.stopListening();
			onTaskCancel(WIFI_SETUP_CONNECT_FAIL);
		}
    }
	
	/**
	 * Must be called after start, since it forwards to the WiFiSetuper created there.
	 */
	public void requestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		mWiFiSetuper.requestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	private void connectSuccessAction(WifiInfo wifiInfo, int authority, int cryptoMode)
	{
		// 已連上目標 Wi-Fi
		Log.e(TAG, "[DEBUG] on connected");
		
		// 開啟設定狀態
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressDialog.setMessage(mActivity.getString(R.string.wifisetup_set_dot3));
			}
		});
		
		// 取得廣播位址，用來送出佈建命令
		String broadCastIP = mWiFiSetuper.getWiFiIpAddress();
		// The address returned by getWiFiIpAddress is the target for the setup command; an empty
		// one ends the task with WIFI_SETUP_NO_NETWORK (-4).
		if (broadCastIP.isEmpty())
		{
			Log.e(TAG, "get broadcast IP fail");
			onTaskCancel(WIFI_SETUP_NO_NETWORK);
			
			if (mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			
			return;
		}
		
		// 取得時區
		int timeZone = (int)getTimeZoneOffset();
		
		// 開始發送佈建命令
		SmartEZParam param = new SmartEZParam(broadCastIP);
		param.setSenderUid(mRegisterUID);
		param.setTimeZone(timeZone);
		param.setPeerSsid(mRemoteSSID);
		param.setWiFiSsid(mLocalSSID);
		param.setWiFiKey(mLocalPassWord);
		
        // Passing this as the callback routes replies to onResponseSuccess or onResponseFail; if
        // start returns false, no reply is expected and the task cancels with -3.
        mCommander = new SmartEZCommander(mActivity, 0, 0, param, 1000, 5, this);
		if (!mCommander.start())
		{
			Log.e(TAG, "start smart easy setup command fail");
			onTaskCancel(WIFI_SETUP_START_FAIL);
			
			if (mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
		}
	}
	
	private void connectFailAction(int wifiError)
	{
		// 連上目標 Wi-Fi 失敗
		Log.e(TAG, "[DEBUG] on connect fail");
		if (mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
		onTaskCancel(WIFI_SETUP_CONNECT_FAIL);
	}
	
	/**
	 * 取得時區
	 * @return 與 UTC 相差的小時數 ( + / - )
	 */
	private long getTimeZoneOffset()
	{
		TimeZone timeZone = new GregorianCalendar().getTimeZone();
		// getOffset includes daylight saving at the current instant, and TimeUnit.convert
		// truncates toward zero: +5:30 is 19800000 ms and gives 5, while -2:30 is -9000000 ms and
		// gives -2.
		return TimeUnit.HOURS.convert(timeZone.getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}

	@Override
	public void onResponseSuccess(int cmdType, int timeoutCount, SmartEZParam param)
	{
		// The peer's ID, account and password from the response go to onTaskResult, which also
		// dismisses the dialog.
		onTaskResult(param.getRspPeerId(), param.getRspPeerAcc(), param.getRspPeerPwd());
	}
	
	@Override
	public void onResponseFail(int cmdType, int timeoutCount, SmartEZParam param, final int failType)
	{
		if (mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
		// onTaskCancel is posted to the UI thread, so on this path the listener's onTaskCancel
		// runs there.
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int failReason = getResponseFailReason(WIFI_SETUP_RESPONSE_FAIL);
				onTaskCancel(failReason);
			}
			
			private int getResponseFailReason(int defaultReason)
			{
				int failReason = defaultReason;
				
				// Maps the commander's failType to this class's codes, for example -32771 to
				// WIFI_SETUP_TIMEOUT_FAIL (-8); any unlisted value keeps the default of -5.
				switch (failType)
				{
					case -32771:
						failReason = WIFI_SETUP_TIMEOUT_FAIL;
						break;
					
					case -32770:
						failReason = WIFI_SETUP_INTERRUPTED_FAIL;
						break;
					
					case -32769:
						failReason = WIFI_SETUP_DENY_FAIL;
						break;
						
					case -32772:
						failReason = WIFI_SETUP_CMD_UNRECOGNIZED_FAIL;
						break;
					
					case -32773:
						failReason = WIFI_SETUP_CMD_MATCH_FAIL;
						break;
				}
				return failReason;
			}
		});
	}
}
