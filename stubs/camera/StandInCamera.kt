// STAND-IN for the phone's camera device: registers a back camera with Robolectric's camera
// shadows and turns picture files into YUV_420_888 frames laid out as a phone's camera delivers
// them, for CameraDelegate.onImageAvailable. It computes no reading: that is the project's code.
package stubs.camera

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

object StandInCamera {
    const val SENSOR_ORIENTATION = 90

    /** Registers camera "0", once: a back camera of hardware level FULL with a flash. */
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        if (cameraManager.cameraIdList.isNotEmpty()) return
        val size = Size(1024, 768)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION)
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size).build())
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 1600))
        shadowOf(cameraManager).addCamera("0", characteristics)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
    }

    /** A frame of the picture in [file] (PNG, JPEG or BMP) as the sensor would see it upright. */
    fun frame(file: File): Image {
        val picture = ImageIO.read(file) ?: throw IllegalArgumentException("not a picture: $file")
        return frame(picture.width, picture.height) { x, y -> picture.getRGB(x, y) }
    }

    /**
     * A YUV_420_888 frame of an upright picture [width] x [height] whose pixels [rgbAt] gives,
     * turned 90 degrees counter-clockwise as a sensor mounted at 90 degrees sees it. The frame
     * keeps even sides: of an odd side, the picture's first column or last row is left out.
     */
    fun frame(width: Int, height: Int, rgbAt: (Int, Int) -> Int): Image {
        val w = height and 1.inv()
        val h = width and 1.inv()
        val data = ByteArray(w * h * 3 / 2)
        for (fy in 0 until h) {
            for (fx in 0 until w) {
                val rgb = rgbAt(width - 1 - fy, fx)
                val r = (rgb shr 16) and 0xff
                val g = (rgb shr 8) and 0xff
                val b = rgb and 0xff
                data[fy * w + fx] = byte(0.299 * r + 0.587 * g + 0.114 * b)
                if (fx % 2 == 0 && fy % 2 == 0) {
                    val vu = w * h + (fy / 2) * w + fx
                    data[vu] = byte(0.5 * r - 0.418688 * g - 0.081312 * b + 128)
                    data[vu + 1] = byte(-0.168736 * r - 0.331264 * g + 0.5 * b + 128)
                }
            }
        }
        val planes = arrayOf<Image.Plane>(
            FramePlane(ByteBuffer.wrap(data, 0, w * h).slice(), w, 1),
            FramePlane(ByteBuffer.wrap(data, w * h + 1, w * h / 2 - 1).slice(), w, 2),
            FramePlane(ByteBuffer.wrap(data, w * h, w * h / 2 - 1).slice(), w, 2))
        return FrameImage(w, h, planes)
    }

    private fun byte(value: Double): Byte = Math.round(value).toInt().coerceIn(0, 255).toByte()

    class FramePlane(private val buffer: ByteBuffer, private val rowStride: Int,
                             private val pixelStride: Int) : Image.Plane() {
        override fun getBuffer(): ByteBuffer = buffer
        override fun getRowStride(): Int = rowStride
        override fun getPixelStride(): Int = pixelStride
    }

    /** A camera frame of [format] whose pixels lie in [planes]. */
    class FrameImage(private val width: Int, private val height: Int, private val planes: Array<Image.Plane>,
                     private val format: Int = ImageFormat.YUV_420_888) : Image() {
        init {
            mIsImageValid = true
        }

        override fun getFormat(): Int = format
        override fun getWidth(): Int = width
        override fun getHeight(): Int = height
        override fun getTimestamp(): Long = 0
        override fun getTransform(): Int = 0
        override fun getScalingMode(): Int = 0
        override fun getPlanes(): Array<Image.Plane> = planes
        override fun close() {
            mIsImageValid = false
        }
    }
}
