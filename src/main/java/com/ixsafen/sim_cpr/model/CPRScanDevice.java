package com.ixsafen.sim_cpr.model;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scan, with the signal strength of its latest advertisement.
 */
public class CPRScanDevice {

    private BluetoothDevice mDevice;
    private int mRssi;

    public CPRScanDevice(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }
}
