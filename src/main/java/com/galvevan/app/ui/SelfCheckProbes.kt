/*
 * Contract for gathering check items asynchronously, alongside the running app's version string.
 */
package com.galvevan.app.ui

interface SelfCheckProbes {
    suspend fun collect(): List<CheckItem>

    val appVersion: String
}
