/*
 * Represents one registered contents package by its id and finds its files in the "web" folder of
 * the directory that ContentsManager reports as extracted. load must run to read whitelist.xml and
 * fenmero-config.xml; before that, or without an extracted directory, config is null and the tab
 * bar and slide menu getters return null. Per-contents preferences in BaseAppPreferences override
 * the config defaults for the tab folder and the slide menu images, URLs and folder. resolveUri
 * maps relative and local: URLs to file URIs in the web folder, and tab badge and folder changes
 * go out as local broadcasts.
 */
package com.fenmero.app.contents;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.fenmero.app.BaseAppPreferences;
import com.fenmero.app.ui.views.AppWebView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

public class WebContents {
    private final String contentsId;
    private ContentsConfig config;
    private Whitelist whitelist;

    /**
     * Only the id is kept; paths are looked up through ContentsManager on every call.
     */
    WebContents(ContentsInfo ci) {
        contentsId = ci.contentsId;
    }

    /**
     * Returns false when there is no id or no extracted directory; otherwise both objects are
     * replaced on each call.
     */
    public boolean load(Context context) {
        if (contentsId == null) {
            return false;
        }

        File webDir = getWebDir(context);
        if (webDir == null) {
            return false;
        }

        File wf = new File(webDir, "whitelist.xml");
        whitelist = new Whitelist(contentsId);
        whitelist.loadConfig(context, wf);

        wf = new File(webDir, "fenmero-config.xml");
        config = new ContentsConfig(wf);
        return true;
    }

    public Whitelist getWhitelist() {
        return whitelist;
    }

    public ContentsConfig getConfig() {
        return config;
    }

    public String getId() {
        return contentsId;
    }

    public boolean isExtracted(Context context) {
        if (contentsId == null) {
            return false;
        }

        // getExtractedDir already checks existence and type, so this is true exactly when it
        // returns a directory.
        File dir = ContentsManager.getInstance().getExtractedDir(context, contentsId);
        return dir != null && dir.exists();
    }

    public File getRootDir(Context context) {
        if (contentsId == null) {
            return null;
        } else {
            ContentsManager cm = ContentsManager.getInstance();
            return cm.getExtractedDir(context, contentsId);
        }
    }

    public File getWebDir(Context context) {
        File dir = getRootDir(context);
        if (dir == null) {
            return null;
        } else {
            // The "web" subfolder itself is not checked for existence.
            return new File(dir, "web");
        }
    }

    public Uri getIndexUri(Context context) {
        File dir = getWebDir(context);
        if (dir == null) {
            return null;
        } else {
            return Uri.fromFile(new File(dir, "index.html"));
        }
    }

