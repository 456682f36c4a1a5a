/*
 * Static event hub: listeners register in one shared list, and each notify call invokes them in
 * registration order.
 */
package com.cyritia.cust.gardenlight.event;

import com.oe.luckysdk.framework.NetworkConfig;
import com.oe.luckysdk.framework.UniId;

import java.util.ArrayList;

/*
 * 数据总线，全局的通行证
 */
public class Bus {
    public interface Listener {
        void onEvent(UniId id, byte[] order1_3, byte[] order4_8);

        void onGroupChange(NetworkConfig.Group group, boolean on);
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice, and remove drops
     * only its first occurrence. Adding or removing a listener from inside a callback makes the
     * ArrayList iterator throw ConcurrentModificationException.
     */
    private static ArrayList<Listener> listeners = new ArrayList<>();

    public static void addListener(Listener l) {
        listeners.add(l);
    }

    public static void removeListener(Listener l) {
        listeners.remove(l);
    }

    public static void notify(UniId uniId, byte[] order1_3, byte[] order4_8) {
        for (Listener l : listeners) {
            l.onEvent(uniId, order1_3, order4_8);
        }
    }

    public static void notifyGroupOnOff(NetworkConfig.Group group, boolean on) {
        for (Listener l : listeners) {
            l.onGroupChange(group, on);
        }
    }
}
