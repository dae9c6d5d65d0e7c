package jp.co.bravino.MediaCtrler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// In the Robolectric sandbox like every other user of liba9sip: the JVM lets one class loader load it.
@RunWith(RobolectricTestRunner.class)
public class AudioCodecCtrlerTest {

    @Test
    public void g711RoundTripStaysWithinTheCodecsStep() {
        AudioCodecCtrler codec = new AudioCodecCtrler(AudioCodecCtrler.CODEC_TYPE.G711U);
        codec.codecInitialize();
        short[] pcm = new short[160];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0) + (i % 7) * 3);
        }
        byte[] encoded = new byte[pcm.length * 2];
        assertEquals(160, codec.codecEncode(pcm, encoded, pcm.length));
        // an RTP payload as the socket queues it: padded with zeros past the 160 encoded bytes
        short[] decoded = new short[160];
        assertEquals(160, codec.codecDecode(encoded, decoded, 328));
        for (int i = 0; i < pcm.length; i++) {
            // mu-law keeps 4 mantissa bits: the error is at most half a step, (|x| + 132) / 32
            assertTrue(i + ": " + pcm[i] + " -> " + decoded[i],
                    Math.abs(decoded[i] - pcm[i]) <= (Math.abs(pcm[i]) + 132) / 32.0);
        }
        codec.codecFinalize();
    }
}
