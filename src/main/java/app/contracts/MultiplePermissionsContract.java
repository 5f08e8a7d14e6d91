/*
 * Turns a permission request into the system's request-permissions intent, and turns the returned
 * intent into a map from each permission name to whether it was granted. createIntent only packs
 * the given String array as an extra. parseResult reads the permission and grant-result arrays
 * back and pairs them by index. It falls back to an empty map whenever the result is not OK or any
 * piece is missing.
 */
package app.contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * {@link ActivityResultContract}でparseResultメソッドのみを実装したもの
 *
 *  複数の許可をリクエストし,結果メソッドのみを連携するクラスです.
 *
 **/
public final class MultiplePermissionsContract extends ActivityResultContract {

    /**
     * 許可を要求するインテントを作ります.
     *
     * @param context  コンテキスト
     * @param input   要求する許可の配列(String[])
     * @return 許可要求のインテント
     *
     **/
    @Override
    public Intent createIntent(Context context, Object input) {
        // The input must be a String array; anything else fails the cast with ClassCastException.
        return new Intent(RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS)
                .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, (String[]) input);
    }

    /**
     * 複数の許可をリクエストし,結果メソッドパラメータ付きで連携するメソッドです.
     * intentから許可結果を取得し、許可ごとの付与状態を返します
     *
     * @param resultCode  要求結果コード
     * @param intent   許可結果のインテント
     * @return 許可結果戻り値(許可されたか否か)
     *
     **/
    @Override
    public Map parseResult(int resultCode, Intent intent) {
        // A cancelled or otherwise non-OK result gives an empty map, the same as when no data came
        // back.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }

        // returnValue = Map<key=String,value=Boolean>
        String[] permissions = intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS);
        int[] grantResults = intent.getIntArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS);

        if (grantResults != null && permissions != null) {
            Collection grantState = new ArrayList(grantResults.length);

            for (int element : grantResults) {
                grantState.add(element == PackageManager.PERMISSION_GRANTED);
            }

            // Example: permissions [CAMERA, LOCATION] with results [0, -1] give {CAMERA=true,
            // LOCATION=false}; zip stops at the shorter list, and toMap keeps the last value for a
            // repeated name.
            return MapsKt.toMap(CollectionsKt.zip(ArraysKt.toList(permissions), grantState));
        } else {
            return MapsKt.emptyMap();
        }
    }
}
