/*
 * Stateless helpers reached through the companion object: reading the blur threshold from the
 * algorithm library with a fallback, and turning NV21 camera frames into JPEG bytes.
 */
package com.lanlenor.drugchecklib

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import com.lanlenor.drugcheckappalgorithm.DCAlgorithm
import java.io.ByteArrayOutputStream

internal class DCHelper {
    companion object {
        /**
         * Get the blurriness threshold. If the value cannot be obtained return Double.MAX_VALUE.
         * @return The blurriness threshold value.
         */
        fun blurrinessThreshold(): Double {
            return try {
                DCAlgorithm.getBlurrinessThreshold()
            } catch (e: Exception) {
                // With MAX_VALUE, a check like bluriness > threshold is never true, so blur
                // adjustment never runs.
                Double.MAX_VALUE
            }
        }

        fun NV21toJPEG(nv21: ByteArray, width: Int, height: Int): ByteArray {
            val out = ByteArrayOutputStream()
            val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
            // Compresses the whole frame at quality 100, the maximum.
            yuv.compressToJpeg(Rect(0, 0, width, height), 100, out)
            return out.toByteArray()
        }
    }
}
