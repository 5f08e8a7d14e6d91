/*
 * Declares a package-private class holding only an empty private static nested class.
 */
package com.fenmero.app.ui.views;

class WebChromeClientFactory {
    private static final class InstanceHolder {
    }
}
