package com.cyritia.cust.gardenlight.entity;

import com.csr.ixteno.MeshService;
import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.framework.NetworkConfig;
import com.oe.luckysdk.framework.UniId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static com.cyritia.cust.gardenlight.Lights.*;
import static com.cyritia.cust.gardenlight.TestApp.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TargetTest {
    /** A group row's switch: perform(on, first member) sends the member's bytes with the new on/off state. */
    @Test
    public void groupSwitchSendsTheNewStateWithTheMembersBytes() {
        MeshService.Light a = add(0x7802);
        NetworkConfig.Group g = Manager.inst().addGroup("Porch");
        Manager.inst().addDeviceToGroup(device(a), g);
        await("member", () -> Manager.inst().getDevicesInGroup(g.shortId).contains(device(a)));
        Target member = new Target(device(a));
        member.order1_3[1] = 0;
        new Target(g).perform(true, member);
        await("group frames", () -> last(a).equals("50001f05053232051100 50001f0403013232ffff"));
    }

    /** On equal weight the later operation sorts first, also against one never operated (ts 0). */
    @Test
    public void newestOperationSortsFirstOverAnyGap() {
        Target never = new Target(new NetworkConfig.Device(UniId.random(), "Porch"));
        Target used = new Target(new NetworkConfig.Device(UniId.random(), "Gate"));
        used.lastOpTs = 1700000000000L;
        List<Target> list = new ArrayList<>(Arrays.asList(never, used));
        Collections.sort(list);
        assertEquals(Arrays.asList(used, never), list);
    }

    /** Two targets of one device are one key in a hash set. */
    @Test
    public void targetsOfOneDeviceAreOneHashKey() {
        NetworkConfig.Device d = new NetworkConfig.Device(UniId.random(), "Porch");
        assertEquals(1, new HashSet<>(Arrays.asList(new Target(d), new Target(d))).size());
    }
}
