/*
 * Exposes getValue, setValue and deleteValue through the ApiBase method registry. Each one reads
 * "key" from its JSON argument and works on one private SharedPreferences file. Each settles its
 * transaction by resolving it, or by rejecting it when any exception is thrown. Writes and
 * removals are applied asynchronously with apply() and are then signalled through
 * BackupManager.dataChanged(). A restore request is issued once, as the last step of construction,
 * after all three methods are registered.
 */
package com.fenmero.app.api.cloudpreferences;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenmero.app.api.core.ApiBase;

import org.json.JSONObject;

/**
 * Key/value preferences kept in "apc_cloud_prefs" and reported to the Android backup service.
 * <p>
 * getValue falls back to the tracking preferences for "tracking_uuid" and copies the value over.
 * </p>
 */
public class CloudPreferences extends ApiBase {

    public CloudPreferences(final Context context) {
        super( context );
        registerMethod( "getValue", (transactionId, args) -> getValue(transactionId, args) );
        registerMethod( "setValue", (transactionId, args) -> setValue(transactionId, args) );
        registerMethod( "deleteValue", (transactionId, args) -> deleteValue(transactionId, args) );
        restoreFromBackup( );
    }

    private void restoreFromBackup() {
        BackupManager bmgr = new BackupManager( this.context );
        RestoreListener rl = new RestoreListener( );
        bmgr.requestRestore( rl );
    }

    private boolean deleteValue(String transactionId, JSONObject param) {
        try {
            // getString throws when "key" is absent, so a missing key ends in rejectTransaction
            // and nothing is removed.
            String key = param.getString( "key" );
            SharedPreferences apcPreferences = context.getSharedPreferences( ApcCloudPrefs, Context.MODE_PRIVATE );
            apcPreferences.edit( ).remove( key ).apply( );
            BackupManager bm = new BackupManager( this.context );
            bm.dataChanged( );

            resolveTransaction( transactionId );
        } catch (Exception e) {
            rejectTransaction( transactionId );
        }
        // Returns true on both paths; success or failure is reported only through the transaction.
        return true;
    }
    private boolean getValue(String transactionId, JSONObject param) {
        String value;

        try {
            String key = param.getString( "key" );

            SharedPreferences apcPreferences = context.getSharedPreferences( ApcCloudPrefs, Context.MODE_PRIVATE );
            // The null default tells a missing key apart from a stored value, and only a missing
            // key reaches the fallback below.
            value = apcPreferences.getString( key, null );

            if (null == value) {
                if (KEY_TRACKING_UUID.equals( key )) {
                    SharedPreferences preferences = context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
                    value = preferences.getString( key, null );

                    if (null != value) {
                        // After this copy, later reads of the tracking key are answered by the
                        // first lookup and no longer touch the tracking file.
                        apcPreferences.edit( ).putString( key, value ).apply( );
                        BackupManager bm = new BackupManager( this.context );
                        bm.dataChanged( );
                    }
                }
            }

            // value can still be null here, for example for an unknown key; the transaction is
            // then resolved with null, not rejected.
            resolveTransactionWithResult( transactionId, value );
        } catch (Exception e) {
            rejectTransaction( transactionId );
        }
        return true;
    }
    private boolean setValue(String transactionId, JSONObject param) {
        try {
            String key = param.getString( "key" );
            // Both fields are required; a missing "value" rejects the call before anything is
            // written.
            String value = param.getString( "value" );
            SharedPreferences apcPreferences = context.getSharedPreferences( ApcCloudPrefs, Context.MODE_PRIVATE );
            apcPreferences.edit( ).putString( key, value ).apply( );
            BackupManager bm = new BackupManager( this.context );
            bm.dataChanged( );

            resolveTransactionWithResult( transactionId, value );
        } catch (Exception e) {
            rejectTransaction( transactionId );
        }
        return true;
    }

    /**
     * ApcCloudPrefs is the backed-up store; PREFS is consulted only as the fallback source for
     * KEY_TRACKING_UUID.
     */
    private static final String ApcCloudPrefs = "apc_cloud_prefs";
    private static final String PREFS = "TRACKING_API_PREFS";
    private static final String KEY_TRACKING_UUID = "tracking_uuid";
}
