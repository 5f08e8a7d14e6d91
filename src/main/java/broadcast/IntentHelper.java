package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

//
// アプリ内（ローカル）ブロードキャストの送受信を行なうユーティリティクラス（LocalBroadcastManagerのラッパ）
//
public final class IntentHelper {

	private final LocalBroadcastManager manager;

	private IntentHelper(Context context) {
		manager = LocalBroadcastManager.getInstance(context);
	}

	// LocalBroadcastManager自体がシングルトンのため、常に同じローカルブロードキャストを扱う
	public static IntentHelper getInstance(Context context) {
		return new IntentHelper(context);
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		manager.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		manager.unregisterReceiver(receiver);
	}

	public boolean sendBroadcast(Intent intent) {
		return manager.sendBroadcast(intent);
	}
}
