/*
 * Forwards each broadcast it receives to the shared NetworkConnectivityManager, which re-reads the
 * network state and calls its callbacks; the intent itself is not read.
 */
package com.fenmero.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmero.app.network.NetworkConnectivityManager;

//
// ネットワーク接続状態の変化（CONNECTIVITY_ACTION）を受け取り、NetworkConnectivityManagerに反映する
//
public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkConnectivityManager.getInstance().update(context);
	}
}
