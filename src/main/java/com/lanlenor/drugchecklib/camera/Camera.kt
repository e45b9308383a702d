/*
 * Drives the back-facing camera through Camera2 and feeds its YUV frames to a delegate. On
 * construction it picks the back camera, starts a background handler thread, and builds a YUV
 * ImageReader sized near 768x1024 whose listener forwards each frame. The call order is
 * openCamera, then onOpened creates the preview request builder and notifies the delegate, then
 * createCameraPreview opens a session that targets both the TextureView and the reader. Exposure,
 * ISO, torch and mode setters all change one shared request builder and resubmit it as the
 * repeating request, so earlier settings carry into later requests. pause tears everything down,
 * and the next openCamera rebuilds it.
 */
package com.lanlenor.drugchecklib.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.support.v4.app.ActivityCompat
import android.util.Size
import android.view.Surface
import android.view.TextureView
import com.lanlenor.drugchecklib.debug.Debug
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

class Camera(private val activity: Activity) {
    /**
     * Receives frames from the reader, the opened-camera notification and session configuration
     * failures; all calls are skipped while it is null.
     */
    var delegate: CameraDelegate? = null

    companion object {
        /**
         * Request code passed to requestPermissions when openCamera finds the camera permission
         * missing.
         */
        val REQUEST_CAMERA_PERMISSION = 200
    }

    private var cameraId: String? = null
    private var cameraDevice: CameraDevice? = null
    /**
     * Created in onOpened and reused by every setter, so each set key stays in force for all later
     * repeating requests until it is overwritten.
     */
    private var captureRequestBuilder: CaptureRequest.Builder? = null
    private var imageReader: ImageReader? = null
    private var imageAvailableListener: ImageReader.OnImageAvailableListener? = null
    private var stateCallback: CameraDevice.StateCallback? = null
    private var captureSession: CameraCaptureSession? = null
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    private var sensorOrientation = 0

    /**
     * Records the last torch call that did not throw; it is not read back from the camera.
     */
    private var isTorchEnabled = false

    init {
        initialize()
    }

    /**
     * Order matters: cameraId must be set before cameraCharacteristics can be queried, and both
     * the handler and the listener must exist before connectImageReaderAndListener passes them to
     * the reader.
     */
    private fun initialize() {
        cameraId = backCamera()
        sensorOrientation = cameraCharacteristics().get(CameraCharacteristics.SENSOR_ORIENTATION)!!
        createBackgroundThread()
        createImageAvailableListener()
        createImageReader()
        createCameraStateCallback()
        connectImageReaderAndListener()
    }

    /**
     * closeCamera also nulls imageReader, which is the signal openCamera uses to run initialize
     * again.
     */
    private fun reset() {
        closeCamera()
        stopBackgroundThread()
        imageAvailableListener = null
        stateCallback = null
        imageReader = null
    }

