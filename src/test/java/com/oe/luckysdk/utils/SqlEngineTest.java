package com.oe.luckysdk.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SqlEngineTest {
    /** A column value wrapped in an object. */
    static class Id implements SqlEngine.SqlColable<Integer, Id> {
        int v;

        @Override
        public Id fromSqlCol(Integer val) { v = val; return this; }

        @Override
        public Integer toSqlCol() { return v; }
    }

    @Test
    public void negativeKeyWrappedAndFloatColumnsRead() {
        SqlEngine.DBImpl db = new SqlEngine.DBImpl("sqlenginetest");
        db.execSQL("CREATE TABLE t(k INTEGER, f REAL)", new Object[0]);
        db.execSQL("INSERT INTO t VALUES(?,?)", new Object[]{-5, 1.5});
        db.rawQuery("SELECT * FROM t WHERE k=?", new Object[]{-5}, c -> {
            assertTrue(c.moveToFirst());
            assertEquals(-5, SqlEngine.DBInfo.ColResolver.Get("k", new Id(), c).v);
            Float f = SqlEngine.DBInfo.ColResolver.Get("f", 0f, c);
            assertEquals(1.5f, f, 0f);
        });
    }
}
