/*
 * Holds only the id of one pushed junction in a bundle.
 */
package com.galvevan.core.domain.usecase

data class PushedJunctionMeta(
    val junctionId: String,
)
