/*
 * Wraps one Android camera2 camera as a media device. The static lister keeps the cameras that can
 * output YUV_420_888 frames. Each instance then picks default preview and photo sizes and a
 * frame-rate range. startRunning opens the camera and builds a preview request and a still
 * request, each aimed at its own pixel buffer attachment; only once the session is configured does
 * it store the session and both builders in fields. Most setters change that shared preview
 * builder, and sometimes the photo builder, and resubmit it through the session, so they need a
 * running camera. Getters fall back to defaults when there is none. capturePhoto follows preview
 * results through autofocus lock and optional exposure precapture before taking the still frame.
 */
package api.natsuite.natdevice;

import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import api.natsuite.natdevice.internal.PixelBufferAttachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Camera input device.
 */
public final class CameraDevice implements MediaDevice {

    /**
     * Public flash codes; setFlashMode maps each to a camera2 auto-exposure mode, and flashMode
     * maps the mode back.
     */
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_AUTO = 2;

    /**
     * Get the list of camera devices connected to the device.
     *
     * @return Device-ordered list of camera devices.
     */
    public static CameraDevice[] devices () {
        // Any failure here (reflection, camera access, a camera with no stream configuration map)
        // lands in the catch below, so callers always get an array, never an exception.
        try {
            // The static currentApplication method is invoked reflectively with a null receiver
            // and no arguments, giving an Application without the caller passing a Context.
            Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null, new Object[] { });
            CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
            List<CameraDevice> devices = new ArrayList<>();
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                // Each device also reads this map itself in its constructor; here it only filters
                // cameras by YUV output support.
                StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Only cameras that can output YUV frames are listed
                if (configurationMap.isOutputSupportedFor(ImageFormat.YUV_420_888)) {
                    CameraDevice device = new CameraDevice(id, characteristics, manager, app);
                    devices.add(device);
                }
            }
            // Array order follows the order of the ids returned by getCameraIdList.
            return devices.toArray(new CameraDevice[0]);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Failed to inspect device for cameras", ex);
            // An empty array, not null, signals that no camera could be inspected.
            return new CameraDevice[0];
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Device metadata
    //////////////////////////////////////////////////////////////////////////////////////////////

    private final String cameraId;

    @Override
    public String uniqueID () {
        // The camera2 camera id string, which openCamera and setTorchMode take directly.
        return this.cameraId;
    }

    public boolean frontFacing () {
        Integer value = this.characteristics.get(CameraCharacteristics.LENS_FACING);
        // True only when the lens-facing value is LENS_FACING_FRONT; back and external lenses
        // report false.
        return value == CameraCharacteristics.LENS_FACING_FRONT;
    }

    public boolean flashSupported () {
        // Reads FLASH_INFO_AVAILABLE, which is unboxed straight to the return value.
        return this.characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    public boolean torchSupported () {
        // Torch support is reported as flash support; setTorchEnabled drives the torch through
        // FLASH_MODE_TORCH or CameraManager.setTorchMode.
        return this.flashSupported();
    }

    public boolean exposurePointSupported () {
        // A point can be metered only if the camera allows at least one auto-exposure region;
        // setExposurePoint returns early when the count is zero.
        return this.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0;
    }

    public boolean exposureLockSupported () {
        return this.characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
    }

    public boolean focusPointSupported () {
        return this.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0;
    }

    public boolean focusLockSupported () {
        // Focus lock is implemented as AF mode OFF in setFocusLock, so it is supported only if OFF
        // appears among the available AF modes; a null list reports false.
        int[] modes = this.characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes != null)
            for (int mode : modes)
                if (mode == CameraCharacteristics.CONTROL_AF_MODE_OFF)
                    return true;
        return false;
    }

    public boolean whiteBalanceLockSupported () {
        return this.characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
    }

    public float horizontalFOV () {
        // Uses only the first listed focal length, in millimetres, like the sensor's physical
        // size.
        final float FD = this.characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        final SizeF physicalSize = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        final float SW = physicalSize.getWidth();
        // Field of view is 2·atan(width / (2·focal)) in degrees; for example a 6.4 mm wide sensor
        // with a 4.0 mm lens gives 2·atan(0.8) ≈ 2·38.66° ≈ 77.3°.
        return (float) Math.toDegrees(Math.atan(SW / (2.0 * FD)) * 2);
    }

