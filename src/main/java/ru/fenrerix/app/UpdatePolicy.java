/*
 * Static checks used around self-updates. MAX_BYTES caps the size of an update download,
 * trustedUrl accepts only one narrow URL shape, and sameSigners compares two sets of signing
 * certificate bytes.
 */
package ru.fenrerix.app;

import java.net.URI;
import java.util.Arrays;

/** Security policy for self-updates. */
final class UpdatePolicy {
    static final long MAX_BYTES = 150_000_000L;

    /**
     * Accepts only an HTTPS URL on one fixed host with the default port, no user info, no query
     * and no fragment. The path must sit under /files/mobile/, end in .apk and contain no "..".
     * Input that cannot be parsed returns false.
     */
    static boolean trustedUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme())
                    && "downloads.example".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null
                    && uri.getRawQuery() == null
                    && uri.getPath().startsWith("/files/mobile/")
                    && uri.getPath().endsWith(".apk")
                    && !uri.getPath().contains("..");
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Both arrays must be non-null with equal lengths, and the installed side must be non-empty.
     * Every installed signer must then match some candidate signer byte for byte.
     */
    static boolean sameSigners(byte[][] installed, byte[][] candidate) {
        if (installed == null || candidate == null || installed.length == 0 || installed.length != candidate.length) return false;
        for (byte[] signer : installed) {
            boolean found = false;
            for (byte[] next : candidate) {
                if (Arrays.equals(signer, next)) found = true;
            }
            if (!found) return false;
        }
        return true;
    }
}
