package com.fenmero.app.api.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import com.fenmero.app.utilities.StringUtility;

class ConnectWaiter extends Thread {
    final String ssid;
    final int networkId;
    final String callbackId;
    final WiFi wifi;

    ConnectWaiter(WiFi wifi, String ssid, int networkId, String callbackId) {
        this.wifi = wifi;
        this.ssid = ssid;
        this.networkId = networkId;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        WifiInfo wifiInfo;
        wifi.wifiManager.startScan();

        for (ScanResult scanResult : wifi.wifiManager.getScanResults()) {
            String ssid = StringUtility.normalize(scanResult.SSID);
            if (this.ssid.equals(ssid)) {

                if(networkId >= 0) {
                    for(WifiConfiguration wifiConfiguration : wifi.wifiManager.getConfiguredNetworks()) {
                        wifi.wifiManager.enableNetwork(wifiConfiguration.networkId,false);
                    }
                    wifi.wifiManager.enableNetwork(networkId, true);
                }

                break;
            }
        }
        
        for (int i = 0; i < 10; i++) {
            try {
                sleep(1000);
            } catch (Exception ex) {
            }

            wifiInfo = wifi.wifiManager.getConnectionInfo();
            wifi.wifiManager.getWifiState();
            if (null == wifiInfo) {
                continue;
            }
            String connectedSsid = StringUtility.normalize(wifiInfo.getSSID());

            if (ssid.equals(connectedSsid)) {
                wifi.resolveTransactionWithResult(callbackId, ssid);
                return;
            }
        }
        WiFi.rejectConnectFailed(wifi, callbackId);
    }
}
