/*
 * Exposes JSON backup file handling to a Capacitor web layer through the Android document picker.
 * saveJson and pickJson open the picker, and the result returns in writeBackup or readBackup,
 * which write or read the chosen file and resolve the original call. After a manual save, the
 * chosen document's URI is stored in private shared preferences with the enabled flag cleared.
 * Automatic backup must then be switched on through setAutomaticBackupEnabled before
 * saveAutomaticJson rewrites that same file. Whether the file is available is recomputed from the
 * app's persisted URI permissions on every check, not read from preferences.
 */
package com.calvavel.pl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "OfflineBackup")
public final class OfflineBackupPlugin extends Plugin {

    /**
     * Name of the private preference file that holds both keys below: the remembered document URI
     * and the automatic-backup flag.
     */
    private static final String AUTOMATIC_BACKUP_PREFS = "calvavel_automatic_backup";

    private static final String AUTOMATIC_BACKUP_DOCUMENT_URI = "document_uri";

    private static final String AUTOMATIC_BACKUP_ENABLED = "enabled";

    private SharedPreferences automaticBackupPrefs() {
        return getContext().getSharedPreferences(AUTOMATIC_BACKUP_PREFS, Context.MODE_PRIVATE);
    }

    private Uri automaticBackupDocumentUri() {
        final String uri = automaticBackupPrefs().getString(AUTOMATIC_BACKUP_DOCUMENT_URI, null);
        return uri == null ? null : Uri.parse(uri);
    }

