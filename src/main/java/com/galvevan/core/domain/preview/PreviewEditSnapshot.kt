package com.galvevan.core.domain.preview

import com.galvevan.core.domain.geo.PlanPoint

/**
 * Snapshot of 3D edit-surface UI state. Besides what [EditModeState] carries,
 * it holds the working geometry, undo/redo availability, the saved flag and a
 * transient message.
 *
 * @property active Whether 3D edit mode is currently engaged.
 * @property segmentName Name of the tube currently under edit, or blank.
 * @property geometry Working vertex list for the active segment.
 * @property diameterMm Numeric tube diameter, when known.
 * @property burialDepthMm Optional burial depth in millimeters, when known.
 * @property selectedIndex Index of the currently selected vertex, if any.
 * @property canUndo Whether the edit session has an undo target.
 * @property canRedo Whether the edit session has a redo target.
 * @property addArmed Whether the next tap should append a new vertex.
 * @property saving Whether a save is currently in flight.
 * @property saved Whether the most recent save completed successfully.
 * @property message Optional transient message.
 */
data class PreviewEditSnapshot(
    val active: Boolean = false,
    val segmentName: String = "",
    val geometry: List<PlanPoint> = emptyList(),
    val diameterMm: Int? = null,
    val burialDepthMm: Long? = null,
    val selectedIndex: Int? = null,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val addArmed: Boolean = false,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val message: String? = null,
) {
    /**
     * Projects this snapshot onto an [EditModeState]. The feature id is
     * `"tube:<segmentName>"`, or null when no segment name is set. The flags
     * carried only in the snapshot (undo/redo, message, saved) are not part of
     * the result.
     */
    fun toModeState(): EditModeState = EditModeState(
        active,
        segmentName.takeIf { it.isNotBlank() }?.let { "tube:$it" },
        segmentName,
        selectedIndex,
        addArmed,
        saving,
    )
}
