/*
 * Holds the inputs for one navigation entry: its text, description, route, icon vector, click
 * action, modifier and selected flag, plus two changed values. A call with a Composer and an Int
 * forwards them all to appNavLambda30.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

internal class AppNavLambda30(
    private val text: String,
    private val description: String,
    private val route: String,
    private val icon: ImageVector,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val selected: Boolean,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * selected is fixed when the object is built. A change in selection therefore needs a new
     * instance rather than a second call on this one.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        appNavLambda30(
            text = text,
            description = description,
            route = route,
            icon = icon,
            onClick = onClick,
            modifier = modifier,
            selected = selected,
            changed = changed,
            changed1 = changed1,
            composer = composer,
            changedFlags = changedFlags
        )
    }
}
