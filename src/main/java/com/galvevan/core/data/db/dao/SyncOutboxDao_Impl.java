/*
 * Room-style implementation of SyncOutboxDao, written by hand the way Room 2.6 generates it (this
 * build runs no annotation processor). Every query suspends through CoroutinesRoom.execute; reads
 * take a pooled RoomSQLiteQuery and map cursor rows column by column into SyncOutboxEntity, and
 * writes run inside an explicit transaction. The SQL is the DAO's, over the `sync_outbox` columns
 * of PipelineDatabase_Impl.createAllTables.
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

import com.galvevan.core.data.db.entity.SyncOutboxEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Queues sync operations in the `sync_outbox` table and picks out those ready to send. The insert
 * and upsert paths share one INSERT OR REPLACE adapter, so writing an entry whose key already
 * exists replaces the stored row, retry count and next-attempt time included. Reads filter by
 * state, by id, or by due time with a limit, and two counts report every row or only those not yet
 * SYNCED. Each read acquires a pooled statement, binds its arguments, maps the cursor rows inside
 * the callable, and closes the cursor and releases the statement in finally.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncOutboxDao_Impl implements SyncOutboxDao {
  // The database that every query and transaction in this class runs on.
  private final RoomDatabase __db;

  // Shared by upsert and insertAll, so both follow the same replace-on-conflict rule and the same
  // bind order.
  private final EntityInsertionAdapter<SyncOutboxEntity> __insertionAdapterOfSyncOutboxEntity;

  // Only stores the database and builds the insertion adapter; it runs no SQL.
  public SyncOutboxDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncOutboxEntity = new EntityInsertionAdapter<SyncOutboxEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Placeholders 1 to 6 follow the column list and must stay in step with the bind indexes
        // below. A uniqueness conflict replaces the existing row instead of raising an error.
        return "INSERT OR REPLACE INTO `sync_outbox` (`id`,`operation`,`payload`,`state`,`retryCount`,`nextAttemptAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncOutboxEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getOperation());
        statement.bindString(3, entity.getPayload());
        statement.bindString(4, entity.getState());
        // retryCount is an int widened to long for binding. It is read back with getInt, so values
        // stay within int range.
        statement.bindLong(5, entity.getRetryCount());
        statement.bindLong(6, entity.getNextAttemptAt());
      }
    };
  }

  // Gives the entries in exactly the given state, soonest nextAttemptAt first. An unknown state
  // gives an empty list.
  @Override
  @Nullable
  public Object byState(@NonNull final String state, @NonNull final Continuation<? super List<SyncOutboxEntity>> $completion) {
    final String _sql = "SELECT * FROM sync_outbox WHERE state = ? ORDER BY nextAttemptAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The state string fills the single placeholder; it must match the stored value exactly.
    _statement.bindString(_argIndex, state);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SyncOutboxEntity>>() {
      @Override
      @NonNull
      public List<SyncOutboxEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
          final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAt");
          final List<SyncOutboxEntity> _result = new ArrayList<SyncOutboxEntity>(_cursor.getCount());
          // None of the columns is null-checked here, because every column is bound as a non-null
          // value on write.
          while (_cursor.moveToNext()) {
            final SyncOutboxEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpPayload;
            _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final int _tmpRetryCount;
            _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
            final long _tmpNextAttemptAt;
            _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
            _item = new SyncOutboxEntity(_tmpId,_tmpOperation,_tmpPayload,_tmpState,_tmpRetryCount,_tmpNextAttemptAt);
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

  // Finds one entry by exact id. It gives null when no row matches.
  @Override
  @Nullable
  public Object byId(@NonNull final String id, @NonNull final Continuation<? super SyncOutboxEntity> $completion) {
    final String _sql = "SELECT * FROM sync_outbox WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SyncOutboxEntity>() {
      @Override
      @Nullable
      public SyncOutboxEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
          final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAt");
          final SyncOutboxEntity _result;
          // Only the first row is mapped; with no row the result is null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpPayload;
            _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final int _tmpRetryCount;
            _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
            final long _tmpNextAttemptAt;
            _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
            _result = new SyncOutboxEntity(_tmpId,_tmpOperation,_tmpPayload,_tmpState,_tmpRetryCount,_tmpNextAttemptAt);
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

  // Lists the entries a sender should try now. QUEUED entries always qualify whatever their
  // nextAttemptAt. RETRYING entries qualify only once nextAttemptAt is at or before now. Entries
  // in any other state are never returned.
  @Override
  @Nullable
  public Object due(final long now, final int limit, @NonNull final Continuation<? super List<SyncOutboxEntity>> $completion) {
    // Example with now = 1000 and limit = 2 and these rows: A QUEUED at 5000, B RETRYING at 900, C
    // RETRYING at 1200, D QUEUED at 100. C is not yet due, so A, B and D qualify. Sorting gives D
    // (100), B (900), A (5000), and the limit keeps D and B. The now argument must use the same
    // time unit as stored nextAttemptAt values.
    final String _sql = "SELECT * FROM sync_outbox WHERE state = 'QUEUED' OR (state = 'RETRYING' AND (nextAttemptAt <= ?)) ORDER BY nextAttemptAt LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, now);
    _argIndex = 2;
    // The limit is bound as the second placeholder, after now. A limit of 0 gives an empty list,
    // and in SQLite a negative limit removes the cap.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SyncOutboxEntity>>() {
      @Override
      @NonNull
      public List<SyncOutboxEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
          final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAt");
          final List<SyncOutboxEntity> _result = new ArrayList<SyncOutboxEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncOutboxEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpPayload;
            _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final int _tmpRetryCount;
            _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
            final long _tmpNextAttemptAt;
            _tmpNextAttemptAt = _cursor.getLong(_cursorIndexOfNextAttemptAt);
            _item = new SyncOutboxEntity(_tmpId,_tmpOperation,_tmpPayload,_tmpState,_tmpRetryCount,_tmpNextAttemptAt);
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

  // Counts every entry whose state is anything other than SYNCED. This includes QUEUED, RETRYING
  // and any other state string.
  @Override
  @Nullable
  public Object countPending(@NonNull final Continuation<? super Integer> $completion) {
    // The states are matched as literal strings in the SQL and must match the stored values
    // exactly, case included.
    final String _sql = "SELECT COUNT(*) FROM sync_outbox WHERE state != 'SYNCED'";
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

  // Writes one entry, or replaces the stored row when its key already exists. The caller uses this
  // to record a new state, retry count or next attempt time.
  @Override
  @Nullable
  public Object upsert(@NonNull final SyncOutboxEntity entry, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The entry is marked successful only after the insert returns. If the insert throws,
        // endTransaction rolls it back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSyncOutboxEntity.insert(entry);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Adds many entries in one transaction, so either all of them are kept or none are. An empty
  // list commits nothing.
  @Override
  @Nullable
  public Object insertAll(@NonNull final List<SyncOutboxEntity> entries, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // This shares the INSERT OR REPLACE adapter, so an entry whose key is already queued
          // overwrites the stored one instead of failing.
          __insertionAdapterOfSyncOutboxEntity.insert(entries);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Counts all entries, SYNCED ones included, unlike countPending.
  @Override
  @Nullable
  public Object count(@NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM sync_outbox";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns one row. The else branch gives 0 only if the cursor is empty.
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

  // Gives an empty list because every column maps directly to a String, int or long, with no type
  // converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
