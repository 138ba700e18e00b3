package com.drabelix.easyicam;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The splash surface of the packages without a brand of their own: uCareBabySplash's drawing with
 * the app's package set, so it draws welcome_screen_logo on white.
 */
public class Splash extends uCareBabySplash {

	public Splash(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The package name decides what uCareBabySplash draws, and this app's gives
		// welcome_screen_logo on white.
		setPackage(context.getPackageName());
	}
}