	/**
	 * for tab bar
	 * @param context Context
	 * @return TabBarItem[], or null
     */
    public TabBarItem[] getTabBarItems(Context context) {
		if ((config == null) || !config.nativeTabBar || (1 > config.nativeTabCount)) {
			return null;
		}
		
		// Density converts dp to px, and +0.5 rounds. Example: a tab height of 49 at density 1.5
		// gives 73.5 + 0.5 = 74 px.
		final float scale = context.getResources().getDisplayMetrics().density;

    	int iTabHeight = (int)(config.nativeTabHeight * scale + 0.5f);
    	
		String tabFolder;
		File tabFolderDir = null;
		// The do-while(false) lets a missing id break out with tabFolderDir still null. A
		// preferred folder that is absent or not a directory falls back to "tab", which itself is
		// not checked.
		do {
			if (contentsId == null) {
				break;
			}
			if (((tabFolder = BaseAppPreferences.getInstance().getContentsString(context, contentsId, "tabFolder", "tab")) == null)
					|| !(tabFolderDir = new File(getWebDir(context), tabFolder)).exists() || !tabFolderDir.isDirectory()) {
				tabFolder = "tab";
				tabFolderDir = new File(getWebDir(context), tabFolder);
			}
		} while (false);
		if (tabFolderDir == null) {
			return null;
		}

		// badge
		BitmapDrawable bdTabBadgeBg = null;
		final int badgeWidth;
        final int badgeHeight;

		// One badge background is shared by every tab; without the file the badge size is 0 x 0.
		String filenameTabBadge = "tab_badge_bg.png";
		File f = new File(tabFolderDir, filenameTabBadge);
		if (f.exists()) {
			bdTabBadgeBg = new BitmapDrawable(context.getResources(), f.getPath());

			Bitmap bm = bdTabBadgeBg.getBitmap();
			badgeWidth = (int)(bm.getWidth() * scale + 0.5f);
			badgeHeight = (int)(bm.getHeight() * scale + 0.5f);
		}
		else {
			badgeWidth = 0;
			badgeHeight = 0;
		}

		TabBarItem items[] = new TabBarItem[config.nativeTabCount];
		for (int i = 0; i < config.nativeTabCount; i++) {
			// File names are 1-based: tab index 0 uses tab_btn_1_off.png and tab_btn_1_on.png.
			String filenameOff = "tab_btn_" + (i + 1) + "_off.png";
			String filenameOn = "tab_btn_" + (i + 1) + "_on.png";

			int imgWidth = 0;
			int imgHeight = 0;

			int imageNormalWidth = 0;
			int imageNormalHeight = 0;
			BitmapDrawable bdOff = null;
			f = new File(tabFolderDir, filenameOff);
			if (f.exists()) {
				bdOff = new BitmapDrawable(context.getResources(), f.getPath());

				Bitmap bitmap = bdOff.getBitmap();
				imageNormalWidth = (int) (bitmap.getWidth() * scale + 0.5f);
				imageNormalHeight = (int) (bitmap.getHeight() * scale + 0.5f);
			}
			else {
				imageNormalWidth = 0;
				imageNormalHeight = 0;
			}
			// The image box is the larger of the off and on sizes. Example: off 24x24 and on 30x20
			// at density 2 give 60x48 px. A missing file adds 0.
			imgWidth = Math.max(imgWidth, imageNormalWidth);
			imgHeight = Math.max(imgHeight, imageNormalHeight);

			int imageSelectedWidth = 0;
			int imageSelectedHeight = 0;
			BitmapDrawable bdOn = null;
			f = new File(tabFolderDir, filenameOn);
			if (f.exists()) {
				bdOn = new BitmapDrawable(context.getResources(), f.getPath());

				Bitmap bitmap = bdOn.getBitmap();
				imageSelectedWidth = (int) (bitmap.getWidth() * scale + 0.5f);
				imageSelectedHeight = (int) (bitmap.getHeight() * scale + 0.5f);
			}
			else {
				imageSelectedWidth = 0;
				imageSelectedHeight = 0;
			}
			imgWidth = Math.max(imgWidth, imageSelectedWidth);
			imgHeight = Math.max(imgHeight, imageSelectedHeight);

			// native tab settings //

			String url = config.nativeTabUrls != null && i < config.nativeTabUrls.length
					? config.nativeTabUrls[i]
					: null;
			// The URL and auto-reload arrays may be shorter than the tab count; missing entries
			// become null and false.
			boolean autoReload = config.nativeTabAutoReload != null && i < config.nativeTabAutoReload.length
					? config.nativeTabAutoReload[i]
					: false;

			items[i] = new TabBarItem(
					i,
					config.nativeTabHeight,
					url,
					config.nativeTabBadgeTextColor,
					autoReload,
					iTabHeight,
					imgWidth, imgHeight, badgeWidth, badgeHeight,
					bdOff, bdOn, bdTabBadgeBg
			);
		}

		return items;
	}

