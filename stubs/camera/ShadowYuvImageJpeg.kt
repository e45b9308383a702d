// STAND-IN for the JPEG encoder behind android.graphics.YuvImage, which Robolectric leaves without
// an implementation (compressToJpeg writes nothing). Registered in robolectric.properties; it
// encodes the NV21 data that DCHelper.NV21toJPEG passes as a real JPEG with javax.imageio.
package stubs.camera

import android.graphics.ImageFormat
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.ImageIO

@Implements(YuvImage::class)
class ShadowYuvImageJpeg {
    companion object {
        @JvmStatic
        @Implementation
        protected fun nativeCompressToJpeg(
            yuv: ByteArray, format: Int, width: Int, height: Int, offsets: IntArray, strides: IntArray,
            quality: Int, stream: OutputStream, tempStorage: ByteArray
        ): Boolean {
            // A YUY2 image gives false in this stub, while Android's YuvImage encodes YUY2 as well
            // as NV21.
            if (format != ImageFormat.NV21) return false
            val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val luma = yuv[offsets[0] + y * strides[0] + x].toInt() and 0xff
                    val chroma = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2
                    val v = (yuv[chroma].toInt() and 0xff) - 128.0
                    val u = (yuv[chroma + 1].toInt() and 0xff) - 128.0
                    picture.setRGB(x, y, rgb(luma + 1.402 * v, luma - 0.344136 * u - 0.714136 * v, luma + 1.772 * u))
                }
            }
            // Here quality and tempStorage are ignored and ImageIO writes at its default quality,
            // unlike Android, which encodes at the given quality.
            return ImageIO.write(picture, "jpg", stream)
        }

        private fun rgb(r: Double, g: Double, b: Double): Int =
            (channel(r) shl 16) or (channel(g) shl 8) or channel(b)

        private fun channel(value: Double): Int = Math.round(value).toInt().coerceIn(0, 255)
    }
}
