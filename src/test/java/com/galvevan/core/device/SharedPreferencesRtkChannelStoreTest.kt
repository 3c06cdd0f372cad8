/*
 * Checks that SharedPreferencesRtkChannelStore persists a full channel config, nested correction
 * settings included, so that a second store over the same context loads an equal value. It also
 * checks that clear() makes load() return RtkChannelConfig.PLACEHOLDER.
 */
package com.galvevan.core.device

import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.rtk.api.NtripProtocol
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SharedPreferencesRtkChannelStoreTest {
    @Test
    fun savedChannelAndCorrectionSurviveANewStoreAndClearRestoresThePlaceholder() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Non-default values in every field group make any dropped or misread field show up as an
        // inequality.
        val config = RtkChannelConfig(
            mode = RtkChannelMode.USB_SERIAL, usbDevice = "1a86:7523", baudRate = 921_600,
            correction = RtkCorrectionConfig(
                mode = RtkCorrectionMode.DIRECT_NTRIP, ntripHost = "127.0.0.1", ntripPort = 2102,
                ntripMountPoint = "RTCM32", ntripUser = "u", ntripPassword = "p",
                ntripProtocol = NtripProtocol.V1, sendGga = true, ggaIntervalMs = 2_000,
            ),
        )
        SharedPreferencesRtkChannelStore(context).save(config)
        // A fresh instance, so load must read from storage rather than from the first store's
        // memory.
        val store = SharedPreferencesRtkChannelStore(context)
        assertEquals(config, store.load())
        store.clear()
        assertEquals(RtkChannelConfig.PLACEHOLDER, store.load())
    }
}
