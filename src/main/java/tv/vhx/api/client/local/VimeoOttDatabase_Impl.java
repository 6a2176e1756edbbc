/*
 * Implements the Room database by building the SQLite open helper, whose callback creates, drops,
 * validates and opens the tables Schema names, and by handing out a DAO instance for each DAO
 * type. The table names are read once into TABLES, which table creation, dropping, validation, the
 * invalidation tracker and clearAllTables all iterate, so a table added to Schema reaches all five
 * paths. Room calls createOpenHelper and createInvalidationTracker while the database is set up.
 * When the file is opened, onOpen stores the connection and starts invalidation tracking before
 * any registered callback runs.
 */
package tv.vhx.api.client.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

import tv.vhx.api.analytics.local.AnalyticsPlatformEventDao;
import tv.vhx.api.analytics.local.AnalyticsPlatformEventDao_Impl;
import tv.vhx.api.analytics.local.AnalyticsVideoEventDao;
import tv.vhx.api.analytics.local.AnalyticsVideoEventDao_Impl;
import tv.vhx.api.client.local.collection.CollectionDao;
import tv.vhx.api.client.local.collection.CollectionDao_Impl;
import tv.vhx.api.client.local.collection.CollectionEmbeddedDao;
import tv.vhx.api.client.local.collection.CollectionEmbeddedDao_Impl;
import tv.vhx.api.client.local.item.ItemRelationshipDao;
import tv.vhx.api.client.local.item.ItemRelationshipDao_Impl;
import tv.vhx.api.client.local.product.ProductDao;
import tv.vhx.api.client.local.product.ProductDao_Impl;
import tv.vhx.api.client.local.purchase.PurchaseDao;
import tv.vhx.api.client.local.purchase.PurchaseDao_Impl;
import tv.vhx.api.client.local.purchase.PurchaseItemDao;
import tv.vhx.api.client.local.purchase.PurchaseItemDao_Impl;
import tv.vhx.api.client.local.video.MetadataDao;
import tv.vhx.api.client.local.video.MetadataDao_Impl;
import tv.vhx.api.client.local.video.OfflineVideoDao;
import tv.vhx.api.client.local.video.OfflineVideoDao_Impl;
import tv.vhx.api.client.local.video.VideoDao;
import tv.vhx.api.client.local.video.VideoDao_Impl;
import tv.vhx.api.client.local.video.files.VideoFileDao;
import tv.vhx.api.client.local.video.files.VideoFileDao_Impl;
import tv.vhx.api.client.local.video.playstate.PlayStateDao;
import tv.vhx.api.client.local.video.playstate.PlayStateDao_Impl;
import tv.vhx.api.client.local.video.subtitle.OfflineSubtitleDao;
import tv.vhx.api.client.local.video.subtitle.OfflineSubtitleDao_Impl;
import tv.vhx.api.client.local.video.subtitle.SubtitleDao;
import tv.vhx.api.client.local.video.subtitle.SubtitleDao_Impl;

