/*
 * Maps ARCore's availability and install statuses onto the app's own enums, running every ARCore
 * call on the main dispatcher. check keeps polling while ARCore reports it is still checking, and
 * returns as soon as it gets any other answer.
 */
package com.galvevan.core.ar.impl

import android.app.Activity
import android.content.Context
import com.google.ar.core.ArCoreApk
import com.google.ar.core.exceptions.UnavailableException
import com.galvevan.core.ar.api.ArCoreAvailability
import com.galvevan.core.ar.api.ArCoreInstallResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ArCoreAvailabilityChecker {

    suspend fun check(context: Context): ArCoreAvailability = withContext(Dispatchers.Main.immediate) {
        // ARCore may still be checking; poll a limited number of times before giving up.
        repeat(10) {
            // Only UNKNOWN_CHECKING loops. Every other status returns on the first pass, and any
            // status not listed here becomes UNKNOWN.
            when (ArCoreApk.getInstance().checkAvailability(context)) {
                ArCoreApk.Availability.SUPPORTED_INSTALLED -> return@withContext ArCoreAvailability.SUPPORTED
                ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED -> return@withContext ArCoreAvailability.SUPPORTED_NOT_INSTALLED
                ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD -> return@withContext ArCoreAvailability.APK_TOO_OLD
                ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE -> return@withContext ArCoreAvailability.UNSUPPORTED
                ArCoreApk.Availability.UNKNOWN_CHECKING -> delay(300)
                else -> return@withContext ArCoreAvailability.UNKNOWN
            }
        }
        ArCoreAvailability.UNKNOWN
    }

    suspend fun requestInstall(activity: Activity): ArCoreInstallResult = withContext(Dispatchers.Main.immediate) {
        // The true argument marks the request as user-initiated. Any status besides the two listed
        // is reported as FAILED.
        try {
            when (ArCoreApk.getInstance().requestInstall(activity, true)) {
                ArCoreApk.InstallStatus.INSTALLED -> ArCoreInstallResult.INSTALLED
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> ArCoreInstallResult.INSTALL_REQUESTED
                else -> ArCoreInstallResult.FAILED
            }
        } catch (e: UnavailableException) {
            ArCoreInstallResult.FAILED
        }
    }
}
