package com.lanlenor.drugchecklib.camera

import android.util.Size

/**
 * Orders sizes by their area. The product is taken as Long so large sizes cannot overflow.
 */
class CompareSizesByArea : Comparator<Size> {
    override fun compare(lhs: Size, rhs: Size): Int {
        return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
    }
}
