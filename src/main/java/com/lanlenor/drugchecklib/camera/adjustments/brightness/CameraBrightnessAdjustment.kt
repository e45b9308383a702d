/*
 * Base for brightness adjustments: each nonzero reading either starts the adjustment or, once
 * adjusting, goes to executeAdjustment, which subclasses override.
 */
package com.lanlenor.drugchecklib.camera.adjustments.brightness

import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.camera.adjustments.CameraAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.CameraAdjustmentState

open class CameraBrightnessAdjustment : CameraAdjustment() {

    fun adjusteBrightness(brightness: Int, camera: Camera) {
        // A zero reading is ignored and leaves the state as it is, whereas the blur version resets
        // on zero.
        if(brightness == 0) return

        when(state) {
            CameraAdjustmentState.waiting -> {
                start(camera)
            }
            CameraAdjustmentState.adjusting -> {
                executeAdjustment(brightness, camera)
            }
            else -> {}
        }
    }

    open fun executeAdjustment(brightness: Int, camera: Camera) {
    }
}
