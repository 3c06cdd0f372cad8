/*
 * Converts metres to whole millimetres for exchange data.
 */
package com.galvevan.core.domain.exchange

import kotlin.math.ceil
import kotlin.math.floor

/** 米换成 mm 整数，四舍五入（半数远离零）。 */
public fun gkMetersToMm(meters: Double): Long {
    val mm = meters * 1000.0
    // A product of 2.5 gives 3, and -2.5 gives -3.
    return (if (mm >= 0.0) floor(mm + 0.5) else ceil(mm - 0.5)).toLong()
}
