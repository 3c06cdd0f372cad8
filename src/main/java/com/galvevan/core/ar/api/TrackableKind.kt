/*
 * The kinds of trackable that a Placed event reports it hit.
 */
package com.galvevan.core.ar.api

enum class TrackableKind { PLANE_HORIZONTAL, PLANE_VERTICAL, POINT, DEPTH, INSTANT_PLACEMENT, OTHER }
