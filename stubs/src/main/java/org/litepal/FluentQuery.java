/*
 * Stand-in for LitePal written for this project: a small ORM over Android's SQLite.
 * The chained query returned by LitePal.where(...).
 */
package org.litepal;

import org.litepal.crud.Store;

import java.util.List;

public final class FluentQuery {

    private final String[] conditions;
    private String[] columns;
    private String order;
    private int limit = -1;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /** Loads only these columns (plus the row id); other fields keep their defaults. */
    public FluentQuery select(String... columns) {
        this.columns = columns;
        return this;
    }

    /** ORDER BY clause, used as given, e.g. "clock_time desc". */
    public FluentQuery order(String column) {
        this.order = column;
        return this;
    }

    public FluentQuery limit(int value) {
        this.limit = value;
        return this;
    }

    /** Matching rows; never null. */
    public <T> List<T> find(Class<T> modelClass) {
        return Store.find(modelClass, columns, conditions, order, limit);
    }

    /** First matching row, or null. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> rows = Store.find(modelClass, columns, conditions, order, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
