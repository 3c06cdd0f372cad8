/*
 * Setter objects of the RTK channel card: each binds one RtkConfigViewModel setter as a one-argument
 * function, like the NTRIP setters beside it, and forwards the new value unchanged.
 */
package com.galvevan.app.ui

import com.galvevan.core.device.RtkChannelMode
import kotlin.jvm.internal.FunctionReferenceImpl

/** Forwards the chosen channel mode to [RtkConfigViewModel.setMode]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ChannelModeSetter(receiver: RtkConfigViewModel) :
    FunctionReferenceImpl(1, receiver, RtkConfigViewModel::class.java, "setMode", "setMode(Lcom/galvevan/core/device/RtkChannelMode;)V", 0), (RtkChannelMode) -> Unit {
    override fun invoke(p1: RtkChannelMode): Unit = (receiver as RtkConfigViewModel).setMode(p1)
}

/** Forwards the typed Bluetooth address or name to [RtkConfigViewModel.setDeviceName]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class BtDeviceSetter(receiver: RtkConfigViewModel) :
    FunctionReferenceImpl(1, receiver, RtkConfigViewModel::class.java, "setDeviceName", "setDeviceName(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(p1: String): Unit = (receiver as RtkConfigViewModel).setDeviceName(p1)
}

/** Forwards the address typed or picked in the Bluetooth debug card to [RtkConfigViewModel.setDeviceName]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class BtDebugRefresher(receiver: RtkConfigViewModel) :
    FunctionReferenceImpl(1, receiver, RtkConfigViewModel::class.java, "setDeviceName", "setDeviceName(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(p1: String): Unit = (receiver as RtkConfigViewModel).setDeviceName(p1)
}

/** Forwards the typed USB device spec to [RtkConfigViewModel.setUsbDevice]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class UsbDeviceSetter(receiver: RtkConfigViewModel) :
    FunctionReferenceImpl(1, receiver, RtkConfigViewModel::class.java, "setUsbDevice", "setUsbDevice(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(p1: String): Unit = (receiver as RtkConfigViewModel).setUsbDevice(p1)
}

/** Forwards the selector chosen in the USB debug card to [RtkConfigViewModel.setUsbDevice]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class UsbDebugRefresher(receiver: RtkConfigViewModel) :
    FunctionReferenceImpl(1, receiver, RtkConfigViewModel::class.java, "setUsbDevice", "setUsbDevice(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(p1: String): Unit = (receiver as RtkConfigViewModel).setUsbDevice(p1)
}

/** Forwards the raw baud-rate text to [RtkConfigViewModel.setBaudRate]. */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class BaudRateSetter(receiver: RtkConfigViewModel) :
    FunctionReferenceImpl(1, receiver, RtkConfigViewModel::class.java, "setBaudRate", "setBaudRate(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(p1: String): Unit = (receiver as RtkConfigViewModel).setBaudRate(p1)
}
