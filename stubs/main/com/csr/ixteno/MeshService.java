/*
 * Simulates the mesh service in memory, with no Bluetooth radio: placed lights, associations,
 * group slots and received frames live in static lists, and replies reach the SDK's handler as
 * messages delayed by 100 ms.
 */
package com.csr.ixteno;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the CSRmesh library's MeshService (com.csr.ixteno), which drives real Bluetooth radios and is served
 * by no registry. It plays one bridge and the lights in range, with only the members that the SDK's MeshManager
 * calls, and answers through the handler it is given with the library's message numbers and Bundle keys:
 * 1 bridge connected, 3 bridges disconnected, 101 an unassociated light advertising (while discovery is on),
 * 102 / 103 association done / failed, 204 a group slot set. A test or a try places lights with {@link #placeLight}
 * and reads what each light received.
 */
public class MeshService extends Service {
    public enum Bearer { BLUETOOTH }

    /** One light in range of the bridge. */
    public static final class Light {
        public final UUID uuid;
        /** Mesh address once associated, -1 while unassociated. */
        public volatile int deviceId = -1;
        public final int[] groups = new int[24];
        public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
        public volatile int rssi = -60;

        Light(UUID uuid) {
            this.uuid = uuid;
        }

        boolean hears(int destination) {
            if (deviceId < 0)
                return false;
            if (destination == 0 || destination == deviceId)
                return true;
            for (int g : groups)
                if (g == destination)
                    return true;
            return false;
        }
    }

    private static final List<Light> lights = new CopyOnWriteArrayList<>();
    private static volatile MeshService live;
    private static long serial;

    private final Handler timer = new Handler(Looper.getMainLooper());
    private volatile Handler handler;
    private volatile boolean connected;
    private volatile boolean discovering;

    /** Places an unassociated light of the given mesh type (for example 0x7802) in range. */
    public static synchronized Light placeLight(int type) {
        Light light = new Light(new UUID(((long) type << 32) | ++serial, System.nanoTime()));
        lights.add(light);
        return light;
    }

    public static List<Light> lights() {
        return lights;
    }

    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        live = this;
        return new LocalBinder();
    }

    public static int getDeviceHash31FromUuid(UUID uuid) {
        return (int) (getDeviceHash64FromUuid(uuid) & 0x7FFFFFFF);
    }

    public static long getDeviceHash64FromUuid(UUID uuid) {
        return uuid.getMostSignificantBits() * 31 + uuid.getLeastSignificantBits();
    }

    /**
     * The pass phrase is ignored in this stub, whereas CSRmesh derives the network key from it, so
     * frames reach lights whatever phrase is set.
     */
    public void setNetworkPassPhrase(String passPhrase) {
    }

    public void shutDown() {
        connected = false;
        discovering = false;
        handler = null;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
    }

    public void setBluetoothBearerEnabled(int bearer) {
    }

    public void setBluetoothBearerEnabled() {
    }

    public void setMeshListeningMode(boolean listening, boolean relay) {
        if (listening)
            connectBridge("00:1A:7D:DA:71:13");
    }

    public void setContinuousLeScanEnabled(boolean enabled) {
    }

    public void connectBridge(BluetoothDevice device) {
        connectBridge(device.getAddress());
    }

    /**
     * Connects one fixed bridge address at once, without scanning, unlike CSRmesh, which searches
     * for bridges in range.
     */
    public void startAutoConnect(int bridges) {
        connectBridge("00:1A:7D:DA:71:13");
    }

    private void connectBridge(String address) {
        if (connected)
            return;
        connected = true;
        Bundle data = new Bundle();
        data.putInt("_Number bridges connected", 1);
        data.putString("_ Device Address", address);
        send(1, data);
    }

    public void disconnectAllBridges() {
        if (!connected)
            return;
        connected = false;
        Bundle data = new Bundle();
        data.putInt("_Number bridges connected", 0);
        send(3, data);
    }

    /**
     * Always returns false without reading the advert, unlike CSRmesh, which parses mesh adverts
     * from the scan record.
     */
    public boolean processMeshAdvert(BluetoothDevice device, byte[] scanRecord, int rssi) {
        return false;
    }

    public Object getActiveBearer() {
        return connected ? Bearer.BLUETOOTH : null;
    }

    public void setDeviceDiscoveryFilterEnabled(boolean enabled) {
        boolean was = discovering;
        discovering = enabled;
        if (enabled && !was)
            timer.post(this::advertise);
    }

    /** While discovery is on, every unassociated light advertises once a second. */
    private void advertise() {
        if (!discovering)
            return;
        for (Light light : lights) {
            if (light.deviceId < 0) {
                Bundle data = new Bundle();
                data.putParcelable("UUID", new ParcelUuid(light.uuid));
                data.putInt("UUIDHASH31", getDeviceHash31FromUuid(light.uuid));
                data.putInt("RSSI", light.rssi);
                send(101, data);
            }
        }
        timer.postDelayed(this::advertise, 1000);
    }

    /**
     * The auth code and useAuth are ignored in this stub; CSRmesh uses the code during association
     * when useAuth is set.
     */
    public void associateDevice(int uuidHash31, long authCode, boolean useAuth, int deviceId) {
        for (Light light : lights) {
            if (light.deviceId < 0 && getDeviceHash31FromUuid(light.uuid) == uuidHash31) {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                light.deviceId = deviceId;
                Bundle data = new Bundle();
                data.putInt("DeviceIdSrc", deviceId);
                data.putInt("UUIDHASH31", uuidHash31);
                data.putByteArray("EXTRA_RESET_KEY", key);
                send(102, data);
                return;
            }
        }
        send(103, new Bundle());
    }

    private void send(int what, Bundle data) {
        Handler h = handler;
        if (h == null)
            return;
        Message msg = h.obtainMessage(what);
        msg.setData(data);
        h.sendMessageDelayed(msg, 100);
    }

    static void deliver(int destination, byte[] frame) {
        if (live == null || !live.connected)
            return;
        for (Light light : lights)
            if (light.hears(destination))
                light.received.add(frame.clone());
    }

    static void setGroup(int deviceId, int model, int groupIndex, int groupId) {
        MeshService service = live;
        if (service == null || !service.connected)
            return;
        for (Light light : lights) {
            if (light.deviceId == deviceId && groupIndex >= 0 && groupIndex < light.groups.length) {
                light.groups[groupIndex] = groupId;
                Bundle data = new Bundle();
                data.putInt("DeviceIdSrc", deviceId);
                data.putInt("Model", model);
                data.putInt("GroupIndex", groupIndex);
                data.putInt("GroupID", groupId);
                service.send(204, data);
            }
        }
    }

    static void reset(int deviceId, long uuidHash64) {
        MeshService service = live;
        if (service == null || !service.connected)
            return;
        for (Light light : lights) {
            if (light.deviceId == deviceId && getDeviceHash64FromUuid(light.uuid) == uuidHash64) {
                light.deviceId = -1;
                Arrays.fill(light.groups, 0);
            }
        }
    }
}
