/*
 * Shows the saved peers as a list and, when one is tapped, connects to it and waits for the first
 * decoded video frame before opening MonitorActivity with the peer and its line id. onResume
 * rebuilds the row maps from PeerManager, and mPeers and mListItems share indices, so a clicked
 * position indexes mPeers directly. PeerConnector drives the attempt through C2CPeerConnector
 * callbacks and owns mConnectDialog; on success it creates a VideoDecoder that feeds streamed
 * frames into the shared MediaDecoder. A row's setup button instead sends a device-info command,
 * then a battery-cam query, and opens PeerSetupActivity with whatever was gathered.
 */
package com.norvevia.jalacam.std;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.common.Peer;
import com.norvevia.common.PeerManager;
import com.norvevia.common.c2c.BatteryCamCommand;
import com.norvevia.common.c2c.BatteryCamParam;
import com.norvevia.common.c2c.C2CCommander;
import com.norvevia.common.c2c.C2CPeerConnector;
import com.norvevia.common.c2c.C2CProcess;
import com.norvevia.common.codec.MediaDecoder;
import com.norvevia.jalacam.std.setup.PeerSetupActivity;
import com.drabelix.IOTC.AVIOCTRLDEFs;
import com.drabelix.IOTC.Packet;
import com.drabelix.easyicam.Constants;
import com.drabelix.wrapper.CamCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PeerListFragment extends Fragment implements AdapterView.OnItemClickListener {
  
  private static final String TAG = PeerListFragment.class.getSimpleName();
  
  /**
   * Row data shared by reference with mAdapter, so it is cleared and refilled in place rather than
   * replaced.
   */
  private List<SparseArray<Object>> mListItems;
  private Adapter mAdapter;
  private TextView mNoItemsView;
  /**
   * Filled in onResume in the same order as mListItems, so a list position is also an index into
   * this array.
   */
  private Peer[] mPeers;
  /**
   * Created anew in onPreparedConnection for each attempt; PeerConnector and VideoDecoder later
   * relabel or dismiss it.
   */
  private ProgressDialog mConnectDialog;
  private PeerConnector mPeerConnector;
  /**
   * Set only while a stream is being prepared; VideoDecoder sets this field back to null itself
   * when it releases the line or hands it to MonitorActivity.
   */
  private VideoDecoder mVideoDecoder;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      mListItems = new ArrayList<SparseArray<Object>>(10);
      mAdapter = new Adapter(getActivity(), mListItems);
      // Created here, not in onCreateView, so onPause and onItemClick can query and cancel the
      // same connector for the fragment's whole life.
      mPeerConnector = new PeerConnector();
    } catch (NullPointerException ex) {
      Log.e(TAG, "NullPointerException:" + ex.toString());
    }
  }
  
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Activity activity = getActivity();
    FrameLayout layout = new FrameLayout(activity);
    layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    
    ListView listView = new ListView(activity);
    listView.setAdapter(mAdapter);
    // The getDrawable overload taking a Theme exists from API 21; older devices fall back to the
    // single-argument form.
    if (Build.VERSION.SDK_INT > 20) {
      listView.setDivider(this.getResources().getDrawable(R.drawable.list_bar, null));
    } else {
      listView.setDivider(this.getResources().getDrawable(R.drawable.list_bar));
    }
    listView.setDividerHeight(2);
    listView.setSelector(R.drawable.list_item_selector);
    listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    listView.setFooterDividersEnabled(true);
    listView.setOnItemClickListener(this);
    layout.addView(listView);
    
    // Placeholder stacked over the list in the FrameLayout; onResume makes it visible only when
    // there are no peers.
    TextView textView = new TextView(activity);
    textView.setText(R.string.sentence_not_any_profile);
    textView.setTextColor(Color.BLACK);
    textView.setVisibility(View.GONE);
    textView.setGravity(Gravity.CENTER);
    layout.addView(textView);
    mNoItemsView = textView;
    
    return layout;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Clearing first keeps rows from piling up each time the fragment resumes.
    mListItems.clear();
    try {
      // If a NullPointerException is thrown here or in the loop, the catch leaves the list empty
      // or partly filled and the adapter is still notified below.
      mPeers = PeerManager.getInstance(getActivity()).getPeers();
      if (mPeers.length == 0) {
        mNoItemsView.setVisibility(View.VISIBLE);
      } else {
        mNoItemsView.setVisibility(View.GONE);
      }
      SparseArray<Object> map;
      byte[] thumbnail;
      for (Peer peer : mPeers) {
        map = new SparseArray<Object>(3);
        thumbnail = peer.getThumbnail();
        if (thumbnail != null) {
          // 0: icon, 1: title, 2: message
          map.put(0, new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length)));
        }
        map.put(1, peer.getDescription());
        // For this fixed set of software-version strings the row shows only the part of the peer
        // id before the first "@", e.g. "abc@xyz" shows "abc"; an id without "@" is shown whole.
        // Any other version shows the full id.
        if(Constants.getSoftwareVersion(getActivity()).equals("com.drabelix.icareviewer") || Constants.getSoftwareVersion(getActivity()).equals("com.drabelix.spheraduo") || Constants.getSoftwareVersion(getActivity()).equals("com.drabelix.luvionconnect") 
    	|| Constants.getSoftwareVersion(getActivity()).equals("com.drabelix.carecamera") || Constants.getSoftwareVersion(getActivity()).equals("com.drabelix.ucarebaby")
    	|| Constants.getSoftwareVersion(getActivity()).equals("com.drabelix.mininanny") || Constants.getSoftwareVersion(getActivity()).equals("com.drabelix.alectobabycam20")){
        	String[] peerIdParts = peer.getPeerId().split("@");
        	map.put(2, peerIdParts[0]);
        }
        else{
        map.put(2, peer.getPeerId());
        }
        mListItems.add(map);
      }
    } catch (NullPointerException ex) {
      Log.e(TAG, "NullPointerException:" + ex.toString());
    }
    
    mAdapter.notifyDataSetChanged();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    // Leaving the screen closes the progress dialog and stops an attempt that is still running.
    if(mConnectDialog != null && mConnectDialog.isShowing()) {
      mConnectDialog.dismiss();
    }
    if(mPeerConnector.isConnecting()) {
      mPeerConnector.cancel();
    }
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Taps are ignored while an attempt runs, so only one connection is in progress at a time.
    if (mPeerConnector.isConnecting()) {
      return;
    }
    Peer peer = mPeers[position];
    mPeerConnector.start(peer);
  }
  
  
  /**
   * Connects to a tapped peer and reports each outcome to the user. Notification processing is
   * turned off at start and back on in onConnectCancelled, onCancel and processConnectFail.
   */
  private class PeerConnector extends C2CPeerConnector implements DialogInterface.OnCancelListener {
    /**
     * 60 * 1000 = 60000, passed to C2CPeerConnector.start as the attempt's timeout.
     */
    static final int CONNECT_TIMEOUT = 60 * 1000;
    
    
    public void start(Peer peer) {
      Application.setNotificationProcess(false, PeerListFragment.class.getSimpleName());
      super.start(peer, CONNECT_TIMEOUT);
    }
    
    @Override
    protected void onPreparedConnection(int lineId, Peer peer) {
      try {
        // A fresh dialog per attempt; cancelling it with the back key calls onCancel below, while
        // touches outside are ignored.
        mConnectDialog = new ProgressDialog(getActivity());
        mConnectDialog.setMessage(getString(R.string.ConnectingDot3));
        mConnectDialog.setCancelable(true);
        mConnectDialog.setCanceledOnTouchOutside(false);
        mConnectDialog.setOnCancelListener(this);
        mConnectDialog.show();
      } catch (NullPointerException ex) {
        Log.e(TAG, "NullPointerException:" + ex.toString());
      }
    }
    
    @Override
    protected void onConnectResult(int lineId, int resCode, Peer peer) {
      // A non-negative lineId is an open line; a negative one is the error code itself, which is
      // passed on to processConnectFail as resultCode.
      if (lineId >= 0) {
        mConnectDialog.setMessage(getString(R.string.StreamingDot3));
        // The dialog stays up, now showing the streaming text, until VideoDecoder reports the
        // first frame or the user cancels.
        mVideoDecoder = new VideoDecoder(lineId, peer);
      } else {
        mConnectDialog.dismiss();
        this.processConnectFail(lineId, peer);
      }
    }
    
    @Override
    protected void onConnectCancelled(Peer peer, boolean isTimeout) {
      // isTimeout picks the toast: user cancel when false, timeout when true; no toast if the
      // fragment has no activity.
      mConnectDialog.dismiss();
      try {
        Activity activity = getActivity();
        if(activity != null) {
          if(!isTimeout) {
            Toast.makeText(activity, R.string.UserCancel, Toast.LENGTH_SHORT).show();
          } else { //timeout
            Toast.makeText(activity, R.string.Timeout, Toast.LENGTH_SHORT).show();
          }
        }
      } catch (NullPointerException ex) {
        Log.e(TAG, "NullPointerException:" + ex.toString());
      }
      Application.setNotificationProcess(true, PeerListFragment.class.getSimpleName());
    }
    
    // OnCancelListener for ProgressDialog
    @Override
    public void onCancel(DialogInterface dialog) {
      // Stops the attempt in the base class first; if a stream was already set up, the decoder is
      // also released and its line terminated.
      cancel();
      
      try {
        if(mVideoDecoder != null) {
          Toast.makeText(getActivity(), R.string.UserCancel, Toast.LENGTH_SHORT).show();
          mVideoDecoder.relesae();
        }
      } catch (NullPointerException ex) {
        Log.e(TAG, "NullPointerException:" + ex.toString());
      }
      Application.setNotificationProcess(true, PeerListFragment.class.getSimpleName());
    }
    
    private void processConnectFail(int resultCode, final Peer peer) {
      // Known negative codes map to specific messages; any other code, e.g. -99, falls to
      // Unknown_Reason.
      String desc = null;
      
      switch(resultCode) {
      case -140:
        desc = getString(R.string.Camera_No_Response);
        break;
      case -130:
        desc = getString(R.string.Camera_Busy);
        break;
      case -120:
        desc = getString(R.string.Camera_Offline);
        break;
      case -30:
        desc = getString(R.string.No_Resource);
        break;
      case -20:
        desc = getString(R.string.Socket_Error);
        break;
      case -11:
        desc = getString(R.string.Local_Busy);
        break;
      case -4:
        desc = getString(R.string.Server_Disconnect);
        break;
      case -2:
        desc = getString(R.string.Unauthorized);
        break;
      case -18:
        desc = getString(R.string.Invalid_Args);
        break;
      case -17:
        desc = getString(R.string.Unavailable);
        break;
      case -16:
        desc = getString(R.string.Relay_No_Response);
        break;
      case -15:
        desc = getString(R.string.Relay_Fail);
        break;
      case -14:
        desc = getString(R.string.Timeout);
        break;
      default:
        desc = getString(R.string.Unknown_Reason);
        
      }
      try {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setIcon(android.R.drawable.ic_dialog_alert);
        dlg.setTitle(R.string.Unfortunately);
        // For example resultCode -120 gives the Connect_Fail text, " (-120)", a newline, then the
        // Camera_Offline text.
        dlg.setMessage(getString(R.string.Connect_Fail) + " (" + resultCode + ")\n" + desc);
        dlg.setCancelable(false);
        // Retry starts a new attempt with the same peer through the fragment's connector; Cancel
        // just closes the dialog.
        dlg.setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {					
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mPeerConnector.start(peer);
          }
        });
        dlg.setNegativeButton(R.string.Cancel, null);
        dlg.show();
      } catch (NullPointerException ex) {
        Log.e(TAG, "NullPointerException:" + ex.toString());
      }
      
      Application.setNotificationProcess(true, PeerListFragment.class.getSimpleName());
    }
  }
  
  /**
   * Registers itself as the media-stream callback of the shared C2CProcess and as a decode
   * callback of the shared MediaDecoder, forwarding received video frames to the decoder until the
   * first one is decoded.
   */
  private class VideoDecoder implements C2CHandle.MediaStreamCallback, MediaDecoder.VideoDecodeCallback {
    /**
     * Holds Integer.MIN_VALUE only until the constructor stores the connected line id.
     */
    private int lineId = Integer.MIN_VALUE;
    private Peer peer;
    private C2CProcess c2c;
    private MediaDecoder decoder;
    
    public VideoDecoder(int lineId, Peer peer) {
      this.lineId = lineId;
      this.peer = peer;
      
      c2c = C2CProcess.getInstance();
      c2c.setMediaStreamCallback(this);
      
      decoder = MediaDecoder.getInstance();
      decoder.initialize(false);
      decoder.addVideoDecodeCallback(this);
      decoder.startProcess();
    }
    
    /**
     * Full teardown used when the user cancels: stops and releases the decoder, detaches from
     * C2CProcess and terminates the line. The null check makes a second call do nothing, and
     * synchronization with onFirstFrameDecoded lets only one of teardown or hand-off act.
     */
    public synchronized void relesae() {
      if (decoder != null) {
        decoder.stopProcess();
        decoder.removeVideoDecodeCallback(this);
        decoder.release();
        decoder = null;
        c2c.setMediaStreamCallback(null);
        c2c.terminate(lineId);
        mVideoDecoder = null;
      }
    }
    
    @Override
    public void receiveAudioStream(int streamLineId, byte[] audioData, int offset, int length, int cType, int fType) {
      // ignore for unused
    }
    
    @Override
    public void receiveVideoStream(int streamLineId, byte[] vedioData, int offset, int length, int cType, int fType, int width, int height) {
      // Frames that arrive before decoding has started, or after hand-off or release set decoder
      // to null, are dropped.
      if (decoder != null && decoder.isStarted()) {
        decoder.putVideoFrameDecode(vedioData, offset, length, cType, fType, width, height);
      }
    }
    
    @Override
    public void onVideoDecoded(byte[] yuv720Data, int width, int height, int format) {
      // ignore for unused
    }
    
    @Override
    public synchronized void onFirstFrameDecoded(byte[] yuvData, int width, int height, int format) {
      mConnectDialog.dismiss();
      
      if (decoder != null) {
        decoder.stopProcess();
        decoder.removeVideoDecodeCallback(this);
        decoder = null;
        c2c.setMediaStreamCallback(null);
        c2c = null;
        mVideoDecoder = null;
        
        try {
        				startActivity(new Intent(getActivity(), MonitorActivity.class)
				.putExtra("peer", (Parcelable) peer).putExtra("line.id", lineId));
        				
        } catch (NullPointerException ex) {
          Log.e(TAG, "NullPointerException:" + ex.toString());
        }
      }
    }
  }
  
  
  /**
   * Adds setup-button handling to PeerListAdapter; positions index mPeers just as list clicks do.
   */
  private class Adapter extends PeerListAdapter {
    public Adapter(Context context, List<SparseArray<Object>> listItems) {
      super(context, listItems);
    }
    
    
    @Override
    public void onSetupItemClick(int position, View view) {
      Peer peer = mPeers[position];
      byte[] content = AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent();
      
      TfCommand cmd = new TfCommand(peer);
      // Sends a device-info request as a byte message of type 816; a reply of type 817 is handled
      // in onByteCommandSuccess. Any outcome then queries the settings and opens them.
      cmd.setByteMessage(816, content, content.length);
      cmd.send();
    }
    
    /**
     * In every outcome it dismisses its dialog and sends a BCAMQueryCommand, unless the dialog was
     * cancelled first.
     */
    private class TfCommand extends CamCommand implements DialogInterface.OnCancelListener {
      private Peer mPeer;
      private ProgressDialog mProgressDialog;
      private boolean mFlag = false;
      
      
      public TfCommand(Peer peer) {
        // The first constructor argument is a random int from 0 to 999.
        super(new Random().nextInt(1000), 0, peer, 0);
        mPeer = peer;
        
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.setMessage(getString(R.string.Quering_Dot3));
      }
      
      @Override
      protected void onCommandSuccess(CamCommand command, String message) {
        if(mFlag) { return; }
        mProgressDialog.dismiss();
        new BCAMQueryCommand(mPeer).send();
      }
      
      @Override
      protected void onByteCommandSuccess(CamCommand command, int msgtype, byte[] message) {
        if(mFlag) { return; }
        mProgressDialog.dismiss();
        // The query is sent before the reply is parsed, so parsing never delays it.
        new BCAMQueryCommand(mPeer).send();
        
        // A reply of type 817 is read as two 16-byte strings at offsets 0 and 16, and
        // little-endian ints at offsets 32, 40 and 44.
        if(msgtype == 817) {
          try {
            byte[] tmpbyte1 = new byte[16];
            byte[] tmpbyte2 = new byte[16];
            System.arraycopy(message, 0, tmpbyte1, 0, 16);//get share folder name
            System.arraycopy(message, 16, tmpbyte2, 0, 16);//get file share folder name
            String sharefoldername = Packet.getString(tmpbyte1);
            String filesharefoldername = Packet.getString(tmpbyte2);
            int TimeZone = Packet.byteArrayToInt_Little(message,32);
            int SDPresent = Packet.byteArrayToInt_Little(message,44);
            int frspace  = Packet.byteArrayToInt_Little(message,40);
            
          } catch (NullPointerException ex) {
            Log.e(TAG, "NullPointerException:" + ex.toString());
          }
        }
      }
      
      @Override
      protected void onCommandFail(int errCode) {
        // Logged before the mFlag check, so failures are logged even after the user cancelled.
        Log.e(TAG, "errorCode=" + errCode);
        if(mFlag) { return; }
        mProgressDialog.dismiss();
        new BCAMQueryCommand(mPeer).send();
      }
      
      public void send() {
        mProgressDialog.show();
        // If the commander refuses the command, the dialog closes and nothing else follows: no
        // query and no setup screen.
        if (!C2CCommander.getInstance().send(this)) {
          Log.e(TAG, "send BCAM command fail");
          mProgressDialog.dismiss();
        }
      }
      
      // OnCancelListener for ProgressDialog
      @Override
      public void onCancel(DialogInterface dialog) {
        // The command itself is not withdrawn; the flag only makes any later result be ignored, so
        // no query is sent.
        mFlag = true;
      }
    }
    
    /**
     * Opens PeerSetupActivity unless its dialog was cancelled: with the peer and the returned
     * BatteryCamParam on success, and with only the peer on failure or when sending is refused.
     */
    private class BCAMQueryCommand extends BatteryCamCommand implements DialogInterface.OnCancelListener {
      private Peer mPeer;
      private ProgressDialog mProgressDialog;
      private boolean mFlag = false;
      
      
      public BCAMQueryCommand(Peer peer) {
        super(new Random().nextInt(1000), 0, peer, new BatteryCamParam(), 0);
        mPeer = peer;
        
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.setMessage(getString(R.string.Quering_Dot3));
      }
      
      @Override
      protected void onCommandSuccess(BatteryCamCommand command, BatteryCamParam param) {
        if(mFlag) { return; }
        mProgressDialog.dismiss();
        
        try {
          startActivity(new Intent(getActivity(), PeerSetupActivity.class)
          .putExtra("peer", (Parcelable) command.getPeer()).putExtra("bcam.param", param));
          getActivity().overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
        } catch (NullPointerException ex) {
          Log.e(TAG, "NullPointerException:" + ex.toString());
        }
        
      }
      
      @Override
      protected void onCommandFail(int errCode) {
        Log.e(TAG, "errorCode=" + errCode);
        if(mFlag) { return; }
        mProgressDialog.dismiss();
        
        try {
          startActivity(new Intent(getActivity(), PeerSetupActivity.class).putExtra("peer", (Parcelable) mPeer));
          getActivity().overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
        } catch (NullPointerException ex) {
          Log.e(TAG, "NullPointerException:" + ex.toString());
        }
      }
      
      public void send() {
        mProgressDialog.show();
        // Unlike TfCommand.send, a refused send still opens the setup screen, with just the peer.
        if (!C2CCommander.getInstance().send(this)) {
          Log.e(TAG, "send BCAM command fail");
          mProgressDialog.dismiss();
          
          try {
            startActivity(new Intent(getActivity(), PeerSetupActivity.class).putExtra("peer", (Parcelable) mPeer));
            getActivity().overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
          } catch (NullPointerException ex) {
            Log.e(TAG, "NullPointerException:" + ex.toString());
          }
        }
      }
      
      // OnCancelListener for ProgressDialog
      @Override
      public void onCancel(DialogInterface dialog) {
        // Later results are ignored, so the setup screen does not open after a cancel.
        mFlag = true;
      }
    }
    
  }
}
