/*
 * Suspends on the supplied reader and returns its text unchanged; its exceptions propagate.
 */
package com.galvevan.feature.modeling

suspend fun readSceneText(imported: suspend () -> String): String = imported()
