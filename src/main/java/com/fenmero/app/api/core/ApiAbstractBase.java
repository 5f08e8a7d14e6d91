/*
 * An empty abstract class with no members and no behaviour.
 */
package com.fenmero.app.api.core;

public abstract class ApiAbstractBase {}
