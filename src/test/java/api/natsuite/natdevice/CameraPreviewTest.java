package api.natsuite.natdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Looper;

import camera.CameraDeviceStandIn;
import camera.CameraImageStandIn;
import camera.CaptureSessionStandIn;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CaptureSessionStandIn.class, CameraDeviceStandIn.class, CameraImageStandIn.class })
public class CameraPreviewTest {

    /** A delivered frame, copied out of the reused buffer. */
    private static final class Frame {
        final int width, height;
        final byte[] rgba;
        Frame (ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            this.rgba = new byte[width * height * 4];
            // The absolute bulk get copies width·height·4 bytes from index 0 without moving the
            // buffer's position, and it must run inside the handler because the buffer is reused.
            buffer.get(0, this.rgba);
        }
        int[] pixel (int x, int y) {
            // Rows hold width RGBA pixels: in a 480-wide frame, pixel (479, 639) starts at
            // 4·(639·480 + 479) = 1228796, the last pixel.
            int i = 4 * (y * width + x);
            return new int[] { rgba[i] & 0xFF, rgba[i + 1] & 0xFF, rgba[i + 2] & 0xFF, rgba[i + 3] & 0xFF };
        }
    }

    // Unbounded, so every delivered frame is kept in order; tests clear it between runs.
    private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    private CameraDevice camera;

