/*
 * Reads an XML configuration file into a map of name/value strings, then resolves every public
 * setting from that map inside the constructor, so all fields are final once construction ends.
 * The constructor runs a three-stage pull-parser state machine that fills the map, and only then
 * calls the typed getters, which fall back to a per-setting default when a name is absent or its
 * text does not parse. A parse or I/O failure empties the map, so each setting takes its default.
 * Per-tab settings have five fixed slots, cut down to the clamped tab count.
 */
package com.fenmero.app.contents;

import android.graphics.Color;
import android.util.Xml;

import com.fenmero.app.ui.views.NavigationBarView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ContentsConfig
{
    /**
     * Raw-typed map from property name to its untrimmed element text, filled only by the
     * constructor's parsing loop; a repeated name overwrites the earlier value because put
     * replaces.
     */
    private final Map properties = Collections.synchronizedMap(new HashMap());
    public final boolean navigationBar;
    public final boolean statusBar;
    public final boolean pullToRefresh;
    public final boolean screenOrientationPortrait;
    public final boolean screenOrientationLandscape;
    public final boolean resumeReload;
    public final boolean keepScreenOn;
    public final boolean webViewBounces;
    public final boolean webViewBack;
    public final boolean webViewHardwareBackButton;
    public final String webViewUserAgent;
    public final boolean webviewCorsSetting;
    public final boolean nativeTabBar;
    /**
     * Holds the parsed value unclamped, so it can be negative or above five while the per-tab
     * arrays use the clamped count.
     */
    public final int nativeTabCount;
    public final String nativeTabDefaultUrl;
    /**
     * Null when the clamped tab count is zero; otherwise one URL per tab.
     */
    public final String[] nativeTabUrls;
    public final Position nativeTabPosition;
    public final int nativeTabHeight;
    public final boolean nativeTabTapReload;
    public final boolean nativeTabDefaultPreload;
    public final boolean[] nativeTabPreload;
    public final int nativeTabBadgeTextColor;
    /**
     * Read through isNativeTabAutoReload, which bounds-checks the index.
     */
    public final boolean[] nativeTabAutoReload;
    public final boolean nativeSlideMenu;
    public final Position nativeSlideMenuPosition;
    public final int nativeSlideMenuWidth;
    public final int nativeSlideMenuHeight;
    public final int nativeSlideMenuDefaultCount;
    /**
     * Split on commas with no trimming; String.split drops trailing empty strings, so
     * "a.png,b.png," gives two entries.
     */
    public final String[] nativeSlideMenuDefaultImages;
    public final String[] nativeSlideMenuDefaultUrls;
    public final boolean nativeSlideMenuDefaultReset;
    public final boolean googleAnalyticsTracking;
    public final String googleAnalyticsTrackingId;
    /**
     * Taken as a base-10 long after trimming; 30 when absent or unparseable.
     */
    public final long googleAnalyticsDispatchPeriod;
    public final boolean mediaPlaybackRequiresUserAction;
    public final StatusBarStyle statusBarStyle;
    public final boolean systemUiNavigationBar;
    public final boolean systemUiKeepImmersive;
    public final boolean statusBarOverlay;
    public final int nativeTabBackgroundColor;
    public final String beaconConfigFilename;
    public final boolean remoteWebViewDebug;
    public final boolean confirmOnExit;
    public final TargetBlankLauncher targetBlankLauncher;
    public final NavigationBarView.ToolbarPosition defaultNavigationBarPosition;
    public final boolean legacyUserAgent;
    private final static Position nativeTabDefaultPosition = Position.BOTTOM;
    private static final int defaultBadgeTextColor = Color.rgb(255, 255, 255);
    private final static Position nativeSlideMenuDefaultPosition = Position.LEFT;
    private final static StatusBarStyle defaultStatusBarStyle = ContentsConfig.StatusBarStyle.LIGHT;
    private final static int defaultTabBackgroundColor = Color.rgb(127, 127, 127);
    private final static ContentsConfig.TargetBlankLauncher defaultTargetBlankLauncher = ContentsConfig.TargetBlankLauncher.INLINE;
    private final static NavigationBarView.ToolbarPosition fallbackNavigationBarPosition =
    NavigationBarView.ToolbarPosition.BOTTOM;

    /**
     * Unlike the other getters, the default comes first here. The value is trimmed and parsed in
     * base 10, so " 12 " gives 12, while "12px" throws NumberFormatException and yields the
     * default. Integer.valueOf never returns null, so the null test only catches a missing
     * property.
     */
    private int getIntProperty(final int defaultValue, final String name) {
        final Integer intValue;
        final String value;
        try {
            return (intValue = ((value = (String)this.properties.get(name)) != null) ? Integer.valueOf(value.trim(), 10) : null) != null ? intValue : defaultValue;
        }
        catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Matching ignores case but does not trim, so "Top" maps to TOP while " top" or "center" falls
     * back to the default.
     */
    private Position getPositionProperty(final String name, final Position defaultValue) {
        final Position position;
        final String value;
        return ((position = (((value = (String)this.properties.get(name)) != null) ? ("top".equalsIgnoreCase(value)) ? ContentsConfig.Position.TOP : ("bottom".equalsIgnoreCase(value)) ? ContentsConfig.Position.BOTTOM : ("left".equalsIgnoreCase(value)) ? ContentsConfig.Position.LEFT : ("right".equalsIgnoreCase(value)) ? ContentsConfig.Position.RIGHT : null : null)) != null) ? position : defaultValue;
    }

    /**
     * Boolean.valueOf is true only for "true" in any case, so any other present text, such as "1",
     * "yes" or " true", gives false rather than the default. That turns off a setting whose
     * default is true.
     */
    private boolean getBooleanProperty(final String name, final boolean defaultValue) {
        final Boolean booleanValue;
        final String value;
        return (booleanValue = ((value = (String)this.properties.get(name)) != null) ? Boolean.valueOf(value) : null) != null ? booleanValue : defaultValue;
    }

    /**
     * Returns false for a null array or an index outside it; with three tabs, index 4 and index -1
     * both give false.
     */
    public boolean isNativeTabAutoReload(final int index) {
        return this.nativeTabAutoReload != null && index >= 0 && index < this.nativeTabAutoReload.length && this.nativeTabAutoReload[index];
    }

    /**
     * Parsing must finish before any field is assigned, because every getter reads the map this
     * loop fills.
     */
    ContentsConfig(final File file) {
        this.properties.clear();
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            final XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setInput(fileReader);
            // The parse starts at the root stage. It moves to the configuration stage on the root
            // element and to the property stage on each property, stepping back one stage on end
            // tags.
            FenmeroConfigXmlParsingStage fenmeroConfigXmlParsingStage = FenmeroConfigXmlParsingStage.XML_PARSING_STAGE_ROOT;
            String propertyName = null;
            StringBuilder text = null;
            // Collects the text of each <property name="..."> inside <fenmero-configuration>
            for (int event = pullParser.getEventType(); XmlPullParser.END_DOCUMENT != event; event = pullParser.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        final String tagName = pullParser.getName().trim();
                        switch (fenmeroConfigXmlParsingStage) {
                            case XML_PARSING_STAGE_ROOT: {
                                // Any other start tag leaves the stage at root, so the
                                // configuration element is recognized at whatever depth it
                                // appears.
                                if ("fenmero-configuration".equalsIgnoreCase(tagName)) {
                                    fenmeroConfigXmlParsingStage = FenmeroConfigXmlParsingStage.XML_PARSING_STAGE_FENMERO_CONFIG;
                                    break;
                                }
                                break;
                            }
                            case XML_PARSING_STAGE_FENMERO_CONFIG: {
                                // The name attribute may be absent (null). A fresh buffer is
                                // started so that text from one property never leaks into the
                                // next.
                                if ("property".equalsIgnoreCase(tagName)) {
                                    propertyName = pullParser.getAttributeValue(null, "name");
                                    fenmeroConfigXmlParsingStage = FenmeroConfigXmlParsingStage.XML_PARSING_STAGE_FENMERO_CONFIG_PROPERTY;
                                    text = new StringBuilder();
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        switch (fenmeroConfigXmlParsingStage) {
                            // The first end tag seen in this stage closes the property, even if it
                            // belongs to a nested child element. Text after that child is then
                            // dropped.
                            case XML_PARSING_STAGE_FENMERO_CONFIG_PROPERTY: {
                                if (text != null) {
                                    final String value = text.toString();
                                    // A property without a name attribute has its text discarded;
                                    // an empty element stores the empty string.
                                    if (propertyName != null) {
                                        this.properties.put(propertyName, value);
                                        propertyName = null;
                                    }
                                    text = null;
                                }
                                fenmeroConfigXmlParsingStage = FenmeroConfigXmlParsingStage.XML_PARSING_STAGE_FENMERO_CONFIG;
                                break;
                            }
                            // Any end tag at this stage returns to root, including the end of a
                            // non-property child. Properties after such a child are then ignored
                            // unless another configuration element starts.
                            case XML_PARSING_STAGE_FENMERO_CONFIG: {
                                fenmeroConfigXmlParsingStage = FenmeroConfigXmlParsingStage.XML_PARSING_STAGE_ROOT;
                                break;
                            }
                        }
                        break;
                    }
                    // Text is kept only while a property buffer exists. Several chunks are
                    // concatenated untrimmed, so surrounding whitespace stays in the stored value.
                    case XmlPullParser.TEXT: {
                        final String chunk = pullParser.getText();
                        if (chunk == null) {
                            break;
                        }
                        if (text == null) {
                            break;
                        }
                        text.append(chunk);
                        break;
                    }
                }
            }
        }
        catch (XmlPullParserException | IOException ex) {
            // Partial results are discarded, so a malformed file behaves like an empty one and
            // every setting takes its default.
            this.properties.clear();
        }
        finally {
            // Closing the reader happens on both paths, and a failure while closing is ignored.
            if (fileReader != null) {
                try {
                    fileReader.close();
                }
                catch (IOException ex) {}
            }
        }

        this.navigationBar = this.getBooleanProperty("NAVIGATION_BAR", true);
        this.statusBar = this.getBooleanProperty("STATUS_BAR", true);
        this.pullToRefresh = this.getBooleanProperty("PULL_TO_REFRESH", true);
        this.screenOrientationPortrait = this.getBooleanProperty("SCREEN_ORIENTATION_PORTRAIT", true);
        this.screenOrientationLandscape = this.getBooleanProperty("SCREEN_ORIENTATION_LANDSCAPE", true);
        this.resumeReload = this.getBooleanProperty("RESUME_RELOAD", false);
        this.keepScreenOn = this.getBooleanProperty("KEEP_SCREEN_ON", false);
        this.webViewBounces = this.getBooleanProperty("WEBVIEW_BOUNCES", true);
        this.webViewBack = this.getBooleanProperty("WEBVIEW_BACK", true);
        this.webViewHardwareBackButton = this.getBooleanProperty("WEBVIEW_HARDWARE_BACK_BUTTON", true);
        // Raw text, untrimmed; null when absent.
        this.webViewUserAgent = (String)this.properties.get("WEBVIEW_USER_AGENT");
        this.webviewCorsSetting = this.getBooleanProperty("WEBVIEW_CORS_SETTING", false);
        this.nativeTabBar = this.getBooleanProperty("NATIVE_TAB_BAR", false);
        // The raw count, e.g. "3" gives 3 and a missing or non-numeric value gives 0.
        this.nativeTabCount = this.getIntProperty(0, "NATIVE_TAB_COUNT");
        String defaultUrl;
        // The field keeps null when absent, while the local copy becomes "" so that unset tab
        // slots still get a non-null URL.
        this.nativeTabDefaultUrl = (defaultUrl = (String)this.properties.get("NATIVE_TAB_DEFAULT_URL"));
        if (defaultUrl == null) {
            defaultUrl = "";
        }
        // Per-tab lists hold at most five entries, trimmed to the configured tab count
        final int tabCount = this.nativeTabCount > 5 ? 5 : ((this.nativeTabCount < 0) ? 0 : this.nativeTabCount);

        // Each of the five slots uses its own URL if given, otherwise the default URL.
        final ArrayList<String> tabUrls = new ArrayList<String>();
        final String tabUrl1 = (String)this.properties.get("NATIVE_TAB_URL1");
        tabUrls.add(tabUrl1 != null ? tabUrl1 : defaultUrl);
        final String tabUrl2 = (String)this.properties.get("NATIVE_TAB_URL2");
        tabUrls.add(tabUrl2 != null ? tabUrl2 : defaultUrl);
        final String tabUrl3 = (String)this.properties.get("NATIVE_TAB_URL3");
        tabUrls.add(tabUrl3 != null ? tabUrl3 : defaultUrl);
        final String tabUrl4 = (String)this.properties.get("NATIVE_TAB_URL4");
        tabUrls.add(tabUrl4 != null ? tabUrl4 : defaultUrl);
        final String tabUrl5 = (String)this.properties.get("NATIVE_TAB_URL5");
        tabUrls.add(tabUrl5 != null ? tabUrl5 : defaultUrl);
        // Clearing the tail view removes the slots past the clamped count; with a count of 2, only
        // URL1 and URL2 remain.
        tabUrls.subList(tabCount, tabUrls.size()).clear();
        this.nativeTabUrls = (tabUrls.size() > 0) ? tabUrls.toArray(new String[tabUrls.size()]) : null;

        this.nativeTabPosition = this.getPositionProperty("NATIVE_TAB_POSITION", ContentsConfig.nativeTabDefaultPosition);
        this.nativeTabHeight = this.getIntProperty(40, "NATIVE_TAB_HEIGHT");
        this.nativeTabTapReload = this.getBooleanProperty("NATIVE_TAB_TAP_RELOAD", false);
        this.nativeTabDefaultPreload = this.getBooleanProperty("NATIVE_TAB_DEFAULT_PRELOAD", false);

        // Each per-tab flag defaults to false on its own, independent of nativeTabDefaultPreload.
        final ArrayList<Boolean> tabPreloads = new ArrayList<Boolean>();
        tabPreloads.add(this.getBooleanProperty("NATIVE_TAB_PRELOAD1", false));
        tabPreloads.add(this.getBooleanProperty("NATIVE_TAB_PRELOAD2", false));
        tabPreloads.add(this.getBooleanProperty("NATIVE_TAB_PRELOAD3", false));
        tabPreloads.add(this.getBooleanProperty("NATIVE_TAB_PRELOAD4", false));
        tabPreloads.add(this.getBooleanProperty("NATIVE_TAB_PRELOAD5", false));
        // Cut to the same clamped count as the URLs, so both arrays line up by tab index.
        tabPreloads.subList(tabCount, tabPreloads.size()).clear();
        if (tabPreloads.size() > 0) {
            final boolean[] preload = new boolean[tabPreloads.size()];
            for (int i = 0; i < tabPreloads.size(); i++) {
                preload[i] = tabPreloads.get(i);
            }
            this.nativeTabPreload = preload;
        } else {
            this.nativeTabPreload = null;
        }

        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". An unrecognized value
        // throws IllegalArgumentException and leaves the white default in place.
        int badgeTextColor = ContentsConfig.defaultBadgeTextColor;
        final String badgeColor = (String)this.properties.get("NATIVE_TAB_BADGE_TEXT_COLOR");
        if (badgeColor != null) {
            try {
                badgeTextColor = Color.parseColor(badgeColor);
            }
            catch (IllegalArgumentException ex) {}
        }
        this.nativeTabBadgeTextColor = badgeTextColor;

        final ArrayList<Boolean> tabAutoReloads = new ArrayList<Boolean>();
        tabAutoReloads.add(this.getBooleanProperty("NATIVE_TAB_AUTO_RELOAD1", false));
        tabAutoReloads.add(this.getBooleanProperty("NATIVE_TAB_AUTO_RELOAD2", false));
        tabAutoReloads.add(this.getBooleanProperty("NATIVE_TAB_AUTO_RELOAD3", false));
        tabAutoReloads.add(this.getBooleanProperty("NATIVE_TAB_AUTO_RELOAD4", false));
        tabAutoReloads.add(this.getBooleanProperty("NATIVE_TAB_AUTO_RELOAD5", false));
        // Trimmed like the URL and preload lists, so isNativeTabAutoReload sees at most the
        // clamped count of flags.
        tabAutoReloads.subList(tabCount, tabAutoReloads.size()).clear();
        if (tabAutoReloads.size() > 0) {
            final boolean[] autoReload = new boolean[tabAutoReloads.size()];
            for (int i = 0; i < tabAutoReloads.size(); i++) {
                autoReload[i] = tabAutoReloads.get(i);
            }
            this.nativeTabAutoReload = autoReload;
        } else {
            this.nativeTabAutoReload = null;
        }

        this.nativeSlideMenu = this.getBooleanProperty("NATIVE_SLIDE_MENU", false);
        this.nativeSlideMenuPosition = this.getPositionProperty("NATIVE_SLIDE_MENU_POSITION", ContentsConfig.nativeSlideMenuDefaultPosition);
        // Width defaults to 80 and height to 40 when absent or not an integer.
        this.nativeSlideMenuWidth = this.getIntProperty(80, "NATIVE_SLIDE_MENU_WIDTH");
        this.nativeSlideMenuHeight = this.getIntProperty(40, "NATIVE_SLIDE_MENU_HEIGHT");
        this.nativeSlideMenuDefaultCount = this.getIntProperty(0, "NATIVE_SLIDE_MENU_DEFAULT_COUNT");
        final String slideMenuImages = (String)this.properties.get("NATIVE_SLIDE_MENU_DEFAULT_IMAGES");
        // Null when absent, so callers must tell "no list" apart from a one-element list.
        this.nativeSlideMenuDefaultImages = (slideMenuImages != null) ? slideMenuImages.split(",") : null;
        final String slideMenuUrls = (String)this.properties.get("NATIVE_SLIDE_MENU_DEFAULT_URLS");
        this.nativeSlideMenuDefaultUrls = (slideMenuUrls != null) ? slideMenuUrls.split(",") : null;
        this.nativeSlideMenuDefaultReset = this.getBooleanProperty("NATIVE_SLIDE_MENU_DEFAULT_RESET", false);
        this.googleAnalyticsTracking = this.getBooleanProperty("GOOGLE_ANALYTICS_TRACKING", false);
        this.googleAnalyticsTrackingId = (String)this.properties.get("GOOGLE_ANALYTICS_TRACKING_ID");
        final String dispatchPeriod = (String)this.properties.get("GOOGLE_ANALYTICS_DISPATCH_PERIOD");
        Long dispatchPeriodValue = null;
        if (dispatchPeriod != null) {
            try {
                // Trimmed before parsing, as in getIntProperty; a bad value leaves
                // dispatchPeriodValue null so that the 30 default applies below.
                dispatchPeriodValue = Long.valueOf(dispatchPeriod.trim(), 10);
            }
            catch (NumberFormatException ex) {}
        }
        this.googleAnalyticsDispatchPeriod = (dispatchPeriodValue != null) ? dispatchPeriodValue : 30L;
        this.mediaPlaybackRequiresUserAction = this.getBooleanProperty("MEDIA_PLAYBACK_REQUIRES_USER_ACTION", false);
        final String statusBarStyleValue = (String)this.properties.get("STATUS_BAR_STYLE");
        // Only "light" or "dark", ignoring case, are accepted; anything else, including an absent
        // value, yields LIGHT.
        final StatusBarStyle style = (statusBarStyleValue != null) ? (("light".equalsIgnoreCase(statusBarStyleValue)) ? ContentsConfig.StatusBarStyle.LIGHT : ("dark".equalsIgnoreCase(statusBarStyleValue)) ? ContentsConfig.StatusBarStyle.DARK : null) : null;
        this.statusBarStyle = (style != null) ? style : ContentsConfig.defaultStatusBarStyle;
        this.systemUiNavigationBar = this.getBooleanProperty("SYSTEM_UI_NAVIGATION_BAR", true);
        this.systemUiKeepImmersive = this.getBooleanProperty("SYSTEM_UI_KEEP_IMMERSIVE", false);
        this.statusBarOverlay = this.getBooleanProperty("STATUS_BAR_OVERLAY", false);
        // Parsed like the badge color; an absent or invalid value keeps the grey default.
        int tabBackgroundColor = ContentsConfig.defaultTabBackgroundColor;
        final String backgroundColor = (String)this.properties.get("NATIVE_TAB_BACKGROUND_COLOR");
        if (backgroundColor != null) {
            try {
                tabBackgroundColor = Color.parseColor(backgroundColor);
            }
            catch (IllegalArgumentException ex) {}
        }
        this.nativeTabBackgroundColor = tabBackgroundColor;
        this.beaconConfigFilename = (String)this.properties.get("BEACON_CONFIG_FILENAME");
        this.remoteWebViewDebug = this.getBooleanProperty("REMOTE_WEBVIEW_DEBUG", false);
        this.confirmOnExit = this.getBooleanProperty("CONFIRM_ON_EXIT", true);
        final String targetBlank = (String)this.properties.get("TARGET_BLANK");
        // equalsIgnoreCase returns false for a null argument, so a missing TARGET_BLANK falls
        // through to null, and then to INLINE, without a null check.
        final ContentsConfig.TargetBlankLauncher targetBlankLauncher = ("inline".equalsIgnoreCase(targetBlank)) ? ContentsConfig.TargetBlankLauncher.INLINE : ("webview".equalsIgnoreCase(targetBlank)) ? ContentsConfig.TargetBlankLauncher.WEBVIEW : ("browser".equalsIgnoreCase(targetBlank)) ? ContentsConfig.TargetBlankLauncher.BROWSER : ("embedded".equalsIgnoreCase(targetBlank)) ? ContentsConfig.TargetBlankLauncher.EMBEDDED : ("none".equalsIgnoreCase(targetBlank)) ? ContentsConfig.TargetBlankLauncher.NONE : null;
        this.targetBlankLauncher = (targetBlankLauncher != null) ? targetBlankLauncher : ContentsConfig.defaultTargetBlankLauncher;
        final String navigationBarPosition = (String)this.properties.get("DEFAULT_NAVIGATION_BAR_POSITION");
        // Accepts top, bottom, none or hidden in any case; anything else, or an absent value,
        // gives BOTTOM.
        final NavigationBarView.ToolbarPosition toolbarPosition = ("top".equalsIgnoreCase(navigationBarPosition)) ? NavigationBarView.ToolbarPosition.TOP : ("bottom".equalsIgnoreCase(navigationBarPosition)) ? NavigationBarView.ToolbarPosition.BOTTOM : ("none".equalsIgnoreCase(navigationBarPosition)) ? NavigationBarView.ToolbarPosition.NONE : ("hidden".equalsIgnoreCase(navigationBarPosition)) ? NavigationBarView.ToolbarPosition.HIDDEN : null;
        this.defaultNavigationBarPosition = (toolbarPosition != null) ? toolbarPosition : ContentsConfig.fallbackNavigationBarPosition;
        this.legacyUserAgent = this.getBooleanProperty("LEGACY_USER_AGENT", true);
    }
    
    /**
     * Shared by the tab bar, which defaults to BOTTOM, and the slide menu, which defaults to LEFT;
     * both are parsed through getPositionProperty.
     */
    public enum Position
    {
        TOP, 
        BOTTOM, 
        LEFT, 
        RIGHT;
    }
    
    public enum StatusBarStyle
    {
        LIGHT, 
        DARK;
    }
    
    /**
     * Tracks nesting depth for the constructor's parse loop, with one value per level from outside
     * the configuration element down to inside a property element.
     */
    private enum FenmeroConfigXmlParsingStage
    {
        XML_PARSING_STAGE_ROOT, 
        XML_PARSING_STAGE_FENMERO_CONFIG, 
        XML_PARSING_STAGE_FENMERO_CONFIG_PROPERTY;
    }
    
    public enum TargetBlankLauncher
    {
        INLINE, 
        WEBVIEW, 
        BROWSER, 
        EMBEDDED, 
        NONE;
    }
}
