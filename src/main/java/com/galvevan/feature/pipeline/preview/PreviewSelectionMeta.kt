/*
 * Pairs a selection's display title with its ordered list of metadata fields.
 */
package com.galvevan.feature.pipeline.preview

data class PreviewSelectionMeta(val title: String, val fields: List<PreviewMetaField>)

/** 一行属性：[label] 为空时只显示值。 */
data class PreviewMetaField(val label: String, val value: String)
