/*
 * Stateless static helpers: device identifiers read from system settings and Wi-Fi, and a
 * positional map built from a String array.
 */
package com.galnotra.sdk.uni.inde;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;

public class Utils {

    public static String getAndroidId(Context context) {
        // Null when the setting has no value.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Wi-Fi MAC address, or null when the device has none.
     */
    public static String getMacAddress(Context context) {
        // The application context is used so the service does not hold on to an activity.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Recent Android versions give apps a fixed placeholder here instead of the real address.
        return info == null ? null : info.getMacAddress();
    }

    /**
     * Puts each element under "param1", "param2", ... in order.
     */
    public static Map<String, String> createParameterMapFromArray(String[] params) {
        // LinkedHashMap keeps insertion order, so {"a","b"} iterates as param1=a and then
        // param2=b. An empty array gives an empty map.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i++) {
            map.put("param" + (i + 1), params[i]);
        }
        return map;
    }
}
