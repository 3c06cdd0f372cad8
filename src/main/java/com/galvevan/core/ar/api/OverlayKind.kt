/*
 * The three kinds an OverlayItem can take, held in its kind field.
 */
package com.galvevan.core.ar.api

enum class OverlayKind { TUBE, PIN, MARKER }
