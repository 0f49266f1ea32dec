/*
 * Drives the device's Wi-Fi through the system WifiManager taken from DeepSDK's application
 * context. It switches the radio, joins a network, and reads the current SSID, the local address
 * and the subnet broadcast address. UdpManager uses the broadcast and local-address calls for its
 * raw sends and for its ip:port registration.
 */
package com.pelriro.deepsdk.io.wireless;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.protocol.pack.WifiAccess;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkManager {

    public static final String TAG = "NetworkManager";

    private static final Singleton<NetworkManager> instance=new Singleton<NetworkManager>() {

        @Override
        protected NetworkManager create() {
            return new NetworkManager();
        }
    };
    public static NetworkManager getInstance()
    {
        return instance.get();
    }

    /**
     * Resolved when the single instance is built, so DeepSDK must already have its application
     * context by the first getInstance().
     */
    private WifiManager wifiManager = (WifiManager) DeepSDK.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    private NetworkManager()
    {

    }

    public boolean isWifiEnabled()
    {
        return wifiManager.isWifiEnabled();
    }

    public void enableWifi()
    {
        wifiManager.setWifiEnabled(true);
    }

    public void disableWifi()
    {
        wifiManager.setWifiEnabled(false);
    }

    public void connect(WifiAccess access)
    {

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + access.ssid + "\"";
        // The name and the key are wrapped in double quotes, as the platform takes plain text.
        conf.preSharedKey = "\"" + access.key + "\"";
        // Marking the network hidden makes the platform probe for it by name even when it does not
        // broadcast its SSID.
        conf.hiddenSSID = true;
        int id = wifiManager.addNetwork(conf);

        // addNetwork returns -1 on failure, and then nothing is enabled. enableNetwork with true
        // also disables the other saved networks.
        if (id != -1)
        {
            wifiManager.enableNetwork(id, true);
            wifiManager.reconnect();
        }
    }

    public String getCurrentSSID()
    {
        return wifiManager.getConnectionInfo().getSSID();
    }


    public String getIp() {
        try {
            // Interfaces and addresses are scanned in system order, and the first non-loopback
            // IPv4 text is returned. null comes back when there is none or when the lookup throws.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // IPv6 text always holds a colon, so a missing colon marks IPv4.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (isIPv4) //获取ipv4地址
                            return sAddr;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * 获取广播地址,对于有IP地址为:192.168.1.123　　子网掩码为 255.255.255.000 的广播地址为: 192.168.1.255 。
     * 这里,只要把IP地址与上子网掩码,得到网段地址.(192.168.1.000). 再把上子地址或数码的反码(000.000.000.255),
     * 即可以得到广播地址: ( 192.168.1.255)
     */
    public InetAddress getBroadcastAddress() throws IOException {
        // The AND with the mask keeps the network part, and the OR with its inverse sets every
        // host bit.
        int broadcast = (wifiManager.getDhcpInfo().ipAddress & wifiManager.getDhcpInfo().netmask) | ~wifiManager.getDhcpInfo().netmask;
        byte[] quads = new byte[4];
        // k = 0 copies bits 0-7 into quads[0] and k = 3 copies bits 24-31 into quads[3], so the
        // low byte becomes the first octet.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }


    public String getLocalIpAddress() {
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }
}
