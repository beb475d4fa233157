/*
 * Drives the main and scan screens through SensorFixture. In each test a CPR sensor and a plain
 * device are both advertising. The tests cover the scan list and pairing by tap, the alert for a
 * device without the CPR service, a stalled connect on the scan screen, and leaving the scan
 * screen mid-connect. They also cover the 20-second connect timeout and a dropped link. Each scan
 * test starts the scan activity by hand from the intent the main activity started for result. It
 * later passes the scan's result back to the main activity the same way.
 */
package com.ixsafen.sim_cpr.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.SensorFixture;
import com.ixsafen.sim_cpr.activities.CPRDeviceScanActivity;
import com.ixsafen.sim_cpr.activities.CPRPairedDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sensor.StandInSensor;

/** Scan and pair, not-supported device, connect timeout, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private SensorFixture f;
    private StandInSensor mSensor;
    private StandInSensor mPlain;
    private Intent mScanIntent;
    private ActivityController<CPRDeviceScanActivity> mScanController;
    private CPRDeviceScanActivity mScan;
    private ListView mList;

    @Before
    public void setUp() {
        f = new SensorFixture();
        // Creation order sets the addresses: the sensor gets 00:11:22:33:44:01 and the plain
        // device 00:11:22:33:44:02; setRssi returns the device, so it can be chained.
        mSensor = f.sensor("SimCPR 7", "0.9.2").setRssi(-58);
        mPlain = f.plainDevice("Headset").setRssi(-71);
    }

    /** Connect with nothing paired opens the scan screen; both devices show up there. */
    private void openScan() {
        // With nothing paired, Connect starts the scan screen for a result, and the test then
        // builds that screen from the captured intent.
        f.activity.onClickConnect(null);
        mScanIntent = shadowOf(f.activity).getNextStartedActivityForResult().intent;
        assertEquals(CPRDeviceScanActivity.class.getName(), mScanIntent.getComponent().getClassName());
        mScanController = Robolectric.buildActivity(CPRDeviceScanActivity.class, mScanIntent).setup();
        mScan = mScanController.get();
        // One second of looper time lets the scan pick up both advertising devices.
        f.idleFor(1000);
        mList = mScan.findViewById(R.id.new_devices);
    }

    /**
     * Renders the list row at this position and returns its name, address and RSSI texts, e.g.
     * {"Headset", "00:11:22:33:44:02", "-71 dBm"}.
     */
    private String[] row(int position) {
        View item = mList.getAdapter().getView(position, null, mList);
        return new String[]{text(item, R.id.name), text(item, R.id.address), text(item, R.id.rssi)};
    }

    /**
     * Finds the row by address rather than by position, clicks the first match and always idles
     * one second after, whether or not a row matched.
     */
    private void tap(StandInSensor device) {
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            if (row(i)[1].equals(device.getAddress())) {
                mList.performItemClick(null, i, i);
                break;
            }
        }
        f.idleFor(1000);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void scanListsBothDevicesAndTappingTheSensorPairsAndConnectsIt() {
        openScan();
        assertEquals(2, mList.getAdapter().getCount());
        // The RSSI text is the value given by setRssi with " dBm" appended.
        assertEquals("SimCPR 7|00:11:22:33:44:01|-58 dBm", String.join("|", row(0)));
        assertEquals("Headset|00:11:22:33:44:02|-71 dBm", String.join("|", row(1)));

        tap(mSensor);
        assertTrue(mScan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mScan).getResultCode());
        // Robolectric does not deliver the result itself, so the test destroys the scan screen and
        // hands RESULT_OK to the main activity.
        mScanController.pause().stop().destroy();
        shadowOf(f.activity).receiveResult(mScanIntent, Activity.RESULT_OK, null);
        // Not connected yet: the connect runs on the looper, and half a second of idling completes
        // it.
        assertFalse(f.presenter.isConnected());
        f.idleFor(500);

        assertTrue(f.presenter.isConnected());
        assertTrue(mSensor.isNotifying());
        // A connected sensor turns the connect label green.
        assertEquals(f.activity.getResources().getColor(R.color.colorGreen),
                ((TextView) f.activity.findViewById(R.id.connect)).getCurrentTextColor());

        f.presenter.onSensorShow();
        Intent show = shadowOf(f.activity).getNextStartedActivity();
        CPRPairedDeviceActivity paired = Robolectric.buildActivity(CPRPairedDeviceActivity.class, show).setup().get();
        ListView info = paired.findViewById(R.id.paired_device_listView);
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < info.getAdapter().getCount(); i++) {
            values.append(text(info.getAdapter().getView(i, null, info), android.R.id.text2)).append('|');
        }
        // Address and advertised name come from the scan; the other six values are the device info
        // that the sensor reports, so the sensor's own name "SimCPR" differs from "SimCPR 7".
        assertEquals("SimCPR 7|00:11:22:33:44:01|SimCPR|SC-1|0001|0.9.2|1.0|1.0|", values.toString());
    }

    @Test
    public void tappingADeviceWithoutTheCprServiceGivesTheNotSupportedAlert() {
        openScan();
        // Tapping the plain device leaves the scan screen open and the device unconnected; the
        // alert appears instead.
        tap(mPlain);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(f.app.getString(R.string.device_not_supported_message), latestMessage());
        assertFalse(mScan.isFinishing());
        assertFalse(mPlain.isConnected());
        // OK scans again: the list fills anew.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        f.idleFor(1000);
        assertEquals(2, mList.getAdapter().getCount());
    }

    @Test
    public void aStalledConnectOnTheScanScreenToastsAndScansAgain() {
        openScan();
        // The sensor no longer answers, so the connect started by the tap stalls.
        tap(mSensor.setAnswering(false));
        // While the connect is pending the list has no adapter; after the 20-second timeout it is
        // refilled with both devices.
        assertEquals(null, mList.getAdapter());
        f.idleFor(20000);

        assertEquals(f.app.getString(R.string.scan_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(2, mList.getAdapter().getCount());
        assertFalse(mScan.isFinishing());
    }

    @Test
    public void leavingTheScanScreenRightAfterATapConnectsNothing() {
        openScan();
        // Taps by position, without the tap helper's one-second idle, so the scan screen is
        // destroyed while the connect is still pending.
        mList.performItemClick(null, 0, 0); // row 0: the sensor
        f.idle();
        mScanController.pause().stop().destroy();
        // 21 s is past the connect timeout; the test expects neither a connected sensor nor the
        // scan_timeout toast.
        f.idleFor(21000);

        assertFalse(mSensor.isConnected());
        assertNotEquals(f.app.getString(R.string.scan_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSensorThatDoesNotAnswerGivesTheTimeoutDialogAfter20s() {
        f.pair(mSensor.setAnswering(false));
        f.connect();
        // Right after connect the newest dialog is the progress dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the progress dialog
        // At 19 s the timeout dialog has not appeared, and it has by 20 s, so the timeout falls
        // between the two.
        f.idleFor(19000);
        assertFalse(latestMessage().equals(f.app.getString(R.string.dialog_timeout_connect)));

        f.idleFor(1000);
        assertEquals(f.app.getString(R.string.dialog_timeout_connect), latestMessage());
        assertFalse(f.presenter.isConnected());
    }

    @Test
    public void aDroppedLinkGivesTheTerminatedDialog() {
        f.pair(mSensor);
        f.connect();
        assertTrue(f.presenter.isConnected());

        f.disconnect();
        assertEquals(f.app.getString(R.string.dialog_terminated_connect), latestMessage());
        assertFalse(f.presenter.isConnected());
        // 300 ms after the drop, the connect label is no longer green.
        f.idleFor(300);
        assertNotEquals(f.activity.getResources().getColor(R.color.colorGreen),
                ((TextView) f.activity.findViewById(R.id.connect)).getCurrentTextColor());
    }
}
