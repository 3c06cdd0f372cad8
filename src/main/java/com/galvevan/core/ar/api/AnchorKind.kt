/*
 * The three kinds an AnchorHandle can record in its kind field.
 */
package com.galvevan.core.ar.api

enum class AnchorKind {
    MARKER,

    STATIC_IMAGE,

    MANUAL,
}
