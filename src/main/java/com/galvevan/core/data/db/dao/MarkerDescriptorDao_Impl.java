/*
 * Room-style implementation of MarkerDescriptorDao, written by hand the way Room 2.6 generates it
 * (this build runs no annotation processor). Every query suspends through CoroutinesRoom.execute;
 * reads take a pooled RoomSQLiteQuery and map cursor rows column by column into
 * MarkerDescriptorEntity, and writes run inside an explicit transaction. The SQL is the DAO's,
 * over the `marker_descriptors` columns of PipelineDatabase_Impl.createAllTables.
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

import com.galvevan.core.data.db.entity.MarkerDescriptorEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Reads and writes rows of the marker_descriptors table as MarkerDescriptorEntity objects for
 * suspend callers. Each read binds its arguments to a pooled query on the calling thread and then
 * hands a Callable to CoroutinesRoom.execute, which suspends the caller until the Callable
 * returns. That Callable resolves column positions by name, maps each cursor row into an entity,
 * and closes the cursor and releases the query on every path. Both writes share one insertion
 * adapter built in the constructor, so its column list and bind order are the one place that fixes
 * the row layout for inserts. No type converters are involved, because every column is read and
 * written directly as text, int or long.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MarkerDescriptorDao_Impl implements MarkerDescriptorDao {
  // Database that every read, every write and every explicit transaction runs against. The
  // insertion adapter below is built from this same instance.
  private final RoomDatabase __db;

  // Created once for each DAO instance and shared by upsert and insertAll, so both writes use the
  // same SQL, the same conflict rule and the same binding.
  private final EntityInsertionAdapter<MarkerDescriptorEntity> __insertionAdapterOfMarkerDescriptorEntity;

  // Only wires up the database and the adapter; no statement runs against the database here.
  public MarkerDescriptorDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMarkerDescriptorEntity = new EntityInsertionAdapter<MarkerDescriptorEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a row that clashes with an existing one on a unique or primary-key
        // constraint deletes the old row and inserts the new one, instead of failing the write.
        // The eight placeholders take values in this column order, and bind must follow it one for
        // one.
        return "INSERT OR REPLACE INTO `marker_descriptors` (`id`,`areaId`,`name`,`imgdbFile`,`physicalWidthMm`,`physicalHeightMm`,`note`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 8 in the order of the column list above, since SQLite parameter
      // numbers start at 1. Width and height are int getters and are widened through bindLong.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MarkerDescriptorEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getImgdbFile());
        statement.bindLong(5, entity.getPhysicalWidthMm());
        statement.bindLong(6, entity.getPhysicalHeightMm());
        // note is the only column given a null branch here; the other strings are bound directly
        // with no null check.
        if (entity.getNote() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getNote());
        }
        // createdAt is the column that both list queries sort on.
        statement.bindLong(8, entity.getCreatedAt());
      }
    };
  }

  @Override
  @Nullable
  public Object all(@NonNull final Continuation<? super List<MarkerDescriptorEntity>> $completion) {
    // Descending order returns the largest createdAt first. Rows that share a createdAt value come
    // back in no guaranteed order.
    final String _sql = "SELECT * FROM marker_descriptors ORDER BY createdAt DESC";
    // The second argument is the number of bind parameters, which is zero here. The pooled query
    // has to be handed back through release, and the finally block below does that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false means this read opens no transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MarkerDescriptorEntity>>() {
      @Override
      @NonNull
      public List<MarkerDescriptorEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column position is looked up once, before the loop, and reused for every row.
          // SELECT * combined with lookup by name keeps the mapping independent of the table's
          // physical column order, and a missing column throws instead of silently reading the
          // wrong one.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfImgdbFile = CursorUtil.getColumnIndexOrThrow(_cursor, "imgdbFile");
          final int _cursorIndexOfPhysicalWidthMm = CursorUtil.getColumnIndexOrThrow(_cursor, "physicalWidthMm");
          final int _cursorIndexOfPhysicalHeightMm = CursorUtil.getColumnIndexOrThrow(_cursor, "physicalHeightMm");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // getCount sizes the list in advance. On an empty table the loop body never runs, so the
          // method returns an empty list and never null.
          final List<MarkerDescriptorEntity> _result = new ArrayList<MarkerDescriptorEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MarkerDescriptorEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpImgdbFile;
            _tmpImgdbFile = _cursor.getString(_cursorIndexOfImgdbFile);
            final int _tmpPhysicalWidthMm;
            // Width and height are read back as 32-bit ints, matching the entity's int fields.
            _tmpPhysicalWidthMm = _cursor.getInt(_cursorIndexOfPhysicalWidthMm);
            final int _tmpPhysicalHeightMm;
            _tmpPhysicalHeightMm = _cursor.getInt(_cursorIndexOfPhysicalHeightMm);
            final String _tmpNote;
            // The NULL check is explicit, so a missing note becomes null on the entity rather than
            // going through getString.
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Arguments must follow the entity constructor's parameter order. Swapping two String
            // columns, for example areaId and name, would still compile but would silently mix up
            // the values.
            _item = new MarkerDescriptorEntity(_tmpId,_tmpAreaId,_tmpName,_tmpImgdbFile,_tmpPhysicalWidthMm,_tmpPhysicalHeightMm,_tmpNote,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query happen even when mapping throws, so the
          // pooled statement goes back on every path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object byArea(@NonNull final String areaId, @NonNull final Continuation<? super List<MarkerDescriptorEntity>> $completion) {
    // Applies the same ordering as all, limited to a single area. An areaId that matches no rows
    // gives an empty list.
    final String _sql = "SELECT * FROM marker_descriptors WHERE areaId = ? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The area id is bound to placeholder 1 on the calling thread, before the Callable runs.
    _statement.bindString(_argIndex, areaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MarkerDescriptorEntity>>() {
      @Override
      @NonNull
      public List<MarkerDescriptorEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfImgdbFile = CursorUtil.getColumnIndexOrThrow(_cursor, "imgdbFile");
          final int _cursorIndexOfPhysicalWidthMm = CursorUtil.getColumnIndexOrThrow(_cursor, "physicalWidthMm");
          final int _cursorIndexOfPhysicalHeightMm = CursorUtil.getColumnIndexOrThrow(_cursor, "physicalHeightMm");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<MarkerDescriptorEntity> _result = new ArrayList<MarkerDescriptorEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MarkerDescriptorEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpImgdbFile;
            _tmpImgdbFile = _cursor.getString(_cursorIndexOfImgdbFile);
            final int _tmpPhysicalWidthMm;
            _tmpPhysicalWidthMm = _cursor.getInt(_cursorIndexOfPhysicalWidthMm);
            final int _tmpPhysicalHeightMm;
            _tmpPhysicalHeightMm = _cursor.getInt(_cursorIndexOfPhysicalHeightMm);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new MarkerDescriptorEntity(_tmpId,_tmpAreaId,_tmpName,_tmpImgdbFile,_tmpPhysicalWidthMm,_tmpPhysicalHeightMm,_tmpNote,_tmpCreatedAt);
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
  public Object byName(@NonNull final String name, @NonNull final Continuation<? super MarkerDescriptorEntity> $completion) {
    // The query has no ORDER BY, so when several rows share the same name, which row LIMIT 1 keeps
    // is not defined.
    final String _sql = "SELECT * FROM marker_descriptors WHERE name = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, name);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MarkerDescriptorEntity>() {
      @Override
      @Nullable
      public MarkerDescriptorEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfImgdbFile = CursorUtil.getColumnIndexOrThrow(_cursor, "imgdbFile");
          final int _cursorIndexOfPhysicalWidthMm = CursorUtil.getColumnIndexOrThrow(_cursor, "physicalWidthMm");
          final int _cursorIndexOfPhysicalHeightMm = CursorUtil.getColumnIndexOrThrow(_cursor, "physicalHeightMm");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final MarkerDescriptorEntity _result;
          // moveToFirst returns false when nothing matched, and in that case the method resolves
          // to null instead of throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpImgdbFile;
            _tmpImgdbFile = _cursor.getString(_cursorIndexOfImgdbFile);
            final int _tmpPhysicalWidthMm;
            _tmpPhysicalWidthMm = _cursor.getInt(_cursorIndexOfPhysicalWidthMm);
            final int _tmpPhysicalHeightMm;
            _tmpPhysicalHeightMm = _cursor.getInt(_cursorIndexOfPhysicalHeightMm);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new MarkerDescriptorEntity(_tmpId,_tmpAreaId,_tmpName,_tmpImgdbFile,_tmpPhysicalWidthMm,_tmpPhysicalHeightMm,_tmpNote,_tmpCreatedAt);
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
  public Object upsert(@NonNull final MarkerDescriptorEntity descriptor, @NonNull final Continuation<? super Unit> $completion) {
    // Passing true asks CoroutinesRoom to run this Callable as a transactional write. The Callable
    // also wraps the insert in its own begin and end pair.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfMarkerDescriptorEntity.insert(descriptor);
          // Calling setTransactionSuccessful before endTransaction is what commits the write. If
          // insert throws, this line is skipped and endTransaction rolls the write back.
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
  public Object insertAll(@NonNull final List<MarkerDescriptorEntity> descriptors, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is written in one transaction, so either every row is stored or, if an
          // exception occurs, none is. An empty list writes nothing. When two entries clash on a
          // key, the later one wins, because OR REPLACE deletes the row written first.
          __insertionAdapterOfMarkerDescriptorEntity.insert(descriptors);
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
    // COUNT(*) always returns exactly one row, so the 0 fallback below only covers a cursor that
    // comes back empty.
    final String _sql = "SELECT COUNT(*) FROM marker_descriptors";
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
            // Column 0 is the only column in this result. The count is read into an int.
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
    // The list is empty because no column in this DAO goes through a type converter.
    return Collections.emptyList();
  }
}
