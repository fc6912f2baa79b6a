/*
 * Registers fake cameras with Robolectric's shadowed CameraManager and checks what CameraDevice
 * derives from their characteristics. The checks cover which cameras are listed, their
 * capabilities, field of view, exposure bias range and zoom, and the preview size, photo size and
 * frame rate picked from what is offered. addCamera builds every camera from one template that
 * varies only facing and whether YUV_420_888 output exists. It is public so that Example and
 * CameraPreviewTest set up cameras the same way, always before calling CameraDevice.devices().
 */
package api.natsuite.natdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    /**
     * Registers a camera with the system's camera manager, as a device would have it.
     */
    public static void addCamera (String id, boolean front, boolean yuv) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] { new Size(1920, 1080), new Size(1280, 960), new Size(640, 480) }) {
            map.addOutputSize(size);
            // Without YUV_420_888 sizes the camera is left out of devices(), as
            // listsOnlyCamerasThatGiveYUVFrames checks.
            if (yuv) map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        // A raw Range[] because Java cannot create a generic array; an exact 15, an exact 60 and a
        // wide 10 to 30 let picksResolutionsAndFrameRate weigh exact ranges against wide ones.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] { new Range<>(15, 15), new Range<>(60, 60), new Range<>(10, 30) });
        shadow.set(CameraCharacteristics.LENS_FACING, front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
        // The front camera gets no flash unit, so it supports neither flash nor torch.
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, !front);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        // The front camera gets no AF region and, below, only CONTROL_AF_MODE_AUTO; the tests
        // expect it to support neither focus point nor focus lock.
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, front ? 0 : 1);
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, !front);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, front ? new int[] { CameraCharacteristics.CONTROL_AF_MODE_AUTO } : new int[] { CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE });
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4f });
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        // CameraPreviewTest works out its zoom crops and metering rectangles on this 4000x3000
        // array.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        // Compensation counts in 1/3 EV steps, so -12 to 12 steps is -4 to +4 EV.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        CameraManager manager = (CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    @Test
    public void listsOnlyCamerasThatGiveYUVFrames () {
        addCamera("0", false, true);
        addCamera("1", false, false);
        addCamera("2", true, true);
        String[] ids = Arrays.stream(CameraDevice.devices()).map(CameraDevice::uniqueID).toArray(String[]::new);
        // Camera "1" has no YUV output and is skipped; the others keep the order they were added
        // in.
        assertArrayEquals(new String[] { "0", "2" }, ids);
    }

    @Test
    public void propertiesFollowTheCharacteristics () {
        addCamera("0", false, true);
        addCamera("1", true, true);
        CameraDevice back = CameraDevice.devices()[0], front = CameraDevice.devices()[1];
        assertFalse(back.frontFacing());
        assertTrue(front.frontFacing());
        assertTrue(back.flashSupported() && back.torchSupported());
        assertFalse(front.flashSupported() || front.torchSupported());
        assertTrue(back.exposurePointSupported() && back.exposureLockSupported());
        assertTrue(back.focusPointSupported() && back.focusLockSupported());
        assertFalse(front.focusPointSupported() || front.focusLockSupported());
        assertTrue(back.whiteBalanceLockSupported());
        assertFalse(front.whiteBalanceLockSupported());
        // Field of view is 2·atan(sensor side / (2·focal length)): 2·atan(6.4 / 8) = 77.32° across
        // and 2·atan(4.8 / 8) = 61.93° down.
        assertEquals(77.32f, back.horizontalFOV(), 0.01f);
        assertEquals(61.93f, back.verticalFOV(), 0.01f);
        assertEquals(-4f, back.minExposureBias(), 1e-5f);
        assertEquals(4f, back.maxExposureBias(), 1e-5f);
        assertEquals(8f, back.maxZoomRatio(), 0f);
    }

    @Test
    public void picksResolutionsAndFrameRate () {
        addCamera("0", false, true);
        // The default 1280x720 preview matches no offered size and gets 1280x960, the smallest one
        // covering it; the default 9999x9999 photo fits none and gets the largest.
        CameraDevice camera = CameraDevice.devices()[0];
        // Defaults: 1280x720 asked, 9999x9999 asked for photos, 30 fps
        assertEquals(new Size(1280, 960), camera.previewResolution());
        assertEquals(new Size(1920, 1080), camera.photoResolution());
        assertEquals(30, camera.frameRate());
        camera.setPreviewResolution(640, 480);
        assertEquals(new Size(640, 480), camera.previewResolution());
        camera.setPhotoResolution(641, 400);
        // 640x480 is one pixel too narrow for 641x400, so the next size up is given rather than
        // the nearest.
        assertEquals(new Size(1280, 960), camera.photoResolution());
        // The widest range wins over an exact match, unless it ends far from the rate
        camera.setFrameRate(15);
        // 15 matches the exact 15 range exactly, yet the wider 10 to 30 range is taken and read
        // back by its upper end, 30.
        assertEquals(30, camera.frameRate());
        camera.setFrameRate(60);
        // For 60 the wide range ends 30 fps short, so the exact 60 range is taken.
        assertEquals(60, camera.frameRate());
    }
}
