/*
 * Concrete application class; all of its behavior comes from BaseApplication.
 */
package com.fenmero.app;

public class Application extends BaseApplication {
}
