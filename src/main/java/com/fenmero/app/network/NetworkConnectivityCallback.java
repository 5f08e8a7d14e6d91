package com.fenmero.app.network;

/**
 * ネットワーク接続状態の変化を受け取るコールバック
 */
public interface NetworkConnectivityCallback {

	/**
	 * ネットワーク接続状態が変化した場合に呼び出される
	 * @param connected 接続されている場合はtrue
	 */
	void onConnectivityChanged(boolean connected);
}
