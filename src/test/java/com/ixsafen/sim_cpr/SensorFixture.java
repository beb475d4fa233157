package com.ixsafen.sim_cpr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.ixsafen.sim_cpr.activities.CPRMainActivity;
import com.ixsafen.sim_cpr.ble.CPRBLEPeripheral;
import com.ixsafen.sim_cpr.ble.CPRBluetoothService;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import java.time.Duration;

import host.Host;
import sensor.StandInSensor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app started in its host (Host.prepare, CPRMainActivity built through Robolectric with the
 * manifest's CPRApplication, so the presenter is the Dagger one) with stand-in sensors around it.
 * Use it inside a Robolectric test:
 *   SensorFixture f = new SensorFixture();        // fields app, service, activity, presenter
 *   StandInSensor s = f.sensor("SimCPR", "0.9.2"); // a CPR sensor advertising at 00:11:22:33:44:0N
 *   f.pair(s);                                     // stored as the scan screen stores it + presenter.updateDevice()
 *   f.connect();                                   // presenter.connect(), idled: connected, notifications on
 *                                                  // (f.activity.onClickConnect(null) + f.idle() also opens the train tab)
 *   StandInSensor s = f.pairAndConnect("SimCPR", "0.9.2");
 *   f.send(52, 110);                               // one sample notified by the sensor, idled
 *   f.disconnect();                                // the sensor drops the link, idled
 *   f.click(ids...); f.press(dialog, button);      // tap main-screen views / a dialog button, idled
 *   f.idle(); f.idleFor(ms);                       // run the main looper now / for a time
 */
public class SensorFixture {
    public final Application app;
    public final CPRBluetoothService service;
    public final CPRMainActivity activity;
    public final CPRPresenter presenter;
    public StandInSensor sensor;
    private int mDevices;

    public SensorFixture() {
        app = RuntimeEnvironment.getApplication();
        service = Host.prepare(app);
        activity = Robolectric.buildActivity(CPRMainActivity.class).setup().get();
        idle();
        try {
            java.lang.reflect.Field field = CPRMainActivity.class.getDeclaredField("mPresenter");
            field.setAccessible(true);
            presenter = (CPRPresenter) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A CPR sensor with this name and firmware revision, advertising; it becomes f.sensor. */
    public StandInSensor sensor(String name, String firmware) {
        sensor = StandInSensor.cprSensor(nextAddress(), name, firmware);
        return sensor;
    }

    /** A BLE device that is not a CPR sensor, advertising. */
    public StandInSensor plainDevice(String name) {
        return StandInSensor.plainDevice(nextAddress(), name);
    }

    /** Pairs the sensor as the scan screen leaves it (its device info stored) and tells the presenter. */
    public void pair(StandInSensor s) {
        String[] info = s.getDeviceInfo();
        CPRBLEPeripheral.storeDevice(app, new CPRBLEPeripheral(s.getName(), s.getAddress(),
                info[0], info[1], info[2], info[3], info[4], info[5]));
        presenter.updateDevice();
        sensor = s;
    }

    /** Connects the paired sensor through the presenter and runs what follows. */
    public void connect() {
        presenter.connect();
        idle();
    }

    /** A new sensor, paired and connected. */
    public StandInSensor pairAndConnect(String name, String firmware) {
        pair(sensor(name, firmware));
        connect();
        return sensor;
    }

    /** The sensor sends one sample (depth mm, tempo per minute); returns whether it went out. */
    public boolean send(int depthMm, int tempo) {
        boolean sent = sensor.sendSample(depthMm, tempo);
        idle();
        return sent;
    }

    /** The sensor drops the link. */
    public void disconnect() {
        sensor.disconnect();
        idle();
    }

    /** Taps these views of the main screen one after another, running what follows each. */
    public void click(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            idle();
        }
    }

    /** Presses a dialog's button (DialogInterface.BUTTON_...) and runs what follows. */
    public void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String nextAddress() {
        return String.format("00:11:22:33:44:%02X", ++mDevices);
    }
}
