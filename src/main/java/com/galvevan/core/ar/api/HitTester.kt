/*
 * hitTest may return several hits, while hitTestDepth returns at most one hit or null.
 */
package com.galvevan.core.ar.api

import com.galvevan.core.common.math.Vec2

interface HitTester {
    fun hitTest(screen: Vec2): List<HitResult>
    fun hitTestDepth(screen: Vec2): HitResult?
}
