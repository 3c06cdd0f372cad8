/*
 * Stores and reads alignment records in the SQLite table alignment_records through Room, with
 * every method going through the shared __db handle. The constructor builds statement adapters
 * that all bind the same eleven columns in one fixed order. insertAll and upsert run their writes
 * inside an explicit transaction, handed to CoroutinesRoom.execute so the suspend caller resumes
 * through the continuation. The read methods each acquire a pooled query, bind the area id, and
 * map cursor rows back into AlignmentRecordEntity objects by column name. The two nullable
 * columns, residualErrorMm and supportMarkers, are written as SQL NULL and read back as null.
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

import com.galvevan.core.data.db.entity.AlignmentRecordEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Silences unchecked and deprecation warnings for the whole class, which covers the raw adapter
 * and query API uses below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AlignmentRecordDao_Impl implements AlignmentRecordDao {
  // Database that every adapter, transaction and query in this class runs against; it is set once
  // in the constructor and never changed.
  private final RoomDatabase __db;

  // Used only by insertAll; its OR ABORT clause makes a constraint conflict throw instead of
  // silently replacing or skipping a row.
  private final EntityInsertionAdapter<AlignmentRecordEntity> __insertionAdapterOfAlignmentRecordEntity;

  // Used only by upsert; Room's upsertion adapter first tries the insert half and, on a
  // unique-constraint conflict, runs the update half instead.
  private final EntityUpsertionAdapter<AlignmentRecordEntity> __upsertionAdapterOfAlignmentRecordEntity;

  public AlignmentRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlignmentRecordEntity = new EntityInsertionAdapter<AlignmentRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list order must match the bind indices below, 1 for id through 11 for
        // createdAt; reordering one without the other shifts every value into the wrong column.
        return "INSERT OR ABORT INTO `alignment_records` (`id`,`areaId`,`markerName`,`method`,`scale`,`rotationDeg`,`translationXMm`,`translationYMm`,`residualErrorMm`,`supportMarkers`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AlignmentRecordEntity entity) {
        // id, areaId, markerName and method are bound with bindString with no null check, so they
        // are expected to be non-null on the entity.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getMarkerName());
        statement.bindString(4, entity.getMethod());
        statement.bindDouble(5, entity.getScale());
        statement.bindDouble(6, entity.getRotationDeg());
        // The translations are bound as integers, so they hold whole millimetres; scale and
        // rotation are bound as doubles.
        statement.bindLong(7, entity.getTranslationXMm());
        statement.bindLong(8, entity.getTranslationYMm());
        // A missing residual error is stored as SQL NULL rather than 0, so the readers can tell
        // "no value" apart from a zero error.
        if (entity.getResidualErrorMm() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getResidualErrorMm());
        }
        // Same null handling as the residual error: a null marker string becomes SQL NULL, while
        // an empty string would be stored as is.
        if (entity.getSupportMarkers() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSupportMarkers());
        }
        // createdAt is the column that byArea and latestForArea sort on, newest first.
        statement.bindLong(11, entity.getCreatedAt());
      }
    };
    // The insert half here uses plain INSERT with no conflict clause, so a duplicate raises a
    // constraint exception that the upsertion adapter catches and answers with the update half.
    this.__upsertionAdapterOfAlignmentRecordEntity = new EntityUpsertionAdapter<AlignmentRecordEntity>(new EntityInsertionAdapter<AlignmentRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same eleven columns and bind order as the insertion adapter above; only the conflict
        // behaviour differs.
        return "INSERT INTO `alignment_records` (`id`,`areaId`,`markerName`,`method`,`scale`,`rotationDeg`,`translationXMm`,`translationYMm`,`residualErrorMm`,`supportMarkers`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AlignmentRecordEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getMarkerName());
        statement.bindString(4, entity.getMethod());
        statement.bindDouble(5, entity.getScale());
        statement.bindDouble(6, entity.getRotationDeg());
        statement.bindLong(7, entity.getTranslationXMm());
        statement.bindLong(8, entity.getTranslationYMm());
        if (entity.getResidualErrorMm() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getResidualErrorMm());
        }
        if (entity.getSupportMarkers() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSupportMarkers());
        }
        statement.bindLong(11, entity.getCreatedAt());
      }
    }, new EntityDeletionOrUpdateAdapter<AlignmentRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rewrites every column, including id, on the row whose id matches the twelfth parameter.
        return "UPDATE `alignment_records` SET `id` = ?,`areaId` = ?,`markerName` = ?,`method` = ?,`scale` = ?,`rotationDeg` = ?,`translationXMm` = ?,`translationYMm` = ?,`residualErrorMm` = ?,`supportMarkers` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AlignmentRecordEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAreaId());
        statement.bindString(3, entity.getMarkerName());
        statement.bindString(4, entity.getMethod());
        statement.bindDouble(5, entity.getScale());
        statement.bindDouble(6, entity.getRotationDeg());
        statement.bindLong(7, entity.getTranslationXMm());
        statement.bindLong(8, entity.getTranslationYMm());
        if (entity.getResidualErrorMm() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getResidualErrorMm());
        }
        if (entity.getSupportMarkers() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSupportMarkers());
        }
        statement.bindLong(11, entity.getCreatedAt());
        // The WHERE parameter is bound to the same id as parameter 1, so the row keeps its key and
        // all other fields are replaced by the entity's values.
        statement.bindString(12, entity.getId());
      }
    });
  }

  // Writes the whole list in one transaction; the true flag tells CoroutinesRoom the block is
  // transactional. If any row fails under OR ABORT, the exception skips setTransactionSuccessful
  // and every row of the batch is rolled back. An empty list commits with no rows written.
  @Override
  public Object insertAll(final List<AlignmentRecordEntity> records,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The order begin, work, mark successful, end in finally is what makes the batch
        // all-or-nothing: endTransaction commits only when setTransactionSuccessful ran first.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAlignmentRecordEntity.insert(records);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the record, or overwrites the existing row with the same id when the insert conflicts;
  // it runs in its own transaction like insertAll.
  @Override
  public Object upsert(final AlignmentRecordEntity record,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Wrapping even a single upsert in a transaction keeps the insert attempt and the fallback
        // update together, so a failure in either leaves the table unchanged.
        __db.beginTransaction();
        try {
          __upsertionAdapterOfAlignmentRecordEntity.upsert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns every record for one area, newest createdAt first, as a list that is empty, never
  // null, when the area has no rows.
  @Override
  public Object byArea(final String areaId,
      final Continuation<? super List<AlignmentRecordEntity>> $completion) {
    final String _sql = "SELECT * FROM alignment_records WHERE areaId = ? ORDER BY createdAt DESC";
    // The query object comes from a shared pool with one argument slot and must be released; the
    // finally block in call() does that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, areaId);
    // The cancellation signal lets a cancelled coroutine abort the running SQLite query instead of
    // letting it finish.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AlignmentRecordEntity>>() {
      @Override
      @NonNull
      public List<AlignmentRecordEntity> call() throws Exception {
        // Runs the bound query directly, without copying the cursor, and without its own
        // cancellation hook.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop, so a change to SELECT *
          // column order does not matter; a missing column throws before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfMarkerName = CursorUtil.getColumnIndexOrThrow(_cursor, "markerName");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfScale = CursorUtil.getColumnIndexOrThrow(_cursor, "scale");
          final int _cursorIndexOfRotationDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationDeg");
          final int _cursorIndexOfTranslationXMm = CursorUtil.getColumnIndexOrThrow(_cursor, "translationXMm");
          final int _cursorIndexOfTranslationYMm = CursorUtil.getColumnIndexOrThrow(_cursor, "translationYMm");
          final int _cursorIndexOfResidualErrorMm = CursorUtil.getColumnIndexOrThrow(_cursor, "residualErrorMm");
          final int _cursorIndexOfSupportMarkers = CursorUtil.getColumnIndexOrThrow(_cursor, "supportMarkers");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Sized to the cursor's row count up front, so adding rows never has to grow the list.
          final List<AlignmentRecordEntity> _result = new ArrayList<AlignmentRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AlignmentRecordEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpMarkerName;
            _tmpMarkerName = _cursor.getString(_cursorIndexOfMarkerName);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final double _tmpScale;
            _tmpScale = _cursor.getDouble(_cursorIndexOfScale);
            final double _tmpRotationDeg;
            _tmpRotationDeg = _cursor.getDouble(_cursorIndexOfRotationDeg);
            final long _tmpTranslationXMm;
            _tmpTranslationXMm = _cursor.getLong(_cursorIndexOfTranslationXMm);
            final long _tmpTranslationYMm;
            _tmpTranslationYMm = _cursor.getLong(_cursorIndexOfTranslationYMm);
            final Integer _tmpResidualErrorMm;
            // The isNull check is needed because Cursor.getInt returns 0 for NULL, which would
            // turn "no residual" into a zero residual.
            if (_cursor.isNull(_cursorIndexOfResidualErrorMm)) {
              _tmpResidualErrorMm = null;
            } else {
              _tmpResidualErrorMm = _cursor.getInt(_cursorIndexOfResidualErrorMm);
            }
            final String _tmpSupportMarkers;
            // Keeps SQL NULL as null instead of letting it come back as a string value.
            if (_cursor.isNull(_cursorIndexOfSupportMarkers)) {
              _tmpSupportMarkers = null;
            } else {
              _tmpSupportMarkers = _cursor.getString(_cursorIndexOfSupportMarkers);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new AlignmentRecordEntity(_tmpId,_tmpAreaId,_tmpMarkerName,_tmpMethod,_tmpScale,_tmpRotationDeg,_tmpTranslationXMm,_tmpTranslationYMm,_tmpResidualErrorMm,_tmpSupportMarkers,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the pooled statement happen even when mapping a row
          // throws, so neither is leaked.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the single newest record for the area, or null when it has none. When two rows share
  // the top createdAt, SQLite does not define which one LIMIT 1 picks.
  @Override
  public Object latestForArea(final String areaId,
      final Continuation<? super AlignmentRecordEntity> $completion) {
    // Same ordering as byArea; LIMIT 1 keeps only its first row.
    final String _sql = "SELECT * FROM alignment_records WHERE areaId = ? ORDER BY createdAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, areaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AlignmentRecordEntity>() {
      @Override
      @Nullable
      public AlignmentRecordEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAreaId = CursorUtil.getColumnIndexOrThrow(_cursor, "areaId");
          final int _cursorIndexOfMarkerName = CursorUtil.getColumnIndexOrThrow(_cursor, "markerName");
          final int _cursorIndexOfMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "method");
          final int _cursorIndexOfScale = CursorUtil.getColumnIndexOrThrow(_cursor, "scale");
          final int _cursorIndexOfRotationDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "rotationDeg");
          final int _cursorIndexOfTranslationXMm = CursorUtil.getColumnIndexOrThrow(_cursor, "translationXMm");
          final int _cursorIndexOfTranslationYMm = CursorUtil.getColumnIndexOrThrow(_cursor, "translationYMm");
          final int _cursorIndexOfResidualErrorMm = CursorUtil.getColumnIndexOrThrow(_cursor, "residualErrorMm");
          final int _cursorIndexOfSupportMarkers = CursorUtil.getColumnIndexOrThrow(_cursor, "supportMarkers");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final AlignmentRecordEntity _result;
          // moveToFirst is false only when the area has no rows, which gives the null result
          // below.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAreaId;
            _tmpAreaId = _cursor.getString(_cursorIndexOfAreaId);
            final String _tmpMarkerName;
            _tmpMarkerName = _cursor.getString(_cursorIndexOfMarkerName);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            final double _tmpScale;
            _tmpScale = _cursor.getDouble(_cursorIndexOfScale);
            final double _tmpRotationDeg;
            _tmpRotationDeg = _cursor.getDouble(_cursorIndexOfRotationDeg);
            final long _tmpTranslationXMm;
            _tmpTranslationXMm = _cursor.getLong(_cursorIndexOfTranslationXMm);
            final long _tmpTranslationYMm;
            _tmpTranslationYMm = _cursor.getLong(_cursorIndexOfTranslationYMm);
            final Integer _tmpResidualErrorMm;
            // Same NULL handling as in byArea, so both readers return the same entity for the same
            // row.
            if (_cursor.isNull(_cursorIndexOfResidualErrorMm)) {
              _tmpResidualErrorMm = null;
            } else {
              _tmpResidualErrorMm = _cursor.getInt(_cursorIndexOfResidualErrorMm);
            }
            final String _tmpSupportMarkers;
            if (_cursor.isNull(_cursorIndexOfSupportMarkers)) {
              _tmpSupportMarkers = null;
            } else {
              _tmpSupportMarkers = _cursor.getString(_cursorIndexOfSupportMarkers);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new AlignmentRecordEntity(_tmpId,_tmpAreaId,_tmpMarkerName,_tmpMethod,_tmpScale,_tmpRotationDeg,_tmpTranslationXMm,_tmpTranslationYMm,_tmpResidualErrorMm,_tmpSupportMarkers,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Same cleanup as in byArea: the cursor is closed and the statement goes back to the
          // pool on every path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the total number of rows across all areas, with no filter.
  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM alignment_records";
    // Zero argument slots, because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row in SQLite, so the 0 fallback only covers an empty
          // cursor coming back.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Index 0 is the only column in the COUNT(*) result.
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

  // Empty because every entity field maps straight to a SQLite integer, real or text column, so no
  // type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
