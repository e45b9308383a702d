/*
 * Switches the camera torch on once through StartAdjustment's start, logging first only when
 * debugging is enabled.
 */
package com.lanlenor.drugchecklib.camera.adjustments.start

import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.debug.Debug

class TorchForceOnAdjustment : StartAdjustment() {
    override fun execute(camera: Camera) {
       Debug.ex { println("DC: TORCH FORCE ON: executing") }
        camera.turnTorchOn()
    }
}
