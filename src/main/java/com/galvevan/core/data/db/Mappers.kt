package com.galvevan.core.data.db

import com.galvevan.core.data.db.entity.AreaEntity
import com.galvevan.core.data.db.entity.DefectRecordEntity
import com.galvevan.core.data.db.entity.GeometryChangeRecordEntity
import com.galvevan.core.data.db.entity.InspectionPointEntity
import com.galvevan.core.data.db.entity.InspectionTaskEntity
import com.galvevan.core.data.db.entity.LedgerDeviceEntity
import com.galvevan.core.data.db.entity.LedgerInspectionEntity
import com.galvevan.core.data.db.entity.PipelineNodeEntity
import com.galvevan.core.data.db.entity.PipelineSegmentEntity
import com.galvevan.core.data.db.entity.SegmentJunctionEntity
import com.galvevan.core.data.db.entity.StandardEntity
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.GeometrySource
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.InspectionTask
import com.galvevan.core.domain.entity.JunctionSource
import com.galvevan.core.domain.entity.JunctionType
import com.galvevan.core.domain.entity.LedgerDevice
import com.galvevan.core.domain.entity.LedgerInspection
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.entity.Severity
import com.galvevan.core.domain.entity.Standard
import com.galvevan.core.domain.entity.TaskStatus

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// Domain <-> Entity 映射。planPolyline(xmm,ymm) 用 kotlinx.serialization 存成 JSON 字符串，
// 读出时还原为 List<List<Long>>，解析失败时返回空列表。

private val polylineJson = Json { ignoreUnknownKeys = true }
/**
 * Outer list is the polyline and each inner list is one point. Inner list length is not checked,
 * so a three-element point decodes without error. Example: listOf(listOf(1000L, 2000L)) is stored
 * as [[1000,2000]].
 */
private val polylineSerializer = ListSerializer(ListSerializer(Long.serializer()))
/**
 * Reuses polylineJson, so string lists and polylines share one Json configuration.
 */
private val stringListSerializer = ListSerializer(String.serializer())

/**
 * Output uses the Json instance's default compact format. Two points (0,0) and (5000,0) become
 * [[0,0],[5000,0]].
 */
fun encodePolyline(points: List<List<Long>>): String =
    polylineJson.encodeToString(polylineSerializer, points)

/**
 * runCatching catches every exception from parsing, including wrong element types such as [["a"]]
 * and a literal null. A corrupt value and a polyline stored as [] both come back as an empty list,
 * so callers cannot tell them apart.
 */
fun decodePolyline(text: String): List<List<Long>> =
    runCatching { polylineJson.decodeFromString(polylineSerializer, text) }.getOrElse { emptyList() }

// 字符串列表 ⇄ JSON 字符串编解码
fun encodeStringList(items: List<String>): String =
    polylineJson.encodeToString(stringListSerializer, items)

/**
 * Used for photos and tags. A well-formed array like ["a.jpg","b.jpg"] decodes to two items. Any
 * parse failure becomes an empty list, just as in decodePolyline.
 */
fun decodeStringList(text: String): List<String> =
    runCatching { polylineJson.decodeFromString(stringListSerializer, text) }.getOrElse { emptyList() }

// 枚举解析：转大写后按名称匹配，无法识别时返回兜底
inline fun <reified T : Enum<T>> enumOr(raw: String, fallback: T): T =
    runCatching { enumValueOf<T>(raw.uppercase()) }.getOrElse { fallback }

/**
 * Maps by name, so the entity's extra field is simply not read.
 */
fun AreaEntity.toDomain() =
    Area(id = id, name = name, description = description, createdAt = createdAt, updatedAt = updatedAt)

/**
 * Arguments are positional, so their order must follow the AreaEntity constructor. The third slot
 * is always written as null, so whatever value a row held there is replaced when an Area is saved
 * back.
 */
fun Area.toEntity() =
    AreaEntity(id, name, null, description, createdAt, updatedAt)

/**
 * Text for kind is uppercased before matching. Stored "other" becomes NodeKind.OTHER, and any
 * unmatched text also becomes OTHER.
 */
fun PipelineNodeEntity.toDomain() =
    PipelineNode(
        id = id,
        areaId = areaId,
        name = name,
        kind = enumOr(kind, NodeKind.OTHER),
        planXmm = planXmm,
        planYmm = planYmm,
        elevationMm = elevationMm,
        sourceRef = sourceRef,
        importedAt = importedAt,
        updatedAt = updatedAt,
        syncBaseRevision = syncBaseRevision,
    )

/**
 * Stores kind as the enum constant's name, which enumOr reads back after uppercasing.
 */
fun PipelineNode.toEntity() =
    PipelineNodeEntity(
        id = id,
        areaId = areaId,
        name = name,
        kind = kind.name,
        planXmm = planXmm,
        planYmm = planYmm,
        elevationMm = elevationMm,
        sourceRef = sourceRef,
        importedAt = importedAt,
        updatedAt = updatedAt,
        syncBaseRevision = syncBaseRevision,
    )

