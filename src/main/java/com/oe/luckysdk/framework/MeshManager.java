/*
 * Binds to MeshService on the main looper, then runs a mesh network through it: it chooses and
 * connects a bridge device, sends and receives data, associates and resets devices, and passes
 * service events on to registered MeshListeners. When the bind completes, the pass phrase, the
 * message handler and the advert callback are handed to the service, and connecting starts.
 * BleScanner results feed BridgeRoamer, which keeps a ranked set of scanned bridges and connects
 * one. If the mesh is still down after the roam interval, it clears everything and rescans, and it
 * restarts the service after repeated timeouts. MeshMessageHandler turns the service's numbered
 * messages into connection state and listener callbacks.
 */
package com.oe.luckysdk.framework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.csr.ixteno.ConfigModelApi;
import com.csr.ixteno.DataModelApi;
import com.csr.ixteno.GroupModelApi;
import com.csr.ixteno.MeshService;
import com.oe.luckysdk.utils.BaseListenerList;
import com.oe.luckysdk.utils.Hex;
import com.oe.luckysdk.utils.TaskPool;
import com.oe.luckysdk.utils.Util;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles mesh network initialization, device discovery and data transmission
 */
public class MeshManager {
    private static final String TAG = MeshManager.class.getSimpleName();
    private static int lastId = 0;

    /**
     * Static, and set by each DataReceiver constructor, so onBlockReceived forwards to the
     * broadcastBlock of the most recently constructed MeshManager.
     */
    private static MsgListener dataListener = null;
    /**
     * Every event from the service, the sender and the reset logic reaches callers through this
     * list.
     */
    public final BaseListenerList<MeshListener> listeners = new BaseListenerList<>();
    /**
     * Pushed to the service on bind only when non-null and non-empty. setPassPhrase pushes it
     * whenever the service exists.
     */
    private String networkPassPhrase = "";
    /**
     * Null until onServiceConnected, and reset to null on disconnect or restart. Most methods
     * treat null as not ready and return early.
     */
    private MeshService meshService = null;

    private DataSender dataSender = new DataSender();
    private DataReceiver dataReceiver = new DataReceiver();

    /**
     * Set only by onMeshConnectionChanged from handler messages. isConnected also requires the
     * service and an active bearer.
     */
    private boolean meshConnected = false;
    /**
     * At most one reset is in flight. The slot is freed when the device shows up in discovery
     * (message 101), or by the 10 s task queued in resetDevice.
     */
    private NetworkConfig.Device resettingDevice;
    private BleScanner bleScanner = null;
    private BridgeRoamer roamer = new BridgeRoamer();
    /**
     * When true, the service's own auto-connect is used and scanned bridges are not fed to the
     * roamer. When false, BridgeRoamer picks bridges from scan results and autoConnect only starts
     * a scan.
     */
    private boolean autoConnect = false;
    /**
     * tryRoam refuses to select a bridge until 1 s after this time, and also while it is still 0.
     */
    private long lastServiceBoundTime = 0;
    private int nextDeviceId = 32768;


    /**
     * onConnectionChanged comes from onMeshConnectionChanged, onDataSent from DataSender,
     * onDeviceReset from clearResettingDevice, onNotReady from associateDevice and cancelled
     * associations. The rest come from MeshMessageHandler.
     */
    public interface MeshListener {
        void onProgress(double progress);

        void onConnectionChanged(boolean connected);

        void onBlockData(int src, int dest, byte[] block, boolean isBlock);

        void onPowerState(int unicast, boolean power);

        void onDataSent(byte[] data);

        void onNotReady();

        void onDeviceReset(NetworkConfig.Device device);

        void onGroupCount(int devUcast, int groupCount);

        void onGroupItem(int devUcast, int groupIndex, int group);

        void onDeviceAssociated(int unicast, int uuidHash, byte[] data);

        void onDeviceFound(UniId uuid, int deviceType, double rssi);
    }

