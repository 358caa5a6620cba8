/*
 * Encodes 20 ms frames of a 440 Hz tone and wraps them in VoicePackets. It then checks that the
 * decoder returns 320 samples for a received frame, for a missing frame, and for a frame decoded
 * with the flag set either way.
 */
package ru.syratro.roadair;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric's class loader is the one that loads the native library in every test.
@RunWith(RobolectricTestRunner.class)
public class OpusCodecTest {
    static byte[] frame(OpusCodec.Encoder encoder, int sequence) {
        short[] pcm = new short[320];
        // 320 samples at 16 kHz is 20 ms, and the phase index sequence*320+i makes each frame
        // continue the wave of the one before.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin((sequence * 320 + i) * 2 * Math.PI * 440 / 16_000));
        return VoicePacket.pack(5, sequence, encoder.encode(pcm));
    }

    @Test public void voiceFrameRoundTripsAndLostFrameIsConcealed() {
        try (OpusCodec.Encoder encoder = new OpusCodec.Encoder(24_000); OpusCodec.Decoder decoder = new OpusCodec.Decoder()) {
            VoicePacket first = VoicePacket.parse(frame(encoder, 0));
            assertEquals(0, first.sequence);
            assertEquals(320, decoder.decode(first.opus, false).length);
            VoicePacket third = VoicePacket.parse(frame(encoder, 2));
            // Frame 1 is never sent, so a null payload asks the decoder to fill the gap and still
            // yields a full frame.
            assertEquals(320, decoder.decode(null, false).length);
            assertEquals(320, decoder.decode(third.opus, true).length);
            assertEquals(320, decoder.decode(third.opus, false).length);
        }
    }
}
