package com.cyderen.flutter_camera

import android.util.Size

/**
 * Compares two sizes by their area, counted as a Long so that large sizes don't overflow.
 */
class CompareSizesByArea : Comparator<Size> {
    override fun compare(lhs: Size, rhs: Size): Int {
        return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
    }
}
