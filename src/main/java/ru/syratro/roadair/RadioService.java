/*
 * Runs as a foreground Android service that keeps a WebSocket link to the server, relays JSON
 * events between it and an attached UI listener, and carries push-to-talk and help-call voice as
 * Opus packets. A 250 ms heartbeat on the jobs thread reconnects, pings, closes silent links and
 * enforces the transmission deadline, while onClose refreshes the session and reconnects after 3
 * s. Microphone audio is encoded on the capture thread and sent as binary frames; received frames
 * are decoded on the single playback thread and written to an AudioTrack that stays muted until
 * routed to the chosen speaker or Bluetooth output. Location fixes feed a throttled territory
 * check, the UI and the server, and the state map caches recent server events so a newly attached
 * listener can be brought up to date.
 */
package ru.syratro.roadair;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public final class RadioService extends Service implements LocationListener {
    /**
     * Receives each outgoing event as a JSON string with a type and optional data; deliver posts
     * every call to the main thread.
     */
    interface Listener { void event(String message); }

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance is
     * running.
     */
    static volatile RadioService instance;
    // The roadair.origin system property points the service at another server.
    private static final String ORIGIN = System.getProperty("roadair.origin", "https://service.example");
    /**
     * Bits per second given to each Opus encoder created in startMicrophone.
     */
    private static final int BITRATE = 24_000;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs the heartbeat, connect attempts, reconnect delays and session refreshes on one thread,
     * so these never run at the same time.
     */
    private final ScheduledExecutorService jobs = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs the microphone read, encode and send loop started by startMicrophone.
     */
    private final ExecutorService capture = Executors.newSingleThreadExecutor();
    /**
     * One worker with a queue of six; when the queue is full the oldest waiting task is dropped,
     * so a backlog loses stale voice packets instead of adding delay. Example: with one packet
     * playing and six queued, a new arrival evicts the earliest queued one.
     */
    private final ThreadPoolExecutor playback = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(6), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Keyed by event type; holds the last raw server message of each cached type so attach can
     * replay it to a new listener.
     */
    private final Map<String, String> state = new ConcurrentHashMap<>();
    private volatile Listener listener;
    private volatile WebSocketClient socket;
    /**
     * route is either bluetooth or speaker; lastPosition holds the last native.location message
     * sent to the UI.
     */
    private volatile String userID = "", refreshToken = "", route = "bluetooth", lastPosition = "";
    private OpusCodec.Decoder voiceDecoder;
    /**
     * -1 means no packet has been decoded yet; closeVoiceDecoder puts both back to -1.
     */
    private long voiceStream = -1, voiceSequence = -1;
    /**
     * held means the user is pressing PTT, talking means the server granted the floor to this
     * user, recording means a capture loop is running, and privateCall keeps the microphone on
     * without PTT.
     */
    private volatile boolean stopped, connecting, held, talking, recording, codecErrorReported, privateCall;
    /**
     * transmissionDeadline is the wall-clock time at which the heartbeat forces a release;
     * lastTerritoryCheck throttles checkTerritory; locationInterval is the current update period
     * in ms.
     */
    private volatile long transmissionDeadline = 0, lastTerritoryCheck = 0, locationInterval = 1000;
    private final PrivateCallSession call = new PrivateCallSession();
    private final RadioHealth health = new RadioHealth();
    private final GPSCadence cadence = new GPSCadence();
    /**
     * Previous fix, used to measure the distance moved between fixes for the cadence.
     */
    private android.location.Location previousFix;
    /**
     * Territory requests use their own thread so a slow HTTP call cannot delay the heartbeat on
     * jobs.
     */
    private final ExecutorService territoryNetwork = Executors.newSingleThreadExecutor();
    private volatile AudioRecord recorder;
    private SharedPreferences prefs;
    private AudioManager audioManager;
    /**
     * Any output device being added or removed re-evaluates the route; the callback runs on the
     * main handler it is registered with below.
     */
    private final AudioDeviceCallback outputDevices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] devices) { refreshOutput(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) { refreshOutput(); }
    };
    private LocationManager locations;
    private PowerManager.WakeLock wake;
    private ScheduledFuture<?> heartbeat;
    private AudioTrack track;
    private AudioFocusRequest focus;
    private AcousticEchoCanceler echo;
    /**
     * Playback gain from 0 to 1, applied only once the track is routed to the chosen output.
     */
    private float volume = 1f;
    /**
     * True only while the track is routed to a device that matches route.
     */
    private boolean outputReady;
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences("roadair_radio", MODE_PRIVATE);
        refreshToken = prefs.getString("refresh", "");
        route = prefs.getString("route", "bluetooth");
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Normal mode and no SCO link keep voice on media outputs, which is what matchesOutput
        // accepts for Bluetooth.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        // With no saved choice, Bluetooth is picked when a Bluetooth output is present, else the
        // speaker.
        if (!prefs.contains("route")) route = findOutput("bluetooth") != null ? "bluetooth" : "speaker";
        // A saved Bluetooth route falls back to the speaker here when no Bluetooth output exists,
        // without overwriting the saved choice.
        if (route.equals("bluetooth") && findOutput("bluetooth") == null) route = "speaker";
        audioManager.registerAudioDeviceCallback(outputDevices, main);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("radio", "Помощь в дороге", NotificationManager.IMPORTANCE_LOW));
        // The service enters the foreground at once, before any microphone use, with the media
        // type and location when permitted.
        foreground(false);
        // The partial wake lock keeps the CPU running for the heartbeat, audio and location with
        // the screen off; onDestroy releases it.
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RoadAir:radio");
        wake.acquire();
        // First tick after 1 ms, then every 250 ms until jobs is shut down.
        heartbeat = jobs.scheduleAtFixedRate(() -> {
            if (stopped) return;
            // A missing or closed socket triggers connect, which itself returns while a reconnect
            // is pending.
            if (socket == null || socket.isClosed()) { connect(); return; }
            // A link still opening, or open but silent, past its timeout is closed, and onClose reconnects.
            if (health.expired(!socket.isOpen(), SystemClock.elapsedRealtime())) { socket.closeConnection(CloseFrame.ABNORMAL_CLOSE, "timeout"); return; }
            if (!socket.isOpen()) return;
            // ping is sent only when health reports one is due, not on every tick.
            if (health.pingDue(SystemClock.elapsedRealtime())) sendRaw("{\"type\":\"ping\"}");
            // While this user holds a granted floor, ptt.hold is sent on every tick, about four
            // times a second.
            if (held && talking) {
                // The deadline comes from tot_seconds in ptt.granted; passing it releases PTT
                // locally and on the server.
                if (System.currentTimeMillis() >= transmissionDeadline) { releasePTT(); return; }
                sendRaw("{\"type\":\"ptt.hold\"}");
            }
        }, 1, 250, TimeUnit.MILLISECONDS);
        startLocation();
    }
    /**
     * Builds the ongoing notification with id 184 and re-enters the foreground; it is called again
     * whenever recording changes so the microphone type and text follow capture. The location type
     * is added only if coarse location is granted. A failure is reported as native.error instead
     * of crashing.
     */
    private void foreground(boolean microphone) {
        try {
            int type = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ?
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            if (microphone) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The stop action reaches onStartCommand, which stops the service.
            PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, RadioService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, "radio").setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle("Помощь в дороге")
                    .setContentText(microphone ? "Микрофон включён · передача" : "Приём эфира активен").setContentIntent(open).setOngoing(true)
                    .addAction(new Notification.Action.Builder(null, "Отключить", stop).build()).build();
            // API 29 and later accept the service type; older versions take only the notification.
            if (Build.VERSION.SDK_INT >= 29) startForeground(184, notification, type);
            else startForeground(184, notification);
        } catch (Exception e) {
            emit("native.error", data("message", "Не удалось включить фоновую связь. Проверьте разрешения приложения."));
        }
    }
    /**
     * A stop action ends the service; otherwise a non-empty refresh extra replaces and persists
     * the token, and a connect is queued on jobs. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int start) {
        if (intent != null && "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        if (intent != null) {
            String token = intent.getStringExtra("refresh");
            if (token != null && !token.isEmpty()) { refreshToken = token; prefs.edit().putString("refresh", token).apply(); }
        }
        jobs.execute(this::connect);
        return START_NOT_STICKY;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Closing the socket leads to onClose, which runs the refresh-and-reconnect path after 3 s.
     */
    void reloadConnection() { WebSocketClient current = socket; if (current != null) current.close(); }
    /**
     * ok is true only when the refresh succeeded and issued a new token; temporary is true when it
     * returned true but the token is unchanged. Example: a 500 reply leaves the token as is,
     * giving ok false and temporary true; a 401 makes both false.
     */
    void requestRefresh() { jobs.execute(() -> { String old = refreshToken; boolean succeeded = refreshSession(); JSONObject result = data("ok", succeeded && !old.equals(refreshToken)); try { result.put("temporary", succeeded && old.equals(refreshToken)); } catch (Exception ignored) {} emit("native.refresh.result", result); }); }
    /**
     * Replays to a newly attached listener, in order: the refresh token, readiness and each cached
     * server event if the socket is open, the last position, and the audio output state.
     */
    void attach(Listener client) {
        listener = client;
        if (!refreshToken.isEmpty()) emit("native.refresh", data("refresh_token", refreshToken));
        if (socket != null && socket.isOpen()) { emit("native.ready", null); for (String event : state.values()) deliver(event); }
        if (!lastPosition.isEmpty()) deliver(lastPosition);
        emitOutputState();
    }
    /**
     * Only clears the listener if it is the same one, so a late detach from an old client does not
     * drop a newer one.
     */
    void detach(Listener client) { if (listener == client) listener = null; }
    /**
     * The listener is captured now and compared again on the main thread, so a message is dropped
     * if the listener changed before the post runs.
     */
    private void deliver(String message) { Listener current = listener; if (current == null) return; main.post(() -> { if (listener == current) current.event(message); }); }
    /**
     * Wraps the value as type plus optional data; with a null value the data key is omitted.
     */
    private void emit(String type, JSONObject value) { try { JSONObject item = new JSONObject().put("type", type); if (value != null) item.put("data", value); deliver(item.toString()); } catch (Exception ignored) {} }
    private static JSONObject data(String key, Object value) { JSONObject object = new JSONObject(); try { object.put(key, value); } catch (Exception ignored) {} return object; }
    /**
     * Skips while stopped, while a connect or reconnect is pending, or while the current socket is
     * open or still opening.
     */
    private void connect() {
        if (stopped || connecting || (socket != null && (socket.isOpen() || !socket.isClosed()))) return;
        connecting = true;
        try {
            // Cookies from the WebView cookie store are sent with the handshake so the socket
            // shares the web session.
            String cookies = CookieManager.getInstance().getCookie(ORIGIN);
            Map<String, String> headers = new HashMap<>();
            if (cookies != null) headers.put("Cookie", cookies);
            headers.put("Origin", ORIGIN);
            WebSocketClient client = new WebSocketClient(URI.create(ORIGIN.replaceFirst("^http", "ws") + "/v1/realtime?codec=opus-v1"), headers) {
                // Turns on host name checking for the TLS handshake.
                @Override protected void onSetSSLParameters(SSLParameters parameters) { parameters.setEndpointIdentificationAlgorithm("HTTPS"); }
                @Override public void onOpen(ServerHandshake handshake) {
                    // Each callback compares socket with this, so events from a replaced client
                    // are ignored, and a replaced client that opens late closes itself.
                    if (socket != this) { close(); return; }
                    connecting = false; health.opened(SystemClock.elapsedRealtime());
                    // On open the saved radius, 100 km by default, is sent to the server before
                    // the UI is told the link is ready.
                    sendRaw("{\"type\":\"radio.range\",\"data\":{\"km\":" + prefs.getInt("radius", 100) + "}}");
                    emit("native.ready", null); startLocation();
                }
                @Override public void onMessage(String message) {
                    if (socket != this) return;
                    // Any text or binary frame counts as activity for the silence timeout.
                    health.received(SystemClock.elapsedRealtime());
                    try {
                        JSONObject object = new JSONObject(message); JSONObject data = object.optJSONObject("data"); String type = object.optString("type");
                        // A call event that the session refuses is neither acted on nor delivered.
                        if (type.matches("help\\.call\\.(ringing|waiting|active|ended|error)") && !call.event(type.substring(10), data.optLong("id"), data.optString("nonce"))) return;
                        // The server refusing the territory forwards the message, then stops the
                        // service on the main thread.
                        if (type.equals("territory.denied")) { deliver(message); main.post(RadioService.this::stopSelf); return; }
                        if (type.equals("radio.range")) {
                            int km = data.optInt("km", 100);
                            // A radius from the server is saved only in the range 1 to 100 km;
                            // other values are ignored but the message is still delivered.
                            if (km >= 1 && km <= 100) prefs.edit().putInt("radius", km).apply();
                        }
                        // radio.air and ptt.state exclude each other in the cache, so a replay
                        // shows only the latest channel state.
                        if (type.equals("radio.air")) { state.remove("ptt.state"); state.put(type, message); }
                        // The user id saved here is what marks a later ptt.granted as meant for
                        // this device.
                        if (type.equals("session.ready")) { userID = data.getJSONObject("user").getString("id"); state.put(type, message); }
                        if (type.equals("radio.settings") || type.equals("presence.count") || type.equals("location.snapshot") || type.equals("ptt.cooldown") || type.equals("help.call.ringing") || type.equals("help.call.waiting")) state.put(type, message);
                        // ptt.granted is cached under the ptt.state key with its type rewritten to
                        // ptt.state.
                        if (type.equals("ptt.granted") || type.equals("ptt.state")) { state.remove("radio.air"); state.put("ptt.state", new JSONObject(message).put("type", "ptt.state").toString()); }
                        if (type.equals("help.call.ringing")) showIncomingCall(data.optString("nickname"));
                        // A grant arriving after the user let go is handed back at once; otherwise
                        // the deadline is now plus tot_seconds, e.g. the default 10 gives 10 000
                        // ms, and capture starts.
                        if (type.equals("ptt.granted") && data.optString("user_id").equals(userID)) {
                            if (!held) { sendRaw("{\"type\":\"ptt.release\"}"); return; }
                            talking = true; transmissionDeadline = System.currentTimeMillis() + data.optInt("tot_seconds", 10) * 1000L; startMicrophone();
                        }
                        // Outside a private call, the end of a transmission stops capture and
                        // tears down playback on the playback thread, after any queued packets.
                        if (type.equals("ptt.released") || type.equals("ptt.denied")) { held = false; talking = false; state.remove("ptt.state"); if (!privateCall) { stopMicrophone(); playback.execute(RadioService.this::releasePlayback); } }
                        // An active call cancels the incoming-call notification 185 and sets
                        // privateCall, which keeps the capture loop running without PTT.
                        if (type.equals("help.call.active")) { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(185); privateCall = true; startMicrophone(); state.put(type, message); state.remove("help.call.ringing"); state.remove("help.call.waiting"); }
                        if (type.equals("help.call.ended")) { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(185); privateCall = false; state.remove("help.call.active"); state.remove("help.call.ringing"); state.remove("help.call.waiting"); stopMicrophone(); }
                        // Every message that did not return earlier is forwarded to the UI, cached
                        // or not.
                        deliver(message);
                    } catch (Exception ignored) {}
                }
                @Override public void onMessage(java.nio.ByteBuffer message) {
                    // Frames larger than VoicePacket.MAX are dropped before copying.
                    if (socket != this || message.remaining() > VoicePacket.MAX) return;
                    health.received(SystemClock.elapsedRealtime());
                    // The bytes are copied to an array so the playback task does not read the
                    // buffer after this callback returns.
                    byte[] opusPacket = new byte[message.remaining()]; message.get(opusPacket);
                    playback.execute(() -> playOpus(opusPacket));
                }
                @Override public void onClose(int code, String reason, boolean remote) {
                    if (socket != this) return;
                    // connecting is set so calls to connect, including those from the heartbeat,
                    // return during the 3 s wait; PTT and call state are cleared and capture
                    // stops.
                    connecting = true; held = talking = privateCall = false; stopMicrophone(); state.remove("help.call.active"); emit("native.disconnected", null);
                    // The reconnect runs only if this client is still current; if refreshSession
                    // returns false, connecting stays true, so no further connect is made.
                    jobs.schedule(() -> { if (!stopped && socket == this) { socket = null; if (!refreshSession()) return; connecting = false; connect(); } }, 3, TimeUnit.SECONDS);
                }
                @Override public void onError(Exception error) { if (socket == this) emit("native.disconnected", null); }
            };
            // socket is assigned before connect so the callbacks pass their socket == this check.
            health.connecting(SystemClock.elapsedRealtime()); socket = client; client.setConnectionLostTimeout(40); client.connect();
        } catch (Exception e) { socket = null; connecting = false; jobs.schedule(this::connect, 5, TimeUnit.SECONDS); }
    }
    /**
     * Returns false only when stopped or on a 401; no token, another status code or any exception
     * return true so the caller reconnects with the cookies it already has. A 401 forgets the
     * token, tells the UI the session ended and stops the service.
     */
    private boolean refreshSession() {
        if (stopped) return false;
        if (refreshToken.isEmpty()) return true;
        try {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(ORIGIN + "/v1/auth/refresh").openConnection();
            http.setRequestMethod("POST"); http.setConnectTimeout(8000); http.setReadTimeout(8000); http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json"); String cookies = CookieManager.getInstance().getCookie(ORIGIN); if (cookies != null) http.setRequestProperty("Cookie", cookies);
            try (java.io.OutputStream out = http.getOutputStream()) { out.write(data("refresh_token", refreshToken).toString().getBytes("UTF-8")); }
            int code = http.getResponseCode();
            if (code == 401) { prefs.edit().remove("refresh").apply(); refreshToken = ""; emit("native.session.ended", null); stopSelf(); return false; }
            if (code != 200) { http.disconnect(); return true; }
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            // Reads the whole reply body in 2 KB chunks before parsing it as JSON.
            try (java.io.InputStream input = http.getInputStream()) { byte[] chunk = new byte[2048]; int length; while ((length = input.read(chunk)) != -1) bytes.write(chunk, 0, length); }
            JSONObject result = new JSONObject(bytes.toString("UTF-8"));
            refreshToken = result.getString("refresh_token"); prefs.edit().putString("refresh", refreshToken).apply();
            // Every Set-Cookie header is stored in the WebView cookie store, and flush persists
            // it, so the next handshake sends the new cookies.
            for (Map.Entry<String, List<String>> header : http.getHeaderFields().entrySet()) if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) for (String value : header.getValue()) CookieManager.getInstance().setCookie(ORIGIN, value);
            CookieManager.getInstance().flush();
            emit("native.refresh", data("refresh_token", refreshToken));
            http.disconnect();
            return true;
        } catch (Exception ignored) { return true; }
    }
    /**
     * Applies local effects of a UI message, then forwards the same text to the server; messages
     * over 12 000 characters, unparsable ones and ping are not sent.
     */
    void command(String message) {
        if (stopped || message.length() > 12000) return;
        try {
            JSONObject object = new JSONObject(message); String type = object.optString("type");
            if (type.equals("radio.range")) {
                JSONObject data = object.optJSONObject("data");
                int km = data == null ? 100 : data.optInt("km", 100);
                // A missing data object counts as 100 km; only 1 to 100 km is saved.
                if (km >= 1 && km <= 100) prefs.edit().putInt("radius", km).apply();
            }
            // A PTT request during a private call is dropped without reaching the server;
            // otherwise held is set and capture waits for ptt.granted.
            if (type.equals("ptt.request")) { if (privateCall) return; held = true; }
            if (type.equals("ptt.release")) { held = false; talking = false; if (!privateCall) stopMicrophone(); }
            // start begins a call session with the given id; end closes it and stops capture.
            if (type.equals("help.call") && "start".equals(object.optJSONObject("data").optString("action"))) call.begin(object.optJSONObject("data").optLong("id"));
            if (type.equals("help.call") && "end".equals(object.optJSONObject("data").optString("action"))) { call.end(); privateCall = false; stopMicrophone(); }
            if (type.equals("ping")) return;
            sendRaw(message);
        } catch (Exception ignored) {}
    }
    /**
     * Messages are dropped without error when no socket is open.
     */
    private void sendRaw(String message) { WebSocketClient current = socket; if (current == null || !current.isOpen()) return; try { current.send(message); } catch (Exception ignored) {} }
    /**
     * Used on deadline expiry, on a grant that arrives after release, and on microphone failures;
     * during a private call the microphone stays on.
     */
    void releasePTT() { held = talking = false; state.remove("ptt.state"); if (!privateCall) { stopMicrophone(); playback.execute(this::releasePlayback); } sendRaw("{\"type\":\"ptt.release\"}"); }
    /**
     * Synchronized with stopMicrophone; returns at once if already recording, and a missing record
     * permission releases PTT with an error to the UI.
     */
    private synchronized void startMicrophone() {
        if (recording || stopped) return;
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { releasePTT(); emit("native.error", data("message", "Разрешите микрофон и снова удерживайте PTT")); return; }
        OpusCodec.Encoder encoder = null;
        try {
            OpusCodec.Encoder opusEncoder = new OpusCodec.Encoder(BITRATE);
            encoder = opusEncoder;
            // The foreground type is switched to include the microphone before recording starts.
            foreground(true);
            int minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // 16 kHz mono 16-bit; the buffer is at least 1280 bytes, 640 samples or 40 ms.
            AudioRecord next = new AudioRecord(MediaRecorder.AudioSource.MIC, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 1280));
            // A recorder that failed to initialise is released here and the failure path below
            // runs.
            if (next.getState() != AudioRecord.STATE_INITIALIZED) { next.release(); throw new IllegalStateException(); }
            // The built-in microphone is preferred over inputs such as a headset.
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) { next.setPreferredDevice(device); break; }
            recorder = next;
            // The echo canceller is tied to this recorder's session so played voice is less likely
            // to be picked up again.
            if (AcousticEchoCanceler.isAvailable()) { echo = AcousticEchoCanceler.create(next.getAudioSessionId()); if (echo != null) echo.setEnabled(true); }
            // A random stream id per capture lets playOpus on receiving devices tell one
            // transmission from the next and restart its decoder.
            recording = true; next.startRecording(); int streamID = new java.security.SecureRandom().nextInt();
            // Encode 20 ms frames (320 samples at 16 kHz) and send them while the channel is held
            capture.execute(() -> { short[] frame = new short[320]; int filled = 0, sequence = 0;
                try {
                    // The loop ends when recording stops, a newer recorder replaces this one, or
                    // neither a held grant nor a private call remains.
                    while (recording && recorder == next && ((talking && held) || privateCall)) {
                    int read = next.read(frame, filled, frame.length - filled, 0); if (read < 0) break;
                        // Partial reads accumulate until a full 320-sample frame is ready.
                        filled += read; if (filled != frame.length) continue; filled = 0;
                        // The sequence rises for every encoded frame, sent or not, so a dropped
                        // frame shows up as a gap on the receiving side.
                        byte[] opus = opusEncoder.encode(frame); byte[] packet = VoicePacket.pack(streamID, sequence++, opus); WebSocketClient current = socket;
                        // A frame is skipped while the socket still has buffered data, so a slow
                        // link drops voice instead of queueing it.
                        if (recording && recorder == next && ((talking && held) || privateCall) && current != null && current.isOpen() && !current.hasBufferedData()) current.send(packet);
                    }
                } catch (Exception ignored) {} finally { opusEncoder.close(); if (recorder == next) stopMicrophone(); } });
        } catch (Exception | LinkageError e) { if (encoder != null) encoder.close(); recording = false; stopMicrophone(); releasePTT(); emit("native.error", data("message", "Не удалось включить голосовую передачу. Проверьте разрешение микрофона и обновите приложение.")); }
    }
    /**
     * Clearing recorder is what ends the capture loop through its recorder == next check; the
     * foreground update reads recording when the post runs, so it reflects the state at that
     * moment.
     */
    private synchronized void stopMicrophone() {
        recording = false; AudioRecord current = recorder; recorder = null;
        if (echo != null) { echo.release(); echo = null; }
        if (current != null) { try { current.stop(); } catch (Exception ignored) {} current.release(); }
        if (!stopped) main.post(() -> foreground(recording));
    }
    /**
     * Shows the incoming help-call notification with id 185 on a high-importance channel;
     * help.call.active and help.call.ended cancel it.
     */
    private void showIncomingCall(String nickname) {
        main.post(() -> {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("help_calls", "Звонки по помощи", NotificationManager.IMPORTANCE_HIGH));
            PendingIntent open = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            manager.notify(185, new Notification.Builder(this, "help_calls").setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle("Звонок по помощи").setContentText(nickname + " · откройте приложение, чтобы ответить").setContentIntent(open).setCategory(Notification.CATEGORY_CALL).setAutoCancel(true).build());
        });
    }
    /**
     * Closes the decoder, stops and releases the track and abandons focus; the next packet builds
     * them again.
     */
    private synchronized void releasePlayback() { closeVoiceDecoder(); if (track != null) { try { track.stop(); } catch (Exception ignored) {} track.release(); track = null; } if (focus != null) { audioManager.abandonAudioFocusRequest(focus); focus = null; } }
    private void closeVoiceDecoder() { if (voiceDecoder != null) { voiceDecoder.close(); voiceDecoder = null; } voiceStream = voiceSequence = -1; }
    /**
     * Runs on the single playback thread; synchronization keeps decoding and writing apart from
     * routing changes.
     */
    private synchronized void playOpus(byte[] bytes) {
        if (stopped) return; VoicePacket packet = VoicePacket.parse(bytes); if (packet == null) return;
        try {
            // Distance from the last played sequence, counted mod 2^32. Example: last 7, packet 8
            // gives 1, packet 10 gives 3, packet 7 gives 0, and packet 5 gives 2^32 minus 2. The
            // first packet counts as 1.
            long missing = voiceSequence < 0 ? 1 : ((packet.sequence - voiceSequence) & 0xffff_ffffL);
            // Drop duplicates and late packets of the current stream
            if (packet.stream == voiceStream && (missing == 0 || missing > 2_147_483_648L)) return;
            // A new stream, no decoder yet or a gap of more than four packets starts a fresh
            // decoder and treats the packet as next in order.
            if (voiceDecoder == null || packet.stream != voiceStream || missing > 4) { closeVoiceDecoder(); voiceDecoder = new OpusCodec.Decoder(); voiceStream = packet.stream; missing = 1; }
            // Conceal small gaps; the frame right before this packet is recovered from its FEC data
            for (long gap = 1; gap < missing; gap++) playSamples(voiceDecoder.decode(gap == missing - 1 ? packet.opus : null, gap == missing - 1));
            playSamples(voiceDecoder.decode(packet.opus, false)); voiceSequence = packet.sequence;
        } catch (Exception | LinkageError ignored) { closeVoiceDecoder(); if (!codecErrorReported) { codecErrorReported = true; emit("native.error", data("message", "Не удалось воспроизвести голос. Обновите приложение.")); } }
    }
    /**
     * Converts to little-endian 16-bit PCM, low byte first: sample 0x1234 becomes 0x34 then 0x12.
     */
    private void playSamples(short[] samples) { byte[] bytes = new byte[samples.length * 2]; for (int i = 0; i < samples.length; i++) { bytes[i * 2] = (byte) samples[i]; bytes[i * 2 + 1] = (byte) (samples[i] >>> 8); } play(bytes); }
    private synchronized void play(byte[] samples) {
        if (stopped) return;
        // When the chosen output is gone, playback is torn down and these samples are dropped.
        if (findOutput(route) == null) { releasePlayback(); return; }
        try {
            if (track == null) {
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                // Focus is transient and lets others duck; on loss the track pauses, and the next
                // write re-requests focus and resumes.
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(attributes).setOnAudioFocusChangeListener(change -> {
                    if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                        synchronized (RadioService.this) { if (track != null) try { track.pause(); } catch (Exception ignored) {} }
                }, main).build();
                audioManager.requestAudioFocus(focus);
                track = new AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(16_000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(Math.max(4096, AudioTrack.getMinBufferSize(16_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT))).setTransferMode(AudioTrack.MODE_STREAM).build();
                // The track starts muted; checkOutput unmutes it once its routed device matches
                // the route.
                track.setVolume(0);
                // Routing changes recheck the output only for the track that is still current.
                track.addOnRoutingChangedListener((AudioRouting.OnRoutingChangedListener) routed -> { synchronized (RadioService.this) { if (track == routed) checkOutput(); } }, main);
                routeTrack(); track.play();
            }
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) { audioManager.requestAudioFocus(focus); track.play(); }
            // The blocking write holds the playback thread to real time, so later packets wait in
            // the bounded queue.
            checkOutput(); track.write(samples, 0, samples.length, AudioTrack.WRITE_BLOCKING);
        }
        catch (Exception ignored) { releasePlayback(); }
    }
    /**
     * Any value other than speaker means Bluetooth, which is refused with an error, leaving the
     * route unchanged, when no Bluetooth output is present.
     */
    synchronized void setRoute(String value) {
        if (!"speaker".equals(value) && findOutput("bluetooth") == null) { emitOutputState(); emit("native.error", data("message", "Bluetooth не подключён")); return; }
        route = "speaker".equals(value) ? "speaker" : "bluetooth"; prefs.edit().putString("route", route).apply(); audioManager.setMode(AudioManager.MODE_NORMAL); audioManager.stopBluetoothSco(); routeTrack(); emitOutputState();
    }
    private AudioDeviceInfo findOutput(String kind) {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) if (matchesOutput(device, kind)) return device; return null;
    }
    private boolean matchesOutput(AudioDeviceInfo device, String kind) {
        if (device == null) return false;
        int type = device.getType();
        // Bluetooth means A2DP or a BLE headset or speaker; SCO outputs do not match.
        return "speaker".equals(kind) ? type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER;
    }
    // Keep the track muted until it is actually routed to the chosen output
    private void checkOutput() {
        // A null or mismatched routed device leaves outputReady false and volume 0.
        outputReady = track != null && matchesOutput(track.getRoutedDevice(), route);
        if (track != null) track.setVolume(outputReady ? volume : 0f);
    }
    /**
     * Mutes the track and asks for the chosen device; with no such device playback is released,
     * and if Android refuses the device the track stays muted with an error to the UI.
     */
    private void routeTrack() {
        outputReady = false;
        if (track == null) return;
        track.setVolume(0);
        AudioDeviceInfo output = findOutput(route);
        if (output == null) { releasePlayback(); return; }
        if (!track.setPreferredDevice(output)) { emit("native.error", data("message", "Android не разрешил выбранный выход звука. Проверьте настройки мультимедиа Bluetooth.")); return; }
        checkOutput();
    }
    /**
     * Tells the UI the route, whether it is available and whether any Bluetooth output exists.
     */
    private void emitOutputState() {
        JSONObject value = data("route", route);
        try { value.put("available", findOutput(route) != null).put("bluetooth_available", findOutput("bluetooth") != null); } catch (Exception ignored) {}
        emit("native.audio.route", value);
    }
    /**
     * On device changes a lost Bluetooth output switches and saves the route to the speaker; it
     * does not switch back when Bluetooth returns.
     */
    private void refreshOutput() {
        synchronized (RadioService.this) {
            if (stopped) return;
            if (route.equals("bluetooth") && findOutput("bluetooth") == null) { route = "speaker"; prefs.edit().putString("route", route).apply(); }
            routeTrack(); emitOutputState();
        }
    }
    /**
     * Runs at most once per 60 s; the coordinates are copied before the request moves to its own
     * thread.
     */
    private void checkTerritory(android.location.Location location) {
        long now = System.currentTimeMillis();
        if (now - lastTerritoryCheck < 60_000) return;
        lastTerritoryCheck = now;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double accuracy = location.getAccuracy();
        territoryNetwork.execute(() -> {
            java.net.HttpURLConnection connection = null;
            try {
                connection = (java.net.HttpURLConnection) new java.net.URL(ORIGIN + "/v1/territory/check")
                        .openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(8_000); connection.setReadTimeout(8_000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                JSONObject body = new JSONObject().put("lat", latitude).put("lon", longitude).put("accuracy", accuracy);
                try (java.io.OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes("UTF-8"));
                }
                int code = connection.getResponseCode();
                // Cookies from the reply are stored as in refreshSession.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                    if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie"))
                        for (String value : header.getValue()) CookieManager.getInstance().setCookie(ORIGIN, value);
                CookieManager.getInstance().flush();
                // A 403 tells the UI the territory is refused and stops the service; other status
                // codes change nothing.
                if (code == 403) {
                    emit("territory.denied", data("message", "Приложение доступно только на территории России. Уточните геопозицию, если вы рядом с границей."));
                    main.post(RadioService.this::stopSelf);
                }
            } catch (Exception ignored) { lastTerritoryCheck = 0; }
            finally { if (connection != null) connection.disconnect(); }
        });
    }
    /**
     * Clamps to 0..100 and scales: 150 gives 1.0, 40 gives 0.4; the gain applies only while the
     * track is correctly routed.
     */
    synchronized void setVolume(int percent) { volume = Math.max(0, Math.min(100, percent)) / 100f; if (track != null) checkOutput(); }
    /**
     * Runs on the main thread and needs coarse location; it refreshes the foreground type to
     * include location, then seeds the position with the last network fix if PositionAge judges it
     * fresh.
     */
    void startLocation() {
        main.post(() -> {
            if (stopped || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
            try {
                foreground(recording);
                locations = (LocationManager) getSystemService(LOCATION_SERVICE); requestLocationUpdates();
                android.location.Location known = locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // The age uses both the elapsed-realtime and the wall-clock times of the fix.
                if (known != null && PositionAge.fresh(PositionAge.age(SystemClock.elapsedRealtime(), known.getElapsedRealtimeNanos() / 1_000_000, System.currentTimeMillis(), known.getTime()))) onLocationChanged(known);
            } catch (Exception e) { emit("native.location.error", null); }
        });
    }
    /**
     * Replaces any earlier registration; GPS is used only with fine permission, disabled providers
     * are skipped, and updates need at least 1 m of movement.
     */
    private void requestLocationUpdates() {
        locations.removeUpdates(this);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            if ((!provider.equals(LocationManager.GPS_PROVIDER) || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && locations.isProviderEnabled(provider))
                locations.requestLocationUpdates(provider, locationInterval, 1f, this, Looper.getMainLooper());
    }
    @Override public void onLocationChanged(android.location.Location location) {
        if (stopped) return;
        checkTerritory(location);
        // The interval stays 1000 ms while moving, calling or transmitting, and is stretched when still.
        long interval = cadence.interval(1000, SystemClock.elapsedRealtime(), privateCall, talking, location.hasSpeed() ? location.getSpeed() * 3.6f : 0f, 0f, previousFix == null ? 0f : previousFix.distanceTo(location));
        previousFix = location;
        // A changed interval re-registers both providers with the new period.
        if (interval != locationInterval && locations != null) { locationInterval = interval; requestLocationUpdates(); }
        try {
            // heading and speed are JSON null when the fix lacks them.
            JSONObject point = new JSONObject().put("lat", location.getLatitude()).put("lon", location.getLongitude()).put("accuracy", location.getAccuracy()).put("heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL).put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
            lastPosition = new JSONObject().put("type", "native.location").put("data", point).toString();
            // updated_at is added after lastPosition was serialized, so only the copy sent to the
            // server carries it.
            deliver(lastPosition); sendRaw(new JSONObject().put("type", "location.update").put("data", point.put("updated_at", System.currentTimeMillis())).toString());
        } catch (Exception ignored) {}
    }
    @Override public void onProviderEnabled(String provider) {}
    /**
     * A disabled provider is reported to the UI; updates resume only after a later
     * re-registration.
     */
    @Override public void onProviderDisabled(String provider) { emit("native.location.error", null); }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    /**
     * stopped is set first so pending tasks and callbacks return early; the executors, socket,
     * location updates and device callback are then shut down, and the track is released under the
     * monitor.
     */
    @Override public void onDestroy() {
        stopped = true; listener = null; held = talking = privateCall = false; stopMicrophone();
        if (socket != null) socket.close(); jobs.shutdownNow(); territoryNetwork.shutdownNow(); capture.shutdownNow(); playback.shutdownNow(); if (locations != null) locations.removeUpdates(this); audioManager.unregisterAudioDeviceCallback(outputDevices);
        synchronized (RadioService.this) { closeVoiceDecoder(); if (track != null) { track.release(); track = null; } if (focus != null) audioManager.abandonAudioFocusRequest(focus); }
        if (wake != null && wake.isHeld()) wake.release(); instance = null; super.onDestroy();
    }
}
