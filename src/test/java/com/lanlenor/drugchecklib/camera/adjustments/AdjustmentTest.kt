package com.lanlenor.drugchecklib.camera.adjustments

import android.hardware.camera2.CameraMetadata
import com.lanlenor.drugchecklib.TestPictures
import com.lanlenor.drugchecklib.camera.Camera
import com.lanlenor.drugchecklib.camera.adjustments.bluriness.CameraBlurinessAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.brightness.AutoAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.brightness.CameraBrightnessAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.brightness.ExposureAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.brightness.IsoAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.brightness.TorchAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.start.StartAdjustment
import com.lanlenor.drugchecklib.camera.adjustments.start.TorchForceOnAdjustment
import com.lanlenor.drugchecklib.camera.openedCamera
import com.lanlenor.drugchecklib.camera.setHardwareLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdjustmentTest {
    private lateinit var camera: Camera

    @Before
    fun openCamera() {
        TestPictures.loadNativeLib()
        camera = openedCamera()
    }

    /** Hands each of [brightness] to this adjustment in turn, as the queue would. */
    private fun CameraBrightnessAdjustment.feed(vararg brightness: Int) {
        brightness.forEach { adjusteBrightness(it, camera) }
    }

    @Test
    fun queueAdjustsBrightnessBeforeBlurinessAtMostEvery200Ms() {
        val queue = AdjustmentQueue(camera)
        val exposure = ExposureAdjustment()
        val bluriness = CameraBlurinessAdjustment()
        queue.addBrightnessAdjustment(exposure)
        queue.addBlurinessAdjustment(bluriness)

        assertEquals(true to false, queue.adjusteForBrightness(-10, 5.0))
        assertEquals(CameraAdjustmentState.adjusting, exposure.state)
        assertEquals(CameraAdjustmentState.waiting, bluriness.state)
        assertEquals(true to false, queue.adjusteForBrightness(0, 5.0))
        Thread.sleep(210)
        assertEquals(false to true, queue.adjusteForBrightness(0, 5.0))
        assertEquals(CameraAdjustmentState.adjusting, bluriness.state)
        Thread.sleep(210)
        assertEquals(false to false, queue.adjusteForBrightness(0, 1.0))
    }

    @Test
    fun queueRunsTheFirstUnfinishedAdjustmentAndStartsOverTwoSecondsAfterAllAreDone() {
        setHardwareLevel(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        val queue = AdjustmentQueue(camera)
        val torch = TorchAdjustment()
        val exposure = ExposureAdjustment()
        queue.addBrightnessAdjustment(IsoAdjustment())
        queue.addBrightnessAdjustment(torch)
        queue.addBrightnessAdjustment(exposure)

        assertTrue(queue.execueteBrightnessAdjustments(-10, 0.0))
        assertEquals(CameraAdjustmentState.adjusting, torch.state)
        assertEquals(CameraAdjustmentState.waiting, exposure.state)
        assertTrue(queue.execueteBrightnessAdjustments(-10, 0.0))
        assertTrue(torch.isFinished && camera.isTorchEnabled())
        assertTrue(queue.execueteBrightnessAdjustments(-10, 0.0))
        assertEquals(CameraAdjustmentState.adjusting, exposure.state)
        exposure.finish()

        assertFalse(queue.execueteBrightnessAdjustments(-10, 0.0))
        Thread.sleep(1000)
        assertFalse(queue.execueteBrightnessAdjustments(-10, 0.0))
        assertTrue(torch.isFinished)
        Thread.sleep(1100)
        assertFalse(queue.execueteBrightnessAdjustments(-10, 0.0))
        assertEquals(CameraAdjustmentState.waiting, torch.state)
        assertEquals(CameraAdjustmentState.waiting, exposure.state)
    }

    @Test
    fun startAdjustmentsRunOneAtATimeAndTheFirstTurnsTheTorchOn() {
        val queue = AdjustmentQueue(camera)
        val torchOn = TorchForceOnAdjustment()
        val plain = StartAdjustment()
        queue.addStartAdjustment(torchOn)
        queue.addStartAdjustment(plain)

        queue.execueteStartAdjustments()
        assertTrue(camera.isTorchEnabled())
        assertTrue(torchOn.isFinished)
        assertFalse(plain.isFinished)
        queue.execueteStartAdjustments()
        assertTrue(plain.isFinished)
    }

    @Test
    fun exposureStepsByOneUntilItsLimitsOrTheFourthTurn() {
        val exposure = ExposureAdjustment()
        exposure.feed(-10, -10)
        assertEquals(12, exposure.maxExposureLevel)
        assertEquals(1, camera.currentExposureValue())
        exposure.feed(10, -10, 10)
        assertEquals(0, camera.currentExposureValue())
        assertFalse(exposure.isFinished)
        exposure.feed(-10)
        assertTrue(exposure.isFinished)
        assertEquals(0, camera.currentExposureValue())

        exposure.reset()
        camera.setExposure(12)
        exposure.feed(-1, -1)
        assertTrue(exposure.isFinished)
        exposure.reset()
        camera.setExposure(-12)
        exposure.feed(1, 1)
        assertTrue(exposure.isFinished)
        assertEquals(-12, camera.currentExposureValue())
    }

    @Test
    fun isoStepDividesAtEachTurnAndStopsAtTheMaximumOrFifthTurn() {
        val iso = IsoAdjustment()
        iso.feed(-10)
        assertEquals(1600, iso.tempMaxIsoLevel)
        assertEquals(100, iso.tempMinIsoLevel)
        camera.setIso(400)
        val seen = listOf(-10, 10, -10, 10, -10).map { iso.feed(it); camera.currentIsoValue() }
        assertEquals(listOf(600, 400, 500, 467, 475), seen)
        assertFalse(iso.isFinished)
        iso.feed(10)
        assertTrue(iso.isFinished)
        assertEquals(475, camera.currentIsoValue())

        iso.reset()
        camera.setIso(1600)
        iso.feed(-10, -10)
        assertTrue(iso.isFinished)

        setHardwareLevel(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        val unsupported = IsoAdjustment()
        unsupported.feed(-10)
        assertTrue(unsupported.isFinished)
        assertEquals(1, unsupported.tempMaxIsoLevel)
    }

    @Test
    fun torchTurnsOnWhenDarkAndFinishesUntouchedOnASignChange() {
        val torch = TorchAdjustment()
        torch.feed(-10, -10)
        assertTrue(torch.isFinished && camera.isTorchEnabled())

        torch.reset()
        torch.feed(10)
        torch.lastBrightness = -10
        torch.feed(10)
        assertTrue(torch.isFinished && camera.isTorchEnabled())
    }

    @Test
    fun autoAdjustmentFinishesOnlyAfterItsTime() {
        val auto = AutoAdjustment(100)
        auto.feed(-1, -1)
        assertFalse(auto.isFinished)
        Thread.sleep(150)
        auto.feed(-1)
        assertTrue(auto.isFinished)
    }
}
