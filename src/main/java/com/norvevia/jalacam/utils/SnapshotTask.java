/*
 * Saves a Bitmap as a quality-100 JPEG on a background thread, into a per-peer snapshot directory
 * from Paths under a time-based file name, then asks AppUtils to media-scan it. doInBackground
 * returns 0 on success or a negative code: -1 no bitmap, -2 no directory, -3 compress failed, -4
 * file not openable, -5 I/O error. getFilePath reads mFile, which is set only after a successful
 * compress.
 */
package com.norvevia.jalacam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.bronci.jalacam.R;
import com.norvevia.common.AppUtils;
import com.norvevia.common.Paths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SnapshotTask extends AsyncTask<Void, Void, Integer>
{
    private static final String TAG = "SnapshotTask";
    private Context mContext;
    private Bitmap mBitmap;
    private String mPeerId;
    private File mFile;
    
    public SnapshotTask(Context context, String peerId, Bitmap bitmap)
        throws NullPointerException
    {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        
        // A null peer ID becomes an empty string before it reaches Paths.getSnapshotDirectory.
        String tmpPeerId = (peerId == null) ? "":peerId;
        
        mContext = context;
        mPeerId = tmpPeerId;
        mBitmap = bitmap;
    }
    
    /**
     * Only meaningful after doInBackground returned 0, because mFile is assigned only on that
     * path.
     */
    protected String getFilePath()
    {
        return mFile.toString();
    }
    
    @Override
    protected Integer doInBackground(Void... voids)
    {
        if (mBitmap == null) {
            Log.w(TAG, "snapshot fail (-1), bitmap is null");
            return -1;
        }
        File snapshotDir = Paths.getSnapshotDirectory(
        		mContext, R.string.app_suffix,
                mPeerId
        );
        
        if (snapshotDir == null) {
            Log.w(TAG, "snapshot fail (-2), get snapshot directory fail");
            return -2;
        }
        
        File shot = new File(snapshotDir,
            Paths.getFormattedName(
                null, "jpg", System.currentTimeMillis()));
        
        try {
            FileOutputStream fos = new FileOutputStream(shot);
            // A false return from compress closes the stream and leaves mFile unset.
            if (! mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.close();
                Log.w(TAG, "snapshot fail (-3), bitmap compress fail");
                return -3;
            }
            mFile = shot;
            fos.close();
            
            // 讓系統重新掃描此檔案
            AppUtils.mediaScan(mContext, mFile);
        }
        catch (FileNotFoundException e) {
            Log.w(TAG, "snapshot fail (-4), " + e.getMessage());
            return -4;
        }
        catch (IOException e) {
            Log.w(TAG, "snapshot fail (-5), " + e.getMessage());
            return -5;
        }
        
        return 0;
    }
}