/**
 * Three fields are converted here. Medium falls back to OTHER, geometrySource falls back to
 * IMPORT, and the polyline text goes through decodePolyline. A segment whose polyline text is
 * unreadable loads with an empty planPolyline and no error.
 */
fun PipelineSegmentEntity.toDomain() =
    PipelineSegment(
        id = id,
        areaId = areaId,
        name = name,
        medium = enumOr(medium, Medium.OTHER),
        startNodeId = startNodeId,
        endNodeId = endNodeId,
        planPolyline = decodePolyline(planPolyline),
        diameterMm = diameterMm,
        burialDepthMm = burialDepthMm,
        sourceRef = sourceRef,
        importedAt = importedAt,
        geometrySource = enumOr(geometrySource, GeometrySource.IMPORT),
        revision = revision,
        surveyedAt = surveyedAt,
        syncBaseRevision = syncBaseRevision,
        updatedAt = updatedAt,
    )

/**
 * The polyline is always re-encoded from the domain list. A segment loaded from unreadable
 * polyline text carries an empty list, so saving it stores [] in place of the original text.
 */
fun PipelineSegment.toEntity() =
    PipelineSegmentEntity(
        id = id,
        areaId = areaId,
        name = name,
        medium = medium.name,
        startNodeId = startNodeId,
        endNodeId = endNodeId,
        planPolyline = encodePolyline(planPolyline),
        diameterMm = diameterMm,
        burialDepthMm = burialDepthMm,
        sourceRef = sourceRef,
        importedAt = importedAt,
        geometrySource = geometrySource.name,
        revision = revision,
        surveyedAt = surveyedAt,
        syncBaseRevision = syncBaseRevision,
        updatedAt = updatedAt,
    )

/**
 * Junction type falls back to TEE and source falls back to MANUAL when the stored text matches no
 * constant.
 */
fun SegmentJunctionEntity.toDomain() =
    SegmentJunction(
        id = id,
        areaId = areaId,
        hostSegmentId = hostSegmentId,
        chainageM = chainageM,
        type = enumOr(type, JunctionType.TEE),
        branchSegmentId = branchSegmentId,
        nodeId = nodeId,
        diameterMm = diameterMm,
        note = note,
        source = enumOr(source, JunctionSource.MANUAL),
        createdAt = createdAt,
        updatedAt = updatedAt,
        syncBaseRevision = syncBaseRevision,
    )

/**
 * Writes type and source as enum names. The branch, node and diameter fields are copied unchanged.
 */
fun SegmentJunction.toEntity() =
    SegmentJunctionEntity(
        id = id,
        areaId = areaId,
        hostSegmentId = hostSegmentId,
        chainageM = chainageM,
        type = type.name,
        branchSegmentId = branchSegmentId,
        nodeId = nodeId,
        diameterMm = diameterMm,
        note = note,
        source = source.name,
        createdAt = createdAt,
        updatedAt = updatedAt,
        syncBaseRevision = syncBaseRevision,
    )

/**
 * Only the operation is parsed, falling back to SET_GEOMETRY. beforeJson and afterJson stay as raw
 * strings and are not decoded here, unlike planPolyline. syncState is copied as a plain value, not
 * mapped to an enum.
 */
fun GeometryChangeRecordEntity.toDomain() =
    GeometryChangeRecord(
        id = id,
        areaId = areaId,
        segmentId = segmentId,
        operation = enumOr(operation, GeometryOperation.SET_GEOMETRY),
        beforeJson = beforeJson,
        afterJson = afterJson,
        rtkTier = rtkTier,
        hdop = hdop,
        satellites = satellites,
        calibrationRef = calibrationRef,
        operator = operator,
        deviceFingerprint = deviceFingerprint,
        appVersion = appVersion,
        appliedAt = appliedAt,
        syncState = syncState,
        note = note,
    )

/**
 * Exact inverse of the read mapping except for the operation text. An unrecognised operation read
 * as SET_GEOMETRY is written back as SET_GEOMETRY.
 */
fun GeometryChangeRecord.toEntity() =
    GeometryChangeRecordEntity(
        id = id,
        areaId = areaId,
        segmentId = segmentId,
        operation = operation.name,
        beforeJson = beforeJson,
        afterJson = afterJson,
        rtkTier = rtkTier,
        hdop = hdop,
        satellites = satellites,
        calibrationRef = calibrationRef,
        operator = operator,
        deviceFingerprint = deviceFingerprint,
        appVersion = appVersion,
        appliedAt = appliedAt,
        syncState = syncState,
        note = note,
    )

/**
 * Status falls back to PENDING. The entity's syncState is not carried into the domain object.
 */
fun InspectionTaskEntity.toDomain() =
    InspectionTask(
        id = id,
        areaId = areaId,
        name = name,
        assignee = assignee,
        status = enumOr(status, TaskStatus.PENDING),
        plannedAt = plannedAt,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )

/**
 * syncState is always written as "LOCAL" because InspectionTask has no such field. Every task
 * written through this mapper gets that value, whatever the stored row held before.
 */