    /**
     * Any existing thread is stopped first, so a repeated initialize leaves only one background
     * looper.
     */
    private fun createBackgroundThread() {
        if (backgroundThread != null) {
            stopBackgroundThread()
        }

        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread?.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    private fun stopBackgroundThread() {
        if (backgroundThread == null) {
            return
        }

        // quitSafely lets already queued callbacks finish, and join waits for the thread to end;
        // if the join is interrupted, both fields keep their old values.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }


    private fun createImageAvailableListener() {
        imageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
            var image: Image? = null

            try {
                // acquireLatestImage drops older queued frames. It throws IllegalStateException
                // once all 10 images of the reader are acquired and not yet closed. On success the
                // image goes to the delegate unclosed, so the delegate owns closing it. Without a
                // delegate it is closed here.
                image = reader.acquireLatestImage()
                // acquireLatestImage returns null when no new frame is queued, and such calls do
                // nothing.
                image?.let {
                    delegate?.onImageAvailable(it) ?: it.close()
                }
            } catch (e: IllegalStateException) {
                image?.close()
            }
        }
    }


    private fun createCameraStateCallback() {
        // Passed to openCamera; Camera2 invokes it once the device opens, disconnects or fails.
        stateCallback = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                try {
                    // If this throws, the builder stays null, and every setter and currentXxx
                    // reader then falls back to its no-op or default result while the delegate is
                    // still told the camera opened.
                    captureRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                } catch (e: Exception) {
                    System.out.println("createCaptureRequest: $e")
                }

                delegate?.onCameraOpened()
            }

            // Clearing both fields turns the setters and createCameraPreview into no-ops until the
            // camera is opened again.
            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                captureSession = null
                cameraDevice = null
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
                captureSession = null
                cameraDevice = null
            }
        }
    }

    private fun createImageReader() {
        val streamConfigurationMap = cameraCharacteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val availableSizes = streamConfigurationMap.getOutputSizes(ImageFormat.YUV_420_888)
        // The request is given in portrait; chooseOptimalSize swaps it for a 90 or 270 degree
        // sensor, so 768x1024 becomes 1024x768 in sensor coordinates.
        var optimalSize = chooseOptimalSize(availableSizes, Size(768, 1024))

        // With no size, imageReader stays null, so createCameraPreview returns false and
        // openCamera calls initialize again.
        val foundSize = optimalSize ?: return
        for (size in availableSizes) {
            Debug.ex { System.out.println("IMPORTANT size: ${size.width} -- ${size.height}") }
        }
        Debug.ex { System.out.println("IMPORTANT foundSize: ${foundSize.width} -- ${foundSize.height}") }
        // Ten buffers is the limit the listener's IllegalStateException comment refers to.
        imageReader = ImageReader.newInstance(foundSize.width, foundSize.height, ImageFormat.YUV_420_888, 10)
    }


    private fun connectImageReaderAndListener() {
        // The listener runs on the background thread, not on the UI thread.
        imageReader?.setOnImageAvailableListener(imageAvailableListener, backgroundHandler)
    }

    /**
     * Returns the first camera whose LENS_FACING is back, skips ids that report no facing, and
     * returns null when none match.
     */
    private fun backCamera(): String? {
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        for (cameraId in manager.cameraIdList) {
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val facingDirection = characteristics.get(CameraCharacteristics.LENS_FACING) ?: continue

            if (facingDirection == CameraCharacteristics.LENS_FACING_BACK) {
                return cameraId
            }
        }
        return null
    }

    /**
     * Walks the levels from lowest to highest, and whichever of the required or device level
     * appears first decides. For example, device LIMITED with FULL required hits LIMITED first and
     * returns false; device FULL with LIMITED required returns true.
     */
    private fun isHardwareLevelSupported(c: CameraCharacteristics, requiredLevel: Int): Boolean {
        val sortedHwLevels = intArrayOf(
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
        )

        val deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!
        if (requiredLevel == deviceLevel) {
            return true
        }
        for (sortedLevel in sortedHwLevels) {
            if (sortedLevel == requiredLevel) {
                return true
            } else if (sortedLevel == deviceLevel) {
                return false
            }
        }
        return false
    }

    private fun cameraManager(): CameraManager {
        return activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * Each call asks the manager again, so every exposure, ISO and rotation query reads the
     * characteristics fresh.
     */
    private fun cameraCharacteristics(): CameraCharacteristics {
        return cameraManager().getCameraCharacteristics(cameraId)
    }

    /**
     * Runs only once onConfigured has stored the session, and it adds every surface as a target so
     * that frames reach both the preview and the reader.
     */
    private fun startCaptureFlow(surfaces: Array<Surface>) {
        captureSession?.let { captureSession ->
            surfaces.forEach {
                captureRequestBuilder?.addTarget(it)
            }
            captureRequestBuilder?.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)

            try {
                // No capture listener is attached; results are dropped and only the output
                // surfaces receive data.
                captureSession.setRepeatingRequest(captureRequestBuilder?.build(), null, backgroundHandler)
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Scales the view so the camera buffer keeps its aspect ratio and is centred. For example, a
     * 1440x1080 size on a 90 degree sensor gives a ratio of 0.75; in a 1080x1920 view the buffer
     * rect becomes 1440x1920, shifted left by 180, and the view is stretched horizontally by
     * 1440/1080 with the sides cropped.
     */
    private fun configureTextureView(textureView: TextureView, imageDimension: Size) {
        val aspectRatio = if (sensorRotation() == 90 || sensorRotation() == 270) {
            imageDimension.height.toFloat() / imageDimension.width
        } else {
            imageDimension.width.toFloat() / imageDimension.height
        }

        val matrix = Matrix()

        val viewRect = RectF(0f, 0f, textureView.width.toFloat(), textureView.height.toFloat())
        val bufferRect = RectF(0f, 0f, textureView.height.toFloat() * aspectRatio, textureView.height.toFloat())

        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()

        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
        textureView.setTransform(matrix)
    }

    /**
     * Everything is released, including the background thread; openCamera notices the null reader
     * and rebuilds it.
     */
    fun pause() {
        reset()
    }

    fun sensorRotation(): Int {
        return cameraCharacteristics().get(CameraCharacteristics.SENSOR_ORIENTATION)!!
    }

    /**
     * The bounds are in compensation steps, not EV; multiply by exposureCompensationStep to get
     * EV.
     */
    fun maxExposureValue(): Int {
        return cameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)!!.upper
    }

    fun minExposureValue(): Int {
        return cameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)!!.lower
    }

    /**
     * Returns 0 both when there is no builder and when compensation was never set on it.
     */
    fun currentExposureValue(): Int {
        return captureRequestBuilder?.let {
            it.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)
        } ?: run {
            0
        }
    }

    /**
     * Forces auto-exposure on, since compensation only applies under AE, and clamps the value,
     * e.g. 20 with a range of -12..12 becomes 12. Returns false when no builder or session exists
     * yet, or when the request throws.
     */
    fun setExposure(value: Int): Boolean {
        var success = false

        captureRequestBuilder?.let { captureRequestBuilder ->
            captureSession?.let { captureSession ->
                try {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, min(max(value, minExposureValue()), maxExposureValue()))
                    captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler)
                    success = true
                } catch(e: CameraAccessException) {
                    e.printStackTrace()
                }
            }
        }

        return success
    }

    fun exposureCompensationStep(): Double {
        // The Rational step is turned into a double; e.g. a step of 1/6 with value 12 gives 2 EV.
        return cameraCharacteristics().get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)!!.toDouble()
    }

    fun isTorchAvailable(): Boolean {
        // This checks a device-wide feature flag, not the flash of the chosen camera.
        return activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    fun currentTorchValue(): Float {
        return if (isTorchEnabled) 1f else 0f
    }

    fun isTorchEnabled(): Boolean {
        return isTorchEnabled
    }

    /**
     * The Boolean result reflects only whether a flash feature exists; the flag is set whenever
     * setRepeatingRequest does not throw, including when the safe calls skip it.
     */
    fun turnTorchOn(): Boolean {
        if (!isTorchAvailable()) {
            return false
        }

        try {
            captureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH)
            captureSession?.setRepeatingRequest(captureRequestBuilder?.build(), null, backgroundHandler)
            isTorchEnabled = true
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

        return true
    }

    fun turnTorchOff(): Boolean {
        if (!isTorchAvailable()) {
            return false
        }

        try {
            captureRequestBuilder?.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF)
            captureSession?.setRepeatingRequest(captureRequestBuilder?.build(), null, backgroundHandler)
            isTorchEnabled = false
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

        return true
    }

    fun currentExposureMode(): Int {
        // -1 means there is no builder or AE mode was never set on it.
        return captureRequestBuilder?.get(CaptureRequest.CONTROL_AE_MODE) ?: -1
    }

    /**
     * The mode is passed through unchecked and resubmitted together with all the other accumulated
     * settings.
     */
    fun setExposureMode(mode: Int) {
        try {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_AE_MODE, mode)
            captureSession?.setRepeatingRequest(captureRequestBuilder?.build(), null, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

    }

    fun setControlModeAuto() {
        try {
            captureRequestBuilder?.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            captureSession?.setRepeatingRequest(captureRequestBuilder?.build(), null, backgroundHandler)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    fun currentControlMode(): Int {
        // 0 is returned when there is no builder or the key is unset.
        return captureRequestBuilder?.get(CaptureRequest.CONTROL_MODE) ?: 0
    }

    fun currentIsoValue(): Int {
        return captureRequestBuilder?.get(CaptureRequest.SENSOR_SENSITIVITY) ?: 0
    }

    /**
     * Manual sensitivity is allowed only when the device reports the FULL level or higher under
     * the walk in isHardwareLevelSupported.
     */
    fun isSetIsoSupported(): Boolean {
        return isHardwareLevelSupported(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
    }

    fun maxIsoValue(): Int {
        // Returns 0 when the sensor reports no sensitivity range; minIsoValue behaves the same
        // way.
        return cameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.upper ?: 0
    }

    fun minIsoValue(): Int {
        return cameraCharacteristics().get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.lower ?: 0
    }

    /**
     * Auto-exposure is switched off so that SENSOR_SENSITIVITY takes effect, and the ISO is
     * clamped into the sensor range. Returns false when it is unsupported or when no builder or
     * session exists.
     */
    fun setIso(iso: Int): Boolean {
        if (!isSetIsoSupported()) {
            return false
        }

        var success = false

        captureRequestBuilder?.let { captureRequestBuilder ->
            captureSession?.let { captureSession ->
                try {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                    captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, min(max(iso, minIsoValue()), maxIsoValue()))
                    captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler)
                    success = true
                } catch(e: CameraAccessException) {
                    e.printStackTrace()
                }
            }
        }

        return success
    }

    fun openCamera(): Boolean {
        // When permission is missing, the camera is not opened even though true is returned, so
        // openCamera has to be called again once permission is granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            return true
        }

        // A null reader means pause or closeCamera ran, so the thread, listener, reader and
        // callback are all rebuilt first.
        if (imageReader == null) {
            initialize()
        }

        try {
            val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // With a null handler, the state callback runs on the looper of the calling thread.
            cameraManager.openCamera(cameraId, stateCallback, null)
            return true
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * The session is closed before the device and the reader; the background thread keeps running
     * until reset stops it.
     */
    fun closeCamera() {
        captureSession?.let {
            it.close()
        }

        captureSession = null

        cameraDevice?.let {
            it.close()
        }

        cameraDevice = null

        imageReader?.let {
            it.close()
        }

        imageReader = null
    }

    /**
     * Needs the texture's SurfaceTexture to exist, onOpened to have stored the device, and the
     * reader to be present; otherwise it returns false. True means only that a session was
     * requested, not that it was configured.
     */
    fun createCameraPreview(textureView: TextureView): Boolean {
        try {
            val textureSurface = textureView.surfaceTexture

            if (textureSurface != null) {
                cameraDevice?.let { cameraDevice ->
                    imageReader?.let { imageReader ->
                        val streamConfigurationMap = cameraCharacteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!

                        val availableSizes = streamConfigurationMap.getOutputSizes(SurfaceTexture::class.java)
                        // The view size is in screen orientation; chooseOptimalSize swaps it to
                        // match a rotated sensor.
                        val optimalSize = chooseOptimalSize(availableSizes, Size(textureView.width, textureView.height))

                        val foundSize = optimalSize ?: return false
                        Debug.ex {  System.out.println("IMPORTANT foundSize Texture: ${foundSize.width} -- ${foundSize.height}")  }
                        configureTextureView(textureView, foundSize)
                        // The buffer size is set before the Surface is wrapped so that the camera
                        // delivers frames at the chosen size.
                        textureSurface.setDefaultBufferSize(foundSize.width, foundSize.height)
                        // The same array both configures the session and becomes the request
                        // targets in startCaptureFlow, so the session and request always share
                        // identical outputs.
                        val surfaces = arrayOf(Surface(textureSurface), imageReader.surface)

                        cameraDevice.createCaptureSession(
                            surfaces.asList(),
                            object : CameraCaptureSession.StateCallback() {
                                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                                    captureSession = cameraCaptureSession
                                    startCaptureFlow(surfaces)
                                }

                                override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
                                    delegate?.onCreateCaptureSessionFailed()
                                }
                            },
                            null
                        )

                        return true
                    }
                }
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Same walk as the private overload, but it loads the characteristics of the current camera
     * itself.
     */
    fun isHardwareLevelSupported(requiredLevel: Int): Boolean {
        val c = cameraCharacteristics()
        // Hardware levels ordered from lowest to highest
        val sortedHwLevels = intArrayOf(
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
            CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
        )

        val deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)!!
        if (requiredLevel == deviceLevel) {
            return true
        }
        for (sortedLevel in sortedHwLevels) {
            if (sortedLevel == requiredLevel) {
                return true
            } else if (sortedLevel == deviceLevel) {
                return false
            }
        }
        return false
    }

    /**
     * Picks a size with the aspect ratio of the largest output. Example: a 90 degree sensor and a
     * request of 768x1024 become 1024x768; from 4000x3000, 1920x1080, 1280x960, 1024x768 and
     * 640x480, only the 4:3 sizes pass, and 1024x768 is the smallest that is big enough.
     */
    private fun chooseOptimalSize(
        choices: Array<Size>,
        optimalSize: Size
    ): Size? {
        val sensorOrientation = sensorRotation()
        val rotatedPreview = sensorOrientation == 90 || sensorOrientation == 270

        // The largest size by area defines the aspect ratio to match
        var targetSize = choices.maxBy { it.width * it.height }

        var maxWidth: Int
        var maxHeight: Int

        if (targetSize != null) {
            // Collect the sizes with the target's aspect ratio, split by whether they cover the requested size
            var bigEnough = ArrayList<Size>()
            val notBigEnough = ArrayList<Size>()
            val w = targetSize.width
            val h = targetSize.height
            maxWidth = optimalSize.width
            maxHeight = optimalSize.height

            // Swap dimensions to get the requested size relative to the sensor coordinates
            if (rotatedPreview) {
                maxWidth = optimalSize.height
                maxHeight = optimalSize.width
            }

            for (option in choices) {
                // Integer comparison of the ratio, e.g. for a 4000x3000 target, 1920x1080 needs a
                // height of 1920*3000/4000 = 1440 and is excluded.
                if (option.height == option.width * h / w) {
                    if (option.width >= maxWidth && option.height >= maxHeight)
                        bigEnough.add(option)
                    else
                        notBigEnough.add(option)
                }
            }

            // Pick the smallest of those big enough. If there is no one big enough, pick the
            // largest of those not big enough.
            if (bigEnough.size > 0) {
                return Collections.min(bigEnough, CompareSizesByArea())
            } else if (notBigEnough.size > 0) {
                return Collections.max(notBigEnough, CompareSizesByArea())
            } else {
                return choices[0]
            }
        } else {
            // A null result happens only when choices is empty, since maxBy then returns null.
            return null
        }
    }
}
