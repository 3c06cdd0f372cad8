/*
 * Tears down the AR runtime in a new coroutine without making the caller wait.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.ar.api.ArRuntime

import kotlinx.coroutines.launch

fun kotlinx.coroutines.CoroutineScope.destroyArSession(runtime: ArRuntime) {
  launch { runtime.destroy() }
}
