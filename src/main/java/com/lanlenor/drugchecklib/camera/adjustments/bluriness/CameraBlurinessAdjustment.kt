/*
 * Drives blur correction from a blur reading: a zero reading resets it, and otherwise the
 * inherited state decides whether to start or to correct.
 */
package com.lanlenor.drugchecklib.camera.adjustments.bluriness

import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.camera.adjustments.CameraAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.CameraAdjustmentState

open class CameraBlurinessAdjustment : CameraAdjustment() {

    fun adjusteBluriness(bluriness: Double, camera: Camera) {
        // when we have no bluriness we reset the adjustment
        if(bluriness == 0.0) {
            reset()
            return
        }

        // The first nonzero reading while waiting only starts the adjustment; later readings while
        // adjusting go to executeBluriness, and any other state does nothing.
        when(state) {
            CameraAdjustmentState.waiting -> {
                start(camera)
            }
            CameraAdjustmentState.adjusting -> {
                executeBluriness(bluriness, camera)
            }
            else -> {}
        }
    }

    fun executeBluriness(bluriness: Double, camera: Camera) {
    }
}
