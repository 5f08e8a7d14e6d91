/*
 * Exposes tab-bar calls that set a numeric badge on a tab or send a folder name for tab images,
 * both forwarded to the current WebContents. Both handlers share one shape: fetch WebContents,
 * return false if there is none, otherwise forward the values and resolve the transaction.
 */
package com.fenmero.app.api.tab;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.WebContents;

import org.json.JSONObject;

public class Tab extends ApiBase {
    public Tab(Context context) {
        super(context);
        registerMethod("setBadge", (requestId, argsObj) -> setBadge(requestId, argsObj));
        registerMethod("changeTabImage", (requestId, argsObj) -> changeTabImage(requestId, argsObj));
    }

    private boolean changeTabImage(String requestId, JSONObject argsObj) {
        String folder = argsObj.optString("folder");
        WebContents webContents = getWebContents();
        // Without a WebContents the method returns false and does not resolve the transaction
        // itself.
        if (webContents == null)
            return false;

        webContents.sendTabFolder(context, folder);
        resolveTransaction(requestId);
        return true;
    }

    private boolean setBadge(String requestId, JSONObject argsObj) {
        // A missing tab or num arrives as -1 and is forwarded as-is, with no range check here.
        int tab = argsObj.optInt("tab", -1);
        int num = argsObj.optInt("num", -1);

        WebContents webContents = getWebContents();
        if (webContents == null)
            return false;

        webContents.sendTabBadge(context, tab, num);
        resolveTransaction(requestId);
        return true;
    }
}
