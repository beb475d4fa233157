package com.ixsafen.sim_cpr.app;

import android.app.Activity;
import android.app.Application;

import com.ixsafen.sim_cpr.ble.CPRBLEPeripheral;
import com.ixsafen.sim_cpr.dagger.DaggerApplicationComponent;
import com.ixsafen.sim_cpr.dagger.PresenterModule;
import com.ixsafen.sim_cpr.model.CPRData;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;

import javax.inject.Inject;

/**
 * Builds the Dagger graph once: one presenter for the whole app, started with the sensor paired
 * earlier (null when none is stored).
 */
public class CPRApplication extends Application implements HasActivityInjector {

    @Inject
    DispatchingAndroidInjector<Activity> mActivityInjector;

    @Override
    public void onCreate() {
        super.onCreate();
        DaggerApplicationComponent.builder()
                .presenterModule(new PresenterModule(this, new CPRData(),
                        CPRBLEPeripheral.restorePairedDevice(this)))
                .build()
                .inject(this);
    }

    @Override
    public AndroidInjector<Activity> activityInjector() {
        return mActivityInjector;
    }
}
