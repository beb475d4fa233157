/*
 * Robolectric tests of how the main activity starts and ends. They cover presenter injection
 * through the manifest's CPRApplication, the connect screen shown first, a confirm dialog before
 * quitting, and the connect timeout when Connect is tapped before the service is bound. They also
 * cover closing on a phone without BLE and closing when the Bluetooth enable request is cancelled.
 * Each test calls Host.prepare on the Robolectric application before it builds any activity.
 */
package com.ixsafen.sim_cpr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.app.CPRApplication;
import com.ixsafen.sim_cpr.ble.CPRBLEPeripheral;
import com.ixsafen.sim_cpr.fragments.CPRConnectFragment;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CPRMainActivityTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Runs before any activity is built, the same order SensorFixture keeps.
        Host.prepare(mApp);
    }

    @Test
    public void startInjectsPresenterAndShowsConnectScreenAndAsksBeforeQuitting() {
        // The presenter comes from this application class, so the test fails early if the manifest
        // names another one.
        assertTrue(mApp instanceof CPRApplication);
        CPRMainActivity activity = Robolectric.buildActivity(CPRMainActivity.class).setup().get();
        // setup() runs create, start, resume and visible; idle() then runs the work they posted to
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.mPresenter);
        // This second activity is only created, which is enough to inject it; assertSame proves
        // both activities hold one presenter object.
        CPRMainActivity second = Robolectric.buildActivity(CPRMainActivity.class).create().get();
        assertSame(activity.mPresenter, second.mPresenter);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof CPRConnectFragment);
        // The service is bound, so the presenter can tell the connection state.
        assertTrue(!activity.mPresenter.isConnected());

        // Back does not finish at once: the activity stays open until the dialog's positive button
        // is pressed and the looper has run.
        activity.onBackPressed();
        AlertDialog quit = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        assertTrue(!activity.isFinishing());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectBeforeTheServiceIsBoundEndsInTheTimeoutDialog() {
        // Stores a paired device as the scan screen would: name and address, then the six
        // device-info strings.
        CPRBLEPeripheral.storeDevice(mApp, new CPRBLEPeripheral("SimCPR", "00:11:22:33:44:01",
                "SimCPR", "SC-1", "0001", "0.9.2", "1.0", "1.0"));
        // Only created, not started, so the service binding has not completed when Connect is
        // tapped below.
        ActivityController<CPRMainActivity> controller = Robolectric.buildActivity(CPRMainActivity.class).create();
        CPRMainActivity activity = controller.get();
        activity.mPresenter.updateDevice();
        // tapped before bindService has answered
        activity.onClickConnect(null);
        controller.start().resume().visible();
        // Twenty seconds of looper time is enough for the connect timeout to fire and show its
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.dialog_timeout_connect), shadowOf(shown).getMessage().toString());
    }

    @Test
    public void deviceWithoutBleGetsToastAndCloses() {
        // Set before the activity is built so that its startup check sees no BLE support.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        CPRMainActivity activity = Robolectric.buildActivity(CPRMainActivity.class).setup().get();

        assertEquals(mApp.getString(R.string.toast_ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disabledBluetoothIsRequestedAndACancelCloses() {
        BluetoothAdapter adapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter disabled, setup() makes the activity ask for Bluetooth with
        // startActivityForResult.
        shadowOf(adapter).setEnabled(false);
        ActivityController<CPRMainActivity> controller = Robolectric.buildActivity(CPRMainActivity.class).setup();
        CPRMainActivity activity = controller.get();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Feeds a cancelled result back into the activity, as if the user had refused to turn
        // Bluetooth on.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
