/*
 * Serializable set of node object kinds, with OTHER as the catch-all.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/** 节点物件种类 */
@Serializable
enum class NodeKind {
    WELL, VALVE, TEE, MANHOLE, END, OTHER
}
