/*
 * Declares an empty package-private class with only a no-argument constructor.
 */
package com.fenmero.app.ui.views;

class NativeTabBarViewClosure {
    NativeTabBarViewClosure() {
    }
}
