/*
 * Keeps one countdown per key: a new key restarts it with the delay clamped to 0..60 s, while a
 * repeated key keeps the existing deadline.
 */
package ru.syratro.roadair;

final class RecoveryClock {
    private String key = "";
    private long deadline;

    synchronized void update(String nextKey, long delayMs, long nowMs) {
        if (nextKey.equals(key)) return;
        key = nextKey;
        deadline = nowMs + Math.max(0, Math.min(60_000, delayMs));
    }

    synchronized long remaining(long nowMs) {
        return Math.max(0, deadline - nowMs);
    }
}
