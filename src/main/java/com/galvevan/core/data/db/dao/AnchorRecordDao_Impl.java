/*
 * Stores and reads anchor records in the SQLite table anchor_records through Room, with every
 * operation taking a Continuation and handing a Callable to CoroutinesRoom.execute. Writes
 * (insertAll, upsert) run inside an explicit transaction on the shared RoomDatabase. Reads
 * (byArea, all, count) take a RoomSQLiteQuery from the pool, run it with a cancellation signal and
 * turn each cursor row back into an AnchorRecordEntity. The constructor builds the binding
 * adapters that both write methods depend on. The placeholder order in every bind method must
 * match the column list in its SQL string.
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

import com.galvevan.core.data.db.entity.AnchorRecordEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnchorRecordDao_Impl implements AnchorRecordDao {
  // Shared by every operation: the transactions, the adapters and the queries all go through this
  // one database.
  private final RoomDatabase __db;

  // Only insertAll uses this adapter, and its INSERT OR ABORT makes an existing id fail the
  // statement with an exception rather than replace the row.
  private final EntityInsertionAdapter<AnchorRecordEntity> __insertionAdapterOfAnchorRecordEntity;

  // Only upsert uses this adapter. It pairs a plain insert with an update keyed on id.
  private final EntityUpsertionAdapter<AnchorRecordEntity> __upsertionAdapterOfAnchorRecordEntity;

  public AnchorRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnchorRecordEntity = new EntityInsertionAdapter<AnchorRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // This column order fixes placeholders 1 to 8, which bind below fills in the same order.
        return "INSERT OR ABORT INTO `anchor_records` (`id`,`areaId`,`kind`,`markerName`,`poseJson`,`alignmentId`,`validRadiusM`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AnchorRecordEntity entity) {
        // id, areaId, kind, poseJson and createdAt are bound without null checks, so the entity
        // must supply values for them. markerName, alignmentId and validRadiusM become SQL NULL
        // when absent.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getKind());
        if (entity.getMarkerName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMarkerName());
        }
        statement.bindString(5, entity.getPoseJson());
        if (entity.getAlignmentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAlignmentId());
        }
        if (entity.getValidRadiusM() == null) {
          statement.bindNull(7);
        } else {
          // The Float is widened to double for storage, and the reads narrow it back with
          // getFloat. For example, 0.1f is stored as 0.10000000149011612 and reads back as 0.1f.
          statement.bindDouble(7, entity.getValidRadiusM());
        }
        statement.bindLong(8, entity.getCreatedAt());
      }
    };
    // EntityUpsertionAdapter tries this insert first. The insert has no conflict clause, so an
    // existing id raises a unique-constraint failure, and the adapter then runs the UPDATE below
    // for that record.
    this.__upsertionAdapterOfAnchorRecordEntity = new EntityUpsertionAdapter<>(new EntityInsertionAdapter<AnchorRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `anchor_records` (`id`,`areaId`,`kind`,`markerName`,`poseJson`,`alignmentId`,`validRadiusM`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AnchorRecordEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getKind());
        if (entity.getMarkerName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMarkerName());
        }
        statement.bindString(5, entity.getPoseJson());
        if (entity.getAlignmentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAlignmentId());
        }
        if (entity.getValidRadiusM() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getValidRadiusM());
        }
        statement.bindLong(8, entity.getCreatedAt());
      }
    }, new EntityDeletionOrUpdateAdapter<AnchorRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Setting id to itself is harmless, because placeholders 1 and 9 both receive the entity's
        // id.
        return "UPDATE `anchor_records` SET `id` = ?,`areaId` = ?,`kind` = ?,`markerName` = ?,`poseJson` = ?,`alignmentId` = ?,`validRadiusM` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AnchorRecordEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getKind());
        if (entity.getMarkerName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMarkerName());
        }
        statement.bindString(5, entity.getPoseJson());
        if (entity.getAlignmentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAlignmentId());
        }
        if (entity.getValidRadiusM() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getValidRadiusM());
        }
        statement.bindLong(8, entity.getCreatedAt());
        // Placeholder 9 is the WHERE key. It matches the row with the same id, so the update
        // changes every other column but never the row's identity.
        statement.bindString(9, entity.getId());
      }
    });
  }

  @Override
  @Nullable
  public Object insertAll(@NonNull final List<AnchorRecordEntity> records,
      @NonNull final Continuation<? super Unit> $completion) {
    // The true flag marks this as a transactional write for CoroutinesRoom, which runs the
    // callable in a transaction context off the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole list shares one transaction. If the second of three records reuses a stored
        // id, the abort throws, setTransactionSuccessful is skipped and none of the three is kept.
        // An empty list commits nothing and still returns Unit.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAnchorRecordEntity.insert(records);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs on success and on failure. Without setTransactionSuccessful it rolls back, so a
          // failed write never leaves a transaction open.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object upsert(@NonNull final AnchorRecordEntity record,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Wrapping the single upsert keeps its possible insert-then-update pair inside one
        // transaction.
        __db.beginTransaction();
        try {
          __upsertionAdapterOfAnchorRecordEntity.upsert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object byArea(@NonNull final String areaId,
      @NonNull final Continuation<? super List<AnchorRecordEntity>> $completion) {
    // Rows come newest first by createdAt. Rows with equal createdAt have no defined relative
    // order.
    final String _sql = "SELECT * FROM anchor_records WHERE areaId = ? ORDER BY createdAt DESC";
    // The statement is borrowed from Room's pool with one bind slot. It must be released, which
    // the finally block does after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, areaId);
    // The signal lets cancellation of the calling coroutine interrupt the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means the read runs without a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AnchorRecordEntity>>() {
      @Override
      @NonNull
      public List<AnchorRecordEntity> call() throws Exception {
        // The false argument reads the cursor directly rather than as a copied window. The cursor
        // must therefore be consumed before the finally block closes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once, before the loop. A missing column throws
          // here, not midway through the rows.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfMarkerName = CursorUtil.getColumnIndexOrThrow(_cursor, "markerName");
          final int _cursorIndexOfPoseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "poseJson");
          final int _cursorIndexOfAlignmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "alignmentId");
          final int _cursorIndexOfValidRadiusM = CursorUtil.getColumnIndexOrThrow(_cursor, "validRadiusM");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // The list is presized to the row count. An area with no rows yields an empty list,
          // never null.
          final List<AnchorRecordEntity> _result = new ArrayList<AnchorRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AnchorRecordEntity _item;
            final String _tmpId;
            // Columns written without null checks are read back directly. Only the three nullable
            // columns get isNull guards below.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpMarkerName;
            if (_cursor.isNull(_cursorIndexOfMarkerName)) {
              _tmpMarkerName = null;
            } else {
              _tmpMarkerName = _cursor.getString(_cursorIndexOfMarkerName);
            }
            final String _tmpPoseJson;
            _tmpPoseJson = _cursor.getString(_cursorIndexOfPoseJson);
            final String _tmpAlignmentId;
            if (_cursor.isNull(_cursorIndexOfAlignmentId)) {
              _tmpAlignmentId = null;
            } else {
              _tmpAlignmentId = _cursor.getString(_cursorIndexOfAlignmentId);
            }
            final Float _tmpValidRadiusM;
            if (_cursor.isNull(_cursorIndexOfValidRadiusM)) {
              _tmpValidRadiusM = null;
            } else {
              // This reads back the double stored through bindDouble, narrowing it to float.
              _tmpValidRadiusM = _cursor.getFloat(_cursorIndexOfValidRadiusM);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Arguments follow the entity constructor's order, which here matches the table column
            // order.
            _item = new AnchorRecordEntity(_tmpId,_tmpAreaId,_tmpKind,_tmpMarkerName,_tmpPoseJson,_tmpAlignmentId,_tmpValidRadiusM,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor closes before the statement goes back to the pool, so a pooled statement is
          // never reused while its cursor is open. Each call acquires a fresh one.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object all(
      @NonNull final Continuation<? super List<AnchorRecordEntity>> $completion) {
    // Same newest-first ordering and row mapping as byArea, but with no area filter.
    final String _sql = "SELECT * FROM anchor_records ORDER BY createdAt DESC";
    // Zero bind slots, since the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AnchorRecordEntity>>() {
      @Override
      @NonNull
      public List<AnchorRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfMarkerName = CursorUtil.getColumnIndexOrThrow(_cursor, "markerName");
          final int _cursorIndexOfPoseJson = CursorUtil.getColumnIndexOrThrow(_cursor, "poseJson");
          final int _cursorIndexOfAlignmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "alignmentId");
          final int _cursorIndexOfValidRadiusM = CursorUtil.getColumnIndexOrThrow(_cursor, "validRadiusM");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // This mapping loop duplicates the one in byArea. A column change to AnchorRecordEntity
          // has to be made in both places.
          final List<AnchorRecordEntity> _result = new ArrayList<AnchorRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AnchorRecordEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpMarkerName;
            if (_cursor.isNull(_cursorIndexOfMarkerName)) {
              _tmpMarkerName = null;
            } else {
              _tmpMarkerName = _cursor.getString(_cursorIndexOfMarkerName);
            }
            final String _tmpPoseJson;
            _tmpPoseJson = _cursor.getString(_cursorIndexOfPoseJson);
            final String _tmpAlignmentId;
            if (_cursor.isNull(_cursorIndexOfAlignmentId)) {
              _tmpAlignmentId = null;
            } else {
              _tmpAlignmentId = _cursor.getString(_cursorIndexOfAlignmentId);
            }
            final Float _tmpValidRadiusM;
            if (_cursor.isNull(_cursorIndexOfValidRadiusM)) {
              _tmpValidRadiusM = null;
            } else {
              _tmpValidRadiusM = _cursor.getFloat(_cursorIndexOfValidRadiusM);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new AnchorRecordEntity(_tmpId,_tmpAreaId,_tmpKind,_tmpMarkerName,_tmpPoseJson,_tmpAlignmentId,_tmpValidRadiusM,_tmpCreatedAt);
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

  @Override
  @Nullable
  public Object count(@NonNull final Continuation<? super Integer> $completion) {
    // COUNT(*) returns exactly one row, which is 0 for an empty table.
    final String _sql = "SELECT COUNT(*) FROM anchor_records";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // moveToFirst normally succeeds for COUNT(*). The else branch only guards an empty
          // cursor and reports 0.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is read by position 0 because the aggregate column has no entity name.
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
