/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text with its bound arguments: values go in as ? placeholders, never as text.
 */
public class QueryBuilder {

    private final StringBuilder query = new StringBuilder();
    private final List<String> arguments = new ArrayList<>();

    public QueryBuilder append(Object object) {
        query.append(object);
        return this;
    }

    /**
     * Appends a placeholder bound to the value; null is written as NULL, as DBFlow writes it.
     */
    public QueryBuilder appendArgument(Object value) {
        if (value == null) {
            return append("NULL");
        }
        arguments.add(String.valueOf(value));
        return append("?");
    }

    public String getQuery() {
        return query.toString();
    }

    public String[] getArguments() {
        return arguments.toArray(new String[0]);
    }

    public static String quoteIfNeeded(String name) {
        if (name != null && !(name.startsWith("`") && name.endsWith("`"))) {
            return "`" + name + "`";
        }
        return name;
    }
}
