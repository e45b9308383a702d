package com.lanlenor.drugchecklib.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.os.Looper
import android.view.TextureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.camera.StandInCamera

/** A Camera on the stand-in back camera, opened with its capture session running. */
fun openedCamera(): Camera {
    StandInCamera.install()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val camera = Camera(activity)
    val textureView = TextureView(activity).apply { setSurfaceTexture(SurfaceTexture(0)) }
    camera.delegate = object : CameraDelegate {
        override fun onCreateCaptureSessionFailed() = Unit
        override fun onCameraOpened() {
            camera.createCameraPreview(textureView)
        }
        override fun onImageAvailable(image: Image) = Unit
    }
    assertTrue(camera.openCamera())
    shadowOf(Looper.getMainLooper()).idle()
    return camera
}

fun setHardwareLevel(level: Int) {
    val cameraManager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
    shadowOf(cameraManager.getCameraCharacteristics("0")).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level)
}

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    @Test
    fun exposureAndIsoAreClampedToTheDeviceRanges() {
        val camera = openedCamera()
        assertTrue(camera.setExposure(20))
        assertEquals(12, camera.currentExposureValue())
        assertTrue(camera.setExposure(-20))
        assertEquals(-12, camera.currentExposureValue())
        assertTrue(camera.setIso(5000))
        assertEquals(1600, camera.currentIsoValue())
        assertTrue(camera.setIso(10))
        assertEquals(100, camera.currentIsoValue())
        assertEquals(CameraMetadata.CONTROL_AE_MODE_OFF, camera.currentExposureMode())

        setHardwareLevel(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        assertFalse(camera.setIso(800))
        assertEquals(100, camera.currentIsoValue())
    }

    @Test
    fun hardwareLevelsAreMetInTheirOrder() {
        val camera = openedCamera()
        assertTrue(camera.isHardwareLevelSupported(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY))
        assertTrue(camera.isHardwareLevelSupported(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED))
        assertTrue(camera.isHardwareLevelSupported(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL))
        assertFalse(camera.isHardwareLevelSupported(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3))

        setHardwareLevel(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        assertTrue(camera.isHardwareLevelSupported(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY))
        assertFalse(camera.isHardwareLevelSupported(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL))
        setHardwareLevel(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3)
        assertTrue(camera.isHardwareLevelSupported(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3))
    }

    @Test
    fun disconnectedCameraGivesNoPreview() {
        val camera = openedCamera()
        val cameraManager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameraManager).triggerDisconnect()
        shadowOf(Looper.getMainLooper()).idle()
        val textureView = TextureView(RuntimeEnvironment.getApplication()).apply { setSurfaceTexture(SurfaceTexture(0)) }
        assertFalse(camera.createCameraPreview(textureView))
    }

    @Test
    fun openCameraWithoutPermissionAsksForIt() {
        StandInCamera.install()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val camera = Camera(activity)
        assertTrue(camera.openCamera())

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Camera.REQUEST_CAMERA_PERMISSION, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
    }
}
