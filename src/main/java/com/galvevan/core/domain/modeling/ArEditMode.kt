package com.galvevan.core.domain.modeling

/**
 * How a gesture is interpreted while editing the schema.
 */
enum class ArEditMode {
    /** Select a component. */
    SELECT,

    /** Reposition a node. */
    MOVE,

    /** Place a new node. */
    ADD
}
