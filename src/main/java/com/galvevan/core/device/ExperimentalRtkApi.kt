/*
 * Opt-in marker for RTK API whose shape may still change.
 */
package com.galvevan.core.device

/** RTK API that callers opt in to with `@OptIn(ExperimentalRtkApi::class)`. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalRtkApi
