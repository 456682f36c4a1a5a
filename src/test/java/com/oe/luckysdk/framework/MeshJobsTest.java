/*
 * Runs Manager's mesh jobs end to end over MeshService: placing and associating lights, group
 * membership and its timeout, trans-data frames and reset, plus small checks on bridge scans,
 * advert parsing, UniId and ProcCode. addLight is the shared setup. It listens for Manager events,
 * waits for the bridge, then scans for and associates a light and returns it so a test can read
 * the frames that light received. Listener events arrive off the test thread, so they go into a
 * copy-on-write list that the await calls poll.
 */
package com.oe.luckysdk.framework;

import android.bluetooth.BluetoothAdapter;

import com.csr.ixteno.MeshService;
import com.oe.luckysdk.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cyritia.cust.gardenlight.TestApp.await;

/** The SDK's mesh jobs as the app calls them, against the mesh stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeshJobsTest {
    private final Manager manager = Manager.inst();
    private final List<String> events = new CopyOnWriteArrayList<>();

    private NetworkConfig.Device found;
    private NetworkConfig.Device added;

    /** Runs a placed light through discovery and association, as AddDevice does. */
    private MeshService.Light addLight(int type) {
        MeshService.Light light = MeshService.placeLight(type);
        // Each call adds a new listener. found and added hold the latest discovery and
        // association, and the other events are kept as text that tests wait for.
        manager.listeners.addLsnr(new Manager.ManagerLsnr() {
            @Override
            public void onDevFound(NetworkConfig.Device d, double rssi) {
                found = d;
            }

            @Override
            public void onDevAdd(NetworkConfig.Device d) {
                added = d;
            }

            @Override
            public void onGroupItemChanged(NetworkConfig.Device dev, NetworkConfig.Group g, boolean add, boolean succ) {
                events.add("group " + g.name + " " + add + " " + succ);
            }

            @Override
            public void onDevDel(NetworkConfig.Device d) {
                events.add("deleted " + d.name);
            }
        });
        // Each wait needs the step before it: association needs a found device, and waiting for
        // two received frames lets the light's first traffic arrive before the test goes on.
        await("the bridge", manager::isConnected);
        manager.scanNewDevice(8000);
        await("discovery", () -> found != null);
        assertEquals(type, found.type());
        manager.associateDevice(found);
        await("association", () -> added != null && light.received.size() >= 2);
        return light;
    }

    @Test
    public void firstStartCreatesLocalNetworkWithGroupAll() {
        // On first start Manager holds a local network whose name begins with Home_, and its first
        // group is All with short id 0.
        assertTrue(manager.getCurrNetInfo().network.startsWith("Home_"));
        assertEquals("All", manager.getGroups().get(0).name);
        assertEquals(0, manager.getGroups().get(0).shortId);
    }

    @Test
    public void groupAllStaysAfterADelete() {
        NetworkConfig.Group all = manager.getGroup(0);
        // Deleting group All yields null and leaves the group in place.
        assertNull(manager.delGroup(all.id));
        assertEquals(all, manager.getGroup(0));
    }

    @Test
    public void lightOfType780EIsFound() {
        addLight(0x780E);
    }

    @Test
    public void associatedLightIsAddedAndSwitchedOn() {
        MeshService.Light light = addLight(0x7802);
        assertEquals(added.shortId, light.deviceId);
        assertTrue(manager.getDevices().contains(added));
        // MeshService gives the light the short id that Manager chose, and the first frame the
        // light hears begins with these six bytes.
        assertEquals("55aa00010104", Hex.encodeHexStr(light.received.get(0), 0, 6));
    }

    @Test
    public void transDataReachesTheLightAsTwoFrames() {
        MeshService.Light light = addLight(0x7802);
        // Waiting for six frames lets the switch-on traffic finish, so clearing the list leaves
        // only the trans-data frames.
        await("switch-on frames", () -> light.received.size() >= 6);
        light.received.clear();
        manager.sendTransData(added, new byte[]{0, 1, 2, 3}, new byte[]{4, 5, 6, 7, 8, 9}, new byte[]{0, 10, 11});
        await("trans frames", () -> light.received.size() >= 2);
        assertEquals("50001f05040506070809", Hex.encodeHexStr(light.received.get(0)));
        assertEquals("50001f04030102030a0b", Hex.encodeHexStr(light.received.get(1)));
    }

    @Test
    public void addingToGroupIsAcknowledgedAndGroupFramesArrive() {
        MeshService.Light light = addLight(0x7802);
        // The group must be acknowledged before group-addressed frames can reach the light.
        NetworkConfig.Group garden = manager.addGroup("Garden");
        assertTrue(manager.addDeviceToGroup(added, garden));
        await("group ack", () -> events.contains("group Garden true true"));
        assertTrue(manager.getDevicesInGroup(garden.shortId).contains(added));
        light.received.clear();
        manager.sendTransData(garden, new byte[4], new byte[6], new byte[3]);
        await("group frames", () -> light.received.size() >= 2);
    }

    @Test
    public void groupItemThatGetsNoAnswerTimesOut() {
        MeshService.Light light = addLight(0x7802);
        NetworkConfig.Group garden = manager.addGroup("Garden");
        // With the light taken out of range, nothing acknowledges the group slot, so the job must
        // end with a failed event rather than wait forever.
        MeshService.lights().remove(light);
        assertTrue(manager.setDeviceGroupItem(added, 1, garden.shortId));
        await("group timeout", () -> events.contains("group Garden false false"));
    }

    @Test
    public void bridgeScansKeepOneEntryPerDevice() {
        // Scanning A at -60, then A at -80, then B must leave one entry per device, with A's
        // signal updated to its latest reading.
        MeshManager.BridgeRoamer roamer = new MeshManager("").new BridgeRoamer();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        BleScanner.BleDevice a = new BleScanner.BleDevice(bt.getRemoteDevice("00:00:00:00:00:0A"));
        BleScanner.BleDevice b = new BleScanner.BleDevice(bt.getRemoteDevice("00:00:00:00:00:0B"));
        roamer.onDeviceScanned(new BleScanner.BTScanInfo(a, null, -60));
        roamer.onDeviceScanned(new BleScanner.BTScanInfo(a, null, -80));
        roamer.onDeviceScanned(new BleScanner.BTScanInfo(b, null, -80));
        Iterable<MeshManager.BridgeRoamer.MeshBridge> sorted = ReflectionHelpers.getField(roamer, "sortedBridges");
        List<String> bridges = new ArrayList<>();
        for (MeshManager.BridgeRoamer.MeshBridge mb : sorted)
            bridges.add(mb.device.getAddress() + " " + mb.rssi);
        assertEquals(Arrays.asList("00:00:00:00:00:0A -80.0", "00:00:00:00:00:0B -80.0"), bridges);
    }

    @Test
    public void serviceListAtTheStartOfAnAdvertIsRead() {
        // One advert field: length 3, type 3 (16-bit service UUIDs), then the UUID bytes, which
        // are reported in advert order.
        assertEquals("0f18", new BleScanner.BTScanInfo(null, new byte[]{3, 3, 0x0F, 0x18}, -60).ServiceUUIDs());
    }

    @Test
    public void advertCutInItsLastFieldIsNotRead() {
        // The flags field is whole, but the second field claims three bytes where only two remain,
        // so its UUID byte is not read.
        assertFalse(new BleScanner.BTScanInfo(null, new byte[]{2, 1, 6, 3, 3, 0x45}, -60).ContainsServiceUUID(0x454F));
    }

    @Test
    public void equalIdsCompareEqual() {
        assertEquals(0, new UniId(1, 2).compareTo(new UniId(1, 2)));
    }

    @Test
    public void notExistPrintsApartFromNotSupported() {
        assertEquals("[NotExist: gone]", new CBS.ProcCode(CBS.PROC_NOT_EXIST, "gone").toString());
    }

    @Test
    public void resetRemovesTheLight() {
        MeshService.Light light = addLight(0x7802);
        assertTrue(manager.resetAndDelDevice(added, false));
        await("deletion", () -> events.contains("deleted " + added.name));
        // MeshService's reset returns the light to id -1, unassociated.
        assertEquals(-1, light.deviceId);
        assertTrue(!manager.getDevices().contains(added));
    }
}
