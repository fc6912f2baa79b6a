/*
 * Checks microphone listing and recording under Robolectric. register puts fake input devices of
 * the given types on the shadowed AudioManager and returns AudioDevice.devices() as read right
 * after, so each test gets exactly the microphones it set up. The recording test also replaces
 * Robolectric's AudioRecord source with four fixed 16-bit samples. It then waits on a one-slot
 * queue for the first buffer the handler receives, stops, and checks that nothing more arrives.
 */
package api.natsuite.natdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

    private static AudioDevice[] register (int... types) {
        AudioManager manager = (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] inputs = new AudioDeviceInfo[types.length];
        for (int i = 0; i < types.length; ++i)
            inputs[i] = AudioDeviceInfoBuilder.newBuilder().setType(types[i]).build();
        shadowOf(manager).setInputDevices(Arrays.asList(inputs));
        return AudioDevice.devices();
    }

    @Test
    public void listsMicrophonesWithTheirProperties () {
        AudioDevice[] devices = register(AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_TELEPHONY);
        assertEquals(3, devices.length);
        assertEquals("0", devices[0].uniqueID());
        assertEquals(Build.MODEL, devices[0].name());
        assertFalse(devices[0].echoCancellation());
        assertTrue(devices[1].echoCancellation());
        assertTrue(devices[2].echoCancellation());
    }

    @Test
    public void recordsSamplesAsFloatsUntilStopped () throws Exception {
        final short[] samples = { 0x7FFF, -0x7FFF, 0, 0x4000 };
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray (short[] buffer, int offset, int size, boolean isBlocking) {
                // Each read gives at most four samples, and the first delivered buffer holds
                // exactly these four, so one buffer carries what one read returned.
                int count = Math.min(size, samples.length);
                System.arraycopy(samples, 0, buffer, offset, count);
                return count;
            }
        });
        AudioDevice device = register(AudioDeviceInfo.TYPE_BUILTIN_MIC)[0];
        device.setSampleRate(48000);
        device.setChannelCount(2);
        // With one slot, offer drops buffers while the first one waits, so the queue cannot fill
        // up during recording.
        ArrayBlockingQueue<float[]> received = new ArrayBlockingQueue<>(1);
        device.startRunning((sampleBuffer, timestamp) -> received.offer(sampleBuffer));
        float[] first = received.poll(5, TimeUnit.SECONDS);
        assertTrue(device.running());
        // Each short is divided by 0x7FFF: 0x7FFF gives 1, -0x7FFF gives -1 and 0x4000 gives 16384
        // / 32767 ≈ 0.50002, compared with no tolerance.
        assertArrayEquals(new float[] { 1f, -1f, 0f, 0x4000 / (float)0x7FFF }, first, 0f);
        // Starting logs the channel count and rate, as channels@rateHz, under the library's log
        // tag.
        assertTrue(ShadowLog.getLogsForTag("NatSuite").stream().anyMatch(log -> log.msg.contains("2@48000Hz")));
        device.stopRunning();
        assertFalse(device.running());
        // Buffers delivered before stopRunning returned are dropped; one arriving within the next
        // 100 ms would mean recording went on.
        received.clear();
        assertEquals(null, received.poll(100, TimeUnit.MILLISECONDS));
    }
}
