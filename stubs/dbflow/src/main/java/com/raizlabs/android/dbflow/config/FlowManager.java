/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

import cz.obranix.mobile.data.MyQDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the app's database and the model adapters. DBFlow learns from generated code which
 * database holds which table; this app has one database, MyQDatabase, holding every table.
 */
public final class FlowManager {

    private static Context context;
    private static DatabaseDefinition database;
    private static final Map<Class<?>, ModelAdapter<?>> modelAdapters = new HashMap<>();

    private FlowManager() {
    }

    /**
     * Called once from the Application; drops what an earlier Application had opened.
     */
    public static synchronized void init(Context context) {
        FlowManager.context = context.getApplicationContext();
        database = null;
        modelAdapters.clear();
    }

    public static synchronized DatabaseDefinition getDatabase(Class<?> databaseClass) {
        if (database == null) {
            database = new DatabaseDefinition(context, MyQDatabase.NAME, MyQDatabase.VERSION);
        }
        return database;
    }

    public static DatabaseDefinition getDatabaseForTable(Class<?> table) {
        return getDatabase(MyQDatabase.class);
    }

    /**
     * Gives the model's adapter, the class named after the model with "_Table" beside it, and
     * creates its table on first use.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <TModel> ModelAdapter<TModel> getModelAdapter(Class<TModel> modelClass) {
        ModelAdapter<TModel> adapter = (ModelAdapter<TModel>) modelAdapters.get(modelClass);
        if (adapter == null) {
            DatabaseDefinition databaseDefinition = getDatabaseForTable(modelClass);
            try {
                adapter = (ModelAdapter<TModel>) Class.forName(modelClass.getName() + "_Table")
                        .getConstructor(DatabaseDefinition.class).newInstance(databaseDefinition);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No model adapter for " + modelClass, e);
            }
            databaseDefinition.getWritableDatabase().execSQL(adapter.getCreationQuery());
            modelAdapters.put(modelClass, adapter);
        }
        return adapter;
    }
}
