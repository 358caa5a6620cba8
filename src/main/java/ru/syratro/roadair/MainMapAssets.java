/*
 * Serves a packaged web app to a WebView from APK assets under main-app/, limited to the file
 * names listed in main-app/manifest.json, which the constructor reads into a set. Construction
 * first deletes old offline map files and their preference keys, then reads the manifest. response
 * maps a request under /app/ on one fixed HTTPS host to a listed asset and picks its MIME type
 * from the extension. It returns null for anything else, so the WebView loads that request
 * normally.
 */
package ru.syratro.roadair;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

final class MainMapAssets {
    private final Context context;
    private final Set<String> assets = new HashSet<>();

    /**
     * Throws if the manifest is missing or is not a JSON array of strings, so no instance exists
     * without its allow-list.
     */
    MainMapAssets(Context context) throws Exception {
        this.context = context;
        clearRetiredMapCache();
        try (InputStream stream = context.getAssets().open("main-app/manifest.json")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the whole stream in 4 KB chunks until read reports end of stream with -1.
            for (int count; (count = stream.read(buffer)) != -1;) data.write(buffer, 0, count);
            JSONArray files = new JSONArray(data.toString("UTF-8"));
            for (int index = 0; index < files.length(); index++) assets.add(files.getString(index));
        }
    }

    /**
     * Any IOException from resolving canonical paths ends the cleanup silently, and construction
     * continues.
     */
    private void clearRetiredMapCache() {
        try {
            File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) return;
            File root = directory.getCanonicalFile();
            File cache = new File(root, "offline-maps").getCanonicalFile();
            // Stops unless the canonical cache directory is still a direct child of the canonical
            // downloads directory, for example when offline-maps resolves somewhere else through a
            // link.
            if (!root.equals(cache.getParentFile())) return;
            File[] files = cache.listFiles();
            if (files != null) for (File file : files) {
                // Deletes only regular files whose canonical parent is the cache directory and
                // whose name matches the pattern: a ru- prefixed .pmtiles file, optionally with a
                // .resume suffix and an optional 32-hex tail.
                if (file.isFile() && cache.equals(file.getCanonicalFile().getParentFile()) &&
                    file.getName().matches(
                        "ru-[a-z0-9-]+\\.pmtiles(?:\\.resume(?:-[a-f0-9]{32})?)?"))
                    file.delete();
            }
            SharedPreferences preferences = context.getSharedPreferences("offline_maps",
                Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            // Keys come from a snapshot taken by getAll; removals are queued on one editor and
            // written together by apply.
            for (String key : preferences.getAll().keySet()) {
                if (key.startsWith("installed_") || key.startsWith("pending_") ||
                    key.equals("main_region")) edit.remove(key);
            }
            edit.apply();
        } catch (IOException ignored) {}
    }

    WebResourceResponse response(WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Any other scheme or host, or a port other than the default or 443, returns null.
        if (!"https".equals(uri.getScheme()) || !"assets.example".equals(uri.getHost()) ||
            (uri.getPort() != -1 && uri.getPort() != 443)) return null;
        String path = uri.getPath();
        if (path == null || !path.startsWith("/app/")) return null;
        String name = path.substring("/app/".length());
        // A bare /app/ path maps to index.html.
        if (name.isEmpty()) name = "index.html";
        // Only names listed in the manifest are served; all others return null.
        if (!assets.contains(name)) return null;
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Cache-Control", "no-cache");
        String type = name.endsWith(".js") || name.endsWith(".mjs") ? "application/javascript"
            : name.endsWith(".css") ? "text/css"
            : name.endsWith(".html") ? "text/html"
            : name.endsWith(".json") ? "application/json"
            : name.endsWith(".wasm") ? "application/wasm"
            : name.endsWith(".svg") ? "image/svg+xml"
            : name.endsWith(".png") ? "image/png"
            : name.endsWith(".webp") ? "image/webp" : "application/octet-stream";
        try {
            // Text-like types (text, JavaScript, JSON, SVG) are declared UTF-8; binary types pass
            // a null encoding.
            return new WebResourceResponse(type,
                type.startsWith("text/") || type.contains("javascript") ||
                    type.contains("json") || type.contains("svg") ? "UTF-8" : null,
                200, "OK", headers, context.getAssets().open("main-app/" + name));
        } catch (IOException failure) {
            // A listed asset that fails to open yields an empty 404 instead of null, so the
            // request is not passed on to normal loading.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                headers, new ByteArrayInputStream(new byte[0]));
        }
    }
}
