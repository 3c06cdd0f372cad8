/*
 * Stores six actions, a PageGuideScope and two changed values. On each invocation with a Composer
 * and an Int it passes them, unchanged and by name, to appNavLambda6.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composer
import com.galvevan.app.ui.guide.PageGuideScope

internal class AppNavLambda6(
    private val onAction: () -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val scope: PageGuideScope,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The scope and every action come from construction time. Only the composer and changedFlags
     * supplied by the caller vary across calls.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        appNavLambda6(
            onAction = onAction,
            onAction1 = onAction1,
            onAction2 = onAction2,
            onAction3 = onAction3,
            onAction4 = onAction4,
            onAction5 = onAction5,
            scope = scope,
            changed = changed,
            changed1 = changed1,
            composer = composer,
            changedFlags = changedFlags
        )
    }
}
