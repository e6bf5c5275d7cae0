/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.queriable.AsyncQuery;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the query built by From or Where on the table's database, on the caller's thread.
 */
public abstract class BaseModelQueriable<TModel> {

    final Class<TModel> table;

    BaseModelQueriable(Class<TModel> table) {
        this.table = table;
    }

    abstract void appendQuery(QueryBuilder query);

    public List<TModel> queryList() {
        List<TModel> models = new ArrayList<>();
        try (FlowCursor cursor = query(getWritableDatabase())) {
            while (cursor.moveToNext()) {
                models.add(load(cursor));
            }
        }
        return models;
    }

    public TModel querySingle() {
        try (FlowCursor cursor = query(getWritableDatabase())) {
            return cursor.moveToFirst() ? load(cursor) : null;
        }
    }

    /**
     * For a selectCountOf query: true when the count is above zero.
     */
    public boolean hasData(DatabaseWrapper wrapper) {
        try (FlowCursor cursor = query(wrapper)) {
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        }
    }

    public void execute() {
        QueryBuilder query = new QueryBuilder();
        appendQuery(query);
        getWritableDatabase().execSQL(query.getQuery(), (Object[]) query.getArguments());
    }

    public AsyncQuery<TModel> async() {
        return new AsyncQuery<>(this, table);
    }

    private DatabaseWrapper getWritableDatabase() {
        return FlowManager.getDatabaseForTable(table).getWritableDatabase();
    }

    private FlowCursor query(DatabaseWrapper wrapper) {
        QueryBuilder query = new QueryBuilder();
        appendQuery(query);
        // Values reach SQLite here as bound arguments; DBFlow writes them into the SQL text and
        // passes no arguments.
        return wrapper.rawQuery(query.getQuery(), query.getArguments());
    }

    private TModel load(FlowCursor cursor) {
        ModelAdapter<TModel> adapter = FlowManager.getModelAdapter(table);
        TModel model = adapter.newInstance();
        adapter.loadFromCursor(cursor, model);
        return model;
    }
}
