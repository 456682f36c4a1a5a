package com.cyritia.cust.gardenlight.entity;

import com.csr.ixteno.MeshService;
import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.framework.NetworkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.cyritia.cust.gardenlight.Lights.*;
import static com.cyritia.cust.gardenlight.TestApp.await;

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
}
