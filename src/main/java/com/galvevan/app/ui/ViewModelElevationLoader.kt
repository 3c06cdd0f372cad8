/*
 * Suspend function that returns the elevation exchange JSON from app assets as text, for view
 * models that take an optional elevation source.
 */
package com.galvevan.app.ui

import android.content.Context
import androidx.lifecycle.viewmodel.CreationExtras

// Yields null when the elevation asset cannot be read.
internal class ViewModelElevationLoader(
    private val thisInitializer: CreationExtras,
    private val appContext: Context,
) : suspend () -> String? {
    /**
     * Any exception from opening or decoding the asset is caught here, not passed to the caller.
     */
    override suspend fun invoke(): String? = runCatching {
        with(receiver = appContext.assets.open("exchange/elevation.json")) {
            // The stream is closed whether readText completes or throws.
            this.use {
                it.bufferedReader().readText()
            }
        }
    }.getOrNull()
}
