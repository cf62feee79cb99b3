/**
 * Stand-in for the encrypted database library's database, whose native library cannot load on
 * the JVM. It runs the same SQL on the platform's plain (unencrypted) SQLite and reports errors
 * as the library's own SQLiteException.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

    /**
     * Factory for custom cursors; the stand-in always makes plain cursors.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * Nothing native to load: the platform SQLite is already there.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * Arguments are bound as their string forms; null args means no arguments.
     */
    public Cursor rawQuery(String sql, Object[] args) {
        String[] selectionArgs = null;
        if (args != null) {
            selectionArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                selectionArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        try {
            return new PlainCursor(mDb.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /**
     * As on the platform, only the first of several ';'-separated statements runs.
     */
    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /**
     * A null args array runs here as a statement with no arguments. SQLCipher's execSQL(String,
     * Object[]), like the platform's, throws IllegalArgumentException for null bind arguments.
     */
    public void execSQL(String sql, Object[] args) {
        try {
            mDb.execSQL(sql, args != null ? args : new Object[0]);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    android.database.sqlite.SQLiteDatabase unwrap() {
        return mDb;
    }

    static net.sqlcipher.SQLException translate(android.database.SQLException e) {
        if (e instanceof net.sqlcipher.SQLException) {
            return (net.sqlcipher.SQLException) e;
        }
        return new SQLiteException(e.getMessage(), e);
    }

    /**
     * A platform cursor under the library's cursor type. Rows are read lazily on the first move,
     * so the moves report SQL errors as the library's too.
     */
    private static class PlainCursor extends CursorWrapper implements Cursor {

        PlainCursor(android.database.Cursor cursor) {
            super(cursor);
        }

        @Override
        public int getCount() {
            try {
                return super.getCount();
            } catch (android.database.SQLException e) {
                throw translate(e);
            }
        }

        @Override
        public boolean moveToPosition(int position) {
            try {
                return super.moveToPosition(position);
            } catch (android.database.SQLException e) {
                throw translate(e);
            }
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToNext() {
            return moveToPosition(getPosition() + 1);
        }
    }
}
