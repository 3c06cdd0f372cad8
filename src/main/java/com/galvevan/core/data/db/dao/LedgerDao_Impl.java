/*
 * Stores and reads field-ledger devices and their inspections in two SQLite tables, ledger_devices
 * and ledger_inspections, through the RoomDatabase passed to the constructor. The constructor
 * builds one upsertion adapter per entity type, each pairing an INSERT statement with an
 * UPDATE-by-id statement, and the two upsert methods run those adapters inside an explicit
 * transaction. Every read method borrows a pooled RoomSQLiteQuery, binds its arguments, runs on
 * Room's executor through CoroutinesRoom.execute, maps each cursor row column by column into an
 * entity constructor, and closes the cursor and releases the query in a finally block. The only
 * shared state is the database and the two adapters, all fixed at construction, so no call order
 * is needed once the object exists.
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

import com.galvevan.core.data.db.entity.LedgerDeviceEntity;
import com.galvevan.core.data.db.entity.LedgerInspectionEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements LedgerDao with hand-written SQL and positional binding, so column order in each
 * statement must match the bind indexes and the entity constructor argument order exactly; adding
 * a column means touching the INSERT, the UPDATE, both bind methods and every read mapper for that
 * table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LedgerDao_Impl implements LedgerDao {
  // Database every adapter and query runs against; it also supplies the transaction and the
  // executor that CoroutinesRoom.execute uses.
  private final RoomDatabase __db;

  // Writes devices by trying the INSERT first and, when that insert hits a primary-key or unique
  // constraint conflict, running the UPDATE for the same entity instead, so one call covers both
  // new and existing rows.
  private final EntityUpsertionAdapter<LedgerDeviceEntity> __upsertionAdapterOfLedgerDeviceEntity;

  // Same insert-then-update behaviour as the device adapter, applied to rows of
  // ledger_inspections.
  private final EntityUpsertionAdapter<LedgerInspectionEntity> __upsertionAdapterOfLedgerInspectionEntity;

  // Must receive the database that owns both tables; the adapters compile their statements lazily
  // against it, so construction itself runs no SQL.
  public LedgerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insertion half writes all sixteen device columns; its bind method below fills exactly
    // the sixteen placeholders in the same order as the column list.
    this.__upsertionAdapterOfLedgerDeviceEntity = new EntityUpsertionAdapter<LedgerDeviceEntity>(new EntityInsertionAdapter<LedgerDeviceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Plain INSERT with no conflict clause, so an existing id raises a constraint error, which
        // is what lets the upsertion adapter detect the conflict and switch to the UPDATE
        // statement.
        return "INSERT INTO `ledger_devices` (`id`,`circuit`,`seq`,`no`,`manufacturer`,`model`,`name`,`cablePath`,`location`,`lat`,`lon`,`cableModel`,`length`,`commissionDate`,`remark`,`deviceType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one device into the compiled statement; SQLite placeholders are 1-based, so index 1
      // is id and index 16 is deviceType.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LedgerDeviceEntity entity) {
        // id, circuit and name are bound without a null check, while every optional column goes
        // through bindNull, so the entity is expected to always supply these three.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getCircuit());
        // seq is an int on the entity and is widened to a long for binding; the read mappers
        // narrow it back with getInt.
        statement.bindLong(3, entity.getSeq());
        // Each nullable field picks bindNull or the typed bind so the column stores SQL NULL
        // rather than a default, which the read side later turns back into a Java null via isNull.
        if (entity.getNo() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getNo());
        }
        if (entity.getManufacturer() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getManufacturer());
        }
        if (entity.getModel() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getModel());
        }
        statement.bindString(7, entity.getName());
        if (entity.getCablePath() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCablePath());
        }
        if (entity.getLocation() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getLocation());
        }
        // Latitude, longitude and length are boxed Doubles, bound with bindDouble only when
        // present, so a missing coordinate stays NULL instead of becoming 0.0.
        if (entity.getLat() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getLat());
        }
        if (entity.getLon() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getLon());
        }
        if (entity.getCableModel() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCableModel());
        }
        if (entity.getLength() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, entity.getLength());
        }
        if (entity.getCommissionDate() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getCommissionDate());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getRemark());
        }
        if (entity.getDeviceType() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getDeviceType());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<LedgerDeviceEntity>(__db) {
      // The update half rewrites every column of the row matched by id; it runs only when the
      // insert above reported a conflict.
      @Override
      @NonNull
      protected String createQuery() {
        // Seventeen placeholders: sixteen SET values followed by the id again for the WHERE
        // clause; for an entity with id d1, d1 is bound at both index 1 and index 17.
        return "UPDATE `ledger_devices` SET `id` = ?,`circuit` = ?,`seq` = ?,`no` = ?,`manufacturer` = ?,`model` = ?,`name` = ?,`cablePath` = ?,`location` = ?,`lat` = ?,`lon` = ?,`cableModel` = ?,`length` = ?,`commissionDate` = ?,`remark` = ?,`deviceType` = ? WHERE `id` = ?";
      }

      // Binds the same sixteen values in the same order as the insert bind, then the key; the two
      // must stay in step with the SET list.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LedgerDeviceEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getCircuit());
        statement.bindLong(3, entity.getSeq());
        if (entity.getNo() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getNo());
        }
        if (entity.getManufacturer() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getManufacturer());
        }
        if (entity.getModel() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getModel());
        }
        statement.bindString(7, entity.getName());
        if (entity.getCablePath() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCablePath());
        }
        if (entity.getLocation() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getLocation());
        }
        if (entity.getLat() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getLat());
        }
        if (entity.getLon() == null) {
          statement.bindNull(11);
        } else {
          statement.bindDouble(11, entity.getLon());
        }
        if (entity.getCableModel() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getCableModel());
        }
        if (entity.getLength() == null) {
          statement.bindNull(13);
        } else {
          statement.bindDouble(13, entity.getLength());
        }
        if (entity.getCommissionDate() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getCommissionDate());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getRemark());
        }
        if (entity.getDeviceType() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getDeviceType());
        }
        // Index 17 feeds the WHERE clause; because id is also rewritten at index 1 with the same
        // value, the row keeps its key.
        statement.bindString(17, entity.getId());
      }
    });
    // Inspection adapter, built the same way as the device one but over fifteen columns of
    // ledger_inspections.
    this.__upsertionAdapterOfLedgerInspectionEntity = new EntityUpsertionAdapter<LedgerInspectionEntity>(new EntityInsertionAdapter<LedgerInspectionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Fifteen columns and fifteen placeholders, in the order the bind method below and the
        // inspection read mappers both rely on.
        return "INSERT INTO `ledger_inspections` (`id`,`ledgerId`,`xMm`,`yMm`,`altMm`,`faultType`,`severity`,`description`,`reporter`,`status`,`inspectionType`,`inspectionDate`,`photos`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one inspection into the statement; id, ledgerId and photos are bound without a null
      // check, everything else may be NULL.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LedgerInspectionEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getLedgerId());
        // xMm, yMm and altMm are boxed Longs, written with bindLong when present and as NULL
        // otherwise.
        if (entity.getXMm() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getXMm());
        }
        if (entity.getYMm() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getYMm());
        }
        if (entity.getAltMm() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getAltMm());
        }
        if (entity.getFaultType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFaultType());
        }
        if (entity.getSeverity() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSeverity());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDescription());
        }
        if (entity.getReporter() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getReporter());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStatus());
        }
        if (entity.getInspectionType() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getInspectionType());
        }
        if (entity.getInspectionDate() == null) {
          statement.bindNull(12);
        } else {
          // inspectionDate is stored as an integer; the listing queries sort on it with NULL
          // treated as 0.
          statement.bindLong(12, entity.getInspectionDate());
        }
        // photos is always bound as a string, so the entity is expected to supply one even when
        // there are no photos.
        statement.bindString(13, entity.getPhotos());
        if (entity.getCreatedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getCreatedAt());
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getUpdatedAt());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<LedgerInspectionEntity>(__db) {
      // Update half for inspections, used only when the insert conflicts on an existing id.
      @Override
      @NonNull
      protected String createQuery() {
        // Sixteen placeholders: fifteen SET values, then the id for the WHERE clause at index 16.
        return "UPDATE `ledger_inspections` SET `id` = ?,`ledgerId` = ?,`xMm` = ?,`yMm` = ?,`altMm` = ?,`faultType` = ?,`severity` = ?,`description` = ?,`reporter` = ?,`status` = ?,`inspectionType` = ?,`inspectionDate` = ?,`photos` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      // Same value order as the insert bind plus the trailing key; keep both in step with the SET
      // list when columns change.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LedgerInspectionEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getLedgerId());
        if (entity.getXMm() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getXMm());
        }
        if (entity.getYMm() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getYMm());
        }
        if (entity.getAltMm() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getAltMm());
        }
        if (entity.getFaultType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFaultType());
        }
        if (entity.getSeverity() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSeverity());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDescription());
        }
        if (entity.getReporter() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getReporter());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStatus());
        }
        if (entity.getInspectionType() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getInspectionType());
        }
        if (entity.getInspectionDate() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getInspectionDate());
        }
        statement.bindString(13, entity.getPhotos());
        if (entity.getCreatedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getCreatedAt());
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getUpdatedAt());
        }
        // The key for WHERE id = ?; for an inspection with id i7 the value i7 is bound at index 1
        // and again at index 16.
        statement.bindString(16, entity.getId());
      }
    });
  }

  // Kotlin suspend function called through a Continuation; the returned Object is either Unit or
  // the coroutine suspension marker, and callers only see the suspend signature.
  @Override
  public Object upsertDevices(@NonNull final List<LedgerDeviceEntity> items,
      @NonNull final Continuation<? super Unit> $completion) {
    // The true flag tells CoroutinesRoom to run the block on the database's transaction executor,
    // matching the explicit transaction opened inside.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole list is written in one transaction, so a batch is all or nothing: with three
        // devices where the second fails, the exception skips setTransactionSuccessful and
        // endTransaction rolls back the first as well.
        __db.beginTransaction();
        try {
          // Loops over the list, doing insert-or-update per item; an empty list writes nothing but
          // still opens and commits an empty transaction.
          __upsertionAdapterOfLedgerDeviceEntity.upsert(items);
          // Must come after the upsert and before endTransaction; without it the finally block
          // would roll back even a fully successful batch.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs on success and on failure, committing only if marked successful and otherwise
          // rolling back, so the transaction is never left open.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same all-or-nothing batch write as upsertDevices, applied to inspections.
  @Override
  public Object upsertInspections(@NonNull final List<LedgerInspectionEntity> items,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each inspection is inserted or, on an id conflict, updated; a failure part way through
          // rolls back the whole list.
          __upsertionAdapterOfLedgerInspectionEntity.upsert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns every device, grouped by circuit and ordered within each circuit; an empty table gives
  // an empty list, never null.
  @Override
  public Object listDevices(
      @NonNull final Continuation<? super List<LedgerDeviceEntity>> $completion) {
    // Sorts by circuit, then seq, then id as the final tiebreak, so rows (B,1,x), (A,2,y), (A,1,z)
    // come out as (A,1,z), (A,2,y), (B,1,x).
    final String _sql = "SELECT * FROM ledger_devices ORDER BY circuit, seq, id";
    // Borrows a statement from Room's shared pool sized for zero arguments; it must be released
    // exactly once, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Handed to CoroutinesRoom.execute, which cancels it when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means a plain read outside a transaction, run on Room's query executor rather than the
    // caller's thread.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LedgerDeviceEntity>>() {
      @Override
      @NonNull
      public List<LedgerDeviceEntity> call() throws Exception {
        // Opens the cursor for the borrowed statement; the false argument leaves the cursor
        // uncopied, so it must be fully read before it is closed in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once by name before the loop, and getColumnIndexOrThrow
          // throws if a column is missing, so a schema that disagrees with this mapping fails
          // before any row is built.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCircuit = CursorUtil.getColumnIndexOrThrow(_cursor, "circuit");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfNo = CursorUtil.getColumnIndexOrThrow(_cursor, "no");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCablePath = CursorUtil.getColumnIndexOrThrow(_cursor, "cablePath");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfCableModel = CursorUtil.getColumnIndexOrThrow(_cursor, "cableModel");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfCommissionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "commissionDate");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
          // Presized to the cursor's row count so the list never has to grow while the rows are
          // added.
          final List<LedgerDeviceEntity> _result = new ArrayList<LedgerDeviceEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so an empty result skips the loop and returns
          // the empty list.
          while (_cursor.moveToNext()) {
            final String _item;
            // id and circuit are read directly without isNull, mirroring the bind side that never
            // writes NULL into them.
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfCircuit);
            final int _item_2;
            // seq comes back through getInt, the reverse of the bindLong widening used on write.
            _item_2 = _cursor.getInt(_cursorIndexOfSeq);
            final String _item_3;
            // Each optional column is checked with isNull first, so a stored NULL becomes Java
            // null instead of an empty string or 0.
            if (_cursor.isNull(_cursorIndexOfNo)) {
              _item_3 = null;
            } else {
              _item_3 = _cursor.getString(_cursorIndexOfNo);
            }
            final String _item_4;
            if (_cursor.isNull(_cursorIndexOfManufacturer)) {
              _item_4 = null;
            } else {
              _item_4 = _cursor.getString(_cursorIndexOfManufacturer);
            }
            final String _item_5;
            if (_cursor.isNull(_cursorIndexOfModel)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getString(_cursorIndexOfModel);
            }
            final String _item_6;
            _item_6 = _cursor.getString(_cursorIndexOfName);
            final String _item_7;
            if (_cursor.isNull(_cursorIndexOfCablePath)) {
              _item_7 = null;
            } else {
              _item_7 = _cursor.getString(_cursorIndexOfCablePath);
            }
            final String _item_8;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _item_8 = null;
            } else {
              _item_8 = _cursor.getString(_cursorIndexOfLocation);
            }
            // Doubles are boxed so that a NULL latitude stays null rather than being read as 0.0
            // by getDouble.
            final Double _item_9;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _item_9 = null;
            } else {
              _item_9 = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _item_10;
            if (_cursor.isNull(_cursorIndexOfLon)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getDouble(_cursorIndexOfLon);
            }
            final String _item_11;
            if (_cursor.isNull(_cursorIndexOfCableModel)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getString(_cursorIndexOfCableModel);
            }
            final Double _item_12;
            if (_cursor.isNull(_cursorIndexOfLength)) {
              _item_12 = null;
            } else {
              _item_12 = _cursor.getDouble(_cursorIndexOfLength);
            }
            final String _item_13;
            if (_cursor.isNull(_cursorIndexOfCommissionDate)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getString(_cursorIndexOfCommissionDate);
            }
            final String _item_14;
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getString(_cursorIndexOfRemark);
            }
            final String _item_15;
            if (_cursor.isNull(_cursorIndexOfDeviceType)) {
              _item_15 = null;
            } else {
              _item_15 = _cursor.getString(_cursorIndexOfDeviceType);
            }
            // Constructor arguments follow the same sixteen-column order as the INSERT, so the
            // entity round-trips field for field.
            _result.add(new LedgerDeviceEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14,_item_15));
          }
          // Returned only after every row is mapped; the finally block then closes the cursor
          // before the list reaches the caller.
          return _result;
        } finally {
          // The cursor is closed before the statement is returned to the pool, on both normal
          // return and exception.
          _cursor.close();
          // Gives the pooled statement back so it can be reused; using _statement after this line
          // would read someone else's bindings.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one device by id and resolves to null when no row matches.
  @Override
  public Object deviceById(@NonNull final String id,
      @NonNull final Continuation<? super LedgerDeviceEntity> $completion) {
    final String _sql = "SELECT * FROM ledger_devices WHERE id = ?";
    // Pool slot sized for one argument, matching the single placeholder in the query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the id at index 1; with id d1 the query runs as a match on d1.
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LedgerDeviceEntity>() {
      @Override
      @Nullable
      public LedgerDeviceEntity call() throws Exception {
        // Same uncopied cursor and executor as the list queries; only the first row is ever
        // examined.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved before checking for a row, so a schema mismatch throws
          // even when the id is absent.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCircuit = CursorUtil.getColumnIndexOrThrow(_cursor, "circuit");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfNo = CursorUtil.getColumnIndexOrThrow(_cursor, "no");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCablePath = CursorUtil.getColumnIndexOrThrow(_cursor, "cablePath");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfCableModel = CursorUtil.getColumnIndexOrThrow(_cursor, "cableModel");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfCommissionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "commissionDate");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
          final LedgerDeviceEntity _result;
          // moveToFirst returns false for an empty result, which sends control to the null branch;
          // if several rows shared an id only the first would be mapped.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpCircuit;
            _tmpCircuit = _cursor.getString(_cursorIndexOfCircuit);
            final int _tmpSeq;
            _tmpSeq = _cursor.getInt(_cursorIndexOfSeq);
            final String _tmpNo;
            if (_cursor.isNull(_cursorIndexOfNo)) {
              _tmpNo = null;
            } else {
              _tmpNo = _cursor.getString(_cursorIndexOfNo);
            }
            final String _tmpManufacturer;
            if (_cursor.isNull(_cursorIndexOfManufacturer)) {
              _tmpManufacturer = null;
            } else {
              _tmpManufacturer = _cursor.getString(_cursorIndexOfManufacturer);
            }
            final String _tmpModel;
            if (_cursor.isNull(_cursorIndexOfModel)) {
              _tmpModel = null;
            } else {
              _tmpModel = _cursor.getString(_cursorIndexOfModel);
            }
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCablePath;
            if (_cursor.isNull(_cursorIndexOfCablePath)) {
              _tmpCablePath = null;
            } else {
              _tmpCablePath = _cursor.getString(_cursorIndexOfCablePath);
            }
            final String _tmpLocation;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _tmpLocation = null;
            } else {
              _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            }
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLon;
            if (_cursor.isNull(_cursorIndexOfLon)) {
              _tmpLon = null;
            } else {
              _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
            }
            final String _tmpCableModel;
            if (_cursor.isNull(_cursorIndexOfCableModel)) {
              _tmpCableModel = null;
            } else {
              _tmpCableModel = _cursor.getString(_cursorIndexOfCableModel);
            }
            final Double _tmpLength;
            if (_cursor.isNull(_cursorIndexOfLength)) {
              _tmpLength = null;
            } else {
              _tmpLength = _cursor.getDouble(_cursorIndexOfLength);
            }
            final String _tmpCommissionDate;
            if (_cursor.isNull(_cursorIndexOfCommissionDate)) {
              _tmpCommissionDate = null;
            } else {
              _tmpCommissionDate = _cursor.getString(_cursorIndexOfCommissionDate);
            }
            final String _tmpRemark;
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpRemark = null;
            } else {
              _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
            }
            final String _tmpDeviceType;
            if (_cursor.isNull(_cursorIndexOfDeviceType)) {
              _tmpDeviceType = null;
            } else {
              _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
            }
            // Built with the same argument order as listDevices, so both paths yield identical
            // entities for the same row.
            _result = new LedgerDeviceEntity(_tmpId,_tmpCircuit,_tmpSeq,_tmpNo,_tmpManufacturer,_tmpModel,_tmpName,_tmpCablePath,_tmpLocation,_tmpLat,_tmpLon,_tmpCableModel,_tmpLength,_tmpCommissionDate,_tmpRemark,_tmpDeviceType);
          } else {
            // No matching row: the suspend call resolves to null, which callers must handle.
            _result = null;
          }
          return _result;
        } finally {
          // Cursor and pooled statement are cleaned up on every path, including the null result.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the devices on one circuit, ordered by seq and then id; an unknown circuit yields an
  // empty list.
  @Override
  public Object devicesByCircuit(@NonNull final String circuit,
      @NonNull final Continuation<? super List<LedgerDeviceEntity>> $completion) {
    // Filtering on circuit makes the outer sort key of listDevices unnecessary, so only seq and id
    // remain; devices with seq 3, 1, 1 and ids c, b, a come back as (1,a), (1,b), (3,c).
    final String _sql = "SELECT * FROM ledger_devices WHERE circuit = ? ORDER BY seq, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the circuit name at index 1; the match is exact string equality under the column's
    // collation.
    _statement.bindString(_argIndex, circuit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Read-only, non-transactional execution on Room's query executor, cancellable through the
    // signal above.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LedgerDeviceEntity>>() {
      @Override
      @NonNull
      public List<LedgerDeviceEntity> call() throws Exception {
        // Cursor over the matching rows; its column indexes are resolved by name just below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCircuit = CursorUtil.getColumnIndexOrThrow(_cursor, "circuit");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfNo = CursorUtil.getColumnIndexOrThrow(_cursor, "no");
          final int _cursorIndexOfManufacturer = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacturer");
          final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCablePath = CursorUtil.getColumnIndexOrThrow(_cursor, "cablePath");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLon = CursorUtil.getColumnIndexOrThrow(_cursor, "lon");
          final int _cursorIndexOfCableModel = CursorUtil.getColumnIndexOrThrow(_cursor, "cableModel");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfCommissionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "commissionDate");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
          // Sized by the matching row count, which may be zero.
          final List<LedgerDeviceEntity> _result = new ArrayList<LedgerDeviceEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfCircuit);
            final int _item_2;
            _item_2 = _cursor.getInt(_cursorIndexOfSeq);
            final String _item_3;
            if (_cursor.isNull(_cursorIndexOfNo)) {
              _item_3 = null;
            } else {
              _item_3 = _cursor.getString(_cursorIndexOfNo);
            }
            final String _item_4;
            if (_cursor.isNull(_cursorIndexOfManufacturer)) {
              _item_4 = null;
            } else {
              _item_4 = _cursor.getString(_cursorIndexOfManufacturer);
            }
            final String _item_5;
            if (_cursor.isNull(_cursorIndexOfModel)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getString(_cursorIndexOfModel);
            }
            final String _item_6;
            _item_6 = _cursor.getString(_cursorIndexOfName);
            final String _item_7;
            if (_cursor.isNull(_cursorIndexOfCablePath)) {
              _item_7 = null;
            } else {
              _item_7 = _cursor.getString(_cursorIndexOfCablePath);
            }
            final String _item_8;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _item_8 = null;
            } else {
              _item_8 = _cursor.getString(_cursorIndexOfLocation);
            }
            final Double _item_9;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _item_9 = null;
            } else {
              _item_9 = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _item_10;
            if (_cursor.isNull(_cursorIndexOfLon)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getDouble(_cursorIndexOfLon);
            }
            final String _item_11;
            if (_cursor.isNull(_cursorIndexOfCableModel)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getString(_cursorIndexOfCableModel);
            }
            final Double _item_12;
            if (_cursor.isNull(_cursorIndexOfLength)) {
              _item_12 = null;
            } else {
              _item_12 = _cursor.getDouble(_cursorIndexOfLength);
            }
            final String _item_13;
            if (_cursor.isNull(_cursorIndexOfCommissionDate)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getString(_cursorIndexOfCommissionDate);
            }
            final String _item_14;
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getString(_cursorIndexOfRemark);
            }
            final String _item_15;
            if (_cursor.isNull(_cursorIndexOfDeviceType)) {
              _item_15 = null;
            } else {
              _item_15 = _cursor.getString(_cursorIndexOfDeviceType);
            }
            // Same sixteen-argument mapping as listDevices and deviceById; all three must change
            // together.
            _result.add(new LedgerDeviceEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14,_item_15));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every inspection recorded for one device, newest first.
  @Override
  public Object inspectionsOfDevice(@NonNull final String ledgerId,
      @NonNull final Continuation<? super List<LedgerInspectionEntity>> $completion) {
    // COALESCE maps a NULL date to 0 so undated rows sort after dated ones in descending order;
    // dates 200, NULL, 100 order as 200, 100, NULL, with createdAt descending and then id
    // ascending breaking ties.
    final String _sql = "SELECT * FROM ledger_inspections WHERE ledgerId = ? ORDER BY COALESCE(inspectionDate, 0) DESC, COALESCE(createdAt, 0) DESC, id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the device key at index 1; the query matches on ledgerId only, with no check here that
    // the device exists.
    _statement.bindString(_argIndex, ledgerId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LedgerInspectionEntity>>() {
      @Override
      @NonNull
      public List<LedgerInspectionEntity> call() throws Exception {
        // Cursor over the sorted inspections; the sort order is fixed in SQL, so the loop
        // preserves it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLedgerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ledgerId");
          final int _cursorIndexOfXMm = CursorUtil.getColumnIndexOrThrow(_cursor, "xMm");
          final int _cursorIndexOfYMm = CursorUtil.getColumnIndexOrThrow(_cursor, "yMm");
          final int _cursorIndexOfAltMm = CursorUtil.getColumnIndexOrThrow(_cursor, "altMm");
          final int _cursorIndexOfFaultType = CursorUtil.getColumnIndexOrThrow(_cursor, "faultType");
          final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfReporter = CursorUtil.getColumnIndexOrThrow(_cursor, "reporter");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfInspectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectionType");
          final int _cursorIndexOfInspectionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectionDate");
          final int _cursorIndexOfPhotos = CursorUtil.getColumnIndexOrThrow(_cursor, "photos");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Presized to the number of inspections found, possibly zero.
          final List<LedgerInspectionEntity> _result = new ArrayList<LedgerInspectionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfLedgerId);
            // Coordinates are boxed Longs read through isNull, so a missing position stays null
            // rather than 0.
            final Long _item_2;
            if (_cursor.isNull(_cursorIndexOfXMm)) {
              _item_2 = null;
            } else {
              _item_2 = _cursor.getLong(_cursorIndexOfXMm);
            }
            final Long _item_3;
            if (_cursor.isNull(_cursorIndexOfYMm)) {
              _item_3 = null;
            } else {
              _item_3 = _cursor.getLong(_cursorIndexOfYMm);
            }
            final Long _item_4;
            if (_cursor.isNull(_cursorIndexOfAltMm)) {
              _item_4 = null;
            } else {
              _item_4 = _cursor.getLong(_cursorIndexOfAltMm);
            }
            final String _item_5;
            if (_cursor.isNull(_cursorIndexOfFaultType)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getString(_cursorIndexOfFaultType);
            }
            final String _item_6;
            if (_cursor.isNull(_cursorIndexOfSeverity)) {
              _item_6 = null;
            } else {
              _item_6 = _cursor.getString(_cursorIndexOfSeverity);
            }
            final String _item_7;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item_7 = null;
            } else {
              _item_7 = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _item_8;
            if (_cursor.isNull(_cursorIndexOfReporter)) {
              _item_8 = null;
            } else {
              _item_8 = _cursor.getString(_cursorIndexOfReporter);
            }
            final String _item_9;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item_9 = null;
            } else {
              _item_9 = _cursor.getString(_cursorIndexOfStatus);
            }
            final String _item_10;
            if (_cursor.isNull(_cursorIndexOfInspectionType)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getString(_cursorIndexOfInspectionType);
            }
            // inspectionDate is read as a nullable Long; the NULL-as-0 rule applies only to
            // sorting, not to the value returned.
            final Long _item_11;
            if (_cursor.isNull(_cursorIndexOfInspectionDate)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getLong(_cursorIndexOfInspectionDate);
            }
            final String _item_12;
            // photos is read without a null check, matching the write side that always binds a
            // string.
            _item_12 = _cursor.getString(_cursorIndexOfPhotos);
            final Long _item_13;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Long _item_14;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            // Fifteen constructor arguments in the same column order as the INSERT for
            // ledger_inspections.
            _result.add(new LedgerInspectionEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns up to limit inspections across all devices, newest first by the same ordering as
  // inspectionsOfDevice.
  @Override
  public Object recentInspections(final int limit,
      @NonNull final Continuation<? super List<LedgerInspectionEntity>> $completion) {
    // LIMIT is applied after sorting, so the rows returned are the top ones of the full ordering;
    // a limit of 0 returns an empty list, and SQLite treats a negative limit as no upper bound.
    final String _sql = "SELECT * FROM ledger_inspections ORDER BY COALESCE(inspectionDate, 0) DESC, COALESCE(createdAt, 0) DESC, id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int limit is widened and bound as an integer at index 1.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LedgerInspectionEntity>>() {
      @Override
      @NonNull
      public List<LedgerInspectionEntity> call() throws Exception {
        // Cursor over at most limit rows; column positions are resolved by name before iterating.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLedgerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ledgerId");
          final int _cursorIndexOfXMm = CursorUtil.getColumnIndexOrThrow(_cursor, "xMm");
          final int _cursorIndexOfYMm = CursorUtil.getColumnIndexOrThrow(_cursor, "yMm");
          final int _cursorIndexOfAltMm = CursorUtil.getColumnIndexOrThrow(_cursor, "altMm");
          final int _cursorIndexOfFaultType = CursorUtil.getColumnIndexOrThrow(_cursor, "faultType");
          final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfReporter = CursorUtil.getColumnIndexOrThrow(_cursor, "reporter");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfInspectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectionType");
          final int _cursorIndexOfInspectionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectionDate");
          final int _cursorIndexOfPhotos = CursorUtil.getColumnIndexOrThrow(_cursor, "photos");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The count here is already capped by the LIMIT clause.
          final List<LedgerInspectionEntity> _result = new ArrayList<LedgerInspectionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfLedgerId);
            final Long _item_2;
            if (_cursor.isNull(_cursorIndexOfXMm)) {
              _item_2 = null;
            } else {
              _item_2 = _cursor.getLong(_cursorIndexOfXMm);
            }
            final Long _item_3;
            if (_cursor.isNull(_cursorIndexOfYMm)) {
              _item_3 = null;
            } else {
              _item_3 = _cursor.getLong(_cursorIndexOfYMm);
            }
            final Long _item_4;
            if (_cursor.isNull(_cursorIndexOfAltMm)) {
              _item_4 = null;
            } else {
              _item_4 = _cursor.getLong(_cursorIndexOfAltMm);
            }
            final String _item_5;
            if (_cursor.isNull(_cursorIndexOfFaultType)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getString(_cursorIndexOfFaultType);
            }
            final String _item_6;
            if (_cursor.isNull(_cursorIndexOfSeverity)) {
              _item_6 = null;
            } else {
              _item_6 = _cursor.getString(_cursorIndexOfSeverity);
            }
            final String _item_7;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item_7 = null;
            } else {
              _item_7 = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _item_8;
            if (_cursor.isNull(_cursorIndexOfReporter)) {
              _item_8 = null;
            } else {
              _item_8 = _cursor.getString(_cursorIndexOfReporter);
            }
            final String _item_9;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item_9 = null;
            } else {
              _item_9 = _cursor.getString(_cursorIndexOfStatus);
            }
            final String _item_10;
            if (_cursor.isNull(_cursorIndexOfInspectionType)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getString(_cursorIndexOfInspectionType);
            }
            final Long _item_11;
            if (_cursor.isNull(_cursorIndexOfInspectionDate)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getLong(_cursorIndexOfInspectionDate);
            }
            final String _item_12;
            // photos is required here as in every other inspection read.
            _item_12 = _cursor.getString(_cursorIndexOfPhotos);
            final Long _item_13;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Long _item_14;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _result.add(new LedgerInspectionEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every inspection, ordered only by id, with no date ordering.
  @Override
  public Object allInspections(
      @NonNull final Continuation<? super List<LedgerInspectionEntity>> $completion) {
    // Sorting by id alone gives a stable order that does not depend on dates or timestamps.
    final String _sql = "SELECT * FROM ledger_inspections ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LedgerInspectionEntity>>() {
      @Override
      @NonNull
      public List<LedgerInspectionEntity> call() throws Exception {
        // Reads the whole table into memory; large tables produce a correspondingly large list.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfLedgerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ledgerId");
          final int _cursorIndexOfXMm = CursorUtil.getColumnIndexOrThrow(_cursor, "xMm");
          final int _cursorIndexOfYMm = CursorUtil.getColumnIndexOrThrow(_cursor, "yMm");
          final int _cursorIndexOfAltMm = CursorUtil.getColumnIndexOrThrow(_cursor, "altMm");
          final int _cursorIndexOfFaultType = CursorUtil.getColumnIndexOrThrow(_cursor, "faultType");
          final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfReporter = CursorUtil.getColumnIndexOrThrow(_cursor, "reporter");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfInspectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectionType");
          final int _cursorIndexOfInspectionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "inspectionDate");
          final int _cursorIndexOfPhotos = CursorUtil.getColumnIndexOrThrow(_cursor, "photos");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Presized to the full table's row count.
          final List<LedgerInspectionEntity> _result = new ArrayList<LedgerInspectionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(_cursorIndexOfId);
            final String _item_1;
            _item_1 = _cursor.getString(_cursorIndexOfLedgerId);
            final Long _item_2;
            if (_cursor.isNull(_cursorIndexOfXMm)) {
              _item_2 = null;
            } else {
              _item_2 = _cursor.getLong(_cursorIndexOfXMm);
            }
            final Long _item_3;
            if (_cursor.isNull(_cursorIndexOfYMm)) {
              _item_3 = null;
            } else {
              _item_3 = _cursor.getLong(_cursorIndexOfYMm);
            }
            final Long _item_4;
            if (_cursor.isNull(_cursorIndexOfAltMm)) {
              _item_4 = null;
            } else {
              _item_4 = _cursor.getLong(_cursorIndexOfAltMm);
            }
            final String _item_5;
            if (_cursor.isNull(_cursorIndexOfFaultType)) {
              _item_5 = null;
            } else {
              _item_5 = _cursor.getString(_cursorIndexOfFaultType);
            }
            final String _item_6;
            if (_cursor.isNull(_cursorIndexOfSeverity)) {
              _item_6 = null;
            } else {
              _item_6 = _cursor.getString(_cursorIndexOfSeverity);
            }
            final String _item_7;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item_7 = null;
            } else {
              _item_7 = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _item_8;
            if (_cursor.isNull(_cursorIndexOfReporter)) {
              _item_8 = null;
            } else {
              _item_8 = _cursor.getString(_cursorIndexOfReporter);
            }
            final String _item_9;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item_9 = null;
            } else {
              _item_9 = _cursor.getString(_cursorIndexOfStatus);
            }
            final String _item_10;
            if (_cursor.isNull(_cursorIndexOfInspectionType)) {
              _item_10 = null;
            } else {
              _item_10 = _cursor.getString(_cursorIndexOfInspectionType);
            }
            final Long _item_11;
            if (_cursor.isNull(_cursorIndexOfInspectionDate)) {
              _item_11 = null;
            } else {
              _item_11 = _cursor.getLong(_cursorIndexOfInspectionDate);
            }
            final String _item_12;
            _item_12 = _cursor.getString(_cursorIndexOfPhotos);
            final Long _item_13;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _item_13 = null;
            } else {
              _item_13 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Long _item_14;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _item_14 = null;
            } else {
              _item_14 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _result.add(new LedgerInspectionEntity(_item,_item_1,_item_2,_item_3,_item_4,_item_5,_item_6,_item_7,_item_8,_item_9,_item_10,_item_11,_item_12,_item_13,_item_14));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts device rows; resolves to 0 for an empty table.
  @Override
  public Object deviceCount(@NonNull final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one row, even on an empty table.
    final String _sql = "SELECT COUNT(*) FROM ledger_devices";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Single-row cursor whose only column is the aggregate.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns a row, so this branch is taken in practice and the fallback
          // only guards an empty cursor.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Reads the aggregate by position 0 because the COUNT(*) column has no plain column
            // name to look up.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Fallback count used when the cursor has no row.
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

  // Counts inspection rows across all devices; resolves to 0 for an empty table.
  @Override
  public Object inspectionCount(@NonNull final Continuation<? super Integer> $completion) {
    // One-row aggregate over the whole table, with no filter by ledgerId.
    final String _sql = "SELECT COUNT(*) FROM ledger_inspections";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // Taken whenever the aggregate row is present, which COUNT(*) guarantees.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Defensive zero when the cursor is empty.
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

  // Lists the type converters this DAO depends on.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty because every column maps directly to String, int, Long or Double, so no converter
    // classes need to be registered for this DAO.
    return Collections.emptyList();
  }
}
