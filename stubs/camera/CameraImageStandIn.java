// Stand-in for the camera hardware: the images that an ImageReader acquires give Y, U and V
// planes, in direct buffers with padded rows and U and V interleaved (pixel stride 2), filled
// with the frame that the caller set. Installed as a Robolectric shadow.
package camera;

import android.media.Image;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class CameraImageStandIn extends ShadowImageReader.ShadowSurfaceImage {

    /**
     * The frame's content: Y, U and V at a pixel; chroma is read at even positions.
     */
    public interface Frame {
        int[] yuv (int x, int y);
    }

    private static volatile Frame frame = (x, y) -> new int[] { 128, 128, 128 };
    private Image.Plane[] planes;

    public static void setFrame (Frame frame) {
        CameraImageStandIn.frame = frame;
    }

    @Implementation
    protected Image.Plane[] getPlanes () {
        if (planes != null) return planes;
        final int width = getWidth(), height = getHeight(), rowStride = width + 64;
        ByteBuffer luma = ByteBuffer.allocateDirect(rowStride * height);
        ByteBuffer chroma = ByteBuffer.allocateDirect(rowStride * height / 2);
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x) {
                // Pixels come from the frame set by setFrame, not a sensor, so every image shows
                // the same picture at whatever size the reader asks.
                int[] yuv = frame.yuv(x, y);
                luma.put(y * rowStride + x, (byte)yuv[0]);
                if (x % 2 == 0 && y % 2 == 0) {
                    chroma.put(y / 2 * rowStride + x, (byte)yuv[1]);
                    chroma.put(y / 2 * rowStride + x + 1, (byte)yuv[2]);
                }
            }
        // U and V share the interleaved buffer, V one byte after U
        ByteBuffer u = chroma.duplicate().limit(chroma.capacity() - 1).slice();
        ByteBuffer v = chroma.duplicate().position(1).slice();
        planes = new Image.Plane[] { plane(luma, rowStride, 1), plane(u, rowStride, 2), plane(v, rowStride, 2) };
        return planes;
    }

    private static Image.Plane plane (ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride () { return rowStride; }
            @Override public int getPixelStride () { return pixelStride; }
            @Override public ByteBuffer getBuffer () { return buffer; }
        };
    }
}
