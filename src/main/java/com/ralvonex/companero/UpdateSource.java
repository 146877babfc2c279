/*
 * Checks an update APK link against its manifest link. Both must pass safe; the manifest path must
 * end in /downloads/noemon-version.json; the APK must sit on the same host, directly in the
 * manifest's folder.
 */
package com.ralvonex.companero;

import java.net.URI;

/** Accepts only APK downloads that sit beside the update manifest on the same host. */
final class UpdateSource {
    static boolean accepts(String manifest, String apk) {
        try {
            URI manifestUri = new URI(manifest);
            URI apkUri = new URI(apk);
            if (!safe(manifestUri) || !safe(apkUri)) return false;
            String manifestPath = manifestUri.getRawPath();
            if (!manifestPath.endsWith("/downloads/noemon-version.json")) return false;
            // For /a/downloads/noemon-version.json the prefix is /a/downloads/.
            String prefix = manifestPath.substring(0, manifestPath.lastIndexOf('/') + 1);
            // The remainder may not contain '/'. So /a/downloads/x.apk passes, but
            // /a/downloads/old/x.apk fails.
            return manifestUri.getHost().equalsIgnoreCase(apkUri.getHost())
                && apkUri.getRawPath().startsWith(prefix)
                && apkUri.getRawPath()
                    .substring(prefix.length())
                    .matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.apk");
        } catch (Exception error) {
            // Malformed URIs, and a missing path, end up here as rejected.
            return false;
        }
    }

    /**
     * Requires https on the default port, with no user info, query, fragment, percent escapes or
     * backslashes. It also requires a path that normalize leaves unchanged, which rejects any "."
     * or ".." segment.
     */
    private static boolean safe(URI uri) {
        return "https".equals(uri.getScheme()) && uri.getHost() != null
            && uri.getRawUserInfo() == null && uri.getRawQuery() == null
            && uri.getRawFragment() == null && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getRawPath() != null && !uri.getRawPath().contains("%")
            && !uri.getRawPath().contains("\\")
            && uri.normalize().getRawPath().equals(uri.getRawPath());
    }
}
