package com.elvodex.tv.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.elvodex.tv.data.model.LiveCategoryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LiveCategoryDao_Impl implements LiveCategoryDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<LiveCategoryEntity> __insertionAdapterOfLiveCategoryEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllCategories;

  public LiveCategoryDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfLiveCategoryEntity = new EntityInsertionAdapter<LiveCategoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE means a row that conflicts with an existing key overwrites it rather
        // than failing the batch. The `order` column is backquoted because ORDER is an SQL
        // keyword.
        return "INSERT OR REPLACE INTO `live_categories` (`categoryId`,`categoryName`,`parentId`,`order`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull SupportSQLiteStatement statement,
          @NonNull LiveCategoryEntity entity) {
        // Bind positions 1 to 4 must follow the column list in the INSERT statement above.
        statement.bindString(1, entity.getCategoryId());
        statement.bindString(2, entity.getCategoryName());
        statement.bindLong(3, entity.getParentId());
        statement.bindLong(4, entity.getOrder());
      }
    };
    this.__preparedStmtOfDeleteAllCategories = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM live_categories";
        return _query;
      }
    };
  }

  @Override
  public Object insertCategories(final List<LiveCategoryEntity> categories,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The list insert runs in one transaction, so a failure on any item leaves no rows from
        // this call.
        db.beginTransaction();
        try {
          __insertionAdapterOfLiveCategoryEntity.insert(categories);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertCategory(final LiveCategoryEntity category,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfLiveCategoryEntity.insert(category);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object replaceAllCategories(final List<LiveCategoryEntity> categories,
      final Continuation<? super Unit> $completion) {
    // The interface's default body runs inside a single Room transaction, so everything it does
    // commits or rolls back as one unit. Observers of the tables it touches are notified once,
    // after the commit, and never see a half-replaced list.
    return RoomDatabaseKt.withTransaction(db, (__cont) -> LiveCategoryDao.DefaultImpls.replaceAllCategories(LiveCategoryDao_Impl.this, categories, __cont), $completion);
  }

  @Override
  public Object deleteAllCategories(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired before the transaction and released in the outer
        // finally block, so it goes back to the pool even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllCategories.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllCategories.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<LiveCategoryEntity>> getAllCategories() {
    // The column name is quoted for the same keyword reason as in the insert.
    final String _sql = "SELECT * FROM live_categories ORDER BY `order` ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"live_categories"}, new Callable<List<LiveCategoryEntity>>() {
      @Override
      @NonNull
      public List<LiveCategoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          // The cursor count only sizes the list up front; the loop still decides how many items
          // are added.
          final List<LiveCategoryEntity> _result = new ArrayList<LiveCategoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveCategoryEntity _item;
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final int _tmpParentId;
            _tmpParentId = _cursor.getInt(_cursorIndexOfParentId);
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            _item = new LiveCategoryEntity(_tmpCategoryId,_tmpCategoryName,_tmpParentId,_tmpOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same reasoning applies here: the statement lives as long as the Flow may re-query, and
      // is released on finalization.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getCategoryById(final String categoryId,
      final Continuation<? super LiveCategoryEntity> $completion) {
    final String _sql = "SELECT * FROM live_categories WHERE categoryId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, categoryId);
    // The cancellation signal lets a cancelled coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<LiveCategoryEntity>() {
      @Override
      @Nullable
      public LiveCategoryEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final LiveCategoryEntity _result;
          // A missing id gives null rather than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final int _tmpParentId;
            _tmpParentId = _cursor.getInt(_cursorIndexOfParentId);
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            _result = new LiveCategoryEntity(_tmpCategoryId,_tmpCategoryName,_tmpParentId,_tmpOrder);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // One-shot queries release the statement right after the single run, in the same finally
          // block as the cursor.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<LiveCategoryEntity>> getNonEmptyCategories() {
    // The inner join keeps only categories that have at least one row in live_streams. DISTINCT
    // collapses the one-row-per-stream output of the join, so a category with ten streams appears
    // once, not ten times.
    final String _sql = "\n"
            + "        SELECT DISTINCT lc.* FROM live_categories lc\n"
            + "        INNER JOIN live_streams ls ON lc.categoryId = ls.categoryId\n"
            + "        ORDER BY lc.`order` ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Both tables are observed because the join result also changes when streams are added or
    // removed, not just when categories change.
    return CoroutinesRoom.createFlow(db, false, new String[] {"live_categories",
        "live_streams"}, new Callable<List<LiveCategoryEntity>>() {
      @Override
      @NonNull
      public List<LiveCategoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final List<LiveCategoryEntity> _result = new ArrayList<LiveCategoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveCategoryEntity _item;
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            final int _tmpParentId;
            _tmpParentId = _cursor.getInt(_cursorIndexOfParentId);
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            _item = new LiveCategoryEntity(_tmpCategoryId,_tmpCategoryName,_tmpParentId,_tmpOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The Flow re-runs the same bound statement on every invalidation, so it cannot be released
      // after each query. It is released only when this callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getCategoriesCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM live_categories";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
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

  // This DAO declares no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
