/*
 * Replacement for the native ad-block engine library (org.mlm.adblock), which no package registry
 * reachable here serves. It holds only the members that BravePlayerAdBlockEngine calls, and it does
 * the real work: it parses Adblock Plus network filters and matches requests against them.
 *
 * Supported: "||domain^" (the host or any subdomain), "|" start and end anchors, "*" wildcards,
 * "^" separators, "@@" exceptions (they win over blocking rules), and after "$" the options
 * third-party / ~third-party, domain=a.com|~b.com, and the request types script, image,
 * stylesheet, subdocument, xmlhttprequest, media, font, other with their "~" negations. Comments,
 * headers and cosmetic rules are skipped, and so is a rule with an option it does not know or with
 * no literal text (such as "*$script"), so that no rule is ever widened. For example "||ads.example^$script,domain=player.example" blocks
 * https://cdn.ads.example/a.js requested by https://player.example/e/1, and not the same request
 * from https://other.example/ or of type "image".
 */
package org.mlm.adblock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class AdblockEngine {
    public static final Companion Companion = new Companion();

    private static final Set<String> TYPES = new HashSet<>(Arrays.asList(
        "script", "image", "stylesheet", "subdocument", "xmlhttprequest", "media", "font", "other"));

    private final List<Rule> blocking = new ArrayList<>();
    private final List<Rule> exceptions = new ArrayList<>();

    public static final class Companion {
        private Companion() {}

        public AdblockEngine create() {
            return new AdblockEngine();
        }
    }

    /** Outcome of checkNetworkRequest. */
    public static final class Result {
        private final boolean matched;

        Result(boolean matched) {
            this.matched = matched;
        }

        public boolean getMatched() {
            return matched;
        }
    }

    /** Adds the list's network rules; false when the text holds no usable one. */
    public boolean loadFilterList(String text) {
        boolean any = false;
        for (String line : text.split("\r?\n")) {
            Rule rule = Rule.parse(line.trim());
            if (rule == null) continue;
            (rule.exception ? exceptions : blocking).add(rule);
            any = true;
        }
        return any;
    }

    public Result checkNetworkRequest(String url, String sourceUrl, String requestType) {
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        String host = host(lowerUrl);
        String sourceHost = host(sourceUrl.toLowerCase(Locale.ROOT));
        boolean thirdParty = !baseDomain(host).equals(baseDomain(sourceHost));
        for (Rule rule : exceptions) {
            if (rule.matches(lowerUrl, sourceHost, thirdParty, requestType)) return new Result(false);
        }
        for (Rule rule : blocking) {
            if (rule.matches(lowerUrl, sourceHost, thirdParty, requestType)) return new Result(true);
        }
        return new Result(false);
    }

    public void close() {
        blocking.clear();
        exceptions.clear();
    }

    private static String host(String url) {
        int start = url.indexOf("://");
        if (start < 0) return "";
        start += 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        String authority = url.substring(start, end);
        authority = authority.substring(authority.lastIndexOf('@') + 1);
        int port = authority.lastIndexOf(':');
        return port >= 0 ? authority.substring(0, port) : authority;
    }

    /** Last two labels, which stand for the site without a public suffix list: "a.b.example" gives "b.example". */
    private static String baseDomain(String host) {
        int last = host.lastIndexOf('.');
        int previous = last <= 0 ? -1 : host.lastIndexOf('.', last - 1);
        return host.substring(previous + 1);
    }

    /** True when host is domain or one of its subdomains. */
    private static boolean onDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static final class Rule {
        boolean exception;
        Pattern pattern;
        /** Longest literal piece of the pattern, checked with contains before the regex. */
        String literal = "";
        /** null: either party; TRUE: third-party only; FALSE: first-party only. */
        Boolean thirdParty;
        final Set<String> types = new HashSet<>();
        final Set<String> notTypes = new HashSet<>();
        final List<String> domains = new ArrayList<>();
        final List<String> notDomains = new ArrayList<>();

        static Rule parse(String line) {
            if (line.isEmpty() || line.startsWith("!") || line.startsWith("[")
                || line.contains("##") || line.contains("#@#") || line.contains("#?#")) {
                return null;
            }
            Rule rule = new Rule();
            if (line.startsWith("@@")) {
                rule.exception = true;
                line = line.substring(2);
            }
            int dollar = line.lastIndexOf('$');
            if (dollar >= 0) {
                for (String option : line.substring(dollar + 1).toLowerCase(Locale.ROOT).split(",")) {
                    if (!rule.option(option.trim())) return null;
                }
                line = line.substring(0, dollar);
            }
            rule.compile(line.toLowerCase(Locale.ROOT));
            return rule.literal.isEmpty() ? null : rule;
        }

        /** Takes one option; false for one it does not know. */
        boolean option(String option) {
            boolean negated = option.startsWith("~");
            String name = negated ? option.substring(1) : option;
            if (name.equals("third-party")) {
                thirdParty = !negated;
            } else if (TYPES.contains(name)) {
                (negated ? notTypes : types).add(name);
            } else if (!negated && name.startsWith("domain=")) {
                for (String domain : name.substring(7).split("\\|")) {
                    if (domain.startsWith("~")) notDomains.add(domain.substring(1));
                    else if (!domain.isEmpty()) domains.add(domain);
                }
            } else {
                return false;
            }
            return true;
        }

        void compile(String filter) {
            StringBuilder regex = new StringBuilder();
            if (filter.startsWith("||")) {
                // Scheme, then any subdomains, then the domain itself.
                regex.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?");
                filter = filter.substring(2);
            } else if (filter.startsWith("|")) {
                regex.append('^');
                filter = filter.substring(1);
            }
            boolean endAnchor = filter.endsWith("|");
            if (endAnchor) filter = filter.substring(0, filter.length() - 1);
            StringBuilder piece = new StringBuilder();
            for (char c : filter.toCharArray()) {
                if (c == '*' || c == '^') {
                    keepLongest(piece);
                    // "^" is a separator: anything but a letter, digit, '_', '-', '.', '%', or the end.
                    regex.append(c == '*' ? ".*" : "(?:[^\\w.%-]|$)");
                } else {
                    piece.append(c);
                    if ("\\.[]{}()+?|$".indexOf(c) >= 0) regex.append('\\');
                    regex.append(c);
                }
            }
            keepLongest(piece);
            if (endAnchor) regex.append('$');
            pattern = Pattern.compile(regex.toString());
        }

        private void keepLongest(StringBuilder piece) {
            if (piece.length() > literal.length()) literal = piece.toString();
            piece.setLength(0);
        }

        boolean matches(String url, String sourceHost, boolean requestThirdParty, String type) {
            if (!url.contains(literal)) return false;
            if (thirdParty != null && thirdParty != requestThirdParty) return false;
            if (!types.isEmpty() && !types.contains(type)) return false;
            if (notTypes.contains(type)) return false;
            if (!domains.isEmpty() && domains.stream().noneMatch(d -> onDomain(sourceHost, d))) return false;
            if (notDomains.stream().anyMatch(d -> onDomain(sourceHost, d))) return false;
            return pattern.matcher(url).find();
        }
    }
}
