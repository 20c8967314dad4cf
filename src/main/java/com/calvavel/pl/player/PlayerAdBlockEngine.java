package com.calvavel.pl.player;

/** Ad-block engine used by the player to decide which requests to block. */
public interface PlayerAdBlockEngine extends AutoCloseable {
    /**
     * Returns false when the given rules could not be applied.
     */
    boolean loadRules(String rules);

    boolean shouldBlock(String requestUrl, String documentUrl, String requestType);

    @Override
    void close();
}
