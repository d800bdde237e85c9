/*
 * Opens the version-4 SQLite database, which has three tables for favorite songs, download records
 * and song lyrics. A fresh install runs onCreate, which builds all three tables. An upgrade from
 * any older version runs onUpgrade, which only makes sure the download and lyric tables exist and
 * adds a bvid column to downloads. Each statement either uses "if not exists" or has its failure
 * caught, so the helper methods can run more than once.
 */
package top.fenrivel.qbmusic.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteSongDb extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "my_databases";
    private static final int DATABASE_VERSION = 4;

    public FavoriteSongDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tb_id is the autoincrement row key and is separate from the id column.
        String createTableQuery = "\n" +
                "CREATE TABLE if not exists favorite_song (\n" +
                "    tb_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t\tid INTEGER,\n" +
                "\t\tcat INTEGER,\n" +
                "    title TEXT,\n" +
                "    aid TEXT,\n" +
                "    bvid TEXT,\n" +
                "    description TEXT,\n" +
                "    pic TEXT,\n" +
                "    tag TEXT,\n" +
                "    upic TEXT,\n" +
                "    author TEXT,\n" +
                "    play INTEGER,\n" +
                "    videoReview INTEGER,\n" +
                "    favorites INTEGER,\n" +
                "    duration INTEGER,\n" +
                "    durationStr TEXT,\n" +
                "    cid INTEGER,\n" +
                "    createdTime INTEGER\n" +
                ");\n";
        db.execSQL(createTableQuery);
        downloadList(db);
        lrcList(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onUpgrade does not touch favorite_song, so an existing database keeps that table as it
        // was.
        downloadList(db);
        lrcList(db);
    }

    public void downloadList(SQLiteDatabase db) {
        String createTableQuery = "CREATE TABLE if not exists download_list (\n" +
                "    tb_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t\tid text,\n" +
                "    fileName TEXT,\n" +
                "    filePath TEXT,\n" +
                "    cid INTEGER,\n" +
                "    state INTEGER,\n" +
                "    size INTEGER,\n" +
                "    createdTime INTEGER\n" +
                ");";
        db.execSQL(createTableQuery);
        // On a fresh install, download_list is created without bvid and this statement adds the
        // column. On a later upgrade the column already exists, so the statement throws and the
        // catch skips it.
        try {
            createTableQuery = "alter table download_list add column bvid text;";
            db.execSQL(createTableQuery);
        } catch (Exception e) {
            // 列已存在时忽略
        }
    }

    public void lrcList(SQLiteDatabase db) {
        String createTableQuery = "CREATE TABLE if not exists song_lrc (\n" +
                "    tb_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "\t\tid text,\n" +
                "    title TEXT,\n" +
                "    bvid TEXT,\n" +
                "    cid INTEGER,\n" +
                "    field1 TEXT,\n" +
                "    field2 TEXT\n" +
                ");";
        db.execSQL(createTableQuery);
    }
}
