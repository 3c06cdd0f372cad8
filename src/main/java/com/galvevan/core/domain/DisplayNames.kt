/*
 * Maps domain enums to the Chinese text shown to users, one exhaustive when per enum with no else.
 * Adding a constant to any of these enums stops compilation until it gets a name here. Only
 * standardCategory takes free text, and it passes unknown keys through unchanged.
 */
package com.galvevan.core.domain

import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.Severity
import com.galvevan.core.domain.entity.TaskStatus

/**
 * 领域枚举 → 中文展示名。
 */
object DisplayNames {
    fun medium(medium: Medium): String = when (medium) {
        Medium.WATER -> "给水"
        Medium.DRAIN -> "排水"
        Medium.GAS -> "燃气"
        Medium.ELECTRIC -> "电力"
        Medium.COMM -> "通信"
        // Medium, NodeKind and DefectCategory all give OTHER the same label 其他, so the text alone
        // does not show which enum it came from.
        Medium.OTHER -> "其他"
    }

    fun nodeKind(kind: NodeKind): String = when (kind) {
        NodeKind.WELL -> "检查井"
        NodeKind.VALVE -> "阀门"
        NodeKind.TEE -> "三通"
        NodeKind.MANHOLE -> "人井"
        NodeKind.END -> "端点"
        NodeKind.OTHER -> "其他"
    }

    /**
     * Every TaskStatus constant has its own branch, so there is no fallback text for this enum.
     */
    fun taskStatus(status: TaskStatus): String = when (status) {
        TaskStatus.PENDING -> "待执行"
        TaskStatus.IN_PROGRESS -> "进行中"
        TaskStatus.DONE -> "已完成"
    }

    fun defectCategory(category: DefectCategory): String = when (category) {
        DefectCategory.LEAK -> "渗漏"
        DefectCategory.CORROSION -> "腐蚀"
        DefectCategory.EXPOSED -> "裸露"
        DefectCategory.OCCUPIED -> "占压"
        DefectCategory.OTHER -> "其他"
    }

    /**
     * Only the name is mapped here; the returned text carries no ordering between levels.
     */
    fun severity(severity: Severity): String = when (severity) {
        Severity.LOW -> "低"
        Severity.MEDIUM -> "中"
        Severity.HIGH -> "高"
    }

    /** 已知分类键转中文，未知键原样返回。 */
    fun standardCategory(category: String): String = when (category) {
        "standard" -> "规范标准"
        "case_study" -> "事故案例"
        "diagnosis" -> "故障诊断"
        else -> category
    }
}
