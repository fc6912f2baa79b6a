/*
 * Receives YUV_420_888 frames through an ImageReader surface. On its own HandlerThread, native
 * copyFrame turns each frame into RGBA with the given orientation and mirroring. The RGBA buffer
 * goes to a PixelBufferHandler on the caller's Handler. The processing thread then waits until
 * that callback returns, so the single shared rgbaBuffer is not rewritten while the delegate reads
 * it. Producers draw into getSurface(); release detaches the listener, closes the reader and quits
 * the thread.
 */
package api.natsuite.natdevice.internal;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import api.natsuite.natdevice.PixelBufferHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;

public final class PixelBufferAttachment implements ImageReader.OnImageAvailableListener {

    public PixelBufferAttachment (int width, int height, int orientation, boolean mirror, PixelBufferHandler buffer, Handler handler) {
        // Two images let the reader queue one while another is held; acquireLatestImage then skips
        // older queued frames.
        this.imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        // RGBA takes 4 bytes per pixel and the YUV copy 1.5, e.g. 1280x720 gives 3,686,400 and
        // 1,382,400 bytes. Direct buffers let native code address them.
        this.rgbaBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        this.yuvBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2).order(ByteOrder.nativeOrder());
        this.processingThread = new HandlerThread("NatDevice PixelBufferAttachment Thread");
        this.delegate = buffer;
        this.handler = handler;
        this.orientation = orientation;
        this.mirror = mirror;
        this.processingThread.start();
        // Frame callbacks run on the processing thread's looper, not on the caller's handler.
        this.imageReader.setOnImageAvailableListener(this, new Handler(processingThread.getLooper()));
    }

    public Surface getSurface () {
        return imageReader.getSurface();
    }

    public void release () {
        imageReader.setOnImageAvailableListener(null, handler);
        imageReader.close();
        processingThread.quit();
    }

    @Override
    public void onImageAvailable (ImageReader reader) {
        try {
            Image image = reader.acquireLatestImage();
            if (image == null)
                return;
            final Image.Plane Y = image.getPlanes()[0];
            final Image.Plane U = image.getPlanes()[1];
            final Image.Plane V = image.getPlanes()[2];
            final long timestamp = image.getTimestamp();
            // Odd orientation values swap the output size, e.g. a 1280x720 image with orientation
            // 1 is delivered as 720x1280.
            final int outWidth = orientation % 2 == 1 ? image.getHeight() : image.getWidth();
            final int outHeight = orientation % 2 == 1 ? image.getWidth() : image.getHeight();
            // U's pixel stride is the only chroma pixel stride passed.
            copyFrame(
                Y.getBuffer(),
                Y.getRowStride(),
                U.getBuffer(),
                U.getRowStride(),
                V.getBuffer(),
                V.getRowStride(),
                U.getPixelStride(),
                rgbaBuffer,
                yuvBuffer,
                image.getWidth(),
                image.getHeight(),
                orientation,
                mirror
            );
            // Closed right after the copy, which frees the reader slot before delivery.
            image.close();
            final Semaphore semaphore = new Semaphore(0);
            handler.post(() -> {
                try {
                    if (delegate != null)
                        delegate.onFrame(rgbaBuffer, outWidth, outHeight, timestamp);
                } finally {
                    semaphore.release();
                }
            });
            // Blocks until the posted callback's finally block runs, even when the delegate
            // throws.
            semaphore.acquire();
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: PixelBufferAttachment failed to read frame", ex);
        }
    }

    /**
     * Fills both output buffers allocated in the constructor from the plane buffers and strides.
     */
    private final native void copyFrame (
        ByteBuffer yBuffer,
        int yStride,
        ByteBuffer uBuffer,
        int uStride,
        ByteBuffer vBuffer,
        int vStride,
        int uvPixelStride,
        ByteBuffer outRGBABuffer,
        ByteBuffer outYUVBuffer,
        int width,
        int height,
        int orientation,
        boolean mirror
    );

    private final int orientation;
    private final boolean mirror;
    private final ImageReader imageReader;
    private final ByteBuffer rgbaBuffer, yuvBuffer;
    private final PixelBufferHandler delegate;
    private final HandlerThread processingThread;
    private final Handler handler;
}
