/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.structure.database.transaction;

import android.os.Handler;
import android.os.Looper;

import com.raizlabs.android.dbflow.sql.language.BaseModelQueriable;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Runs a single-model query and gives its result to the callback on the main thread: at once when
 * it already runs there, posted to the main looper otherwise.
 */
public class QueryTransaction<TResult> implements ITransaction {

    public interface QueryResultSingleCallback<TResult> {

        void onSingleQueryResult(QueryTransaction transaction, TResult tResult);
    }

    private final BaseModelQueriable<TResult> modelQueriable;
    private final QueryResultSingleCallback<TResult> singleCallback;

    public QueryTransaction(BaseModelQueriable<TResult> modelQueriable, QueryResultSingleCallback<TResult> singleCallback) {
        this.modelQueriable = modelQueriable;
        this.singleCallback = singleCallback;
    }

    @Override
    public void execute(DatabaseWrapper databaseWrapper) {
        TResult result = modelQueriable.querySingle();
        Runnable deliver = () -> singleCallback.onSingleQueryResult(this, result);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }
}
