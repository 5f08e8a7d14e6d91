/*
 * Empty package-private class with no members and no behavior.
 */
package com.fenmero.app;

class BaseAppPreferencesClosure {

}
