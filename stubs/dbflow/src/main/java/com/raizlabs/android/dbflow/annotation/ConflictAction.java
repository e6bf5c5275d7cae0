/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.annotation;

/**
 * SQLite conflict actions; the adapters' statement queries already carry them in their SQL.
 */
public enum ConflictAction {
    ABORT,
    REPLACE
}
