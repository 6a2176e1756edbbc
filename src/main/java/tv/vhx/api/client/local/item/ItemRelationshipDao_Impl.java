/*
 * Stores and reads parent-child links in the item_relationships table through a Room database
 * handle. The writes (save, delete, deleteAll) each run inside their own transaction. The two
 * delete statements are prepared once and reused through shared statements. The two list reads
 * select one parent's links and inner-join them against the collections or videos table by child
 * id and child type. They then rebuild each joined row into a Collection or Video object paired
 * with its stored position. contains and count both report how many links match: contains lazily
 * through an RxJava Single, count synchronously.
 */
package tv.vhx.api.client.local.item;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tv.vhx.api.models.AdditionalImages;
import tv.vhx.api.models.DateTypeConverter;
import tv.vhx.api.models.Link;
import tv.vhx.api.models.LinkTypeConverter;
import tv.vhx.api.models.Thumbnail;
import tv.vhx.api.models.collection.Collection;
import tv.vhx.api.models.collection.CollectionLinks;
import tv.vhx.api.models.collection.CollectionType;
import tv.vhx.api.models.item.ItemRelationship;
import tv.vhx.api.models.video.DrmInfo;
import tv.vhx.api.models.video.Duration;
import tv.vhx.api.models.video.Metadata;
import tv.vhx.api.models.video.Video;
import tv.vhx.api.models.video.VideoLinks;
import tv.vhx.api.models.video.Widevine;
import tv.vhx.api.models.video.WidevineLinks;

/**
 * All fields are final and set at construction. Methods share the prepared statements and
 * converters, but each keeps its own cursor and query object local to the call.
 */
public final class ItemRelationshipDao_Impl implements ItemRelationshipDao {
  /**
   * Database handle that owns every transaction, statement and query issued by this class.
   */
  private final RoomDatabase __db;

  /**
   * Prepared INSERT OR REPLACE for ItemRelationship rows, built in the constructor and used only
   * by save.
   */
  private final EntityInsertionAdapter<ItemRelationship> __insertionAdapterOfItemRelationship;

  /**
   * Reusable statement that deletes one exact link, matched on all four of parent id, parent type,
   * child id and child type.
   */
  private final SharedSQLiteStatement __deleteStatement;

  /**
   * Reusable statement that deletes every link of one parent, whatever the child's id or type.
   */
  private final SharedSQLiteStatement __deleteAllStatement;

  /**
   * Turns stored link strings back into Link objects for the collection and video link columns,
   * and is shared by both list reads. The Widevine link in videoItems is built with the Link
   * constructor instead.
   */
  private final LinkTypeConverter __linkTypeConverter = new LinkTypeConverter();

  /**
   * Converts the nullable Long timestamp columns (createdAt, updatedAt and, for videos,
   * scheduledAt) into dates. Callers hand it null when the column is null.
   */
  private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

  /**
   * Maps the text in collections.type back to a CollectionType. Only collectionItems calls it.
   */
  private final CollectionType.Converter __converter = new CollectionType.Converter();

