/*
 * Package-private RestoreObserver handed to requestRestore; it overrides none of the observer
 * callbacks.
 */
package com.fenmero.app.api.cloudpreferences;

import android.app.backup.RestoreObserver;

class RestoreListener extends RestoreObserver {
}
