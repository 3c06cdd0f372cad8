@file:JvmName("FixTierKt")

package com.galvevan.core.domain.field

import com.galvevan.core.domain.drift.PositionQuality

/** 将定位质量映射为定位解等级。 */
fun PositionQuality.toFixTier(): FixTier = FixTier.of(this)
