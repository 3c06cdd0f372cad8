/*
 * Holds optional match criteria; any null field is skipped when matching.
 */
package com.galvevan.core.rtk.impl

data class UsbDeviceKey(val vendorId: Int? = null, val productId: Int? = null, val nameContains: String? = null)