    public float verticalFOV () {
        final float FD = this.characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)[0];
        final SizeF physicalSize = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        final float SH = physicalSize.getHeight();
        // Same formula on the sensor height; a 4.8 mm height with a 4.0 mm lens gives 2·atan(0.6)
        // ≈ 61.9°.
        return (float) Math.toDegrees(Math.atan(SH / (2.0 * FD)) * 2);
    }

    public float minExposureBias () {
        int evLower = this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower();
        // The compensation range is in steps, so it is scaled by the step size; a lower bound of
        // -12 with a step of 1/6 gives -2.0 EV, and maxExposureBias does the same with the upper
        // bound.
        return evLower * this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    public float maxExposureBias () {
        int evUpper = this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getUpper();
        return evUpper * this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    public float maxZoomRatio () {
        // The largest digital zoom factor; setZoomRatio does not clamp to it.
        return this.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Stream configuration
    //////////////////////////////////////////////////////////////////////////////////////////////

    private final CameraCharacteristics characteristics;
    private final StreamConfigurationMap configurationMap;
    /**
     * Chosen by setPreviewResolution and read only in startRunning, so a change made while running
     * takes effect on the next start.
     */
    private Size previewSize;
    private Size photoSize;
    /**
     * The target FPS range picked by setFrameRate; it is written into the preview request only in
     * onConfigured, at session start.
     */
    private Range<Integer> framerate;

    public Size previewResolution () {
        return this.previewSize;
    }

    public void setPreviewResolution (int width, int height) {
        Size[] resolutions = this.configurationMap.getOutputSizes(SurfaceTexture.class);
        // closestResolution picks the smallest size at least as large as the request, or the first
        // listed size if none is.
        this.previewSize = closestResolution(resolutions, width, height);
        Log.v("NatSuite", "NatDevice: CameraDevice " + this.uniqueID() + " preview resolution set to " + this.previewSize.toString());
    }

    public Size photoResolution () {
        return this.photoSize;
    }

    public void setPhotoResolution (int width, int height) {
        // Photo candidates come from the same SurfaceTexture output size list as the preview
        // sizes.
        Size[] resolutions = this.configurationMap.getOutputSizes(SurfaceTexture.class);
        this.photoSize = closestResolution(resolutions, width, height);
        Log.v("NatSuite", "NatDevice: CameraDevice " + this.uniqueID() + " photo resolution set to " + this.photoSize.toString());
    }

    public int frameRate () {
        // Reports only the upper bound of the chosen range, for example 30 for a [7, 30] range.
        return this.framerate.getUpper();
    }

    /**
     * Example with rate 30 and ranges [15,30], [30,30], [7,30]: the criteria are 0-15 = -15, 0-0 =
     * 0 and 0-23 = -23, so [7,30] wins; [24,60] would score 30-36 = -6. The ranges array must not
     * be empty.
     */
    public void setFrameRate (int rate) {
        // We search for the framerate range minimizing the distance from `rate` to the
        // range's upper bound minus the range size
        Range<Integer>[] ranges = this.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Initial range should be some range
        this.framerate = ranges[0];
        int optClipDistance = Math.abs(rate - this.framerate.getUpper()), // Should be minimal
            optRangeSize = this.framerate.getUpper() - this.framerate.getLower(); // Should be maximal
        int optCriterion = optClipDistance - optRangeSize; // This should be minimal
        // Search
        for (int i = 1; i < ranges.length; ++i) {
            Range<Integer> range = ranges[i];
            int clipDistance = Math.abs(rate - range.getUpper()),
                rangeSize = range.getUpper() - range.getLower(),
                criterion = clipDistance - rangeSize;
            // Strict less-than keeps the earliest range on ties.
            if (criterion < optCriterion) {
                this.framerate = ranges[i];
                optCriterion = criterion;
            }
        }
        Log.d("NatSuite", "NatDevice: CameraDevice " + this.uniqueID() + " framerate set to " + this.framerate.toString());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Exposure
    //////////////////////////////////////////////////////////////////////////////////////////////

    public float exposureBias () {
        // With no running session the bias reads as zero.
        if (this.previewBuilder == null) return 0f;
        Integer value = this.previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        // The request stores an integer step index; for example index 3 with a step of 1/3 returns
        // 1.0 EV.
        return value == null ? 0f : value * this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
    }

    public void setExposureBias (float evBias) {
        try {
            final float step = this.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            // The cast truncates toward zero, so 0.5 EV with a 1/3 step becomes index 1, which is
            // about 0.333 EV, and -0.5 EV becomes -1.
            this.previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) (evBias / step));
            // Before startRunning the builder and session are null; the exception is caught and
            // only logged.
            this.captureSession.setRepeatingRequest(this.previewBuilder.build(), null, null);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + this.uniqueID() + " failed to set exposure bias", ex);
        }
    }

    public boolean exposureLock () {
        // False with no session; otherwise the AE lock value from the preview request is unboxed.
        return this.previewBuilder != null && this.previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
    }

    public void setExposureLock (boolean lock) {
        try {
            this.previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lock);
            this.captureSession.setRepeatingRequest(this.previewBuilder.build(), null, null);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + this.uniqueID() + " failed to set exposure lock", ex);
        }
    }

    public void setExposurePoint (final float x, final float y) {
        // Cameras without auto-exposure regions ignore the call.
        final int aeRegions = this.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (aeRegions == 0) return;
        try {
            Rect sensorSize = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // x and y are fractions of the active sensor array; for example 0.5, 0.5 on a
            // 4000×3000 array gives a touch at 2000,1500 and a metering rectangle at 1850,1350 of
            // size 300×300.
            final float touchX = x * sensorSize.width(),
                        touchY = y * sensorSize.height();
            final int weight = 999,
                      halfTouchWidth  = 150,
                      halfTouchHeight = 150;
            // Left and top are clamped at zero, but the size stays 300×300 however close the touch
            // is to an edge.
            MeteringRectangle aeRect = new MeteringRectangle(
                (int)Math.max(touchX - halfTouchWidth,  0),
                (int)Math.max(touchY - halfTouchHeight, 0),
                halfTouchWidth*2,
                halfTouchHeight*2,
                weight
            );
            this.previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{ aeRect });
            this.previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            this.previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // A single capture, not a new repeating request; the regions and modes stay in the
            // builder and go out with the next repeating request any setter sends.
            this.captureSession.capture(this.previewBuilder.build(), null, null);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + this.uniqueID() + " failed to issue exposure event", ex);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Flash
    //////////////////////////////////////////////////////////////////////////////////////////////

    public int flashMode () {
        // Reports off when flash is unavailable or no session exists yet.
        if (!this.flashSupported() || this.photoBuilder == null) return FLASH_OFF;
        // Flash state is read from the photo builder's AE mode. Before a session exists, or for any
        // unrecognized mode, it reports off.
        switch (photoBuilder.get(CaptureRequest.CONTROL_AE_MODE)) {
            // Plain AE_MODE_ON is the flash-off state set by setFlashMode.
            case CaptureRequest.CONTROL_AE_MODE_ON: return FLASH_OFF;
            case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH: return FLASH_ON;
            case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH: return FLASH_AUTO;
            default: return FLASH_OFF;
        }
    }

    public void setFlashMode (int flashMode) {
        try {
            // A code outside the three constants changes no mode, but the preview request is still
            // resubmitted.
            switch (flashMode) {
                case FLASH_OFF:
                    this.previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    // The photo builder gets the same AE mode so the still capture uses the
                    // selected flash behaviour.
                    this.photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    break;
                case FLASH_ON:
                    this.previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    this.photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    break;
                case FLASH_AUTO:
                    this.previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    this.photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    break;
            }
            this.captureSession.setRepeatingRequest(this.previewBuilder.build(), null, null);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + this.uniqueID() + " failed to set flash mode", ex);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Autofocus
    //////////////////////////////////////////////////////////////////////////////////////////////

    public boolean focusLock () {
        // Focus is locked when the preview AF mode is OFF; with no session it reports false.
        return this.previewBuilder == null ? false : this.previewBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_OFF;
    }

    public void setFocusLock (boolean lock) {
        try {
            // Unlocking always switches to continuous-picture AF, not to whatever mode was active
            // before the lock.
            this.previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, lock ? CaptureRequest.CONTROL_AF_MODE_OFF : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            this.captureSession.setRepeatingRequest(this.previewBuilder.build(), null, null);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + this.uniqueID() + " failed to set focus lock", ex);
        }
    }

    /**
     * Order: stop the repeating preview, send an AF cancel with AF off, then send a tagged AF
     * start over the new region; when the tagged request completes, the callback clears the
     * trigger, restores the earlier AF mode and restarts the preview.
     */
    public void setFocusPoint (final float x, final float y) {
        final int afRegions = this.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (afRegions == 0) return;
        // Without a session there is no builder to change, so the call does nothing.
        if (this.previewBuilder == null) return;
        final Rect sensorSize = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        final float touchX = x * sensorSize.width(),
                    touchY = y * sensorSize.height();
        final int weight        = 999,
                  halfTouchWidth  = 150,
                  halfTouchHeight = 150;
        MeteringRectangle focusRect = new MeteringRectangle(
            (int) Math.max(touchX - halfTouchWidth,  0),
            (int) Math.max(touchY - halfTouchHeight, 0),
            halfTouchWidth * 2,
            halfTouchHeight * 2,
            weight
        );
        // Saved before the builder is changed below, so the callback can restore it once focusing
        // ends.
        final Integer previousAFMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        final CameraCaptureSession.CaptureCallback afCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted (
                CameraCaptureSession session,
                CaptureRequest request,
                TotalCaptureResult result
            ) {
                super.onCaptureCompleted(session, request, result);
                // Both captures share this callback; only requests carrying the focus tag (set on
                // the builder just before the start trigger) restart the preview.
                if ("NATDEVICE_CAMERADEVICE_FOCUS".equals(request.getTag())) {
                    // Clearing the trigger keeps the restarted repeating request from firing a new
                    // AF start on every frame.
                    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    // The focus region is left in the builder, so later preview requests keep it.
                    if (previousAFMode != null)
                        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, previousAFMode);
                    try {
                        captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                    } catch (CameraAccessException ex) {
                        Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to restart preview after focus event", ex);
                    }
                }
            }
            @Override
            public void onCaptureFailed (
                CameraCaptureSession session,
                CaptureRequest request,
                CaptureFailure failure
            ) {
                super.onCaptureFailed(session, request, failure);
                Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to focus with error: " + failure);
            }
        };
        try {
            // The preview is resumed only by the callback; if stopping fails, the method returns
            // before changing the builder.
            this.captureSession.stopRepeating();
        } catch (CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + this.uniqueID() + " failed to stop preview for focus event", ex);
            return;
        }
        // Cancels any AF run in progress, with AF off, before the new region is applied.
        this.previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        try {
            this.captureSession.capture(this.previewBuilder.build(), afCallback, null);
        } catch (CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + this.uniqueID() + " failed to set control mode for focus event", ex);
            return;
        }
        // The region, auto control, AF AUTO mode and start trigger are set only after the cancel
        // request has been built, so they go out in the second request.
        this.previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{ focusRect });
        this.previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        this.previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        this.previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        // The tag stays on the builder afterwards, so later requests built from it carry it too.
        previewBuilder.setTag("NATDEVICE_CAMERADEVICE_FOCUS");
        try {
            this.captureSession.capture(previewBuilder.build(), afCallback, null);
        } catch (CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + this.uniqueID() + " failed to issue focus event", ex);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Torch
    //////////////////////////////////////////////////////////////////////////////////////////////

    private CameraCaptureSession captureSession;
    /**
     * Set together only in onConfigured and cleared together in stopRunning; a non-null
     * previewBuilder is how other methods tell that a session is running.
     */
    private CaptureRequest.Builder previewBuilder, photoBuilder;
    private final CameraManager manager;
    /**
     * Cached torch state; it changes only after the underlying call succeeds.
     */
    private boolean torchEnabled;

    public boolean torchEnabled () {
        return this.torchEnabled;
    }

    public void setTorchEnabled (boolean enabled) {
        // With a session, the torch is driven by FLASH_MODE in the repeating preview request.
        // Without one, CameraManager.setTorchMode drives it on the closed camera.
        if (previewBuilder != null) {
            final int mode = enabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
            previewBuilder.set(CaptureRequest.FLASH_MODE, mode);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                // Updated only after the repeating request was accepted, so a failure leaves the
                // previous value.
                this.torchEnabled = enabled;
            } catch (CameraAccessException ex) {
                Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to set torch mode", ex);
            }
        } else {
            try {
                this.manager.setTorchMode(this.cameraId, enabled);
                this.torchEnabled = enabled;
            } catch (CameraAccessException ex) {
                Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to set torch mode", ex);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // White balance
    //////////////////////////////////////////////////////////////////////////////////////////////

    public boolean whiteBalanceLock () {
        // False without a session; otherwise the AWB lock value from the preview request.
        return this.previewBuilder != null && this.previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
    }

    public void setWhiteBalanceLock (boolean lock) {
        try {
            this.previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
            this.captureSession.setRepeatingRequest(this.previewBuilder.build(), null, null);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + this.uniqueID() + " failed to set white balance lock", ex);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Zooming
    //////////////////////////////////////////////////////////////////////////////////////////////

    public float zoomRatio () {
        try {
            // Ratio of the full active width to the current crop width; a 4000 px array cropped to
            // 2000 px reports 2.0.
            float maxWidth = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width();
            float currentWidth = this.previewBuilder.get(CaptureRequest.SCALER_CROP_REGION).width();
            // Any failure, such as no session or no crop region set in the builder, reports 1.
            return maxWidth / currentWidth;
        } catch (Exception ex)  {
            return 1.f;
        }
    }

    public void setZoomRatio (float zoomRatio) {
        try {
            Rect sensorRect = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // The crop keeps the centre: ratio 2 on 4000×3000 gives 2000×1500 with offsets
            // 1000,750, that is Rect(1000, 750, 3000, 2250).
            float zoomWidth = sensorRect.width() / zoomRatio,
                  zoomHeight = sensorRect.height() / zoomRatio,
                  xOffset = (sensorRect.width() - zoomWidth) / 2.f,
                  yOffset = (sensorRect.height() - zoomHeight) / 2.f;
            // Coordinates are truncated to whole pixels.
            Rect zoomRect = new Rect((int) xOffset, (int) yOffset, (int) (xOffset + zoomWidth), (int) (yOffset + zoomHeight));
            this.previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            // The photo builder gets the same crop so the still matches the zoomed preview.
            this.photoBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            this.captureSession.setRepeatingRequest(this.previewBuilder.build(), null, null);
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + this.uniqueID() + " failed to set zoom ratio", ex);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Preview and capture
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static final int ORIENTATION_LANDSCAPE_LEFT = 0;
    /**
     * Public orientation codes; setOrientation turns them into the quarter-turn value passed to
     * the attachments.
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE_RIGHT = 2;
    public static final int ORIENTATION_PORTRAIT_UPSIDE_DOWN = 3;

    /**
     * Maps the public codes to quarter turns: landscape left 0, portrait 3, landscape right 2,
     * upside down 1. For front cameras, 2 is added modulo 4, so portrait becomes 1 on a front
     * lens.
     */
    public void setOrientation (final int value) {
        switch (value) {
            case ORIENTATION_LANDSCAPE_LEFT: this.orientation = 0; break;
            case ORIENTATION_PORTRAIT: this.orientation = 3; break;
            case ORIENTATION_LANDSCAPE_RIGHT: this.orientation = 2; break;
            case ORIENTATION_PORTRAIT_UPSIDE_DOWN: this.orientation = 1; break;
        }
        // Flip for front-facing cameras
        if (this.frontFacing())
            this.orientation = (this.orientation + 2) % 4;
    }

    /**
     * Copied into both attachments in startRunning; changing it later does not affect streams
     * already running.
     */
    private int orientation;
    /**
     * Read by the frame lambdas on every frame. previewDelegate is set in startRunning and
     * photoDelegate just before the still capture; stopRunning nulls both.
     */
    private PixelBufferHandler previewDelegate, photoDelegate;

    @Override
    public boolean running () {
        // True only after onConfigured has started the preview; between startRunning and
        // configuration it still reports false.
        return this.captureSession != null;
    }

    public void startRunning (PixelBufferHandler previewDelegate) {
        // Camera and session callbacks run on the main looper, while frames are delivered through
        // the calling thread's looper.
        final Handler operationsHandler = new Handler(Looper.getMainLooper());
        final Handler frameHandler = new Handler(Looper.myLooper());
        final boolean mirror = !this.frontFacing();
        // Create preview stream
        this.previewDelegate = previewDelegate;
        // Both attachments are created before the camera opens, because their surfaces are the
        // outputs the session is configured with.
        PixelBufferAttachment previewAttachment = new PixelBufferAttachment(
            this.previewSize.getWidth(),
            this.previewSize.getHeight(),
            orientation,
            mirror,
            (buffer, width, height, timestamp) -> {
                // The delegate is read at delivery time, so nulling it in stopRunning stops frames
                // without rebuilding the attachment.
                final PixelBufferHandler handler = this.previewDelegate;
                if (handler != null) handler.onFrame(buffer, width, height, timestamp);
            },
            frameHandler
        );
        // Create photo stream
        PixelBufferAttachment photoAttachment = new PixelBufferAttachment(
            this.photoSize.getWidth(),
            this.photoSize.getHeight(),
            orientation,
            mirror,
            (buffer, width, height, timestamp) -> {
                // Still frames reach a handler only after capturePhoto has set photoDelegate.
                final PixelBufferHandler handler = this.photoDelegate;
                if (handler != null) handler.onFrame(buffer, width, height, timestamp);
            },
            frameHandler
        );
        try {
            // Opening is asynchronous: this returns at once, and the outcome arrives in one of the
            // callbacks below on the main looper.
            this.manager.openCamera(this.cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened (android.hardware.camera2.CameraDevice device) {
                    // Create preview and photo builders
                    CaptureRequest.Builder builder, photoBuilder;
                    try {
                        // Preview frames use the preview template and stills use the still-capture
                        // template, so each request starts from different defaults.
                        builder = device.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
                        photoBuilder = device.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
                    } catch (CameraAccessException ex) {
                        Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to build preview session", ex);
                        // The attachments are created before the camera is opened, so every
                        // failure path releases both of them and closes the opened device.
                        device.close();
                        previewAttachment.release();
                        photoAttachment.release();
                        return;
                    }
                    // Each builder targets one surface, while the session is configured with both.
                    builder.addTarget(previewAttachment.getSurface());
                    photoBuilder.addTarget(photoAttachment.getSurface());
                    try {
                        device.createCaptureSession(
                            Arrays.asList(previewAttachment.getSurface(), photoAttachment.getSurface()),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured (CameraCaptureSession session) {
                                    // Configure
                                    builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                                    // The frame-rate range chosen earlier is applied only here, on
                                    // the preview request.
                                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                                    // Start preview
                                    try {
                                        // The fields are assigned only after the repeating request
                                        // is accepted, so running() turns true only once frames
                                        // are flowing.
                                        session.setRepeatingRequest(builder.build(), null, null);
                                        captureSession = session;
                                        previewBuilder = builder;
                                        // Qualified because the local photoBuilder shadows the
                                        // field.
                                        CameraDevice.this.photoBuilder = photoBuilder;
                                        Log.v("NatSuite", "NatDevice: CameraDevice " + uniqueID() + " started preview");
                                    } catch (CameraAccessException ex) {
                                        device.close();
                                        previewAttachment.release();
                                        photoAttachment.release();
                                        Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to start preview", ex);
                                    }
                                }

                                @Override
                                public void onConfigureFailed (CameraCaptureSession session) {
                                    device.close();
                                    previewAttachment.release();
                                    photoAttachment.release();
                                    Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to configure capture session to start preview");
                                }
                            },
                            operationsHandler
                        );
                    } catch (CameraAccessException ex) {
                        device.close();
                        previewAttachment.release();
                        photoAttachment.release();
                        Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to create capture session to start preview", ex);
                    }
                }

                @Override
                public void onClosed (android.hardware.camera2.CameraDevice device) {
                    // onClosed follows any close of the device, including the one in stopRunning,
                    // and releases both attachments.
                    previewAttachment.release();
                    photoAttachment.release();
                }

                @Override
                public void onDisconnected (android.hardware.camera2.CameraDevice device) {
                    device.close();
                    previewAttachment.release();
                    photoAttachment.release();
                    Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " disconnected");
                }

                @Override
                public void onError (android.hardware.camera2.CameraDevice device, int error) {
                    device.close();
                    previewAttachment.release();
                    photoAttachment.release();
                    Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " encountered error:" + error);
                }
            }, operationsHandler);
        } catch (CameraAccessException ex) {
            // openCamera threw, so no device was opened and only the attachments need releasing.
            previewAttachment.release();
            photoAttachment.release();
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to acquire hardware connection", ex);
        } catch (SecurityException ex) {
            // openCamera throws SecurityException when the app lacks camera permission.
            previewAttachment.release();
            photoAttachment.release();
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID() + " failed to acquire hardware connection due to permissions error", ex);
        }
    }

    @Override
    public void stopRunning () {
        try {
            // Delegates are cleared first, so frames still in flight are dropped instead of
            // delivered.
            this.previewDelegate = null;
            this.photoDelegate = null;
            // Without a session this throws; the exception is logged, and the finally block still
            // resets the fields.
            this.captureSession.stopRepeating();
            this.captureSession.getDevice().close();
            Log.v("NatSuite", "NatDevice: Camera " + uniqueID() + " stopped preview");
        } catch (Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Camera " + uniqueID() + " failed to stop preview", ex);
        } finally {
            // The reset runs even on failure, so running() reports false afterwards.
            this.captureSession = null;
            this.previewBuilder = null;
            this.photoBuilder = null;
        }
    }

    /**
     * Needs a running session. An AF start trigger goes out, then every preview result feeds the
     * callback's state machine until the still request is issued; the still frame reaches
     * photoDelegate through the photo attachment.
     */
    public void capturePhoto (PixelBufferHandler photoDelegate) {
        final Handler operationsHandler = new Handler(Looper.getMainLooper());
        final CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
            // Transitions: 0 waits for the AF lock, then either captures or starts AE precapture
            // (state 1). State 1 captures once the precapture request's result is in and AE has
            // left PRECAPTURE. State 3 follows the still capture.
            private int state = 0; // 0: focusing, 1: precapturing, 3: capturing
            // Sequence id returned by the precapture capture call, used to ignore results from
            // earlier requests.
            private int precaptureSequence = -1;
            private boolean precaptureSeen;
            // Runs for both partial and total results, so a transition can happen on whichever
            // arrives first.
            private void process (CaptureResult result) {
                final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                final Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                boolean doCapture = false, aePrecapture = false, relockFocus = false;
                switch (state) {
                    case 0: // Focusing
                        // No AF state means no autofocus to wait for, so the photo is taken at
                        // once. With AF off, focus counts as locked.
                        if (afState == null) doCapture = true;
                        else if (afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED || focusLock()) {
                            // With focus settled, a converged or unreported AE state captures at
                            // once; any other AE state first runs an AE precapture.
                            if (aeState == null || aeState == CaptureRequest.CONTROL_AE_STATE_CONVERGED) {
                                doCapture = true;
                            } else aePrecapture = true;
                        }
                        break;
                    case 1: // Exposing
                        // Results of frames before the precapture request are skipped. Then a null
                        // AE state, or any state other than PRECAPTURE, counts as done.
                        precaptureSeen |= result.getSequenceId() == precaptureSequence;
                        doCapture = precaptureSeen && (aeState == null || aeState != CaptureRequest.CONTROL_AE_STATE_PRECAPTURE);
                        break;
                    case 3: // Photo generated
                        // Results of the still request itself land here and release the focus
                        // lock.
                        relockFocus = true;
                        break;
                }
                try {
                    if (doCapture) {
                        // The state is advanced before the request is issued, so results arriving
                        // after it take the next branch.
                        state = 3;
                        // Set just before the still capture, so frames from the photo attachment
                        // go to this capture's handler.
                        CameraDevice.this.photoDelegate = photoDelegate;
                        // Stopping the repeating preview and aborting queued requests lets the
                        // still request go out next.
                        captureSession.stopRepeating();
                        captureSession.abortCaptures();
                        captureSession.capture(photoBuilder.build(), this, operationsHandler);
                    } else if (aePrecapture) {
                        state = 1;
                        previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                        // The returned sequence id lets state 1 wait for this precapture result.
                        precaptureSequence = captureSession.capture(previewBuilder.build(), this, operationsHandler);
                        // The trigger is cleared after building, so later requests do not restart
                        // precapture.
                        previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, null);
                    } else if (relockFocus) {
                        // Cancelling the AF trigger releases the focus lock taken for the photo.
                        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                        captureSession.capture(previewBuilder.build(), null, null);
                        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        // The preview resumes without a callback, so preview results no longer
                        // reach this state machine.
                        captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                    }
                } catch (Exception ex) {
                    // Also a result that arrives after stopRunning has ended the session
                    Log.e("NatSuite", "NatDevice Error: Camera " + cameraId + " failed to capture photo", ex);
                }
            }
            @Override
            public void onCaptureProgressed (CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                // Partial results can carry AF and AE state early, which speeds up the
                // transitions.
                process(partialResult);
            }
            @Override
            public void onCaptureCompleted (CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                process(result);
            }
        };
        try {
            // Trigger the autofocus locking event, then follow every preview result until the photo
            this.previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // A one-shot AF start request, followed by a repeating request without the trigger so
            // focus is not restarted on every frame.
            this.captureSession.capture(this.previewBuilder.build(), callback, operationsHandler);
            this.previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
            // Attaching the callback to the repeating request feeds each preview result into the
            // state machine.
            this.captureSession.setRepeatingRequest(this.previewBuilder.build(), callback, operationsHandler);
        } catch (CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: Camera " + this.cameraId + " failed to trigger autofocus for photo capture", ex);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Internals
    //////////////////////////////////////////////////////////////////////////////////////////////

    private CameraDevice (
        String id,
        CameraCharacteristics characteristics,
        CameraManager manager,
        Application app
    ) {
        // Defaults are chosen here, so the resolution and frame-rate getters have values before
        // any setter is called.
        this.cameraId = id;
        this.characteristics = characteristics;
        this.configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        this.manager = manager;
        // Inspect supported resolutions and framerates
        this.setPreviewResolution(1280, 720);
        // Unless a size reaches 9999 in both dimensions, none fit and closestResolution returns
        // the first listed size.
        this.setPhotoResolution(9999, 9999); // Select maximum
        // 30 fps target, resolved by setFrameRate's range criterion.
        this.setFrameRate(30);
    }

    /**
     * Picks the smallest-area size that is at least the target in both dimensions; for a 1280×720
     * target among 1920×1080, 1280×720 and 640×480, the first two fit and 1280×720 wins. With no
     * fitting size, sizes[0] is returned, so the array must not be empty.
     */
    private static Size closestResolution (Size[] sizes, int targetWidth, int targetHeight) {
        // Only inspect resolutions greater than target
        List<Size> fitting = new ArrayList<>();
        // Only sizes at least as wide and at least as tall as the target are kept.
        for (Size size : sizes)
            if (size.getWidth() >= targetWidth && size.getHeight() >= targetHeight)
                fitting.add(size);
        // If no resolutions match then return first
        if (fitting.size() == 0) return sizes[0];
        // Return resolution with least difference
        return java.util.Collections.min(fitting, (lhs, rhs) ->
            Long.signum(((long)lhs.getWidth()) * lhs.getHeight() - ((long)rhs.getWidth()) * rhs.getHeight())
        );
    }

    static {
        // The native library loads when the class is first used, before devices() or any instance
        // can run; if loading fails, an UnsatisfiedLinkError is thrown.
        System.loadLibrary("NatDevice");
    }

}
