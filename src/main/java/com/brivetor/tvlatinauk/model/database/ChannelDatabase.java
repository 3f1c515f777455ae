/*
 * Keeps four SQLite tables in channels.db: categories and streams, both tagged with a type, plus
 * the guide rows and the lock rows. The loaders replace a whole type, or the whole guide, in one
 * transaction. Every stream read goes through queryStreams, which joins each stream to the name of
 * its category of the same type and sorts by channel number. Lookups build a new list on each call
 * and give an empty list when nothing matches; only getStreamByCategoryAndId returns null.
 */
package com.brivetor.tvlatinauk.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.LiveCategory;
import com.brivetor.tvlatinauk.model.pojo.EpgEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider's categories and streams (type "live" or "movie"), the TV guide and the category
 * lock rows. Category id "0" stands for all streams of a type, "-2" for the uncategorised ones.
 */
public class ChannelDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "channels.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The column order fixes the cursor indices 0 to 7 that queryStreams reads.
     */
    private static final String STREAM_COLUMNS = "s.num, s.name, s.stream_id, s.stream_type, s.category_id,"
            + " c.category_name, s.epg_channel_id, s.stream_icon";
    /**
     * The LEFT JOIN keeps streams whose category is missing, with a null name. Matching on type as
     * well keeps a live category and a movie category with the same id apart.
     */
    private static final String STREAM_FROM = " FROM streams s LEFT JOIN categories c"
            + " ON c.category_id = s.category_id AND c.type = s.type";
    /**
     * Matches both SQL NULL and "", since readStreams stores a JSON null category as "".
     */
    private static final String UNCATEGORISED = "(s.category_id IS NULL OR s.category_id = '')";

    public ChannelDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No primary keys or unique constraints, so rows are told apart only by rowid, and
        // duplicates are kept.
        db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT, type TEXT)");
        db.execSQL("CREATE TABLE streams (num TEXT, name TEXT, stream_id TEXT, stream_type TEXT,"
                + " category_id TEXT, epg_channel_id TEXT, stream_icon TEXT, type TEXT)");
        db.execSQL("CREATE TABLE epg (channel_id TEXT, start TEXT, stop TEXT, title TEXT)");
        db.execSQL("CREATE TABLE category_locks (category_id TEXT, lock_status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<EpgProgram> getCategoryLocks() {
        ArrayList<EpgProgram> locks = new ArrayList<>();
        // Rows come back in table order, each mapped to an EpgProgram pair.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT category_id, lock_status FROM category_locks", null);
        try {
            while (cursor.moveToNext()) {
                locks.add(new EpgProgram(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return locks;
    }

    public int getLockedCategoryCount() {
        // Counts only the rows whose status is exactly the text '1'.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM category_locks WHERE lock_status = '1'", null);
    }

    public ArrayList<LiveCategory> getStreamsByCategory(String categoryId, String type) {
        // These ids are checked before the exact match, so a real category with id "0" or "-2"
        // can't be listed on its own.
        if ("0".equals(categoryId)) {
            return queryStreams("s.type = ?", type);
        }
        if ("-2".equals(categoryId)) {
            return queryStreams("s.type = ? AND " + UNCATEGORISED, type);
        }
        return queryStreams("s.type = ? AND s.category_id = ?", type, categoryId);
    }

    public int getStreamCount(String categoryId, String type) {
        // Builds the full list only to count it.
        return getStreamsByCategory(categoryId, type).size();
    }

    public LiveCategory getStreamByCategoryAndId(String categoryId, String streamId) {
        // There is no type filter, so when a live and a movie stream share the category and stream
        // id, the lower channel number comes first and is returned. A null or empty category
        // searches the uncategorised streams.
        ArrayList<LiveCategory> streams = (categoryId == null || categoryId.isEmpty())
                ? queryStreams(UNCATEGORISED + " AND s.stream_id = ?", streamId)
                : queryStreams("s.category_id = ? AND s.stream_id = ?", categoryId, streamId);
        return streams.isEmpty() ? null : streams.get(0);
    }

    /**
     * num is compared as text, so "7" doesn't match a stored "07".
     */
    public ArrayList<LiveCategory> getStreamsByNumber(String num, String type) {
        return queryStreams("s.type = ? AND s.num = ?", type, num);
    }

    public ArrayList<LiveCategory> getStreamsByStreamId(int streamId) {
        // Matches streams of both types.
        return queryStreams("s.stream_id = ?", String.valueOf(streamId));
    }

    public ArrayList<Category> getAllLiveCategories() {
        ArrayList<Category> categories = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT category_id, category_name FROM categories WHERE type = ? ORDER BY rowid", new String[]{"live"});
        try {
            while (cursor.moveToNext()) {
                Category category = new Category();
                category.setCategoryId(cursor.getString(0));
                category.setCategoryName(cursor.getString(1));
                categories.add(category);
            }
        } finally {
            cursor.close();
        }
        return categories;
    }

    public ArrayList<EpgEntry> getEpg(String epgChannelId) {
        ArrayList<EpgEntry> entries = new ArrayList<>();
        // Returns before querying, so a stream with no guide id gets an empty list.
        if (epgChannelId == null || epgChannelId.isEmpty()) {
            return entries;
        }
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT channel_id, start, stop, title FROM epg WHERE channel_id = ? ORDER BY start", new String[]{epgChannelId});
        try {
            while (cursor.moveToNext()) {
                entries.add(new EpgEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /** Replaces the categories and streams of one type ("live" or "movie") in one transaction. */
    public void replaceStreams(String type, List<Category> categories, List<LiveCategory> streams) {
        SQLiteDatabase db = getWritableDatabase();
        // The deletes and inserts below commit or roll back as one unit.
        db.beginTransaction();
        try {
            // Deleting by type leaves the other type's rows in place.
            db.delete("categories", "type = ?", new String[]{type});
            db.delete("streams", "type = ?", new String[]{type});
            for (Category category : categories) {
                ContentValues values = new ContentValues();
                values.put("category_id", category.getCategoryId());
                values.put("category_name", category.getCategoryName());
                values.put("type", type);
                db.insert("categories", null, values);
            }
            for (LiveCategory stream : streams) {
                ContentValues values = new ContentValues();
                values.put("num", stream.getNum());
                values.put("name", stream.getName());
                values.put("stream_id", stream.getStreamId());
                values.put("stream_type", stream.getStreamType());
                values.put("category_id", stream.getCategoryId());
                values.put("epg_channel_id", stream.getEpgChannelId());
                values.put("stream_icon", stream.getStreamIcon());
                values.put("type", type);
                db.insert("streams", null, values);
            }
            // Reached only when every insert ran. If anything threw before this, endTransaction
            // rolls back the deletes too and the old rows of this type remain.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Replaces the whole TV guide in one transaction. */
    public void replaceEpg(List<EpgEntry> entries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The whole guide is cleared, not one channel, so the new list must be complete.
            db.delete("epg", null, null);
            for (EpgEntry entry : entries) {
                ContentValues values = new ContentValues();
                values.put("channel_id", entry.getChannelId());
                values.put("start", entry.getStart());
                values.put("stop", entry.getStop());
                values.put("title", entry.getTitle());
                db.insert("epg", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Forgets everything loaded for a login. */
    public void clearAll() {
        // Four separate deletes with no transaction; the lock rows are removed too.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("categories", null, null);
        db.delete("streams", null, null);
        db.delete("epg", null, null);
        db.delete("category_locks", null, null);
    }

    private ArrayList<LiveCategory> queryStreams(String where, String... args) {
        ArrayList<LiveCategory> streams = new ArrayList<>();
        // The where text is pasted into the SQL, while the values stay bound as ? arguments.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + STREAM_COLUMNS + STREAM_FROM + " WHERE " + where
                + " ORDER BY CAST(s.num AS INTEGER), s.rowid", args);
        try {
            while (cursor.moveToNext()) {
                LiveCategory stream = new LiveCategory();
                stream.setNum(cursor.getString(0));
                stream.setName(cursor.getString(1));
                stream.setStreamId(cursor.getString(2));
                stream.setStreamType(cursor.getString(3));
                stream.setCategoryId(cursor.getString(4));
                stream.setCategoryName(cursor.getString(5));
                stream.setEpgChannelId(cursor.getString(6));
                stream.setStreamIcon(cursor.getString(7));
                streams.add(stream);
            }
        } finally {
            cursor.close();
        }
        return streams;
    }
}
