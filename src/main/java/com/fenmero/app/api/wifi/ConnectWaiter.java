/*
 * Runs on its own thread to finish a connect request. It triggers a Wi-Fi scan and waits up to ten
 * seconds for the scan-results broadcast. It then looks for the requested SSID among the
 * normalized scan results and, if found with a valid network id, asks the WifiManager to connect
 * to that network. Finally it polls the current connection once a second for up to ten seconds,
 * resolving the request named by callbackId with the SSID on the first match or rejecting it with
 * CONNECT_FAILED.
 */
package com.fenmero.app.api.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenmero.app.utilities.StringUtility;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        // Released by the receiver when scan results arrive; if startScan returns false there is
        // no wait, and the loop below reads whatever results the last scan left.
        final CountDownLatch scanned = new CountDownLatch(1);
        BroadcastReceiver scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanned.countDown();
            }
        };
        wifi.context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (wifi.wifiManager.startScan()) {
            try {
                scanned.await(10, TimeUnit.SECONDS);
            } catch (Exception ex) {
            }
        }
        wifi.context.unregisterReceiver(scanReceiver);

        for (ScanResult scanResult : wifi.wifiManager.getScanResults()) {
            String scannedSsid = StringUtility.normalize(scanResult.SSID);
            if (this.ssid.equals(scannedSsid)) {

                // A negative id skips enabling; each configured network is enabled without a
                // connect attempt before the target network is enabled with one.
                if(networkId >= 0) {
                    for(WifiConfiguration wifiConfiguration : wifi.wifiManager.getConfiguredNetworks()) {
                        wifi.wifiManager.enableNetwork(wifiConfiguration.networkId,false);
                    }
                    wifi.wifiManager.enableNetwork(networkId, true);
                }

                break;
            }
        }
        
        // Worst case is about twenty seconds: up to ten for the scan plus ten one-second polls,
        // and polling happens even when the SSID was not seen in the scan.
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
        wifi.rejectTransactionWithResult(callbackId, "CONNECT_FAILED");
    }
}
