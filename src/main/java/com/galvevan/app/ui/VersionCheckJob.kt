/*
 * Runs the container's version check once from a coroutine.
 */
package com.galvevan.app.ui

import com.galvevan.app.AppContainer

internal class VersionCheckJob(
    private val container: AppContainer,
) {
    suspend fun run() {
        container.versionCheckController.check()
    }
}
