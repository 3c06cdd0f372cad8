/*
 * Keeps the same seven values as its neighbour: controller, reveal state, three callbacks and two
 * changed values. Each call routes them to appNavLambda15 instead, together with the Composer and
 * flags it was handed.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composer
import com.galvevan.app.ui.guide.GuideController
import com.svenjacobs.reveal.RevealCanvasState

internal class AppNavLambda15(
    private val controller: GuideController,
    private val state: RevealCanvasState,
    private val onFirst: () -> Unit,
    private val onSecond: () -> Unit,
    private val onThird: () -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The stored fields never change after construction. A repeated call therefore reuses exactly
     * the callbacks captured at creation.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        appNavLambda15(
            controller = controller,
            state = state,
            onFirst = onFirst,
            onSecond = onSecond,
            onThird = onThird,
            changed = changed,
            changed1 = changed1,
            composer = composer,
            changedFlags = changedFlags
        )
    }
}
