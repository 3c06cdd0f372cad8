/*
 * Grades a position solution, ordered from INVALID up to FIXED.
 */
package com.galvevan.core.rtk.api

enum class SolutionQuality { INVALID, SINGLE, FLOAT, FIXED }
