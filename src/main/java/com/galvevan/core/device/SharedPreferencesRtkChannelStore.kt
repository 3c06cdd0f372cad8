/*
 * Keeps the RTK channel config and its correction settings in one private SharedPreferences file.
 * Enums are stored by name, and a missing or unknown value loads as the config's default, so load
 * never fails and an empty file gives RtkChannelConfig.PLACEHOLDER. clear removes every key.
 */
package com.galvevan.core.device

import android.content.Context
import android.content.SharedPreferences
import com.galvevan.core.rtk.api.NtripProtocol

/** SharedPreferences-backed [RtkChannelStore]. */
class SharedPreferencesRtkChannelStore(
    context: Context,
) : RtkChannelStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Every field is read back on its own, and each missing key falls back. Enum names go through
     * enumOrNull, numbers and booleans take the NONE or DEFAULT_BAUD_RATE value, and strings stay
     * null. For example, a stored mode of "XYZ" that matches no RtkChannelMode constant loads as
     * RtkChannelMode.PLACEHOLDER.
     */
    override fun load(): RtkChannelConfig {
        // The fallbacks come from RtkCorrectionConfig.NONE, so a correction field that was never
        // saved loads with the same value NONE carries.
        val defaults = RtkCorrectionConfig.NONE
        return RtkChannelConfig(
            mode = enumOrNull<RtkChannelMode>(prefs.getString(KEY_MODE, null)) ?: RtkChannelMode.PLACEHOLDER,
            deviceName = prefs.getString(KEY_DEVICE_NAME, null),
            usbDevice = prefs.getString(KEY_USB_DEVICE, null),
            baudRate = prefs.getInt(KEY_BAUD_RATE, RtkChannelConfig.DEFAULT_BAUD_RATE),
            correction = RtkCorrectionConfig(
                mode = enumOrNull<RtkCorrectionMode>(prefs.getString(KEY_CORRECTION_MODE, null)) ?: defaults.mode,
                ntripHost = prefs.getString(KEY_NTRIP_HOST, null),
                ntripPort = prefs.getInt(KEY_NTRIP_PORT, defaults.ntripPort),
                ntripMountPoint = prefs.getString(KEY_NTRIP_MOUNT_POINT, null),
                ntripUser = prefs.getString(KEY_NTRIP_USER, null),
                ntripPassword = prefs.getString(KEY_NTRIP_PASSWORD, null),
                relayBaseUrl = prefs.getString(KEY_RELAY_BASE_URL, null),
                relayToken = prefs.getString(KEY_RELAY_TOKEN, null),
                ntripProtocol = enumOrNull<NtripProtocol>(prefs.getString(KEY_NTRIP_PROTOCOL, null))
                    ?: defaults.ntripProtocol,
                sendGga = prefs.getBoolean(KEY_SEND_GGA, defaults.sendGga),
                ggaIntervalMs = prefs.getLong(KEY_GGA_INTERVAL_MS, defaults.ggaIntervalMs),
                reconnectBaseDelayMs = prefs.getLong(KEY_RECONNECT_BASE_MS, defaults.reconnectBaseDelayMs),
                reconnectMaxDelayMs = prefs.getLong(KEY_RECONNECT_MAX_MS, defaults.reconnectMaxDelayMs),
            ),
        )
    }

    /** Null strings remove their key, so they load back as null. */
    override fun save(config: RtkChannelConfig) {
        // Enums are written by their name, and load turns that name back into the constant. After
        // an enum constant is renamed, its old stored value loads as the default instead.
        val c = config.correction
        // All keys go into one editor and are written together by a single apply. The in-memory
        // values change at once, so a load right after sees them, and the write to disk happens in
        // the background.
        prefs.edit()
            .putString(KEY_MODE, config.mode.name)
            .putString(KEY_DEVICE_NAME, config.deviceName)
            .putString(KEY_USB_DEVICE, config.usbDevice)
            .putInt(KEY_BAUD_RATE, config.baudRate)
            .putString(KEY_CORRECTION_MODE, c.mode.name)
            .putString(KEY_NTRIP_HOST, c.ntripHost)
            .putInt(KEY_NTRIP_PORT, c.ntripPort)
            .putString(KEY_NTRIP_MOUNT_POINT, c.ntripMountPoint)
            .putString(KEY_NTRIP_USER, c.ntripUser)
            .putString(KEY_NTRIP_PASSWORD, c.ntripPassword)
            .putString(KEY_RELAY_BASE_URL, c.relayBaseUrl)
            .putString(KEY_RELAY_TOKEN, c.relayToken)
            .putString(KEY_NTRIP_PROTOCOL, c.ntripProtocol.name)
            .putBoolean(KEY_SEND_GGA, c.sendGga)
            .putLong(KEY_GGA_INTERVAL_MS, c.ggaIntervalMs)
            .putLong(KEY_RECONNECT_BASE_MS, c.reconnectBaseDelayMs)
            .putLong(KEY_RECONNECT_MAX_MS, c.reconnectMaxDelayMs)
            .apply()
    }

    /**
     * Removing every key makes the next load return the same config as a fresh install, since each
     * field then takes its fallback.
     */
    override fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * Matches the exact, case-sensitive constant name. A null or unknown name returns null, which
     * load then replaces with its default.
     */
    private inline fun <reified E : Enum<E>> enumOrNull(name: String?): E? =
        enumValues<E>().firstOrNull { it.name == name }

    /**
     * These key strings and the file name form the stored format. Changing one orphans the values
     * already saved under it, and they load as defaults.
     */
    private companion object {
        const val PREFS_NAME = "rtk_channel"
        const val KEY_MODE = "mode"
        const val KEY_DEVICE_NAME = "device_name"
        const val KEY_USB_DEVICE = "usb_device"
        const val KEY_BAUD_RATE = "baud_rate"
        const val KEY_CORRECTION_MODE = "correction_mode"
        const val KEY_NTRIP_HOST = "ntrip_host"
        const val KEY_NTRIP_PORT = "ntrip_port"
        const val KEY_NTRIP_MOUNT_POINT = "ntrip_mount_point"
        const val KEY_NTRIP_USER = "ntrip_user"
        const val KEY_NTRIP_PASSWORD = "ntrip_password"
        const val KEY_RELAY_BASE_URL = "relay_base_url"
        const val KEY_RELAY_TOKEN = "relay_token"
        const val KEY_NTRIP_PROTOCOL = "ntrip_protocol"
        const val KEY_SEND_GGA = "send_gga"
        const val KEY_GGA_INTERVAL_MS = "gga_interval_ms"
        const val KEY_RECONNECT_BASE_MS = "reconnect_base_ms"
        const val KEY_RECONNECT_MAX_MS = "reconnect_max_ms"
    }
}
