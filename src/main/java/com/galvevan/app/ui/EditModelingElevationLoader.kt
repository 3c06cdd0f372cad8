/*
 * Suspend function that returns the bundled elevation exchange JSON as a string, so callers can
 * treat missing terrain data as optional.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.lifecycle.viewmodel.CreationExtras

// Yields null when the elevation asset cannot be read.
internal class EditModelingElevationLoader(
    private val thisInitializer: CreationExtras,
    private val appContext: Context,
) : suspend () -> String? {
    /**
     * runCatching turns any exception from opening or reading into a failure result.
     */
    override suspend fun invoke(): String? = runCatching {
        with(receiver = appContext.assets.open("exchange/elevation.json")) {
            // use closes the asset stream before runCatching records the failure.
            this.use {
                it.bufferedReader().readText()
            }
        }
    }.getOrNull()
}
