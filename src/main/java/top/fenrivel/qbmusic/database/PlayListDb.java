/*
 * Opens a version-1 SQLite database and, on first open, creates a single my_table with an
 * autoincrement id and a name column.
 */
package top.fenrivel.qbmusic.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class PlayListDb extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tb_play_list";
    private static final int DATABASE_VERSION = 1;
    public PlayListDb(@Nullable Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableQuery = "CREATE TABLE my_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);";
        db.execSQL(createTableQuery);
    }

    /**
     * The upgrade hook is empty, so raising the version would leave the schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
