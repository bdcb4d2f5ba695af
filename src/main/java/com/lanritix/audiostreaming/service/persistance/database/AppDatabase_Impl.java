/*
 * Supplies the concrete database. createOpenHelper wires an open-helper callback that creates,
 * drops, validates and opens the two tables. createInvalidationTracker lists those tables for
 * change notification, clearAllTables empties them, and the DAO getters lazily build one DAO each.
 * onOpen stores the live connection in mDatabase and starts the invalidation tracker before
 * registered callbacks run. The identity hash written into room_master_table at creation is the
 * same string passed to RoomOpenHelper, which checks it against the stored value on later opens.
 */
package com.lanritix.audiostreaming.service.persistance.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lanritix.audiostreaming.service.persistance.dao.PodcastProgressDao;
import com.lanritix.audiostreaming.service.persistance.dao.PodcastProgressDao_Impl;
import com.lanritix.audiostreaming.service.persistance.dao.SkipDao;
import com.lanritix.audiostreaming.service.persistance.dao.SkipDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that a DAO set inside the synchronized block is seen by threads taking the
  // unsynchronized fast path in skipDao.
  private volatile SkipDao _skipDao;

  private volatile PodcastProgressDao _podcastProgressDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 must match the @Database version on AppDatabase; the two hash
    // strings passed after the delegate identify the schema that validation and table creation
    // expect.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types follow the converters: timestamp holds Date as epoch milliseconds, and
        // podcasts holds the progress map as JSON text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `skip` (`timestamp` INTEGER, `playable_uuid` TEXT, PRIMARY KEY(`timestamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `podcast_listening_progress_manager` (`id` INTEGER, `podcasts` TEXT, PRIMARY KEY(`id`))");
        // room_master_table keeps the schema identity hash in a fixed row, so a later open can
        // tell whether the file matches this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eb9c0d35cf6aa3ec97dea4565a1e463d')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the two entity tables, then tells every registered callback that a
        // destructive migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `skip`");
        _db.execSQL("DROP TABLE IF EXISTS `podcast_listening_progress_manager`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker initialises and before user callbacks run, so
        // that they can query through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with TableInfo.read of the real
        // file. The key column has primary-key position 1, the other column 0, and no column is
        // NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsSkip = new HashMap<String, TableInfo.Column>(2);
        _columnsSkip.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkip.put("playable_uuid", new TableInfo.Column("playable_uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSkip = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSkip = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSkip = new TableInfo("skip", _columnsSkip, _foreignKeysSkip, _indicesSkip);
        final TableInfo _existingSkip = TableInfo.read(_db, "skip");
        // On a mismatch the result is invalid, and its message shows the expected and found table
        // descriptions side by side.
        if (! _infoSkip.equals(_existingSkip)) {
          return new RoomOpenHelper.ValidationResult(false, "skip(com.lanritix.audiostreaming.service.persistance.model.Skip).\n"
                  + " Expected:\n" + _infoSkip + "\n"
                  + " Found:\n" + _existingSkip);
        }
        final HashMap<String, TableInfo.Column> _columnsPodcastListeningProgressManager = new HashMap<String, TableInfo.Column>(2);
        _columnsPodcastListeningProgressManager.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPodcastListeningProgressManager.put("podcasts", new TableInfo.Column("podcasts", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPodcastListeningProgressManager = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPodcastListeningProgressManager = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPodcastListeningProgressManager = new TableInfo("podcast_listening_progress_manager", _columnsPodcastListeningProgressManager, _foreignKeysPodcastListeningProgressManager, _indicesPodcastListeningProgressManager);
        final TableInfo _existingPodcastListeningProgressManager = TableInfo.read(_db, "podcast_listening_progress_manager");
        if (! _infoPodcastListeningProgressManager.equals(_existingPodcastListeningProgressManager)) {
          return new RoomOpenHelper.ValidationResult(false, "podcast_listening_progress_manager(com.lanritix.audiostreaming.service.persistance.model.PodcastListeningProgressManager).\n"
                  + " Expected:\n" + _infoPodcastListeningProgressManager + "\n"
                  + " Found:\n" + _existingPodcastListeningProgressManager);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "eb9c0d35cf6aa3ec97dea4565a1e463d", "b96ce2fceb9fb111b06351e963a0a78e");
    // The helper comes from the factory in the configuration, using the configured context and
    // file name with the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two table names are watched; no shadow or view tables exist, so both maps are
    // empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "skip","podcast_listening_progress_manager");
  }

  @Override
  public void clearAllTables() {
    // Fails fast when called from the main thread, since deleting and vacuuming block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `skip`");
      _db.execSQL("DELETE FROM `podcast_listening_progress_manager`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the deletes commit, a full WAL checkpoint folds them into the main file. VACUUM then
      // runs only if no outer transaction is still open, because SQLite cannot vacuum inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SkipDao skipDao() {
    // Double-checked locking: the first null check avoids locking once a DAO exists, and the
    // second stops two threads from each creating one.
    if (_skipDao != null) {
      return _skipDao;
    } else {
      synchronized(this) {
        if(_skipDao == null) {
          _skipDao = new SkipDao_Impl(this);
        }
        return _skipDao;
      }
    }
  }

  @Override
  public PodcastProgressDao podcastProgressDao() {
    // Same lazy single-instance pattern as skipDao.
    if (_podcastProgressDao != null) {
      return _podcastProgressDao;
    } else {
      synchronized(this) {
        if(_podcastProgressDao == null) {
          _podcastProgressDao = new PodcastProgressDao_Impl(this);
        }
        return _podcastProgressDao;
      }
    }
  }
}
