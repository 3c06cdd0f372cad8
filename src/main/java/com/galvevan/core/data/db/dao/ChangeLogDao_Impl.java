/*
 * Room-style implementation of ChangeLogDao, written by hand the way Room 2.6 generates it (this
 * build runs no annotation processor). Every query suspends through CoroutinesRoom.execute; reads
 * take a pooled RoomSQLiteQuery and map cursor rows column by column into
 * GeometryChangeRecordEntity, and writes run inside an explicit transaction. The SQL is the DAO's,
 * over the `geometry_change_records` columns of PipelineDatabase_Impl.createAllTables.
 */
package com.galvevan.core.data.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galvevan.core.data.db.entity.GeometryChangeRecordEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Rows are write-once from this DAO's side. insert never overwrites an existing id, and markState
 * is the only method that changes a stored row, touching only its syncState.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChangeLogDao_Impl implements ChangeLogDao {
  // Database that all statements run against, including the statement markState compiles on each
  // call.
  private final RoomDatabase __db;

  // Created once and reused by insert; it holds the INSERT OR IGNORE text below together with the
  // binding of all sixteen fields.
  private final EntityInsertionAdapter<GeometryChangeRecordEntity> __insertionAdapterOfGeometryChangeRecordEntity;

  // Only stores the database and builds the adapter; nothing is read or written until a method is
  // called.
  public ChangeLogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGeometryChangeRecordEntity = new EntityInsertionAdapter<GeometryChangeRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE keeps the first row written for an id. A record whose id is already stored is
        // dropped without an error and insert still returns normally, so the caller cannot tell
        // from the result that nothing was written. The sixteen columns are bound 1 to 16 in this
        // order by bind below.
        return "INSERT OR IGNORE INTO `geometry_change_records` (`id`,`areaId`,`segmentId`,`operation`,`beforeJson`,`afterJson`,`rtkTier`,`hdop`,`satellites`,`calibrationRef`,`operator`,`deviceFingerprint`,`appVersion`,`appliedAt`,`syncState`,`note`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GeometryChangeRecordEntity entity) {
        // id, areaId, segmentId and operation are bound without a null check, as are afterJson,
        // appliedAt and syncState further down; every other column may be stored as NULL.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getSegmentId());
        statement.bindString(4, entity.getOperation());
        // beforeJson may be null while afterJson may not. A null here is stored as SQL NULL, and
        // the query methods read it back as null.
        if (entity.getBeforeJson() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getBeforeJson());
        }
        statement.bindString(6, entity.getAfterJson());
        // rtkTier, calibrationRef, operator, deviceFingerprint, appVersion and note are optional
        // texts. Each null becomes SQL NULL rather than an empty string, so readers can tell an
        // absent value from a blank one.
        if (entity.getRtkTier() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRtkTier());
        }
        // hdop is a boxed Double and satellites a boxed Integer so that they can be absent. After
        // the null check they are unboxed: hdop is bound as a REAL and satellites is widened to
        // long for bindLong.
        if (entity.getHdop() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getHdop());
        }
        if (entity.getSatellites() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSatellites());
        }
        if (entity.getCalibrationRef() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCalibrationRef());
        }
        if (entity.getOperator() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getOperator());
        }
        if (entity.getDeviceFingerprint() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDeviceFingerprint());
        }
        if (entity.getAppVersion() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getAppVersion());
        }
        // appliedAt is the sort key of changesOf and recent. syncState is the column that pending,
        // countPending and markState filter on.
        statement.bindLong(14, entity.getAppliedAt());
        statement.bindString(15, entity.getSyncState());
        if (entity.getNote() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getNote());
        }
      }
    };
  }

  // Runs in its own transaction. If the insert throws, setTransactionSuccessful is skipped,
  // endTransaction rolls back and the exception reaches the caller. An ignored duplicate id is not
  // an error and commits as an empty change.
  @Override
  @Nullable
  public Object insert(@NonNull final GeometryChangeRecordEntity record, @NonNull final Continuation<? super Unit> $completion) {
    // true marks the callable as a write, so CoroutinesRoom.execute runs it on Room's transaction
    // dispatcher rather than the plain query one.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGeometryChangeRecordEntity.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // History of one segment, oldest first by appliedAt. Records with the same appliedAt have no
  // defined order between them, and an unknown segmentId gives an empty list.
  @Override
  @Nullable
  public Object changesOf(@NonNull final String segmentId, @NonNull final Continuation<? super List<GeometryChangeRecordEntity>> $completion) {
    final String _sql = "SELECT * FROM geometry_change_records WHERE segmentId = ? ORDER BY appliedAt";
    // One argument, the segment id, which is bound as text at index 1 just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, segmentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks this as a read; the cancellation signal ties the call to cancellation of the
    // calling coroutine.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GeometryChangeRecordEntity>>() {
      @Override
      @NonNull
      public List<GeometryChangeRecordEntity> call() throws Exception {
        // The cursor is read directly, with no copy, and is closed in finally together with the
        // release of the pooled query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // All sixteen columns are resolved by name once before the loop. A missing column throws
          // here rather than shifting values into the wrong fields.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfBeforeJson = CursorUtil.getColumnIndexOrThrow(_cursor, "beforeJson");
          final int _cursorIndexOfAfterJson = CursorUtil.getColumnIndexOrThrow(_cursor, "afterJson");
          final int _cursorIndexOfRtkTier = CursorUtil.getColumnIndexOrThrow(_cursor, "rtkTier");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfCalibrationRef = CursorUtil.getColumnIndexOrThrow(_cursor, "calibrationRef");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfDeviceFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceFingerprint");
          final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
          final int _cursorIndexOfAppliedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "appliedAt");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          // Presized from getCount so the list does not resize while it fills.
          final List<GeometryChangeRecordEntity> _result = new ArrayList<GeometryChangeRecordEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so an empty result never enters the loop and
          // an empty list is returned.
          while (_cursor.moveToNext()) {
            final GeometryChangeRecordEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpSegmentId;
            _tmpSegmentId = _cursor.getString(_cursorIndexOfSegmentId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpBeforeJson;
            if (_cursor.isNull(_cursorIndexOfBeforeJson)) {
              _tmpBeforeJson = null;
            } else {
              _tmpBeforeJson = _cursor.getString(_cursorIndexOfBeforeJson);
            }
            // afterJson is read without an isNull check because insert always binds it as text.
            final String _tmpAfterJson;
            _tmpAfterJson = _cursor.getString(_cursorIndexOfAfterJson);
            final String _tmpRtkTier;
            if (_cursor.isNull(_cursorIndexOfRtkTier)) {
              _tmpRtkTier = null;
            } else {
              _tmpRtkTier = _cursor.getString(_cursorIndexOfRtkTier);
            }
            // getDouble returns a primitive, which cannot carry NULL, so isNull is checked first
            // to keep an absent hdop null; satellites below follows the same rule with getInt.
            final Double _tmpHdop;
            if (_cursor.isNull(_cursorIndexOfHdop)) {
              _tmpHdop = null;
            } else {
              _tmpHdop = _cursor.getDouble(_cursorIndexOfHdop);
            }
            final Integer _tmpSatellites;
            if (_cursor.isNull(_cursorIndexOfSatellites)) {
              _tmpSatellites = null;
            } else {
              _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
            }
            final String _tmpCalibrationRef;
            if (_cursor.isNull(_cursorIndexOfCalibrationRef)) {
              _tmpCalibrationRef = null;
            } else {
              _tmpCalibrationRef = _cursor.getString(_cursorIndexOfCalibrationRef);
            }
            final String _tmpOperator;
            if (_cursor.isNull(_cursorIndexOfOperator)) {
              _tmpOperator = null;
            } else {
              _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            }
            final String _tmpDeviceFingerprint;
            if (_cursor.isNull(_cursorIndexOfDeviceFingerprint)) {
              _tmpDeviceFingerprint = null;
            } else {
              _tmpDeviceFingerprint = _cursor.getString(_cursorIndexOfDeviceFingerprint);
            }
            final String _tmpAppVersion;
            if (_cursor.isNull(_cursorIndexOfAppVersion)) {
              _tmpAppVersion = null;
            } else {
              _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
            }
            final long _tmpAppliedAt;
            _tmpAppliedAt = _cursor.getLong(_cursorIndexOfAppliedAt);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            // Sixteen positional arguments in GeometryChangeRecordEntity's constructor order. The
            // same mapping is repeated in recent and pending, so a new column has to be added in
            // all three.
            _item = new GeometryChangeRecordEntity(_tmpId,_tmpAreaId,_tmpSegmentId,_tmpOperation,_tmpBeforeJson,_tmpAfterJson,_tmpRtkTier,_tmpHdop,_tmpSatellites,_tmpCalibrationRef,_tmpOperator,_tmpDeviceFingerprint,_tmpAppVersion,_tmpAppliedAt,_tmpSyncState,_tmpNote);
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

  // Newest first, at most limit rows. SQLite treats a negative LIMIT as no limit, so -1 returns
  // every record, and 0 returns an empty list. Example: limit 20 over 50 stored records gives the
  // 20 with the largest appliedAt.
  @Override
  @Nullable
  public Object recent(final int limit, @NonNull final Continuation<? super List<GeometryChangeRecordEntity>> $completion) {
    // The LIMIT is applied after the descending sort, so the rows that are kept are the newest
    // ones.
    final String _sql = "SELECT * FROM geometry_change_records ORDER BY appliedAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int limit is widened to long for bindLong without loss.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GeometryChangeRecordEntity>>() {
      @Override
      @NonNull
      public List<GeometryChangeRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfBeforeJson = CursorUtil.getColumnIndexOrThrow(_cursor, "beforeJson");
          final int _cursorIndexOfAfterJson = CursorUtil.getColumnIndexOrThrow(_cursor, "afterJson");
          final int _cursorIndexOfRtkTier = CursorUtil.getColumnIndexOrThrow(_cursor, "rtkTier");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfCalibrationRef = CursorUtil.getColumnIndexOrThrow(_cursor, "calibrationRef");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfDeviceFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceFingerprint");
          final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
          final int _cursorIndexOfAppliedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "appliedAt");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          // The list is presized from the cursor, which never holds more than limit rows for a
          // non-negative limit.
          final List<GeometryChangeRecordEntity> _result = new ArrayList<GeometryChangeRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GeometryChangeRecordEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpSegmentId;
            _tmpSegmentId = _cursor.getString(_cursorIndexOfSegmentId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpBeforeJson;
            if (_cursor.isNull(_cursorIndexOfBeforeJson)) {
              _tmpBeforeJson = null;
            } else {
              _tmpBeforeJson = _cursor.getString(_cursorIndexOfBeforeJson);
            }
            final String _tmpAfterJson;
            _tmpAfterJson = _cursor.getString(_cursorIndexOfAfterJson);
            final String _tmpRtkTier;
            if (_cursor.isNull(_cursorIndexOfRtkTier)) {
              _tmpRtkTier = null;
            } else {
              _tmpRtkTier = _cursor.getString(_cursorIndexOfRtkTier);
            }
            final Double _tmpHdop;
            if (_cursor.isNull(_cursorIndexOfHdop)) {
              _tmpHdop = null;
            } else {
              _tmpHdop = _cursor.getDouble(_cursorIndexOfHdop);
            }
            final Integer _tmpSatellites;
            if (_cursor.isNull(_cursorIndexOfSatellites)) {
              _tmpSatellites = null;
            } else {
              _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
            }
            final String _tmpCalibrationRef;
            if (_cursor.isNull(_cursorIndexOfCalibrationRef)) {
              _tmpCalibrationRef = null;
            } else {
              _tmpCalibrationRef = _cursor.getString(_cursorIndexOfCalibrationRef);
            }
            final String _tmpOperator;
            if (_cursor.isNull(_cursorIndexOfOperator)) {
              _tmpOperator = null;
            } else {
              _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            }
            final String _tmpDeviceFingerprint;
            if (_cursor.isNull(_cursorIndexOfDeviceFingerprint)) {
              _tmpDeviceFingerprint = null;
            } else {
              _tmpDeviceFingerprint = _cursor.getString(_cursorIndexOfDeviceFingerprint);
            }
            final String _tmpAppVersion;
            if (_cursor.isNull(_cursorIndexOfAppVersion)) {
              _tmpAppVersion = null;
            } else {
              _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
            }
            final long _tmpAppliedAt;
            _tmpAppliedAt = _cursor.getLong(_cursorIndexOfAppliedAt);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            // Uses the same positional order as changesOf and pending; keep the three copies in
            // step.
            _item = new GeometryChangeRecordEntity(_tmpId,_tmpAreaId,_tmpSegmentId,_tmpOperation,_tmpBeforeJson,_tmpAfterJson,_tmpRtkTier,_tmpHdop,_tmpSatellites,_tmpCalibrationRef,_tmpOperator,_tmpDeviceFingerprint,_tmpAppVersion,_tmpAppliedAt,_tmpSyncState,_tmpNote);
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

  // Returns records whose syncState is exactly 'LOCAL'. SQLite's = on text is case-sensitive by
  // default, so 'local' would not match. There is no ORDER BY, so callers that need appliedAt
  // order must sort the result themselves.
  @Override
  @Nullable
  public Object pending(@NonNull final Continuation<? super List<GeometryChangeRecordEntity>> $completion) {
    // The state is a literal in the SQL, so the query is acquired with zero arguments and nothing
    // is bound.
    final String _sql = "SELECT * FROM geometry_change_records WHERE syncState = 'LOCAL'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GeometryChangeRecordEntity>>() {
      @Override
      @NonNull
      public List<GeometryChangeRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentId");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfBeforeJson = CursorUtil.getColumnIndexOrThrow(_cursor, "beforeJson");
          final int _cursorIndexOfAfterJson = CursorUtil.getColumnIndexOrThrow(_cursor, "afterJson");
          final int _cursorIndexOfRtkTier = CursorUtil.getColumnIndexOrThrow(_cursor, "rtkTier");
          final int _cursorIndexOfHdop = CursorUtil.getColumnIndexOrThrow(_cursor, "hdop");
          final int _cursorIndexOfSatellites = CursorUtil.getColumnIndexOrThrow(_cursor, "satellites");
          final int _cursorIndexOfCalibrationRef = CursorUtil.getColumnIndexOrThrow(_cursor, "calibrationRef");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfDeviceFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceFingerprint");
          final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
          final int _cursorIndexOfAppliedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "appliedAt");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final List<GeometryChangeRecordEntity> _result = new ArrayList<GeometryChangeRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GeometryChangeRecordEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpSegmentId;
            _tmpSegmentId = _cursor.getString(_cursorIndexOfSegmentId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpBeforeJson;
            if (_cursor.isNull(_cursorIndexOfBeforeJson)) {
              _tmpBeforeJson = null;
            } else {
              _tmpBeforeJson = _cursor.getString(_cursorIndexOfBeforeJson);
            }
            final String _tmpAfterJson;
            _tmpAfterJson = _cursor.getString(_cursorIndexOfAfterJson);
            final String _tmpRtkTier;
            if (_cursor.isNull(_cursorIndexOfRtkTier)) {
              _tmpRtkTier = null;
            } else {
              _tmpRtkTier = _cursor.getString(_cursorIndexOfRtkTier);
            }
            final Double _tmpHdop;
            if (_cursor.isNull(_cursorIndexOfHdop)) {
              _tmpHdop = null;
            } else {
              _tmpHdop = _cursor.getDouble(_cursorIndexOfHdop);
            }
            final Integer _tmpSatellites;
            if (_cursor.isNull(_cursorIndexOfSatellites)) {
              _tmpSatellites = null;
            } else {
              _tmpSatellites = _cursor.getInt(_cursorIndexOfSatellites);
            }
            final String _tmpCalibrationRef;
            if (_cursor.isNull(_cursorIndexOfCalibrationRef)) {
              _tmpCalibrationRef = null;
            } else {
              _tmpCalibrationRef = _cursor.getString(_cursorIndexOfCalibrationRef);
            }
            final String _tmpOperator;
            if (_cursor.isNull(_cursorIndexOfOperator)) {
              _tmpOperator = null;
            } else {
              _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            }
            final String _tmpDeviceFingerprint;
            if (_cursor.isNull(_cursorIndexOfDeviceFingerprint)) {
              _tmpDeviceFingerprint = null;
            } else {
              _tmpDeviceFingerprint = _cursor.getString(_cursorIndexOfDeviceFingerprint);
            }
            final String _tmpAppVersion;
            if (_cursor.isNull(_cursorIndexOfAppVersion)) {
              _tmpAppVersion = null;
            } else {
              _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
            }
            final long _tmpAppliedAt;
            _tmpAppliedAt = _cursor.getLong(_cursorIndexOfAppliedAt);
            // syncState is read without a null check because insert always binds it as text.
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            _item = new GeometryChangeRecordEntity(_tmpId,_tmpAreaId,_tmpSegmentId,_tmpOperation,_tmpBeforeJson,_tmpAfterJson,_tmpRtkTier,_tmpHdop,_tmpSatellites,_tmpCalibrationRef,_tmpOperator,_tmpDeviceFingerprint,_tmpAppVersion,_tmpAppliedAt,_tmpSyncState,_tmpNote);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Released in finally on both the normal and the throwing path, so the pooled query
          // object goes back to Room's pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Uses the same WHERE clause as pending, so both agree at any one moment. A write that lands
  // between the two calls can make the count and the list differ.
  @Override
  @Nullable
  public Object countPending(@NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM geometry_change_records WHERE syncState = 'LOCAL'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row even when nothing matches, and that row holds 0; the else
          // branch returns 0 as well.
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

  // Sets syncState on every record whose id is in ids and returns how many rows changed. Unknown
  // ids are skipped and not counted, and an id listed twice counts once. Example: ids [a, b, x],
  // where x is not stored, gives 2.
  @Override
  @Nullable
  public Object markState(final List<String> ids, @NonNull final String syncState, @NonNull final Continuation<? super Integer> $completion) {
    // true marks the update as a write, so it runs on Room's transaction dispatcher.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The SQL is built on each call because the number of IN placeholders depends on ids.size.
        // That is why this method compiles a statement directly instead of taking a pooled query.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE geometry_change_records SET syncState = ? WHERE id IN (");
        final int _inputSize = ids.size();
        // One ? is appended per id, separated by commas, so 3 ids end the statement in IN (?,?,?).
        // With no ids the list is IN (), which SQLite accepts and which matches no row, so 0 is
        // returned. ids.size plus one must stay within SQLite's limit on bound parameters, or
        // compileStatement throws.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // Argument 1 is the new state, matching the ? after SET. The ids follow from index 2 in
        // list order, matching the IN list.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, syncState);
        _argIndex++;
        for (String _item : ids) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        // Only the execution is inside the transaction; building and binding happen before it.
        // setTransactionSuccessful lets endTransaction commit, and a throw from
        // executeUpdateDelete rolls back instead.
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns the number of rows the UPDATE changed, which is boxed to
          // Integer here.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Total of all change records whatever their syncState, unlike countPending, which counts only
  // 'LOCAL' rows.
  @Override
  @Nullable
  public Object count(@NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM geometry_change_records";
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

  // Empty because every column maps to a String, long, Double or Integer, and none of them needs a
  // type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
