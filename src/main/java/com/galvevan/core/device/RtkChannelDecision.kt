/*
 * Each variant carries only the data its channel needs: a reason, a USB selector or a device name.
 */
package com.galvevan.core.device

/**
 * Outcome of choosing which RTK channel to use.
 */
sealed interface RtkChannelDecision {
    data class UsePlaceholder(val reason: String) : RtkChannelDecision
    data class UseUsbSerial(val selector: String) : RtkChannelDecision
    data class UseBluetoothSpp(val deviceName: String) : RtkChannelDecision
}
