package com.cyritia.cust.gardenlight;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.csr.ixteno.MeshService;
import com.cyritia.cust.gardenlight.db.OrderDao;
import com.cyritia.cust.gardenlight.entity.Target;
import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.framework.NetworkConfig;
import com.oe.luckysdk.utils.Hex;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test setup for the mesh-light screens: lights joined to the network, saved bytes, the rows a list shows. */
public final class Lights {
    private Lights() {
    }

    /** Places a light of the type and lets the SDK find and associate it (as AddDevice does); its frames are cleared. */
    public static MeshService.Light add(int type) {
        Manager m = Manager.inst();
        MeshService.Light light = MeshService.placeLight(type);
        NetworkConfig.Device[] found = {null};
        Manager.ManagerLsnr l = new Manager.ManagerLsnr() {
            @Override
            public void onDevFound(NetworkConfig.Device d, double rssi) {
                if (d.type() == type)
                    found[0] = d;
            }
        };
        m.listeners.addLsnr(l);
        await("the bridge", m::isConnected);
        m.scanNewDevice(8000);
        await("discovery", () -> found[0] != null);
        m.associateDevice(found[0]);
        await("association and switch-on", () -> device(light) != null && light.received.size() >= 6);
        m.listeners.remLsnr(l);
        light.received.clear();
        return light;
    }

    /** The last trans-data frame pair the light received, as hex. */
    public static String last(MeshService.Light light) {
        int n = light.received.size();
        return n < 2 ? "" : Hex.encodeHexStr(light.received.get(n - 2)) + " " + Hex.encodeHexStr(light.received.get(n - 1));
    }

    public static NetworkConfig.Device device(MeshService.Light light) {
        for (NetworkConfig.Device d : Manager.inst().getDevices())
            if (d.shortId == light.deviceId)
                return d;
        return null;
    }

    /** The target's bytes as saved in table data (defaults when no row). */
    public static Target saved(Target t) {
        new OrderDao().get(t);
        return t;
    }

    /** Saves hex bytes (order1_3 + order4_8) for the light, as a control screen does on leaving. */
    public static void save(Target t, String hex) {
        new OrderDao().push(t.uniId(), t.getType(), hex);
        await("saved bytes", () -> saved(fresh(t)).order2Save().equals(hex));
    }

    /** A new Target of the same device or group, with default bytes. */
    public static Target fresh(Target t) {
        return t.isGroup() ? new Target((NetworkConfig.Group) t.getSubject()) : new Target((NetworkConfig.Device) t.getSubject());
    }

    /**
     * A light screen (XmqLight, PDLight) lists only its type and its add screen adds one: found, a failed add toasts,
     * refresh finds it again, and the added light shows in the screen's list.
     */
    public static void listsAndAdds(Class<? extends FragmentActivity> screenClass, Class<? extends Activity> adderClass,
                                    int type, int otherType, int foundName) {
        add(0x7802);
        MeshService.Light light = MeshService.placeLight(type);
        MeshService.placeLight(otherType);
        FragmentActivity x = Robolectric.setupActivity(screenClass);
        await("connected", () -> ((TextView) x.findViewById(R.id.tv_state)).getText().equals(x.getString(R.string.connected)));
        RecyclerView devices = page(x, R.id.vp_content, 0);
        x.findViewById(R.id.iv_add).performClick();
        assertEquals(adderClass.getName(), shadowOf(x).getNextStartedActivity().getComponent().getClassName());
        Activity a = Robolectric.setupActivity(adderClass);
        RecyclerView rv = a.findViewById(R.id.rv_device);
        await("found", () -> rv.getChildCount() == 1);
        assertEquals(Collections.singletonList(a.getString(foundName)), names(rv));
        MeshService.lights().remove(light);
        rv.getChildAt(0).findViewById(R.id.iv_add).performClick();
        await("failure toast", () -> a.getString(R.string.operation_failed).equals(ShadowToast.getTextOfLatestToast()));
        MeshService.lights().add(light);
        a.findViewById(R.id.tv_refresh).performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        await("found again", () -> rv.getAdapter().getItemCount() == 1);
        await("its row", () -> rv.getChildCount() == 1);
        rv.getChildAt(0).findViewById(R.id.iv_add).performClick();
        await("added", () -> rv.getChildAt(0).findViewById(R.id.add_status).getVisibility() == View.VISIBLE);
        await("listed in " + screenClass.getSimpleName(), () -> names(devices).equals(Collections.singletonList(device(light).name)));
    }

    /** The list of pager page `page` (a MeshTargets fragment). */
    public static RecyclerView page(FragmentActivity a, int pagerId, int page) {
        return (RecyclerView) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + page).getView();
    }

    /** The names shown by the list's rows. */
    public static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        return names;
    }

    public static View row(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString().equals(name))
                return rv.getChildAt(i);
        throw new AssertionError("no row " + name + " in " + names(rv));
    }
}
