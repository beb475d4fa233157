/*
 * Supplies the component's CPRPresenter from the context, data and BLE peripheral given to the
 * constructor, which stores them without null checks. providePresenter builds a new
 * CPRPresenterImpl on each call; the @Singleton scope is what makes the component keep one.
 */
package com.ixsafen.sim_cpr.dagger;

import android.content.Context;

import com.ixsafen.sim_cpr.ble.CPRBLEPeripheral;
import com.ixsafen.sim_cpr.model.CPRData;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;
import com.ixsafen.sim_cpr.presenter.CPRPresenterImpl;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class PresenterModule {

    private Context mContext;
    private CPRData mData;
    private CPRBLEPeripheral mPeripheral;

    public PresenterModule(Context context, CPRData data, CPRBLEPeripheral peripheral) {
        mContext = context;
        mData = data;
        mPeripheral = peripheral;
    }

    @Provides
    @Singleton
    CPRPresenter providePresenter() {
        return new CPRPresenterImpl(mContext, mData, mPeripheral);
    }
}
