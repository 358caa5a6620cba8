/*
 * Checks that MainActivity under Robolectric removes a retired offline map and its preference keys
 * and leaves other files and keys alone. It then checks that the page is served through the
 * WebView interceptor and that the RoadAir bridge starts RadioService. The request helper builds
 * the minimal GET request the interceptor needs. The @Before step starts the server before any
 * class reads its origin.
 */
package ru.syratro.roadair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A main-frame GET with no headers, the only shape of request the interceptor is handed here.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // The activity loads RadioService, whose ORIGIN is read once, so the server is started first.
    @Before public void server() throws Exception { StubServer.origin(StubServer.TEST_OPTIONS); }

    @Test public void opensServedPageAndStartsTheService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same offline-maps folder under the app's external downloads directory that the
        // activity cleans on start.
        File cache = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "offline-maps");
        cache.mkdirs();
        // The .pmtiles file is expected to be deleted as retired, while the unrelated text file
        // must survive.
        File retired = new File(cache, "ru-moscow.pmtiles"), kept = new File(cache, "notes.txt");
        retired.createNewFile(); kept.createNewFile();
        // commit writes synchronously, so the keys are in place before the activity is built and
        // reads them.
        context.getSharedPreferences("offline_maps", Context.MODE_PRIVATE).edit().putBoolean("installed_ru-moscow", true).putString("main_region", "ru-moscow").putBoolean("theme", true).commit();

        // setup runs create, start and resume, so all onCreate work, including the cleanup, is
        // done by the next line.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(retired.exists());
        assertTrue(kept.exists());
        // Only the theme key may remain, so both the installed flag and the main region for the
        // retired map must be gone.
        assertEquals(Map.of("theme", true), context.getSharedPreferences("offline_maps", Context.MODE_PRIVATE).getAll());

        // The WebView is the sole child of the content view because onCreate passes it straight to
        // setContentView.
        WebView page = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://assets.example/app/", shadowOf(page).getLastLoadedUrl());
        WebResourceResponse index = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("https://assets.example/app/"));
        assertEquals("text/html", index.getMimeType());
        // The served index must contain a call to the bridge's start method.
        assertTrue(new String(index.getData().readAllBytes(), "UTF-8").contains("RoadAir.start"));
        // A null response for a path the assets do not serve means the interceptor declines it.
        assertNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("https://assets.example/app/secret.js")));

        // The bridge is fetched from the shadow and called directly, as the page's JavaScript
        // would call RoadAir.start.
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(page).getJavascriptInterface("RoadAir");
        bridge.start("seed");
        // startForegroundService is recorded as a started service, so the intent carries both the
        // component and the refresh extra.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RadioService.class.getName(), started.getComponent().getClassName());
        assertEquals("seed", started.getStringExtra("refresh"));
        // The permission request made at the end of onCreate reached the activity.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }
}
