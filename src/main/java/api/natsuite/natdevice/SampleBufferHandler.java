/*
 * Callback for each block of recorded microphone samples, converted to floats, with its timestamp.
 */
package api.natsuite.natdevice;

/**
 * Receives microphone audio as interleaved float samples.
 */
public interface SampleBufferHandler {

    public void onSampleBuffer (float[] sampleBuffer, long timestamp);

}
