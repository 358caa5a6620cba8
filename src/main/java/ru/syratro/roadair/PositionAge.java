/*
 * Measures a fix's age on the elapsed-time clock, falls back to wall time only when the fix has no
 * positive elapsed timestamp, and otherwise returns Long.MAX_VALUE; fresh accepts ages under 120
 * s.
 */
package ru.syratro.roadair;

final class PositionAge {
    static final long MAX_MS = 120_000;

    static long age(long nowElapsedMs, long fixElapsedMs, long nowWallMs, long fixWallMs) {
        if (fixElapsedMs > 0 && fixElapsedMs <= nowElapsedMs)
            return nowElapsedMs - fixElapsedMs;
        if (fixElapsedMs <= nowElapsedMs && fixWallMs > 0 && fixWallMs <= nowWallMs)
            return nowWallMs - fixWallMs;
        return Long.MAX_VALUE;
    }

    static boolean fresh(long ageMs) {
        return ageMs >= 0 && ageMs < MAX_MS;
    }
}
