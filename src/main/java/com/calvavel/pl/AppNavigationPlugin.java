/*
 * Capacitor plugin "AppNavigation". exitApp finishes the activity and removes its task.
 * setDiagnosticsExitLocked passes the "locked" flag, false when absent, to MainActivity's back-key
 * handling and resolves even when the host is some other activity.
 */
package com.calvavel.pl;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppNavigation")
public final class AppNavigationPlugin extends Plugin {
  @PluginMethod
  public void exitApp(PluginCall call) {
    getActivity().finishAndRemoveTask();
    call.resolve();
  }

  @PluginMethod
  public void setDiagnosticsExitLocked(PluginCall call) {
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity())
        .setDiagnosticsExitLocked(call.getBoolean("locked", false));
    }
    call.resolve();
  }
}
