/*
 * Builds timestamped file names and public external-storage directories for snapshots and
 * recordings, and passes finished files to the media scanner. The snapshot and recording helpers
 * get the folder name from a string resource or a literal. They then call getDirectory, which
 * creates DCIM, then that folder, then holdTag, then "Snapshot" or "Recording", level by level,
 * returning null if any level cannot be created.
 */
package com.norvevia.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Paths {
    private static final String TAG = Paths.class.getSimpleName();

    /**
     * offset is epoch milliseconds for Date. Prefix IMG and suffix jpg give "IMG_" plus the
     * formatted time plus ".jpg", while a null prefix or suffix also drops its underscore or dot.
     */
    public static String getFormattedName(String prefix, String suffix, long offset) {
        String _prefix = prefix == null ? "" : prefix+"_";
        String _suffix = suffix == null ? "" : "."+suffix;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.getDefault());
        return _prefix + formatter.format(new Date(offset)) + _suffix;
    }

    public static File getSnapshotDirectory(Context ctx, int resId, String holdTag) {
        return Paths.getSnapshotDirectory(ctx, ctx.getString(resId), holdTag);
    }

    public static File getSnapshotDirectory(Context ctx, String hiddenDir, String holdTag) {
        return Paths.getDirectory(ctx, Environment.DIRECTORY_DCIM, hiddenDir, holdTag, "Snapshot");
    }

    public static File getRecordingDirectory(Context ctx, int resId, String holdTag) {
        return Paths.getRecordingDirectory(ctx, ctx.getString(resId), holdTag);
    }

    public static File getRecordingDirectory(Context ctx, String hiddenDir, String holdTag) {
        return Paths.getDirectory(ctx, Environment.DIRECTORY_DCIM, hiddenDir, holdTag, "Recording");
    }

    /**
     * Existing directories are reused and null segments are skipped; the first level that can be
     * neither found nor created makes the whole call return null.
     */
    public static File getDirectory(Context ctx, String partDir, String... segs) {
        File dir = Environment.getExternalStoragePublicDirectory(partDir);
        if  (dir.exists() == false
          || dir.isDirectory() == false) {
            if (dir.mkdirs() == false) {
                Log.w(TAG, "create directory fail, path = " + dir);
                return null;
            }
        }

        if  (segs != null && segs.length != 0) {
            for (int i = 0, len = segs.length; i < len; ++i) {
                String seg = segs[i];
                if  (seg != null) {
                    File subDir = new File(dir, seg);
                    if  (subDir.exists()
                      && subDir.isDirectory()) {
                        dir = subDir;
                    } else if (subDir.mkdirs()) {
                        dir = subDir;
                    } else {
                        Log.w(TAG, "create directory fail, path = " + dir);
                        return null;
                    }
                }
            }
        }
        return dir;
    }

    /**
     * The MIME type comes from the file's extension and is null when the extension is unknown; no
     * completion listener is passed, so the caller is not told when the scan finishes.
     */
    public static void mediaScan(Context ctx, File file) {
        String path = Uri.fromFile(file).toString();
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        MediaScannerConnection.scanFile(ctx,
                new String[] { file.toString() }, new String[] { type }, null);
    }
}
