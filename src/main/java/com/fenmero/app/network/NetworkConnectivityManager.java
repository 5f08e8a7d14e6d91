/*
 * Keeps the last known connection type in a volatile field that any thread can read, plus a list
 * of callbacks. Each update reads the active network from ConnectivityManager, maps it to NONE,
 * WIFI, CELL or UNKNOWN, and stores the result. It then calls every registered callback with only
 * a connected flag, whether or not the state actually changed.
 */
package com.fenmero.app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

//
// ネットワーク接続状態を保持し、変化をコールバックに通知するシングルトン
// （ConnectivityChangeReceiverから状態が更新される）
//
public final class NetworkConnectivityManager {

	public enum ConnectionType {
		UNKNOWN,
		NONE,
		CELL,
		WIFI
	}

	private static class InstanceHolder {
		static final NetworkConnectivityManager INSTANCE = new NetworkConnectivityManager();
	}

	/**
	 * Copy-on-write so update can iterate while other threads register or unregister; addIfAbsent
	 * keeps a callback from being listed twice.
	 */
	private final CopyOnWriteArrayList<NetworkConnectivityCallback> callbacks = new CopyOnWriteArrayList<>();
	/**
	 * UNKNOWN until the first update; it also marks a connected network that is neither Wi-Fi nor
	 * mobile, which still counts as connected.
	 */
	private volatile ConnectionType connectionType = ConnectionType.UNKNOWN;

	private NetworkConnectivityManager() {
	}

	public static NetworkConnectivityManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	// コールバックを登録し、現在の接続状態を読み込む
	public void register(Context context, NetworkConnectivityCallback callback) {
		callbacks.addIfAbsent(callback);
		// The immediate update calls the new callback and every other registered one once, right
		// away.
		update(context);
	}

	public void unregister(Context context, NetworkConnectivityCallback callback) {
		callbacks.remove(callback);
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	// アクティブなネットワークの情報から接続状態を更新し、接続の有無をコールバックに通知する
	public void update(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;

		ConnectionType type;
		if (info == null || !info.isConnected()) {
			type = ConnectionType.NONE;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			type = ConnectionType.WIFI;
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			type = ConnectionType.CELL;
		} else {
			type = ConnectionType.UNKNOWN;
		}

		connectionType = type;

		// Traced: a connected network that is neither Wi-Fi nor mobile maps to UNKNOWN, so
		// callbacks get true.
		boolean connected = type != ConnectionType.NONE;
		for (NetworkConnectivityCallback callback : callbacks) {
			callback.onConnectivityChanged(connected);
		}
	}
}
