/*
 * Three outcomes for reading one JSON source file: absent, parsed, or unparsable.
 */
package com.galvevan.core.data.migration

enum class SourceState { MISSING, OK, CORRUPT }
