package com.lanlenor.drugchecklib

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import com.lanlenor.drugchecklib.extensions.imageBytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.camera.StandInCamera
import unnamed.toDcImage
import unnamed.toJPEGByteArray
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class FrameConversionTest {
    @Before
    fun loadNativeLib() = TestPictures.loadNativeLib()

    private fun decode(jpeg: ByteArray) = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)

    @Test
    fun yuvFrameBecomesDcImageAndJpeg() {
        val frame = { StandInCamera.frame(TestPictures.WIDTH, TestPictures.HEIGHT, TestPictures.panel()) }
        val dcImage = frame().toDcImage()!!
        val pixels = decode(dcImage.imageBuffer)
        assertEquals(640 to 480, pixels.width to pixels.height)
        assertEquals(Color.rgb(200, 200, 200), pixels.getPixel(320, 240))
        assertEquals(Color.rgb(40, 40, 40), pixels.getPixel(0, 0))
        val jpeg = dcImage.imageBytes()!!
        assertEquals(listOf(0xFF, 0xD8, 0xFF), jpeg.take(3).map { it.toInt() and 0xFF })
        assertEquals(640 to 480, decode(jpeg).let { it.width to it.height })

        val frameJpeg = frame().toJPEGByteArray()!!
        assertEquals(listOf(0xFF, 0xD8, 0xFF), frameJpeg.take(3).map { it.toInt() and 0xFF })
        assertEquals(640 to 480, decode(frameJpeg).let { it.width to it.height })
    }

    @Test
    fun jpegFrameIsTakenAsItIsAndOtherFormatsGiveNull() {
        val bytes = StandInCamera.frame(4, 4) { _, _ -> 0 }.toJPEGByteArray()!!
        val plane = StandInCamera.FramePlane(ByteBuffer.wrap(bytes), 0, 1)
        assertTrue(bytes.contentEquals(StandInCamera.FrameImage(4, 4, arrayOf(plane), ImageFormat.JPEG).toJPEGByteArray()))
        assertNull(StandInCamera.FrameImage(4, 4, arrayOf(plane), ImageFormat.RAW10).toJPEGByteArray())
    }
}
