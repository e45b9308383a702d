/*
 * Brightness adjustment that hands control to the camera's automatic mode and counts as done once
 * a fixed wait has passed. start switches the mode and records the time, executeAdjustment checks
 * the clock, and reset clears the recorded time.
 */
package com.lanlenor.drugchecklib.camera.adjustments.brightness

import android.hardware.camera2.CameraMetadata
import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.debug.Debug

class AutoAdjustment(var timeToWait: Long) : CameraBrightnessAdjustment() {
    var startTime: Long? = null

    override fun executeAdjustment(brightness: Int, camera: Camera) {
        // While startTime is null nothing happens; with timeToWait 2000 and a start at time t, the
        // first call strictly after t + 2000 ms finishes.
        startTime?.let { startTime ->
            if((startTime + timeToWait) < System.currentTimeMillis())
                finish()
        }
    }

    override fun start(camera: Camera) {
        super.start(camera)
        Debug.ex { println("DC: AUTO: start adjustment") }
        if (camera.currentControlMode() != CameraMetadata.CONTROL_MODE_AUTO)
            camera.setControlModeAuto()
        startTime = System.currentTimeMillis()
    }

    override fun finish() {
        super.finish()
        Debug.ex { println("DC: AUTO: stop adjusting") }
    }

    override fun reset() {
        super.reset()
        startTime = null
    }
}
