/*
 * Robolectric Application for the tests. onCreate first clears static state left by earlier tests,
 * then fakes the device: the Bluetooth LE feature, an enabled adapter, and binders for
 * bindService. Only after that does it run the app's own setup, where contexts are assigned before
 * Manager.restore reads saved state. await is the polling helper other tests use to wait on the
 * main looper and on background threads. get, set and field reach private static fields by
 * reflection.
 */
package com.cyritia.cust.gardenlight;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.csr.ixteno.MeshService;
import com.cyritia.cust.gardenlight.activity.BaseActivity;
import com.cyritia.cust.gardenlight.activity.garden.MeshActivity;
import com.cyritia.cust.gardenlight.constant.Global;
import com.cyritia.cust.gardenlight.db.BallOrderDao;
import com.cyritia.cust.gardenlight.event.Bus;
import com.cyritia.cust.gardenlight.manager.BleDeviceManager;
import com.cyritia.cust.gardenlight.manager.MusicManager;
import com.cyritia.cust.gardenlight.music.MusicService;
import com.cyritia.cust.gardenlight.utils.SdkUtil;
import com.cyritia.cust.gardenlight.utils.UiUtils;
import com.oe.luckysdk.UiUtil;
import com.oe.luckysdk.framework.BleScanner;
import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.utils.SqlEngine;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import io.fabric.sdk.android.Fabric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' Application: what App.onCreate does, except Manager.setSdkKey (the vendor key check stays in force, so
 * the SDK keeps its default key), plus the host's part: each test starts as a new process would (the singletons of
 * the last one are dropped), Bluetooth LE is there and on, and bindService reaches the mesh stand-in and MusicService.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        // Runs first, so the reset and the shadow setup work on a fully created Application.
        super.onCreate();
        // Static fields outlive a test in the same JVM. They must be reset before the init code
        // below reads or fills them.
        freshProcess();
        // Screens that check for BLE support or an enabled adapter see both, so MainActivity shows
        // no Bluetooth dialog.
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // After this, bindService with an Intent for this class connects to the binder that a
        // started instance returns.
        bindable(MeshService.class);
        bindable(MusicService.class);

        App.Companion.setCtx(this);
        UiUtils.init(new Handler(), this);
        Manager.context = this;
        SqlEngine.context = this;
        ((SqlEngine.DBImpl) get(BallOrderDao.class, "engine")).init("order");
        UiUtil.setContext(this);
        // Runs after Manager.context and SqlEngine.context are set above.
        Manager.inst().restore();
        Manager.inst().setAutoUploadAndSync(true);

        Fabric.with(this, new Crashlytics());
    }

    /** Lets the main looper and the pool threads run until done holds; fails after 30 s. */
    public static void await(String what, BooleanSupplier done) {
        // The deadline uses the monotonic real-time clock, so the 30 s limit is wall time and not
        // looper time.
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        // The condition is tested before idling, so an already true condition returns without
        // running the looper.
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end)
                throw new AssertionError("Timed out waiting for " + what);
            // Each pass moves the main-looper clock 200 ms, then sleeps 20 ms of real time so pool
            // threads can progress. A wait of 100 passes therefore advances looper time by 20 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure, with the interrupt as its cause.
                throw new AssertionError(e);
            }
        }
    }

    private void bindable(Class<? extends Service> service) {
        // onBind(null) is called on a service that setupService has already created, and the
        // binder it returns is what a bind delivers.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, service),
                new ComponentName(this, service), Robolectric.setupService(service).onBind(null));
    }

    private static void freshProcess() {
        // Clears the lights placed by an earlier test, so each test places its own.
        MeshService.lights().clear();
        set(Manager.class, "instance", null);
        set(BleScanner.class, "instance", null);
        set(BleDeviceManager.class, "instance", null);
        set(MusicManager.class, "binder", null);
        set(MusicManager.class, "conn", null);
        set(MusicManager.class, "musics", new ArrayList<>());
        set(MusicManager.class, "mode", 0);
        ((Collection<?>) get(MusicManager.class, "onPlays")).clear();
        set(MusicService.class, "running", false);
        set(UiUtils.class, "inited", false);
        ((Collection<?>) get(Bus.class, "listeners")).clear();
        ((Collection<?>) get(SdkUtil.class, "netLsnrs")).clear();
        ((Collection<?>) get(SdkUtil.class, "deleting")).clear();
        ((Collection<?>) get(BaseActivity.class, "activities")).clear();
        set(MeshActivity.class, "connected", false);
        Global.meshConn = false;
    }

    /**
     * The null receiver reads a static field; reflection errors become unchecked so callers need
     * no throws clause.
     */
    static Object get(Class<?> owner, String field) {
        try {
            return field(owner, field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Values are unboxed as needed when set through Field.set, so passing 0 or false works for
     * primitive fields.
     */
    static void set(Class<?> owner, String field, Object value) {
        try {
            field(owner, field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on owner itself, not inherited ones;
        // setAccessible opens private ones.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
