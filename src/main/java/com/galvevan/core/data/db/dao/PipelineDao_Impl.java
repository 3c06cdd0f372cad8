/*
 * Stores and reads pipeline nodes and pipeline segments in the SQLite tables pipeline_nodes and
 * pipeline_segments through Room, implementing every PipelineDao operation against one
 * RoomDatabase. The constructor builds reusable insert, delete, update and upsert adapters plus
 * shared single-statement SQL objects, and the public methods only pick one, bind arguments and
 * run it. Every write runs inside its own transaction via CoroutinesRoom.execute with the
 * transaction flag set, so a failing batch rolls back as a whole. Reads bind a pooled query, walk
 * the Cursor by column index and rebuild entities field by field, returning null for a missing
 * single row and 0 for an empty count. Node rows have eleven columns and segment rows sixteen, and
 * each SQL text, bind position and constructor argument order must stay in step with those column
 * lists.
 */
package com.galvevan.core.data.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galvevan.core.data.db.entity.PipelineNodeEntity;
import com.galvevan.core.data.db.entity.PipelineSegmentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each public method takes a Kotlin Continuation and returns Object, which is how a Kotlin suspend
 * function looks from Java: the returned value is either the finished result or the coroutine
 * suspension marker, and CoroutinesRoom.execute decides which by running the Callable on Room's
 * dispatcher. Callers in Kotlin simply see a suspend call returning Unit, Integer, an entity or a
 * list.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PipelineDao_Impl implements PipelineDao {
  // The one database every adapter and shared statement in this class is bound to; all
  // transactions below are opened and closed on it, so they nest correctly if a caller already
  // holds a transaction on the same database.
  private final RoomDatabase __db;

  // Inserts nodes with INSERT OR ABORT, used by insertNodes; unlike the upsert adapter it never
  // falls back to an update, so an existing conflicting row makes the insert fail.
  private final EntityInsertionAdapter<PipelineNodeEntity> __insertionAdapterOfPipelineNodeEntity;

  private final EntityInsertionAdapter<PipelineSegmentEntity> __insertionAdapterOfPipelineSegmentEntity;

  // Deletes a segment by matching only its id; every other field of the passed entity is ignored.
  private final EntityDeletionOrUpdateAdapter<PipelineSegmentEntity> __deletionAdapterOfPipelineSegmentEntity;

  private final EntityDeletionOrUpdateAdapter<PipelineNodeEntity> __deletionAdapterOfPipelineNodeEntity;

  // Rewrites every column of an existing segment row selected by id; used by updateSegment.
  private final EntityDeletionOrUpdateAdapter<PipelineSegmentEntity> __updateAdapterOfPipelineSegmentEntity;

  private final EntityDeletionOrUpdateAdapter<PipelineNodeEntity> __updateAdapterOfPipelineNodeEntity;

  // Each SharedSQLiteStatement field holds one fixed SQL text that is compiled on first use and
  // handed out again by acquire, so repeated calls avoid recompiling; acquire must always be
  // paired with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSegmentsForArea;

  private final SharedSQLiteStatement __preparedStmtOfDeleteNodesForArea;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSegmentGeometry;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSegmentAttributes;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSegmentEndpoints;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNodeAttributes;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSegmentById;

  // Touches only syncBaseRevision on a segment, leaving revision and updatedAt unchanged.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSyncBaseRevision;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNodeSyncBaseRevision;

  // Upsert adapters pair a plain INSERT with an UPDATE; Room tries the insert first and, when it
  // fails on a unique constraint, runs the update for that entity instead.
  private final EntityUpsertionAdapter<PipelineNodeEntity> __upsertionAdapterOfPipelineNodeEntity;

  private final EntityUpsertionAdapter<PipelineSegmentEntity> __upsertionAdapterOfPipelineSegmentEntity;

  // Builds all adapters and shared statements once; none of them compile their SQL here, they only
  // remember the text until the first call needs a statement, so constructing the DAO does no
  // database work.
  public PipelineDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPipelineNodeEntity = new EntityInsertionAdapter<PipelineNodeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The eleven column names here fix the order of the eleven placeholders, and bind below
        // must fill positions 1 to 11 in exactly this order; adding a node column means changing
        // the list, the placeholder count and the bind calls together.
        return "INSERT OR ABORT INTO `pipeline_nodes` (`id`,`areaId`,`name`,`kind`,`planXmm`,`planYmm`,`elevationMm`,`sourceRef`,`importedAt`,`updatedAt`,`syncBaseRevision`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PipelineNodeEntity entity) {
        // Positions 1 to 6 are bound without a null check, so this code treats id, areaId, name,
        // kind and the two plan coordinates as always present; planXmm and planYmm go in as 64-bit
        // integers.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getKind());
        statement.bindLong(5, entity.getPlanXmm());
        statement.bindLong(6, entity.getPlanYmm());
        // elevationMm is a nullable Integer, so a missing value becomes SQL NULL rather than 0;
        // reading code later turns NULL back into null, keeping an unknown elevation distinct from
        // an elevation of zero.
        if (entity.getElevationMm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getElevationMm());
        }
        if (entity.getSourceRef() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSourceRef());
        }
        // importedAt is optional, bound as NULL when absent, while updatedAt and syncBaseRevision
        // below are primitives and always written as numbers.
        if (entity.getImportedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getImportedAt());
        }
        statement.bindLong(10, entity.getUpdatedAt());
        statement.bindLong(11, entity.getSyncBaseRevision());
      }
    };
    this.__insertionAdapterOfPipelineSegmentEntity = new EntityInsertionAdapter<PipelineSegmentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Segment rows carry sixteen columns; note that syncBaseRevision comes before updatedAt
        // here, the reverse of the node table, so positions 15 and 16 must not be copied from the
        // node code.
        return "INSERT OR ABORT INTO `pipeline_segments` (`id`,`areaId`,`name`,`medium`,`startNodeId`,`endNodeId`,`planPolyline`,`diameterMm`,`burialDepthMm`,`sourceRef`,`importedAt`,`geometrySource`,`revision`,`surveyedAt`,`syncBaseRevision`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PipelineSegmentEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getMedium());
        // A segment may lack a start node or an end node, so both endpoint ids are bound as NULL
        // when absent instead of as empty strings.
        if (entity.getStartNodeId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStartNodeId());
        }
        if (entity.getEndNodeId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getEndNodeId());
        }
        // planPolyline is bound without a null check, so every segment is expected to carry a
        // polyline string; its format is not interpreted here and is stored as given.
        statement.bindString(7, entity.getPlanPolyline());
        if (entity.getDiameterMm() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getDiameterMm());
        }
        if (entity.getBurialDepthMm() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getBurialDepthMm());
        }
        if (entity.getSourceRef() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSourceRef());
        }
        // Optional numeric fields diameterMm, burialDepthMm, importedAt and surveyedAt each follow
        // the same rule: null in the entity becomes NULL in the row and comes back as null on
        // read.
        if (entity.getImportedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getImportedAt());
        }
        // geometrySource and revision are always written; they are the two columns
        // countLocallyAheadProtected later filters on.
        statement.bindString(12, entity.getGeometrySource());
        statement.bindLong(13, entity.getRevision());
        if (entity.getSurveyedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getSurveyedAt());
        }
        statement.bindLong(15, entity.getSyncBaseRevision());
        statement.bindLong(16, entity.getUpdatedAt());
      }
    };
    this.__deletionAdapterOfPipelineSegmentEntity = new EntityDeletionOrUpdateAdapter<PipelineSegmentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the id is needed to delete, so a partly filled or stale entity still removes the
        // row whose id matches; with no matching row nothing happens and no error is raised.
        return "DELETE FROM `pipeline_segments` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PipelineSegmentEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__deletionAdapterOfPipelineNodeEntity = new EntityDeletionOrUpdateAdapter<PipelineNodeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `pipeline_nodes` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PipelineNodeEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfPipelineSegmentEntity = new EntityDeletionOrUpdateAdapter<PipelineSegmentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The SET clause rewrites all sixteen columns, including id, and the WHERE clause selects
        // by id, so the statement has seventeen placeholders; an entity whose id is not in the
        // table changes nothing.
        return "UPDATE OR ABORT `pipeline_segments` SET `id` = ?,`areaId` = ?,`name` = ?,`medium` = ?,`startNodeId` = ?,`endNodeId` = ?,`planPolyline` = ?,`diameterMm` = ?,`burialDepthMm` = ?,`sourceRef` = ?,`importedAt` = ?,`geometrySource` = ?,`revision` = ?,`surveyedAt` = ?,`syncBaseRevision` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PipelineSegmentEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getMedium());
        if (entity.getStartNodeId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStartNodeId());
        }
        if (entity.getEndNodeId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getEndNodeId());
        }
        statement.bindString(7, entity.getPlanPolyline());
        if (entity.getDiameterMm() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getDiameterMm());
        }
        if (entity.getBurialDepthMm() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getBurialDepthMm());
        }
        if (entity.getSourceRef() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSourceRef());
        }
        if (entity.getImportedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getImportedAt());
        }
        statement.bindString(12, entity.getGeometrySource());
        statement.bindLong(13, entity.getRevision());
        if (entity.getSurveyedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getSurveyedAt());
        }
        statement.bindLong(15, entity.getSyncBaseRevision());
        statement.bindLong(16, entity.getUpdatedAt());
        // The seventeenth placeholder repeats the id for the WHERE clause; since SET id receives
        // the same value, the row's id never changes through this adapter.
        statement.bindString(17, entity.getId());
      }
    };
    this.__updateAdapterOfPipelineNodeEntity = new EntityDeletionOrUpdateAdapter<PipelineNodeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twelve placeholders: eleven SET values in table column order followed by the id for the
        // WHERE clause.
        return "UPDATE OR ABORT `pipeline_nodes` SET `id` = ?,`areaId` = ?,`name` = ?,`kind` = ?,`planXmm` = ?,`planYmm` = ?,`elevationMm` = ?,`sourceRef` = ?,`importedAt` = ?,`updatedAt` = ?,`syncBaseRevision` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PipelineNodeEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getKind());
        statement.bindLong(5, entity.getPlanXmm());
        statement.bindLong(6, entity.getPlanYmm());
        if (entity.getElevationMm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getElevationMm());
        }
        if (entity.getSourceRef() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSourceRef());
        }
        if (entity.getImportedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getImportedAt());
        }
        statement.bindLong(10, entity.getUpdatedAt());
        statement.bindLong(11, entity.getSyncBaseRevision());
        // Position 12 is the WHERE id, bound from the same entity as position 1, so the update
        // matches and keeps the same row key.
        statement.bindString(12, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteSegmentsForArea = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every segment of one area in a single statement; node rows of that area stay
        // until deleteNodesForArea runs.
        final String _query = "DELETE FROM pipeline_segments WHERE areaId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteNodesForArea = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pipeline_nodes WHERE areaId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSegmentGeometry = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Changes only the geometry-related columns plus revision and updatedAt; name, medium,
        // endpoints and syncBaseRevision keep their stored values.
        final String _query = "UPDATE pipeline_segments SET planPolyline = ?, geometrySource = ?, revision = ?, surveyedAt = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSegmentAttributes = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets medium, diameterMm and burialDepthMm together with revision and updatedAt, so a
        // caller must pass the new revision explicitly; geometry columns are left alone.
        final String _query = "UPDATE pipeline_segments SET medium = ?, diameterMm = ?, burialDepthMm = ?, revision = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSegmentEndpoints = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Unlike the geometry and attribute updates, this one sets no revision, only the two
        // endpoint ids and updatedAt.
        final String _query = "UPDATE pipeline_segments SET startNodeId = ?, endNodeId = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNodeAttributes = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Updates a node's name and elevationMm and stamps updatedAt; kind, plan coordinates and
        // syncBaseRevision are not changed by this statement.
        final String _query = "UPDATE pipeline_nodes SET name = ?, elevationMm = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSegmentById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes by a bare id string, for callers that do not hold a full PipelineSegmentEntity;
        // it has the same effect as deleteSegment for the same id.
        final String _query = "DELETE FROM pipeline_segments WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSyncBaseRevision = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes syncBaseRevision for one segment and nothing else, so updatedAt is not stamped by
        // this call.
        final String _query = "UPDATE pipeline_segments SET syncBaseRevision = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNodeSyncBaseRevision = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE pipeline_nodes SET syncBaseRevision = ? WHERE id = ?";
        return _query;
      }
    };
    // The insert half of the node upsert uses plain INSERT, so a row with a conflicting key makes
    // it throw and lets the upsertion adapter switch to the update half below for that entity.
    this.__upsertionAdapterOfPipelineNodeEntity = new EntityUpsertionAdapter<PipelineNodeEntity>(new EntityInsertionAdapter<PipelineNodeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `pipeline_nodes` (`id`,`areaId`,`name`,`kind`,`planXmm`,`planYmm`,`elevationMm`,`sourceRef`,`importedAt`,`updatedAt`,`syncBaseRevision`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PipelineNodeEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getKind());
        statement.bindLong(5, entity.getPlanXmm());
        statement.bindLong(6, entity.getPlanYmm());
        if (entity.getElevationMm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getElevationMm());
        }
        if (entity.getSourceRef() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSourceRef());
        }
        if (entity.getImportedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getImportedAt());
        }
        statement.bindLong(10, entity.getUpdatedAt());
        statement.bindLong(11, entity.getSyncBaseRevision());
      }
    }, new EntityDeletionOrUpdateAdapter<PipelineNodeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The update half rewrites every node column for the row whose id matches, with the same
        // twelve-placeholder layout as the update adapter but without OR ABORT in the SQL.
        return "UPDATE `pipeline_nodes` SET `id` = ?,`areaId` = ?,`name` = ?,`kind` = ?,`planXmm` = ?,`planYmm` = ?,`elevationMm` = ?,`sourceRef` = ?,`importedAt` = ?,`updatedAt` = ?,`syncBaseRevision` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PipelineNodeEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getKind());
        statement.bindLong(5, entity.getPlanXmm());
        statement.bindLong(6, entity.getPlanYmm());
        if (entity.getElevationMm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getElevationMm());
        }
        if (entity.getSourceRef() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getSourceRef());
        }
        if (entity.getImportedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getImportedAt());
        }
        statement.bindLong(10, entity.getUpdatedAt());
        statement.bindLong(11, entity.getSyncBaseRevision());
        statement.bindString(12, entity.getId());
      }
    });
    // The segment upsert follows the node upsert pattern: a plain sixteen-column INSERT first,
    // then a full seventeen-placeholder UPDATE by id when the insert hits a unique constraint.
    this.__upsertionAdapterOfPipelineSegmentEntity = new EntityUpsertionAdapter<PipelineSegmentEntity>(new EntityInsertionAdapter<PipelineSegmentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `pipeline_segments` (`id`,`areaId`,`name`,`medium`,`startNodeId`,`endNodeId`,`planPolyline`,`diameterMm`,`burialDepthMm`,`sourceRef`,`importedAt`,`geometrySource`,`revision`,`surveyedAt`,`syncBaseRevision`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PipelineSegmentEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getMedium());
        if (entity.getStartNodeId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStartNodeId());
        }
        if (entity.getEndNodeId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getEndNodeId());
        }
        statement.bindString(7, entity.getPlanPolyline());
        if (entity.getDiameterMm() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getDiameterMm());
        }
        if (entity.getBurialDepthMm() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getBurialDepthMm());
        }
        if (entity.getSourceRef() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSourceRef());
        }
        if (entity.getImportedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getImportedAt());
        }
        statement.bindString(12, entity.getGeometrySource());
        statement.bindLong(13, entity.getRevision());
        if (entity.getSurveyedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getSurveyedAt());
        }
        statement.bindLong(15, entity.getSyncBaseRevision());
        statement.bindLong(16, entity.getUpdatedAt());
      }
    }, new EntityDeletionOrUpdateAdapter<PipelineSegmentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Bind order mirrors the insert half exactly, with the id repeated at position 17 for the
        // WHERE clause.
        return "UPDATE `pipeline_segments` SET `id` = ?,`areaId` = ?,`name` = ?,`medium` = ?,`startNodeId` = ?,`endNodeId` = ?,`planPolyline` = ?,`diameterMm` = ?,`burialDepthMm` = ?,`sourceRef` = ?,`importedAt` = ?,`geometrySource` = ?,`revision` = ?,`surveyedAt` = ?,`syncBaseRevision` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PipelineSegmentEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getMedium());
        if (entity.getStartNodeId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStartNodeId());
        }
        if (entity.getEndNodeId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getEndNodeId());
        }
        statement.bindString(7, entity.getPlanPolyline());
        if (entity.getDiameterMm() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getDiameterMm());
        }
        if (entity.getBurialDepthMm() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getBurialDepthMm());
        }
        if (entity.getSourceRef() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSourceRef());
        }
        if (entity.getImportedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getImportedAt());
        }
        statement.bindString(12, entity.getGeometrySource());
        statement.bindLong(13, entity.getRevision());
        if (entity.getSurveyedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getSurveyedAt());
        }
        statement.bindLong(15, entity.getSyncBaseRevision());
        statement.bindLong(16, entity.getUpdatedAt());
        statement.bindString(17, entity.getId());
      }
    });
  }

  // Inserts the whole list in one transaction, so either every node is written or, if any insert
  // throws, none are; an empty list commits a transaction with no rows.
  @Override
  public Object insertNodes(final List<PipelineNodeEntity> nodes,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction is opened inside the Callable so it runs on the thread Room chose, and
        // everything the adapter inserts for the list lands in it.
        __db.beginTransaction();
        try {
          __insertionAdapterOfPipelineNodeEntity.insert(nodes);
          // setTransactionSuccessful is reached only when the insert did not throw; endTransaction
          // in the finally block then commits, and if it was skipped endTransaction rolls back
          // instead.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same all-or-nothing batch insert as insertNodes but for segments; an ABORT conflict on any
  // element undoes the elements already inserted in this call.
  @Override
  public Object insertSegments(final List<PipelineSegmentEntity> segments,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPipelineSegmentEntity.insert(segments);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes one segment by the id in the passed entity; the count of deleted rows that handle
  // returns is not passed back to the caller.
  @Override
  public Object deleteSegment(final PipelineSegmentEntity segment,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfPipelineSegmentEntity.handle(segment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes one node by id; segment rows whose startNodeId or endNodeId name that node are not
  // touched by this code.
  @Override
  public Object deleteNode(final PipelineNodeEntity node,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfPipelineNodeEntity.handle(node);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Replaces all columns of the segment with the entity's values in one transaction; a segment
  // with no stored row is silently ignored because the UPDATE matches nothing.
  @Override
  public Object updateSegment(final PipelineSegmentEntity segment,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfPipelineSegmentEntity.handle(segment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Full-row node update by id, discarding the affected row count, so a caller cannot tell from
  // the result whether the node existed.
  @Override
  public Object updateNode(final PipelineNodeEntity node,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfPipelineNodeEntity.handle(node);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes all segments whose areaId equals the argument; an areaId with no rows deletes nothing
  // and still completes normally.
  @Override
  public Object deleteSegmentsForArea(final String areaId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction opens; binding does
        // not touch table data, so only the execution needs to be inside the transaction.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSegmentsForArea.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, areaId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The outer finally returns the statement to the shared slot even when execution throws;
          // without it the next caller would have to compile a new statement.
          __preparedStmtOfDeleteSegmentsForArea.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every node row for an area, independently of the segment rows of that area.
  @Override
  public Object deleteNodesForArea(final String areaId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNodesForArea.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, areaId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteNodesForArea.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the number of rows changed, taken from executeUpdateDelete, so a result of 0 means no
  // segment has that id and nothing was written.
  @Override
  public Object updateSegmentGeometry(final String id, final String planPolyline,
      final String geometrySource, final int revision, final Long surveyedAt, final long updatedAt,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSegmentGeometry.acquire();
        // Placeholders are filled in SQL order, not parameter order: the id comes last at position
        // 6 because it belongs to the WHERE clause.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, planPolyline);
        _argIndex = 2;
        _stmt.bindString(_argIndex, geometrySource);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, revision);
        _argIndex = 4;
        // A null surveyedAt clears the stored value to NULL instead of keeping the previous one;
        // passing null is not a way to leave that column unchanged.
        if (surveyedAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, surveyedAt);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 6;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns an int, boxed here into the Integer result that reaches
            // the caller after the commit.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSegmentGeometry.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the changed row count like updateSegmentGeometry; diameterMm and burialDepthMm passed
  // as null overwrite the stored values with NULL.
  @Override
  public Object updateSegmentAttributes(final String id, final String medium,
      final Integer diameterMm, final Integer burialDepthMm, final int revision,
      final long updatedAt, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSegmentAttributes.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, medium);
        _argIndex = 2;
        if (diameterMm == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, diameterMm);
        }
        _argIndex = 3;
        if (burialDepthMm == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, burialDepthMm);
        }
        _argIndex = 4;
        // revision is stored exactly as passed; this method does not read or increment the current
        // value, so the caller computes the new revision.
        _stmt.bindLong(_argIndex, revision);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 6;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSegmentAttributes.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets both endpoint ids at once; passing null for either detaches that end, since nulls are
  // bound as SQL NULL. Returns the number of rows updated.
  @Override
  public Object updateSegmentEndpoints(final String id, final String startNodeId,
      final String endNodeId, final long updatedAt, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSegmentEndpoints.acquire();
        int _argIndex = 1;
        if (startNodeId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, startNodeId);
        }
        _argIndex = 2;
        if (endNodeId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, endNodeId);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
        // Position 4 is the WHERE id; positions 1 and 2 are the new endpoints and position 3 the
        // timestamp.
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSegmentEndpoints.release(_stmt);
        }
      }
    }, $completion);
  }

  // Updates name and elevationMm of one node and returns the changed row count; a null elevationMm
  // clears the stored elevation.
  @Override
  public Object updateNodeAttributes(final String id, final String name, final Integer elevationMm,
      final long updatedAt, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNodeAttributes.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, name);
        _argIndex = 2;
        if (elevationMm == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, elevationMm);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 4;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateNodeAttributes.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes by id in its own transaction and returns Unit, so the caller gets no indication of
  // whether a row was removed.
  @Override
  public Object deleteSegmentById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSegmentById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteSegmentById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores a new syncBaseRevision for one segment and returns the changed row count, 0 when the id
  // is absent.
  @Override
  public Object updateSyncBaseRevision(final String id, final int syncBaseRevision,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Positions: 1 is the new syncBaseRevision, 2 the id used in the WHERE clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSyncBaseRevision.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, syncBaseRevision);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateSyncBaseRevision.release(_stmt);
        }
      }
    }, $completion);
  }

  // Same as updateSyncBaseRevision but on the node table; it returns 0 when no node has the id.
  @Override
  public Object updateNodeSyncBaseRevision(final String id, final int syncBaseRevision,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNodeSyncBaseRevision.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, syncBaseRevision);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateNodeSyncBaseRevision.release(_stmt);
        }
      }
    }, $completion);
  }

  // Inserts the node or, if a row with a conflicting key exists, rewrites that row with every
  // field from the entity; both paths run inside one transaction.
  @Override
  public Object upsertNode(final PipelineNodeEntity node,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfPipelineNodeEntity.upsert(node);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Insert-or-update for a single segment; because the update half rewrites all columns, a stored
  // syncBaseRevision or revision is replaced by whatever the passed entity carries.
  @Override
  public Object upsertSegment(final PipelineSegmentEntity segment,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfPipelineSegmentEntity.upsert(segment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Each node in the list is upserted on its own, insert first and update on conflict, but all of
  // them share one transaction, so a failure that is not a unique conflict rolls back the whole
  // list.
  @Override
  public Object upsertNodes(final List<PipelineNodeEntity> nodes,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfPipelineNodeEntity.upsert(nodes);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns all nodes of one area sorted by name; an area with no nodes yields an empty list,
  // never null.
  @Override
  public Object nodesOf(final String areaId,
      final Continuation<? super List<PipelineNodeEntity>> $completion) {
    final String _sql = "SELECT * FROM pipeline_nodes WHERE areaId = ? ORDER BY name";
    // RoomSQLiteQuery.acquire takes a query object from Room's pool sized for one argument; it
    // must be released after use, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, areaId);
    // The cancellation signal ties the query to the calling coroutine, so cancelling the coroutine
    // can abort a running query instead of waiting for it.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened; a single SELECT already reads a consistent snapshot on
    // its own.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PipelineNodeEntity>>() {
      @Override
      @NonNull
      public List<PipelineNodeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query rather than once per row; a
          // missing column throws here, before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPlanXmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planXmm");
          final int _cursorIndexOfPlanYmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planYmm");
          final int _cursorIndexOfElevationMm = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationMm");
          final int _cursorIndexOfSourceRef = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRef");
          final int _cursorIndexOfImportedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "importedAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "syncBaseRevision");
          // The list is sized from the row count so it does not grow while the loop adds one
          // entity per row.
          final List<PipelineNodeEntity> _result = new ArrayList<PipelineNodeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PipelineNodeEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final long _tmpPlanXmm;
            _tmpPlanXmm = _cursor.getLong(_cursorIndexOfPlanXmm);
            final long _tmpPlanYmm;
            _tmpPlanYmm = _cursor.getLong(_cursorIndexOfPlanYmm);
            final Integer _tmpElevationMm;
            // Android cursors may report NULL as 0 from getInt, so the explicit isNull check is
            // what lets a missing elevation come back as null.
            if (_cursor.isNull(_cursorIndexOfElevationMm)) {
              _tmpElevationMm = null;
            } else {
              _tmpElevationMm = _cursor.getInt(_cursorIndexOfElevationMm);
            }
            final String _tmpSourceRef;
            if (_cursor.isNull(_cursorIndexOfSourceRef)) {
              _tmpSourceRef = null;
            } else {
              _tmpSourceRef = _cursor.getString(_cursorIndexOfSourceRef);
            }
            final Long _tmpImportedAt;
            if (_cursor.isNull(_cursorIndexOfImportedAt)) {
              _tmpImportedAt = null;
            } else {
              _tmpImportedAt = _cursor.getLong(_cursorIndexOfImportedAt);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpSyncBaseRevision;
            _tmpSyncBaseRevision = _cursor.getInt(_cursorIndexOfSyncBaseRevision);
            // Constructor arguments follow the entity's field order, which matches the node table
            // column order; reordering entity fields requires reordering this call.
            _item = new PipelineNodeEntity(_tmpId,_tmpAreaId,_tmpName,_tmpKind,_tmpPlanXmm,_tmpPlanYmm,_tmpElevationMm,_tmpSourceRef,_tmpImportedAt,_tmpUpdatedAt,_tmpSyncBaseRevision);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and then releasing the pooled query happens even on error, and only
          // after the last row has been read.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns all segments of an area sorted by name, rebuilding each row into a
  // PipelineSegmentEntity; an empty area yields an empty list.
  @Override
  public Object segmentsOf(final String areaId,
      final Continuation<? super List<PipelineSegmentEntity>> $completion) {
    final String _sql = "SELECT * FROM pipeline_segments WHERE areaId = ? ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, areaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PipelineSegmentEntity>>() {
      @Override
      @NonNull
      public List<PipelineSegmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
          final int _cursorIndexOfStartNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "startNodeId");
          final int _cursorIndexOfEndNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "endNodeId");
          final int _cursorIndexOfPlanPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "planPolyline");
          final int _cursorIndexOfDiameterMm = CursorUtil.getColumnIndexOrThrow(_cursor, "diameterMm");
          final int _cursorIndexOfBurialDepthMm = CursorUtil.getColumnIndexOrThrow(_cursor, "burialDepthMm");
          final int _cursorIndexOfSourceRef = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRef");
          final int _cursorIndexOfImportedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "importedAt");
          final int _cursorIndexOfGeometrySource = CursorUtil.getColumnIndexOrThrow(_cursor, "geometrySource");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfSurveyedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyedAt");
          final int _cursorIndexOfSyncBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "syncBaseRevision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<PipelineSegmentEntity> _result = new ArrayList<PipelineSegmentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PipelineSegmentEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpMedium;
            _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
            final String _tmpStartNodeId;
            if (_cursor.isNull(_cursorIndexOfStartNodeId)) {
              _tmpStartNodeId = null;
            } else {
              _tmpStartNodeId = _cursor.getString(_cursorIndexOfStartNodeId);
            }
            final String _tmpEndNodeId;
            if (_cursor.isNull(_cursorIndexOfEndNodeId)) {
              _tmpEndNodeId = null;
            } else {
              _tmpEndNodeId = _cursor.getString(_cursorIndexOfEndNodeId);
            }
            final String _tmpPlanPolyline;
            _tmpPlanPolyline = _cursor.getString(_cursorIndexOfPlanPolyline);
            final Integer _tmpDiameterMm;
            if (_cursor.isNull(_cursorIndexOfDiameterMm)) {
              _tmpDiameterMm = null;
            } else {
              _tmpDiameterMm = _cursor.getInt(_cursorIndexOfDiameterMm);
            }
            final Integer _tmpBurialDepthMm;
            if (_cursor.isNull(_cursorIndexOfBurialDepthMm)) {
              _tmpBurialDepthMm = null;
            } else {
              _tmpBurialDepthMm = _cursor.getInt(_cursorIndexOfBurialDepthMm);
            }
            final String _tmpSourceRef;
            if (_cursor.isNull(_cursorIndexOfSourceRef)) {
              _tmpSourceRef = null;
            } else {
              _tmpSourceRef = _cursor.getString(_cursorIndexOfSourceRef);
            }
            final Long _tmpImportedAt;
            if (_cursor.isNull(_cursorIndexOfImportedAt)) {
              _tmpImportedAt = null;
            } else {
              _tmpImportedAt = _cursor.getLong(_cursorIndexOfImportedAt);
            }
            final String _tmpGeometrySource;
            _tmpGeometrySource = _cursor.getString(_cursorIndexOfGeometrySource);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final Long _tmpSurveyedAt;
            if (_cursor.isNull(_cursorIndexOfSurveyedAt)) {
              _tmpSurveyedAt = null;
            } else {
              _tmpSurveyedAt = _cursor.getLong(_cursorIndexOfSurveyedAt);
            }
            final int _tmpSyncBaseRevision;
            _tmpSyncBaseRevision = _cursor.getInt(_cursorIndexOfSyncBaseRevision);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Argument order here follows the segment column order, with syncBaseRevision before
            // updatedAt, unlike the node constructor.
            _item = new PipelineSegmentEntity(_tmpId,_tmpAreaId,_tmpName,_tmpMedium,_tmpStartNodeId,_tmpEndNodeId,_tmpPlanPolyline,_tmpDiameterMm,_tmpBurialDepthMm,_tmpSourceRef,_tmpImportedAt,_tmpGeometrySource,_tmpRevision,_tmpSurveyedAt,_tmpSyncBaseRevision,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one node by id and returns null when none matches; the @Nullable on call marks that
  // outcome.
  @Override
  public Object nodeById(final String id,
      final Continuation<? super PipelineNodeEntity> $completion) {
    final String _sql = "SELECT * FROM pipeline_nodes WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PipelineNodeEntity>() {
      @Override
      @Nullable
      public PipelineNodeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPlanXmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planXmm");
          final int _cursorIndexOfPlanYmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planYmm");
          final int _cursorIndexOfElevationMm = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationMm");
          final int _cursorIndexOfSourceRef = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRef");
          final int _cursorIndexOfImportedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "importedAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "syncBaseRevision");
          final PipelineNodeEntity _result;
          // moveToFirst is false for an empty result, which is how a missing id turns into a null
          // result; if more than one row matched, only the first would be used.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final long _tmpPlanXmm;
            _tmpPlanXmm = _cursor.getLong(_cursorIndexOfPlanXmm);
            final long _tmpPlanYmm;
            _tmpPlanYmm = _cursor.getLong(_cursorIndexOfPlanYmm);
            final Integer _tmpElevationMm;
            if (_cursor.isNull(_cursorIndexOfElevationMm)) {
              _tmpElevationMm = null;
            } else {
              _tmpElevationMm = _cursor.getInt(_cursorIndexOfElevationMm);
            }
            final String _tmpSourceRef;
            if (_cursor.isNull(_cursorIndexOfSourceRef)) {
              _tmpSourceRef = null;
            } else {
              _tmpSourceRef = _cursor.getString(_cursorIndexOfSourceRef);
            }
            final Long _tmpImportedAt;
            if (_cursor.isNull(_cursorIndexOfImportedAt)) {
              _tmpImportedAt = null;
            } else {
              _tmpImportedAt = _cursor.getLong(_cursorIndexOfImportedAt);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpSyncBaseRevision;
            _tmpSyncBaseRevision = _cursor.getInt(_cursorIndexOfSyncBaseRevision);
            _result = new PipelineNodeEntity(_tmpId,_tmpAreaId,_tmpName,_tmpKind,_tmpPlanXmm,_tmpPlanYmm,_tmpElevationMm,_tmpSourceRef,_tmpImportedAt,_tmpUpdatedAt,_tmpSyncBaseRevision);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Single-segment lookup by id, returning null when no row matches, with the same column mapping
  // as segmentsOf.
  @Override
  public Object segmentById(final String id,
      final Continuation<? super PipelineSegmentEntity> $completion) {
    final String _sql = "SELECT * FROM pipeline_segments WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PipelineSegmentEntity>() {
      @Override
      @Nullable
      public PipelineSegmentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
          final int _cursorIndexOfStartNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "startNodeId");
          final int _cursorIndexOfEndNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "endNodeId");
          final int _cursorIndexOfPlanPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "planPolyline");
          final int _cursorIndexOfDiameterMm = CursorUtil.getColumnIndexOrThrow(_cursor, "diameterMm");
          final int _cursorIndexOfBurialDepthMm = CursorUtil.getColumnIndexOrThrow(_cursor, "burialDepthMm");
          final int _cursorIndexOfSourceRef = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRef");
          final int _cursorIndexOfImportedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "importedAt");
          final int _cursorIndexOfGeometrySource = CursorUtil.getColumnIndexOrThrow(_cursor, "geometrySource");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfSurveyedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyedAt");
          final int _cursorIndexOfSyncBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "syncBaseRevision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final PipelineSegmentEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpMedium;
            _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
            final String _tmpStartNodeId;
            if (_cursor.isNull(_cursorIndexOfStartNodeId)) {
              _tmpStartNodeId = null;
            } else {
              _tmpStartNodeId = _cursor.getString(_cursorIndexOfStartNodeId);
            }
            final String _tmpEndNodeId;
            if (_cursor.isNull(_cursorIndexOfEndNodeId)) {
              _tmpEndNodeId = null;
            } else {
              _tmpEndNodeId = _cursor.getString(_cursorIndexOfEndNodeId);
            }
            final String _tmpPlanPolyline;
            _tmpPlanPolyline = _cursor.getString(_cursorIndexOfPlanPolyline);
            final Integer _tmpDiameterMm;
            if (_cursor.isNull(_cursorIndexOfDiameterMm)) {
              _tmpDiameterMm = null;
            } else {
              _tmpDiameterMm = _cursor.getInt(_cursorIndexOfDiameterMm);
            }
            final Integer _tmpBurialDepthMm;
            if (_cursor.isNull(_cursorIndexOfBurialDepthMm)) {
              _tmpBurialDepthMm = null;
            } else {
              _tmpBurialDepthMm = _cursor.getInt(_cursorIndexOfBurialDepthMm);
            }
            final String _tmpSourceRef;
            if (_cursor.isNull(_cursorIndexOfSourceRef)) {
              _tmpSourceRef = null;
            } else {
              _tmpSourceRef = _cursor.getString(_cursorIndexOfSourceRef);
            }
            final Long _tmpImportedAt;
            if (_cursor.isNull(_cursorIndexOfImportedAt)) {
              _tmpImportedAt = null;
            } else {
              _tmpImportedAt = _cursor.getLong(_cursorIndexOfImportedAt);
            }
            final String _tmpGeometrySource;
            _tmpGeometrySource = _cursor.getString(_cursorIndexOfGeometrySource);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final Long _tmpSurveyedAt;
            if (_cursor.isNull(_cursorIndexOfSurveyedAt)) {
              _tmpSurveyedAt = null;
            } else {
              _tmpSurveyedAt = _cursor.getLong(_cursorIndexOfSurveyedAt);
            }
            final int _tmpSyncBaseRevision;
            _tmpSyncBaseRevision = _cursor.getInt(_cursorIndexOfSyncBaseRevision);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new PipelineSegmentEntity(_tmpId,_tmpAreaId,_tmpName,_tmpMedium,_tmpStartNodeId,_tmpEndNodeId,_tmpPlanPolyline,_tmpDiameterMm,_tmpBurialDepthMm,_tmpSourceRef,_tmpImportedAt,_tmpGeometrySource,_tmpRevision,_tmpSurveyedAt,_tmpSyncBaseRevision,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts all node rows across every area.
  @Override
  public Object nodeCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM pipeline_nodes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always produces one row, so the fallback to 0 only guards against an
          // unexpected empty cursor; an empty table gives 0 through getInt.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts all segment rows across every area, with the same zero fallback as nodeCount.
  @Override
  public Object segmentCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM pipeline_segments";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads every segment of every area, sorted by name, into memory at once; the list can grow with
  // the whole table.
  @Override
  public Object allSegments(final Continuation<? super List<PipelineSegmentEntity>> $completion) {
    final String _sql = "SELECT * FROM pipeline_segments ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PipelineSegmentEntity>>() {
      @Override
      @NonNull
      public List<PipelineSegmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
          final int _cursorIndexOfStartNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "startNodeId");
          final int _cursorIndexOfEndNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "endNodeId");
          final int _cursorIndexOfPlanPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "planPolyline");
          final int _cursorIndexOfDiameterMm = CursorUtil.getColumnIndexOrThrow(_cursor, "diameterMm");
          final int _cursorIndexOfBurialDepthMm = CursorUtil.getColumnIndexOrThrow(_cursor, "burialDepthMm");
          final int _cursorIndexOfSourceRef = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRef");
          final int _cursorIndexOfImportedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "importedAt");
          final int _cursorIndexOfGeometrySource = CursorUtil.getColumnIndexOrThrow(_cursor, "geometrySource");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfSurveyedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "surveyedAt");
          final int _cursorIndexOfSyncBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "syncBaseRevision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<PipelineSegmentEntity> _result = new ArrayList<PipelineSegmentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PipelineSegmentEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpMedium;
            _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
            final String _tmpStartNodeId;
            if (_cursor.isNull(_cursorIndexOfStartNodeId)) {
              _tmpStartNodeId = null;
            } else {
              _tmpStartNodeId = _cursor.getString(_cursorIndexOfStartNodeId);
            }
            final String _tmpEndNodeId;
            if (_cursor.isNull(_cursorIndexOfEndNodeId)) {
              _tmpEndNodeId = null;
            } else {
              _tmpEndNodeId = _cursor.getString(_cursorIndexOfEndNodeId);
            }
            final String _tmpPlanPolyline;
            _tmpPlanPolyline = _cursor.getString(_cursorIndexOfPlanPolyline);
            final Integer _tmpDiameterMm;
            if (_cursor.isNull(_cursorIndexOfDiameterMm)) {
              _tmpDiameterMm = null;
            } else {
              _tmpDiameterMm = _cursor.getInt(_cursorIndexOfDiameterMm);
            }
            final Integer _tmpBurialDepthMm;
            if (_cursor.isNull(_cursorIndexOfBurialDepthMm)) {
              _tmpBurialDepthMm = null;
            } else {
              _tmpBurialDepthMm = _cursor.getInt(_cursorIndexOfBurialDepthMm);
            }
            final String _tmpSourceRef;
            if (_cursor.isNull(_cursorIndexOfSourceRef)) {
              _tmpSourceRef = null;
            } else {
              _tmpSourceRef = _cursor.getString(_cursorIndexOfSourceRef);
            }
            final Long _tmpImportedAt;
            if (_cursor.isNull(_cursorIndexOfImportedAt)) {
              _tmpImportedAt = null;
            } else {
              _tmpImportedAt = _cursor.getLong(_cursorIndexOfImportedAt);
            }
            final String _tmpGeometrySource;
            _tmpGeometrySource = _cursor.getString(_cursorIndexOfGeometrySource);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final Long _tmpSurveyedAt;
            if (_cursor.isNull(_cursorIndexOfSurveyedAt)) {
              _tmpSurveyedAt = null;
            } else {
              _tmpSurveyedAt = _cursor.getLong(_cursorIndexOfSurveyedAt);
            }
            final int _tmpSyncBaseRevision;
            _tmpSyncBaseRevision = _cursor.getInt(_cursorIndexOfSyncBaseRevision);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new PipelineSegmentEntity(_tmpId,_tmpAreaId,_tmpName,_tmpMedium,_tmpStartNodeId,_tmpEndNodeId,_tmpPlanPolyline,_tmpDiameterMm,_tmpBurialDepthMm,_tmpSourceRef,_tmpImportedAt,_tmpGeometrySource,_tmpRevision,_tmpSurveyedAt,_tmpSyncBaseRevision,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads every node of every area sorted by name, with the same null handling for elevationMm,
  // sourceRef and importedAt as nodesOf.
  @Override
  public Object allNodes(final Continuation<? super List<PipelineNodeEntity>> $completion) {
    final String _sql = "SELECT * FROM pipeline_nodes ORDER BY name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PipelineNodeEntity>>() {
      @Override
      @NonNull
      public List<PipelineNodeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPlanXmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planXmm");
          final int _cursorIndexOfPlanYmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planYmm");
          final int _cursorIndexOfElevationMm = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationMm");
          final int _cursorIndexOfSourceRef = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRef");
          final int _cursorIndexOfImportedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "importedAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "syncBaseRevision");
          final List<PipelineNodeEntity> _result = new ArrayList<PipelineNodeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PipelineNodeEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final long _tmpPlanXmm;
            _tmpPlanXmm = _cursor.getLong(_cursorIndexOfPlanXmm);
            final long _tmpPlanYmm;
            _tmpPlanYmm = _cursor.getLong(_cursorIndexOfPlanYmm);
            final Integer _tmpElevationMm;
            if (_cursor.isNull(_cursorIndexOfElevationMm)) {
              _tmpElevationMm = null;
            } else {
              _tmpElevationMm = _cursor.getInt(_cursorIndexOfElevationMm);
            }
            final String _tmpSourceRef;
            if (_cursor.isNull(_cursorIndexOfSourceRef)) {
              _tmpSourceRef = null;
            } else {
              _tmpSourceRef = _cursor.getString(_cursorIndexOfSourceRef);
            }
            final Long _tmpImportedAt;
            if (_cursor.isNull(_cursorIndexOfImportedAt)) {
              _tmpImportedAt = null;
            } else {
              _tmpImportedAt = _cursor.getLong(_cursorIndexOfImportedAt);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpSyncBaseRevision;
            _tmpSyncBaseRevision = _cursor.getInt(_cursorIndexOfSyncBaseRevision);
            _item = new PipelineNodeEntity(_tmpId,_tmpAreaId,_tmpName,_tmpKind,_tmpPlanXmm,_tmpPlanYmm,_tmpElevationMm,_tmpSourceRef,_tmpImportedAt,_tmpUpdatedAt,_tmpSyncBaseRevision);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns how many segments match the filter below as a single number; no ids or rows are
  // returned.
  @Override
  public Object countLocallyAheadProtected(final Continuation<? super Integer> $completion) {
    // A row is counted only if geometrySource is 'SURVEY' or 'CORRECTED', revision is above 0 and
    // revision exceeds syncBaseRevision. For example, a 'SURVEY' row with revision 3 and
    // syncBaseRevision 2 counts, while the same row with syncBaseRevision 3 does not, and a row
    // with revision 0 never counts.
    final String _sql = "SELECT COUNT(*) FROM pipeline_segments WHERE geometrySource IN ('SURVEY', 'CORRECTED') AND revision > 0 AND revision > syncBaseRevision";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Deletes the segments of one area whose id is not in keepIds, leaving the listed ones and all
  // other areas untouched, in one transaction.
  @Override
  public Object deleteSegmentsForAreaExcept(final String areaId, final List<String> keepIds,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The SQL text is rebuilt on every call because its placeholder count depends on the list
        // size, which is why no shared statement field is used here.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM pipeline_segments WHERE areaId = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND id NOT IN (");
        final int _inputSize = keepIds.size();
        // appendPlaceholders writes one question mark per kept id, comma-separated. With three ids
        // the text becomes DELETE FROM pipeline_segments WHERE areaId = ? AND id NOT IN (?,?,?);
        // with an empty list SQLite accepts NOT IN () as true, so every segment of the area is
        // deleted.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // areaId takes position 1 and the kept ids fill positions 2 onward in list order; with
        // three ids they occupy positions 2, 3 and 4.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, areaId);
        _argIndex = 2;
        for (String _item : keepIds) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        // Only the execution sits inside the transaction; building and binding the statement
        // happen first and make no change to the table.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Node version of deleteSegmentsForAreaExcept: removes the nodes of an area whose id is not
  // listed, and an empty keepIds list deletes all of that area's nodes.
  @Override
  public Object deleteNodesForAreaExcept(final String areaId, final List<String> keepIds,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM pipeline_nodes WHERE areaId = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND id NOT IN (");
        final int _inputSize = keepIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled fresh for this call with the exact number of placeholders the current keepIds
        // list needs.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindString(_argIndex, areaId);
        _argIndex = 2;
        for (String _item : keepIds) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a String, long or int, so no type
  // converter is needed to read or write these tables.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
