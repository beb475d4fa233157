package com.ixsafen.sim_cpr.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sensor.StandInSensor;

/** Branches of the service itself, with no screen listening. */
@RunWith(RobolectricTestRunner.class)
public class CPRBluetoothServiceTest {
    private Application mApp;
    private CPRBluetoothService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mService = Host.prepare(mApp);
        // connect() is used in every test, and the test stops here if initialize() fails.
        assertTrue(mService.initialize());
    }

    /**
     * Runs the looper, strips the package prefix from the action of each broadcast sent so far,
     * then clears them. Each call therefore sees only what happened since the previous call, e.g.
     * "com.ixsafen.sim_cpr.ACTION_DEVICE_CLOSED" reads "ACTION_DEVICE_CLOSED".
     */
    private List<String> announced() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            actions.add(intent.getAction().replace("com.ixsafen.sim_cpr.", ""));
        }
        shadowOf(mApp).clearBroadcastIntents();
        return actions;
    }

    @Test
    public void deviceInfoOfADeviceWithoutTheServiceIsNotSupported() {
        StandInSensor plain = StandInSensor.plainDevice("00:11:22:33:44:09", "Headset");
        mService.connect(plain.getAddress());
        // A plain device still connects and has its services discovered; only isCPRDevice tells it
        // apart.
        assertEquals("[ACTION_GATT_SERVICES_DISCOVERED]", announced().toString());
        assertTrue(!mService.isCPRDevice());

        mService.readDeviceInfo();
        // Reading device info from it ends in a not-supported broadcast.
        assertEquals("[ACTION_NOT_SUPPORT_DEVICE]", announced().toString());
    }

    @Test
    public void closeAnnouncesOnlyAConnectionItClosed() {
        // Closing with no connection open sends no broadcast.
        mService.close();
        assertEquals("[]", announced().toString());

        StandInSensor sensor = StandInSensor.cprSensor("00:11:22:33:44:08", "SimCPR", "0.9.2");
        mService.connect(sensor.getAddress());
        // Discards the connect broadcasts so the next assertion sees only what close() sends.
        announced();
        mService.close();
        assertEquals("[ACTION_DEVICE_CLOSED]", announced().toString());
        assertTrue(!sensor.isConnected());

        // a link the sensor dropped is gone already: nothing left to close
        mService.connect(sensor.getAddress());
        // The drop is reported by the sensor, so the service sees a disconnect it did not start.
        sensor.disconnect();
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, mService.getConnectionState());
        assertEquals("[ACTION_GATT_SERVICES_DISCOVERED, ACTION_DEVICE_DISCONNECTED]", announced().toString());
        mService.close();
        assertEquals("[]", announced().toString());
    }

    @Test
    public void testModeRequestIsWrittenThenTheImageSlotAnnounced() {
        StandInSensor sensor = StandInSensor.cprSensor("00:11:22:33:44:07", "SimCPR", "0.9.1");
        mService.connect(sensor.getAddress());
        announced();

        // Writes mode 17 to the sensor, which then announces image slot A; mode 18 announces slot
        // B.
        assertTrue(mService.testMode6(17));
        assertEquals(Integer.valueOf(17), sensor.getTestMode());
        assertEquals("[START_OAD_IMG_A]", announced().toString());
        assertTrue(mService.testMode6(18));
        assertEquals(Integer.valueOf(18), sensor.getTestMode());
        assertEquals("[START_OAD_IMG_B]", announced().toString());
    }
}
