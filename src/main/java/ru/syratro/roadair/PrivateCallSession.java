/*
 * Tracks the one current private call by id, nonce and phase, and filters incoming call events
 * against it, with every method holding the object lock. Nonces of ended calls go into a set that
 * keeps the latest 32 in insertion order, so late events carrying them are dropped.
 */
package ru.syratro.roadair;

import java.util.LinkedHashSet;

final class PrivateCallSession {
    private long id;
    private String nonce = "";
    private String phase = "";
    private final LinkedHashSet<String> ended = new LinkedHashSet<>();

    synchronized long id() { return id; }
    synchronized String nonce() { return nonce; }

    synchronized boolean phase(String expected, long eventId, String eventNonce) {
        return phase.equals(expected) && matches(eventId, eventNonce);
    }

    synchronized void begin(long callId) {
        end();
        id = callId;
        phase = "starting";
    }

    /**
     * An empty nonce on either side or a zero event id acts as a wildcard, but nothing matches
     * while no call is tracked.
     */
    synchronized boolean matches(long callId, String eventNonce) {
        return id != 0 &&
            (callId == 0 || callId == id) &&
            (eventNonce.isEmpty() || nonce.isEmpty() || eventNonce.equals(nonce));
    }

    synchronized void end() {
        if (!nonce.isEmpty()) {
            ended.add(nonce);
            if (ended.size() > 32) ended.remove(ended.iterator().next());
        }
        id = 0;
        nonce = "";
        phase = "";
    }

    synchronized boolean event(String eventPhase, long callId, String eventNonce) {
        if (!eventNonce.isEmpty() && ended.contains(eventNonce)) return false;
        if (eventPhase.equals("ended") || eventPhase.equals("error")) {
            if (!matches(callId, eventNonce)) return false;
            end();
            return true;
        }
        if (callId <= 0) return false;
        // Ringing is accepted only when no call is tracked or the event matches it, and never once
        // the call is active.
        if (eventPhase.equals("ringing")) {
            if (id != 0 && !matches(callId, eventNonce) || phase.equals("active"))
                return false;
        } else if (eventPhase.equals("waiting") || eventPhase.equals("active")) {
            // Waiting and active need a matching call, and waiting cannot step back from active.
            if (!matches(callId, eventNonce) ||
                eventPhase.equals("waiting") && phase.equals("active")) return false;
        } else {
            return false;
        }
        // An accepted event adopts its id and nonce, so an empty event nonce leaves the nonce
        // empty and still a wildcard.
        id = callId;
        nonce = eventNonce;
        phase = eventPhase;
        return true;
    }
}
