/*
 * Chooses a location update interval: it keeps the active one while moving, during a private or
 * group call, or within 60 s of the last movement, and otherwise stretches it to at least 10 s.
 */
package ru.syratro.roadair;

final class GPSCadence {
    private long stationarySince = -1;

    long interval(long activeMs, long nowMs, boolean privateCall,
                  boolean group, float speedKmh, float motionAccuracyMeters,
                  float displacementMeters) {
        if (speedKmh > 5f || motionAccuracyMeters >= 1f ||
            displacementMeters >= 15f) {
            stationarySince = nowMs;
            return activeMs;
        }
        // The first call with no movement starts the stationary timer.
        if (stationarySince < 0) stationarySince = nowMs;
        if (privateCall || group || nowMs - stationarySince < 60_000) {
            return activeMs;
        }
        long stationaryMs = 10_000;
        return Math.max(activeMs, stationaryMs);
    }
}
