/*
 * Capacitor plugin "StartIoAds", registered by MainActivity. Nothing in the app calls a method of
 * it, so it offers none and brings in no ad SDK.
 */
package com.calvavel.pl;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StartIoAds")
public final class StartIoAdsPlugin extends Plugin {
}
