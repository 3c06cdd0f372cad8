/*
 * Fixed A4 page geometry, photo caps and table column widths for the inspection report renderer.
 * Sizes are in points, except MAX_THUMB_WIDTH_PX, which is in pixels.
 */
package com.galvevan.feature.inspection.report

/** A4 portrait, 595×842 pt. */
private const val A4_WIDTH = 595f
private const val A4_HEIGHT = 842f

private const val MARGIN = 40f
private const val RUNNING_HEADER_H = 24f
private const val FOOTER_H = 30f

private const val MAX_PHOTOS_PER_DEFECT = 2
private const val MAX_PHOTOS_PER_POINT = 4
private const val MAX_THUMB_WIDTH_PX = 256
private const val PHOTO_DRAW_MAX_W = 240f
private const val PHOTO_DRAW_MAX_H = 220f

private const val COL1_W = 56f
private const val COL2_W = 40f
private const val COL4_W = 150f
