package com.ixsafen.sim_cpr.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.SensorFixture;
import com.ixsafen.sim_cpr.activities.CPRFirmwareUpdateActivity;
import com.ixsafen.sim_cpr.activities.CPRUpdaterDialog;
import com.ixsafen.sim_cpr.ble.CPRBLEPeripheral;
import com.ixsafen.sim_cpr.model.CPRUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import sensor.StandInSensor;

/** Info tab -> firmware: the check, the in-app update and the manual update screen. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Test
    public void firmwareCheckComparesTheSensorWithTheBundledImage() {
        // With no sensor connected, the firmware item only raises a toast and opens no dialog.
        SensorFixture f = new SensorFixture();
        f.click(R.id.navigation_info, R.id.info_firmware);
        assertEquals(f.app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());

        // 0.9.1 is older: proposed on connect and again from the info tab
        f.pairAndConnect("SimCPR", "0.9.1");
        // The negative button declines, and the same proposal must still come back when the item
        // is chosen from the info tab.
        f.press(assertMessage(f, R.string.firmware_propose_text), DialogInterface.BUTTON_NEGATIVE);
        f.click(R.id.navigation_info, R.id.info_firmware);
        f.press(assertMessage(f, R.string.firmware_propose_text), DialogInterface.BUTTON_NEGATIVE);

        f.disconnect();
        // A version equal to the bundled 0.9.2 gets the up-to-date message instead of a proposal.
        f.pairAndConnect("SimCPR", "0.9.2");
        f.click(R.id.navigation_info, R.id.info_firmware);
        assertMessage(f, R.string.firmware_ok);
    }

    @Test
    public void updateSendsTheBundledImageAndClearsThePairing() throws IOException {
        SensorFixture f = new SensorFixture();
        StandInSensor sensor = f.pairAndConnect("SimCPR", "0.9.1");
        // Accepting starts the in-app update, and its progress dialog is captured now, before the
        // success dialog replaces it as the latest one.
        f.press(assertMessage(f, R.string.firmware_propose_text), DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();

        runUntil(f, () -> f.app.getString(R.string.firmware_success)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // A finished transfer leaves the bar at its maximum.
        assertEquals(progress.getMax(), progress.getProgress());
        try (InputStream in = f.app.getAssets().open("image/simCPR-0.9.2.bin")) {
            // The sensor must have received exactly the bundled asset bytes.
            assertArrayEquals(in.readAllBytes(), sensor.getReceivedImage());
        }
        f.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog forgets the paired device, so restorePairedDevice finds
        // nothing.
        assertNull(CPRBLEPeripheral.restorePairedDevice(f.app));
    }

    @Test
    public void sensorNamedLikeAnUpdaterIsUpdatedAtOnce() {
        SensorFixture f = new SensorFixture();
        // Only the name differs from the previous test; the version is the older 0.9.1 in both.
        StandInSensor sensor = f.pairAndConnect("SimCPR UPD", "0.9.1");
        // no proposal, no data notifications: the updater's progress shows, image B mode requested
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown instanceof ProgressDialog && shown.isShowing());
        assertEquals(f.app.getString(R.string.firmware_propose), shadowOf(shown).getTitle().toString());
        assertEquals(Integer.valueOf(18), sensor.getTestMode());
        assertTrue(!sensor.isNotifying());
    }

    @Test
    public void manualScreenUpdatesWithAPickedImage() throws IOException {
        SensorFixture f = new SensorFixture();
        StandInSensor sensor = f.pairAndConnect("SimCPR", "0.9.2");
        f.click(R.id.navigation_info, R.id.info_firmware);
        // The neutral button of the up-to-date dialog starts the manual update screen for result
        // with request code 2, and the screen is then built from that captured intent.
        f.press(assertMessage(f, R.string.firmware_ok), DialogInterface.BUTTON_NEUTRAL);
        IntentForResult screenStart = shadowOf(f.activity).getNextStartedActivityForResult();
        assertEquals(2, screenStart.requestCode);
        CPRFirmwareUpdateActivity screen = Robolectric.buildActivity(CPRFirmwareUpdateActivity.class,
                screenStart.intent).setup().get();
        // Runs what the screen posted while starting, before its info list is read.
        f.idle();

        ListView info = screen.findViewById(R.id.activity_fu_listView);
        // There are eight info rows: row 0 holds the sensor name and row 2 its firmware version.
        assertEquals(8, info.getAdapter().getCount());
        assertEquals("SimCPR", info.getAdapter().getItem(0));
        assertEquals("0.9.2", info.getAdapter().getItem(2));

        // A name not ending in .bin is refused as soon as it is picked, whatever its header.
        pick(f, screen, "image.txt", 0x0B);
        assertMessage(f, R.string.dialog_not_bin_file);
        // an image A file while the B slot is chosen
        pick(f, screen, "imageA.bin", 0x0A);
        screen.findViewById(R.id.activity_fu_start_button).performClick();
        assertMessage(f, R.string.dialog_wrong_image_type);
        // 0x0B is 5 << 1 | 1, shown as type B and accepted, and the returned bytes are later
        // compared with what the sensor receives.
        byte[] image = pick(f, screen, "imageB.bin", 0x0B);
        assertEquals("B", ((TextView) screen.findViewById(R.id.activity_fu_type_v)).getText().toString());
        screen.findViewById(R.id.activity_fu_start_button).performClick();

        // Start opens CPRUpdaterDialog for result, and building it from that intent runs the
        // transfer.
        Intent dialogStart = shadowOf(screen).getNextStartedActivityForResult().intent;
        CPRUpdaterDialog dialog = Robolectric.buildActivity(CPRUpdaterDialog.class, dialogStart).setup().get();
        TextView status = dialog.findViewById(R.id.dialog_fu_speed);
        // reconnected for image B: the presenter leaves the link to the updater
        runUntil(f, () -> sensor.getAcceptedImageHeader() != null);
        assertTrue(!sensor.isNotifying());
        // Progress is read from the dialog's text views, so the loop waits until the success
        // string appears there.
        runUntil(f, () -> f.app.getString(R.string.firmware_was_success).equals(status.getText().toString()));
        assertEquals("100 %", ((TextView) dialog.findViewById(R.id.dialog_fu_procent)).getText().toString());
        assertArrayEquals(image, sensor.getReceivedImage());

        ((Button) dialog.findViewById(R.id.dialog_fu_btn_cancel)).performClick();
        // The cancel click above set the dialog's result code; relaying it makes the screen finish
        // with RESULT_REPAIR, and relaying that to the main activity clears the pairing.
        shadowOf(screen).receiveResult(dialogStart, shadowOf(dialog).getResultCode(), null);
        assertEquals(CPRFirmwareUpdateActivity.RESULT_REPAIR, shadowOf(screen).getResultCode());
        shadowOf(f.activity).receiveResult(screenStart.intent, shadowOf(screen).getResultCode(), null);
        assertNull(CPRBLEPeripheral.restorePairedDevice(f.app));
    }

    @Test
    public void updaterClosedBeforeProgrammingReportsNoSuccessOnce() {
        SensorFixture f = new SensorFixture();
        // A sensor that does not answer is paired but never connected, and the updater is built
        // directly so its completion listener can be observed.
        f.pair(f.sensor("SimCPR", "0.9.1").setAnswering(false));
        List<Boolean> outcomes = new ArrayList<>();
        CPRUpdater updater = new CPRUpdater(f.activity, CPRBLEPeripheral.restorePairedDevice(f.app), f.service);
        updater.setUpdateCompleteListener(outcomes::add);
        updater.update();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Twenty seconds of looper time pass without the sensor responding, which brings up the
        // not-detected alert over the progress dialog.
        f.idleFor(20000);
        AlertDialog notDetected = assertMessage(f, R.string.alert_simcpr_not_detected);

        // Both the progress dialog's cancel and the alert's confirm are pressed, yet the listener
        // must hear a single false, not one per dialog.
        f.press(progress, DialogInterface.BUTTON_NEGATIVE);
        f.press(notDetected, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(false), outcomes);
    }

    @Test
    public void manualScreenReconnectsOnlyAStoredSensorOneCycleAtATime() {
        SensorFixture f = new SensorFixture();
        // nothing stored: a dropped link is not reconnected
        StandInSensor sensor = f.sensor("SimCPR", "0.9.2");
        // Connecting through the service alone stores no pairing, unlike pairAndConnect.
        f.service.connect(sensor.getAddress());
        f.idle();
        ActivityController<CPRFirmwareUpdateActivity> screen =
                Robolectric.buildActivity(CPRFirmwareUpdateActivity.class).setup();
        f.disconnect();
        // Each connect attempt creates a BluetoothGatt on the device, so one entry means no
        // reconnect was tried after the drop.
        assertEquals(1, shadowOf(sensor.getDevice()).getBluetoothGatts().size());
        screen.pause().stop().destroy();

        // stored: a try that fails at once starts the cycle anew, and the next try gets its 15 s
        f.pair(sensor);
        // Now the sensor is stored as paired, so the manual screen must reconnect it after the
        // drop.
        f.connect();
        Robolectric.buildActivity(CPRFirmwareUpdateActivity.class).setup();
        sensor.setAnswering(false);
        f.disconnect();
        f.idleFor(5000);
        BluetoothGatt failing = lastAttempt(sensor);
        // Delivers a disconnect with a non-zero status straight through the gatt callback, so the
        // current attempt fails at once.
        shadowOf(failing).getGattCallback().onConnectionStateChange(failing, 133, BluetoothProfile.STATE_DISCONNECTED);
        f.idle();
        BluetoothGatt next = lastAttempt(sensor);
        assertNotSame(failing, next);
        // The new attempt was made about 11 s ago and stays open; 5 s later, about 16 s after it
        // started, its 15 s limit has closed it.
        f.idleFor(11000);
        assertFalse(shadowOf(next).isClosed());
        f.idleFor(5000);
        assertTrue(shadowOf(next).isClosed());
    }

    /**
     * Attempts are listed in creation order, so the last one is the attempt in progress; an empty
     * list would throw.
     */
    private static BluetoothGatt lastAttempt(StandInSensor sensor) {
        List<BluetoothGatt> attempts = shadowOf(sensor.getDevice()).getBluetoothGatts();
        return attempts.get(attempts.size() - 1);
    }

    /**
     * Checks that the latest dialog is showing with the given message, then returns it so a button
     * can be pressed on it.
     */
    private static AlertDialog assertMessage(SensorFixture f, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(f.app.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * The updaters send blocks from real timers (40 ms) onto the main looper, so real and looper
     * time pass together here, for at most 20 s.
     */
    private static void runUntil(SensorFixture f, BooleanSupplier done) {
        // Each round advances both clocks by about 20 ms, and the loop fails the test after 20 s
        // of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Advancing the looper by the same 20 ms runs the timer callbacks posted meanwhile.
            f.idleFor(20);
        }
    }

    /** A 1 kB image (version 5 with the type bit given) picked as a file. */
    private static byte[] pick(SensorFixture f, Activity screen, String name, int version) throws IOException {
        // Every byte outside the four header bytes set below is 0x5A.
        byte[] image = new byte[1024];
        Arrays.fill(image, (byte) 0x5A);
        image[4] = (byte) version;
        image[5] = 0;
        // Bytes 6 and 7 read as a little-endian length give 0x0100 = 256 four-byte words, which is
        // the 1024 bytes written.
        image[6] = 0;          // 256 words
        image[7] = 1;
        File file = new File(f.app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        // Load file starts an ACTION_GET_CONTENT request, and the shadow answers it with the
        // file's URI as a picker would.
        screen.findViewById(R.id.activity_fu_load_file).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The screen reads the file after the result arrives, so its messages are checked only
        // after idling.
        f.idle();
        return image;
    }
}
