/*
 * Room-style implementation of SegmentJunctionDao, written by hand the way Room 2.6 generates it
 * (this build runs no annotation processor). Every query suspends through CoroutinesRoom.execute;
 * reads take a pooled RoomSQLiteQuery and map cursor rows column by column into
 * SegmentJunctionEntity, and writes run inside an explicit transaction. The SQL is the DAO's, over
 * the `segment_junctions` columns of PipelineDatabase_Impl.createAllTables.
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
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galvevan.core.data.db.entity.SegmentJunctionEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Stores and reads SegmentJunctionEntity rows, with every public method taking a Continuation so
 * that callers suspend while the database work runs. The read methods share one shape: bind any
 * arguments into a pooled query, resolve the column indexes by name, copy each row into a new
 * entity, then close the cursor and return the query to the pool. The write methods use three
 * objects that the constructor builds once and keeps: an insert-or-replace adapter for single and
 * bulk upserts, and two shared statements for deleting by id and for setting the sync revision. A
 * row-count query completes the set.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SegmentJunctionDao_Impl implements SegmentJunctionDao {
  // Database that every query and transaction runs against; the adapter and both shared statements
  // below are created against this same instance.
  private final RoomDatabase __db;

  // Built once and reused for every upsert; it takes its SQL from createQuery and calls bind for
  // each entity it writes.
  private final EntityInsertionAdapter<SegmentJunctionEntity> __insertionAdapterOfSegmentJunctionEntity;

  // Shared compiled DELETE reused across calls; each caller must acquire it and release it when
  // done so the next caller can rebind it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Shared compiled UPDATE for the revision column, used only by updateSyncBaseRevision under the
  // same acquire-then-release rule.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSyncBaseRevision;

  // Creates the adapter and both shared statements up front; SQL runs only when the methods below
  // use them.
  public SegmentJunctionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSegmentJunctionEntity = new EntityInsertionAdapter<SegmentJunctionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a write whose key collides with an existing row deletes that row and
        // inserts the new one, so every column, createdAt included, takes the incoming value; the
        // thirteen placeholders follow the column list that bind relies on.
        return "INSERT OR REPLACE INTO `segment_junctions` (`id`,`areaId`,`hostSegmentId`,`chainageM`,`type`,`branchSegmentId`,`nodeId`,`diameterMm`,`note`,`source`,`createdAt`,`updatedAt`,`syncBaseRevision`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 13 in the same order as the column list in createQuery; moving a
      // column there without moving its bind call here would write values into the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SegmentJunctionEntity entity) {
        // Id, areaId, hostSegmentId, type and source are bound without a null check, so callers
        // must supply them.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getHostSegmentId());
        statement.bindDouble(4, entity.getChainageM());
        statement.bindString(5, entity.getType());
        // The four optional fields branchSegmentId, nodeId, diameterMm and note are each checked
        // and written as SQL NULL when absent.
        if (entity.getBranchSegmentId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getBranchSegmentId());
        }
        if (entity.getNodeId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getNodeId());
        }
        if (entity.getDiameterMm() == null) {
          statement.bindNull(8);
        } else {
          // diameterMm is a boxed Integer, unboxed here and widened to long because the statement
          // offers no int binder; a diameter of 250 is stored as the integer 250.
          statement.bindLong(8, entity.getDiameterMm());
        }
        if (entity.getNote() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getNote());
        }
        statement.bindString(10, entity.getSource());
        // Timestamps are longs and are stored unchanged; syncBaseRevision is an int widened to
        // long, and the readers narrow it back with getInt.
        statement.bindLong(11, entity.getCreatedAt());
        statement.bindLong(12, entity.getUpdatedAt());
        statement.bindLong(13, entity.getSyncBaseRevision());
      }
    };
    // Single positional argument: the id of the row to remove.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM segment_junctions WHERE id = ?";
        return _query;
      }
    };
    // Argument 1 is the new revision and argument 2 is the id, in the order the placeholders
    // appear in the SQL.
    this.__preparedStmtOfUpdateSyncBaseRevision = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE segment_junctions SET syncBaseRevision = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Returns every junction, newest first: rows are sorted by createdAt descending, so createdAt
  // values 100, 300 and 200 come back as 300, 200, 100, while rows with equal createdAt have no
  // defined relative order. An empty table yields an empty list, not null.
  @Override
  @Nullable
  public Object all(@NonNull final Continuation<? super List<SegmentJunctionEntity>> $completion) {
    final String _sql = "SELECT * FROM segment_junctions ORDER BY createdAt DESC";
    // Taken from Room's query pool with zero argument slots; it has to reach release in the
    // finally below to go back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false asks for no transaction around this read; the value the Callable returns becomes the
    // result of the suspended call.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SegmentJunctionEntity>>() {
      @Override
      @NonNull
      public List<SegmentJunctionEntity> call() throws Exception {
        // false keeps the cursor as returned instead of first copying its rows.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by column name once, before the loop, so SELECT * may return its
          // columns in any order; a missing column throws here instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfHostSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "hostSegmentId");
          final int _cursorIndexOfChainageM = CursorUtil.getColumnIndexOrThrow(_cursor, "chainageM");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfBranchSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "branchSegmentId");
          final int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "nodeId");
          final int _cursorIndexOfDiameterMm = CursorUtil.getColumnIndexOrThrow(_cursor, "diameterMm");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "syncBaseRevision");
          // Sized to the cursor's row count so the list does not need to grow while rows are
          // added.
          final List<SegmentJunctionEntity> _result = new ArrayList<SegmentJunctionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SegmentJunctionEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpHostSegmentId;
            _tmpHostSegmentId = _cursor.getString(_cursorIndexOfHostSegmentId);
            final double _tmpChainageM;
            _tmpChainageM = _cursor.getDouble(_cursorIndexOfChainageM);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpBranchSegmentId;
            // Each optional column is tested with isNull before it is read, so an absent value
            // reaches the entity as a Java null.
            if (_cursor.isNull(_cursorIndexOfBranchSegmentId)) {
              _tmpBranchSegmentId = null;
            } else {
              _tmpBranchSegmentId = _cursor.getString(_cursorIndexOfBranchSegmentId);
            }
            final String _tmpNodeId;
            if (_cursor.isNull(_cursorIndexOfNodeId)) {
              _tmpNodeId = null;
            } else {
              _tmpNodeId = _cursor.getString(_cursorIndexOfNodeId);
            }
            final Integer _tmpDiameterMm;
            // getInt has no null result, so without this check a NULL diameter would reach the
            // entity as a number rather than as null.
            if (_cursor.isNull(_cursorIndexOfDiameterMm)) {
              _tmpDiameterMm = null;
            } else {
              _tmpDiameterMm = _cursor.getInt(_cursorIndexOfDiameterMm);
            }
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpSyncBaseRevision;
            _tmpSyncBaseRevision = _cursor.getInt(_cursorIndexOfSyncBaseRevision);
            // Arguments follow the entity constructor's parameter order, which matches the insert
            // column order; reordering that constructor would need this call changed in all four
            // readers.
            _item = new SegmentJunctionEntity(_tmpId,_tmpAreaId,_tmpHostSegmentId,_tmpChainageM,_tmpType,_tmpBranchSegmentId,_tmpNodeId,_tmpDiameterMm,_tmpNote,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncBaseRevision);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Runs even when a lookup or mapping step throws, so neither the cursor nor the pooled
          // query is left open.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one junction by id and returns it, or null when no row matches.
  @Override
  @Nullable
  public Object byId(@NonNull final String id, @NonNull final Continuation<? super SegmentJunctionEntity> $completion) {
    final String _sql = "SELECT * FROM segment_junctions WHERE id = ?";
    // Acquired with room for exactly one argument, which position 1 then fills with the id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SegmentJunctionEntity>() {
      @Override
      @Nullable
      public SegmentJunctionEntity call() throws Exception {
        // Same cursor handling as the list readers, but at most one row is turned into an entity.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfHostSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "hostSegmentId");
          final int _cursorIndexOfChainageM = CursorUtil.getColumnIndexOrThrow(_cursor, "chainageM");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfBranchSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "branchSegmentId");
          final int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "nodeId");
          final int _cursorIndexOfDiameterMm = CursorUtil.getColumnIndexOrThrow(_cursor, "diameterMm");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "syncBaseRevision");
          final SegmentJunctionEntity _result;
          // Only the first row is read; if the id matched several rows the rest would be ignored,
          // and an empty result leaves _result null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpHostSegmentId;
            _tmpHostSegmentId = _cursor.getString(_cursorIndexOfHostSegmentId);
            final double _tmpChainageM;
            _tmpChainageM = _cursor.getDouble(_cursorIndexOfChainageM);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpBranchSegmentId;
            if (_cursor.isNull(_cursorIndexOfBranchSegmentId)) {
              _tmpBranchSegmentId = null;
            } else {
              _tmpBranchSegmentId = _cursor.getString(_cursorIndexOfBranchSegmentId);
            }
            final String _tmpNodeId;
            if (_cursor.isNull(_cursorIndexOfNodeId)) {
              _tmpNodeId = null;
            } else {
              _tmpNodeId = _cursor.getString(_cursorIndexOfNodeId);
            }
            final Integer _tmpDiameterMm;
            if (_cursor.isNull(_cursorIndexOfDiameterMm)) {
              _tmpDiameterMm = null;
            } else {
              _tmpDiameterMm = _cursor.getInt(_cursorIndexOfDiameterMm);
            }
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpSyncBaseRevision;
            _tmpSyncBaseRevision = _cursor.getInt(_cursorIndexOfSyncBaseRevision);
            _result = new SegmentJunctionEntity(_tmpId,_tmpAreaId,_tmpHostSegmentId,_tmpChainageM,_tmpType,_tmpBranchSegmentId,_tmpNodeId,_tmpDiameterMm,_tmpNote,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncBaseRevision);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Released in finally so that a failed mapping still returns the query to the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the junctions whose areaId equals the argument, newest createdAt first; an area with
  // no junctions gives an empty list.
  @Override
  @Nullable
  public Object listOfArea(@NonNull final String areaId, @NonNull final Continuation<? super List<SegmentJunctionEntity>> $completion) {
    final String _sql = "SELECT * FROM segment_junctions WHERE areaId = ? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // areaId fills the only placeholder; the comparison is plain SQL equality on the stored
    // string.
    _statement.bindString(_argIndex, areaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SegmentJunctionEntity>>() {
      @Override
      @NonNull
      public List<SegmentJunctionEntity> call() throws Exception {
        // Row mapping below repeats the one in all, column for column.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfHostSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "hostSegmentId");
          final int _cursorIndexOfChainageM = CursorUtil.getColumnIndexOrThrow(_cursor, "chainageM");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfBranchSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "branchSegmentId");
          final int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "nodeId");
          final int _cursorIndexOfDiameterMm = CursorUtil.getColumnIndexOrThrow(_cursor, "diameterMm");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "syncBaseRevision");
          final List<SegmentJunctionEntity> _result = new ArrayList<SegmentJunctionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SegmentJunctionEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpHostSegmentId;
            _tmpHostSegmentId = _cursor.getString(_cursorIndexOfHostSegmentId);
            final double _tmpChainageM;
            _tmpChainageM = _cursor.getDouble(_cursorIndexOfChainageM);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpBranchSegmentId;
            if (_cursor.isNull(_cursorIndexOfBranchSegmentId)) {
              _tmpBranchSegmentId = null;
            } else {
              _tmpBranchSegmentId = _cursor.getString(_cursorIndexOfBranchSegmentId);
            }
            final String _tmpNodeId;
            if (_cursor.isNull(_cursorIndexOfNodeId)) {
              _tmpNodeId = null;
            } else {
              _tmpNodeId = _cursor.getString(_cursorIndexOfNodeId);
            }
            final Integer _tmpDiameterMm;
            if (_cursor.isNull(_cursorIndexOfDiameterMm)) {
              _tmpDiameterMm = null;
            } else {
              _tmpDiameterMm = _cursor.getInt(_cursorIndexOfDiameterMm);
            }
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpSyncBaseRevision;
            _tmpSyncBaseRevision = _cursor.getInt(_cursorIndexOfSyncBaseRevision);
            _item = new SegmentJunctionEntity(_tmpId,_tmpAreaId,_tmpHostSegmentId,_tmpChainageM,_tmpType,_tmpBranchSegmentId,_tmpNodeId,_tmpDiameterMm,_tmpNote,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncBaseRevision);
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

  // Returns the junctions stored against one host segment. The SQL has no ORDER BY, so the list
  // comes in no defined order and callers that need one must sort it themselves.
  @Override
  @Nullable
  public Object listOfHost(@NonNull final String hostSegmentId, @NonNull final Continuation<? super List<SegmentJunctionEntity>> $completion) {
    final String _sql = "SELECT * FROM segment_junctions WHERE hostSegmentId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // hostSegmentId fills the only placeholder.
    _statement.bindString(_argIndex, hostSegmentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SegmentJunctionEntity>>() {
      @Override
      @NonNull
      public List<SegmentJunctionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfHostSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "hostSegmentId");
          final int _cursorIndexOfChainageM = CursorUtil.getColumnIndexOrThrow(_cursor, "chainageM");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfBranchSegmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "branchSegmentId");
          final int _cursorIndexOfNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "nodeId");
          final int _cursorIndexOfDiameterMm = CursorUtil.getColumnIndexOrThrow(_cursor, "diameterMm");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "syncBaseRevision");
          final List<SegmentJunctionEntity> _result = new ArrayList<SegmentJunctionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SegmentJunctionEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpHostSegmentId;
            _tmpHostSegmentId = _cursor.getString(_cursorIndexOfHostSegmentId);
            final double _tmpChainageM;
            _tmpChainageM = _cursor.getDouble(_cursorIndexOfChainageM);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpBranchSegmentId;
            if (_cursor.isNull(_cursorIndexOfBranchSegmentId)) {
              _tmpBranchSegmentId = null;
            } else {
              _tmpBranchSegmentId = _cursor.getString(_cursorIndexOfBranchSegmentId);
            }
            final String _tmpNodeId;
            if (_cursor.isNull(_cursorIndexOfNodeId)) {
              _tmpNodeId = null;
            } else {
              _tmpNodeId = _cursor.getString(_cursorIndexOfNodeId);
            }
            final Integer _tmpDiameterMm;
            if (_cursor.isNull(_cursorIndexOfDiameterMm)) {
              _tmpDiameterMm = null;
            } else {
              _tmpDiameterMm = _cursor.getInt(_cursorIndexOfDiameterMm);
            }
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final int _tmpSyncBaseRevision;
            _tmpSyncBaseRevision = _cursor.getInt(_cursorIndexOfSyncBaseRevision);
            _item = new SegmentJunctionEntity(_tmpId,_tmpAreaId,_tmpHostSegmentId,_tmpChainageM,_tmpType,_tmpBranchSegmentId,_tmpNodeId,_tmpDiameterMm,_tmpNote,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncBaseRevision);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Cleanup mirrors the other readers, so the pooled query goes back even on error.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Writes one junction through the OR REPLACE adapter, either inserting it or replacing the row
  // it collides with, and resumes with Unit.
  @Override
  @Nullable
  public Object upsert(@NonNull final SegmentJunctionEntity junction, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Begin, then set success, then end in finally: endTransaction commits only when the
        // success flag was set, so an exception from insert skips the flag and the write is rolled
        // back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSegmentJunctionEntity.insert(junction);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the whole list in one transaction: if the third of five entities fails, the first two
  // are rolled back as well and nothing is stored. An empty list opens and commits a transaction
  // that changes nothing.
  @Override
  @Nullable
  public Object upsertAll(@NonNull final List<SegmentJunctionEntity> junctions, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter rebinds its one compiled statement for each entity in turn.
          __insertionAdapterOfSegmentJunctionEntity.insert(junctions);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row with the given id and resumes with Unit; an id that matches nothing deletes
  // zero rows and is not an error, because the affected count is discarded.
  @Override
  @Nullable
  public Object deleteById(@NonNull final String id, @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquired and bound before the transaction starts; the outer finally releases it whether
        // the delete, the commit or the rollback throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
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
          // Returning the statement here lets the next deleteById reuse it instead of compiling a
          // new one.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets syncBaseRevision on the row with the given id and returns the number of rows changed, 0
  // when no row has that id, so callers can tell a missing row from an applied update.
  @Override
  @Nullable
  public Object updateSyncBaseRevision(@NonNull final String id, final int syncBaseRevision, @NonNull final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSyncBaseRevision.acquire();
        int _argIndex = 1;
        // Bind order follows the SQL: the new value fills position 1 in SET and the id fills
        // position 2 in WHERE; swapping them would look for a row whose id equals the revision
        // value.
        _stmt.bindLong(_argIndex, syncBaseRevision);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the affected row count as an int, boxed here to match
            // the Integer result.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released after endTransaction has run, in the outer finally, so it is returned on
          // success and on failure alike.
          __preparedStmtOfUpdateSyncBaseRevision.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the total number of junction rows, with no filter.
  @Override
  @Nullable
  public Object count(@NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM segment_junctions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // getInt(0) reads the single unnamed COUNT column by position; if no row comes back at
          // all, the count falls back to 0.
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

  // Lists the type-converter classes this DAO depends on; it is empty because every column maps
  // directly to a String, double, Integer, int or long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
