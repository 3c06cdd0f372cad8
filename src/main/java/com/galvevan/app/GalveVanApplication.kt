/*
 * Builds the single AppContainer when the process starts; other code reads it, but only onCreate
 * assigns it.
 */
package com.galvevan.app

import android.app.Application

class GalveVanApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
