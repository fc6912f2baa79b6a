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

    @RealObject private CameraCaptureSessionImpl session;
    private final List<CaptureRequest> pending = new ArrayList<>();
    private CaptureRequest repeating;
    private int sequence;

    /**
     * The last request that any session received, single or repeating.
     */
    public static CaptureRequest lastRequest () {
        return lastRequest;
    }

    /**
     * Gives one more frame for each session's repeating request.
     */
    public static void nextFrame () {
        for (CaptureSessionStandIn session : sessions)
            writeFrame(session.repeating);
    }

    @Implementation
    protected int capture (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        lastRequest = request;
        pending.add(request);
        // Like camera2, a callback without a handler runs on the calling thread's looper
        Handler target = handler != null ? handler : new Handler(Looper.myLooper());
        target.post(() -> {
            // Aborted captures give neither frame nor result
            if (!pending.remove(request)) return;
            writeFrame(request);
            if (callback != null)
                callback.onCaptureCompleted(session, request, result(request));
        });
        return ++sequence;
    }

    @Implementation
    protected int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        lastRequest = request;
        repeating = request;
        if (!sessions.contains(this)) sessions.add(this);
        return ++sequence;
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

    /**
     * Focus locks on an AF trigger START; exposure has converged.
     */
    private static android.hardware.camera2.TotalCaptureResult result (CaptureRequest request) {
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        boolean focusing = trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START;
        return TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.CONTROL_AF_STATE, focusing ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_INACTIVE)
            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .build();
    }

    /**
     * Queues one image in each target's ImageReader, whose listener then acquires it.
     */
    private static void writeFrame (CaptureRequest request) {
        for (Surface surface : request.getTargets()) {
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
