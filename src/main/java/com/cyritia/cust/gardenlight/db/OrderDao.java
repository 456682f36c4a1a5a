/*
 * Saves and restores a target's command bytes per network in the data table of the order database,
 * keyed by network, id and type. Each push reads the current network on the calling thread, then
 * hands a replace (insert or overwrite) to a sub-thread. get queries the matching row and copies
 * it back into the target's existing arrays. While no current network exists, push and get do
 * nothing.
 */
package com.cyritia.cust.gardenlight.db;

import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.framework.UniId;
import com.oe.luckysdk.utils.Hex;
import com.oe.luckysdk.utils.SqlEngine;
import com.cyritia.cust.gardenlight.entity.Target;
import com.cyritia.cust.gardenlight.utils.UiUtils;

public class OrderDao {
    private static final transient SqlEngine.DBImpl engine = new SqlEngine.DBImpl("order");
    private static final String TAG = OrderDao.class.getSimpleName();
    private static final boolean DEBUG = false;

    public OrderDao() {
        engine.execSQL("create table if not exists data(" +
                "netId varchar(50) not null," +
                "uniId varchar(50) not null," +
                "type integer not null," +
                "datas text not null," +
                "primary key(netId,uniId,type)" +
                ")", new Object[0]);
    }

    public void push(Target target) {
        Manager.NetworkInfo info = Manager.inst().getCurrNetInfo();
        if (info != null)
            UiUtils.runOnSubThread(() -> engine.execSQL("replace into data values(?,?,?,?)", new Object[]{info.network, target.uniId(), target.getType(), target.order2Save()}));

    }

    /**
     * Stores order exactly as given; get later accepts it only if it decodes to exactly 10 bytes.
     */
    public void push(UniId uniId, int type, String order) {
        Manager.NetworkInfo info = Manager.inst().getCurrNetInfo();
        if (info != null) {
            UiUtils.runOnSubThread(() -> engine.execSQL("replace into data values(?,?,?,?)", new Object[]{info.network, uniId, type, order}));
        }
    }

    public void get(final Target target) {
        try {
            Manager.NetworkInfo info = Manager.inst().getCurrNetInfo();
            if (info != null) {
                engine.rawQuery("select * from data where netId=? and uniId=? and type=?", new Object[]{info.network, target.uniId().toString(), target.getType()}, c -> {
                    if (c.moveToNext()) {
                        String datas = c.getString(c.getColumnIndex("datas"));
                        byte[] data = Hex.decodeHex(datas.toCharArray());
                        // A 10-byte row splits into 4 bytes for order1_3 and 6 for order4_8,
                        // matching Target.order2Save; other lengths leave the target unchanged.
                        // The bytes go into the existing arrays, so any target sharing them
                        // through perform(keep, target) sees them too.
                        if (data.length == 10) {
                            System.arraycopy(data, 0, target.order1_3, 0, 4);
                            System.arraycopy(data, 4, target.order4_8, 0, 6);
                        }
                    }
                    c.close();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
