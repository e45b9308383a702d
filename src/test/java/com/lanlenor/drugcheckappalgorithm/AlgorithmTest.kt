package com.lanlenor.drugcheckappalgorithm

import android.graphics.BitmapFactory
import com.lanlenor.drugchecklib.TestPictures
import com.lanlenor.drugchecklib.extensions.evaluateDrugCheck
import com.lanlenor.drugchecklib.extensions.findDrugCheck
import com.lanlenor.drugchecklib.extensions.imageBytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlgorithmTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun loadNativeLib() = TestPictures.loadNativeLib()

    private fun size(image: DCImage): Pair<Int, Int> {
        val buffer = image.imageBuffer
        val bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
        return bitmap.width to bitmap.height
    }

    @Test
    fun panelFromFileIsFoundAndReadStripByStrip() {
        val image = DCImage()
        image.loadImageFromFile(TestPictures.bmp(folder.newFile("panel.bmp"), TestPictures.panel(lines = setOf(1, 3))).path)
        val algorithm = DCAlgorithm()
        algorithm.setProperty(DCAlgorithm.DCAlgorithmProperty.PANEL_TYPE, algorithm.DCAlgorithmPropertyValueInt(5))
        algorithm.setProperty(DCAlgorithm.DCAlgorithmProperty.FLASH_ENABLED, DCAlgorithm.DCAlgorithmPropertyValueBool.TRUE)

        val found = algorithm.findDrugCheck(image)
        assertTrue(found.found)
        assertEquals(0, found.brightness)
        assertTrue(found.blurriness <= DCAlgorithm.getBlurrinessThreshold())

        val captured = DCImage()
        val result = algorithm.evaluateDrugCheck(image, captured)
        assertEquals(listOf(false, true, false, true, false), result.results.toList())
        assertEquals("false true false true false ", result.toString())
        assertEquals(226 to 422, size(captured))
        assertTrue(DCAlgorithm.getVersion() > 0)
        assertEquals(1.0, algorithm.scaleFactor, 0.0)
        algorithm.setProperty(DCAlgorithm.DCAlgorithmProperty.SENSOR_PIXEL_WIDTH, algorithm.DCAlgorithmPropertyValueInt(4096))
        assertEquals(0.25, algorithm.scaleFactor, 1e-9)
        captured.close()
        image.close()
        algorithm.close()
    }

    @Test
    fun imageRotatesScalesAndSurvivesSavingAndLoading() {
        val path = TestPictures.bmp(folder.newFile("in.bmp"), TestPictures.panel()).path
        val (original, turned, halfTurned) = List(3) { DCImage().apply { loadImageFromFile(path) } }
        turned.rotateImage(DCImage.DCImageRotationType.R90)
        assertEquals(640 to 480, size(turned))
        halfTurned.rotateImage(DCImage.DCImageRotationType.R180)
        turned.rotateImage(DCImage.DCImageRotationType.R90)
        assertTrue(halfTurned.imageBuffer.contentEquals(turned.imageBuffer))
        turned.rotateImage(DCImage.DCImageRotationType.R90)
        turned.rotateImage(DCImage.DCImageRotationType.R270)
        assertFalse(original.imageBuffer.contentEquals(turned.imageBuffer))
        turned.rotateImage(DCImage.DCImageRotationType.R180)
        assertTrue(original.imageBuffer.contentEquals(turned.imageBuffer))

        original.scaleImageByFactor(0.5)
        assertEquals(240 to 320, size(original))
        val saved = folder.root.resolve("out.bmp").path
        original.saveImageToFile(saved)
        val loaded = DCImage()
        loaded.loadImageFromFile(saved)
        assertTrue(original.imageBuffer.contentEquals(loaded.imageBuffer))
    }

    @Test
    fun darkPictureIsTooDarkAndMissingFileFails() {
        val image = DCImage()
        image.loadImageFromFile(TestPictures.bmp(folder.newFile("dark.bmp"), TestPictures.panel(panel = 60, background = 10)).path)
        assertTrue(DCAlgorithm().findDrugCheck(image).brightness < 0)

        val error = runCatching { DCImage().loadImageFromFile(folder.root.resolve("missing.bmp").path) }.exceptionOrNull()
        assertTrue(error is DCException)
    }

    @Test
    fun evalResultFlagsEveryNonZeroValue() {
        val result = DCEvalResult(intArrayOf(0, 2, -1, 1), 3)
        assertEquals(listOf(false, true, true), result.results.toList())
        assertEquals("false true true ", result.toString())
        assertEquals("", DCEvalResult(IntArray(0), 0).toString())
    }

    @Test
    fun extensionsAnswerErrorsInsteadOfThrowing() {
        val empty = DCImage()
        val algorithm = DCAlgorithm()

        val (findResult, error) = empty.findDrugCheck(algorithm)
        assertFalse(findResult.found)
        assertEquals("com.lanlenor.drugcheckappalgorithm.DCException: image is empty", error)
        assertNull(empty.evaluateDrugCheck(algorithm))
        assertNull(empty.imageBytes())
    }
}
