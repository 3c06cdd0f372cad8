/*
 * Exposes four read-only boolean flags covering the Bluetooth and USB host preconditions.
 */
package com.galvevan.core.device

/**
 * Snapshot of the device capabilities relevant to choosing an RTK channel.
 */
interface RtkChannelEnvironment {
    val bluetoothEnabled: Boolean
    val hasBluetoothAdapter: Boolean
    val hasConnectPermission: Boolean
    val hasUsbHost: Boolean
}
