/*
 * Reads and changes the device's network state through Android system services. getNetworkType is
 * static and takes its own Context. The instance methods use the Context that the constructor
 * stores in a static field, so an instance must be built first, and each new instance replaces
 * that Context for all of them.
 */
package com.gallazo.w_dvp2p_hd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

public class NetworkHelper {
    protected static Uri APN_URI;
    private static Context context;
    private static ConnectivityManager mConnectivityManager;

    public NetworkHelper(Context appContext) {
        context = appContext;
        APN_URI = Uri.parse("content://telephony/carriers");
    }

    /**
     * Returns 0 with no active network and 1 on Wi-Fi. On mobile it returns 3 when the extra info
     * equals "cmnet" ignoring case and 2 otherwise. Every other network type gives -1.
     */
    public static int getNetworkType(Context ctx) {
        NetworkInfo activeNInfo = ((ConnectivityManager) ctx.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNInfo == null) {
            return 0;
        }
        int apnType = activeNInfo.getType();
        Log.e("NetworkUtils", "apnType real = " + apnType);
        if (apnType == ConnectivityManager.TYPE_MOBILE) {
            // the extra info may be null, which counts as not "cmnet"
            if (!"cmnet".equalsIgnoreCase(activeNInfo.getExtraInfo())) {
                return 2;
            }
            return 3;
        }
        if (apnType == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        return -1;
    }

    /**
     * Looks up a public ConnectivityManager method by name that takes one boolean and invokes it
     * with arg; a missing method or a failing call only prints a stack trace.
     */
    public void invokeConnectivityMethod(String methodName, boolean arg) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        Class<?> conMgrClass = mConnectivityManager.getClass();
        Class<?>[] argsClass = {Boolean.TYPE};
        try {
            Method method = conMgrClass.getMethod(methodName, argsClass);
            Boolean[] argsObjects = {arg};
            method.invoke(mConnectivityManager, argsObjects);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls setWifiEnabled only when the current Wi-Fi state differs from isEnable.
     */
    public void setWifi(boolean isEnable) {
        WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
        if (isEnable) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                return;
            }
            return;
        }
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }
}
