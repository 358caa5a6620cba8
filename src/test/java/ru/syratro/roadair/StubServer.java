/*
 * Test helper: starts stubs/server.js once per JVM and points roadair.origin at it, waits for a
 * condition while the main looper runs, and connects a second radio client to the stand-in.
 */
package ru.syratro.roadair;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

final class StubServer {
    /** Push-to-talk grants last 1 s, and "seed" is a refresh token the server has issued. */
    static final String[] TEST_OPTIONS = {"--tot", "1", "--token", "seed"};

    /** The system property is JVM-wide, so each Robolectric class loader finds the one server. */
    static synchronized String origin(String... options) throws Exception {
        String origin = System.getProperty("roadair.origin");
        if (origin != null) return origin;
        List<String> command = new java.util.ArrayList<>(List.of("node", "stubs/server.js"));
        command.addAll(List.of(options));
        Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        origin = "http://127.0.0.1:" + line.substring("listening ".length());
        System.setProperty("roadair.origin", origin);
        return origin;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 15_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean any(List<String> events, String fragment) { return events.stream().anyMatch(event -> event.contains(fragment)); }

    static final class Peer extends WebSocketClient {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<byte[]> frames = new CopyOnWriteArrayList<>();

        Peer() throws Exception { super(URI.create(origin().replaceFirst("^http", "ws") + "/v1/realtime")); connectBlocking(); }
        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) { events.add(message); }
        @Override public void onMessage(ByteBuffer message) { byte[] frame = new byte[message.remaining()]; message.get(frame); frames.add(frame); }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception error) {}
    }
}
