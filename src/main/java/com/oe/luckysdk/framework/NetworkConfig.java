/*
 * Holds one network's name, credentials, key, timestamps, devices and groups in memory, and turns
 * them into a JSON string and back. serialize writes each device and group through its toJson plus
 * the scalar fields. restore reads that shape back through Device.fromJson and Group.fromJson,
 * adding each entry to its map and to two mirrored short-id maps through bindShortId. The devices
 * and groups maps are locked on themselves while either method walks them, and getKey builds an
 * account|name string through joinPair.
 */
package com.oe.luckysdk.framework;

import android.util.Log;

import com.oe.luckysdk.utils.Hex;
import com.oe.luckysdk.utils.Util;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class NetworkConfig {

    public String name = "Home";
    public String account = null;
    public String password = null;
    /**
     * A random 64-bit value printed as uppercase hex, zero-padded to at least 8 digits; a negative
     * long prints all 16.
     */
    public String netKey = String.format(Locale.getDefault(), "%08X", new SecureRandom().nextLong());

    /**
     * Timestamps are milliseconds since the epoch. lastUpdateUtc starts equal to createUtc, and
     * lastUploadUtc stays 0 until a restored value replaces it.
     */
    long createUtc = System.currentTimeMillis();
    long lastUpdateUtc = createUtc;
    long lastUploadUtc = 0;
    long lastChangeUtc = System.currentTimeMillis();
    boolean firstInit = true;

    Map<UniId, Device> devices = new HashMap<UniId, Device>();

    Map<UniId, Group> groups = new HashMap<UniId, Group>();

    /**
     * These two maps mirror each other and are filled only by bindShortId. A short id bound twice
     * points to the latest id, while the earlier id keeps its own entry.
     */
    Map<Integer, UniId> idByShortId = new HashMap<Integer, UniId>();
    Map<UniId, Integer> shortIdById = new HashMap<UniId, Integer>();

    public static String joinPair(String account, String name) {
        // Plain concatenation, so a null account gives "null|Home".
        return account + "|" + name;
    }

    public NetworkConfig(final String account, final String password, final String name){
        this.account = account;
        this.password = password;
        this.name = name;
    }

    Manager.NetworkInfo toNetworkInfo() {
        return new Manager.NetworkInfo(account, password, name, createUtc, lastUploadUtc, lastChangeUtc);
    }

    public static class Device extends IdEntity {
        /**
         * The default 24 zero slots count as no groups in groupCount. fromJson replaces the array
         * with one sized to the stored list.
         */
        int[] groups = new int[24];
        int deviceType = -1;

        /**
         * Null until set or restored. toJson writes "00" for null, so after a round trip it
         * becomes the one-byte array {0}.
         */
        byte[] dhmKey = null;

        public boolean onOff = false;

        /**
         * Writes type big-endian into bytes 2-3 of a random id, where MeshManager reads a found
         * device's type, so type 0x0102 puts 0x01, 0x02 there. The other 14 bytes stay random.
         */
        public Device(int shortId, String name, int type) {
            this.shortId = shortId;
            this.name = name;

            this.id = UniId.random();
            byte[] bytes = this.id.toBytes();
            // The BufProcessor writes into the same array returned by toBytes, and that array is
            // then read back into a new UniId.
            new BufProcessor(bytes, 2).writeShort((short)type);
            this.id = new UniId(bytes);
        }

        public Device(UniId id, String name) {
            // deviceType also stays -1 here until set.
            this.shortId = -1;
            this.name = name;

            this.id = id;
        }

        /**
         * The keys shortId, name, id, type and groups are required: a missing one throws
         * JSONException and the method returns null. A malformed id makes UUID parsing throw
         * IllegalArgumentException, which is not caught here. onOff, dhmKey and data fall back to
         * defaults.
         */
        static Device fromJson(JSONObject json) {
            Device device = null;
            try {
                // Type -1 only fills the random id, which the next line replaces.
                device = new Device(json.getInt("shortId"), json.getString("name"), -1);
                device.id = new UniId(json.getString("id"));
                device.deviceType = json.getInt("type");
                device.onOff = json.optBoolean("onOff", device.onOff);
                device.dhmKey = Hex.decodeHex((json.optString("dhmKey", "00")).toCharArray());
                JSONArray arr = json.getJSONArray("groups");
                device.groups = new int[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    device.groups[i] = arr.getInt(i);
                }
                device.data = Hex.decodeHex((json.optString("data", "00")).toCharArray());
                // Shorter data is zero-padded to 16 bytes, so a missing "data" key (decoded from
                // "00") becomes 16 zero bytes. Longer data is kept as is.
                if (device.data.length < DEVICE_DATA_LEN) {
                    byte[] temp = new byte[DEVICE_DATA_LEN];
                    System.arraycopy(device.data, 0, temp, 0, device.data.length);
                    device.data = temp;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                device = null;
            }
            return device;
        }

        JSONObject toJson() {
            JSONObject json = null;
            try {
                json = new JSONObject();
                json.put("shortId", shortId);
                json.put("type", deviceType);
                json.put("name", name);
                json.put("id", id.toString());
                json.put("onOff", onOff);
                json.put("dhmKey", dhmKey != null ? Hex.encodeHexStr(dhmKey) : "00");

                JSONArray arr = new JSONArray();
                // Every slot is written, so an untouched 24-slot array restores as 24 entries and
                // groupCount still reports 0.
                for (int i = 0; i < groups.length; i++) {
                    arr.put(groups[i]);
                }
                json.put("groups", arr);

                json.put("data", data != null ? Hex.encodeHexStr(data) : "00");
            } catch (JSONException ex) {
                ex.printStackTrace();
                json = null;
            }
            return json;
        }

        Util.RateLimiter readOnOffLimiter = new Util.RateLimiter(30 * 1000);

        public int groupCount() {
            // Length 24 is read as the unfilled default, so a device that holds exactly 24 groups
            // also reports 0.
            return groups == null || groups.length == 24 ? 0 : groups.length;
        }

        public int type() {
            return deviceType;
        }

        private static final int DEVICE_DATA_LEN = 16;

        byte[] data = new byte[DEVICE_DATA_LEN];

        public boolean supportOnOff() {
            return true;
        }
        public boolean supportDetailControl() {
            return true;
        }
        public boolean existWhite() {
            return true;
        }
        public boolean existTemperature() {
            return true;
        }
        public boolean existRGB() {
            return true;
        }

        public int getGIO() {
            // Returns the first data byte as a signed value, so 0xFF gives -1.
            return data != null ? data[0] : 0x00;
        }

        @Override
        public String toString() {
            JSONObject json = toJson();
            // Gives null instead of text when toJson failed.
            return json == null ? null : json.toString();
        }
    }

    public static class Group extends IdEntity {
        public Group(int shortId, String name) {
            this.shortId = shortId;
            this.name = name;

            // A new group gets a random id; fromJson overwrites it with the stored one.
            this.id = UniId.random();
        }

        static Group fromJson(JSONObject json) {
            Group group = null;
            try {
                group = new Group(json.getInt("shortId"), json.getString("name"));
                group.id = new UniId(json.getString("id"));

            } catch (JSONException ex) {
                ex.printStackTrace();
                group = null;
            }
            return group;
        }

        JSONObject toJson() {
            JSONObject json = null;
            try {
                json = new JSONObject();
                json.put("shortId", shortId);
                json.put("name", name);
                json.put("id", id.toString());

            } catch (JSONException ex) {
                ex.printStackTrace();
                json = null;
            }
            return json;
        }

        @Override
        public String toString() {
            JSONObject json = toJson();
            return json == null ? null : json.toString();
        }
    }

    public static abstract class IdEntity {
        public UniId id = new UniId(0, 0);
        public int shortId = 0;
        public String name = "Light";
    }

    String getKey() {
        return joinPair(this.account, this.name);
    }

    void bindShortId(final UniId id, int shortId) {
        // Writes both directions, so a lookup by id or by short id finds the pair. restore calls
        // this for each parsed device and group.
        this.shortIdById.put(id, shortId);
        this.idByShortId.put(shortId, id);
    }

    // storage
    boolean restore(String json) {
        boolean success = false;
        JSONObject obj = null;
        try {
            success = true;
            obj = new JSONObject(json);
            Log.d(NetworkConfig.class.getSimpleName(), "Restore network config  from storage: " + obj.optString("name"));
            // Entries are added to the existing maps without clearing them, so restoring twice
            // merges both sets and a repeated id replaces the older entry. Non-object entries, and
            // entries that fromJson rejects, are skipped.
            JSONArray devices = obj.optJSONArray("devices");
            if (devices != null && devices.length() > 0) {
                synchronized (this.devices) {
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject deviceObj = devices.optJSONObject(i);
                        if (deviceObj == null) {
                            continue;
                        }
                        Device device = Device.fromJson(deviceObj);
                        if (device != null) {
                            bindShortId(device.id, device.shortId);
                            this.devices.put(device.id, device);
                        }
                    }
                }
            }
            JSONArray groups = obj.optJSONArray("groups");
            if (groups != null && groups.length() > 0) {
                synchronized (this.groups) {
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject groupObj = groups.optJSONObject(i);
                        if (groupObj == null) {
                            continue;
                        }
                        Group group = Group.fromJson(groupObj);
                        if (group != null) {
                            bindShortId(group.id, group.shortId);
                            this.groups.put(group.id, group);
                        }
                    }
                }
            }

            // name is the only required top-level key. If it is absent the method returns false,
            // but the devices and groups read above stay in the maps.
            this.name = obj.getString("name");
            // optString gives "" for an absent account, password or netKey, replacing the values
            // set in the constructor.
            this.account = obj.optString("account");
            this.password = obj.optString("password");
            this.netKey = obj.optString("netKey");
            // Absent timestamps keep their current values, while an absent firstInit resets to
            // true.
            this.createUtc = obj.optLong("createUtc", this.createUtc);
            this.lastUploadUtc = obj.optLong("lastUploadUtc", this.lastUploadUtc);
            this.lastChangeUtc = obj.optLong("lastChangeUtc", this.lastChangeUtc);
            this.lastUpdateUtc = obj.optLong("lastUpdateUtc", this.lastUpdateUtc);

            this.firstInit = obj.optBoolean("firstInit", true);
        } catch (JSONException ex) {
            ex.printStackTrace();
            success = false;
            Log.e(NetworkConfig.class.getSimpleName(), "Failed to restore network config.");
        }
        return success;
    }

    String serialize() {
        String json = null;
        try {
            JSONObject obj = new JSONObject();
            {
                JSONArray arr = new JSONArray();
                synchronized (this.devices) {
                    // Follows HashMap order, so device order in the output can differ between
                    // runs.
                    for (Device device : this.devices.values()) {
                        JSONObject deviceObj = device.toJson();

                        arr.put(deviceObj);
                    }
                }
                obj.put("devices", arr);
            }
            {
                JSONArray arr = new JSONArray();
                synchronized (this.groups) {
                    for (Group group : this.groups.values()) {
                        JSONObject groupObj = group.toJson();

                        arr.put(groupObj);
                    }
                }
                obj.put("groups", arr);
            }
            obj.put("name", name);
            obj.put("password", password);
            obj.put("account", account);
            obj.put("netKey", netKey);

            obj.put("firstInit", this.firstInit);
            obj.put("createUtc", this.createUtc);
            obj.put("lastUploadUtc", this.lastUploadUtc);
            obj.put("lastChangeUtc", this.lastChangeUtc);
            obj.put("lastUpdateUtc", this.lastUpdateUtc);

            json = obj.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            // The fallback has no "name" key, so passing it to restore returns false.
            json = "{\"error\": \"toStorage error.\"}";
        }
        return json;
    }
}
