/*
 * Backup agent whose backup and restore pass straight to BackupAgentHelper but discard any
 * IOException, so a failure ends the operation quietly instead of propagating.
 */
package com.fenmero.app;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

//
// バックアップ及びリストア：
// onBackupとonRestoreメソッドはスーパークラスのメソッドをラップし、
// 発生したIOExceptionを無視する
//
public class BaseAppBackupAgent extends BackupAgentHelper {

	/**
	 * Final and empty: the superclass onCreate is not called, and no backup helpers are added
	 * here.
	 */
	@Override
	public final void onCreate() {
		// 何もしない
	}

	@Override
	public final void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
		try {
			super.onBackup(oldState, data, newState);
		} catch (IOException e) {
			// ignore
		}
	}

	@Override
	public final void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {
		try {
			super.onRestore(data, appVersionCode, newState);
		} catch (IOException e) {
			// ignore
		}
	}
}
