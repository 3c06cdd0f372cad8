/*
 * Ranks a validation issue as either an error or a warning.
 */
package com.galvevan.core.domain.modeling

enum class ValidationSeverity { ERROR, WARN }
