/*
 * Runs a camera screen that scans each preview frame for a drug test, evaluates the test once a
 * usable frame arrives, and returns the outcome to the calling activity. The Camera object calls
 * back through CameraDelegate: onCameraOpened starts the preview, and onImageAvailable converts
 * each frame to a DCImage, rotates it, asks DCAlgorithm to find the test and feeds brightness and
 * blurriness to the AdjustmentQueue. Once a frame qualifies, or the user forces it, capturing
 * stops, the test is evaluated and the result array plus image bytes are returned with RESULT_OK.
 * Each alert's button ends the activity with RESULT_CANCELED, and user-facing strings come from
 * the texts map, which the caller may override key by key.
 */
package com.lanlenor.drugchecklib

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.Image
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.OrientationEventListener
import android.view.TextureView
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.lanlenor.drugcheckappalgorithm.DCAlgorithm
import com.lanlenor.drugcheckappalgorithm.DCImage
import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.camera.CameraDelegate
import com.lanlenor.drugchecklib.camera.adjustments.AdjustmentQueue
import com.lanlenor.drugchecklib.camera.adjustments.brightness.ExposureAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.brightness.IsoAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.brightness.TorchAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.start.TorchForceOnAdjustment
import com.lanlenor.drugchecklib.debug.Debug
import com.lanlenor.drugchecklib.extensions.evaluateDrugCheck
import com.lanlenor.drugchecklib.extensions.findDrugCheck
import com.lanlenor.drugchecklib.extensions.imageBytes
import com.lanlenor.drugchecklib.views.OverlayView

import unnamed.toDcImage

class CameraActivity : AppCompatActivity(), CameraDelegate {
    /**
     * Set once the camera permission is denied; onResume then skips opening the camera.
     */
    private var deniedCameraPermisson = false
    /**
     * Set by takePicture. The next frame whose test search succeeds is evaluated even if the test
     * was not found or the exposure or sharpness is off, and the flag is returned as
     * triggeredManualy.
     */
    private var forceUseNextImage = false

    // text to display
    private val texts: MutableMap<String, String> = mutableMapOf(
            "alert_title_error" to "Es ist ein Fehler aufgetreten",

            "alert_titel_errorCantStartCapturing" to "Internerfehler",
            "alert_message_errorCantStartCapturing" to "Es ist ein Fehler bei der Kameraaufnahme aufgetrete",

            "alert_title_errorEvaluation" to "Fehler bei der Auswertung",
            "alert_message_errorEvaluation" to "Der Test konnte nicht ausgewertet werden",

            "alert_title_errorNoCameraUsageEntitlement" to "Keine Kameraberechtigung",
            "alert_message_errorNoCameraUsageEntitlement" to "Bitte geben Sie der App Zugriff auf die Kamera",

            "alert_titel_errorConvertImage" to "Interner Fehler",
            "alert_message_errorConvertImage" to "Beim Bild konvertieren ist ein Fehler aufgetreten",

            "alert_titel_errorAnalyseDrugCheck" to "Interner Fehler",
            "alert_message_errorAnalyseDrugCheck" to "Beim auswerten des Drogentests ist ein Fehler aufgetreten",

            "alert_titel_errorFindDrugCheck" to "Interner Fehler",
            "alert_message_errorFindDrugCheck" to "Beim finden des Drogentests ist ein Fehler aufgetreten",

            "alert_button_ok" to "Ok",
            "alert_button_settings" to "Settings",

            "toast_message_toBright" to "Bild zu hell...\nBitte schalten Sie etwas Licht aus",
            "toast_message_toDark" to "Bild zu dunkel... \nBitte schalten Sie etwas Licht an",
            "toast_message_toBlurry" to "Bld zu unscharf... \nBitte ver\u00e4ndern Sie den Bildausschnitt",
            "toast_message_ajustingBrightness" to "Helligkeit wird automatisch angepasst",
            "toast_message_ajustingBluriness" to "Sch\u00e4rfe wird automatisch angepasst")

    /**
     * Created in onCreate with this activity as delegate; the frame callback returns early and
     * other calls do nothing while it is null.
     */
    private var camera: Camera? = null
    private var adjustmentQueue: AdjustmentQueue? = null
    /**
     * A TextView used as a sliding banner, not an Android Toast; its translationY tells showToast
     * and hideToast whether it is shown (above -50) or hidden.
     */
    private var toast: TextView? = null
    /**
     * Holds the hide animation. It stays set after the animation ends, so further hideToast calls
     * do nothing until showToast cancels and clears it.
     */
    private var hideValueAnimator: ValueAnimator? = null
    private var dcAlgorithm: DCAlgorithm? = null

