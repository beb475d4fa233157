package com.ixsafen.sim_cpr.ble;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixsafen.sim_cpr.R;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Service for managing the connection and data communication with the CPR sensor over
 * BluetoothGatt. Screens bind to it (LocalBinder) and learn what happens through the broadcasts
 * "com.ixsafen.sim_cpr.ACTION_..." sent to this app's own package. Characteristic events carry the
 * lower-case UUID string under "kCharacteristicUUID" and the value under "kCharacteristicData".
 * The connection state is kept here, since BluetoothManager does not report it for every stack.
 */
public class CPRBluetoothService extends Service {

    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.ixsafen.sim_cpr.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DEVICE_DISCONNECTED = "com.ixsafen.sim_cpr.ACTION_DEVICE_DISCONNECTED";
    public static final String ACTION_DEVICE_CLOSED = "com.ixsafen.sim_cpr.ACTION_DEVICE_CLOSED";
    public static final String ACTION_DID_WRITE_DESCRIPTOR = "com.ixsafen.sim_cpr.ACTION_DID_WRITE_DESCRIPTOR";
    public static final String ACTION_DID_READ_CHARACTERISTIC = "com.ixsafen.sim_cpr.ACTION_DID_READ_CHARACTERISTIC";
    public static final String ACTION_DID_NOTIFY_CHARACTERISTIC = "com.ixsafen.sim_cpr.ACTION_DID_NOTIFY_CHARACTERISTIC";
    public static final String ACTION_DID_READ_DEVICE_INFO = "com.ixsafen.sim_cpr.ACTION_DID_READ_DEVICE_INFO";
    public static final String ACTION_NOT_SUPPORT_DEVICE = "com.ixsafen.sim_cpr.ACTION_NOT_SUPPORT_DEVICE";
    public static final String START_OAD_IMG_A = "com.ixsafen.sim_cpr.START_OAD_IMG_A";
    public static final String START_OAD_IMG_B = "com.ixsafen.sim_cpr.START_OAD_IMG_B";

    public static final String EXTRA_UUID = "kCharacteristicUUID";
    public static final String EXTRA_DATA = "kCharacteristicData";

    public static final UUID CPR_DATA = UUID.fromString("99db3404-ac2d-11e3-a5e2-0800200c9a66");
    /** The test-mode characteristic: a written 17 (0x11) or 18 (0x12) prepares an OAD of image A or B. */
    public static final UUID CPR_TEST_MODE = UUID.fromString("99db3406-ac2d-11e3-a5e2-0800200c9a66");
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Device Information characteristics, read one after another by readDeviceInfo. */
    private static final UUID[] DEVICE_INFO_CHARACTERISTICS = {MANUFACTURER_NAME, MODEL_NUMBER,
            SERIAL_NUMBER, FIRMWARE_REVISION, HARDWARE_REVISION, SOFTWARE_REVISION};

    private static final String NOTIFICATION_CHANNEL = "firmware_update";
    private static final int NOTIFICATION_ID = 1;

    private final String TAG = getClass().getSimpleName();
    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private String mDeviceName;
    private boolean mRefreshCache;
    private int mTestMode;
    private boolean mNotificationChannelCreated;

    /**
     * Characteristics readDeviceInfo still has to read, and the values read so far. The list is
     * null when no device info read is going on.
     */
    private List<UUID> mDeviceInfoQueue;
    private Map<UUID, String> mDeviceInfo = new HashMap<>();

    public class LocalBinder extends Binder {
        public CPRBluetoothService getService() {
            return CPRBluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Callbacks come on a Binder thread on a device (synchronously inside the calls under
     * Robolectric), so they use the gatt they are given, not mBluetoothGatt.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                mDeviceName = gatt.getDevice().getName();
                Log.i(TAG, "Connected to GATT server " + mDeviceName);
                if (mRefreshCache) {
                    mRefreshCache = false;
                    refreshDeviceCache(gatt);
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                mDeviceInfoQueue = null;
                // The link is gone: the client is released here, so a later close() has nothing
                // to close and announces nothing.
                gatt.close();
                if (mBluetoothGatt == gatt) {
                    mBluetoothGatt = null;
                }
                broadcastUpdate(ACTION_DEVICE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mDeviceInfoQueue != null && characteristic.getService().getUuid().equals(DEVICE_INFORMATION)) {
                if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue() != null) {
                    mDeviceInfo.put(characteristic.getUuid(), new String(characteristic.getValue()));
                }
                readNextDeviceInfo(gatt);
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DID_READ_CHARACTERISTIC, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Once the test-mode request is written, the updaters go on with the image it named.
            if (characteristic.getUuid().equals(CPR_TEST_MODE) && status == BluetoothGatt.GATT_SUCCESS) {
                if (mTestMode == 17) {
                    broadcastUpdate(START_OAD_IMG_A);
                } else if (mTestMode == 18) {
                    broadcastUpdate(START_OAD_IMG_B);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DID_NOTIFY_CHARACTERISTIC, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            final Intent intent = new Intent(ACTION_DID_WRITE_DESCRIPTOR);
            intent.putExtra(EXTRA_UUID, descriptor.getCharacteristic().getUuid().toString());
            sendAppBroadcast(intent);
        }
    };

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the GATT server of the device with the given address. The result comes
     * asynchronously: ACTION_GATT_SERVICES_DISCOVERED once the link is up and its services are
     * known. A client left from an earlier connection is released first.
     *
     * @return true if the connection attempt was started.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Set before connectGatt: its callbacks may already have run when it returns.
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }
        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }

