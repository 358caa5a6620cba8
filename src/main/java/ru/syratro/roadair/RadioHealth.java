/*
 * Tracks connection liveness: opening times out 15 s after connecting, an open link 30 s after the
 * last received message, and pingDue allows one ping per 10 s and records it.
 */
package ru.syratro.roadair;

final class RadioHealth {
    private long started, received, ping;

    synchronized void connecting(long now) {
        started = received = ping = now;
    }

    synchronized void opened(long now) {
        received = ping = now;
    }

    synchronized void received(long now) {
        received = now;
    }

    synchronized boolean expired(boolean opening, long now) {
        return now - (opening ? started : received) >= (opening ? 15_000 : 30_000);
    }

    synchronized boolean pingDue(long now) {
        if (now - ping < 10_000) return false;
        ping = now;
        return true;
    }
}