    var mOrientationListener: OrientationEventListener? = null
    private var overlayView: OverlayView? = null
    private var captureBtn: ImageButton? = null
    private var debugImageView: ImageView? = null


    private var textureView: TextureView? = null
    private var textureListener: TextureView.SurfaceTextureListener? = null

    /**
     * The init block loads native-lib when the class is first initialized, before this activity
     * creates any DCAlgorithm or DCImage. The two keys name the intent extras read in onCreate.
     */
    companion object {
        init {
            System.loadLibrary("native-lib")
        }


        val EXTRA_PANEL_TYPE = "PANEL_TYPE"
        val EXTRA_TEXTS = "TEXTS"
    }

    /**
     * The caller must pass an Int under EXTRA_PANEL_TYPE, since the cast fails on a missing or
     * differently typed extra. Texts passed under EXTRA_TEXTS replace the defaults only for the
     * keys they contain.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        createTextureListener()

        camera = Camera(this)
        camera?.delegate = this


        // camera was assigned just above, so the non-null assertion holds. One start adjustment
        // and five brightness steps are registered in this order, with ExposureAdjustment and
        // IsoAdjustment each added twice.
        adjustmentQueue = AdjustmentQueue(camera!!)
        adjustmentQueue?.addStartAdjustment(TorchForceOnAdjustment())
        adjustmentQueue?.addBrightnessAdjustment(ExposureAdjustment())
        adjustmentQueue?.addBrightnessAdjustment(IsoAdjustment())
        adjustmentQueue?.addBrightnessAdjustment(TorchAdjustment())
        adjustmentQueue?.addBrightnessAdjustment(ExposureAdjustment())
        adjustmentQueue?.addBrightnessAdjustment(IsoAdjustment())

        toast = findViewById<TextView>(R.id.toast)
        debugImageView = findViewById<ImageView>(R.id.debugImageView)
        textureView = findViewById<TextureView>(R.id.textureView)
        overlayView = findViewById<OverlayView>(R.id.overlayView)
        captureBtn = findViewById<ImageButton>(R.id.captureBtn)
        // Before the first layout pass the height is 0, so the banner starts at -100, below the
        // -50 mark that showToast uses to detect a hidden banner.
        toast?.translationY = -100f - (toast?.height ?: 0)
        toast?.visibility = View.INVISIBLE

        dcAlgorithm = DCAlgorithm()

        val panelType = intent.getSerializableExtra(EXTRA_PANEL_TYPE) as Int
        // The panel type is set as an int property before any frame is analysed.
        dcAlgorithm?.setProperty(DCAlgorithm.DCAlgorithmProperty.PANEL_TYPE, DCAlgorithm().DCAlgorithmPropertyValueInt(panelType))

        Debug.ex {
            debugImageView?.visibility = View.INVISIBLE
        }


        // Load Texts
        @Suppress("UNCHECKED_CAST")
        val textHashMap = intent.getSerializableExtra(EXTRA_TEXTS) as HashMap<String, String>?
        textHashMap?.forEach { (key, value) ->
            texts[key] = value
        }
    }

    /**
     * If the surface already exists the camera opens at once; otherwise the listener opens it when
     * the surface becomes available. Nothing is opened after a permission denial.
     */
    override fun onResume() {
        super.onResume()

        val textureView = this.textureView
        if (textureView != null && !deniedCameraPermisson) {
            if (textureView.isAvailable) {
                camera?.openCamera()
            } else {
                textureView.setSurfaceTextureListener(this.textureListener)
            }
        }

    }


    /**
     * Pauses the camera before the activity pauses; onResume opens it again.
     */
    override fun onPause() {
        camera?.pause()
        super.onPause()
    }


    /**
     * Only onSurfaceTextureAvailable acts: it opens the camera and shows the capture alert when
     * opening fails or the camera is null.
     */
    private fun createTextureListener() {
        textureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                val couldOpenCamera = camera?.openCamera() ?: false
                if (!couldOpenCamera) {
                    showAlertCantStartCapturing()
                }
            }