	/**
	 * for slide menu
	 * @param context Context
	 * @return SlideMenuItem[], or null
     */
	public SlideMenuItem[] getSlideMenuItems(Context context) {
		// Item count, image names and folder come from the per-contents preferences, falling back
		// to the config defaults.
		if ((config == null) || !config.nativeSlideMenu) {
			return null;
		}

		String[] images = null;
		String[] urls = null;

		if (contentsId != null) {
			// get data from settings
			BaseAppPreferences ap = BaseAppPreferences.getInstance();
			String v = ap.getContentsString(context, contentsId, "slideMenuImages", null);
			if (v != null) {
				try {
					JSONArray ary = new JSONArray(v);
					images = new String[ary.length()];
					for (int i = 0, len = images.length; i < len; i++) {
						// Invalid stored JSON leaves images null, so the config defaults are used.
						images[i] = ary.optString(i, "");
					}
				} catch (JSONException e) {
					// ignore
				}
			}

			if (images == null) {
				// fall back to the defaults of the config
				images = config.nativeSlideMenuDefaultImages;
			}
		}

		if (contentsId != null) {
			// get data from settings
			BaseAppPreferences ap = BaseAppPreferences.getInstance();
			String v = ap.getContentsString(context, contentsId, "slideMenuUrls", null);
			if (v != null) {
				try {
					JSONArray ary = new JSONArray(v);
					urls = new String[ary.length()];
					for (int i = 0, len = urls.length; i < len; i++) {
						urls[i] = ary.optString(i, "");
					}
				} catch (JSONException e) {
					// ignore
				}
			}

			if (urls == null) {
				// fall back to the defaults of the config
				urls = config.nativeSlideMenuDefaultUrls;
			}
		}

		// get number of slide menu item pairs
		int n = Math.min(config.nativeSlideMenuDefaultCount, images != null ? images.length : 0);
		// Count is the smaller of the configured count and the number of image names. Example:
		// count 5 with 3 names gives 3 items. Without an id, images stays null and this returns
		// null.
		if (n <= 0) {
			return null;
		}

		final float scale = context.getResources().getDisplayMetrics().density;

		// size
		int scaledW = (int)(config.nativeSlideMenuWidth * scale + 0.5f);
		int scaledH = (int)(config.nativeSlideMenuHeight * scale + 0.5f);

		String slideMenuFolder;
		File slideMenuFolderDir = null;
		do {
			if (contentsId == null) {
				break;
			}
			// Same folder choice as the tab bar, using the slideMenuFolder preference with
			// "slide_menu" as the fallback.
			if (((slideMenuFolder = BaseAppPreferences.getInstance().getContentsString(context, contentsId, "slideMenuFolder", "slide_menu")) == null)
					|| !(slideMenuFolderDir = new File(getWebDir(context), slideMenuFolder)).exists() || !slideMenuFolderDir.isDirectory()) {
				slideMenuFolder = "slide_menu";
				slideMenuFolderDir = new File(getWebDir(context), slideMenuFolder);
			}
		} while (false);
		if (slideMenuFolderDir == null) {
			return null;
		}
		File f;

		// get slide menu data
		SlideMenuItem[] res = new SlideMenuItem[n];
		for (int i = 0; i < n; i++) {
			BitmapDrawable bd;
			BitmapDrawable bdSelected;

			// A null name leaves that slot null in the returned array, so callers must skip null
			// entries.
			if (images[i] == null) {
				continue;
			}

			// Each name maps to name.png and name_selected.png; a missing file yields a null
			// drawable.
			f = new File(slideMenuFolderDir, images[i] + ".png");
			bd = f.exists() ? new BitmapDrawable(context.getResources(), f.getPath()) : null;
			f = new File(slideMenuFolderDir, images[i] + "_selected.png");
			bdSelected = f.exists() ? new BitmapDrawable(context.getResources(), f.getPath()) : null;

			res[i] = new SlideMenuItem(
					config.nativeSlideMenuWidth, config.nativeSlideMenuHeight,
					images[i],
					urls != null && (i < urls.length) ? urls[i] : null,
                    scaledW, scaledH,
                    bd, bdSelected
					);
		}

		return res;
	}

	/**
	 * resolve (reform) the url by considering the base path.
	 * @param context Context
	 * @param webView WebView whose url is used as the base
	 * @param currentUrl relative path or uri string
     * @return resolved path (uri): null -> failed
     */
	public Uri resolveUri(Context context, AppWebView webView, String currentUrl) {
        Uri.Builder uri = null;
        String scheme, authority, path;
        String strCurrentUrl = null;
		Uri currentUri = null;

		currentUri = Uri.parse(currentUrl);
		if (currentUri == null) {
			return null;
		}

        scheme = currentUri.getScheme();
        authority = currentUri.getHost();
        path = currentUri.getPath();

        // Only scheme, authority and path are replaced below, so the query and fragment of the
        // input survive. Absolute URLs with any scheme other than local are returned unchanged.
        uri = currentUri.buildUpon();

		// url != absolute url
        if (scheme == null) {
			Uri baseUri = null;
			if (webView != null) {
				if ((strCurrentUrl = webView.getUrl()) != null) {
					try {
						URI u = new URI(strCurrentUrl);
						u = u.resolve(currentUrl);
						if ("file".equals(u.getScheme())) {
							baseUri = Uri.fromFile(new File(u.getPath()));
						}
						else {
							baseUri = Uri.parse(u.toString());
						}
					} catch (URISyntaxException e) {
						baseUri = null;
					}
				}
			}
			// With no WebView, no current URL or a syntax error, the path is taken relative to the
			// web folder.
			if (baseUri == null) {
				baseUri = Uri.fromFile(new File(getWebDir(context), path));
			}

			uri.authority("file".equals(baseUri.getScheme()) ? null : baseUri.getAuthority());
			uri.scheme(baseUri.getScheme());
			uri.path(baseUri.getPath());
        }
		// url == local contents
		else if ("local".equalsIgnoreCase(scheme)) {
			if (!TextUtils.isEmpty(authority)) {
				path = authority + "/" + path;
			}
			Uri baseUri = Uri.fromFile(new File(getWebDir(context), path));

			uri.authority(null);
			uri.scheme(baseUri.getScheme());
			uri.path(baseUri.getPath());
        }

		return uri.build();
	}

