// STAND-IN for the camera device's handling of a null Handler in createCaptureSession. A real
// device takes null as "the calling thread"; Robolectric's ShadowCameraDeviceImpl fails on it.
// Registered in robolectric.properties; it hands Robolectric the calling thread's looper instead.
package stubs.camera

import android.hardware.camera2.CameraCaptureSession
import android.os.Handler
import android.os.Looper
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraDeviceImpl

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class ShadowCameraDeviceNullHandler : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureSession(
        outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?
    ) {
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
    }
}
