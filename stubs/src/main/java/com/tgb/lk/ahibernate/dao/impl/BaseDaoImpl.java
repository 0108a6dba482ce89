/*
 * STAND-IN: replaces the ahibernate ORM library (com.tgb.lk.ahibernate), which is not served.
 * Reads and writes the entity T of a subclass (class XDao extends BaseDaoImpl<X>) through the
 * @Column fields; every value goes to SQLite as a bound parameter.
 */
package com.tgb.lk.ahibernate.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public class BaseDaoImpl<T> {

    private final SQLiteOpenHelper dbHelper;
    private final Class<T> clazz;
    private final String tableName;
    private Field idField;
    private String idColumn;

    @SuppressWarnings("unchecked")
    public BaseDaoImpl(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
        clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        tableName = clazz.getAnnotation(Table.class).name();
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(Id.class)) {
                idField = field;
                idColumn = field.getAnnotation(Column.class).name();
            }
        }
    }

    public List<T> find(String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit) {
        List<T> list = new ArrayList<T>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T entity = clazz.newInstance();
                for (Field field : clazz.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    int index = column == null ? -1 : cursor.getColumnIndex(column.name());
                    if (index >= 0 && !cursor.isNull(index)) {
                        readField(cursor, index, field, entity);
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Inserts the entity without its id; SQLite assigns the id, which is returned (-1 on failure). */
    public long insert(T entity) {
        return dbHelper.getWritableDatabase().insert(tableName, null, values(entity));
    }

    /** Writes every column of the row whose id is the entity's id. */
    public void update(T entity) {
        try {
            dbHelper.getWritableDatabase().update(tableName, values(entity), "\"" + idColumn + "\" = ?",
                    new String[]{String.valueOf(idField.get(entity))});
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void execSql(String sql, Object[] selectionArgs) {
        dbHelper.getWritableDatabase().execSQL(sql, selectionArgs);
    }

    private ContentValues values(T entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : clazz.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || field.equals(idField)) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(entity);
                if (value == null) {
                    values.putNull(column.name());
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(column.name(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column.name(), ((Number) value).longValue());
                } else {
                    values.put(column.name(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private static void readField(Cursor cursor, int index, Field field, Object entity) throws IllegalAccessException {
        Class<?> type = field.getType();
        field.setAccessible(true);
        if (type == int.class || type == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (type == float.class || type == Float.class) {
            field.set(entity, cursor.getFloat(index));
        } else if (type == double.class || type == Double.class) {
            field.set(entity, cursor.getDouble(index));
        } else {
            field.set(entity, cursor.getString(index));
        }
    }
}
