package com.raltatia.datacollection.helpers;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SqlHelperTest {

    enum Column implements ColumnDefinition {
        NAME(String.class, 1), SPEED(Long.class, 2), RATIO(Double.class, 3), ACTIVE(Boolean.class, 3);

        final Class type;
        final int version;

        Column(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        public String getColumnName() { return name(); }

        public Class getValueType() { return type; }

        public int getAddedInVersion() { return version; }
    }

    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    @After
    public void closeDatabase() {
        db.close();
    }

    @Test
    public void upgradingFromEachVersionGivesTheColumnsOfAFreshTable() {
        for (SqlHelper.SuffixMode mode : SqlHelper.SuffixMode.values()) {
            db.execSQL("create table fresh (" + SqlHelper.buildColumnDefinitions(Column.values(), mode) + ")");
            for (int oldVersion = 1; oldVersion <= 3; oldVersion++) {
                db.execSQL("create table old (" + SqlHelper.buildColumnDefinitions(columnsUpTo(oldVersion), mode) + ")");
                for (String alter : SqlHelper.buildAlterStatements(3, oldVersion, "old", Column.values(), mode)) {
                    db.execSQL(alter);
                }
                assertEquals(columns("fresh"), columns("old"));
                db.execSQL("drop table old");
            }
            db.execSQL("drop table fresh");
        }
        assertEquals("NAME_START TEXT,NAME_END TEXT,SPEED_START INTEGER,SPEED_END INTEGER",
                SqlHelper.buildColumnDefinitions(columnsUpTo(2), SqlHelper.SuffixMode.ADD_SESSION_SUFFIXES));
        assertEquals("RATIO REAL,ACTIVE NUMERIC", SqlHelper.buildColumnDefinitions(
                new Column[]{Column.RATIO, Column.ACTIVE}, SqlHelper.SuffixMode.NO_SESSION_SUFFIXES));
    }

    @Test
    public void alterStatementsSkipColumnsAddedAfterTheNewVersion() {
        assertEquals(1, SqlHelper.buildAlterStatements(2, 1, "t", Column.values(), SqlHelper.SuffixMode.NO_SESSION_SUFFIXES).size());
    }

    private static Column[] columnsUpTo(int version) {
        List<Column> result = new ArrayList<>();
        for (Column column : Column.values()) {
            if (column.version <= version) {
                result.add(column);
            }
        }
        return result.toArray(new Column[0]);
    }

    private String columns(String table) {
        List<String> result = new ArrayList<>();
        Cursor cursor = db.rawQuery("pragma table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            result.add(cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("type")));
        }
        cursor.close();
        return result.toString();
    }
}
