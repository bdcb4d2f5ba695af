/*
 * Stores skip events in Room's skip table and answers queries about them: insertAll writes rows of
 * a timestamp and a playable uuid, cleanSkipBefore deletes rows older than a date, and the two
 * count methods return how many rows fall at or after a date, the second only for one
 * playable_uuid. Every date goes through Converters.dateToTimestamp and is bound as a long, or as
 * NULL when the converter gives null. Writes run in their own transaction. The counts run as plain
 * queries and release their pooled query object afterwards.
 */
package com.lanritix.audiostreaming.service.persistance.dao;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.lanritix.audiostreaming.service.persistance.model.Skip;
import com.lanritix.audiostreaming.service.persistance.utils.Converters;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.Date;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SkipDao_Impl implements SkipDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Skip> __insertionAdapterOfSkip;

  private final SharedSQLiteStatement __preparedStmtOfCleanSkipBefore;

  public SkipDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds parameter 1 to the converted timestamp and parameter 2 to playableUiid, binding NULL
    // for either when it is null. With OR ABORT, a constraint conflict fails the statement rather
    // than replacing or skipping the row.
    this.__insertionAdapterOfSkip = new EntityInsertionAdapter<Skip>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `skip` (`timestamp`,`playable_uuid`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Skip value) {
        final Long _tmp;
        _tmp = Converters.dateToTimestamp(value.timestamp);
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        if (value.playableUiid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.playableUiid);
        }
      }
    };
    // One compiled DELETE shared between calls; each call acquires it, binds the cutoff and
    // releases it.
    this.__preparedStmtOfCleanSkipBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM skip WHERE timestamp < ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final Skip... skips) {
    __db.assertNotSuspendingTransaction();
    // All rows of one call go in a single transaction: if any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the rows already written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSkip.insert(skips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void cleanSkipBefore(final Date date) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCleanSkipBefore.acquire();
    int _argIndex = 1;
    final Long _tmp;
    _tmp = Converters.dateToTimestamp(date);
    // A NULL cutoff makes timestamp < NULL unknown for every row in SQL, so nothing is deleted.
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Done in finally, so the statement is released even when the delete throws.
      __preparedStmtOfCleanSkipBefore.release(_stmt);
    }
  }

  @Override
  public int countSkipsFromDate(final Date date) {
    final String _sql = "SELECT COUNT(*) FROM skip WHERE timestamp >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = Converters.dateToTimestamp(date);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row; the 0 branch covers a cursor that has none.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countPlaylistSkipsFromDate(final String playlistUuid, final Date date) {
    final String _sql = "SELECT COUNT(*) FROM skip WHERE playable_uuid = ? AND timestamp >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null uuid binds NULL, and playable_uuid = NULL matches no row, so the count is 0; a null
    // converted date gives 0 the same way.
    if (playlistUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, playlistUuid);
    }
    _argIndex = 2;
    final Long _tmp;
    _tmp = Converters.dateToTimestamp(date);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
