/*
 * Stand-in for LitePal written for this project: a small ORM over Android's SQLite.
 * Base class of the stored models.
 */
package org.litepal.crud;

public abstract class LitePalSupport {

    /** Row id in the model's table, 0 while not saved. Transient so Gson leaves it out. */
    transient long rowId;

    /** Inserts this object when it has no row yet, else updates its row. */
    public boolean save() {
        return Store.save(this);
    }

    /**
     * Updates every row matching the conditions with this object's values and takes the first
     * matched row's id; inserts a new row when none match. No conditions: same as save().
     */
    public boolean saveOrUpdate(String... conditions) {
        return Store.saveOrUpdate(this, conditions);
    }

    /** Deletes this object's row; returns the number of rows deleted. */
    public int delete() {
        return Store.delete(this);
    }
}
