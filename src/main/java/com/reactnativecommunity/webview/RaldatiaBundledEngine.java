/*
 * Serves a bundled engine's files to a WebView from the app assets. intercept keeps only matching
 * requests, loads an Index built from the assets manifest, then streams the listed asset with its
 * MIME type. The Index is built once and shared through a volatile field with double-checked
 * locking. If the manifest fails to load or validate, nothing is cached, so each later request
 * retries and gets a 500.
 */
package com.reactnativecommunity.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RaldatiaBundledEngine {
  private static final String ROOT = "raldatia-engine/";
  private static volatile Index index;

  private RaldatiaBundledEngine() {}

  /**
   * Serves files listed in the bundled engine manifest from the app assets for GET requests
   * under the native engine path; returns null for any other request.
   */
  public static WebResourceResponse intercept(Context context, WebResourceRequest request) {
    Uri url = request.getUrl();
    // Port -1 means the URL names no port, so both the bare host and :443 pass. Returning null
    // lets the WebView load any other URL normally.
    if (!"https".equals(url.getScheme()) || !"scoreapp.example".equals(url.getHost()) || (url.getPort() != -1 && url.getPort() != 443)) return null;
    String path = url.getEncodedPath();
    // Entry names come from the encoded path, so percent escapes must match manifest keys
    // literally.
    if (path == null || !path.startsWith("/__native_engine__/")) return null;
    if (!"GET".equals(request.getMethod())) return error(405, "Method Not Allowed");
    try {
      Index i = index(context);
      // The prefix holds the revision, so a request for another revision gets 404.
      if (!path.startsWith(i.prefix)) return error(404, "Not Found");
      String entry = path.substring(i.prefix.length());
      String mime = i.mimes.get(entry);
      // For example, path "/__native_engine__/0123456789abcdef/main.js" gives entry "main.js",
      // which must be a manifest key.
      if (mime == null) return error(404, "Not Found");
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "no-store");
      headers.put("X-Content-Type-Options", "nosniff");
      headers.put("X-Raldatia-Bundled-Engine", i.revision);
      // If a listed asset is missing, open throws and the request gets 500.
      return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, context.getAssets().open(ROOT + entry));
    } catch (Exception error) {
      return error(500, "Bundled Engine Unavailable");
    }
  }

  private static Index index(Context context) throws Exception {
    // This fast path takes no lock once the Index is published.
    if (index != null) return index;
    synchronized (RaldatiaBundledEngine.class) {
      if (index == null) index = new Index(context.getApplicationContext());
      return index;
    }
  }

  private static WebResourceResponse error(int status, String reason) {
    return new WebResourceResponse("text/plain", "UTF-8", status, reason, Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
  }

  private static final class Index {
    final String revision;
    final String prefix;
    final Map<String, String> mimes = new HashMap<>();

    Index(Context context) throws Exception {
      String text;
      try (InputStream input = context.getAssets().open(ROOT + "manifest.json")) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        text = output.toString("UTF-8");
      }
      JSONObject root = new JSONObject(text);
      revision = root.getString("revision");
      prefix = root.getString("prefix");
      // Revision must be 16 lowercase hex characters, and prefix must embed it exactly.
      if (!revision.matches("[a-f0-9]{16}") || !prefix.equals("/__native_engine__/" + revision + "/")) throw new Exception("Invalid bundled engine index");
      JSONArray files = root.getJSONArray("files");
      for (int i = 0; i < files.length(); i++) {
        JSONObject file = files.getJSONObject(i);
        // If a path is listed twice, the later MIME type wins.
        mimes.put(file.getString("path"), file.getString("mime"));
      }
    }
  }
}
