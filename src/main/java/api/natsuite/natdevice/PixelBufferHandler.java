/*
 * Callback for each camera preview frame or photo: RGBA bytes, width, height and timestamp.
 */
package api.natsuite.natdevice;

import java.nio.ByteBuffer;

/**
 * Receives camera frames as RGBA pixel buffers.
 */
public interface PixelBufferHandler {

    public void onFrame (ByteBuffer buffer, int width, int height, long timestamp);

}
