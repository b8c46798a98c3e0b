/*
 * Answers two questions about the device's active network through ConnectivityManager: whether it
 * is connected at all, and whether it is connected fast. Both read the active NetworkInfo anew on
 * each call, so nothing is cached between calls.
 */
package com.ralrevex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null here means no active network, which both callers treat as offline.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** Connected on Wi-Fi, or on a mobile network of 3G speed or better. */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        // Any connected network that is neither Wi-Fi nor mobile counts as slow.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // The subtype names the mobile radio technology; e.g. LTE returns true, while GPRS, EDGE
        // or any subtype not listed falls to default and returns false.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            default:
                return false;
        }
    }
}
