/*
 * Tests SqlEngine's ORM relations over a small table, and its raw database access with typed
 * column reads.
 */
package com.oe.luckysdk.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SqlEngineTest {
    /** A row of the table "pairs", keyed by l and r. */
    static class Row extends SqlEngine.PortableORM<Row> {
        final int l, r;

        Row(int l, int r) {
            this.l = l;
            this.r = r;
        }

        @Override
        public SqlEngine.DBInfo<Row> GetDBInfo() {
            return new SqlEngine.DBInfo<Row>() {
                @Override
                public Row NewInstance(ColResolver c) { return new Row(c.Get("l", 0), c.Get("r", 0)); }

                @Override
                public TableInfo GetTableInfo() { return new TableInfo("pairs", new String[]{"l", "r"}); }

                // Both columns are reported only when primary keys are asked for, so a row is
                // keyed by the pair of l and r.
                @Override
                public void GetCols(ColCollector keySet, boolean pri, boolean entry) { if (pri) keySet.Add("l", l).Add("r", r); }
            };
        }
    }

    /** A column value wrapped in an object. */
    static class Id implements SqlEngine.SqlColable<Integer, Id> {
        int v;

        @Override
        public Id fromSqlCol(Integer val) { v = val; return this; }

        @Override
        public Integer toSqlCol() { return v; }
    }

    @Test
    public void relationsFindTheFirstMatchAndBothKeys() {
        Row t = new Row(0, 0);
        // Dropping and then creating the table starts each run empty, so the three puts are the
        // only rows.
        t.DropTable();
        t.InitTable();
        // The relations are made as anonymous subclasses ({}), which records their type arguments
        // in each class's generic superclass.
        SqlEngine.Rel_1_N<Void, Integer, Row> byLeft = new SqlEngine.Rel_1_N<Void, Integer, Row>("l", t) {};
        byLeft.putAll(Arrays.asList(new Row(1, 10), new Row(2, 20), new Row(3, 30)));
        // getFirst returns the whole row whose l is 2, so its r is 20.
        assertEquals(20, byLeft.getFirst(row -> row.l == 2).r);
        // keySet builds each key from a row's l and r through the mapper, and the rows come back
        // in the order they were put.
        List<Pair<Integer, Integer>> keys = new SqlEngine.Rel_N_N<Integer, Integer, Row>("l", "r", t) {}
                .keySet(c -> new Pair<>(c.Get("l", 0), c.Get("r", 0)));
        assertEquals(Arrays.asList(new Pair<>(1, 10), new Pair<>(2, 20), new Pair<>(3, 30)), keys);
    }

    @Test
    public void negativeKeyWrappedAndFloatColumnsRead() {
        SqlEngine.DBImpl db = new SqlEngine.DBImpl("sqlenginetest");
        db.execSQL("CREATE TABLE t(k INTEGER, f REAL)", new Object[0]);
        db.execSQL("INSERT INTO t VALUES(?,?)", new Object[]{-5, 1.5});
        db.rawQuery("SELECT * FROM t WHERE k=?", new Object[]{-5}, c -> {
            assertTrue(c.moveToFirst());
            // The default value picks how the column is read: an Id wraps the integer through
            // fromSqlCol, and a Float default reads the REAL column as 1.5.
            assertEquals(-5, SqlEngine.DBInfo.ColResolver.Get("k", new Id(), c).v);
            Float f = SqlEngine.DBInfo.ColResolver.Get("f", 0f, c);
            assertEquals(1.5f, f, 0f);
        });
    }
}
