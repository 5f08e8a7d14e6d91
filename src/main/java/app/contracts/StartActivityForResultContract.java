package app.contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * {@link ActivityResultContract}でparseResultメソッドのみを実装したもの
 *
 *  別のアクティビティを起動させ,結果メソッドのみを連携するクラスです.
 *
 **/
public final class StartActivityForResultContract extends ActivityResultContract {

   /**
    * 起動するインテントをそのまま返します.
    *
    * @param context  コンテキスト
    * @param input   起動するインテント
    * @return 起動するインテント
    *
    **/
   @Override
   public Intent createIntent(Context context, Object input) {
      // The input must already be an Intent. It is launched unchanged, and any other type fails
      // the cast.
      return (Intent) input;
   }

   /**
    * 別のアクティビティを起動させ,結果メソッドパラメータ付きで連携するメソッドです.
    * 結果コードとintentを併せて返します
    *
    * @param resultCode  要求結果コード
    * @param intent   起動したインテント
    * @return 結果コードとインテントそのもの
    *
    **/
   @Override
   public ActivityResult parseResult(int resultCode,  Intent intent) {
      // resultCode is not checked and the intent may be null, so callers must check both.
      return new ActivityResult(resultCode, intent);
   }
}
