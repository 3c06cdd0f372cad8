package com.galvevan.core.rtk.api

/** Why one inbound transport unit never became part of the corrections stream. */
enum class IgnoreReason {
    /** The unit was too large. */
    OVERSIZED,

    /** A blank unit with no content. */
    BLANK,

    /** The unit could not be decoded. */
    DECODE_ERROR,
}
