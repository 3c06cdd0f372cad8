/*
 * The three tracking states, used by TrackingStateProvider and by each TrackedImage.
 */
package com.galvevan.core.ar.api

enum class TrackingState { TRACKING, PAUSED, STOPPED }
