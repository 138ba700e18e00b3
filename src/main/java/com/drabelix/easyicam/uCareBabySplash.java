/*
 * Draws a splash screen once, whenever the surface reports its size. It draws either a background
 * image or plain white, then a centred logo and the version text in the bottom-left corner.
 * setVersion and setPackage must be called before the surface is sized, because surfaceChanged
 * reads both fields and calls equals on the package string. Bitmaps come from raw resources
 * through the static decoding helper.
 */
package com.drabelix.easyicam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bronci.jalacam.R;

import java.io.IOException;
import java.io.InputStream;

public class uCareBabySplash extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mSurfaceHolder = null;
	private Context mContext;

	private String mVersion;
	/**
	 * Placeholders until surfaceChanged supplies the real size.
	 */
	private int mScreenWidth = 1, mScreenHeight = 1;
    private String softwarePackage;

    public uCareBabySplash( Context context, AttributeSet attrs ) {
	  super( context, attrs );
	  mContext = context;
		
      // create the surface holder for this surface
	  mSurfaceHolder = getHolder();
	  mSurfaceHolder.addCallback( this );
    }
	
    public void surfaceCreated( SurfaceHolder holder )
    {
    }

    public void surfaceChanged( SurfaceHolder holder, int fmt, int w, int h )
    {
    	mScreenWidth = w;
    	mScreenHeight = h;

		//Paint to draw text
        TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textPaint.setTextSize(20);
		textPaint.setAntiAlias(true);
		textPaint.setARGB(0xC8, 0xff, 0xff, 0xff);

		Bitmap logo_bitmap;
        Bitmap bg_bitmap;

		if (this.softwarePackage.equals("com.drabelix.mininanny")) {
            logo_bitmap = uCareBabySplash.getTextureFromBitmapResource(mContext, R.drawable.splash_logo);
        } else {
            logo_bitmap = uCareBabySplash.getTextureFromBitmapResource(mContext, R.drawable.welcome_screen_logo);
        }
        bg_bitmap = uCareBabySplash.getTextureFromBitmapResource(mContext, R.drawable.bg_welcome);

    	// With a 1080x1920 surface, xpos is 270 and the square logo is 540 pixels wide, with ypos
    	// (1920-540)/2 = 690.
    	int xpos = mScreenWidth/4;
    	int icon_w = xpos * 2;
    	int ypos = (mScreenHeight - icon_w) / 2;
    	int icon_h = icon_w;

        if (this.softwarePackage.equals("com.drabelix.mininanny")) {
            // logo keeps its 820x447 aspect ratio
            icon_w = mScreenWidth / 2;
            // For a 1080-wide surface, icon_w is 540 and icon_h is 540*447/820 = 294, giving ypos
            // (1920-294)/2 = 813, while xpos stays 270.
            icon_h = icon_w * 447 / 820;
            ypos = (mScreenHeight - icon_h) / 2;
        }

    	
		// Despite its name, this rectangle is the destination: the background bitmap is stretched
		// to cover the whole surface.
		Rect src_rect = new Rect(0, 0, mScreenWidth, mScreenHeight);
		      
        // handles working with the canvas
		Canvas canvas = mSurfaceHolder.lockCanvas( null );
		// lockCanvas can return null when the surface is not ready; nothing is then drawn and no
		// unlock is needed.
		if ( canvas != null ) {
            if (this.softwarePackage.equals("com.drabelix.mininanny")) {
                canvas.drawBitmap( bg_bitmap, null, src_rect, null );
            } else {
                canvas.drawColor(Color.WHITE);
            }

		  Rect dest_rect = new Rect(xpos, ypos, xpos + icon_w, ypos + icon_h);

		  // The baseline is 30 pixels above the bottom and 20 from the left, in bold white text at
		  // alpha 200.
		  canvas.drawText(mVersion, 20, mScreenHeight-30, textPaint);
		  canvas.drawBitmap( logo_bitmap, null, dest_rect, new Paint() );
		  mSurfaceHolder.unlockCanvasAndPost( canvas );
		}
    }

    public void surfaceDestroyed( SurfaceHolder holder )
    {
    }
    
	public void setVersion(String version)
	{
		mVersion = version;
	}

    public void setPackage(String _package) {
        this.softwarePackage = _package;
    }

	/**
	 * Decodes the raw resource stream and always closes it, ignoring any error from close; it
	 * returns null if decoding fails.
	 */
	public static Bitmap getTextureFromBitmapResource(Context context, int resourceId)
	{
	    Bitmap bmp = null;
	    InputStream is =  context.getResources().openRawResource(resourceId);
	    try
	    {
	    	bmp = BitmapFactory.decodeStream(is);
	    }
	    finally
	    {
	    	try
	    	{
	    		is.close();
	    	}
	    	catch (IOException e)
	    	{
	    		// Ignore.
	    	}
	    }
	    return bmp;
    } 
}
