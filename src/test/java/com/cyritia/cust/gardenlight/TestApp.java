package com.cyritia.cust.gardenlight;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.csr.ixteno.MeshService;
import com.oe.luckysdk.UiUtil;
import com.oe.luckysdk.framework.BleScanner;
import com.oe.luckysdk.framework.Manager;
import com.oe.luckysdk.utils.SqlEngine;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' Application: what App.onCreate does, except Manager.setSdkKey (the vendor key check stays in force, so
 * the SDK keeps its default key), plus the host's part: each test starts as a new process would (the singletons of
 * the last one are dropped), Bluetooth LE is there and on, and bindService reaches the mesh stand-in.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        freshProcess();
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeshService mesh = Robolectric.setupService(MeshService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MeshService.class), mesh.onBind(null));

        Manager.context = this;
        SqlEngine.context = this;
        UiUtil.setContext(this);
        Manager.inst().restore();
        Manager.inst().setAutoUploadAndSync(true);
    }

    private static void freshProcess() {
        MeshService.lights().clear();
        clear(Manager.class, "instance");
        clear(BleScanner.class, "instance");
    }

    static void clear(Class<?> owner, String field) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
