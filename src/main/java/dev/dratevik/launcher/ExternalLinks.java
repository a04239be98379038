/*
 * Accepts a string only if it has at most 2048 characters, no control or whitespace characters,
 * parses as a URI, and has an https scheme, a host, no user info and no port or one from 1 to
 * 65535.
 */
package dev.dratevik.launcher;

import java.net.URI;

/** Sanitizes remote article URLs; anything other than a plain HTTPS link becomes empty. */
final class ExternalLinks {
    private ExternalLinks() {}

    static String article(String value) {
        if (value == null || value.isEmpty() || value.length() > 2048 || value.matches(".*[\\p{Cntrl}\\s].*")) return "";
        try {
            // Malformed syntax makes URI.create throw, which ends in the empty return.
            URI url = URI.create(value);
            if ("https".equalsIgnoreCase(url.getScheme()) && url.getHost() != null
                    && url.getUserInfo() == null
                    && (url.getPort() == -1 || (url.getPort() > 0 && url.getPort() <= 65535))) return value;
        } catch (IllegalArgumentException ignored) {
        }
        return "";
    }
}
