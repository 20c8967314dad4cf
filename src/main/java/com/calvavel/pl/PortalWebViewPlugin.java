/*
 * Runs a set of portal operations for the web layer through Capacitor, each inside a hidden
 * WebView: live search, episode and player-source extraction, selected-player resolution, a
 * search-to-sources audit, and sign-in or challenge probes. Each public method checks its
 * arguments, moves to the main thread, builds a fresh WebView with configurePortalWebView, loads a
 * start URL and, on onPageFinished, injects a JavaScript string whose JSON answer is parsed in
 * Java. That answer either resolves the call, advances a phase counter and loads the next page, or
 * schedules another poll. Every WebView run owns its own done flag, timeout runnable and
 * single-element arrays, and the first resolver to flip done wins and destroys the WebView. The
 * probe method instead sends a plain HTTP request on a background thread with cookies copied from
 * the app-wide CookieManager, and open starts PortalWebViewActivity and resolves when its result
 * returns.
 */
package com.calvavel.pl;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@CapacitorPlugin(name = "PortalWebView")
public class PortalWebViewPlugin extends Plugin {
    /**
     * Fifteen seconds bounds extractEpisode and searchPortal runs, and runLocalAudit doubles it to
     * 30 s to cover its three page loads. The other flows post their own literal timeouts of 30 s,
     * 45 s or 120 s.
     */
    private static final int EXTRACTION_TIMEOUT_MS = 15_000;

