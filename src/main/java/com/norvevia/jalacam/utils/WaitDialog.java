/*
 * Builds a loading dialog with an animated drawable, fixed default text and background colours,
 * and text taken from a string resource; build also applies padding.
 */
package com.norvevia.jalacam.utils;

import android.content.Context;

import com.bronci.jalacam.R;

public class WaitDialog extends LoadingDialog {

	private static final int DEF_TEXT_COLOR = 0xFFE4F8BE;
	private static final int DEF_BACKGROUND_COLOR = 0xFF4A4A4A;

	public static WaitDialog build(Context context, int resID) {
		WaitDialog loadingDialog = new WaitDialog(context, resID);
		loadingDialog.setPadding(40, 15, 40, 15);
		return loadingDialog;
	}

	/**
	 * Here resID names a string resource: it is resolved to text, and the loading animation is
	 * used as the drawable.
	 */
	public WaitDialog(Context ctx, int resID) {
		this(ctx, R.drawable.anim_loading, ctx.getResources().getString(resID));
	}

	public WaitDialog(Context ctx, int resID, String text) {
		super(ctx, resID, text, DEF_TEXT_COLOR, DEF_BACKGROUND_COLOR);
	}
}
