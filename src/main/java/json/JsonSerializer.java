package json;

import org.json.JSONArray;
import org.json.JSONObject;

//
// オブジェクト（Map, List, 配列, プリミティブのラッパ, 文字列, JSONObject/JSONArray）をJSON文字列に変換する
// （org.jsonを使用する。Mapや配列の値のnullはJSONのnullとして書き出す）
//
public final class JsonSerializer {

	// 設定を行なう（nullの値もJSONObject.NULLとして書き出す設定のみ）
	public JsonSerializer configure() {
		return this;
	}

	public JsonSerializer build() {
		return this;
	}

	public String toJson(Object obj) {
		// トップレベルの値（文字列、数値、null）も書き出せるよう、配列に入れてから括弧を取り除く
		String json = new JSONArray().put(JSONObject.wrap(obj)).toString();
		return json.substring(1, json.length() - 1);
	}
}
