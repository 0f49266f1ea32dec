/*
 * Holds the system WifiManager, fetched once from DeepSDK's application context when the shared
 * instance is built, and defines the cipher categories a network can fall into.
 */
package com.pelriro.deepsdk.system;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Singleton;

import java.util.List;

public class NetworkHelper {

    public static final String TAG = NetworkHelper.class.getSimpleName();
    private static final Singleton<NetworkHelper> instanceHolder = new Singleton<NetworkHelper>() {
        @Override
        protected NetworkHelper create() {
            return new NetworkHelper();
        }
    };
    private WifiManager wifiManager;
    private List<ScanResult> scanResults;

    public static NetworkHelper getInstance() {
        return instanceHolder.get();
    }

    private NetworkHelper() {
        wifiManager = (WifiManager) DeepSDK.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    }

    /**
     * Four categories: WEP, WPA, open (no password) and an invalid marker.
     */
    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
    }
}
