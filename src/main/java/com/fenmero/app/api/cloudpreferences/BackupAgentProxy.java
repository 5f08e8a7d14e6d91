/*
 * Public class whose body declares no fields, constructors or methods.
 */
package com.fenmero.app.api.cloudpreferences;

public class BackupAgentProxy {
}
