/*
 * Room-style implementation of RecordingDatasetDao, written by hand the way Room 2.6 generates it
 * (this build runs no annotation processor). Every query suspends through CoroutinesRoom.execute;
 * reads take a pooled RoomSQLiteQuery and map cursor rows column by column into
 * RecordingDatasetEntity, and writes run inside an explicit transaction. The SQL is the DAO's,
 * over the `recording_datasets` columns of PipelineDatabase_Impl.createAllTables.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galvevan.core.data.db.entity.RecordingDatasetEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Stores and loads RecordingDatasetEntity rows of the recording_datasets table for suspend
 * callers, using the same read and write paths as the marker DAO. Reads bind their arguments, pass
 * a Callable to CoroutinesRoom.execute, map each cursor row by column name, and free the cursor
 * and the pooled query in finally. Writes go through one shared insertion adapter inside an
 * explicit transaction. Of the thirteen columns, one is a boolean stored as 0 or 1 and one, notes,
 * is given a null branch; the rest are bound directly. The lookup by id resolves to one entity or
 * null, all lists rows with the largest createdAt first, and count returns the row total.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RecordingDatasetDao_Impl implements RecordingDatasetDao {
  // Database used for every query and for the explicit transactions that wrap the writes.
  private final RoomDatabase __db;

  // Built once and shared by upsert and insertAll, so both writes bind rows the same way and
  // follow the same conflict rule.
  private final EntityInsertionAdapter<RecordingDatasetEntity> __insertionAdapterOfRecordingDatasetEntity;

  // Only wires up the database and the adapter; no statement runs against the database here.
  public RecordingDatasetDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecordingDatasetEntity = new EntityInsertionAdapter<RecordingDatasetEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that clashes on a unique or primary-key constraint replaces the
        // stored row instead of failing. The thirteen placeholders follow this column order, and
        // bind must match it exactly.
        return "INSERT OR REPLACE INTO `recording_datasets` (`id`,`name`,`dirPath`,`durationMs`,`cameraTrack`,`hasCustomTrack`,`deviceModel`,`deviceFingerprint`,`appVersion`,`arCoreVersion`,`purpose`,`notes`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds all thirteen values by position, starting at 1. Adding or reordering a column means
      // changing both this method and the column list above.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RecordingDatasetEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getDirPath());
        statement.bindLong(4, entity.getDurationMs());
        statement.bindString(5, entity.getCameraTrack());
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        final int _tmp5 = entity.getHasCustomTrack() ? 1 : 0;
        statement.bindLong(6, _tmp5);
        statement.bindString(7, entity.getDeviceModel());
        statement.bindString(8, entity.getDeviceFingerprint());
        statement.bindString(9, entity.getAppVersion());
        statement.bindString(10, entity.getArCoreVersion());
        statement.bindString(11, entity.getPurpose());
        // notes is the only column with a null branch; every other string is bound without a null
        // check.
        if (entity.getNotes() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getNotes());
        }
        // createdAt is the column that both all and the list ordering depend on.
        statement.bindLong(13, entity.getCreatedAt());
      }
    };
  }

  @Override
  @Nullable
  public Object all(@NonNull final Continuation<? super List<RecordingDatasetEntity>> $completion) {
    // Largest createdAt first. Rows with equal createdAt come back in no guaranteed order.
    final String _sql = "SELECT * FROM recording_datasets ORDER BY createdAt DESC";
    // Takes zero bind arguments. The finally block returns the query to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false means this read runs without opening a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RecordingDatasetEntity>>() {
      @Override
      @NonNull
      public List<RecordingDatasetEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // All thirteen column positions are resolved by name once per query and reused for each
          // row. If a column is missing, the lookup throws before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDirPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dirPath");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfCameraTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "cameraTrack");
          final int _cursorIndexOfHasCustomTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCustomTrack");
          final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceModel");
          final int _cursorIndexOfDeviceFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceFingerprint");
          final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
          final int _cursorIndexOfArCoreVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "arCoreVersion");
          final int _cursorIndexOfPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "purpose");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // The list is presized from getCount. When the table is empty, the result is an empty
          // list rather than null.
          final List<RecordingDatasetEntity> _result = new ArrayList<RecordingDatasetEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RecordingDatasetEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDirPath;
            _tmpDirPath = _cursor.getString(_cursorIndexOfDirPath);
            final long _tmpDurationMs;
            // durationMs is read with getLong, matching the long it was bound with, so values
            // beyond the int range come back intact.
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final String _tmpCameraTrack;
            _tmpCameraTrack = _cursor.getString(_cursorIndexOfCameraTrack);
            final boolean _tmpHasCustomTrack;
            // Any nonzero value reads as true: 1 gives true, 0 gives false, and a stored 2 would
            // also give true.
            _tmpHasCustomTrack = _cursor.getInt(_cursorIndexOfHasCustomTrack) != 0;
            final String _tmpDeviceModel;
            _tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
            final String _tmpDeviceFingerprint;
            _tmpDeviceFingerprint = _cursor.getString(_cursorIndexOfDeviceFingerprint);
            final String _tmpAppVersion;
            _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
            final String _tmpArCoreVersion;
            _tmpArCoreVersion = _cursor.getString(_cursorIndexOfArCoreVersion);
            final String _tmpPurpose;
            _tmpPurpose = _cursor.getString(_cursorIndexOfPurpose);
            final String _tmpNotes;
            // A NULL in notes maps to a null field instead of going through getString.
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Arguments must follow the constructor's parameter order. Most of them are Strings,
            // so putting two of them in the wrong order would compile and silently swap fields.
            _item = new RecordingDatasetEntity(_tmpId,_tmpName,_tmpDirPath,_tmpDurationMs,_tmpCameraTrack,_tmpHasCustomTrack,_tmpDeviceModel,_tmpDeviceFingerprint,_tmpAppVersion,_tmpArCoreVersion,_tmpPurpose,_tmpNotes,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Runs on success and on failure, so the cursor is always closed and the pooled query
          // always released.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object byId(@NonNull final String id, @NonNull final Continuation<? super RecordingDatasetEntity> $completion) {
    // The query has no LIMIT; moveToFirst below reads the first matching row and ignores any
    // others.
    final String _sql = "SELECT * FROM recording_datasets WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound to placeholder 1 before execution, on the calling thread.
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RecordingDatasetEntity>() {
      @Override
      @Nullable
      public RecordingDatasetEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDirPath = CursorUtil.getColumnIndexOrThrow(_cursor, "dirPath");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfCameraTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "cameraTrack");
          final int _cursorIndexOfHasCustomTrack = CursorUtil.getColumnIndexOrThrow(_cursor, "hasCustomTrack");
          final int _cursorIndexOfDeviceModel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceModel");
          final int _cursorIndexOfDeviceFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceFingerprint");
          final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
          final int _cursorIndexOfArCoreVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "arCoreVersion");
          final int _cursorIndexOfPurpose = CursorUtil.getColumnIndexOrThrow(_cursor, "purpose");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final RecordingDatasetEntity _result;
          // When no row has this id, moveToFirst returns false and the method resolves to null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDirPath;
            _tmpDirPath = _cursor.getString(_cursorIndexOfDirPath);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            final String _tmpCameraTrack;
            _tmpCameraTrack = _cursor.getString(_cursorIndexOfCameraTrack);
            final boolean _tmpHasCustomTrack;
            _tmpHasCustomTrack = _cursor.getInt(_cursorIndexOfHasCustomTrack) != 0;
            final String _tmpDeviceModel;
            _tmpDeviceModel = _cursor.getString(_cursorIndexOfDeviceModel);
            final String _tmpDeviceFingerprint;
            _tmpDeviceFingerprint = _cursor.getString(_cursorIndexOfDeviceFingerprint);
            final String _tmpAppVersion;
            _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
            final String _tmpArCoreVersion;
            _tmpArCoreVersion = _cursor.getString(_cursorIndexOfArCoreVersion);
            final String _tmpPurpose;
            _tmpPurpose = _cursor.getString(_cursorIndexOfPurpose);
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new RecordingDatasetEntity(_tmpId,_tmpName,_tmpDirPath,_tmpDurationMs,_tmpCameraTrack,_tmpHasCustomTrack,_tmpDeviceModel,_tmpDeviceFingerprint,_tmpAppVersion,_tmpArCoreVersion,_tmpPurpose,_tmpNotes,_tmpCreatedAt);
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

  @Override
  @Nullable
  public Object upsert(@NonNull final RecordingDatasetEntity dataset, @NonNull final Continuation<? super Unit> $completion) {
    // Passing true asks CoroutinesRoom to run this as a transactional write, and the Callable also
    // opens and ends its own transaction around the insert.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRecordingDatasetEntity.insert(dataset);
          // The transaction commits only because it is marked successful here. If insert throws,
          // this line never runs and endTransaction rolls back.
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
  public Object insertAll(@NonNull final List<RecordingDatasetEntity> datasets, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Inserts every dataset in a single transaction, so a failure partway through leaves
          // none of them written. An empty list changes nothing. Among entries that clash on a
          // key, the last one in the list is the one kept.
          __insertionAdapterOfRecordingDatasetEntity.insert(datasets);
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
  public Object count(@NonNull final Continuation<? super Integer> $completion) {
    // An aggregate with no GROUP BY always returns exactly one row. The 0 branch below only covers
    // a cursor that unexpectedly has none.
    final String _sql = "SELECT COUNT(*) FROM recording_datasets";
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
            // Reads the single count column by position 0, as an int.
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
    // The list is empty because the boolean flag is converted inline in bind and in the row
    // mapping rather than through a type converter.
    return Collections.emptyList();
  }
}
