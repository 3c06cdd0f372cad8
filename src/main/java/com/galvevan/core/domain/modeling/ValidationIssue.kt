/*
 * Describes one validation finding; atIndex stays null unless a caller supplies it.
 */
package com.galvevan.core.domain.modeling

data class ValidationIssue(
    val code: String,
    val severity: ValidationSeverity,
    val message: String,
    val atIndex: Int? = null,
)
