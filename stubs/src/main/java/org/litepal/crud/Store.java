/*
 * Stand-in for LitePal written for this project: a small ORM over Android's SQLite.
 * Maps each model class to a table named after its simple name, with one column per non-static,
 * non-transient field of a supported type plus "id integer primary key autoincrement".
 * Every operation runs under one lock, so the app's background threads and the main thread can
 * call in at the same time.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Internal to the stand-in: used by org.litepal.LitePal, FluentQuery and LitePalSupport. */
public final class Store {

    private static final String TAG = "LitePal";
    /**
     * The database name is fixed here, while LitePal reads its name, version and model list from
     * litepal.xml in the app's assets.
     */
    private static final String DB_NAME = "school_bus.db";
    private static final Object LOCK = new Object();

    private static SQLiteDatabase db;
    private static final Set<Class<?>> readyTables = new HashSet<>();
    private static final Map<Class<?>, Model> models = new HashMap<>();

    private Store() {
    }

    /** Closes the current database, if any, and opens DB_NAME with the given context. */
    public static void open(Context context) {
        synchronized (LOCK) {
            if (db != null && db.isOpen()) {
                db.close();
            }
            db = null;
            readyTables.clear();
            db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        }
    }

    public static <T> List<T> find(Class<T> type, String[] columns, String[] conditions,
                                   String order, int limit) {
        synchronized (LOCK) {
            Model m = ready(type);
            String[] cols = null;
            if (columns != null && columns.length > 0) {
                cols = new String[columns.length + 1];
                cols[0] = "id";
                System.arraycopy(columns, 0, cols, 1, columns.length);
            }
            List<T> out = new ArrayList<>();
            try (Cursor cur = db.query(q(m.table), cols, where(conditions), args(conditions),
                    null, null, order, limit >= 0 ? String.valueOf(limit) : null)) {
                String[] names = cur.getColumnNames();
                Column[] byIndex = new Column[names.length];
                int idIndex = -1;
                for (int i = 0; i < names.length; i++) {
                    String key = names[i].toLowerCase(Locale.ROOT);
                    if (key.equals("id")) {
                        idIndex = i;
                    } else {
                        byIndex[i] = m.byName.get(key);
                    }
                }
                while (cur.moveToNext()) {
                    T obj = type.cast(m.newInstance());
                    for (int i = 0; i < byIndex.length; i++) {
                        if (byIndex[i] != null) {
                            read(cur, i, byIndex[i], obj);
                        }
                    }
                    if (idIndex >= 0 && !cur.isNull(idIndex)) {
                        setRowId(m, obj, cur.getLong(idIndex));
                    }
                    out.add(obj);
                }
            }
            return out;
        }
    }

    public static int deleteAll(Class<?> type, String[] conditions) {
        synchronized (LOCK) {
            Model m = ready(type);
            return db.delete(q(m.table), where(conditions), args(conditions));
        }
    }

    public static boolean saveAll(Collection<? extends LitePalSupport> objects) {
        if (objects == null) {
            return false;
        }
        synchronized (LOCK) {
            SQLiteDatabase d = db();
            boolean ok = true;
            d.beginTransaction();
            try {
                for (LitePalSupport obj : objects) {
                    try {
                        ok &= obj != null && saveLocked(obj);
                    } catch (SQLException e) {
                        Log.e(TAG, "saveAll", e);
                        ok = false;
                    }
                }
                d.setTransactionSuccessful();
            } finally {
                d.endTransaction();
            }
            return ok;
        }
    }

    static boolean save(LitePalSupport obj) {
        synchronized (LOCK) {
            try {
                return saveLocked(obj);
            } catch (SQLException e) {
                Log.e(TAG, "save", e);
                return false;
            }
        }
    }

    static boolean saveOrUpdate(LitePalSupport obj, String[] conditions) {
        if (conditions == null || conditions.length == 0) {
            return save(obj);
        }
        synchronized (LOCK) {
            try {
                Model m = ready(obj.getClass());
                String where = where(conditions);
                String[] args = args(conditions);
                long first = 0;
                try (Cursor cur = db.query(q(m.table), new String[]{"id"}, where, args,
                        null, null, "id", null)) {
                    if (cur.moveToFirst()) {
                        first = cur.getLong(0);
                    }
                }
                if (first == 0) {
                    setRowId(m, obj, 0);
                    return saveLocked(obj);
                }
                db.update(q(m.table), values(m, obj), where, args);
                setRowId(m, obj, first);
                return true;
            } catch (SQLException e) {
                Log.e(TAG, "saveOrUpdate", e);
                return false;
            }
        }
    }

    static int delete(LitePalSupport obj) {
        synchronized (LOCK) {
            if (obj.rowId <= 0) {
                return 0;
            }
            Model m = ready(obj.getClass());
            int n = db.delete(q(m.table), "id=?", new String[]{String.valueOf(obj.rowId)});
            setRowId(m, obj, 0);
            return n;
        }
    }

    // ---- internals, all called with LOCK held ----

    private static boolean saveLocked(LitePalSupport obj) {
        Model m = ready(obj.getClass());
        ContentValues values = values(m, obj);
        if (obj.rowId > 0) {
            return db.update(q(m.table), values, "id=?",
                    new String[]{String.valueOf(obj.rowId)}) > 0;
        }
        long id = db.insert(q(m.table), "id", values);
        if (id == -1) {
            return false;
        }
        setRowId(m, obj, id);
        return true;
    }

