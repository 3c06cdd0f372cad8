/*
 * Holds every argument for one call to searchFieldScreenContent and replays that call whenever it
 * is invoked with a Composer and an Int. The constructor copies all fourteen values into private
 * read-only fields. invoke passes them back in the same order and appends its own two arguments
 * last.
 */
package com.galvevan.app.ui.index

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.feature.pipeline.topology.TopologyViewModel

/**
 * Implementing Function2 lets an instance stand wherever a (Composer, Int) -> Any? lambda is
 * expected.
 */
class SelectionContentLambda : Function2<Composer, Int, Any?> {
    constructor(info: TopologyViewModel.SelectionInfo,
    weight: Float,
    enabled: Boolean,
    selected: Boolean,
    firstAction: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit,
    fourthAction: () -> Unit,
    fifthAction: () -> Unit,
    scope: PageGuideScope,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int) {
        this.info = info
        this.weight = weight
        this.enabled = enabled
        this.selected = selected
        this.firstAction = firstAction
        this.secondAction = secondAction
        this.thirdAction = thirdAction
        this.fourthAction = fourthAction
        this.fifthAction = fifthAction
        this.scope = scope
        this.modifier = modifier
        this.changed = changed
        this.changed1 = changed1
        this.defaults = defaults
    }

    // Re-invokes the captured composable content with the given composer and flags.
    override fun invoke(p1: Composer, p2: Int): Any? {
        // The order must match searchFieldScreenContent's parameters exactly. Swapping two of the
        // same-typed action lambdas would still compile but would wire the wrong callback.
        return searchFieldScreenContent(
                this.info,
                this.weight,
                this.enabled,
                this.selected,
                this.firstAction,
                this.secondAction,
                this.thirdAction,
                this.fourthAction,
                this.fifthAction,
                this.scope,
                this.modifier,
                this.changed,
                this.changed1,
                this.defaults,
                p1,
                p2
        )
    }

    private val info: TopologyViewModel.SelectionInfo
    private val weight: Float
    private val enabled: Boolean
    private val selected: Boolean
    private val firstAction: () -> Unit
    private val secondAction: () -> Unit
    private val thirdAction: () -> Unit
    private val fourthAction: () -> Unit
    private val fifthAction: () -> Unit
    private val scope: PageGuideScope
    private val modifier: Modifier
    /**
     * changed, changed1 and defaults are fixed at construction; only p2 can differ between
     * invocations.
     */
    private val changed: Int
    private val changed1: Int
    private val defaults: Int
}
