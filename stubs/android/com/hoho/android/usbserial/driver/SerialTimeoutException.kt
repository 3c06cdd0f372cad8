/*
 * Stand-in for usb-serial-for-android's SerialTimeoutException (com.hoho.android.usbserial.driver),
 * which Maven Central does not serve.
 */
package com.hoho.android.usbserial.driver

import java.io.InterruptedIOException

/** A read or write that ran out of time. */
class SerialTimeoutException(message: String?) : InterruptedIOException(message)