    /**
     * Used by bindService, rebindService and restartMeshService. componentName remembers the bound
     * component, so a disconnect reported for any other component is ignored.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        ComponentName componentName = null;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the service's own LocalBinder is accepted. Any other binder leaves meshService
            // unchanged.
            if (service instanceof MeshService.LocalBinder) {
                meshService = ((MeshService.LocalBinder) service).getService();
                componentName = name;
                if (meshService != null) {
                    Log.i(TAG, "Bind mesh service(componentName: " + name + "), start to conn bridges.");
                    lastServiceBoundTime = System.currentTimeMillis();

                    // Same lock as setPassPhrase, so the pass phrase is never set from two threads
                    // at once.
                    synchronized (meshService) {
                        if (networkPassPhrase != null && networkPassPhrase.length() > 0) {
                            meshService.setNetworkPassPhrase(networkPassPhrase);
                        }
                    }
                    // initBridges calls meshService directly, so it must run only after the field
                    // is assigned above.
                    MeshManager.this.initBridges();
                } else {
                    Log.e(TAG, "Bind mesh service failed, ble will not work!");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (componentName != null && componentName.equals(name)) {
                componentName = null;
                Log.w(TAG, "Disconnect mesh service, ble will not work.");
                if (meshService != null) {
                    // The service is shut down locally as well, because this reference is dropped
                    // right after.
                    meshService.shutDown();
                }
                meshService = null;
            }
        }
    };

    /**
     * autoConnect calls tryAcquire on this limiter, built with 15000, and skips the attempt when
     * it returns false.
     */
    private Util.RateLimiter connectTimer = new Util.RateLimiter(15000);
    /**
     * Adverts go to forwardAdvert and then to the service's processMeshAdvert. The callback is
     * registered with the service in initBridges, and the scan listener also invokes it directly.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = this::forwardAdvert;
    /**
     * Runs disableDiscoveryFilter. scanDevices extends it by each requested duration.
     */
    private Util.DelayTask scanTimer = new Util.DelayTask(-1, 0, 3000, this::disableDiscoveryFilter);
    /**
     * Registered with the BleScanner singleton in the constructor, so scan events can arrive
     * before the service is bound. Every branch checks meshService for null first.
     */
    BleScanner.LEScannerLsnr scanListener = new BleScanner.LEScannerLsnr() {
        @Override
        public void DeviceScanned(BleScanner.BTScanInfo btScanInfo) {
            // Every advert is forwarded to the service, but only those listing service UUID 0xf1fe
            // become bridge candidates, and only in manual mode.
            boolean hasService = btScanInfo.ContainsServiceUUID(0xf1fe);
            // The scanner's rssi is cast to int for the platform LeScanCallback signature.
            leScanCallback.onLeScan(btScanInfo.dev.lowDev, (int) btScanInfo.rssi, btScanInfo.advt);
            if (autoConnect) {
                return;
            }
            if (!hasService) {
                return;
            }
            roamer.onDeviceScanned(btScanInfo);
        }

        @Override
        public void ScanStarted() {
            Log.d(TAG, "Scan le started.");

            // Each new scan trims the candidates down to the chosen bridge, so entries from older
            // scans drop out and are re-added only if seen again.
            roamer.refreshCandidates();
            if (meshService != null) {
                meshService.setContinuousLeScanEnabled(true);
            }
            // In auto mode a scan start also nudges the service's auto-connect. connectTimer still
            // limits how often that runs.
            if (autoConnect) {
                autoConnect();
            }
        }

        @Override
        public void ScanStopped() {
            Log.d(TAG, "Scan le stopped.");
            if (meshService != null) {
                meshService.setContinuousLeScanEnabled(false);
            }
        }

        @Override
        public void StateChanged(BleScanner bleScanner, int newState, int oldState) {
            // READY starts a 12 s BLE scan. The others, per their logs, drop all bridges because
            // BLE cannot be used.
            switch (newState) {
                case BleScanner.LEScannerLsnr.STATE_READY:
                    scanBle(12000);
                    break;
                case BleScanner.LEScannerLsnr.STATE_NOT_OPENED:
                    roamer.clearBridges();
                    Log.e(TAG, "Ble not open, please open it");
                    break;
                case BleScanner.LEScannerLsnr.STATE_NOT_ENABLED:
                    roamer.clearBridges();
                    Log.e(TAG, "Ble not enable, please enable it");
                    break;
                case BleScanner.LEScannerLsnr.STATE_NOT_SUPPORTED:
                    roamer.clearBridges();
                    Log.e(TAG, "Device not support ble...");
                    break;
            }
        }
    };

    /**
     * chosenBridges holds the bridge in use. sortedBridges holds scanned bridges, best-first by
     * compareBridges.
     */
    public class BridgeRoamer {
        /**
         * Kept in a HashSet keyed by device through MeshBridge.equals. Adding a device that is
         * already present keeps the old entry and its old rssi.
         */
        private Set<MeshBridge> chosenBridges = new HashSet<>();
        private final TreeSet<MeshBridge> sortedBridges = new TreeSet<>(BridgeRoamer::compareBridges);
        /**
         * Used both as the delay before a roam is checked and as the rate for roamTimer. roamTimer
         * reads it only when it is built.
         */
        private long roamIntervalMs = 10000;
        private long lastRoamTime = 0;
        /**
         * Counts consecutive roams that timed out without a connection. checkRoamResult resets it.
         */
        private int failCount = 0;
        private Util.RateLimiter roamTimer = new Util.RateLimiter(roamIntervalMs);
        /**
         * Throttles tryRoam. A call it rejects does nothing and returns false.
         */
        private Util.RateLimiter checkTimer = new Util.RateLimiter(500);

        /**
         * Orders bridges best-first: a lower priority value wins, and within equal priority the
         * higher rssi wins. For example, with equal priority, -60 sorts before -80. Equal priority
         * and equal rssi fall back to the device address, so different devices are both kept.
         */
        private static int compareBridges(MeshBridge a1, MeshBridge a2) {
            int priDiff = a1.priority - a2.priority;
            int rssiDiff = a1.rssi == a2.rssi ? a1.device.getAddress().compareTo(a2.device.getAddress())
                    : (a1.rssi < a2.rssi) ? 1 : -1;
            return priDiff == 0 ? rssiDiff : priDiff;
        }

        /**
         * RoamTo a mesh bridge and check if it works
         */
        private void roamTo(MeshBridge mb) {
            Log.i(TAG, "Mesh psw set: " + (networkPassPhrase != null && networkPassPhrase.length() > 0));
            Log.i(TAG, "Roam MeshLan to a new bridge: " + mb);
            connectWhenReady(mb.device);
            lastRoamTime = System.currentTimeMillis();
            TaskPool.DefSeqTaskPool().PushTask(() -> checkRoamResult(mb), roamIntervalMs + 200);
        }

        /**
         * RoamTo a mesh bridge manual
         *
         * @param device ble devices
         */
        private void connectBridge(BleScanner.BleDevice device) {
            try {
                // Exceptions from the service are caught and logged, so a failed connect does not
                // escape into the main-looper handler that posted it.
                meshService.connectBridge(device.lowDev);
            } catch (Throwable thr) {
                Log.e(TAG, "Bullshit CSR occurs error for when connect...");
                thr.printStackTrace();
            }
        }

