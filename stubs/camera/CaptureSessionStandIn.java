// Stand-in for the camera hardware: a capture session that writes frames into the request's
// target surfaces and reports capture results as a camera does. Installed as a Robolectric
// shadow with @Config(shadows = ...), beside CameraDeviceStandIn and CameraImageStandIn.
package camera;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@Implements(CameraCaptureSessionImpl.class)
public class CaptureSessionStandIn extends ShadowCameraCaptureSessionImpl {

    // Sessions with a repeating request
    private static final List<CaptureSessionStandIn> sessions = new ArrayList<>();
    private static CaptureRequest lastRequest;
    private static int precaptures;

    @RealObject private CameraCaptureSessionImpl session;
    private final List<CaptureRequest> pending = new ArrayList<>();
    private CaptureRequest repeating;
    private CameraCaptureSession.CaptureCallback repeatingCallback;
    private Handler repeatingHandler;
    private int sequence, repeatingSequence;
    // Focus and exposure state carried from frame to frame
    private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private boolean precaptured;

    /**
     * The last request that any session received, single or repeating.
     */
    public static CaptureRequest lastRequest () {
        return lastRequest;
    }

    /**
     * Precapture sequences that have run, in any session.
     */
    public static int precaptures () {
        return precaptures;
    }

    /**
     * Gives one more frame for each session's repeating request.
     */
    public static void nextFrame () {
        // Frames come only when this is called, whereas a camera2 session with a repeating request
        // streams them by itself.
        for (CaptureSessionStandIn session : sessions) {
            CaptureRequest request = session.repeating;
            post(session.repeatingHandler, () -> {
                // A frame of a repeating request that was stopped or replaced since is dropped
                if (session.repeating == request)
                    session.complete(request, session.repeatingCallback, session.repeatingSequence);
            });
        }
    }

    @Implementation
    protected int capture (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        lastRequest = request;
        pending.add(request);
        int id = ++sequence;
        // camera2 reports a capture discarded by abortCaptures to onCaptureFailed with
        // REASON_FLUSHED; here an aborted capture gets no callback at all.
        post(handler, () -> {
            // Aborted captures give neither frame nor result
            if (pending.remove(request)) complete(request, callback, id);
        });
        return id;
    }

    @Implementation
    protected int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        lastRequest = request;
        repeating = request;
        repeatingCallback = callback;
        repeatingHandler = handler;
        if (!sessions.contains(this)) sessions.add(this);
        return repeatingSequence = ++sequence;
    }

    @Implementation
    protected void stopRepeating () {
        repeating = null;
        sessions.remove(this);
    }

    @Implementation
    protected void abortCaptures () {
        // Pending captures and the repeating request are discarded
        pending.clear();
        stopRepeating();
    }

    // Like camera2, a callback without a handler runs on the calling thread's looper
    private static void post (Handler handler, Runnable runnable) {
        (handler != null ? handler : new Handler(Looper.myLooper())).post(runnable);
    }

    private void complete (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, int id) {
        writeFrame(request);
        // Worked out with or without a callback, as each frame moves focus and exposure on
        android.hardware.camera2.TotalCaptureResult result = result(request, id);
        // Only onCaptureCompleted is called; camera2 calls onCaptureStarted for each capture
        // before it.
        if (callback != null) callback.onCaptureCompleted(session, request, result);
    }

    private static boolean has (CaptureRequest request, CaptureRequest.Key<Integer> key, int value) {
        Integer set = request.get(key);
        return set != null && set == value;
    }

    /**
     * With AF off, focus is inactive. Else an AF trigger START scans in its own frame and locks
     * from the next one on, until a CANCEL. Exposure has converged, except that a flash that always
     * fires needs a precapture sequence first, which runs in the frame of its trigger.
     */
    private android.hardware.camera2.TotalCaptureResult result (CaptureRequest request, int id) {
        int af = afState, ae;
        if (has(request, CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF))
            af = afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        else if (has(request, CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)) {
            af = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
            afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else if (has(request, CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL))
            af = afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        if (has(request, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)) {
            ae = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
            precaptured = true;
            ++precaptures;
        } else if (!precaptured && has(request, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH))
            ae = CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
        else ae = CaptureResult.CONTROL_AE_STATE_CONVERGED;
        return TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.CONTROL_AF_STATE, af)
            .set(CaptureResult.CONTROL_AE_STATE, ae)
            .setSequenceId(id)
            .build();
    }

    /**
     * Queues one image in each target's ImageReader, whose listener then acquires it.
     */
    private static void writeFrame (CaptureRequest request) {
        for (Surface surface : request.getTargets()) {
            // Nothing is drawn: the canvas goes back empty, and the picture comes from
            // CameraImageStandIn when the image's planes are read.
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
