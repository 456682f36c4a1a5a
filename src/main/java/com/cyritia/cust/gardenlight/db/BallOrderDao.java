/*
 * Stores one hex-encoded byte string per ball address in the ball table of the order database.
 * push writes the target's order2Save() result on a sub-thread, and get reads it back into the
 * target's order array. A null target or a null address makes both calls do nothing.
 */
package com.cyritia.cust.gardenlight.db;

import com.oe.luckysdk.utils.Hex;
import com.oe.luckysdk.utils.SqlEngine;
import com.cyritia.cust.gardenlight.entity.BallLight;
import com.cyritia.cust.gardenlight.utils.UiUtils;

public class BallOrderDao {
    private static final transient SqlEngine.DBImpl engine = new SqlEngine.DBImpl("order");
    private static final String TAG = BallOrderDao.class.getSimpleName();
    private static final boolean DEBUG = false;

    public BallOrderDao() {
        engine.execSQL("create table if not exists ball(addr text not null primary key, datas text not null)", new Object[0]);
    }

    public void push(BallLight target) {
        if (target == null || target.getAddr() == null) return;
        UiUtils.runOnSubThread(() -> engine.execSQL("replace into ball values(?,?)", new Object[]{target.getAddr(), target.order2Save()}));
    }

    public void get(BallLight target) {
        if (target == null || target.getAddr() == null) return;
        try {
            engine.rawQuery("select * from ball where addr=?", new Object[]{target.getAddr()}, c -> {
                if (c.moveToNext()) {
                    String datas = c.getString(c.getColumnIndex("datas"));
                    byte[] data = Hex.decodeHex(datas.toCharArray());
                    // Only 5 or 6 decoded bytes are used, copied into the order array from index
                    // 5; any other length leaves the array unchanged. A query failure is printed
                    // and swallowed.
                    if (data.length == 6 || data.length == 5) {
                        System.arraycopy(data, 0, target.getOrder(), 5, data.length);
                    }
                }
                c.close();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