        /**
         * Runs on the sequential pool after each roam. It decides between success, waiting on a
         * newer roam, retrying, and restarting the service.
         */
        private void checkRoamResult(final MeshBridge mb) {
            if (!isConnected()) {
                // If another roam started after this one was queued, lastRoamTime is newer and
                // this test fails. The stale check then only starts a short rescan.
                if (System.currentTimeMillis() - lastRoamTime >= roamIntervalMs) {
                    chosenBridges.remove(mb);
                    // After this step and clearBridges, both chosenBridges and sortedBridges are
                    // empty and every bridge is disconnected, so the next roam starts from a fresh
                    // scan.
                    synchronized (sortedBridges) {
                        sortedBridges.clear();
                    }
                    clearBridges();

                    Log.i(TAG, "(Fail times: " + failCount + ")Too long to connect a bridge: " + mb + ", clear it and roamBridge again...");
                    // Post-increment: with failCount at 0 or 1 the roam is retried. On the third
                    // timeout in a row (failCount 2) the count resets to 0 and the whole service
                    // is restarted.
                    if (failCount++ > 1) {
                        failCount = 0;
                        Log.e(TAG, "Connect mesh failed for too many times: " + failCount + ", trying to restart service and retry!");
                        MeshManager.this.restartService();
                    } else {
                        // sortedBridges was just emptied, so the queued selection finds nothing
                        // and rescans. New candidates come in through onDeviceScanned during the 4
                        // s scan.
                        retryRoam();
                        tryRoam();
                    }
                } else {
                    Log.d(TAG, "Though mesh not connected, but a new bridge is connecting: " + sortedBridges);
                    retryRoam();
                }
            } else {
                // Any successful connection resets the timeout streak.
                failCount = 0;
            }
        }

        /**
         * Returns true only when a selectBetterBridge was queued. A call that is rejected,
         * deferred or made before bind returns false.
         */
        private boolean tryRoam() {
            boolean hasStarted = false;

            if (!isServiceReady()) {
                Log.w(TAG, "Roaming MeshService of MeshLan passed because service not inited( retry in 500ms ).");
            } else if (checkTimer.tryAcquire()) {
                // Before the first bind, or within 1 s of it, the attempt is re-queued 1 s later.
                // For example, bound at t and called at t+400 ms, it retries at t+1400 ms.
                if (lastServiceBoundTime <= 0 || System.currentTimeMillis() - lastServiceBoundTime < 1000) {
                    //如果太快，meshSvcPort可能还没准备好
                    Log.d(TAG, "MeshService may not really ready, we roamBridge() 1 second later.");
                    TaskPool.DefTaskPool().PushTask(this::tryRoam, 1000);
                } else {
                    Log.i(TAG, "Roaming bridges...");
                    // Selection runs on the same sequential pool as roamTo and checkRoamResult, so
                    // these steps do not interleave with one another.
                    TaskPool.DefSeqTaskPool().PushTask(this::selectBetterBridge);
                    hasStarted = true;
                }
            }
            return hasStarted;
        }

        /**
         * Clears chosenBridges before refreshCandidates runs, so sortedBridges ends up empty as
         * well. It then asks the service to drop every bridge, and any error from that call is
         * logged rather than thrown.
         */
        private void clearBridges() {
            Log.i(TAG, "Clearing BridgeRoamer!");
            chosenBridges.clear();

            refreshCandidates();

            if (meshService != null) {
                try {
                    meshService.disconnectAllBridges();
                } catch (Throwable thr) {
                    Log.e(TAG, "Bullshit CSR occurs error for when disconnect...");
                    thr.printStackTrace();
                }
            }
        }

        /**
         * Holds the sortedBridges lock for the whole decision, so onDeviceScanned cannot reorder
         * the candidates midway.
         */
        private void selectBetterBridge() {
            synchronized (sortedBridges) {
                // chosenBridges holds the bridge in use. With more than one entry, no new bridge is
                // chosen.
                if (chosenBridges.size() > 1) {
                    Log.v(TAG, "Roaming MeshService of MeshLan passed, bridges is full.");
                } else if (sortedBridges.isEmpty()) {
                    Log.v(TAG, "Roaming MeshService of MeshLan passed, no bridge, may be re-scan is required.");
                    retryRoam();
                } else {
                    MeshBridge best = sortedBridges.first();
                    MeshBridge curr = chosenBridges.size() > 0 ? chosenBridges.iterator().next() : null;
                    // A switch happens when no bridge is chosen, or when all of these hold: the
                    // current bridge is at -95 or weaker, the best beats it by more than 10, the
                    // best is at -85 or stronger, was seen within 15 s, is another device, and
                    // roamTimer allows it. For example, current -97 and best -84 seen 3 s ago
                    // switches if the timer allows. roamTimer is asked last, so it is consulted
                    // only when every other test passes.
                    if (curr == null || curr.rssi <= -95 && curr.rssi + 10 < best.rssi && best.rssi >= -85 &&
                            System.currentTimeMillis() - best.timestamp <= 15000 &&
                            !best.equals(curr) && roamTimer.tryAcquire()) {
                        Log.i(TAG, "Current bridge(" + curr + ") not exist, or a better bridge(" + best + ") is coming。 clear meshSvcPort first.");
                        if (curr != null) {
                            // clearBridges empties chosenBridges, so it must run before best is added
                            // below. The reverse order would wipe the chosen bridge.
                            clearBridges();
                        }

                        chosenBridges.add(best);
                        // A 4 s scan runs alongside the connect, which keeps candidates fresh for
                        // the next check.
                        retryRoam();
                        // The connect is queued 90 ms later on the sequential pool, after the
                        // disconnect requested by clearBridges.
                        TaskPool.DefSeqTaskPool().PushTask(() -> roamTo(best), 90);
                    } else {
                        Log.v(TAG, "Roaming MeshService of MeshLan passed, no better bridge, candidates:" + sortedBridges);
                    }
                }
            }
        }

