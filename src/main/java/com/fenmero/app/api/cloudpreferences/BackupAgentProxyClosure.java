/*
 * Package-private class whose body declares no fields or methods.
 */
package com.fenmero.app.api.cloudpreferences;

class BackupAgentProxyClosure {
}
