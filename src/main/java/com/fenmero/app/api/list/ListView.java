/*
 * Shows a native list screen for a web request and reports which row was picked. showList turns
 * the request's JSON into parcelable ListApiItem rows and starts ListApiActivity for a result
 * under request code 1. onActivityResult later settles the same transaction with the chosen row's
 * index, or rejects it. The transaction id is put into the launch intent and read back from the
 * result intent, which is how the two halves find each other.
 */
package com.fenmero.app.api.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenmero.app.api.core.ApiBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListView extends ApiBase {
	public ListView(Context context) {
		super(context);

		// The lambda's boolean is passed back to the framework; showList returns false only when
		// there are no web contents.
		registerMethod("show", (transactionId, args) -> {
			return showList(transactionId, args);
		});
	}
	
	private boolean showList(final String transactionId, JSONObject args) {
		if(getWebContents() == null) {
			return false;
		}
		
		// The row layout flag is built from "type" by three switches: every type gets the title
		// bit, 2/4/6/8 add subtitle, 3/4/7/8 add value, and 5–8 add picture. For example, type 7
		// gives TITLE|VALUE|PICTURE. A missing or out-of-range type gives title only, since optInt
		// returns 0.
		int flag = ListApiItem.LIST_API_ITEM_TYPE_TITLE;
		
		switch (args.optInt("type")) {
			case 0: flag = ListApiItem.LIST_API_ITEM_TYPE_TITLE; break;
			case 1: flag = ListApiItem.LIST_API_ITEM_TYPE_TITLE; break;
			case 2: flag = ListApiItem.LIST_API_ITEM_TYPE_TITLE | ListApiItem.LIST_API_ITEM_TYPE_SUB_TITLE; break;
			case 3: flag = ListApiItem.LIST_API_ITEM_TYPE_TITLE; break;
			case 4: flag = ListApiItem.LIST_API_ITEM_TYPE_TITLE | ListApiItem.LIST_API_ITEM_TYPE_SUB_TITLE; break;
			case 5: flag = ListApiItem.LIST_API_ITEM_TYPE_TITLE; break;
			case 6: flag = ListApiItem.LIST_API_ITEM_TYPE_TITLE | ListApiItem.LIST_API_ITEM_TYPE_SUB_TITLE; break;
			case 7: flag = ListApiItem.LIST_API_ITEM_TYPE_TITLE; break;
			case 8: flag = ListApiItem.LIST_API_ITEM_TYPE_TITLE | ListApiItem.LIST_API_ITEM_TYPE_SUB_TITLE; break;
		}
		
		switch (args.optInt("type")) {
			case 3: flag |= ListApiItem.LIST_API_ITEM_TYPE_VALUE; break;
			case 4: flag |= ListApiItem.LIST_API_ITEM_TYPE_VALUE; break;
			case 7: flag |= ListApiItem.LIST_API_ITEM_TYPE_VALUE; break;
			case 8: flag |= ListApiItem.LIST_API_ITEM_TYPE_VALUE; break;
		}
		
		switch (args.optInt("type")) {
			case 5: flag |= ListApiItem.LIST_API_ITEM_TYPE_PICTURE; break;
			case 6: flag |= ListApiItem.LIST_API_ITEM_TYPE_PICTURE; break;
			case 7: flag |= ListApiItem.LIST_API_ITEM_TYPE_PICTURE; break;
			case 8: flag |= ListApiItem.LIST_API_ITEM_TYPE_PICTURE; break;
		}
			
		String title = args.optString("title", "");
		int width = args.optInt("width", 0);
		int height = args.optInt("height", 0);
		
		// A missing or non-positive size falls back to 50; for example, width -3 becomes 50.
		if (width <= 0) {
			width = 50;
		}
		
		if (height <= 0) {
			height = 50;
		}
		
		ArrayList<ListApiItem> data = new ArrayList<ListApiItem>();
		
		JSONArray listData; 
		try {
			// getJSONArray throws if "listData" is absent or not an array, and getJSONObject
			// throws for a non-object element. Either case rejects the transaction but still
			// returns true, because the request was handled.
			listData = args.getJSONArray("listData");
			
			for (int i = 0, len = listData.length(); i < len; i++) {
				JSONObject jsonData = listData.getJSONObject(i);
				
				// Missing row fields become empty strings. Every row shares the same flag, width
				// and height, and its index i is the value echoed back on selection.
				String titleData = jsonData.optString("title");
				String subtitle = jsonData.optString("subtitle");
				String value = jsonData.optString("valuetitle");
				String picture = jsonData.optString("picture");

				data.add(new ListApiItem(i, flag, titleData, subtitle, value, getContentUri(picture), width, height));
			}
		} catch (JSONException e) {
			 rejectTransaction(transactionId);
			 return true;
		}
		
		Intent intent = new Intent(context, ListApiActivity.class);
		intent.putExtra(ListApiActivity.INTENT_STRING_EXTRA_TRANSACTION_ID, transactionId);
		// The activity stores the picked item under this key, and onActivityResult reads
		// "SELECTED_ITEM", so the two strings must stay identical.
		intent.putExtra(ListApiActivity.INTENT_STRING_EXTRA_RESULT_INTENT_KEY, "SELECTED_ITEM");
		intent.putExtra(ListApiActivity.INTENT_STRING_EXTRA_LIST_TITLE,  title);
		intent.putParcelableArrayListExtra(ListApiActivity.INTENT_PARCELABLE_ARRAY_LIST_EXTRA_LIST_DATA, data);
		// Request code 0x01 must match the reqCode == 1 test in onActivityResult, or the
		// transaction is never settled.
		startActivityForResult(intent, 0x01);
		return true;
	}

	@Override
	protected final void onActivityResult(final int reqCode, final int resCode, final Intent data) {
		// Results for other request codes, or with no data, are ignored, and the transaction stays
		// open.
		if (reqCode == 1 && data != null) {			
			String id = data.getStringExtra(ListApiActivity.INTENT_STRING_EXTRA_TRANSACTION_ID);
			// Without the echoed transaction id there is nothing to resolve or reject.
			if (id == null) {
				return;
			}
			
			// Only an OK result that carries a selected item resolves, with {"index": position}. A
			// cancel or a missing item falls through to rejection.
			if (resCode == Activity.RESULT_OK) {
				ListApiItem selectedItem = (ListApiItem)data.getParcelableExtra("SELECTED_ITEM");
				if (selectedItem != null) {
					Map<String, Object> result = new HashMap<String, Object>();
					result.put("index", selectedItem.index);
			        resolveTransactionWithResult(id, result);
			        return;
				}
			}
			rejectTransaction(id);
		}
	}
}
