/*
 * Lists the four possible outcomes of an Ntrip apply decision.
 */
package com.galvevan.core.data.sync

enum class NtripApplyDecision {
    NO_REMOTE,
    APPLY,
    UNCHANGED,
    CONFLICT,
}
