/*
 * Checks a JSON update index over HTTPS and can queue the newer APK with Android's
 * DownloadManager. Both JavaScript methods share runAsync, which works on a background thread: it
 * reads the installed version code, fetches and validates the index through findLatest, compares
 * the two codes and resolves with a status object. A download is queued only when one was asked
 * for and the index version is strictly higher. Failures never reject; they resolve with an error
 * message, so JavaScript always gets an object back.
 */
package com.calvavel.pl;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdate")
public final class AppUpdatePlugin extends Plugin {
  /**
   * The index must hold versionCode (1 or more) and apkUrl, and may hold versionName and fileName.
   */
  private static final String UPDATE_INDEX = "https://app-updates.example/update.json";
  private static final String DOWNLOAD_DIRECTORY = Environment.DIRECTORY_DOWNLOADS;

  @PluginMethod
  public void checkForUpdate(PluginCall call) {
    runAsync(call, false);
  }

  @PluginMethod
  public void downloadUpdate(PluginCall call) {
    runAsync(call, true);
  }

  private void runAsync(PluginCall call, boolean download) {
    // Network I/O is not allowed on Android's main thread, so all the work runs on this named
    // worker thread.
    new Thread(() -> {
      try {
        PackageManager packageManager = getContext().getPackageManager();
        PackageInfo info = packageManager.getPackageInfo(getContext().getPackageName(), 0);
        // getLongVersionCode exists from API 28 (P) onward; older devices use the int versionCode.
        long currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? info.getLongVersionCode()
          : info.versionCode;
        String currentName = info.versionName == null ? "1.0 (1)" : info.versionName;
        Update latest = findLatest();
        // The comparison is strict, so an index that is equal or older means nothing is available.
        // For example, installed 12 and index 13 gives true.
        boolean available = latest.code > currentCode;
        JSObject value = new JSObject();
        value.put("supported", true);
        value.put("currentVersionCode", currentCode);
        value.put("currentVersionName", currentName);
        value.put("latestVersionCode", latest.code);
        value.put("latestVersionName", latest.name);
        value.put("available", available);
        value.put("fileName", latest.fileName);
        // checkForUpdate never queues. downloadUpdate with no newer version resolves the same
        // shape, just without queued and downloadId.
        if (download && available) {
          value.put("queued", true);
          value.put("downloadId", enqueueDownload(latest));
        }
        call.resolve(value);
      } catch (Exception error) {
        JSObject value = new JSObject();
        value.put("supported", true);
        value.put("error", error.getMessage() == null
          ? "Nie udało się sprawdzić aktualizacji."
          : error.getMessage());
        call.resolve(value);
      }
    }, "calvavel-update").start();
  }

  private Update findLatest() throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(UPDATE_INDEX).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("User-Agent", "CalvaVel-Updater/1");
    try {
      int status = connection.getResponseCode();
      // Any status outside 2xx counts as a failure, so 304 or 404 both throw.
      if (status < 200 || status >= 300) {
        throw new IllegalStateException("Serwer aktualizacji zwrócił HTTP " + status + ".");
      }
      try (InputStream input = connection.getInputStream()) {
        JSONObject json = new JSONObject(new String(readFully(input), StandardCharsets.UTF_8));
        // getLong throws when versionCode is missing or not a number, and the catch in runAsync
        // reports it.
        long code = json.getLong("versionCode");
        if (code < 1) throw new IllegalStateException("Nieprawidłowy numer wersji w update.json.");
        // Defaults are built from the code: versionCode 7 gives the name "1.0 (7)" and the file
        // "CalvaVel-7.apk".
        String name = json.optString("versionName", "1.0 (" + code + ")");
        String apkUrl = json.getString("apkUrl");
        String fileName = json.optString("fileName", "CalvaVel-" + code + ".apk");
        // Validation runs before the Update is built, so enqueueDownload only ever gets checked
        // values.
        validateDownload(apkUrl, fileName);
        return new Update(code, name, apkUrl, fileName);
      }
    } finally {
      // Runs after both a normal return and a thrown error.
      connection.disconnect();
    }
  }

  private void validateDownload(String apkUrl, String fileName) {
    Uri uri = Uri.parse(apkUrl);
    String host = uri.getHost();
    // The host must match exactly, so subdomains and other hosts are refused, and the scheme must
    // be https.
    if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
      || !"app-updates.example".equalsIgnoreCase(host)) {
      throw new IllegalStateException("Adres APK musi prowadzić przez HTTPS do app-updates.example.");
    }
    // The name must start with a letter or digit, go on with letters, digits, '.', '_' or '-', and
    // end in ".apk", so it holds no path separator. "CalvaVel-13.apk" passes; "../x.apk" and
    // ".apk" fail.
    if (!fileName.matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.apk")) {
      throw new IllegalStateException("Nieprawidłowa nazwa pliku APK w update.json.");
    }
  }

  private long enqueueDownload(Update update) {
    DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    // getSystemService can return null, so that case is turned into an error message.
    if (manager == null) throw new IllegalStateException("Usługa pobierania Androida jest niedostępna.");
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.apkUrl));
    request.setTitle("CalvaVel " + update.name);
    request.setDescription("Pobieranie aktualizacji aplikacji");
    request.setMimeType("application/vnd.android.package-archive");
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setDestinationInExternalPublicDir(DOWNLOAD_DIRECTORY, update.fileName);
    // The id DownloadManager returns is passed to JavaScript as downloadId.
    return manager.enqueue(request);
  }

  private byte[] readFully(InputStream input) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    return output.toByteArray();
  }

  /**
   * Fixed holder for one validated index entry.
   */
  private static final class Update {
    final long code;
    final String name;
    final String apkUrl;
    final String fileName;
    Update(long code, String name, String apkUrl, String fileName) {
      this.code = code;
      this.name = name;
      this.apkUrl = apkUrl;
      this.fileName = fileName;
    }
  }
}
