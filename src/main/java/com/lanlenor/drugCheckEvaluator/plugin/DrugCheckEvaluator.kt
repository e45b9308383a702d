/*
 * Cordova plugin that opens the camera screen for the "openCamera" action and reports its outcome
 * to JavaScript. execute saves the callback, builds an intent carrying a label map from the first
 * argument and a panel type from the second, registers itself for activity results and starts the
 * activity. onActivityResult then answers the saved callback with an error on cancel, or with a
 * Base64 image, a boolean result array and a manual-trigger flag. execute must run before
 * onActivityResult, since the callback is set only there.
 */
package com.lanlenor.drugCheckEvaluator.plugin

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.lanlenor.drugchecklib.CameraActivity
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

class DrugCheckEvaluator : CordovaPlugin() {
    /**
     * Overwritten by every execute call, so only the most recent JavaScript call receives the
     * camera result.
     */
    lateinit var callbackContext: CallbackContext

    companion object {
        private const val ACTION_OPEN_CAMERA = "openCamera"
    }

    /**
     * Returns false for any action other than openCamera, telling Cordova the action was not
     * handled.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        this.callbackContext = callbackContext
        var result = false
        
        if (ACTION_OPEN_CAMERA == action) {
            // let's get the context from cordovaInterface 
            val context = cordova.getActivity()
            val intent = Intent(context, CameraActivity::class.java)

            // Read arguments and setup hash map of labels
            val textHash: HashMap<String, String> = HashMap<String, String>()
            
            if(args.length() > 0){
                val jSONObject = args.getJSONObject(0)
                val keysIter = jSONObject.keys()
                while (keysIter.hasNext()) {
                    val key = keysIter.next()
                    // getString coerces non-string values, so {"title": 5} stores "5".
                    val value = jSONObject.getString(key)
                    textHash[key] = value
                }
            }
            intent.putExtra(CameraActivity.EXTRA_TEXTS, textHash)

            // Read parameter to select panel type.
            var panelType = 0
            if(args.length() > 1){
                // A missing second argument leaves panel type 0.
                panelType = args.getInt(1)
            }
            intent.putExtra(CameraActivity.EXTRA_PANEL_TYPE, panelType)

            // Open the next activity.
            cordova.setActivityResultCallback(this)
            cordova.getActivity().startActivityForResult(intent, 0) // Argument is the request code - in this case "0"

            result = true
        }
        return result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If cancelled no image is sent, in this case just return error status to cordova.
        if (Activity.RESULT_CANCELED == resultCode) {
            val pluginResult = PluginResult(PluginResult.Status.ERROR)
            callbackContext.sendPluginResult(pluginResult)
        }else {
            if(data != null) {
                // Get data
                val result = data.getBooleanArrayExtra("resultArray")
                val image = data.getByteArrayExtra("image")
                val triggeredManualy = data.getBooleanExtra("triggeredManualy", false)

                // Encode image to Base64.
                val b64Image = Base64.encodeToString(image, Base64.DEFAULT)

                // Create result object.
                val jSONObject = JSONObject()
                jSONObject.put("image", b64Image)
                jSONObject.put("result", JSONArray(result))
                jSONObject.put("triggeredManualy", triggeredManualy)

                // Send result back to cordova.
                val pluginResult = PluginResult(PluginResult.Status.OK, jSONObject)
                callbackContext.sendPluginResult(pluginResult)
            } else {
                // Success without payload when the activity returned no intent.
                val pluginResult = PluginResult(PluginResult.Status.OK)
                callbackContext.sendPluginResult(pluginResult)
            }
        }
    }
}
