/*
 * Keeps one process-wide BLE scanner over the Android Bluetooth adapter and passes its events to
 * registered LEScannerLsnr listeners. initScanner looks up the adapter and sets status. A receiver
 * registered in the constructor reacts to every adapter state broadcast: it drops the adapter and
 * expires any pending stop, and on STATE_ON it re-initialises and scans for 12 seconds. StartScan
 * only acts in STATE_READY. It pushes back stopTimer, which calls StopScan, and starts a scan
 * through the pre-Lollipop or Lollipop API when no stop was pending. Each advertisement reaches
 * listeners as a BTScanInfo, whose ParseAdvt records where the service-UUID and manufacturer
 * fields sit.
 */
package com.oe.luckysdk.framework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.oe.luckysdk.utils.BaseListenerList;
import com.oe.luckysdk.utils.Hex;
import com.oe.luckysdk.utils.TaskPool;
import com.oe.luckysdk.utils.Util;

import java.util.List;

public class BleScanner {
	private static final String logTag = BleScanner.class.getSimpleName();

	private static final Object lock = new Object();

	private static BleScanner instance = null;

    /**
     * One scan report: the device, its raw advertisement bytes and RSSI, plus field positions
     * found by ParseAdvt. rssi defaults to -10000.0, and every offset and length stays -1 until a
     * matching field is parsed.
     */
    public static class BTScanInfo {
        public BleDevice dev;
        public byte[] advt;
        public double rssi = -10000.0;

        // 广播包里面的字段顺序：<长度(1字节)><类型(1字节)><值(长度-1字节)>
        public int svcMoreOffset = -1; // 为-1表示该字段不存在，svcMore表示：Incomplete List of UUID
        /**
         * Each Len field holds the structure's length byte, which counts the type byte plus the
         * value, so the value is Len - 1 bytes starting at Offset + 2.
         */
        public int svcMoreLen = -1;
        public int svcOffset = -1; // 为-1表示该字段不存在，svc表示：Complete List of UUID
        public int svcLen = -1;
        public int manuOffset = -1; // 为-1表示该字段不存在，表示：Manufacture Specific
        public int manuLen = -1;

        public BTScanInfo(BleDevice dev, byte[] advt, double rssi) {
            this.dev = dev;
            this.advt = advt;
            this.rssi = rssi;

            ParseAdvt();
        }

        /**
         * Lets callers skip parsing. With doParse false all offsets stay -1, so ServiceUUIDs
         * returns null and ContainsServiceUUID returns false until ParseAdvt is called.
         */
        public BTScanInfo(BleDevice dev, byte[] advt, double rssi, boolean doParse) {
            this.dev = dev;
            this.advt = advt;
            this.rssi = rssi;

            if (doParse) {
                ParseAdvt();
            }
        }

        public static final int BT_ADVT_FIELD_SHORT_SVC_UUID_MORE = 0x02;
        public static final int BT_ADVT_FIELD_SHORT_SVC_UUID_COMP = 0x03;
        public static final int BT_ADVT_FIELD_MANU_INFO = 0xff;

        // 解析并保存一些关键的字段值
        public void ParseAdvt() {
            // Walks length-prefixed structures: i points at a length byte, the type is at i + 1,
            // and the next structure starts len + 1 bytes later. Example: bytes 03 03 0D 18 00
            // give len 3 at i = 0 with type 0x03, so svcOffset = 0 and svcLen = 3; i then becomes
            // 4, where the zero length ends the loop. A repeated type overwrites the earlier
            // offset, so the last one wins.
            if (advt == null) {
                return;
            }

            for (int i = 0; i < advt.length; ) {
                int len = advt[i] & 0xff;
                if (len < 1) {
                    // 约定的终止标志，也可以理解为到边界了...
                    break;
                }
                // i + len is the index of the structure's last byte. A structure running past the
                // array is skipped, and the step below moves i beyond the end, so the loop
                // finishes.
                if (i + len < advt.length) {
                    int fieldType = advt[i + 1] & 0xff;
                    if(fieldType == BT_ADVT_FIELD_SHORT_SVC_UUID_MORE){
                        svcMoreOffset = i;
                        svcMoreLen = len;
                    } else if (fieldType == BT_ADVT_FIELD_SHORT_SVC_UUID_COMP) {
                        svcOffset = i;
                        svcLen = len;
                    } else if(fieldType == BT_ADVT_FIELD_MANU_INFO){
                        manuOffset = i;
                        manuLen = len;
                    }
                }
                len += 1; // 加上长度字节本身
                i += len;
            }
        }

