/*
 * Builds a display form of a secret; for "abcdef" the result is the bullet prefix followed by
 * "cdef".
 */
@file:JvmName("RtkChannelStoreKt")

package com.galvevan.core.device

/**
 * Mask a secret for display: show the last [MASK_TAIL] characters behind
 * bullets; secrets no longer than [MASK_TAIL] are fully masked. Empty stays empty.
 */
fun maskSecret(secret: String): String = when {
    secret.isEmpty() -> ""
    secret.length <= MASK_TAIL -> MASKED
    else -> MASKED + secret.takeLast(MASK_TAIL)
}

private const val MASKED = "••••"
private const val MASK_TAIL = 4
