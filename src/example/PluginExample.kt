// Example host: does Cordova's part for the two plug-ins under Robolectric (the Android host), with
// the real Cordova framework classes, and prints what the JavaScript callback would receive.
// Run it from the README's commands; `mvn test` leaves it out.
package example

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.view.TextureView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lanlania.encryptedzip.EncryptedZip
import com.lanlenor.drugCheckEvaluator.plugin.DrugCheckEvaluator
import com.lanlenor.drugchecklib.CameraActivity
import com.lanlenor.drugchecklib.R
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.camera.StandInCamera
import java.io.File
import java.io.FileOutputStream

/** A Cordova host around an androidx activity; it records what each plug-in call answers. */
class CordovaHost {
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).get()
    val cordova = CordovaInterfaceImpl(activity)
    val results = mutableListOf<PluginResult>()
    var onResult: (PluginResult) -> Unit = {}
    var camera: ActivityController<CameraActivity>? = null

    fun execute(plugin: CordovaPlugin, action: String, args: JSONArray): Boolean {
        plugin.cordova = cordova
        return plugin.execute(action, args, object : CallbackContext("1", null) {
            override fun sendPluginResult(pluginResult: PluginResult) {
                results += pluginResult
                onResult(pluginResult)
            }
        })
    }

    /**
     * Starts the CameraActivity that the plug-in asked for, as Android would, with the stand-in
     * camera; without [grantCamera] the CAMERA permission stays ungranted.
     */
    fun startCamera(grantCamera: Boolean = true): CameraActivity {
        StandInCamera.install()
        if (grantCamera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        }
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(CameraActivity::class.java, intent).create()
        controller.get().findViewById<TextureView>(R.id.textureView).setSurfaceTexture(SurfaceTexture(0))
        controller.start().resume().visible()
        idle()
        camera = controller
        return controller.get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The alert on screen, if any, as "title: message". */
    fun alertText(): String? {
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return null
        if (!dialog.isShowing) return null
        val title = dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)?.text
        val message = dialog.findViewById<TextView>(android.R.id.message)?.text
        return "$title: $message"
    }

    fun pressAlertOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
    }

    /** The toast's text while it is visible. */
    fun toastText(): String? {
        val toast = camera!!.get().findViewById<TextView>(R.id.toast)
        return if (toast.visibility == View.VISIBLE) toast.text.toString() else null
    }

    /** Hands the finished CameraActivity's result to Cordova, which passes it to the plug-in. */
    fun deliverResult() {
        val shadow = shadowOf(camera!!.get())
        camera!!.pause().stop().destroy()
        cordova.onActivityResult(0, shadow.resultCode, shadow.resultIntent)
    }
}

@RunWith(RobolectricTestRunner::class)
class PluginExample {
    private val host = CordovaHost().apply { onResult = ::print }

    /** -Dfiles=a,b,... -Dzip=PATH -Dpassword=PW */
    @Test
    fun encryptedZip() {
        val files = JSONArray(System.getProperty("files", "").split(","))
        val args = JSONArray().put(files).put(System.getProperty("zip")).put(System.getProperty("password"))
        host.execute(EncryptedZip(), "create", args)
    }

    /**
     * -Dframes=f1,f2,... [-Dtexts={...}] [-DpanelType=N] [-Dtap=capture|close]
     * [-Dpermission=deny] [-Dout=result.jpg]
     */
    @Test
    fun openCamera() {
        val args = JSONArray()
        System.getProperty("texts")?.let { args.put(JSONObject(it)) }
        System.getProperty("panelType")?.let { if (args.length() == 0) args.put(JSONObject()); args.put(it.toInt()) }
        host.execute(DrugCheckEvaluator(), "openCamera", args)

        val deny = System.getProperty("permission") == "deny"
        val activity = host.startCamera(grantCamera = !deny)
        if (deny) {
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        when (System.getProperty("tap")) {
            "capture" -> activity.findViewById<View>(R.id.captureBtn).performClick()
            "close" -> activity.findViewById<View>(R.id.closeBtn).performClick()
        }

        val frames = System.getProperty("frames", "").split(",").filter { it.isNotEmpty() }.map(::File)
        var lastToast: String? = null
        var frameCount = 0
        while (true) {
            host.idle()
            host.alertText()?.let {
                println("alert: $it")
                host.pressAlertOk()
            }
            if (activity.isFinishing || frames.isEmpty() || frameCount == MAX_FRAMES) break
            activity.onImageAvailable(StandInCamera.frame(frames[minOf(frameCount, frames.size - 1)]))
            frameCount++
            val toast = host.toastText()
            if (toast != null && toast != lastToast) println("toast: $toast")
            lastToast = toast
            Thread.sleep(FRAME_INTERVAL_MS)
        }
        if (activity.isFinishing) host.deliverResult() else println("no answer yet: still reading after $frameCount frames")
    }

    private fun print(result: PluginResult) {
        val status = PluginResult.Status.values()[result.status].name
        var message = result.message
        if (result.messageType == PluginResult.MESSAGE_TYPE_JSON && message.startsWith("{")) {
            val json = JSONObject(message)
            if (json.has("image")) {
                val jpeg = Base64.decode(json.getString("image"), Base64.DEFAULT)
                System.getProperty("out")?.let { FileOutputStream(it).use { out -> out.write(jpeg) } }
                json.put("image", "<JPEG, ${jpeg.size} bytes>")
            }
            message = json.toString()
        }
        println("$status $message")
    }

    companion object {
        const val MAX_FRAMES = 60
        const val FRAME_INTERVAL_MS = 220L
    }
}
