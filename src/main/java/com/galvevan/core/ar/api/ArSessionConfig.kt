/*
 * Settings for session creation; depth stays disabled unless the caller sets a mode.
 */
package com.galvevan.core.ar.api

data class ArSessionConfig(
    val depthMode: DepthMode = DepthMode.DISABLED,
)
