package com.galvevan.core.domain.modeling

/**
 * What a single schema gesture produced.
 */
sealed interface ArTapOutcome {
    /** Gesture ignored. */
    data object Ignored : ArTapOutcome

    /** A new node was added; [index] is its position. */
    data class Added(val draft: ModelingDraft, val index: Int) : ArTapOutcome

    /** A node was repositioned; [index] is the moved node. */
    data class Moved(val draft: ModelingDraft, val index: Int) : ArTapOutcome

    /** Selection changed; [index] is the selected node. */
    data class Select(val index: Int) : ArTapOutcome

    /** The gesture was rejected, with a [message] explaining why. */
    data class Rejected(val message: String) : ArTapOutcome
}
