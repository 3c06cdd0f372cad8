/*
 * Names the kind of depth image that a DepthFrame holds.
 */
package com.galvevan.core.ar.api

enum class DepthFormat {
    DEPTH16,
    RAW_DEPTH16,
}
