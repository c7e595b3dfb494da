// Stand-in for SQLCipher for Android (its native libraries cannot load on the JVM): the cursor type its SQLiteDatabase returns.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
