/*
 * Checks that AudioCodecCtrler's G.711 mu-law round trip stays within the codec's quantization
 * step and that LPCM round-trips exactly. Also checks that AudioVisualizer turns an FFT capture
 * fed through Robolectric into per-bin magnitudes and releases the Visualizer on stop.
 */
package jp.co.bravino.MediaCtrler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Visualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

// In the Robolectric sandbox like every other user of liba9sip: the JVM lets one class loader load it.
@RunWith(RobolectricTestRunner.class)
public class AudioCodecCtrlerTest {

    @Test
    public void g711RoundTripStaysWithinTheCodecsStep() {
        AudioCodecCtrler codec = new AudioCodecCtrler(AudioCodecCtrler.CODEC_TYPE.G711U);
        codec.codecInitialize();
        short[] pcm = new short[160];
        for (int i = 0; i < pcm.length; i++) {
            // A 1 kHz sine sampled at 8 kHz with amplitude 20000, plus 0 to 18 from (i % 7) * 3,
            // which breaks the exact repeat every 8 samples.
            pcm[i] = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0) + (i % 7) * 3);
        }
        byte[] encoded = new byte[pcm.length * 2];
        // Mu-law uses one byte per sample, so 160 samples give 160 bytes, half of the buffer.
        assertEquals(160, codec.codecEncode(pcm, encoded, pcm.length));
        // a size past the 160 encoded bytes: decoding stops once ddata is full
        short[] decoded = new short[160];
        assertEquals(160, codec.codecDecode(encoded, decoded, 328));
        for (int i = 0; i < pcm.length; i++) {
            // mu-law keeps 4 mantissa bits: the error is at most half a step, (|x| + 132) / 32
            assertTrue(i + ": " + pcm[i] + " -> " + decoded[i],
                    Math.abs(decoded[i] - pcm[i]) <= (Math.abs(pcm[i]) + 132) / 32.0);
        }
        codec.codecFinalize();
    }

    @Test
    public void lpcmRoundTripKeepsEverySample() {
        AudioCodecCtrler codec = new AudioCodecCtrler(AudioCodecCtrler.CODEC_TYPE.LPCM);
        // 0x1234 has two distinct bytes, so a swapped byte order would fail; -2 and
        // Short.MIN_VALUE check that the sign survives.
        short[] pcm = {0x1234, -2, 300, Short.MIN_VALUE};
        byte[] encoded = new byte[pcm.length * 2];
        // LPCM uses two bytes per sample, so 4 samples give 8 bytes.
        assertEquals(8, codec.codecEncode(pcm, encoded, pcm.length));
        short[] decoded = new short[pcm.length];
        codec.codecDecode(encoded, decoded, encoded.length);
        assertArrayEquals(pcm, decoded);
    }

    /** An FFT capture whose largest value is its last byte: the bins' magnitudes are queued. */
    @Test
    @Config(shadows = DeviceVisualizer.class)
    public void fftCaptureQueuesTheMagnitudesAndStopReleasesTheVisualizer() {
        AudioVisualizer visualizer = new AudioVisualizer(0, false, true, 5);
        visualizer.start();
        boolean[] released = {false};
        DeviceVisualizer.last.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Bytes 2k and 2k+1 are bin k's real and imaginary parts, so bin 1 has magnitude
                // sqrt(9 + 16) = 5.
                fft[2] = 3; // bin 1: 3 + 4i
                fft[3] = 4;
                // In a 1024-byte capture, byte 1023 is bin 511's imaginary part, giving the
                // magnitude 100 asserted at index 511.
                fft[fft.length - 1] = 100; // the last bin: 100i
                return Visualizer.SUCCESS;
            }

            @Override
            public void release() {
                released[0] = true;
            }
        });
        // Calls the registered listener with getFft's bytes, which is what puts a magnitude array
        // into the visualizer's queue.
        DeviceVisualizer.last.triggerDataCapture();
        short[] magnitudes = visualizer.getQueue().queueDequeue();
        assertEquals(5, magnitudes[1]);
        assertEquals(100, magnitudes[1024 / 2 - 1]);
        // stop must release the Visualizer, and Robolectric passes that release on to the source,
        // which flips released[0].
        visualizer.stop();
        assertTrue(released[0]);
    }

    /** A device's visualizer, captures of 128 to 1024 bytes; the test reaches the one last set up. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        /**
         * Set on every setDataCaptureListener call, so it points at the visualizer that start has
         * just configured.
         */
        static DeviceVisualizer last;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The upper end, 1024, is the capture size the FFT test's indexes assume.
            return new int[] {128, 1024};
        }

        @Implementation
        @Override
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform,
                boolean fft) {
            last = this;
            return super.setDataCaptureListener(listener, rate, waveform, fft);
        }
    }
}