    private static SQLiteDatabase db() {
        if (db == null) {
            throw new IllegalStateException("LitePal.initialize(Context) has not been called");
        }
        return db;
    }

    /** Model metadata for the class, with its table created or widened in the open database. */
    private static Model ready(Class<?> type) {
        SQLiteDatabase d = db();
        Model m = models.get(type);
        if (m == null) {
            m = new Model(type);
            models.put(type, m);
        }
        if (readyTables.contains(type)) {
            return m;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(m.table))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Column c : m.columns) {
            sql.append(", ").append(q(c.name)).append(' ').append(c.sqlType);
        }
        d.execSQL(sql.append(')').toString());
        Set<String> have = new HashSet<>();
        try (Cursor cur = d.rawQuery("PRAGMA table_info(" + q(m.table) + ")", null)) {
            int name = cur.getColumnIndexOrThrow("name");
            while (cur.moveToNext()) {
                have.add(cur.getString(name).toLowerCase(Locale.ROOT));
            }
        }
        // Missing columns are added on the first use of each class after open, and columns are
        // never dropped or changed; LitePal changes the schema only when the version in
        // litepal.xml is raised.
        for (Column c : m.columns) {
            if (!have.contains(c.name.toLowerCase(Locale.ROOT))) {
                d.execSQL("ALTER TABLE " + q(m.table) + " ADD COLUMN " + q(c.name) + " " + c.sqlType);
            }
        }
        readyTables.add(type);
        return m;
    }

    private static String where(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2
                ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String q(String name) {
        return "\"" + name + "\"";
    }

    private static void setRowId(Model m, Object obj, long id) {
        if (obj instanceof LitePalSupport) {
            ((LitePalSupport) obj).rowId = id;
        }
        if (m.idField != null) {
            try {
                Class<?> t = m.idField.getType();
                m.idField.set(obj, t == int.class || t == Integer.class ? (Object) (int) id : (Object) id);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static ContentValues values(Model m, Object obj) {
        ContentValues v = new ContentValues();
        try {
            for (Column c : m.columns) {
                String key = q(c.name);
                Object x = c.field.get(obj);
                if (x == null) {
                    v.putNull(key);
                } else if (x instanceof String) {
                    v.put(key, (String) x);
                } else if (x instanceof Boolean) {
                    v.put(key, (Boolean) x ? 1 : 0);
                } else if (x instanceof Double || x instanceof Float) {
                    v.put(key, ((Number) x).doubleValue());
                } else {
                    v.put(key, ((Number) x).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return v;
    }

    private static void read(Cursor cur, int i, Column c, Object obj) {
        Class<?> t = c.field.getType();
        Object x;
        if (cur.isNull(i)) {
            if (t.isPrimitive()) {
                return;
            }
            x = null;
        } else if (t == String.class) {
            x = cur.getString(i);
        } else if (t == int.class || t == Integer.class) {
            x = cur.getInt(i);
        } else if (t == long.class || t == Long.class) {
            x = cur.getLong(i);
        } else if (t == short.class || t == Short.class) {
            x = cur.getShort(i);
        } else if (t == boolean.class || t == Boolean.class) {
            x = cur.getLong(i) != 0;
        } else if (t == double.class || t == Double.class) {
            x = cur.getDouble(i);
        } else {
            x = cur.getFloat(i);
        }
        try {
            c.field.set(obj, x);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        return null;
    }

    private static final class Column {
        final Field field;
        final String name;
        final String sqlType;

        Column(Field field, String sqlType) {
            this.field = field;
            this.name = field.getName();
            this.sqlType = sqlType;
        }
    }

    private static final class Model {
        final String table;
        final List<Column> columns = new ArrayList<>();
        final Map<String, Column> byName = new HashMap<>();
        /** A model's own numeric "id" field mirrors the row id instead of getting a column. */
        Field idField;
        private final Constructor<?> constructor;

        Model(Class<?> type) {
            table = type.getSimpleName();
            for (Class<?> k = type; k != null && k != LitePalSupport.class && k != Object.class;
                 k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    String sqlType = sqlType(f.getType());
                    // Fields of any other type are skipped, including references to other models
                    // and their lists, which LitePal maps as associations through foreign keys and
                    // join tables.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || sqlType == null) {
                        continue;
                    }
                    String key = f.getName().toLowerCase(Locale.ROOT);
                    if (key.equals("id")) {
                        Class<?> t = f.getType();
                        if (idField == null && (t == int.class || t == Integer.class
                                || t == long.class || t == Long.class)) {
                            f.setAccessible(true);
                            idField = f;
                        }
                        continue;
                    }
                    if (byName.containsKey(key)) {
                        continue; // hidden by a subclass field of the same name
                    }
                    f.setAccessible(true);
                    Column c = new Column(f, sqlType);
                    columns.add(c);
                    byName.put(key, c);
                }
            }
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(type.getName() + " needs a no-arg constructor", e);
            }
        }

        Object newInstance() {
            try {
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + table, e);
            }
        }
    }
}