    /**
     * Like connect, but the device's cached services are refreshed before they are discovered
     * (the sensor offers other services after switching firmware images).
     */
    public boolean connectWithRefreshCache(final String address) {
        mRefreshCache = true;
        return connect(address);
    }

    /**
     * Releases the connection, or the attempt in progress. Only when there was one it announces
     * ACTION_DEVICE_CLOSED.
     */
    public void close() {
        mRefreshCache = false;
        mDeviceInfoQueue = null;
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        broadcastUpdate(ACTION_DEVICE_CLOSED);
    }

    /**
     * @return one of BluetoothProfile's STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED.
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * @return the name of the device last connected, or null.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * @return true if the discovered services of the connected device hold the CPR data
     * characteristic.
     */
    public boolean isCPRDevice() {
        return findCharacteristic(CPR_DATA) != null;
    }

    /**
     * Enables or disables notifications of the CPR data characteristic. The descriptor write is
     * announced as ACTION_DID_WRITE_DESCRIPTOR.
     */
    public boolean notifyData(boolean enable) {
        return setNotification(findCharacteristic(CPR_DATA), enable);
    }

    /**
     * Reads the Firmware Revision String; the value is announced as ACTION_DID_READ_CHARACTERISTIC.
     */
    public boolean readFirmware() {
        BluetoothGattCharacteristic characteristic = findCharacteristic(FIRMWARE_REVISION);
        return characteristic != null && mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Reads the Device Information characteristics one after another and announces the device as
     * a CPRBLEPeripheral in JSON under ACTION_DID_READ_DEVICE_INFO. A device without the Device
     * Information service is announced as ACTION_NOT_SUPPORT_DEVICE.
     */
    public void readDeviceInfo() {
        if (mBluetoothGatt == null) {
            return;
        }
        if (mBluetoothGatt.getService(DEVICE_INFORMATION) == null) {
            broadcastUpdate(ACTION_NOT_SUPPORT_DEVICE);
            return;
        }
        mDeviceInfo = new HashMap<>();
        mDeviceInfoQueue = new ArrayList<>(Arrays.asList(DEVICE_INFO_CHARACTERISTICS));
        readNextDeviceInfo(mBluetoothGatt);
    }

    /**
     * Writes the test-mode request (17: update image A, 18: update image B). Once written,
     * START_OAD_IMG_A or START_OAD_IMG_B is announced.
     */
    public boolean testMode6(int mode) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(CPR_TEST_MODE);
        if (characteristic == null) {
            return false;
        }
        mTestMode = mode;
        characteristic.setValue(new byte[]{(byte) mode});
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables or disables notifications of the OAD image identify characteristic; they are
     * announced as ACTION_DID_NOTIFY_CHARACTERISTIC.
     */
    public boolean notifyOADIdentify(boolean enable) {
        return setNotification(findCharacteristic(OAD_IMAGE_IDENTIFY), enable);
    }

    /**
     * Writes to the OAD image identify characteristic.
     */
    public boolean writeOADIdentify(byte[] data) {
        return write(findCharacteristic(OAD_IMAGE_IDENTIFY), data);
    }

    /**
     * Writes one image block to the OAD image block characteristic.
     *
     * @return true if the write was taken; false leaves the block to be sent again.
     */
    public boolean writeOADBlock(byte[] data) {
        return write(findCharacteristic(OAD_IMAGE_BLOCK), data);
    }

    /**
     * Shows the firmware update progress, in percent, in a notification.
     */
    public void updateProgressNotification(int progress) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Progress comes with every image block, so the channel is created only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mNotificationChannelCreated) {
            mNotificationChannelCreated = true;
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.ble_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.ble_notification_update_title))
                .setContentText(getString(R.string.ble_notification_update_progress, progress))
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    private void readNextDeviceInfo(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(DEVICE_INFORMATION);
        while (mDeviceInfoQueue != null && !mDeviceInfoQueue.isEmpty()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(mDeviceInfoQueue.remove(0));
            // The next read starts from this read's callback; a characteristic the device lacks
            // or refuses is skipped.
            if (characteristic != null && gatt.readCharacteristic(characteristic)) {
                return;
            }
        }
        if (mDeviceInfoQueue == null) {
            return;
        }
        mDeviceInfoQueue = null;
        BluetoothDevice device = gatt.getDevice();
        CPRBLEPeripheral peripheral = new CPRBLEPeripheral(device.getName(), device.getAddress(),
                mDeviceInfo.get(MANUFACTURER_NAME), mDeviceInfo.get(MODEL_NUMBER),
                mDeviceInfo.get(SERIAL_NUMBER), mDeviceInfo.get(FIRMWARE_REVISION),
                mDeviceInfo.get(HARDWARE_REVISION), mDeviceInfo.get(SOFTWARE_REVISION));
        final Intent intent = new Intent(ACTION_DID_READ_DEVICE_INFO);
        intent.putExtra(ACTION_DID_READ_DEVICE_INFO, new Gson().toJson(peripheral));
        sendAppBroadcast(intent);
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        if (mBluetoothGatt == null) {
            return null;
        }
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    private boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    private boolean write(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * BluetoothGatt.refresh() is hidden; it clears the stack's cache of the device's services.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            Log.w(TAG, "Unable to refresh the device cache", e);
        }
        return false;
    }

    private void broadcastUpdate(final String action) {
        sendAppBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        sendAppBroadcast(intent);
    }

    /**
     * The receivers are this app's own (the presenter's is not exported on API 33+), so the
     * broadcast is addressed to this package.
     */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
