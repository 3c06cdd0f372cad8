/*
 * Enumerates two sampling actions as constants: RESET and EXTEND.
 */
package com.galvevan.feature.modeling

enum class SamplingAction {
    RESET,
    EXTEND,
}
