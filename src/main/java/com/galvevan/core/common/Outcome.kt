/*
 * The result type every fallible call of the app returns: a value, or a failure with a
 * machine-readable code and an optional human-readable detail.
 */
package com.galvevan.core.common

sealed class Outcome<out T> {
    data class Ok<out T>(val value: T) : Outcome<T>()
    data class Failure(val reason: FailureReason) : Outcome<Nothing>()
}

data class FailureReason(val code: String, val detail: String? = null)

fun <T> Outcome<T>.valueOrNull(): T? = (this as? Outcome.Ok)?.value
