/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.sql.language;

public class Select {

    private final String method;

    Select(String method) {
        this.method = method;
    }

    public <TModel> From<TModel> from(Class<TModel> table) {
        return new From<>(method, table);
    }
}
