/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteStatement;

/**
 * A concrete class over one SQLiteStatement, whereas DBFlow declares DatabaseStatement as an
 * interface.
 */
public class DatabaseStatement {

    private final SQLiteStatement statement;

    public DatabaseStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindStringOrNull(int index, String s) {
        if (s != null) {
            statement.bindString(index, s);
        } else {
            statement.bindNull(index);
        }
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public long executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public void close() {
        statement.close();
    }
}
