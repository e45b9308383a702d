package com.lanlenor.drugchecklib

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Vibrator
import android.util.Base64
import android.view.View
import com.lanlenor.drugCheckEvaluator.plugin.DrugCheckEvaluator
import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.views.OverlayView
import example.CordovaHost
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.camera.StandInCamera

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val host = CordovaHost()

    private fun openCamera(texts: JSONObject = JSONObject(), panelType: Int = 5, grant: Boolean = true): CameraActivity {
        assertTrue(host.execute(DrugCheckEvaluator(), "openCamera", JSONArray().put(texts).put(panelType)))
        return host.startCamera(grant)
    }

    private fun CameraActivity.feed(pixels: (Int, Int) -> Int) {
        onImageAvailable(StandInCamera.frame(TestPictures.WIDTH, TestPictures.HEIGHT, pixels))
        host.idle()
    }

    private fun answer(): PluginResult {
        host.deliverResult()
        return host.results.single()
    }

    @Test
    fun openCameraHandsTextsAndPanelTypeToCameraActivity() {
        val plugin = DrugCheckEvaluator()
        assertTrue(host.execute(plugin, "openCamera", JSONArray().put(JSONObject().put("alert_button_ok", "Fine")).put(3)))

        val started = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(ComponentName(host.activity, CameraActivity::class.java), started.intent.component)
        assertEquals(3, started.intent.getSerializableExtra(CameraActivity.EXTRA_PANEL_TYPE))
        assertEquals(hashMapOf("alert_button_ok" to "Fine"), started.intent.getSerializableExtra(CameraActivity.EXTRA_TEXTS))
        assertFalse(host.execute(plugin, "closeCamera", JSONArray()))
    }

    @Test
    fun panelInGoodLightIsReadAndHandedBack() {
        val activity = openCamera(panelType = 5)
        activity.feed(TestPictures.panel(lines = setOf(0, 2, 4)))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = shadowOf(activity).resultIntent
        assertEquals(listOf(true, false, true, false, true), data.getBooleanArrayExtra("resultArray")!!.toList())
        assertFalse(data.getBooleanExtra("triggeredManualy", true))
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        assertEquals(500L, shadowOf(vibrator).milliseconds)

        val answer = answer()
        assertEquals(PluginResult.Status.OK.ordinal, answer.status)
        val json = JSONObject(answer.message)
        assertEquals("[true,false,true,false,true]", json.getJSONArray("result").toString())
        assertFalse(json.getBoolean("triggeredManualy"))
        val jpeg = Base64.decode(json.getString("image"), Base64.DEFAULT)
        assertTrue(jpeg.contentEquals(data.getByteArrayExtra("image")))
        assertEquals(listOf(0xFF, 0xD8, 0xFF), jpeg.take(3).map { it.toInt() and 0xFF })
    }

    @Test
    fun captureButtonReadsTheNextFrameWhateverItsLight() {
        val activity = openCamera(panelType = 2)
        activity.findViewById<View>(R.id.captureBtn).performClick()
        activity.feed(TestPictures.panel(panel = 60, background = 10, strips = 2, lines = setOf(1)))

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(JSONObject(answer().message).getBoolean("triggeredManualy"))
    }

    @Test
    fun closeButtonAnswersOkWithoutPayload() {
        val activity = openCamera()
        activity.findViewById<View>(R.id.closeBtn).performClick()

        assertTrue(activity.isFinishing)
        assertEquals(1, shadowOf(activity).resultCode)
        val answer = answer()
        assertEquals(PluginResult.Status.OK.ordinal, answer.status)
        assertEquals(PluginResult.MESSAGE_TYPE_STRING, answer.messageType)
        assertEquals("OK", answer.strMessage)
    }

    @Test
    fun guidanceTurnsTheTorchOnAndShowsToastsAndOverlayFill() {
        val activity = openCamera()
        val camera = ReflectionHelpers.getField<Camera>(activity, "camera")
        val overlay = activity.findViewById<OverlayView>(R.id.overlayView)
        assertTrue(camera.isTorchEnabled())

        activity.feed(TestPictures.panel(soft = true))
        assertEquals("Bld zu unscharf... \nBitte ver\u00e4ndern Sie den Bildausschnitt", host.toastText())
        assertFalse(ReflectionHelpers.getField<Boolean>(overlay, "isBlue"))
        assertFalse(activity.isFinishing)

        Thread.sleep(1050)
        activity.feed(TestPictures.panel(panel = 60, background = 10))
        assertEquals("Helligkeit wird automatisch angepasst", host.toastText())
        assertTrue(ReflectionHelpers.getField<Boolean>(overlay, "isBlue"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun errorAlertsCloseWithCancelAndThePluginAnswersError() {
        val denied = openCamera(grant = false)
        val request = shadowOf(denied).lastRequestedPermission
        assertEquals(Camera.REQUEST_CAMERA_PERMISSION, request.requestCode)
        denied.onRequestPermissionsResult(request.requestCode, arrayOf(), intArrayOf())
        assertFalse(denied.isFinishing)
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Keine Kameraberechtigung: Bitte geben Sie der App Zugriff auf die Kamera", host.alertText())
        host.pressAlertOk()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).resultCode)
        assertTrue(denied.isFinishing)
        assertEquals(PluginResult.Status.ERROR.ordinal, answer().status)

        val activity = openCamera()
        activity.onImageAvailable(StandInCamera.FrameImage(4, 4, StandInCamera.frame(2, 2) { _, _ -> 0 }.planes))
        host.idle()
        assertEquals("Interner Fehler: Beim Bild konvertieren ist ein Fehler aufgetreten", host.alertText())
        host.pressAlertOk()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun callersTextsReplaceTheBuiltInOnes() {
        val texts = JSONObject().put("toast_message_ajustingBrightness", "Adjusting light")
            .put("alert_titel_errorCantStartCapturing", "Oops").put("alert_message_errorCantStartCapturing", "No session")
        val activity = openCamera(texts)
        activity.feed(TestPictures.panel(panel = 60, background = 10))
        assertEquals("Adjusting light", host.toastText())

        activity.onCreateCaptureSessionFailed()
        assertEquals("Oops: No session", host.alertText())
    }
}
