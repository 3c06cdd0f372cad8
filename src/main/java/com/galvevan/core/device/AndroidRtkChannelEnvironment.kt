/*
 * Answers channel-environment queries from live Android state; each property re-reads the adapter,
 * permission or package feature on every access, so nothing is cached.
 */
package com.galvevan.core.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Probes Android Bluetooth and USB host availability. */
class AndroidRtkChannelEnvironment(context: Context) : RtkChannelEnvironment {

    private val appContext = context.applicationContext

    /**
     * This is looked up anew on each read, and it is null when no BluetoothManager service or
     * adapter exists.
     */
    private val adapter: BluetoothAdapter?
        get() = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    override val hasBluetoothAdapter: Boolean
        get() = adapter != null

    /**
     * A missing adapter, or any exception from isEnabled, reads as disabled.
     */
    override val bluetoothEnabled: Boolean
        get() = runCatching { adapter?.isEnabled ?: false }.getOrDefault(false)

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so earlier releases
     * always pass.
     */
    override val hasConnectPermission: Boolean
        get() =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED

    override val hasUsbHost: Boolean
        get() = appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
}
