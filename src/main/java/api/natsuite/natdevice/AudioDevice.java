/*
 * Lists the system's audio input devices and records 16-bit PCM from the default audio source on a
 * dedicated thread, passing each read to a SampleBufferHandler as normalized float samples.
 * devices() wraps each input reported by AudioManager. sampleRate and channelCount are read once
 * by startRunning, so set them before starting. running() reports whether the thread field is set.
 * stopRunning interrupts and joins that thread, and the thread stops and releases the recorder on
 * its way out.
 */
package api.natsuite.natdevice;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;

public final class AudioDevice implements MediaDevice {

    public static AudioDevice[] devices () {
        try {
            // Gets the current Application by reflection on ActivityThread.currentApplication, so
            // callers pass no Context; any failure here or below yields an empty array.
            Application context = (Application)Class
                .forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke((Object[])null);
            AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            ArrayList<AudioDevice> audioDevices = new ArrayList<>();
            for (AudioDeviceInfo device : devices)
                audioDevices.add(new AudioDevice(device));
            return audioDevices.toArray(new AudioDevice[0]);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Failed to inspect device for microphones", ex);
            return new AudioDevice[0];
        }
    }

    @Override
    public String uniqueID () {
        // Concatenation turns the numeric id into a string, e.g. id 7 gives "7".
        return "" + device.getId();
    }

    public String name () {
        return device.getProductName().toString();
    }

    public boolean echoCancellation () {
        // True only for Bluetooth SCO and telephony inputs; the result follows the device type,
        // not any stored setting.
        return device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
               device.getType() == AudioDeviceInfo.TYPE_TELEPHONY;
    }

    public void setEchoCancellation (boolean echoCancellation) {
    }

    public int sampleRate () {
        return sampleRate;
    }

    /**
     * Read only when startRunning builds the recorder, so a change affects the next start, not a
     * running one.
     */
    public void setSampleRate (int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int channelCount () {
        return channelCount;
    }

    public void setChannelCount (int channelCount) {
        this.channelCount = channelCount;
    }

    @Override
    public boolean running () {
        // The recording thread also clears this field itself after a read error, so this turns
        // false without stopRunning.
        return recordingThread != null;
    }

    public synchronized void startRunning (SampleBufferHandler buffer) {
        // Input channel masks, indexed by channel count
        final int[] CHANNEL_MASKS = {
            0,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.CHANNEL_IN_STEREO | AudioFormat.CHANNEL_IN_FRONT,
            0,
            0,
        };
        // The mask is looked up directly by channelCount, so a count outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException. The minimum size is in bytes.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_MASKS[channelCount], AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(AudioSource.DEFAULT, sampleRate, CHANNEL_MASKS[channelCount], AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // On failure the recorder is released and no thread is started, so running() stays false.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("NatSuite", "NatDevice Error: AudioDevice " + uniqueID() + " failed to acquire hardware connection with error state: " + record.getState());
            record.release();
            return;
        }
        record.startRecording();
        Log.v("NatSuite", "NatDevice: AudioDevice " + uniqueID() + " started recording with format: " + record.getChannelCount() + "@" + record.getSampleRate() + "Hz");
        recordingThread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Each 16-bit sample is two bytes, so the short buffer holds half the byte size, e.g.
            // 3584 bytes gives 1792 shorts.
            short[] shortBuffer = new short[bufferSize / 2];
            float[] floatBuffer;
            while (true) {
                int readSamples = record.read(shortBuffer, 0, shortBuffer.length);
                if (readSamples == 0) continue;
                if (readSamples < 0) {
                    Log.e("NatSuite", "NatDevice Error: AudioDevice " + uniqueID() + " failed to read samples with error: " + readSamples);
                    recordingThread = null;
                    break;
                }
                // The interrupt from stopRunning is seen only after a read returns samples, so
                // stopping waits for that read and then drops those samples.
                if (Thread.currentThread().isInterrupted()) break;
                floatBuffer = new float[readSamples];
                for (int i = 0; i < readSamples; ++i)
                    floatBuffer[i] = (float)shortBuffer[i] / Short.MAX_VALUE;
                // A fresh array is built for each read, so the handler may keep it. The timestamp
                // is taken at delivery, after conversion.
                buffer.onSampleBuffer(floatBuffer, System.nanoTime());
            }
            // Both exit paths reach this cleanup, so the recorder is stopped and released on the
            // thread that read from it.
            record.stop();
            record.release();
            Log.v("NatSuite", "NatDevice: AudioDevice " + uniqueID() + " stopped recording");
        }, "NatDevice AudioDevice Thread");
        recordingThread.start();
    }

    @Override
    public synchronized void stopRunning () {
        try {
            recordingThread.interrupt();
            // join blocks the caller until the thread has released the recorder, so a following
            // startRunning does not overlap it.
            recordingThread.join();
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Microphone " + uniqueID() + " failed to stop recording", ex);
        } finally {
            recordingThread = null;
        }
    }

    /**
     * Instances come only from devices(); each starts at 44100 Hz mono.
     */
    private AudioDevice (AudioDeviceInfo device) {
        this.device = device;
        this.sampleRate = 44100;
        this.channelCount = 1;
    }

    private final AudioDeviceInfo device;
    private Thread recordingThread;
    private int sampleRate;
    private int channelCount;
}