    private static void idle () {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives preview frames, two at a time as a camera has more than one in flight, and idles the
     * main looper, where frames are delivered, until one arrives.
     */
    private static Frame await (BlockingQueue<Frame> queue) throws InterruptedException {
        // About five seconds of 10 ms polls, and then null is returned.
        for (int i = 0; i < 500; ++i) {
            CaptureSessionStandIn.nextFrame();
            CaptureSessionStandIn.nextFrame();
            idle();
            Frame frame = queue.poll(10, TimeUnit.MILLISECONDS);
            if (frame != null) return frame;
        }
        return null;
    }

    private CameraDevice camera (boolean front) {
        // Id 0 is the back camera and 1 the front; the newest camera is taken from the end of
        // devices(), as orientationTurnsFramesAndMirrorFollowsFacing adds the front camera after
        // the back one.
        CameraDeviceTest.addCamera(front ? "1" : "0", front, true);
        CameraDevice[] devices = CameraDevice.devices();
        camera = devices[devices.length - 1];
        // 640x480 is offered exactly, so unturned frames come out at that size.
        camera.setPreviewResolution(640, 480);
        return camera;
    }

    private CameraDevice running () {
        camera.startRunning((buffer, width, height, timestamp) -> frames.add(new Frame(buffer, width, height)));
        // Runs the looper work posted by starting, so the session exists and its repeating request
        // has been sent before frames are pushed or request() is read.
        idle();
        return camera;
    }

    private static CaptureRequest request () {
        // Set synchronously by every capture and setRepeatingRequest, so a control change shows
        // here as soon as its setter returns.
        return CaptureSessionStandIn.lastRequest();
    }

    @After
    public void stop () throws InterruptedException {
        if (camera != null && camera.running()) camera.stopRunning();
        // Lets queued deliveries and onClosed run, so the attachments' threads end
        for (int i = 0; i < 5; ++i) {
            idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void previewDeliversRGBAFramesUntilStopped () throws Exception {
        CameraImageStandIn.setFrame((x, y) -> new int[] { 81, 90, 240 });
        camera(false);
        running();
        assertTrue(camera.running());
        Frame frame = await(frames);
        assertEquals(640, frame.width);
        assertEquals(480, frame.height);
        // Every pixel, padded rows and interleaved chroma read right
        byte[] expected = new byte[640 * 480 * 4];
        for (int i = 0; i < expected.length; i += 4) {
            // (byte)238 is -18 as a signed byte, the same bits that Frame copies.
            expected[i] = (byte)238;
            expected[i + 1] = expected[i + 2] = 14;
            expected[i + 3] = (byte)255;
        }
        assertArrayEquals(expected, frame.rgba);
        camera.stopRunning();
        assertFalse(camera.running());
        CaptureSessionStandIn.nextFrame();
        idle();
        assertNull(frames.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void orientationTurnsFramesAndMirrorFollowsFacing () throws Exception {
        // A white top-left corner on black
        CameraImageStandIn.setFrame((x, y) -> new int[] { x < 2 && y < 2 ? 255 : 0, 128, 128 });
        // Chroma 128 is neutral, so Y 255 gives white and Y 0 gives black; only pixels with x and
        // y below 2 are white.
        int[] white = { 255, 255, 255, 255 };
        // Back camera, portrait: turned three quarters clockwise, then mirrored
        camera(false).setOrientation(CameraDevice.ORIENTATION_PORTRAIT);
        running();
        Frame back = await(frames);
        // Portrait swaps the sides to 480x640. A three-quarter clockwise turn takes the top-left
        // corner to the bottom-left, and the mirror then takes it to the bottom-right, (479, 639).
        assertEquals(480, back.width);
        assertEquals(640, back.height);
        assertArrayEquals(white, back.pixel(479, 639));
        camera.stopRunning();
        // Runs the @After step by hand so the back camera's work finishes before the front camera
        // is added; clear then drops back-camera frames still queued.
        stop();
        frames.clear();
        // Front camera, portrait: turned one quarter clockwise, not mirrored
        camera(true).setOrientation(CameraDevice.ORIENTATION_PORTRAIT);
        running();
        Frame front = await(frames);
        // A quarter clockwise turn takes the top-left corner to the top-right, (479, 0); without a
        // mirror it stays there, and (0, 0) is black.
        assertArrayEquals(white, front.pixel(479, 0));
        assertArrayEquals(new int[] { 0, 0, 0, 255 }, front.pixel(0, 0));
    }

    private BlockingQueue<Frame> capturePhoto () {
        BlockingQueue<Frame> photos = new LinkedBlockingQueue<>();
        // Each photo gets its own queue, so await returns the photo while preview frames keep
        // piling into frames.
        camera.capturePhoto((buffer, width, height, timestamp) -> photos.add(new Frame(buffer, width, height)));
        return photos;
    }

    @Test
    public void capturePhotoWaitsForFocusAndExposure () throws Exception {
        camera(false).setPhotoResolution(1280, 960);
        running();
        // Focus scans in the trigger's frame and locks in a later one
        Frame photo = await(capturePhoto());
        // The await above kept pushing preview frames, which move focus on: ACTIVE_SCAN in the
        // trigger's frame, then FOCUSED_LOCKED, which lets the still be taken.
        assertEquals(1280, photo.width);
        assertEquals(960, photo.height);
        // The preview repeats again with no trigger left in it
        assertNull(request().get(CaptureRequest.CONTROL_AF_TRIGGER));
        // With the flash, exposure is precaptured first
        int precaptures = CaptureSessionStandIn.precaptures();
        camera.setFlashMode(CameraDevice.FLASH_ON);
        assertEquals(1280, await(capturePhoto()).width);
        assertEquals(precaptures + 1, CaptureSessionStandIn.precaptures());
        assertNull(request().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        // With focus locked there is no focus lock to wait for
        camera.setFocusLock(true);
        // Focus lock sets AF mode OFF, as focusLockAndPoint shows, so focus reports inactive and
        // no lock is waited for.
        assertEquals(1280, await(capturePhoto()).width);
        // Stopping while the still is taken drops it with a logged error
        capturePhoto();
        // The photo just started is never awaited; it only has to be under way when stopping
        // comes.
        CaptureRequest preview = request();
        // Steps the looper one task at a time, only until the next request is sent, so stopRunning
        // lands while the photo sequence is still running; 100 tasks bound the loop.
        for (int i = 0; i < 100 && request() == preview; ++i)
            shadowOf(Looper.getMainLooper()).runOneTask();
        camera.stopRunning();
        idle();
        assertTrue(ShadowLog.getLogsForTag("NatSuite").stream().anyMatch(log -> log.msg.contains("failed to capture photo")));
    }

    @Test
    public void exposureBiasLockAndPoint () {
        camera(false);
        running();
        // 0.5 EV with a 1/3 EV step is one whole step
        camera.setExposureBias(0.5f);
        // 0.5 / (1/3) = 1.5 steps is sent as 1, and the bias read back is 1 × 1/3 EV.
        assertEquals(1, (int)request().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(1f / 3, camera.exposureBias(), 1e-6f);
        assertFalse(camera.exposureLock());
        camera.setExposureLock(true);
        assertTrue(request().get(CaptureRequest.CONTROL_AE_LOCK));
        assertTrue(camera.exposureLock());
        // (0.5, 0.01) on the 4000x3000 array is (2000, 30); a 300x300 box centred there would
        // start at (1850, -120), so it is moved down to y 0, keeping its size, with weight 999.
        camera.setExposurePoint(0.5f, 0.01f);
        assertArrayEquals(new MeteringRectangle[] { new MeteringRectangle(1850, 0, 300, 300, 999) }, request().get(CaptureRequest.CONTROL_AE_REGIONS));
    }

    @Test
    public void flashModeRoundTrip () {
        assertEquals(CameraDevice.FLASH_OFF, camera(false).flashMode());
        running();
        assertEquals(CameraDevice.FLASH_OFF, camera.flashMode());
        camera.setFlashMode(CameraDevice.FLASH_AUTO);
        assertEquals(CameraDevice.FLASH_AUTO, camera.flashMode());
        // FLASH_AUTO goes into the repeating request as AE mode ON_AUTO_FLASH.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int)request().get(CaptureRequest.CONTROL_AE_MODE));
        camera.setFlashMode(CameraDevice.FLASH_ON);
        assertEquals(CameraDevice.FLASH_ON, camera.flashMode());
    }

    @Test
    public void focusLockAndPoint () {
        camera(false);
        running();
        assertFalse(camera.focusLock());
        // (0.25, 0.5) on the 4000x3000 array is (1000, 1500); the 300x300 box centred there starts
        // at (850, 1350).
        camera.setFocusPoint(0.25f, 0.5f);
        // The focus point change goes on through the main looper; once it has run, the preview is
        // the last request again.
        idle();
        // The preview repeats again with the region and the mode it had
        assertArrayEquals(new MeteringRectangle[] { new MeteringRectangle(850, 1350, 300, 300, 999) }, request().get(CaptureRequest.CONTROL_AF_REGIONS));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int)request().get(CaptureRequest.CONTROL_AF_MODE));
        assertNull(request().get(CaptureRequest.CONTROL_AF_TRIGGER));
        camera.setFocusLock(true);
        assertTrue(camera.focusLock());
        // Locking focus turns autofocus off in the repeating request.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int)request().get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void torchWithAndWithoutPreview () {
        CameraDevice idle = camera(false);
        // With no preview running, the torch is switched through CameraManager's torch mode for
        // camera 0.
        idle.setTorchEnabled(true);
        assertTrue(idle.torchEnabled());
        CameraManager manager = (CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        assertTrue(shadowOf(manager).getTorchMode("0"));
        // Once the preview runs, the torch goes into the repeating request as FLASH_MODE_TORCH
        // instead.
        running().setTorchEnabled(true);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int)request().get(CaptureRequest.FLASH_MODE));
        camera.setTorchEnabled(false);
        assertFalse(camera.torchEnabled());
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int)request().get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void whiteBalanceLock () {
        camera(false);
        running();
        assertFalse(camera.whiteBalanceLock());
        camera.setWhiteBalanceLock(true);
        assertTrue(camera.whiteBalanceLock());
        assertTrue(request().get(CaptureRequest.CONTROL_AWB_LOCK));
    }

    @Test
    public void zoomCropsTheSensorCentre () {
        camera(false);
        running();
        assertEquals(1f, camera.zoomRatio(), 0f);
        camera.setZoomRatio(2f);
        // Zoom 2 keeps half of each side, 2000x1500, centred: left (4000 − 2000) / 2 = 1000, top
        // (3000 − 1500) / 2 = 750.
        assertEquals(new Rect(1000, 750, 3000, 2250), request().get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(2f, camera.zoomRatio(), 1e-6f);
    }

    @Test
    public void controlBeforeStartIsLoggedNotThrown () {
        camera(false).setExposureLock(true);
        // The failed call is logged under the library's tag rather than thrown, and the lock stays
        // off.
        assertFalse(camera.exposureLock());
        assertTrue(ShadowLog.getLogsForTag("NatSuite").stream().anyMatch(log -> log.msg.contains("failed to set exposure lock")));
    }
}
