/*
 * Defines the SQLite schema behind PipelineDatabase and hands out one data-access object per DAO
 * interface. When the open helper built in createOpenHelper meets a new file, the delegate creates
 * eighteen tables with their indexes and foreign keys and stores an identity hash. After
 * migrations, the delegate checks every table against the expected layout before any DAO touches
 * it. onOpen switches on foreign-key enforcement and starts the invalidation tracker, so the
 * cascade rules and change notifications only hold on connections opened through it. The DAO
 * accessors build each implementation lazily, once per database instance, and bind it to this
 * database.
 */
package com.galvevan.core.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galvevan.core.data.db.dao.AlignmentRecordDao;
import com.galvevan.core.data.db.dao.AlignmentRecordDao_Impl;
import com.galvevan.core.data.db.dao.AnchorRecordDao;
import com.galvevan.core.data.db.dao.AnchorRecordDao_Impl;
import com.galvevan.core.data.db.dao.AreaDao;
import com.galvevan.core.data.db.dao.AreaDao_Impl;
import com.galvevan.core.data.db.dao.AttachmentDao;
import com.galvevan.core.data.db.dao.AttachmentDao_Impl;
import com.galvevan.core.data.db.dao.ChangeLogDao;
import com.galvevan.core.data.db.dao.ChangeLogDao_Impl;
import com.galvevan.core.data.db.dao.InspectionDao;
import com.galvevan.core.data.db.dao.InspectionDao_Impl;
import com.galvevan.core.data.db.dao.LedgerDao;
import com.galvevan.core.data.db.dao.LedgerDao_Impl;
import com.galvevan.core.data.db.dao.MarkerDescriptorDao;
import com.galvevan.core.data.db.dao.MarkerDescriptorDao_Impl;
import com.galvevan.core.data.db.dao.PipelineDao;
import com.galvevan.core.data.db.dao.PipelineDao_Impl;
import com.galvevan.core.data.db.dao.RecordingDatasetDao;
import com.galvevan.core.data.db.dao.RecordingDatasetDao_Impl;
import com.galvevan.core.data.db.dao.SegmentJunctionDao;
import com.galvevan.core.data.db.dao.SegmentJunctionDao_Impl;
import com.galvevan.core.data.db.dao.StandardDao;
import com.galvevan.core.data.db.dao.StandardDao_Impl;
import com.galvevan.core.data.db.dao.SyncOutboxDao;
import com.galvevan.core.data.db.dao.SyncOutboxDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The annotation only silences unchecked and deprecation warnings and has no runtime effect. The
 * class supplies what RoomDatabase asks its subclass for: the open helper with schema hooks, the
 * invalidation tracker, table clearing, converter and migration metadata, and the DAO instances
 * declared on PipelineDatabase.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PipelineDatabase_Impl extends PipelineDatabase {
  // Each DAO field starts null and its accessor sets it at most once. volatile lets the unlocked
  // first read in an accessor see an instance that another thread fully built and published inside
  // the synchronized block.
  private volatile AreaDao _areaDao;

  private volatile PipelineDao _pipelineDao;

  private volatile InspectionDao _inspectionDao;

  private volatile AttachmentDao _attachmentDao;

  private volatile AnchorRecordDao _anchorRecordDao;

  private volatile AlignmentRecordDao _alignmentRecordDao;

  private volatile MarkerDescriptorDao _markerDescriptorDao;

  private volatile RecordingDatasetDao _recordingDatasetDao;

  private volatile SyncOutboxDao _syncOutboxDao;

  private volatile LedgerDao _ledgerDao;

  private volatile StandardDao _standardDao;

  private volatile SegmentJunctionDao _segmentJunctionDao;

  private volatile ChangeLogDao _changeLogDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper wraps this delegate and picks the hooks that run. A new file gets
    // createAllTables and onCreate. An older version gets migrations and then onValidateSchema.
    // Every open ends in onOpen. The 5 is the schema version the file is brought to, so changing
    // any CREATE statement here needs a new version and a migration, or validation fails. The two
    // strings after the delegate are the identity hash and a legacy hash: the hash stored in
    // room_master_table must equal one of them, or Room refuses to open the file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Areas are the root of most data. Nodes, segments, tasks, anchors, alignments and marker
        // descriptors all carry an areaId that points here with ON DELETE CASCADE. parentAreaId
        // has no foreign key, so SQLite never checks it and never clears it when the parent area
        // row is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `areas` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `parentAreaId` TEXT, `description` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Area names are unique across the whole table. Inserting a second area with an existing
        // name raises a constraint error unless the insert statement sets its own conflict
        // handling. The same index also serves lookups by name.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_areas_name` ON `areas` (`name`)");
        // Nodes store plan position in whole millimetres in planXmm and planYmm, both required,
        // while elevationMm may be NULL. syncBaseRevision defaults to 0 in SQL, so a statement
        // that leaves the column out, such as a migration copying older rows, still meets NOT
        // NULL. Deleting the owning area deletes its nodes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pipeline_nodes` (`id` TEXT NOT NULL, `areaId` TEXT NOT NULL, `name` TEXT NOT NULL, `kind` TEXT NOT NULL, `planXmm` INTEGER NOT NULL, `planYmm` INTEGER NOT NULL, `elevationMm` INTEGER, `sourceRef` TEXT, `importedAt` INTEGER, `updatedAt` INTEGER NOT NULL, `syncBaseRevision` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`areaId`) REFERENCES `areas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The composite index is ordered area first and is not unique, so two nodes in one area
        // may share a name. A query filtering by areaId, or by areaId and name, can use it; a
        // query on name alone cannot use it as a prefix.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pipeline_nodes_areaId_name` ON `pipeline_nodes` (`areaId`, `name`)");
        // Segments belong to an area and may link a start and an end node. The node links use ON
        // DELETE SET NULL: deleting node N turns any startNodeId or endNodeId equal to N into
        // NULL, while the segment and its planPolyline stay. An insert that leaves columns out
        // gets geometrySource 'IMPORT', revision 0 and syncBaseRevision 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pipeline_segments` (`id` TEXT NOT NULL, `areaId` TEXT NOT NULL, `name` TEXT NOT NULL, `medium` TEXT NOT NULL, `startNodeId` TEXT, `endNodeId` TEXT, `planPolyline` TEXT NOT NULL, `diameterMm` INTEGER, `burialDepthMm` INTEGER, `sourceRef` TEXT, `importedAt` INTEGER, `geometrySource` TEXT NOT NULL DEFAULT 'IMPORT', `revision` INTEGER NOT NULL DEFAULT 0, `surveyedAt` INTEGER, `syncBaseRevision` INTEGER NOT NULL DEFAULT 0, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`areaId`) REFERENCES `areas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`startNodeId`) REFERENCES `pipeline_nodes`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`endNodeId`) REFERENCES `pipeline_nodes`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        // Same shape as the node index: non-unique, area first, so per-area listings by name use
        // it directly.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pipeline_segments_areaId_name` ON `pipeline_segments` (`areaId`, `name`)");
        // Tasks hang off an area with ON DELETE CASCADE and are the parent rows of inspection
        // points. status and syncState are required text values. The descriptive columns from
        // patrolType to remark are nullable and have no SQL default.
        db.execSQL("CREATE TABLE IF NOT EXISTS `inspection_tasks` (`id` TEXT NOT NULL, `areaId` TEXT NOT NULL, `name` TEXT NOT NULL, `assignee` TEXT, `status` TEXT NOT NULL, `plannedAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `patrolType` TEXT, `weather` TEXT, `lineName` TEXT, `terminalRange` TEXT, `patrolScope` TEXT, `handlingOpinion` TEXT, `remark` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`areaId`) REFERENCES `areas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The (areaId, status) index lets a listing of one area's tasks in one status come from a
        // single index range.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_inspection_tasks_areaId_status` ON `inspection_tasks` (`areaId`, `status`)");
        // Each point belongs to exactly one task and is deleted with it. Its links to a segment, a
        // node and an anchor record are optional and become NULL when those rows are deleted, so a
        // point outlives the geometry it was taken on. anchor_records is created further down.
        // SQLite accepts a REFERENCES clause naming a table that does not exist yet and checks it
        // only when rows are written, so the order of these statements does not matter.
        db.execSQL("CREATE TABLE IF NOT EXISTS `inspection_points` (`id` TEXT NOT NULL, `taskId` TEXT NOT NULL, `segmentId` TEXT, `nodeId` TEXT, `poseJson` TEXT NOT NULL, `planXmm` INTEGER, `planYmm` INTEGER, `note` TEXT, `inspector` TEXT, `inspectedAt` INTEGER NOT NULL, `anchorRecordId` TEXT, `componentCode` TEXT, `componentPath` TEXT, `positionSource` TEXT, `positionQuality` TEXT, `calibrationRef` TEXT, `correctionSource` TEXT, `rtkSigmaHM` REAL, `rtkSigmaVM` REAL, `hdop` REAL, `pdop` REAL, `satCount` INTEGER, `epochs` INTEGER, `coordSystem` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`taskId`) REFERENCES `inspection_tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`segmentId`) REFERENCES `pipeline_segments`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`nodeId`) REFERENCES `pipeline_nodes`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`anchorRecordId`) REFERENCES `anchor_records`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        // Besides per-task lookups, an index on the child column lets SQLite find a task's points
        // quickly when the task is deleted and the cascade runs.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_inspection_points_taskId` ON `inspection_points` (`taskId`)");
        // The segmentId index serves queries that collect all points on one segment. It also
        // serves the SET NULL pass when a segment is deleted.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_inspection_points_segmentId` ON `inspection_points` (`segmentId`)");
        // Defect records hang off inspection points with ON DELETE CASCADE. Deleting one area
        // therefore removes its tasks, then their points, then the points' defects, in one chain.
        // Every column apart from id, pointId, category, severity and createdAt is nullable,
        // including status and updatedAt, so readers must accept NULL there.
        db.execSQL("CREATE TABLE IF NOT EXISTS `defect_records` (`id` TEXT NOT NULL, `pointId` TEXT NOT NULL, `category` TEXT NOT NULL, `severity` TEXT NOT NULL, `description` TEXT, `measuredValueMm` INTEGER, `distanceMm` INTEGER, `createdAt` INTEGER NOT NULL, `defectGrade` TEXT, `gradeSource` TEXT, `defectBasis` TEXT, `stateQuantity` TEXT, `stateQuantityValue` REAL, `stateQuantityUnit` TEXT, `equipmentBrand` TEXT, `equipmentModel` TEXT, `componentCode` TEXT, `componentPath` TEXT, `status` TEXT, `foundAt` INTEGER, `plannedFixAt` INTEGER, `fixedAt` INTEGER, `fixResult` TEXT, `acceptance` TEXT, `updatedAt` INTEGER, `deadlineAt` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`pointId`) REFERENCES `inspection_points`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // pointId is indexed for per-point listing and for the cascade delete coming from
        // inspection_points.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_defect_records_pointId` ON `defect_records` (`pointId`)");
        // Status history uses an INTEGER AUTOINCREMENT key: SQLite hands out growing ids and never
        // reuses one, even after deletes, so id order follows insertion order. defectId is plain
        // text without a foreign key, so deleting a defect record leaves its events in this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `defect_status_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `defectId` TEXT NOT NULL, `fromStatus` TEXT, `toStatus` TEXT NOT NULL, `at` INTEGER NOT NULL, `actor` TEXT, `note` TEXT)");
        // The (defectId, at) index lets a query read one defect's events already ordered by time,
        // with no separate sort.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_defect_status_events_defectId_at` ON `defect_status_events` (`defectId`, `at`)");
        // Attachments point to their owner through the pair ownerType and ownerId rather than a
        // foreign key, so one table serves several kinds of owner. As a result, SQLite never
        // removes attachment rows when an owner is deleted. filePath, sha256 and sizeBytes are
        // required; the position and capture columns are optional.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attachments` (`id` TEXT NOT NULL, `ownerType` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `kind` TEXT NOT NULL, `filePath` TEXT NOT NULL, `sha256` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `latDeg` REAL, `lonDeg` REAL, `planXmm` INTEGER, `planYmm` INTEGER, `bearingDeg` REAL, `capturedAt` INTEGER, `deviceLabel` TEXT, `positionQuality` TEXT, PRIMARY KEY(`id`))");
        // The index matches the pair lookup: a query must supply ownerType to use it, and ownerId
        // as well to narrow to one owner.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_ownerType_ownerId` ON `attachments` (`ownerType`, `ownerId`)");
        // Anchor records belong to an area and cascade with it. alignmentId is stored as text with
        // no foreign key to alignment_records. Deleting an anchor sets
        // inspection_points.anchorRecordId to NULL through the rule declared on that table, not
        // here.
        db.execSQL("CREATE TABLE IF NOT EXISTS `anchor_records` (`id` TEXT NOT NULL, `areaId` TEXT NOT NULL, `kind` TEXT NOT NULL, `markerName` TEXT, `poseJson` TEXT NOT NULL, `alignmentId` TEXT, `validRadiusM` REAL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`areaId`) REFERENCES `areas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The (areaId, createdAt) index supports reading one area's anchors in creation order, for
        // example the newest first with ORDER BY createdAt DESC.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_anchor_records_areaId_createdAt` ON `anchor_records` (`areaId`, `createdAt`)");
        // An alignment row stores a scale, a rotation in degrees and an X/Y translation in whole
        // millimetres, all required, plus an optional residual error and support marker text. It
        // is deleted along with its area.
        db.execSQL("CREATE TABLE IF NOT EXISTS `alignment_records` (`id` TEXT NOT NULL, `areaId` TEXT NOT NULL, `markerName` TEXT NOT NULL, `method` TEXT NOT NULL, `scale` REAL NOT NULL, `rotationDeg` REAL NOT NULL, `translationXMm` INTEGER NOT NULL, `translationYMm` INTEGER NOT NULL, `residualErrorMm` INTEGER, `supportMarkers` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`areaId`) REFERENCES `areas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Same area-then-time index shape as anchor_records, for latest-alignment lookups per
        // area.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_alignment_records_areaId_createdAt` ON `alignment_records` (`areaId`, `createdAt`)");
        // Marker descriptors name an image database file and give the physical marker size as
        // required integer millimetres. They cascade with their area.
        db.execSQL("CREATE TABLE IF NOT EXISTS `marker_descriptors` (`id` TEXT NOT NULL, `areaId` TEXT NOT NULL, `name` TEXT NOT NULL, `imgdbFile` TEXT NOT NULL, `physicalWidthMm` INTEGER NOT NULL, `physicalHeightMm` INTEGER NOT NULL, `note` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`areaId`) REFERENCES `areas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The unique index covers name alone, so a marker name may be used only once across all
        // areas, not once per area. A second insert with the same name in another area still
        // conflicts.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_marker_descriptors_name` ON `marker_descriptors` (`name`)");
        // A separate non-unique areaId index covers per-area listing and the cascade delete from
        // areas.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_marker_descriptors_areaId` ON `marker_descriptors` (`areaId`)");
        // Recording datasets stand alone, with no area link and no foreign keys. Every descriptive
        // column except notes is NOT NULL without a default, so each insert must supply device,
        // version and purpose text. hasCustomTrack is held as an INTEGER flag.
        db.execSQL("CREATE TABLE IF NOT EXISTS `recording_datasets` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `dirPath` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `cameraTrack` TEXT NOT NULL, `hasCustomTrack` INTEGER NOT NULL, `deviceModel` TEXT NOT NULL, `deviceFingerprint` TEXT NOT NULL, `appVersion` TEXT NOT NULL, `arCoreVersion` TEXT NOT NULL, `purpose` TEXT NOT NULL, `notes` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // createdAt is indexed on its own so datasets can be listed by time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_recording_datasets_createdAt` ON `recording_datasets` (`createdAt`)");
        // The outbox holds pending sync work as an operation name plus a text payload, with a
        // state, a retry counter and the earliest time for the next attempt. All six columns are
        // NOT NULL with no SQL default, so every insert must give retryCount and nextAttemptAt
        // explicitly.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox` (`id` TEXT NOT NULL, `operation` TEXT NOT NULL, `payload` TEXT NOT NULL, `state` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The state-then-time index lets a worker fetch due rows in one index range, for a query
        // of the form WHERE state = ? AND nextAttemptAt <= ? ORDER BY nextAttemptAt.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_state_nextAttemptAt` ON `sync_outbox` (`state`, `nextAttemptAt`)");
        // Ledger devices are grouped by circuit and carry a required seq number; lat and lon are
        // optional REAL values. commissionDate is stored as text, unlike the INTEGER time columns
        // in the other tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ledger_devices` (`id` TEXT NOT NULL, `circuit` TEXT NOT NULL, `seq` INTEGER NOT NULL, `no` TEXT, `manufacturer` TEXT, `model` TEXT, `name` TEXT NOT NULL, `cablePath` TEXT, `location` TEXT, `lat` REAL, `lon` REAL, `cableModel` TEXT, `length` REAL, `commissionDate` TEXT, `remark` TEXT, `deviceType` TEXT, PRIMARY KEY(`id`))");
        // The circuit index supports listing the devices of one circuit.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ledger_devices_circuit` ON `ledger_devices` (`circuit`)");
        // Ledger inspections refer to a device through ledgerId without a foreign key, so SQLite
        // neither checks the id nor deletes inspections together with their device. photos is NOT
        // NULL, so even an inspection without photos must store some non-NULL value. All time
        // columns here are nullable.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ledger_inspections` (`id` TEXT NOT NULL, `ledgerId` TEXT NOT NULL, `xMm` INTEGER, `yMm` INTEGER, `altMm` INTEGER, `faultType` TEXT, `severity` TEXT, `description` TEXT, `reporter` TEXT, `status` TEXT, `inspectionType` TEXT, `inspectionDate` INTEGER, `photos` TEXT NOT NULL, `createdAt` INTEGER, `updatedAt` INTEGER, PRIMARY KEY(`id`))");
        // The ledgerId index supports fetching one device's inspections.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ledger_inspections_ledgerId` ON `ledger_inspections` (`ledgerId`)");
        // Standards are stand-alone reference entries with required category, title, content and
        // tags, and an optional source.
        db.execSQL("CREATE TABLE IF NOT EXISTS `standards` (`id` TEXT NOT NULL, `category` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `tags` TEXT NOT NULL, `source` TEXT, PRIMARY KEY(`id`))");
        // The category index lets entries be browsed or filtered by category.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_standards_category` ON `standards` (`category`)");
        // Junctions place a point along a host segment at chainageM metres and may link a branch
        // segment and a node. The table declares no foreign keys, so SQLite checks none of areaId,
        // hostSegmentId, branchSegmentId or nodeId. Deleting a segment, node or area leaves
        // junction rows unchanged. syncBaseRevision defaults to 0, as in the node and segment
        // tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `segment_junctions` (`id` TEXT NOT NULL, `areaId` TEXT NOT NULL, `hostSegmentId` TEXT NOT NULL, `chainageM` REAL NOT NULL, `type` TEXT NOT NULL, `branchSegmentId` TEXT, `nodeId` TEXT, `diameterMm` INTEGER, `note` TEXT, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `syncBaseRevision` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // The host-side index finds all junctions placed on one segment.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_segment_junctions_hostSegmentId` ON `segment_junctions` (`hostSegmentId`)");
        // A second index on branchSegmentId lets a junction also be found from the branch side of
        // a connection.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_segment_junctions_branchSegmentId` ON `segment_junctions` (`branchSegmentId`)");
        // Geometry change records keep a JSON snapshot of a segment's geometry before and after
        // each operation, plus positioning quality, operator and device details. beforeJson may be
        // NULL while afterJson may not. There is no foreign key to pipeline_segments, so these
        // rows remain after the segment is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `geometry_change_records` (`id` TEXT NOT NULL, `areaId` TEXT NOT NULL, `segmentId` TEXT NOT NULL, `operation` TEXT NOT NULL, `beforeJson` TEXT, `afterJson` TEXT NOT NULL, `rtkTier` TEXT, `hdop` REAL, `satellites` INTEGER, `calibrationRef` TEXT, `operator` TEXT, `deviceFingerprint` TEXT, `appVersion` TEXT, `appliedAt` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `note` TEXT, PRIMARY KEY(`id`))");
        // Both indexes start with segmentId; the second one, below, adds appliedAt so a segment's
        // history comes back in time order without a sort step.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_geometry_change_records_segmentId` ON `geometry_change_records` (`segmentId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_geometry_change_records_segmentId_appliedAt` ON `geometry_change_records` (`segmentId`, `appliedAt`)");
        // room_master_table holds the single row that Room reads on each open and compares with
        // the identity hashes given to RoomOpenHelper.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row: running this again
        // overwrites the stored hash instead of adding a second row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e89bdfe51c753ae247479ced623e521a')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `areas`");
        db.execSQL("DROP TABLE IF EXISTS `pipeline_nodes`");
        db.execSQL("DROP TABLE IF EXISTS `pipeline_segments`");
        db.execSQL("DROP TABLE IF EXISTS `inspection_tasks`");
        db.execSQL("DROP TABLE IF EXISTS `inspection_points`");
        db.execSQL("DROP TABLE IF EXISTS `defect_records`");
        db.execSQL("DROP TABLE IF EXISTS `defect_status_events`");
        db.execSQL("DROP TABLE IF EXISTS `attachments`");
        db.execSQL("DROP TABLE IF EXISTS `anchor_records`");
        db.execSQL("DROP TABLE IF EXISTS `alignment_records`");
        db.execSQL("DROP TABLE IF EXISTS `marker_descriptors`");
        db.execSQL("DROP TABLE IF EXISTS `recording_datasets`");
        db.execSQL("DROP TABLE IF EXISTS `sync_outbox`");
        db.execSQL("DROP TABLE IF EXISTS `ledger_devices`");
        db.execSQL("DROP TABLE IF EXISTS `ledger_inspections`");
        db.execSQL("DROP TABLE IF EXISTS `standards`");
        db.execSQL("DROP TABLE IF EXISTS `segment_junctions`");
        db.execSQL("DROP TABLE IF EXISTS `geometry_change_records`");
        // Builder callbacks learn of the wipe only after the tables are gone. mCallbacks is null
        // when no callbacks were added, hence the check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is assigned first so that DAO work started from the callbacks below already
        // has the open database.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // This sets up the temporary tracking state the InvalidationTracker uses to notice writes
        // to the tables listed in createInvalidationTracker. Observers see no changes until it has
        // run.
        internalInitInvalidationTracker(db);
        // Builder onOpen callbacks run last, with enforcement and tracking already active.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Before any migration changes tables, this removes the triggers Room uses to keep FTS
        // tables in sync. No FTS table is declared in this schema.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // For each table, validation builds the expected TableInfo, compares it with what
        // TableInfo.read finds in the file, and returns at the first mismatch. RoomOpenHelper
        // throws an IllegalStateException with the message when the result is invalid, so a
        // migration that misses a column, default, index or foreign key stops the app at open.
        // Each Column gives name, affinity, the NOT NULL flag, the primary-key position (1 for id,
        // 0 otherwise), the default clause text and its origin. The map capacity equals the column
        // count and only sizes the map.
        final HashMap<String, TableInfo.Column> _columnsAreas = new HashMap<String, TableInfo.Column>(6);
        _columnsAreas.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAreas.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAreas.put("parentAreaId", new TableInfo.Column("parentAreaId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAreas.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAreas.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAreas.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // areas expects no foreign keys, since parentAreaId is a plain column. A foreign key added
        // to the file by a migration would fail this comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAreas = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAreas = new HashSet<TableInfo.Index>(1);
        // An Index entry holds the name, the unique flag (true here), the columns and one sort
        // order per column. A non-unique index with the same name in the file would not match.
        _indicesAreas.add(new TableInfo.Index("index_areas_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoAreas = new TableInfo("areas", _columnsAreas, _foreignKeysAreas, _indicesAreas);
        // TableInfo.read queries the live connection for the table's columns, foreign keys and
        // indexes. A missing table comes back with no columns and so never equals the expected
        // one.
        final TableInfo _existingAreas = TableInfo.read(db, "areas");
        // equals compares name, columns and foreign keys, and the indexes when both sides carry
        // them. The message prints both forms so the difference left by a migration can be read
        // side by side.
        if (!_infoAreas.equals(_existingAreas)) {
          // The message names the table and its entity class first, then the expected and found
          // layouts.
          return new RoomOpenHelper.ValidationResult(false, "areas(com.galvevan.core.data.db.entity.AreaEntity).\n"
                  + " Expected:\n" + _infoAreas + "\n"
                  + " Found:\n" + _existingAreas);
        }
        // pipeline_nodes expects 11 columns, one foreign key to areas and one composite index.
        final HashMap<String, TableInfo.Column> _columnsPipelineNodes = new HashMap<String, TableInfo.Column>(11);
        _columnsPipelineNodes.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineNodes.put("areaId", new TableInfo.Column("areaId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineNodes.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineNodes.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineNodes.put("planXmm", new TableInfo.Column("planXmm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineNodes.put("planYmm", new TableInfo.Column("planYmm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineNodes.put("elevationMm", new TableInfo.Column("elevationMm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineNodes.put("sourceRef", new TableInfo.Column("sourceRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineNodes.put("importedAt", new TableInfo.Column("importedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineNodes.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected default here is non-null, so the column in the file must also declare
        // DEFAULT 0. Where the expected default is null, whatever default the file has is
        // accepted. A migration that adds syncBaseRevision without the default fails here even if
        // every row holds 0.
        _columnsPipelineNodes.put("syncBaseRevision", new TableInfo.Column("syncBaseRevision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPipelineNodes = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are the parent table, the ON DELETE action, the ON UPDATE action,
        // the child columns and the parent columns, in that order.
        _foreignKeysPipelineNodes.add(new TableInfo.ForeignKey("areas", "CASCADE", "NO ACTION", Arrays.asList("areaId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPipelineNodes = new HashSet<TableInfo.Index>(1);
        _indicesPipelineNodes.add(new TableInfo.Index("index_pipeline_nodes_areaId_name", false, Arrays.asList("areaId", "name"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPipelineNodes = new TableInfo("pipeline_nodes", _columnsPipelineNodes, _foreignKeysPipelineNodes, _indicesPipelineNodes);
        final TableInfo _existingPipelineNodes = TableInfo.read(db, "pipeline_nodes");
        if (!_infoPipelineNodes.equals(_existingPipelineNodes)) {
          return new RoomOpenHelper.ValidationResult(false, "pipeline_nodes(com.galvevan.core.data.db.entity.PipelineNodeEntity).\n"
                  + " Expected:\n" + _infoPipelineNodes + "\n"
                  + " Found:\n" + _existingPipelineNodes);
        }
        // pipeline_segments expects 16 columns, three foreign keys and one index.
        final HashMap<String, TableInfo.Column> _columnsPipelineSegments = new HashMap<String, TableInfo.Column>(16);
        _columnsPipelineSegments.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("areaId", new TableInfo.Column("areaId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("medium", new TableInfo.Column("medium", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("startNodeId", new TableInfo.Column("startNodeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("endNodeId", new TableInfo.Column("endNodeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("planPolyline", new TableInfo.Column("planPolyline", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("diameterMm", new TableInfo.Column("diameterMm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("burialDepthMm", new TableInfo.Column("burialDepthMm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("sourceRef", new TableInfo.Column("sourceRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("importedAt", new TableInfo.Column("importedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is compared as the text of the DEFAULT clause, so it keeps its SQL quotes. A
        // column created with DEFAULT IMPORT, unquoted, would not match.
        _columnsPipelineSegments.put("geometrySource", new TableInfo.Column("geometrySource", "TEXT", true, 0, "'IMPORT'", TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("surveyedAt", new TableInfo.Column("surveyedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("syncBaseRevision", new TableInfo.Column("syncBaseRevision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPipelineSegments.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPipelineSegments = new HashSet<TableInfo.ForeignKey>(3);
        _foreignKeysPipelineSegments.add(new TableInfo.ForeignKey("areas", "CASCADE", "NO ACTION", Arrays.asList("areaId"), Arrays.asList("id")));
        // The two node links are separate ForeignKey entries with the same parent; they differ
        // only by child column, which keeps them apart in the set.
        _foreignKeysPipelineSegments.add(new TableInfo.ForeignKey("pipeline_nodes", "SET NULL", "NO ACTION", Arrays.asList("startNodeId"), Arrays.asList("id")));
        _foreignKeysPipelineSegments.add(new TableInfo.ForeignKey("pipeline_nodes", "SET NULL", "NO ACTION", Arrays.asList("endNodeId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPipelineSegments = new HashSet<TableInfo.Index>(1);
        _indicesPipelineSegments.add(new TableInfo.Index("index_pipeline_segments_areaId_name", false, Arrays.asList("areaId", "name"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPipelineSegments = new TableInfo("pipeline_segments", _columnsPipelineSegments, _foreignKeysPipelineSegments, _indicesPipelineSegments);
        final TableInfo _existingPipelineSegments = TableInfo.read(db, "pipeline_segments");
        if (!_infoPipelineSegments.equals(_existingPipelineSegments)) {
          return new RoomOpenHelper.ValidationResult(false, "pipeline_segments(com.galvevan.core.data.db.entity.PipelineSegmentEntity).\n"
                  + " Expected:\n" + _infoPipelineSegments + "\n"
                  + " Found:\n" + _existingPipelineSegments);
        }
        // inspection_tasks expects 16 columns, of which only id, areaId, name, status, createdAt,
        // updatedAt and syncState are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsInspectionTasks = new HashMap<String, TableInfo.Column>(16);
        _columnsInspectionTasks.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("areaId", new TableInfo.Column("areaId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("assignee", new TableInfo.Column("assignee", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("plannedAt", new TableInfo.Column("plannedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("syncState", new TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("patrolType", new TableInfo.Column("patrolType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("weather", new TableInfo.Column("weather", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("lineName", new TableInfo.Column("lineName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("terminalRange", new TableInfo.Column("terminalRange", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("patrolScope", new TableInfo.Column("patrolScope", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("handlingOpinion", new TableInfo.Column("handlingOpinion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionTasks.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInspectionTasks = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysInspectionTasks.add(new TableInfo.ForeignKey("areas", "CASCADE", "NO ACTION", Arrays.asList("areaId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesInspectionTasks = new HashSet<TableInfo.Index>(1);
        _indicesInspectionTasks.add(new TableInfo.Index("index_inspection_tasks_areaId_status", false, Arrays.asList("areaId", "status"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoInspectionTasks = new TableInfo("inspection_tasks", _columnsInspectionTasks, _foreignKeysInspectionTasks, _indicesInspectionTasks);
        final TableInfo _existingInspectionTasks = TableInfo.read(db, "inspection_tasks");
        if (!_infoInspectionTasks.equals(_existingInspectionTasks)) {
          return new RoomOpenHelper.ValidationResult(false, "inspection_tasks(com.galvevan.core.data.db.entity.InspectionTaskEntity).\n"
                  + " Expected:\n" + _infoInspectionTasks + "\n"
                  + " Found:\n" + _existingInspectionTasks);
        }
        // inspection_points expects 24 columns and four foreign keys, one CASCADE and three SET
        // NULL. Each action must match exactly: a migration that rebuilds the table with, for
        // example, CASCADE on segmentId fails here.
        final HashMap<String, TableInfo.Column> _columnsInspectionPoints = new HashMap<String, TableInfo.Column>(24);
        _columnsInspectionPoints.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("taskId", new TableInfo.Column("taskId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("segmentId", new TableInfo.Column("segmentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("nodeId", new TableInfo.Column("nodeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("poseJson", new TableInfo.Column("poseJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("planXmm", new TableInfo.Column("planXmm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("planYmm", new TableInfo.Column("planYmm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("inspector", new TableInfo.Column("inspector", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("inspectedAt", new TableInfo.Column("inspectedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("anchorRecordId", new TableInfo.Column("anchorRecordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("componentCode", new TableInfo.Column("componentCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("componentPath", new TableInfo.Column("componentPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("positionSource", new TableInfo.Column("positionSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("positionQuality", new TableInfo.Column("positionQuality", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("calibrationRef", new TableInfo.Column("calibrationRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("correctionSource", new TableInfo.Column("correctionSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("rtkSigmaHM", new TableInfo.Column("rtkSigmaHM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("rtkSigmaVM", new TableInfo.Column("rtkSigmaVM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("hdop", new TableInfo.Column("hdop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("pdop", new TableInfo.Column("pdop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("satCount", new TableInfo.Column("satCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("epochs", new TableInfo.Column("epochs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInspectionPoints.put("coordSystem", new TableInfo.Column("coordSystem", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInspectionPoints = new HashSet<TableInfo.ForeignKey>(4);
        _foreignKeysInspectionPoints.add(new TableInfo.ForeignKey("inspection_tasks", "CASCADE", "NO ACTION", Arrays.asList("taskId"), Arrays.asList("id")));
        _foreignKeysInspectionPoints.add(new TableInfo.ForeignKey("pipeline_segments", "SET NULL", "NO ACTION", Arrays.asList("segmentId"), Arrays.asList("id")));
        _foreignKeysInspectionPoints.add(new TableInfo.ForeignKey("pipeline_nodes", "SET NULL", "NO ACTION", Arrays.asList("nodeId"), Arrays.asList("id")));
        _foreignKeysInspectionPoints.add(new TableInfo.ForeignKey("anchor_records", "SET NULL", "NO ACTION", Arrays.asList("anchorRecordId"), Arrays.asList("id")));
        // Both single-column indexes must be present; nodeId and anchorRecordId are expected to
        // have none.
        final HashSet<TableInfo.Index> _indicesInspectionPoints = new HashSet<TableInfo.Index>(2);
        _indicesInspectionPoints.add(new TableInfo.Index("index_inspection_points_taskId", false, Arrays.asList("taskId"), Arrays.asList("ASC")));
        _indicesInspectionPoints.add(new TableInfo.Index("index_inspection_points_segmentId", false, Arrays.asList("segmentId"), Arrays.asList("ASC")));
        final TableInfo _infoInspectionPoints = new TableInfo("inspection_points", _columnsInspectionPoints, _foreignKeysInspectionPoints, _indicesInspectionPoints);
        final TableInfo _existingInspectionPoints = TableInfo.read(db, "inspection_points");
        if (!_infoInspectionPoints.equals(_existingInspectionPoints)) {
          return new RoomOpenHelper.ValidationResult(false, "inspection_points(com.galvevan.core.data.db.entity.InspectionPointEntity).\n"
                  + " Expected:\n" + _infoInspectionPoints + "\n"
                  + " Found:\n" + _existingInspectionPoints);
        }
        // defect_records expects 26 columns, a single cascading foreign key to inspection_points
        // and one index on pointId.
        final HashMap<String, TableInfo.Column> _columnsDefectRecords = new HashMap<String, TableInfo.Column>(26);
        _columnsDefectRecords.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("pointId", new TableInfo.Column("pointId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("severity", new TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("measuredValueMm", new TableInfo.Column("measuredValueMm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("distanceMm", new TableInfo.Column("distanceMm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("defectGrade", new TableInfo.Column("defectGrade", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("gradeSource", new TableInfo.Column("gradeSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("defectBasis", new TableInfo.Column("defectBasis", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("stateQuantity", new TableInfo.Column("stateQuantity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("stateQuantityValue", new TableInfo.Column("stateQuantityValue", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("stateQuantityUnit", new TableInfo.Column("stateQuantityUnit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("equipmentBrand", new TableInfo.Column("equipmentBrand", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("equipmentModel", new TableInfo.Column("equipmentModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("componentCode", new TableInfo.Column("componentCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("componentPath", new TableInfo.Column("componentPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("foundAt", new TableInfo.Column("foundAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("plannedFixAt", new TableInfo.Column("plannedFixAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("fixedAt", new TableInfo.Column("fixedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("fixResult", new TableInfo.Column("fixResult", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("acceptance", new TableInfo.Column("acceptance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectRecords.put("deadlineAt", new TableInfo.Column("deadlineAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDefectRecords = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysDefectRecords.add(new TableInfo.ForeignKey("inspection_points", "CASCADE", "NO ACTION", Arrays.asList("pointId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesDefectRecords = new HashSet<TableInfo.Index>(1);
        _indicesDefectRecords.add(new TableInfo.Index("index_defect_records_pointId", false, Arrays.asList("pointId"), Arrays.asList("ASC")));
        final TableInfo _infoDefectRecords = new TableInfo("defect_records", _columnsDefectRecords, _foreignKeysDefectRecords, _indicesDefectRecords);
        final TableInfo _existingDefectRecords = TableInfo.read(db, "defect_records");
        if (!_infoDefectRecords.equals(_existingDefectRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "defect_records(com.galvevan.core.data.db.entity.DefectRecordEntity).\n"
                  + " Expected:\n" + _infoDefectRecords + "\n"
                  + " Found:\n" + _existingDefectRecords);
        }
        // Here id is expected as INTEGER, unlike the TEXT ids of the other tables. AUTOINCREMENT
        // is not part of what TableInfo records, so it is not compared.
        final HashMap<String, TableInfo.Column> _columnsDefectStatusEvents = new HashMap<String, TableInfo.Column>(7);
        _columnsDefectStatusEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectStatusEvents.put("defectId", new TableInfo.Column("defectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectStatusEvents.put("fromStatus", new TableInfo.Column("fromStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectStatusEvents.put("toStatus", new TableInfo.Column("toStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectStatusEvents.put("at", new TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectStatusEvents.put("actor", new TableInfo.Column("actor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefectStatusEvents.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDefectStatusEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDefectStatusEvents = new HashSet<TableInfo.Index>(1);
        _indicesDefectStatusEvents.add(new TableInfo.Index("index_defect_status_events_defectId_at", false, Arrays.asList("defectId", "at"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoDefectStatusEvents = new TableInfo("defect_status_events", _columnsDefectStatusEvents, _foreignKeysDefectStatusEvents, _indicesDefectStatusEvents);
        final TableInfo _existingDefectStatusEvents = TableInfo.read(db, "defect_status_events");
        if (!_infoDefectStatusEvents.equals(_existingDefectStatusEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "defect_status_events(com.galvevan.core.data.db.entity.DefectStatusEventEntity).\n"
                  + " Expected:\n" + _infoDefectStatusEvents + "\n"
                  + " Found:\n" + _existingDefectStatusEvents);
        }
        // attachments expects 16 columns and no foreign keys; its only constraint beyond NOT NULL
        // is the (ownerType, ownerId) index.
        final HashMap<String, TableInfo.Column> _columnsAttachments = new HashMap<String, TableInfo.Column>(16);
        _columnsAttachments.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("ownerType", new TableInfo.Column("ownerType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("ownerId", new TableInfo.Column("ownerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("sha256", new TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("latDeg", new TableInfo.Column("latDeg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("lonDeg", new TableInfo.Column("lonDeg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("planXmm", new TableInfo.Column("planXmm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("planYmm", new TableInfo.Column("planYmm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("bearingDeg", new TableInfo.Column("bearingDeg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("capturedAt", new TableInfo.Column("capturedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("deviceLabel", new TableInfo.Column("deviceLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("positionQuality", new TableInfo.Column("positionQuality", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttachments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttachments = new HashSet<TableInfo.Index>(1);
        _indicesAttachments.add(new TableInfo.Index("index_attachments_ownerType_ownerId", false, Arrays.asList("ownerType", "ownerId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoAttachments = new TableInfo("attachments", _columnsAttachments, _foreignKeysAttachments, _indicesAttachments);
        final TableInfo _existingAttachments = TableInfo.read(db, "attachments");
        if (!_infoAttachments.equals(_existingAttachments)) {
          return new RoomOpenHelper.ValidationResult(false, "attachments(com.galvevan.core.data.db.entity.AttachmentEntity).\n"
                  + " Expected:\n" + _infoAttachments + "\n"
                  + " Found:\n" + _existingAttachments);
        }
        // anchor_records expects 8 columns, a cascading key to areas and the (areaId, createdAt)
        // index.
        final HashMap<String, TableInfo.Column> _columnsAnchorRecords = new HashMap<String, TableInfo.Column>(8);
        _columnsAnchorRecords.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnchorRecords.put("areaId", new TableInfo.Column("areaId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnchorRecords.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnchorRecords.put("markerName", new TableInfo.Column("markerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnchorRecords.put("poseJson", new TableInfo.Column("poseJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnchorRecords.put("alignmentId", new TableInfo.Column("alignmentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnchorRecords.put("validRadiusM", new TableInfo.Column("validRadiusM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnchorRecords.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnchorRecords = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysAnchorRecords.add(new TableInfo.ForeignKey("areas", "CASCADE", "NO ACTION", Arrays.asList("areaId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAnchorRecords = new HashSet<TableInfo.Index>(1);
        _indicesAnchorRecords.add(new TableInfo.Index("index_anchor_records_areaId_createdAt", false, Arrays.asList("areaId", "createdAt"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoAnchorRecords = new TableInfo("anchor_records", _columnsAnchorRecords, _foreignKeysAnchorRecords, _indicesAnchorRecords);
        final TableInfo _existingAnchorRecords = TableInfo.read(db, "anchor_records");
        if (!_infoAnchorRecords.equals(_existingAnchorRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "anchor_records(com.galvevan.core.data.db.entity.AnchorRecordEntity).\n"
                  + " Expected:\n" + _infoAnchorRecords + "\n"
                  + " Found:\n" + _existingAnchorRecords);
        }
        // alignment_records expects 11 columns, with scale, rotationDeg and both translations NOT
        // NULL.
        final HashMap<String, TableInfo.Column> _columnsAlignmentRecords = new HashMap<String, TableInfo.Column>(11);
        _columnsAlignmentRecords.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlignmentRecords.put("areaId", new TableInfo.Column("areaId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlignmentRecords.put("markerName", new TableInfo.Column("markerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlignmentRecords.put("method", new TableInfo.Column("method", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlignmentRecords.put("scale", new TableInfo.Column("scale", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlignmentRecords.put("rotationDeg", new TableInfo.Column("rotationDeg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlignmentRecords.put("translationXMm", new TableInfo.Column("translationXMm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlignmentRecords.put("translationYMm", new TableInfo.Column("translationYMm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlignmentRecords.put("residualErrorMm", new TableInfo.Column("residualErrorMm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlignmentRecords.put("supportMarkers", new TableInfo.Column("supportMarkers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlignmentRecords.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlignmentRecords = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysAlignmentRecords.add(new TableInfo.ForeignKey("areas", "CASCADE", "NO ACTION", Arrays.asList("areaId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAlignmentRecords = new HashSet<TableInfo.Index>(1);
        _indicesAlignmentRecords.add(new TableInfo.Index("index_alignment_records_areaId_createdAt", false, Arrays.asList("areaId", "createdAt"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoAlignmentRecords = new TableInfo("alignment_records", _columnsAlignmentRecords, _foreignKeysAlignmentRecords, _indicesAlignmentRecords);
        final TableInfo _existingAlignmentRecords = TableInfo.read(db, "alignment_records");
        if (!_infoAlignmentRecords.equals(_existingAlignmentRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "alignment_records(com.galvevan.core.data.db.entity.AlignmentRecordEntity).\n"
                  + " Expected:\n" + _infoAlignmentRecords + "\n"
                  + " Found:\n" + _existingAlignmentRecords);
        }
        // marker_descriptors expects two indexes: a unique one on name and a non-unique one on
        // areaId.
        final HashMap<String, TableInfo.Column> _columnsMarkerDescriptors = new HashMap<String, TableInfo.Column>(8);
        _columnsMarkerDescriptors.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarkerDescriptors.put("areaId", new TableInfo.Column("areaId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarkerDescriptors.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarkerDescriptors.put("imgdbFile", new TableInfo.Column("imgdbFile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarkerDescriptors.put("physicalWidthMm", new TableInfo.Column("physicalWidthMm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarkerDescriptors.put("physicalHeightMm", new TableInfo.Column("physicalHeightMm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarkerDescriptors.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMarkerDescriptors.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMarkerDescriptors = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysMarkerDescriptors.add(new TableInfo.ForeignKey("areas", "CASCADE", "NO ACTION", Arrays.asList("areaId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesMarkerDescriptors = new HashSet<TableInfo.Index>(2);
        _indicesMarkerDescriptors.add(new TableInfo.Index("index_marker_descriptors_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
        _indicesMarkerDescriptors.add(new TableInfo.Index("index_marker_descriptors_areaId", false, Arrays.asList("areaId"), Arrays.asList("ASC")));
        final TableInfo _infoMarkerDescriptors = new TableInfo("marker_descriptors", _columnsMarkerDescriptors, _foreignKeysMarkerDescriptors, _indicesMarkerDescriptors);
        final TableInfo _existingMarkerDescriptors = TableInfo.read(db, "marker_descriptors");
        if (!_infoMarkerDescriptors.equals(_existingMarkerDescriptors)) {
          return new RoomOpenHelper.ValidationResult(false, "marker_descriptors(com.galvevan.core.data.db.entity.MarkerDescriptorEntity).\n"
                  + " Expected:\n" + _infoMarkerDescriptors + "\n"
                  + " Found:\n" + _existingMarkerDescriptors);
        }
        // recording_datasets expects 13 columns, no foreign keys and one index on createdAt.
        final HashMap<String, TableInfo.Column> _columnsRecordingDatasets = new HashMap<String, TableInfo.Column>(13);
        _columnsRecordingDatasets.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("dirPath", new TableInfo.Column("dirPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("cameraTrack", new TableInfo.Column("cameraTrack", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("hasCustomTrack", new TableInfo.Column("hasCustomTrack", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("deviceModel", new TableInfo.Column("deviceModel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("deviceFingerprint", new TableInfo.Column("deviceFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("appVersion", new TableInfo.Column("appVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("arCoreVersion", new TableInfo.Column("arCoreVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("purpose", new TableInfo.Column("purpose", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecordingDatasets.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecordingDatasets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecordingDatasets = new HashSet<TableInfo.Index>(1);
        _indicesRecordingDatasets.add(new TableInfo.Index("index_recording_datasets_createdAt", false, Arrays.asList("createdAt"), Arrays.asList("ASC")));
        final TableInfo _infoRecordingDatasets = new TableInfo("recording_datasets", _columnsRecordingDatasets, _foreignKeysRecordingDatasets, _indicesRecordingDatasets);
        final TableInfo _existingRecordingDatasets = TableInfo.read(db, "recording_datasets");
        if (!_infoRecordingDatasets.equals(_existingRecordingDatasets)) {
          return new RoomOpenHelper.ValidationResult(false, "recording_datasets(com.galvevan.core.data.db.entity.RecordingDatasetEntity).\n"
                  + " Expected:\n" + _infoRecordingDatasets + "\n"
                  + " Found:\n" + _existingRecordingDatasets);
        }
        // sync_outbox expects six NOT NULL columns with no defaults and the (state, nextAttemptAt)
        // index.
        final HashMap<String, TableInfo.Column> _columnsSyncOutbox = new HashMap<String, TableInfo.Column>(6);
        _columnsSyncOutbox.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("operation", new TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("nextAttemptAt", new TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncOutbox = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncOutbox = new HashSet<TableInfo.Index>(1);
        _indicesSyncOutbox.add(new TableInfo.Index("index_sync_outbox_state_nextAttemptAt", false, Arrays.asList("state", "nextAttemptAt"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoSyncOutbox = new TableInfo("sync_outbox", _columnsSyncOutbox, _foreignKeysSyncOutbox, _indicesSyncOutbox);
        final TableInfo _existingSyncOutbox = TableInfo.read(db, "sync_outbox");
        if (!_infoSyncOutbox.equals(_existingSyncOutbox)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_outbox(com.galvevan.core.data.db.entity.SyncOutboxEntity).\n"
                  + " Expected:\n" + _infoSyncOutbox + "\n"
                  + " Found:\n" + _existingSyncOutbox);
        }
        // ledger_devices expects 16 columns; only id, circuit, seq and name are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsLedgerDevices = new HashMap<String, TableInfo.Column>(16);
        _columnsLedgerDevices.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("circuit", new TableInfo.Column("circuit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("seq", new TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("no", new TableInfo.Column("no", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("manufacturer", new TableInfo.Column("manufacturer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("model", new TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("cablePath", new TableInfo.Column("cablePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("lat", new TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("lon", new TableInfo.Column("lon", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("cableModel", new TableInfo.Column("cableModel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("length", new TableInfo.Column("length", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("commissionDate", new TableInfo.Column("commissionDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerDevices.put("deviceType", new TableInfo.Column("deviceType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLedgerDevices = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLedgerDevices = new HashSet<TableInfo.Index>(1);
        _indicesLedgerDevices.add(new TableInfo.Index("index_ledger_devices_circuit", false, Arrays.asList("circuit"), Arrays.asList("ASC")));
        final TableInfo _infoLedgerDevices = new TableInfo("ledger_devices", _columnsLedgerDevices, _foreignKeysLedgerDevices, _indicesLedgerDevices);
        final TableInfo _existingLedgerDevices = TableInfo.read(db, "ledger_devices");
        if (!_infoLedgerDevices.equals(_existingLedgerDevices)) {
          return new RoomOpenHelper.ValidationResult(false, "ledger_devices(com.galvevan.core.data.db.entity.LedgerDeviceEntity).\n"
                  + " Expected:\n" + _infoLedgerDevices + "\n"
                  + " Found:\n" + _existingLedgerDevices);
        }
        // ledger_inspections expects 15 columns with no foreign keys; photos is its only NOT NULL
        // column besides id and ledgerId.
        final HashMap<String, TableInfo.Column> _columnsLedgerInspections = new HashMap<String, TableInfo.Column>(15);
        _columnsLedgerInspections.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("ledgerId", new TableInfo.Column("ledgerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("xMm", new TableInfo.Column("xMm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("yMm", new TableInfo.Column("yMm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("altMm", new TableInfo.Column("altMm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("faultType", new TableInfo.Column("faultType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("severity", new TableInfo.Column("severity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("reporter", new TableInfo.Column("reporter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("inspectionType", new TableInfo.Column("inspectionType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("inspectionDate", new TableInfo.Column("inspectionDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("photos", new TableInfo.Column("photos", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLedgerInspections.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLedgerInspections = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLedgerInspections = new HashSet<TableInfo.Index>(1);
        _indicesLedgerInspections.add(new TableInfo.Index("index_ledger_inspections_ledgerId", false, Arrays.asList("ledgerId"), Arrays.asList("ASC")));
        final TableInfo _infoLedgerInspections = new TableInfo("ledger_inspections", _columnsLedgerInspections, _foreignKeysLedgerInspections, _indicesLedgerInspections);
        final TableInfo _existingLedgerInspections = TableInfo.read(db, "ledger_inspections");
        if (!_infoLedgerInspections.equals(_existingLedgerInspections)) {
          return new RoomOpenHelper.ValidationResult(false, "ledger_inspections(com.galvevan.core.data.db.entity.LedgerInspectionEntity).\n"
                  + " Expected:\n" + _infoLedgerInspections + "\n"
                  + " Found:\n" + _existingLedgerInspections);
        }
        // standards expects 6 columns and one category index.
        final HashMap<String, TableInfo.Column> _columnsStandards = new HashMap<String, TableInfo.Column>(6);
        _columnsStandards.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStandards.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStandards.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStandards.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStandards.put("tags", new TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStandards.put("source", new TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStandards = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStandards = new HashSet<TableInfo.Index>(1);
        _indicesStandards.add(new TableInfo.Index("index_standards_category", false, Arrays.asList("category"), Arrays.asList("ASC")));
        final TableInfo _infoStandards = new TableInfo("standards", _columnsStandards, _foreignKeysStandards, _indicesStandards);
        final TableInfo _existingStandards = TableInfo.read(db, "standards");
        if (!_infoStandards.equals(_existingStandards)) {
          return new RoomOpenHelper.ValidationResult(false, "standards(com.galvevan.core.data.db.entity.StandardEntity).\n"
                  + " Expected:\n" + _infoStandards + "\n"
                  + " Found:\n" + _existingStandards);
        }
        // segment_junctions expects no foreign keys at all. A migration that adds one to this
        // table would fail validation.
        final HashMap<String, TableInfo.Column> _columnsSegmentJunctions = new HashMap<String, TableInfo.Column>(13);
        _columnsSegmentJunctions.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("areaId", new TableInfo.Column("areaId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("hostSegmentId", new TableInfo.Column("hostSegmentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("chainageM", new TableInfo.Column("chainageM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("branchSegmentId", new TableInfo.Column("branchSegmentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("nodeId", new TableInfo.Column("nodeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("diameterMm", new TableInfo.Column("diameterMm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSegmentJunctions.put("syncBaseRevision", new TableInfo.Column("syncBaseRevision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSegmentJunctions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSegmentJunctions = new HashSet<TableInfo.Index>(2);
        _indicesSegmentJunctions.add(new TableInfo.Index("index_segment_junctions_hostSegmentId", false, Arrays.asList("hostSegmentId"), Arrays.asList("ASC")));
        _indicesSegmentJunctions.add(new TableInfo.Index("index_segment_junctions_branchSegmentId", false, Arrays.asList("branchSegmentId"), Arrays.asList("ASC")));
        final TableInfo _infoSegmentJunctions = new TableInfo("segment_junctions", _columnsSegmentJunctions, _foreignKeysSegmentJunctions, _indicesSegmentJunctions);
        final TableInfo _existingSegmentJunctions = TableInfo.read(db, "segment_junctions");
        if (!_infoSegmentJunctions.equals(_existingSegmentJunctions)) {
          return new RoomOpenHelper.ValidationResult(false, "segment_junctions(com.galvevan.core.data.db.entity.SegmentJunctionEntity).\n"
                  + " Expected:\n" + _infoSegmentJunctions + "\n"
                  + " Found:\n" + _existingSegmentJunctions);
        }
        // geometry_change_records expects 16 columns and two indexes, both starting with
        // segmentId.
        final HashMap<String, TableInfo.Column> _columnsGeometryChangeRecords = new HashMap<String, TableInfo.Column>(16);
        _columnsGeometryChangeRecords.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("areaId", new TableInfo.Column("areaId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("segmentId", new TableInfo.Column("segmentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("operation", new TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("beforeJson", new TableInfo.Column("beforeJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("afterJson", new TableInfo.Column("afterJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("rtkTier", new TableInfo.Column("rtkTier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("hdop", new TableInfo.Column("hdop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("satellites", new TableInfo.Column("satellites", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("calibrationRef", new TableInfo.Column("calibrationRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("operator", new TableInfo.Column("operator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("deviceFingerprint", new TableInfo.Column("deviceFingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("appVersion", new TableInfo.Column("appVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("appliedAt", new TableInfo.Column("appliedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("syncState", new TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeometryChangeRecords.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeometryChangeRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeometryChangeRecords = new HashSet<TableInfo.Index>(2);
        _indicesGeometryChangeRecords.add(new TableInfo.Index("index_geometry_change_records_segmentId", false, Arrays.asList("segmentId"), Arrays.asList("ASC")));
        _indicesGeometryChangeRecords.add(new TableInfo.Index("index_geometry_change_records_segmentId_appliedAt", false, Arrays.asList("segmentId", "appliedAt"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoGeometryChangeRecords = new TableInfo("geometry_change_records", _columnsGeometryChangeRecords, _foreignKeysGeometryChangeRecords, _indicesGeometryChangeRecords);
        final TableInfo _existingGeometryChangeRecords = TableInfo.read(db, "geometry_change_records");
        if (!_infoGeometryChangeRecords.equals(_existingGeometryChangeRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "geometry_change_records(com.galvevan.core.data.db.entity.GeometryChangeRecordEntity).\n"
                  + " Expected:\n" + _infoGeometryChangeRecords + "\n"
                  + " Found:\n" + _existingGeometryChangeRecords);
        }
        // Reaching this line means all eighteen tables matched. Tables in the file that are not
        // listed above are not checked.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Left empty: this schema has no FTS tables or views that need rebuilding after a migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }
    }, "e89bdfe51c753ae247479ced623e521a", "05e910950ac89054bc9cea32457f2a70");
    // The SQLite helper takes the context and file name from the builder and uses the
    // RoomOpenHelper above as its callback. A null name gives an in-memory database that is lost
    // when closed.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the builder, so the SQLite binding is chosen there. This call does
    // not open the file; that happens on the first getReadableDatabase or getWritableDatabase.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these eighteen table names are observed. A write to any of them marks the queries that
    // read it as stale and notifies their observers. The names must match the CREATE statements
    // exactly; a table missing from this list never triggers updates.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "areas","pipeline_nodes","pipeline_segments","inspection_tasks","inspection_points","defect_records","defect_status_events","attachments","anchor_records","alignment_records","marker_descriptors","recording_datasets","sync_outbox","ledger_devices","ledger_inspections","standards","segment_junctions","geometry_change_records");
  }

  @Override
  public void clearAllTables() {
    // This throws when called on the main thread unless the builder allowed main-thread queries,
    // because emptying every table and vacuuming can take long.
    super.assertNotMainThread();
    // getWritableDatabase opens the file if needed, which runs the create, migrate and onOpen
    // hooks first.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes run in one transaction, so either every table is emptied or, if an exception
      // is thrown, none is.
      super.beginTransaction();
      // defer_foreign_keys postpones foreign-key checks to commit, so the order of the DELETEs
      // below cannot break a constraint partway through. The setting ends with the transaction.
      // Because areas goes first, its cascades already empty nodes, segments, tasks, points,
      // defects, anchors, alignments and markers, and the later DELETEs on those tables find few
      // or no rows.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `areas`");
      _db.execSQL("DELETE FROM `pipeline_nodes`");
      _db.execSQL("DELETE FROM `pipeline_segments`");
      _db.execSQL("DELETE FROM `inspection_tasks`");
      _db.execSQL("DELETE FROM `inspection_points`");
      _db.execSQL("DELETE FROM `defect_records`");
      _db.execSQL("DELETE FROM `defect_status_events`");
      _db.execSQL("DELETE FROM `attachments`");
      _db.execSQL("DELETE FROM `anchor_records`");
      _db.execSQL("DELETE FROM `alignment_records`");
      _db.execSQL("DELETE FROM `marker_descriptors`");
      _db.execSQL("DELETE FROM `recording_datasets`");
      _db.execSQL("DELETE FROM `sync_outbox`");
      _db.execSQL("DELETE FROM `ledger_devices`");
      _db.execSQL("DELETE FROM `ledger_inspections`");
      _db.execSQL("DELETE FROM `standards`");
      _db.execSQL("DELETE FROM `segment_junctions`");
      _db.execSQL("DELETE FROM `geometry_change_records`");
      // Without this call, endTransaction rolls the deletes back.
      super.setTransactionSuccessful();
    } finally {
      // endTransaction also runs after an exception and commits only if setTransactionSuccessful
      // was reached.
      super.endTransaction();
      // The FULL checkpoint copies write-ahead-log pages back into the main file, so the VACUUM
      // that follows can shrink it. The returned cursor is closed at once because only the side
      // effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when this method ran within an outer
      // transaction on the same connection. The rows are still gone in that case; only the file
      // keeps its size.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports needing. Room
    // matches this against converter instances supplied to the builder when the database is set
    // up. A new DAO needs its own entry here for that match to cover it.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AreaDao.class, AreaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PipelineDao.class, PipelineDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(InspectionDao.class, InspectionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AttachmentDao.class, AttachmentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AnchorRecordDao.class, AnchorRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AlignmentRecordDao.class, AlignmentRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MarkerDescriptorDao.class, MarkerDescriptorDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RecordingDatasetDao.class, RecordingDatasetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncOutboxDao.class, SyncOutboxDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LedgerDao.class, LedgerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StandardDao.class, StandardDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SegmentJunctionDao.class, SegmentJunctionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ChangeLogDao.class, ChangeLogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs exist, so the set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared. Moving from an older schema version relies on
    // migrations added to the builder, or on destructive fallback through dropAllTables.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AreaDao areaDao() {
    // This is double-checked locking. The volatile read skips the lock once the DAO exists. The
    // second null check inside the lock stops two threads that both saw null from each building an
    // instance. The lock is this database object and is shared by every accessor below, so first
    // calls to different DAOs briefly wait for each other.
    if (_areaDao != null) {
      return _areaDao;
    } else {
      synchronized(this) {
        if(_areaDao == null) {
          _areaDao = new AreaDao_Impl(this);
        }
        return _areaDao;
      }
    }
  }

  @Override
  public PipelineDao pipelineDao() {
    // Same lazy pattern. The PipelineDao_Impl receives this database, so its statements run on the
    // same open helper and notify the same invalidation tracker.
    if (_pipelineDao != null) {
      return _pipelineDao;
    } else {
      synchronized(this) {
        if(_pipelineDao == null) {
          _pipelineDao = new PipelineDao_Impl(this);
        }
        return _pipelineDao;
      }
    }
  }

  @Override
  public InspectionDao inspectionDao() {
    // Same lazy pattern for the inspection DAO; after the first call every caller gets the same
    // instance without locking.
    if (_inspectionDao != null) {
      return _inspectionDao;
    } else {
      synchronized(this) {
        if(_inspectionDao == null) {
          _inspectionDao = new InspectionDao_Impl(this);
        }
        return _inspectionDao;
      }
    }
  }

  @Override
  public AttachmentDao attachmentDao() {
    // Same lazy pattern for attachments; the instance lives as long as this database object.
    if (_attachmentDao != null) {
      return _attachmentDao;
    } else {
      synchronized(this) {
        if(_attachmentDao == null) {
          _attachmentDao = new AttachmentDao_Impl(this);
        }
        return _attachmentDao;
      }
    }
  }

  @Override
  public AnchorRecordDao anchorRecordDao() {
    // Same lazy pattern for anchor records; the second check inside the lock keeps a single
    // instance under concurrent first calls.
    if (_anchorRecordDao != null) {
      return _anchorRecordDao;
    } else {
      synchronized(this) {
        if(_anchorRecordDao == null) {
          _anchorRecordDao = new AnchorRecordDao_Impl(this);
        }
        return _anchorRecordDao;
      }
    }
  }

  @Override
  public AlignmentRecordDao alignmentRecordDao() {
    // Same lazy pattern for alignment records.
    if (_alignmentRecordDao != null) {
      return _alignmentRecordDao;
    } else {
      synchronized(this) {
        if(_alignmentRecordDao == null) {
          _alignmentRecordDao = new AlignmentRecordDao_Impl(this);
        }
        return _alignmentRecordDao;
      }
    }
  }

  @Override
  public MarkerDescriptorDao markerDescriptorDao() {
    // Same lazy pattern for marker descriptors.
    if (_markerDescriptorDao != null) {
      return _markerDescriptorDao;
    } else {
      synchronized(this) {
        if(_markerDescriptorDao == null) {
          _markerDescriptorDao = new MarkerDescriptorDao_Impl(this);
        }
        return _markerDescriptorDao;
      }
    }
  }

  @Override
  public RecordingDatasetDao recordingDatasetDao() {
    // Same lazy pattern for recording datasets.
    if (_recordingDatasetDao != null) {
      return _recordingDatasetDao;
    } else {
      synchronized(this) {
        if(_recordingDatasetDao == null) {
          _recordingDatasetDao = new RecordingDatasetDao_Impl(this);
        }
        return _recordingDatasetDao;
      }
    }
  }

  @Override
  public SyncOutboxDao syncOutboxDao() {
    // Same lazy pattern for the sync outbox DAO; callers from background workers and the UI share
    // one instance.
    if (_syncOutboxDao != null) {
      return _syncOutboxDao;
    } else {
      synchronized(this) {
        if(_syncOutboxDao == null) {
          _syncOutboxDao = new SyncOutboxDao_Impl(this);
        }
        return _syncOutboxDao;
      }
    }
  }

  @Override
  public LedgerDao ledgerDao() {
    // Same lazy pattern for the ledger DAO.
    if (_ledgerDao != null) {
      return _ledgerDao;
    } else {
      synchronized(this) {
        if(_ledgerDao == null) {
          _ledgerDao = new LedgerDao_Impl(this);
        }
        return _ledgerDao;
      }
    }
  }

  @Override
  public StandardDao standardDao() {
    // Same lazy pattern for standards.
    if (_standardDao != null) {
      return _standardDao;
    } else {
      synchronized(this) {
        if(_standardDao == null) {
          _standardDao = new StandardDao_Impl(this);
        }
        return _standardDao;
      }
    }
  }

  @Override
  public SegmentJunctionDao segmentJunctionDao() {
    // Same lazy pattern for segment junctions.
    if (_segmentJunctionDao != null) {
      return _segmentJunctionDao;
    } else {
      synchronized(this) {
        if(_segmentJunctionDao == null) {
          _segmentJunctionDao = new SegmentJunctionDao_Impl(this);
        }
        return _segmentJunctionDao;
      }
    }
  }

  @Override
  public ChangeLogDao changeLogDao() {
    // Same lazy pattern for the change-log DAO, the last accessor PipelineDatabase declares; it
    // shares the database-wide lock with all the others.
    if (_changeLogDao != null) {
      return _changeLogDao;
    } else {
      synchronized(this) {
        if(_changeLogDao == null) {
          _changeLogDao = new ChangeLogDao_Impl(this);
        }
        return _changeLogDao;
      }
    }
  }
}