        /**
         * Resets the candidates to just the chosen bridge. This keeps it comparable against new
         * scans in first().
         */
        void refreshCandidates() {
            Log.i(TAG, "Clearing BridgeRoamer's bridges");
            synchronized (sortedBridges) {
                sortedBridges.clear();
                sortedBridges.addAll(chosenBridges);
            }
        }

        public void onDeviceScanned(BleScanner.BTScanInfo scanInfo) {
            // Every scanned bridge gets priority 3 and the current time as its timestamp.
            MeshBridge newBridge = new MeshBridge(scanInfo.dev, scanInfo.rssi, 3);
            synchronized (sortedBridges) {
                // TreeSet finds entries through compareBridges, which sees the rssi, so the stored
                // entry of the same device is dropped through equals.
                sortedBridges.removeIf(newBridge::equals);
                sortedBridges.add(newBridge);
            }
            MeshBridge curr = chosenBridges.size() > 0 ? chosenBridges.iterator().next() : null;
            // Roaming is tried when no bridge is chosen, or when the chosen one is at -95 or
            // weaker and the best candidate is at least 30 stronger. For example, current -96
            // triggers with best -66 but not with best -67. The chosen bridge may itself be
            // first(), which gives a difference of 0.
            if (curr == null || curr.rssi <= -95 && sortedBridges.first().rssi - curr.rssi >= 30) {
                tryRoam();
            } else {
                Log.v(TAG, "roamBridge is not needed, curr: " + curr + ", new: " + newBridge);
            }
        }

        /**
         * The connect is posted to the main looper and skipped entirely when the service is not
         * bound.
         */
        void connectWhenReady(BleScanner.BleDevice device) {
            if (meshService != null) {
                Log.i(TAG, "Mesh service start to connect bridge: " + device);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> this.connectBridge(device));
            }
        }

        void retryRoam() {
            MeshManager.this.scanBle(4000);
        }

        /**
         * Used when the mesh drops in manual mode: it forgets all bridges and runs a full 12 s
         * scan.
         */
        void restartScan() {
            clearBridges();
            MeshManager.this.scanBle(12000);
        }

        /**
         * A candidate bridge with the rssi and time (ms) of its scan. The timestamp feeds the 15 s
         * freshness test in selectBetterBridge.
         */
        public class MeshBridge {
            public BleScanner.BleDevice device;
            public double rssi = -1000;
            public long timestamp = 0;
            public int priority = 0;

            public MeshBridge(BleScanner.BleDevice dev, double r, int pri) {
                this(dev, r, pri, System.currentTimeMillis());
            }

            public MeshBridge(BleScanner.BleDevice dev, double r, int pri, long t) {
                device = dev;
                rssi = r;
                priority = pri;
                timestamp = t;
            }

            /**
             * Equality and hash use the device only, so one device holds a single chosenBridges entry
             * whatever its rssi.
             */
            @Override
            public boolean equals(Object another) {
                if (another == null) {
                    return false;
                }

                if (another == this) {
                    return true;
                }

                if (another instanceof MeshBridge) {
                    return device.equals(((MeshBridge) another).device);
                }

                return false;
            }

            @Override
            public int hashCode() {
                return device.hashCode();
            }

