/*
 * Stores attachment rows in the `attachments` table and reads them back, implementing
 * AttachmentDao on top of a single RoomDatabase. Writes go through adapters built once in the
 * constructor. insertAll uses a plain insert that aborts on conflict. upsert uses an insert that
 * falls back to an update keyed on id. Each write runs inside an explicit transaction handed to
 * CoroutinesRoom.execute, so callers suspend until it finishes. Reads acquire a pooled
 * RoomSQLiteQuery and bind its arguments on the calling thread, then map cursor rows column by
 * column into AttachmentEntity objects, closing the cursor and releasing the query in a finally
 * block. Every SQL column list and every bind method must keep the same sixteen-column order, or
 * values land in the wrong columns.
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

import com.galvevan.core.data.db.entity.AttachmentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class AttachmentDao_Impl implements AttachmentDao {
  // Shared by every method here: it opens and ends the write transactions, compiles the adapters'
  // statements and runs the read queries.
  private final RoomDatabase __db;

  // Used only by insertAll. Because its statement is INSERT OR ABORT, a row whose id already
  // exists makes insert throw; the surrounding transaction then never reaches
  // setTransactionSuccessful, so the whole batch is rolled back.
  private final EntityInsertionAdapter<AttachmentEntity> __insertionAdapterOfAttachmentEntity;

  // Used only by upsert. It pairs an insert adapter with an update adapter: the insert is tried
  // first, and when it fails on a unique-key conflict the update is run for the same entity
  // instead.
  private final EntityUpsertionAdapter<AttachmentEntity> __upsertionAdapterOfAttachmentEntity;

  public AttachmentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttachmentEntity = new EntityInsertionAdapter<AttachmentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order in this list fixes the meaning of placeholders 1 to 16 in bind below;
        // adding or moving a column means changing both places together.
        return "INSERT OR ABORT INTO `attachments` (`id`,`ownerType`,`ownerId`,`kind`,`filePath`,`sha256`,`sizeBytes`,`createdAt`,`latDeg`,`lonDeg`,`planXmm`,`planYmm`,`bearingDeg`,`capturedAt`,`deviceLabel`,`positionQuality`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AttachmentEntity entity) {
        // The first eight columns are bound unconditionally with no null check, so the getters for
        // id, owner, kind, path, hash, size and creation time are expected to always supply a
        // value.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getOwnerType());
        statement.bindString(3, entity.getOwnerId());
        statement.bindString(4, entity.getKind());
        statement.bindString(5, entity.getFilePath());
        statement.bindString(6, entity.getSha256());
        statement.bindLong(7, entity.getSizeBytes());
        statement.bindLong(8, entity.getCreatedAt());
        // Each nullable column is checked before binding because bindDouble and bindLong take
        // primitives, and unboxing a null Double or Long would throw NullPointerException. For
        // example, latDeg null and lonDeg 12.5 bind parameter 9 as NULL and parameter 10 as 12.5.
        if (entity.getLatDeg() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getLatDeg());
        }
        if (entity.getLonDeg() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getLonDeg());
        }
        if (entity.getPlanXmm() == null) {
          statement.bindNull(11);
        } else {
          // planXmm and planYmm are boxed Longs, so they are bound as integers rather than
          // doubles, unlike the degree fields.
          statement.bindLong(11, entity.getPlanXmm());
        }
        if (entity.getPlanYmm() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getPlanYmm());
        }
        if (entity.getBearingDeg() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, entity.getBearingDeg());
        }
        if (entity.getCapturedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getCapturedAt());
        }
        // The string columns go through the same null check, so a missing device label or position
        // quality is stored as SQL NULL rather than as text.
        if (entity.getDeviceLabel() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDeviceLabel());
        }
        if (entity.getPositionQuality() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPositionQuality());
        }
      }
    };
    // The insert half of the upsert uses plain INSERT with SQLite's default ABORT conflict
    // handling, so a duplicate id surfaces as a constraint exception that the upsertion adapter
    // turns into the update below.
    this.__upsertionAdapterOfAttachmentEntity = new EntityUpsertionAdapter<AttachmentEntity>(new EntityInsertionAdapter<AttachmentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `attachments` (`id`,`ownerType`,`ownerId`,`kind`,`filePath`,`sha256`,`sizeBytes`,`createdAt`,`latDeg`,`lonDeg`,`planXmm`,`planYmm`,`bearingDeg`,`capturedAt`,`deviceLabel`,`positionQuality`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AttachmentEntity entity) {
        // The binding is identical to the insertion adapter's, so a row written by upsert holds
        // exactly the same values as one written by insertAll.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getOwnerType());
        statement.bindString(3, entity.getOwnerId());
        statement.bindString(4, entity.getKind());
        statement.bindString(5, entity.getFilePath());
        statement.bindString(6, entity.getSha256());
        statement.bindLong(7, entity.getSizeBytes());
        statement.bindLong(8, entity.getCreatedAt());
        if (entity.getLatDeg() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getLatDeg());
        }
        if (entity.getLonDeg() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getLonDeg());
        }
        if (entity.getPlanXmm() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getPlanXmm());
        }
        if (entity.getPlanYmm() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getPlanYmm());
        }
        if (entity.getBearingDeg() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, entity.getBearingDeg());
        }
        if (entity.getCapturedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getCapturedAt());
        }
        if (entity.getDeviceLabel() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDeviceLabel());
        }
        if (entity.getPositionQuality() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPositionQuality());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<AttachmentEntity>(__db) {
      // The update half of the upsert. Only the row whose id matches the entity is changed, and
      // every column is overwritten, including nullable ones that become NULL.
      @Override
      @NonNull
      protected String createQuery() {
        // The SET list assigns all sixteen columns in the same order as the inserts, with id among
        // them. The seventeenth placeholder is the WHERE key.
        return "UPDATE `attachments` SET `id` = ?,`ownerType` = ?,`ownerId` = ?,`kind` = ?,`filePath` = ?,`sha256` = ?,`sizeBytes` = ?,`createdAt` = ?,`latDeg` = ?,`lonDeg` = ?,`planXmm` = ?,`planYmm` = ?,`bearingDeg` = ?,`capturedAt` = ?,`deviceLabel` = ?,`positionQuality` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AttachmentEntity entity) {
        // Placeholders 1 to 16 follow the SET order exactly, reusing the same null-aware binding
        // as the inserts.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getOwnerType());
        statement.bindString(3, entity.getOwnerId());
        statement.bindString(4, entity.getKind());
        statement.bindString(5, entity.getFilePath());
        statement.bindString(6, entity.getSha256());
        statement.bindLong(7, entity.getSizeBytes());
        statement.bindLong(8, entity.getCreatedAt());
        if (entity.getLatDeg() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getLatDeg());
        }
        if (entity.getLonDeg() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getLonDeg());
        }
        if (entity.getPlanXmm() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getPlanXmm());
        }
        if (entity.getPlanYmm() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getPlanYmm());
        }
        if (entity.getBearingDeg() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, entity.getBearingDeg());
        }
        if (entity.getCapturedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getCapturedAt());
        }
        if (entity.getDeviceLabel() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDeviceLabel());
        }
        if (entity.getPositionQuality() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPositionQuality());
        }
        // Parameter 17 binds the same id as parameter 1, so the update finds the existing row and
        // leaves its key unchanged. For entity id "a1" the statement becomes SET `id` = 'a1', ...
        // WHERE `id` = 'a1'.
        statement.bindString(17, entity.getId());
      }
    });
  }

  // Inserts a list of attachments as one unit. The true argument asks Room to run the callable on
  // its transaction path, and the call suspends until the commit or rollback is done. An empty
  // list inserts nothing and commits an empty transaction.
  @Override
  public Object insertAll(final List<AttachmentEntity> attachments,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // begin, then setTransactionSuccessful, then endTransaction in finally: endTransaction
        // commits only when the success mark was reached, so any exception from insert rolls back
        // every row in the list.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAttachmentEntity.insert(attachments);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one attachment, adding it when its id is new and overwriting it when the id exists, all
  // inside one transaction.
  @Override
  public Object upsert(final AttachmentEntity attachment, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The insert attempt and any fallback update happen within the same transaction, so both
          // run before it commits.
          __upsertionAdapterOfAttachmentEntity.upsert(attachment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns all attachments for one owner type and id pair, oldest createdAt first. The list is
  // empty, never null, when nothing matches.
  @Override
  public Object byOwner(final String ownerType, final String ownerId,
      final Continuation<? super List<AttachmentEntity>> $completion) {
    final String _sql = "SELECT * FROM attachments WHERE ownerType = ? AND ownerId = ? ORDER BY createdAt";
    // The query is taken from Room's pool sized for two arguments. It must be released exactly
    // once, which the finally block inside call does after the cursor is read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Both arguments are bound before execution, in the same order as the two placeholders:
    // ownerType first, then ownerId.
    _statement.bindString(_argIndex, ownerType);
    _argIndex = 2;
    _statement.bindString(_argIndex, ownerId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened, since this is a single read. The cancellation signal
    // is tied to the coroutine so cancelling the caller can stop the work.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AttachmentEntity>>() {
      @Override
      @NonNull
      public List<AttachmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop, so the mapping does not
          // depend on the column order SELECT * returns. A missing column throws here instead of
          // reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOwnerType = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerType");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLatDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "latDeg");
          final int _cursorIndexOfLonDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "lonDeg");
          final int _cursorIndexOfPlanXmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planXmm");
          final int _cursorIndexOfPlanYmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planYmm");
          final int _cursorIndexOfBearingDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "bearingDeg");
          final int _cursorIndexOfCapturedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAt");
          final int _cursorIndexOfDeviceLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceLabel");
          final int _cursorIndexOfPositionQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "positionQuality");
          // The list is presized from the row count. moveToNext starts before the first row, so an
          // empty cursor skips the loop and returns the empty list.
          final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AttachmentEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpOwnerType;
            _tmpOwnerType = _cursor.getString(_cursorIndexOfOwnerType);
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpSha256;
            _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
            final long _tmpSizeBytes;
            // Size and creation time are read as primitive longs, matching the entity's non-null
            // fields, with no null check.
            _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Double _tmpLatDeg;
            // A plain getDouble cannot return null, so isNull is checked first to keep an absent
            // coordinate as null instead of turning it into a number. The same pattern repeats for
            // every nullable column below.
            if (_cursor.isNull(_cursorIndexOfLatDeg)) {
              _tmpLatDeg = null;
            } else {
              _tmpLatDeg = _cursor.getDouble(_cursorIndexOfLatDeg);
            }
            final Double _tmpLonDeg;
            if (_cursor.isNull(_cursorIndexOfLonDeg)) {
              _tmpLonDeg = null;
            } else {
              _tmpLonDeg = _cursor.getDouble(_cursorIndexOfLonDeg);
            }
            final Long _tmpPlanXmm;
            if (_cursor.isNull(_cursorIndexOfPlanXmm)) {
              _tmpPlanXmm = null;
            } else {
              _tmpPlanXmm = _cursor.getLong(_cursorIndexOfPlanXmm);
            }
            final Long _tmpPlanYmm;
            if (_cursor.isNull(_cursorIndexOfPlanYmm)) {
              _tmpPlanYmm = null;
            } else {
              _tmpPlanYmm = _cursor.getLong(_cursorIndexOfPlanYmm);
            }
            final Double _tmpBearingDeg;
            if (_cursor.isNull(_cursorIndexOfBearingDeg)) {
              _tmpBearingDeg = null;
            } else {
              _tmpBearingDeg = _cursor.getDouble(_cursorIndexOfBearingDeg);
            }
            final Long _tmpCapturedAt;
            if (_cursor.isNull(_cursorIndexOfCapturedAt)) {
              _tmpCapturedAt = null;
            } else {
              _tmpCapturedAt = _cursor.getLong(_cursorIndexOfCapturedAt);
            }
            final String _tmpDeviceLabel;
            if (_cursor.isNull(_cursorIndexOfDeviceLabel)) {
              _tmpDeviceLabel = null;
            } else {
              _tmpDeviceLabel = _cursor.getString(_cursorIndexOfDeviceLabel);
            }
            final String _tmpPositionQuality;
            if (_cursor.isNull(_cursorIndexOfPositionQuality)) {
              _tmpPositionQuality = null;
            } else {
              _tmpPositionQuality = _cursor.getString(_cursorIndexOfPositionQuality);
            }
            // Arguments are passed positionally and must follow the entity constructor's parameter
            // order. Swapping two same-typed values, such as planXmm and planYmm, would compile
            // but store them in the wrong fields.
            _item = new AttachmentEntity(_tmpId,_tmpOwnerType,_tmpOwnerId,_tmpKind,_tmpFilePath,_tmpSha256,_tmpSizeBytes,_tmpCreatedAt,_tmpLatDeg,_tmpLonDeg,_tmpPlanXmm,_tmpPlanYmm,_tmpBearingDeg,_tmpCapturedAt,_tmpDeviceLabel,_tmpPositionQuality);
            _result.add(_item);
          }
          // Rows come back in ascending createdAt order. Attachments with equal createdAt have no
          // guaranteed relative order, because the SQL sorts on that column alone.
          return _result;
        } finally {
          // The cursor is closed before the query goes back to the pool. Because this is in
          // finally, both happen even when a column lookup or the mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one attachment by id. The result is null when no row has that id.
  @Override
  public Object byId(final String id, final Continuation<? super AttachmentEntity> $completion) {
    final String _sql = "SELECT * FROM attachments WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AttachmentEntity>() {
      @Override
      @Nullable
      public AttachmentEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOwnerType = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerType");
          final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerId");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
          final int _cursorIndexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLatDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "latDeg");
          final int _cursorIndexOfLonDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "lonDeg");
          final int _cursorIndexOfPlanXmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planXmm");
          final int _cursorIndexOfPlanYmm = CursorUtil.getColumnIndexOrThrow(_cursor, "planYmm");
          final int _cursorIndexOfBearingDeg = CursorUtil.getColumnIndexOrThrow(_cursor, "bearingDeg");
          final int _cursorIndexOfCapturedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAt");
          final int _cursorIndexOfDeviceLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceLabel");
          final int _cursorIndexOfPositionQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "positionQuality");
          final AttachmentEntity _result;
          // Only the first row is read; any further matching rows are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpOwnerType;
            _tmpOwnerType = _cursor.getString(_cursorIndexOfOwnerType);
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpSha256;
            _tmpSha256 = _cursor.getString(_cursorIndexOfSha256);
            final long _tmpSizeBytes;
            _tmpSizeBytes = _cursor.getLong(_cursorIndexOfSizeBytes);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Double _tmpLatDeg;
            if (_cursor.isNull(_cursorIndexOfLatDeg)) {
              _tmpLatDeg = null;
            } else {
              _tmpLatDeg = _cursor.getDouble(_cursorIndexOfLatDeg);
            }
            final Double _tmpLonDeg;
            if (_cursor.isNull(_cursorIndexOfLonDeg)) {
              _tmpLonDeg = null;
            } else {
              _tmpLonDeg = _cursor.getDouble(_cursorIndexOfLonDeg);
            }
            final Long _tmpPlanXmm;
            if (_cursor.isNull(_cursorIndexOfPlanXmm)) {
              _tmpPlanXmm = null;
            } else {
              _tmpPlanXmm = _cursor.getLong(_cursorIndexOfPlanXmm);
            }
            final Long _tmpPlanYmm;
            if (_cursor.isNull(_cursorIndexOfPlanYmm)) {
              _tmpPlanYmm = null;
            } else {
              _tmpPlanYmm = _cursor.getLong(_cursorIndexOfPlanYmm);
            }
            final Double _tmpBearingDeg;
            if (_cursor.isNull(_cursorIndexOfBearingDeg)) {
              _tmpBearingDeg = null;
            } else {
              _tmpBearingDeg = _cursor.getDouble(_cursorIndexOfBearingDeg);
            }
            final Long _tmpCapturedAt;
            if (_cursor.isNull(_cursorIndexOfCapturedAt)) {
              _tmpCapturedAt = null;
            } else {
              _tmpCapturedAt = _cursor.getLong(_cursorIndexOfCapturedAt);
            }
            final String _tmpDeviceLabel;
            if (_cursor.isNull(_cursorIndexOfDeviceLabel)) {
              _tmpDeviceLabel = null;
            } else {
              _tmpDeviceLabel = _cursor.getString(_cursorIndexOfDeviceLabel);
            }
            final String _tmpPositionQuality;
            if (_cursor.isNull(_cursorIndexOfPositionQuality)) {
              _tmpPositionQuality = null;
            } else {
              _tmpPositionQuality = _cursor.getString(_cursorIndexOfPositionQuality);
            }
            _result = new AttachmentEntity(_tmpId,_tmpOwnerType,_tmpOwnerId,_tmpKind,_tmpFilePath,_tmpSha256,_tmpSizeBytes,_tmpCreatedAt,_tmpLatDeg,_tmpLonDeg,_tmpPlanXmm,_tmpPlanYmm,_tmpBearingDeg,_tmpCapturedAt,_tmpDeviceLabel,_tmpPositionQuality);
          } else {
            // An empty result becomes null, matching the @Nullable on call and letting callers
            // tell "not found" apart from an error.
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

  // Returns the total number of attachment rows, for every owner.
  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM attachments";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) without GROUP BY yields exactly one row even on an empty table, so the else
          // branch falling back to 0 is only a guard.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is read by position 0 because the result has a single unnamed aggregate
            // column and no name is looked up.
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

  // Empty because every column maps directly to String, long, Long or Double, so no type
  // converters are needed to read or write attachments.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
