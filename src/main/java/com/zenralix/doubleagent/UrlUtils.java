package com.zenralix.doubleagent;

import android.content.ContentResolver;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods for checking and normalizing URLs.
 */
public class UrlUtils {
    private static final String PLAY_STORE_URL_PREFIX = "https://play.google.com/store/apps";
    private static final String[] BLOCKED_SCHEMES = {
            "file:", "ftp:", "market:", "about:", "wtai:", "data:"
    };
    private static final String[] ABOUT_SCHEMES = {"about:"};

    /**
     * Returns {@code true} if the given {@link String} is a
     * known blocked scheme.
     *
     * @param url The {@code String} to check.
     */
    public static boolean isBlockedScheme(String url) {
        return matchesAnyPrefix(url, BLOCKED_SCHEMES);
    }

    /**
     * Check if a {@link String} URL has any of the given scheme list as
     * prefix.
     *
     * @param url URL to compare the scheme list against.
     */
    private static boolean matchesAnyPrefix(String url, String[] schemes) {
        if (url == null) {
            return false;
        }
        for (String scheme : schemes) {
            // regionMatches returns false when url is shorter than the scheme, rather than
            // throwing.
            if (url.regionMatches(true, 0, scheme, 0, scheme.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ensures the given scheme to be HTTP by default on a given url.
     *
     * @param url The URL to be fixed.
     * @return Fixed URL with HTTP scheme prefix on it.
     */
    public static String ensureHttpScheme(String url) {
        // Null or blank input comes back unchanged, without a prefix.
        if (url == null || url.trim().length() == 0) {
            return url;
        }
        // Does the url start with a valid scheme?
        if (url.indexOf("://") != -1 || url.startsWith("about:") || url.startsWith("data:")) {
            return url;
        } else {
            return "http://" + url;
        }
    }

    /**
     * Check if a {@link String} URL has a scheme or
     * starts with 'www.' etc.
     *
     * @param uri URL to compare the scheme list against.
     */
    public static boolean isWebAddress(String uri) {
        // indexOf must be greater than 0, so a string beginning with "://" is not a web address.
        if (uri == null || uri.length() == 0) {
            return false;
        }
        // Does the url have a scheme or start with www?
        return uri.indexOf("://") > 0 || uri.startsWith("www.") ||
                uri.startsWith("3g.") || uri.startsWith("m.") || uri.startsWith("wap.");
    }

    /**
     * Check if a {@link String} URL is a URL intended for the Play Store.
     *
     * @param url The URL to be checked against.
     */
    public static boolean isPlayStoreUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith(PLAY_STORE_URL_PREFIX);
    }

    /**
     * Only implicit intents count, meaning no component and no package. They need a VIEW data URL
     * that normalizes to non-empty text.
     */
    public static boolean isUrlIntent(ContentResolver contentResolver, Intent intent) {
        if (intent == null || intent.getComponent() != null || intent.getPackage() != null)
            return false;
        String url = getIntentUrl(contentResolver, intent);
        return url != null && !url.isEmpty();
    }

    /**
     * Case-insensitive. Group 1 is the scheme with its separator and group 2 is the rest.
     */
    public static final Pattern URL_PATTERN =
            Pattern.compile("(?i)((?:http|https):\\/\\/|(?:inline|data|about|javascript):)(.*)");

    /**
     * Extracts the URL of a VIEW intent and normalizes it.
     *
     * @param intent     The intent to extract URL from
     * @return the normalized URL, or null if there is none.
     */
    public static String getIntentUrl(ContentResolver contentResolver, Intent intent) {
        if (intent == null) {
            return null;
        }
        String action = intent.getAction();
        String url = null;
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            url = intent.getData().toString();
        }

        if (url != null) {
            return normalizeUrl(url);
        }
        return null;
    }

    private static String normalizeUrl(String rawUrl) {
        String url = rawUrl.trim();

        boolean hasSpace = url.indexOf(' ') != -1;
        Matcher match = URL_PATTERN.matcher(url);
        if (match.matches()) {
            String scheme = match.group(1);
            // Since scheme identifiers are case-insensitive, canonicalize to lower
            // case
            String lcScheme = scheme.toLowerCase();
            if (!lcScheme.equals(scheme)) {
                url = lcScheme + match.group(2);
            }
            if (hasSpace) {
                url = url.replace(" ", "%20");
            }
            return url;
        }
        // Do not try to interpret text with spaces as a URL
        if (hasSpace || !Patterns.WEB_URL.matcher(rawUrl).matches()) {
            // Reached for text that does not match URL_PATTERN and either contains a space or
            // fails Patterns.WEB_URL.
            return null;
        }
        // Add missing scheme (http) if not existed
        return URLUtil.guessUrl(url);
    }

    public static boolean isAboutUrl(String uri) {
        return matchesAnyPrefix(uri, ABOUT_SCHEMES);
    }

    public static String fixUrl(String url) {
        url = ensureHttpScheme(url);
        if (url != null && url.trim().length() != 0) {
            url.toLowerCase();
        }
        return url;
    }

    public static boolean isMarketUrl(String url) {
        // This check is case-sensitive, unlike isBlockedScheme.
        return url != null && url.startsWith("market://");
    }
}
