/*
 * Final class holding only an empty nested holder class, with no behavior.
 */
package com.fenmero.app;

public final class BaseAppResources {

	static final class InstanceHolder {

	}
}
