/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;

public class From<TModel> extends BaseModelQueriable<TModel> {

    private final String method;

    From(String method, Class<TModel> table) {
        super(table);
        this.method = method;
    }

    public Where<TModel> where(SQLOperator... conditions) {
        return new Where<>(this, conditions);
    }

    @Override
    void appendQuery(QueryBuilder query) {
        query.append(method).append(" FROM ").append(FlowManager.getModelAdapter(table).getTableName());
    }
}