    /**
     * Applies the common settings to a hidden WebView before any URL is loaded into it. JavaScript
     * and DOM storage are on because every injected script and the portal pages depend on them.
     * File and content access are off, so loaded pages cannot read local files or content
     * providers. The method is static and package-visible, so it uses no plugin state and needs
     * only the WebView.
     */
    static void configurePortalWebView(WebView webView) {
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // The suffix is appended only when it is missing, so configuring the same WebView twice
        // leaves one tag in the user agent, not two.
        final String base = settings.getUserAgentString();
        if (!base.contains("CalvaVelPL/1.0")) {
            settings.setUserAgentString(base + " CalvaVelPL/1.0");
        }
        // CookieManager is a single app-wide store, so cookies set in any WebView of the app, such
        // as a passed challenge or a login, are also sent by these hidden WebViews. Third-party
        // cookies are accepted for this WebView, so embedded frames from other hosts can keep
        // theirs.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Refuses popups: returning false from onCreateWindow tells the WebView that no window was
        // created, so window.open or a new-window link on a portal cannot open anything during
        // extraction.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(
                WebView view,
                boolean isDialog,
                boolean isUserGesture,
                Message resultMsg
            ) {
                Log.d("PortalWebView", "Ignored popup window during hidden portal extraction.");
                return false;
            }
        });
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
            call.reject("Adres portalu musi by\u0107 bezpiecznym adresem HTTP(S).");
            return;
        }
        // The three extras carry the URL, a display title that defaults to "Portal", and the
        // autoStartSuggested flag, which defaults to false.
        Intent intent = new Intent(getContext(), PortalWebViewActivity.class);
        intent.putExtra("portal_url", url);
        intent.putExtra("portal_title", call.getString("title", "Portal"));
        intent.putExtra(
            "portal_auto_start_suggested",
            call.getBoolean("autoStartSuggested", false)
        );
        // This string must match the name of the @ActivityCallback method exactly. Renaming
        // portalClosed without changing it here leaves the call unresolved.
        startActivityForResult(call, intent, "portalClosed");
    }

    /**
     * Reads generic player links from one episode page. After the same scheme check as open, the
     * work moves to the UI thread, because Android requires a WebView to be created and driven on
     * the main thread that owns its looper.
     */
    @PluginMethod
    public void extractEpisode(PluginCall call) {
        final String episodeUrl = call.getString("url");
        final String serviceKey = call.getString("serviceKey", "");
        if (episodeUrl == null || (
            !episodeUrl.startsWith("https://") && !episodeUrl.startsWith("http://")
        )) {
            call.reject("Adres odcinka musi by\u0107 bezpiecznym adresem HTTP(S).");
            return;
        }
        getActivity().runOnUiThread(() ->
            runEpisodeExtraction(call, episodeUrl, serviceKey)
        );
    }

    /**
     * Loads the episode page, waits 1.2 s after each onPageFinished so page scripts can add their
     * players, then runs episodeExtractionScript and resolves from its answer. Redirects can fire
     * onPageFinished more than once, and each fire schedules an evaluation. The done flag lets
     * only the first parsed answer, or the 15 s timeout, resolve the call.
     */
    private void runEpisodeExtraction(
        PluginCall call,
        String episodeUrl,
        String serviceKey
    ) {
        final WebView webView = new WebView(getContext());
        // The handler is bound to the main looper, so delayed evaluations and the timeout run on
        // the same thread that owns the WebView.
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        // The timeout is posted before loading and is never removed. After a successful resolve it
        // still fires, but it does nothing because done is already true.
        final Runnable timeout = () ->
            resolveEpisodeExtraction(
                call,
                webView,
                done,
                "error",
                new JSONArray(),
                "Przekroczono czas odczytu odcinka w lokalnym WebView."
            );

        configurePortalWebView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The 1.2 s delay gives page scripts time to insert iframes and data attributes
                // before the DOM is read.
                handler.postDelayed(() ->
                    view.evaluateJavascript(
                        episodeExtractionScript(serviceKey),
                        result -> {
                            if (done.get()) return;
                            try {
                                // evaluateJavascript passes back the script's return value encoded
                                // as JSON. Because the script returns the text from
                                // JSON.stringify, the callback receives a JSON string literal
                                // whose content is the object text. nextValue unwraps that literal
                                // to the inner text, and the JSONObject constructor then parses
                                // the object. A null result is replaced by "{}", which parses to
                                // an empty object.
                                final Object value = new JSONTokener(
                                    result == null ? "{}" : result
                                ).nextValue();
                                final JSONObject data = new JSONObject(String.valueOf(value));
                                // A challenge takes priority: the status is needs_challenge even
                                // when sources were found, and those sources are still returned.
                                // Without a challenge the status is available even for zero
                                // sources, and only the message tells the two cases apart.
                                final boolean challenge = data.optBoolean("challenge", false);
                                final JSONArray sources = data.optJSONArray("sources");
                                final JSONArray safeSources = sources == null
                                    ? new JSONArray()
                                    : sources;
                                resolveEpisodeExtraction(
                                    call,
                                    webView,
                                    done,
                                    challenge
                                        ? "needs_challenge"
                                        : "available",
                                    safeSources,
                                    challenge
                                        ? "Wymagana weryfikacja Cloudflare w tej samej sesji WebView."
                                        : safeSources.length() > 0
                                            ? "Pobrano rzeczywiste playery z sesji WebView."
                                            : "Odcinek nie zawiera wykrywalnych player\u00f3w."
                                );
                            } catch (Exception exception) {
                                // A "null" result makes nextValue return JSONObject.NULL, whose
                                // text "null" the JSONObject constructor rejects. That case, like
                                // any other parse failure, ends here with status error and no
                                // sources.
                                resolveEpisodeExtraction(
                                    call,
                                    webView,
                                    done,
                                    "error",
                                    new JSONArray(),
                                    "Nie uda\u0142o si\u0119 sparsowa\u0107 wyniku odcinka."
                                );
                            }
                        }
                    ), 1_200);
            }
        });
        // The timer starts before loadUrl, so the 15 s covers the page load, the 1.2 s wait and
        // the script evaluation together.
        handler.postDelayed(timeout, EXTRACTION_TIMEOUT_MS);
        webView.loadUrl(episodeUrl);
    }

    /**
     * Shorthand for outcomes that have no challenge page URL to report; it passes null for
     * challengeUrl.
     */
    private void resolveEpisodeExtraction(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        String status,
        JSONArray sources,
        String message
    ) {
        resolveEpisodeExtraction(
            call,
            webView,
            done,
            status,
            sources,
            message,
            null
        );
    }

    /**
     * Single exit point for every extraction flow. compareAndSet lets exactly one caller through
     * per run, whether that is a script callback, a timeout or a parse failure, and later callers
     * return without effect. The WebView is destroyed before the call resolves, so callbacks that
     * run afterwards must check done before using it. challengeUrl is added only when it is
     * non-empty.
     */
    private void resolveEpisodeExtraction(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        String status,
        JSONArray sources,
        String message,
        String challengeUrl
    ) {
        if (!done.compareAndSet(false, true)) return;
        final JSObject result = new JSObject();
        result.put("status", status);
        result.put("sources", sources);
        result.put("message", message);
        if (challengeUrl != null && !challengeUrl.isEmpty()) {
            result.put("challengeUrl", challengeUrl);
        }
        webView.destroy();
        call.resolve(result);
    }

    /**
     * Builds a scraper that works on any portal page. It reports a challenge when the lowercased
     * body text contains any of four challenge markers. It then collects iframe src values,
     * data-url, data-src and data-embed attributes, and every link href. add keeps absolute
     * http(s) and protocol-relative URLs, drops magnet:, torrent: and .torrent targets, and skips
     * exact duplicates, so a URL found both as an iframe and as a link is listed once under the
     * first name it was found with.
     */
    private String episodeExtractionScript(String serviceKey) {
        return "(function(){"
            + "const text=((document.body&&document.body.innerText)||'').toLowerCase();"
            + "const challenge=/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(text);"
            + "const seen=new Set(),sources=[];"
            + "const add=(name,url)=>{if(!url||!/^https?:|^\\/\\//.test(url)||/^(magnet:|torrent:)/i.test(url)||/\\.torrent(?:[?#]|$)/i.test(url)||seen.has(url))return;seen.add(url);sources.push({name:name||'Player',url:url});};"
            + "document.querySelectorAll('iframe[src]').forEach(e=>add(e.title||e.dataset.player||'Player',e.src));"
            + "document.querySelectorAll('[data-url],[data-src],[data-embed],a[href]').forEach(e=>add(e.dataset.player||e.dataset.hosting||e.textContent.trim(),e.dataset.url||e.dataset.src||e.dataset.embed||e.href));"
            + "return JSON.stringify({challenge:challenge,sources:sources});"
            + "})()";
    }

    /**
     * Runs a portal's live search inside a hidden WebView. auditSearchUrl also serves as the list
     * of supported portals, because it returns null for any key it does not know. An unsupported
     * or empty serviceKey, or a query that is blank after trimming, is therefore rejected before
     * any WebView is created.
     */
    @PluginMethod
    public void searchPortal(PluginCall call) {
        final String serviceKey = call.getString("serviceKey", "");
        final String query = call.getString("query", "").trim();
        final String searchUrl = auditSearchUrl(serviceKey, query);
        if (serviceKey.isEmpty() || query.isEmpty() || searchUrl == null) {
            call.reject("Wyszukiwanie wymaga obs\u0142ugiwanego portalu i tytu\u0142u.");
            return;
        }
        getActivity().runOnUiThread(() ->
            runPortalSearch(call, serviceKey, query, searchUrl)
        );
    }

    /**
     * Loads the portal's search start page and, on the first onPageFinished only, picks one of
     * three strategies. AnimeZone starts an asynchronous GraphQL fetch and polls for its result.
     * NaszeAnime types the query into the page's own search box and then reads the rendered links.
     * Every other portal runs portalSearchScript directly. All three end in resolvePortalSearch,
     * raced by the 15 s timeout.
     */
    private void runPortalSearch(
        PluginCall call,
        String serviceKey,
        String query,
        String searchUrl
    ) {
        final WebView webView = new WebView(getContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        // Stops the search from starting again when the page finishes again, for example after a
        // redirect or a navigation caused by an injected script. Only the first finish schedules
        // any work.
        final AtomicBoolean evaluated = new AtomicBoolean(false);
        configurePortalWebView(webView);
        final Runnable timeout = () ->
            resolvePortalSearch(
                call,
                webView,
                done,
                "error",
                new JSONArray(),
                "Przekroczono czas wyszukiwania w lokalnym WebView."
            );
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!evaluated.compareAndSet(false, true)) return;
                // AnimeZone's results come from a fetch promise, which evaluateJavascript cannot
                // wait for. The search is therefore started first and its result collected later
                // by polling a window property.
                if ("animezone".equals(serviceKey)) {
                    handler.postDelayed(() ->
                        beginAnimeZonePortalSearch(
                            call,
                            webView,
                            done,
                            handler,
                            query
                        ), 1_200);
                    return;
                }
                // Timeline for NaszeAnime: the query is typed 3.5 s after the page finishes, and
                // the rendered links are read 4.5 s after that, about 8 s in all, which stays
                // inside the 15 s limit. The value returned by the typing script is not inspected,
                // so a missing search box is not reported separately, and the links already on the
                // page are read as usual.
                if ("naszeanime".equals(serviceKey)) {
                    handler.postDelayed(() ->
                        view.evaluateJavascript(
                            naszeAnimeStartSearchScript(query),
                            started ->
                                handler.postDelayed(() ->
                                    evaluatePortalSearch(
                                        call,
                                        webView,
                                        done,
                                        serviceKey,
                                        query
                                    ), 4_500)
                        ), 3_500
                    );
                    return;
                }
                // The remaining portals either render results on the search URL itself or are
                // queried by a synchronous request inside the script, so a single evaluation after
                // 1.2 s is enough.
                handler.postDelayed(() ->
                    evaluatePortalSearch(
                        call,
                        webView,
                        done,
                        serviceKey,
                        query
                    ), 1_200);
            }
        });
        handler.postDelayed(timeout, EXTRACTION_TIMEOUT_MS);
        webView.loadUrl(searchUrl);
    }

    /**
     * Runs the per-portal search script once and maps its JSON to a status: needs_challenge when
     * the script saw a challenge, otherwise available with at least one result and not_found with
     * none. The message comes from the script and falls back to a generic no-results text. The
     * early done check keeps work that was scheduled before a timeout from using the destroyed
     * WebView.
     */
    private void evaluatePortalSearch(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        String serviceKey,
        String query
    ) {
        if (done.get()) {
            return;
        }

        webView.evaluateJavascript(
            portalSearchScript(serviceKey, query),
            result -> {
            // evaluateJavascript reports an undefined or null return value as the text "null".
            // That means the script produced nothing, so it is logged and resolved as an error
            // instead of being parsed.
            if (result == null || "null".equals(result)) {
                Log.e("PortalWebView", "search evaluation returned undefined for " + serviceKey);
                resolvePortalSearch(
                    call,
                    webView,
                    done,
                    "error",
                    new JSONArray(),
                    "Skrypt wyszukiwania portalu nie zwr\u00f3ci\u0142 wyniku."
                );
                return;
            }
            try {
                final Object value = new JSONTokener(
                    result == null ? "{}" : result
                ).nextValue();
                final JSONObject data = new JSONObject(String.valueOf(value));
                final JSONArray results = data.optJSONArray("results");
                final JSONArray safeResults = results == null
                    ? new JSONArray()
                    : results;
                resolvePortalSearch(
                    call,
                    webView,
                    done,
                    data.optBoolean("challenge") ? "needs_challenge" :
                        safeResults.length() > 0 ? "available" : "not_found",
                    safeResults,
                    data.optString("message", "Brak wynik\u00f3w.")
                );
            } catch (Exception exception) {
                Log.e(
                    "PortalWebView",
                    "search evaluation failed for " + serviceKey
                        + ": " + result,
                    exception
                );
                resolvePortalSearch(
                    call,
                    webView,
                    done,
                    "error",
                    new JSONArray(),
                    "Nie uda\u0142o si\u0119 odczyta\u0107 wynik\u00f3w portalu."
                );
            }
            });
    }

    /**
     * First half of the AnimeZone search. The start script clears the shared window slot and
     * launches the request. Polling begins 200 ms after the start script returns, and the value
     * the start script returns is not used.
     */
    private void beginAnimeZonePortalSearch(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        Handler handler,
        String query
    ) {
        if (done.get()) return;
        webView.evaluateJavascript(
            animeZoneStartSearchScript(query),
            started -> handler.postDelayed(() ->
                pollAnimeZonePortalSearch(call, webView, done, handler),
                200
            )
        );
    }

    /**
     * Reads the AnimeZone window slot every 200 ms until the fetch has stored its outcome. There
     * is no attempt limit; the 15 s timeout ends the loop by setting done, which is checked both
     * before the evaluation and in its callback. A pending answer only triggers another poll,
     * while any stored outcome, including an error message with no results, resolves the call.
     */
    private void pollAnimeZonePortalSearch(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        Handler handler
    ) {
        if (done.get()) return;
        webView.evaluateJavascript(
            animeZoneSearchResultScript(),
            result -> {
                if (done.get()) return;
                if (result == null || "null".equals(result)) {
                    Log.e("PortalWebView", "AnimeZone search polling returned undefined");
                    resolvePortalSearch(
                        call,
                        webView,
                        done,
                        "error",
                        new JSONArray(),
                        "Nie udalo sie odczytac wyniku live search AnimeZone."
                    );
                    return;
                }
                try {
                    final Object value = new JSONTokener(
                        result == null ? "{}" : result
                    ).nextValue();
                    final JSONObject data = new JSONObject(String.valueOf(value));
                    if (data.optBoolean("pending", false)) {
                        handler.postDelayed(
                            () -> pollAnimeZonePortalSearch(
                                call,
                                webView,
                                done,
                                handler
                            ),
                            200
                        );
                        return;
                    }
                    final JSONArray results = data.optJSONArray("results");
                    final JSONArray safeResults = results == null
                        ? new JSONArray()
                        : results;
                    resolvePortalSearch(
                        call,
                        webView,
                        done,
                        data.optBoolean("challenge") ? "needs_challenge" :
                            safeResults.length() > 0 ? "available" : "not_found",
                        safeResults,
                        data.optString(
                            "message",
                            "Brak wynikow AnimeZone."
                        )
                    );
                } catch (Exception exception) {
                    Log.e("PortalWebView", "Unable to read AnimeZone async search result: " + result, exception);
                    resolvePortalSearch(
                        call,
                        webView,
                        done,
                        "error",
                        new JSONArray(),
                        "Nie udalo sie odczytac wyniku live search AnimeZone."
                    );
                }
            }
        );
    }

    /**
     * JavaScript that starts the AnimeZone GraphQL search without waiting for it to finish. The
     * slot is reset to null first, so a result left over from an earlier run is not read. The
     * request asks for page 1 with at most 20 series, keeps the first item for each slug, and
     * builds each result URL from the page origin and the /pl/series/ path. A success, an HTTP
     * error, a parse failure or a challenge each store a JSON string in the slot for the poller.
     */
    private String animeZoneStartSearchScript(String query) {
        // JSONObject.quote turns the query into a JavaScript string literal with quotes and
        // backslashes escaped, so a title containing an apostrophe or a quote mark cannot break
        // the script.
        final String encodedQuery = JSONObject.quote(query);
        return "(function(){"
            + "const key='__calvaVelAnimeZoneSearch',out=o=>JSON.stringify(o),"
            + "q=" + encodedQuery + ";"
            + "window[key]=null;"
            + "const text=((document.body&&document.body.innerText)||'').toLowerCase();"
            + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(text)){"
            + "window[key]=out({challenge:true,results:[],message:'Portal requires Cloudflare verification in local WebView.'});"
            + "return 'started';}"
            + "const query='query NavigationSearch($query:String!$adultContent:Boolean!$types:[GlobalSearchType!]!$serieKinds:[SerieKind!]){globalSearch(input:{query:$query types:$types serieKinds:$serieKinds pagination:{page:1 limit:20}adultContent:$adultContent}){items{__typename ...on SerieReference{slug title subtitle category{slug name}}}}}';"
            + "const variables={query:q,adultContent:false,types:['SERIE'],serieKinds:['WATCHABLE']};"
            + "fetch('/api/graph?_locale=pl&query='+encodeURIComponent(query)+'&variables='+encodeURIComponent(JSON.stringify(variables)),{headers:{Accept:'application/json'},credentials:'same-origin'})"
            + ".then(async r=>{const body=await r.text();if(!r.ok)throw new Error('HTTP '+r.status);return JSON.parse(body);})"
            + ".then(data=>{const items=(((data||{}).data||{}).globalSearch||{}).items||[],seen=new Set(),results=[];"
            + "for(const item of items){if(!item||!item.slug||!item.title||seen.has(item.slug))continue;seen.add(item.slug);"
            + "results.push({id:'animezone-'+item.slug,title:item.title+(item.subtitle?' - '+item.subtitle:''),url:location.origin+'/pl/series/'+item.slug});}"
            + "window[key]=out({challenge:false,results:results,message:results.length?'Wybierz dokladny wynik z live search AnimeZone.':'Brak wynikow live search AnimeZone.'});})"
            + ".catch(e=>{window[key]=out({challenge:false,results:[],message:'Nie udalo sie odczytac live search AnimeZone: '+String(e&&e.message||e)});});"
            + "return 'started';})()";
    }

    /**
     * Returns {pending:true} while the slot is empty. Once the slot is filled, the script deletes
     * it and returns the stored JSON text unchanged, so each stored outcome is consumed by exactly
     * one poll.
     */
    private String animeZoneSearchResultScript() {
        return "(function(){const key='__calvaVelAnimeZoneSearch',result=window[key];if(!result)return JSON.stringify({pending:true});delete window[key];return result;})()";
    }

    /**
     * Types the query into the page's search input the way a user would. Setting the value through
     * the HTMLInputElement prototype setter, instead of assigning input.value, bypasses any setter
     * a page framework has put on the element itself. The bubbling input event then makes the
     * page's live search react. The script returns {started:false} when there is no
     * input[type=search].
     */
    private String naszeAnimeStartSearchScript(String query) {
        final String quotedQuery = JSONObject.quote(query);
        return "(function(){"
            + "const input=document.querySelector('input[type=search]');"
            + "if(!input)return JSON.stringify({started:false});"
            + "const set=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set;"
            + "set.call(input," + quotedQuery + ");"
            + "input.focus();"
            + "input.dispatchEvent(new InputEvent('input',{bubbles:true,inputType:'insertText',data:" + quotedQuery + "}));"
            + "return JSON.stringify({started:true});"
            + "})()";
    }

    /**
     * Returns the search script for one portal. Every variant returns a JSON string with
     * challenge, results and message, and each result has id, title and url. The id is the portal
     * key plus a dash and the slug or numeric id, except in the generic fallback, which uses the
     * URL itself as the id. Branches that call an API use a synchronous XMLHttpRequest (the third
     * open argument is false), so the function can return the final answer to evaluateJavascript
     * instead of a promise.
     */
    private String portalSearchScript(String serviceKey, String query) {
        // The query, lowercased and quoted, used by the branches that match tokens. Branches that
        // send the query to a server quote the original text instead.
        final String encoded = JSONObject.quote(query.toLowerCase());
        // Lycoris: calls the site's search API and keeps only rows whose title, English title and
        // romaji title together contain every query token. norm lowercases the text, splits
        // accented letters into base letter and mark, removes the marks, and turns any other
        // character into a space. For example "Café" becomes "cafe", while "Łza" becomes "za",
        // because Ł has no such split and is treated as a separator. Results are deduplicated by
        // id.
        if ("lycoris".equals(serviceKey)) {
            return "(function(){"
                + "const q=" + JSONObject.quote(query) + ",out=o=>JSON.stringify(o),"
                + "norm=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').replace(/[^a-z0-9]+/g,' ').trim();"
                + "const tokens=norm(q).split(' ').filter(Boolean);"
                + "try{"
                + "const x=new XMLHttpRequest();"
                + "x.open('GET','/api/search?page=1&pageSize=24&search='+encodeURIComponent(q)+'&genres=&status=&format=&year=&season=&source=&group=&sortField=popularity&sortDirection=desc&preferRomaji=true',false);"
                + "x.withCredentials=true;x.setRequestHeader('Accept','application/json');x.send(null);"
                + "if(x.status<200||x.status>=300)return out({challenge:false,results:[],message:'Wyszukiwarka Lycoris zwrocila HTTP '+x.status+'.'});"
                + "const body=JSON.parse(x.responseText||'{}'),rows=Array.isArray(body.data)?body.data:[],seen=new Set(),results=[];"
                + "for(const row of rows){const id=String(row&&row.id||''),title=String(row&&(row.title||row.romajiTitle||row.englishTitle)||'').trim(),all=norm([title,row&&row.englishTitle,row&&row.romajiTitle].join(' '));if(!id||!title||!tokens.every(t=>all.includes(t))||seen.has(id))continue;seen.add(id);results.push({id:'lycoris-'+id,title:title,url:location.origin+'/anime/'+encodeURIComponent(id)});}"
                + "return out({challenge:false,results:results,message:results.length?'Znaleziono wyniki przez wyszukiwarke Lycoris.':'Brak dopasowan w wyszukiwarce Lycoris.'});"
                + "}catch(e){return out({challenge:false,results:[],message:'Nie udalo sie odczytac wyszukiwarki Lycoris: '+String(e&&e.message||e)});}"
                + "})()";
        }
        // Synchronous counterpart of animeZoneStartSearchScript. It sends the same GraphQL query
        // and builds the same result shape, but the request blocks, a challenge is checked before
        // the request is made, and a subtitle is joined with an em dash instead of a hyphen.
        if ("animezone".equals(serviceKey)) {
            return "(function(){"
                + "const out=o=>JSON.stringify(o),q=" + JSONObject.quote(query) + ";"
                + "const text=((document.body&&document.body.innerText)||'').toLowerCase();"
                + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(text))"
                + "return out({challenge:true,results:[],message:'Portal wymaga weryfikacji Cloudflare w lokalnym WebView.'});"
                + "const query='query NavigationSearch($query:String!$adultContent:Boolean!$types:[GlobalSearchType!]!$serieKinds:[SerieKind!]){globalSearch(input:{query:$query types:$types serieKinds:$serieKinds pagination:{page:1 limit:20}adultContent:$adultContent}){items{__typename ...on SerieReference{slug title subtitle category{slug name}}}}}';"
                + "const variables={query:q,adultContent:false,types:['SERIE'],serieKinds:['WATCHABLE']};"
                + "try{"
                + "const x=new XMLHttpRequest();"
                + "x.open('GET','/api/graph?_locale=pl&query='+encodeURIComponent(query)+'&variables='+encodeURIComponent(JSON.stringify(variables)),false);"
                + "x.setRequestHeader('Accept','application/json');x.send();"
                + "if(x.status<200||x.status>=300)return out({challenge:false,results:[],message:'Wyszukiwarka AnimeZone zwrocila HTTP '+x.status+'.'});"
                + "const body=JSON.parse(x.responseText||'{}'),items=(((body.data||{}).globalSearch||{}).items)||[],seen=new Set(),results=[];"
                + "for(const item of items){if(!item||!item.slug||!item.title||seen.has(item.slug))continue;seen.add(item.slug);results.push({id:'animezone-'+item.slug,title:item.title+(item.subtitle?' \u2014 '+item.subtitle:''),url:location.origin+'/pl/series/'+item.slug});}"
                + "return out({challenge:false,results:results,message:results.length?'Wybierz dokladny wynik z live search AnimeZone.':'Brak wynikow live search AnimeZone.'});"
                + "}catch(e){return out({challenge:false,results:[],message:'Nie udalo sie odczytac live search AnimeZone: '+String(e&&e.message||e)});}"
                + "})()";
        }
        // OgladajAnime: the search URL already renders the matching series, so no token filter is
        // applied. Every link with /anime/ in its href is taken, keyed by the path segment after
        // /anime/. A link with no text gets a title made from its slug with hyphens turned into
        // spaces, and at most 30 results are returned.
        if ("ogladajanime".equals(serviceKey)) {
            return "(function(){"
                + "const text=((document.body&&document.body.innerText)||'').toLowerCase(),out=o=>JSON.stringify(o);"
                + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(text))return out({challenge:true,results:[],message:'Portal wymaga weryfikacji Cloudflare w lokalnym WebView.'});"
                + "const seen=new Set(),results=[];"
                + "for(const a of document.querySelectorAll(\"a[href*='/anime/']\")){const u=new URL(a.href,location.href).href,title=(a.textContent||a.title||'').replace(/\\s+/g,' ').trim(),slug=(u.match(/\\/anime\\/([^/?#]+)/)||[])[1];if(!slug||seen.has(slug))continue;seen.add(slug);results.push({id:'ogladajanime-'+slug,title:title||slug.replace(/-/g,' '),url:u});}"
                + "return out({challenge:false,results:results.slice(0,30),message:results.length?'Znaleziono wyniki OgladajAnime.':'Brak dopasowan OgladajAnime.'});"
                + "})()";
        }
        // FrixySubs: downloads the catalogue of up to 500 series in one request and filters it
        // here, matching every query token against the title, subtitles and keywords together. The
        // slug comes from link, falling back to id, and rows without a slug or a title are
        // skipped.
        if ("frixysubs".equals(serviceKey)) {
            return "(function(){"
                + "const q=" + encoded + ",out=o=>JSON.stringify(o),"
                + "norm=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').replace(/[^a-z0-9]+/g,' ').trim();"
                + "const tokens=norm(q).split(' ').filter(Boolean);"
                + "try{const x=new XMLHttpRequest();x.open('GET','/api/anime?limit=500',false);x.withCredentials=true;x.send(null);"
                + "if(x.status<200||x.status>=300)return out({challenge:false,results:[],message:'FrixySubs zwrocilo HTTP '+x.status+'.'});"
                + "const rows=(JSON.parse(x.responseText||'{}').series)||[],seen=new Set(),results=[];"
                + "for(const row of rows){const slug=String(row.link||row.id||''),title=String(row.title||'').trim(),all=norm([title,...(row.subtitles||[]),...(row.keywords||[])].join(' '));"
                + "if(!slug||!title||!tokens.every(t=>all.includes(t))||seen.has(slug))continue;seen.add(slug);results.push({id:'frixysubs-'+slug,title:title,url:location.origin+'/anime/'+encodeURIComponent(slug)});}"
                + "return out({challenge:false,results:results,message:results.length?'Znaleziono wyniki FrixySubs.':'Brak dopasowan FrixySubs.'});}"
                + "catch(e){return out({challenge:false,results:[],message:'Nie udalo sie odczytac katalogu FrixySubs: '+String(e&&e.message||e)});}"
                + "})()";
        }
        // NaszeAnime: reads the result links rendered after naszeAnimeStartSearchScript typed the
        // query. A link needs a slug, a title, and every token present in its title plus slug. At
        // most 30 results are returned.
        if ("naszeanime".equals(serviceKey)) {
            return "(function(){"
                + "const out=o=>JSON.stringify(o),q=" + encoded + ",norm=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').replace(/[^a-z0-9]+/g,' ').trim(),"
                + "tokens=norm(q).split(' ').filter(Boolean),text=((document.body&&document.body.innerText)||'').toLowerCase();"
                + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(text))return out({challenge:true,results:[],message:'NaszeAnime wymaga weryfikacji Cloudflare w lokalnym WebView.'});"
                + "const seen=new Set(),results=[];"
                + "for(const a of document.querySelectorAll(\"a[href*='/anime/']\")){const u=new URL(a.href,location.href).href,slug=(u.match(/\\/anime\\/([^/?#]+)/)||[])[1],title=(a.textContent||a.title||'').replace(/\\s+/g,' ').trim(),haystack=norm(title+' '+slug);"
                + "if(!slug||!title||!tokens.every(t=>haystack.includes(t))||seen.has(slug))continue;seen.add(slug);results.push({id:'naszeanime-'+slug,title:title,url:u});}"
                + "return out({challenge:false,results:results.slice(0,30),message:results.length?'Znaleziono wyniki NaszeAnime.':'Brak dopasowan NaszeAnime.'});"
                + "})()";
        }
        // MioRoSubs: the server endpoint does the matching, so rows are only deduplicated by id.
        // Each title comes from title, then the English title, then the Polish title field. A
        // response that is not an array is treated as no rows.
        if ("miorosubs".equals(serviceKey)) {
            return "(function(){"
                + "const out=o=>JSON.stringify(o),q=" + JSONObject.quote(query) + ";"
                + "try{"
                + "const x=new XMLHttpRequest();x.open('GET','/ajax_search.php?q='+encodeURIComponent(q),false);x.withCredentials=true;x.send(null);"
                + "if(x.status<200||x.status>=300)return out({challenge:false,results:[],message:'MioRoSubs zwrocilo HTTP '+x.status+'.'});"
                + "const rows=JSON.parse(x.responseText||'[]'),seen=new Set(),results=[];"
                + "for(const row of (Array.isArray(rows)?rows:[])){const id=String(row&&row.id||''),title=String(row&&(row.title||row.title_english||row.title_polish)||'').trim();"
                + "if(!id||!title||seen.has(id))continue;seen.add(id);results.push({id:'miorosubs-'+id,title:title,url:location.origin+'/anime.php?id='+encodeURIComponent(id)});}"
                + "return out({challenge:false,results:results,message:results.length?'Znaleziono wyniki MioRoSubs.':'Brak wynikow MioRoSubs.'});"
                + "}catch(e){return out({challenge:false,results:[],message:'Nie udalo sie odczytac MioRoSubs: '+String(e&&e.message||e)});}"
                + "})()";
        }
        // MaouSubs: fetches the site's whole search index and filters it locally. Each row's u
        // field must be exactly a /seria/<slug> path, t is the title, and a is added to the text
        // searched for tokens. At most 30 results are returned.
        if ("maousubs".equals(serviceKey)) {
            return "(function(){"
                + "const q=" + encoded + ",out=o=>JSON.stringify(o),"
                + "norm=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').replace(/[^a-z0-9]+/g,' ').trim();"
                + "const tokens=norm(q).split(' ').filter(Boolean);"
                + "try{const x=new XMLHttpRequest();x.open('GET','/search.json',false);x.send(null);"
                + "if(x.status<200||x.status>=300)return out({challenge:false,results:[],message:'MaouSubs zwrocilo HTTP '+x.status+'.'});"
                + "const rows=JSON.parse(x.responseText||'[]'),seen=new Set(),results=[];"
                + "for(const row of (Array.isArray(rows)?rows:[])){const path=String(row&&row.u||''),slug=(path.match(/^\\/seria\\/([^/?#]+)$/)||[])[1],title=String(row&&row.t||'').trim(),all=norm(title+' '+String(row&&row.a||''));"
                + "if(!slug||!title||!tokens.every(t=>all.includes(t))||seen.has(slug))continue;seen.add(slug);results.push({id:'maousubs-'+slug,title:title,url:location.origin+'/seria/'+slug});}"
                + "return out({challenge:false,results:results.slice(0,30),message:results.length?'Znaleziono wyniki MaouSubs.':'Brak dopasowan MaouSubs.'});}"
                + "catch(e){return out({challenge:false,results:[],message:'Nie udalo sie odczytac katalogu MaouSubs: '+String(e&&e.message||e)});}"
                + "})()";
        }
        // MaKiSuBs: the search URL renders cards whose onclick attribute holds anime.php?id=
        // followed by digits. That numeric id and the .anime-title text become the result. No
        // token filter and no challenge check are applied.
        if ("makisubs".equals(serviceKey)) {
            return "(function(){"
                + "const out=o=>JSON.stringify(o),seen=new Set(),results=[];"
                + "for(const card of document.querySelectorAll('.anime-card')){const click=card.getAttribute('onclick')||'',id=(click.match(/anime\\.php\\?id=(\\d+)/i)||[])[1],title=((card.querySelector('.anime-title')||{}).textContent||'').replace(/\\s+/g,' ').trim();"
                + "if(!id||!title||seen.has(id))continue;seen.add(id);results.push({id:'makisubs-'+id,title:title,url:location.origin+'/anime.php?id='+id});}"
                + "return out({challenge:false,results:results,message:results.length?'Znaleziono wyniki MaKiSuBs z live search.':'Brak wynikow MaKiSuBs.'});"
                + "})()";
        }
        // NanaSubs and AnimeOdcinki share one AJAX flow that differs only in the endpoint, the
        // form body and the element that holds the title. The query is form-encoded in Java by
        // urlEncodeForJs and then quoted for JavaScript, so the query "one piece" is sent as
        // keyword=one+piece. The challenge markers are checked twice, on the page and on the AJAX
        // response, since either one can carry a challenge.
        if ("nanasubs".equals(serviceKey) || "animeodcinki".equals(serviceKey)) {
            final String action = "nanasubs".equals(serviceKey)
                ? "/queries/ns-nav-search.php"
                : "/wp-admin/admin-ajax.php";
            final String payload = "nanasubs".equals(serviceKey)
                ? "search=" + urlEncodeForJs(query) + "&filter=anime"
                : "action=ao_ajax_search&keyword=" + urlEncodeForJs(query);
            // The prefix is quoted so that, in the script, it is concatenated with the slug,
            // giving ids such as nanasubs- followed by the slug. Deduplication uses the lowercased
            // slug, so the same series linked with different letter case appears only once.
            final String prefix = JSONObject.quote(serviceKey + "-");
            final String titleSelector = "nanasubs".equals(serviceKey)
                ? ".ns-nav-search-bar-result--anime-title"
                : "strong";
            return "(function(){"
                + "const out=o=>JSON.stringify(o),norm=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,'');"
                + "const pageText=norm((document.body&&document.body.innerText)||'');"
                + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(pageText))return out({challenge:true,results:[],message:'Portal wymaga weryfikacji Cloudflare w lokalnym WebView.'});"
                + "try{"
                + "const x=new XMLHttpRequest();x.open('POST',"
                + JSONObject.quote(action) + ",false);x.withCredentials=true;"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded; charset=UTF-8');"
                + "x.setRequestHeader('Accept','text/html, */*');x.send("
                + JSONObject.quote(payload) + ");"
                + "const html=x.responseText||'',responseText=norm(html);"
                + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(responseText))return out({challenge:true,results:[],message:'Portal wymaga weryfikacji Cloudflare w lokalnym WebView.'});"
                + "if(x.status<200||x.status>=300)return out({challenge:false,results:[],message:'Wyszukiwarka portalu zwrocila HTTP '+x.status+'.'});"
                + "const d=new DOMParser().parseFromString(html,'text/html'),seen=new Set(),results=[];"
                + "for(const a of d.querySelectorAll(\"a[href*='/anime/']\")){"
                + "const u=new URL(a.getAttribute('href'),location.href).href,m=u.match(/\\/anime\\/([^/?#]+)/i);if(!m||seen.has(m[1].toLowerCase()))continue;"
                + "const picked=a.querySelector(" + JSONObject.quote(titleSelector) + "),title=((picked&&picked.textContent)||a.textContent||'').replace(/\\s+/g,' ').trim();"
                + "if(!title)continue;seen.add(m[1].toLowerCase());results.push({id:"
                + prefix + "+m[1],title:title,url:u});"
                + "}return out({challenge:false,results:results.slice(0,30),message:results.length?'Znaleziono wyniki przez wyszukiwarke AJAX portalu.':'Brak dopasowan w wyszukiwarce AJAX portalu.'});"
                + "}catch(e){return out({challenge:false,results:[],message:'Nie udalo sie wykonac lokalnego wyszukiwania AJAX: '+String(e&&e.message||e)});}"
                + "})()";
        }
        // Fallback for portals without a dedicated branch. The tokens are the query's alphanumeric
        // runs longer than one character, so "Re:Zero" gives re and zero, while a one-letter query
        // gives no tokens and therefore no results. A link qualifies when its text plus URL
        // contains every token and its URL has an /anime/, /series/, /titles/, /projekt/ or
        // /projects/ segment. A detected challenge does not stop the scan; it is reported
        // alongside whatever links were found.
        return "(function(){"
            + "const q=" + encoded + ",norm=s=>(s||'').toLowerCase()."
            + "normalize('NFD').replace(/[\\u0300-\\u036f]/g,'');"
            + "const t=norm(q).split(/[^a-z0-9]+/).filter(x=>x.length>1),"
            + "cf=/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(norm(document.body&&document.body.innerText));"
            + "const seen=new Set(),results=[];"
            + "for(const a of document.querySelectorAll('a[href]')){"
            + "const u=new URL(a.href,location.href).href,x=norm((a.textContent||a.title||'')+' '+u);"
            + "if(t.length&&t.every(w=>x.includes(w))&&"
            + "/\\/(anime|series|titles|projekt|projects)\\//.test(u)&&!seen.has(u)){"
            + "seen.add(u);results.push({id:u, title:(a.textContent||a.title||u).trim(),url:u});}}"
            + "return JSON.stringify({challenge:cf,results:results.slice(0,30),"
            + "message:results.length?'Znaleziono wyniki portalu.':'Brak dopasowa\u0144.'});"
            + "})()";
    }

    /**
     * Single exit point for searches, with the same first-caller-wins rule as
     * resolveEpisodeExtraction. The log line takes serviceKey from the call, so it names the
     * portal even when the timeout resolves the call.
     */
    private void resolvePortalSearch(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        String status,
        JSONArray results,
        String message
    ) {
        if (!done.compareAndSet(false, true)) return;
        Log.d(
            "PortalWebView",
            "search=" + call.getString("serviceKey", "")
                + " status=" + status
                + " results=" + results.length()
                + " message=" + message
        );
        final JSObject result = new JSObject();
        result.put("status", status);
        result.put("results", results);
        result.put("message", message);
        webView.destroy();
        call.resolve(result);
    }

    /**
     * Reads the player sources of one episode of a series the user has already chosen. seriesUrl
     * only needs to start with "http", so both schemes pass. A missing episodeNumber defaults to
     * 1, and anything below 1 is rejected.
     */
    @PluginMethod
    public void extractSelectedEpisode(PluginCall call) {
        final String serviceKey = call.getString("serviceKey", "");
        final String seriesUrl = call.getString("seriesUrl", "");
        final int episodeNumber = call.getInt("episodeNumber", 1);
        if (serviceKey.isEmpty() || episodeNumber < 1
            || !seriesUrl.startsWith("http")
        ) {
            call.reject("Wymagany jest wybrany URL serii, portal i numer odcinka.");
            return;
        }
        getActivity().runOnUiThread(() -> runSelectedEpisodeExtraction(
            call,
            serviceKey,
            seriesUrl,
            episodeNumber
        ));
    }

    /**
     * Dispatches by portal. Lycoris and AnimeZone have their own API-based flows. Shinden uses its
     * paged episode list when shindenEpisodeListUrl can derive one, and otherwise falls through to
     * the generic flow. Every other portal runs the generic phased flow below: phase 1 reads the
     * series page and yields the episode URL, phase 2 reads that page's sources, and NaszeAnime
     * adds a phase 3 after an episode button has been clicked. auditDomScript supplies the script
     * for each phase, and evaluateSelectedEpisodePage interprets the answer.
     */
    private void runSelectedEpisodeExtraction(
        PluginCall call,
        String serviceKey,
        String seriesUrl,
        int episodeNumber
    ) {
        if ("lycoris".equals(serviceKey)) {
            runLycorisSelectedEpisodeExtraction(call, seriesUrl, episodeNumber);
            return;
        }
        if ("shinden".equals(serviceKey)) {
            final String shindenListUrl = shindenEpisodeListUrl(seriesUrl);
            if (shindenListUrl != null) {
                runShindenSelectedEpisodeExtraction(
                    call,
                    shindenListUrl,
                    episodeNumber
                );
                return;
            }
        }
        if ("animezone".equals(serviceKey)) {
            runAnimeZoneSelectedEpisodeExtraction(
                call,
                seriesUrl,
                episodeNumber
            );
            return;
        }
        final WebView webView = new WebView(getContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        // Single-element arrays are used because lambdas can capture only effectively final
        // locals; the array reference stays final while its content changes between polls.
        // lastProgressSignature holds the last progress event sent, so repeated events are
        // suppressed.
        final String[] lastProgressSignature = new String[] { "" };
        // AnimeOdcinki and FrixySubs skip the episode lookup phase.
        final int[] phase = new int[] {
            "animeodcinki".equals(serviceKey)
            || "frixysubs".equals(serviceKey) ? 2 : 1
        };
        // AnimeOdcinki starts directly on the derived episode page in phase 2, or on the series
        // URL itself when no episode URL can be derived.
        final String startUrl = "animeodcinki".equals(serviceKey)
            ? animeOdcinkiEpisodeUrl(seriesUrl, episodeNumber)
            : seriesUrl;
        // Expected MaouSubs episode URL. Trailing slashes are trimmed before the number is
        // appended, so a series URL ending in /seria/abc/ with episode 3 gives /seria/abc/3. Other
        // portals get an empty string, which sameUrlIgnoringTrailingSlash never matches.
        final String maouSubsEpisodeUrl = "maousubs".equals(serviceKey)
            ? seriesUrl.replaceFirst("/+$", "") + "/" + episodeNumber
            : "";
        configurePortalWebView(webView);
        // The time limit differs per portal: 45 s for OgladajAnime, whose player list can need a
        // second request; 120 s for NaszeAnime, whose menu walk can wait up to 20 s for each
        // Polish player; and 30 s for all others.
        final int timeoutMilliseconds = "ogladajanime".equals(serviceKey) ? 45_000 :
            "naszeanime".equals(serviceKey) ? 120_000 : 30_000;
        final Runnable timeout = () -> resolveEpisodeExtraction(
            call,
            webView,
            done,
            "error",
            new JSONArray(),
            "ogladajanime".equals(serviceKey)
                ? "Nie uda\u0142o si\u0119 rozwi\u0105za\u0107 \u017ar\u00f3de\u0142 Ogl\u0105dajAnime przed up\u0142ywem czasu."
                : "Przekroczono czas odczytu wybranego odcinka."
        );
        // Each finished load of a run that is still going schedules evaluateSelectedEpisodePage
        // 1.2 s later. The phase is read only when the delayed task runs, so a phase change made
        // in the meantime is taken into account.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!done.get()) {
                    handler.postDelayed(() -> {
                        // After the run has moved to the episode page, MaouSubs can still deliver
                        // a finish event for the series page. Evaluating that event at phase 2
                        // would read the wrong document, so any URL other than the expected
                        // episode URL is dropped.
                        if ("maousubs".equals(serviceKey) && phase[0] >= 2
                            && !sameUrlIgnoringTrailingSlash(url, maouSubsEpisodeUrl)
                        ) {
                            Log.d(
                                "PortalWebView",
                                "Ignoring stale MaouSubs series callback at phase "
                                    + phase[0] + ": " + url
                            );
                            return;
                        }
                        evaluateSelectedEpisodePage(
                            call,
                            webView,
                            done,
                            handler,
                            serviceKey,
                            episodeNumber,
                            phase,
                            lastProgressSignature
                        );
                    }, 1_200);
                    return;
                }
                handler.postDelayed(() ->
                    view.evaluateJavascript(
                        auditDomScript(
                            serviceKey,
                            "",
                            episodeNumber,
                            phase[0]
                        ),
                        result -> {
                            try {
                                final Object value = new JSONTokener(
                                    result == null ? "{}" : result
                                ).nextValue();
                                final JSONObject data = new JSONObject(
                                    String.valueOf(value)
                                );
                                if (data.optBoolean("challenge")) {
                                    resolveEpisodeExtraction(
                                        call,
                                        webView,
                                        done,
                                        "needs_challenge",
                                        new JSONArray(),
                                        "Portal wymaga weryfikacji w lokalnym WebView."
                                    );
                                    return;
                                }
                                if (phase[0] == 1) {
                                    final String nextUrl = data.optString(
                                        "next",
                                        ""
                                    );
                                    if (nextUrl.isEmpty()) {
                                        resolveEpisodeExtraction(
                                            call,
                                            webView,
                                            done,
                                            "not_found",
                                            new JSONArray(),
                                            "Wybrana seria nie zawiera tego odcinka."
                                        );
                                        return;
                                    }
                                    phase[0] = 2;
                                    webView.loadUrl(nextUrl);
                                    return;
                                }
                                final JSONArray sources = data.optJSONArray(
                                    "sources"
                                );
                                resolveEpisodeExtraction(
                                    call,
                                    webView,
                                    done,
                                    "available",
                                    sources == null ? new JSONArray() : sources,
                                    "Pobrano \u017ar\u00f3d\u0142a z lokalnej sesji WebView."
                                );
                            } catch (Exception exception) {
                                resolveEpisodeExtraction(
                                    call,
                                    webView,
                                    done,
                                    "error",
                                    new JSONArray(),
                                    "Nie uda\u0142o si\u0119 odczyta\u0107 wybranego odcinka."
                                );
                            }
                        }
                    ), 1_200);
            }
        });
        handler.postDelayed(timeout, timeoutMilliseconds);
        webView.loadUrl(startUrl);
    }

    /**
     * Compares two URLs after removing any run of trailing slashes from each, so ".../3/" equals
     * ".../3", while everything else, including the query and letter case, must match exactly. A
     * null or empty value on either side returns false.
     */
    private boolean sameUrlIgnoringTrailingSlash(String left, String right) {
        if (left == null || right == null || left.isEmpty() || right.isEmpty()) {
            return false;
        }
        return left.replaceFirst("/+$", "").equals(
            right.replaceFirst("/+$", "")
        );
    }

    /**
     * Lycoris selected episode: gets the sources from the site's JSON API rather than from the
     * page DOM. The home page is loaded only to give the script a same-origin context with the
     * app's cookies; all data comes from the requests made by lycorisEpisodeSourcesScript.
     */
    private void runLycorisSelectedEpisodeExtraction(
        PluginCall call,
        String seriesUrl,
        int episodeNumber
    ) {
        // replaceFirst returns the input unchanged when the pattern does not match, so the digit
        // check that follows catches both a mismatch and a URL without an /anime/<digits> segment.
        // For example, the path /anime/5081-some-title yields 5081.
        final String animeId = seriesUrl.replaceFirst(
            "^https?://[^/]+/anime/(\\d+).*$",
            "$1"
        );
        if (!animeId.matches("\\d+")) {
            call.reject("Adres serii Lycoris nie zawiera identyfikatora anime.");
            return;
        }
        final WebView webView = new WebView(getContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        configurePortalWebView(webView);
        final Runnable timeout = () -> resolveEpisodeExtraction(
            call,
            webView,
            done,
            "error",
            new JSONArray(),
            "Lycoris nie zwr\u00f3ci\u0142 \u017ar\u00f3de\u0142 odcinka przed up\u0142ywem czasu."
        );
        handler.postDelayed(timeout, 30_000);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (done.get()) return;
                // Each finish schedules an evaluation 900 ms later. If the home page redirects,
                // several evaluations can run, but only the first answer resolves the call.
                handler.postDelayed(() -> view.evaluateJavascript(
                    lycorisEpisodeSourcesScript(animeId, episodeNumber),
                    result -> {
                        if (done.get()) return;
                        try {
                            final Object value = new JSONTokener(
                                result == null ? "{}" : result
                            ).nextValue();
                            final JSONObject data = new JSONObject(String.valueOf(value));
                            final JSONArray sources = data.optJSONArray("sources");
                            // At least one source gives status available. Otherwise the status is
                            // not_found, and the message is the script's error text, which the
                            // script fills in whenever it returns no sources.
                            if (sources != null && sources.length() > 0) {
                                resolveEpisodeExtraction(
                                    call,
                                    webView,
                                    done,
                                    "available",
                                    sources,
                                    "Pobrano \u017ar\u00f3d\u0142a Lycoris z lokalnej sesji WebView."
                                );
                                return;
                            }
                            resolveEpisodeExtraction(
                                call,
                                webView,
                                done,
                                "not_found",
                                new JSONArray(),
                                data.optString(
                                    "error",
                                    "Odcinek Lycoris nie zawiera dost\u0119pnych \u017ar\u00f3de\u0142."
                                )
                            );
                        } catch (Exception exception) {
                            Log.w("PortalWebView", "Unable to resolve Lycoris episode sources", exception);
                            resolveEpisodeExtraction(
                                call,
                                webView,
                                done,
                                "error",
                                new JSONArray(),
                                "Nie uda\u0142o si\u0119 odczyta\u0107 \u017ar\u00f3de\u0142 Lycoris."
                            );
                        }
                    }
                ), 900);
            }
        });
        webView.loadUrl("https://www.lycoris.cafe/");
    }

    /**
     * Script that asks the Lycoris API for the series, finds the episode whose number equals the
     * requested one, then requests a video link for each distinct entry of availableVideoSources,
     * which defaults to just 'primary'. get is synchronous, sends credentials and throws on any
     * non-2xx status; the outer catch turns that into error text. decode passes a response through
     * unchanged unless it ends with the two-letter marker, in which case it first converts the
     * response back to JSON text. From each link object the first of FHD, HD and SD is used, and
     * only https URLs are kept.
     */
    private String lycorisEpisodeSourcesScript(String animeId, int episodeNumber) {
        return "(function(){"
            + "const id=" + JSONObject.quote(animeId) + ",ep=" + episodeNumber + ",out=o=>JSON.stringify(o),"
            + "get=u=>{const x=new XMLHttpRequest();x.open('GET',u,false);x.withCredentials=true;"
            + "x.setRequestHeader('Accept','application/json,text/plain,*/*');x.send(null);"
            + "if(x.status<200||x.status>=300)throw Error('HTTP '+x.status);return x.responseText||''},"
            + "decode=raw=>{if(!raw)return '';if(!raw.endsWith('LC'))return raw;"
            + "const base=raw.slice(0,-2).split('').reverse().map(c=>String.fromCharCode(c.charCodeAt(0)-7)).join('');"
            + "const binary=atob(base),bytes=Uint8Array.from(binary,c=>c.charCodeAt(0));return new TextDecoder().decode(bytes)};"
            + "try{"
            + "const body=JSON.parse(get('/api/anime/'+encodeURIComponent(id))),anime=body.anime||body,"
            + "item=(anime.episodes||[]).find(e=>Number(e.number)===ep);"
            + "if(!item||!item.id)return out({sources:[],error:'Nie znaleziono odcinka '+ep+' w API Lycoris.'});"
            + "const seen=new Set(),sources=[];for(const source of [...new Set(item.availableVideoSources||['primary'])]){"
            + "const links=JSON.parse(decode(get('/api/watch/getVideoLink?id='+encodeURIComponent(item.id)+'&source='+encodeURIComponent(source)))||'{}'),"
            + "url=links.FHD||links.HD||links.SD||'';if(url.startsWith('https://')&&!seen.has(url)){"
            + "seen.add(url);sources.push({name:source==='primary'?'Lycoris':source==='secondary'?'Konata':'Lycoris ('+source+')',url:url});}}"
            + "return out({sources:sources,error:sources.length?'':'Lycoris nie zwr\u00f3ci\u0142 prawid\u0142owego URL playera.'});"
            + "}catch(e){return out({sources:[],error:String(e&&e.message||e)});}"
            + "})()";
    }

    /**
     * Turns one deferred OgladajAnime player, which the extraction returned as a playerId, into a
     * playable URL. The id must consist of digits only, and the series URL and episode number are
     * checked as in extractSelectedEpisode.
     */
    @PluginMethod
    public void resolveOgladajAnimePlayer(PluginCall call) {
        final String seriesUrl = call.getString("seriesUrl", "");
        final String playerId = call.getString("playerId", "");
        final int episodeNumber = call.getInt("episodeNumber", 1);
        if (!seriesUrl.startsWith("http") || episodeNumber < 1 || !playerId.matches("\\d+")) {
            call.reject("Wymagany jest adres serii, numer odcinka i identyfikator playera Ogl\u0105dajAnime.");
            return;
        }
        getActivity().runOnUiThread(() ->
            runOgladajAnimePlayerResolution(call, seriesUrl, episodeNumber, playerId)
        );
    }

    /**
     * Loads the series page and starts a poll chain after every finished load. Phase 1 clicks the
     * episode row; phase 2 asks the page to switch to the chosen player and waits for the media
     * element to receive its URL. done and the 45 s timeout end all chains.
     */
    private void runOgladajAnimePlayerResolution(
        PluginCall call,
        String seriesUrl,
        int episodeNumber,
        String playerId
    ) {
        final WebView webView = new WebView(getContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        // The phase lives in an array shared by every poll chain of this run, so once one chain
        // has clicked, the other chains also run phase 2.
        final int[] phase = new int[] { 1 };
        configurePortalWebView(webView);
        handler.postDelayed(() -> resolveEpisodeExtraction(
            call,
            webView,
            done,
            "error",
            new JSONArray(),
            "Przekroczono czas rozwi\u0105zania wybranego playera Ogl\u0105dajAnime."
        ), 45_000);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!done.get()) {
                    handler.postDelayed(
                        () -> pollOgladajAnimePlayerResolution(
                            call,
                            webView,
                            done,
                            handler,
                            episodeNumber,
                            playerId,
                            phase
                        ),
                        1_200
                    );
                }
            }
        });
        webView.loadUrl(seriesUrl);
    }

    /**
     * One poll step. Outcomes are checked in a fixed order: a challenge (with the page URL for the
     * user to open), episode not found, episode row just clicked, still pending, a usable source,
     * and finally an error carrying the script's text. The clicked test must come before the
     * pending test, because the phase-1 answer sets both flags; only the clicked branch moves the
     * phase from 1 to 2.
     */
    private void pollOgladajAnimePlayerResolution(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        Handler handler,
        int episodeNumber,
        String playerId,
        int[] phase
    ) {
        if (done.get()) return;
        webView.evaluateJavascript(
            ogladajAnimePlayerResolutionScript(episodeNumber, playerId, phase[0]),
            result -> {
                if (done.get()) return;
                try {
                    final Object value = new JSONTokener(
                        result == null ? "{}" : result
                    ).nextValue();
                    final JSONObject data = new JSONObject(String.valueOf(value));
                    if (data.optBoolean("challenge", false)) {
                        resolveEpisodeExtraction(
                            call,
                            webView,
                            done,
                            "needs_challenge",
                            new JSONArray(),
                            "Portal wymaga weryfikacji w lokalnym WebView.",
                            data.optString("challengeUrl", webView.getUrl())
                        );
                        return;
                    }
                    if (data.optBoolean("notFound", false)) {
                        resolveEpisodeExtraction(
                            call,
                            webView,
                            done,
                            "not_found",
                            new JSONArray(),
                            "Wybrany odcinek nie zawiera wskazanego playera Ogl\u0105dajAnime."
                        );
                        return;
                    }
                    // The 800 ms after the click gives the page time to load the episode's player
                    // before phase 2 starts; later waits are 400 ms.
                    if (data.optBoolean("clicked", false) && phase[0] == 1) {
                        phase[0] = 2;
                        handler.postDelayed(
                            () -> pollOgladajAnimePlayerResolution(
                                call,
                                webView,
                                done,
                                handler,
                                episodeNumber,
                                playerId,
                                phase
                            ),
                            800
                        );
                        return;
                    }
                    if (data.optBoolean("pending", false)) {
                        handler.postDelayed(
                            () -> pollOgladajAnimePlayerResolution(
                                call,
                                webView,
                                done,
                                handler,
                                episodeNumber,
                                playerId,
                                phase
                            ),
                            400
                        );
                        return;
                    }
                    final JSONArray sources = data.optJSONArray("sources");
                    if (sources != null && sources.length() > 0) {
                        resolveEpisodeExtraction(
                            call,
                            webView,
                            done,
                            "available",
                            sources,
                            "Rozwi\u0105zano wybrany player Ogl\u0105dajAnime w lokalnej sesji WebView."
                        );
                        return;
                    }
                    resolveEpisodeExtraction(
                        call,
                        webView,
                        done,
                        "error",
                        new JSONArray(),
                        data.optString(
                            "error",
                            "Nie uda\u0142o si\u0119 rozwi\u0105za\u0107 wybranego playera Ogl\u0105dajAnime."
                        )
                    );
                } catch (Exception exception) {
                    Log.w("PortalWebView", "resolveOgladajAnimePlayer callback failed", exception);
                    resolveEpisodeExtraction(
                        call,
                        webView,
                        done,
                        "error",
                        new JSONArray(),
                        "Nie uda\u0142o si\u0119 odczyta\u0107 odpowiedzi wybranego playera Ogl\u0105dajAnime."
                    );
                }
            }
        );
    }

    /**
     * Builds the poll script. The phase is written into the code as a number literal, so phase 1
     * produces if(1===1). Phase 2 keeps its progress in a window property that lasts between polls
     * on the same page. While no request is recorded, it first clicks the visible start image,
     * then waits until the change-player button is enabled and the page's executeChangePlayerUrl
     * exists, and calls it once with the chosen id. After that it reads #playerFrame, then
     * #newPlayer, then window.PlayerUrl, and gives up 30 s after the request.
     */
    private String ogladajAnimePlayerResolutionScript(
        int episodeNumber,
        String playerId,
        int phase
    ) {
        return "(function(){"
            + "const out=o=>JSON.stringify(o),key='__calvaVelOgladajAnimeSelectedPlayerV1',"
            + "ep=" + episodeNumber + ",playerId=" + JSONObject.quote(playerId) + ","
            + "text=((document.body&&document.body.innerText)||'').toLowerCase();"
            + "try{"
            + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform|verify you are human/.test(text))"
            + "return out({challenge:true,challengeUrl:location.href,sources:[]});"
            + "if(" + phase + "===1){"
            + "const row=[...document.querySelectorAll('[ep_id][value]')].find(node=>Number(node.getAttribute('value'))===ep);"
            + "if(!row)return out({notFound:true,sources:[]});"
            + "row.click();"
            + "return out({clicked:true,pending:true,sources:[]});"
            + "}"
            + "const mediaUrl=()=>{const frame=document.querySelector('#playerFrame'),video=document.querySelector('#newPlayer');"
            + "return(frame&&(frame.getAttribute('src')||frame.src)||video&&(video.currentSrc||video.getAttribute('src')||(video.querySelector('source')||{}).src)||window.PlayerUrl||'').trim();};"
            + "const state=window[key]||{requested:false,requestedAt:0};"
            + "if(!state.requested){"
            + "const start=document.querySelector('#playerStartImg');"
            + "if(start&&!start.classList.contains('d-none')){start.click();window[key]=state;return out({pending:true,sources:[]});}"
            + "const button=document.querySelector('#changePlayerButton');"
            + "if(!button||button.classList.contains('disabled')||button.disabled||typeof window.executeChangePlayerUrl!=='function')"
            + "return out({pending:true,sources:[]});"
            + "state.requested=true;state.requestedAt=Date.now();window[key]=state;"
            + "window.executeChangePlayerUrl(playerId,0,'','600010');"
            + "return out({pending:true,sources:[]});"
            + "}"
            + "const url=mediaUrl();"
            + "if(/^https?:/i.test(url))return out({pending:false,sources:[{name:'OgladajAnime',url:url}]});"
            + "if(Date.now()-state.requestedAt>=30000)return out({pending:false,sources:[],error:'Ogl\u0105dajAnime nie zwr\u00f3ci\u0142 adresu wybranego playera.'});"
            + "return out({pending:true,sources:[]});"
            + "}catch(e){return out({pending:false,sources:[],error:String(e&&e.message||e)});}"
            + "})()";
    }

    @PluginMethod
    public void resolveShindenPlayer(PluginCall call) {
        final String episodeUrl = call.getString("episodeUrl", "");
        if (!isSafeShindenEpisodeUrl(episodeUrl)) {
            call.reject("Wymagany jest bezpieczny adres odcinka Shinden z online_id.");
            return;
        }
        getActivity().runOnUiThread(() -> runShindenPlayerResolution(call, episodeUrl));
    }

    /**
     * Two kinds of poll chain can start: one 900 ms after loadUrl whatever the page is doing, and
     * one 800 ms after each finished load. All chains share attempts, so the 45-attempt cap counts
     * evaluations from every chain. done stops all of them once one chain resolves or the 45 s
     * timeout fires.
     */
    private void runShindenPlayerResolution(PluginCall call, String episodeUrl) {
        final WebView webView = new WebView(getContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        final int[] attempts = new int[] { 0 };
        configurePortalWebView(webView);
        handler.postDelayed(() -> resolveEpisodeExtraction(call, webView, done, "error", new JSONArray(), "Shinden nie zwr\u00f3ci\u0142 adresu wybranego playera przed up\u0142ywem czasu."), 45_000);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!done.get()) handler.postDelayed(() -> pollShindenPlayerResolution(call, webView, done, handler, attempts), 800);
            }
        });
        handler.postDelayed(() -> pollShindenPlayerResolution(call, webView, done, handler, attempts), 900);
        webView.loadUrl(episodeUrl);
    }

    /**
     * One poll. A challenge resolves at once with the current URL, and a URL accepted by
     * isSafeExternalUrl becomes the single source. Otherwise another try follows 500 ms later,
     * until the attempt cap is reached. Forty-five attempts spaced 500 ms apart take at least 22.5
     * s.
     */
    private void pollShindenPlayerResolution(PluginCall call, WebView webView, AtomicBoolean done, Handler handler, int[] attempts) {
        if (done.get()) return;
        // The count is raised before the evaluation, so the first poll is attempt 1, and the 45th
        // attempt that finds no URL ends the run with an error.
        attempts[0] += 1;
        webView.evaluateJavascript(shindenPlayerResolutionScript(), result -> {
            if (done.get()) return;
            try {
                final Object value = new JSONTokener(result == null ? "{}" : result).nextValue();
                final JSONObject data = new JSONObject(String.valueOf(value));
                if (data.optBoolean("challenge", false)) {
                    resolveEpisodeExtraction(call, webView, done, "needs_challenge", new JSONArray(), "Shinden wymaga weryfikacji w lokalnym WebView.", webView.getUrl());
                    return;
                }
                final String url = data.optString("url", "");
                // The page script already filters URLs; this Java check applies the scheme and
                // host rules again, so only http(s) URLs outside shinden.pl reach the caller.
                if (isSafeExternalUrl(url)) {
                    final JSONArray sources = new JSONArray();
                    sources.put(new JSONObject().put("name", "Shinden").put("url", url));
                    resolveEpisodeExtraction(call, webView, done, "available", sources, "Rozwi\u0105zano wybrany player Shinden w lokalnej sesji WebView.");
                    return;
                }
                if (attempts[0] >= 45) {
                    resolveEpisodeExtraction(call, webView, done, "error", new JSONArray(), "Shinden nie udost\u0119pni\u0142 iframe wybranego playera.");
                    return;
                }
                handler.postDelayed(() -> pollShindenPlayerResolution(call, webView, done, handler, attempts), 500);
            } catch (Exception exception) {
                Log.w("PortalWebView", "resolveShindenPlayer callback failed", exception);
                resolveEpisodeExtraction(call, webView, done, "error", new JSONArray(), "Nie uda\u0142o si\u0119 odczyta\u0107 odpowiedzi wybranego playera Shinden.");
            }
        });
    }

    /**
     * Looks for the player iframe on a Shinden episode page. clean resolves relative URLs and
     * keeps only http(s) frames that are not on shinden.pl and whose host does not match the
     * ad-network pattern. A frame must also be wider than 120 px or taller than 80 px, which skips
     * tiny frames. If no frame is found, the script clicks the button in the list row whose report
     * link ends with the page's online_id, unless that button already has aria-current, so a later
     * poll can find the frame that the click loads.
     */
    private String shindenPlayerResolutionScript() {
        return "(function(){const out=o=>JSON.stringify(o),text=((document.body&&document.body.innerText)||'').toLowerCase();"
            + "try{if(/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(text))return out({challenge:true,url:''});"
            + "const bad=/doubleclick|googlesyndication|googleadservices|adnxs|adskeeper|adsterra|exoclick|popads|popcash|propellerads|juicyads|criteo|pubmatic|admatic|prebid|clickonometrics/i,"
            + "clean=u=>{try{const x=new URL(u,location.href);return /^https?:$/.test(x.protocol)&&!/(^|\\.)shinden\\.pl$/i.test(x.hostname)&&!bad.test(x.hostname)?x.href:''}catch(e){return ''}};"
            + "for(const f of document.querySelectorAll('iframe[src],iframe[data-src]')){const u=clean(f.getAttribute('src')||f.getAttribute('data-src')),r=f.getBoundingClientRect();if(u&&(r.width>120||r.height>80))return out({url:u});}"
            + "const id=new URL(location.href).searchParams.get('online_id'),report=id&&[...document.querySelectorAll('a[href*=\\\"/report-player/\\\"]')].find(a=>a.href.endsWith('/'+id)),pick=report&&report.closest('li')&&report.closest('li').querySelector('button');"
            + "if(pick&&!pick.hasAttribute('aria-current'))pick.click();return out({url:''});}catch(e){return out({url:'',error:String(e&&e.message||e)});}})()";
    }

    private boolean isSafeShindenEpisodeUrl(String value) {
        try { final URL url = new URL(value); final String host = url.getHost().toLowerCase(Locale.ROOT); return ("shinden.pl".equals(host) || "www.shinden.pl".equals(host)) && url.getPath().startsWith("/episode/") && url.getQuery() != null && url.getQuery().contains("online_id="); } catch (Exception ignored) { return false; }
    }

    /**
     * Accepts http or https URLs, with the scheme in any letter case, whose host is neither
     * shinden.pl nor a subdomain of it. Anything that new URL cannot parse returns false.
     */
    private boolean isSafeExternalUrl(String value) {
        try { final URL url = new URL(value); final String host = url.getHost().toLowerCase(Locale.ROOT); return ("https".equalsIgnoreCase(url.getProtocol()) || "http".equalsIgnoreCase(url.getProtocol())) && !"shinden.pl".equals(host) && !host.endsWith(".shinden.pl"); } catch (Exception ignored) { return false; }
    }

    /**
     * Core step of the generic selected-episode flow, entered again after every load and every
     * scheduled retry. The answer is checked in this order: login wall, challenge, rate-limit
     * retry, pending, clicked, phase-1 navigation, then final sources. A pending or clicked answer
     * must return before the final branch, because that branch resolves the call.
     */
    private void evaluateSelectedEpisodePage(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        Handler handler,
        String serviceKey,
        int episodeNumber,
        int[] phase,
        String[] lastProgressSignature
    ) {
        if (done.get()) return;
        webView.evaluateJavascript(
            auditDomScript(serviceKey, "", episodeNumber, phase[0]),
            result -> {
                if (done.get()) return;
                try {
                    final Object value = new JSONTokener(
                        result == null ? "{}" : result
                    ).nextValue();
                    final JSONObject data = new JSONObject(String.valueOf(value));
                    final JSONArray sources = data.optJSONArray("sources");
                    // Logs every step with the script's diagnostic fields; -1 marks a field the
                    // script did not return.
                    Log.d("PortalWebView", "extractSelectedEpisode="
                        + serviceKey + " phase=" + phase[0]
                        + " sources=" + (sources == null ? -1 : sources.length())
                        + " tokens=" + data.optInt("tokenCount", -1)
                        + " decoded=" + data.optInt("decodedCount", -1)
                        + " title=" + data.optString("pageTitle", "")
                        + " url=" + data.optString("pageUrl", "")
                        + " pending=" + data.optBoolean("pending", false)
                        + " playerListReady=" + data.optBoolean("playerListReady", false)
                        + " polishPlayers=" + data.optInt("polishPlayerCount", -1)
                        + " error=" + data.optString("error", "")
                    );
                    // Progress is forwarded before any outcome is decided, so even the last answer
                    // of a run produces an event when its stage text has changed.
                    if ("ogladajanime".equals(serviceKey)) {
                        notifyOgladajAnimeProgress(
                            episodeNumber,
                            data,
                            lastProgressSignature
                        );
                    }
                    // Only the AnimeOdcinki branch can set loginRequired to true. It ends the run
                    // with status error rather than needs_challenge.
                    if (data.optBoolean("loginRequired", false)) {
                        resolveEpisodeExtraction(
                            call,
                            webView,
                            done,
                            "error",
                            new JSONArray(),
                            "Portal requires a login in this Android WebView session."
                        );
                        return;
                    }
                    if (data.optBoolean("challenge")) {
                        resolveEpisodeExtraction(
                            call,
                            webView,
                            done,
                            "needs_challenge",
                            new JSONArray(),
                            "Portal requires verification in local WebView.",
                            data.optString("challengeUrl", webView.getUrl())
                        );
                        return;
                    }
                    // Only the FrixySubs script asks for a retry, after a rate-limit reply. The
                    // wait is retryAfterMs but never less than 1 s: 500 gives 1000, a missing
                    // value gives 1500, and 3000 stays 3000. There is no retry count here; the
                    // run's timeout is the only limit.
                    if (data.optBoolean("retry", false)) {
                        final int retryDelay = Math.max(
                            1_000,
                            data.optInt("retryAfterMs", 1_500)
                        );
                        Log.w("PortalWebView", "extractSelectedEpisode="
                            + serviceKey + " rate limited; retry after=" + retryDelay);
                        handler.postDelayed(
                            () -> evaluateSelectedEpisodePage(
                                call,
                                webView,
                                done,
                                handler,
                                serviceKey,
                                episodeNumber,
                                phase,
                                lastProgressSignature
                            ),
                            retryDelay
                        );
                        return;
                    }
                    // Pending means the page is not ready yet, for example no player tokens, no
                    // single episode link, or an asynchronous menu walk still running. The same
                    // page is read again after 400 ms without reloading.
                    if (data.optBoolean("pending", false)) {
                        handler.postDelayed(
                            () -> evaluateSelectedEpisodePage(
                                call,
                                webView,
                                done,
                                handler,
                                serviceKey,
                                episodeNumber,
                                phase,
                                lastProgressSignature
                            ),
                            400
                        );
                        return;
                    }
                    // A click changes the page in place, so the same page is read again 800 ms
                    // later under the next phase: NaszeAnime goes from 2 to 3 once the episode
                    // button is clicked, and any portal goes from 1 to 2. A click reported in
                    // another phase repeats the read without changing the phase.
                    if (data.optBoolean("clicked", false)) {
                        if ("naszeanime".equals(serviceKey) && phase[0] == 2) {
                            phase[0] = 3;
                        } else if (phase[0] == 1) {
                            phase[0] = 2;
                        }
                        handler.postDelayed(
                            () -> evaluateSelectedEpisodePage(
                                call,
                                webView,
                                done,
                                handler,
                                serviceKey,
                                episodeNumber,
                                phase,
                                lastProgressSignature
                            ),
                            800
                        );
                        return;
                    }
                    // In phase 1 without a click, the answer must name the episode URL; an empty
                    // next means the series has no such episode and ends the run with not_found.
                    // Otherwise the phase is set before loadUrl, so the finish event of the new
                    // page is evaluated as phase 2.
                    if (phase[0] == 1) {
                        final String nextUrl = data.optString("next", "");
                        if (nextUrl.isEmpty()) {
                            resolveEpisodeExtraction(
                                call,
                                webView,
                                done,
                                "not_found",
                                new JSONArray(),
                                "Selected series does not contain this episode."
                            );
                            return;
                        }
                        phase[0] = 2;
                        webView.loadUrl(nextUrl);
                        return;
                    }
                    // For OgladajAnime and NaszeAnime an empty source list at the final phase is
                    // treated as an error, not as an empty success. The script's own error text
                    // comes first. Otherwise playerListReady and polishPlayerCount choose between
                    // three messages: a list without Polish players, Polish players that never set
                    // a URL, or a list that was never read.
                    if (("ogladajanime".equals(serviceKey)
                        || "naszeanime".equals(serviceKey))
                        && (sources == null || sources.length() == 0)
                    ) {
                        String extractionError = data.optString("error", "").trim();
                        if (extractionError.isEmpty()) {
                            if (data.optBoolean("playerListReady", false)) {
                                extractionError = data.optInt(
                                        "polishPlayerCount",
                                        0
                                    ) == 0
                                    ? "Ogl\u0105dajAnime udost\u0119pni\u0142 list\u0119 player\u00f3w, ale bez polskich \u017ar\u00f3de\u0142."
                                    : "Polskie playery Ogl\u0105dajAnime nie ustawi\u0142y adresu odtwarzacza.";
                            } else {
                                extractionError = "Nie uda\u0142o si\u0119 odczyta\u0107 listy player\u00f3w Ogl\u0105dajAnime.";
                            }
                        }
                        resolveEpisodeExtraction(
                            call,
                            webView,
                            done,
                            "error",
                            new JSONArray(),
                            extractionError
                        );
                        return;
                    }
                    // All other portals resolve as available even with zero sources, so the caller
                    // must check the length of the array.
                    resolveEpisodeExtraction(
                        call,
                        webView,
                        done,
                        "available",
                        sources == null ? new JSONArray() : sources,
                        "Read player sources from local WebView session."
                    );
                } catch (Exception exception) {
                    Log.w("PortalWebView", "extractSelectedEpisode="
                        + serviceKey + " callback failed", exception);
                    resolveEpisodeExtraction(
                        call,
                        webView,
                        done,
                        "error",
                        new JSONArray(),
                        "Could not read selected episode."
                    );
                }
            }
        );
    }

    /**
     * Emits a sourceExtractionProgress event for OgladajAnime only when the stage text or either
     * count changes. The signature joins the three values with colons, for example a stage text
     * followed by :0:0, so a waiting page polled every 400 ms sends one event, not one per poll.
     * An answer without a stage sends nothing.
     */
    private void notifyOgladajAnimeProgress(
        int episodeNumber,
        JSONObject data,
        String[] lastProgressSignature
    ) {
        final String stage = data.optString("progressStage", "");
        final int resolved = data.optInt("resolvedPlayerCount", 0);
        final int total = data.optInt("totalPlayers", 0);
        if (stage.isEmpty()) return;
        final String signature = stage + ":" + resolved + ":" + total;
        if (signature.equals(lastProgressSignature[0])) return;
        lastProgressSignature[0] = signature;
        final JSObject progress = new JSObject();
        progress.put("serviceKey", "ogladajanime");
        progress.put("episodeNumber", episodeNumber);
        progress.put("message", stage);
        progress.put("resolvedPlayerCount", resolved);
        progress.put("totalPlayers", total);
        // The third argument asks Capacitor to keep the event when no listener is registered yet,
        // so it is delivered once a listener attaches.
        notifyListeners("sourceExtractionProgress", progress, true);
    }

    /**
     * AnimeZone selected episode: the series slug taken from the URL is sent to the GraphQL
     * sources query, so no DOM needs to be read. The page is loaded only for a same-origin
     * context. started ensures that only the first finish launches the request, which is then
     * polled like the AnimeZone search.
     */
    private void runAnimeZoneSelectedEpisodeExtraction(
        PluginCall call,
        String seriesUrl,
        int episodeNumber
    ) {
        final WebView webView = new WebView(getContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicBoolean started = new AtomicBoolean(false);
        final String slug = animeZoneSlugFromSeriesUrl(seriesUrl);
        // Without a slug the call ends at once with an error, and the resolver destroys the new
        // WebView before it has loaded anything.
        if (slug.isEmpty()) {
            resolveEpisodeExtraction(
                call,
                webView,
                done,
                "error",
                new JSONArray(),
                "Wybrany adres AnimeZone nie zawiera identyfikatora serii."
            );
            return;
        }
        configurePortalWebView(webView);
        final Runnable timeout = () -> resolveEpisodeExtraction(
            call,
            webView,
            done,
            "error",
            new JSONArray(),
            "Przekroczono czas odczytu wybranego odcinka AnimeZone."
        );
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!started.compareAndSet(false, true)) return;
                handler.postDelayed(
                    () -> beginAnimeZoneEpisodeSources(
                        call,
                        webView,
                        done,
                        handler,
                        slug,
                        episodeNumber
                    ),
                    1_200
                );
            }
        });
        handler.postDelayed(timeout, 30_000);
        webView.loadUrl(seriesUrl);
    }

    /**
     * Returns the first path segment after /series/, matched regardless of letter case; for
     * example, /pl/series/abc-def gives abc-def. A path without that segment, or a URL that cannot
     * be parsed, gives an empty string, which the caller treats as invalid.
     */
    private String animeZoneSlugFromSeriesUrl(String seriesUrl) {
        try {
            final Matcher matcher = Pattern.compile(
                "/series/([^/?#]+)",
                Pattern.CASE_INSENSITIVE
            ).matcher(new URL(seriesUrl).getPath());
            return matcher.find() ? matcher.group(1) : "";
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Starts the sources request and begins polling 200 ms after the start script returns; the
     * returned value is not used.
     */
    private void beginAnimeZoneEpisodeSources(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        Handler handler,
        String slug,
        int episodeNumber
    ) {
        if (done.get()) return;
        webView.evaluateJavascript(
            animeZoneStartEpisodeSourcesScript(slug, episodeNumber),
            started -> handler.postDelayed(
                () -> pollAnimeZoneEpisodeSources(call, webView, done, handler),
                200
            )
        );
    }

    /**
     * Same polling scheme as the AnimeZone search: 200 ms between reads, no attempt limit, and
     * done ends the loop. Unlike the search, an answer without a challenge is available even with
     * no sources. The message falls back to a text chosen by the source count only when the script
     * sent none.
     */
    private void pollAnimeZoneEpisodeSources(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        Handler handler
    ) {
        if (done.get()) return;
        webView.evaluateJavascript(
            animeZoneEpisodeSourcesResultScript(),
            result -> {
                if (done.get()) return;
                if (result == null || "null".equals(result)) {
                    resolveEpisodeExtraction(
                        call,
                        webView,
                        done,
                        "error",
                        new JSONArray(),
                        "Nie udalo sie odczytac zrodel AnimeZone."
                    );
                    return;
                }
                try {
                    final Object value = new JSONTokener(
                        result == null ? "{}" : result
                    ).nextValue();
                    final JSONObject data = new JSONObject(String.valueOf(value));
                    if (data.optBoolean("pending", false)) {
                        handler.postDelayed(
                            () -> pollAnimeZoneEpisodeSources(
                                call,
                                webView,
                                done,
                                handler
                            ),
                            200
                        );
                        return;
                    }
                    final JSONArray sources = data.optJSONArray("sources");
                    final JSONArray safeSources = sources == null
                        ? new JSONArray()
                        : sources;
                    resolveEpisodeExtraction(
                        call,
                        webView,
                        done,
                        data.optBoolean("challenge")
                            ? "needs_challenge"
                            : "available",
                        safeSources,
                        data.optString(
                            "message",
                            safeSources.length() > 0
                                ? "Pobrano polskie zrodla AnimeZone z wybranej serii."
                                : "Wybrany odcinek AnimeZone nie udostepnil polskich zrodel."
                        )
                    );
                } catch (Exception exception) {
                    resolveEpisodeExtraction(
                        call,
                        webView,
                        done,
                        "error",
                        new JSONArray(),
                        "Nie udalo sie odczytac zrodel AnimeZone."
                    );
                }
            }
        );
    }

    /**
     * Starts the AnimeZone GraphQL request for one episode and stores the outcome in a window
     * slot, as the search does. episodeIndex is the requested number passed unchanged. Only items
     * whose language code is pl are kept. Each URL is the server's pattern with every {CODE}, in
     * any letter case, replaced by the item's code, so the pattern x/{CODE}/y with code abc gives
     * x/abc/y. Duplicate URLs are dropped, the quality becomes for example 720p or Auto, and the
     * translators list merges both credit lists without empty names.
     */
    private String animeZoneStartEpisodeSourcesScript(
        String slug,
        int episodeNumber
    ) {
        return "(function(){"
            + "const key='__calvaVelAnimeZoneEpisodeSources',"
            + "out=o=>JSON.stringify(o),"
            + "slug=" + JSONObject.quote(slug) + ","
            + "episode=" + episodeNumber + ";"
            + "window[key]=null;"
            + "const text=((document.body&&document.body.innerText)||'').toLowerCase();"
            + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(text)){"
            + "window[key]=out({challenge:true,sources:[],message:'Portal requires Cloudflare verification in local WebView.'});"
            + "return 'started';}"
            + "const query='query EpisodeSources($slug:String!$episodeIndex:Int!){"
            + "singleEpisodePlayableSources(serie:{slug:$slug}episodeIndex:$episodeIndex){"
            + "items{id code resolution language{code name}server{name pattern}"
            + "translators{name}translationCredits{group{name}}}}}';"
            + "const variables={slug:slug,episodeIndex:episode};"
            + "fetch('/api/graph?_locale=pl&query='+encodeURIComponent(query)"
            + "+'&variables='+encodeURIComponent(JSON.stringify(variables)),"
            + "{headers:{Accept:'application/json'},credentials:'same-origin'})"
            + ".then(async r=>{const body=await r.text();if(!r.ok)throw new Error('HTTP '+r.status);return JSON.parse(body);})"
            + ".then(data=>{const items=(((data||{}).data||{}).singleEpisodePlayableSources||{}).items||[],"
            + "seen=new Set(),sources=[];"
            + "for(const item of items){const language=String(item&&item.language&&item.language.code||'').toLowerCase();"
            + "const server=item&&item.server||{},code=String(item&&item.code||''),"
            + "pattern=String(server.pattern||''),url=pattern.replace(/\\{CODE\\}/gi,code);"
            + "if(language!=='pl'||!item||!item.id||!server.name||!url||seen.has(url))continue;seen.add(url);"
            + "const translators=[...(item.translators||[]).map(x=>x&&x.name),...(item.translationCredits||[]).map(x=>x&&x.group&&x.group.name)].filter(Boolean);"
            + "sources.push({name:String(server.name),url:url,quality:item.resolution?String(item.resolution)+'p':'Auto',language:language,translators:translators});}"
            + "window[key]=out({challenge:false,sources:sources,message:sources.length?'Pobrano polskie zrodla AnimeZone.':'Brak polskich zrodel dla wybranego odcinka AnimeZone.'});})"
            + ".catch(e=>{window[key]=out({challenge:false,sources:[],message:'Nie udalo sie pobrac zrodel AnimeZone: '+String(e&&e.message||e)});});"
            + "return 'started';})()";
    }

    /**
     * Same consume-once read as animeZoneSearchResultScript, applied to the episode-sources slot.
     */
    private String animeZoneEpisodeSourcesResultScript() {
        return "(function(){const key='__calvaVelAnimeZoneEpisodeSources',"
            + "result=window[key];if(!result)return JSON.stringify({pending:true});"
            + "delete window[key];return result;})()";
    }

    /**
     * Shinden selected episode: walks the series' paged episode list breadth-first until a link to
     * the requested episode appears, then reads that episode page's players. Pages load one at a
     * time in this single WebView. pendingListUrls holds page links still to visit and
     * visitedListUrls holds every list page already loaded, so each page loads at most once. The
     * walk ends with not_found when the queue runs empty.
     */
    private void runShindenSelectedEpisodeExtraction(
        PluginCall call,
        String episodeListUrl,
        int episodeNumber
    ) {
        final WebView webView = new WebView(getContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        final ArrayDeque<String> pendingListUrls = new ArrayDeque<>();
        final Set<String> visitedListUrls = new HashSet<>();
        // False while list pages are being read and true once the episode page has been requested;
        // it selects which script the next evaluation runs.
        final boolean[] waitingForEpisodePage = new boolean[] { false };
        // Allows one evaluation per loaded page. It is reset just before each loadUrl, so the next
        // finish event evaluates the page and any further finish events of the same page are
        // ignored.
        final AtomicBoolean evaluationScheduled = new AtomicBoolean(false);
        pendingListUrls.add(episodeListUrl);
        final Runnable timeout = () -> resolveEpisodeExtraction(
            call,
            webView,
            done,
            "error",
            new JSONArray(),
            "Przekroczono czas odczytu wybranego odcinka Shinden."
        );
        configurePortalWebView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!evaluationScheduled.compareAndSet(false, true)) return;
                handler.postDelayed(() -> {
                    if (done.get()) return;
                    final String script = waitingForEpisodePage[0]
                        ? shindenEpisodePlayersScript()
                        : shindenEpisodeListScript(episodeNumber);
                    view.evaluateJavascript(script, result -> {
                        if (done.get()) return;
                        try {
                            // A null result is replaced by "{}" directly instead of being
                            // tokenized; both paths lead to an empty object.
                            final Object value = result == null
                                ? "{}"
                                : new JSONTokener(result).nextValue();
                            final JSONObject data = new JSONObject(String.valueOf(value));
                            final String scriptError = data.optString("error", "");
                            // A script error is only logged. The defaults the script returned (no
                            // next, no pages) then let the walk continue with whatever is queued.
                            if (!scriptError.isEmpty()) {
                                Log.w(
                                    "PortalWebView",
                                    "Shinden episode-list script failed: "
                                        + scriptError
                                );
                            }
                            if (data.optBoolean("challenge", false)) {
                                resolveEpisodeExtraction(
                                    call,
                                    webView,
                                    done,
                                    "needs_challenge",
                                    new JSONArray(),
                                    "Portal Shinden wymaga weryfikacji w lokalnym WebView."
                                );
                                return;
                            }
                            if (waitingForEpisodePage[0]) {
                                final JSONArray sources = data.optJSONArray("sources");
                                final JSONArray safeSources = sources == null
                                    ? new JSONArray()
                                    : sources;
                                resolveEpisodeExtraction(
                                    call,
                                    webView,
                                    done,
                                    "available",
                                    safeSources,
                                    safeSources.length() > 0
                                        ? "Pobrano polskie playery z odcinka Shinden w lokalnej sesji WebView."
                                        : "Odcinek Shinden istnieje, ale nie zawiera wykrywalnych player\u00f3w."
                                );
                                return;
                            }
                            // A matching episode link takes priority over visiting more list
                            // pages.
                            final String nextUrl = data.optString("next", "");
                            if (!nextUrl.isEmpty()) {
                                waitingForEpisodePage[0] = true;
                                evaluationScheduled.set(false);
                                view.loadUrl(nextUrl);
                                return;
                            }
                            // New page links are queued only when they are list URLs of the
                            // expected form and are neither visited nor already queued.
                            final JSONArray pages = data.optJSONArray("pages");
                            if (pages != null) {
                                for (int index = 0; index < pages.length(); index++) {
                                    final String pageUrl = pages.optString(index, "");
                                    if (
                                        isSafeShindenEpisodeListUrl(pageUrl)
                                        && !visitedListUrls.contains(pageUrl)
                                        && !pendingListUrls.contains(pageUrl)
                                    ) {
                                        pendingListUrls.add(pageUrl);
                                    }
                                }
                            }
                            // Takes the first queued URL that has not been visited.
                            // visitedListUrls.add returns false for a URL already seen, so such
                            // URLs are discarded and the loop goes on.
                            String nextListUrl = null;
                            while (!pendingListUrls.isEmpty() && nextListUrl == null) {
                                final String candidate = pendingListUrls.removeFirst();
                                if (visitedListUrls.add(candidate)) nextListUrl = candidate;
                            }
                            if (nextListUrl == null) {
                                resolveEpisodeExtraction(
                                    call,
                                    webView,
                                    done,
                                    "not_found",
                                    new JSONArray(),
                                    "Wybrana seria nie zawiera tego odcinka."
                                );
                                return;
                            }
                            evaluationScheduled.set(false);
                            view.loadUrl(nextListUrl);
                        } catch (Exception exception) {
                            Log.e(
                                "PortalWebView",
                                "Unable to read Shinden episode list result",
                                exception
                            );
                            resolveEpisodeExtraction(
                                call,
                                webView,
                                done,
                                "error",
                                new JSONArray(),
                                "Nie uda\u0142o si\u0119 odczyta\u0107 listy odcink\u00f3w Shinden."
                            );
                        }
                    });
                }, 1_200);
            }
        });
        handler.postDelayed(timeout, 45_000);
        // The start URL moves from the queue into the visited set before loading, so an identical
        // link back to it is not queued again.
        visitedListUrls.add(pendingListUrls.removeFirst());
        webView.loadUrl(episodeListUrl);
    }

    /**
     * Derives the first page of a Shinden episode list from a series or title URL, asking for 100
     * episodes per page. For the path /series/123-abc/whatever, the result is the https shinden.pl
     * path series/123-abc/episodes with strona=1 and na_stronie=100. Any other host, a path
     * without the series or titles prefix, or a URL that cannot be parsed gives null.
     */
    private String shindenEpisodeListUrl(String seriesUrl) {
        try {
            final URL parsed = new URL(seriesUrl);
            final String host = parsed.getHost() == null
                ? ""
                : parsed.getHost().toLowerCase();
            if (!"shinden.pl".equals(host) && !"www.shinden.pl".equals(host)) {
                return null;
            }
            final String path = parsed.getPath();
            final Matcher matcher = Pattern.compile(
                "^/(?:series|titles)/([^/]+)",
                Pattern.CASE_INSENSITIVE
            ).matcher(path != null ? path : "");
            if (!matcher.find()) return null;
            final String prefix = path.startsWith("/titles/") ? "titles/" : "series/";
            return "https://shinden.pl/" + prefix + matcher.group(1)
                + "/episodes?strona=1&na_stronie=100";
        } catch (Exception exception) {
            return null;
        }
    }

    private boolean isSafeShindenEpisodeListUrl(String url) {
        try {
            final URL parsed = new URL(url);
            final String host = parsed.getHost() == null
                ? ""
                : parsed.getHost().toLowerCase();
            return ("shinden.pl".equals(host) || "www.shinden.pl".equals(host))
                && parsed.getPath() != null
                && parsed.getPath().matches("^/(?:series|titles)/[^/]+/episodes$");
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Scans one episode-list page. The first link whose href looks like /episode/<x>/view/<n> and
     * whose text starts with the target number, followed by a space or the end, becomes next. The
     * leading digits are matched as a whole number, so target 12 matches "12 Title" but not "120".
     * Every link to an episodes path is also collected as a page, with na_stronie forced to 100
     * and duplicates removed. stage records how far the scan got, for the error text.
     */
    private String shindenEpisodeListScript(int episodeNumber) {
        return "(function(){"
            + "const target=" + episodeNumber + ",out=o=>JSON.stringify(o);"
            + "let stage='start';"
            + "try{"
            + "const text=((document.body&&document.body.innerText)||'').toLowerCase();"
            + "const challenge=/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(text);"
            + "if(challenge)return out({challenge:true,next:'',pages:[]});"
            + "stage='links';"
            + "const links=Array.prototype.slice.call(document.links||[]);"
            + "const seen=new Set(),pages=[];let next='';"
            + "for(const link of links){const href=link.href||'',"
            + "label=((link.innerText||link.textContent||'').trim()),"
            + "number=label.match(/^(\\d+)(?:\\s|$)/);"
            + "if(!next&&/\\/episode\\/[^/]+\\/view\\/\\d+/.test(href)&&number&&Number(number[1])===target)next=href;"
            + "stage='pages';"
            + "try{const page=new URL(href,location.href);"
            + "if(!/^\\/(?:series|titles)\\/[^/]+\\/episodes$/.test(page.pathname))continue;"
            + "page.searchParams.set('na_stronie','100');const key=page.toString();"
            + "if(!seen.has(key)){seen.add(key);pages.push(key);}}catch(ignore){}}"
            + "return out({challenge:false,next:next,pages:pages});"
            + "}catch(error){"
            + "return out({challenge:false,next:'',pages:[],"
            + "error:stage+': '+String(error&&error.message||error)});"
            + "}})()";
    }

    /**
     * Reads the players of a Shinden episode from an inline script whose text begins with a JSON
     * object that has a players key. Only players with subtitles pl or ipl and an id are kept, and
     * ipl entries are labelled as AI subtitles. Each source URL is the current page with online_id
     * set to that player's id, the form resolveShindenPlayer accepts. A suggested flag adds the
     * page itself first.
     */
    private String shindenEpisodePlayersScript() {
        return "(function(){"
            + "const out=o=>JSON.stringify(o),text=((document.body&&document.body.innerText)||'').toLowerCase();"
            + "const challenge=/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(text);"
            + "if(challenge)return out({challenge:true,sources:[]});"
            + "let data=null;"
            + "for(const s of document.scripts){const t=(s.textContent||'').trim();"
            + "if(/^\\{\\\"players\\\"\\s*:/.test(t)){try{data=JSON.parse(t);break}catch(e){}}}"
            + "if(!data||!Array.isArray(data.players))return out({challenge:false,sources:[]});"
            + "const seen=new Set(),sources=[];"
            + "const add=(name,url)=>{if(!url||seen.has(url))return;seen.add(url);sources.push({name:name,url:url})};"
            + "if(data.suggested)add('Sugerowany (Shinden)',location.href);"
            + "for(const p of data.players){"
            + "const sub=String(p.sub||p.lang_subs||'').toLowerCase();"
            + "const id=String(p.online_id||p.id||'').trim();"
            + "if((sub!=='pl'&&sub!=='ipl')||!id)continue;"
            + "const base=String(p.player||p.player_name||'Player').trim();"
            + "const name=base+(p.nr?' '+p.nr:'')+(sub==='ipl'?' (napisy AI)':'');"
            + "const u=new URL(location.href);u.searchParams.set('online_id',id);add(name,u.toString());}"
            + "return out({challenge:false,sources:sources});"
            + "})()";
    }

    /**
     * For AnimeOdcinki series URLs of the form /anime/<slug>, with trailing slashes ignored,
     * returns the episode page /anime/<slug>/<n>/ on the same scheme and host; episode 7 of
     * /anime/foo/ gives /anime/foo/7/. Other hosts, deeper paths and parse errors return seriesUrl
     * unchanged.
     */
    private String animeOdcinkiEpisodeUrl(String seriesUrl, int episodeNumber) {
        try {
            final URL parsed = new URL(seriesUrl);
            final String host = parsed.getHost().toLowerCase();
            final String path = parsed.getPath().replaceAll("/+$", "");
            if (("anime-odcinki.pl".equals(host)
                || "www.anime-odcinki.pl".equals(host))
                && path.matches("/anime/[^/]+")
            ) {
                return parsed.getProtocol() + "://"
                    + parsed.getAuthority() + path + "/"
                    + episodeNumber + "/";
            }
        } catch (Exception ignored) {}
        return seriesUrl;
    }

    /**
     * Audits a portal end to end from a title: search, series page, episode page and sources,
     * reporting which steps succeeded and how long the audit took. A blank portal or query, or an
     * episode number below 1, is rejected before any work starts.
     */
    @PluginMethod
    public void auditEpisode(PluginCall call) {
        final String serviceKey = call.getString("serviceKey", "");
        final String query = call.getString("query", "").trim();
        final int episodeNumber = call.getInt("episodeNumber", 1);
        if (serviceKey.isEmpty() || query.isEmpty() || episodeNumber < 1) {
            call.reject("Audyt wymaga portalu, tytu\u0142u i dodatniego numeru odcinka.");
            return;
        }
        getActivity().runOnUiThread(() -> runLocalAudit(call, serviceKey, query, episodeNumber));
    }

    /**
     * Runs the audit as up to three page loads in one WebView, tracked by phase: 0 is the search
     * results, 1 the series page, 2 the episode page. Each finish schedules auditDomScript for the
     * current phase, and its answer either loads the next page, reads the same page again, or
     * resolves through resolveLocalAudit. seriesUrl and episodeUrl keep the chosen targets for the
     * report and, for NaszeAnime, for filtering finish events.
     */
    private void runLocalAudit(
        PluginCall call,
        String serviceKey,
        String query,
        int episodeNumber
    ) {
        final long startedAt = System.currentTimeMillis();
        final WebView webView = new WebView(getContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        // A portal with no search route ends the audit at once with an error; the WebView created
        // above is destroyed without being used.
        final String searchUrl = auditSearchUrl(serviceKey, query);
        if (searchUrl == null) {
            resolveLocalAudit(
                call,
                webView,
                done,
                startedAt,
                "error",
                false,
                false,
                "",
                new JSONArray(),
                "Brak lokalnej trasy wyszukiwania dla tego portalu."
            );
            return;
        }
        configurePortalWebView(webView);
        final String[] seriesUrl = new String[] { null };
        final String[] episodeUrl = new String[] { null };
        final int[] phase = new int[] { 0 };
        final int[] rateLimitRetries = new int[] { 0 };

        final Runnable timeout = () -> resolveLocalAudit(
            call,
            webView,
            done,
            startedAt,
            "error",
            false,
            false,
            "",
            new JSONArray(),
            "Przekroczono czas lokalnego audytu WebView."
        );

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String currentUrl) {
                // NaszeAnime navigates within the page, so finish events for unrelated URLs
                // arrive. In phases 1 and 2 only pages whose URL starts with the stored target are
                // read.
                if ("naszeanime".equals(serviceKey) && phase[0] == 1) {
                    final String seriesStart = seriesUrl[0];
                    if (seriesStart == null || !currentUrl.startsWith(seriesStart)) {
                        return;
                    }
                }
                if ("naszeanime".equals(serviceKey) && phase[0] == 2) {
                    final String episodeStart = episodeUrl[0];
                    if (episodeStart == null || !currentUrl.startsWith(episodeStart)) {
                        return;
                    }
                }
                // In phase 0 the query is typed into NaszeAnime's search box 3.5 s after the page
                // finishes, and the evaluation below waits 8 s instead of 1.2 s so that the live
                // results can render.
                if ("naszeanime".equals(serviceKey) && phase[0] == 0) {
                    handler.postDelayed(() ->
                        view.evaluateJavascript(
                            naszeAnimeStartSearchScript(query),
                            started -> {}
                        ), 3_500);
                }
                handler.postDelayed(() -> {
                    if (done.get()) return;
                    view.evaluateJavascript(
                        auditDomScript(
                            serviceKey,
                            query,
                            episodeNumber,
                            phase[0]
                        ),
                        result -> {
                            if (done.get()) return;
                            try {
                                final Object value = new JSONTokener(
                                    result == null ? "{}" : result
                                ).nextValue();
                                final JSONObject data = new JSONObject(String.valueOf(value));
                                Log.d(
                                    "PortalWebView",
                                    "audit=" + serviceKey
                                        + " phase=" + phase[0]
                                        + " url=" + currentUrl
                                        + " result=" + value
                                );
                                // A rate-limit answer reloads the page after max(1 s,
                                // retryAfterMs), and the new finish event runs the same phase
                                // again. rateLimitRetries++ < 3 is true for 0, 1 and 2, so three
                                // reloads are tried. The fourth retry answer ends the audit with
                                // an error that still reports, through the phase, whether the
                                // series and the episode had been reached.
                                if (data.optBoolean("retry", false)) {
                                    if (rateLimitRetries[0]++ < 3) {
                                        final int retryDelay = Math.max(
                                            1_000,
                                            data.optInt("retryAfterMs", 1_500)
                                        );
                                        Log.w(
                                            "PortalWebView",
                                            "audit=" + serviceKey
                                                + " rate limited; retry="
                                                + rateLimitRetries[0]
                                                + " after=" + retryDelay
                                        );
                                        handler.postDelayed(
                                            view::reload,
                                            retryDelay
                                        );
                                        return;
                                    }
                                    resolveLocalAudit(
                                        call,
                                        webView,
                                        done,
                                        startedAt,
                                        "error",
                                        phase[0] > 0,
                                        phase[0] > 1,
                                        episodeUrl[0] == null
                                            ? currentUrl
                                            : episodeUrl[0],
                                        new JSONArray(),
                                        "FrixySubs temporarily rate limited the portal API. Please try again shortly."
                                    );
                                    return;
                                }
                                // A challenge is reported with both found flags false, whatever
                                // phase the audit had reached.
                                if (data.optBoolean("challenge", false)) {
                                    resolveLocalAudit(
                                        call,
                                        webView,
                                        done,
                                        startedAt,
                                        "needs_challenge",
                                        false,
                                        false,
                                        currentUrl,
                                        new JSONArray(),
                                        "Portal wymaga weryfikacji Cloudflare w tej samej sesji Android WebView."
                                    );
                                    return;
                                }
                                // A page that is still loading is read again, like a fresh
                                // page-finished event.
                                if (data.optBoolean("pending", false)) {
                                    onPageFinished(view, currentUrl);
                                    return;
                                }
                                final String nextUrl = data.optString("next", "");
                                // Phase 0 needs a series link; without one the audit ends as
                                // not_found with nothing found.
                                if (phase[0] == 0) {
                                    if (nextUrl.isEmpty()) {
                                        resolveLocalAudit(
                                            call,
                                            webView,
                                            done,
                                            startedAt,
                                            "not_found",
                                            false,
                                            false,
                                            currentUrl,
                                            new JSONArray(),
                                            "Nie znaleziono serii w rzeczywistych wynikach portalu."
                                        );
                                        return;
                                    }
                                    seriesUrl[0] = nextUrl;
                                    phase[0] = 1;
                                    webView.loadUrl(nextUrl);
                                    return;
                                }
                                if (phase[0] == 1) {
                                    // A click opens the episode on the same page, which is then
                                    // read as phase 2.
                                    if (data.optBoolean("clicked", false)) {
                                        episodeUrl[0] = currentUrl;
                                        phase[0] = 2;
                                        onPageFinished(view, currentUrl);
                                    } else {
                                        // Without a click, phase 1 needs the episode URL; if it is
                                        // missing, the series is reported as found and the episode
                                        // as not found.
                                        if (nextUrl.isEmpty()) {
                                            resolveLocalAudit(
                                                call,
                                                webView,
                                                done,
                                                startedAt,
                                                "not_found",
                                                true,
                                                false,
                                                seriesUrl[0],
                                                new JSONArray(),
                                                "Seria zosta\u0142a znaleziona, ale \u017c\u0105dany odcinek nie wyst\u0119puje w odczytanym DOM."
                                            );
                                            return;
                                        }
                                        episodeUrl[0] = nextUrl;
                                        phase[0] = 2;
                                        webView.loadUrl(nextUrl);
                                    }
                                    return;
                                }
                                final JSONArray sources = data.optJSONArray("sources");
                                final JSONArray safeSources = sources == null
                                    ? new JSONArray()
                                    : sources;
                                // FrixySubs episodes that list no players are reported as
                                // needs_auth, with the message that the players are only shown to
                                // a signed-in session. Every other portal reports available, and
                                // the message tells an empty list apart.
                                if (
                                    "frixysubs".equals(serviceKey)
                                    && safeSources.length() == 0
                                ) {
                                    resolveLocalAudit(
                                        call,
                                        webView,
                                        done,
                                        startedAt,
                                        "needs_auth",
                                        true,
                                        true,
                                        episodeUrl[0],
                                        safeSources,
                                        "Seria i odcinek istniej\u0105, ale FrixySubs nie udost\u0119pni\u0142 player\u00f3w bez zalogowanej sesji."
                                    );
                                    return;
                                }
                                resolveLocalAudit(
                                    call,
                                    webView,
                                    done,
                                    startedAt,
                                    "available",
                                    true,
                                    true,
                                    episodeUrl[0],
                                    safeSources,
                                    safeSources.length() > 0
                                        ? "Pobrano rzeczywiste playery z lokalnej sesji Android WebView."
                                        : "Odcinek istnieje, ale nie zawiera wykrywalnych player\u00f3w."
                                );
                            } catch (Exception exception) {
                                resolveLocalAudit(
                                    call,
                                    webView,
                                    done,
                                    startedAt,
                                    "error",
                                    false,
                                    false,
                                    currentUrl,
                                    new JSONArray(),
                                    "Nie uda\u0142o si\u0119 odczyta\u0107 lokalnego wyniku audytu."
                                );
                            }
                        }
                    );
                }, "naszeanime".equals(serviceKey) && phase[0] == 0 ? 8_000 : 1_200);
            }
        });
        // Thirty seconds covers up to three page loads plus their delays; the NaszeAnime phase-0
        // wait alone takes 8 s of it.
        handler.postDelayed(timeout, EXTRACTION_TIMEOUT_MS * 2);
        webView.loadUrl(searchUrl);
    }

    /**
     * Maps a portal key to the page where its search starts, and also defines which portals
     * searchPortal and the audit support, since an unknown key returns null. Keys whose search is
     * done by an injected script get a fixed start page. The rest receive the query form-encoded
     * in the URL, so spaces become +. The catch covers the checked exception of URLEncoder.encode,
     * which cannot occur for UTF-8, and also returns null.
     */
    private String auditSearchUrl(String serviceKey, String query) {
        try {
            final String encoded = URLEncoder.encode(query, "UTF-8");
            if ("shinden".equals(serviceKey)) {
                return "https://shinden.pl/series?search=" + encoded;
            }
            if ("ogladajanime".equals(serviceKey)) {
                return "https://ogladajanime.pl/search/name/" + encoded;
            }
            if ("animezone".equals(serviceKey)) {
                return "https://animezone.pl/pl";
            }
            if ("animeodcinki".equals(serviceKey)) {
                return "https://anime-odcinki.pl/?s=" + encoded;
            }
            if ("naszeanime".equals(serviceKey)) {
                return "https://naszeanime.pl/";
            }
            if ("lycoris".equals(serviceKey)) {
                return "https://www.lycoris.cafe/search";
            }
            if ("nanasubs".equals(serviceKey)) {
                return "https://nanasubs.com.pl/?s=" + encoded;
            }
            if ("mirai".equals(serviceKey)) {
                return "https://grupa-mirai.pl/?s=" + encoded;
            }
            if ("frixysubs".equals(serviceKey)) {
                return "https://frixysubs.pl/anime";
            }
            if ("miorosubs".equals(serviceKey)) {
                return "https://miorosubs.com";
            }
            if ("maousubs".equals(serviceKey)) {
                return "https://maousubs.eu/";
            }
            if ("makisubs".equals(serviceKey)) {
                return "https://makisubs.pl/list.php?search=" + encoded;
            }
            if ("szybkieanime".equals(serviceKey)) {
                return "https://szybkieanime.lol/search?q=" + encoded;
            }
            return null;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Form-encodes a value for a request body; for example, "Kimi no Na wa" becomes Kimi+no+Na+wa.
     * Callers still pass the result through JSONObject.quote before placing it in script text.
     */
    private String urlEncodeForJs(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception exception) {
            return "";
        }
    }

    private String naszeAnimePlayerSourcesScript() {
        return "(function(){"
            + "const out=o=>JSON.stringify(o),key='__calvaVelNaszeAnimeSources',"
            + "wait=ms=>new Promise(r=>setTimeout(r,ms)),"
            + "text=((document.body&&document.body.innerText)||'').toLowerCase();"
            + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform|verify you are human/.test(text))"
            + "return out({challenge:true,sources:[]});"
            + "if(window[key])return out(window[key]);"
            + "window[key]={pending:true,sources:[]};"
            + "(async()=>{try{"
            + "const seen=new Set(),sources=[],add=(name,url)=>{if(!/^https?:\\/\\//i.test(url||'')||seen.has(url))return;seen.add(url);sources.push({name:(name||'NaszeAnime').replace(/\\s+/g,' ').trim(),url:url});},"
            + "activate=e=>{for(const type of ['pointerdown','mousedown','pointerup','mouseup','click'])"
            + "e.dispatchEvent(new MouseEvent(type,{bubbles:true,cancelable:true,view:window}));},"
            + "addMedia=(name,before)=>{document.querySelectorAll('video[src],iframe[src]').forEach(media=>{"
            + "if(media.tagName==='VIDEO'&&media.classList.contains('hidden'))return;const url=media.src||'';"
            + "if(!before||!before.has(url))add(name,url);});},"
            + "waitForMedia=async(name,before)=>{for(let attempt=0;attempt<6;attempt++){"
            + "await wait(300);addMedia(name,before);if(sources.length)return;}};"
            + "await waitForMedia('NaszeAnime');"
            + "const trigger=()=>[...document.querySelectorAll('button')].find(b=>"
            + "(b.textContent||'').replace(/\\s+/g,' ').trim()==='W\u0142asny player'),"
            + "openMenu=async()=>{const button=trigger();if(!button)return null;"
            + "if(button.getAttribute('data-state')!=='open')activate(button);await wait(250);"
            + "return document.querySelector('[role=menu][data-radix-menu-content]');},"
            + "collectMenu=async()=>{const firstMenu=await openMenu();if(!firstMenu)return;"
            + "const count=[...firstMenu.querySelectorAll('[role=menuitem]')]."
            + "filter(item=>item.querySelector('img[alt=\"pl\" i]')).length;"
            + "for(let index=0;index<count;index++){const menu=await openMenu(),item=menu&&[...menu.querySelectorAll('[role=menuitem]')]"
            + ".filter(candidate=>candidate.querySelector('img[alt=\"pl\" i]'))[index];"
            + "if(!item)continue;const name=(item.textContent||'NaszeAnime').replace(/\\s+/g,' ').trim(),"
            + "before=new Set([...document.querySelectorAll('video[src],iframe[src]')].map(x=>x.src||''));activate(item);"
            + "for(let attempt=0;attempt<6;attempt++){await wait(300);addMedia(name,before);"
            + "if([...document.querySelectorAll('video[src],iframe[src]')].some(x=>!before.has(x.src||'')))break;}}};"
            + "const initialMenu=await openMenu(),initialSwitch=initialMenu&&initialMenu.querySelector('[role=switch][aria-checked]'),"
            + "initial=initialSwitch&&initialSwitch.getAttribute('aria-checked');"
            + "await collectMenu();"
            + "if(initial!==null&&initial!==undefined){const alternativeMenu=await openMenu(),alternativeSwitch=alternativeMenu&&alternativeMenu.querySelector('[role=switch][aria-checked]');"
            + "if(alternativeSwitch&&!alternativeSwitch.disabled&&alternativeSwitch.getAttribute('aria-disabled')!=='true'){"
            + "activate(alternativeSwitch);await wait(500);await collectMenu();"
            + "const restoreMenu=await openMenu(),restoreSwitch=restoreMenu&&restoreMenu.querySelector('[role=switch][aria-checked]');"
            + "if(restoreSwitch&&restoreSwitch.getAttribute('aria-checked')!==initial)activate(restoreSwitch);}}"
            + "window[key]={pending:false,sources:sources};"
            + "}catch(e){window[key]={pending:false,sources:[],error:String(e&&e.message||e)};}})();"
            + "return out({pending:true,sources:[]});"
            + "})()";
    }

    /**
     * Walks NaszeAnime's player menu and collects the media URL of every Polish player. The first
     * call stores a pending state in a window property and starts an async routine; later calls
     * return that property, which is final once pending is false. openMenu clicks the trigger
     * labelled wlasny player or zmien player, compared without accents and with ł as l, up to 8
     * times until menu items exist. For each row with a Polish flag image the menu is reopened,
     * the current media URLs are noted, the row is activated, and new URLs are collected for up to
     * 80 × 250 ms = 20 s.
     */
    private String naszeAnimePlayerSourcesScriptV2() {
        // isPortalUrl drops iframes that point at the portal's own host, and a URL it cannot parse
        // counts as a portal URL; video elements are kept either way. activate dispatches pointer
        // and mouse down and up events before click, so triggers that react to press events rather
        // than to click also respond. When the menu has a switch, the rows under its other
        // position are collected too, and the original position is restored. playerListReady
        // reflects whether a menu was found, and polishPlayerCount adds up the Polish rows of both
        // positions.
        return "(function(){"
            + "const out=o=>JSON.stringify(o),key='__calvaVelNaszeAnimeSourcesV2',"
            + "wait=ms=>new Promise(r=>setTimeout(r,ms)),"
            + "text=((document.body&&document.body.innerText)||'').toLowerCase();"
            + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform|verify you are human/.test(text))"
            + "return out({challenge:true,sources:[]});"
            + "if(window[key])return out(window[key]);"
            + "window[key]={pending:true,sources:[]};"
            + "(async()=>{try{"
            + "const seen=new Set(),sources=[],isPortalUrl=url=>{try{"
            + "return ['naszeanime.pl','www.naszeanime.pl'].includes(new URL(url,location.href).hostname)"
            + "}catch(e){return true;}},"
            + "add=(name,url)=>{if(!/^https?:\\/\\//i.test(url||'')||seen.has(url))return;"
            + "seen.add(url);sources.push({name:(name||'NaszeAnime').replace(/\\s+/g,' ').trim(),url:url});},"
            + "activate=node=>{"
            + "const pointer=(type,buttons)=>node.dispatchEvent(new PointerEvent(type,{bubbles:true,cancelable:true,button:0,buttons:buttons,pointerId:1,pointerType:'mouse',isPrimary:true}));"
            + "const mouse=(type,buttons)=>node.dispatchEvent(new MouseEvent(type,{bubbles:true,cancelable:true,view:window,button:0,buttons:buttons}));"
            + "pointer('pointerdown',1);mouse('mousedown',1);pointer('pointerup',0);mouse('mouseup',0);node.click();},"
            + "mediaUrls=()=>[...document.querySelectorAll('iframe[src],video[src]')]"
            + ".map(node=>({node:node,url:node.currentSrc||node.src||''}))"
            + ".filter(item=>item.url&&(item.node.tagName==='VIDEO'||!isPortalUrl(item.url))),"
            + "collectMedia=(name,before)=>{for(const item of mediaUrls())if(!before||!before.has(item.url))add(name,item.url);},"
            + "normal=s=>(s||'').normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').replace(/[\u0142\u0141]/g,'l').replace(/\\s+/g,' ').trim().toLowerCase(),"
            + "buttonLabel=button=>normal((button.textContent||'')+' '+(button.getAttribute('aria-label')||'')+' '+(button.getAttribute('title')||'')),"
            + "trigger=()=>[...document.querySelectorAll(\"button:not(:disabled):not([aria-disabled='true'])\")]"
            + ".find(button=>['wlasny player','zmien player'].includes(buttonLabel(button)))||null,"
            + "menuSelector=\"[role='menu'][data-radix-menu-content],[role='menu'][data-slot='dropdown-menu-content']\","
            + "openMenu=async()=>{for(let attempt=0;attempt<8;attempt++){"
            + "const menu=document.querySelector(menuSelector);"
            + "if(menu&&menu.querySelector(\"[role='menuitem'][data-slot='dropdown-menu-item']\"))return menu;"
            + "const button=trigger();if(!button)return null;activate(button);await wait(250);}"
            + "return document.querySelector(menuSelector);},"
            + "polishRows=menu=>menu?[...menu.querySelectorAll(\"[role='menuitem'][data-slot='dropdown-menu-item']\")]"
            + ".filter(row=>row.querySelector(\"img[alt='pl' i],img[title='pl' i],img[alt='polska' i],img[title='polska' i],img[alt='polish' i],img[title='polish' i]\")):[],"
            + "collectCurrentMenu=async()=>{const menu=await openMenu();if(!menu)return 0;"
            + "const rows=polishRows(menu);for(let index=0;index<rows.length;index++){"
            + "const current=await openMenu(),row=polishRows(current)[index];if(!row)continue;"
            + "const name=(row.textContent||'NaszeAnime').replace(/\\s+/g,' ').trim(),before=new Set(mediaUrls().map(item=>item.url));"
            + "activate(row);for(let attempt=0;attempt<80;attempt++){await wait(250);collectMedia(name,before);"
            + "if(mediaUrls().some(item=>!before.has(item.url)))break;}}return rows.length;},"
            + "firstMenu=await openMenu(),initialSwitch=firstMenu&&firstMenu.querySelector(\"button[role='switch'][aria-checked]\"),"
            + "initialState=initialSwitch&&initialSwitch.getAttribute('aria-checked'),"
            + "firstCount=await collectCurrentMenu();"
            + "let secondCount=0;"
            + "if(initialState!==null&&initialState!==undefined){"
            + "const switchMenu=await openMenu(),toggle=switchMenu&&switchMenu.querySelector(\"button[role='switch'][aria-checked]:not(:disabled):not([aria-disabled='true'])\");"
            + "if(toggle){activate(toggle);await wait(500);secondCount=await collectCurrentMenu();"
            + "const restoreMenu=await openMenu(),restore=restoreMenu&&restoreMenu.querySelector(\"button[role='switch'][aria-checked]:not(:disabled):not([aria-disabled='true'])\");"
            + "if(restore&&restore.getAttribute('aria-checked')!==initialState)activate(restore);}}"
            + "window[key]={pending:false,sources:sources,menuFound:!!firstMenu,playerListReady:!!firstMenu,"
            + "polishPlayerCount:firstCount+secondCount,mediaCount:mediaUrls().length,"
            + "error:(!firstMenu)?'Nie odnaleziono menu Wlasny player po wyborze odcinka.':''};"
            + "}catch(e){window[key]={pending:false,sources:[],error:String(e&&e.message||e)};}})();"
            + "return out({pending:true,sources:[]});"
            + "})()";
    }

    /**
     * Returns the page script for one portal and phase. The audit uses it for phases 0 to 2 with
     * the title as the query, and the selected-episode flow for phases 1 to 3 with an empty query.
     * The phase is spliced in as a number literal, so phase 2 produces checks such as if(2===1).
     * The scripts answer with next for navigation, sources for the end result, and flags such as
     * challenge, pending, clicked, retry or loginRequired that the callers read.
     */
    private String auditDomScript(
        String serviceKey,
        String query,
        int episodeNumber,
        int phase
    ) {
        // Lowercased and quoted; the empty query of the selected-episode flow becomes an empty
        // JavaScript string literal here.
        final String encoded = JSONObject.quote(query.toLowerCase());
        // The order of these two checks matters: phase 3 and above must get the menu walk, and
        // only then may phases 1 and 2 get the URL and button script.
        if ("naszeanime".equals(serviceKey) && phase >= 3) {
            return naszeAnimePlayerSourcesScriptV2();
        }
        // NaszeAnime phases 1 and 2. Phase 1 accepts the current page when it already has an epId
        // query parameter, otherwise the single /watch link with an epId; with zero or several
        // such links it stays pending. Phase 2 clicks the button whose first span equals the
        // episode number and whose text starts with that number followed by a non-digit, so for
        // episode 1 a button reading 12 is skipped. The doubled backslashes in the Java literal
        // leave \D in the final regular expression.
        if ("naszeanime".equals(serviceKey) && phase >= 1) {
            return "(function(){"
                + "const ep=" + episodeNumber + ",out=o=>JSON.stringify(o),"
                + "text=((document.body&&document.body.innerText)||'').toLowerCase();"
                + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform|verify you are human/.test(text))"
                + "return out({challenge:true,next:'',sources:[]});"
                + "try{"
                + "const current=new URL(location.href),epId=current.searchParams.get('epId');"
                + "if(" + phase + "===1){"
                + "if(epId)return out({challenge:false,next:location.href,sources:[]});"
                + "const links=[...document.querySelectorAll('[href]')].filter(a=>{try{"
                + "const u=new URL(a.href,location.href);return /\\/watch$/.test(u.pathname)&&u.searchParams.has('epId');"
                + "}catch(e){return false;}}),link=links.length===1?links[0]:null;"
                + "if(link)return out({challenge:false,next:link.href,sources:[]});"
                + "return out({challenge:false,pending:true,next:'',sources:[]});"
                + "}"
                + "if(" + phase + "===2){"
                + "const target=String(ep),button=[...document.querySelectorAll('button')].find(b=>{"
                + "const first=b.querySelector('span');return first&&first.textContent.trim()===target&&new RegExp('^'+target+'\\\\D').test((b.textContent||'').trim());});"
                + "if(!button)return out({challenge:false,pending:true,sources:[]});"
                + "button.click();return out({challenge:false,clicked:true,sources:[]});"
                + "}"
                + "return out({challenge:false,pending:true,sources:[]});"
                + "}catch(e){return out({challenge:false,sources:[],error:String(e&&e.message||e)});}"
                + "})()";
        }
        if ("naszeanime".equals(serviceKey)) {
            // NaszeAnime phase 0 of the audit: among result links that contain every query token,
            // a link whose title equals the query after normalization is preferred; otherwise the
            // first partial match is used.
            if (phase == 0) {
                return "(function(){"
                    + "try{"
                    + "const q=" + encoded + ",out=o=>JSON.stringify(o),"
                    + "norm=s=>(s||'').toLowerCase().replace(/[^a-z0-9]+/g,' ').trim(),"
                    + "tokens=norm(q).split(' ').filter(Boolean),"
                    + "links=[...document.querySelectorAll(\"a[href*='/anime/']\")];"
                    + "let exact='',fallback='';"
                    + "for(const a of links){const title=(a.textContent||a.title||'').replace(/\\s+/g,' ').trim(),"
                    + "haystack=norm(title+' '+(a.href||''));"
                    + "if(tokens.length&&tokens.every(t=>haystack.includes(t))){"
                    + "if(norm(title)===norm(q))exact=a.href;else if(!fallback)fallback=a.href;}}"
                    + "return out({challenge:false,next:exact||fallback||'',sources:[]});"
                    + "}catch(e){return JSON.stringify({challenge:false,next:'',sources:[],error:String(e&&e.message||e)})}"
                    + "})()";
            }
            return "(function(){"
                + "const ep=" + episodeNumber + ",out=o=>JSON.stringify(o);"
                + "try{"
                + "const current=new URL(location.href),epId=current.searchParams.get('epId');"
                + "if(" + phase + "===1){"
                + "if(epId)return out({challenge:false,next:location.href,sources:[]});"
                + "const buttons=[...document.querySelectorAll('button')],target=String(ep),"
                + "button=buttons.find(b=>{const first=((b.textContent||'').trim().split(/\\s+/)[0]||'');return first===target});"
                + "if(button){button.click();return out({challenge:false,clicked:true,next:'',sources:[]});}"
                + "const link=[...document.links].find(a=>(a.href||'').includes('/watch?epId='));"
                + "return out({challenge:false,next:link&&link.href||'',sources:[]});"
                + "}"
                + "if(" + phase + "===2){"
                + "if(!epId)return out({challenge:false,sources:[]});"
                + "const x=new XMLHttpRequest();"
                + "x.open('GET','https://backend-site.naszeanime.pl/streams?episodeId='+encodeURIComponent(epId),false);"
                + "x.setRequestHeader('Accept','application/json');x.send(null);"
                + "const data=x.status>=200&&x.status<300?JSON.parse(x.responseText||'null'):null,sources=[];"
                + "for(const item of (Array.isArray(data)?data:[])){const url=typeof item==='string'?item:(item&&((item.url||item.embedUrl||item.hls)||''));"
                + "if(/^https?:\\/\\//i.test(url))sources.push({name:(item&&item.name)||'NaszeAnime',url:url});}"
                + "return out({challenge:false,sources:sources});"
                + "}"
                + "return out({challenge:false,next:'',sources:[]});"
                + "}catch(e){return out({challenge:false,next:'',sources:[],error:String(e&&e.message||e)});}"
                + "})()";
        }
        // Step machine kept in window[key] across 400 ms polls. It activates the default player,
        // records its URL, opens the player list, retries the list through the page's own loader
        // after 10 s of "loading", and gives up 15 s after that retry. Polish players become
        // deferred sources: the page URL plus "#calvavel-player-<id>", for
        // resolveOgladajAnimePlayer to resolve later.
        if ("ogladajanime".equals(serviceKey)) {
            // Phase 1 clicks the element with ep_id whose value equals the episode number, or
            // returns an empty next when there is none. In phase 2 a challenge widget inside
            // either player captcha area also counts as a challenge. A player id comes from
            // data-id, from ep_id, or from the digits after changePlayerUrl( in onclick, so
            // changePlayerUrl('123',0) gives 123. The list counts as still loading while its text
            // is loading, loading... or loading…. state.sources is emptied before the deferred
            // entries are added, so the final answer holds only Polish deferred players,
            // deduplicated by id.
            return "(function(){"
                + "const ep=" + episodeNumber + ",out=o=>JSON.stringify(o),"
                + "key='__calvaVelOgladajAnimeSourcesV2',"
                + "wait=ms=>new Promise(r=>setTimeout(r,ms)),"
                + "text=((document.body&&document.body.innerText)||'').toLowerCase();"
                + "try{"
                + "if(/just a moment|cf-turnstile|cf-chl-|challenge-platform|verify you are human/.test(text))"
                + "return out({challenge:true,challengeUrl:location.href,sources:[]});"
                + "if(" + phase + "===1){"
                + "const row=[...document.querySelectorAll('[ep_id][value]')].find(e=>Number(e.getAttribute('value'))===ep);"
                + "if(!row)return out({challenge:false,next:'',sources:[]});"
                + "row.click();return out({challenge:false,clicked:true,sources:[]});"
                + "}"
                + "const challengeSelector=\"#player-captcha .cf-turnstile,#player-captcha [data-sitekey],#player-captcha iframe[src*='challenges.cloudflare.com'],#player-change-captcha .cf-turnstile,#player-change-captcha [data-sitekey],#player-change-captcha iframe[src*='challenges.cloudflare.com']\";"
                + "if(document.querySelector(challengeSelector))"
                + "return out({challenge:true,challengeUrl:location.href,sources:[]});"
                + "const mediaUrl=()=>{const frame=document.querySelector('#playerFrame'),video=document.querySelector('#newPlayer');"
                + "return(frame&&(frame.getAttribute('src')||frame.src)||video&&(video.currentSrc||video.getAttribute('src')||(video.querySelector('source')||{}).src)||window.PlayerUrl||'').trim();};"
                + "const state=window[key]||{pending:true,sources:[],activated:false,defaultAdded:false,"
                + "listRequested:false,listRequestedAt:0,"
                + "listFallbackRequested:false,listFallbackRequestedAt:0,"
                + "resolving:false,progressStage:'Przygotowuj\u0119 player Ogl\u0105dajAnime',resolvedPlayerCount:0,totalPlayers:0};"
                + "const add=(name,url)=>{if(!/^https?:/i.test(url||'')||state.sources.some(source=>source.url===url))return;"
                + "state.sources.push({name:(name||'OgladajAnime').replace(/\\s+/g,' ').trim(),url:url});};"
                + "const addDeferred=(name,id)=>{if(!id||state.sources.some(source=>source.playerId===id))return;"
                + "state.sources.push({name:(name||'OgladajAnime').replace(/\\s+/g,' ').trim(),"
                + "url:location.href+'#calvavel-player-'+id,playerId:id,deferred:true});};"
                + "const start=document.querySelector('#playerStartImg');"
                + "if(!state.activated){state.activated=true;state.progressStage='Aktywuj\u0119 domy\u015blny player';"
                + "if(start&&!start.classList.contains('d-none'))start.click();"
                + "window[key]=state;return out(state);}"
                + "const defaultUrl=mediaUrl();"
                + "if(!state.defaultAdded&&/^https?:/i.test(defaultUrl)){"
                + "add('OgladajAnime \u2014 domy\u015blny player',defaultUrl);state.defaultAdded=true;"
                + "state.progressStage='Odczytano domy\u015blny player';window[key]=state;}"
                + "if(!state.listRequested){const button=document.querySelector('#changePlayerButton');"
                + "if(!button||button.classList.contains('disabled')||button.disabled){"
                + "state.progressStage='Czekam na odblokowanie Zmie\u0144 player';window[key]=state;return out(state);}"
                + "state.progressStage='Pobieram list\u0119 player\u00f3w';button.click();state.listRequested=true;"
                + "state.listRequestedAt=Date.now();window[key]=state;"
                + "return out(state);}"
                + "const players=[...document.querySelectorAll(\"#changePlayerData a[data-id],#changePlayerData a[ep_id],#changePlayerData a[onclick*='changePlayerUrl']\")],"
                + "selectable=players.filter(player=>{const onclick=player.getAttribute('onclick')||'',"
                + "id=(player.getAttribute('data-id')||player.getAttribute('ep_id')||((onclick.match(/changePlayerUrl\\(\\s*['\\\"]?(\\d+)/)||[])[1])||'').trim();"
                + "return !!id;}),"
                + "listText=(document.querySelector('#changePlayerData')?.textContent||'').replace(/\\s+/g,' ').trim(),"
                + "stillLoading=/^loading(?:\\.{3}|\u2026)?$/i.test(listText);"
                + "if(!selectable.length){"
                + "if(stillLoading&&state.listRequestedAt&&!state.listFallbackRequested&&Date.now()-state.listRequestedAt>=10000){"
                + "const button=document.querySelector('#changePlayerButton'),id=String((button&&button.value)||'').trim();"
                + "if(id&&typeof window.executePlayerList==='function'){"
                + "state.listFallbackRequested=true;state.listFallbackRequestedAt=Date.now();"
                + "state.progressStage='Ponawiam portalowe pobranie listy player\u00f3w';window[key]=state;"
                + "window.executePlayerList(id,'','600010',false);return out(state);}}"
                + "if(stillLoading&&state.listFallbackRequested&&Date.now()-state.listFallbackRequestedAt>=15000){"
                + "state.pending=false;state.playerListReady=true;state.polishPlayerCount=0;"
                + "state.error='Ogl\u0105dajAnime nie zwr\u00f3ci\u0142 listy player\u00f3w po ponowieniu w\u0142asnego odczytu.';"
                + "state.progressStage='Nie uda\u0142o si\u0119 odczyta\u0107 listy player\u00f3w';"
                + "window[key]=state;return out(state);}"
                + "state.progressStage='Czekam na list\u0119 player\u00f3w';window[key]=state;"
                + "return out(state);}"
                + "const polishPlayers=selectable.filter(player=>player.querySelector('img[alt=\"pl\" i]'));"
                + "state.sources=[];"
                + "for(const player of polishPlayers){"
                + "const onclick=player.getAttribute('onclick')||'',"
                + "id=(player.getAttribute('data-id')||player.getAttribute('ep_id')||((onclick.match(/changePlayerUrl\\(\\s*['\\\"]?(\\d+)/)||[])[1])||'').trim();"
                + "addDeferred(player.textContent||'OgladajAnime',id);"
                + "}state.pending=false;state.playerListReady=true;state.polishPlayerCount=polishPlayers.length;"
                + "state.progressStage='Odczytano list\u0119 player\u00f3w; link zostanie rozwi\u0105zany po wyborze';"
                + "window[key]=state;return out(state);"
                + "}catch(e){return out({challenge:false,sources:[],error:String(e&&e.message||e)});}"
                + "})()";
        }
        // At the final phase the page is searched for sources in several ways: for NanaSubs, .m3u8
        // src values in the raw HTML; for both portals, data-token values on tab and option
        // elements, skipping labels marked [en] or [eng]; and any iframe src or data-player-url,
        // data-url, data-src or data-embed attribute. dec turns a token into a URL and gives an
        // empty string on failure, which add ignores, as it does names or URLs that mention
        // torrent or magnet. For AnimeOdcinki, a login notice sets loginRequired, and the absence
        // of token elements sets pending.
        if ("nanasubs".equals(serviceKey) || "animeodcinki".equals(serviceKey)) {
            // Series lookup goes through the portal's AJAX search endpoint.
            final String action = "nanasubs".equals(serviceKey)
                ? "/queries/ns-nav-search.php"
                : "/wp-admin/admin-ajax.php";
            // The same form bodies as in the search script, so phase 0 of the audit sends the same
            // request as searchPortal.
            final String payload = "nanasubs".equals(serviceKey)
                ? "search=" + urlEncodeForJs(query) + "&filter=anime"
                : "action=ao_ajax_search&keyword=" + urlEncodeForJs(query);
            // Phase 0 picks the first AJAX result whose text and href contain every query token
            // longer than two characters and that points to /anime/, falling back to the first
            // /anime/ link. Phase 1 prefers a link reading odc. N or odc N, with no digit after N,
            // whose href ends in at least 24 letters, digits, underscores or hyphens; otherwise
            // any link with odcinek N in its text or href. Episode 5 matches Odc. 5 but not Odc.
            // 50.
            return "(function(){"
                + "const q=" + encoded + ",ep=" + episodeNumber + ";"
                + "const cf=/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(((document.body&&document.body.innerText)||'').toLowerCase());"
                + "const out=o=>JSON.stringify(o);"
                + "if(cf)return out({challenge:true,next:'',sources:[]});"
                + "if(" + phase + "===0){try{const x=new XMLHttpRequest();"
                + "x.open('POST'," + JSONObject.quote(action) + ",false);"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded; charset=UTF-8');"
                + "x.send(" + JSONObject.quote(payload) + ");"
                + "const d=new DOMParser().parseFromString(x.responseText||'', 'text/html');"
                + "const norm=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,'');"
                + "const tokens=norm(q).split(/[^a-z0-9]+/).filter(v=>v.length>2);"
                + "const a=[...d.querySelectorAll('a[href]')].find(e=>{const v=norm((e.textContent||'')+' '+e.href);return tokens.length&&tokens.every(t=>v.includes(t))&&/\\/anime\\//.test(e.href);})||d.querySelector('a[href*=\"/anime/\"]');"
                + "return out({challenge:false,next:a&&a.href||'',sources:[]});"
                + "}catch(e){return out({challenge:false,next:'',sources:[],error:String(e)})}}"
                + "const links=[...document.querySelectorAll('a[href]')];"
                + "if(" + phase + "===1){const a=links.find(e=>new RegExp('odc\\\\.?\\\\s*'+ep+'(?![0-9])','i').test(e.textContent||'')&&/[A-Za-z0-9_-]{24,}$/.test((e.getAttribute('href')||'')))"
                + "||links.find(e=>new RegExp('odcinek[-\\\\s_]*'+ep+'(?![0-9])','i').test((e.textContent||'')+' '+e.href));"
                + "return out({challenge:false,next:a&&a.href||'',sources:[]});}"
                + "const seen=new Set(),sources=[];"
                + "const add=(n,u)=>{try{u=new URL(u,location.href).href}catch(e){return}if(!/^https?:/i.test(u)||/torrent|magnet:/i.test((n||'')+' '+u)||seen.has(u))return;seen.add(u);sources.push({name:(n||'Player').trim(),url:u});};"
                + "const dec=t=>{try{return decodeURIComponent(escape(atob((t||'').split('').reverse().join(''))))}catch(e){return ''}};"
                + "if(" + JSONObject.quote(serviceKey) + "==='nanasubs'){"
                + "const h=document.documentElement.innerHTML||'',r=/\\bsrc\\s*:\\s*['\\\"](https?:\\/\\/[^'\\\"]+\\.m3u8[^'\\\"]*)['\\\"]/gi;let m;while((m=r.exec(h)))add('NanaPlayer Direct (HLS)',m[1]);}"
                + "const tokenNodes=[...document.querySelectorAll('.vod-tab[data-token],#vod-server-select option[data-token]')];"
                + "tokenNodes.forEach(e=>{const label=((e.textContent||'')+' '+(e.dataset.lang||'')).toLowerCase();"
                + "if(label.includes('[en]')||label.includes('[eng]'))return;add(e.textContent,dec(e.dataset.token));});"
                + "document.querySelectorAll('iframe[src],[data-player-url],[data-url],[data-src],[data-embed]').forEach(e=>add(e.title||e.dataset.player||e.dataset.hosting,e.src||e.dataset.playerUrl||e.dataset.url||e.dataset.src||e.dataset.embed));"
                + "const pageText=((document.body&&document.body.innerText)||'').toLowerCase(),"
                + "loginRequired=" + JSONObject.quote(serviceKey) + "==='animeodcinki'"
                + "&&/dost\u0119p ograniczony|zaloguj si\u0119/.test(pageText),"
                + "pending=" + JSONObject.quote(serviceKey) + "==='animeodcinki'"
                + "&&!loginRequired&&tokenNodes.length===0;"
                + "return out({challenge:false,loginRequired:loginRequired,pending:pending,sources:sources,tokenCount:tokenNodes.length,decodedCount:sources.length,pageTitle:document.title||'',pageUrl:location.href});"
                + "})()";
        }
        // FrixySubs through its JSON API. A body starting with wait N sec is a rate-limit reply
        // and becomes retry:true with retryAfterMs 1500, which both callers honour. Phase 0
        // matches tokens longer than one character against the title, link, subtitles and keywords
        // in the catalogue. Phase 1 only confirms that the episode exists and answers with the
        // same path plus ?auditEpisode=N, so the last path segment, the slug, stays the same for
        // phase 2. Phase 2 reads that episode's players, dropping torrent and magnet links.
        if ("frixysubs".equals(serviceKey)) {
            return "(function(){"
                + "const q=" + encoded + ",ep=" + episodeNumber + ";"
                + "const norm=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').replace(/[^a-z0-9]+/g,' ').trim();"
                + "const tokens=norm(q).split(' ').filter(x=>x.length>1);"
                + "const slug=location.pathname.split('/').filter(Boolean).pop()||'';"
                + "const fail=next=>JSON.stringify({challenge:false,next:next||'',sources:[]});"
                + "const get=u=>{const x=new XMLHttpRequest();x.open('GET',u,false);x.withCredentials=true;x.send(null);"
                + "const body=x.responseText||'';"
                + "if(/^\\s*wait\\s*~?\\s*\\d+\\s*sec/i.test(body)){const e=new Error('FRIXY_RATE_LIMIT');e.rateLimited=true;throw e;}"
                + "if(x.status<200||x.status>=300)throw new Error('HTTP '+x.status);return JSON.parse(body);};"
                + "try{"
                + "if(" + phase + "===0){const d=get('/api/anime?limit=500');"
                + "const rows=Array.isArray(d.series)?d.series:(Array.isArray(d)?d:[]);"
                + "const hit=rows.find(a=>{const text=norm([a.title,a.link,...(a.subtitles||[]),...(a.keywords||[])].join(' '));return tokens.length&&tokens.every(t=>text.includes(t));});"
                + "return fail(hit&&(location.origin+'/anime/'+(hit.link||hit.id||'')));}"
                + "const series=get('/api/anime/'+encodeURIComponent(slug));"
                + "const episode=(series.episodes||[]).find(e=>Number(e.number)===ep);"
                + "if(" + phase + "===1)return fail(episode?(location.origin+location.pathname+'?auditEpisode='+ep):'');"
                + "const seen=new Set(),sources=[];"
                + "for(const p of (episode&&episode.players||[])){const u=(p.link||'').trim(),n=(p.name||'Player');"
                + "if(u&&/^https?:/i.test(u)&&!/torrent|magnet:/i.test(n+' '+u)&&!seen.has(u)){seen.add(u);sources.push({name:n,url:u});}}"
                + "return JSON.stringify({challenge:false,sources:sources});"
                + "}catch(e){const message=String(e&&e.message||e);"
                + "return JSON.stringify({challenge:false,next:'',sources:[],retry:message==='FRIXY_RATE_LIMIT',retryAfterMs:1500,error:message});}"
                + "})()";
        }
        // MioRoSubs: phase 1 finds the watch.php?id= link whose text reads odcinek N. The final
        // phase takes the inline playersData array literal from the HTML with a non-greedy match
        // up to the first ]; and parses it as JSON. Each embed_code yields, in this order of
        // preference, an iframe src, a source src, or the code itself when it is a bare http(s)
        // URL.
        if ("miorosubs".equals(serviceKey)) {
            return "(function(){"
                + "const ep=" + episodeNumber + ",out=o=>JSON.stringify(o),"
                + "abs=u=>{try{return new URL(u,location.href).href}catch(e){return ''}};"
                + "if(" + phase + "===1){"
                + "const a=[...document.querySelectorAll('a[href*=\"watch.php?id=\"]')].find(e=>new RegExp('odcinek\\\\s*'+ep+'(?![0-9])','i').test(e.textContent||''));"
                + "return out({challenge:false,next:a&&abs(a.href)||'',sources:[]});}"
                + "const h=document.documentElement.innerHTML||'',"
                + "m=h.match(/(?:const|let|var)\\s+playersData\\s*=\\s*(\\[[\\s\\S]*?\\]);/),"
                + "seen=new Set(),sources=[],"
                + "add=(n,u)=>{u=abs(u);if(!u||!/^https?:/i.test(u)||seen.has(u))return;seen.add(u);sources.push({name:n||'Player',url:u});};"
                + "try{for(const p of (m?JSON.parse(m[1]):[])){"
                + "const raw=String(p.embed_code||'').trim(),"
                + "iframe=(raw.match(/<iframe[^>]+\\bsrc=[\"']([^\"']+)/i)||[])[1],"
                + "video=(raw.match(/<source[^>]+\\bsrc=[\"']([^\"']+)/i)||[])[1],"
                + "direct=/^https?:\\/\\//i.test(raw)?raw:'';"
                + "add(p.player_name,iframe||video||direct);}"
                + "return out({challenge:false,sources:sources});"
                + "}catch(e){return out({challenge:false,sources:[],error:String(e&&e.message||e)});}"
                + "})()";
        }
        // MaouSubs: phase 0 prefers a search.json row whose normalized title equals the query,
        // otherwise one that contains every token in its title plus alternative titles, and
        // accepts only /seria/<slug> paths. Phase 1 confirms that the page links to
        // /seria/<slug>/<N>. The final phase reads the data-u of player buttons and the #frame
        // iframe; if the live DOM yields none, it fetches the page again and parses the server
        // HTML the same way.
        if ("maousubs".equals(serviceKey)) {
            return "(function(){"
                + "const q=" + encoded + ",ep=" + episodeNumber + ",out=o=>JSON.stringify(o),"
                + "norm=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,'').replace(/[^a-z0-9]+/g,' ').trim(),"
                + "tokens=norm(q).split(' ').filter(Boolean),"
                + "abs=u=>{try{return new URL(u,location.href).href}catch(e){return ''}};"
                + "try{"
                + "if(" + phase + "===0){const x=new XMLHttpRequest();x.open('GET','/search.json',false);x.send(null);"
                + "if(x.status<200||x.status>=300)throw Error('HTTP '+x.status);"
                + "const rows=JSON.parse(x.responseText||'[]'),exact=rows.find(r=>norm(String(r&&r.t||''))===norm(q)),"
                + "hit=exact||rows.find(r=>tokens.length&&tokens.every(t=>norm(String(r&&r.t||'')+' '+String(r&&r.a||'')).includes(t))),"
                + "path=String(hit&&hit.u||'');"
                + "return out({challenge:false,next:/^\\/seria\\/[^/?#]+$/.test(path)?location.origin+path:'',sources:[]});}"
                + "if(" + phase + "===1){const target='/seria/'+(location.pathname.split('/').filter(Boolean).pop()||'')+'/'+ep;"
                + "const has=[...document.querySelectorAll('a[href]')].some(a=>new URL(a.href,location.href).pathname===new URL(target,location.origin).pathname);"
                + "return out({challenge:false,next:has?location.origin+target:'',sources:[]});}"
                + "const seen=new Set(),sources=[],"
                + "add=(name,url)=>{url=abs(url);if(!/^https?:/i.test(url)||seen.has(url))return;seen.add(url);sources.push({name:name||'MaouSubs Player',url:url});},"
                + "collect=doc=>doc.querySelectorAll('.pls button[data-u],iframe#frame[src]').forEach(node=>add(node.getAttribute('data-n')||node.title||'MaouSubs Player',node.getAttribute('data-u')||node.getAttribute('src')||''));"
                + "collect(document);"
                + "if(!sources.length){const x=new XMLHttpRequest();x.open('GET',location.pathname,false);x.send(null);"
                + "if(x.status>=200&&x.status<300){const doc=new DOMParser().parseFromString(x.responseText||'','text/html');collect(doc);}}"
                + "return out({challenge:false,sources:sources,pageTitle:document.title||'',pageUrl:location.href});"
                + "}catch(e){return out({challenge:false,next:'',sources:[],error:String(e&&e.message||e),pageUrl:location.href});}"
                + "})()";
        }
        // MaKiSuBs: phase 0 takes the first card's numeric id, and phase 1 takes the episode card
        // whose text reads odcinek N and the location.href target in its onclick. The final phase
        // reads changePlayer('url') handlers, and the group heading decides the label: Lektor PL
        // when it mentions lektor, Napisy PL otherwise.
        if ("makisubs".equals(serviceKey)) {
            return "(function(){"
                + "const ep=" + episodeNumber + ",out=o=>JSON.stringify(o),"
                + "abs=u=>{try{return new URL(u,location.href).href}catch(e){return ''}};"
                + "if(" + phase + "===0){const card=document.querySelector('.anime-card'),"
                + "raw=card&&card.getAttribute('onclick')||'',next=(raw.match(/anime\\.php\\?id=(\\d+)/i)||[])[1];"
                + "return out({challenge:false,next:next?(location.origin+'/anime.php?id='+next):'',sources:[]});}"
                + "if(" + phase + "===1){const card=[...document.querySelectorAll('.episode-card')].find(e=>new RegExp('odcinek\\\\s*'+ep+'(?![0-9])','i').test(e.textContent||'')),"
                + "raw=card&&card.getAttribute('onclick')||'',next=(raw.match(/location\\.href=[\"']([^\"']+)/)||[])[1];"
                + "return out({challenge:false,next:next&&abs(next)||'',sources:[]});}"
                + "const seen=new Set(),sources=[],"
                + "add=(name,url)=>{url=abs(url);if(!url||!/^https?:/i.test(url)||seen.has(url))return;seen.add(url);sources.push({name:name||'Player',url:url});};"
                + "for(const node of document.querySelectorAll('[onclick*=\"changePlayer\"]')){"
                + "const heading=(node.parentElement&&node.parentElement.querySelector('.link-group-title')&&node.parentElement.querySelector('.link-group-title').textContent||''),"
                + "label=/lektor/i.test(heading)?'Lektor PL':'Napisy PL',"
                + "raw=node.getAttribute('onclick')||'',"
                + "url=(raw.match(/changePlayer\\(['\"]([^'\"]+)/)||[])[1],"
                + "name=((node.querySelector('.link-name')||node).textContent||'Player').replace(/\\s+/g,' ').trim()+' ('+label+')';"
                + "if(url)add(name,url)}"
                + "return out({challenge:false,sources:sources});"
                + "})()";
        }
        // SzybkieAnime: phase 0 picks an /anime/ link that contains every token longer than two
        // characters. The slug is the last path segment. Phase 1 asks the metadata API for the
        // episode count and stays on the same page when the count is at least N. The final phase
        // asks the players API and keeps entries whose episode, episodeNumber or number equals N.
        if ("szybkieanime".equals(serviceKey)) {
            return "(function(){"
                + "const q=" + encoded + ",ep=" + episodeNumber + ",out=o=>JSON.stringify(o),api='https://api.szybkieanime.lol/api';"
                + "const get=u=>{const x=new XMLHttpRequest();x.open('GET',u,false);x.setRequestHeader('Accept','application/json');x.send(null);"
                + "if(x.status<200||x.status>=300)throw Error('HTTP '+x.status);return JSON.parse(x.responseText||'null')};"
                + "const abs=u=>{try{return new URL(u,location.href).href}catch(e){return ''}};"
                + "try{"
                + "if(" + phase + "===0){const links=[...document.querySelectorAll('a[href*=\"/anime/\"]')],"
                + "n=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,''),"
                + "tokens=n(q).split(/[^a-z0-9]+/).filter(v=>v.length>2),"
                + "hit=links.find(a=>tokens.length&&tokens.every(t=>n((a.textContent||'')+' '+a.href).includes(t)));"
                + "return out({challenge:false,next:hit&&abs(hit.href)||'',sources:[]});}"
                + "const slug=location.pathname.split('/').filter(Boolean).pop()||'';"
                + "if(" + phase + "===1){const d=get(api+'/anime-metadata?animeId='+encodeURIComponent(slug)),count=Number(d&&d.episodes)||0;"
                + "return out({challenge:false,next:count>=ep?location.href:'',sources:[]});}"
                + "const rows=get(api+'/players?animeId='+encodeURIComponent(slug)+'&refresh=1'),seen=new Set(),sources=[];"
                + "for(const p of (Array.isArray(rows)?rows:[])){if(Number(p.episode||p.episodeNumber||p.number)!==ep)continue;"
                + "const u=String(p.url||p.link||p.embedUrl||p.embed||p.playerUrl||'').trim();"
                + "if(/^https?:/i.test(u)&&!seen.has(u)){seen.add(u);sources.push({name:String(p.name||p.host||p.provider||p.server||'SzybkieAnime Player'),url:u});}}"
                + "return out({challenge:false,sources:sources});"
                + "}catch(e){return out({challenge:false,next:'',sources:[],error:String(e&&e.message||e)});}"
                + "})()";
        }
        // Mirai: phase 0 takes a link on the portal's own host that is not a search link, and
        // phase 1 stays on that page. The final phase scans inline var ep<Name> = [...] arrays.
        // Names ending in sp or mentioning nyaa are skipped, and the name must contain one of five
        // host keywords, which selects the embed URL pattern. The array is indexed directly by the
        // episode number, so episode 3 reads a[3], and empty, 0 and undefined entries are skipped.
        if ("mirai".equals(serviceKey)) {
            return "(function(){"
                + "const q=" + encoded + ",ep=" + episodeNumber + ",out=o=>JSON.stringify(o);"
                + "const links=[...document.querySelectorAll('a[href]')],abs=u=>{try{return new URL(u,location.href).href}catch(e){return ''}};"
                + "if(" + phase + "===0){const n=s=>(s||'').toLowerCase().normalize('NFD').replace(/[\\u0300-\\u036f]/g,''),"
                + "ts=n(q).split(/[^a-z0-9]+/).filter(x=>x.length>2),"
                + "a=links.find(e=>{const v=n((e.textContent||'')+' '+e.href);return ts.length&&ts.every(t=>v.includes(t))&&/grupa-mirai\\.pl\\//.test(e.href)&&!e.href.includes('?s=')});"
                + "return out({challenge:false,next:a&&abs(a.href)||''})}"
                + "if(" + phase + "===1)return out({challenge:false,next:location.href});"
                + "const src=[],seen=new Set(),add=(n,u)=>{u=abs(u);if(!u||/torrent|nyaa|magnet:/i.test(u)||seen.has(u))return;seen.add(u);src.push({name:n,url:u})};"
                + "const h=document.documentElement.innerHTML,r=/var\\s+(ep[A-Za-z0-9_]+)\\s*=\\s*\\[([\\s\\S]*?)\\];/gi;let m;"
                + "while((m=r.exec(h))){const n=m[1],l=n.toLowerCase();"
                + "if(/sp$|nyaa/i.test(n)||!/(mega|sibnet|cda|vidoza|streamtape)/.test(l))continue;"
                + "const a=m[2].split(/,\\s*\\n?|\\r\\n/).map(x=>x.replace(/[\\\"'\\s\\t]/g,'')),v=a[ep];"
                + "if(!v||v==='0'||v==='undefined')continue;let u='',p=n;"
                + "if(l.includes('cda')){u='https://www.cda.pl/video/'+v;p='CDA'}"
                + "else if(l.includes('sibnet')){u='https://video.sibnet.ru/shell.php?videoid='+v;p='Sibnet'}"
                + "else if(l.includes('mega')){u='https://mega.nz/embed/'+v.replace(/^(?:fi|file)\\//,'');p='Mega'}"
                + "else if(l.includes('vidoza')){u='https://vidoza.net/embed-'+v+'.html';p='Vidoza'}"
                + "else{u='https://streamtape.com/e/'+v;p='Streamtape'}add(p,u)}"
                + "return out({challenge:false,sources:src})"
                + "})()";
        }
        // For the key "retired", all data comes from the page's __NEXT_DATA__ JSON, which walk
        // searches depth-first, returning the first object the predicate accepts. Phase 0 takes a
        // titleSlug whose title contains every query word, otherwise the first /anime/ link, and
        // phase 1 stays on the page. The final phase takes the links or players array of the
        // object whose episode number equals N.
        if ("retired".equals(serviceKey)) {
            return "(function(){"
                + "const q=" + encoded + ",ep=" + episodeNumber + ",out=o=>JSON.stringify(o);"
                + "let d=null;try{const s=document.querySelector('#__NEXT_DATA__');d=s?JSON.parse(s.textContent||'{}'):null}catch(e){}"
                + "const walk=(v,f)=>{if(!v||typeof v!=='object')return;if(f(v))return v;if(Array.isArray(v)){for(const x of v){const z=walk(x,f);if(z)return z}}else{for(const k of Object.keys(v)){const z=walk(v[k],f);if(z)return z}}};"
                + "if(" + phase + "===0){let hit='',n=s=>(s||'').toLowerCase().replace(/[-_]+/g,' '),w=n(q).split(/\\s+/);"
                + "walk(d,v=>{const t=n(v.title||v.titleEnglish||'');if(v.titleSlug&&w.every(x=>t.includes(x))){hit=String(v.titleSlug);return true}});"
                + "const a=[...document.querySelectorAll('a[href*=\\\"/anime/\\\"]')][0];"
                + "return out({challenge:false,next:hit?(location.origin+'/anime/'+hit):(a&&a.href||'')})}"
                + "if(" + phase + "===1)return out({challenge:false,next:location.href});"
                + "const src=[],seen=new Set(),add=(n,u)=>{if(!u||!/^(https?:\\/\\/)/i.test(u)||/torrent|magnet:/i.test(u)||seen.has(u))return;seen.add(u);src.push({name:n||'Player',url:u})};"
                + "const x=walk(d,v=>Number(v.episodeNumber||v.number)===ep&&Array.isArray(v.links||v.players));"
                + "(x&&(x.links||x.players)||[]).forEach(l=>add(l.platform||l.name,l.url||l.link));"
                + "return out({challenge:false,sources:src})"
                + "})()";
        }
        // Lycoris audit: phase 0 searches the API and navigates to the JSON document of the first
        // object whose titles contain the query and that has an id. Phase 1 stays there. The final
        // phase parses the page text as that JSON and, when both the episode and the object
        // holding the episodes are present, returns one embed source built from the series id and
        // the episode number.
        if ("lycoris".equals(serviceKey)) {
            return "(function(){"
                + "const q=" + encoded + ",ep=" + episodeNumber + ",out=o=>JSON.stringify(o),"
                + "get=u=>{const x=new XMLHttpRequest();x.open('GET',u,false);x.setRequestHeader('Accept','application/json');x.send(null);"
                + "if(x.status<200||x.status>=300)throw Error('HTTP '+x.status);return JSON.parse(x.responseText)},"
                + "walk=(v,f)=>{if(!v||typeof v!=='object')return;if(f(v))return v;if(Array.isArray(v)){for(const x of v){const z=walk(x,f);if(z)return z}}else{for(const k of Object.keys(v)){const z=walk(v[k],f);if(z)return z}}};"
                + "try{"
                + "if(" + phase + "===0){const d=get('/api/search?q='+encodeURIComponent(q)),n=s=>(s||'').toLowerCase(),"
                + "a=walk(d,x=>{const t=n([x.title,x.titleEnglish,x.name,x.animeTitle].join(' '));return t.includes(n(q))&&(x.id||x.animeId||x.malId)}),"
                + "id=a&&(a.id||a.animeId||a.malId);"
                + "return out({challenge:false,next:id?(location.origin+'/api/anime/'+id):''})}"
                + "if(" + phase + "===1)return out({challenge:false,next:location.href});"
                + "const d=JSON.parse((document.body&&document.body.innerText)||'{}'),"
                + "x=walk(d,e=>Number(e.number||e.episodeNumber)===ep),a=walk(d,v=>Array.isArray(v.episodes));"
                + "return out({challenge:false,sources:x&&a?[{name:'Lycoris Cafe',url:location.origin+'/embed?id='+(a.id||a.animeId)+'&episode='+ep}]:[]})"
                + "}catch(e){return out({challenge:false,next:'',sources:[],error:String(e)})}"
                + "})()";
        }
        // Generic fallback. The query is lowercased but keeps its accents, and its alphanumeric
        // runs longer than two characters are the tokens. Phase 0 takes a link whose text plus URL
        // contains every token under an /anime/, /series/, /titles/, /projekt/ or /projects/ path.
        // Phase 1 takes a link reading odcinek, odc., episode or ep. within eight non-digit
        // characters of N, or a URL with /N followed by /, ?, # or its end; episode 4 matches /4/
        // but not /40. The final phase collects iframes and data attributes, skipping .torrent
        // files.
        return "(function(){"
            + "const t=((document.body&&document.body.innerText)||'').toLowerCase(),q=" + encoded + ";"
            + "const cf=/just a moment|cf-turnstile|cf-chl-|challenge-platform/.test(t);"
            + "const abs=u=>{try{return new URL(u,location.href).href}catch(e){return ''}};"
            + "const links=[...document.querySelectorAll('a[href]')].map(a=>({u:abs(a.href),x:(a.textContent||a.title||'').toLowerCase()}));"
            + "if(" + phase + "===0){const tokens=q.split(/[^a-z0-9]+/).filter(x=>x.length>2);"
            + "const hit=links.find(a=>tokens.length&&tokens.every(x=>(a.x+a.u).includes(x))&&/\\/(anime|series|titles|projekt|projects)\\//.test(a.u));"
            + "return JSON.stringify({challenge:cf,next:hit&&hit.u||''});}"
            + "if(" + phase + "===1){const ep=" + episodeNumber + ";"
            + "const hit=links.find(a=>new RegExp('(odcinek|odc\\\\.?|episode|ep\\\\.?)[^0-9]{0,8}'+ep+'(?![0-9])','i').test(a.x)||new RegExp('\\\\/'+ep+'(?:[/?#]|$)').test(a.u));"
            + "return JSON.stringify({challenge:cf,next:hit&&hit.u||''});}"
            + "const seen=new Set(),sources=[];"
            + "const add=(n,u)=>{u=abs(u);if(!u||!/^https?:/.test(u)||/\\.torrent(?:[?#]|$)/i.test(u)||seen.has(u))return;seen.add(u);sources.push({name:n||'Player',url:u});};"
            + "document.querySelectorAll('iframe[src]').forEach(e=>add(e.title||e.dataset.player,e.src));"
            + "document.querySelectorAll('[data-url],[data-src],[data-embed]').forEach(e=>add(e.dataset.player||e.dataset.hosting,e.dataset.url||e.dataset.src||e.dataset.embed));"
            + "return JSON.stringify({challenge:cf,sources:sources});"
            + "})()";
    }

    /**
     * Audit exit point, with the same first-caller-wins rule as the other resolvers. durationMs is
     * measured from the start of runLocalAudit, so it includes every page load and wait; targetUrl
     * is empty when the audit ended on the timeout.
     */
    private void resolveLocalAudit(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        long startedAt,
        String status,
        boolean seriesFound,
        boolean episodeFound,
        String targetUrl,
        JSONArray sources,
        String message
    ) {
        if (!done.compareAndSet(false, true)) return;
        final JSObject result = new JSObject();
        result.put("status", status);
        result.put("seriesFound", seriesFound);
        result.put("episodeFound", episodeFound);
        result.put("targetUrl", targetUrl);
        result.put("sources", sources);
        result.put("message", message);
        result.put("durationMs", System.currentTimeMillis() - startedAt);
        webView.destroy();
        call.resolve(result);
    }

    /**
     * Capacitor calls this with the saved call when the portal activity returns. Any result is
     * reported as closedByUser: true, and a null call is ignored.
     */
    @ActivityCallback
    private void portalClosed(PluginCall call, ActivityResult result) {
        if (call == null) return;
        final JSObject value = new JSObject();
        value.put("closedByUser", true);
        call.resolve(value);
    }

    /**
     * Checks a portal over plain HTTP, outside any WebView, and reports reachability, latency,
     * cookies, whether a Cloudflare challenge answered, and whether the page looks signed in. The
     * request runs on a new thread because Android does not allow network I/O on the main thread,
     * and the call is resolved from that thread.
     */
    @PluginMethod
    public void probe(PluginCall call) {
        final String url = call.getString("url");
        final String serviceKey = call.getString("serviceKey", "");
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
            call.reject("Adres portalu musi by\u0107 bezpiecznym adresem HTTP(S).");
            return;
        }
        new Thread(() -> {
            final long startedAt = System.currentTimeMillis();
            final JSObject result = new JSObject();
            try {
                // HttpURLConnection does not use the WebView cookie store, so the cookies
                // CookieManager holds for this URL are copied into the request by hand.
                // cf_clearance is the cookie Cloudflare sets after a passed challenge.
                final String cookies = CookieManager.getInstance().getCookie(url);
                final boolean hasCookies = cookies != null && !cookies.trim().isEmpty();
                final boolean hasClearance = cookies != null && cookies.contains("cf_clearance=");
                // HttpURLConnection follows redirects only within the same protocol, so an http
                // page that redirects to https reports the redirect status instead of the final
                // page.
                final HttpURLConnection connection =
                    (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(7_000);
                connection.setReadTimeout(7_000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
                        + "Chrome/124.0.0.0 Mobile Safari/537.36 CalvaVelPL/1.0"
                );
                connection.setRequestProperty(
                    "Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
                );
                connection.setRequestProperty("Accept-Language", "pl-PL,pl;q=0.9");
                if (hasCookies) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                // Error statuses are read from the error stream, so the body of a challenge page
                // can still be inspected. getErrorStream can return null, hence the null check
                // below.
                final int statusCode = connection.getResponseCode();
                final InputStream stream = statusCode >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
                final StringBuilder body = new StringBuilder();
                if (stream != null) {
                    try (final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream)
                    )) {
                        String line;
                        // The limit is checked before each append, so the body can exceed 65,536
                        // characters by one line: at 65,500 characters a 200-character line is
                        // still added, giving 65,700, and reading stops. Line breaks are dropped,
                        // which does not affect the substring checks.
                        while ((line = reader.readLine()) != null && body.length() < 65_536) {
                            body.append(line);
                        }
                    }
                }
                final String responseText = body.toString().toLowerCase();
                // Status 403, 467 or 503, or any of the four challenge markers in the body, counts
                // as a challenge. Login detection is then skipped, so isLoggedIn is false whenever
                // isCloudflare is true.
                final boolean isCloudflare =
                    statusCode == 403
                        || statusCode == 467
                        || statusCode == 503
                        || responseText.contains("just a moment")
                        || responseText.contains("cf-turnstile")
                        || responseText.contains("cf-chl-")
                        || responseText.contains("challenge-platform");
                final boolean isLoggedIn = !isCloudflare
                    && detectLoggedIn(serviceKey, responseText, hasCookies);
                result.put("reachable", true);
                result.put("httpStatus", statusCode);
                result.put("latencyMs", System.currentTimeMillis() - startedAt);
                result.put("hasSessionCookie", hasCookies);
                result.put("hasCfClearance", hasClearance);
                result.put("isCloudflare", isCloudflare);
                result.put("isLoggedIn", isLoggedIn);
                result.put(
                    "message",
                    isCloudflare
                        ? "Portal wymaga weryfikacji Cloudflare w lokalnym WebView."
                        : isLoggedIn
                            ? "Aktywna lokalna sesja zosta\u0142a potwierdzona na tym urz\u0105dzeniu."
                            : "Portal odpowiada, ale lokalna sesja logowania nie jest aktywna."
                );
                connection.disconnect();
                call.resolve(result);
            } catch (Exception exception) {
                result.put("reachable", false);
                result.put("latencyMs", System.currentTimeMillis() - startedAt);
                result.put("hasSessionCookie", false);
                result.put("hasCfClearance", false);
                result.put("isCloudflare", false);
                result.put("isLoggedIn", false);
                result.put(
                    "message",
                    "Nie uda\u0142o si\u0119 po\u0142\u0105czy\u0107 z portalem lokalnie: "
                        + exception.getClass().getSimpleName()
                );
                call.resolve(result);
            }
        }).start();
    }

    @PluginMethod
    public void probeInWebView(PluginCall call) {
        final String url = call.getString("url");
        final String serviceKey = call.getString("serviceKey", "");
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
            call.reject("Adres portalu musi by\u0107 bezpiecznym adresem HTTP(S).");
            return;
        }
        getActivity().runOnUiThread(() ->
            runWebViewProbe(call, url, serviceKey)
        );
    }

    /**
     * Loads the URL and evaluates webViewProbeScript once, 1.5 s after the first finish event.
     * AnimeZone polls instead, and Shinden also gets a forced evaluation 3 s after loading. The 10
     * s timeout guards only the wait for the first evaluation to be scheduled; after that, the
     * script callbacks alone resolve the call.
     */
    private void runWebViewProbe(
        PluginCall call,
        String url,
        String serviceKey
    ) {
        final long startedAt = System.currentTimeMillis();
        // The cookies are read before loading, so hasSessionCookie and hasCfClearance describe the
        // state before this page load sets anything.
        final String cookies = CookieManager.getInstance().getCookie(url);
        final boolean hasCookies = cookies != null && !cookies.trim().isEmpty();
        final boolean hasClearance = cookies != null && cookies.contains("cf_clearance=");
        final WebView webView = new WebView(getContext());
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean done = new AtomicBoolean(false);
        final AtomicBoolean evaluationScheduled = new AtomicBoolean(false);
        // The timeout reports reachable false, with no challenge and no login, since nothing could
        // be read.
        final Runnable timeout = () ->
            resolveWebViewProbe(
                call,
                webView,
                done,
                startedAt,
                hasCookies,
                hasClearance,
                false,
                false,
                false,
                "Up\u0142yn\u0105\u0142 czas kontroli lokalnego WebView."
            );
        configurePortalWebView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                if (!evaluationScheduled.compareAndSet(false, true)) return;
                // The timeout is cancelled once an evaluation is scheduled; from here on the call
                // ends only through a script callback.
                handler.removeCallbacks(timeout);
                if ("animezone".equals(serviceKey)) {
                    handler.postDelayed(
                        () -> pollAnimeZoneWebViewProbe(
                            call,
                            webView,
                            handler,
                            done,
                            startedAt,
                            hasCookies,
                            hasClearance,
                            finishedUrl,
                            18
                        ),
                        1_500
                    );
                    return;
                }
                handler.postDelayed(() -> view.evaluateJavascript(
                    webViewProbeScript(serviceKey),
                    result -> {
                        if (done.get()) return;
                        // The raw callback text is the JSON string from JSON.stringify, encoded
                        // again by evaluateJavascript, so its inner quotes arrive escaped with
                        // backslashes. The Java literal therefore matches the text with the
                        // backslashes before the quotes, not the plain form.
                        final boolean isCloudflare =
                            result != null
                                && result.contains("\\\"cloudflare\\\":true");
                        final String allCookies =
                            CookieManager.getInstance().getCookie(finishedUrl);
                        Log.d(
                            "PortalWebView",
                            "probe=" + serviceKey
                                + " cookieNames=" + cookieNames(allCookies)
                        );
                        // Signed in means no challenge and either the DOM marker or a recognised
                        // session cookie. The cookies are read at this point, after the page has
                        // loaded and may have updated them.
                        final boolean isLoggedIn = !isCloudflare
                            && ((result != null
                                && result.contains("\\\"loggedIn\\\":true"))
                                || hasAuthenticatedSessionCookie(
                                    serviceKey,
                                    allCookies
                                ));
                        Log.d(
                            "PortalWebView",
                            "probe=" + serviceKey
                                + " result=" + result
                                + " loggedIn=" + isLoggedIn
                        );
                        final String message = isCloudflare
                            ? "Portal wymaga weryfikacji Cloudflare w lokalnym WebView."
                            : isLoggedIn
                                ? "Aktywna lokalna sesja zosta\u0142a potwierdzona w tym samym WebView."
                                : "Portal odpowiada, ale lokalna sesja logowania nie jest aktywna.";
                        resolveWebViewProbe(
                            call,
                            webView,
                            done,
                            startedAt,
                            hasCookies,
                            hasClearance,
                            true,
                            isCloudflare,
                            isLoggedIn,
                            message
                        );
                    }
                ), 1_500);
            }
        });
        handler.postDelayed(timeout, 10_000);
        webView.loadUrl(url);
        // Shinden fallback: if no finish event has scheduled an evaluation within 3 s of loadUrl,
        // the page is evaluated as it stands. Because both paths set the shared
        // evaluationScheduled flag, whichever comes first, this task or onPageFinished, is the
        // only evaluation. The cookies are read for the WebView's current URL.
        if ("shinden".equals(serviceKey)) {
            handler.postDelayed(() -> {
                if (!evaluationScheduled.compareAndSet(false, true)) return;
                handler.removeCallbacks(timeout);
                webView.evaluateJavascript(
                    webViewProbeScript(serviceKey),
                    result -> {
                        if (done.get()) return;
                        final boolean isCloudflare =
                            result != null
                                && result.contains("\\\"cloudflare\\\":true");
                        final String allCookies =
                            CookieManager.getInstance().getCookie(webView.getUrl());
                        final boolean isLoggedIn = !isCloudflare
                            && ((result != null
                                && result.contains("\\\"loggedIn\\\":true"))
                                || hasAuthenticatedSessionCookie(
                                    serviceKey,
                                    allCookies
                                ));
                        Log.d(
                            "PortalWebView",
                            "probe=shinden fallback cookieNames="
                                + cookieNames(allCookies)
                        );
                        Log.d(
                            "PortalWebView",
                            "probe=shinden fallback result=" + result
                                + " loggedIn=" + isLoggedIn
                        );
                        resolveWebViewProbe(
                            call,
                            webView,
                            done,
                            startedAt,
                            hasCookies,
                            hasClearance,
                            true,
                            isCloudflare,
                            isLoggedIn,
                            isCloudflare
                                ? "Portal wymaga weryfikacji Cloudflare w lokalnym WebView."
                                : isLoggedIn
                                    ? "Aktywna lokalna sesja zosta\u0142a potwierdzona w tym samym WebView."
                                    : "Portal odpowiada, ale lokalna sesja logowania nie jest aktywna."
                        );
                    }
                );
            }, 3_000);
        }
    }

    /**
     * AnimeZone fills its user menu after the page has loaded, so the probe script runs
     * repeatedly, 250 ms apart. It resolves as soon as a challenge or a signed-in menu is seen, or
     * after the evaluation made with attemptsRemaining 0. Starting at 18, that is 19 evaluations
     * separated by 18 gaps of 250 ms, the first one 1.5 s after the finish. Only the DOM decides
     * the result here; session cookies are logged by name but not checked.
     */
    private void pollAnimeZoneWebViewProbe(
        PluginCall call,
        WebView webView,
        Handler handler,
        AtomicBoolean done,
        long startedAt,
        boolean hasCookies,
        boolean hasClearance,
        String finishedUrl,
        int attemptsRemaining
    ) {
        webView.evaluateJavascript(webViewProbeScript("animezone"), result -> {
            if (done.get()) return;
            final boolean isCloudflare =
                result != null && result.contains("\\\"cloudflare\\\":true");
            final boolean isLoggedIn = !isCloudflare
                && result != null && result.contains("\\\"loggedIn\\\":true");
            final String allCookies =
                CookieManager.getInstance().getCookie(finishedUrl);
            Log.d(
                "PortalWebView",
                "probe=animezone cookieNames=" + cookieNames(allCookies)
            );
            Log.d(
                "PortalWebView",
                "probe=animezone result=" + result
                    + " loggedIn=" + isLoggedIn
                    + " pollsRemaining=" + attemptsRemaining
            );
            if (isCloudflare || isLoggedIn || attemptsRemaining <= 0) {
                resolveWebViewProbe(
                    call,
                    webView,
                    done,
                    startedAt,
                    hasCookies,
                    hasClearance,
                    true,
                    isCloudflare,
                    isLoggedIn,
                    isCloudflare
                        ? "Portal wymaga weryfikacji Cloudflare w lokalnym WebView."
                        : isLoggedIn
                            ? "Aktywna lokalna sesja zostala potwierdzona w tym samym WebView."
                            : "Portal odpowiada, ale lokalna sesja logowania nie jest aktywna."
                );
                return;
            }
            handler.postDelayed(
                () -> pollAnimeZoneWebViewProbe(
                    call,
                    webView,
                    handler,
                    done,
                    startedAt,
                    hasCookies,
                    hasClearance,
                    finishedUrl,
                    attemptsRemaining - 1
                ),
                250
            );
        });
    }

    /**
     * Probe exit point, with the same first-caller-wins rule as the other resolvers. reachable is
     * false only when the 10 s wait for a first evaluation ran out.
     */
    private void resolveWebViewProbe(
        PluginCall call,
        WebView webView,
        AtomicBoolean done,
        long startedAt,
        boolean hasCookies,
        boolean hasClearance,
        boolean reachable,
        boolean isCloudflare,
        boolean isLoggedIn,
        String message
    ) {
        if (!done.compareAndSet(false, true)) return;
        final JSObject result = new JSObject();
        result.put("reachable", reachable);
        result.put("latencyMs", System.currentTimeMillis() - startedAt);
        result.put("hasSessionCookie", hasCookies);
        result.put("hasCfClearance", hasClearance);
        result.put("isCloudflare", isCloudflare);
        result.put("isLoggedIn", isLoggedIn);
        result.put("message", message);
        webView.destroy();
        call.resolve(result);
    }

    /**
     * Looks for a per-portal element that appears only for a signed-in user, such as a logout link
     * or a profile link. A portal without an entry uses a selector that matches no ordinary page
     * element, so it is not reported as signed in here. AnimeZone's user-menu button is present
     * either way, so its label must be non-empty and must not start with zaloguj. This script also
     * treats the bare word cloudflare in the page text as a challenge.
     */
    private String webViewProbeScript(String serviceKey) {
        return "(function(){"
            + "const t=(document.body&&document.body.innerText||'').toLowerCase();"
            + "const cf=/just a moment|cf-turnstile|cf-chl-|challenge-platform|cloudflare/.test(t);"
            + "const k=" + JSONObject.quote(serviceKey) + ","
            + "s={shinden:\"form#np-wyloguj,button[title='Wyloguj']\","
            + "ogladajanime:\"a[onclick*='logoutUser'],a[href*='/profile/'].dropdown-item\","
            + "animeodcinki:\"a.top-action-link-btn.profile-highlight-btn[href*='/profil/'],a.atb-drawer-link[href*='/profil/']\","
            + "animezone:\"button.user-menu__trigger:not(.language-switch__trigger)\","
            + "miorosubs:\"a.btn-logout-nav[href*='logout=1']\","
            + "frixysubs:\"a[href*='logout'],button[data-action='logout']\"},"
            + "node=document.querySelector(s[k]||\"[data-never-match]\"),label=(node&&node.textContent||\"\").trim();"
            + "const logged=k==='animezone'?!cf&&!!label&&!/^zaloguj/i.test(label):!cf&&!!node;"
            + "return JSON.stringify({cloudflare:cf,loggedIn:logged});"
            + "})()";
    }

    /**
     * Recognises sign-in from cookie names only; values are not read. The header is lowercased and
     * split on ;, and each name is the text before the first =. Most portals need one known name,
     * but OgladajAnime needs both user_id and user_key somewhere in the header: User_ID=1;
     * user_key=x returns true, while user_id alone does not.
     */
    private boolean hasAuthenticatedSessionCookie(
        String serviceKey,
        String cookieHeader
    ) {
        if (cookieHeader == null || cookieHeader.trim().isEmpty()) return false;
        boolean shindenSession = false;
        boolean ogladajUserId = false;
        boolean ogladajUserKey = false;
        for (String part : cookieHeader.toLowerCase().split(";")) {
            final int separator = part.indexOf('=');
            final String name = (
                separator >= 0 ? part.substring(0, separator) : part
            ).trim();
            // Any one of the four Shinden names sets the flag, which is returned only after the
            // loop has checked every part.
            if ("shinden".equals(serviceKey) && (
                name.equals("sh_logged") || name.equals("autologin")
                    || name.equals("sess_shinden")
                    || name.equals("jwtcookie")
            )) shindenSession = true;
            if ("ogladajanime".equals(serviceKey)) {
                ogladajUserId = ogladajUserId || name.equals("user_id");
                ogladajUserKey = ogladajUserKey || name.equals("user_key");
            }
            if ("frixysubs".equals(serviceKey) && (
                name.equals("saccesstoken") || name.equals("srefreshtoken")
                    || name.equals("sfronttoken")
            )) return true;
            if ("miorosubs".equals(serviceKey)
                && name.equals("remember_me")) return true;
            if ("naszeanime".equals(serviceKey) && (
                name.equals("__secure-better-auth.session_token")
                    || name.equals("better-auth.session_token")
            )) return true;
            // WordPress and NextAuth session cookies count as a login on any portal.
            if (name.startsWith("wordpress_logged_in")
                || name.startsWith("wordpress_sec")
                || name.equals("__secure-next-auth.session-token")
                || name.equals("next-auth.session-token")
            ) return true;
        }
        return shindenSession || (ogladajUserId && ogladajUserKey);
    }

    /**
     * Lists only cookie names, comma-separated in their original case and order, so these log
     * lines carry no cookie values. An empty or null header is logged as none.
     */
    private String cookieNames(String cookieHeader) {
        if (cookieHeader == null || cookieHeader.trim().isEmpty()) return "none";
        final StringBuilder names = new StringBuilder();
        for (String part : cookieHeader.split(";")) {
            final int separator = part.indexOf('=');
            final String name = (
                separator >= 0 ? part.substring(0, separator) : part
            ).trim();
            if (name.isEmpty()) continue;
            if (names.length() > 0) names.append(',');
            names.append(name);
        }
        return names.toString();
    }

    /**
     * Heuristic used by the HTTP probe: each supported portal needs cookies to be present and one
     * of its marker phrases in the lowercased body. Portals without a branch, including an empty
     * key, always give false.
     */
    private boolean detectLoggedIn(String serviceKey, String text, boolean hasCookies) {
        if ("shinden".equals(serviceKey)) {
            return hasCookies && (
                text.contains("wyloguj")
                    || text.contains("top-bar--user-logged")
                    || text.contains("/users/")
            );
        }
        if ("ogladajanime".equals(serviceKey)) {
            return hasCookies && (
                text.contains("wyloguj")
                    || text.contains("moje konto")
                    || text.contains("edytuj profil")
            );
        }
        if ("animeodcinki".equals(serviceKey)) {
            return hasCookies && (text.contains("wyloguj") || text.contains("panel u\u017cytkownika"));
        }
        if ("animezone".equals(serviceKey)) {
            return hasCookies && (
                text.contains("wyloguj")
                    || text.contains("m\u00f3j profil")
            );
        }
        if ("naszeanime".equals(serviceKey)) {
            return hasCookies && (
                text.contains("wyloguj")
                    || text.contains("panel u\u017cytkownika")
            );
        }
        if ("frixysubs".equals(serviceKey)) {
            return hasCookies && (
                text.contains("wyloguj")
                    || text.contains("logout")
                    || text.contains("moje konto")
                    || text.contains("profil")
            );
        }
        return "miorosubs".equals(serviceKey)
            && hasCookies
            && (
                text.contains("wyloguj")
                    || text.contains("logout")
                    || text.contains("moje konto")
                    || text.contains("profil")
            );
    }
}
