/*
 * Capacitor plugin "TrustedClock", registered by MainActivity. Nothing in the app calls a method
 * of it, so it offers none.
 */
package com.calvavel.pl;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TrustedClock")
public final class TrustedClockPlugin extends Plugin {
}