fun InspectionTask.toEntity() =
    InspectionTaskEntity(
        id = id,
        areaId = areaId,
        name = name,
        assignee = assignee,
        status = status.name,
        plannedAt = plannedAt,
        createdAt = createdAt,
        updatedAt = updatedAt,
        syncState = "LOCAL",
    )

/**
 * Field-for-field copy with no conversion. poseJson remains unparsed text.
 */
fun InspectionPointEntity.toDomain() =
    InspectionPoint(
        id = id,
        taskId = taskId,
        segmentId = segmentId,
        nodeId = nodeId,
        poseJson = poseJson,
        planXmm = planXmm,
        planYmm = planYmm,
        note = note,
        inspector = inspector,
        inspectedAt = inspectedAt,
        anchorRecordId = anchorRecordId,
    )

/**
 * Field-for-field copy, the inverse of the read mapping.
 */
fun InspectionPoint.toEntity() =
    InspectionPointEntity(
        id = id,
        taskId = taskId,
        segmentId = segmentId,
        nodeId = nodeId,
        poseJson = poseJson,
        planXmm = planXmm,
        planYmm = planYmm,
        note = note,
        inspector = inspector,
        inspectedAt = inspectedAt,
        anchorRecordId = anchorRecordId,
    )

/**
 * Category and severity fall back independently. An unknown severity gives Severity.MEDIUM even
 * when the category matched.
 */
fun DefectRecordEntity.toDomain() =
    DefectRecord(
        id = id,
        pointId = pointId,
        category = enumOr(category, DefectCategory.OTHER),
        severity = enumOr(severity, Severity.MEDIUM),
        description = description,
        measuredValueMm = measuredValueMm,
        distanceMm = distanceMm,
        createdAt = createdAt,
    )

/**
 * Writes category and severity as enum constant names.
 */
fun DefectRecord.toEntity() =
    DefectRecordEntity(
        id = id,
        pointId = pointId,
        category = category.name,
        severity = severity.name,
        description = description,
        measuredValueMm = measuredValueMm,
        distanceMm = distanceMm,
        createdAt = createdAt,
    )

/**
 * Plain copy. Every field, including lat, lon and commissionDate, passes through without type
 * change or parsing.
 */
fun LedgerDeviceEntity.toDomain() =
    LedgerDevice(
        id = id,
        circuit = circuit,
        seq = seq,
        no = no,
        manufacturer = manufacturer,
        model = model,
        name = name,
        cablePath = cablePath,
        location = location,
        lat = lat,
        lon = lon,
        cableModel = cableModel,
        length = length,
        commissionDate = commissionDate,
        remark = remark,
        deviceType = deviceType,
    )

/**
 * Plain copy in the reverse direction.
 */
fun LedgerDevice.toEntity() =
    LedgerDeviceEntity(
        id = id,
        circuit = circuit,
        seq = seq,
        no = no,
        manufacturer = manufacturer,
        model = model,
        name = name,
        cablePath = cablePath,
        location = location,
        lat = lat,
        lon = lon,
        cableModel = cableModel,
        length = length,
        commissionDate = commissionDate,
        remark = remark,
        deviceType = deviceType,
    )

/**
 * faultType, severity and status stay as strings here, unlike DefectRecord, which maps its
 * severity to an enum. Only photos is decoded.
 */
fun LedgerInspectionEntity.toDomain() =
    LedgerInspection(
        id = id,
        ledgerId = ledgerId,
        xMm = xMm,
        yMm = yMm,
        altMm = altMm,
        faultType = faultType,
        severity = severity,
        description = description,
        reporter = reporter,
        status = status,
        inspectionType = inspectionType,
        inspectionDate = inspectionDate,
        photos = decodeStringList(photos),           // JSON 字符串 → List<String>
        createdAt = createdAt,
        updatedAt = updatedAt,
    )

/**
 * Photos are re-encoded on every write. A list that failed to decode is saved back as [].
 */
fun LedgerInspection.toEntity() =
    LedgerInspectionEntity(
        id = id,
        ledgerId = ledgerId,
        xMm = xMm,
        yMm = yMm,
        altMm = altMm,
        faultType = faultType,
        severity = severity,
        description = description,
        reporter = reporter,
        status = status,
        inspectionType = inspectionType,
        inspectionDate = inspectionDate,
        photos = encodeStringList(photos),           // List<String> → JSON 字符串存库
        createdAt = createdAt,
        updatedAt = updatedAt,
    )

/**
 * Tags are decoded with decodeStringList, so unreadable tag text loads as an empty list.
 */
fun StandardEntity.toDomain() =
    Standard(
        id = id,
        category = category,
        title = title,
        content = content,
        tags = decodeStringList(tags),
        source = source,
    )

/**
 * Tags are encoded back to a JSON array string. All other fields are copied unchanged.
 */
fun Standard.toEntity() =
    StandardEntity(
        id = id,
        category = category,
        title = title,
        content = content,
        tags = encodeStringList(tags),
        source = source,
    )
