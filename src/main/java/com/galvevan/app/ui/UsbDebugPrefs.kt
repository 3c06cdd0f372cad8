/*
 * Persists a UsbDebugMemo in private SharedPreferences in two stages: saveSelection records the
 * device and baud, and saveServerResult adds the fix fields. load rebuilds the memo from both,
 * using sentinel defaults to tell which fields were never stored.
 */
package com.galvevan.app.ui

import android.content.Context
import android.content.SharedPreferences

class UsbDebugPrefs(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): UsbDebugMemo? {
        // Without a stored device there is no memo, even if fix fields exist.
        val device = prefs.getString(KEY_DEVICE, null) ?: return null
        val baudRate = prefs.getInt(KEY_BAUD, 115_200)
        return UsbDebugMemo(
            device = device,
            baudRate = baudRate,
            protocol = prefs.getString(KEY_PROTOCOL, null),
            qualityText = prefs.getString(KEY_QUALITY, null),
            satellites = prefs.getInt(KEY_SATS, -1).takeIf { it >= 0 },
            lat = prefs.getFloat(KEY_LAT, Float.NaN).takeIf { !it.isInfinite() && !it.isNaN() }?.toDouble(),
            lon = prefs.getFloat(KEY_LON, Float.NaN).takeIf { !it.isInfinite() && !it.isNaN() }?.toDouble(),
            altM = prefs.getFloat(KEY_ALT, Float.NaN).takeIf { !it.isInfinite() && !it.isNaN() }?.toDouble(),
            reportId = prefs.getLong(KEY_REPORT_ID, -1L).takeIf { it >= 0L },
            updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L),
        )
    }

    /**
     * Fix fields are left untouched, so results from an earlier device stay visible in load.
     */
    fun saveSelection(device: String, baudRate: Int) {
        prefs.edit()
            .putString(KEY_DEVICE, device)
            .putInt(KEY_BAUD, baudRate)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    fun saveServerResult(
        protocol: String?,
        qualityText: String?,
        satellites: Int?,
        lat: Double?,
        lon: Double?,
        altM: Double?,
        reportId: Long?,
    ) {
        val edit = prefs.edit()
        // A null argument skips its key and keeps the previously stored value, so a memo can mix
        // fields from separate results.
        protocol?.let { edit.putString(KEY_PROTOCOL, it) }
        qualityText?.let { edit.putString(KEY_QUALITY, it) }
        satellites?.let { edit.putInt(KEY_SATS, it) }
        lat?.let { edit.putFloat(KEY_LAT, it.toFloat()) }
        lon?.let { edit.putFloat(KEY_LON, it.toFloat()) }
        altM?.let { edit.putFloat(KEY_ALT, it.toFloat()) }
        reportId?.let { edit.putLong(KEY_REPORT_ID, it) }
        // The timestamp is refreshed on every call, even when all arguments are null; apply writes
        // in the background.
        edit.putLong(KEY_UPDATED_AT, System.currentTimeMillis()).apply()
    }

    private companion object {
        const val PREFS_NAME = "usb_rtk_debug"

        const val KEY_DEVICE = "device"
        const val KEY_BAUD = "baud"
        const val KEY_PROTOCOL = "protocol"
        const val KEY_QUALITY = "quality"
        const val KEY_SATS = "sats"
        const val KEY_LAT = "lat"
        const val KEY_LON = "lon"
        const val KEY_ALT = "alt"
        const val KEY_REPORT_ID = "report_id"
        const val KEY_UPDATED_AT = "updated_at"
    }
}
