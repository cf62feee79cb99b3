/**
 * Stand-in for the encrypted database library's SQL error; a platform SQLException, so either
 * catch works.
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