	/**
	 * A null folder clears the preference. A folder that is not an existing directory under web is
	 * ignored silently. No broadcast is sent here; sendTabFolder does that separately.
	 */
	public void setTabFolder(Context context, String folder) {
		if (contentsId == null) {
			return;
		}

		if (folder == null) {
			BaseAppPreferences.getInstance().removeContentsPref(context, contentsId, "tabFolder");
			return;
		}

		File dir = new File(getWebDir(context), folder);
		if (dir.exists() && dir.isDirectory()) {
			BaseAppPreferences.getInstance().setContentsPref(context, contentsId, "tabFolder", folder);
		}
	}

	public boolean setSlideMenu(Context context, String[] images, String[] urls) {
		if (contentsId == null) {
    		return false;
    	}

		BaseAppPreferences ap = BaseAppPreferences.getInstance();
		// Either array being null clears both preferences, so images and URLs are always reset
		// together.
		if ((images == null) || (urls == null)) {
			ap.removeContentsPref(context, contentsId, "slideMenuImages");
			ap.removeContentsPref(context, contentsId, "slideMenuUrls");
			return true;
		}

		String slideMenuFolder;
		File slideMenuFolderDir = null;
		do {
			if ((contentsId == null) || ((slideMenuFolder = BaseAppPreferences.getInstance().getContentsString(context, contentsId, "slideMenuFolder", "slide_menu")) == null)
					|| !(slideMenuFolderDir = new File(getWebDir(context), slideMenuFolder)).exists() || !slideMenuFolderDir.isDirectory()) {
				slideMenuFolder = "slide_menu";
				slideMenuFolderDir = new File(getWebDir(context), slideMenuFolder);
			}
		} while (false);
		if (slideMenuFolderDir == null) {
			return false;
		}
		File f;
		// Every image needs both name.png and name_selected.png as files; one missing file rejects
		// the whole call with nothing saved. URL count is not checked against image count.
		for (String img : images) {
			f = new File(slideMenuFolderDir, img + ".png");
			if (!f.exists() || !f.isFile()) {
				return false;
			}
			f = new File(slideMenuFolderDir, img + "_selected.png");
			if (!f.exists() || !f.isFile()) {
				return false;
			}
		}

		String imagesJson;
        String urlsJson;
        try {
        	imagesJson = (new JSONArray(images)).toString();
        	urlsJson = (new JSONArray(urls)).toString();
        }
        catch (JSONException e) {
        	return false;
        }

		// Stored as JSON arrays, the same form getSlideMenuItems parses back.
		ap.setContentsPref(context, contentsId, "slideMenuImages", imagesJson);
		ap.setContentsPref(context, contentsId, "slideMenuUrls", urlsJson);
		return true;
	}

    public void sendTabBadge(Context context, int tabIndex, int tabBadgeNumber) {
        // broadcast locally.
        Intent i = new Intent("com.fenmero.intent.action.TAB_BADGE");
        i.putExtra("tabIndex", tabIndex);
        i.putExtra("tabBadgeNumber", tabBadgeNumber);

        // Delivered only within this app's process; receivers must match the action string and the
        // extra names.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public void sendTabFolder(Context context, String folder) {
        // broadcast locally.
        Intent i = new Intent("com.fenmero.intent.action.TAB_FOLDER");
        i.putExtra("tabFolder", folder);

        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
