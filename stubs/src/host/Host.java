/*
 * Stand-in for the parts of a real Android device that Robolectric (the app's host here) leaves
 * off: the Bluetooth adapter switched on, the BLE feature, the real CPRBluetoothService handed to
 * bindService, and media the MediaPlayer can play. The start and the tests call it before the app
 * opens its first screen; main code never does.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixsafen.sim_cpr.ble.CPRBluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Host {
    /** Length the host gives every voice prompt. */
    public static final int MEDIA_DURATION_MS = 400;

    private Host() {
    }

    /** Prepares the device and returns the service that bindService hands to the app. */
    public static CPRBluetoothService prepare(Application app) {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        Intent intent = new Intent(app, CPRBluetoothService.class);
        CPRBluetoothService service = Robolectric.setupService(CPRBluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CPRBluetoothService.class), service.onBind(intent));

        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        return service;
    }
}
