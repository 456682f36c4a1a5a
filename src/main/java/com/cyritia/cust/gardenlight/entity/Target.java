/*
 * Wraps either a mesh device or a group as one controllable target and builds the byte command
 * sent to it. The constructor fixes the type, and name, id, short id and light type are read from
 * whichever subject it wraps. Three byte arrays hold the command: OrderDao saves and restores the
 * first two, perform(keep, target) adopts another target's arrays and adjusts one byte, and
 * perform() copies all three and passes them to Manager.sendTransData on a sub-thread. Targets
 * compare by weight, then by last operation time.
 */
package com.cyritia.cust.gardenlight.entity;

import android.support.annotation.NonNull;
import android.util.Log;

import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.framework.NetworkConfig;
import com.oe.luckysdk.framework.UniId;
import com.oe.luckysdk.utils.Hex;
import com.cyritia.cust.gardenlight.utils.UiUtils;

public class Target  implements Comparable<Target>{
    public static final int TYPE_DEVICE = 0;  // 设备
    public static final int TYPE_GROUP = 1;   // 分组
    public static final int TYPE_ROOM = 2;    // 灯组
    public static final int TYPE_SCENE = 3;   //场景

    public static final int TYPE_XMQ = 1;
    public static final int TYPE_GARDEN = 0;
    public static final int TYPE_PD = 2;

    public static final int DOUBLE = 0x7802;
    public static final int TRIPLE = 0x7803;


    private static final String TAG = Target.class.getSimpleName();


    private int type;

    private NetworkConfig.Device device;
    private NetworkConfig.Group group;



    public int weight = -1;
    public long lastOpTs = 0;
    /**
     * Each Target gets fresh arrays from these initializers, so the constructor's TRIPLE edit
     * touches only its own copy until perform(keep, target) swaps in another target's arrays.
     */
    public byte[] order4_8 = {0x05, 0x32, 0x32, 0x05,0x11,0x00};
    public byte[] order1_3 = {0x03, (byte) 0xf1, 0x32, 0x32};
    public byte[] order9_10 = {0x02, (byte) 0xFF, (byte)0xFF};



    public Target(@NonNull NetworkConfig.Device d) {
        device = d;
        type = TYPE_DEVICE;

        // TRIPLE devices start with byte 3 of order1_3 set to 0x07.
        if (device.type() == TRIPLE) {
              order1_3[3] = 0x07;
        }
    }

    public Target(@NonNull NetworkConfig.Group g) {
        group = g;
        type = TYPE_GROUP;
    }

    public int getType() {
        return type;
    }

    public String name() {
        return isGroup() ? group.name : device.name;
    }

    public void rename(String name) {
        if (isGroup()) {
            group.name = name;
        } else if (isDevice()) {
            device.name = name;
        }
    }

    public int shortId() {
        return isGroup() ? group.shortId : isDevice() ? device.shortId : -1;
    }

    public UniId uniId() {
        return isGroup() ? group.id : device.id;
    }

    public boolean isGroup() {
        return type == TYPE_GROUP;
    }

    public boolean isDevice() {
        return type == TYPE_DEVICE;
    }

    public boolean isScene() {
        return type == TYPE_SCENE;
    }
    public boolean isTag(){
        return type==TYPE_ROOM;
    }

    /**
     * Groups always report DOUBLE (0x7802), whatever their members are; a device reports its own
     * type, which perform(keep, target) compares with 0x7806.
     */
    public int lightType() {
        return isGroup() ? DOUBLE : (isDevice() ? device.type() : -1);
    }

    public NetworkConfig.IdEntity getSubject() {
        return isGroup() ? group : (isDevice() ? device : null);
    }

    /**
     * Ignored when the type does not match, so a group target keeps its group if handed a device.
     */
    public void setSubject(@NonNull NetworkConfig.Device d) {
        if (type == TYPE_DEVICE)
            device = d;
    }

