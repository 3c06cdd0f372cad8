/*
 * Records a pushed node's id together with its name for bundles.
 */
package com.galvevan.core.domain.usecase

data class PushedNodeMeta(
    val nodeId: String,
    val name: String,
)
