/*
 * Serves getCurrentMenu, setMenu and resetMenu calls for the native slide menu, registered by name
 * in the constructor. Reads check the contents config, then list the WebContents' current items.
 * Writes pass parallel image and URL arrays to WebContents.setSlideMenu, then call notifyFragment
 * on the web view. Each handler settles its transaction, except that resetMenu and setMenu return
 * false without settling it when no WebContents is available.
 */
package com.fenmero.app.api.slidemenu;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.SlideMenuItem;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.ui.views.AppWebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideMenu extends ApiBase {


    public SlideMenu(Context context) {
        super(context);
        registerMethod("getCurrentMenu", (transactionId, args)->getCurrentMenu(transactionId, args));
        registerMethod("setMenu", (transactionId, args)->setMenu(transactionId, args));
        registerMethod("resetMenu", (transactionId, args)->resetMenu(transactionId, args));
    }

    /**
     * Rejects unless a config exists, the native slide menu is enabled and at least one default
     * array is non-empty. For example, 0 images and 3 URLs gives length 3 and passes. The result
     * itself comes from WebContents' current items, not from these defaults.
     */
    private boolean getCurrentMenu(String transactionId, JSONObject args){
        ContentsConfig contentsConfig = getConfig();
        if(contentsConfig==null || !contentsConfig.nativeSlideMenu
                || (contentsConfig.nativeSlideMenuDefaultImages == null && contentsConfig.nativeSlideMenuDefaultUrls == null)){
            rejectTransaction(transactionId);
            return true;
        }

        int length = 0;
        if (contentsConfig.nativeSlideMenuDefaultImages != null){
            length = contentsConfig.nativeSlideMenuDefaultImages.length;
        }
        if (contentsConfig.nativeSlideMenuDefaultUrls != null){
            length = Math.max(length,contentsConfig.nativeSlideMenuDefaultUrls.length);
        }

        if(1 > length){
            rejectTransaction(transactionId);
            return true;
        }

        ArrayList<HashMap> menu = new ArrayList<>();
        WebContents webContents = getWebContents();
        if (webContents == null){
            rejectTransaction(transactionId);
            return true;
        }

        SlideMenuItem[] items = webContents.getSlideMenuItems(context);
        if(items == null){
            rejectTransaction(transactionId);
            return true;
        }

        // Each item becomes a map holding only its non-null fields, so an item with a null image
        // yields a map with just "url".
        for(SlideMenuItem item : items){
            HashMap<String, String> slideMenuItem = new HashMap<>();
            String img = item.image;
            if(img != null) {
                slideMenuItem.put("image", img);
            }

            String url = item.url;
            if(url != null) {
                slideMenuItem.put("url", url);
            }
            menu.add(slideMenuItem);
        }

        resolveTransactionWithResult(transactionId,menu);

        return true;
    }

    /**
     * Clears the menu by passing null image and URL arrays. The return value of setSlideMenu is
     * not checked, so this always resolves once a WebContents exists.
     */
    private boolean resetMenu(String transactionId, JSONObject args){
        WebContents webContents = getWebContents();
        if (webContents == null){
            return false;
        }

        webContents.setSlideMenu(context,null,null);

        AppWebView webView = getWebView();
        if (webView != null){
            webView.notifyFragment();
        }
        resolveTransaction(transactionId);
        return true;
    }

    /**
     * Parses args.menu into two arrays of equal length, indexed like the input; a missing "image"
     * or "url" becomes an empty string. A missing menu array or a non-object element throws
     * JSONException and rejects the transaction.
     */
    private boolean setMenu(String transactionId, JSONObject args) {

        String[] images;
        String[] urls;

        try {
            JSONArray menu = args.getJSONArray("menu");
            int length = menu.length();
            images = new String[length];
            urls = new String[length];
            for (int index = 0; index < length; index++) {
                JSONObject menuItem = menu.getJSONObject(index);
                images[index] = menuItem.optString("image", "");
                urls[index] = menuItem.optString("url", "");
            }

        }catch (JSONException e){
            rejectTransaction(transactionId);
            return true;
        }

        WebContents webContents = getWebContents();
        if(webContents == null){
            return false;
        }

        // Resolves only when setSlideMenu reports success, notifying the web view first; otherwise
        // rejects.
        if(webContents.setSlideMenu(context,images,urls)){

            AppWebView webView = getWebView();

            if (webView != null){
                webView.notifyFragment();
            }
            resolveTransaction(transactionId);
        }else{
            rejectTransaction(transactionId);
        }

        return true;
    }
}
