/*
 * Stand-in for LitePal written for this project: a small ORM over Android's SQLite.
 * Only the static entry points the app calls are here; the work is done by org.litepal.crud.Store.
 */
package org.litepal;

import android.content.Context;

import org.litepal.crud.LitePalSupport;
import org.litepal.crud.Store;

import java.util.Collection;
import java.util.List;

public final class LitePal {

    private LitePal() {
    }

    /** Opens the database with this context, closing the one opened by an earlier call. */
    public static void initialize(Context context) {
        Store.open(context);
    }

    /** Starts a query: a where-clause followed by its ? arguments (none means every row). */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /** Every row of the model's table; never null. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return Store.find(modelClass, null, null, null, -1);
    }

    /** Deletes the rows matching the conditions (every row when none are given); returns the count. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return Store.deleteAll(modelClass, conditions);
    }

    /** Saves each object (insert or update) in one transaction; true when every save succeeded. */
    public static <T extends LitePalSupport> boolean saveAll(Collection<T> collection) {
        return Store.saveAll(collection);
    }
}
