/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.sql.queriable;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.BaseModelQueriable;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

public class AsyncQuery<TModel> {

    private final BaseModelQueriable<TModel> modelQueriable;
    private final Class<TModel> table;
    private QueryTransaction.QueryResultSingleCallback<TModel> singleCallback;

    public AsyncQuery(BaseModelQueriable<TModel> modelQueriable, Class<TModel> table) {
        this.modelQueriable = modelQueriable;
        this.table = table;
    }

    public AsyncQuery<TModel> querySingleResultCallback(QueryTransaction.QueryResultSingleCallback<TModel> callback) {
        singleCallback = callback;
        return this;
    }

    /**
     * DBFlow runs this query later on its transaction thread; here it runs before execute returns.
     */
    public void execute() {
        FlowManager.getDatabaseForTable(table)
                .beginTransactionAsync(new QueryTransaction<>(modelQueriable, singleCallback))
                .build()
                .execute();
    }
}
