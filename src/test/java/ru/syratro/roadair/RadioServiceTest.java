/*
 * Drives RadioService under Robolectric against the stub server. Each test grants the permissions
 * it needs and starts the service with a refresh extra. It then attaches a listener that collects
 * page events and waits for native.ready and session.ready. A second client, Peer, records what
 * the server relays and can send into the session, so tests see voice frames, push-to-talk, calls
 * and location from the other side. Timed behaviour is driven by advancing the shadow clock, while
 * await idles the main looper.
 */
package ru.syratro.roadair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.syratro.roadair.StubServer.any;
import static ru.syratro.roadair.StubServer.await;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Events are appended while await polls the list, so a copy-on-write list keeps each read
     * consistent.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ServiceController<RadioService> controller;
    private RadioService service;
    private StubServer.Peer peer;

    @Before public void server() throws Exception { StubServer.origin(StubServer.TEST_OPTIONS); }

    /**
     * The service is destroyed before the peer closes, and either step is skipped if the test
     * never reached start.
     */
    @After public void stop() {
        if (controller != null) controller.destroy();
        if (peer != null) peer.close();
    }

    /**
     * Permissions are granted before create so the service sees them when it starts, and the Peer
     * joins first, so the service's traffic reaches it.
     */
    private void start(String refresh, String... permissions) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        peer = new StubServer.Peer();
        // startCommand with start ID 1 delivers the refresh extra, and later tests reuse the
        // controller with ID 2 for a second intent.
        controller = Robolectric.buildService(RadioService.class, new Intent().putExtra("refresh", refresh)).create().startCommand(0, 1);
        service = controller.get();
        service.attach(events::add);
        await(() -> any(events, "native.ready") && any(events, "session.ready"));
    }

    private String userID() throws Exception {
        // Reads data.user.id from the first session.ready event, so it needs start to have run;
        // without one the test fails with an AssertionError.
        for (String event : events) if (event.contains("session.ready")) return new JSONObject(event).getJSONObject("data").getJSONObject("user").getString("id");
        throw new AssertionError("no session");
    }

    /**
     * elapsedMs is converted to nanoseconds because Location keeps its elapsed-realtime stamp in
     * nanoseconds.
     */
    private static Location fix(double latitude, double longitude, long elapsedMs) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude); location.setLongitude(longitude); location.setAccuracy(20);
        location.setTime(System.currentTimeMillis()); location.setElapsedRealtimeNanos(elapsedMs * 1_000_000);
        return location;
    }

    private static long count(List<String> events, String fragment) { return events.stream().filter(event -> event.contains(fragment)).count(); }

    @Test public void connectsSendsSavedRangeReplaysStateAndReloads() throws Exception {
        // A saved radius of 30 must be sent to the server on connect and reported back as a
        // radio.range event with km 30.
        context.getSharedPreferences("roadair_radio", Context.MODE_PRIVATE).edit().putInt("radius", 30).commit();
        start("");
        await(() -> any(events, "\"type\":\"radio.range\",\"data\":{\"km\":30}"));
        List<String> replay = new CopyOnWriteArrayList<>();
        // A listener attached later still receives native.ready and session.ready, so the current
        // state is replayed on attach.
        service.attach(replay::add);
        await(() -> any(replay, "native.ready") && any(replay, "session.ready"));
        // A reload must first report native.disconnected and then a second native.ready, giving
        // two in total.
        service.reloadConnection();
        await(() -> any(replay, "native.disconnected") && count(replay, "native.ready") == 2);
    }

    /** The microphone hears a 440 Hz tone in real time. */
    private static void speak() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // Each read restarts the sine at index 0 with 16 kHz samples, and the 8000
                // amplitude stays well inside the short range.
                for (int i = 0; i < size; i++) audio[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16_000));
                // Sleeping 20 ms per read paces capture like a live microphone, and an interrupt
                // ends the source with -1.
                try { Thread.sleep(20); } catch (InterruptedException stopped) { return -1; }
                return size;
            }
        });
    }

    @Test public void pushToTalkSendsOpusFramesAndReleasesAtDeadline() throws Exception {
        speak();
        start("", Manifest.permission.RECORD_AUDIO);
        service.command("{\"type\":\"ptt.request\"}");
        // Three frames must reach the peer, and the third is parsed and decoded to check it is a
        // full 320-sample Opus frame.
        await(() -> peer.frames.size() >= 3);
        try (OpusCodec.Decoder decoder = new OpusCodec.Decoder()) {
            assertEquals(320, decoder.decode(VoicePacket.parse(peer.frames.get(2)).opus, false).length);
        }
        assertFalse(any(peer.events, "ptt.released"));
        // TEST_OPTIONS sets a 1 s push-to-talk grant, so advancing the clock 2 s passes the
        // deadline and must make the service release.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        await(() -> any(peer.events, "ptt.released"));
    }

    @Test public void playsVoiceAndConcealsALostFrame() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // A speaker output device is needed for the service to open playback.
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false);
        List<Integer> written = new CopyOnWriteArrayList<>();
        // Each AudioTrack write is recorded by its byte length.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        start("");
        try (OpusCodec.Encoder encoder = new OpusCodec.Encoder(24_000)) {
            // Sequence 2 is skipped, so four writes are expected: three received frames plus one
            // concealed frame in the gap.
            for (int sequence : new int[] {0, 1, 3}) peer.send(OpusCodecTest.frame(encoder, sequence));
        }
        await(() -> written.size() == 4);
        // Each write is 640 bytes, which is 320 16-bit samples, so the concealed frame has the
        // same size as a real one.
        assertEquals(List.of(640, 640, 640, 640), written);
    }

    @Test public void routeRefusesMissingBluetoothAndFallsBackToSpeaker() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false);
        start("");
        // With only the speaker present, asking for bluetooth must produce the refusal message
        // instead of a route change.
        service.setRoute("bluetooth");
        await(() -> any(events, "Bluetooth не подключён"));
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        shadowOf(audio).addOutputDevice(headset, true);
        service.setRoute("bluetooth");
        await(() -> any(events, "\"route\":\"bluetooth\""));
        // Removing the connected headset must switch the route to speaker, store it in
        // preferences, and make that the last event sent.
        shadowOf(audio).removeOutputDevice(headset, true);
        await(() -> "speaker".equals(context.getSharedPreferences("roadair_radio", Context.MODE_PRIVATE).getString("route", "")) && events.get(events.size() - 1).contains("\"route\":\"speaker\""));
    }

    @Test public void privateCallRingsGoesActiveAndEndsAndDropsAStaleEnd() throws Exception {
        speak();
        start("", Manifest.permission.RECORD_AUDIO);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // A call start addressed to this session's own user must ring on the page and post
        // notification 185.
        peer.send("{\"type\":\"help.call\",\"data\":{\"action\":\"start\",\"id\":7,\"user_id\":\"" + userID() + "\"}}");
        await(() -> any(events, "help.call.ringing") && shadowOf(notifications).getNotification(185) != null);
        service.command("{\"type\":\"help.call\",\"data\":{\"action\":\"accept\",\"id\":7}}");
        await(() -> any(events, "help.call.active"));
        // Accepting the call must cancel the ringing notification.
        assertNull(shadowOf(notifications).getNotification(185));
        // A PTT release from the page leaves the call's microphone on.
        service.command("{\"type\":\"ptt.release\"}");
        // Frames sent after the release are counted from here, and at least three more must arrive
        // while the call is active.
        int sent = peer.frames.size();
        await(() -> peer.frames.size() > sent + 2);
        peer.send("{\"type\":\"help.call\",\"data\":{\"action\":\"end\",\"id\":7}}");
        await(() -> any(events, "\"help.call.ended\",\"data\":{\"id\":7"));

        // The page ends call 8 itself, so the server's ended event for it is refused.
        peer.send("{\"type\":\"help.call\",\"data\":{\"action\":\"start\",\"id\":8,\"user_id\":\"" + userID() + "\"}}");
        await(() -> any(events, "\"help.call.ringing\",\"data\":{\"id\":8"));
        service.command("{\"type\":\"help.call\",\"data\":{\"action\":\"accept\",\"id\":8}}");
        await(() -> any(events, "\"help.call.active\",\"data\":{\"id\":8"));
        // Ending call 8 from the page, then waiting for the range event sent after it, gives any
        // server ended event for 8 time to arrive before the check.
        service.command("{\"type\":\"help.call\",\"data\":{\"action\":\"end\",\"id\":8}}");
        service.command("{\"type\":\"radio.range\",\"data\":{\"km\":50}}");
        await(() -> any(events, "\"km\":50"));
        assertFalse(any(events, "\"help.call.ended\",\"data\":{\"id\":8"));
    }

    @Test public void freshFixGoesToPageAndServerAndStaleFixIsNotUsed() throws Exception {
        LocationManager locations = context.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Five minutes on the clock let a fix stamped three minutes ago keep a positive elapsed
        // time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(55.75, 37.62, SystemClock.elapsedRealtime() - 180_000));
        start("", Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A 180 000 ms old fix is stale, so it must be reported neither to the page nor to the
        // server.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(any(events, "native.location"));

        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(55.75, 37.62, SystemClock.elapsedRealtime()));
        service.startLocation();
        await(() -> any(events, "native.location") && any(peer.events, "location.update"));
        String origin = StubServer.origin();
        // A fresh fix inside the territory must also leave a territory=ok cookie for the server's
        // origin.
        await(() -> String.valueOf(CookieManager.getInstance().getCookie(origin)).contains("territory=ok"));
    }

    @Test public void stationaryDeviceStretchesTheIntervalTo10Seconds() throws Exception {
        LocationManager locations = context.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start("", Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).simulateLocation(LocationManager.NETWORK_PROVIDER, fix(55.75, 37.62, SystemClock.elapsedRealtime()));
        shadowOf(Looper.getMainLooper()).idle();
        // The first fix sets a 1000 ms update interval.
        assertEquals(1000, shadowOf(locations).getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // After 61 s the device has moved only about 4.4 m (0.00004 degrees of latitude), so it
        // counts as stationary and the interval stretches to 10 000 ms.
        shadowOf(locations).simulateLocation(LocationManager.NETWORK_PROVIDER, fix(55.75004, 37.62, SystemClock.elapsedRealtime()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10_000, shadowOf(locations).getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        // A car at 40 km/h, 11 m on from the last fix, is moving.
        Location driving = fix(55.75014, 37.62, SystemClock.elapsedRealtime());
        driving.setSpeed(11.1f);
        shadowOf(locations).simulateLocation(LocationManager.NETWORK_PROVIDER, driving);
        shadowOf(Looper.getMainLooper()).idle();
        // A moving fix restores the 1000 ms interval.
        assertEquals(1000, shadowOf(locations).getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
    }

    @Test public void territoryDenialStopsTheService() throws Exception {
        LocationManager locations = context.getSystemService(LocationManager.class);
        start("", Manifest.permission.ACCESS_COARSE_LOCATION);
        // A fix at latitude 10, longitude 10 lies outside the served territory, so the service
        // must report territory.denied and stop itself.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(10, 10, SystemClock.elapsedRealtime()));
        service.startLocation();
        await(() -> any(events, "territory.denied") && shadowOf(service).isStoppedBySelf());
    }

    @Test public void refreshRotatesTheTokenAndA401EndsTheSession() throws Exception {
        start("seed");
        service.requestRefresh();
        await(() -> any(events, "\"type\":\"native.refresh.result\",\"data\":{\"ok\":true"));
        // A successful refresh stores a new token in place of seed.
        assertNotEquals("seed", context.getSharedPreferences("roadair_radio", Context.MODE_PRIVATE).getString("refresh", "seed"));
        // A second start intent with start ID 2 replaces the token with one the server never
        // issued.
        controller.withIntent(new Intent().putExtra("refresh", "unknown")).startCommand(0, 2);
        service.requestRefresh();
        // The server refuses the unknown token, so the service ends the session, stops itself, and
        // removes the stored refresh token.
        await(() -> any(events, "native.session.ended") && shadowOf(service).isStoppedBySelf());
        assertFalse(context.getSharedPreferences("roadair_radio", Context.MODE_PRIVATE).contains("refresh"));
    }

    @Test public void silentLinkIsClosedAndReconnected() throws Exception {
        start("");
        // Advancing 31 s with no traffic must make the service treat the link as dead, report
        // native.disconnected, and connect again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        await(() -> any(events, "native.disconnected") && count(events, "native.ready") == 2);
    }

    @Test public void notificationStopActionStopsTheService() throws Exception {
        start("");
        // The stop action is the first action on the foreground notification.
        Notification.Action action = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals("Отключить", action.title);
        // Delivering the action's saved intent as a start command must make the service stop
        // itself.
        controller.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy(); controller = null;
        // Destroying the service must clear the static instance that the activity's bridge looks
        // up.
        assertNull(RadioService.instance);
    }
}
