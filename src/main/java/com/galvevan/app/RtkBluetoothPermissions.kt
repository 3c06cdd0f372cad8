/*
 * Works out which Bluetooth runtime permissions are still ungranted and asks for only those.
 * requiredPermissions feeds missing, and requestIfMissing uses missing to decide whether to
 * prompt.
 */
package com.galvevan.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object RtkBluetoothPermissions {
    const val REQUEST_CODE = 0x5254

    fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        } else {
            emptyArray()
        }

    fun missing(activity: Activity): List<String> =
        requiredPermissions().filter { permission ->
            ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
        }

    fun requestIfMissing(activity: Activity, requestCode: Int = REQUEST_CODE) {
        val missing = missing(activity)
        // Skips the system dialog when everything is already granted.
        if (missing.isEmpty()) return
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
    }
}
