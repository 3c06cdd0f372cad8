/*
 * Layout tiers from narrowest to widest, as chosen by PreviewLayout.resolve.
 */
package com.galvevan.feature.pipeline.preview

enum class PreviewLayoutTier { Compact, Medium, Expanded }
