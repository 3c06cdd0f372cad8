/*
 * Converts NTRIP and relay correction settings between the device's RtkChannelConfig and the
 * NtripConfigDto wire form, in both directions. The mode travels as the enum constant's name and
 * is matched back by exact name. The RtkChannelStore helpers wrap this as load-then-convert for
 * reading, and as load, merge and save for writing, so fields outside the correction block survive
 * a write.
 */
package com.galvevan.app.ui

import com.galvevan.core.data.sync.NtripConfigDto
import com.galvevan.core.device.RtkChannelConfig
import com.galvevan.core.device.RtkCorrectionMode

/** Project the device-side channel config's NTRIP/relay fields onto the wire DTO. */
fun RtkChannelConfig.toNtripConfigDto(): NtripConfigDto =
    NtripConfigDto(
        mode = correction.mode.name,
        ntripHost = correction.ntripHost,
        ntripPort = correction.ntripPort,
        ntripMountPoint = correction.ntripMountPoint,
        ntripUser = correction.ntripUser,
        ntripPassword = correction.ntripPassword,
        relayBaseUrl = correction.relayBaseUrl,
        relayToken = correction.relayToken,
    )

/**
 * Apply a [NtripConfigDto] onto this channel config.
 * An unknown mode falls back to NONE and a missing port keeps the current one;
 * the remaining correction fields are left untouched.
 */
fun RtkChannelConfig.withNtripConfigFrom(dto: NtripConfigDto): RtkChannelConfig {
    // The name match is exact and case-sensitive, so a lowercase or unrecognised mode string
    // yields NONE rather than an error.
    val mode = RtkCorrectionMode.entries.firstOrNull { it.name == dto.mode } ?: RtkCorrectionMode.NONE
    // Only ntripPort has a fallback; every other DTO field replaces the stored value as it comes.
    return copy(
        correction = correction.copy(
            mode = mode,
            ntripHost = dto.ntripHost,
            ntripPort = dto.ntripPort ?: correction.ntripPort,
            ntripMountPoint = dto.ntripMountPoint,
            ntripUser = dto.ntripUser,
            ntripPassword = dto.ntripPassword,
            relayBaseUrl = dto.relayBaseUrl,
            relayToken = dto.relayToken,
        ),
    )
}

// ── RtkChannelStore extension helpers ────────────────────────────────────

fun com.galvevan.core.device.RtkChannelStore.loadNtripConfigDto(): NtripConfigDto =
    load().toNtripConfigDto()

fun com.galvevan.core.device.RtkChannelStore.applyNtripConfigDto(dto: NtripConfigDto) {
    // Loading first lets the copy carry every non-correction field of the stored config into the
    // save.
    val current = load()
    save(current.withNtripConfigFrom(dto))
}
