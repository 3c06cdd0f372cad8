/*
 * Value type for a single check result with its status and detail text, plus an optional action
 * that defaults to null.
 */
package com.galvevan.app.ui

data class CheckItem(
    val id: String,
    val name: String,
    val status: CheckStatus,
    val detail: String,
    val action: String? = null,
)
