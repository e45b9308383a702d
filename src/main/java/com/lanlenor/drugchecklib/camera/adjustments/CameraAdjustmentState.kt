package com.lanlenor.drugchecklib.camera.adjustments

/**
 * Only done counts as finished, so the queue keeps selecting an adjusting entry on each pass.
 */
enum class CameraAdjustmentState {
    // Adjustment has not been started yet
    waiting,
    // Adjustment is running
    adjusting,
    // Adjustmen has terminated
    done
}