        // 如果未找到对应的ServiceUUID，将返回null
        // 可能有两种格式，0x2: Incomplete List of UUID ， 0x3: Complete List of UUID
        public String ServiceUUIDs() {
            // Returns the value bytes as hex, without the length and type bytes. When both lists
            // exist, the incomplete one is returned because it is checked last. Example: svcOffset
            // 0 and svcLen 3 encode the 2 bytes at indices 2 and 3.
            String ret = "";
            if (svcOffset >= 0 && svcLen > 0) {
                ret = Hex.encodeHexStr(advt, svcOffset +2, svcLen - 1);
            }
            if(svcMoreOffset >= 0 && svcMoreLen > 0){
                ret = Hex.encodeHexStr(advt, svcMoreOffset +2, svcMoreLen - 1);
            }
            if ("".equals(ret)) {
                ret = null;
            }
            return ret;
        }

        /**
         * Reads each present list as consecutive 16-bit values after the length and type bytes and
         * compares each, masked to 0..0xFFFF, with uuid, so only uuid values in that range can
         * match. Example: len 5 leaves 4 value bytes, i.e. (5 - 1) / 2 = 2 UUIDs to check.
         */
        public boolean ContainsServiceUUID(int uuid){
            if(svcOffset >= 0 || svcMoreOffset >= 0){
                // Complete的优先，然后是Incomplete属于残缺数据，只要有一个找到就可以返回true了
                int[] offsets = {svcOffset, svcLen, svcMoreOffset, svcMoreLen};
                // offsets holds (offset, length) pairs, so i steps by 2, first over the complete
                // list and then over the incomplete one.
                for (int i = 0; i < offsets.length-1; i+=2) {
                    int begin = offsets[i];
                    int len = offsets[i+1];
                    // len包含了1字节的type，要去除开头的len+type再解析
                    if(begin >= 0){
                        BufProcessor buf = new BufProcessor(advt, begin+2);
                        int u16Cnt = (len-1)/2; // 期望的UUID16数量
                        for (int j = 0; j < u16Cnt; j++) {
                            if((buf.readShort() & 0xffff) == uuid){
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public String toString() {
            // Calls dev without a null check, so it needs a BTScanInfo that was built with a
            // device.
            String ret = "{ ";
            ret += "rssi: " + rssi;
            ret += ", name: " + dev.getName();
            ret += ", addr: " + dev.getAddress();
            ret += ", advt: " + Hex.encodeHexStr(advt);
            return ret;
        }
    }

    // 封装系统的BluetoothDevice
    public static class BleDevice {
        public BluetoothDevice lowDev;

        /**
         * Rejecting null here lets equals, hashCode and the getters call lowDev without checks.
         */
        public BleDevice(BluetoothDevice _dev) {
            if (_dev == null) {
                throw new IllegalArgumentException("BleDevice must init with a valid dev, not null!");
            }
            lowDev = _dev;
        }

        /**
         * Two wrappers around equal BluetoothDevice objects compare equal and, through hashCode
         * below, hash alike, so they work as set or map keys.
         */
        public boolean equals(Object o) {
            return o != null
                    && (o == this || (o instanceof BleDevice && lowDev.equals(((BleDevice) o).lowDev)));
        }

        public String getAddress() {
            return lowDev.getAddress();
        }

        public String getName() {
            return lowDev.getName();
        }

        public int hashCode() {
            return lowDev.hashCode();
        }

        public String toString() {
            return lowDev.toString();
        }
    }

    /**
     * Creates the instance on the first call, under lock. Construction runs initScanner and
     * registers the receiver on Manager.context, so that context must be set before the first
     * call.
     */
    public static BleScanner SingleInst(){
		if (instance == null){
			synchronized (lock){
				if (instance == null){
					instance = new BleScanner();
				}
			}
		}
		return instance;
	}

    /**
     * Callback base with empty defaults, so a listener overrides only the events it needs.
     * StateChanged receives the STATE_ constants below.
     */
    public static abstract class LEScannerLsnr {
        public static final int STATE_NOT_SUPPORTED = 0; // 硬件不支持le蓝牙
        public static final int STATE_NOT_OPENED = 1; // 系统蓝牙未打开
        public static final int STATE_NOT_ENABLED = 2; // 蓝牙适配器不可用或未启用
        public static final int STATE_READY = 3; // 蓝牙能正常使用

        public void StateChanged(BleScanner scanner, int newState, int oldState) {
        }

        public void DeviceScanned(BTScanInfo scanInfo){
        }

        public void ScanStarted(){
        }

        public void ScanStopped(){
        }
	}

    /**
     * Every notification goes out through broadcast on this list, and the list also serves as the
     * lock for lazily creating the two scan callbacks.
     */
    public final BaseListenerList<LEScannerLsnr> listeners = new BaseListenerList<>();

    /**
     * Null until initScanner obtains a system adapter, and reset to null on every adapter state
     * broadcast. The methods below treat null as not available.
     */
    private BluetoothAdapter adapter; // copy from system's one
    /**
     * Starts as NOT_SUPPORTED, and StartScan does nothing unless this is STATE_READY.
     */
    private int status = LEScannerLsnr.STATE_NOT_SUPPORTED;
    /**
     * Once an adapter is held, initScanner re-checks it only when tryAcquire on this limiter,
     * built with 20000, returns true.
     */
    private Util.RateLimiter initTimer = new Util.RateLimiter(20000); // init ble scanner use a rate limiter

    /**
     * Created once on demand and then reused, because the Android stop calls must receive the same
     * callback object that started the scan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    private ScanCallback scanCallback = null;

    // only for DefTaskPool calling
    private void notifyScanStarted() {
        listeners.broadcast(LEScannerLsnr::ScanStarted);
    }

    // 延时停止扫描的定时器
    private Util.DelayTask stopTimer = new Util.DelayTask(0, -1, 6000, this::StopScan);

    private BleScanner() {
        // init a ble scanner here, if a scanner fail to init, we just
        // build one and wish it success in future...
        initScanner();
        Manager.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    adapter = null; // clear old status first, re-init in the new one.
                    ClearScan(); // 蓝牙的状态变化时，停止正在扫描的过程
                    // By this point every state has already dropped the adapter and expired any
                    // pending stop, including ERROR when the extra is missing. Only STATE_ON
                    // rebuilds the adapter, so after TURNING_ON there is no adapter until ON
                    // arrives.
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.i(logTag, "Bluetooth turned off");
                            setStatus(LEScannerLsnr.STATE_NOT_OPENED);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.i(logTag, "Turning Bluetooth off...");
                            setStatus(LEScannerLsnr.STATE_NOT_OPENED);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.i(logTag, "Bluetooth turned on");
                            // adapter was just set to null, so initScanner does a full check here
                            // regardless of the rate limiter.
                            initScanner();
                            // Keeps NOT_SUPPORTED when the device lacks LE. Otherwise the state
                            // ends at READY.
                            if(status != LEScannerLsnr.STATE_NOT_SUPPORTED) {
                                setStatus(LEScannerLsnr.STATE_READY);
                            }
                            Log.i(logTag, "Ble is on, we just to scan ble for time: " + 12000);
                            // The scan starts only if status ended at READY after the steps above.
                            StartScan(12000);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.i(logTag, "Turning Bluetooth on...");
                            break;
                        default:
                            break;
                    }
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    // 更新状态，状态有变化时通知所有监听者
    private void setStatus(int newStatus) {
        // old is captured before the assignment so listeners get the previous value, and setting
        // the current status again notifies nobody.
        int old = status;
        if (newStatus != status) {
            status = newStatus;

            Log.i(logTag, "BleScanner change status: " + old + " -> " + status);

            // broadcast status
            listeners.broadcast(lsnr -> notifyStateChanged(newStatus, old, lsnr));
        }
    }

    private void notifyStateChanged(int newStatus, int old, LEScannerLsnr lsnr) {
        lsnr.StateChanged(this, newStatus, old);
    }

    /**
     * Each listener gets its own BTScanInfo, parsed separately, but all of them share the same
     * scanRecord array. This pre-Lollipop path does not drop a null scanRecord, unlike the
     * Lollipop callback.
     */
    private void dispatchDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
        listeners.broadcast(lsnr -> deliverDeviceScanned(device, scanRecord, rssi, lsnr));
    }

    private static void deliverDeviceScanned(BluetoothDevice device, byte[] scanRecord, int rssi, LEScannerLsnr lsnr) {
        lsnr.DeviceScanned(new BTScanInfo(new BleDevice(device), scanRecord, rssi));
    }

    /**
     * Stops or starts with startLeScan/stopLeScan below Lollipop and with BluetoothLeScanner from
     * Lollipop on, always through the shared callbacks. Stopping returns true. Starting returns
     * true only when the platform call was made or accepted, and a null adapter or a null
     * BluetoothLeScanner makes it return false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean setScanning(boolean enable) {
        boolean ret = false;
        BluetoothAdapter localAdapter = adapter;

        if (!enable) {
            if (localAdapter != null) {
                Log.i(logTag, "Stop scan bluetooth-LE devices!");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // in 4.3, 4.4
                    localAdapter.stopLeScan(getLeScanCallback());
                } else {
                    BluetoothLeScanner localScanner = localAdapter.getBluetoothLeScanner();
                    if (localScanner != null) {
                        localScanner.stopScan(getScanCallback());
                    } else {
                        Log.v(logTag, "Scanner is null, stop failed, maybe bluetooth not opened/ready.");
                    }
                }
                ret = true;
                Log.i(logTag, "Success stop scan bluetooth-LE devices!");
            } else {
                Log.w(logTag, "Stop scan bluetooth-LE devices failed because adapter is null. We just return true.");
                ret = true;
            }
        } else {
            if (localAdapter == null) {
                Log.e(logTag, "Start scan bluetooth-LE devices failed because adapter is null.");
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // in 4.3, 4.4
                    Log.i(logTag, "Start to scan bluetooth-LE devices using old api(4.3 - 4.4)!");
                    //start scan
                    localAdapter.stopLeScan(getLeScanCallback());
                    if (!localAdapter.startLeScan(null, getLeScanCallback())) {
                        Log.w(logTag, "Failed to start ble scanner, ble may be broken... please call user to restart app or phone...");
                    } else {
                        ret = true;
                    }
                } else {
                    Log.i(logTag, "Start to scan bluetooth-LE devices using new api(5.0+)!");
                    ScanSettings.Builder builder = new ScanSettings.Builder();
                    builder.setReportDelay(0); // scan immediately
                    // Low latency with no report delay delivers each advertisement at once through
                    // onScanResult. On 6.0+ every match is reported, with aggressive matching.
                    builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.i(logTag, "Scan bluetooth-LE devices using new api(6.0+)!");
                        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                        builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                    }
                    ScanSettings scanSettings = builder.build();

                    // let's scan it
                    BluetoothLeScanner localScanner = localAdapter.getBluetoothLeScanner();
                    if (localScanner != null) {
                        // A null filter list scans for every device, and results arrive on the
                        // callback from getScanCallback.
                        localScanner.startScan(null, scanSettings, getScanCallback());
                        Log.i(logTag, "Success start scan bluetooth-LE devices!");
                        ret = true;
                    } else {
                        Log.v(logTag, "Scanner is null, start failed, maybe bluetooth not opened/ready.");
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Double-checked lazy creation guarded by listeners. The callback forwards each result to
     * dispatchDeviceScanned.
     */
    private BluetoothAdapter.LeScanCallback getLeScanCallback() {
        if (leScanCallback == null) {
            synchronized (listeners) {
                if (leScanCallback == null) {
                    leScanCallback = this::dispatchDeviceScanned;
                }
            }
        }
        return leScanCallback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback() {
        if (scanCallback == null) {
            synchronized (listeners) {
                if (scanCallback == null) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, final ScanResult result) {
                            // deliverScanResult reads the result once per listener and drops
                            // results that carry no advertisement bytes.
                            listeners.broadcast(lsnr -> deliverScanResult(result, lsnr));
                        }

                        private static void deliverScanResult(ScanResult result, LEScannerLsnr lsnr) {
                            byte[] advt=null;
                            if (result.getScanRecord() != null) {
                                advt = result.getScanRecord().getBytes();
                            }
                            if(advt != null) // 去除没有广播包的设备
                                lsnr.DeviceScanned(new BTScanInfo(new BleDevice(result.getDevice()), advt, result.getRssi()));
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                            // Batched results are fed through onScanResult one at a time, so they
                            // reach listeners the same way as single results.
                            for (ScanResult result : results) {
                                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            Log.w(logTag,
                                    "Start scan failed... maybe restart bluetooth is needed: "
                                            + errorCode);

                            // ALREADY_STARTED means this callback is already scanning, so the stop timer
                            // and state are left alone.
                            switch (errorCode) {
                                case SCAN_FAILED_ALREADY_STARTED:
                                    break;
                                // Moving status off READY makes StartScan ignore calls until
                                // initScanner or the STATE_ON broadcast sets READY again. Expiring
                                // the timer first means the next accepted StartScan sees no
                                // pending stop and starts a new scan.
                                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                                    stopTimer.expire(); // 扫描失败了，让扫描停止的事件马上生效，这样下次还能及时尝试扫描
                                    setStatus(LEScannerLsnr.STATE_NOT_OPENED);
                                    break;
                                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                                    stopTimer.expire(); // 功能不支持，同样让停止扫描的定时器马上生效
                                    setStatus(LEScannerLsnr.STATE_NOT_SUPPORTED);
                                    break;
                                default:
                                    stopTimer.expire(); // 其他错误，同样让停止扫描的定时器马上生效
                                    setStatus(LEScannerLsnr.STATE_NOT_OPENED);
                                    break;
                            }
                        }
                    };
                }
            }
        }
        return scanCallback;
    }

    private boolean isReady() {
        return status == LEScannerLsnr.STATE_READY;
    }

    // 返回本地蓝牙适配器的地址
    public String GetLocalAddrStr() {
        // Null until an adapter has been obtained.
        String ret = null;
        if (adapter != null) {
            ret = adapter.getAddress();
        }
        return ret;
    }

    public BleDevice GetRemoteDevice(String addrStr) {
        BleDevice ret = null;
        // getRemoteDevice throws IllegalArgumentException for a malformed address. With no
        // adapter, the method returns null instead.
        if (adapter != null) {
            return new BleDevice(adapter.getRemoteDevice(addrStr));
        }
        return ret;
    }

    public int Status() {
        return status;
    }

    // 每次新的扫描交替在当前线程和主线程上启动
    private boolean scanStarting = false;

    // can be called from any thread
    public synchronized void StartScan(long timeout) {
        // Clamps the timeout to 60000 ms. A value above 0 and below 60000 is kept; anything else,
        // including 0, negatives and exactly 60000, becomes 60000 and logs a warning. Example:
        // 12000 stays 12000, and 90000 becomes 60000.
        if (isReady()) {
            long appliedTimeout = 60000; // 默认60S为最大扫描时间
            if (timeout > 0 && timeout < appliedTimeout) {
                appliedTimeout = timeout;
            } else {
                Log.w(logTag, "Scan a ble for a too-long time: " + timeout + ", we will cut it to a normal value: " + appliedTimeout);
            }

            // 先延后停止扫描的时机，再决定是否启动新的扫描
            boolean startNew = !stopTimer.isPending();
            // Whether a stop was already pending decides between keeping the running scan and
            // starting a new one. The stop time is pushed back in both cases.
            stopTimer.extend(appliedTimeout); // 先延时扫描停止的时机

            if (!startNew) { // 已经扫描了...
                Log.i(logTag, "BleScanner is already scanning, require scan for: " + appliedTimeout + " <= " + timeout
                        + ", delta: " + stopTimer.getElapsed() + ", will stop after: " + stopTimer.getRemaining());
            } else { // 新的扫描
                Runnable startTask = this::startScanTask;
                // scanStarting flips on every new scan and starts as false. So the 1st, 3rd, 5th
                // start is posted to the main looper, and the 2nd, 4th start runs on the caller's
                // thread inside this synchronized call.
                if (scanStarting) {
                    startTask.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(startTask);
                }
                scanStarting = !scanStarting;
            }
        }
    }

    /**
     * The result of setScanning is ignored, so ScanStarted is queued on the default task pool even
     * when the start failed.
     */
    private void startScanTask() {
        setScanning(true);
        TaskPool.DefTaskPool().PushTask(this::notifyScanStarted);
    }

    // 停止扫描
    public synchronized void StopScan() {
        // ScanStopped is broadcast after the attempt whatever its outcome. A reported failure
        // restarts stopTimer so that StopScan runs again later.
        if(!setScanning(false)){
            // 如果停止扫描失败，将尝试再次停止
            Log.w(logTag, "StopScan failed, we will retry later again: " + stopTimer.getDelay());
            stopTimer.restart(); // 下次到时间之后再次尝试停止
        }

        listeners.broadcast(LEScannerLsnr::ScanStopped);

    }

    // 清除此前的扫描请求，若正在扫描则让停止扫描的定时器立即生效
    public synchronized void ClearScan(){
        // Only a pending stop is expired, so the stop happens through the timer's StopScan. With
        // nothing pending, no stop is issued.
        if(stopTimer.isPending()){
            stopTimer.expire();
        }
    }

    // 初始化BLE蓝牙扫描器，已初始化过时有20s的限流
    @SuppressLint("InlinedApi")
    final synchronized boolean initScanner() {
        boolean ret = false;
        // Runs when no adapter is held or when the rate limiter grants a slot. Otherwise it
        // returns true without rechecking, even if status is not READY.
        if (adapter == null || initTimer.tryAcquire()) {
            // try init it
            Log.i(logTag, "Init ble scanner...");
            Context context = Manager.context;
            boolean ble = context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE);
            // The second test assigns ble, but only its result matters: a missing Bluetooth system
            // service is treated the same as missing LE hardware.
            if (!ble
                    || (ble = context.getSystemService(Context.BLUETOOTH_SERVICE) == null)) {
                setStatus(LEScannerLsnr.STATE_NOT_SUPPORTED); //硬件不支持le蓝牙
                Log.w(logTag, "Ble is not supported...");
            } else {
                adapter = ((BluetoothManager) context
                        .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                // A disabled adapter is still stored, and status becomes NOT_ENABLED. Only an
                // enabled adapter yields READY and a true result.
                if (adapter == null || !adapter.isEnabled()) {
                    Log.w(logTag, "Ble is not enabled...");
                    setStatus(LEScannerLsnr.STATE_NOT_ENABLED);
                } else {
                    ret = true;
                    setStatus(LEScannerLsnr.STATE_READY);
                }
            }
        } else {
            ret = true;// 限流状态，已经初始化过了
        }

        return ret;
    }

    /**
     * May be null before initialisation or after any adapter state broadcast.
     */
    public BluetoothAdapter getAdapter() {
        return adapter;
    }
}