/**
 * Room's implementation of VimeoOttDatabase at schema version 12. The tables are the ones Schema
 * lists. Each DAO is created on first use and kept.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VimeoOttDatabase_Impl extends VimeoOttDatabase {
  // Stored in room_master_table when the tables are created and passed to RoomOpenHelper below as
  // both expected hashes, so changing it makes the stored value disagree with what RoomOpenHelper
  // compares on open.
  private static final String IDENTITY_HASH = "de06338882356dbbd831d43b17f774b0";

  // Computed once at class load, in the key-set order of Schema's table map, which is also the
  // order tables are created and dropped in.
  private static final String[] TABLES = Schema.INSTANCE.getTables().keySet().toArray(new String[0]);

  // Each DAO field is null until its accessor first runs; volatile lets an accessor's unlocked
  // null check see an instance that another thread published fully.
  private volatile MetadataDao _metadata;

  private volatile AnalyticsPlatformEventDao _analyticsPlatformEvents;

  private volatile AnalyticsVideoEventDao _analyticsVideoEvents;

  private volatile CollectionDao _collections;

  private volatile CollectionEmbeddedDao _collectionsEmbedded;

  private volatile VideoDao _videos;

  private volatile VideoFileDao _videoFiles;

  private volatile PlayStateDao _playStates;

  private volatile SubtitleDao _subtitles;

  private volatile OfflineVideoDao _offlineVideos;

  private volatile OfflineSubtitleDao _offlineSubtitles;

  private volatile ProductDao _products;

  private volatile PurchaseDao _purchases;

  private volatile PurchaseItemDao _purchaseInfos;

  private volatile ItemRelationshipDao _items;

  // Wraps a RoomOpenHelper, which decides through the delegate between creating, migrating and
  // validating, in a SupportSQLiteOpenHelper built from the configuration's context and name.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper compares Schema.VERSION with the version stored in the file to choose between
    // a fresh create and the registered migrations.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(Schema.VERSION) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The same Schema.create call is used by onValidateSchema with a scratch name, so created
        // tables and the validation reference come from one definition.
        for (String _table : TABLES) {
          _db.execSQL(Schema.INSTANCE.create(_table, _table));
        }
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row at this fixed id, so running the creation again
        // overwrites the hash rather than adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only Schema's tables are dropped here; room_master_table is left in place.
        for (String _table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
        // The null check lets a database with no callback list skip the notification.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored first so the invalidation tracker and the callbacks that follow work against this
        // open connection.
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
        // Removes any FTS content-sync triggers before the migrations run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      /**
       * Each table must have the columns (names, affinities, nullability and primary key) of a
       * table created from its Schema definition, which is made under a scratch name to compare.
       */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // For a table named video_events, the scratch table is room_expected_video_events: any
        // leftover copy is dropped, a fresh one is created from Schema, read and dropped, and then
        // the real table is read. Only the column maps are compared, so a table that differs only
        // in indices or foreign keys still passes.
        for (String _table : TABLES) {
          final String _scratch = "room_expected_" + _table;
          // Clears a scratch table left behind by an earlier run that stopped before its own drop.
          _db.execSQL("DROP TABLE IF EXISTS `" + _scratch + "`");
          _db.execSQL(Schema.INSTANCE.create(_table, _scratch));
          final TableInfo _info = TableInfo.read(_db, _scratch);
          _db.execSQL("DROP TABLE `" + _scratch + "`");
          final TableInfo _existing = TableInfo.read(_db, _table);
          // The first mismatching table ends validation, and tables after it in TABLES are not
          // checked.
          if (!_info.columns.equals(_existing.columns)) {
            return new RoomOpenHelper.ValidationResult(false, _table + "(" + _table + ").\n"
                    + " Expected:\n" + _info + "\n"
                    + " Found:\n" + _existing);
          }
        }
        // Reached only when every table's columns matched its Schema definition.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the configuration's factory, so whichever factory the builder set
    // decides how the SQLite file is opened.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // With no shadow tables and no views, observers are notified only for changes to the tables in
    // TABLES, matched by name.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of every table in TABLES; the false says no table has foreign keys, so no
    // foreign-key handling is arranged around the clear.
    performClear(false, TABLES);
  }

  // The fast path returns the cached DAO without locking. Otherwise the null check is repeated
  // under the lock, so two threads racing here create only one MetadataDao_Impl. Each accessor
  // below repeats these steps with its own field.
  @Override
  public MetadataDao metadata() {
    if (_metadata != null) {
      return _metadata;
    } else {
      // All accessors lock this same database instance, so first calls to different accessors also
      // wait on one another, though only briefly.
      synchronized(this) {
        if(_metadata == null) {
          _metadata = new MetadataDao_Impl(this);
        }
        return _metadata;
      }
    }
  }

  @Override
  public AnalyticsPlatformEventDao analyticsPlatformEvents() {
    if (_analyticsPlatformEvents != null) {
      return _analyticsPlatformEvents;
    } else {
      synchronized(this) {
        if(_analyticsPlatformEvents == null) {
          _analyticsPlatformEvents = new AnalyticsPlatformEventDao_Impl(this);
        }
        return _analyticsPlatformEvents;
      }
    }
  }

  @Override
  public AnalyticsVideoEventDao analyticsVideoEvents() {
    if (_analyticsVideoEvents != null) {
      return _analyticsVideoEvents;
    } else {
      synchronized(this) {
        if(_analyticsVideoEvents == null) {
          _analyticsVideoEvents = new AnalyticsVideoEventDao_Impl(this);
        }
        return _analyticsVideoEvents;
      }
    }
  }

  @Override
  public CollectionDao collections() {
    if (_collections != null) {
      return _collections;
    } else {
      synchronized(this) {
        if(_collections == null) {
          _collections = new CollectionDao_Impl(this);
        }
        return _collections;
      }
    }
  }

  @Override
  public CollectionEmbeddedDao collectionsEmbedded() {
    if (_collectionsEmbedded != null) {
      return _collectionsEmbedded;
    } else {
      synchronized(this) {
        if(_collectionsEmbedded == null) {
          _collectionsEmbedded = new CollectionEmbeddedDao_Impl(this);
        }
        return _collectionsEmbedded;
      }
    }
  }

  @Override
  public VideoDao videos() {
    if (_videos != null) {
      return _videos;
    } else {
      synchronized(this) {
        if(_videos == null) {
          _videos = new VideoDao_Impl(this);
        }
        return _videos;
      }
    }
  }

  @Override
  public VideoFileDao videoFiles() {
    if (_videoFiles != null) {
      return _videoFiles;
    } else {
      synchronized(this) {
        if(_videoFiles == null) {
          _videoFiles = new VideoFileDao_Impl(this);
        }
        return _videoFiles;
      }
    }
  }

  // Once created, the PlayStateDao_Impl is kept for the life of this database object and is never
  // replaced.
  @Override
  public PlayStateDao playStates() {
    if (_playStates != null) {
      return _playStates;
    } else {
      synchronized(this) {
        if(_playStates == null) {
          _playStates = new PlayStateDao_Impl(this);
        }
        return _playStates;
      }
    }
  }

  @Override
  public SubtitleDao subtitles() {
    if (_subtitles != null) {
      return _subtitles;
    } else {
      synchronized(this) {
        if(_subtitles == null) {
          _subtitles = new SubtitleDao_Impl(this);
        }
        return _subtitles;
      }
    }
  }

  @Override
  public OfflineVideoDao offlineVideos() {
    if (_offlineVideos != null) {
      return _offlineVideos;
    } else {
      synchronized(this) {
        if(_offlineVideos == null) {
          _offlineVideos = new OfflineVideoDao_Impl(this);
        }
        return _offlineVideos;
      }
    }
  }

  @Override
  public OfflineSubtitleDao offlineSubtitles() {
    if (_offlineSubtitles != null) {
      return _offlineSubtitles;
    } else {
      synchronized(this) {
        if(_offlineSubtitles == null) {
          _offlineSubtitles = new OfflineSubtitleDao_Impl(this);
        }
        return _offlineSubtitles;
      }
    }
  }

  @Override
  public ProductDao products() {
    if (_products != null) {
      return _products;
    } else {
      synchronized(this) {
        if(_products == null) {
          _products = new ProductDao_Impl(this);
        }
        return _products;
      }
    }
  }

  // Same double-checked creation as metadata(); the lock is entered only while _purchases is still
  // null.
  @Override
  public PurchaseDao purchases() {
    if (_purchases != null) {
      return _purchases;
    } else {
      synchronized(this) {
        if(_purchases == null) {
          _purchases = new PurchaseDao_Impl(this);
        }
        return _purchases;
      }
    }
  }

  @Override
  public PurchaseItemDao purchaseInfos() {
    if (_purchaseInfos != null) {
      return _purchaseInfos;
    } else {
      synchronized(this) {
        if(_purchaseInfos == null) {
          _purchaseInfos = new PurchaseItemDao_Impl(this);
        }
        return _purchaseInfos;
      }
    }
  }

  @Override
  public ItemRelationshipDao items() {
    // The DAO is built with this database, so its queries and transactions go through this
    // instance.
    if (_items != null) {
      return _items;
    } else {
      synchronized(this) {
        if(_items == null) {
          _items = new ItemRelationshipDao_Impl(this);
        }
        return _items;
      }
    }
  }
}
