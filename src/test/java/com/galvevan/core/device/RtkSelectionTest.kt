/*
 * Tests the pure rules that turn stored RTK settings into a decision. RtkChannelSelector picks
 * Bluetooth SPP, USB serial or a placeholder from a config plus an environment.
 * RtkCorrectionSelector maps a correction config to direct NTRIP, server relay, disabled or
 * invalid. Env lets each environment check be switched off on its own, and the assertions pin down
 * how entered fields are trimmed and which reason wins when several checks fail.
 */
package com.galvevan.core.device

import com.galvevan.core.rtk.api.NtripFailureCodes
import com.galvevan.core.rtk.api.RelayConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RtkSelectionTest {
    /**
     * Every capability defaults to available, so a test passes only the flags it wants to fail.
     */
    private class Env(
        override val bluetoothEnabled: Boolean = true,
        override val hasBluetoothAdapter: Boolean = true,
        override val hasConnectPermission: Boolean = true,
        override val hasUsbHost: Boolean = true,
    ) : RtkChannelEnvironment

    @Test
    fun channelFallsBackToPlaceholderWithTheFirstFailedCheck() {
        // The device name is padded with spaces, and the decision carries it trimmed.
        val bt = RtkChannelConfig(mode = RtkChannelMode.BT_SPP, deviceName = " AA:BB ")
        assertEquals(RtkChannelDecision.UseBluetoothSpp("AA:BB"), RtkChannelSelector.select(bt, Env()))
        // Bluetooth is off and the connect permission is missing, yet only the Bluetooth-enabled
        // message is reported, so that check runs first.
        assertEquals(
            RtkChannelDecision.UsePlaceholder("蓝牙未开启"),
            RtkChannelSelector.select(bt, Env(bluetoothEnabled = false, hasConnectPermission = false)),
        )
        // A blank device name is reported ahead of the missing adapter, so the name check comes
        // before the adapter check.
        assertEquals(
            RtkChannelDecision.UsePlaceholder("未配置蓝牙设备地址"),
            RtkChannelSelector.select(bt.copy(deviceName = " "), Env(hasBluetoothAdapter = false)),
        )
        // USB mode trims its device string the same way.
        val usb = RtkChannelConfig(mode = RtkChannelMode.USB_SERIAL, usbDevice = " 1a86:7523 ")
        assertEquals(RtkChannelDecision.UseUsbSerial("1a86:7523"), RtkChannelSelector.select(usb, Env()))
        assertEquals(
            RtkChannelDecision.UsePlaceholder("设备无 USB Host（OTG）支持"),
            RtkChannelSelector.select(usb, Env(hasUsbHost = false)),
        )
        // The PLACEHOLDER config yields REASON_NOT_CONFIGURED even when every capability is
        // available.
        assertEquals(
            RtkChannelDecision.UsePlaceholder(RtkChannelSelector.REASON_NOT_CONFIGURED),
            RtkChannelSelector.select(RtkChannelConfig.PLACEHOLDER, Env()),
        )
    }

    @Test
    fun ntripDecisionTrimsFieldsAndRejectsAnInvalidCaster() {
        val config = RtkCorrectionConfig(
            mode = RtkCorrectionMode.DIRECT_NTRIP, ntripHost = " caster.local ", ntripPort = 2101,
            ntripMountPoint = " RTCM32 ", ntripUser = " ", ntripPassword = "pw",
        )
        // Host and mount point are trimmed, a blank user becomes null, and the password is passed
        // through unchanged.
        val ntrip = (RtkCorrectionSelector.decide(config) as RtkCorrectionDecision.DirectNtrip).config
        assertEquals("caster.local", ntrip.host)
        assertEquals("RTCM32", ntrip.mountpoint)
        assertNull(ntrip.username)
        assertEquals("pw", ntrip.password)
        // Without a mount point, the decision is Invalid with INVALID_CONFIG.
        val invalid = RtkCorrectionSelector.decide(config.copy(ntripMountPoint = null))
        assertEquals(NtripFailureCodes.INVALID_CONFIG, (invalid as RtkCorrectionDecision.Invalid).reason.code)
        assertEquals(RtkCorrectionDecision.Disabled, RtkCorrectionSelector.decide(RtkCorrectionConfig.NONE))
    }

    @Test
    fun relayDecisionParsesTheBaseUrlAndNeedsAToken() {
        val config = RtkCorrectionConfig(
            mode = RtkCorrectionMode.SERVER_RELAY, relayBaseUrl = "HTTPS://relay.local", relayToken = " t ",
        )
        // An upper-case HTTPS scheme still gives port 443, TLS on and the default path /rtcm, and
        // the token is trimmed.
        assertEquals(
            RtkCorrectionDecision.ServerRelay(RelayConfig("relay.local", 443, "/rtcm", "t", tls = true)),
            RtkCorrectionSelector.decide(config),
        )
        // A bracketed IPv6 host keeps its brackets, and an explicit port and path are used as
        // given.
        assertEquals(
            RelayConfig("[::1]", 8080, "/x", "t"),
            RtkCorrectionSelector.parseRelayBaseUrl("http://[::1]:8080/x", "t"),
        )
        // With no scheme and a non-numeric text after the colon, parsing falls back to port 80
        // with TLS off.
        assertEquals(RelayConfig("h", 80, "/rtcm", "t"), RtkCorrectionSelector.parseRelayBaseUrl("h:abc", "t"))
        // An empty host makes parsing return null.
        assertNull(RtkCorrectionSelector.parseRelayBaseUrl(":2101", "t"))
        // A token made only of spaces is rejected with its own detail message.
        assertEquals(
            "中继 token 不能为空",
            (RtkCorrectionSelector.decide(config.copy(relayToken = "  ")) as RtkCorrectionDecision.Invalid).reason.detail,
        )
        // Port 70000 is above the 65535 limit for TCP ports, so the config is Invalid.
        val badPort = RtkCorrectionSelector.decide(config.copy(relayBaseUrl = "relay.local:70000"))
        assertEquals("InvalidConfig", (badPort as RtkCorrectionDecision.Invalid).reason.code)
    }
}
