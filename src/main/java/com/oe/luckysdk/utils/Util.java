/*
 * Collects several helpers: conversions between cool/warm channel pairs and ratio/brightness, an
 * HSB-plus-alpha colour kept in step with a packed ARGB int, a time-gap rate limiter, recursive
 * JSON-to-Map/List conversion, a bounds-checked byte range copy, a size-bounded expiring cache,
 * and a deadline timer that can be pushed back. The cache and the deadline task are shared across
 * threads. The cache guards its map and order set with a spin flag. The deadline task synchronizes
 * on itself and keeps rescheduling on a task pool until its end time passes.
 */
package com.oe.luckysdk.utils;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Holds a cool channel c and a warm channel w on a 0–255 scale, together with the warm share
     * and brightness they imply; the two constructors convert in opposite directions.
     */
    public static class CoolWarm {
        public static final int C = 0;
        public static final int W = 1;
        public int c = 0;
        public int w = 0;
        public double warmRatio;
        public double brt;

        public CoolWarm(double warmRatio, double brt) {
            this.warmRatio = warmRatio;
            this.brt = brt;
            // Splits 255*brt between the channels by warmRatio and truncates: warmRatio 0.25 and
            // brt 0.8 give c = 153 and w = 51.
            c = (int) (255 * brt * (1. - this.warmRatio));
            w = (int) (255 * brt * this.warmRatio);
        }

        public CoolWarm(int cool, int w) {
            this.c = cool;
            this.w = w;
            // Inverts the other constructor: c 153 and w 51 give warmRatio 51/204 = 0.25 and brt
            // 204/255 = 0.8. When c + w is 0, the double division makes warmRatio NaN and brt 0.
            this.warmRatio = this.w * 1. / (this.c + this.w);
            this.brt = (this.c + this.w) / 255.0;
        }

        @Override
        public String toString() { return "{ warmRatio: " + warmRatio + ", brt: " + brt + ", c: " + c + ", w: " + w + "}"; }
    }

    /**
     * Keeps a colour in two forms at once: hsba holds hue, saturation, brightness and alpha, each
     * as a 0–1 fraction (hue as a fraction of a full turn), and argbValue holds the packed Android
     * ARGB int; the non-deprecated constructors, fromHSBA and restoreClass set both.
     */
    public static class UIColor extends Color {
        double hsba[] = new double[4];
        long argbValue = 0;

        @Deprecated
        public UIColor() { }

        public UIColor(double h, double s, double b) {
             this(h, s, b, 1.);
        }
        public UIColor(double h, double s, double b, double a) {
            fromHSBA(h, s, b, a);
        }

        public UIColor(int ARGB) {
            // Unpacks the int with Color's channel getters and passes them to the four-int
            // constructor, so alpha comes from the top byte.
            this(red(ARGB), green(ARGB), blue(ARGB), alpha(ARGB));
        }

        public UIColor(int R, int G, int B) {
            this(R, G, B, 255);
        }

        public UIColor(int R, int G, int B, int A) {
            this.argbValue = Color.argb(A, R, G, B);
            float hsv[] = new float[4];
            // RGBToHSV reports hue in degrees 0–360 and saturation and value as 0–1, so hue is
            // divided by 360 to put all four hsba slots on the same 0–1 scale.
            Color.RGBToHSV(R, G, B, hsv);
            hsv[0] = (float) (hsv[0] / 360.);
            for (int i = 0; i < 3; i++) {
                hsba[i] = hsv[i];
            }
            // Alpha becomes a fraction, e.g. 128 gives about 0.502, clamped to 0..1.
            hsba[3] = A / 255.0F;
            if(hsba[3] > 1)  hsba[3] = 1;
            else if(hsba[3] < 0)  hsba[3] = 0;
        }

        /**
         * argbValue holds the int from Color.argb or HSVToColor, sign-extended to long; casting
         * back recovers the same 32 bits.
         */
        public int ARGB() { return (int) argbValue; }
        /**
         * XOR with 0x00FFFFFF inverts the red, green and blue bytes and leaves alpha alone:
         * 0xFF102030 becomes 0xFFEFDFCF.
         */
        public int ARGBRev() { return ((int) argbValue) ^ 0x00FFFFFF; }
        public double Af() { return hsba[3]; }
        public int Ai() { return Color.alpha((int) argbValue); }
        public int B() { return Color.blue((int) argbValue); }
        public int G() { return Color.green((int) argbValue); }

        public int R() { return Color.red((int) argbValue); }
        public double brt() { return hsba[2]; }

        public void fromHSBA(double h, double s, double b, double a) {
            hsba[0] = h;
            hsba[1] = s;
            hsba[2] = b;
            hsba[3] = a;
            // Clamps each stored component into 0..1 before the packed value is rebuilt.
            for (int i = 0; i < hsba.length; i++) {
                if (hsba[i] > 1.0) hsba[i] = 1;
                else if (hsba[i] < 0.0) hsba[i] = 0;
            }
            // HSVToColor takes alpha as 0–255 and hue in degrees, so alpha is scaled by 255 and
            // the hue fraction by 360 before packing.
            this.argbValue = Color.HSVToColor( (int) (hsba[3] * 255), new float[] {(float)(h * 360), (float)s, (float)b});
        }

        public double hue() { return hsba[0]; }

        /**
         * Reads keys H, S, B and A through DoubleMapUtil, passing each current component along,
         * then runs fromHSBA so the values are clamped and argbValue is rebuilt; it reads the same
         * four keys that saveClass writes.
         */
        public Object restoreClass(Map<String, Object> map) {
            hsba[0] = DoubleMapUtil.getDouble(hsba[0], "H", map);
            hsba[1] = DoubleMapUtil.getDouble(hsba[1], "S", map);
            hsba[2] = DoubleMapUtil.getDouble(hsba[2], "B", map);
            hsba[3] = DoubleMapUtil.getDouble(hsba[3], "A", map);
            fromHSBA(hsba[0], hsba[1], hsba[2], hsba[3]);
            return this;
        }

        public double sat() { return hsba[1]; }

        /**
         * Writes only the four HSBA fractions; the ARGB int is not stored, and restoreClass
         * rebuilds it from them.
         */
        public void saveClass(Map<String, Object> map) {
            DoubleMapUtil.putDouble(hsba[0], "H", map);
            DoubleMapUtil.putDouble(hsba[1], "S", map);
            DoubleMapUtil.putDouble(hsba[2], "B", map);
            DoubleMapUtil.putDouble(hsba[3], "A", map);
        }

        @Override
        public String toString() {
            // Uses the device's default locale, so the decimal separator in the fractions can
            // vary; ARGB prints as eight hex digits.
            return String.format(Locale.getDefault(), "A:%4f / ARGB: %08x / H:%4f S:%4f B:%4f",
                    Af(), ARGB(), hue(), sat(), brt());
        }
    }

    /**
     * Grants at most one acquisition per minGap milliseconds of wall-clock time, measured from the
     * last successful acquire.
     */
    public static class RateLimiter {
        private long lastTime = 0;
        private long minGap = 0;

        /**
         * @param msGap: milliseconds between 2 scheduling
         */
        public RateLimiter(long msGap) {
            if(msGap < 0)
                throw new IllegalArgumentException(RateLimiter.class.getSimpleName() + " Must init with a msGap >= 0");
            this.minGap = msGap;
            // Back-dating lastTime by one gap lets the first tryAcquire succeed at once.
            this.lastTime = System.currentTimeMillis() - msGap;
        }

        synchronized public boolean tryAcquire() {
            long now = System.currentTimeMillis();
            // With msGap 500 and a success at t, a call at t+499 fails, while one at t+500
            // succeeds and starts a new gap; failed calls do not move lastTime.
            if(now - this.lastTime >= this.minGap) {
                this.lastTime = now;
                return true;
            }
            return false;
        }

        synchronized public void reset() {
            // Setting lastTime to -minGap makes now - lastTime at least minGap for any
            // non-negative clock reading, so the next tryAcquire succeeds.
            this.lastTime = -this.minGap;
        }
    }

    /**
     * Recursively converts a JSONArray into an ArrayList in index order: nested arrays become
     * Lists and nested objects become Maps through toMap, while other values, including
     * JSONObject.NULL, are added unchanged.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Parses the text into a JSONObject, throwing JSONException on malformed input, and lets
     * fillMap copy it into a new HashMap.
     */
    public static Map<String, Object> parseMap(String json, String charsetName) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);
        HashMap<String, Object> map = new HashMap<>();

        return fillMap(map, jsonObj);
    }

    public static Map<String, Object> fillMap(HashMap<String, Object> map, JSONObject jsonObj) throws JSONException {
        // A null map is returned as null, and a null or JSONObject.NULL object leaves the map
        // untouched; otherwise each key is put into the map, replacing any existing entry of the
        // same name.
        if(map == null || JSONObject.NULL.equals(jsonObj))
            return map;

        Iterator<String> keys = jsonObj.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObj.get(key);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }

        return map;
    }

    /**
     * Does the same conversion as fillMap but into a fresh HashMap, so key order is not kept.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keys = object.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }
    /**
     * 返回一个区间[begin, begin+count)的那部分bytes, 如果越界了直接返回null
     */
    public static byte[] copyRange(byte[] source, int begin, int count) {
        byte[] rst = null;
        // Returns null, not an empty array, for a null source, a negative begin, a count of 0 or
        // less, or a range past the end: with length 10, begin 8 and count 2 copy the last two
        // bytes, while count 3 gives null.
        if(source != null && begin >= 0 && count > 0 && (begin + count) <= source.length) {
            rst = new byte[count];
            System.arraycopy(source, begin, rst, 0, count);
        }

        return rst;
    }

    /**
     * Caches values per key and loads them through getter. A read reloads any value that is null
     * or older than interval milliseconds. accessOrder keeps one time-stamped Entry per key and
     * chooses which key is evicted when the map grows past maxSize.
     */
    public static class ValueCache<KEY, VAL> {
        public interface Getter<KEY, VAL> {
            /**
             * Every call in this class passes a null placeHolder and updateAt 0.
             */
            VAL get(KEY key, VAL placeHolder, long updateAt);
        }

        protected Map<KEY, Pair<Long, VAL>> entries = new HashMap<>();
        protected TreeSet<Entry> accessOrder = new TreeSet<>(this::compareByTime);
        /**
         * Spin flag guarding entries and accessOrder: each method loops on compareAndSet(false,
         * true) until it owns the flag, and clears it in finally. It is not reentrant, and a
         * reload calls the getter while holding it, so a getter must not call back into this
         * cache.
         */
        private AtomicBoolean lock = new AtomicBoolean(false);
        protected int maxSize = 128;
        protected ValueCache.Getter<KEY, VAL> getter = null;
        protected long interval = 0;

        public ValueCache(long interval, int maxSize, ValueCache.Getter<KEY, VAL> getter) {
            if(interval <= 0 || maxSize <= 0 || getter == null) {
                throw new IllegalArgumentException("ValueCacheMap should init with a interval > 0, maxSize > 0, and getter not null: interval = " + interval + ", maxSize: " + maxSize + ", getter: " + getter);
            }
            this.interval = interval;
            this.maxSize = maxSize;
            this.getter = getter;
        }

        public VAL get(KEY key) {
            if(key == null) return null;

            while (!lock.compareAndSet(false, true)) ;

            try {
                Pair<Long, VAL> ent = entries.get(key);
                if(ent != null) {
                    long now = System.currentTimeMillis();
                    if (ent.second == null || now - ent.first > this.interval) { //超过interval，需要取新的数据
                        // Reloads while still holding the flag, so other threads spin during the
                        // getter call. The stored time and order entry move to now only on a
                        // non-null result; a null result is stored, so the next get reloads again.
                        ent.second = this.getter.get(key, null, 0);
                        if(ent.second != null) {
                            ent.first = now;
                            untrack(key);
                            this.accessOrder.add(new Entry(key, now));
                        }
                    }
                    return ent.second;
                }
            } finally {
                lock.set(false);
            }

            //没缓存的直接从getter创建即可
            VAL rstVal = this.getter.get(key, null, 0);
            this.put(key, rstVal);

            return rstVal;
        }

        public VAL put(KEY key, VAL value) {
            if(key == null) return null;
            // A null value deletes the key and returns its old value, so put never stores null.
            if(value == null) return this.remove(key);
            VAL ret = null;

            while (!lock.compareAndSet(false, true)) ;
            try {
                Pair<Long, VAL> ent = this.entries.get(key);
                if(ent == null) {
                    if(this.entries.size() > this.maxSize) { //超过最大容量了, 新插入的元素大于最大排序部分, 直接丢弃该该插入点
                        // The size check runs before the insert, so the map can reach maxSize + 1
                        // entries: with maxSize 2, the fourth distinct key finds size 3, evicts
                        // one and leaves 3. pollLast takes the Entry with the latest timestamp,
                        // since compareByTime sorts the oldest first.
                        Entry last = this.accessOrder.pollLast();
                        this.entries.remove(last.first);
                    }

                    ent = new Pair<>(System.currentTimeMillis(), value);

                    this.entries.put(key, ent);
                }
                else {
                    // An existing entry keeps its original timestamp, so expiry in get still
                    // counts from insertion or the last reload.
                    ret = ent.second;
                    ent.second = value;
                }

                // Replaces the key's order entry with one stamped now, keeping exactly one Entry
                // per key in accessOrder.
                untrack(key);
                this.accessOrder.add(new Entry(key));
            } finally {
                lock.set(false);
            }

            return ret;
        }

        public void clear() {
            while (!lock.compareAndSet(false, true)) ;
            try {
                this.entries.clear();
                this.accessOrder.clear();
            } finally {
                lock.set(false);
            }
        }

        /**
         * Removes both the map entry and its order entry, and returns the previous value, or null
         * when the key was absent.
         */
        public VAL remove(KEY key) {
            VAL ret = null;
            if(key == null) return ret;
            while (!lock.compareAndSet(false, true)) ;
            try {
                Pair<Long, VAL> ent = this.entries.get(key);
                ret = ent == null ? null : ent.second;
                this.entries.remove(key);
                untrack(key);
            } finally {
                lock.set(false);
            }
            return ret;
        }

        /**
         * Order record pairing a key with a millisecond timestamp; the TreeSet tells Entries apart
         * by compareByTime, not by hashCode.
         */
        private class Entry extends Pair<KEY, Long> {
            public Entry(KEY key) {
                super(key, System.currentTimeMillis());
            }
            public Entry(KEY key, long now) {
                super(key, now);
            }

            @Override
            public int hashCode() {
                return this.first.hashCode();
            }
        }

        /**
         * Drops the order entry of key, found by key whatever its time.
         */
        private void untrack(KEY key) {
            // Scans the whole set, because it is sorted by time rather than by key, so each put,
            // remove and successful reload takes time linear in the cache size.
            for (Iterator<Entry> it = this.accessOrder.iterator(); it.hasNext(); )
                if (it.next().first.equals(key)) it.remove();
        }

        private int compareByTime(Entry a1, Entry a2) {
            // Orders by timestamp, older entries first; entries of the same millisecond by
            // identity, so that each is kept.
            int c = Long.compare(a1.second, a2.second);
            return c != 0 ? c : Integer.compare(System.identityHashCode(a1), System.identityHashCode(a2));
        }
    }

    /**
     * One-shot deadline that runs callback once endTime passes. extend and restart can only push
     * the deadline later. When an extension comes after a finished run, callback also fires every
     * interval ms until the new deadline. refresh decides everything: it fires when due, otherwise
     * fires an owed interval tick and keeps one pending timer whose onTimer calls refresh again.
     */
    public static class DelayTask {
        /**
         * endTime is the absolute deadline, or -1 once fired; lastStart marks an extension made
         * after a finished run, or the last interval tick, and is -1 otherwise; scheduled is true
         * while a timer is queued.
         */
        private long endTime = 0;
        private long lastStart = -1;
        private long interval = -1;
        private long lastFire = -1;
        private long delay = 0;
        private boolean scheduled = false;
        private Runnable callback;
        private Runnable scheduledRunnable = this::onTimer;

        /**
         * @param curOpTime: 当前操作时间(毫秒)
         * @param firstDelay: 首次到期时间为 curOpTime + firstDelay
         * @param delay: restart时延长的时间(毫秒)
         * @param interval: 若> 0, 则在延长期间每隔interval 毫秒执行一次callback
         * @param action: 到期时执行
         */
        public DelayTask(long curOpTime, long firstDelay, long delay, long interval, Runnable action) {
            // The constructor calls refresh, so a deadline already at or before now runs action
            // synchronously inside the constructor.
            this.endTime = curOpTime + firstDelay;
            this.interval = interval;
            this.delay = delay;
            this.callback = action;
            this.refresh();
        }

        public DelayTask(long curOpTime, long firstDelay, long delay, Runnable action) {
            this(curOpTime, firstDelay, delay, -1, action);
        }

        private synchronized void refresh() {
            long now = System.currentTimeMillis();
            if(this.endTime < 0)
                return;

            if(now >= this.endTime) {
                this.lastFire = now;
                this.endTime = -1;
                this.lastStart = -1;
                this.callback.run();
                return;
            }
            else {
                //当前已经达到started扩展时间的时间间隔了
                boolean fire = false;
                // Ticks need lastStart > 0, so they only happen in a cycle started by an extend
                // after the task had already fired.
                if(this.interval > 0 && this.lastStart > 0 && (now - this.lastStart) >= this.interval) {
                    this.lastFire = now;
                    this.lastStart = now;
                    fire = true;
                }

                //开启一个timer调度
                if(!scheduled) {
                    this.scheduled = true;
                    long timeToFire = this.endTime - now;
                    // With interval 100, extend(250) at t=1000 after a finished run sets lastStart
                    // 1000 and endTime 1250, so the timer waits 100+20. At 1120 a tick fires,
                    // lastStart becomes 1120 and the next wait is 100+20. At 1240 another tick
                    // fires; only 10 ms remain, so the wait is 10+20. At 1270 the final run fires
                    // and both times reset to -1.
                    if(this.interval > 0 && this.lastStart>0) //若间隔很长并且已经超过了间隔时间，则取最小值，防止超时
                        timeToFire = (this.endTime - this.lastStart) >= this.interval ? this.lastStart + this.interval - now : timeToFire;

                    // scheduled blocks a second timer while one is queued; if extend moves endTime
                    // later meanwhile, the queued timer wakes early and refresh schedules again
                    // for the remaining time.
                    TaskPool.DefSeqTaskPool().PushTask(this.scheduledRunnable, timeToFire + 20); //延时一点避免内部走不到判定逻辑
                }

                if(fire){ //只能放在这, 因为可能callback.run里面调用restart,extend之类的. 可能会把自己置为null, 然后设置了了reference 为null
                    this.callback.run();
                }
            }
        }

        private void markStart() {
            // An extension starts an interval cycle only after the previous run has fired;
            // extending a pending task keeps its lastStart.
            if(this.endTime <= 0) //previous task(current this) completed already
                this.lastStart = System.currentTimeMillis();
        }

        private void onTimer() { //在计划的线程中执行
            synchronized (this) {
                // Clears scheduled before refresh so that refresh can queue the next timer.
                scheduled = false;
                refresh();
            }
        }

        /**
         * 相当于extend当前的delay时间
         */
        public void restart() {
            // Moves the deadline to now + delay, but only if that is later than the current one.
            this.extend(this.delay);
        }

        /**
         * 调用该方法，在当前时间+extendMS比当前预定执行时间大时(后), 执行延长， 否则任务执行时间仍然为之前的任务执行预定时间.
         */
        synchronized public void extend(long extendMS) {
            // Only later deadlines are accepted: with endTime 5000 and now 4000, extend(500) does
            // nothing while extend(1500) sets 5500; on a fired task (endTime -1) any non-negative
            // extension starts it again.
            long newEndTime = System.currentTimeMillis() + extendMS;
            if(newEndTime > this.endTime) {
                this.markStart();
                this.endTime = newEndTime;
                this.refresh();
            }
        }

        /**
         * 是否仍未执行完
         */
        public boolean isPending() {
            // Stays true until the final run, because refresh sets endTime to -1 when it fires.
            return this.endTime > 0;
        }

        public long getDelay() { return this.delay; }
        /**
         * Milliseconds since lastStart, or -1 when no interval cycle is active.
         */
        public long getElapsed() { return this.lastStart > 0 ? System.currentTimeMillis() - this.lastStart : -1; }

        public void expire() { //提前到期立刻执行
            // Setting the deadline 1 ms in the past makes refresh run the callback now, on the
            // caller's thread, and mark the task done; a task that has already fired gets that
            // deadline too and fires again.
            this.endTime = System.currentTimeMillis() - 1;
            this.refresh();
        }

        /**
         * Milliseconds left until the deadline: negative when overdue but not yet fired, and -1
         * after firing.
         */
        public long getRemaining() { return this.endTime < 0 ? -1 : this.endTime - System.currentTimeMillis(); }
    }
}
