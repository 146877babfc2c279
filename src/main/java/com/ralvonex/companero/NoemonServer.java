package com.ralvonex.companero;

/**
 * The noemon.server setting: when the system property is set (for example https://localhost),
 * its scheme, host and port replace those of each fixed address; unset, addresses stay as written.
 */
final class NoemonServer {
  private NoemonServer() {}

  static String url(String fixed) {
    String server = System.getProperty("noemon.server", "");
    if (server.isEmpty()) return fixed;
    int host = fixed.indexOf("://") + 3, path = fixed.indexOf('/', host);
    return server.replaceAll("/+$", "") + (path < 0 ? "" : fixed.substring(path));
  }
}
