/**
 * Stand-in for the encrypted database library's SQLite error. The stand-in database turns every
 * platform SQL error into this one.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