            // Returning false tells TextureView not to release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return false
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }

        }
    }

    /**
     * Returns a new bitmap rotated by degree, with filtering on. For a 640x480 bitmap and 90
     * degrees the result is 480x640.
     */
    internal fun rotateImage(img: Bitmap, degree: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree)
        return Bitmap.createBitmap(img, 0, 0, img.width, img.height, matrix, true)
    }

    /**
     * Turns dcImage by the sensor rotation. A rotation of 0 or any other value leaves it unchanged.
     */
    private fun rotateBySensor(dcImage: DCImage, sensorRotation: Int) {
        when (sensorRotation) {
            90 -> dcImage.rotateImage(DCImage.DCImageRotationType.R90)
            180 -> dcImage.rotateImage(DCImage.DCImageRotationType.R180)
            270 -> dcImage.rotateImage(DCImage.DCImageRotationType.R270)
        }
    }

    /**
     * Starts the preview on the texture view, then runs the start adjustments whether or not the
     * session was created; a failed session also shows the capture alert.
     */
    override fun onCameraOpened() {
        val textureView = this.textureView ?: return

        val couldStartSession = camera?.createCameraPreview(textureView) ?: false
        adjustmentQueue?.execueteStartAdjustments()

        if (!couldStartSession) {
            showAlertCantStartCapturing()
        }
    }


    /**
     * Handles one camera frame and closes image on every path, and dcImage on every path after
     * conversion. A frame without exactly three planes is dropped with no alert, while conversion,
     * search or evaluation failures stop capturing and show an alert. View work is posted to the
     * UI thread at the end.
     */
    override fun onImageAvailable(image: Image) {
        val camera = this.camera ?: return
        val dcAlgorithm = this.dcAlgorithm ?: return
        val adjustmentQueue = this.adjustmentQueue ?: return
        var debugImage: Bitmap? = null

        if (image.planes.size != 3) {
            image.close()
            return
        }

        // Kept for the UI block, which rotates the evaluated image with it after this method has
        // returned.
        val sensorRotation = camera.sensorRotation()

        val dcImage = image.toDcImage()

        if (dcImage == null) {
            showAlertConvertImageError()
            stopCapturingImages()

            image.close()
            return
        }

        // Rotates the frame upright before locating the test.
        rotateBySensor(dcImage, camera.sensorRotation())


        // The torch state is passed to the algorithm for every frame; a failure to set it is only
        // logged and the frame is still searched.
        val dcFlashEnabled = if (camera.isTorchEnabled())
            DCAlgorithm.DCAlgorithmPropertyValueBool.TRUE
        else
            DCAlgorithm.DCAlgorithmPropertyValueBool.FALSE


        try {
            dcAlgorithm.setProperty(DCAlgorithm.DCAlgorithmProperty.FLASH_ENABLED, dcFlashEnabled)
        } catch (exception: Exception) {
            Debug.ex {
                Log.e("CameraActivity", "setProperty FLASH_ENABLED failed", exception)
            }
        }

        // findDrugCheck returns a result and an error; a null result or any error counts as a
        // failure.
        val result = dcImage.findDrugCheck(dcAlgorithm)
        val findResult = result.first
        val error = result.second

        if (error != null || findResult == null) {
            showAlertFindDrugCheckError()
            stopCapturingImages()

            dcImage.close()
            image.close()
            return
        }

        // Runs for every frame where the test search succeeded, found or not. Both flags are shown
        // in the overlay.
        val (adjustingBrightness, adjustingBluriness) = adjustmentQueue.adjusteForBrightness(findResult.brightness, findResult.blurriness)

        var evaluateResult: Pair<BooleanArray, DCImage>? = null

        // evaluate when forced by the user or when the test is found with good brightness and sharpness
        if (forceUseNextImage || findResult.found && findResult.brightness == 0 && findResult.blurriness <= DCHelper.blurrinessThreshold()) {
            // Because && binds tighter than ||, a found test with brightness 0 and blurriness
            // equal to the threshold qualifies, while brightness 1 qualifies only when
            // forceUseNextImage is set. Capturing stops before evaluation in both cases.
            stopCapturingImages()

            val evaluationStartTime = System.currentTimeMillis()
            Debug.ex {
                Log.d("PERFORMANCE", "START EVALUATE IMAGE " + evaluationStartTime)
            }



            // Yields the result flags and a separate evaluated DCImage, or null on failure; the
            // evaluated image is closed later on the UI thread.
            evaluateResult = dcImage.evaluateDrugCheck(dcAlgorithm)


            Debug.ex {
                val totalEvaluationTime = System.currentTimeMillis() - evaluationStartTime
                Log.d("PERFORMANCE", "FINSIHED EVALUATE IMAGE" + totalEvaluationTime)
            }


            if (evaluateResult == null) {
                showAlertAnalyseDrugCheckError()
                stopCapturingImages()

                dcImage.close()
                image.close()
                return
            }

        }



        // Views may only be touched on the UI thread. The block uses only findResult, the two
        // adjusting flags, evaluateResult, debugImage and sensorRotation, never dcImage or image,
        // because both are closed right after it is posted.
        runOnUiThread {
            overlayView?.update(findResult, adjustingBluriness, adjustingBrightness)

            // Adjustment notices win over quality warnings, and brightness is checked before
            // blurriness. Example: brightness -1 with no adjustment running shows the too-dark
            // text, and only brightness 0 with blurriness at or below the threshold hides the
            // banner.
            when {
                adjustingBrightness -> showToast(text("toast_message_ajustingBrightness"))
                adjustingBluriness -> showToast(text("toast_message_ajustingBluriness"))
                findResult.brightness > 0 -> showToast(text("toast_message_toBright"))
                findResult.brightness < 0 -> showToast(text("toast_message_toDark"))
                findResult.blurriness > DCHelper.blurrinessThreshold() -> showToast(text("toast_message_toBlurry"))
                else -> hideToast()
            }

            // Copied to a val so the smart cast to non-null works inside the when, since
            // evaluateResult is a captured var.
            val evaluated = evaluateResult
            when {
                evaluated != null -> {
                    val evaluatedImage = evaluated.second
                    // Turned by the sensorRotation read before the frame was processed; its bytes
                    // are taken and it is closed before the result is built.
                    rotateBySensor(evaluatedImage, sensorRotation)
                    val imageBytes = evaluatedImage.imageBytes()
                    evaluatedImage.close()
                    if (imageBytes == null) {
                        showAlertErrorEvaluatingImage()
                    } else {
                        val resultIntent = Intent()
                        resultIntent.putExtra("resultArray", evaluated.first)
                        resultIntent.putExtra("image", imageBytes)
                        // forceUseNextImage is read when this block runs on the UI thread.
                        resultIntent.putExtra("triggeredManualy", forceUseNextImage)
                        setResult(Activity.RESULT_OK, resultIntent)
                        vibrate()
                        // Vibrates for 500 ms, then finishes with RESULT_OK and the torch off.
                        close()
                    }
                }
                debugImage != null -> {
                    debugImageView?.setImageBitmap(debugImage)
                }
            }


        }

        dcImage.close()
        image.close()
    }


    /**
     * A failed capture session shows the same alert as a failed camera open.
     */
    override fun onCreateCaptureSessionFailed() {
        showAlertCantStartCapturing()
    }

    /**
     * Vibrates once for 500 ms at default amplitude; API 26 and later use VibrationEffect, older
     * versions the millisecond overload. Devices without a vibrator are skipped.
     */
    fun vibrate() {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(500);
            }
        }
    }

    /**
     * The alert methods share this pattern: title and message come from texts, and the single Ok
     * button ends the activity through closeWithError. A key missing from texts gives a null title
     * or message.
     */
    fun showAlertAnalyseDrugCheckError() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(texts["alert_titel_errorAnalyseDrugCheck"])
        builder.setMessage(texts["alert_message_errorAnalyseDrugCheck"])
        builder.setNeutralButton(texts["alert_button_ok"]) { dialogInterface: DialogInterface, i: Int ->
            closeWithError()
        }

        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertFindDrugCheckError() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(texts["alert_titel_errorFindDrugCheck"])
        builder.setMessage(texts["alert_message_errorFindDrugCheck"])
        builder.setNeutralButton(texts["alert_button_ok"]) { dialogInterface: DialogInterface, i: Int ->
            closeWithError()
        }

        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertConvertImageError() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(texts["alert_titel_errorConvertImage"])
        builder.setMessage(texts["alert_message_errorConvertImage"])
        builder.setNeutralButton(texts["alert_button_ok"]) { dialogInterface: DialogInterface, i: Int ->
            closeWithError()
        }

        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertCantStartCapturing() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(texts["alert_titel_errorCantStartCapturing"])
        builder.setMessage(texts["alert_message_errorCantStartCapturing"])
        builder.setNeutralButton(texts["alert_button_ok"]) { dialogInterface: DialogInterface, i: Int ->
            closeWithError()
        }

        val dialog = builder.create()
        dialog.show()
    }

    fun showAlertErrorEvaluatingImage() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(texts["alert_title_errorEvaluation"])
        builder.setMessage(texts["alert_message_errorEvaluation"])
        builder.setNeutralButton(texts["alert_button_ok"]) { dialogInterface: DialogInterface, i: Int ->
            closeWithError()
        }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Shown after a denied camera permission; the camera stays closed because onResume skips it.
     */
    fun showAlertErrorNoCameraUsageEntitlement() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(texts["alert_title_errorNoCameraUsageEntitlement"])
        builder.setMessage(texts["alert_message_errorNoCameraUsageEntitlement"])
        builder.setNeutralButton(texts["alert_button_ok"]) { dialogInterface: DialogInterface, i: Int ->
            closeWithError()
        }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Closes the camera; onImageAvailable calls it after every failure and before every
     * evaluation.
     */
    fun stopCapturingImages() {
        this.camera?.closeCamera()
    }


    /**
     * Cancels any pending or running hide, sets the text and slides the banner to 0 over 300 ms if
     * it is hidden. Example: a 60-pixel banner at -160 slides to 0, while a banner already at 0
     * only changes its text.
     */
    fun showToast(text: String) {
        val toast = this.toast

        if (toast != null) {
            if (hideValueAnimator != null) {
                // toast is already visible
                hideValueAnimator?.cancel()
                hideValueAnimator = null
            }

            toast.text = text
            toast.visibility = View.VISIBLE

            Debug.ex {
                Log.d("CameraActivity", "showToast: " + toast.text)
            }

            if (toast.translationY < -50) {
                val slideUpAnimator = ValueAnimator.ofFloat(toast.translationY, 0f)
                slideUpAnimator.addUpdateListener { valueAnimator ->
                    val newTranslationY = valueAnimator.animatedValue as Float
                    toast.translationY = newTranslationY
                }
                slideUpAnimator.interpolator = DecelerateInterpolator()
                slideUpAnimator.duration = 300
                slideUpAnimator.start()
            }
        }
    }

    /**
     * Starts a hide only when none is set and the banner is shown. It waits 1000 ms, slides to
     * -100 minus the height over 300 ms and then makes the banner invisible; a showToast during
     * the delay cancels it.
     */
    fun hideToast() {
        val toast = this.toast

        if (toast != null) {
            if (hideValueAnimator == null && toast.translationY > -50) {
                hideValueAnimator = ValueAnimator.ofFloat(toast.translationY, (-100f - toast.height))
                hideValueAnimator?.addUpdateListener {
                    val newTranslationY = it.animatedValue as Float
                    toast.translationY = newTranslationY
                }

                hideValueAnimator?.interpolator = DecelerateInterpolator()
                hideValueAnimator?.duration = 300
                hideValueAnimator?.startDelay = 1000
                hideValueAnimator?.start()

                // Added after start, but the 1000 ms start delay means it is in place before the
                // animation can end.
                hideValueAnimator?.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        toast.visibility = View.INVISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {

                    }

                })


            }
        }
    }

    /**
     * Returns the text for key, or an empty string when the key is in neither the defaults nor the
     * caller's map.
     */
    fun text(key: String): String {
        return texts[key] ?: ""
    }

    /**
     * Only the first grant result is checked; an interrupted request has none. A denial blocks
     * reopening in onResume and closes the activity through the alert.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == Camera.REQUEST_CAMERA_PERMISSION) {
            if (grantResults.getOrNull(0) == PackageManager.PERMISSION_DENIED) {
                deniedCameraPermisson = true
                showAlertErrorNoCameraUsageEntitlement()
            }
        }
    }

    /**
     * Every alert's Ok button ends here.
     */
    fun closeWithError() {
        // closeView sets RESULT_FIRST_USER, so callers can tell an error from a user close.
        setResult(Activity.RESULT_CANCELED)
        camera?.turnTorchOff()
        finish()
    }

    /**
     * Turns the torch off before finishing; the success path and closeView set the result before
     * calling it.
     */
    fun close() {
        camera?.turnTorchOff()
        finish()
    }


    /**
     * Captures nothing itself; it only marks the next successfully searched frame for evaluation.
     */
    fun takePicture(v: View) {
        this.forceUseNextImage = true
    }

    /**
     * Ends with RESULT_FIRST_USER, distinct from the RESULT_CANCELED that closeWithError sets and
     * the RESULT_OK of a finished evaluation.
     */
    fun closeView(v: View) {
        setResult(Activity.RESULT_FIRST_USER)
        close()
    }
}
