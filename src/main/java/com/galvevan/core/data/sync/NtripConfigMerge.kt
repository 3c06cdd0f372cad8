/*
 * Decides what an incoming account means for the local one. The remote side is checked first, then
 * the local side, and only when both hold data are the trimmed copies compared for equality.
 */
package com.galvevan.core.data.sync

/**
 * Decides what to do with an NTRIP account when a synced ride is applied.
 *
 * When both sides hold differing accounts, the result is [NtripApplyDecision.CONFLICT].
 *
 * This is a pure function of plain DTOs.
 */
object NtripConfigMerge {

    fun decide(local: NtripConfigDto?, remote: NtripConfigDto?): NtripApplyDecision {
        // Because the remote is checked first, two empty sides yield NO_REMOTE rather than APPLY.
        if (remote == null || remote.isEmpty()) return NtripApplyDecision.NO_REMOTE
        if (local == null || local.isEmpty()) return NtripApplyDecision.APPLY

        // Both sides hold an account; say nothing unless they actually disagree.
        return if (sameAccount(local, remote)) {
            NtripApplyDecision.UNCHANGED
        } else {
            NtripApplyDecision.CONFLICT
        }
    }

    /**
     * Whether two accounts would configure the device identically, ignoring surrounding
     * whitespace on mode, host, mount point, user and relay URL.
     */
    fun sameAccount(a: NtripConfigDto, b: NtripConfigDto): Boolean = normalize(a) == normalize(b)

    /**
     * Only the text fields are trimmed, so a differing port, password or token alone gives
     * CONFLICT; a blank host trims to an empty string, not null, and still differs from null.
     */
    private fun normalize(dto: NtripConfigDto): NtripConfigDto = dto.copy(
        mode = dto.mode.trim(),
        ntripHost = dto.ntripHost?.trim(),
        ntripMountPoint = dto.ntripMountPoint?.trim(),
        ntripUser = dto.ntripUser?.trim(),
        relayBaseUrl = dto.relayBaseUrl?.trim(),
    )
}
