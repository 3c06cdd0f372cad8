/*
 * Depth setting given at session creation or changed later through setDepthMode.
 */
package com.galvevan.core.ar.api

enum class DepthMode {
    DISABLED,
    AUTOMATIC,
}
