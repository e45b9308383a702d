/*
 * Callbacks reporting a failed capture session, an opened camera, and new images.
 */
package com.lanlenor.drugchecklib.camera

import android.media.Image

interface CameraDelegate {
    fun onCreateCaptureSessionFailed()
    fun onCameraOpened()
    fun onImageAvailable(image: Image)
}
