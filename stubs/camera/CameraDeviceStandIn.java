// Stand-in for the camera hardware: capture request templates carry the values that a camera's
// templates have for the keys the library reads. Installed as a Robolectric shadow.
package camera;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraDeviceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(CameraDeviceImpl.class)
public class CameraDeviceStandIn extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest (int template) {
        CaptureRequest.Builder builder = super.createCaptureRequest(template);
        // Every template gets these, TEMPLATE_MANUAL too, which in camera2 has auto-exposure and
        // autofocus off.
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        return builder;
    }
}
