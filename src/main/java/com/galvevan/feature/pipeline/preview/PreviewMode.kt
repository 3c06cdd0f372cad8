/*
 * A when over this enum needs just one branch to be exhaustive.
 */
package com.galvevan.feature.pipeline.preview

/**
 * 预览模式；当前仅有三维 [THREE_D]。
 */
enum class PreviewMode {
    THREE_D;
}