    public void setSubject(@NonNull NetworkConfig.Group g) {
        if (type == TYPE_GROUP)
            group = g;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Target) {
            Target t = (Target) o;
            // A device and a group with equal ids are different targets because the type must
            // match too; hashCode mixes the same two values, so hash-based collections agree with
            // equals.
            return uniId().equals(t.uniId()) && type == t.type;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return 31 * uniId().hashCode() + type;
    }

    public long longHashCode(long def) {
        return isGroup() ? group.hashCode() : (isDevice() ? device.hashCode() : def);
    }

    @Override
    public String toString() {
        return "{uniId:" + uniId().toString() + "type:" + type + ", weight:" + weight + ", lastOpTs:" + lastOpTs + "}";
    }

    /**
     * Four bytes of order1_3 plus six of order4_8 give 20 hex characters, the 10-byte length
     * OrderDao.get accepts; order9_10 is never saved.
     */
    public String order2Save() {
        return Hex.encodeHexStr(order1_3) + Hex.encodeHexStr(order4_8);
    }

    /*
     * just reset lastOpTs and keep weight as the older
     */
    public void updateOpTs() {
        lastOpTs = System.currentTimeMillis();
    }

    @Override
    public int compareTo(@NonNull Target o) {
        // Higher weight sorts first: with weights 5 and 2 the result is 2 - 5 = -3, so the
        // weight-5 target comes first. With equal weights the newer lastOpTs comes first, so
        // updateOpTs moves a target ahead of its peers.
        return o.weight == this.weight ? Long.compare(o.lastOpTs, this.lastOpTs) : o.weight - this.weight;
    }

    /**
     * 保存的order数据
     */
    public void perform(boolean keep, Target target) {
        //将连接灯的数据保存下来
        // The arrays are shared, not copied, so later edits through either target change both.
        order1_3 = target.order1_3;
        order4_8 = target.order4_8;
        // Because the arrays are now shared, the byte written below also changes the source
        // target. For type 0x7806, keep controls the top bit of byte 1. With keep false, 0xF1
        // (-15) becomes -15 - 128 = -143 and is stored as 0x71. With keep true, 0x71 becomes 113 +
        // 128 = 241 and is stored as 0xF1. A byte already in the wanted state stays as it is.
        if (target.lightType() == 0x7806) {
            Log.e("333", target.order1_3[1] + "");
            if (target.order1_3[1] < 0) {
                Log.e("lll", this.order1_3[1] + "" + keep);
                order1_3[1] = keep ? target.order1_3[1] : (byte) (target.order1_3[1] - 128);
            } else {
                Log.e("zzz", this.order1_3[1] + "" + keep);
                order1_3[1] = keep ? (byte) (target.order1_3[1] + 128) : target.order1_3[1];
            }
        } else
            this.order1_3[1] = (byte) (keep ? 0x01 : 0x00);
        Log.e("保存的数据target", Hex.encodeHexStr(this.order1_3) + Hex.encodeHexStr(this.order4_8));
        perform();
    }

    public void perform() {
        final Manager.NetworkInfo info = Manager.inst().getCurrNetInfo();
        // Nothing is sent while there is no current network.
        if (info != null) {
            // The send queued below uses these copies, so later edits to the shared arrays do not
            // change it.
            byte[] o1_3 = new byte[order1_3.length];
            byte[] o4_9 = new byte[order4_8.length];
            byte[] o10_12 = new byte[order9_10.length];
            System.arraycopy(this.order1_3, 0, o1_3, 0, o1_3.length);
            System.arraycopy(this.order4_8, 0, o4_9, 0, o4_9.length);
            System.arraycopy(this.order9_10, 0, o10_12, 0, o10_12.length);

            String str1 = "";
            for (Byte aO : o1_3) {
                str1 += aO;
                Log.e("control", " 数据指令1-3位 = " + aO);
            }
            for (Byte aO : o4_9) {
                str1 += aO;
                Log.e("control", " 数据指令4-8位 = " + aO);
            }
            Log.e("control", " 数据指令1-8位 = " + str1);
            UiUtils.runOnSubThread(() -> Manager.inst().sendTransData(getSubject(), o1_3, o4_9, o10_12));
        }
    }
}
