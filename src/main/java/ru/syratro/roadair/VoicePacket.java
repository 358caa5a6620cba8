/*
 * Encodes and decodes voice datagrams made of a 16-byte big-endian header and one Opus frame of 1
 * to 1275 bytes. pack builds the bytes, and parse checks the length and magic, returning null on a
 * mismatch, then rebuilds the stream and sequence as unsigned values.
 */
package ru.syratro.roadair;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class VoicePacket {
    static final int HEADER = 16;
    /**
     * Bounds a whole packet: 16 + 1275 = 1291 bytes.
     */
    static final int MAX = HEADER + 1275;

    final long stream;
    final long sequence;
    final byte[] opus;

    private VoicePacket(long stream, long sequence, byte[] opus) {
        this.stream = stream; this.sequence = sequence; this.opus = opus;
    }

    // Header: magic "RAO1", 64-bit stream id (high word zero), 32-bit sequence, then the Opus frame.
    static byte[] pack(int stream, int sequence, byte[] opus) {
        if (opus.length < 1 || opus.length > 1275) {
            throw new IllegalArgumentException("Opus size");
        }
        ByteBuffer buffer = ByteBuffer.allocate(HEADER + opus.length).order(ByteOrder.BIG_ENDIAN);
        // The stream int fills the low word, so a stream of -1 reads back as 4294967295.
        buffer.put(new byte[] {'R', 'A', 'O', '1'}).putInt(0).putInt(stream).putInt(sequence).put(opus);
        return buffer.array();
    }

    static VoicePacket parse(byte[] packet) {
        // A 16-byte packet carries no frame and is rejected, which matches the one-byte minimum in
        // pack.
        if (packet.length <= HEADER || packet.length > MAX
                || packet[0] != 'R' || packet[1] != 'A' || packet[2] != 'O' || packet[3] != '1') {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN);
        ((Buffer) buffer).position(4);
        long streamHi = buffer.getInt() & 0xffffffffL;
        long streamLo = buffer.getInt() & 0xffffffffL;
        // Masking keeps the value unsigned, so a sequence of -1 parses as 4294967295.
        long sequence = buffer.getInt() & 0xffffffffL;
        // Copying the frame detaches it from the caller's packet array.
        return new VoicePacket((streamHi << 32) | streamLo, sequence,
                Arrays.copyOfRange(packet, HEADER, packet.length));
    }
}
