/*
 * Wraps a native adblock engine so the player can swap in new filter lists and match requests
 * against them, turning every native failure into a false result or a no-op. The engine field is
 * guarded by the object's monitor in all three methods, so a rule swap never races a lookup or a
 * close.
 */
package com.calvavel.pl.player;

import org.mlm.adblock.AdblockEngine;

/** Native adblock engine behind the player-specific interface. */
public final class BravePlayerAdBlockEngine implements PlayerAdBlockEngine {
    private AdblockEngine engine;

    public BravePlayerAdBlockEngine() {
        try {
            // If native creation fails, the field stays null and shouldBlock answers false until a
            // later loadRules succeeds.
            engine = AdblockEngine.Companion.create();
        } catch (Throwable ignored) {
            engine = null;
        }
    }

    @Override
    public boolean loadRules(String rules) {
        synchronized (this) {
            if (rules == null || rules.trim().isEmpty()) return false;
            // Rules go into a brand-new engine instead of the current one, so a list that fails to
            // load leaves the working engine untouched.
            AdblockEngine loaded = null;
            try {
                loaded = AdblockEngine.Companion.create();
                if (!loaded.loadFilterList(rules)) {
                    loaded.close();
                    return false;
                }
                // The field is swapped before the old engine is closed, so it never points at a
                // closed engine.
                AdblockEngine previous = engine;
                engine = loaded;
                if (previous != null) previous.close();
                return true;
            } catch (Throwable ignored) {
                // A list that throws while loading also frees its fresh engine.
                if (loaded != null && loaded != engine) {
                    try { loaded.close(); } catch (Throwable alsoIgnored) {}
                }
                return false;
            }
        }
    }

    @Override
    public synchronized boolean shouldBlock(String url, String document, String type) {
        AdblockEngine current = engine;
        if (current == null || url == null || document == null || type == null) return false;
        try {
            return current.checkNetworkRequest(url, document, type).getMatched();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public synchronized void close() {
        if (engine == null) return;
        try { engine.close(); } catch (Throwable ignored) {}
        engine = null;
    }
}
