/*
 * Pairs a selection's display title with its ordered list of metadata fields.
 */
package com.galvevan.feature.pipeline.preview

data class PreviewSelectionMeta(val title: String, val fields: List<PreviewMetaField>)
