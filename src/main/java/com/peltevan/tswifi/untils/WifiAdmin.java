/*
 * Wraps WifiManager for joining a network by SSID. IsExsits looks for a saved configuration,
 * CreateWifiInfo builds one for open, WEP or WPA-PSK security, and addNetwork registers and
 * enables it; getBSSID and disconnectWifi read and drop the current link. All state lives in the
 * system service, so the class holds nothing but the manager.
 */
package com.peltevan.tswifi.untils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Connects to Wi-Fi networks through WifiManager: looks up, creates and enables configurations.
 */
public class WifiAdmin {
    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        // The application context is used so that the manager keeps no Activity alive.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * BSSID of the network the device is connected to, or null.
     */
    public String getBSSID() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    public void disconnectWifi(int netId) {
        // The network is disabled before the disconnect, so the system does not rejoin it
        // automatically.
        mWifiManager.disableNetwork(netId);
        mWifiManager.disconnect();
    }

    /**
     * The configured network of this SSID, or null.
     */
    public WifiConfiguration IsExsits(String SSID) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Saved configurations keep the SSID in double quotes, so a caller's Home is
                // compared as "\"Home\"".
                if (("\"" + SSID + "\"").equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * type 1 is an open network, 2 WEP and 3 WPA/WPA2 with a pre-shared key.
     */
    public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is quoted for the same reason, which also lets IsExsits find this configuration
        // later.
        config.SSID = "\"" + SSID + "\"";
        if (Type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (Type == 2) {
            // A quoted key is read as an ASCII passphrase rather than as hex digits. Both 40- and
            // 104-bit WEP ciphers are allowed, so either key length works.
            config.wepKeys[0] = "\"" + Password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (Type == 3) {
            // The pre-shared key is quoted so it is taken as a passphrase. TKIP and CCMP are both
            // allowed, so WPA and WPA2 access points both match.
            config.preSharedKey = "\"" + Password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        }
        return config;
    }

    /**
     * Adds the configuration and enables it; false when it could not be added.
     */
    public boolean addNetwork(WifiConfiguration wcg) {
        int netId = mWifiManager.addNetwork(wcg);
        // addNetwork gives -1 on failure, and the && skips enabling then. Passing true to
        // enableNetwork asks the system to disable the other networks, so the device moves to this
        // one.
        return netId != -1 && mWifiManager.enableNetwork(netId, true);
    }
}