  /**
   * Builds the insert adapter and the two shared delete statements up front. Room asks each object
   * for its SQL text through createQuery when it first needs a compiled statement.
   */
  public ItemRelationshipDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfItemRelationship = new EntityInsertionAdapter<ItemRelationship>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, when a new row would break a primary-key or unique constraint,
        // SQLite removes the clashing row first. Re-saving a link that clashes therefore
        // overwrites it instead of throwing.
        return "INSERT OR REPLACE INTO `item_relationships` (`parent_id`,`child_id`,`parent_type`,`child_type`,`child_position`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ItemRelationship value) {
        // Placeholders are positional, so these five binds must follow the column order of the
        // INSERT text: parent_id, child_id, parent_type, child_type, child_position. Swapping two
        // lines would silently store a type in an id column.
        stmt.bindLong(1, value.getParentId());
        stmt.bindLong(2, value.getChildId());
        stmt.bindLong(3, value.getParentType());
        stmt.bindLong(4, value.getChildType());
        stmt.bindLong(5, value.getChildPosition());
      }
    };
    this.__deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // All four keys must match. For example, deleting parent 5 of type 1 with child 9 of type
        // 0 leaves alone a row for child 9 with child type 1.
        final String _query = "\n        DELETE FROM item_relationships\n        WHERE parent_id = ? AND parent_type = ?\n        AND child_id = ? AND child_type = ?";
        return _query;
      }
    };
    this.__deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no child filter, so every child of the given parent is removed, videos and
        // collections alike.
        final String _query = "DELETE FROM item_relationships WHERE parent_id = ? AND parent_type = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts all given links in one transaction, so if any insert throws, none of the rows are
   * kept. An empty array opens and commits a transaction that writes nothing.
   */
  @Override
  public void save(final ItemRelationship... relationships) {
    // Room rejects this blocking call when it is made from within a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfItemRelationship.insert(relationships);
      // Marking success is what makes endTransaction commit. An exception from insert skips this
      // line, so the finally block ends the transaction without committing and the inserts are
      // rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the rows matching the exact parent/child key pair. Deleting a link that does not exist
   * changes nothing and raises no error, because executeUpdateDelete simply reports zero rows.
   */
  @Override
  public void delete(final long parentId, final int parentType, final long childId,
      final int childType) {
    __db.assertNotSuspendingTransaction();
    // acquire hands back the shared compiled statement when no other caller holds it, or a fresh
    // one otherwise. Every acquire must be paired with the release in the finally block below.
    final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
    int _argIndex = 1;
    // Indexes 1 to 4 follow the placeholder order of the DELETE text (parent_id, parent_type,
    // child_id, child_type), which here matches the parameter order.
    _stmt.bindLong(_argIndex, parentId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, parentType);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, childId);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, childType);
    // Binding happens before the transaction opens; only the execute itself runs inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, even when the delete throws, so the
      // next caller can reuse it.
      __deleteStatement.release(_stmt);
    }
  }

  /**
   * Same transaction and statement life cycle as delete, but only the parent key is bound. For
   * example, parent 42 of type 1 with three linked children loses all three rows in one statement.
   */
  @Override
  public void deleteAll(final long parentId, final int parentType) {
    __db.assertNotSuspendingTransaction();
    // Uses the second shared statement; it must be released to __deleteAllStatement, not to
    // __deleteStatement.
    final SupportSQLiteStatement _stmt = __deleteAllStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, parentId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, parentType);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __deleteAllStatement.release(_stmt);
    }
  }

  /**
   * Returns the parent's collection children in ascending child_position, each wrapped with its
   * position. It runs synchronously on the calling thread, and the list is empty when the parent
   * has no matching collection links.
   */
  @Override
  public List<IndexedCollection> collectionItems(final long parentId, final int parentType) {
    // The inner SELECT narrows item_relationships to this parent first. The join then keeps only
    // links whose child_type is 1 and whose child_id names an existing collections row, so video
    // links and links to missing collections drop out.
    final String _sql = "\n        SELECT * FROM (\n        SELECT * FROM item_relationships AS i\n        WHERE i.parent_id = ? AND i.parent_type = ?\n        ) as rel\n        INNER JOIN collections\n        ON rel.child_type = 1 AND collections.id = rel.child_id\n        ORDER BY rel.child_position ASC\n    ";
    // Takes a pooled query object sized for two arguments; release in the finally block returns it
    // to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, parentType);
    __db.assertNotSuspendingTransaction();
    // The false argument asks Room not to copy the cursor into memory, and null means no
    // cancellation signal, so rows are read straight from the database.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop. getColumnIndexOrThrow throws
      // if a name is missing from the joined result, for example if a collections column is
      // renamed without this list following.
      final int _cursorIndexOfChildPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "child_position");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
      final int _cursorIndexOfHasFreeVideos = CursorUtil.getColumnIndexOrThrow(_cursor, "hasFreeVideos");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfItemsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsCount");
      final int _cursorIndexOfFilesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "filesCount");
      final int _cursorIndexOfVideosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "videosCount");
      final int _cursorIndexOfSeasonsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonsCount");
      final int _cursorIndexOfIsFeatured = CursorUtil.getColumnIndexOrThrow(_cursor, "isFeatured");
      // The thumbnail* columns feed the thumbnail and the banner* columns feed the banner. The _1
      // to _5 suffixes keep the small, medium, large, source and blurred indexes of all six image
      // groups apart.
      final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailsmall");
      final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailmedium");
      final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnaillarge");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailsource");
      final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailblurred");
      final int _cursorIndexOfSmall_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "bannersmall");
      final int _cursorIndexOfMedium_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "bannermedium");
      final int _cursorIndexOfLarge_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "bannerlarge");
      final int _cursorIndexOfSource_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "bannersource");
      final int _cursorIndexOfBlurred_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "bannerblurred");
      final int _cursorIndexOfSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "self");
      final int _cursorIndexOfItems = CursorUtil.getColumnIndexOrThrow(_cursor, "items");
      final int _cursorIndexOfCollectionPage = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionPage");
      // Four aspect-ratio groups of five columns each, later packed into one AdditionalImages
      // object.
      final int _cursorIndexOfSmall_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_small");
      final int _cursorIndexOfMedium_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_medium");
      final int _cursorIndexOfLarge_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_large");
      final int _cursorIndexOfSource_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_source");
      final int _cursorIndexOfBlurred_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_blurred");
      final int _cursorIndexOfSmall_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_small");
      final int _cursorIndexOfMedium_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_medium");
      final int _cursorIndexOfLarge_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_large");
      final int _cursorIndexOfSource_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_source");
      final int _cursorIndexOfBlurred_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_blurred");
      final int _cursorIndexOfSmall_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_small");
      final int _cursorIndexOfMedium_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_medium");
      final int _cursorIndexOfLarge_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_large");
      final int _cursorIndexOfSource_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_source");
      final int _cursorIndexOfBlurred_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_blurred");
      final int _cursorIndexOfSmall_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_small");
      final int _cursorIndexOfMedium_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_medium");
      final int _cursorIndexOfLarge_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_large");
      final int _cursorIndexOfSource_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_source");
      final int _cursorIndexOfBlurred_5 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_blurred");
      // Presized to the row count so the list does not grow while it fills.
      final List<IndexedCollection> _result = new ArrayList<IndexedCollection>(_cursor.getCount());
      // One IndexedCollection is appended per joined row, so the list order is exactly the SQL
      // ORDER BY order.
      while(_cursor.moveToNext()) {
        final int _tmpChildPosition;
        // The position is read before the null check on the collection columns, so every entry
        // keeps its stored index even when no Collection is built.
        _tmpChildPosition = _cursor.getInt(_cursorIndexOfChildPosition);
        final Collection _tmpItem;
        // A Collection is built if at least one of its own columns is non-null. If every one is
        // null, the entry holds a null item but is still added with its position.
        if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfSlug) && _cursor.isNull(_cursorIndexOfHasFreeVideos) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfItemsCount) && _cursor.isNull(_cursorIndexOfFilesCount) && _cursor.isNull(_cursorIndexOfVideosCount) && _cursor.isNull(_cursorIndexOfSeasonsCount) && _cursor.isNull(_cursorIndexOfIsFeatured) && _cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred) && _cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1) && _cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfItems) && _cursor.isNull(_cursorIndexOfCollectionPage) && _cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2) && _cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3) && _cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4) && _cursor.isNull(_cursorIndexOfSmall_5) && _cursor.isNull(_cursorIndexOfMedium_5) && _cursor.isNull(_cursorIndexOfLarge_5) && _cursor.isNull(_cursorIndexOfSource_5) && _cursor.isNull(_cursorIndexOfBlurred_5))) {
          final Thumbnail _tmpThumbnail;
          // Each embedded image group becomes null only when all five of its columns are null. A
          // row with just thumbnailsmall set yields a Thumbnail whose other four fields are null.
          if (_cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred)) {
            _tmpThumbnail = null;
          } else {
            final String _tmpSmall;
            _tmpSmall = _cursor.getString(_cursorIndexOfSmall);
            final String _tmpMedium;
            _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
            final String _tmpLarge;
            _tmpLarge = _cursor.getString(_cursorIndexOfLarge);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpBlurred;
            _tmpBlurred = _cursor.getString(_cursorIndexOfBlurred);
            _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
          }
          final Thumbnail _tmpBanner;
          if (_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1)) {
            _tmpBanner = null;
          } else {
            final String _tmpSmall_1;
            _tmpSmall_1 = _cursor.getString(_cursorIndexOfSmall_1);
            final String _tmpMedium_1;
            _tmpMedium_1 = _cursor.getString(_cursorIndexOfMedium_1);
            final String _tmpLarge_1;
            _tmpLarge_1 = _cursor.getString(_cursorIndexOfLarge_1);
            final String _tmpSource_1;
            _tmpSource_1 = _cursor.getString(_cursorIndexOfSource_1);
            final String _tmpBlurred_1;
            _tmpBlurred_1 = _cursor.getString(_cursorIndexOfBlurred_1);
            _tmpBanner = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
          }
          final CollectionLinks _tmpLinks;
          // Links follow the same all-null rule across self, items and collectionPage. Otherwise
          // all three columns are read and each string is passed through the shared link
          // converter, even when that one column is null.
          if (_cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfItems) && _cursor.isNull(_cursorIndexOfCollectionPage)) {
            _tmpLinks = null;
          } else {
            final Link _tmpSelf;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfSelf);
            _tmpSelf = __linkTypeConverter.toLink(_tmp);
            final Link _tmpItems;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfItems);
            _tmpItems = __linkTypeConverter.toLink(_tmp_1);
            final Link _tmpCollectionPage;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfCollectionPage);
            _tmpCollectionPage = __linkTypeConverter.toLink(_tmp_2);
            _tmpLinks = new CollectionLinks(_tmpSelf,_tmpItems,_tmpCollectionPage);
          }
          final AdditionalImages _tmpAdditionalImages;
          // AdditionalImages is null only when all twenty aspect-ratio columns are null. Otherwise
          // each of its four Thumbnail slots applies the five-column rule on its own, so a row
          // with only the 2_3 group filled gives three null slots.
          if (_cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2) && _cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3) && _cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4) && _cursor.isNull(_cursorIndexOfSmall_5) && _cursor.isNull(_cursorIndexOfMedium_5) && _cursor.isNull(_cursorIndexOfLarge_5) && _cursor.isNull(_cursorIndexOfSource_5) && _cursor.isNull(_cursorIndexOfBlurred_5)) {
            _tmpAdditionalImages = null;
          } else {
            final Thumbnail _tmpAspectRatio1_1;
            if (_cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2)) {
              _tmpAspectRatio1_1 = null;
            } else {
              final String _tmpSmall_2;
              _tmpSmall_2 = _cursor.getString(_cursorIndexOfSmall_2);
              final String _tmpMedium_2;
              _tmpMedium_2 = _cursor.getString(_cursorIndexOfMedium_2);
              final String _tmpLarge_2;
              _tmpLarge_2 = _cursor.getString(_cursorIndexOfLarge_2);
              final String _tmpSource_2;
              _tmpSource_2 = _cursor.getString(_cursorIndexOfSource_2);
              final String _tmpBlurred_2;
              _tmpBlurred_2 = _cursor.getString(_cursorIndexOfBlurred_2);
              _tmpAspectRatio1_1 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
            }
            final Thumbnail _tmpAspectRatio2_3;
            if (_cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3)) {
              _tmpAspectRatio2_3 = null;
            } else {
              final String _tmpSmall_3;
              _tmpSmall_3 = _cursor.getString(_cursorIndexOfSmall_3);
              final String _tmpMedium_3;
              _tmpMedium_3 = _cursor.getString(_cursorIndexOfMedium_3);
              final String _tmpLarge_3;
              _tmpLarge_3 = _cursor.getString(_cursorIndexOfLarge_3);
              final String _tmpSource_3;
              _tmpSource_3 = _cursor.getString(_cursorIndexOfSource_3);
              final String _tmpBlurred_3;
              _tmpBlurred_3 = _cursor.getString(_cursorIndexOfBlurred_3);
              _tmpAspectRatio2_3 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
            }
            final Thumbnail _tmpAspectRatio16_6;
            if (_cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4)) {
              _tmpAspectRatio16_6 = null;
            } else {
              final String _tmpSmall_4;
              _tmpSmall_4 = _cursor.getString(_cursorIndexOfSmall_4);
              final String _tmpMedium_4;
              _tmpMedium_4 = _cursor.getString(_cursorIndexOfMedium_4);
              final String _tmpLarge_4;
              _tmpLarge_4 = _cursor.getString(_cursorIndexOfLarge_4);
              final String _tmpSource_4;
              _tmpSource_4 = _cursor.getString(_cursorIndexOfSource_4);
              final String _tmpBlurred_4;
              _tmpBlurred_4 = _cursor.getString(_cursorIndexOfBlurred_4);
              _tmpAspectRatio16_6 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
            }
            final Thumbnail _tmpAspectRatio16_14;
            if (_cursor.isNull(_cursorIndexOfSmall_5) && _cursor.isNull(_cursorIndexOfMedium_5) && _cursor.isNull(_cursorIndexOfLarge_5) && _cursor.isNull(_cursorIndexOfSource_5) && _cursor.isNull(_cursorIndexOfBlurred_5)) {
              _tmpAspectRatio16_14 = null;
            } else {
              final String _tmpSmall_5;
              _tmpSmall_5 = _cursor.getString(_cursorIndexOfSmall_5);
              final String _tmpMedium_5;
              _tmpMedium_5 = _cursor.getString(_cursorIndexOfMedium_5);
              final String _tmpLarge_5;
              _tmpLarge_5 = _cursor.getString(_cursorIndexOfLarge_5);
              final String _tmpSource_5;
              _tmpSource_5 = _cursor.getString(_cursorIndexOfSource_5);
              final String _tmpBlurred_5;
              _tmpBlurred_5 = _cursor.getString(_cursorIndexOfBlurred_5);
              _tmpAspectRatio16_14 = new Thumbnail(_tmpSmall_5,_tmpMedium_5,_tmpLarge_5,_tmpSource_5,_tmpBlurred_5);
            }
            _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1_1,_tmpAspectRatio2_3,_tmpAspectRatio16_6,_tmpAspectRatio16_14);
          }
          // The object is created empty and filled through setters, after the embedded objects
          // above are ready.
          _tmpItem = new Collection();
          _tmpItem.setId(_cursor.getLong(_cursorIndexOfId));
          _tmpItem.setName(_cursor.getString(_cursorIndexOfName));
          _tmpItem.setDescription(_cursor.getString(_cursorIndexOfDescription));
          final Long _tmp_3;
          // createdAt is checked for null first, so a missing timestamp reaches the date converter
          // as null instead of being read as a number.
          if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getLong(_cursorIndexOfCreatedAt);
          }
          _tmpItem.setCreatedAt(__dateTypeConverter.toDate(_tmp_3));
          final Long _tmp_4;
          if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getLong(_cursorIndexOfUpdatedAt);
          }
          _tmpItem.setUpdatedAt(__dateTypeConverter.toDate(_tmp_4));
          _tmpItem.setSlug(_cursor.getString(_cursorIndexOfSlug));
          final boolean _tmp_5;
          // Booleans are stored as integers: any non-zero value reads as true and 0 as false.
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasFreeVideos) != 0;
          _tmpItem.setHasFreeVideos(_tmp_5);
          final String _tmp_6;
          _tmp_6 = _cursor.getString(_cursorIndexOfType);
          // type is stored as text and mapped back through the CollectionType converter.
          _tmpItem.setType(__converter.fromString(_tmp_6));
          _tmpItem.setItemsCount(_cursor.getInt(_cursorIndexOfItemsCount));
          _tmpItem.setFilesCount(_cursor.getInt(_cursorIndexOfFilesCount));
          _tmpItem.setVideosCount(_cursor.getInt(_cursorIndexOfVideosCount));
          _tmpItem.setSeasonsCount(_cursor.getInt(_cursorIndexOfSeasonsCount));
          final boolean _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfIsFeatured) != 0;
          _tmpItem.setFeatured(_tmp_7);
          // The embedded objects are attached last, and any of them may be null under the all-null
          // rule.
          _tmpItem.setThumbnail(_tmpThumbnail);
          _tmpItem.setBanner(_tmpBanner);
          _tmpItem.setLinks(_tmpLinks);
          _tmpItem.setAdditionalImages(_tmpAdditionalImages);
        } else {
          _tmpItem = null;
        }
        // The wrapper pairs the possibly null collection with its child_position.
        final IndexedCollection _item = new IndexedCollection(_tmpItem,_tmpChildPosition);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping a row throws, for
      // example when a column lookup fails.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Video counterpart of collectionItems, with the same parent filter, ordering and synchronous
   * execution. It joins on child_type 0 against videos and rebuilds each row into a Video with
   * thumbnail, links, duration, DRM info, metadata and additional images.
   */
  @Override
  public List<IndexedVideo> videoItems(final long parentId, final int parentType) {
    // Only links with child_type 0 and a matching videos.id survive the inner join. The parent's
    // collection links and video links with no videos row are left out.
    final String _sql = "\n        SELECT * FROM (\n        SELECT * FROM item_relationships AS i\n        WHERE i.parent_id = ? AND i.parent_type = ?\n        ) as rel\n        INNER JOIN videos\n        ON rel.child_type = 0 AND videos.id = rel.child_id\n        ORDER BY rel.child_position ASC\n    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, parentType);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfChildPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "child_position");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfIsDrmEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isDrmEnabled");
      final int _cursorIndexOfIsFree = CursorUtil.getColumnIndexOrThrow(_cursor, "isFree");
      final int _cursorIndexOfShortDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "shortDescription");
      final int _cursorIndexOfIsCommentingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isCommentingEnabled");
      final int _cursorIndexOfIsLiveStream = CursorUtil.getColumnIndexOrThrow(_cursor, "isLiveStream");
      final int _cursorIndexOfLiveStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "liveStatus");
      final int _cursorIndexOfScheduledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledAt");
      // The video thumbnail columns carry no prefix, so the additional-image groups here start at
      // suffix _1 rather than _2. The suffix numbers in this method do not line up with those in
      // collectionItems.
      final int _cursorIndexOfSmall = CursorUtil.getColumnIndexOrThrow(_cursor, "small");
      final int _cursorIndexOfMedium = CursorUtil.getColumnIndexOrThrow(_cursor, "medium");
      final int _cursorIndexOfLarge = CursorUtil.getColumnIndexOrThrow(_cursor, "large");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfBlurred = CursorUtil.getColumnIndexOrThrow(_cursor, "blurred");
      // Six link columns share the video_links prefix and together become one VideoLinks object.
      final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linkscomments");
      final int _cursorIndexOfFiles = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linksfiles");
      final int _cursorIndexOfSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linksself");
      final int _cursorIndexOfSite = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linkssite");
      final int _cursorIndexOfVideoPage = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linksvideoPage");
      final int _cursorIndexOfAdvertising = CursorUtil.getColumnIndexOrThrow(_cursor, "video_linksadvertising");
      // seconds and formatted make up the Duration; merchant, assetId and href make up the DRM
      // info.
      final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
      final int _cursorIndexOfFormatted = CursorUtil.getColumnIndexOrThrow(_cursor, "formatted");
      final int _cursorIndexOfMerchant = CursorUtil.getColumnIndexOrThrow(_cursor, "merchant");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfHref = CursorUtil.getColumnIndexOrThrow(_cursor, "href");
      // The metadata columns are all read as strings, including the season and episode numbers.
      final int _cursorIndexOfSeasonName = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_seasonName");
      final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_seriesName");
      final int _cursorIndexOfSeasonNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_seasonNumber");
      final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_episodeNumber");
      final int _cursorIndexOfPlaylistName = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_playlistName");
      final int _cursorIndexOfMovieName = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata_movieName");
      final int _cursorIndexOfSmall_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_small");
      final int _cursorIndexOfMedium_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_medium");
      final int _cursorIndexOfLarge_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_large");
      final int _cursorIndexOfSource_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_source");
      final int _cursorIndexOfBlurred_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_1_1_blurred");
      final int _cursorIndexOfSmall_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_small");
      final int _cursorIndexOfMedium_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_medium");
      final int _cursorIndexOfLarge_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_large");
      final int _cursorIndexOfSource_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_source");
      final int _cursorIndexOfBlurred_2 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_2_3_blurred");
      final int _cursorIndexOfSmall_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_small");
      final int _cursorIndexOfMedium_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_medium");
      final int _cursorIndexOfLarge_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_large");
      final int _cursorIndexOfSource_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_source");
      final int _cursorIndexOfBlurred_3 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_6_blurred");
      final int _cursorIndexOfSmall_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_small");
      final int _cursorIndexOfMedium_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_medium");
      final int _cursorIndexOfLarge_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_large");
      final int _cursorIndexOfSource_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_source");
      final int _cursorIndexOfBlurred_4 = CursorUtil.getColumnIndexOrThrow(_cursor, "additional_aspect_ratio_16_14_blurred");
      final List<IndexedVideo> _result = new ArrayList<IndexedVideo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpChildPosition;
        _tmpChildPosition = _cursor.getInt(_cursorIndexOfChildPosition);
        final Video _tmpItem;
        // As with collections, a Video is built unless every one of its columns is null, and the
        // position is kept either way.
        if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfUri) && _cursor.isNull(_cursorIndexOfIsDrmEnabled) && _cursor.isNull(_cursorIndexOfIsFree) && _cursor.isNull(_cursorIndexOfShortDescription) && _cursor.isNull(_cursorIndexOfIsCommentingEnabled) && _cursor.isNull(_cursorIndexOfIsLiveStream) && _cursor.isNull(_cursorIndexOfLiveStatus) && _cursor.isNull(_cursorIndexOfScheduledAt) && _cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred) && _cursor.isNull(_cursorIndexOfComments) && _cursor.isNull(_cursorIndexOfFiles) && _cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfSite) && _cursor.isNull(_cursorIndexOfVideoPage) && _cursor.isNull(_cursorIndexOfAdvertising) && _cursor.isNull(_cursorIndexOfSeconds) && _cursor.isNull(_cursorIndexOfFormatted) && _cursor.isNull(_cursorIndexOfMerchant) && _cursor.isNull(_cursorIndexOfAssetId) && _cursor.isNull(_cursorIndexOfHref) && _cursor.isNull(_cursorIndexOfSeasonName) && _cursor.isNull(_cursorIndexOfSeriesName) && _cursor.isNull(_cursorIndexOfSeasonNumber) && _cursor.isNull(_cursorIndexOfEpisodeNumber) && _cursor.isNull(_cursorIndexOfPlaylistName) && _cursor.isNull(_cursorIndexOfMovieName) && _cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1) && _cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2) && _cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3) && _cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4))) {
          final Thumbnail _tmpThumbnail;
          if (_cursor.isNull(_cursorIndexOfSmall) && _cursor.isNull(_cursorIndexOfMedium) && _cursor.isNull(_cursorIndexOfLarge) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfBlurred)) {
            _tmpThumbnail = null;
          } else {
            final String _tmpSmall;
            _tmpSmall = _cursor.getString(_cursorIndexOfSmall);
            final String _tmpMedium;
            _tmpMedium = _cursor.getString(_cursorIndexOfMedium);
            final String _tmpLarge;
            _tmpLarge = _cursor.getString(_cursorIndexOfLarge);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpBlurred;
            _tmpBlurred = _cursor.getString(_cursorIndexOfBlurred);
            _tmpThumbnail = new Thumbnail(_tmpSmall,_tmpMedium,_tmpLarge,_tmpSource,_tmpBlurred);
          }
          final VideoLinks _tmpLinks;
          // VideoLinks is null only when all six link columns are null. Otherwise each of the six
          // is passed through the link converter.
          if (_cursor.isNull(_cursorIndexOfComments) && _cursor.isNull(_cursorIndexOfFiles) && _cursor.isNull(_cursorIndexOfSelf) && _cursor.isNull(_cursorIndexOfSite) && _cursor.isNull(_cursorIndexOfVideoPage) && _cursor.isNull(_cursorIndexOfAdvertising)) {
            _tmpLinks = null;
          } else {
            final Link _tmpComments;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfComments);
            _tmpComments = __linkTypeConverter.toLink(_tmp);
            final Link _tmpFiles;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfFiles);
            _tmpFiles = __linkTypeConverter.toLink(_tmp_1);
            final Link _tmpSelf;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfSelf);
            _tmpSelf = __linkTypeConverter.toLink(_tmp_2);
            final Link _tmpSite;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfSite);
            _tmpSite = __linkTypeConverter.toLink(_tmp_3);
            final Link _tmpVideoPage;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfVideoPage);
            _tmpVideoPage = __linkTypeConverter.toLink(_tmp_4);
            final Link _tmpAdvertising;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfAdvertising);
            _tmpAdvertising = __linkTypeConverter.toLink(_tmp_5);
            _tmpLinks = new VideoLinks(_tmpComments,_tmpFiles,_tmpSelf,_tmpSite,_tmpVideoPage,_tmpAdvertising);
          }
          final Duration _tmpDuration;
          // Duration is built when either seconds or formatted is present.
          if (_cursor.isNull(_cursorIndexOfSeconds) && _cursor.isNull(_cursorIndexOfFormatted)) {
            _tmpDuration = null;
          } else {
            final long _tmpSeconds;
            _tmpSeconds = _cursor.getLong(_cursorIndexOfSeconds);
            final String _tmpFormatted;
            _tmpFormatted = _cursor.getString(_cursorIndexOfFormatted);
            _tmpDuration = new Duration(_tmpSeconds,_tmpFormatted);
          }
          final DrmInfo _tmpDrmInfo;
          // DrmInfo is null only when merchant, assetId and href are all null. merchant and
          // assetId are copied as plain strings.
          if (_cursor.isNull(_cursorIndexOfMerchant) && _cursor.isNull(_cursorIndexOfAssetId) && _cursor.isNull(_cursorIndexOfHref)) {
            _tmpDrmInfo = null;
          } else {
            final String _tmpMerchant;
            _tmpMerchant = _cursor.getString(_cursorIndexOfMerchant);
            final String _tmpAssetId;
            _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
            final Widevine _tmpWidevine;
            // The Widevine chain depends only on href. When href is null the Widevine is null;
            // otherwise href is wrapped as a Link, then a WidevineLinks, then a Widevine.
            if (_cursor.isNull(_cursorIndexOfHref) && _cursor.isNull(_cursorIndexOfHref)) {
              _tmpWidevine = null;
            } else {
              final WidevineLinks _tmpLinks_1;
              if (_cursor.isNull(_cursorIndexOfHref)) {
                _tmpLinks_1 = null;
              } else {
                final Link _tmpDrmInfoLink;
                if (_cursor.isNull(_cursorIndexOfHref)) {
                  _tmpDrmInfoLink = null;
                } else {
                  final String _tmpHref;
                  _tmpHref = _cursor.getString(_cursorIndexOfHref);
                  _tmpDrmInfoLink = new Link(_tmpHref);
                }
                _tmpLinks_1 = new WidevineLinks(_tmpDrmInfoLink);
              }
              _tmpWidevine = new Widevine(_tmpLinks_1);
            }
            // The constructor takes merchant, then Widevine, then assetId, which differs from the
            // column order above.
            _tmpDrmInfo = new DrmInfo(_tmpMerchant,_tmpWidevine,_tmpAssetId);
          }
          final Metadata.General _tmpGeneral;
          // Metadata.General is null only when all six metadata_ columns are null.
          if (_cursor.isNull(_cursorIndexOfSeasonName) && _cursor.isNull(_cursorIndexOfSeriesName) && _cursor.isNull(_cursorIndexOfSeasonNumber) && _cursor.isNull(_cursorIndexOfEpisodeNumber) && _cursor.isNull(_cursorIndexOfPlaylistName) && _cursor.isNull(_cursorIndexOfMovieName)) {
            _tmpGeneral = null;
          } else {
            final String _tmpSeasonName;
            _tmpSeasonName = _cursor.getString(_cursorIndexOfSeasonName);
            final String _tmpSeriesName;
            _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            final String _tmpSeasonNumber;
            _tmpSeasonNumber = _cursor.getString(_cursorIndexOfSeasonNumber);
            final String _tmpEpisodeNumber;
            _tmpEpisodeNumber = _cursor.getString(_cursorIndexOfEpisodeNumber);
            final String _tmpPlaylistName;
            _tmpPlaylistName = _cursor.getString(_cursorIndexOfPlaylistName);
            final String _tmpMovieName;
            _tmpMovieName = _cursor.getString(_cursorIndexOfMovieName);
            _tmpGeneral = new Metadata.General(_tmpSeasonName,_tmpSeriesName,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpPlaylistName,_tmpMovieName);
          }
          final AdditionalImages _tmpAdditionalImages;
          // Same twenty-column rule as in collectionItems, with the group suffixes shifted down by
          // one.
          if (_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1) && _cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2) && _cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3) && _cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4)) {
            _tmpAdditionalImages = null;
          } else {
            final Thumbnail _tmpAspectRatio1_1;
            if (_cursor.isNull(_cursorIndexOfSmall_1) && _cursor.isNull(_cursorIndexOfMedium_1) && _cursor.isNull(_cursorIndexOfLarge_1) && _cursor.isNull(_cursorIndexOfSource_1) && _cursor.isNull(_cursorIndexOfBlurred_1)) {
              _tmpAspectRatio1_1 = null;
            } else {
              final String _tmpSmall_1;
              _tmpSmall_1 = _cursor.getString(_cursorIndexOfSmall_1);
              final String _tmpMedium_1;
              _tmpMedium_1 = _cursor.getString(_cursorIndexOfMedium_1);
              final String _tmpLarge_1;
              _tmpLarge_1 = _cursor.getString(_cursorIndexOfLarge_1);
              final String _tmpSource_1;
              _tmpSource_1 = _cursor.getString(_cursorIndexOfSource_1);
              final String _tmpBlurred_1;
              _tmpBlurred_1 = _cursor.getString(_cursorIndexOfBlurred_1);
              _tmpAspectRatio1_1 = new Thumbnail(_tmpSmall_1,_tmpMedium_1,_tmpLarge_1,_tmpSource_1,_tmpBlurred_1);
            }
            final Thumbnail _tmpAspectRatio2_3;
            if (_cursor.isNull(_cursorIndexOfSmall_2) && _cursor.isNull(_cursorIndexOfMedium_2) && _cursor.isNull(_cursorIndexOfLarge_2) && _cursor.isNull(_cursorIndexOfSource_2) && _cursor.isNull(_cursorIndexOfBlurred_2)) {
              _tmpAspectRatio2_3 = null;
            } else {
              final String _tmpSmall_2;
              _tmpSmall_2 = _cursor.getString(_cursorIndexOfSmall_2);
              final String _tmpMedium_2;
              _tmpMedium_2 = _cursor.getString(_cursorIndexOfMedium_2);
              final String _tmpLarge_2;
              _tmpLarge_2 = _cursor.getString(_cursorIndexOfLarge_2);
              final String _tmpSource_2;
              _tmpSource_2 = _cursor.getString(_cursorIndexOfSource_2);
              final String _tmpBlurred_2;
              _tmpBlurred_2 = _cursor.getString(_cursorIndexOfBlurred_2);
              _tmpAspectRatio2_3 = new Thumbnail(_tmpSmall_2,_tmpMedium_2,_tmpLarge_2,_tmpSource_2,_tmpBlurred_2);
            }
            final Thumbnail _tmpAspectRatio16_6;
            if (_cursor.isNull(_cursorIndexOfSmall_3) && _cursor.isNull(_cursorIndexOfMedium_3) && _cursor.isNull(_cursorIndexOfLarge_3) && _cursor.isNull(_cursorIndexOfSource_3) && _cursor.isNull(_cursorIndexOfBlurred_3)) {
              _tmpAspectRatio16_6 = null;
            } else {
              final String _tmpSmall_3;
              _tmpSmall_3 = _cursor.getString(_cursorIndexOfSmall_3);
              final String _tmpMedium_3;
              _tmpMedium_3 = _cursor.getString(_cursorIndexOfMedium_3);
              final String _tmpLarge_3;
              _tmpLarge_3 = _cursor.getString(_cursorIndexOfLarge_3);
              final String _tmpSource_3;
              _tmpSource_3 = _cursor.getString(_cursorIndexOfSource_3);
              final String _tmpBlurred_3;
              _tmpBlurred_3 = _cursor.getString(_cursorIndexOfBlurred_3);
              _tmpAspectRatio16_6 = new Thumbnail(_tmpSmall_3,_tmpMedium_3,_tmpLarge_3,_tmpSource_3,_tmpBlurred_3);
            }
            final Thumbnail _tmpAspectRatio16_14;
            if (_cursor.isNull(_cursorIndexOfSmall_4) && _cursor.isNull(_cursorIndexOfMedium_4) && _cursor.isNull(_cursorIndexOfLarge_4) && _cursor.isNull(_cursorIndexOfSource_4) && _cursor.isNull(_cursorIndexOfBlurred_4)) {
              _tmpAspectRatio16_14 = null;
            } else {
              final String _tmpSmall_4;
              _tmpSmall_4 = _cursor.getString(_cursorIndexOfSmall_4);
              final String _tmpMedium_4;
              _tmpMedium_4 = _cursor.getString(_cursorIndexOfMedium_4);
              final String _tmpLarge_4;
              _tmpLarge_4 = _cursor.getString(_cursorIndexOfLarge_4);
              final String _tmpSource_4;
              _tmpSource_4 = _cursor.getString(_cursorIndexOfSource_4);
              final String _tmpBlurred_4;
              _tmpBlurred_4 = _cursor.getString(_cursorIndexOfBlurred_4);
              _tmpAspectRatio16_14 = new Thumbnail(_tmpSmall_4,_tmpMedium_4,_tmpLarge_4,_tmpSource_4,_tmpBlurred_4);
            }
            _tmpAdditionalImages = new AdditionalImages(_tmpAspectRatio1_1,_tmpAspectRatio2_3,_tmpAspectRatio16_6,_tmpAspectRatio16_14);
          }
          // Scalar fields are filled in place, as for collections.
          _tmpItem = new Video();
          _tmpItem.setId(_cursor.getLong(_cursorIndexOfId));
          _tmpItem.setName(_cursor.getString(_cursorIndexOfName));
          _tmpItem.setDescription(_cursor.getString(_cursorIndexOfDescription));
          final Long _tmp_6;
          if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getLong(_cursorIndexOfCreatedAt);
          }
          _tmpItem.setCreatedAt(__dateTypeConverter.toDate(_tmp_6));
          final Long _tmp_7;
          if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _cursor.getLong(_cursorIndexOfUpdatedAt);
          }
          _tmpItem.setUpdatedAt(__dateTypeConverter.toDate(_tmp_7));
          _tmpItem.setTitle(_cursor.getString(_cursorIndexOfTitle));
          _tmpItem.setStatus(_cursor.getString(_cursorIndexOfStatus));
          _tmpItem.setUri(_cursor.getString(_cursorIndexOfUri));
          final boolean _tmp_8;
          // Four flags (DRM, free, commenting, live stream) are stored as integers, with non-zero
          // meaning true.
          _tmp_8 = _cursor.getInt(_cursorIndexOfIsDrmEnabled) != 0;
          _tmpItem.setDrmEnabled(_tmp_8);
          final boolean _tmp_9;
          _tmp_9 = _cursor.getInt(_cursorIndexOfIsFree) != 0;
          _tmpItem.setFree(_tmp_9);
          _tmpItem.setShortDescription(_cursor.getString(_cursorIndexOfShortDescription));
          final boolean _tmp_10;
          _tmp_10 = _cursor.getInt(_cursorIndexOfIsCommentingEnabled) != 0;
          _tmpItem.setCommentingEnabled(_tmp_10);
          final boolean _tmp_11;
          _tmp_11 = _cursor.getInt(_cursorIndexOfIsLiveStream) != 0;
          _tmpItem.setLiveStream(_tmp_11);
          _tmpItem.setLiveStatus(_cursor.getString(_cursorIndexOfLiveStatus));
          final Long _tmp_12;
          // scheduledAt follows the same null-first rule as the other timestamps, so an
          // unscheduled video's value reaches the converter as null.
          if (_cursor.isNull(_cursorIndexOfScheduledAt)) {
            _tmp_12 = null;
          } else {
            _tmp_12 = _cursor.getLong(_cursorIndexOfScheduledAt);
          }
          _tmpItem.setScheduledAt(__dateTypeConverter.toDate(_tmp_12));
          _tmpItem.setThumbnail(_tmpThumbnail);
          _tmpItem.setLinks(_tmpLinks);
          _tmpItem.setDuration(_tmpDuration);
          _tmpItem.setDrmInfo(_tmpDrmInfo);
          _tmpItem.setMetadata(_tmpGeneral);
          _tmpItem.setAdditionalImages(_tmpAdditionalImages);
        } else {
          // Reached only when every video column in the row is null; the entry is still added
          // below.
          _tmpItem = null;
        }
        // Each row becomes one entry holding the possibly null video and its child_position.
        final IndexedVideo _item = new IndexedVideo(_tmpItem,_tmpChildPosition);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup runs whether the loop finishes or throws, so neither the cursor nor the pooled
      // query leaks.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts the links matching the exact parent/child key pair and returns the count as an RxJava
   * Single. Nothing touches the database until the Single is subscribed, and each subscription
   * runs the query.
   */
  @Override
  public Single<Integer> contains(final long parentId, final int parentType, final long childId,
      final int childType) {
    // COUNT(*) yields one row even when nothing matches, so the Single emits 0 for an absent link
    // and a positive count for a present one.
    final String _sql = "\n        SELECT COUNT(*) FROM item_relationships\n        WHERE child_id = ? AND child_type = ?\n        AND parent_id = ? AND parent_type = ?\n    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // The placeholders list the child keys first, so the binds go childId, childType, parentId,
    // parentType, unlike the method's parameter order. Keep these indexes in step with the SQL
    // text.
    _statement.bindLong(_argIndex, childId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, childType);
    _argIndex = 3;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 4;
    _statement.bindLong(_argIndex, parentType);
    // The callable captures the bound statement, so every subscription reruns the same query with
    // the same arguments.
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The query runs on whatever thread subscribes, not on the thread that called contains.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // An empty cursor or a null first column leaves the result null. That null is turned
          // into EmptyResultSetException, so the Single signals an error rather than emitting
          // null.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is returned only when the callable is finalized, not after each run,
      // since later subscriptions still use the bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Synchronous count of all links under one parent, of any child type. For example, a parent with
   * two video links and one collection link returns 3.
   */
  @Override
  public int count(final long parentId, final int parentType) {
    final String _sql = "SELECT COUNT(*) FROM item_relationships\n        WHERE parent_id = ? AND parent_type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, parentType);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // A COUNT query returns one row; the 0 fallback covers a cursor with no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if reading the count throws.
      _cursor.close();
      _statement.release();
    }
  }
}
