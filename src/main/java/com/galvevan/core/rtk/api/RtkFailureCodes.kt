/*
 * String failure codes for RTK receiver and transport errors, carried in a FailureReason.
 */
package com.galvevan.core.rtk.api

object RtkFailureCodes {
    const val PERMISSION_DENIED = "PermissionDenied"

    const val DEVICE_UNAVAILABLE = "DeviceUnavailable"

    const val TRANSPORT_CLOSED = "TransportClosed"
}
