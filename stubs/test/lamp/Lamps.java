/*
 * Stand-in for the magic ball lamps, plain Bluetooth LE devices that can't be had here. It plays one or more lamps
 * behind Robolectric's Bluetooth shadows: a placed lamp advertises the 16-bit service 0x4F45 to every scan, started
 * or yet to start; once connectGatt has returned it reports the link up and offers the service 0x4F45 with the
 * characteristic 0x8888 (write and notify) and its 0x2902 descriptor; it lets notifications be enabled, keeps the
 * last 13-byte frame written to 0x8888 and decodes the light's state from it (on, mode, speed, sensitivity, colour,
 * brightness); and it can drop the link. For tests and tries under Robolectric.
 */
package lamp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class Lamps {
    public static final UUID SERVICE = uuid(0x4F45), CHARACTERISTIC = uuid(0x8888), CCCD = uuid(0x2902);
    /** Flags (LE general discoverable), then the complete list of 16-bit services: 0x4F45, little-endian. */
    private static final byte[] ADVERTISEMENT = {2, 1, 6, 3, 3, 0x45, 0x4F};

    private Lamps() {
    }

    /** Puts a lamp in range of the phone: every scan finds it. */
    public static Lamp place(String address, String name) {
        Lamp lamp = new Lamp(address, name);
        ScanResult result = new ScanResult(lamp.device, ScanRecord.parseFromBytes(ADVERTISEMENT), -60,
                SystemClock.elapsedRealtimeNanos());
        var scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback running : scanner.getScanCallbacks())
            running.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        return lamp;
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", shortUuid));
    }

    public static final class Lamp {
        public final BluetoothDevice device;
        /** The last frame written to 0x8888, null before the first. */
        public volatile byte[] frame;
        /** Whether the phone has enabled notifications (written 01 00 to 0x2902) on the current link. */
        public volatile boolean notifying;
        private BluetoothGatt gatt;

        private Lamp(String address, String name) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setName(name);
            shadowOf(device).setGattConnectionInterceptor(this::answer);
        }

        /** A new link: offer the service and, after connectGatt has returned, report it up. */
        private void answer(BluetoothGatt g) {
            gatt = g;
            notifying = false;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
            ShadowBluetoothGatt shadow = shadowOf(g);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(ch);
            shadow.setGattCallback(new Listening(shadow.getGattCallback()));
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
        }

        /** The link drops (the lamp is switched off or goes out of reach). */
        public void drop() {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }

        public boolean on() {
            return frame[6] == 1;
        }

        /** 1 self-rotate, 2 voice control, 3 manual colour. */
        public int mode() {
            return frame[7];
        }

        /** Self-rotate speed, 0..100. */
        public int speed() {
            return frame[8];
        }

        /** Voice sensitivity, 0..100. */
        public int sensitivity() {
            return frame[9];
        }

        /** Colour 1..15. */
        public int colour() {
            return frame[10];
        }

        public int brightness() {
            return frame[11] & 0xFF;
        }

        /** Takes a frame the lamp understands: 13 bytes, command 0, header 06 08 80 and a right checksum. */
        private void receive(byte[] value) {
            if (value == null || value.length != 13)
                return;
            int sum = 0;
            for (int i = 6; i <= 11; i++)
                sum += value[i];
            if (value[0] == 0 && value[3] == 6 && value[4] == 8 && value[5] == (byte) 0x80 && value[12] == (byte) sum)
                frame = value.clone();
        }

        /** Sees what the phone writes and passes every answer on to the phone's own callback. */
        private final class Listening extends BluetoothGattCallback {
            private final BluetoothGattCallback phone;

            Listening(BluetoothGattCallback phone) {
                this.phone = phone;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                phone.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                if (ch.getUuid().equals(CHARACTERISTIC))
                    receive(ch.getValue());
                phone.onCharacteristicWrite(g, ch, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (d.getUuid().equals(CCCD))
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                phone.onDescriptorWrite(g, d, status);
            }
        }
    }
}
