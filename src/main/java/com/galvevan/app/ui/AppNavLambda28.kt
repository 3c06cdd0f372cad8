/*
 * Carries the widest bundle here: eight actions, a VersionStatus, optional ReleaseNotes, a
 * HomeGuideScope, a guide controller, a reveal canvas state and four changed values. Calling it
 * with a Composer and an Int hands all of them to appNavLambda28.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composer
import com.galvevan.app.ui.guide.GuideController
import com.galvevan.app.ui.guide.HomeGuideScope
import com.svenjacobs.reveal.RevealCanvasState

internal class AppNavLambda28(
    private val onAction: () -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val changed: Int,
    private val status: VersionStatus,
    private val notes: ReleaseNotes?,
    private val scope: HomeGuideScope,
    private val controller: GuideController,
    private val state: RevealCanvasState,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * notes is nullable and is forwarded as is, so a null value reaches appNavLambda28 without a
     * default being substituted. The four changed values, changed through changed3, keep their
     * separate positions by name.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        appNavLambda28(
            onAction = onAction,
            onAction1 = onAction1,
            onAction2 = onAction2,
            onAction3 = onAction3,
            onAction4 = onAction4,
            onAction5 = onAction5,
            onAction6 = onAction6,
            onAction7 = onAction7,
            changed = changed,
            status = status,
            notes = notes,
            scope = scope,
            controller = controller,
            state = state,
            changed1 = changed1,
            changed2 = changed2,
            changed3 = changed3,
            composer = composer,
            changedFlags = changedFlags
        )
    }
}
