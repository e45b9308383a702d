/*
 * Brightness correction that moves the camera's exposure value by one per reading. It stops at a
 * range limit, when the camera rejects a value, or after the direction has flipped four times.
 * start reads the exposure range, executeAdjustment steps and keeps the reading's sign for the
 * next flip check, and reset clears the counters.
 */
package com.lanlenor.drugchecklib.camera.adjustments.brightness

import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.debug.Debug

class ExposureAdjustment : CameraBrightnessAdjustment() {
    var lastBrightness = 0

    var maxExposureLevel = 0
    var tempMaxExposureLevel = 1
    var tempMinExposureLevel = 0

    /**
     * Counts sign changes between consecutive readings; reaching 4 finishes the adjustment.
     */
    var jumped = 0

    override fun executeAdjustment(brightness: Int, camera: Camera) {
        changeBrightness(brightness, camera)
        lastBrightness = brightness
    }

    override fun start(camera: Camera) {
        super.start(camera)

        maxExposureLevel = camera.maxExposureValue()
        tempMaxExposureLevel = maxExposureLevel
        tempMinExposureLevel = camera.minExposureValue()

        Debug.ex { println("DC: EXPOSURE: start adjusting") }
    }

    override fun finish() {
        super.finish()
        Debug.ex { println("DC: EXPOSURE: stop adjusting") }
    }

    override fun reset() {
        super.reset()
        lastBrightness = 0
        tempMaxExposureLevel = 1
        tempMinExposureLevel = 0
        jumped = 0
    }

    private fun changeBrightness(brightness: Int, camera: Camera) {
        val currentExposureValue = camera.currentExposureValue()
        // count changes of direction; stop after too many or at the exposure limits
        if((brightness < 0 && lastBrightness > 0) || (brightness > 0 && lastBrightness < 0)) jumped++
        if((brightness < 0 && currentExposureValue >= maxExposureLevel) || (brightness > 0 && currentExposureValue <= tempMinExposureLevel) || jumped == 4) {
            finish()
            return
        }
        // A negative reading raises exposure by one and a positive reading lowers it by one.
        val newExposureValue: Int = if (brightness < 0) {
            currentExposureValue + 1
        } else {
            currentExposureValue - 1
        }
        Debug.ex { println("DC: Exposure makeBright from: $currentExposureValue) to: $newExposureValue     min(${camera.minExposureValue()}) max(${camera.maxExposureValue()})") }
        // A false return from setExposure ends the adjustment.
        if (!camera.setExposure(newExposureValue)) finish()
    }
}
