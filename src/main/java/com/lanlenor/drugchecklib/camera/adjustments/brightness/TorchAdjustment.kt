/*
 * Switches the camera torch from a signed brightness value: negative turns it on, zero or positive
 * turns it off, and every call finishes the adjustment in one step. executeAdjustment runs
 * adjustTorch before storing the value in lastBrightness, so the sign check compares against the
 * previous call. reset restores that state and the torch-level fields.
 */
package com.lanlenor.drugchecklib.camera.adjustments.brightness

import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.debug.Debug

class TorchAdjustment : CameraBrightnessAdjustment() {
    var lastBrightness = 0
    var tempMinTorchLevel = 0f
    var tempMaxTorchLevel = 1f

    override fun executeAdjustment(brightness: Int, camera: Camera) {
        adjustTorch(brightness, camera)
        lastBrightness = brightness
    }

    override fun start(camera: Camera) {
        super.start(camera)
        Debug.ex { print("TORCH: start adjusting") }
    }

    override fun finish() {
        super.finish()
        Debug.ex { print("TORCH: stop adjusting") }
    }

    override fun reset() {
        super.reset()
        lastBrightness = 0
        tempMaxTorchLevel = 1f
        tempMinTorchLevel = 0f
    }

    fun adjustTorch(brightness: Int, camera: Camera) {
        // A sign flip from the previous value, e.g. last 5 then -3, finishes without switching the
        // torch.
        if ((brightness < 0 && lastBrightness > 0) || (brightness > 0 && lastBrightness < 0)) {
            finish()
            return
        }
        // No switch is needed when the torch already sits at the target: 1f for negative input, 0f
        // for positive.
        if ((brightness < 0 && camera.currentTorchValue() == 1f) || (brightness > 0 && camera.currentTorchValue() == 0f)) {
            finish()
            return
        }

        if (brightness < 0) {
            camera.turnTorchOn()
        } else {
            camera.turnTorchOff()
        }

        finish()
    }
}