    /**
     * Access counts only if the stored URI is still among the app's persisted permissions with
     * write access. A revoked grant makes this false even while preferences still hold the URI
     * string.
     */
    private boolean hasAutomaticBackupAccess() {
        final Uri documentUri = automaticBackupDocumentUri();
        if (documentUri == null) {
            return false;
        }

        for (final UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions()) {
            if (documentUri.equals(permission.getUri()) && permission.isWritePermission()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs both live write access and the stored flag, so a flag left true after the grant is
     * lost reads as disabled.
     */
    private boolean isAutomaticBackupEnabled() {
        return hasAutomaticBackupAccess() && automaticBackupPrefs().getBoolean(AUTOMATIC_BACKUP_ENABLED, false);
    }

    @PluginMethod
    public void saveJson(final PluginCall call) {
        final String contents = call.getString("contents");
        if (contents == null) {
            call.reject("Brak danych kopii zapasowej.");
            return;
        }

        // The persistable grant flag is requested here so that writeBackup can keep the permission
        // across app restarts.
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, call.getString("filename", "calvavel-backup.json"));
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );

        // The name "writeBackup" must match the callback method. The call is kept so its
        // "contents" can still be read when the picker returns.
        startActivityForResult(call, intent, "writeBackup");
    }

    @ActivityCallback
    private void writeBackup(final PluginCall call, final ActivityResult result) {
        if (call == null) {
            return;
        }

        // A cancelled picker gives no intent or no URI, and that resolves with saved false instead
        // of rejecting.
        final Uri uri = result.getData() == null ? null : result.getData().getData();
        if (uri == null) {
            call.resolve(new JSObject().put("saved", false));
            return;
        }

        final String contents = call.getString("contents", "");
        // Mode "wt" truncates the file, so a shorter backup leaves no trailing bytes from an
        // older, longer one.
        try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) {
                throw new IllegalStateException("Nie można otworzyć wybranego pliku.");
            }

            output.write(contents.getBytes(StandardCharsets.UTF_8));
            output.flush();

            boolean automaticBackupAvailable = false;
            try {
                // Keeps only the read and write bits the picker actually granted. If the grant is
                // not persistable, takePersistableUriPermission throws, and the catch below
                // handles it.
                final int permissionFlags =
                    result.getData().getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContext().getContentResolver().takePersistableUriPermission(uri, permissionFlags);
                // Choosing a new location resets enabled to false, so a manual save never turns
                // automatic backup on by itself.
                automaticBackupPrefs()
                    .edit()
                    .putString(AUTOMATIC_BACKUP_DOCUMENT_URI, uri.toString())
                    .putBoolean(AUTOMATIC_BACKUP_ENABLED, false)
                    .apply();
                // Checked again against the persisted permission list, not assumed true after the
                // take call.
                automaticBackupAvailable = hasAutomaticBackupAccess();
            } catch (final Exception ignored) {
                // One-shot backup is still valid even when the picker is not persistable.
            }

            call.resolve(
                new JSObject()
                    .put("saved", true)
                    .put("automaticBackupAvailable", automaticBackupAvailable)
            );
        } catch (final Exception error) {
            call.reject("Nie udało się zapisać pliku kopii.", error);
        }
    }

    @PluginMethod
    public void pickJson(final PluginCall call) {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        startActivityForResult(call, intent, "readBackup");
    }

    @PluginMethod
    public void getAutomaticBackupStatus(final PluginCall call) {
        call.resolve(
            new JSObject()
                .put("available", hasAutomaticBackupAccess())
                .put("enabled", isAutomaticBackupEnabled())
        );
    }

    @PluginMethod
    public void setAutomaticBackupEnabled(final PluginCall call) {
        // A missing "enabled" counts as false. That request always passes the check below, so
        // backup can be turned off even without access.
        final boolean enabled = call.getBoolean("enabled", false);
        final boolean available = hasAutomaticBackupAccess();
        if (enabled && !available) {
            call.reject("Najpierw zapisz plik JSON, aby wybrać jego lokalizację.");
            return;
        }

        // Because availability is checked first, true is stored only while write access exists.
        // The reply reports enabled as enabled and available together.
        automaticBackupPrefs().edit().putBoolean(AUTOMATIC_BACKUP_ENABLED, enabled).apply();
        call.resolve(
            new JSObject()
                .put("available", available)
                .put("enabled", enabled && available)
        );
    }

    @PluginMethod
    public void saveAutomaticJson(final PluginCall call) {
        final String contents = call.getString("contents");
        final Uri uri = automaticBackupDocumentUri();
        // A missing contents, no remembered file or disabled backup all resolve with saved false
        // instead of rejecting. Callers can therefore invoke this after every change without
        // handling an error.
        if (contents == null || uri == null || !isAutomaticBackupEnabled()) {
            call.resolve(new JSObject().put("saved", false));
            return;
        }

        try {
            // The inner try closes the stream before the call resolves, so saved true is reported
            // only after the close succeeds.
            try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) {
                    throw new IllegalStateException("Nie można otworzyć pliku automatycznej kopii.");
                }

                output.write(contents.getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
            call.resolve(new JSObject().put("saved", true));
        } catch (final Exception error) {
            call.reject("Nie udało się zaktualizować automatycznej kopii.", error);
        }
    }

    @PluginMethod
    @ActivityCallback
    private void readBackup(final PluginCall call, final ActivityResult result) {
        if (call == null) {
            return;
        }

        final Uri uri = result.getData() == null ? null : result.getData().getData();
        if (uri == null) {
            call.resolve(new JSObject().put("selected", false));
            return;
        }

        try (
            InputStream input = getContext().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            if (input == null) {
                throw new IllegalStateException("Nie można odczytać wybranego pliku.");
            }

            // Copies the file in 16 KiB chunks until read returns -1. For example, a 40000-byte
            // file arrives as reads of 16384, 16384 and 7232 bytes.
            final byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            // The bytes are decoded as UTF-8 only after the whole file has been collected, so a
            // multibyte character split across two chunks still decodes correctly.
            call.resolve(
                new JSObject()
                    .put("selected", true)
                    .put("contents", output.toString(StandardCharsets.UTF_8))
            );
        } catch (final Exception error) {
            call.reject("Nie udało się odczytać pliku kopii.", error);
        }
    }
}
