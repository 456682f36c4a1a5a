package com.oe.luckysdk.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SqlEngineTest {
    @Test
    public void negativeKeyMatches() {
        SqlEngine.DBImpl db = new SqlEngine.DBImpl("sqlenginetest");
        db.execSQL("CREATE TABLE t(k INTEGER, f REAL)", new Object[0]);
        db.execSQL("INSERT INTO t VALUES(?,?)", new Object[]{-5, 1.5});
        db.rawQuery("SELECT * FROM t WHERE k=?", new Object[]{-5}, c -> {
            assertTrue(c.moveToFirst());
        });
    }
}
