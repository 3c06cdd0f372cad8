/*
 * Bundles six no-argument actions, a String-taking onSelect, an enabled flag, a PageGuideScope and
 * two changed values. Invoking it with a Composer and an Int passes the whole set unchanged to
 * appNavLambda26.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composer
import com.galvevan.app.ui.guide.PageGuideScope

internal class AppNavLambda26(
    private val onAction: () -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val enabled: Boolean,
    private val onSelect: (String) -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val scope: PageGuideScope,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments are passed by name, so reordering the constructor cannot swap onAction4 and
     * onAction5. The enabled value and the onSelect callback travel through untouched.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        appNavLambda26(
            onAction = onAction,
            onAction1 = onAction1,
            onAction2 = onAction2,
            onAction3 = onAction3,
            enabled = enabled,
            onSelect = onSelect,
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
