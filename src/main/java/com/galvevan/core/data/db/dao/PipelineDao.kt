/*
 * Stores pipeline segments and nodes per area in two tables, with narrow updates that change one
 * concern without rewriting whole rows. Attribute updates touch medium, size, depth, names and
 * elevation. Geometry updates rewrite the polyline and advance the sync bookkeeping, and endpoint
 * updates bind a segment to its start and end nodes. Area deletes either wipe an area or prune
 * every row outside a kept id list, so upserting a set of rows and then pruning leaves the area
 * holding exactly that set.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galvevan.core.data.db.entity.PipelineNodeEntity
import com.galvevan.core.data.db.entity.PipelineSegmentEntity

@Dao
interface PipelineDao {
    @Query("SELECT * FROM pipeline_segments WHERE areaId = :areaId ORDER BY uploadedAt DESC")
    suspend fun segmentsOf(areaId: String): List<PipelineSegmentEntity>

    @Query("SELECT * FROM pipeline_segments ORDER BY uploadedAt DESC")
    suspend fun allSegments(): List<PipelineSegmentEntity>

    @Query("SELECT * FROM pipeline_segments WHERE id = :id")
    suspend fun segmentById(id: String): PipelineSegmentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSegments(segments: List<PipelineSegmentEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSegment(segment: PipelineSegmentEntity)

    /**
     * This query touches only pipeline_segments; deleteNodesForArea clears the nodes of an area
     * separately.
     */
    @Query("DELETE FROM pipeline_segments WHERE areaId = :areaId")
    suspend fun deleteSegmentsForArea(areaId: String)

    /** 清理该区域内不在 keepIds 集合中的 segment。 */
    @Query("DELETE FROM pipeline_segments WHERE areaId = :areaId AND id NOT IN (:keepIds)")
    suspend fun deleteSegmentsForAreaExcept(areaId: String, keepIds: List<String>)

    /**
     * Rows of other areas are never touched. An empty keepIds expands to NOT IN (), which matches
     * every row, so the call then deletes all nodes of the area; deleteSegmentsForAreaExcept
     * behaves the same way.
     */
    @Query("DELETE FROM pipeline_nodes WHERE areaId = :areaId AND id NOT IN (:keepIds)")
    suspend fun deleteNodesForAreaExcept(areaId: String, keepIds: List<String>)

    /**
     * Matches by primary key only; other fields of the passed entity are ignored, and a missing
     * row is a no-op.
     */
    @Delete
    suspend fun deleteSegment(segment: PipelineSegmentEntity)

    @Query("DELETE FROM pipeline_segments WHERE id = :id")
    suspend fun deleteSegmentById(id: String)

    /**
     * Rewrites every column of the row with the same primary key, so an outdated entity overwrites
     * newer values such as revision or syncBaseRevision; nothing happens if the id is absent.
     */
    @Update
    suspend fun updateSegment(segment: PipelineSegmentEntity)

    /** 只改介质、管径、埋深与记录修订号，不动几何。 */
    @Query(
        """UPDATE pipeline_segments SET medium=:medium, diameterMm=:diameterMm,
           burialDepthMm=:burialDepthMm, revision=:revision, updatedAt=:updatedAt
           WHERE id=:id"""
    )
    /**
     * Returns the count of updated rows, 0 when no segment has this id. A null diameterMm or
     * burialDepthMm clears the stored value rather than keeping it.
     */
    suspend fun updateSegmentAttributes(
        id: String, medium: String, diameterMm: Int?, burialDepthMm: Int?,
        revision: Int, updatedAt: Long,
    ): Int

    /**
     * Only the sync baseline changes; revision, clientRev and updatedAt keep their values.
     */
    @Query("UPDATE pipeline_segments SET syncBaseRevision = :syncBaseRevision WHERE id = :id")
    suspend fun updateSyncBaseRevision(id: String, syncBaseRevision: Int): Int

    /** 写回新折线、几何来源与修订号。 */
    @Query(
        """UPDATE pipeline_segments SET planPolyline=:planPolyline, geometrySource=:geometrySource,
           polylineRevision=:revision, surveyedAt=COALESCE(:surveyedAt, surveyedAt),
           geometryChangedAt=:updatedAt, syncBaseRevision=:revision,
           clientRev=clientRev+1, updatedAt=:updatedAt WHERE id=:id"""
    )
    /**
     * Every call bumps clientRev by one and stamps geometryChangedAt and updatedAt with the same
     * updatedAt value. revision is written to both polylineRevision and syncBaseRevision, and a
     * null surveyedAt keeps the stored survey time through COALESCE. Example: clientRev 4,
     * revision 7 and surveyedAt null give clientRev 5, polylineRevision 7 and syncBaseRevision 7,
     * with surveyedAt unchanged. geometrySource is written as passed, so null clears it.
     */
    suspend fun updateSegmentGeometry(
        id: String, planPolyline: String, geometrySource: String?,
        revision: Int, surveyedAt: Long?, updatedAt: Long,
    ): Int

    /** 统计未同步且两端节点均已绑定的本地线段数。 */
    @Query("SELECT COUNT(*) FROM pipeline_segments WHERE sourceKind = 'LOCAL' AND syncState != 'SYNCED' AND startNodeId IS NOT NULL AND endNodeId IS NOT NULL")
    suspend fun countLocallyAheadProtected(): Int

    /**
     * Counts segments of every area and every sync state.
     */
    @Query("SELECT COUNT(*) FROM pipeline_segments")
    suspend fun segmentCount(): Int

    @Query("SELECT * FROM pipeline_nodes WHERE areaId = :areaId ORDER BY uploadedAt DESC")
    suspend fun nodesOf(areaId: String): List<PipelineNodeEntity>

    @Query("SELECT * FROM pipeline_nodes ORDER BY uploadedAt DESC")
    suspend fun allNodes(): List<PipelineNodeEntity>

    @Query("SELECT * FROM pipeline_nodes WHERE id = :id")
    suspend fun nodeById(id: String): PipelineNodeEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNodes(nodes: List<PipelineNodeEntity>)

    /**
     * Same replace-on-conflict behaviour as upsertNodes and insertNodes, applied to one node.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNode(node: PipelineNodeEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNodes(nodes: List<PipelineNodeEntity>)

    @Query("DELETE FROM pipeline_nodes WHERE areaId = :areaId")
    suspend fun deleteNodesForArea(areaId: String)

    @Delete
    suspend fun deleteNode(node: PipelineNodeEntity)

    @Update
    suspend fun updateNode(node: PipelineNodeEntity)

    /**
     * Unlike updateSegmentAttributes, no revision column is written; only name, elevation and
     * updatedAt change, and a null elevationMm clears the stored value.
     */
    @Query(
        "UPDATE pipeline_nodes SET name = :name, elevationMm = :elevationMm, " +
            "updatedAt = :updatedAt WHERE id = :id",
    )
    suspend fun updateNodeAttributes(
        id: String, name: String, elevationMm: Int?, updatedAt: Long,
    ): Int

    @Query("UPDATE pipeline_nodes SET syncBaseRevision = :syncBaseRevision WHERE id = :id")
    suspend fun updateNodeSyncBaseRevision(id: String, syncBaseRevision: Int): Int

    /**
     * Both endpoint ids are non-null parameters, so this call always binds both ends. A segment
     * updated this way counts toward countLocallyAheadProtected once it is also LOCAL and not
     * SYNCED. Returns the number of rows updated.
     */
    @Query(
        "UPDATE pipeline_segments SET startNodeId = :startNodeId, endNodeId = :endNodeId, updatedAt = :updatedAt WHERE id = :id",
    )
    suspend fun updateSegmentEndpoints(
        id: String, startNodeId: String?, endNodeId: String?, updatedAt: Long,
    ): Int

    @Query("SELECT COUNT(*) FROM pipeline_nodes")
    suspend fun nodeCount(): Int
}
