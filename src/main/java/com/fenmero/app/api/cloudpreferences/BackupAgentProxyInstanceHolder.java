/*
 * Final, package-private class with no members declared in its body.
 */
package com.fenmero.app.api.cloudpreferences;

final class BackupAgentProxyInstanceHolder {
}
