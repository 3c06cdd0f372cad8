/*
 * The causes the provider's failureReason flow can report, including NONE and UNKNOWN.
 */
package com.galvevan.core.ar.api

enum class TrackingFailureReason { NONE, BAD_STATE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE, UNKNOWN }
