/*
 * Turns a typed selection string into a UsbDeviceKey with parse, then tests each device against
 * that key with matches.
 */
package com.galvevan.core.rtk.impl

object UsbDeviceSelector {
    /**
     * Parse an explicit USB serial selection.
     * Supported formats:
     * - 1a86:7523 / 0x1a86:0x7523 / 1A86:7523
     * - Silicon Labs
     */
    fun parse(raw: String?): UsbDeviceKey? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null

        // With limit = 2, any later colon stays in the second part, so "a:b:c" fails hex parsing
        // and becomes a name match.
        val parts = text.split(':', limit = 2)
        if (parts.size == 2) {
            val vendor = parseHex16(parts[0])
            val product = parseHex16(parts[1])
            if (vendor != null && product != null) return UsbDeviceKey(vendorId = vendor, productId = product)
        }
        // Input that is not two hex IDs, such as "Silicon Labs", becomes a case-insensitive name
        // substring.
        return UsbDeviceKey(nameContains = text)
    }

    fun matches(key: UsbDeviceKey, vendorId: Int, productId: Int, deviceName: String?): Boolean {
        // Each criterion is checked only when it is set, so a key with all fields null matches
        // every device.
        if (key.vendorId != null && key.vendorId != vendorId) return false
        if (key.productId != null && key.productId != productId) return false
        key.nameContains?.let { needle ->
            if (deviceName == null || !deviceName.contains(needle, ignoreCase = true)) return false
        }
        return true
    }

    private fun parseHex16(text: String): Int? {
        val t = text.trim()
        val h = t.removePrefix("0x").removePrefix("0X")
        // At most four hex digits keeps the value within 0..0xFFFF; a bare "0x" leaves an empty
        // string and is rejected.
        if (h.isEmpty() || h.length > 4) return null
        // This check runs before toInt, so a leading '+' or '-' is rejected instead of parsed as a
        // sign.
        if (!h.all { it.digitToIntOrNull(16) != null }) return null
        return h.toInt(16)
    }
}
