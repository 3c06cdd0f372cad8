/*
 * Enumerates the four junction kinds, which kotlinx serialization encodes by constant name.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
enum class JunctionType { BRANCH, MERGE, TEE, SPLICE }
