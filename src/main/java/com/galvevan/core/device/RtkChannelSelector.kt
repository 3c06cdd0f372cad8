/*
 * Turns the saved channel mode and a runtime environment snapshot into one decision, with no side
 * effects. Placeholder mode always gives a placeholder. USB mode checks only for USB host support.
 * Bluetooth SPP runs ordered environment checks in a helper.
 */
package com.galvevan.core.device

/**
 * Pure decision: pick the actual correction channel from persisted intent [config]
 * and a runtime [environment] snapshot.
 *
 * Every unusable branch degrades to a [RtkChannelDecision.UsePlaceholder]
 * carrying a human-readable reason instead of a half-built Bluetooth/USB
 * transport.
 */
object RtkChannelSelector {

    const val REASON_NOT_CONFIGURED = "未配置真实通道（占位）"

    fun select(
        config: RtkChannelConfig,
        environment: RtkChannelEnvironment,
    ): RtkChannelDecision = when (config.mode) {
        RtkChannelMode.PLACEHOLDER ->
            RtkChannelDecision.UsePlaceholder(REASON_NOT_CONFIGURED)

        RtkChannelMode.USB_SERIAL ->
            when {
                // A null usbDevice becomes an empty string and spaces are trimmed, so " dev " is
                // passed as "dev"; emptiness is not checked here.
                !environment.hasUsbHost ->
                    RtkChannelDecision.UsePlaceholder("设备无 USB Host（OTG）支持")
                else ->
                    RtkChannelDecision.UseUsbSerial(config.usbDevice?.trim().orEmpty())
            }

        RtkChannelMode.BT_SPP -> selectBluetooth(config, environment)
    }

    private fun selectBluetooth(
        config: RtkChannelConfig,
        environment: RtkChannelEnvironment,
    ): RtkChannelDecision {
        val mac = config.deviceName
        return when {
            // Checks run top to bottom and the first failure supplies the reason, so a blank
            // address with Bluetooth also off reports only the address.
            mac.isNullOrBlank() ->
                RtkChannelDecision.UsePlaceholder("未配置蓝牙设备地址")
            !environment.hasBluetoothAdapter ->
                RtkChannelDecision.UsePlaceholder("设备无蓝牙适配器")
            !environment.bluetoothEnabled ->
                RtkChannelDecision.UsePlaceholder("蓝牙未开启")
            // Only after all four checks pass is the trimmed deviceName used.
            !environment.hasConnectPermission ->
                RtkChannelDecision.UsePlaceholder("缺少蓝牙权限（BLUETOOTH_CONNECT）")
            else -> RtkChannelDecision.UseBluetoothSpp(mac.trim())
        }
    }
}
