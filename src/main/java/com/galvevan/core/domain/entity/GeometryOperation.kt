/*
 * Values are encoded by constant name, so renaming an operation breaks decoding of existing data.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

/** 几何编辑操作类型。 */
@Serializable
enum class GeometryOperation {
    CREATE_SEGMENT, RESURVEY_ENDPOINT, INSERT_VERTEX, DELETE_VERTEX,
    SET_GEOMETRY, ADD_JUNCTION, REMOVE_JUNCTION, SET_ATTRIBUTES,
    SET_SEGMENT_ENDPOINTS,
}
