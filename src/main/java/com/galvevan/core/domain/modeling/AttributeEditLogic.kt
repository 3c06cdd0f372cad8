/*
 * Turns raw text from attribute edit fields into validated segment and node attributes, and
 * decides whether an edit changes anything. Each validate function parses every field with
 * parseOptionalInt and collects all issues in field order rather than stopping at the first.
 * Attributes are returned only when no ERROR was raised; WARN issues still let them through. A
 * snapshot taken with segmentAttributesOf or nodeAttributesOf is compared with the validated
 * attributes to infer an operation. applySegment or applyNode then writes the attributes back as a
 * copied entity stamped with the caller's time; only applySegment also increments revision.
 */
package com.galvevan.core.domain.modeling

import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment

/**
 * 属性编辑纯逻辑。
 *
 * 将「原始输入字符串 → 校验 → 规范属性」与「变更判定 → 几何操作推断」放在纯 core/domain。
 *
 * 校验失败返回 ERROR issue，此时结果中的属性为 null。
 */
public object AttributeEditLogic {

    /** 可解析的可选整数原始输入。空串表示「未指定」。 */
    public sealed interface ParsedInt {
        /**
         * Returned when non-blank text is not an Int literal, including decimals such as "1.5" and
         * values too large for Int such as "99999999999".
         */
        public data object Invalid : ParsedInt
        /**
         * A null value means the field was left blank, which is a valid, unspecified input rather
         * than an error.
         */
        public data class Value(public val value: Int?) : ParsedInt
    }

    /**
     * 解析可选整数：空白 → Value(null)（未指定）；Int 字面量 → Value(v)；
     * 其它（如 X、非数字）→ Invalid。
     */
    public fun parseOptionalInt(text: String): ParsedInt {
        // Surrounding whitespace is ignored, so " 300 " parses as 300 and a whitespace-only field
        // counts as blank.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return ParsedInt.Value(null)
        val v = trimmed.toIntOrNull() ?: return ParsedInt.Invalid
        return ParsedInt.Value(v)
    }

    /**
     * 段属性校验结果：`attributes` 为规范结果；任一 ERROR 时为 null。
     */
    public data class SegmentValidation(
        public val attributes: SegmentAttributes?,
        public val issues: List<ValidationIssue>,
    )

    /** 节点属性校验结果。 */
    public data class NodeValidation(
        public val attributes: NodeAttributes?,
        public val issues: List<ValidationIssue>,
    )

    /**
     * 校验段属性原始输入。
     * - 管径：可空整数；非法或非正（≤0 mm）→ ERROR；通过后若不在
     *   [AttributeValidationConfig.diameterDomainMm] 合理域 → WARN。
     * - 埋深：可空整数；非法 → ERROR；通过后若不在 [AttributeValidationConfig.burialDepthDomainMm] → WARN。
     * ERROR 存在时 `attributes` 为 null。
     */
    public fun validateSegmentInput(
        medium: Medium,
        diameterText: String,
        depthText: String,
        config: AttributeValidationConfig = AttributeValidationConfig(),
    ): SegmentValidation {
        /**
         * Issues accumulate across both fields so one call reports every problem, while hasError
         * alone decides whether attributes are produced.
         */
        val issues = mutableListOf<ValidationIssue>()
        var hasError = false

        // 管径：可选，须为正整数（毫米）
        val diameter: Int? = when (val parsed = parseOptionalInt(diameterText)) {
            is ParsedInt.Invalid -> {
                issues += ValidationIssue(
                    code = CODE_DIAMETER_INVALID,
                    severity = ValidationSeverity.ERROR,
                    message = "管径须为整数毫米（留空表示未录入）",
                    null,
                )
                hasError = true
                // An unparsable diameter becomes null, so the checks below are skipped and no
                // second issue is raised for the same field.
                null
            }
            is ParsedInt.Value -> parsed.value
        }
        if (diameter != null) {
            // Zero and negatives are hard errors, while positive values outside the configured
            // domain only warn: with the default 1..5000, 0 gives an ERROR and no attributes,
            // whereas 6000 gives a WARN and attributes carrying 6000.
            if (diameter <= 0) {
                issues += ValidationIssue(
                    code = CODE_DIAMETER_INVALID,
                    severity = ValidationSeverity.ERROR,
                    message = "管径须大于 0 mm，当前 $diameter",
                    null,
                )
                hasError = true
            } else if (diameter !in config.diameterDomainMm) {
                issues += ValidationIssue(
                    code = CODE_DIAMETER_OUT_OF_RANGE,
                    severity = ValidationSeverity.WARN,
                    message = "管径 $diameter mm 超出合理域 " +
                        "${config.diameterDomainMm.first}..${config.diameterDomainMm.last} mm",
                    null,
                )
            }
        }

        // 埋深：可选，非法→ERROR，越域→WARN
        val depth: Int? = when (val parsed = parseOptionalInt(depthText)) {
            is ParsedInt.Invalid -> {
                issues += ValidationIssue(
                    code = CODE_DEPTH_INVALID,
                    severity = ValidationSeverity.ERROR,
                    message = "埋深须为整数毫米（留空表示未录入）",
                    null,
                )
                hasError = true
                null
            }
            is ParsedInt.Value -> parsed.value
        }
        /**
         * Depth has no sign check, so any parsed value is accepted and only warned about when
         * outside the domain; with the default 0..20000, -5 yields a WARN and the attributes still
         * keep -5.
         */
        if (depth != null && depth !in config.burialDepthDomainMm) {
            issues += ValidationIssue(
                code = CODE_DEPTH_OUT_OF_RANGE,
                severity = ValidationSeverity.WARN,
                message = "埋深 $depth mm 超出合理域 " +
                    "${config.burialDepthDomainMm.first}..${config.burialDepthDomainMm.last} mm",
                null,
            )
        }

        /**
         * Only an ERROR from either field makes attributes null; the full issues list, warnings
         * included, is returned either way.
         */
        val attrs = if (hasError) null
        else SegmentAttributes(medium = medium, diameterMm = diameter, burialDepthMm = depth)
        return SegmentValidation(attributes = attrs, issues = issues)
    }

