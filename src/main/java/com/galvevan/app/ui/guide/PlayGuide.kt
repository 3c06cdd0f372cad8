/*
 * Runs the supplied playback action once and suspends until it returns.
 */
package com.galvevan.app.ui.guide

internal suspend fun playGuide(startPlayback: suspend () -> Unit) {
  startPlayback()
}
