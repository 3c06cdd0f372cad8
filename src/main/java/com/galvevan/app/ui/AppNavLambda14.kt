/*
 * Holds a guide controller, a reveal canvas state, three callbacks and two changed values. When
 * called as a function of a Composer and an Int, it forwards all of them, with those two
 * arguments, to appNavLambda14.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composer
import com.galvevan.app.ui.guide.GuideController
import com.svenjacobs.reveal.RevealCanvasState

internal class AppNavLambda14(
    private val controller: GuideController,
    private val state: RevealCanvasState,
    private val onFirst: () -> Unit,
    private val onSecond: () -> Unit,
    private val onThird: () -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Adds no logic. Every call passes the same stored fields, so only composer and changedFlags
     * differ from one invocation to the next.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        appNavLambda14(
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
