/*
 * Packages BasemapController.retry as a no-argument function value, so each invocation triggers
 * one retry on the captured controller.
 */
package com.galvevan.app.ui.index

import com.galvevan.core.map.BasemapController

internal class BasemapRetryReference : Function0<Unit> {
    constructor(controller: BasemapController) {
        this.controller = controller
    }

    override fun invoke() {
        this.controller.retry()
    }

    private val controller: BasemapController
}
