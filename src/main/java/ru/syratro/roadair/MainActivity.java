/*
 * The app's one screen: a WebView that shows the packaged web app through MainMapAssets, with a
 * bridge named RoadAir through which the page starts RadioService and sends it commands, and a
 * listener that hands each RadioService event to the page's onNative.
 */
package ru.syratro.roadair;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Owns the WebView and the asset server for its lifetime. RadioService runs separately and is
 * reached through its static instance field, which may be null at any time, so every call into it
 * checks first.
 */
public final class MainActivity extends Activity {
    private WebView page;
    private MainMapAssets assets;
    /**
     * The message is embedded as a quoted JSON string literal, so quotes or newlines in it cannot
     * break the script. The window.onNative guard turns events that arrive before the page defines
     * onNative into a no-op instead of a script error. This one instance is passed to both attach
     * and detach.
     */
    private final RadioService.Listener listener = message ->
        page.evaluateJavascript("window.onNative && onNative(" + JSONObject.quote(message) + ")", null);

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // onCreate cannot throw checked exceptions, so a failure to set up assets is rethrown
        // unchecked and the activity does not start.
        try { assets = new MainMapAssets(this); } catch (Exception e) { throw new IllegalStateException(e); }
        page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        page.setWebViewClient(new WebViewClient() {
            // Every request the WebView makes is offered to MainMapAssets; a null return leaves
            // the request to the WebView's normal loading.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return assets.response(request); }
        });
        // Methods of an object added this way run on a WebView background thread, not the main
        // thread.
        page.addJavascriptInterface(new Bridge(), "RoadAir");
        setContentView(page);
        // This host is answered by the interceptor above, from MainMapAssets.
        page.loadUrl("https://assets.example/app/");
        // The request code is not checked in the result callback below; any answer leads to the
        // same location check.
        requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        RadioService service = RadioService.instance;
        // Only an already running service is told to start location, and only once coarse location
        // is granted.
        if (service != null && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) service.startLocation();
    }
    /**
     * With waiting false, this attaches to a service that is already running and does not poll
     * when none is.
     */
    @Override protected void onResume() { super.onResume(); attach(false); }
    @Override protected void onDestroy() {
        RadioService service = RadioService.instance;
        // The listener is detached before the WebView is destroyed, so no event is evaluated on a
        // dead page; the service itself is not stopped here.
        if (service != null) service.detach(listener);
        page.destroy();
        super.onDestroy();
    }
    /** The service comes up after startForegroundService returns, so a start waits for it. */
    private void attach(boolean waiting) {
        RadioService service = RadioService.instance;
        // When waiting, this retries every 100 ms until the instance appears; isDestroyed ends the
        // retries if the activity goes away first.
        if (service != null) service.attach(listener);
        else if (waiting && !isDestroyed()) page.postDelayed(() -> attach(true), 100);
    }

    /**
     * Exposed to page script as window.RoadAir. Every method except start forwards to the running
     * service and does nothing when none is running.
     */
    final class Bridge {
        @JavascriptInterface public void start(String refresh) {
            // The page's refresh token travels to the service as the "refresh" extra of the start
            // intent.
            startForegroundService(new Intent(MainActivity.this, RadioService.class).putExtra("refresh", refresh));
            // Posted to the main thread because this method runs on a bridge thread, and called
            // with waiting true so attach keeps polling until the service exists.
            page.post(() -> attach(true));
        }
        @JavascriptInterface public void command(String message) { RadioService service = RadioService.instance; if (service != null) service.command(message); }
        @JavascriptInterface public void setRoute(String route) { RadioService service = RadioService.instance; if (service != null) service.setRoute(route); }
        @JavascriptInterface public void setVolume(int percent) { RadioService service = RadioService.instance; if (service != null) service.setVolume(percent); }
        @JavascriptInterface public void requestRefresh() { RadioService service = RadioService.instance; if (service != null) service.requestRefresh(); }
        @JavascriptInterface public void reloadConnection() { RadioService service = RadioService.instance; if (service != null) service.reloadConnection(); }
        @JavascriptInterface public void releasePTT() { RadioService service = RadioService.instance; if (service != null) service.releasePTT(); }
    }
}
