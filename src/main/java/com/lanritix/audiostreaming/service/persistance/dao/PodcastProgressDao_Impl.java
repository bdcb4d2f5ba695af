/*
 * Implements PodcastProgressDao with Room. Two statement adapters, built once in the constructor,
 * bind an entity's id and its podcasts map into INSERT and UPDATE statements, with Converters
 * serializing the map to a string. insert and update each run inside their own transaction. getAll
 * reads every row through a cursor and turns the stored string back into a map.
 */
package com.lanritix.audiostreaming.service.persistance.dao;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager;
import com.lanritix.audiostreaming.service.persistance.model.PodcastProgress;
import com.lanritix.audiostreaming.service.persistance.utils.Converters;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PodcastProgressDao_Impl implements PodcastProgressDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PodcastListeningProgressManager> __insertionAdapterOfPodcastListeningProgressManager;

  private final EntityDeletionOrUpdateAdapter<PodcastListeningProgressManager> __updateAdapterOfPodcastListeningProgressManager;

  public PodcastProgressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPodcastListeningProgressManager = new EntityInsertionAdapter<PodcastListeningProgressManager>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw; insert then never reaches
        // setTransactionSuccessful, so endTransaction rolls the transaction back.
        return "INSERT OR ABORT INTO `podcast_listening_progress_manager` (`id`,`podcasts`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PodcastListeningProgressManager value) {
        // A null id is bound as SQL NULL rather than 0.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        final String _tmp;
        // Converters turns the podcasts map into one string, and a null result is stored as NULL.
        _tmp = Converters.podcastProgressMapToString(value.getPodcasts());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
      }
    };
    this.__updateAdapterOfPodcastListeningProgressManager = new EntityDeletionOrUpdateAdapter<PodcastListeningProgressManager>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, once as the new value and once in WHERE; with a null id, WHERE id
        // = NULL matches no row and nothing changes.
        return "UPDATE OR ABORT `podcast_listening_progress_manager` SET `id` = ?,`podcasts` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PodcastListeningProgressManager value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        final String _tmp;
        _tmp = Converters.podcastProgressMapToString(value.getPodcasts());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.id == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.id);
        }
      }
    };
  }

  @Override
  public void insert(final PodcastListeningProgressManager podcastListeningProgressManager) {
    // Fails fast if called from within a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPodcastListeningProgressManager.insert(podcastListeningProgressManager);
      // Marking success before endTransaction commits the transaction; an exception skips this
      // line and the finally rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PodcastListeningProgressManager podcastListeningProgressManager) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE for this entity and returns the affected-row count, which is
      // discarded, so an unmatched id passes silently.
      __updateAdapterOfPodcastListeningProgressManager.handle(podcastListeningProgressManager);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PodcastListeningProgressManager> getAll() {
    final String _sql = "SELECT * FROM podcast_listening_progress_manager";
    // Zero bind arguments, because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Resolved once before the loop; a missing column throws instead of reading index -1.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPodcasts = CursorUtil.getColumnIndexOrThrow(_cursor, "podcasts");
      final List<PodcastListeningProgressManager> _result = new ArrayList<PodcastListeningProgressManager>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PodcastListeningProgressManager _item;
        _item = new PodcastListeningProgressManager();
        // Checked explicitly because getLong reads NULL as 0, which would look like a real id.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        final Map<String, PodcastProgress> _tmpPodcasts;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfPodcasts);
        _tmpPodcasts = Converters.fromStringToPodcastProgressMap(_tmp);
        _item.setPodcasts(_tmpPodcasts);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when a read throws, so the cursor is closed and the pooled query statement
      // released.
      _cursor.close();
      _statement.release();
    }
  }
}
