/*
 * Runs a one-shot camera action: start calls the overridable execute hook between super.start and
 * finish.
 */
package com.lanlenor.drugchecklib.camera.adjustments.start

import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.camera.adjustments.CameraAdjustment

open class StartAdjustment : CameraAdjustment() {

    override fun start(camera: Camera) {
        super.start(camera)
        execute(camera)
        finish()
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    open fun execute(camera: Camera) {

    }
}
