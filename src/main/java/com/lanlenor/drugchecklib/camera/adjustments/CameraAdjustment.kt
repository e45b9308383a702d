/*
 * Base camera adjustment with a three-step state, waiting, adjusting and done, set by start,
 * finish and reset; subclasses override isSupported and start, and callers skip adjustments whose
 * isFinished is true.
 */
package com.lanlenor.drugchecklib.camera.adjustments

import com.lanlenor.drugchecklib.camera.Camera

open class CameraAdjustment {
    var state: CameraAdjustmentState = CameraAdjustmentState.waiting
    val isFinished: Boolean
        get() = state == CameraAdjustmentState.done

    // Debug flag of the adjustment.
    var debug = false

    open fun isSupported(camera: Camera): Boolean {
        return true
    }
    open fun start(camera: Camera) {
        state = CameraAdjustmentState.adjusting
    }
    open fun finish(){
        state = CameraAdjustmentState.done
    }
    open fun reset(){
        state = CameraAdjustmentState.waiting
    }
}
