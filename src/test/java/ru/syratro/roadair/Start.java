/*
 * The start command: runs the app under Robolectric against stubs/server.js. MainActivity is built
 * as Android would, each line typed on standard input ("method argument", for example
 * `start seed` or `command {"type":"ptt.request"}`) goes to the page's RoadAir bridge, and each
 * event that the page receives is printed. The service the bridge starts is created and given
 * each start intent; it is destroyed when it stops itself. End of input closes the app.
 */
package ru.syratro.roadair;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class Start {
    /** The page: prints each event that MainActivity hands to its onNative. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            try { System.out.println(new JSONArray("[" + script.substring(script.indexOf("onNative(") + 9, script.length() - 1) + "]").getString(0)); }
            catch (JSONException e) { System.out.println(script); }
        }
    }

    @Test public void run() throws Exception {
        StubServer.origin("--token", "seed");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null;) lines.add(line);
            } catch (Exception ignored) {}
            lines.add("\u0004");
        });
        input.setDaemon(true); input.start();
        // The user allows every permission, and the phone has its speaker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).addOutputDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf(page).getJavascriptInterface("RoadAir");
        ServiceController<RadioService> service = null;
        for (int startID = 1;; ) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if ("\u0004".equals(line)) break;
            if (line != null && !line.isBlank()) { 
                String[] parts = line.trim().split(" ", 2);
                try {
                    for (Method method : bridge.getClass().getMethods()) {
                        if (!method.getName().equals(parts[0])) continue;
                        Class<?>[] types = method.getParameterTypes();
                        String argument = parts.length > 1 ? parts[1] : "";
                        method.invoke(bridge, types.length == 0 ? new Object[0] : new Object[] {types[0] == int.class ? Integer.parseInt(argument) : argument});
                    }
                } catch (Exception e) { System.out.println("# " + e); }
            }
            for (Intent start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(RadioService.class, start).create();
                service.withIntent(start).startCommand(0, startID++);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; System.out.println("# service stopped"); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }
}
