/*
 * Encodes a byte array to standard padded Base64 text, turning each group of three input bytes
 * into four alphabet characters.
 */
package com.galvevan.core.rtk.impl

/** 最小 Base64 编码。 */
internal object Base64Encoder {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun encode(bytes: ByteArray): String {
        // Capacity rounds up to whole groups, so 4 input bytes reserve ((4+2)/3)*4 = 8 characters.
        val sb = StringBuilder(((bytes.size + 2) / 3) * 4)
        var i = 0
        while (i < bytes.size) {
            val b0 = bytes[i].toInt() and 0xFF
            val b1 = if (i + 1 < bytes.size) bytes[i + 1].toInt() and 0xFF else 0
            val b2 = if (i + 2 < bytes.size) bytes[i + 2].toInt() and 0xFF else 0
            val triple = (b0 shl 16) or (b1 shl 8) or b2
            sb.append(ALPHABET[(triple ushr 18) and 0x3F])
            sb.append(ALPHABET[(triple ushr 12) and 0x3F])
            // When the second or third byte is missing, '=' padding is written instead of an
            // alphabet character, so a lone trailing byte ends in two pad characters.
            sb.append(if (i + 1 < bytes.size) ALPHABET[(triple ushr 6) and 0x3F] else '=')
            sb.append(if (i + 2 < bytes.size) ALPHABET[triple and 0x3F] else '=')
            i += 3
        }
        return sb.toString()
    }
}
