/**
 * Stand-in for the encrypted database library's cursor type: the platform cursor under its own
 * name.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
