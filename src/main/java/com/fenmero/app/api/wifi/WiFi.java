/*
 * Exposes Wi-Fi operations as named methods of an ApiBase: the constructor registers each name
 * with a handler lambda, and the SSID, BSSID, scan-list and connect handlers are registered with
 * the coarse and fine location permissions. Every handler receives a callbackId and JSON
 * arguments, settles that request through resolveTransactionWithResult, resolveTransaction or
 * rejectTransactionWithResult with a string error code, and returns true. The connect handler adds
 * a network through the shared WifiManager and, when a connection is wanted, hands the rest to a
 * ConnectWaiter thread that settles the request later. Several handlers refuse outright on Android
 * 10 and newer.
 */
package com.fenmero.app.api.wifi;

import android.Manifest;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.utilities.StringUtility;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class WiFi extends ApiBase {
    /**
     * Package-private so ConnectWaiter can reach the same manager from its own thread.
     */
    final WifiManager wifiManager;

    public WiFi(Context context) {
        super(context);

        // Both location permissions are required for the handlers that read SSIDs, BSSIDs or scan
        // results, or that connect.
        String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        // Each lambda captures this rather than the field's value, so a handler sees wifiManager
        // once the assignment at the end of the constructor has run.
        registerMethodWithPermissions("getCurrentSSID", (callbackId, args) -> getCurrentSsid(callbackId, args), locationPermissions);
        registerMethodWithPermissions("getCurrentBSSID", (callbackId, args) -> getCurrentBssid(callbackId, args), locationPermissions);
        registerMethod("getStatus", (callbackId, args) -> getWifiStatus(callbackId, args));
        registerMethod("on", (callbackId, args) -> enableWifi(callbackId, args));
        registerMethod("off", (callbackId, args) -> disableWifi(callbackId, args));
        registerMethodWithPermissions("getSSIDList", (callbackId, args) -> listSsids(callbackId, args), locationPermissions);
        registerMethodWithPermissions("connect", (callbackId, args) -> connectNetwork(callbackId, args), locationPermissions);
        registerMethodWithPermissions("getAccessPointList", (callbackId, args) -> listAccessPoints(callbackId, args), locationPermissions);
        registerMethod("getConfiguredNetworks", (callbackId, args) -> listConfiguredNetworks(callbackId, args));
        registerMethod("hadConnected", (callbackId, args) -> checkHadConnected(callbackId, args));
        registerMethod("getCurrentIPv4Address", (callbackId, args) -> getCurrentIPv4Address(callbackId, args));
        registerMethod("getCurrentIPv6Address", (callbackId, args) -> getCurrentIPv6Address(callbackId, args));

        // Taken from the application context; getSystemService may return null, which
        // getCurrentSsid and getCurrentBssid check for.
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Adds a network from the ssid, password, security and allowConnect arguments; the request is
     * settled here on failure or when allowConnect is false, and otherwise later by ConnectWaiter.
     */
    private boolean connectNetwork(final String callbackId, final JSONObject args) {
        // Android 10 (API 29) and later are rejected before any argument is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rejectTransactionWithResult(callbackId, "NOT_SUPPORTED_IN_ANDROID10");
            return true;
        }
        try {
            // SecurityException and other failures from the state query map to PERMISSION_DENIED
            // and UNKNOWN_ERROR, the same codes used for the rest of the method.
            if (WifiManager.WIFI_STATE_ENABLED != wifiManager.getWifiState()) {
                rejectTransactionWithResult(callbackId, "DISCONNECT");
                return true;
            }
        } catch (SecurityException se) {
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
            return true;
        } catch (Exception ex) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
            return true;
        }

        // A missing or unreadable argument falls back to an empty string, so an absent security
        // value selects the open-network branch below.
        String ssid;
        try {
            ssid = args.getString("ssid");
        } catch (Exception ex) {
            ssid = "";
        }

        String password;
        try {
            password = args.getString("password");
        } catch (Exception ex) {
            password = "";
        }

        String security;
        try {
            security = args.getString("security");
        } catch (Exception ex) {
            security = "";
        }

        // Connecting is the default; only an explicit false skips ConnectWaiter and resolves right
        // after the network is added.
        boolean allowConnect;
        try {
            allowConnect = args.getBoolean("allowConnect");
        } catch (Exception ex) {
            allowConnect = true;
        }

        int addResult = -1;
        try {
            // Java matches case labels regardless of their order, so only the exact strings WPA
            // and WEP reach their cases; anything else, such as OPEN, lowercase wpa or an empty
            // string, uses the default open configuration listed first.
            switch(security) {
                default:
                    WifiConfiguration openWifiConfiguration = new WifiConfiguration();
                    // WifiConfiguration expects a plain-text SSID wrapped in double quotes, so an
                    // ssid of home is stored as "home" with the quotes included.
                    openWifiConfiguration.SSID = "\""+ssid+"\"";
                    // KeyMgmt.NONE with the authentication algorithms cleared describes a network
                    // with no key.
                    openWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                    openWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    openWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    openWifiConfiguration.allowedAuthAlgorithms.clear();

                    openWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    openWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    openWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    openWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    openWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    openWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                    // addNetwork returns the new network id, or -1 when the configuration is
                    // refused.
                    addResult = wifiManager.addNetwork(openWifiConfiguration);
                    wifiManager.saveConfiguration();
                    wifiManager.updateNetwork(openWifiConfiguration);

                    break;
                case "WPA":
                    WifiConfiguration wpaWifiConfiguration = new WifiConfiguration();
                    wpaWifiConfiguration.SSID = "\""+ssid+"\"";
                    wpaWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wpaWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    wpaWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wpaWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wpaWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    wpaWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wpaWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wpaWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wpaWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                    // A quoted preSharedKey is taken as an ASCII passphrase, in the same way the
                    // SSID is quoted above.
                    wpaWifiConfiguration.preSharedKey = "\""+password+"\"";
                    addResult = wifiManager.addNetwork(wpaWifiConfiguration);
                    wifiManager.saveConfiguration();
                    wifiManager.updateNetwork(wpaWifiConfiguration);
                    break;
                case "WEP":
                    WifiConfiguration wepWifiConfiguration = new WifiConfiguration();
                    wepWifiConfiguration.SSID = "\""+ssid+"\"";
                    wepWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                    wepWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wepWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    wepWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wepWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                    wepWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wepWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    wepWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wepWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                    // The password becomes WEP key slot 0 as quoted ASCII text, and slot 0 is the
                    // one used for transmitting.
                    wepWifiConfiguration.wepKeys[0] = "\""+password+"\"";
                    wepWifiConfiguration.wepTxKeyIndex = 0;

                    addResult = wifiManager.addNetwork(wepWifiConfiguration);
                    wifiManager.saveConfiguration();
                    wifiManager.updateNetwork(wepWifiConfiguration);
                    break;
            }
            // A negative id means the add failed and is reported as ILLEGAL_PARAMETER; a
            // non-negative id is passed to ConnectWaiter as the network to enable.
            if(addResult < 0) {
                rejectTransactionWithResult(callbackId, "ILLEGAL_PARAMETER");
            } else {
                if(allowConnect) {
                    // The request stays pending after this method returns; the thread resolves or
                    // rejects it once scanning and connection polling finish.
                    Thread watched = new ConnectWaiter(this, ssid, addResult, callbackId);
                    watched.start();
                } else {
                    resolveTransactionWithResult(callbackId, ssid);
                }
            }
        } catch (SecurityException se) {
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
        } catch (Exception ex) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Reports each cached scan result as a map of ssid, bssid, frequency, level and capabilities;
     * no new scan is started, so the list reflects the most recent scan and is empty if there is
     * none.
     */
    private boolean listAccessPoints(final String callbackId, final JSONObject args) {
        try {
            if (WifiManager.WIFI_STATE_ENABLED != wifiManager.getWifiState()) {
                rejectTransactionWithResult(callbackId, "DISCONNECT");
                return true;
            }

            ArrayList<Object> accessPoints = new ArrayList<>();

            if (WifiManager.WIFI_STATE_ENABLED == wifiManager.getWifiState()) {
                List<ScanResult> scanResults = wifiManager.getScanResults();

                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult scanResult = scanResults.get(i);
                    HashMap<String, Object> ap = new HashMap<>();

                    ap.put("ssid", StringUtility.normalize(scanResult.SSID));
                    ap.put("bssid", scanResult.BSSID);
                    ap.put("frequency", scanResult.frequency);
                    ap.put("level", scanResult.level);
                    ap.put("capabilities", scanResult.capabilities);

                    accessPoints.add(ap);
                }
            }
            resolveTransactionWithResult(callbackId, accessPoints);
        } catch (SecurityException se) {
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
        } catch (Exception ex) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Removes one leading and one trailing double quote, each only if present: "home" gives home,
     * "home gives home, and a lone quote character gives an empty string; a null argument throws
     * NullPointerException.
     */
    static String stripQuotes(String ssid) {
        if (ssid.startsWith("\"")) ssid = ssid.substring(1, ssid.length());
        if (ssid.endsWith("\"")) ssid = ssid.substring(0, ssid.length() - 1);
        return ssid;
    }

    /**
     * Lists saved networks as maps of normalized ssid, status text and networkId.
     */
    private boolean listConfiguredNetworks(final String callbackId, final JSONObject args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rejectTransactionWithResult(callbackId, "NOT_SUPPORTED_IN_ANDROID10");
            return true;
        }
        try {
            if (WifiManager.WIFI_STATE_ENABLED != wifiManager.getWifiState()) {
                rejectTransactionWithResult(callbackId, "DISCONNECT");
                return true;
            }

            ArrayList<Object> wifis = new ArrayList<>();

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

            // A null list from getConfiguredNetworks resolves with an empty list rather than
            // failing.
            if (configuredNetworks != null) {
                for (int i = 0, len = configuredNetworks.size(); i < len; i++) {
                    WifiConfiguration wifiConfiguration = configuredNetworks.get(i);
                    HashMap<String, Object> ap = new HashMap<>();
                    ap.put("ssid", StringUtility.normalize(wifiConfiguration.SSID));
                    String status;
                    // Status codes other than DISABLED, ENABLED and CURRENT are reported as an
                    // empty string.
                    switch (wifiConfiguration.status) {
                        case WifiConfiguration.Status.DISABLED:
                            status = "DISABLED";
                            break;
                        case WifiConfiguration.Status.ENABLED:
                            status = "ENABLED";
                            break;
                        case WifiConfiguration.Status.CURRENT:
                            status = "CURRENT";
                            break;
                        default:
                            status = "";
                    }
                    ap.put("status", status);
                    ap.put("networkId", wifiConfiguration.networkId);

                    wifis.add(ap);
                }
            }
            resolveTransactionWithResult(callbackId, wifis);
        } catch (SecurityException se) {
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
        } catch (Exception ex) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Resolves with the normalized BSSID of the current connection while Wi-Fi is enabled, and
     * rejects with NOT_SUPPORTED when it is off.
     */
    private boolean getCurrentBssid(final String callbackId, final JSONObject args) {
        // Covers a null result from getSystemService in the constructor.
        if (null == wifiManager) {
            rejectTransactionWithResult(callbackId, "ILLEGAL_PARAMETER");
            return true;
        }
        try {
            if (wifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String bssid = StringUtility.normalize(wifiInfo.getBSSID());
                resolveTransactionWithResult(callbackId, bssid);
            } else {
                rejectTransactionWithResult(callbackId, "NOT_SUPPORTED");
            }
        } catch (SecurityException se) {
            // Failures are logged under the Fenmero_WiFi tag before rejecting, unlike most other
            // handlers here.
            Log.e("Fenmero_WiFi", se.toString());
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
        } catch (Exception ex) {
            Log.e("Fenmero_WiFi", ex.toString());
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    private boolean getCurrentIPv4Address(final String callbackId, final JSONObject args) {
        try {
            ArrayList<String> ips = new ArrayList<>();
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                final NetworkInterface intf = en.nextElement();
                if (intf.isUp() && !intf.isLoopback() && !intf.isVirtual()) {
                    for (Enumeration<InetAddress> addrs = intf.getInetAddresses(); addrs.hasMoreElements(); ) {
                        final InetAddress inetAddr = addrs.nextElement();
                        if (inetAddr instanceof Inet4Address) {
                            ips.add(inetAddr.getHostAddress());
                        }
                    }
                }
            }
            String[] ipArr = new String[ips.size()];
            ips.toArray(ipArr);
            // Only SocketException from enumerating interfaces is turned into UNKNOWN_ERROR.
            resolveTransactionWithResult(callbackId, ipArr);
        } catch (SocketException se) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Uses the same interface filter as the IPv4 handler but keeps only IPv6 addresses scoped to a
     * wlan interface.
     */
    private boolean getCurrentIPv6Address(final String callbackId, final JSONObject args) {
        try {
            ArrayList<String> ips = new ArrayList<>();
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                final NetworkInterface intf = en.nextElement();
                if (intf.isUp() && !intf.isLoopback() && !intf.isVirtual()) {
                    for (Enumeration<InetAddress> addrs = intf.getInetAddresses(); addrs.hasMoreElements(); ) {
                        final InetAddress inetAddr = addrs.nextElement();
                        if (inetAddr instanceof Inet6Address) {
                            String ip = inetAddr.getHostAddress();

                            // The host address must be hex digits and colons followed by %wlan and
                            // digits; group 1 drops the scope, so fe80::1%wlan0 yields fe80::1,
                            // while fe80::1%rmnet0 or an address with no scope suffix is skipped.
                            Pattern pattern = Pattern.compile("([0-9A-Fa-f:]+)%wlan\\d+");
                            Matcher matcher = pattern.matcher(ip);
                            if (matcher.matches()) {
                                ips.add(matcher.group(1));
                            }
                        }
                    }
                }
            }

            String[] ipArr = new String[ips.size()];
            ips.toArray(ipArr);
            resolveTransactionWithResult(callbackId, ipArr);
        } catch (SocketException se) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Same flow as getCurrentBssid, resolving with the normalized SSID of the current connection
     * instead.
     */
    private boolean getCurrentSsid(final String callbackId, final JSONObject args) {
        if (null == wifiManager) {
            rejectTransactionWithResult(callbackId, "ILLEGAL_PARAMETER");
            return true;
        }
        try {
            if (wifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssid = StringUtility.normalize(wifiInfo.getSSID());
                resolveTransactionWithResult(callbackId, ssid);
            } else {
                rejectTransactionWithResult(callbackId, "NOT_SUPPORTED");
            }
        } catch (SecurityException se) {
            Log.e("Fenmero_WiFi", se.toString());
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
        } catch (Exception ex) {
            Log.e("Fenmero_WiFi", ex.toString());
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Resolves with one normalized SSID per cached scan result, in result order; several access
     * points sharing a name give repeated entries.
     */
    private boolean listSsids(final String callbackId, final JSONObject args) {
        try {
            if (WifiManager.WIFI_STATE_ENABLED != wifiManager.getWifiState()) {
                rejectTransactionWithResult(callbackId, "DISCONNECT");
                return true;
            }

            List<ScanResult> scanResults = wifiManager.getScanResults();
            String[] ssids = new String[scanResults.size()];

            for (int i = 0; i < scanResults.size(); i++) {
                ssids[i] = StringUtility.normalize(scanResults.get(i).SSID);
            }
            resolveTransactionWithResult(callbackId, ssids);
        } catch (SecurityException se) {
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
        } catch (Exception ex) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Resolves WIFI_ON or WIFI_OFF from isWifiEnabled; it needs no permissions and has no version
     * check.
     */
    private boolean getWifiStatus(final String callbackId, final JSONObject args) {
        try {
            String status = wifiManager.isWifiEnabled() ? "WIFI_ON" : "WIFI_OFF";
            resolveTransactionWithResult(callbackId, status);
        } catch (SecurityException se) {
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
        } catch (Exception ex) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Resolves true when a saved network's normalized SSID equals the trimmed ssid argument, and
     * false otherwise.
     */
    private boolean checkHadConnected(final String callbackId, final JSONObject args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rejectTransactionWithResult(callbackId, "NOT_SUPPORTED_IN_ANDROID10");
            return true;
        }

        // Left null when the ssid argument is missing, which yields false below rather than a
        // rejection; the argument is read before the Wi-Fi state check.
        String ssid = null;
        try {
            ssid = args.getString("ssid").trim();
        } catch (Exception ex) {
        }

        try {
            if (WifiManager.WIFI_STATE_ENABLED != wifiManager.getWifiState()) {
                rejectTransactionWithResult(callbackId, "DISCONNECT");
                return true;
            }

            boolean find = false;
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (int i = 0, len = configuredNetworks.size(); i < len; i++) {
                    WifiConfiguration wifiConfiguration = configuredNetworks.get(i);
                    String configedSsid = StringUtility.normalize(wifiConfiguration.SSID);
                    // The loop keeps going after a match; find only ever changes from false to
                    // true.
                    if(ssid != null && ssid.equals(configedSsid)) {
                        find = true;
                    }
                }
            }

            resolveTransactionWithResult(callbackId, find);
        } catch (SecurityException se) {
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
        } catch (Exception ex) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Turns Wi-Fi off; rejected on Android 10 and later.
     */
    private boolean disableWifi(final String callbackId, final JSONObject args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rejectTransactionWithResult(callbackId, "NOT_SUPPORTED_IN_ANDROID10");
            return true;
        }
        try {
            wifiManager.setWifiEnabled(false);
            // Resolves right after the call, without waiting for the radio to change state.
            resolveTransaction(callbackId);
        } catch (SecurityException se) {
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
        } catch (Exception ex) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * Mirror of disableWifi that turns Wi-Fi on; here the version check sits inside the try, which
     * does not change the outcome.
     */
    private boolean enableWifi(final String callbackId, final JSONObject args) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                rejectTransactionWithResult(callbackId, "NOT_SUPPORTED_IN_ANDROID10");
                return true;
            }
            wifiManager.setWifiEnabled(true);
            resolveTransaction(callbackId);
        } catch (SecurityException se) {
            rejectTransactionWithResult(callbackId, "PERMISSION_DENIED");
        } catch (Exception ex) {
            rejectTransactionWithResult(callbackId, "UNKNOWN_ERROR");
        }
        return true;
    }
}
