package com.lanlenor.drugchecklib.camera.adjustments

import com.lanlenor.drugchecklib.DCHelper
import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.camera.adjustments.bluriness.CameraBlurinessAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.brightness.CameraBrightnessAdjustment
import com.lanlenor.drugchecklib.debug.Debug
import java.util.concurrent.TimeUnit

/**
 * Runs adjustments one at a time, in the order they were added. Adjustments the camera does not
 * support are dropped when added.
 */
internal class AdjustmentQueue(private val camera: Camera) {
    private var lastUpdateTime: Long = 0
    private var adjustingBrightness: Boolean = false
    private var adjustingBluriness: Boolean = false

    private var noBrightnessAdjustedSince: Long? = null
    private var brightnessAdjustments = arrayOf<CameraBrightnessAdjustment>()

    private var noBlurinessAdjustedSince: Long? = null
    private var blurinessAdjustments = arrayOf<CameraBlurinessAdjustment>()

    private var startAdjustments = arrayOf<CameraAdjustment>()

    /**
     * Returns (adjustingBrightness, adjustingBluriness), and at most one of them is true.
     * Brightness wins: bluriness is only handled when brightness is 0. Within 200 ms of the last
     * update, the previous pair is returned unchanged.
     */
    fun adjusteForBrightness(brightness: Int, bluriness: Double): Pair<Boolean, Boolean> {
        val currentTime = System.currentTimeMillis()
        // Example: calls at 1000, 1150 and 1210 ms. Only 1000 and 1210 act, and 1150 repeats the
        // pair from 1000.
        if (currentTime - lastUpdateTime >= 200) { // Adjustment can only done every 200ms
            if (brightness != 0) {
                // Brigthness out of range. Set adjust the brightness.
                adjustingBrightness = execueteBrightnessAdjustments(brightness, bluriness)
                adjustingBluriness = false
            } else if (bluriness > DCHelper.blurrinessThreshold()) {
                // Brightness within range but bluriness to high. Adjust the bluriness.
                adjustingBluriness = execueteBlurinessAdjustments(bluriness, brightness)
                adjustingBrightness = false
            } else {
                adjustingBrightness = false
                adjustingBluriness = false
            }
            lastUpdateTime = currentTime
        }
        return Pair(adjustingBrightness, adjustingBluriness)
    }

    /**
     * Starts only the first unfinished adjustment. Later ones wait until that one is done.
     */
    fun execueteStartAdjustments() {
        for (adjustment in startAdjustments) {
            if (!adjustment.isFinished) {
                adjustment.start(camera)
                break
            }
        }
    }

    /**
     * Applies the first unfinished brightness adjustment and returns true. Once all are done, the
     * first call records the time. A call more than 2 s after that resets them all, so the chain
     * runs again from the start.
     */
    fun execueteBrightnessAdjustments(brightness: Int, bluriness: Double): Boolean {
        var adjusting = false
        for (adjustment in brightnessAdjustments) {
            if (!adjustment.isFinished) {
                adjustment.adjusteBrightness(brightness, camera)
                adjusting = true
                break
            }
        }
        if (!adjusting) {
            val started = noBrightnessAdjustedSince
            val now = System.currentTimeMillis()
            if (started != null) {
                val durationSinceStart = now - started
                // Example: all done when recorded at 1000 ms. A call at 2900 does nothing, and one
                // at 3001 resets.
                if (durationSinceStart > TimeUnit.SECONDS.toMillis(2)) {
                    // All adjustments for brightness have been fone multiple times and nothing helped.
                    // Start the complete adjustment process from the beginning as a last hope to make it work in the end :-)
                    Debug.ex {
                        println("reset all adjustments and start from beginning")
                    }
                    resetAllBrightnessAdjustments()
                }
            } else {
                // Set start since no adjustment is running and we check bluriness now.
                Debug.ex {
                    println("finished all adjustments")
                }
                noBrightnessAdjustedSince = now
            }
        }
        return adjusting
    }

    /**
     * Same scheme as the brightness adjustments, with its own 2 s timestamp.
     */
    fun execueteBlurinessAdjustments(bluriness: Double, brightness: Int): Boolean {
        var adjusting = false
        for (adjustment in blurinessAdjustments) {
            if (!adjustment.isFinished) {
                adjustment.adjusteBluriness(bluriness, camera)
                adjusting = true
                break
            }
        }
        if (!adjusting) {
            val started = noBlurinessAdjustedSince
            val now = System.currentTimeMillis()
            if (started != null) {
                val durationSinceStart = now - started
                if (durationSinceStart > TimeUnit.SECONDS.toMillis(2)) {
                    // All adjustments for bluriness have been fone multiple times and nothing helped.
                    // Start the complete adjustment process from the beginning as a last hope to make it work in the end :-)
                    Debug.ex {
                        println("reset all BLURI adjustments and start from beginning")
                    }
                    resetAllBlurinessAdjustments()
                }
            } else {
                // Set start since no adjustment is running and we check brightness now.
                Debug.ex {
                    println("finished all BLURI adjustments")
                }
                noBlurinessAdjustedSince = now
            }
        }
        return adjusting
    }

    /**
     * Duplicates are not checked. Adding the same adjustment twice makes it run twice.
     */
    fun addBrightnessAdjustment(adjustment: CameraBrightnessAdjustment) {
        if (adjustment.isSupported(camera)) {
            brightnessAdjustments += adjustment
        }
    }

    fun addBlurinessAdjustment(adjustment: CameraBlurinessAdjustment) {
        if (adjustment.isSupported(camera)) {
            blurinessAdjustments += adjustment
        }
    }

    fun addStartAdjustment(adjustment: CameraAdjustment) {
        if (adjustment.isSupported(camera)) {
            startAdjustments += adjustment
        }
    }

    fun resetAllBrightnessAdjustments() {
        for (adjustment in brightnessAdjustments) {
            adjustment.reset()
        }
        noBrightnessAdjustedSince = null
    }

    fun resetAllBlurinessAdjustments() {
        for (adjustment in blurinessAdjustments) {
            adjustment.reset()
        }
        noBlurinessAdjustedSince = null
    }
}
