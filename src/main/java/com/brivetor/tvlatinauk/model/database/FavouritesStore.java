/*
 * Keeps favourites in favourites.db, apart from channels.db, so ChannelDatabase.clearAll at logout
 * leaves them. A favourite is identified by stream id, category id and type together. Every lookup
 * goes through query and returns rows in the order they were added.
 */
package com.brivetor.tvlatinauk.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivetor.tvlatinauk.model.FavouriteStream;

import java.util.ArrayList;

/**
 * The user's favourite streams: stream id, category id and type ("live").
 */
public class FavouritesStore extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "favourites.db";
    private static final int DATABASE_VERSION = 1;

    public FavouritesStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No unique constraint, so the same favourite can be stored twice.
        db.execSQL("CREATE TABLE favourites (stream_id INTEGER, category_id TEXT, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<FavouriteStream> getAllFavourites(String type) {
        return query("type = ?", type);
    }

    /**
     * Inserts without looking for an existing row; checkFavourite tells whether one is already
     * there.
     */
    public void addToFavourite(FavouriteStream favourite, String type) {
        ContentValues values = new ContentValues();
        values.put("stream_id", favourite.getStreamId());
        values.put("category_id", favourite.getCategoryId());
        values.put("type", type);
        getWritableDatabase().insert("favourites", null, values);
    }

    public void deleteFavourite(int streamId, String categoryId, String type) {
        // Removes every row that matches all three values. Duplicates go together, and the same
        // stream under another category stays.
        getWritableDatabase().delete("favourites", "stream_id = ? AND category_id = ? AND type = ?",
                new String[]{String.valueOf(streamId), String.valueOf(categoryId), type});
    }

    /**
     * A non-empty result means the stream is a favourite under that category and type.
     */
    public ArrayList<FavouriteStream> checkFavourite(int streamId, String categoryId, String type) {
        return query("stream_id = ? AND category_id = ? AND type = ?", String.valueOf(streamId), String.valueOf(categoryId), type);
    }

    private ArrayList<FavouriteStream> query(String where, String... args) {
        ArrayList<FavouriteStream> favourites = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT stream_id, category_id FROM favourites WHERE " + where + " ORDER BY rowid", args);
        try {
            while (cursor.moveToNext()) {
                FavouriteStream favourite = new FavouriteStream();
                // stream_id is an INTEGER column, read back as an int.
                favourite.setStreamId(cursor.getInt(0));
                favourite.setCategoryId(cursor.getString(1));
                favourites.add(favourite);
            }
        } finally {
            cursor.close();
        }
        return favourites;
    }
}
