/*
 * Brightness correction that changes the camera's ISO in steps: a positive reading lowers ISO and
 * a negative one raises it. Each reversal of direction increments jump and divides the step by it,
 * so the steps shrink. A fifth reversal, a range limit or a rejected value finishes it. start
 * finishes at once if setting ISO isn't supported, and reset restores the step to 200.
 */
package com.lanlenor.drugchecklib.camera.adjustments.brightness

import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.debug.Debug

class IsoAdjustment : CameraBrightnessAdjustment() {
    var lastBrightness = 0
    var lastIso = -1

    var tempMaxIsoLevel = 1
    var tempMinIsoLevel = 0

    var isoStep = 200
    var jump = 0

    /**
     * ISO is read before the change, so lastIso holds the value before the step; lastBrightness
     * drives the reversal check on the next call.
     */
    override fun executeAdjustment(brightness: Int, camera: Camera) {
        val currentIso = camera.currentIsoValue()
        if(brightness > 0) {
            makeDark(brightness, camera)
        } else if(brightness < 0) {
            makeBright(brightness, camera)
        }
        lastBrightness = brightness
        lastIso = currentIso
    }

    override fun start(camera: Camera) {
        super.start(camera)
        Debug.ex { println("DC: ISO: start adjusting") }
        // An unsupported camera finishes here, before the ISO range is read.
        if(!isSupported(camera)) {
            finish()
            return
        }
        tempMaxIsoLevel = camera.maxIsoValue()
        tempMinIsoLevel = camera.minIsoValue()
    }

    override fun finish() {
        super.finish()
        Debug.ex { println("DC: ISO: stop adjusting") }
    }

    override fun reset() {
        super.reset()
        lastBrightness = 0
        lastIso = -1
        tempMaxIsoLevel = 1
        tempMinIsoLevel = 0
        isoStep = 200
        jump = 0
    }

    override fun isSupported(camera: Camera) = camera.isSetIsoSupported()

    private fun makeBright(brightness: Int, camera: Camera) {
        // direction changed: count the jump and shrink the step
        if(lastBrightness > 0) {
            // Starting from 200, the step after each reversal is 200, 100, 33, 8, then 1 at the
            // fifth, which finishes instead of stepping.
            jump++
            isoStep /= jump
        }
        val currentIso = camera.currentIsoValue()
        // Raising stops once ISO equals the camera maximum or after the fifth reversal.
        if(currentIso != camera.maxIsoValue() && jump != 5) {
            val newIso = currentIso + isoStep
            Debug.ex { println("DC: Iso makeBright from: $currentIso to: $newIso") }
            if(!camera.setIso(newIso)) finish()
        } else {
            finish()
        }
    }

    private fun makeDark(brightness: Int, camera: Camera) {
        // direction changed: count the jump and shrink the step
        if(lastBrightness < 0) {
            jump++
            isoStep /= jump
        }
        val currentIso = camera.currentIsoValue()
        // Lowering stops at or below the camera minimum or after the fifth reversal.
        if(currentIso > camera.minIsoValue() && jump != 5) {
            val newIso = currentIso - isoStep
            Debug.ex { println("DC: Iso makeDark from: $currentIso to: $newIso") }
            if(!camera.setIso(newIso)) finish()
        } else {
            finish()
        }
    }
}
