/*
 * Wraps DCAlgorithm calls on a DCImage so that failures come back as values instead of exceptions,
 * and re-encodes an image's buffer as JPEG bytes.
 */
package com.lanlenor.drugchecklib.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.lanlenor.drugcheckappalgorithm.DCAlgorithm
import com.lanlenor.drugcheckappalgorithm.DCException
import com.lanlenor.drugcheckappalgorithm.DCFindResult
import com.lanlenor.drugcheckappalgorithm.DCImage
import java.io.ByteArrayOutputStream

fun DCImage.findDrugCheck(algorithm: DCAlgorithm): Pair<DCFindResult, String?> =
        try {
            Pair(algorithm.findDrugCheck(this), null)
        } catch (e: Exception) {
            // Any exception yields a not-found result with zero values, plus the exception's text
            // as the second element.
            Pair(DCFindResult(false, 0, 0.0), e.toString())
        }

@Throws(DCException::class)
fun DCImage.evaluateDrugCheck(algortithm: DCAlgorithm): Pair<BooleanArray, DCImage>? {
    // The algorithm fills this output image, which is returned alongside the boolean results.
    val dcImage = DCImage()
    return try {
        Pair(algortithm.evaluateDrugCheck(this, dcImage).results, dcImage)
    } catch (e: Exception) {
        // Any exception from the evaluation is turned into a null result.
        null
    }
}

fun DCImage.imageBytes(): ByteArray? {
    try {
        val buffer = imageBuffer
        // If the buffer can't be decoded, decodeByteArray gives null and the compress call throws,
        // which the catch turns into null; otherwise the image is re-encoded at JPEG quality 100.
        val bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.size, BitmapFactory.Options())
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray()
    } catch (e: Exception) {
        return null
    }
}
