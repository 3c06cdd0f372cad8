/*
 * Drives RtkConfigViewModel against a SharedPreferences-backed RtkChannelStore. It checks what
 * save and clear leave in both the view model state and the store. A valid form is saved, then
 * read back through store.load() and through a second view model built on the same store. Invalid
 * forms must produce a message and leave the store at RtkChannelConfig.PLACEHOLDER.
 */
package com.galvevan.app.ui

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.device.RtkChannelMode
import com.galvevan.core.device.RtkChannelConfig
import com.galvevan.core.device.RtkCorrectionMode
import com.galvevan.core.device.SharedPreferencesRtkChannelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RtkConfigViewModelTest {
    /**
     * The tested view model and the later reload both read this same store, so the second
     * RtkConfigViewModel in the first test sees what save() wrote.
     */
    private val store = SharedPreferencesRtkChannelStore(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun savedFormReloadsFromTheChannelStoreAndClearRestoresThePlaceholder() {
        val vm = RtkConfigViewModel(store)
        ChannelModeSetter(vm)(RtkChannelMode.USB_SERIAL)
        // The padding stays in the form state but is trimmed in what save() stores, which is why
        // the reload comparison overrides usbDevice.
        UsbDeviceSetter(vm)(" 1a86:7523 ")
        BaudRateSetter(vm)("921600")
        SetCorrectionModeReference(vm)(RtkCorrectionMode.SERVER_RELAY)
        SetRelayBaseUrlReference(vm)("http://127.0.0.1:9/rtcm")
        SetRelayTokenReference(vm)("tok")
        vm.save()
        assertEquals("配置已保存（重启会话/应用后生效）", vm.state.value.message)

        val saved = store.load()
        assertEquals(RtkChannelMode.USB_SERIAL, saved.mode)
        assertEquals("1a86:7523", saved.usbDevice)
        assertEquals(921_600, saved.baudRate)
        assertEquals("tok", saved.correction.relayToken)
        val reloaded = RtkConfigViewModel(store).state.value
        // A freshly built view model carries no message, and its state equals the saved form apart
        // from the trimmed device id.
        assertEquals(vm.state.value.copy(message = null, usbDevice = "1a86:7523"), reloaded)

        // clear() resets both the store and the form's mode to their placeholders.
        vm.clear()
        assertEquals(RtkChannelConfig.PLACEHOLDER, store.load())
        assertEquals(RtkChannelMode.PLACEHOLDER, vm.state.value.mode)
    }

    @Test
    fun invalidInputIsReportedAndNotStored() {
        val vm = RtkConfigViewModel(store)
        // The checks run in order. The padded zero fails the baud-rate check first. Once the baud
        // is 115200, the non-numeric GGA interval fails. Then the direct NTRIP correction mode
        // fails its own validation.
        vm.setBaudRate(" 0 ")
        vm.save()
        assertEquals("波特率必须为正整数", vm.state.value.message)

        vm.setBaudRate("115200")
        vm.setGgaIntervalMs("12a")
        vm.save()
        assertEquals("GGA 周期与重连退避须为正整数（毫秒）", vm.state.value.message)

        vm.setGgaIntervalMs("5000")
        vm.setCorrectionMode(RtkCorrectionMode.DIRECT_NTRIP)
        vm.save()
        assertTrue(vm.state.value.message!!.startsWith("差分配置无效："))
        // None of the three failed saves wrote anything, so the store still loads the placeholder.
        assertEquals(RtkChannelConfig.PLACEHOLDER, store.load())
    }
}