    /**
     * 校验节点属性原始输入。
     * - name：trim 后非空；空 → ERROR。
     * - elevationText：可选整数；非法 → ERROR；留空表示未录入。
     */
    public fun validateNodeInput(
        nameText: String,
        elevationText: String,
    ): NodeValidation {
        val issues = mutableListOf<ValidationIssue>()
        var hasError = false
        // The trimmed name is both checked and stored, so "  A " is saved as "A" and a
        // whitespace-only name is rejected.
        val name = nameText.trim()
        if (name.isEmpty()) {
            issues += ValidationIssue(
                code = CODE_NAME_EMPTY,
                severity = ValidationSeverity.ERROR,
                message = "管点名称不能为空",
                null,
            )
            hasError = true
        }
        // Elevation is only parsed; unlike diameter and depth it gets no range check, so any Int,
        // including negatives, passes.
        val elevation: Int? = when (val parsed = parseOptionalInt(elevationText)) {
            is ParsedInt.Invalid -> {
                issues += ValidationIssue(
                    code = CODE_ELEVATION_INVALID,
                    severity = ValidationSeverity.ERROR,
                    message = "高程须为整数毫米（留空表示未录入）",
                    null,
                )
                hasError = true
                null
            }
            is ParsedInt.Value -> parsed.value
        }
        val attrs = if (hasError) null else NodeAttributes(name = name, elevationMm = elevation)
        return NodeValidation(attributes = attrs, issues = issues)
    }

    /** 由实体段提取属性快照。 */
    public fun segmentAttributesOf(segment: PipelineSegment): SegmentAttributes =
        SegmentAttributes(
            medium = segment.medium,
            diameterMm = segment.diameterMm,
            burialDepthMm = segment.burialDepthMm,
        )

    /** 由实体节点提取属性快照。 */
    public fun nodeAttributesOf(node: PipelineNode): NodeAttributes =
        NodeAttributes(name = node.name, elevationMm = node.elevationMm)

    /**
     * 将校验后的段属性写入实体（返回升版 revision + 更新 updatedAt 的副本）。
     */
    public fun applySegment(
        segment: PipelineSegment,
        attributes: SegmentAttributes,
        now: Long,
    ): PipelineSegment = segment.copy(
        medium = attributes.medium,
        diameterMm = attributes.diameterMm,
        burialDepthMm = attributes.burialDepthMm,
        revision = segment.revision + 1,
        updatedAt = now,
    )

    /**
     * 将校验后的节点名称（trim 后）/高程写入实体，并更新 updatedAt。
     */
    public fun applyNode(
        node: PipelineNode,
        attributes: NodeAttributes,
        now: Long,
    ): PipelineNode = node.copy(
        name = attributes.name.trim(),
        elevationMm = attributes.elevationMm,
        updatedAt = now,
    )

    /** 段属性是否真实变化（before vs after）。 */
    public fun segmentChanged(before: SegmentAttributes, after: SegmentAttributes): Boolean =
        before != after

    /** 节点属性是否真实变化。 */
    public fun nodeChanged(before: NodeAttributes, after: NodeAttributes): Boolean =
        before != after

    /**
     * 操作推断：变化 → [GeometryOperation.SET_ATTRIBUTES]；未变化 → null。
     */
    public fun inferSegmentOperation(
        before: SegmentAttributes,
        after: SegmentAttributes,
    ): GeometryOperation? =
        if (segmentChanged(before, after)) GeometryOperation.SET_ATTRIBUTES else null

    /** 节点属性变化 → SET_ATTRIBUTES，否则 null。 */
    public fun inferNodeOperation(
        before: NodeAttributes,
        after: NodeAttributes,
    ): GeometryOperation? =
        if (nodeChanged(before, after)) GeometryOperation.SET_ATTRIBUTES else null

    /**
     * Stable issue codes; CODE_DIAMETER_INVALID covers both unparsable and non-positive diameters,
     * so only the message tells those two cases apart.
     */
    public const val CODE_DIAMETER_INVALID: String = "AttributeDiameterInvalid"
    public const val CODE_DIAMETER_OUT_OF_RANGE: String = "AttributeDiameterOutOfRange"
    public const val CODE_DEPTH_INVALID: String = "AttributeDepthInvalid"
    public const val CODE_DEPTH_OUT_OF_RANGE: String = "AttributeDepthOutOfRange"
    public const val CODE_NAME_EMPTY: String = "AttributeNameEmpty"
    public const val CODE_ELEVATION_INVALID: String = "AttributeElevationInvalid"
}
