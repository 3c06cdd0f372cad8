/*
 * A default-constructed config is placeholder mode with no Bluetooth or USB selector, 115200 baud
 * and no correction, and PLACEHOLDER is that instance.
 */
package com.galvevan.core.device

/**
 * The resolved RTK channel configuration.
 *
 *  - [mode]        which transport + correction path to use.
 *  - [deviceName]  Bluetooth device name, if any.
 *  - [usbDevice]   USB serial selector, if any.
 *  - [baudRate]    USB serial baud rate.
 *  - [correction]  correction settings; NONE for no correction.
 */
data class RtkChannelConfig(
    val mode: RtkChannelMode = RtkChannelMode.PLACEHOLDER,
    val deviceName: String? = null,
    val usbDevice: String? = null,
    val baudRate: Int = DEFAULT_BAUD_RATE,
    val correction: RtkCorrectionConfig = RtkCorrectionConfig.NONE,
) {
    companion object {
        /**
         * Used whenever no baud rate is passed, and copy() keeps the current value unless it is
         * overridden.
         */
        const val DEFAULT_BAUD_RATE = 115_200

        /** All defaults: placeholder mode, no correction. */
        val PLACEHOLDER: RtkChannelConfig = RtkChannelConfig()
    }
}
