/*
 * Groups static helpers that hold no state: checking whether a service is running, handing a file
 * to the media scanner, decoding Wi-Fi capability strings, reading the Wi-Fi IPv4 address and
 * deriving a broadcast address from it. It also gives the local time zone offset in hours,
 * requests runtime permissions and opens the app's settings screen. The dotted IPv4 string from
 * getWiFiIpAddress is the form getBroadcastIpV4 expects. WiFiCapability values come only from
 * parseWiFiCapabilities, since its constructor is private.
 */
package com.norvevia.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class AppUtils
{
    private final static String TAG = AppUtils.class.getSimpleName();

    public static boolean isServiceRunning(Context context, Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the fully qualified class name of each running service; the first match
        // returns true, and an empty list or no match gives false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (service.service.getClassName().equals(serviceClass.getName()))
            {
                return true;
            }
        }
        return false;
    }

    public static void mediaScan(Context context, File file)
    {
        // The extension is taken from the file's URI string, so a file without a recognised
        // extension gives a null MIME type, which is passed on unchanged.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        String[] paths = { file.toString() };
        String[] mimeTypes = { mimeType };
        // No completion callback is given, so the caller is not told when the scan ends.
        MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
    }

    /**
     * Holds an authentication level and cipher decoded from a scan result's capability string; it
     * has no setters, so the values set at construction never change.
     */
    public static final class WiFiCapability
    {
        public static final int AUTH_TYPE_NONE = 0;
        public static final int AUTH_TYPE_WEP  = 1;
        public static final int AUTH_TYPE_WPA  = 2;
        public static final int AUTH_TYPE_WPA2 = 3;

        public static final int ENC_TYPE_CCMP = 0;
        public static final int ENC_TYPE_TKIP = 1;

        /**
         * These defaults are always overwritten by the constructor, the only place the fields are
         * set.
         */
        private int authType = AUTH_TYPE_NONE;
        private int encType  = ENC_TYPE_CCMP;

        private WiFiCapability(int authType, int encType)
        {
            this.authType = authType;
            this.encType = encType;
        }

        public boolean isNeedAuthorization()
        {
            return authType != AUTH_TYPE_NONE;
        }

        public int getAuthorizationType()
        {
            return authType;
        }

        public int getEncriptionType()
        {
            return encType;
        }
    }

    public static WiFiCapability parseWiFiCapabilities(String capString)
    {
        int authType = WiFiCapability.AUTH_TYPE_NONE;
        int encType = WiFiCapability.ENC_TYPE_CCMP;

        // WPA2 must be tested before WPA because any string containing WPA2 also contains WPA; for
        // example [WPA2-PSK-CCMP][ESS] gives AUTH_TYPE_WPA2 and [WEP][ESS] gives AUTH_TYPE_WEP,
        // while a string with none of the three stays AUTH_TYPE_NONE.
        if (capString.contains("WPA2"))
        {
            authType = WiFiCapability.AUTH_TYPE_WPA2;
        }
        else if (capString.contains("WPA"))
        {
            authType = WiFiCapability.AUTH_TYPE_WPA;
        }
        else if (capString.contains("WEP"))
        {
            authType = WiFiCapability.AUTH_TYPE_WEP;
        }

        // Any TKIP in the string wins, so [WPA2-PSK-CCMP+TKIP] gives ENC_TYPE_TKIP even though
        // CCMP is listed; otherwise the CCMP default stays.
        if (capString.contains("TKIP"))
        {
            encType = WiFiCapability.ENC_TYPE_TKIP;
        }

        return new WiFiCapability(authType, encType);
    }

    public static String getWiFiIpAddress(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        // Convert little-endian to big-endian if needed
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
        {
            // After reversing, the address's first octet sits in the high byte, so BigInteger's
            // big-endian byte array lists the octets in address order.
            ip = Integer.reverseBytes(ip);
        }

        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();

        String ipAddress = "";

        try
        {
            // getHostAddress formats the bytes as a dotted string; on UnknownHostException the
            // empty string set above is returned.
            ipAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
        }
        catch (UnknownHostException ex)
        {
            Log.e(TAG, "Unable to get WiFi address.");
        }

        return ipAddress;
    }

    public static String getBroadcastIpV4(String ipv4)
    {
        String broadcastIP = "";

        // The dot is escaped because split takes a regular expression.
        String[] segs = ipv4.split("\\.");

        // Input that does not split into exactly four parts, such as 10.0.1, yields the empty
        // string.
        if (segs.length != 4)
        {
            return broadcastIP;
        }

        segs[3] = "255";

        broadcastIP = segs[0] + "." + segs[1] + "." + segs[2] + "." + segs[3];

        return broadcastIP;
    }

    public static long getTimeZoneOffset()
    {
        GregorianCalendar calendar = new GregorianCalendar();
        TimeZone timeZone = calendar.getTimeZone();
        // The offset includes any daylight saving in effect at the current instant.
        int offset = timeZone.getOffset(calendar.getTimeInMillis());
        // Conversion truncates toward zero, so a +5:30 zone (19800000 ms) gives 5 and a -3:30 zone
        // gives -3.
        return TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
    }

    /**
     * Requests those of the given permissions that are not yet granted
     *
     * @param activity current activity instance
     * @param permissionRequestCode request code
     * @param permissions array of permissions
     */
    public static void checkPermission(Activity activity, int permissionRequestCode, String[] permissions)
    {
        // A null or empty array requests nothing.
        if (permissions == null || permissions.length <= 0)
        {
            return;
        }

        List<String> permissionRequestList = new ArrayList<>();

        for (String name : permissions)
        {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, name))
            {
                permissionRequestList.add(name);
            }
        }

        int requestSize = permissionRequestList.size();

        // When every permission is already granted no request is made, so the activity gets no
        // permission result for this request code.
        if (requestSize == 0)
        {
            return;
        }

        String[] requestArray = new String[requestSize];

        permissionRequestList.toArray(requestArray);

        // Results arrive later in the activity's permission result callback, tagged with
        // permissionRequestCode.
        ActivityCompat.requestPermissions(activity, requestArray, permissionRequestCode);
    }

    /**
     * Opens the system app details settings screen for this app
     *
     * @param activity current activity instance
     * @throws NullPointerException if activity is null
     */
    public static void startInstalledAppDetailsActivity(final Activity activity)
    {
        if (activity == null)
        {
            throw new NullPointerException("activity is null");
        }

        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI names this app, so the settings screen opens on its own details page.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // The flags open the screen in a new task, keep it off the back stack once the user
        // leaves, and hide it from the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }
}
