/*
 * Builds an about dialog from a title, version string and UID supplied by the caller, with an OK
 * button. The layout is inflated and filled in the constructor, so nothing updates after creation.
 * The dialog shares the static tap counter on MainActivity with the about activity. It applies the
 * same package-based hiding and engineer-mode rules, including copying the UID to the clipboard,
 * once per construction.
 */
package com.drabelix.easyicam;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bronci.jalacam.R;
import com.drabelix.wrapper.AVAPIsWrapper;

public class AboutDialog extends AlertDialog implements android.content.DialogInterface.OnClickListener{
	/**
	 * Kept for the clipboard lookup at the end of the constructor.
	 */
	Context context;
	public AboutDialog(Context context, String title, String version, String strUID){
		super(context);
		this.context = context;
		
		LayoutInflater dialogInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = dialogInflater.inflate(R.layout.about, null);
		setView(view);
		setTitle(title);

		// The button's listener is this dialog, whose onClick does nothing, so pressing OK simply
		// dismisses the dialog as AlertDialog buttons do by default.
		setButton(context.getText(R.string.ok), this);
		
		final TextView txtIOTCApis,txtAvapis,textView;
		ImageView ima;
		txtIOTCApis = (TextView)view.findViewById(R.id.txtIOTCAPIs);
		txtAvapis = (TextView)view.findViewById(R.id.txtAVAPIs);
		
		textView = (TextView)view.findViewById(R.id.txtLogo);
		ima = (ImageView)view.findViewById(R.id.imageLogo);
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap adds to the shared counter. Whether the engineer-mode rows show is
				// decided only when a dialog is built, so reaching ten taps takes effect on the
				// next dialog.
				MainActivity.nShowMessageCount++;
				if(MainActivity.nShowMessageCount >= 10)
				{
					Toast.makeText(AboutDialog.this.getContext(), "Engineer Mode", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		TextView txt = (TextView)view.findViewById(R.id.txtVersion);
		txt.setText(version);
		
		txtIOTCApis.setText(getIOTCAPis());
		txtAvapis.setText(getAVAPis());
		
		txt = (TextView)view.findViewById(R.id.txtMobileUUID);
		txt.setText(strUID);
		
		TextView cap = (TextView)view.findViewById(R.id.iotapiStr);
		TextView cap1 = (TextView)view.findViewById(R.id.avapiStr);
		// Here txt refers to the UID row, so these package names hide it along with both API rows
		// and their captions.
		if(Constants.getSoftwareVersion(getContext()).equals("com.drabelix.icareviewer") || 
				Constants.getSoftwareVersion(getContext()).equals("com.drabelix.spheraduo") || 
				Constants.getSoftwareVersion(getContext()).equals("com.drabelix.luvionconnect") || 
				Constants.getSoftwareVersion(getContext()).equals("com.drabelix.carecamera") || 
				Constants.getSoftwareVersion(getContext()).equals("com.drabelix.ucarebaby")|| 
				Constants.getSoftwareVersion(getContext()).equals("com.drabelix.mininanny")|| 
				Constants.getSoftwareVersion(getContext()).equals("com.drabelix.alectobabycam20"))
		{
			txtIOTCApis.setVisibility(View.GONE);
			txtAvapis.setVisibility(View.GONE);
			txt.setVisibility(View.GONE);
			cap.setVisibility(View.GONE);
			cap1.setVisibility(View.GONE);
		}
		
		// Checked after the hiding above, so engineer mode makes the UID row visible again and
		// places strUID on the clipboard.
		if (MainActivity.nShowMessageCount >= 10)
		{
			txt.setVisibility(View.VISIBLE);
			
			ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		    ClipData clip = ClipData.newPlainText("label", strUID);
		    cm.setPrimaryClip(clip);
		}
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	private String getIOTCAPis() {
		return "";
	}

	private String getAVAPis() {
		byte[] avVersion = new byte[4];
		
		int int_value = AVAPIsWrapper.avGetAVApiVer();
		
		StringBuffer ret = new StringBuffer();
		
        avVersion[3] = (byte) int_value;
        avVersion[2] = (byte) (int_value >>> 8);
        avVersion[1] = (byte) (int_value >>> 16);
        avVersion[0] = (byte) (int_value >>> 24);
		
		return ret.append(avVersion[0] & 0xFF).append('.').append(avVersion[1] & 0xFF).append('.').append(avVersion[2] & 0xFF).append('.').append(avVersion[3] & 0xFF).toString();
	}
}
