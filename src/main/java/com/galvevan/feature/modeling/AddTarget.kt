/*
 * Marks where an addition goes: interior, start or end.
 */
package com.galvevan.feature.modeling

enum class AddTarget { INTERIOR, START, END }
