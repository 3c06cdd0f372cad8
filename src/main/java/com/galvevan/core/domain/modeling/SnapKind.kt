/*
 * Distinguishes the two kinds of point a snap candidate can refer to.
 */
package com.galvevan.core.domain.modeling

enum class SnapKind { NODE, VERTEX }
