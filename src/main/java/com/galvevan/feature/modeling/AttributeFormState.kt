/*
 * Immutable edit-form snapshot that keeps its numeric inputs as raw text, alongside validation
 * issues and a dirty flag.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.modeling.ModelingValidator
import com.galvevan.core.domain.modeling.ValidationIssue

/** 编辑表单态（数字字段以文本持有）。 */
public data class AttributeFormState(
    val medium: Medium,
    val diameterText: String,
    val depthText: String,
    val startNodeId: String?,
    val endNodeId: String?,
    val editingEndpoint: Endpoint = Endpoint.START,
    val nodeNameText: String,
    val nodeElevationText: String,
    val issues: List<ValidationIssue> = emptyList(),
    val dirty: Boolean = false,
) {
    /**
     * Recomputed from issues on every read, so each copy reflects the issue list it holds.
     */
    public val hasError: Boolean get() = ModelingValidator.hasError(issues)
}
