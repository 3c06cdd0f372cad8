/*
 * Room-style implementation of StandardDao, written by hand the way Room 2.6 generates it (this
 * build runs no annotation processor). Every query suspends through CoroutinesRoom.execute; reads
 * take a pooled RoomSQLiteQuery and map cursor rows column by column into StandardEntity, and
 * writes run inside an explicit transaction. The SQL is the DAO's, over the `standards` columns of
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

import com.galvevan.core.data.db.entity.StandardEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Keeps rows of the `standards` table, each with five text columns and a nullable `source`. All
 * writes share one INSERT OR REPLACE adapter built in the constructor, so saving an entity that
 * hits a uniqueness constraint overwrites the stored row instead of failing. Each read keeps the
 * same order of steps: it acquires a statement, binds its arguments, opens the cursor inside the
 * callable, maps the rows, then closes the cursor and releases the statement in a finally block. A
 * read that matches nothing gives an empty list, null or zero; it does not throw.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StandardDao_Impl implements StandardDao {
  // The database handed in at construction; every method in this class runs its queries and
  // transactions on it.
  private final RoomDatabase __db;

  // Built once and reused by every write, so the INSERT text and the bind logic live in one place.
  private final EntityInsertionAdapter<StandardEntity> __insertionAdapterOfStandardEntity;

  // Only stores the database and builds the insertion adapter; nothing is queried here.
  public StandardDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStandardEntity = new EntityInsertionAdapter<StandardEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The six placeholders follow the column order that bind() fills, 1 through 6. Changing
        // the column list means changing the bind indexes to match.
        return "INSERT OR REPLACE INTO `standards` (`id`,`category`,`title`,`content`,`tags`,`source`) VALUES (?,?,?,?,?,?)";
      }

      // Statement indexes are 1-based and line up with the placeholders in createQuery. The first
      // five values are bound without a null check, so their getters are expected to return
      // non-null strings.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StandardEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getCategory());
        statement.bindString(3, entity.getTitle());
        statement.bindString(4, entity.getContent());
        statement.bindString(5, entity.getTags());
        // Source is the only column written as SQL NULL when absent. This matches the isNull check
        // that the read methods run on the same column.
        if (entity.getSource() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSource());
        }
      }
    };
  }

  // Saves the whole list as one unit. If any row fails, none of the list is kept. An empty list
  // opens and commits a transaction that writes nothing.
  @Override
  @Nullable
  public Object upsertAll(@NonNull final List<StandardEntity> items, @NonNull final Continuation<? super Unit> $completion) {
    // The true flag asks CoroutinesRoom to run the callable as a transaction. The explicit begin
    // and end below wrap the batch insert on top of that.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The order is fixed: begin, insert everything, mark success, then end in finally. An
        // exception skips setTransactionSuccessful, so endTransaction rolls the batch back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfStandardEntity.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Gives every row sorted by id. On an empty table the result is an empty list, never null.
  @Override
  @Nullable
  public Object list(@NonNull final Continuation<? super List<StandardEntity>> $completion) {
    final String _sql = "SELECT * FROM standards ORDER BY id";
    // Takes a pooled statement with zero bind arguments. It must go back to the pool exactly once,
    // which the finally block at the end of call() does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StandardEntity>>() {
      @Override
      @NonNull
      public List<StandardEntity> call() throws Exception {
        // False means the cursor is not copied into memory first. Rows are read straight from it
        // and it is closed before the statement is released.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name because SELECT * gives columns in table order. A missing
          // column throws IllegalArgumentException before any row is mapped.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          // The list is pre-sized to the row count; for an empty result that count is 0.
          final List<StandardEntity> _result = new ArrayList<StandardEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StandardEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpTags;
            _tmpTags = _cursor.getString(_cursorIndexOfTags);
            final String _tmpSource;
            // A NULL source becomes a Kotlin null rather than going through getString.
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            _item = new StandardEntity(_tmpId,_tmpCategory,_tmpTitle,_tmpContent,_tmpTags,_tmpSource);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed first and the pooled statement released after it. Both steps also
          // run when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds one row by exact id. It gives null when no row matches.
  @Override
  @Nullable
  public Object get(@NonNull final String id, @NonNull final Continuation<? super StandardEntity> $completion) {
    final String _sql = "SELECT * FROM standards WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id fills the single placeholder at index 1, before the statement reaches the callable.
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StandardEntity>() {
      @Override
      @Nullable
      public StandardEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final StandardEntity _result;
          // Only the first row is mapped. Any further rows the cursor holds are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpTags;
            _tmpTags = _cursor.getString(_cursorIndexOfTags);
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            _result = new StandardEntity(_tmpId,_tmpCategory,_tmpTitle,_tmpContent,_tmpTags,_tmpSource);
          } else {
            // No matching row gives null, which the @Nullable return allows.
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

  // Gives the rows where any of four columns matches the pattern under LIKE, sorted by id. Content
  // and source are not searched.
  @Override
  @Nullable
  public Object search(@NonNull final String query, @NonNull final Continuation<? super List<StandardEntity>> $completion) {
    // No wildcards are added here, so the caller must supply them. For example, "%weld%" matches a
    // title such as "Weld check" or a tag list that contains "weld", while a bare "weld" matches
    // only whole values equal to it. SQLite LIKE ignores case only for ASCII letters.
    final String _sql = "SELECT * FROM standards WHERE id LIKE ? OR title LIKE ? OR tags LIKE ? OR category LIKE ? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // The same pattern fills all four placeholders, in the order id, title, tags, category.
    _statement.bindString(_argIndex, query);
    _argIndex = 2;
    _statement.bindString(_argIndex, query);
    _argIndex = 3;
    _statement.bindString(_argIndex, query);
    _argIndex = 4;
    _statement.bindString(_argIndex, query);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StandardEntity>>() {
      @Override
      @NonNull
      public List<StandardEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final List<StandardEntity> _result = new ArrayList<StandardEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StandardEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpTags;
            _tmpTags = _cursor.getString(_cursorIndexOfTags);
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            _item = new StandardEntity(_tmpId,_tmpCategory,_tmpTitle,_tmpContent,_tmpTags,_tmpSource);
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

  // Gives the total number of rows in the table.
  @Override
  @Nullable
  public Object count(@NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM standards";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always returns one row. The else branch only covers a cursor that somehow
          // comes back empty, and gives 0.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the only column the query returns.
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

  // Gives an empty list because every column maps directly to a String and no type converters take
  // part.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
