/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.sql.language;

public class OrderBy {

    private final String query;

    public OrderBy(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
