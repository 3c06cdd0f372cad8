/*
 * Supplies the current wall-clock time in epoch milliseconds per call.
 */
package com.galvevan.feature.inspection

private val CurrentTimeMillis: () -> Long = { System.currentTimeMillis() }
