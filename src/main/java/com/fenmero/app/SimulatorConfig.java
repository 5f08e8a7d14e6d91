/*
 * A single build flag, false here; as a constant, it is inlined wherever it is read.
 */
package com.fenmero.app;

public final class SimulatorConfig {

public static final boolean SIMULATOR_BUILD = false;

}
