/*
 * Converts a camera Image into a DCImage or JPEG bytes; YUV_420_888 input is first packed by the
 * private helper into one array of Y, then V, then U plane bytes, which DCHelper encodes as JPEG.
 */
package unnamed

import android.graphics.ImageFormat
import android.media.Image
import com.lanlenor.drugcheckappalgorithm.DCImage
import com.lanlenor.drugchecklib.DCHelper

fun Image.toDcImage(): DCImage? {
    val dcImage = DCImage()
    try {
        dcImage.loadImageFromRawData(
            this, DCImage.DCImageDataType.UCHAR,
            DCImage.DCImageFormatType.NV21)
    } catch (e: Exception) {
        // The partly built DCImage is closed here because the caller gets null and could never
        // release it.
        dcImage.close()
        println("Create Dc Image error: $e")
        return null
    }
    return dcImage
}

fun Image.toJPEGByteArray():ByteArray?
{
    var data:ByteArray? = null
    // Formats other than JPEG and YUV_420_888 leave data null.
    if(format == ImageFormat.JPEG)
    {
        val jpegBuffer = planes[0].buffer
        data = ByteArray(jpegBuffer.capacity())
        // duplicate() leaves the plane buffer's own position unchanged, so later reads of the
        // plane still see every byte.
        jpegBuffer.duplicate().get(data) // copy image buffer into byte array
    }
    else if(format == ImageFormat.YUV_420_888)
    {
        // convert image to NV21 first
        // and then jpeg
        val nv21 = YUV_420_888toNV21()
        data = DCHelper.NV21toJPEG(nv21, width, height)
    }
    return data
}

// Get NV21 format from YUV_420_888 format
private fun Image.YUV_420_888toNV21(): ByteArray {
    val yBuffer = planes[0].buffer
    val uBuffer = planes[1].buffer
    val vBuffer = planes[2].buffer
    val ySize = yBuffer.remaining()
    val uSize = uBuffer.remaining()
    val vSize = vBuffer.remaining()
    val nv21 = ByteArray(ySize + uSize + vSize)

    //U and V are swapped
    yBuffer.duplicate().get(nv21, 0, ySize)
    // V bytes start at offset ySize and U bytes at ySize + vSize, so the three copies fill the
    // array end to end with no gap.
    vBuffer.duplicate().get(nv21, ySize, vSize)
    uBuffer.duplicate().get(nv21, ySize + vSize, uSize)
    return nv21
}
