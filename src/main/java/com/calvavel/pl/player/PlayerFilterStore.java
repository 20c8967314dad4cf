/*
 * Keeps a local copy of three public ad-filter lists and serves them, joined, as one rules string
 * for the player's engine. Reads come only from files in a player-filters folder under the app's
 * files directory. refreshIfStale runs on the caller's executor: it downloads each list whose copy
 * is missing or at least a week old, then hands the callback a changed flag and the re-read rules.
 * Each list has a .txt body and a .properties file holding etag, lastModified and fetchedAt, and a
 * body is replaced only by a complete, non-empty, size-bounded 2xx download.
 */
package com.calvavel.pl.player;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Caches public filters in internal storage without network access on the read path.
 *
 * <p>Refreshing and HTTP happen on the supplied executor. Source failures are non-fatal; the
 * previously cached body of that source stays in use.</p>
 */
public final class PlayerFilterStore {
    /**
     * Seven days, or 604,800,000 ms; a list fetched exactly this long ago already counts as stale.
     */
    public static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    /** Callback receives whether any source changed and the complete cached rules. */
    public interface Callback {
        void onFinished(boolean cacheChanged, String rules);
    }

    private static final List<Source> SOURCES = sources();
    private final File directory;
    /**
     * The clock is read once at construction, so every staleness check and fetchedAt stamp of one
     * instance uses that same moment, however long the instance lives.
     */
    private final long now;

    public PlayerFilterStore(Context context) {
        this(context.getFilesDir(), System.currentTimeMillis());
    }

    PlayerFilterStore(File filesDir, long nowMillis) {
        directory = new File(filesDir, "player-filters");
        now = nowMillis;
    }

    /** Returns all cached filter lists joined by newlines. */
    public synchronized String loadCachedRules() {
        // Blank or unreadable lists are skipped, and a newline goes only between kept parts, so
        // bodies A, missing and C give "A\nC".
        StringBuilder all = new StringBuilder();
        for (Source source : SOURCES) {
            String part = readText(file(source.name));
            if (part != null && !part.trim().isEmpty()) {
                if (all.length() > 0) all.append('\n');
                all.append(part);
            }
        }
        return all.toString();
    }

    public void refreshIfStale(Executor executor, Callback callback) {
        executor.execute(() -> {
            boolean changed = false;
            for (Source source : SOURCES) {
                // Only stale sources reach the network; if all three are fresh, the callback still
                // runs with changed false.
                if (!isStale(source)) continue;
                try {
                    changed |= fetch(source);
                } catch (IOException ignored) {
                    // Later sources still try; each source independently keeps its last good body.
                }
            }
            // This runs on the executor thread and re-reads every file, so a source that failed
            // still contributes its last good body.
            if (callback != null) callback.onFinished(changed, loadCachedRules());
        });
    }

    private boolean isStale(Source source) {
        String fetchedAt = readMetadata(source).getProperty("fetchedAt");
        String cache = readText(file(source.name));
        // A missing or blank body, or no timestamp, counts as stale; with fetchedAt 1000 and now
        // 604,801,000 the age equals MAX_AGE_MS, so the list is fetched again.
        if (cache == null || cache.trim().isEmpty() || fetchedAt == null) return true;
        try { return now - Long.parseLong(fetchedAt) >= MAX_AGE_MS; }
        catch (NumberFormatException ignored) { return true; }
    }

    private boolean fetch(Source source) throws IOException {
        // The lock is held across the whole network request, so loadCachedRules on another thread
        // waits until this download finishes or times out.
        synchronized (this) {
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("cache dir");
            Properties oldMeta = readMetadata(source);
            String cached = readText(file(source.name));
            // Validators only stand for a body that is still there; without one it is downloaded again.
            if (cached == null || cached.trim().isEmpty()) oldMeta.clear();
            HttpURLConnection connection = (HttpURLConnection) new URL(source.url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            // Redirects are not followed, so a 3xx reply falls into the non-2xx branch below and
            // fails this source.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "CalvaVelPL/1.0 player-filter-updater");
            String etag = oldMeta.getProperty("etag");
            if (etag != null && !etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
            String last = oldMeta.getProperty("lastModified");
            if (last != null && !last.isEmpty()) connection.setRequestProperty("If-Modified-Since", last);
            try {
                int code = connection.getResponseCode();
                // A 304 keeps the body and validators and only stamps fetchedAt, restarting the
                // seven-day window without reporting a change.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    oldMeta.setProperty("fetchedAt", Long.toString(now));
                    writeMetadata(source, oldMeta);
                    return false;
                }
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                // A body over 8 MiB (8,388,608 bytes) or a blank body throws before anything is
                // written, leaving the old file in use.
                String text = readLimited(connection.getInputStream(), 8 * 1024 * 1024);
                if (text.trim().isEmpty()) throw new IOException("empty filter list");
                writeText(file(source.name), text);
                // A fresh Properties object is used so that validators the server no longer sends
                // are dropped, not carried over.
                Properties metadata = new Properties();
                String responseEtag = connection.getHeaderField("ETag");
                if (responseEtag != null) metadata.setProperty("etag", responseEtag);
                String responseLastModified = connection.getHeaderField("Last-Modified");
                if (responseLastModified != null) metadata.setProperty("lastModified", responseLastModified);
                metadata.setProperty("fetchedAt", Long.toString(now));
                writeMetadata(source, metadata);
                return true;
            } finally {
                connection.disconnect();
            }
        }
    }

    private Properties readMetadata(Source source) {
        Properties properties = new Properties();
        File file = metadata(source.name);
        // A missing or unreadable metadata file yields empty properties, which isStale treats as
        // never fetched.
        if (!file.isFile()) return properties;
        try (FileInputStream input = new FileInputStream(file)) {
            properties.load(input);
        } catch (IOException ignored) {
            return properties;
        }
        return properties;
    }

    private void writeMetadata(Source source, Properties properties) throws IOException {
        try (FileOutputStream output = new FileOutputStream(metadata(source.name))) {
            properties.store(output, "CalvaVelPL player filter metadata");
        }
    }

    private String readText(File file) {
        // Null stands for a missing, unreadable or over-8 MiB file; every caller treats it the
        // same as a blank list.
        if (!file.isFile()) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            return new String(readBytes(input, 8 * 1024 * 1024), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
    }

    private void writeText(File file, String text) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readLimited(InputStream input, int limit) throws IOException {
        return new String(readBytes(input, limit), StandardCharsets.UTF_8);
    }

    /** Reads the whole stream (closing it afterwards), failing once more than limit bytes arrive. */
    private static byte[] readBytes(InputStream input, int limit) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = source.read(buffer)) != -1) {
                // The limit is checked before buffering; with limit 10 and two reads of 8 bytes,
                // the second read brings the total to 16 and throws.
                total += read;
                if (total > limit) throw new IOException("filter list too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private File file(String name) { return new File(directory, name + ".txt"); }

    private File metadata(String name) { return new File(directory, name + ".properties"); }

    /**
     * This order fixes the order in which lists are fetched and joined; each name picks both cache
     * files, such as easylist.txt and easylist.properties.
     */
    private static List<Source> sources() {
        List<Source> result = new ArrayList<>();
        result.add(new Source("easylist", "https://easylist.to/easylist/easylist.txt"));
        result.add(new Source("easyprivacy", "https://easylist.to/easylist/easyprivacy.txt"));
        result.add(new Source("polish", "https://raw.githubusercontent.com/MajkiIT/polish-ads-filter/master/polish-adblock-filters/adblock.txt"));
        return result;
    }

    private static final class Source {
        final String name;
        final String url;

        Source(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }
}
