/*
 * Package-private raw map from addon name to addon Class, read by AddonManager at startup.
 */
package com.fenmero.app.addon.core;

import java.util.HashMap;

final class AddonClass {
    static final HashMap addonClasses = new HashMap();
}
