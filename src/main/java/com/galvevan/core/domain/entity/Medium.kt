/*
 * Serializable set of media kinds, with colour kept outside the domain.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/** 介质。domain 不携带颜色 */
@Serializable
enum class Medium {
    WATER, DRAIN, GAS, ELECTRIC, COMM, OTHER
}
