/*
 * Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), written for this project: only the members
 * the app calls, over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;

public class Where<TModel> extends BaseModelQueriable<TModel> {

    private final From<TModel> from;
    private final OperatorGroup operatorGroup = OperatorGroup.clause();
    private OrderBy orderBy;
    private int limit = -1;

    Where(From<TModel> from, SQLOperator... conditions) {
        super(from.table);
        this.from = from;
        for (SQLOperator condition : conditions) {
            operatorGroup.and(condition);
        }
    }

    /**
     * A later call replaces this ordering here, while DBFlow adds each orderBy to its list.
     */
    public Where<TModel> orderBy(OrderBy orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public Where<TModel> limit(int count) {
        limit = count;
        return this;
    }

    @Override
    void appendQuery(QueryBuilder query) {
        from.appendQuery(query);
        query.append(" WHERE ");
        operatorGroup.appendConditionToQuery(query);
        if (orderBy != null) {
            query.append(" ORDER BY ").append(orderBy.getQuery());
        }
        if (limit >= 0) {
            query.append(" LIMIT ").append(limit);
        }
    }
}
