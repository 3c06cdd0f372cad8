/*
 * Holds the state for editing a segment; editable is true only while edit mode is active and no
 * save is running.
 */
package com.galvevan.core.domain.preview

data class EditModeState(
    val active: Boolean = false,
    val segmentItemId: String? = null,
    val segmentName: String = "",
    val selectedHandle: Int? = null,
    val addArmed: Boolean = false,
    val saving: Boolean = false,
) {
    val editable: Boolean get() = active && !saving
}
