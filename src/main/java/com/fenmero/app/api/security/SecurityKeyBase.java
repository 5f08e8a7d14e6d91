/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.fenmero.app.api.security;

public abstract class SecurityKeyBase
{
}