            @Override
            public String toString() {
                return "MeshBridge:[" + device.toString() + "/" + rssi + "]";
            }
        }
    }

    /**
     * Adverts are dropped while the service is unbound.
     */
    private void forwardAdvert(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (meshService != null) {
            meshService.processMeshAdvert(device, scanRecord, rssi);
        }
    }

    private static void notifyDeviceReset(NetworkConfig.Device device, MeshListener lsnr) {
        lsnr.onDeviceReset(device);
    }

    /**
     * Called for each discovered device. When the id matches the device being reset, the slot is
     * freed and onDeviceReset fires. The method is synchronized on this instance, as are
     * resetDevice and clearResetDevice.
     */
    private synchronized void clearResettingDevice(UniId uuid) {
        if (resettingDevice != null && uuid != null && resettingDevice.id.equals(uuid)) {
            final NetworkConfig.Device device = resettingDevice;
            resettingDevice = null;
            listeners.broadcast(lsnr -> notifyDeviceReset(device, lsnr));
        }
    }

    private void notifyMeshState(MeshListener lsnr) {
        lsnr.onConnectionChanged(meshConnected);
    }

    /**
     * Android does not call onServiceDisconnected for an explicit unbind, so the reference is shut
     * down and cleared here. The rebind is posted 1 s later even if stopping threw. Nothing
     * happens when the service is already null.
     */
    private void restartMeshService(final Runnable rebindService) {
        if (meshService != null) {
            try {
                Manager.context.stopService(new Intent(Manager.context, MeshService.class));
                Manager.context.unbindService(serviceConnection);

                Log.w(TAG, "Disconnect mesh service, ble will not work.");
                if (meshService != null) {
                    meshService.shutDown();
                }
                meshService = null;
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(rebindService, 1000);
        }
    }

    /**
     * Every change is broadcast, including repeats of the same value. On loss, manual mode clears
     * bridges and scans for 12 s, while auto mode re-runs autoConnect, which connectTimer may
     * skip.
     */
    private void onMeshConnectionChanged(boolean connected) {
        Log.i(TAG, "Mesh connection status changed: " + connected);
        meshConnected = connected;
        listeners.broadcast(this::notifyMeshState);

        if (!meshConnected) {
            if (!autoConnect) {
                roamer.restartScan();
            } else {
                autoConnect();
            }
        }
    }

    private static void notifyNotReady(MeshListener lsnr) {
        lsnr.onNotReady();
    }

    /**
     * The timeout path from resetDevice. The identity compare means that if discovery already
     * freed the slot and another reset started, this late task leaves the newer reset in place.
     */
    private void clearResetDevice(NetworkConfig.Device device) {
        synchronized (MeshManager.this) {
            if (device == resettingDevice) {
                resettingDevice = null;
            }
        }
    }

    /**
     * Posts the restart to the main looper. It does nothing if the service is already gone.
     */
    private void restartService() {
        if (meshService != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> restartMeshService(this::rebindService));
        }
    }

    /**
     * Order matters: the handler and advert callback are registered before connecting starts. The
     * bearer call takes the argument 2 on Lollipop and later. Any exception skips the remaining
     * steps and is only printed.
     */
    private void initBridges() {
        Log.i(TAG, "Start connect bridges.");
        try {
            meshService.setHandler(messageHandler);
            meshService.setLeScanCallback(leScanCallback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                meshService.setBluetoothBearerEnabled(2);
            } else {
                meshService.setBluetoothBearerEnabled();
            }
            meshService.setMeshListeningMode(true, false);
            autoConnect();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * True once bound, even while no bridge is connected. isConnected is the stronger check.
     */
    private boolean isServiceReady() {
        return meshService != null;
    }

    /**
     * Run by scanTimer to turn off the discovery filter that scanDevices turned on.
     */
    private void disableDiscoveryFilter() {
        if (isServiceReady()) {
            try {
                meshService.setDeviceDiscoveryFilterEnabled(false);
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
    }

    /**
     * Same bind as bindService. restartMeshService schedules it after stopping the old service.
     */
    private void rebindService() {
        Log.i(TAG, "Reconnect mesh service, please wait...");
        Intent intent = new Intent(Manager.context, MeshService.class);
        Manager.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Posted to the main looper by the constructor, so the bind result arrives through
     * serviceConnection later.
     */
    private void bindService() {
        Log.i(TAG, "Initing MeshManager, please wait...");
        Intent intent = new Intent(Manager.context, MeshService.class);
        Manager.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void autoConnect() {
        if (meshService == null) {
            Log.e(TAG, "Check connect failed because mesh service not exist...");
            return;
        }

        // tryAcquire is evaluated before isConnected, so every call that gets this far asks the
        // limiter, even when already connected.
        if (!connectTimer.tryAcquire() || isConnected()) {
            return;
        }

        Log.d(TAG, "Start to auto connect bridges...");

        // Manual mode only starts a 7.5 s scan. Its adverts reach BridgeRoamer through
        // scanListener.
        if (!autoConnect) {
            scanBle(7500);
            return;
        }

        try {
            meshService.startAutoConnect(1);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }

        // Pushed as a cyclic task. It repeats startAutoConnect on its first four runs (attempts 0
        // to 3) and cancels itself on the fifth, skipping the call on any run where the service is
        // gone.
        Runnable confirmTask = new Runnable() {
            int attempts = 0;

            @Override
            public void run() {
                if (attempts++ > 3) {
                    TaskPool.DefSeqTaskPool().CancelCycTask(this);
                } else {
                    Log.d(TAG, "Confirm auto connect bridges...");
                    if (meshService != null) {
                        // reconnect if required.
                        try {
                            meshService.startAutoConnect(1);
                        } catch (Throwable thr) {
                            thr.printStackTrace();
                        }
                    }
                }
            }
        };
        TaskPool.DefSeqTaskPool().PushCycTask(confirmTask, 2000, 0);
    }

    /**
     * Requires a bound service, since scan results are fed to it. The scan length is passed
     * straight to BleScanner.
     */
    void scanBle(long millisDuration) {
        if (!isServiceReady()) {
            Log.w(TAG, "Not scan ble because not mesh ready...");
        } else {
            Log.i(TAG, "Start to scan ble" + ", to: " + millisDuration);
            bleScanner.StartScan(millisDuration);
        }
    }

    /**
     * onBlockReceived always passes ack as true.
     */
    public interface MsgListener {
        /**
         * get meshData response
         */
        void msgReceived(byte[] msg, int src, int dest, boolean ack);
    }

    /**
     * Class to handle mesh network data receive
     */
    private class DataReceiver {
        private void notifyBlockData(int src, int dest, byte[] data, boolean isBlockData, MeshListener lsnr) {
            lsnr.onBlockData(src, dest, data, isBlockData);
        }

        private void broadcastBlock(byte[] data, int src, int dest, boolean isBlockData) {
            listeners.broadcast(lsnr -> notifyBlockData(src, dest, data, isBlockData, lsnr));
        }

        DataReceiver() {
            // Replaces the static listener, so the latest instance's receiver handles block data.
            dataListener = this::broadcastBlock;
        }

        void ignoreEvent(int deviceUnicast) {
        }

        void onBlockReceived(byte[] data, int src, int dest) {
            Log.v(TAG, "Received block data from mesh sub device[" + src + " => " + dest + "]: " + Hex.encodeHexStr(data));
            if (dataListener != null) {
                dataListener.msgReceived(data, src, dest, true);
            }
        }

        /**
         * Stream parts are only logged and go to no listener.
         */
        void onStreamPart(byte[] data, int streamSN, int deviceUnicast) {
            Log.v(TAG, "Received stream data [PART] from mesh sub device[" + deviceUnicast + "]: " + Hex.encodeHexStr(data));
        }
    }

    /**
     * class to handle send mesh network data
     */
    private class DataSender {
        byte[] data = new byte[10];
        int deviceId = 0;
        /**
         * Minimum gap between sends. 0 or less turns pacing off.
         */
        long minIntervalMs = 80;
        long lastSendTime = System.currentTimeMillis();

        private void notifyDataSent(MeshListener lsnr) {
            lsnr.onDataSent(data);
        }

        /**
         * If the previous send was 80 ms ago or less, sleeps until 5 ms past the interval. For
         * example, last at 1000 and now 1050 gives a sleep of 1000+80+5-1050 = 35 ms. The caller's
         * thread blocks while holding MeshManager's lock.
         */
        void send() {
            if (minIntervalMs > 0) {
                long curr = System.currentTimeMillis();
                if (curr - lastSendTime <= minIntervalMs) {
                    try {
                        Thread.sleep(lastSendTime + minIntervalMs + 5 - curr);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                lastSendTime = System.currentTimeMillis();
            }

            // Sent without acknowledgement, matching the ack=false log in setData.
            DataModelApi.sendData(deviceId, data, false);

            // Listeners receive the same array the caller passed in.
            listeners.broadcast(this::notifyDataSent);
        }

        void setData(byte[] data, int deviceId) {
            this.data = data;
            this.deviceId = deviceId;
            Log.d("CUSTOMED_DATA", "Sending data[ack=false]: " + Hex.encodeHexStr(this.data));
        }
    }

    /**
     * 指定密码构造一个mesh网络
     */
    MeshManager(String networkPassPhrase) {
        // Binding is posted, so meshService is still null when the constructor returns. The
        // scanner listener is registered immediately.
        this.networkPassPhrase = networkPassPhrase;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(this::bindService);

        bleScanner = BleScanner.SingleInst();
        bleScanner.listeners.addLsnr(scanListener);
    }

    /**
     * 更换网络密钥
     */
    public void setPassPhrase(String passPhrase) {
        // Applied at once if bound, empty value included. Otherwise it is applied on the next
        // bind, and only if non-empty.
        this.networkPassPhrase = passPhrase;
        if (this.meshService != null) {
            synchronized (meshService) {
                this.meshService.setNetworkPassPhrase(this.networkPassPhrase);
            }
        }
    }

    /**
     * 发送数据到mesh网络
     *
     * @param data     mesh network cmd
     * @param deviceId mesh network address
     */
    public synchronized void sendMeshData(byte[] data, int deviceId) {
        // Data is dropped with a log while disconnected. Nothing is queued for later.
        if (!isConnected()) {
            Log.d(TAG, "Ignored data for not connected mesh network: [" + deviceId + "/" + Integer.toHexString(deviceId) + "] " + Hex.encodeHexStr(data));
            return;
        }

        dataSender.setData(data, deviceId);
        dataSender.send();

    }

    boolean readOnOffState(final int deviceId) {
        if (!isConnected()) {
            Log.d(TAG, "Not read state for not connected mesh netKey.");
            return false;
        }

        Log.e(TAG, "Not support read onOff");
        return false;
    }

    /**
     * True only means the service call did not throw. 255 and 0 are passed unchanged.
     */
    boolean setGroupItem(int devUnicast, int groupId, int groupIndex) {
        Log.d(TAG, "Setting group item: { group: " + groupId + ", dev: " + devUnicast + ", groupIdx: " + groupIndex + " }.");
        boolean succ = false;
        try {
            GroupModelApi.setModelGroupId(devUnicast, 255,
                    groupIndex, 0, groupId);
            succ = true;
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return succ;
    }

    boolean associateDevice(NetworkConfig.Device device) {
        boolean succ = false;
        // Listeners get onNotReady when the service is unbound or the mesh is down.
        if (!isServiceReady() || !isConnected()) {
            Log.e(TAG, "Can not associate because mesh not ready: " + device);
            listeners.broadcast(MeshManager::notifyNotReady);
        } else {
            // device.id's string form must parse as a UUID. UUID.fromString throws
            // IllegalArgumentException otherwise, and that exception is outside the try.
            int hash = MeshService.getDeviceHash31FromUuid(UUID.fromString(device.id.toString()));
            Log.i(TAG, "Start associate device: " + device);
            try {
                // device.shortId is passed to the service with the device hash.
                meshService.associateDevice(hash, 0, false, device.shortId);
                succ = true;
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
        return succ;
    }

    /**
     * Turns the discovery filter on and extends scanTimer, which later runs
     * disableDiscoveryFilter. If enabling throws, the timer is still extended.
     */
    void scanDevices(long millisDuration) {
        if (!isServiceReady()) {
            Log.w(TAG, "Not scan device because not mesh ready...");
        } else {
            Log.i(TAG, "Start to scan device in network" + ", to: " + millisDuration);
            try {
                meshService.setDeviceDiscoveryFilterEnabled(true);
            } catch (Throwable thr) {
                thr.printStackTrace();
            }

            scanTimer.extend(millisDuration);
        }
    }

    boolean isConnected() {
        // All three must hold: a connection message was seen, the service is bound, and it reports
        // an active bearer.
        return meshConnected && meshService != null && meshService.getActiveBearer() != null;
    }

    /**
     * One reset at a time. Returns false when disconnected, when another reset is pending, or when
     * the reset call throws. In those cases no scans start and the slot stays as it was.
     */
    synchronized boolean resetDevice(final NetworkConfig.Device device) {
        boolean succ = false;

        if (!isConnected()) {
            Log.d(TAG, "Not reset device for not connected mesh netKey.");
        } else if (resettingDevice != null) {
            Log.w(TAG, "Please reset one by one...");
        } else {
            Log.i(TAG, "Trying to reset device: " + device);

            long deviceHash64 = MeshService.getDeviceHash64FromUuid(UUID.fromString(device.id.toString()));
            try {
                ConfigModelApi.resetDevice(device.shortId, deviceHash64, device.dhmKey);
            } catch (Throwable thr) {
                thr.printStackTrace();
                return succ;
            }

            // The 15 s scans let the reset device be rediscovered (message 101), which frees the
            // slot through clearResettingDevice. The 10 s task frees it otherwise.
            scanBle(15000);
            scanDevices(15000);
            resettingDevice = device;
            TaskPool.DefTaskPool().PushTask(() -> clearResetDevice(device), 10000);
            succ = true;
        }

        return succ;
    }

    /**
     * Given to the service in initBridges. All service events enter through handleMessage.
     */
    private final Handler messageHandler = new MeshMessageHandler();

    private class MeshMessageHandler extends Handler {
        /**
         * Counts consecutive message 226 events.
         */
        private AtomicInteger failCount = new AtomicInteger(0);

        private static void doNothing() {
        }

        private static void notifyGroupItem(int devUnicast, int groupIndex, int groupId, MeshListener lsnr) {
            lsnr.onGroupItem(devUnicast, groupIndex, groupId);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Log.v(TAG, "GetMessage [" + msg.what + "]:" + msg.getData());
                // any message other than a send failure resets the failure counter
                if (msg.what != 226) {
                    failCount.set(0);
                }

                switch (msg.what) {
                    case 1: {
                        int bridgeCount = msg.getData().getInt("_Number bridges connected");
                        String address = msg.getData().getString("_ Device Address");
                        Log.i(TAG, "Bridge connected(total: " + bridgeCount + ", curr: " + address + ") succ.");
                        // Message 1 marks the mesh up whatever bridge count it carries.
                        onMeshConnectionChanged(true);
                        break;
                    }
                    case 3: {
                        Log.i(TAG, "Bridge manual disconnected");
                    }
                    // falls through to the disconnect handling
                    case 2: {
                        int bridgeCount = msg.getData().getInt("_Number bridges connected");
                        String address = msg.getData().getString("_ Device Address");
                        Log.i(TAG, "Bridge disconnected(total: " + bridgeCount + ", currDis: " + address + ")");
                        // The mesh is marked down only when no bridge remains. For example, a
                        // count of 1 after one of two bridges drops keeps it up.
                        if (bridgeCount <= 0) {
                            onMeshConnectionChanged(false);
                        }
                        break;
                    }
                    case 5: {
                        int bridgeCount = msg.getData().getInt("_Number bridges connected");
                        Log.i(TAG, "Trying to connect timeout, already connected: " + bridgeCount);
                        // Message 5 marks the mesh down regardless of its count.
                        onMeshConnectionChanged(false);
                        break;
                    }
                    case 101: {
                        UUID uuidFound = ((ParcelUuid) msg.getData().getParcelable("UUID")).getUuid();
                        int hash = msg.getData().getInt("UUIDHASH31");
                        int rssi = msg.getData().getInt("RSSI");
                        Log.i(TAG, String.format(Locale.getDefault(), "Found a new sub mesh dev: [hash:%08X, rssi:" + rssi + "]/" + uuidFound, hash));

                        UniId uuid = new UniId(uuidFound.toString());
                        // The type is taken from bytes 2 and 3 of the id. See parseType.
                        int deviceType = parseType(uuid);

                        // 如果绑定的设备id存在，则清除资源
                        clearResettingDevice(uuid);

                        boolean match = false;
                        // Only types listed in CommandBuilder.COMMAND_IDS reach listeners. Other
                        // devices still pass through the reset check above.
                        for (int cmdId : CommandBuilder.COMMAND_IDS) {
                            if (cmdId == deviceType) {
                                match = true;
                                break;
                            }
                        }

                        if (match) {
                            listeners.broadcast(lsnr -> notifyDeviceFound(uuid, deviceType, rssi, lsnr));
                        }
                        break;
                    }
                    case 102: {
                        int unicast = msg.getData().getInt("DeviceIdSrc");
                        int uuidHash = msg.getData().getInt("UUIDHASH31");
                        byte[] data = msg.getData().getByteArray("EXTRA_RESET_KEY");
                        Log.i(TAG, "New device associated with id " + String.format("0x%x", unicast));
                        listeners.broadcast(lsnr -> notifyDeviceAssociated(unicast, uuidHash, data, lsnr));
                        break;
                    }
                    case 103:
                    case 223: {
                        Log.w(TAG, "Canceled associating New device");
                        // Both codes end as onNotReady on every listener.
                        listeners.broadcast(MeshMessageHandler::notifyAssociateCancelled);
                        break;
                    }
                    case 106:
                    case 216: {
                        // Defaults to -1 when absent, which notifyProgress turns into -0.01. For
                        // example, 45 becomes 0.45.
                        int percentComplete = msg.getData().getInt("_ Association progress", -1);
                        String progressMessage = msg.getData().getString("_ Association progress message", "--");
                        Log.d(TAG, "Associating: " + percentComplete + "/" + progressMessage);
                        listeners.broadcast(lsnr -> notifyProgress(percentComplete, lsnr));
                        break;
                    }
                    case 205: {
                        short relayActiveBearers = (short) msg.getData().getInt("BearerRelayActive");
                        short enabledBearers = (short) msg.getData().getInt("BearerEnabled");
                        boolean promiscuousMode = msg.getData().getBoolean("BearerPromiscuous");
                        break;
                    }
                    case 206: {
                        int version_major = msg.getData().getInt("Major");
                        int version_minor = msg.getData().getInt("Minor");
                        Log.i(TAG, "Retrieved firmware version: " + version_major + "." + version_minor + "");

                        break;
                    }
                    case 201: {
                        handleTimeout(msg);

                        break;
                    }
                    case 203: {
                        int devUnicast = msg.getData().getInt("DeviceIdSrc");
                        int modelId = msg.getData().getByte("Model");
                        int groupCount = msg.getData().getByte("NumGroups");
                        listeners.broadcast(lsnr -> notifyGroupCount(devUnicast, groupCount, lsnr));
                        break;
                    }
                    case 204: {
                        int devUnicast = msg.getData().getInt("DeviceIdSrc");
                        int modelId = msg.getData().getInt("Model");
                        int groupIndex = msg.getData().getInt("GroupIndex");
                        int groupId = msg.getData().getInt("GroupID");
                        listeners.broadcast(lsnr -> notifyGroupItem(devUnicast, groupIndex, groupId, lsnr));
                        break;
                    }

                    case 208: {
                        Log.v(TAG, "Receive power state... ignored");
                        final int devUnicast = msg.getData().getInt("DeviceIdSrc");
                        final int ponState = msg.getData().getInt("Power");
                        // Any non-zero power value is reported as on.
                        listeners.broadcast(lsnr -> notifyPowerState(devUnicast, ponState, lsnr));
                        break;
                    }
                    case 207: {
                        Log.v(TAG, "Receive light state... ignored");
                        break;
                    }
                    case 210: {
                        final int deviceUnicast = msg.getData().getInt("DeviceIdSrc");
                        final int arbitaryData = msg.getData().getInt("ArbitaryData");
                        final byte rxTtl = msg.getData().getByte("TTLAtRx");
                        final byte rxRssi = msg.getData().getByte("RSSIAtRx");
                        Log.v(TAG, "Ping return: data=" + arbitaryData + ", TTL=" + rxTtl + ", RSSI=" + rxRssi);
                        break;
                    }
                    case 212: {
                        msg.getData().getInt("DeviceIdSrc");
                        break;
                    }
                    case 226:
                        // On the 10th consecutive message 226 the counter resets and the count
                        // starts again from 0.
                        if (failCount.incrementAndGet() >= 10) {
                            failCount.set(0);
                            Log.w(TAG, "Message send failed, bridget may be broken, clear and re-init it.");
                            TaskPool.DefTaskPool().PushTask(MeshMessageHandler::doNothing);
                        } else {
                            Log.w(TAG, "Message send failed for times: " + failCount.get());
                        }
                        break;
                    case 213: {
                        int src = msg.getData().getInt("DeviceIdSrc");
                        byte[] data = msg.getData().getByteArray("DatagramOctets");
                        int sn = msg.getData().getInt("StreamSN");
                        // The stream number is passed along but only logged by onStreamPart.
                        dataReceiver.onStreamPart(data, sn, src);
                        break;
                    }
                    case 214: {
                        int src = msg.getData().getInt("DeviceIdSrc");
                        int dest = msg.getData().getInt("DESTDEVICEID");
                        byte[] block = msg.getData().getByteArray("DatagramOctets");
                        // The destination is passed through so listeners see both ends of the
                        // block.
                        dataReceiver.onBlockReceived(block, src, dest);
                        break;
                    }
                    case 215:
                        int dev = msg.getData().getInt("DeviceIdSrc");
                        dataReceiver.ignoreEvent(dev);
                        break;
                }
            } catch (Throwable t) {
                Log.w(TAG, "Mesh service port handle message failed with exception: " + t);
                t.printStackTrace();
            }
        }

        /**
         * Reads and logs the expected message id.
         */
        private void handleTimeout(Message msg) {
            final int expectedMessage = msg.getData().getInt("_EXPECTEDMESSAGE");
            Log.w(TAG, "Timeout message: [expected:" + expectedMessage + "]");
            switch (expectedMessage) {
                default:
                    break;
            }
        }

        /**
         * Builds a big-endian 16-bit value from bytes 2 and 3 of the id. For example, bytes 0x01
         * and 0x2A give 0x012A = 298. toBytes must return at least 4 bytes.
         */
        int parseType(final UniId uuid) {
            byte[] uuidBytes = uuid.toBytes();
            int type = ((uuidBytes[2] & 0xff) << 8) | (uuidBytes[3] & 0xff);
            Log.d(TAG, "Parsed uuid: " + uuid + ", type: " + type);
            return type;
        }

        private static void notifyDeviceFound(UniId uuid, int deviceType, int rssi, MeshListener lsnr) {
            lsnr.onDeviceFound(uuid, deviceType, rssi);
        }

        private static void notifyDeviceAssociated(int devUnicast, int uuidHash, byte[] data, MeshListener lsnr) {
            lsnr.onDeviceAssociated(devUnicast, uuidHash, data);
        }

        private static void notifyAssociateCancelled(MeshListener meshListener) {
            meshListener.onNotReady();
        }

        private static void notifyProgress(final int percentComplete, MeshListener meshListener) {
            // Scales a percentage to 0..1. For example, 100 gives 1.0.
            meshListener.onProgress(percentComplete / 100.0);
        }

        private static void notifyGroupCount(int devUnicast, int groupCount, MeshListener lsnr) {
            lsnr.onGroupCount(devUnicast, groupCount);
        }

        private static void notifyPowerState(final int devUnicast, final int ponState, MeshListener lsnr) {
            // Zero maps to off and any other value to on.
            lsnr.onPowerState(devUnicast, ponState != 0);
        }
    }
}
