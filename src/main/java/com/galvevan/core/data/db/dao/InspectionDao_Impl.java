/*
 * Stores and reads three linked kinds of record in a Room-backed SQLite database: inspection
 * tasks, the points inspected under a task, and the defects recorded at a point. Writes go through
 * three upsert adapters that the constructor builds once. Each adapter pairs a positional INSERT
 * with an UPDATE keyed on id, and every upsert call runs in its own transaction. Each read binds
 * its arguments into a pooled RoomSQLiteQuery, runs through CoroutinesRoom, maps every cursor row
 * into an entity using column indexes looked up by name, and then closes the cursor and releases
 * the query. The record kinds are linked only by stored ids: points carry a taskId and defects
 * carry a pointId, which pointsOf and defectsOf filter on.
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
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galvevan.core.data.db.entity.DefectRecordEntity;
import com.galvevan.core.data.db.entity.InspectionPointEntity;
import com.galvevan.core.data.db.entity.InspectionTaskEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements InspectionDao over one RoomDatabase. Every method except getRequiredConverters is a
 * Kotlin suspend function as seen from Java: it takes a Continuation last and returns Object,
 * which is either the result or a suspension marker. The only fields are final references set in
 * the constructor. Each read acquires and releases its own query object, so no state is carried
 * from one call to the next.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InspectionDao_Impl implements InspectionDao {
  // Every adapter and query runs against this database. It also owns the transactions opened by
  // the upsert methods, and CoroutinesRoom.execute uses it to choose the executor each call runs
  // on.
  private final RoomDatabase __db;

  // Holds the task INSERT together with its fallback UPDATE. Only upsertTask uses it. Its
  // statements are prepared from the createQuery strings below and bound positionally by the
  // matching bind methods.
  private final EntityUpsertionAdapter<InspectionTaskEntity> __upsertionAdapterOfInspectionTaskEntity;

  // Upsert adapter for inspection_points, used only by upsertPoint. Both of its binders write 24
  // values in the same order as the INSERT column list, and the UPDATE binder adds a 25th value
  // for the key.
  private final EntityUpsertionAdapter<InspectionPointEntity> __upsertionAdapterOfInspectionPointEntity;

  // Upsert adapter for defect_records, used only by upsertDefect. Its INSERT writes 26 columns,
  // and its UPDATE rewrites the same 26 and then matches the row on id.
  private final EntityUpsertionAdapter<DefectRecordEntity> __upsertionAdapterOfDefectRecordEntity;

  // Builds all three adapters eagerly and hands each one the same database. Binding is purely
  // positional, so every bind method must put each value at the index of its column in the
  // createQuery text. If one column is moved in the SQL but not in the binder, values land in the
  // wrong columns with no error whenever the types still fit.
  public InspectionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insertion half of the task upsert. It always runs first. Its result decides whether the
    // update half below runs at all.
    this.__upsertionAdapterOfInspectionTaskEntity = new EntityUpsertionAdapter<InspectionTaskEntity>(new EntityInsertionAdapter<InspectionTaskEntity>(__db) {
      @Override
      protected String createQuery() {
        // The placeholder order fixes the bind order: id takes index 1, areaId 2, name 3, and so
        // on up to remark at 16. The 16 column names must match the 16 question marks and the 16
        // bind calls one for one.
        return "INSERT INTO `inspection_tasks` (`id`,`areaId`,`name`,`assignee`,`status`,`plannedAt`,`createdAt`,`updatedAt`,`syncState`,`patrolType`,`weather`,`lineName`,`terminalRange`,`patrolScope`,`handlingOpinion`,`remark`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one task into the prepared statement. Required fields are bound directly. Optional
      // fields are first tested for null so that they are stored as SQL NULL instead of being
      // unboxed or written as text.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InspectionTaskEntity entity) {
        // id, areaId and name are bound with no null branch, so a task must always supply them.
        // Compare assignee just below, where a null becomes SQL NULL.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        // An absent assignee is stored as SQL NULL and not as an empty string. The readers test
        // isNull and rebuild it as null, so "unset" and "" stay distinct after a round trip.
        if (entity.getAssignee() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssignee());
        }
        statement.bindString(5, entity.getStatus());
        // plannedAt is a boxed Long. The null test must come before bindLong, because bindLong
        // takes a primitive and unboxing a null would throw a NullPointerException.
        if (entity.getPlannedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getPlannedAt());
        }
        // createdAt and updatedAt are primitive longs on the task, so a value is always written
        // and these columns are never NULL. tasksOf and allTasks sort on createdAt.
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getUpdatedAt());
        // syncState is required text like status, and it is bound with no null check.
        statement.bindString(9, entity.getSyncState());
        // From here to the end, indexes 10 through 16, every column is optional text. Each one
        // follows the same rule: a null becomes bindNull, and anything else becomes bindString.
        if (entity.getPatrolType() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPatrolType());
        }
        if (entity.getWeather() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getWeather());
        }
        if (entity.getLineName() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getLineName());
        }
        if (entity.getTerminalRange() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getTerminalRange());
        }
        if (entity.getPatrolScope() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPatrolScope());
        }
        if (entity.getHandlingOpinion() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getHandlingOpinion());
        }
        // remark takes the 16th and last placeholder. Adding a task column means extending the
        // INSERT text, this binder, the UPDATE text and its binder, and the cursor mapping in
        // every task reader, all in the same position.
        if (entity.getRemark() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getRemark());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<InspectionTaskEntity>(__db) {
      // The update half of the task upsert. It runs only when the insert is refused with a
      // uniqueness conflict, and it rewrites the existing row in place.
      @Override
      protected String createQuery() {
        // Every column is rewritten, including id, and the row is selected by the trailing WHERE
        // `id` = ?. Both id placeholders get the same value, so this path never changes a task's
        // key; it only replaces the other 15 fields.
        return "UPDATE `inspection_tasks` SET `id` = ?,`areaId` = ?,`name` = ?,`assignee` = ?,`status` = ?,`plannedAt` = ?,`createdAt` = ?,`updatedAt` = ?,`syncState` = ?,`patrolType` = ?,`weather` = ?,`lineName` = ?,`terminalRange` = ?,`patrolScope` = ?,`handlingOpinion` = ?,`remark` = ? WHERE `id` = ?";
      }

      // Binds the same 16 values at the same indexes as the insert binder, then adds one more bind
      // for the WHERE clause.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InspectionTaskEntity entity) {
        // Indexes 1 to 16 must match the SET list order exactly, just as in the INSERT. Any change
        // to the order has to be made in both binders.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        if (entity.getAssignee() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAssignee());
        }
        statement.bindString(5, entity.getStatus());
        if (entity.getPlannedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getPlannedAt());
        }
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getUpdatedAt());
        statement.bindString(9, entity.getSyncState());
        if (entity.getPatrolType() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPatrolType());
        }
        if (entity.getWeather() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getWeather());
        }
        if (entity.getLineName() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getLineName());
        }
        if (entity.getTerminalRange() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getTerminalRange());
        }
        if (entity.getPatrolScope() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPatrolScope());
        }
        if (entity.getHandlingOpinion() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getHandlingOpinion());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getRemark());
        }
        // Index 17 is the WHERE key, the first placeholder after the 16 SET values. For a task
        // with id "t1", both index 1 and index 17 receive "t1", so the UPDATE matches that one row
        // and keeps its key unchanged.
        statement.bindString(17, entity.getId());
      }
    });
    // The point adapter is built the same way as the task adapter. Its 24 columns mix required and
    // optional text, boxed longs, doubles and int-valued fields.
    this.__upsertionAdapterOfInspectionPointEntity = new EntityUpsertionAdapter<InspectionPointEntity>(new EntityInsertionAdapter<InspectionPointEntity>(__db) {
      @Override
      protected String createQuery() {
        // Binding order follows this list: id is 1, taskId 2, segmentId 3, nodeId 4, poseJson 5,
        // and so on up to coordSystem at 24.
        return "INSERT INTO `inspection_points` (`id`,`taskId`,`segmentId`,`nodeId`,`poseJson`,`planXmm`,`planYmm`,`note`,`inspector`,`inspectedAt`,`anchorRecordId`,`componentCode`,`componentPath`,`positionSource`,`positionQuality`,`calibrationRef`,`correctionSource`,`rtkSigmaHM`,`rtkSigmaVM`,`hdop`,`pdop`,`satCount`,`epochs`,`coordSystem`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one point into the statement. Each optional field is tested for null before it is
      // bound, which also prevents unboxing a null Long, Double or Integer.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InspectionPointEntity entity) {
        // id and taskId are required text. pointsOf later filters on taskId, so a point written
        // under a different taskId moves to that other task's list.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getTaskId());
        // segmentId and nodeId are optional references, stored as NULL when absent.
        if (entity.getSegmentId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSegmentId());
        }
        if (entity.getNodeId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getNodeId());
        }
        // poseJson is required text and is stored exactly as the entity gives it. Nothing in this
        // class parses or checks its contents.
        statement.bindString(5, entity.getPoseJson());
        // planXmm and planYmm are boxed Longs. Each is tested for null before it is unboxed into
        // bindLong, so an absent plan coordinate is stored as NULL and not as 0.
        if (entity.getPlanXmm() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getPlanXmm());
        }
        if (entity.getPlanYmm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getPlanYmm());
        }
        if (entity.getNote() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getNote());
        }
        if (entity.getInspector() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getInspector());
        }
        // inspectedAt is a primitive long, so it is always written. pointsOf, recentPoints and
        // allPoints all sort on it in descending order.
        statement.bindLong(10, entity.getInspectedAt());
        if (entity.getAnchorRecordId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getAnchorRecordId());
        }
        if (entity.getComponentCode() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getComponentCode());
        }
        if (entity.getComponentPath() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getComponentPath());
        }
        if (entity.getPositionSource() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPositionSource());
        }
        if (entity.getPositionQuality() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getPositionQuality());
        }
        if (entity.getCalibrationRef() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCalibrationRef());
        }
        if (entity.getCorrectionSource() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCorrectionSource());
        }
        // rtkSigmaHM, rtkSigmaVM, hdop and pdop are boxed Doubles written with bindDouble. A null
        // leaves the column NULL instead of 0.0, and the readers turn NULL back into null.
        if (entity.getRtkSigmaHM() == null) {
          statement.bindNull(18);
        } else {
          statement.bindDouble(18, entity.getRtkSigmaHM());
        }
        if (entity.getRtkSigmaVM() == null) {
          statement.bindNull(19);
        } else {
          statement.bindDouble(19, entity.getRtkSigmaVM());
        }
        if (entity.getHdop() == null) {
          statement.bindNull(20);
        } else {
          statement.bindDouble(20, entity.getHdop());
        }
        if (entity.getPdop() == null) {
          statement.bindNull(21);
        } else {
          statement.bindDouble(21, entity.getPdop());
        }
        // satCount and epochs are Integers on the entity. bindLong widens them to 64 bits on
        // write, and the readers narrow them back with getInt. A stored value therefore
        // round-trips only when it fits in an int.
        if (entity.getSatCount() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getSatCount());
        }
        if (entity.getEpochs() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, entity.getEpochs());
        }
        // coordSystem is the last of the 24 values and is optional text.
        if (entity.getCoordSystem() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getCoordSystem());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<InspectionPointEntity>(__db) {
      // The point update adapter. It runs only after a uniqueness conflict refuses the point
      // insert.
      @Override
      protected String createQuery() {
        // Rewrites all 24 columns of the point whose id matches the final placeholder. id is set
        // to the value it already has.
        return "UPDATE `inspection_points` SET `id` = ?,`taskId` = ?,`segmentId` = ?,`nodeId` = ?,`poseJson` = ?,`planXmm` = ?,`planYmm` = ?,`note` = ?,`inspector` = ?,`inspectedAt` = ?,`anchorRecordId` = ?,`componentCode` = ?,`componentPath` = ?,`positionSource` = ?,`positionQuality` = ?,`calibrationRef` = ?,`correctionSource` = ?,`rtkSigmaHM` = ?,`rtkSigmaVM` = ?,`hdop` = ?,`pdop` = ?,`satCount` = ?,`epochs` = ?,`coordSystem` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final InspectionPointEntity entity) {
        // Indexes 1 to 24 repeat the insert binder exactly. Any edit here must be mirrored in the
        // INSERT binder above.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getTaskId());
        if (entity.getSegmentId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSegmentId());
        }
        if (entity.getNodeId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getNodeId());
        }
        statement.bindString(5, entity.getPoseJson());
        if (entity.getPlanXmm() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getPlanXmm());
        }
        if (entity.getPlanYmm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getPlanYmm());
        }
        if (entity.getNote() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getNote());
        }
        if (entity.getInspector() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getInspector());
        }
        statement.bindLong(10, entity.getInspectedAt());
        if (entity.getAnchorRecordId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getAnchorRecordId());
        }
        if (entity.getComponentCode() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getComponentCode());
        }
        if (entity.getComponentPath() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getComponentPath());
        }
        if (entity.getPositionSource() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPositionSource());
        }
        if (entity.getPositionQuality() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getPositionQuality());
        }
        if (entity.getCalibrationRef() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCalibrationRef());
        }
        if (entity.getCorrectionSource() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCorrectionSource());
        }
        if (entity.getRtkSigmaHM() == null) {
          statement.bindNull(18);
        } else {
          statement.bindDouble(18, entity.getRtkSigmaHM());
        }
        if (entity.getRtkSigmaVM() == null) {
          statement.bindNull(19);
        } else {
          statement.bindDouble(19, entity.getRtkSigmaVM());
        }
        if (entity.getHdop() == null) {
          statement.bindNull(20);
        } else {
          statement.bindDouble(20, entity.getHdop());
        }
        if (entity.getPdop() == null) {
          statement.bindNull(21);
        } else {
          statement.bindDouble(21, entity.getPdop());
        }
        if (entity.getSatCount() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getSatCount());
        }
        if (entity.getEpochs() == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, entity.getEpochs());
        }
        if (entity.getCoordSystem() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getCoordSystem());
        }
        // Index 25 is the WHERE key that follows the 24 SET placeholders. It gets the same id as
        // index 1, so the point's primary key never changes on update.
        statement.bindString(25, entity.getId());
      }
    });
    // The defect adapter, over 26 columns. Only four of these columns are required; the rest
    // accept NULL.
    this.__upsertionAdapterOfDefectRecordEntity = new EntityUpsertionAdapter<DefectRecordEntity>(new EntityInsertionAdapter<DefectRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        // Binding order follows this list from id at 1 to deadlineAt at 26. Each bind call below
        // uses the index of its column here.
        return "INSERT INTO `defect_records` (`id`,`pointId`,`category`,`severity`,`description`,`measuredValueMm`,`distanceMm`,`createdAt`,`defectGrade`,`gradeSource`,`defectBasis`,`stateQuantity`,`stateQuantityValue`,`stateQuantityUnit`,`equipmentBrand`,`equipmentModel`,`componentCode`,`componentPath`,`status`,`foundAt`,`plannedFixAt`,`fixedAt`,`fixResult`,`acceptance`,`updatedAt`,`deadlineAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one defect into the statement. Every nullable field is tested for null before its
      // typed bind call.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DefectRecordEntity entity) {
        // id, pointId, category and severity are bound with no null check, so a defect must always
        // supply them. defectsOf filters on pointId.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getPointId());
        statement.bindString(3, entity.getCategory());
        statement.bindString(4, entity.getSeverity());
        if (entity.getDescription() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDescription());
        }
        // measuredValueMm and distanceMm are Integers that are widened to long here. The readers
        // read them back with getInt, so only values within int range survive the round trip.
        if (entity.getMeasuredValueMm() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getMeasuredValueMm());
        }
        if (entity.getDistanceMm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDistanceMm());
        }
        // createdAt is a primitive long and is always written. defectsOf and allDefects sort on it
        // in ascending order.
        statement.bindLong(8, entity.getCreatedAt());
        if (entity.getDefectGrade() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDefectGrade());
        }
        if (entity.getGradeSource() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getGradeSource());
        }
        if (entity.getDefectBasis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getDefectBasis());
        }
        if (entity.getStateQuantity() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getStateQuantity());
        }
        // stateQuantityValue is a boxed Double stored as REAL, or NULL when absent. Its unit is a
        // separate optional text column at index 14.
        if (entity.getStateQuantityValue() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, entity.getStateQuantityValue());
        }
        if (entity.getStateQuantityUnit() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getStateQuantityUnit());
        }
        if (entity.getEquipmentBrand() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getEquipmentBrand());
        }
        if (entity.getEquipmentModel() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getEquipmentModel());
        }
        if (entity.getComponentCode() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getComponentCode());
        }
        if (entity.getComponentPath() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getComponentPath());
        }
        // A defect's status is nullable and is bound through bindNull when absent. A task's
        // status, by contrast, is required.
        if (entity.getStatus() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getStatus());
        }
        // foundAt, plannedFixAt, fixedAt, updatedAt and deadlineAt are all boxed Longs. Each is
        // tested for null before it is unboxed into bindLong.
        if (entity.getFoundAt() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getFoundAt());
        }
        if (entity.getPlannedFixAt() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getPlannedFixAt());
        }
        if (entity.getFixedAt() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getFixedAt());
        }
        if (entity.getFixResult() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getFixResult());
        }
        if (entity.getAcceptance() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getAcceptance());
        }
        // On defects, updatedAt is optional and may be stored as NULL. A task keeps updatedAt as a
        // primitive that is always written.
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getUpdatedAt());
        }
        if (entity.getDeadlineAt() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getDeadlineAt());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<DefectRecordEntity>(__db) {
      // The defect update adapter. It runs only when the defect insert hits a uniqueness conflict.
      @Override
      protected String createQuery() {
        // Rewrites all 26 columns of the row whose id matches the final placeholder. The SET list
        // order must match the INSERT list.
        return "UPDATE `defect_records` SET `id` = ?,`pointId` = ?,`category` = ?,`severity` = ?,`description` = ?,`measuredValueMm` = ?,`distanceMm` = ?,`createdAt` = ?,`defectGrade` = ?,`gradeSource` = ?,`defectBasis` = ?,`stateQuantity` = ?,`stateQuantityValue` = ?,`stateQuantityUnit` = ?,`equipmentBrand` = ?,`equipmentModel` = ?,`componentCode` = ?,`componentPath` = ?,`status` = ?,`foundAt` = ?,`plannedFixAt` = ?,`fixedAt` = ?,`fixResult` = ?,`acceptance` = ?,`updatedAt` = ?,`deadlineAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DefectRecordEntity entity) {
        // Indexes 1 to 26 mirror the insert binder for defects one for one.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getPointId());
        statement.bindString(3, entity.getCategory());
        statement.bindString(4, entity.getSeverity());
        if (entity.getDescription() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDescription());
        }
        if (entity.getMeasuredValueMm() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getMeasuredValueMm());
        }
        if (entity.getDistanceMm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDistanceMm());
        }
        statement.bindLong(8, entity.getCreatedAt());
        if (entity.getDefectGrade() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDefectGrade());
        }
        if (entity.getGradeSource() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getGradeSource());
        }
        if (entity.getDefectBasis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getDefectBasis());
        }
        if (entity.getStateQuantity() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getStateQuantity());
        }
        if (entity.getStateQuantityValue() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, entity.getStateQuantityValue());
        }
        if (entity.getStateQuantityUnit() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getStateQuantityUnit());
        }
        if (entity.getEquipmentBrand() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getEquipmentBrand());
        }
        if (entity.getEquipmentModel() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getEquipmentModel());
        }
        if (entity.getComponentCode() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getComponentCode());
        }
        if (entity.getComponentPath() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getComponentPath());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getStatus());
        }
        if (entity.getFoundAt() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getFoundAt());
        }
        if (entity.getPlannedFixAt() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getPlannedFixAt());
        }
        if (entity.getFixedAt() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getFixedAt());
        }
        if (entity.getFixResult() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getFixResult());
        }
        if (entity.getAcceptance() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getAcceptance());
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getUpdatedAt());
        }
        if (entity.getDeadlineAt() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getDeadlineAt());
        }
        // Index 27, after the 26 SET values, is the WHERE key. Since it equals index 1, the
        // defect's id is never changed by an upsert.
        statement.bindString(27, entity.getId());
      }
    });
  }

  // Inserts the task, or replaces the stored row with the same id, as one transaction. Passing
  // true to CoroutinesRoom.execute makes Room run the callable in its transaction context. The
  // callable still opens its own transaction, so the insert attempt and any fallback update commit
  // or roll back together.
  @Override
  public Object upsertTask(final InspectionTaskEntity task,
      final Continuation<? super Unit> $completion) {
    // The Callable holds the blocking database work, and CoroutinesRoom.execute suspends the
    // caller until it finishes or throws. An exception from inside call reaches the caller of
    // upsertTask.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction must begin before the upsert. Without it, a failed insert and the update
        // that follows would run as separate statements with no shared rollback.
        __db.beginTransaction();
        try {
          // EntityUpsertionAdapter runs the INSERT first. If SQLite rejects it with a constraint
          // error that the adapter recognises as a uniqueness conflict, it runs the UPDATE
          // instead; any other error is rethrown. Example: the first upsert of id "t1" inserts a
          // row, and a second upsert of "t1" with a new name fails the insert on the key and
          // updates the name in place.
          __upsertionAdapterOfInspectionTaskEntity.upsert(task);
          // The transaction is marked successful only after upsert returns normally. If upsert
          // throws, this step is skipped, and endTransaction then discards the changes.
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the result of a Kotlin suspend function that returns nothing.
          return Unit.INSTANCE;
        } finally {
          // endTransaction runs on success and on failure alike. Without it, an exception would
          // leave the transaction open on this connection and block later work.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts or replaces one point by id inside a transaction, following the same
  // insert-then-update sequence as upsertTask.
  @Override
  public Object upsertPoint(final InspectionPointEntity point,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If the insert fails on the point's key, the adapter updates that row. Any other
          // constraint failure propagates, and the transaction rolls back.
          __upsertionAdapterOfInspectionPointEntity.upsert(point);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts or replaces one defect by id inside a transaction, with the same commit and rollback
  // rules as the other two upserts.
  @Override
  public Object upsertDefect(final DefectRecordEntity defect,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A second upsert of the same defect id overwrites all 26 columns, including any that
          // the new entity leaves null.
          __upsertionAdapterOfDefectRecordEntity.upsert(defect);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns every task in one area, oldest createdAt first. If no rows match, the result is an
  // empty list, never null.
  @Override
  public Object tasksOf(final String areaId,
      final Continuation<? super List<InspectionTaskEntity>> $completion) {
    // Sorts by createdAt ascending: tasks created at 100, 300 and 200 come back as 100, 200, 300.
    // Tasks with equal createdAt have no defined order relative to each other.
    final String _sql = "SELECT * FROM inspection_tasks WHERE areaId = ? ORDER BY createdAt";
    // Takes a query object from Room's pool, sized for one argument. It must be released exactly
    // once; the finally block inside the callable does this after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Placeholders are 1-based. The area id is passed as a bound parameter, so SQLite compares it
    // as a value and never parses it as SQL.
    _statement.bindString(_argIndex, areaId);
    // Each call gets a fresh signal. CoroutinesRoom.execute cancels it if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument means the read is not wrapped in a transaction. Two separate reads, such
    // as tasksOf followed by pointsOf, can therefore see writes that commit between them.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InspectionTaskEntity>>() {
      @Override
      @NonNull
      public List<InspectionTaskEntity> call() throws Exception {
        // Runs the bound statement against __db and returns a cursor over the matching rows. The
        // false argument tells DBUtil not to copy the cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop, so each row read uses a
          // plain int. getColumnIndexOrThrow throws when a column is missing, so a table without
          // an expected column fails here instead of building entities from the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAssignee = CursorUtil.getColumnIndexOrThrow(_cursor, "assignee");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPlannedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "plannedAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfPatrolType = CursorUtil.getColumnIndexOrThrow(_cursor, "patrolType");
          final int _cursorIndexOfWeather = CursorUtil.getColumnIndexOrThrow(_cursor, "weather");
          final int _cursorIndexOfLineName = CursorUtil.getColumnIndexOrThrow(_cursor, "lineName");
          final int _cursorIndexOfTerminalRange = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalRange");
          final int _cursorIndexOfPatrolScope = CursorUtil.getColumnIndexOrThrow(_cursor, "patrolScope");
          final int _cursorIndexOfHandlingOpinion = CursorUtil.getColumnIndexOrThrow(_cursor, "handlingOpinion");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          // The list is sized to the row count up front, so it never has to grow while rows are
          // added.
          final List<InspectionTaskEntity> _result = new ArrayList<InspectionTaskEntity>(_cursor.getCount());
          // moveToNext starts before the first row. With zero rows the loop body never runs, and
          // an empty list is returned.
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfAreaId);
            final String _item_2;
            _item_2 = _cursor.getString(_cursorIndexOfName);
            final String _item_3;
            // assignee is optional. A NULL column becomes a Java null, which matches the bindNull
            // used on write.
            if (_cursor.isNull(_cursorIndexOfAssignee)) {
              _item_3 = null;
            } else {
              _item_3 = _cursor.getString(_cursorIndexOfAssignee);
            }
            final String _item_4;
            _item_4 = _cursor.getString(_cursorIndexOfStatus);
            final Long _item_5;
            // The isNull test matters most for numbers. On Android's SQLite cursor, getLong on a
            // NULL column yields 0, so without this test an unset plannedAt would come back as 0
            // instead of null.
            if (_cursor.isNull(_cursorIndexOfPlannedAt)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getLong(_cursorIndexOfPlannedAt);
            }
            // createdAt and updatedAt are primitive on the entity and always written, so they are
            // read with getLong and no null test.
            final long _item_6;
            _item_6 = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _item_7;
            _item_7 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _item_8;
            _item_8 = _cursor.getString(_cursorIndexOfSyncState);
            final String _item_9;
            if (_cursor.isNull(_cursorIndexOfPatrolType)) {
              _item_9 = null;
            } else {
              _item_9 = _cursor.getString(_cursorIndexOfPatrolType);
            }
            final String _item_10;
            if (_cursor.isNull(_cursorIndexOfWeather)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getString(_cursorIndexOfWeather);
            }
            final String _item_11;
            if (_cursor.isNull(_cursorIndexOfLineName)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getString(_cursorIndexOfLineName);
            }
            final String _item_12;
            if (_cursor.isNull(_cursorIndexOfTerminalRange)) {
              _item_12 = null;
            } else {
              _item_12 = _cursor.getString(_cursorIndexOfTerminalRange);
            }
            final String _item_13;
            if (_cursor.isNull(_cursorIndexOfPatrolScope)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getString(_cursorIndexOfPatrolScope);
            }
            final String _item_14;
            if (_cursor.isNull(_cursorIndexOfHandlingOpinion)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getString(_cursorIndexOfHandlingOpinion);
            }
            final String _item_15;
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item_15 = null;
            } else {
              _item_15 = _cursor.getString(_cursorIndexOfRemark);
            }
            // The arguments follow the entity constructor's parameter order, which matches the
            // column order here. Swapping two arguments of the same type would still compile and
            // would silently exchange those fields.
            final InspectionTaskEntity _item_16 = new InspectionTaskEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14,_item_15);
            _result.add(_item_16);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds the newest task in an area whose status is anything except 'DONE'. Returns null when no
  // such task exists.
  @Override
  public Object latestOpenTask(final String areaId,
      final Continuation<? super InspectionTaskEntity> $completion) {
    // != is an exact, case-sensitive text comparison under SQLite's default collation, so only a
    // status of exactly 'DONE' counts as closed. Example: tasks created at 100 ('NEW'), 200
    // ('DONE') and 300 ('NEW') give the task at 300. If all three were 'DONE', no row would match
    // and null would be returned.
    final String _sql = "SELECT * FROM inspection_tasks WHERE areaId = ? AND status != 'DONE' ORDER BY createdAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, areaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InspectionTaskEntity>() {
      @Override
      @Nullable
      public InspectionTaskEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAssignee = CursorUtil.getColumnIndexOrThrow(_cursor, "assignee");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPlannedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "plannedAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfPatrolType = CursorUtil.getColumnIndexOrThrow(_cursor, "patrolType");
          final int _cursorIndexOfWeather = CursorUtil.getColumnIndexOrThrow(_cursor, "weather");
          final int _cursorIndexOfLineName = CursorUtil.getColumnIndexOrThrow(_cursor, "lineName");
          final int _cursorIndexOfTerminalRange = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalRange");
          final int _cursorIndexOfPatrolScope = CursorUtil.getColumnIndexOrThrow(_cursor, "patrolScope");
          final int _cursorIndexOfHandlingOpinion = CursorUtil.getColumnIndexOrThrow(_cursor, "handlingOpinion");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final InspectionTaskEntity _result;
          // With LIMIT 1 there is at most one row. moveToFirst returns false when the filter
          // matched nothing, which leads to the null branch.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpAssignee;
            if (_cursor.isNull(_cursorIndexOfAssignee)) {
              _tmpAssignee = null;
            } else {
              _tmpAssignee = _cursor.getString(_cursorIndexOfAssignee);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final Long _tmpPlannedAt;
            if (_cursor.isNull(_cursorIndexOfPlannedAt)) {
              _tmpPlannedAt = null;
            } else {
              _tmpPlannedAt = _cursor.getLong(_cursorIndexOfPlannedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final String _tmpPatrolType;
            if (_cursor.isNull(_cursorIndexOfPatrolType)) {
              _tmpPatrolType = null;
            } else {
              _tmpPatrolType = _cursor.getString(_cursorIndexOfPatrolType);
            }
            final String _tmpWeather;
            if (_cursor.isNull(_cursorIndexOfWeather)) {
              _tmpWeather = null;
            } else {
              _tmpWeather = _cursor.getString(_cursorIndexOfWeather);
            }
            final String _tmpLineName;
            if (_cursor.isNull(_cursorIndexOfLineName)) {
              _tmpLineName = null;
            } else {
              _tmpLineName = _cursor.getString(_cursorIndexOfLineName);
            }
            final String _tmpTerminalRange;
            if (_cursor.isNull(_cursorIndexOfTerminalRange)) {
              _tmpTerminalRange = null;
            } else {
              _tmpTerminalRange = _cursor.getString(_cursorIndexOfTerminalRange);
            }
            final String _tmpPatrolScope;
            if (_cursor.isNull(_cursorIndexOfPatrolScope)) {
              _tmpPatrolScope = null;
            } else {
              _tmpPatrolScope = _cursor.getString(_cursorIndexOfPatrolScope);
            }
            final String _tmpHandlingOpinion;
            if (_cursor.isNull(_cursorIndexOfHandlingOpinion)) {
              _tmpHandlingOpinion = null;
            } else {
              _tmpHandlingOpinion = _cursor.getString(_cursorIndexOfHandlingOpinion);
            }
            final String _tmpRemark;
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpRemark = null;
            } else {
              _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
            }
            // The single row is mapped with the same null rules as tasksOf, into the same
            // constructor order.
            _result = new InspectionTaskEntity(_tmpId,_tmpAreaId,_tmpName,_tmpAssignee,_tmpStatus,_tmpPlannedAt,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncState,_tmpPatrolType,_tmpWeather,_tmpLineName,_tmpTerminalRange,_tmpPatrolScope,_tmpHandlingOpinion,_tmpRemark);
          } else {
            // This branch is why call is marked @Nullable. Callers must handle the case where
            // there is no open task.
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

  // Lists the points recorded under one task, newest inspectedAt first, mapping all 24 columns of
  // each row.
  @Override
  public Object pointsOf(final String taskId,
      final Continuation<? super List<InspectionPointEntity>> $completion) {
    // Sorts by inspectedAt descending: points inspected at 100, 300 and 200 come back as 300, 200,
    // 100.
    final String _sql = "SELECT * FROM inspection_points WHERE taskId = ? ORDER BY inspectedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, taskId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InspectionPointEntity>>() {
      @Override
      @NonNull
      public List<InspectionPointEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentId");
          final int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "nodeId");
          final int _cursorIndexOfPoseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "poseJson");
          final int _cursorIndexOfPlanXmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planXmm");
          final int _cursorIndexOfPlanYmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planYmm");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfInspector = CursorUtil.getColumnIndexOrThrow(_cursor, "inspector");
          final int _cursorIndexOfInspectedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectedAt");
          final int _cursorIndexOfAnchorRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "anchorRecordId");
          final int _cursorIndexOfComponentCode = CursorUtil.getColumnIndexOrThrow(_cursor, "componentCode");
          final int _cursorIndexOfComponentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "componentPath");
          final int _cursorIndexOfPositionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "positionSource");
          final int _cursorIndexOfPositionQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "positionQuality");
          final int _cursorIndexOfCalibrationRef = CursorUtil.getColumnIndexOrThrow(_cursor, "calibrationRef");
          final int _cursorIndexOfCorrectionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionSource");
          final int _cursorIndexOfRtkSigmaHM = CursorUtil.getColumnIndexOrThrow(_cursor, "rtkSigmaHM");
          final int _cursorIndexOfRtkSigmaVM = CursorUtil.getColumnIndexOrThrow(_cursor, "rtkSigmaVM");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfPdop = CursorUtil.getColumnIndexOrThrow(_cursor, "pdop");
          final int _cursorIndexOfSatCount = CursorUtil.getColumnIndexOrThrow(_cursor, "satCount");
          final int _cursorIndexOfEpochs = CursorUtil.getColumnIndexOrThrow(_cursor, "epochs");
          final int _cursorIndexOfCoordSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "coordSystem");
          final List<InspectionPointEntity> _result = new ArrayList<InspectionPointEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfTaskId);
            final String _item_2;
            if (_cursor.isNull(_cursorIndexOfSegmentId)) {
              _item_2 = null;
            } else {
              _item_2 = _cursor.getString(_cursorIndexOfSegmentId);
            }
            final String _item_3;
            if (_cursor.isNull(_cursorIndexOfNodeId)) {
              _item_3 = null;
            } else {
              _item_3 = _cursor.getString(_cursorIndexOfNodeId);
            }
            final String _item_4;
            // poseJson is required, so it is read with no null test. It comes back as the same
            // string that was stored.
            _item_4 = _cursor.getString(_cursorIndexOfPoseJson);
            final Long _item_5;
            if (_cursor.isNull(_cursorIndexOfPlanXmm)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getLong(_cursorIndexOfPlanXmm);
            }
            final Long _item_6;
            if (_cursor.isNull(_cursorIndexOfPlanYmm)) {
              _item_6 = null;
            } else {
              _item_6 = _cursor.getLong(_cursorIndexOfPlanYmm);
            }
            final String _item_7;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _item_7 = null;
            } else {
              _item_7 = _cursor.getString(_cursorIndexOfNote);
            }
            final String _item_8;
            if (_cursor.isNull(_cursorIndexOfInspector)) {
              _item_8 = null;
            } else {
              _item_8 = _cursor.getString(_cursorIndexOfInspector);
            }
            final long _item_9;
            _item_9 = _cursor.getLong(_cursorIndexOfInspectedAt);
            final String _item_10;
            if (_cursor.isNull(_cursorIndexOfAnchorRecordId)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getString(_cursorIndexOfAnchorRecordId);
            }
            final String _item_11;
            if (_cursor.isNull(_cursorIndexOfComponentCode)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getString(_cursorIndexOfComponentCode);
            }
            final String _item_12;
            if (_cursor.isNull(_cursorIndexOfComponentPath)) {
              _item_12 = null;
            } else {
              _item_12 = _cursor.getString(_cursorIndexOfComponentPath);
            }
            final String _item_13;
            if (_cursor.isNull(_cursorIndexOfPositionSource)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getString(_cursorIndexOfPositionSource);
            }
            final String _item_14;
            if (_cursor.isNull(_cursorIndexOfPositionQuality)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getString(_cursorIndexOfPositionQuality);
            }
            final String _item_15;
            if (_cursor.isNull(_cursorIndexOfCalibrationRef)) {
              _item_15 = null;
            } else {
              _item_15 = _cursor.getString(_cursorIndexOfCalibrationRef);
            }
            final String _item_16;
            if (_cursor.isNull(_cursorIndexOfCorrectionSource)) {
              _item_16 = null;
            } else {
              _item_16 = _cursor.getString(_cursorIndexOfCorrectionSource);
            }
            final Double _item_17;
            if (_cursor.isNull(_cursorIndexOfRtkSigmaHM)) {
              _item_17 = null;
            } else {
              _item_17 = _cursor.getDouble(_cursorIndexOfRtkSigmaHM);
            }
            final Double _item_18;
            if (_cursor.isNull(_cursorIndexOfRtkSigmaVM)) {
              _item_18 = null;
            } else {
              _item_18 = _cursor.getDouble(_cursorIndexOfRtkSigmaVM);
            }
            final Double _item_19;
            if (_cursor.isNull(_cursorIndexOfHdop)) {
              _item_19 = null;
            } else {
              _item_19 = _cursor.getDouble(_cursorIndexOfHdop);
            }
            final Double _item_20;
            if (_cursor.isNull(_cursorIndexOfPdop)) {
              _item_20 = null;
            } else {
              _item_20 = _cursor.getDouble(_cursorIndexOfPdop);
            }
            // satCount is read with getInt to match its Integer field. A stored value outside int
            // range would not survive this narrowing.
            final Integer _item_21;
            if (_cursor.isNull(_cursorIndexOfSatCount)) {
              _item_21 = null;
            } else {
              _item_21 = _cursor.getInt(_cursorIndexOfSatCount);
            }
            final Integer _item_22;
            if (_cursor.isNull(_cursorIndexOfEpochs)) {
              _item_22 = null;
            } else {
              _item_22 = _cursor.getInt(_cursorIndexOfEpochs);
            }
            final String _item_23;
            if (_cursor.isNull(_cursorIndexOfCoordSystem)) {
              _item_23 = null;
            } else {
              _item_23 = _cursor.getString(_cursorIndexOfCoordSystem);
            }
            // Builds the point from all 24 values, in the same positional order as the INSERT
            // column list.
            final InspectionPointEntity _item_24 = new InspectionPointEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14,_item_15,_item_16,_item_17,_item_18,_item_19,_item_20,_item_21,_item_22,_item_23);
            _result.add(_item_24);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the most recently inspected points across all tasks, at most limit of them. The result
  // can be empty but never null.
  @Override
  public Object recentPoints(final int limit,
      final Continuation<? super List<InspectionPointEntity>> $completion) {
    // LIMIT is a bound parameter. With limit 2 and inspectedAt values 100, 300 and 200, the result
    // is the points at 300 and 200. A limit of 0 gives an empty list, and SQLite treats a negative
    // LIMIT as no limit, so every point is returned.
    final String _sql = "SELECT * FROM inspection_points ORDER BY inspectedAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int limit is widened to long for bindLong. Every int value is accepted.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InspectionPointEntity>>() {
      @Override
      @NonNull
      public List<InspectionPointEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentId");
          final int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "nodeId");
          final int _cursorIndexOfPoseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "poseJson");
          final int _cursorIndexOfPlanXmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planXmm");
          final int _cursorIndexOfPlanYmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planYmm");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfInspector = CursorUtil.getColumnIndexOrThrow(_cursor, "inspector");
          final int _cursorIndexOfInspectedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectedAt");
          final int _cursorIndexOfAnchorRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "anchorRecordId");
          final int _cursorIndexOfComponentCode = CursorUtil.getColumnIndexOrThrow(_cursor, "componentCode");
          final int _cursorIndexOfComponentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "componentPath");
          final int _cursorIndexOfPositionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "positionSource");
          final int _cursorIndexOfPositionQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "positionQuality");
          final int _cursorIndexOfCalibrationRef = CursorUtil.getColumnIndexOrThrow(_cursor, "calibrationRef");
          final int _cursorIndexOfCorrectionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionSource");
          final int _cursorIndexOfRtkSigmaHM = CursorUtil.getColumnIndexOrThrow(_cursor, "rtkSigmaHM");
          final int _cursorIndexOfRtkSigmaVM = CursorUtil.getColumnIndexOrThrow(_cursor, "rtkSigmaVM");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfPdop = CursorUtil.getColumnIndexOrThrow(_cursor, "pdop");
          final int _cursorIndexOfSatCount = CursorUtil.getColumnIndexOrThrow(_cursor, "satCount");
          final int _cursorIndexOfEpochs = CursorUtil.getColumnIndexOrThrow(_cursor, "epochs");
          final int _cursorIndexOfCoordSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "coordSystem");
          final List<InspectionPointEntity> _result = new ArrayList<InspectionPointEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfTaskId);
            final String _item_2;
            if (_cursor.isNull(_cursorIndexOfSegmentId)) {
              _item_2 = null;
            } else {
              _item_2 = _cursor.getString(_cursorIndexOfSegmentId);
            }
            final String _item_3;
            if (_cursor.isNull(_cursorIndexOfNodeId)) {
              _item_3 = null;
            } else {
              _item_3 = _cursor.getString(_cursorIndexOfNodeId);
            }
            final String _item_4;
            _item_4 = _cursor.getString(_cursorIndexOfPoseJson);
            final Long _item_5;
            if (_cursor.isNull(_cursorIndexOfPlanXmm)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getLong(_cursorIndexOfPlanXmm);
            }
            final Long _item_6;
            if (_cursor.isNull(_cursorIndexOfPlanYmm)) {
              _item_6 = null;
            } else {
              _item_6 = _cursor.getLong(_cursorIndexOfPlanYmm);
            }
            final String _item_7;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _item_7 = null;
            } else {
              _item_7 = _cursor.getString(_cursorIndexOfNote);
            }
            final String _item_8;
            if (_cursor.isNull(_cursorIndexOfInspector)) {
              _item_8 = null;
            } else {
              _item_8 = _cursor.getString(_cursorIndexOfInspector);
            }
            final long _item_9;
            _item_9 = _cursor.getLong(_cursorIndexOfInspectedAt);
            final String _item_10;
            if (_cursor.isNull(_cursorIndexOfAnchorRecordId)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getString(_cursorIndexOfAnchorRecordId);
            }
            final String _item_11;
            if (_cursor.isNull(_cursorIndexOfComponentCode)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getString(_cursorIndexOfComponentCode);
            }
            final String _item_12;
            if (_cursor.isNull(_cursorIndexOfComponentPath)) {
              _item_12 = null;
            } else {
              _item_12 = _cursor.getString(_cursorIndexOfComponentPath);
            }
            final String _item_13;
            if (_cursor.isNull(_cursorIndexOfPositionSource)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getString(_cursorIndexOfPositionSource);
            }
            final String _item_14;
            if (_cursor.isNull(_cursorIndexOfPositionQuality)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getString(_cursorIndexOfPositionQuality);
            }
            final String _item_15;
            if (_cursor.isNull(_cursorIndexOfCalibrationRef)) {
              _item_15 = null;
            } else {
              _item_15 = _cursor.getString(_cursorIndexOfCalibrationRef);
            }
            final String _item_16;
            if (_cursor.isNull(_cursorIndexOfCorrectionSource)) {
              _item_16 = null;
            } else {
              _item_16 = _cursor.getString(_cursorIndexOfCorrectionSource);
            }
            final Double _item_17;
            if (_cursor.isNull(_cursorIndexOfRtkSigmaHM)) {
              _item_17 = null;
            } else {
              _item_17 = _cursor.getDouble(_cursorIndexOfRtkSigmaHM);
            }
            final Double _item_18;
            if (_cursor.isNull(_cursorIndexOfRtkSigmaVM)) {
              _item_18 = null;
            } else {
              _item_18 = _cursor.getDouble(_cursorIndexOfRtkSigmaVM);
            }
            final Double _item_19;
            if (_cursor.isNull(_cursorIndexOfHdop)) {
              _item_19 = null;
            } else {
              _item_19 = _cursor.getDouble(_cursorIndexOfHdop);
            }
            final Double _item_20;
            if (_cursor.isNull(_cursorIndexOfPdop)) {
              _item_20 = null;
            } else {
              _item_20 = _cursor.getDouble(_cursorIndexOfPdop);
            }
            final Integer _item_21;
            if (_cursor.isNull(_cursorIndexOfSatCount)) {
              _item_21 = null;
            } else {
              _item_21 = _cursor.getInt(_cursorIndexOfSatCount);
            }
            final Integer _item_22;
            if (_cursor.isNull(_cursorIndexOfEpochs)) {
              _item_22 = null;
            } else {
              _item_22 = _cursor.getInt(_cursorIndexOfEpochs);
            }
            final String _item_23;
            if (_cursor.isNull(_cursorIndexOfCoordSystem)) {
              _item_23 = null;
            } else {
              _item_23 = _cursor.getString(_cursorIndexOfCoordSystem);
            }
            final InspectionPointEntity _item_24 = new InspectionPointEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14,_item_15,_item_16,_item_17,_item_18,_item_19,_item_20,_item_21,_item_22,_item_23);
            _result.add(_item_24);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists the defects recorded at one point, oldest createdAt first. Returns an empty list when
  // the point has none.
  @Override
  public Object defectsOf(final String pointId,
      final Continuation<? super List<DefectRecordEntity>> $completion) {
    // Sorts by createdAt ascending, so the first defect recorded at the point comes first. Defects
    // with equal createdAt have no defined order.
    final String _sql = "SELECT * FROM defect_records WHERE pointId = ? ORDER BY createdAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, pointId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DefectRecordEntity>>() {
      @Override
      @NonNull
      public List<DefectRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "pointId");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfMeasuredValueMm = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredValueMm");
          final int _cursorIndexOfDistanceMm = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceMm");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfDefectGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "defectGrade");
          final int _cursorIndexOfGradeSource = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeSource");
          final int _cursorIndexOfDefectBasis = CursorUtil.getColumnIndexOrThrow(_cursor, "defectBasis");
          final int _cursorIndexOfStateQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "stateQuantity");
          final int _cursorIndexOfStateQuantityValue = CursorUtil.getColumnIndexOrThrow(_cursor, "stateQuantityValue");
          final int _cursorIndexOfStateQuantityUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "stateQuantityUnit");
          final int _cursorIndexOfEquipmentBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentBrand");
          final int _cursorIndexOfEquipmentModel = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentModel");
          final int _cursorIndexOfComponentCode = CursorUtil.getColumnIndexOrThrow(_cursor, "componentCode");
          final int _cursorIndexOfComponentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "componentPath");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFoundAt = CursorUtil.getColumnIndexOrThrow(_cursor, "foundAt");
          final int _cursorIndexOfPlannedFixAt = CursorUtil.getColumnIndexOrThrow(_cursor, "plannedFixAt");
          final int _cursorIndexOfFixedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "fixedAt");
          final int _cursorIndexOfFixResult = CursorUtil.getColumnIndexOrThrow(_cursor, "fixResult");
          final int _cursorIndexOfAcceptance = CursorUtil.getColumnIndexOrThrow(_cursor, "acceptance");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deadlineAt");
          final List<DefectRecordEntity> _result = new ArrayList<DefectRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfPointId);
            final String _item_2;
            _item_2 = _cursor.getString(_cursorIndexOfCategory);
            final String _item_3;
            _item_3 = _cursor.getString(_cursorIndexOfSeverity);
            final String _item_4;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item_4 = null;
            } else {
              _item_4 = _cursor.getString(_cursorIndexOfDescription);
            }
            // measuredValueMm is read with getInt into an Integer. A NULL column stays null and is
            // not turned into 0.
            final Integer _item_5;
            if (_cursor.isNull(_cursorIndexOfMeasuredValueMm)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getInt(_cursorIndexOfMeasuredValueMm);
            }
            final Integer _item_6;
            if (_cursor.isNull(_cursorIndexOfDistanceMm)) {
              _item_6 = null;
            } else {
              _item_6 = _cursor.getInt(_cursorIndexOfDistanceMm);
            }
            final long _item_7;
            _item_7 = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _item_8;
            if (_cursor.isNull(_cursorIndexOfDefectGrade)) {
              _item_8 = null;
            } else {
              _item_8 = _cursor.getString(_cursorIndexOfDefectGrade);
            }
            final String _item_9;
            if (_cursor.isNull(_cursorIndexOfGradeSource)) {
              _item_9 = null;
            } else {
              _item_9 = _cursor.getString(_cursorIndexOfGradeSource);
            }
            final String _item_10;
            if (_cursor.isNull(_cursorIndexOfDefectBasis)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getString(_cursorIndexOfDefectBasis);
            }
            final String _item_11;
            if (_cursor.isNull(_cursorIndexOfStateQuantity)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getString(_cursorIndexOfStateQuantity);
            }
            final Double _item_12;
            if (_cursor.isNull(_cursorIndexOfStateQuantityValue)) {
              _item_12 = null;
            } else {
              _item_12 = _cursor.getDouble(_cursorIndexOfStateQuantityValue);
            }
            final String _item_13;
            if (_cursor.isNull(_cursorIndexOfStateQuantityUnit)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getString(_cursorIndexOfStateQuantityUnit);
            }
            final String _item_14;
            if (_cursor.isNull(_cursorIndexOfEquipmentBrand)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getString(_cursorIndexOfEquipmentBrand);
            }
            final String _item_15;
            if (_cursor.isNull(_cursorIndexOfEquipmentModel)) {
              _item_15 = null;
            } else {
              _item_15 = _cursor.getString(_cursorIndexOfEquipmentModel);
            }
            final String _item_16;
            if (_cursor.isNull(_cursorIndexOfComponentCode)) {
              _item_16 = null;
            } else {
              _item_16 = _cursor.getString(_cursorIndexOfComponentCode);
            }
            final String _item_17;
            if (_cursor.isNull(_cursorIndexOfComponentPath)) {
              _item_17 = null;
            } else {
              _item_17 = _cursor.getString(_cursorIndexOfComponentPath);
            }
            // A defect's status may be NULL, so it gets the isNull test. A task's status in
            // tasksOf has no such test.
            final String _item_18;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item_18 = null;
            } else {
              _item_18 = _cursor.getString(_cursorIndexOfStatus);
            }
            final Long _item_19;
            if (_cursor.isNull(_cursorIndexOfFoundAt)) {
              _item_19 = null;
            } else {
              _item_19 = _cursor.getLong(_cursorIndexOfFoundAt);
            }
            final Long _item_20;
            if (_cursor.isNull(_cursorIndexOfPlannedFixAt)) {
              _item_20 = null;
            } else {
              _item_20 = _cursor.getLong(_cursorIndexOfPlannedFixAt);
            }
            final Long _item_21;
            if (_cursor.isNull(_cursorIndexOfFixedAt)) {
              _item_21 = null;
            } else {
              _item_21 = _cursor.getLong(_cursorIndexOfFixedAt);
            }
            final String _item_22;
            if (_cursor.isNull(_cursorIndexOfFixResult)) {
              _item_22 = null;
            } else {
              _item_22 = _cursor.getString(_cursorIndexOfFixResult);
            }
            final String _item_23;
            if (_cursor.isNull(_cursorIndexOfAcceptance)) {
              _item_23 = null;
            } else {
              _item_23 = _cursor.getString(_cursorIndexOfAcceptance);
            }
            final Long _item_24;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _item_24 = null;
            } else {
              _item_24 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Long _item_25;
            if (_cursor.isNull(_cursorIndexOfDeadlineAt)) {
              _item_25 = null;
            } else {
              _item_25 = _cursor.getLong(_cursorIndexOfDeadlineAt);
            }
            // Builds the defect from all 26 values in the order of the INSERT column list.
            final DefectRecordEntity _item_26 = new DefectRecordEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14,_item_15,_item_16,_item_17,_item_18,_item_19,_item_20,_item_21,_item_22,_item_23,_item_24,_item_25);
            _result.add(_item_26);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts every row in inspection_tasks, with no filter by area or status.
  @Override
  public Object taskCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM inspection_tasks";
    // No arguments: the pooled query has no placeholders, so nothing is bound before execution.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns exactly one row, even for an empty table, where the value is
          // 0. The else branch only covers a cursor that returns no rows at all.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the only column in the result. Reading by index avoids looking up a name
            // for the unnamed COUNT(*) expression.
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

  // Counts every row in inspection_points, across all tasks.
  @Override
  public Object pointCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM inspection_points";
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

  // Counts every row in defect_records, across all points.
  @Override
  public Object defectCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM defect_records";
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

  // Uses the same mapping as tasksOf but without the area filter, so it returns every stored task,
  // oldest createdAt first.
  @Override
  public Object allTasks(final Continuation<? super List<InspectionTaskEntity>> $completion) {
    // Sorts by createdAt ascending across all areas. Tasks from different areas can therefore
    // appear interleaved.
    final String _sql = "SELECT * FROM inspection_tasks ORDER BY createdAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InspectionTaskEntity>>() {
      @Override
      @NonNull
      public List<InspectionTaskEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAssignee = CursorUtil.getColumnIndexOrThrow(_cursor, "assignee");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPlannedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "plannedAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfPatrolType = CursorUtil.getColumnIndexOrThrow(_cursor, "patrolType");
          final int _cursorIndexOfWeather = CursorUtil.getColumnIndexOrThrow(_cursor, "weather");
          final int _cursorIndexOfLineName = CursorUtil.getColumnIndexOrThrow(_cursor, "lineName");
          final int _cursorIndexOfTerminalRange = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalRange");
          final int _cursorIndexOfPatrolScope = CursorUtil.getColumnIndexOrThrow(_cursor, "patrolScope");
          final int _cursorIndexOfHandlingOpinion = CursorUtil.getColumnIndexOrThrow(_cursor, "handlingOpinion");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final List<InspectionTaskEntity> _result = new ArrayList<InspectionTaskEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfAreaId);
            final String _item_2;
            _item_2 = _cursor.getString(_cursorIndexOfName);
            final String _item_3;
            if (_cursor.isNull(_cursorIndexOfAssignee)) {
              _item_3 = null;
            } else {
              _item_3 = _cursor.getString(_cursorIndexOfAssignee);
            }
            final String _item_4;
            _item_4 = _cursor.getString(_cursorIndexOfStatus);
            final Long _item_5;
            if (_cursor.isNull(_cursorIndexOfPlannedAt)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getLong(_cursorIndexOfPlannedAt);
            }
            final long _item_6;
            _item_6 = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _item_7;
            _item_7 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _item_8;
            _item_8 = _cursor.getString(_cursorIndexOfSyncState);
            final String _item_9;
            if (_cursor.isNull(_cursorIndexOfPatrolType)) {
              _item_9 = null;
            } else {
              _item_9 = _cursor.getString(_cursorIndexOfPatrolType);
            }
            final String _item_10;
            if (_cursor.isNull(_cursorIndexOfWeather)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getString(_cursorIndexOfWeather);
            }
            final String _item_11;
            if (_cursor.isNull(_cursorIndexOfLineName)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getString(_cursorIndexOfLineName);
            }
            final String _item_12;
            if (_cursor.isNull(_cursorIndexOfTerminalRange)) {
              _item_12 = null;
            } else {
              _item_12 = _cursor.getString(_cursorIndexOfTerminalRange);
            }
            final String _item_13;
            if (_cursor.isNull(_cursorIndexOfPatrolScope)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getString(_cursorIndexOfPatrolScope);
            }
            final String _item_14;
            if (_cursor.isNull(_cursorIndexOfHandlingOpinion)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getString(_cursorIndexOfHandlingOpinion);
            }
            final String _item_15;
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item_15 = null;
            } else {
              _item_15 = _cursor.getString(_cursorIndexOfRemark);
            }
            final InspectionTaskEntity _item_16 = new InspectionTaskEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14,_item_15);
            _result.add(_item_16);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every point across all tasks, newest first. The rows and order are the same as
  // recentPoints would give with no upper bound.
  @Override
  public Object allPoints(final Continuation<? super List<InspectionPointEntity>> $completion) {
    // Sorts by inspectedAt descending. Points from different tasks appear interleaved by time.
    final String _sql = "SELECT * FROM inspection_points ORDER BY inspectedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InspectionPointEntity>>() {
      @Override
      @NonNull
      public List<InspectionPointEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
          final int _cursorIndexOfSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentId");
          final int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "nodeId");
          final int _cursorIndexOfPoseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "poseJson");
          final int _cursorIndexOfPlanXmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planXmm");
          final int _cursorIndexOfPlanYmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planYmm");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfInspector = CursorUtil.getColumnIndexOrThrow(_cursor, "inspector");
          final int _cursorIndexOfInspectedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectedAt");
          final int _cursorIndexOfAnchorRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "anchorRecordId");
          final int _cursorIndexOfComponentCode = CursorUtil.getColumnIndexOrThrow(_cursor, "componentCode");
          final int _cursorIndexOfComponentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "componentPath");
          final int _cursorIndexOfPositionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "positionSource");
          final int _cursorIndexOfPositionQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "positionQuality");
          final int _cursorIndexOfCalibrationRef = CursorUtil.getColumnIndexOrThrow(_cursor, "calibrationRef");
          final int _cursorIndexOfCorrectionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "correctionSource");
          final int _cursorIndexOfRtkSigmaHM = CursorUtil.getColumnIndexOrThrow(_cursor, "rtkSigmaHM");
          final int _cursorIndexOfRtkSigmaVM = CursorUtil.getColumnIndexOrThrow(_cursor, "rtkSigmaVM");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfPdop = CursorUtil.getColumnIndexOrThrow(_cursor, "pdop");
          final int _cursorIndexOfSatCount = CursorUtil.getColumnIndexOrThrow(_cursor, "satCount");
          final int _cursorIndexOfEpochs = CursorUtil.getColumnIndexOrThrow(_cursor, "epochs");
          final int _cursorIndexOfCoordSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "coordSystem");
          final List<InspectionPointEntity> _result = new ArrayList<InspectionPointEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfTaskId);
            final String _item_2;
            if (_cursor.isNull(_cursorIndexOfSegmentId)) {
              _item_2 = null;
            } else {
              _item_2 = _cursor.getString(_cursorIndexOfSegmentId);
            }
            final String _item_3;
            if (_cursor.isNull(_cursorIndexOfNodeId)) {
              _item_3 = null;
            } else {
              _item_3 = _cursor.getString(_cursorIndexOfNodeId);
            }
            final String _item_4;
            _item_4 = _cursor.getString(_cursorIndexOfPoseJson);
            final Long _item_5;
            if (_cursor.isNull(_cursorIndexOfPlanXmm)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getLong(_cursorIndexOfPlanXmm);
            }
            final Long _item_6;
            if (_cursor.isNull(_cursorIndexOfPlanYmm)) {
              _item_6 = null;
            } else {
              _item_6 = _cursor.getLong(_cursorIndexOfPlanYmm);
            }
            final String _item_7;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _item_7 = null;
            } else {
              _item_7 = _cursor.getString(_cursorIndexOfNote);
            }
            final String _item_8;
            if (_cursor.isNull(_cursorIndexOfInspector)) {
              _item_8 = null;
            } else {
              _item_8 = _cursor.getString(_cursorIndexOfInspector);
            }
            final long _item_9;
            _item_9 = _cursor.getLong(_cursorIndexOfInspectedAt);
            final String _item_10;
            if (_cursor.isNull(_cursorIndexOfAnchorRecordId)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getString(_cursorIndexOfAnchorRecordId);
            }
            final String _item_11;
            if (_cursor.isNull(_cursorIndexOfComponentCode)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getString(_cursorIndexOfComponentCode);
            }
            final String _item_12;
            if (_cursor.isNull(_cursorIndexOfComponentPath)) {
              _item_12 = null;
            } else {
              _item_12 = _cursor.getString(_cursorIndexOfComponentPath);
            }
            final String _item_13;
            if (_cursor.isNull(_cursorIndexOfPositionSource)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getString(_cursorIndexOfPositionSource);
            }
            final String _item_14;
            if (_cursor.isNull(_cursorIndexOfPositionQuality)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getString(_cursorIndexOfPositionQuality);
            }
            final String _item_15;
            if (_cursor.isNull(_cursorIndexOfCalibrationRef)) {
              _item_15 = null;
            } else {
              _item_15 = _cursor.getString(_cursorIndexOfCalibrationRef);
            }
            final String _item_16;
            if (_cursor.isNull(_cursorIndexOfCorrectionSource)) {
              _item_16 = null;
            } else {
              _item_16 = _cursor.getString(_cursorIndexOfCorrectionSource);
            }
            final Double _item_17;
            if (_cursor.isNull(_cursorIndexOfRtkSigmaHM)) {
              _item_17 = null;
            } else {
              _item_17 = _cursor.getDouble(_cursorIndexOfRtkSigmaHM);
            }
            final Double _item_18;
            if (_cursor.isNull(_cursorIndexOfRtkSigmaVM)) {
              _item_18 = null;
            } else {
              _item_18 = _cursor.getDouble(_cursorIndexOfRtkSigmaVM);
            }
            final Double _item_19;
            if (_cursor.isNull(_cursorIndexOfHdop)) {
              _item_19 = null;
            } else {
              _item_19 = _cursor.getDouble(_cursorIndexOfHdop);
            }
            final Double _item_20;
            if (_cursor.isNull(_cursorIndexOfPdop)) {
              _item_20 = null;
            } else {
              _item_20 = _cursor.getDouble(_cursorIndexOfPdop);
            }
            final Integer _item_21;
            if (_cursor.isNull(_cursorIndexOfSatCount)) {
              _item_21 = null;
            } else {
              _item_21 = _cursor.getInt(_cursorIndexOfSatCount);
            }
            final Integer _item_22;
            if (_cursor.isNull(_cursorIndexOfEpochs)) {
              _item_22 = null;
            } else {
              _item_22 = _cursor.getInt(_cursorIndexOfEpochs);
            }
            final String _item_23;
            if (_cursor.isNull(_cursorIndexOfCoordSystem)) {
              _item_23 = null;
            } else {
              _item_23 = _cursor.getString(_cursorIndexOfCoordSystem);
            }
            final InspectionPointEntity _item_24 = new InspectionPointEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14,_item_15,_item_16,_item_17,_item_18,_item_19,_item_20,_item_21,_item_22,_item_23);
            _result.add(_item_24);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every defect across all points, oldest createdAt first, using the same column mapping
  // as defectsOf.
  @Override
  public Object allDefects(final Continuation<? super List<DefectRecordEntity>> $completion) {
    // Sorts by createdAt ascending across all points. Defects of different points can appear
    // interleaved.
    final String _sql = "SELECT * FROM defect_records ORDER BY createdAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DefectRecordEntity>>() {
      @Override
      @NonNull
      public List<DefectRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPointId = CursorUtil.getColumnIndexOrThrow(_cursor, "pointId");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfMeasuredValueMm = CursorUtil.getColumnIndexOrThrow(_cursor, "measuredValueMm");
          final int _cursorIndexOfDistanceMm = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceMm");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfDefectGrade = CursorUtil.getColumnIndexOrThrow(_cursor, "defectGrade");
          final int _cursorIndexOfGradeSource = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeSource");
          final int _cursorIndexOfDefectBasis = CursorUtil.getColumnIndexOrThrow(_cursor, "defectBasis");
          final int _cursorIndexOfStateQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "stateQuantity");
          final int _cursorIndexOfStateQuantityValue = CursorUtil.getColumnIndexOrThrow(_cursor, "stateQuantityValue");
          final int _cursorIndexOfStateQuantityUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "stateQuantityUnit");
          final int _cursorIndexOfEquipmentBrand = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentBrand");
          final int _cursorIndexOfEquipmentModel = CursorUtil.getColumnIndexOrThrow(_cursor, "equipmentModel");
          final int _cursorIndexOfComponentCode = CursorUtil.getColumnIndexOrThrow(_cursor, "componentCode");
          final int _cursorIndexOfComponentPath = CursorUtil.getColumnIndexOrThrow(_cursor, "componentPath");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFoundAt = CursorUtil.getColumnIndexOrThrow(_cursor, "foundAt");
          final int _cursorIndexOfPlannedFixAt = CursorUtil.getColumnIndexOrThrow(_cursor, "plannedFixAt");
          final int _cursorIndexOfFixedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "fixedAt");
          final int _cursorIndexOfFixResult = CursorUtil.getColumnIndexOrThrow(_cursor, "fixResult");
          final int _cursorIndexOfAcceptance = CursorUtil.getColumnIndexOrThrow(_cursor, "acceptance");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDeadlineAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deadlineAt");
          final List<DefectRecordEntity> _result = new ArrayList<DefectRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfPointId);
            final String _item_2;
            _item_2 = _cursor.getString(_cursorIndexOfCategory);
            final String _item_3;
            _item_3 = _cursor.getString(_cursorIndexOfSeverity);
            final String _item_4;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item_4 = null;
            } else {
              _item_4 = _cursor.getString(_cursorIndexOfDescription);
            }
            final Integer _item_5;
            if (_cursor.isNull(_cursorIndexOfMeasuredValueMm)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getInt(_cursorIndexOfMeasuredValueMm);
            }
            final Integer _item_6;
            if (_cursor.isNull(_cursorIndexOfDistanceMm)) {
              _item_6 = null;
            } else {
              _item_6 = _cursor.getInt(_cursorIndexOfDistanceMm);
            }
            final long _item_7;
            _item_7 = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _item_8;
            if (_cursor.isNull(_cursorIndexOfDefectGrade)) {
              _item_8 = null;
            } else {
              _item_8 = _cursor.getString(_cursorIndexOfDefectGrade);
            }
            final String _item_9;
            if (_cursor.isNull(_cursorIndexOfGradeSource)) {
              _item_9 = null;
            } else {
              _item_9 = _cursor.getString(_cursorIndexOfGradeSource);
            }
            final String _item_10;
            if (_cursor.isNull(_cursorIndexOfDefectBasis)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getString(_cursorIndexOfDefectBasis);
            }
            final String _item_11;
            if (_cursor.isNull(_cursorIndexOfStateQuantity)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getString(_cursorIndexOfStateQuantity);
            }
            final Double _item_12;
            if (_cursor.isNull(_cursorIndexOfStateQuantityValue)) {
              _item_12 = null;
            } else {
              _item_12 = _cursor.getDouble(_cursorIndexOfStateQuantityValue);
            }
            final String _item_13;
            if (_cursor.isNull(_cursorIndexOfStateQuantityUnit)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getString(_cursorIndexOfStateQuantityUnit);
            }
            final String _item_14;
            if (_cursor.isNull(_cursorIndexOfEquipmentBrand)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getString(_cursorIndexOfEquipmentBrand);
            }
            final String _item_15;
            if (_cursor.isNull(_cursorIndexOfEquipmentModel)) {
              _item_15 = null;
            } else {
              _item_15 = _cursor.getString(_cursorIndexOfEquipmentModel);
            }
            final String _item_16;
            if (_cursor.isNull(_cursorIndexOfComponentCode)) {
              _item_16 = null;
            } else {
              _item_16 = _cursor.getString(_cursorIndexOfComponentCode);
            }
            final String _item_17;
            if (_cursor.isNull(_cursorIndexOfComponentPath)) {
              _item_17 = null;
            } else {
              _item_17 = _cursor.getString(_cursorIndexOfComponentPath);
            }
            final String _item_18;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item_18 = null;
            } else {
              _item_18 = _cursor.getString(_cursorIndexOfStatus);
            }
            final Long _item_19;
            if (_cursor.isNull(_cursorIndexOfFoundAt)) {
              _item_19 = null;
            } else {
              _item_19 = _cursor.getLong(_cursorIndexOfFoundAt);
            }
            final Long _item_20;
            if (_cursor.isNull(_cursorIndexOfPlannedFixAt)) {
              _item_20 = null;
            } else {
              _item_20 = _cursor.getLong(_cursorIndexOfPlannedFixAt);
            }
            final Long _item_21;
            if (_cursor.isNull(_cursorIndexOfFixedAt)) {
              _item_21 = null;
            } else {
              _item_21 = _cursor.getLong(_cursorIndexOfFixedAt);
            }
            final String _item_22;
            if (_cursor.isNull(_cursorIndexOfFixResult)) {
              _item_22 = null;
            } else {
              _item_22 = _cursor.getString(_cursorIndexOfFixResult);
            }
            final String _item_23;
            if (_cursor.isNull(_cursorIndexOfAcceptance)) {
              _item_23 = null;
            } else {
              _item_23 = _cursor.getString(_cursorIndexOfAcceptance);
            }
            final Long _item_24;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _item_24 = null;
            } else {
              _item_24 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Long _item_25;
            if (_cursor.isNull(_cursorIndexOfDeadlineAt)) {
              _item_25 = null;
            } else {
              _item_25 = _cursor.getLong(_cursorIndexOfDeadlineAt);
            }
            final DefectRecordEntity _item_26 = new DefectRecordEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14,_item_15,_item_16,_item_17,_item_18,_item_19,_item_20,_item_21,_item_22,_item_23,_item_24,_item_25);
            _result.add(_item_26);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because no column needs a type converter: every field maps directly to
  // text, integer or real storage through the binders and cursor reads above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
