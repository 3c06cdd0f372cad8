/*
 * Room-style implementation of AreaDao, written by hand the way Room 2.6 generates it (this build
 * runs no annotation processor). Every query suspends through CoroutinesRoom.execute; reads take a
 * pooled RoomSQLiteQuery and map cursor rows column by column into AreaEntity, and writes run
 * inside an explicit transaction. The SQL is the DAO's, over the `areas` columns of
 * PipelineDatabase_Impl.createAllTables.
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

import com.galvevan.core.data.db.entity.AreaEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Reads pass false and upsert passes true as the second argument of CoroutinesRoom.execute. That
 * flag tells Room whether the callable is a write to run on its transaction dispatcher.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AreaDao_Impl implements AreaDao {
  // Database that every statement here runs against: reads go through DBUtil.query on it and
  // upsert opens its transaction on it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every upsert, so the INSERT text is fixed for the
  // life of this object and its compiled form can be shared across calls.
  private final EntityInsertionAdapter<AreaEntity> __insertionAdapterOfAreaEntity;

  // Only stores the database and builds the adapter; no statement runs until a method is called.
  public AreaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAreaEntity = new EntityInsertionAdapter<AreaEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes this an upsert. When the new row clashes with a stored one on a primary
        // key or unique constraint, SQLite deletes the stored row and inserts this one whole.
        // Every column, createdAt included, then takes the entity's value, so a caller who wants
        // the first createdAt kept must pass it back in.
        return "INSERT OR REPLACE INTO `areas` (`id`,`name`,`parentAreaId`,`description`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AreaEntity entity) {
        // Placeholders are 1-based and follow the column list above: id 1, name 2, parentAreaId 3,
        // description 4, createdAt 5, updatedAt 6. Reordering either side writes values into the
        // wrong columns without any error.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        // parentAreaId and description are the only nullable fields here; a null is bound as SQL
        // NULL, not as an empty string, so the isNull checks in the readers give null back.
        if (entity.getParentAreaId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getParentAreaId());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        statement.bindLong(5, entity.getCreatedAt());
        statement.bindLong(6, entity.getUpdatedAt());
      }
    };
  }

  // Most recently updated first. Rows with equal updatedAt come back in whatever order SQLite
  // picks, since there is no second sort key. An empty table gives an empty list.
  @Override
  @Nullable
  public Object all(@NonNull final Continuation<? super List<AreaEntity>> $completion) {
    final String _sql = "SELECT * FROM areas ORDER BY updatedAt DESC";
    // No arguments to bind. The query object comes from Room's pool here and has to go back
    // through release in the finally of call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Handed to CoroutinesRoom.execute, which ties it to cancellation of the calling coroutine.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AreaEntity>>() {
      @Override
      @NonNull
      public List<AreaEntity> call() throws Exception {
        // false asks DBUtil.query not to copy the cursor, so rows are read straight from it and it
        // must be closed in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because the query is SELECT *. A column missing from the
          // table makes getColumnIndexOrThrow throw before any row is read, rather than values
          // being read from the wrong column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfParentAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Presized from getCount so the list does not have to grow while it fills.
          final List<AreaEntity> _result = new ArrayList<AreaEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AreaEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpParentAreaId;
            // isNull is tested first so that a stored NULL becomes null instead of being read as a
            // string value.
            if (_cursor.isNull(_cursorIndexOfParentAreaId)) {
              _tmpParentAreaId = null;
            } else {
              _tmpParentAreaId = _cursor.getString(_cursorIndexOfParentAreaId);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Arguments are positional and must follow AreaEntity's constructor order; the same
            // six-value mapping is repeated in byId and byName.
            _item = new AreaEntity(_tmpId,_tmpName,_tmpParentAreaId,_tmpDescription,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query run on both the normal and the throwing
          // path, so the pooled query object is returned every time call finishes.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // The id is bound as text at index 1. The result is the first matching row, or null when no area
  // has this id.
  @Override
  @Nullable
  public Object byId(@NonNull final String id, @NonNull final Continuation<? super AreaEntity> $completion) {
    final String _sql = "SELECT * FROM areas WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AreaEntity>() {
      @Override
      @Nullable
      public AreaEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfParentAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final AreaEntity _result;
          // moveToFirst is false on an empty result, which is the null case; any rows after the
          // first are not read.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpParentAreaId;
            if (_cursor.isNull(_cursorIndexOfParentAreaId)) {
              _tmpParentAreaId = null;
            } else {
              _tmpParentAreaId = _cursor.getString(_cursorIndexOfParentAreaId);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new AreaEntity(_tmpId,_tmpName,_tmpParentAreaId,_tmpDescription,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Case-insensitive lookup: SQLite's built-in lower() folds only ASCII letters, so "Zone A"
  // matches "zone a", but letters outside ASCII must match in their stored case. LIMIT 1 has no
  // ORDER BY, so when several names differ only in case, the query does not fix which row is
  // returned.
  @Override
  @Nullable
  public Object byName(@NonNull final String name, @NonNull final Continuation<? super AreaEntity> $completion) {
    final String _sql = "SELECT * FROM areas WHERE lower(name) = lower(?) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, name);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AreaEntity>() {
      @Override
      @Nullable
      public AreaEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfParentAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentAreaId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final AreaEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpParentAreaId;
            if (_cursor.isNull(_cursorIndexOfParentAreaId)) {
              _tmpParentAreaId = null;
            } else {
              _tmpParentAreaId = _cursor.getString(_cursorIndexOfParentAreaId);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new AreaEntity(_tmpId,_tmpName,_tmpParentAreaId,_tmpDescription,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Counts every area row. COUNT(*) always yields one row, so the 0 fallback below is taken only
  // if the cursor comes back empty.
  @Override
  @Nullable
  public Object count(@NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM areas";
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
            // Column 0 is the single column that COUNT(*) returns.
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

  // The REPLACE runs in its own transaction, and setTransactionSuccessful lets endTransaction
  // commit it. If insert throws, endTransaction rolls back instead and the exception reaches the
  // caller.
  @Override
  @Nullable
  public Object upsert(@NonNull final AreaEntity area, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAreaEntity.insert(area);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Empty because every AreaEntity field is a String or a long, so no column needs a type
  // converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
