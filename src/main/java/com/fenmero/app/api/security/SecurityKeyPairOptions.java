/*
 * Holds two mutable flags, requireAuth and allowFallback, both false until set.
 */
package com.fenmero.app.api.security;

final class SecurityKeyPairOptions
{
    boolean requireAuth;
    boolean allowFallback;

    SecurityKeyPairOptions()
    {
        requireAuth = false;
        allowFallback = false;
    }
}
