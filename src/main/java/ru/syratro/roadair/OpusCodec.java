/*
 * Wraps a native Opus encoder and decoder, from the roadair_opus library, in AutoCloseable objects
 * that each own one native handle. Each constructor throws IllegalStateException if the native
 * side returns a zero handle. encode and decode check the handle under the object's lock, and
 * close frees it and sets it to zero under the same lock. Use after close therefore throws instead
 * of passing a freed handle, and a second close does nothing.
 */
package ru.syratro.roadair;

final class OpusCodec {
    static final class Encoder implements AutoCloseable {
        private long handle;

        Encoder(int bitrate) {
            handle = createEncoder(bitrate);
            if (handle == 0) throw new IllegalStateException("Opus encoder unavailable");
        }

        synchronized byte[] encode(short[] pcm) {
            if (handle == 0) throw new IllegalStateException("Encoder closed");
            return encodeFrame(handle, pcm);
        }

        @Override
        public synchronized void close() {
            if (handle != 0) {
                destroyEncoder(handle);
                handle = 0;
            }
        }
    }

    static final class Decoder implements AutoCloseable {
        private long handle;

        Decoder() {
            handle = createDecoder();
            if (handle == 0) throw new IllegalStateException("Opus decoder unavailable");
        }

        synchronized short[] decode(byte[] packet, boolean errorConcealment) {
            if (handle == 0) throw new IllegalStateException("Decoder closed");
            return decodeFrame(handle, packet, errorConcealment);
        }

        @Override
        public synchronized void close() {
            if (handle != 0) {
                destroyDecoder(handle);
                handle = 0;
            }
        }
    }

    static {
        // Runs during class initialization, before any native method here can be called.
        System.loadLibrary("roadair_opus");
    }

    private static native long createEncoder(int bitrate);
    private static native byte[] encodeFrame(long handle, short[] pcm);
    private static native void destroyEncoder(long handle);
    private static native long createDecoder();
    private static native short[] decodeFrame(long handle, byte[] packet, boolean errorConcealment);
    private static native void destroyDecoder(long handle);
}
