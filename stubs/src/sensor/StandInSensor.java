/*
 * Stand-in for the sensor device: a SimCPR Bluetooth LE sensor (or, with plainDevice, some other
 * BLE device nearby), as a peripheral on Robolectric's Bluetooth shadows. Used by the start and the
 * tests, never by main code.
 *
 * It advertises its name while not connected, accepts a connection (unless told not to answer),
 * offers its GATT services (CPR data 99db3404 with notify, test mode 99db3406, Device Information
 * 0x180A, OAD f000ffc0 with identify ffc1 and block ffc2), notifies the depth/tempo samples it is
 * told, answers OAD identify writes with the header of the image it runs, takes the image blocks
 * and reboots (drops the link) after the last one. It computes nothing canned: what it sends is
 * what it was told or what it received.
 *
 * API (all on the main thread of a Robolectric test):
 *   StandInSensor.cprSensor(address, name, firmwareRevision)  a SimCPR sensor, advertising
 *   StandInSensor.plainDevice(address, name)                   a BLE device without the CPR service
 *   setDeviceInfo(manufacturer, model, serial, firmware, hardware, software)
 *   setRssi(int), setAnswering(boolean), setRunningImage(version, lengthWords, uuid)
 *   startAdvertising(), stopAdvertising()
 *   isConnected(), isNotifying(), sendSample(depthMm, tempo), disconnect()
 *   getTestMode(), getAcceptedImageHeader(), getReceivedImage(), getDeviceInfo(), getDevice(),
 *   getAddress(), getName()
 */
package sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class StandInSensor {

    public static final UUID CPR_SERVICE = UUID.fromString("99db3400-ac2d-11e3-a5e2-0800200c9a66");
    public static final UUID CPR_DATA = UUID.fromString("99db3404-ac2d-11e3-a5e2-0800200c9a66");
    public static final UUID TEST_MODE = UUID.fromString("99db3406-ac2d-11e3-a5e2-0800200c9a66");
    public static final UUID DEVICE_INFO = uuid16(0x180A);
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final UUID CCCD = uuid16(0x2902);
    private static final UUID BATTERY_SERVICE = uuid16(0x180F);
    private static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    /** Device Information characteristics: manufacturer, model, serial, firmware, hardware, software. */
    private static final int[] DEVICE_INFO_IDS = {0x2A29, 0x2A24, 0x2A25, 0x2A26, 0x2A27, 0x2A28};

    /** Time between two advertisements. */
    public static final long ADVERTISING_INTERVAL_MS = 200;
    /** Time the sensor takes to check a complete image and reboot into it. */
    public static final long REBOOT_DELAY_MS = 500;
    private static final int OAD_BLOCK_SIZE = 16;
    private static final int WRITABLE = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    private final BluetoothDevice mDevice;
    private final boolean mCpr;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private BluetoothGattCharacteristic mData;
    private BluetoothGattCharacteristic mIdentify;
    private int mRssi = -60;
    private boolean mAnswering = true;
    private boolean mAdvertising;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mClient;

    // OAD state: the running image's header, the header accepted for the other slot, the blocks
    private byte[] mRunningHeader = new byte[8];
    private byte[] mAcceptedHeader;
    private int mBlocksExpected;
    private ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private Integer mTestMode;

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            if (!mAdvertising) {
                return;
            }
            if (!isConnected()) {
                advertiseOnce();
            }
            mHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private StandInSensor(String address, String name, boolean cpr) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mCpr = cpr;
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnectionRequest);
        if (cpr) {
            BluetoothGattService cprService = new BluetoothGattService(CPR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mData = notifying(CPR_DATA, 0);
            cprService.addCharacteristic(mData);
            cprService.addCharacteristic(new BluetoothGattCharacteristic(TEST_MODE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            mServices.add(cprService);

            BluetoothGattService oad = new BluetoothGattService(OAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mIdentify = notifying(OAD_IDENTIFY, WRITABLE);
            mIdentify.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            oad.addCharacteristic(mIdentify);
            BluetoothGattCharacteristic block = notifying(OAD_BLOCK, WRITABLE);
            block.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            oad.addCharacteristic(block);
            mServices.add(oad);
        } else {
            BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            level.setValue(new byte[]{100});
            battery.addCharacteristic(level);
            mServices.add(battery);
        }
    }

    /**
     * A SimCPR sensor at the given address, advertising under the given name, whose Device
     * Information reports the given firmware revision (other fields: "SimCPR", "SC-1", "0001",
     * "1.0", "1.0"; change them with setDeviceInfo). It starts advertising at once.
     */
    public static StandInSensor cprSensor(String address, String name, String firmwareRevision) {
        StandInSensor sensor = new StandInSensor(address, name, true);
        sensor.setDeviceInfo("SimCPR", "SC-1", "0001", firmwareRevision, "1.0", "1.0");
        sensor.startAdvertising();
        return sensor;
    }

    /** A BLE device that is not a CPR sensor (a battery service only, no Device Information), advertising. */
    public static StandInSensor plainDevice(String address, String name) {
        StandInSensor sensor = new StandInSensor(address, name, false);
        sensor.startAdvertising();
        return sensor;
    }

    /** Sets the Device Information service's strings (0x2A29, 2A24, 2A25, 2A26, 2A27, 2A28). CPR sensors only. */
    public StandInSensor setDeviceInfo(String manufacturer, String model, String serial,
                                       String firmware, String hardware, String software) {
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[] values = {manufacturer, model, serial, firmware, hardware, software};
        for (int i = 0; i < DEVICE_INFO_IDS.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(DEVICE_INFO_IDS[i]),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(values[i].getBytes(StandardCharsets.UTF_8));
            info.addCharacteristic(c);
        }
        mServices.removeIf(service -> service.getUuid().equals(DEVICE_INFO));
        mServices.add(info);
        return this;
    }

    /**
     * The Device Information strings it offers now: manufacturer, model, serial, firmware,
     * hardware, software (null where it has none).
     */
    public String[] getDeviceInfo() {
        String[] values = new String[DEVICE_INFO_IDS.length];
        for (BluetoothGattService service : mServices) {
            for (int i = 0; service.getUuid().equals(DEVICE_INFO) && i < DEVICE_INFO_IDS.length; i++) {
                values[i] = new String(service.getCharacteristic(uuid16(DEVICE_INFO_IDS[i])).getValue(), StandardCharsets.UTF_8);
            }
        }
        return values;
    }

    /** Signal strength reported in the advertisements. */
    public StandInSensor setRssi(int rssi) {
        mRssi = rssi;
        return this;
    }

    /** false: connection requests are left unanswered (the client's connect times out). */
    public StandInSensor setAnswering(boolean answering) {
        mAnswering = answering;
        return this;
    }

    /**
     * Header of the image the sensor runs, answered to OAD identify writes: version (its lowest bit
     * is the slot: 0 = A, 1 = B), length in 4-byte words, 4 uuid bytes.
     */
    public StandInSensor setRunningImage(int version, int lengthWords, byte[] uuid) {
        mRunningHeader = new byte[]{(byte) version, (byte) (version >> 8),
                (byte) lengthWords, (byte) (lengthWords >> 8), uuid[0], uuid[1], uuid[2], uuid[3]};
        return this;
    }

    /**
     * Advertises every ADVERTISING_INTERVAL_MS while not connected (to the scans running then). The
     * advertising task repeats on the main looper until stopAdvertising().
     */
    public void startAdvertising() {
        if (!mAdvertising) {
            mAdvertising = true;
            mHandler.post(mAdvertise);
        }
    }

    /** Stops advertising. */
    public void stopAdvertising() {
        mAdvertising = false;
        mHandler.removeCallbacks(mAdvertise);
    }

    /** True while a client holds an open connection to the sensor. */
    public boolean isConnected() {
        return mGatt != null && shadowOf(mGatt).isConnected() && !shadowOf(mGatt).isClosed();
    }

    /** True when the connected client has enabled notifications of the CPR data characteristic. */
    public boolean isNotifying() {
        return isConnected() && mData != null && enabled(mData);
    }

    /**
     * Sends one compression sample as a CPR data notification: byte 0 depth in mm, byte 1 tempo
     * per minute. Returns false (nothing sent) when not connected or notifications are off.
     */
    public boolean sendSample(int depthMm, int tempo) {
        return notifyClient(mData, new byte[]{(byte) depthMm, (byte) tempo});
    }

    /** Drops the link from the sensor's side (out of range, switched off): the client sees a disconnect. */
    public void disconnect() {
        if (isConnected()) {
            shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
        }
    }

    /** The last test-mode request written to 99db3406 (17, 18, ...), or null. */
    public Integer getTestMode() {
        return mTestMode;
    }

    /** The image header the sensor accepted for its other slot (8 bytes), or null. */
    public byte[] getAcceptedImageHeader() {
        return mAcceptedHeader;
    }

    /** The image bytes taken so far from OAD block writes, in block order. */
    public byte[] getReceivedImage() {
        return mImage.toByteArray();
    }

    /** The BluetoothDevice the phone's adapter knows the sensor by. */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** Its Bluetooth address. */
    public String getAddress() {
        return mDevice.getAddress();
    }

    /** The name it advertises. */
    public String getName() {
        return mDevice.getName();
    }

    // ---- the device's side of the link ----

    private void onConnectionRequest(BluetoothGatt gatt) {
        if (!mAnswering) {
            return;
        }
        mGatt = gatt;
        mClient = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link(mClient));
        for (BluetoothGattService service : mServices) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                for (BluetoothGattDescriptor d : c.getDescriptors()) {
                    d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowOf(gatt).allowCharacteristicNotification(c);
                }
            }
        }
        shadowOf(gatt).notifyConnection(mDevice.getAddress());
    }

    /** A write the client made, as the sensor receives it (after the client's write callback). */
    private void onWrite(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        if (value == null) {
            return;
        }
        if (c.getUuid().equals(TEST_MODE) && value.length > 0) {
            mTestMode = value[0] & 0xFF;
        } else if (c.getUuid().equals(OAD_IDENTIFY)) {
            onIdentify(value);
        } else if (c.getUuid().equals(OAD_BLOCK) && value.length >= 2 + OAD_BLOCK_SIZE) {
            onBlock(value);
        }
    }

    /**
     * An image header written to identify: one for the other slot with a length is accepted and
     * blocks are expected; anything else is answered with the running image's header.
     */
    private void onIdentify(byte[] value) {
        byte[] header = Arrays.copyOf(value, 8);
        int version = (header[0] & 0xFF) | (header[1] & 0xFF) << 8;
        int length = (header[2] & 0xFF) | (header[3] & 0xFF) << 8;
        int runningVersion = (mRunningHeader[0] & 0xFF) | (mRunningHeader[1] & 0xFF) << 8;
        int blocks = length / (OAD_BLOCK_SIZE / 4);
        if ((version & 1) != (runningVersion & 1) && blocks > 0) {
            mAcceptedHeader = header;
            mBlocksExpected = blocks;
            mImage = new ByteArrayOutputStream();
        } else {
            notifyClient(mIdentify, mRunningHeader.clone());
        }
    }

    private void onBlock(byte[] value) {
        if (mAcceptedHeader == null) {
            return;
        }
        int index = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
        // blocks arrive in order; a block out of order is ignored as the real target does
        if (index != mImage.size() / OAD_BLOCK_SIZE) {
            return;
        }
        mImage.write(value, 2, OAD_BLOCK_SIZE);
        if (index == mBlocksExpected - 1) {
            // last block: the sensor checks the image and reboots into it, dropping the link
            final byte[] header = mAcceptedHeader;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRunningHeader = header;
                    mAcceptedHeader = null;
                    disconnect();
                }
            }, REBOOT_DELAY_MS);
        }
    }

    private boolean notifyClient(BluetoothGattCharacteristic c, byte[] value) {
        if (!isConnected() || c == null || !enabled(c)) {
            return false;
        }
        c.setValue(value);
        mClient.onCharacteristicChanged(mGatt, c, value);
        return true;
    }

    private static boolean enabled(BluetoothGattCharacteristic c) {
        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
        return cccd != null && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private void advertiseOnce() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        byte[] name = mDevice.getName().getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[5 + name.length];
        adv[0] = 2;                       // flags
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = (byte) (name.length + 1); // complete local name
        adv[4] = 0x09;
        System.arraycopy(name, 0, adv, 5, name.length);
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(adv), mRssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /**
     * The link between client and sensor: Robolectric's BluetoothGatt calls it for what the client
     * does; it passes each event on to the client's callback and lets the sensor see the writes.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            mApp.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            mApp.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            mApp.onCharacteristicWrite(gatt, c, status);
            onWrite(c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            mApp.onDescriptorWrite(gatt, d, status);
        }
    }
}
