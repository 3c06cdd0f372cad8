/*
 * Names the two axis choices that SplitLayout.resolve picks between.
 */
package com.galvevan.core.domain.render

enum class SplitOrientation {
    SIDE_BY_SIDE,
    STACKED,
}
