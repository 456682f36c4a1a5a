/*
 * Keeps the current mesh lighting network, the list of known networks, the recent items and the
 * account credentials, stores them all in the "data" SharedPreferences, and mirrors network
 * configs to a remote account API. Local edits go through addDeviceLocal, addGroupLocal and
 * removeDevice/removeGroup, which keep devices or groups, idByShortId and shortIdById in step;
 * touchNetwork then stamps the change, saves and restarts the auto-sync timer. Commands go out
 * through MeshManager, and replies come back through meshListener, which resolves pending
 * operations and rebroadcasts events to ManagerLsnrI listeners. Each kind of pending mesh
 * operation has a single-slot field guarded by the instance lock, cleared by the mesh reply or by
 * a TaskPool timeout. The static context must be set, and restore() or createNetwork() must have
 * set currNetwork, before other calls, because most methods dereference it directly.
 */
package com.oe.luckysdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.oe.luckysdk.R;
import com.oe.luckysdk.UiUtil;
import com.oe.luckysdk.Utils;
import com.oe.luckysdk.utils.BaseListenerList;
import com.oe.luckysdk.utils.HttpApiPool;
import com.oe.luckysdk.utils.Hex;
import com.oe.luckysdk.utils.Pair;
import com.oe.luckysdk.utils.TaskPool;
import com.oe.luckysdk.utils.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manager {
    public static final Pattern isChinaPhone = Pattern.compile("^\\+86-");
    public static final Pattern isChinaValidPhone = Pattern.compile("^\\+86-\\d{11}$");
    /**
     * An account is either mail-like or a phone number. Mail-like means 1–32 word characters, dots
     * or dashes on each side of one @. A phone number is "+CC-N": a 1–3 digit country code, then
     * 7–20 digits or dashes that start and end with a digit. For example "+1-5551234" passes,
     * while "+1-555" fails because "555" is shorter than the 7 characters the tail needs.
     */
    public static final Pattern accReg =
            Pattern.compile("^(([\\d\\w.\\-_]{1,32}@[\\d\\w.\\-_]{1,32})|(\\+[\\d]{1,3}-\\d[\\d\\-]{5,18}\\d))$");
    /**
     * Typed passwords must match this rule of 6–32 word characters, dots or dashes. isAccountReady
     * also checks the stored passwordSig against it, so the output of buildKey has to fit it as
     * well.
     */
    public static final Pattern pswReg =
            Pattern.compile("^[\\d\\w.\\-_]{6,32}$");
    /**
     * A network name is 1–32 word characters, dots, dashes or spaces. It is checked by checkInput,
     * setCurrNetName and setNetworkName.
     */
    public static final Pattern netReg =
            Pattern.compile("^[\\d\\w.\\-_ ]{1,32}$");
    public static final Pattern isMailReg =
            Pattern.compile("@");
    /**
     * Application context used for every SharedPreferences access. It must be assigned before
     * restore(), save(), existLocal() or any network switch runs.
     */
    public static Context context;
    /**
     * These three flags are read by createLocalNetwork (sample groups and device) and by
     * restore/delLocalNetwork (whether running out of networks creates a default one).
     */
    public static boolean createSampleGroup = false;
    public static boolean createSampleDevice = false;
    public static boolean autoCreateNetwork = true;
    private static final String TAG = Manager.class.getSimpleName();
    private static Manager instance = null;
    /**
     * Namespace sent as "ns" with every API request. It only changes through setSdkKey, which
     * enforces 16 hex digits.
     */
    private static String sdkKey = "_";
    /**
     * Static, process-wide, one-shot flag consumed by clearFirstUITip; it is never persisted.
     */
    private static boolean firstUiTip = true;
    /**
     * Persisted under "autoSync" by save() and reloaded by restore().
     */
    private boolean autoSync = false;
    private String account = "";
    /**
     * Holds the key produced by buildKey, never the typed password. For the signed-in account it
     * replaces the caller's password in API calls, and isAccountReady validates it.
     */
    private String passwordSig = "";
    /**
     * Set from the login response in onPutAccountResult and sent as "accessToken" on later
     * requests. logout() sets it back to an empty string.
     */
    private String accessToken = "";
    private NetworkConfig currNetwork = null;
    /**
     * Known networks keyed by NetworkInfo.getHashKey(), which is NetworkConfig.joinPair(account,
     * network); the code compares these keys with NetworkConfig.getKey(). An entry can describe a
     * network whose config is not stored locally (see existLocal), for example one learned from
     * the server list.
     */
    private Map<String, NetworkInfo> networkInfos = new HashMap<>();
    /**
     * One entry per target; addRecentItem trims it to 15 entries and save() persists it under
     * "recent".
     */
    private Map<UniId, RecentItem> recentItems = new HashMap<>();
    public BaseListenerList<ManagerLsnrI> listeners = new BaseListenerList<>();
    public NetworkConfig.Device opDev = null;
    public NetworkConfig.Group opGroup = null;
    public boolean isOpGroup = false;

    /**
     * The single mesh link; meshListener is added to it once in the constructor.
     */
    private MeshManager meshLink = new MeshManager("");
    /**
     * The API base comes from a system property, with a built-in default used when the property is
     * unset; onQrCodeResult builds its returned link from the same value.
     */
    private HttpApiPool apiClient = new HttpApiPool(new String[]{System.getProperty("meshlight.api", "https://api.meshlight.example")});
    /**
     * Restarted by touchNetwork, by setAutoUploadAndSync and by autoSyncAll when it declines to
     * run. When it fires it calls startDelayedAutoSync; its timing arguments are written as
     * millisecond products.
     */
    private Util.DelayTask syncTimer = new Util.DelayTask(0, -1L, 60 * 1000, 5 * 60 * 1000L, this::startDelayedAutoSync);
    /**
     * Wall-clock time before which autoSyncAll refuses to start a new round. Each round sets it 5
     * s past the last task it schedules.
     */
    private long nextAutoSyncTime = 0;
    /**
     * Caches isSmallGroup per group short id, built with 30 s and 20 as its parameters.
     * setGroupItemLocal drops the entry for a changed target so new membership is seen.
     */
    private Util.ValueCache<Integer, Boolean> smallGroupCache =
            new Util.ValueCache<Integer, Boolean>(30 * 1000L, 20, this::isSmallGroup);
    // 正在添加设备
    private Pair<NetworkConfig.Device, NetworkConfig.Group> addingItem = null;
    // 正在删除设备
    private Pair<NetworkConfig.Device, NetworkConfig.Group> deletingItem = null;
    /**
     * Device and 16-bit target of the single in-flight setDeviceGroupItem request. A matching
     * onGroupItem reply clears it; onGroupItemTimeout only reports and leaves it as it is.
     */
    private Pair<NetworkConfig.Device, Integer> settingItem = null;
    /**
     * Device currently being joined to the mesh; only one can be pending at a time. It is cleared
     * by onDeviceAssociated for the same short id, or by onNotReady.
     */
    private NetworkConfig.Device associatingDevice = null;
    /**
     * Short ids returned by generateShortId that may not yet be in idByShortId, such as a device
     * still associating, so a second allocation skips them. removeDevice/removeGroup free entries,
     * and applyNetworkKey empties the list when a network key is applied.
     */
    private List<Integer> usedShortIds = new ArrayList<>();

    /**
     * Callbacks from meshLink. Where a pending device is involved, it is taken out of
     * associatingDevice under the Manager lock and acted on after the lock is released.
     */
    private MeshManager.MeshListener meshListener = new MeshManager.MeshListener() {
        // If an association is pending it is abandoned and reported through onDevAddFailed; with
        // nothing pending the call does nothing. checkDeviceMissing also calls it 45 s after
        // associateDevice.
        @Override
        public void onNotReady() {
            NetworkConfig.Device dev = null;
            synchronized (Manager.this) {
                if (associatingDevice != null) {
                    dev = associatingDevice;
                    associatingDevice = null;
                }
            }
            if (dev != null) {
                NetworkConfig.Device finalDev = dev;
                listeners.broadcast(lsnr -> lsnr.onDevAddFailed(finalDev));
            }
        }

        // Progress values below 1 are intermediate and are only logged; a value of 1 or more is
        // ignored.
        @Override
        public void onProgress(double v) {
            if (v < 1)
                Log.d(TAG, "Associating device progress: " + v);
        }

        // Passes the slot count a device reports on to onGroupSupportCountChanged; counts for
        // short ids not in the network are only logged.
        @Override
        public void onGroupCount(int shortId, int groupCount) {
            NetworkConfig.Device dev = getDevice(shortId);
            if (dev != null) {
                onGroupSupportCountChanged(dev, groupCount);
            } else {
                Log.e(TAG, "Ignored a not existed device's group support count changes: " +
                        "{ devId: " + shortId + ", groupCount: " + groupCount + "}");
            }
        }

        // Applies a device's reply to a slot write. It first resolves whichever pending add,
        // delete or set operation the reply matches, then copies the slot into the local device.
        @Override
        public void onGroupItem(int shortId, int idx, int groupId) {
            synchronized (Manager.this) {
                // A non-zero groupId answers an add, where addDeviceToGroup writes the group's
                // short id. Zero answers a delete, where delDeviceFromGroup writes 0 into the
                // slot.
                if (groupId != 0) {

                    if (addingItem != null) {
                        // An add is confirmed only when both the device and the group short id
                        // match. A reply for another pair leaves addingItem pending until its
                        // timeout.
                        if (addingItem.first.shortId == shortId
                                && addingItem.second.shortId == groupId) {
                            clearAddingItem(addingItem);
                        } else {
                            Log.e(TAG, "Failed to add group item, because devId/groupId not valid: " +
                                    "{ devId: " + shortId + ", groupId: " + groupId + ", " +
                                    "groupIdx: " + idx + "}, addingGroupItem: " + addingItem);
                        }
                    }

                } else {

                    if (deletingItem != null) {
                        // A delete is matched on the device alone, because the reply carries
                        // groupId 0 rather than the removed group.
                        if (deletingItem.first.shortId == shortId) {
                            clearDeletingItem(deletingItem);
                        } else {
                            Log.e(TAG, "Failed to delete group item, because devId/groupId not valid: " +
                                    "{ devId: " + shortId + ", groupId: " + groupId + ", " +
                                    "groupIdx: " + idx + "}, deleting: " + deletingItem);
                        }
                    }

                }
                // The pending set request is cleared on an exact device and target match before
                // the range check, so even a reply with an invalid slot index releases it.
                if (settingItem != null) {
                    if (settingItem.first.shortId == shortId && settingItem.second == groupId) {
                        settingItem = null;
                    }
                }
                // Slot indexes 0–24 pass this check. The device's actual array length is checked
                // again below before anything is written.
                if (idx < 0 || idx > 24) {
                    Log.e(TAG, "Failed to change group item, because groupIdx out of range: " +
                            "{ devId: " + shortId + ", groupId: " + groupId + ", " +
                            "groupIdx: " + idx + "}");
                    return;
                }
                // g is null for groupId 0 when nothing is registered under it, and for unknown
                // ids; setGroupItemLocal passes it to listeners unchanged.
                NetworkConfig.Group g = getGroup(groupId);
                NetworkConfig.Device d = getDevice(shortId);
                if (d != null) {
                    // The slot must exist in the local array. Its length follows the count the
                    // device reported through onGroupCount.
                    if (d.groups != null && idx < d.groups.length) {
                        setGroupItemLocal(d, idx, groupId, g);
                    } else {
                        Log.e(TAG, "Failed to change group item, because groupIdx out of range: " +
                                "{ devId: " + shortId + ", groupId: " + groupId + ", " +
                                "groupIdx: " + idx + "}");
                    }
                } else {
                    Log.e(TAG, "Ignored a not existed device's group item changes: " +
                            "{ devId: " + shortId + ", groupId: " + groupId + ", " +
                            "groupIdx: " + idx + "}");
                }
            }
        }

        // Completes associateDevice: only the pending device whose short id equals fromID is
        // accepted, and any other association report is logged and dropped.
        @Override
        public void onDeviceAssociated(int fromID, int uuidHash, byte[] data) {
            NetworkConfig.Device dev = null;
            synchronized (Manager.this) {
                if (associatingDevice != null && associatingDevice.shortId == fromID) {
                    dev = associatingDevice;
                    associatingDevice = null;
                }
            }
            if (dev != null) {
                // The payload is stored as the device's dhmKey before the device is added, so the
                // saved network config includes it.
                dev.dhmKey = data;
                // Adding the device stamps and saves the network. The turn-on command is then
                // issued now and again from the task pool with delays of 128 and 382; each attempt
                // is dropped by onOff while the mesh is disconnected.
                addDeviceLocal(dev);
                onOff(true, dev);
                NetworkConfig.Device finalDev = dev;
                TaskPool.DefTaskPool().PushTask(() -> setDeviceOnDelayed(finalDev), 128);
                TaskPool.DefTaskPool().PushTask(() -> setDeviceOn(finalDev), 382);
            } else {
                Log.e(TAG, "A associated device ignored, because not pending, or shortId not same: " +
                        "{ devId: " + fromID + ", uuidHash: " + uuidHash + ", dhmKey: " + Hex.encodeHexStr(data) + "}.");
            }
        }

        private void setDeviceOn(NetworkConfig.Device dev) {
            onOff(true, dev);
        }

        private void setDeviceOnDelayed(NetworkConfig.Device dev) {
            onOff(true, dev);
        }

        // Logs and forwards raw mesh blocks. Frames that are null or shorter than 10 bytes are
        // dropped without any broadcast; a frame from an unknown device is still processed.
        @Override
        public void onBlockData(int fromID, int destID, byte[] data, boolean isBlock) {
            Log.d(TAG, "Received block data: { fromID: " + fromID + ", " +
                    "isBlock: " + isBlock + ", data: " + Hex.encodeHexStr(data) + " }");
            NetworkConfig.Device dev = getDevice(fromID);
            if (dev == null) {
                Log.w(TAG, "Received data from a unknown device.");
            }
            if (data == null || data.length < 10) {
                Log.w(TAG, "Received data not valid.");
            } else {
                // The first two bytes form a big-endian header, masked to undo byte sign
                // extension. For example, bytes 0xBB and 0x66 give 0xBB66.
                int header = ((data[0] << 8) & 0xFF00) | (data[1] & 0xFF);
                int opCode = data[1] & 0x0F;
                // 0x55AA frames get no extra decoding, and 0xBB66 frames are also turned into an
                // Attribute from byte 3 and the range starting at byte 4. Every accepted frame
                // then reaches onPureData whatever its header.
                if (header == 0x55AA) {
                    // NOP
                } else if (header == 0xBB66) {
                    listeners.broadcast(lsnr -> lsnr.onReadCmd(fromID, destID,
                            new CommandBuilder.Attribute(data[3], Util.copyRange(data, 4, 6))));
                }
                listeners.broadcast(lsnr -> lsnr.onPureData(fromID, destID, data));
            }
        }

        // Updates only devices in the current network, and setOnOffState broadcasts only when the
        // state actually flips.
        @Override
        public void onPowerState(int fromID, boolean on) {
            NetworkConfig.Device dev = getDevice(fromID);
            if (dev != null) {
                setOnOffState(dev, on);
            } else {
                Log.d(TAG, "Ignored unknown device's onOff state: { dev: " + fromID + ", onOff: " + on + "}");
            }
        }

        // Finishes a resetAndDelDevice call made without clear. The device is removed and saved
        // here, so the later onDeleteDeviceTimeout finds nothing to report.
        @Override
        public void onDeviceReset(NetworkConfig.Device dev) {
            removeDeviceById(dev);
        }

        // Builds a throwaway Device for the UI that is not added to the network. A device already
        // known under this UniId is shown with its stored name plus a localized "already exists"
        // suffix, and any other with the default name for its type.
        @Override
        public void onDeviceFound(UniId devId, int type, double rssi) {
            Log.d(TAG, "Found a device, and pass to ui.");
            NetworkConfig.Device origin = getDevice(devId);
            NetworkConfig.Device dev = new NetworkConfig.Device(devId, (origin != null ? origin.name + " (" +
                    UiUtil.localString(R.string.oe_sdk_already_exist) + ")" : defaultDeviceName(type)));
            dev.deviceType = type;
            listeners.broadcast(lsnr -> lsnr.onDevFound(dev, rssi));
        }

        // The connected flag is forwarded as is, and isSwitching is always false from this path.
        @Override
        public void onConnectionChanged(boolean connected) {
            Log.i(TAG, "Mesh connected, work can be done...");
            listeners.broadcast(lsnr -> lsnr.onConnect(connected, false));
        }

        // Logging only; a null block is logged as null.
        @Override
        public void onDataSent(byte[] data) {
            Log.d(TAG, "Sent block data: " + (data != null ? Hex.encodeHexStr(data) : null));
        }
    };

    /**
     * Private so that inst() is the only way to obtain a manager; it registers meshListener on the
     * owned MeshManager exactly once.
     */
    private Manager() {
        meshLink.listeners.addLsnr(meshListener);
    }

    /**
     * Combines the local callback code with the server's own code. Only when both equal RspCode.OK
     * is OK returned; anything else, including a null response, becomes CBS.PROC_FAILED. For
     * example, selfCode OK with rsp.code 210 gives PROC_FAILED. A 421 (ACCESS_TOKEN_INVALID)
     * response also triggers onTokenInvalid on every listener first.
     */
    private int resolveResult(int selfCode, HttpApiPool.ApiResponse rsp) {
        if (rsp != null && rsp.code == RspCode.ACCESS_TOKEN_INVALID) {
            listeners.broadcast(ManagerLsnrI::onTokenInvalid);
        }
        return selfCode == RspCode.OK && rsp != null && rsp.code == RspCode.OK ?
                RspCode.OK : CBS.PROC_FAILED;
    }

    /**
     * Same as removeDevice with touch true, so the change is stamped, saved and restarts the sync
     * timer.
     */
    private NetworkConfig.Device removeDeviceNow(UniId devId) {
        return removeDevice(devId, true);
    }

    /**
     * Removes a group and both of its short-id mappings under the groups lock, notifying
     * onGroupDel. Devices keep the removed short id in their slots. With touch false, as
     * addGroupLocal calls it, the change is neither stamped nor saved.
     */
    private NetworkConfig.Group removeGroup(UniId groupId, boolean touch) {
        NetworkConfig.Group ret = null;
        if (groupId != null) {
            synchronized (currNetwork.groups) {
                ret = currNetwork.groups.remove(groupId);
                if (ret != null) {
                    // The group with short id 0 is put straight back and null is returned, so the
                    // all-devices group can never be deleted through this path.
                    if (ret.shortId == 0) {
                        Log.e(TAG, "Cannot delete group all.");
                        currNetwork.groups.put(groupId, ret);
                        return null;
                    }
                    currNetwork.idByShortId.remove(ret.shortId);
                    currNetwork.shortIdById.remove(ret.id);
                    // Frees the short id so that generateShortId may hand it out again.
                    removeUsedShortId(ret.shortId);
                    NetworkConfig.Group removed = ret;
                    listeners.broadcast(lsnr -> notifyGroupDel(removed, lsnr));
                }
            }
            if (touch) {
                touchNetwork();
            }
        }
        return ret;
    }

    /**
     * Loader for smallGroupCache: a group is small when it has at most 5 member devices, so 5
     * members give true and 6 give false. Only shortId is consulted.
     */
    private Boolean isSmallGroup(Integer shortId, Boolean checked, long cacheMs) {
        return getDevicesInGroup(shortId).size() <= 5;
    }

    /**
     * The same localized light name is returned whatever the type.
     */
    private String defaultDeviceName(int type) {
        return UiUtil.localString(R.string.oe_sdk_light_rgbcw);
    }

    private String typeName(NetworkConfig.Device dev) {
        return defaultDeviceName(dev.type());
    }

    /**
     * Hex of the UTF-8 bytes, used as a URL path segment for a network name. For example "A b" is
     * the bytes 41 20 62, so spaces and non-ASCII letters never appear raw in the path.
     */
    private String encodeUtf8Hex(String txt) {
        return Hex.encodeHexStr(txt.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Produces the value stored and sent as the password: the first half of md5(password) followed
     * by the first half of md5(account). Because the account is mixed in, the same password yields
     * different keys for different accounts, which is why login, register and updatePassword all
     * rebuild it from both.
     */
    private static String buildKey(String password, String account) {
        String pswSig = Utils.md5(password);
        String accSig = Utils.md5(account);
        return pswSig.substring(0, pswSig.length() / 2) + accSig.substring(0, accSig.length() / 2);
    }

    /**
     * Callback for the download that delLocalNetwork starts when no locally stored network is
     * left. If that download fails, a new default network is created and saved so that currNetwork
     * gets a value again.
     */
    private void onLocalNetworkDeleted(int code, String msg) {
        if (code == RspCode.OK) {
            Log.i(TAG, "Delete local network and switch next network.");
        } else {
            createLocalNetwork(defaultNetworkName(), true);
        }
    }

    /**
     * Passes the server code as the third callback value on failure, or INTERNAL_ERR when there is
     * no response, so callers can tell 220 (VERIFY_CODE_ERROR) apart from other errors.
     */
    private void onValidateRegisterResult(CBS.ProcCB1<Integer> cb, HttpApiPool.ApiRequest req,
            HttpApiPool.ApiResponse result, int code) {
        int ret = resolveResult(code, result);
        if (ret == RspCode.OK) {
            Log.d(TAG, "Validate register success: { account: " + account + "}.");
            cb.Ret(ret, "Done", RspCode.OK);
        } else {
            Log.w(TAG, "Validate register failed: { account: " + account + "}.");
            cb.Ret(ret, (result != null ? result.reason : "Failed"),
                    (result != null ? result.code : RspCode.INTERNAL_ERR));
        }
    }

    private void notifyCurrentNetwork(ManagerLsnrI l) {
        l.onNetworkCreate(currNetwork.toNetworkInfo());
    }

    /**
     * A failed auto-download is only logged, whereas a failed auto-upload (logAutoUploadDone) also
     * notifies listeners through onAutoSyncFailed.
     */
    private static void logAutoDownloadDone(NetworkInfo info, int code, String reason) {
        if (code == RspCode.OK) {
            Log.i(TAG, "Auto downloading network done: " + info);
        } else {
            Log.w(TAG, "Auto downloading network done: { code: " + code +
                    ", reason: " + reason + "}: " + info);
        }
    }

    private void logAutoUploadDone(NetworkInfo info, int code, String reason, String ignored) {
        if (code == RspCode.OK) {
            Log.i(TAG, "Auto uploading network done: " + info);
        } else {
            Log.w(TAG, "Auto uploading network done: { code: " + code +
                    ", reason: " + reason + "}: " + info);
            listeners.broadcast(lsnr -> notifyAutoSyncFailed(info, lsnr));
        }
    }

    private static void notifyNetworkCreated(NetworkInfo info, ManagerLsnrI l) {
        l.onNetworkCreate(info);
    }

    /**
     * Inserts or replaces the item for its target, then trims the list to 15. Sorting puts pinned
     * items first (most recently pinned leading) and then the most recently accessed. The last
     * element, which is dropped, is therefore the least recently accessed unpinned item. Every
     * call notifies listeners and saves.
     */
    private synchronized void addRecentItem(RecentItem item) {
        recentItems.put(item.targetId, item);
        // At most one item is removed per call; this is enough because each call adds at most one
        // new key.
        if (recentItems.size() > 15) {
            List<RecentItem> values = new ArrayList<>(recentItems.values());
            Collections.sort(values);
            recentItems.remove(values.get(values.size() - 1).targetId);
        }
        listeners.broadcast(ManagerLsnrI::onRecentChanged);
        save();
    }

    /**
     * Resizes a device's slot array to the count the device reports while keeping the existing
     * entries. For example, 8 slots shrunk to 4 keep slots 0–3, and 8 grown to 16 keep all 8 and
     * add zeros (empty slots). Counts of zero or below are logged and ignored, and an unchanged
     * count causes no save.
     */
    private void onGroupSupportCountChanged(NetworkConfig.Device dev, int groupCount) {
        if (groupCount <= 0) {
            Log.e(TAG, "Why a group not support groups?");
        } else if (groupCount == dev.groups.length) {
            Log.d(TAG, "Group support count is same to existed config, ignore: " + groupCount);
        } else {
            int[] group = new int[groupCount];
            for (int i = 0; i < group.length && i < dev.groups.length; i++) {
                group[i] = dev.groups[i];
            }
            dev.groups = group;
            touchNetwork();
            listeners.broadcast(lsnr -> notifyDevChanged(dev, lsnr));
        }
    }

    /**
     * Runs 5 s after setDeviceGroupItem. If the same device and target are still recorded, no
     * reply arrived in time, and listeners receive onGroupItemChanged with both flags false. The
     * check runs under the lock and the broadcast after it.
     */
    private void onGroupItemTimeout(NetworkConfig.Device dev, int targetId, int idx) {
        boolean done = false;
        synchronized (this) {
            if (settingItem != null && settingItem.first != null) {
                if (settingItem.first.equals(dev)) {
                    if (settingItem.second == targetId) {
                        Log.i(TAG, "Group item setting timeout, idx: " + idx + ", target: " + targetId);
                        done = true;
                    }
                }
            }
        }
        if (done) {
            listeners.broadcast(lsnr -> notifyGroupItem(dev, targetId, lsnr));
        }
    }

    /**
     * Applies a confirmed slot change: the target short id is written to slot idx, and the network
     * is stamped and saved. The cache entry for the target is invalidated, and listeners get
     * finished=true with adding=true unless the target is 0.
     */
    private void setGroupItemLocal(NetworkConfig.Device d, int idx, int targetId, NetworkConfig.Group g) {
        d.groups[idx] = targetId;
        touchNetwork();
        smallGroupCache.remove(targetId);
        listeners.broadcast(lsnr -> notifyGroupItemFinished(d, g, targetId, lsnr));
    }

    private void notifyGroupItem(NetworkConfig.Device dev, int groupId, ManagerLsnrI l) {
        l.onGroupItemChanged(dev, getGroup(groupId), false, false);
    }

    private static void notifyDevDelFailed(NetworkConfig.Device dev, ManagerLsnrI l) {
        l.onDevDelFailed(dev);
    }

    private static void notifyGroupItemFinished(NetworkConfig.Device d,
            NetworkConfig.Group g, int targetId, ManagerLsnrI l) {
        l.onGroupItemChanged(d, g, targetId != 0, true);
    }

    private static void notifyGroupItemChanged(NetworkConfig.Device d, NetworkConfig.Group g,
            ManagerLsnrI l) {
        l.onGroupItemChanged(d, g, false, false);
    }

    /**
     * A read is sent only when the device's limiter grants a permit, or unconditionally when
     * correctOnOff is set. If the mesh refuses the read, the limiter is reset so that the next
     * isOn call can try again straight away.
     */
    private void onReadOnOff(NetworkConfig.Device dev, boolean correctOnOff) {
        if (dev.readOnOffLimiter.tryAcquire() || correctOnOff) {
            if (!meshLink.readOnOffState(dev.shortId)) {
                Log.d(TAG, "readOnOff failed, retry later.");
                dev.readOnOffLimiter.reset();
            }
        }
    }

    /**
     * Replaces any group with the same UniId, registers both id mappings and notifies onGroupAdd,
     * then stamps and saves the network. A replacement is therefore seen by listeners as
     * onGroupDel followed by onGroupAdd.
     */
    private void addGroupLocal(NetworkConfig.Group group) {
        if (group != null) {
            synchronized (currNetwork.groups) {
                // touch is false here, so the network is stamped only once, by the touchNetwork
                // after the lock is released.
                NetworkConfig.Group old = removeGroup(group.id, false);
                if (old != null) {
                    Log.e(TAG, "Add a duplicated device, old: " + old.toJson() +
                            ", new: " + old.toJson());
                }
                currNetwork.groups.put(group.id, group);
                currNetwork.idByShortId.put(group.shortId, group.id);
                currNetwork.shortIdById.put(group.id, group.shortId);
                listeners.broadcast(lsnr -> notifyGroupAdd(group, lsnr));
            }
            touchNetwork();
        }
    }

    private static void notifyGroupDel(NetworkConfig.Group d, ManagerLsnrI l) {
        l.onGroupDel(d);
    }

    /**
     * Only devices hold an on/off state, so groups and null targets are ignored. Listeners hear
     * about it only when the stored value actually changes.
     */
    private void setOnOffState(NetworkConfig.IdEntity target, boolean onOff) {
        if (target != null && target instanceof NetworkConfig.Device) {
            NetworkConfig.Device dev = (NetworkConfig.Device) target;
            if (dev.onOff != onOff) {
                dev.onOff = onOff;
                listeners.broadcast(lsnr -> notifyDevUpdated(dev, lsnr));
            }
        }
    }

    /**
     * Builds a fixed 10-byte block: three fixed header bytes, byte 3 chosen as 0x04 or 0x05 by the
     * flag, and data copied from index 4. The payload can therefore hold at most 6 bytes; shorter
     * payloads leave the remaining bytes 0. A null dest sends nothing.
     */
    private void sendOnOffCmd(NetworkConfig.IdEntity dest, boolean onOff, byte[] data) {
        if (dest != null) {
            byte[] block = new byte[10];
            block[0] = 0x50;
            block[1] = 0x00;
            block[2] = 0x1F;
            block[3] = (byte) (onOff ? 0x04 : 0x05);
            System.arraycopy(data, 0, block, 4, data.length);
            meshLink.sendMeshData(block, dest.shortId);
        }
    }

    /**
     * Sends two blocks to the same target. The first carries data1_3 whole with the flag false.
     * The second has the flag true and a 6-byte payload: byte 0 is 0x03, bytes 1–3 are data4_8
     * without its first byte, and bytes 4–5 are data9_10 without its first byte. A 4-byte data4_8
     * and a 3-byte data9_10 fill that payload exactly.
     */
    private void sendTransCmd(NetworkConfig.IdEntity dest, byte[] data1_3, byte[] data4_8,
            byte[] data9_10) {
        sendOnOffCmd(dest, false, data1_3);
        byte[] cmd = new byte[6];
        cmd[0] = 0x03;
        System.arraycopy(data4_8, 1, cmd, 1, data4_8.length - 1);
        System.arraycopy(data9_10, 1, cmd, 4, data9_10.length - 1);
        sendOnOffCmd(dest, true, cmd);
    }

    /**
     * Writes a network that is not current under its own "networkConfig." key without changing
     * "currentNetwork"; apply() commits it asynchronously.
     */
    private void saveNetworkConfig(NetworkConfig networkConfig) {
        SharedPreferences sp = context.getSharedPreferences("data", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("networkConfig." + networkConfig.getKey(), networkConfig.serialize());
        editor.apply();
    }

    /**
     * Runs 5 s after delDeviceFromGroup. clearDeletingItem succeeds only when this very Pair
     * object is still pending, so a timeout from an older request cannot clear a newer one, and
     * listeners are told only in that case.
     */
    private void onDeletingItemTimeout(Pair item, NetworkConfig.Device d,
            NetworkConfig.Group g) {
        if (clearDeletingItem(item)) {
            listeners.broadcast(lsnr -> notifyGroupItemChanged(d, g, lsnr));
        }
    }

    /**
     * On success nothing is stored locally, so account and passwordSig stay as they were until
     * login succeeds.
     */
    private void onRegisterResult(String password, CBS.ProcCB1<Integer> cb,
            HttpApiPool.ApiRequest req, HttpApiPool.ApiResponse result, int code) {
        int ret = resolveResult(code, result);
        if (ret == RspCode.OK) {
            Log.d(TAG, "register account success: { account: " + account + "}.");
            cb.Ret(ret, "Done", RspCode.OK);
        } else {
            Log.w(TAG, "register account failed: { account: " + account + "}.");
            cb.Ret(ret, (result != null ? result.reason : "Failed"),
                    (result != null ? result.code : RspCode.INTERNAL_ERR));
        }
    }

    /**
     * Only the result code and reason reach the callback; no local state changes either way.
     */
    private void onForgetAccountResult(String account,
            CBS.ProcCB cb, HttpApiPool.ApiRequest req, HttpApiPool.ApiResponse result, int code) {
        int ret = resolveResult(code, result);
        if (ret == RspCode.OK) {
            Log.d(TAG, "forgetAccount network success: { account: " + account + "}.");
            cb.Ret(RspCode.OK, "SUCC");
        } else {
            Log.w(TAG, "getNetworkList network failed: { account: " + account + "}.");
            cb.Ret(ret, result != null ? result.reason : "Failed");
        }
    }

    /**
     * Turns the "networks" array into NetworkInfo entries that carry the request's credentials.
     * Items without "name" are skipped one by one, but a missing "networks" array fails the whole
     * call with PROC_FAILED. Missing timestamps default to now for createUtc and lastChangeUtc and
     * to 0 for lastUploadUtc, so such an entry looks changed but never uploaded.
     */
    private void onNetworkListResult(String account, String password,
            CBS.ProcCB1<List<NetworkInfo>> cb, HttpApiPool.ApiRequest req,
            HttpApiPool.ApiResponse result, int code) {
        int ret = resolveResult(code, result);
        if (ret == RspCode.OK) {
            Log.d(TAG, "getNetworkList network success: { account: " + account + "}.");
            List<NetworkInfo> list = new ArrayList<>();
            JSONObject obj = result.toJson();
            try {
                JSONArray array = obj.getJSONArray("networks");
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject item = array.getJSONObject(i);
                        list.add(new NetworkInfo(account, password, item.getString("name"),
                                item.optLong("createUtc", System.currentTimeMillis()),
                                item.optLong("lastUploadUtc", 0),
                                item.optLong("lastChangeUtc", System.currentTimeMillis())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.w(TAG, "Failed to parse network list item: " + array.get(i));
                    }
                }
                cb.Ret(ret, "Done", list);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "getNetworkList network failed: { account: " + account + "}.");
                cb.Ret(CBS.PROC_FAILED, "Network list data is not valid.", null);
            }
        } else {
            Log.w(TAG, "getNetworkList network failed: { account: " + account + "}.");
            cb.Ret(ret, result != null ? result.reason : "Failed", null);
        }
    }

    private void onDeleteNetworkResult(String account, String password, String network,
            CBS.ProcCB cb, HttpApiPool.ApiRequest req, HttpApiPool.ApiResponse result, int code) {
        int ret = resolveResult(code, result);
        if (ret == RspCode.OK) {
            Log.d(TAG, "delete network success: { account: " + account + ", network: " + network + "}.");
            cb.Ret(ret, "Done");
        } else {
            Log.w(TAG, "delete network failed: { account: " + account + ", network: " + network + "}.");
            cb.Ret(ret, result != null ? result.reason : "Failed");
        }
    }

    /**
     * A "noChanges" key means the server has nothing newer than the lastChangeUtc that was sent,
     * and local state is left alone. Otherwise the "network" object becomes a new NetworkConfig
     * recorded in networkInfos, handled as described below, then everything is saved and listeners
     * get onNetworkCreate.
     */
    private void onDownloadNetworkResult(String account, String password, String network,
            CBS.ProcCB cb, boolean switchTo, HttpApiPool.ApiRequest req,
            HttpApiPool.ApiResponse result, int code) {
        int ret = resolveResult(code, result);
        if (ret == RspCode.OK) {
            Log.d(TAG, "downloadNetwork network success: { account: " + account + ", network: " + network + "}.");
            try {
                JSONObject downloaded = result.toJson();
                if (downloaded.has("noChanges")) {
                    Log.d(TAG, "downloadNetwork network success, no changes: { account: " + account + ", network: " + network + "}.");
                    cb.Ret(ret, "Done");
                } else {
                    downloaded = downloaded.getJSONObject("network");
                    // These constructor values are overwritten by restore(), which reads the real
                    // owner and name from the downloaded JSON.
                    NetworkConfig config = new NetworkConfig("UNKNOWN", "UNKNOWN", "UNKNOWN");
                    config.restore(downloaded.toString());
                    config.lastUpdateUtc = System.currentTimeMillis();
                    NetworkInfo info = config.toNetworkInfo();
                    String downloadedPsw = downloaded.getString("password");
                    Log.d(TAG, "Downloaded psw: " + (downloadedPsw.isEmpty() ? "" : "***"));
                    networkInfos.put(info.getHashKey(), info);
                    // Switching resets recents to the new network's group 0 and hands its key to
                    // the mesh. That also drops short-id reservations made for the old network.
                    if (switchTo) {
                        currNetwork = config;
                        refreshRecent();
                        applyNetworkKey();
                    } else if (currNetwork != null && currNetwork.getKey().equals(config.getKey())) {
                        currNetwork = config;
                    } else {
                        // Any other network is only written to preferences; the current network
                        // and the mesh key do not change.
                        saveNetworkConfig(config);
                    }
                    save();
                    cb.Ret(ret, "Done");
                    listeners.broadcast(lsnr -> notifyNetworkRestored(info, lsnr));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                cb.Ret(CBS.PROC_FAILED, "Downloaded network is not valid...");
            }
        } else {
            Log.w(TAG, "downloadNetwork network failed: { account: " + account + ", network: " + network + "}.");
            cb.Ret(ret, result != null ? result.reason : "Failed");
        }
    }

    /**
     * Completes uploadNetwork. On success the uploaded body is also restored locally without
     * switching. The callback receives the API base plus a URL-encoded JSON query holding the
     * account, the stored passwordSig and the network name; encoding or JSON errors return
     * PROC_FAILED with a null value.
     */
    private void onQrCodeResult(String account, String password, String network,
            String uploadedConfig, CBS.ProcCB1 cb, HttpApiPool.ApiRequest req,
            HttpApiPool.ApiResponse result, int code) {
        int ret = resolveResult(code, result);
        if (ret == RspCode.OK) {
            Log.d(TAG, "downloadNetwork network success: { account: " + account + ", network: " + network + "}.");
            try {
                JSONObject obj = new JSONObject();
                obj.put("account", account);
                // This is the manager's own passwordSig, not the password that was uploaded.
                obj.put("password", passwordSig);
                obj.put("network", network);
                restoreNetworkConfig(uploadedConfig, false);
                cb.Ret(ret, "Done", System.getProperty("meshlight.api", "https://api.meshlight.example") + "/qrCode?body=" + URLEncoder.encode(obj.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                cb.Ret(CBS.PROC_FAILED, "encode url failed...", null);
            } catch (JSONException e) {
                e.printStackTrace();
                cb.Ret(CBS.PROC_FAILED, "build json for url failed...", null);
            }
        } else {
            Log.w(TAG, "downloadNetwork network failed: { account: " + account + ", network: " + network + "}.");
            cb.Ret(ret, result != null ? result.reason : "Failed", null);
        }
    }

    /**
     * Shared by both updatePsw forms. With byCode the old value is sent as "checkCode", otherwise
     * as "password". The new password is converted with buildKey before sending, and the callback
     * is required: without it nothing is sent.
     */
    private void updatePassword(String account, String password, String oldPswOrCode, boolean byCode,
            CBS.ProcCB1<Integer> cb) {
        if (cb == null)
            return;
        // The fixed network name "123" always matches netReg, so only the account and the new
        // password decide validity.
        if (!checkInput(account, password, "123")) {
            Log.e(TAG, "Cannot update account/password, not valid");
            cb.Ret(CBS.PROC_PARAM_ERR, "password/account format error.", -1);
            return;
        }
        String newPswSig = buildKey(password, account);
        HttpApiPool.ApiRequest req = new HttpApiPool.ApiRequest(
                new HttpApiPool.ApiBase.ApiKey(1,
                        "easyAccount/users/" + account + "/password",
                        4),
                new HashMap<String, Object>() {{
                    put("accessToken", Manager.this.accessToken);
                    put(byCode ? "checkCode" : "password", oldPswOrCode);
                    put("newPassword", newPswSig);
                    put("ns", sdkKey);
                }});
        apiClient.submit(req, (req2, result2, code) -> onUpdatePasswordResult(byCode, account,
                newPswSig, cb, req2, result2, code));
    }

    /**
     * Callback for one getNetworkList call started by updateNetworkList; all those calls share
     * merged and countDown. On success, server entries known locally keep the local password, and
     * those not known locally are kept only for the signed-in account, with passwordSig. Locally
     * stored networks the server did not list are added with lastUploadUtc 0. On failure, every
     * local entry of that account is kept with lastUploadUtc -1.
     */
    private void mergeNetworkList(
            Map<String, NetworkInfo> merged, NetworkInfo item,
            List<NetworkInfo> localList, AtomicInteger countDown,
            int code, String reason, List<NetworkInfo> netsInAccount) {
        if (code == CBS.PROC_SUCC) {
            for (NetworkInfo post : netsInAccount) {
                NetworkInfo local = networkInfos.get(post.getHashKey());
                if (local != null) {
                    post.password = local.password;
                    // Local edits newer than the server's copy keep their time; for example,
                    // server 1000 and local 1500 give 1500, so auto-sync still sees changes that
                    // were not sent.
                    if (post.lastChangeUtc < local.lastChangeUtc) {
                        post.lastChangeUtc = local.lastChangeUtc;
                    }
                    merged.put(post.getHashKey(), post);
                } else {
                    // item.account is the account that was queried; this.account is the signed-in
                    // one.
                    if (item.account.equals(account)) {
                        post.password = passwordSig;
                        merged.put(post.getHashKey(), post);
                    }
                }
            }
            // Only networks that have a stored config are added back, so list-only entries for
            // that account that the server no longer reports disappear.
            for (NetworkInfo local : localList) {
                if (local.account.equals(item.account) && existLocal(local.account, local.network)) {
                    if (!merged.containsKey(local.getHashKey())) {
                        local.lastUploadUtc = 0;
                        merged.put(local.getHashKey(), local);
                    }
                }
            }
        } else {
            for (NetworkInfo local : localList) {
                if (local.account.equals(item.account)) {
                    local.lastUploadUtc = -1;
                    merged.put(local.getHashKey(), local);
                }
            }
        }
        // The callback that brings the counter to zero commits the merge; earlier callbacks only
        // fill merged.
        if (countDown.decrementAndGet() == 0) {
            Log.d(TAG, "All network list downloaded, refresh list.");
            // The current network always stays listed, marked as not uploaded when the server did
            // not return it.
            if (!merged.containsKey(currNetwork.getKey())) {
                currNetwork.lastUploadUtc = 0;
                NetworkInfo curr = currNetwork.toNetworkInfo();
                merged.put(curr.getHashKey(), curr);
            }
            networkInfos.clear();
            networkInfos.putAll(merged);
            save();
            listeners.broadcast(Manager::notifyNetworkListChanged);
        }
    }

    /**
     * Upload results go to logAutoUploadDone and download results to logAutoDownloadDone. A
     * download never switches networks here.
     */
    private void autoSyncNetwork(boolean upload, NetworkInfo info) {
        if (upload) {
            Log.i(TAG, "Auto uploading network: " + info);
            uploadNetwork(info.account, info.password, info.network,
                    (code, reason, ignored) -> logAutoUploadDone(info, code, reason, ignored));
        } else {
            Log.i(TAG, "Auto downloading network: " + info);
            downloadNetwork(info.account, info.password, info.network, false,
                    (code, reason) -> logAutoDownloadDone(info, code, reason));
        }
    }

    /**
     * Success handler for updatePassword. With a check code only the callback is answered.
     * Otherwise the manager takes the new account and key and saves.
     */
    private void onUpdatePasswordResult(boolean byCode, String newAccount, String newPswSig,
            CBS.ProcCB1<Integer> cb, HttpApiPool.ApiRequest req, HttpApiPool.ApiResponse result, int code) {
        int ret = resolveResult(code, result);
        if (ret == RspCode.OK) {
            Log.d(TAG, "Update password success: { account: " + account + "}.");
            if (!byCode) {
                // If neither the manager nor the current network had an account, the current
                // network is adopted into the new account. Its old key is removed first, because
                // getKey is built from the account.
                if (account.length() == 0 && currNetwork.account.length() == 0) {
                    networkInfos.remove(currNetwork.getKey());
                    currNetwork.account = newAccount;
                    currNetwork.password = newPswSig;
                    networkInfos.put(currNetwork.getKey(), currNetwork.toNetworkInfo());
                }
                account = newAccount;
                passwordSig = newPswSig;
                save();
            }
            cb.Ret(ret, "Done", RspCode.OK);
        } else {
            Log.w(TAG, "Update password failed: { account: " + account + "}.");
            cb.Ret(ret, (result != null ? result.reason : "Failed"),
                    (result != null ? result.code : RspCode.INTERNAL_ERR));
        }
    }

    private void sendOnOffTwice(int dest, boolean onOff, boolean colored) {
        // The same command is sent twice, the second time a little later
        TaskPool.DefTaskPool().PushTask(() -> sendOnOffFlags(onOff, colored, dest));
        // The repeat is pushed with delay 40; sendOnOffFlags and sendCmdByFlags build and send the
        // same command, so the target receives it twice.
        TaskPool.DefTaskPool().PushTask(() -> sendCmdByFlags(onOff, colored, dest), 40);
    }

    private void sendCmdByFlags(boolean onOff, boolean color, int dest) {
        byte[] cmd = CommandBuilder.buildOnOffCommand(onOff, 4, color);
        meshLink.sendMeshData(cmd, dest);
    }

    private void sendRawCmd(byte[] data, NetworkConfig.IdEntity dest) {
        meshLink.sendMeshData(data, dest.shortId);
    }

    /**
     * Clears the pending delete only if f is the same Pair object, compared by identity, and
     * reports whether it did.
     */
    private synchronized boolean clearDeletingItem(Pair<NetworkConfig.Device, NetworkConfig.Group> f) {
        boolean delete = false;
        if (f == deletingItem) {
            deletingItem = null;
            delete = true;
        }
        return delete;
    }

    /**
     * Refuses a name that the signed-in account already has. Otherwise it creates a network with 8
     * SecureRandom bytes in hex as its second constructor argument, lists it, and makes it
     * current. It then seeds it with group 0 and the optional samples, resets recents, applies its
     * key and notifies listeners.
     */
    private boolean createLocalNetwork(String networkName, boolean saveToLocal) {
        boolean ret = false;
        String newKey = NetworkConfig.joinPair(account, networkName);
        if (ownsNetwork(networkName)) {
            Log.w(TAG, "Cannot add a network with same name: " + networkName);
        } else {
            Log.d(TAG, "Creating network: " + networkName);
            byte[] nid = new byte[8];
            new SecureRandom().nextBytes(nid);
            currNetwork = new NetworkConfig(account, Hex.encodeHexStr(nid), networkName);
            networkInfos.put(newKey, currNetwork.toNetworkInfo());
            // Groups are added only after currNetwork is assigned, because addGroupLocal works on
            // currNetwork. Short id 0 is what isDeviceInGroup and getDevicesInGroup treat as every
            // device.
            addGroupLocal(new NetworkConfig.Group(0, UiUtil.localString(R.string.oe_sdk_all)));
            if (createSampleGroup) {
                addGroupLocal(new NetworkConfig.Group(1, UiUtil.localString(R.string.oe_sdk_bedroom)));
                addGroupLocal(new NetworkConfig.Group(2, UiUtil.localString(R.string.oe_sdk_living_room)));
                addGroupLocal(new NetworkConfig.Group(3, UiUtil.localString(R.string.oe_sdk_gallery)));
            }
            if (createSampleDevice) {
                addDeviceLocal(new NetworkConfig.Device(0xC001, UiUtil.localString(R.string.oe_sdk_a_sample_device), 30848));
            }
            // refreshRecent runs after the groups exist so that group 0 can be placed in the new
            // recent list.
            refreshRecent();
            applyNetworkKey();
            listeners.broadcast(this::notifyCurrentNetwork);
            if (saveToLocal) {
                save();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Removes a device and both short-id mappings under the devices lock, frees its short id and
     * notifies onDevDel. With touch false, as addDeviceLocal calls it, the change is neither
     * stamped nor saved.
     */
    private NetworkConfig.Device removeDevice(UniId devId, boolean touch) {
        NetworkConfig.Device ret = null;
        if (devId != null) {
            synchronized (currNetwork.devices) {
                ret = currNetwork.devices.remove(devId);
                if (ret != null) {
                    currNetwork.idByShortId.remove(ret.shortId);
                    currNetwork.shortIdById.remove(ret.id);
                    removeUsedShortId(ret.shortId);
                    NetworkConfig.Device d2del = ret;
                    listeners.broadcast(lsnr -> notifyDevDel(d2del, lsnr));
                }
            }
            if (touch) {
                touchNetwork();
            }
        }
        return ret;
    }

    /**
     * Removes every occurrence of the short id.
     */
    private void removeUsedShortId(int shortId) {
        for (int i = 0; i < usedShortIds.size(); i++) {
            if (usedShortIds.get(i) == shortId) {
                usedShortIds.remove(i);
                // Stepping back rechecks the element that slid into slot i; for example, removing
                // 5 from [5, 5, 7] leaves [7].
                i--;
            }
        }
    }

    private static void notifyNetworkListChanged(ManagerLsnrI lsnr) {
        lsnr.onNetworkListChanged();
    }

    private static void notifyNetworkRestored(NetworkInfo info, ManagerLsnrI l) {
        l.onNetworkCreate(info);
    }

    /**
     * Replaces a device with the same UniId, logging both versions, then registers the short-id
     * mappings. Listeners see onDevDel for the old entry before onDevAdd for the new one, and the
     * network is stamped and saved afterwards.
     */
    private void addDeviceLocal(NetworkConfig.Device dev) {
        if (dev != null) {
            NetworkConfig.Device old = removeDevice(dev.id, false);
            if (old != null) {
                Log.e(TAG, "Add a duplicated device, old: " + old.toJson() +
                        ", new: " + dev.toJson());
            }
            currNetwork.devices.put(dev.id, dev);
            currNetwork.idByShortId.put(dev.shortId, dev.id);
            currNetwork.shortIdById.put(dev.id, dev.shortId);
            listeners.broadcast(lsnr -> notifyDevAdd(dev, lsnr));
            touchNetwork();
        }
    }

    private static void notifyDevChanged(NetworkConfig.Device d, ManagerLsnrI l) {
        l.onDevChanged(d);
    }

    private static void notifyGroupItemAdded(NetworkConfig.Device d,
            NetworkConfig.Group g, ManagerLsnrI l) {
        l.onGroupItemChanged(d, g, true, false);
    }

    private static void notifyGroupAdd(NetworkConfig.Group g, ManagerLsnrI l) {
        l.onGroupAdd(g);
    }

    /**
     * Runs on the task pool after onOff has checked the connection.
     */
    private void requestOnOff(NetworkConfig.IdEntity subject, boolean onOff) {
        // Devices always get the colored form of the command. Groups get it only when
        // smallGroupCache says they have 5 or fewer devices; for example, a 12-device group gets
        // the plain form.
        boolean safe = !(subject instanceof NetworkConfig.Group) || smallGroupCache.get(subject.shortId);
        sendOnOffTwice(subject.shortId, onOff, safe);
    }

    /**
     * Runs 5 s after addDeviceToGroup. If the same request is still pending, it is cleared and
     * listeners get adding=true with finished=false.
     */
    private void onAddingItemTimeout(Pair item, NetworkConfig.Device d,
            NetworkConfig.Group g) {
        if (clearAddingItem(item)) {
            listeners.broadcast(lsnr -> notifyGroupItemAdded(d, g, lsnr));
        }
    }

    /**
     * Login success handler. It takes accessToken from the response when present, and null
     * otherwise. If neither the manager nor the current network had an account, the network is
     * adopted and re-keyed as in onUpdatePasswordResult. The key, account and token are then
     * stored and saved.
     */
    private void onPutAccountResult(String psw, String account,
            CBS.ProcCB1<Integer> cb,
            HttpApiPool.ApiRequest req, HttpApiPool.ApiResponse result, int code) {
        int ret = resolveResult(code, result);
        if (ret == RspCode.OK) {
            Log.d(TAG, "put account(register or login) success: { account: " + this.account + "}.");
            String accessToken = null;
            JSONObject obj = result.toJson();
            if (obj != null) {
                if (obj.has("accessToken")) {
                    accessToken = obj.optString("accessToken");
                }
            }
            // The old networkInfos key is removed before currNetwork.account changes, since getKey
            // is built from the account.
            if (this.account.length() == 0 && currNetwork.account.length() == 0) {
                networkInfos.remove(currNetwork.getKey());
                currNetwork.account = account;
                currNetwork.password = psw;
                networkInfos.put(currNetwork.getKey(), currNetwork.toNetworkInfo());
            }
            this.account = account;
            this.passwordSig = psw;
            this.accessToken = accessToken;
            save();
            cb.Ret(ret, "Done", RspCode.OK);
        } else {
            Log.w(TAG, "put account(register or login) failed: { account: " + this.account + "}.");
            cb.Ret(ret, (result != null ? result.reason : "Failed"),
                    (result != null ? result.code : RspCode.INTERNAL_ERR));
        }
    }

    private void sendOnOffFlags(boolean onOff, boolean colored, int dest) {
        byte[] cmd = CommandBuilder.buildOnOffCommand(onOff, 4, colored);
        meshLink.sendMeshData(cmd, dest);
    }

    /**
     * Same identity rule as clearDeletingItem, applied to the pending group add.
     */
    private synchronized boolean clearAddingItem(Pair<NetworkConfig.Device, NetworkConfig.Group> f) {
        boolean delete = false;
        if (f == addingItem) {
            addingItem = null;
            delete = true;
        }
        return delete;
    }

    /**
     * Returns the lowest free short id in the range for the type: 0 gives 1..32767 (used for
     * groups), 1 gives 32768..34815, and 2 gives 36864..65534 (used for devices). An id is taken
     * if it is registered or reserved in usedShortIds, and the result is reserved before it is
     * returned.
     */
    private int generateShortId(int type) {
        TreeSet<Integer> local = new TreeSet<>();
        synchronized (currNetwork) {
            local.addAll(currNetwork.idByShortId.keySet());
            local.addAll(usedShortIds);
            // These starting values make the range empty, so an unknown type falls through to the
            // exception.
            int min = -1, max = -2;
            switch (type) {
                case 0:
                    min = 1;
                    max = 32767;
                    break;
                case 1:
                    min = 32768;
                    max = 34815;
                    break;
                case 2:
                    min = 36864;
                    max = 65534;
                    break;
                default:
                    break;
            }
            // For example, type 0 with ids 1 and 2 registered and 3 reserved stops at 4. A full
            // range runs min past max and then throws.
            for (; min <= max && local.contains(min); min++) {
                // NOP
            }
            if (min >= 0 && min <= max) {
                usedShortIds.add(min);
                Log.i(TAG, "Generate a new shortId for idType:" + type + ", shortId = " + min);
                return min;
            }
        }
        throw new RuntimeException("Generate new shortId failed for idType:" + type + "...");
    }

    /**
     * Localized home name plus a suffix from 1 to 99: the low byte (0–255) modulo 99, plus 1. For
     * example, 255 gives 57 + 1 = 58.
     */
    private String defaultNetworkName() {
        return UiUtil.localString(R.string.oe_sdk_home) + "_" + ((new Random().nextInt() & 0xFF) % 99 + 1);
    }

    private static void notifyAutoSyncFailed(NetworkInfo info, ManagerLsnrI l) {
        l.onAutoSyncFailed(info);
    }

    /**
     * Runs 45 s after associateDevice. If the device was never added, onNotReady abandons the
     * association, which has an effect only if that association is still pending.
     */
    private void checkDeviceMissing(NetworkConfig.Device dev) {
        boolean exist = getDevice(dev.id) != null;
        if (!exist) {
            meshListener.onNotReady();
        }
    }

    private static void notifyDevDel(NetworkConfig.Device d2del, ManagerLsnrI l) {
        l.onDevDel(d2del);
    }

    /**
     * Every local change ends here. The current network and its networkInfos entry get the same
     * change time, everything is saved, and syncTimer restarts. autoSyncAll later compares this
     * lastChangeUtc with lastUploadUtc to decide whether to upload.
     */
    private void touchNetwork() {
        long now = System.currentTimeMillis();
        currNetwork.lastChangeUtc = now;
        NetworkInfo info = networkInfos.get(currNetwork.getKey());
        if (info != null) {
            info.lastChangeUtc = now;
        }
        save();
        syncTimer.restart();
    }

    /**
     * Runs 15 s after resetAndDelDevice without clear. The device still being present means no
     * reset report arrived, and listeners get onDevDelFailed.
     */
    private void onDeleteDeviceTimeout(NetworkConfig.Device dev) {
        if (getDevice(dev.id) != null) {
            Log.e(TAG, "Delete device timeout...");
            listeners.broadcast(lsnr -> notifyDevDelFailed(dev, lsnr));
        }
    }

    private static void notifyDevAdd(NetworkConfig.Device dev, ManagerLsnrI l) {
        l.onDevAdd(dev);
    }

    /**
     * Removal after a reset, with stamping and saving.
     */
    private void removeDeviceById(NetworkConfig.Device dev) {
        removeDeviceNow(dev.id);
    }

    private static void notifyDevUpdated(NetworkConfig.Device dev, ManagerLsnrI l) {
        l.onDevChanged(dev);
    }

    /**
     * Runs only with valid stored credentials and once the previous round's window has passed;
     * otherwise it restarts the timer and returns false. Every network that has a stored config
     * and valid credentials gets a sync task, each one 1 s after the previous. With three such
     * networks, tasks run after 1, 2 and 3 s, and nextAutoSyncTime becomes about now + 8 s.
     */
    private boolean autoSyncAll() {
        if (!isAccountReady() || account == null) {
            Log.i(TAG, "Not ready account will not auto sync, delay to next.");
            syncTimer.restart();
            return false;
        }
        // Prevents overlapping rounds while earlier tasks are still queued or running.
        if (nextAutoSyncTime >= System.currentTimeMillis()) {
            Log.i(TAG, "Not auto sync too soon, delay to next.");
            syncTimer.restart();
            return false;
        }
        List<NetworkInfo> local = new ArrayList<>(networkInfos.values());
        long delay = 0;
        for (NetworkInfo item : local) {
            if (existLocal(item.account, item.network)) {
                if (!checkInput(item.account, item.password, item.network)) {
                    Log.i(TAG, "Not ready account will not auto sync: " + item);
                    continue;
                }
                // Networks with invalid credentials were skipped above, so they add no delay.
                delay += 1000;
                nextAutoSyncTime = System.currentTimeMillis() + delay + 5000;
                // The signed-in account uploads its own networks that changed after their last
                // upload; every other case downloads without switching.
                boolean upload = account.equals(item.account) &&
                        item.lastChangeUtc > item.lastUploadUtc;
                TaskPool.DefTaskPool().PushTask(() -> autoSyncNetwork(upload, item), delay);
            } else {
                Log.d(TAG, "Not auto sync not local network: " + item);
            }
        }
        return true;
    }

    /**
     * Hands the network's netKey to the mesh. Reservations in usedShortIds belong to the previous
     * network, so they are dropped too.
     */
    private void applyNetworkKey() {
        if (currNetwork != null) {
            meshLink.setPassPhrase(currNetwork.netKey);
            clearUsedShortIds();
        }
    }

    /**
     * Recents belong to one network: the list is cleared on a switch and seeded with group 0 if it
     * exists; addRecent then notifies and saves.
     */
    private synchronized void refreshRecent() {
        recentItems.clear();
        NetworkConfig.Group group = getGroup(0);
        if (group != null) {
            addRecent(group.id);
        }
    }

    /**
     * Device short ids come from range type 2, 36864..65534.
     */
    private int nextDeviceShortId() {
        return generateShortId(2);
    }

    /**
     * Group short ids come from range type 0, 1..32767.
     */
    private int nextGroupShortId() {
        return generateShortId(0);
    }

    /**
     * Lazy singleton with double-checked locking on the class object.
     */
    public static Manager inst() {
        if (instance == null) {
            synchronized (Manager.class) {
                if (instance == null) {
                    instance = new Manager();
                }
            }
        }
        return instance;
    }

    private void clearUsedShortIds() {
        usedShortIds.clear();
    }

    /**
     * Timer entry point; the boolean result of autoSyncAll is discarded.
     */
    private void startDelayedAutoSync() {
        Log.i(TAG, "Start auto sync delayed.");
        autoSyncAll();
    }

    /**
     * Accepts exactly 16 hexadecimal characters, for example "0123456789abcdef". null or any other
     * value throws IllegalArgumentException and keeps the previous key.
     */
    public static void setSdkKey(String sdkKey) {
        Pattern p = Pattern.compile("[\\da-fA-F]{16}");
        if (sdkKey == null || !p.matcher(sdkKey).matches()) {
            throw new IllegalArgumentException("Invalid SDK key.");
        }
        Manager.sdkKey = sdkKey;
    }

    /**
     * Returns true when no request is needed (already a member, or this exact add is pending) and
     * after a request is sent. It returns false when a different add is pending or every slot is
     * used. The mesh reply in onGroupItem applies the change locally; otherwise
     * onAddingItemTimeout reports after 5 s.
     */
    public synchronized boolean addDeviceToGroup(NetworkConfig.Device dev,
            NetworkConfig.Group group) {
        boolean ret = true;
        if (!isAddingGroupItem(dev, group) && !isDeviceInGroup(dev, group)) {
            if (group.shortId == 0) {
                Log.e(TAG, "Device always in group all.");
                return true;
            }
            // Only one group add can be pending across all devices.
            if (addingItem != null) {
                return false;
            }
            int idx = 0;
            // Finds the first empty slot (0); for example, slots {3, 0, 7} give idx 1, and a full
            // array leaves idx equal to the length.
            for (; idx < dev.groups.length && dev.groups[idx] != 0; idx++) {
                // NOP
            }
            if (idx == dev.groups.length) {
                UiUtil.Toast(R.string.oe_sdk_group_is_full, true);
                return false;
            }
            // Each request gets its own Pair, and the timeout compares by identity, so a stale
            // timeout cannot clear a newer request.
            Pair pending = addingItem = new Pair<>(dev, group);
            meshLink.setGroupItem(dev.shortId, group.shortId, idx);
            TaskPool.DefTaskPool().PushTask(() -> onAddingItemTimeout(pending, dev, group), 5 * 1000);
        }
        return ret;
    }

    /**
     * Allocates the lowest free group short id and adds the group locally only; no mesh traffic is
     * sent.
     */
    public NetworkConfig.Group addGroup(String groupName) {
        int shortId = nextGroupShortId();
        NetworkConfig.Group g = new NetworkConfig.Group(shortId, groupName);
        addGroupLocal(g);
        return g;
    }

    /**
     * For a known target only lastAccessUtc is refreshed, keeping its pin; a new target gets an
     * item stamped now. In both cases addRecentItem trims, notifies and saves.
     */
    public void addRecent(UniId targetId) {
        RecentItem recent = recentItems.get(targetId);
        if (recent == null) {
            recent = new RecentItem(targetId);
        } else {
            recent.lastAccessUtc = System.currentTimeMillis();
        }
        addRecentItem(recent);
    }

    /**
     * Gives the device a new device short id and a name from its type plus UniId.toDevRole of that
     * id, then adds it locally without mesh association.
     */
    @Deprecated
    public void addSampleDevice(NetworkConfig.Device d) {
        d.shortId = inst().nextDeviceShortId();
        d.name = typeName(d) + " " + UniId.toDevRole(d.shortId);
        addDeviceLocal(d);
    }

    /**
     * Returns false while another association is pending. A device with shortId -1 gets the lowest
     * free device short id, and the role text is appended to its name (or to the type name when
     * the name is empty). A device that already has a short id keeps its name.
     */
    public synchronized boolean associateDevice(NetworkConfig.Device dev) {
        boolean ret = true;
        if (associatingDevice != null) {
            Log.w(TAG, "Please do not associate multi-device.");
            ret = false;
        } else {
            associatingDevice = dev;
            // -1 marks a device that has no short id yet; allocating it also reserves the id in
            // usedShortIds.
            if (dev.shortId == -1) {
                dev.shortId = nextDeviceShortId();
                if (TextUtils.isEmpty(dev.name)) {
                    dev.name = typeName(dev) + " " + UniId.toDevRole(dev.shortId);
                } else {
                    dev.name = dev.name + " " + UniId.toDevRole(dev.shortId);
                }
            }
            meshLink.associateDevice(dev);
            // The mesh reply arrives in onDeviceAssociated; after 45 s checkDeviceMissing gives up
            // if the device was never added.
            TaskPool.DefTaskPool().PushTask(() -> checkDeviceMissing(dev), 45 * 1000);
        }
        return ret;
    }

    /**
     * Read under the same lock that setters use, so a pending device and its clearing are seen
     * consistently.
     */
    public synchronized NetworkConfig.Device associatingDevice() {
        return associatingDevice;
    }

    public void checkConnect() {
        meshLink.autoConnect();
    }

    /**
     * Account, password and network name must each be non-null and match accReg, pswReg and
     * netReg, in that order; the first failure skips the later checks.
     */
    public boolean checkInput(String account, String psw, String networkName) {
        boolean ok = account != null && accReg.matcher(account).matches();
        if (ok) {
            ok = psw != null && pswReg.matcher(psw).matches();
        }
        if (ok) {
            ok = networkName != null && netReg.matcher(networkName).matches();
        }
        if (ok && !isMailReg.matcher(account).matches() &&
                isChinaPhone.matcher(account).matches()) {
            ok = isChinaValidPhone.matcher(account).matches();
            if (!ok) {
                Log.d(TAG, "Not a valid chinese phone: " + account);
            }
        }
        return ok;
    }

    /**
     * Returns true on the first call in the process and false afterwards; the flag is static and
     * not persisted.
     */
    public boolean clearFirstUITip() {
        boolean ret = false;
        if (firstUiTip) {
            firstUiTip = false;
            ret = true;
        }
        return ret;
    }

    /**
     * Creates, switches to and saves a new network; returns false when the signed-in account
     * already has that name.
     */
    public boolean createNetwork(String networkName) {
        return createLocalNetwork(networkName, true);
    }

    /**
     * Returns false for group 0, which every device belongs to, and when a different delete is
     * pending. It returns true when a request is sent and also when nothing needs sending (not a
     * member, or this exact delete is pending). The reply in onGroupItem applies the change, or
     * onDeletingItemTimeout reports after 5 s.
     */
    public synchronized boolean delDeviceFromGroup(NetworkConfig.Device dev,
            NetworkConfig.Group group) {
        boolean ret = true;
        if (!isDeletingGroupItem(dev, group) && isDeviceInGroup(dev, group)) {
            if (group.shortId == 0) {
                Log.e(TAG, "Cannot remove device from group all.");
                return false;
            }
            if (deletingItem != null) {
                return false;
            }
            int idx = 0;
            // Finds the slot holding the group's short id; for example, slots {3, 5} with group 5
            // give idx 1.
            for (; idx < dev.groups.length && dev.groups[idx] != group.shortId; idx++) {
                // NOP
            }
            if (idx == dev.groups.length) {
                Log.d(TAG, "Group not exist, just return true...");
            } else {
                Pair pending = deletingItem = new Pair<>(dev, group);
                // Writing 0 into the slot is how a membership is removed; onGroupItem treats
                // groupId 0 as a delete reply.
                meshLink.setGroupItem(dev.shortId, 0, idx);
                TaskPool.DefTaskPool().PushTask(() -> onDeletingItemTimeout(pending, dev, group), 5 * 1000);
            }
        }
        return ret;
    }

    /**
     * Local removal only, with stamping and saving; group 0 is refused and null is returned.
     */
    public NetworkConfig.Group delGroup(UniId groupId) {
        return removeGroup(groupId, true);
    }

    /**
     * Removes a locally stored network from the list and from preferences, and clears currNetwork
     * if it was current. A replacement is then chosen. If no entries remain, a default network is
     * created (with autoCreateNetwork). Otherwise the first entry with a stored config is switched
     * to. Failing that, with autoCreateNetwork, the first listed entry is downloaded and switched
     * to.
     */
    public void delLocalNetwork(String account, String password, String network) {
        String key = NetworkConfig.joinPair(account, network);
        if (!existLocal(account, network)) {
            Log.w(TAG, "Cannot delete a not local-exist network");
        } else {
            networkInfos.remove(key);
            // The stored config goes before the list-change broadcast, so listeners no longer see
            // it through existLocal.
            removeLocalNetConfig(account, network);
            if (currNetwork != null && key.equals(currNetwork.getKey())) {
                currNetwork = null;
            }
            listeners.broadcast(ManagerLsnrI::onNetworkListChanged);
            save();
            // With autoCreateNetwork off, currNetwork may stay null here, and later calls that
            // dereference it need a network first.
            if (networkInfos.size() == 0) {
                if (autoCreateNetwork) {
                    createLocalNetwork(defaultNetworkName(), true);
                }
                return;
            }
            List<NetworkInfo> nets = new ArrayList<>(networkInfos.values());
            NetworkInfo switchTo = null;
            // The first entry with a stored config wins; which one that is depends on HashMap
            // iteration order.
            for (NetworkInfo local : nets) {
                if (existLocal(local.account, local.network)) {
                    switchTo = local;
                    break;
                }
            }
            if (switchTo != null) {
                switchToLocalNetwork(switchTo.account, switchTo.network);
            } else {
                if (autoCreateNetwork) {
                    NetworkInfo info = nets.get(0);
                    // The download switches to the network by default, and onLocalNetworkDeleted
                    // creates a default network if it fails.
                    downloadNetwork(info.account, info.password, info.network, this::onLocalNetworkDeleted);
                }
            }
        }
    }

    /**
     * Deletes only the server copy; the local config and networkInfos are not changed. Without a
     * callback nothing is sent.
     */
    public void delRemoteNetwork(String account, String password, String networkName,
            CBS.ProcCB cb) {
        if (cb == null)
            return;
        if (!checkInput(account, password, networkName)) {
            cb.Ret(CBS.PROC_PARAM_ERR, "account / psw / networkName error.");
            return;
        }
        // Unlike download and upload, the password is sent exactly as passed, without swapping in
        // passwordSig.
        HttpApiPool.ApiRequest req = new HttpApiPool.ApiRequest(
                new HttpApiPool.ApiBase.ApiKey(1,
                        "easyAccount/users/" + account + "/networks/" + encodeUtf8Hex(networkName),
                        3),
                new HashMap<String, Object>() {{
                    put("password", password);
                    put("accessToken", Manager.this.accessToken);
                    put("ns", sdkKey);
                }});
        apiClient.submit(req, (req2, result, code) -> onDeleteNetworkResult(account,
                password, networkName, cb, req2, result, code));
    }

    /**
     * This form always switches to the downloaded network.
     */
    public void downloadNetwork(String account, String password, String networkName,
            CBS.ProcCB cb) {
        downloadNetwork(account, password, networkName, true, cb);
    }

    /**
     * Downloads one network from the server, answering through onDownloadNetworkResult; without a
     * callback nothing is sent.
     */
    public void downloadNetwork(String account, String password, String networkName,
            boolean switchTo, CBS.ProcCB cb) {
        if (cb == null) {
            return;
        }
        // Refused while a device association is pending, since the download could replace the
        // current network.
        if (associatingDevice() != null) {
            Log.w(TAG, "Cannot download network when associating device: " + associatingDevice());
            cb.Ret(CBS.PROC_FAILED, "Cannot download network when associating device: " + associatingDevice());
            return;
        }
        String psw = password;
        // For the signed-in account, the stored key replaces whatever password was passed.
        if (account.equals(this.account)) {
            psw = passwordSig;
        }
        if (!checkInput(account, psw, networkName)) {
            cb.Ret(CBS.PROC_PARAM_ERR, "account / psw / networkName error.");
            return;
        }
        long since = 0;
        if (existLocal(account, psw)) {
            NetworkInfo info = networkInfos.get(NetworkConfig.joinPair(account, networkName));
            if (info != null) {
                since = info.lastChangeUtc;
            }
        }
        String finalPsw = psw;
        long finalSince = since;
        // lastChangeUtc is sent so the server can reply with "noChanges"; it is 0 when no local
        // entry was found.
        HttpApiPool.ApiRequest req = new HttpApiPool.ApiRequest(
                new HttpApiPool.ApiBase.ApiKey(1,
                        "easyAccount/users/" + account + "/networks/" + encodeUtf8Hex(networkName),
                        0),
                new HashMap<String, Object>() {{
                    put("password", finalPsw);
                    put("accessToken", Manager.this.accessToken);
                    put("lastChangeUtc", finalSince);
                    put("ns", sdkKey); // sdk key
                }});
        apiClient.submit(req, (req2, result, code) -> onDownloadNetworkResult(account,
                finalPsw, networkName, cb, switchTo, req2, result, code));
    }

    /**
     * True when a serialized config for the account/network pair is in preferences; networkInfos
     * may also list networks for which this is false.
     */
    public boolean existLocal(String account, String networkName) {
        SharedPreferences sp = context.getSharedPreferences("data", Activity.MODE_PRIVATE);
        String key = NetworkConfig.joinPair(account, networkName);
        return sp.contains("networkConfig." + key);
    }

    /**
     * Asks the server to start a password reset for the account, sending the current locale
     * language as "lang". The account format is not checked and no credentials are sent.
     */
    public void forgetAccount(String account, CBS.ProcCB cb) {
        if (cb == null)
            return;
        apiClient.submit(
                new HttpApiPool.ApiBase.ApiKey(1,
                        "easyAccount/users/" + account + "/password",
                        0),
                new HashMap<String, Object>() {{
                    put("ns", sdkKey);
                    put("lang", Locale.getDefault().getLanguage());
                }},
                (req2, result, code) -> onForgetAccountResult(account, cb,
                        req2, result, code));
    }

    public String getAccount() {
        return account;
    }

    public NetworkInfo getCurrNetInfo() {
        return currNetwork == null ? null : currNetwork.toNetworkInfo();
    }

    /**
     * Devices and groups share idByShortId, so a group's short id resolves to an id that is not in
     * devices, and null is returned.
     */
    public NetworkConfig.Device getDevice(int shortId) {
        UniId id = currNetwork.idByShortId.get(shortId);
        return id != null ? getDevice(id) : null;
    }

    public NetworkConfig.Device getDevice(UniId id) {
        return currNetwork.devices.get(id);
    }

    /**
     * Returns a copy, so callers may change the list freely; without a current network the list is
     * empty.
     */
    public List<NetworkConfig.Device> getDevices() {
        return currNetwork != null ? new ArrayList<>(currNetwork.devices.values()) : new ArrayList<>();
    }

    /**
     * Short id 0 means every device. For other ids the device map is copied under its lock and
     * scanned outside it. For example, slots {3, 0} match group 3 only.
     */
    public List<NetworkConfig.Device> getDevicesInGroup(int shortId) {
        List<NetworkConfig.Device> ret = null;
        if (shortId == 0) {
            ret = getDevices();
        } else {
            ret = new ArrayList<>();
            List<NetworkConfig.Device> all = null;
            synchronized (currNetwork.devices) {
                all = new ArrayList<>(currNetwork.devices.values());
            }
            // A device is added at most once even if the same short id is in several of its slots.
            for (NetworkConfig.Device dev : all) {
                for (int id : dev.groups) {
                    if (id == shortId) {
                        ret.add(dev);
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Looks up by short id through the shared map; a device's short id resolves to an id that is
     * not in groups and gives null.
     */
    public NetworkConfig.Group getGroup(int shortId) {
        UniId id = currNetwork.idByShortId.get(shortId);
        return id != null ? getGroup(id) : null;
    }

    public NetworkConfig.Group getGroup(UniId id) {
        return currNetwork.groups.get(id);
    }

    public List<NetworkConfig.Group> getGroups() {
        return currNetwork != null ? new ArrayList<>(currNetwork.groups.values()) : new ArrayList<>();
    }

    /**
     * Resolves each slot's short id through idByShortId; unknown ids are skipped and duplicates
     * collapse through the map. Empty slots (0) resolve to whatever is registered under short id
     * 0, which createLocalNetwork makes group 0.
     */
    public List<NetworkConfig.Group> getGroupsInDevice(UniId devId) {
        Map<UniId, NetworkConfig.Group> temp = new HashMap<>();
        NetworkConfig.Device dev = currNetwork.devices.get(devId);
        if (dev != null) {
            for (int id : dev.groups) {
                UniId uuid = currNetwork.idByShortId.get(id);
                if (!temp.containsKey(uuid)) {
                    NetworkConfig.Group tmp = currNetwork.groups.get(uuid);
                    if (tmp != null) {
                        temp.put(tmp.id, tmp);
                    }
                }
            }
        }
        return new ArrayList<>(temp.values());
    }

    /**
     * A copy of the current entries, including ones that exist only on the server.
     */
    public List<NetworkInfo> getLocalNetworkList() {
        return new ArrayList<>(networkInfos.values());
    }

    /**
     * key must be in getHashKey() form, i.e. NetworkConfig.joinPair(account, network).
     */
    public NetworkInfo getNetworkConfig(String key) {
        return networkInfos.get(key);
    }

    /**
     * Returns the stored serialized config, or an empty string when none exists; the password
     * argument is not consulted.
     */
    public String getNetworkConfig(String account, String password, String networkName) {
        SharedPreferences sp = context.getSharedPreferences("data", Activity.MODE_PRIVATE);
        String key = NetworkConfig.joinPair(account, networkName);
        String ret = sp.getString("networkConfig." + key, "");
        return ret;
    }

    /**
     * The key applyNetworkKey hands to the mesh.
     */
    public String getNetworkKey() {
        return currNetwork.netKey;
    }

    /**
     * Lists the account's networks on the server through onNetworkListResult; without a callback
     * nothing is sent.
     */
    public void getNetworkList(String account, String password, CBS.ProcCB1<List<NetworkInfo>> cb) {
        if (cb == null) {
            return;
        }
        // For the signed-in account the stored key replaces the given password.
        if (account.equals(this.account)) {
            password = passwordSig;
        }
        // "default" always matches netReg, so only the credentials decide.
        if (!checkInput(account, password, "default")) {
            Log.w(TAG, "get network list failed, account or psw error, " +
                    "{ account: " + account + "}");
            cb.Ret(CBS.PROC_PARAM_ERR, "account or psw error.", null);
            return;
        }
        String finalPassword = password;
        HttpApiPool.ApiRequest req = new HttpApiPool.ApiRequest(
                new HttpApiPool.ApiBase.ApiKey(1,
                        "easyAccount/users/" + account,
                        0),
                new HashMap<String, Object>() {{
                    put("password", finalPassword);
                    put("accessToken", Manager.this.accessToken);
                    put("ns", sdkKey); // sdk key
                }});
        apiClient.submit(req, (req2, result, code) -> onNetworkListResult(account,
                finalPassword, cb, req2, result, code));
    }

    /**
     * The typed password is never kept, so this always returns an empty string; getPasswordSig
     * returns the stored key.
     */
    @Deprecated
    public String getPassword() {
        return "";
    }

    public String getPasswordSig() {
        return passwordSig;
    }

    /**
     * Recents whose target no longer has a short id in the current network are dropped from the
     * map. The rest are returned pinned first, then most recently accessed. Removals are not saved
     * here.
     */
    public List<RecentItem> getRecent() {
        List<RecentItem> ret = new ArrayList<>();
        List<RecentItem> temp = new ArrayList<>(recentItems.values());
        for (RecentItem item : temp) {
            if (currNetwork.shortIdById.containsKey(item.targetId)) {
                ret.add(item);
            } else {
                // Remove deleted items
                recentItems.remove(item.targetId);
            }
        }
        Collections.sort(ret);
        return ret;
    }

    /**
     * Devices are tried first, then groups; returns null when the id belongs to neither.
     */
    public NetworkConfig.IdEntity getTarget(UniId targetId) {
        NetworkConfig.IdEntity ret = getDevice(targetId);
        if (ret == null) {
            ret = getGroup(targetId);
        }
        return ret;
    }

    /**
     * Builds a color command for the target; a null command or null target sends nothing.
     */
    public void hsbtb(Util.UIColor uiColor, Util.CoolWarm coolWarm, double dimming,
            NetworkConfig.IdEntity dest) {
        Log.d(TAG, "RgbCw: " + uiColor + "/" + coolWarm + ", dest: " + dest);
        if (dest != null) {
            byte[] cmd = CommandBuilder.buildColorCommand(uiColor, coolWarm, dimming);
            // A null command sends nothing and leaves the on/off state unchanged.
            if (cmd != null) {
                TaskPool.DefTaskPool().PushTask(() -> sendRawCmd(cmd, dest));
                // A device target is marked on immediately, before any confirmation; groups hold
                // no state and are ignored.
                setOnOffState(dest, true);
            }
        }
    }

    /**
     * Checks the stored key rather than a typed password; "123" always passes netReg.
     */
    public boolean isAccountReady() {
        return checkInput(account, passwordSig, "123");
    }

    /**
     * True only for the exact device/group pair of the pending add.
     */
    public boolean isAddingGroupItem(NetworkConfig.Device dev, NetworkConfig.Group group) {
        return addingItem != null && addingItem.first.equals(dev) && addingItem.second.equals(
                group);
    }

    public boolean isConnected() {
        return meshLink.isConnected();
    }

    /**
     * True only for the exact device/group pair of the pending delete.
     */
    public boolean isDeletingGroupItem(NetworkConfig.Device dev, NetworkConfig.Group group) {
        return deletingItem != null && deletingItem.first.equals(dev) && deletingItem.second.equals(
                group);
    }

    /**
     * Group 0 contains every device; otherwise any slot holding the group's short id counts.
     */
    public boolean isDeviceInGroup(NetworkConfig.Device dev, NetworkConfig.Group group) {
        if (group.shortId == 0) {
            return true;
        }
        for (int i = 0; i < dev.groups.length; i++) {
            if (dev.groups[i] == group.shortId) {
                return true;
            }
        }
        return false;
    }

    public boolean isOn(NetworkConfig.Device dev) {
        return isOn(dev, false);
    }

    /**
     * Returns the cached state immediately and schedules a read. With correctIt the read runs at
     * once and bypasses the limiter. Otherwise it waits a random 0–1499 delay, spreading reads
     * from many calls over time. A null device gives false and schedules nothing.
     */
    public boolean isOn(NetworkConfig.Device dev, boolean correctIt) {
        if (dev == null) {
            return false;
        }
        // The mask keeps the random value non-negative, so the remainder is in 0..1499.
        TaskPool.DefTaskPool().PushTask(() -> onReadOnOff(dev, correctIt),
                correctIt ? 0 : (new Random().nextLong() & 0x0FFFFFFFFL) % 1500);
        return dev.onOff;
    }

    /**
     * True when the signed-in account is the owner recorded in the current network.
     */
    public boolean isOwner() {
        return account.equals(currNetwork.account);
    }

    /**
     * Validates the typed account and password, converts the password with buildKey and sends only
     * that key. Credentials and token are stored only on success, in onPutAccountResult.
     */
    public void login(String account, String password, CBS.ProcCB1<Integer> cb) {
        if (cb == null)
            return;
        if (!checkInput(account, password, "123")) {
            Log.e(TAG, "Cannot set account/password, not valid");
            cb.Ret(CBS.PROC_PARAM_ERR, "password/account format error.", -1);
            return;
        }
        // buildKey needs the account, so the key changes if the account differs.
        String psw = buildKey(password, account);
        HttpApiPool.ApiRequest req = new HttpApiPool.ApiRequest(
                new HttpApiPool.ApiBase.ApiKey(1,
                        "easyAccount/users/" + account,
                        2),
                new HashMap<String, Object>() {{
                    put("password", psw);
                    put("ns", sdkKey); // sdk key
                }});
        apiClient.submit(req, (req2, result, code) -> onPutAccountResult(
                psw, account, cb, req2, result, code));
    }

    /**
     * Clears credentials and token and saves; the current network, networkInfos and recents stay
     * as they are.
     */
    public void logout() {
        this.account = "";
        this.passwordSig = "";
        this.accessToken = "";
        save();
    }

    /**
     * Only logs an error; nothing is sent.
     */
    public void multiColor(double[][] lightConfig, int period) {
        Log.e(TAG, "Not support multiColor");
    }

    /**
     * Dropped when the mesh is not connected. Otherwise requestOnOff runs on the task pool and
     * sends the command twice.
     */
    public void onOff(boolean onOff, NetworkConfig.IdEntity subject) {
        Log.d(TAG, "OnOff: " + onOff + ", dest: " + subject);
        if (!meshLink.isConnected()) {
            Log.d(TAG, "OnOff ignored for not connected mesh network.");
            return;
        }
        TaskPool.DefTaskPool().PushTask(() -> requestOnOff(subject, onOff));
    }

    /**
     * Looks up the name under the signed-in account and checks that the entry belongs to that
     * account.
     */
    public boolean ownsNetwork(String networkName) {
        String key = NetworkConfig.joinPair(account, networkName);
        NetworkInfo info = networkInfos.get(key);
        return info != null && info.account.equals(account);
    }

    /**
     * Replaces the target's item with a new one, pinned at the current time or unpinned with
     * pinUtc 0; lastAccessUtc of the new item is also now.
     */
    public void pinRecent(UniId targetId, boolean pin) {
        addRecentItem(new RecentItem(targetId, pin));
    }

    /**
     * Sends only the buildKey key, with the locale language; nothing is stored locally on success.
     */
    public void register(String accountName, String password, CBS.ProcCB1<Integer> cb) {
        if (cb == null)
            return;
        if (!checkInput(accountName, password, "123")) {
            Log.e(TAG, "Cannot register account, not valid: " + accountName);
            cb.Ret(CBS.PROC_PARAM_ERR, "password format error.", -1);
            return;
        }
        // The key is built from the account being registered, matching what login will later build
        // for it.
        String psw = buildKey(password, accountName);
        HttpApiPool.ApiRequest req = new HttpApiPool.ApiRequest(
                new HttpApiPool.ApiBase.ApiKey(1,
                        "easyAccount/newUsers/" + accountName,
                        2),
                new HashMap<String, Object>() {{
                    put("password", psw);
                    put("lang", Locale.getDefault().getLanguage());
                    put("ns", sdkKey); // sdk key
                }});
        apiClient.submit(req, (req2, result, code) -> onRegisterResult(psw, cb, req2, result, code));
    }

    /**
     * Always returns true, whether or not a config was stored; networkInfos is not touched.
     */
    public boolean removeLocalNetConfig(String account, String networkName) {
        SharedPreferences sp = context.getSharedPreferences("data", Activity.MODE_PRIVATE);
        String key = NetworkConfig.joinPair(account, networkName);
        SharedPreferences.Editor editor = sp.edit();
        String networkKey = "networkConfig." + key;
        if (sp.contains(networkKey)) {
            editor.remove(networkKey);
            editor.apply();
        }
        return true;
    }

    /**
     * Works for devices and groups alike. It throws IllegalArgumentException for a null subject or
     * an empty name, and a valid rename stamps and saves the network.
     */
    public void rename(NetworkConfig.IdEntity subject, String newName) {
        if (subject == null || TextUtils.isEmpty(newName)) {
            throw new IllegalArgumentException(
                    subject == null ? "subject == null" : "newName is empty!");
        }
        subject.name = newName;
        touchNetwork();
        save();
    }

    /**
     * Asks the mesh to reset the device. With clear, the device is also removed locally on the
     * task pool at once. Without it, removal waits for onDeviceReset, and after 15 s
     * onDeleteDeviceTimeout reports a device that is still present. The result is true when clear
     * is set or the mesh accepted the request.
     */
    public boolean resetAndDelDevice(NetworkConfig.Device dev, boolean clear) {
        boolean ret = false;
        if (dev != null) {
            boolean req = meshLink.resetDevice(dev);
            // Local removal with clear does not depend on whether the reset request was accepted.
            if (clear) {
                TaskPool.DefTaskPool().PushTask(() -> removeDeviceById(dev));
            } else {
                TaskPool.DefTaskPool().PushTask(() -> onDeleteDeviceTimeout(dev), 15 * 1000);
            }
            // With clear the call reports success even if the mesh request failed.
            ret = clear || req;
        }
        return ret;
    }

    /**
     * Loads the credentials, then the network named by "currentNetwork". When none is stored and
     * autoCreateNetwork is set, a default network is created instead. The network list and recents
     * are then loaded, and everything is saved back.
     */
    public void restore() {
        SharedPreferences sp = context.getSharedPreferences("data", Activity.MODE_PRIVATE);
        autoSync = sp.getBoolean("autoSync", autoSync);
        // Credentials are read before the network, because the NetworkConfig below is built with
        // the loaded account before its serialized state is applied.
        account = sp.getString("account.id", account);
        passwordSig = sp.getString("account.psw", passwordSig);
        accessToken = sp.getString("account.at", accessToken);
        // Invalid stored credentials are only logged; the stored network still loads.
        if (!checkInput(account, passwordSig, "123")) {
            Log.w(TAG, "No valid account and saved-network info: " +
                    "{ account: " + account + "}.");
        }
        // The stored "currentNetwork" value is the network key written by save(); "__DEFAULT__" is
        // used when it is absent.
        String network = sp.getString("currentNetwork", "__DEFAULT__");
        String config = sp.getString("networkConfig." + network, "");
        if (config.length() > 0) {
            Log.d(TAG, "Restoring network: " + network);
            currNetwork = new NetworkConfig(account, passwordSig, UiUtil.localString(R.string.oe_sdk_home));
            currNetwork.restore(config);
        } else {
            // The saveToLocal flag here is false; the save() at the end of restore persists the
            // new network.
            if (autoCreateNetwork) {
                createLocalNetwork(defaultNetworkName(), false);
            }
        }
        applyNetworkKey();
        // Without a current network (none stored and auto-create off) the network list and recents
        // are not loaded.
        if (currNetwork == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(sp.getString("networkList", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    NetworkInfo info = NetworkInfo.fromJson(obj);
                    if (info != null) {
                        networkInfos.put(info.getHashKey(), info);
                    }
                } else {
                    Log.w(TAG, "Cannot restore network list item, not a json object.");
                }
            }
            // The current network is added to the list if it is missing, so getLocalNetworkList
            // always contains it after restore.
            boolean isCurrNet = false;
            for (NetworkInfo info : networkInfos.values()) {
                if (info.getHashKey().equals(currNetwork.getKey())) {
                    isCurrNet = true;
                    break;
                }
            }
            if (!isCurrNet) {
                NetworkInfo currInfo = currNetwork.toNetworkInfo();
                networkInfos.put(currInfo.getHashKey(), currInfo);
            }
            array = new JSONArray(sp.getString("recent", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    RecentItem item = RecentItem.fromJson(obj);
                    if (item != null) {
                        // Recents are kept only for targets that still exist in the current
                        // network.
                        if (getDevice(item.targetId) != null || getGroup(item.targetId) != null) {
                            recentItems.put(item.targetId, item);
                        }
                    }
                } else {
                    Log.w(TAG, "Cannot restore recent list item, not a json object.");
                }
            }
            // Writes the merged list and trimmed recents back; a JSON error above skips this save.
            save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses netConfig into a new network and records it in networkInfos. With switchTo it becomes
     * current, with fresh recents and its key applied; otherwise it is only written to
     * preferences. Returns false when netConfig is not a JSON object.
     */
    public boolean restoreNetworkConfig(String netConfig, boolean switchTo) {
        boolean ok;
        try {
            JSONObject obj = new JSONObject(netConfig);
            NetworkConfig newNet = new NetworkConfig("UNKNOWN", "UNKNOWN", "UNKNOWN");
            newNet.restore(obj.toString());
            NetworkInfo info = newNet.toNetworkInfo();
            networkInfos.put(info.getHashKey(), info);
            if (switchTo) {
                currNetwork = newNet;
                refreshRecent();
                applyNetworkKey();
            } else {
                saveNetworkConfig(newNet);
            }
            listeners.broadcast(lsnr -> notifyNetworkCreated(info, lsnr));
            save();
            ok = true;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Restored network is not valid...");
            ok = false;
        }
        return ok;
    }

    /**
     * Writes everything through one editor: credentials, autoSync, and the current network under
     * both "currentNetwork" and its "networkConfig." key. The network list and the recents follow.
     * Configs of other networks are written only by saveNetworkConfig and setNetworkName.
     */
    public void save() {
        SharedPreferences sp = context.getSharedPreferences("data", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("autoSync", autoSync);
        editor.putString("account.id", account);
        editor.putString("account.psw", passwordSig);
        editor.putString("account.at", accessToken);
        // Without a current network, the previously stored "currentNetwork" value stays in
        // preferences.
        if (currNetwork != null) {
            editor.putString("currentNetwork", currNetwork.getKey());
            editor.putString("networkConfig." + currNetwork.getKey(), currNetwork.serialize());
            Log.d(TAG, "Saving network: " + currNetwork.getKey() + ": " + currNetwork.serialize());
        }
        JSONArray array = new JSONArray();
        for (NetworkInfo info : networkInfos.values()) {
            JSONObject obj = info.toJson();
            if (obj != null) {
                array.put(obj);
            }
        }
        editor.putString("networkList", array.toString());
        array = new JSONArray();
        for (RecentItem item : recentItems.values()) {
            JSONObject obj = item.toJson();
            if (obj != null) {
                array.put(obj);
            }
        }
        editor.putString("recent", array.toString());
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Scans for bridges for the given time; there is no matching stop call (stopScanBridges only
     * logs).
     */
    public void scanBridges(long timeOutMs) {
        meshLink.scanBle(timeOutMs);
    }

    public void scanNewDevice(long timeOutMs) {
        meshLink.scanDevices(timeOutMs);
    }

    /**
     * Requires exactly 4, 6 and 3 bytes, else it throws IllegalArgumentException. The send itself
     * runs on the task pool.
     */
    public void sendTransData(NetworkConfig.IdEntity destination, byte[] data1_3,
            byte[] data4_8, byte[] data9_10) {
        Log.d(TAG, "Send trans data: { data1_3: " + Hex.encodeHexStr(data1_3) + "}, " + destination);
        Log.d(TAG, "Send trans data: { data4_8: " + Hex.encodeHexStr(data4_8) + "}, " + destination);
        Log.d(TAG, "Send trans data: { data9_10: " + Hex.encodeHexStr(data9_10) + "}, " + destination);
        if (data1_3 == null || data4_8 == null || data9_10 == null || data1_3.length != 4
                || data4_8.length != 6 || data9_10.length != 3) {
            throw new IllegalArgumentException("Cannot send trans data, check params");
        }
        // sendTransCmd receives the 6-byte array in its first payload slot and the 4-byte array in
        // its second. The first block thus fills bytes 4–9, and the second payload is exactly 6
        // bytes.
        TaskPool.DefTaskPool().PushTask(() -> sendTransCmd(destination, data4_8, data1_3, data9_10));
    }

    /**
     * Same as login.
     */
    @Deprecated
    public void setAccount(String account, String password, CBS.ProcCB1<Integer> cb) {
        login(account, password, cb);
    }

    /**
     * Persists the flag and, when enabling, restarts the sync timer.
     */
    public void setAutoUploadAndSync(boolean enable) {
        autoSync = enable;
        Log.i(TAG, "Set auto sync: " + enable);
        save();
        if (autoSync) {
            syncTimer.restart();
        }
    }

    /**
     * Renames the current network and re-keys its networkInfos entry, then stamps and saves; a
     * name failing netReg returns false unchanged.
     */
    public boolean setCurrNetName(String newName) {
        if (newName == null || !netReg.matcher(newName).matches()) {
            Log.e(TAG, "newName not valid.");
            return false;
        }
        // The old key is removed before the name changes, because getKey is built from the name.
        networkInfos.remove(currNetwork.getKey());
        currNetwork.name = newName;
        networkInfos.put(currNetwork.getKey(), currNetwork.toNetworkInfo());
        touchNetwork();
        return true;
    }

    /**
     * Writes any target into a slot, masked to 16 bits; for example, -1 becomes 0xFFFF (65535). No
     * request is sent if the slot already holds the target or the same device/target is in flight.
     * Returns false only for an index outside the slot array.
     */
    public synchronized boolean setDeviceGroupItem(NetworkConfig.Device dev, int idx,
            int targetId) {
        boolean ret = true;
        // Replies and timeouts compare against this masked value, so callers must not expect the
        // raw target back.
        int target = targetId & 0x0FFFF;
        if (dev.groups != null && dev.groups.length > idx) {
            // Already-set slots return true without any mesh traffic or callback.
            if (dev.groups[idx] == (target & 0x0FFFF)) {
                Log.i(TAG, "No need to set group item because it's already set, idx: " + idx + ", target: " + target);
            } else if (settingItem != null && settingItem.first != null
                    && settingItem.first.equals(dev) && settingItem.second == target) {
                Log.i(TAG, "Already setting, idx: " + idx + ", target: " + target);
            } else {
                // A new request replaces any different one still recorded, whose timeout will then
                // find no match.
                settingItem = new Pair<>(dev, target);
                meshLink.setGroupItem(dev.shortId, target, idx);
                TaskPool.DefTaskPool().PushTask(() -> onGroupItemTimeout(dev, target, idx), 5 * 1000);
            }
        } else {
            Log.e(TAG, "Cannot set group item because position not valid: " + idx +
                    ", max: " + (dev.groups != null ? dev.groups.length : null));
            ret = false;
        }
        return ret;
    }

    /**
     * Renames a network by account and old name. The current network goes through setCurrNetName;
     * any other is renamed in networkInfos and, when stored locally, in preferences. Returns false
     * when the old name is unknown, the new name is taken or invalid, or the stored config does
     * not restore.
     */
    public boolean setNetworkName(String account, final String oldNetName, String newName) {
        boolean ret = true;
        String oldKey = NetworkConfig.joinPair(account, oldNetName);
        // The current network is matched by key, whatever account argument was given for it.
        if (this.currNetwork.getKey().equals(oldKey)) {
            ret = setCurrNetName(newName);
        } else {
            String newKey = NetworkConfig.joinPair(account, newName);
            NetworkInfo info = networkInfos.get(oldKey);
            // The checks run in order: old name exists, new name is free, new name matches netReg.
            if (networkInfos.get(oldKey) == null) {
                Log.e(TAG, "Network of oldNetName not exist.");
                ret = false;
            } else if (networkInfos.get(newKey) != null) {
                Log.e(TAG, "Network of newName already exist.");
                ret = false;
            } else if (newName == null || !netReg.matcher(newName).matches()) {
                Log.e(TAG, "newName not valid.");
                ret = false;
            } else {
                info.network = newName;
                SharedPreferences sp = context.getSharedPreferences("data", Activity.MODE_PRIVATE);
                String config = sp.getString("networkConfig." + oldKey, "");
                if (config.length() > 0) {
                    Log.d(TAG, "Restoring local network for renaming: " + oldKey);
                    // The stored config is loaded into a fresh object, renamed and stamped. It is
                    // written under the new key, and the old key is removed afterwards.
                    NetworkConfig networkConfig = new NetworkConfig(account, "123123123", oldNetName);
                    if (!networkConfig.restore(config)) {
                        Log.e(TAG, "Network config not valid, maybe some unknown error occurs.");
                        return false;
                    }
                    networkConfig.name = newName;
                    networkConfig.lastChangeUtc = System.currentTimeMillis();
                    sp.edit().putString("networkConfig." + newKey, networkConfig.serialize()).apply();
                    sp.edit().remove("networkConfig." + oldKey).apply();
                    info = networkConfig.toNetworkInfo();
                }
                networkInfos.remove(oldKey);
                networkInfos.put(newKey, info);
            }
        }
        return ret;
    }

    /**
     * Only logs; scanning stops on its own.
     */
    public void stopScanBridges() {
        Log.w(TAG, "We just auto stop scan bridges");
    }

    public void stopScanNewDevice() {
        Log.w(TAG, "We just auto stop scan devices");
    }

    /**
     * Fails when the network is not stored locally, when an association is pending, or when its
     * stored config cannot be restored. Switching to the network that is already current returns
     * true and changes nothing. Nothing is saved here, so "currentNetwork" in preferences changes
     * only on the next save().
     */
    public boolean switchToLocalNetwork(String account, String networkName) {
        boolean ret = true;
        if (!existLocal(account, networkName)) {
            Log.w(TAG, "Cannot switch network not exist local.");
            ret = false;
        } else if (associatingDevice() != null) {
            Log.w(TAG, "Cannot switch network associating device: " + associatingDevice());
            ret = false;
        } else {
            // Keys are compared as joinPair strings, so the same network name under another
            // account counts as a different network.
            String switchKey = NetworkConfig.joinPair(account, networkName);
            String oldKey = currNetwork != null ? this.currNetwork.getKey() : "\0";
            if (!oldKey.equals(switchKey)) {
                String config = getNetworkConfig(account, null, networkName);
                if (config.length() > 0) {
                    Log.d(TAG, "Restoring local network: " + switchKey);
                    NetworkConfig newNet = new NetworkConfig(account, "123123123", networkName);
                    if (!newNet.restore(config)) {
                        Log.w(TAG, "Cannot switch local network not restored.");
                        ret = false;
                    } else {
                        this.currNetwork = newNet;
                        applyNetworkKey();
                        refreshRecent();
                        // Listeners get onNetworkListChanged rather than onNetworkCreate for a
                        // switch.
                        this.listeners.broadcast(ManagerLsnrI::onNetworkListChanged);
                    }
                } else {
                    Log.w(TAG, "Cannot switch local network whose config is not valid.");
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Starts one getNetworkList per account appearing in networkInfos, plus the signed-in account.
     * Results are combined by mergeNetworkList, whose last callback replaces networkInfos.
     */
    public void updateNetworkList() {
        final Map<String, NetworkInfo> merged = new HashMap<>();
        final Map<String, NetworkInfo> maxInfos = new HashMap<>();
        List<NetworkInfo> local = getLocalNetworkList();
        for (NetworkInfo item : local) {
            // For accounts other than the signed-in one, credentials come from the entry with the
            // highest lastUploadUtc; for example, uploads at 100 and 300 choose the 300 entry.
            NetworkInfo maxItem = maxInfos.get(item.account);
            if (maxItem != null) {
                if (maxItem.lastUploadUtc >= item.lastUploadUtc) {
                    continue;
                }
            }
            maxInfos.put(item.account, item);
        }
        // The signed-in account always uses the current credentials, overriding any entry picked
        // above.
        NetworkInfo item = new NetworkInfo();
        item.account = this.account;
        item.password = passwordSig;
        maxInfos.put(this.account, item);
        // Counts requests started; mergeNetworkList decrements it and commits when it reaches
        // zero.
        AtomicInteger count = new AtomicInteger(0);
        for (NetworkInfo info : maxInfos.values()) {
            count.incrementAndGet();
            Log.d(TAG, "updating list: " + info);
            getNetworkList(info.account, info.password, (code, reason, got) -> mergeNetworkList(merged, info, local, count, code, reason, got));
        }
    }

    /**
     * The stored key is sent as the old password.
     */
    public void updatePsw(String account, String password, CBS.ProcCB1<Integer> cb) {
        updatePassword(account, password, getPasswordSig(), false, cb);
    }

    /**
     * A validation code replaces the old password; local credentials are not changed on success.
     */
    public void updatePsw(String account, String password, String validateCode,
            CBS.ProcCB1<Integer> cb) {
        updatePassword(account, password, validateCode, true, cb);
    }

    /**
     * Uploads the serialized config from preferences (kept up to date by save()), adding
     * credentials and the current upload/update times. Completion goes to onQrCodeResult. A
     * network with no stored config is refused with PROC_PARAM_ERR.
     */
    public void uploadNetwork(String account, String password, String networkName, CBS.ProcCB1<String> cb) {
        if (cb == null)
            return;
        String psw = password;
        // For the signed-in account, the stored key replaces the given password.
        if (account.equals(this.account)) {
            psw = passwordSig;
        }
        if (!checkInput(account, psw, networkName)) {
            cb.Ret(CBS.PROC_PARAM_ERR, "account / psw / networkName error.", null);
            return;
        }
        String key = NetworkConfig.joinPair(account, networkName);
        // The current network records the key used for the upload, and the next save persists it.
        if (currNetwork.getKey().equals(key)) {
            currNetwork.password = psw;
        }
        // Loads the config from preferences for the account/network pair; an empty result means
        // nothing is stored locally.
        String config = getNetworkConfig(account, psw, networkName);
        if (config.equals("")) {
            Log.w(TAG, "Cannot upload network, because not exist local.");
            cb.Ret(CBS.PROC_PARAM_ERR, "Network not exist local...", null);
            return;
        }
        JSONObject obj = null;
        try {
            // A stored config that is not valid JSON ends in the catch below with PROC_FAILED.
            obj = new JSONObject(config);
            obj.put("password", psw);
            obj.put("account", account);
            obj.put("lastUploadUtc", System.currentTimeMillis());
            obj.put("lastUpdateUtc", System.currentTimeMillis());
            String body = obj.toString();
            String finalPsw = psw;
            HttpApiPool.ApiRequest req = new HttpApiPool.ApiRequest(
                    new HttpApiPool.ApiBase.ApiKey(1,
                            "easyAccount/users/" + account + "/networks/" + encodeUtf8Hex(networkName),
                            2),
                    new HashMap<String, Object>() {{
                        put("password", finalPsw);
                        put("accessToken", Manager.this.accessToken);
                        put("ns", sdkKey); // sdk key
                        put("network", body);
                    }});
            // The exact body sent is passed on, so onQrCodeResult can restore the same content
            // locally.
            apiClient.submit(req, (req2, result, code) -> {
                onQrCodeResult(account, finalPsw, networkName, body, cb, req2, result, code);
            });
        } catch (JSONException e) {
            e.printStackTrace();
            cb.Ret(CBS.PROC_FAILED, "Saved config data error...", null);
        }
    }

    /**
     * Sends the validation code for an account being registered; without a callback nothing is
     * sent.
     */
    public void validateRegister(String account, String validateCode, CBS.ProcCB1<Integer> cb) {
        if (cb == null)
            return;
        // "123456" always matches pswReg and "123" always matches netReg, so only the account
        // format is checked.
        if (!checkInput(account, "123456", "123")) {
            Log.e(TAG, "Cannot validate register account/password, not valid");
            cb.Ret(CBS.PROC_PARAM_ERR, "password/account format error.", -1);
            return;
        }
        HttpApiPool.ApiRequest req = new HttpApiPool.ApiRequest(
                new HttpApiPool.ApiBase.ApiKey(1,
                        "easyAccount/newUsers/" + account,
                        3),
                new HashMap<String, Object>() {{
                    put("ns", sdkKey);
                    put("checkCode", validateCode);
                }});
        apiClient.submit(req, (req2, result, code) ->
                onValidateRegisterResult(cb, req2, result, code));
    }

    /**
     * Result codes read from HttpApiPool responses; resolveResult accepts a response only when its
     * code equals OK.
     */
    public static final class RspCode {
        public static final int OK = 0;
        public static final int NOT_EXIST = 100;
        public static final int ALREADY_EXIST = 101;
        public static final int PARAM_ERR = 200;
        public static final int PSW_ERR = 210;
        public static final int VERIFY_CODE_ERROR = 220;
        public static final int CAPTCHA_CODE_ERROR = 221;
        public static final int ACCESS_TOKEN_REQUIRED = 420;
        /**
         * resolveResult broadcasts onTokenInvalid when a response carries this code.
         */
        public static final int ACCESS_TOKEN_INVALID = 421;
        public static final int INTERNAL_ERR = 500;
        public static final int SERVER_BUSY = 501;
    }

    /**
     * No-op implementation of every callback, so subclasses override only the events they use.
     */
    public static class ManagerLsnr implements ManagerLsnrI {
        @Override
        public void onNetworkCreate(NetworkInfo info) {

        }

        @Override
        public void onAutoSyncFailed(NetworkInfo info) {

        }

        @Override
        public void onConnect(boolean connected, boolean isSwitching) {

        }

        @Override
        public void onNetworkDel(NetworkInfo info) {

        }

        @Override
        public void onNetworkListChanged() {

        }

        @Override
        public void onPureData(int fromID, int destID, byte[] data) {

        }

        @Override
        public void onReadCmd(int fromID, int devID, CommandBuilder.Attribute att) {

        }

        @Override
        public void onRecentChanged() {

        }

        @Override
        public void onGroupAdd(NetworkConfig.Group g) {

        }

        @Override
        public void onGroupChanged(NetworkConfig.Group g) {

        }

        @Override
        public void onGroupDel(NetworkConfig.Group g) {

        }

        @Override
        public void onGroupItemChanged(NetworkConfig.Device dev, NetworkConfig.Group g,
                boolean adding, boolean finished) {

        }

        @Override
        public void onDevAdd(NetworkConfig.Device d) {

        }

        @Override
        public void onDevAddFailed(NetworkConfig.Device d) {

        }

        @Override
        public void onDevChanged(NetworkConfig.Device d) {

        }

        @Override
        public void onDevDel(NetworkConfig.Device d2del) {

        }

        @Override
        public void onDevDelFailed(NetworkConfig.Device dev) {

        }

        @Override
        public void onDevFound(NetworkConfig.Device found, double rssi) {

        }

        @Override
        public void onTokenInvalid() {

        }
    }

    /**
     * One recent-list entry per target UniId. Equality and hash use only targetId, while ordering
     * also considers pin and access times.
     */
    public static class RecentItem implements Comparable {
        public long lastAccessUtc = System.currentTimeMillis();
        public long pinUtc = 0;
        public UniId targetId;

        /**
         * Used only by fromJson, which then sets targetId.
         */
        private RecentItem() {
        }

        public RecentItem(UniId targetId) {
            this.targetId = targetId;
        }

        /**
         * A pinned item gets pinUtc = now; an unpinned one keeps 0, which sorts after every pinned
         * item.
         */
        public RecentItem(UniId targetId, boolean pin) {
            this.targetId = targetId;
            if (pin) {
                pinUtc = System.currentTimeMillis();
            }
        }

        /**
         * Returns null when "targetId" is missing; missing times keep the defaults (creation time
         * and 0).
         */
        public static final RecentItem fromJson(JSONObject obj) {
            RecentItem ret = new RecentItem();
            try {
                ret.targetId = new UniId(obj.getString("targetId"));
                ret.lastAccessUtc = obj.optLong("lastAccessUtc", ret.lastAccessUtc);
                ret.pinUtc = obj.optLong("pinUtc", ret.pinUtc);
            } catch (JSONException e) {
                e.printStackTrace();
                ret = null;
                Log.e(TAG, "Cannot restore NetworkInfo from json: " + obj);
            }
            return ret;
        }

        /**
         * Returns a negative value when this item sorts first. Items with the same target give 0.
         * Otherwise the larger pinUtc comes first, then the larger lastAccessUtc, then UniId
         * order. For example, pins at 200 and 100 put the 200 item first.
         */
        public int compare(RecentItem o) {
            int compare = 1;
            if (this.targetId.equals(o.targetId)) {
                compare = 0;
            } else {
                // diff is the other item's time minus this one's, so a non-positive value means
                // this item is newer or pinned later.
                long diff = o.pinUtc - pinUtc;
                if (diff != 0) {
                    // 比较是否置顶，置顶的排在前面
                    if (diff <= 0) {
                        compare = -1;
                    }
                } else {
                    // Reached only when both pin times are equal, including both unpinned.
                    diff = o.lastAccessUtc - lastAccessUtc;
                    if (diff != 0) {
                        // 比较最后访问时间，最近访问的在前面
                        if (diff <= 0) {
                            compare = -1;
                        }
                    } else {
                        // 否则按各自ID进行排序
                        compare = this.targetId.compareTo(o.targetId);
                    }
                }
            }
            return compare;
        }

        /**
         * Returns null if serialization fails; save() skips null entries.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("targetId", targetId.toString());
                obj.put("lastAccessUtc", lastAccessUtc);
                obj.put("pinUtc", pinUtc);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Cannot make NetworkInfo to json: " + obj);
                obj = null;
            }
            return obj;
        }

        /**
         * Raw Comparable; any argument that is not a RecentItem throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return compare((RecentItem) o);
        }

        /**
         * Consistent with hashCode: only targetId counts.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof RecentItem && this.targetId.equals(
                    ((RecentItem) obj).targetId);
        }

        @Override
        public int hashCode() {
            return targetId.hashCode();
        }

        @Override
        public String toString() {
            return "{" +
                    " targetId: " + targetId +
                    ", lastAccessUtc: " + lastAccessUtc +
                    ", pinUtc: " + pinUtc +
                    "}";
        }
    }

    /**
     * Summary of a network for lists and sync bookkeeping. Identity is the account/network pair,
     * so entries differing only in password or timestamps are equal.
     */
    public static class NetworkInfo {
        public long createUtc = 0;
        /**
         * 0 means never uploaded; mergeNetworkList sets -1 for an account whose server list could
         * not be fetched.
         */
        public long lastUploadUtc = 0;
        public String account = "";
        public String password = "";
        public String network = "";
        /**
         * Compared with lastUploadUtc by autoSyncAll; touchNetwork updates it for the current
         * network.
         */
        public long lastChangeUtc;

        private NetworkInfo() {
        }

        public NetworkInfo(
                String account,
                String password,
                String network,
                long createUtc,
                long lastUploadUtc,
                long lastChangeUtc) {
            this.account = account;
            this.password = password;
            this.network = network;
            this.createUtc = createUtc;
            this.lastUploadUtc = lastUploadUtc;
            this.lastChangeUtc = lastChangeUtc;
        }

        /**
         * account, password and network are required; otherwise null is returned. Missing times
         * keep their defaults.
         */
        static final NetworkInfo fromJson(JSONObject obj) {
            NetworkInfo info = new NetworkInfo();
            try {
                info.account = obj.getString("account");
                info.password = obj.getString("password");
                info.network = obj.getString("network");
                info.createUtc = obj.optLong("createUtc", info.createUtc);
                info.lastUploadUtc = obj.optLong("lastUploadUtc", info.lastUploadUtc);
                info.lastChangeUtc = obj.optLong("lastChangeUtc", info.lastChangeUtc);
            } catch (JSONException e) {
                Log.e(TAG, "Cannot restore NetworkInfo from json: " + obj);
                e.printStackTrace();
                info = null;
            }
            return info;
        }

        /**
         * Returns null if serialization fails; save() skips null entries.
         */
        JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("account", account);
                obj.put("password", password);
                obj.put("network", network);
                obj.put("createUtc", createUtc);
                obj.put("lastUploadUtc", lastUploadUtc);
                obj.put("lastChangeUtc", lastChangeUtc);
            } catch (JSONException e) {
                Log.e(TAG, "Cannot make NetworkInfo to json: " + obj);
                e.printStackTrace();
                obj = null;
            }
            return obj;
        }

        /**
         * Consistent with hashCode: both depend only on getHashKey().
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof NetworkInfo && getHashKey().equals(
                    ((NetworkInfo) obj).getHashKey());
        }

        /**
         * Same joinPair form used as the networkInfos key and the preference key suffix.
         */
        public String getHashKey() {
            return NetworkConfig.joinPair(account, network);
        }

        @Override
        public int hashCode() {
            return getHashKey().hashCode();
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * Events broadcast through listeners.
     */
    public interface ManagerLsnrI {
        void onNetworkCreate(NetworkInfo info);

        void onAutoSyncFailed(NetworkInfo info);

        /**
         * Calls from meshListener always pass isSwitching as false.
         */
        void onConnect(boolean connected, boolean isSwitching);

        void onNetworkDel(NetworkInfo info);

        void onNetworkListChanged();

        void onPureData(int fromID, int destID, byte[] data);

        /**
         * The attribute comes from frames whose two-byte header is 0xBB66.
         */
        void onReadCmd(int fromID, int destID, CommandBuilder.Attribute att);

        void onRecentChanged();

        void onGroupAdd(NetworkConfig.Group g);

        void onGroupChanged(NetworkConfig.Group g);

        void onGroupDel(NetworkConfig.Group g);

        /**
         * finished true comes from a confirmed mesh reply via setGroupItemLocal, with adding true
         * unless the slot was cleared. Timeouts send finished false, with adding true only for a
         * timed-out add.
         */
        void onGroupItemChanged(NetworkConfig.Device dev, NetworkConfig.Group g, boolean adding,
                boolean finished);

        void onDevAdd(NetworkConfig.Device d);

        void onDevAddFailed(NetworkConfig.Device d);

        void onDevChanged(NetworkConfig.Device d);

        void onDevDel(NetworkConfig.Device d2del);

        void onDevDelFailed(NetworkConfig.Device dev);

        void onDevFound(NetworkConfig.Device found, double rssi);

        /**
         * Fired by resolveResult whenever the server answers with ACCESS_TOKEN_INVALID, for any
         * request.
         */
        void onTokenInvalid();
    }
}
