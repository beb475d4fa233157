package com.ixsafen.sim_cpr.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsafen.sim_cpr.R;
import com.google.gson.Gson;

/**
 * The paired sensor: its name, address and Device Information strings. It is kept as Gson JSON
 * under "kBLEPeripheral" in the preferences named after app_name, where the scan and paired-device
 * screens read and write it too.
 */
public class CPRBLEPeripheral {

    private static final String KEY_PERIPHERAL = "kBLEPeripheral";

    private String mName;
    private String mAddress;
    private String mManufactureName;
    private String mModelNumber;
    private String mSerialNumber;
    private String mFirmwareRevision;
    private String mHardwareRevision;
    private String mSoftwareRevision;

    public CPRBLEPeripheral(String name, String address, String manufactureName, String modelNumber,
                            String serialNumber, String firmwareRevision, String hardwareRevision,
                            String softwareRevision) {
        mName = name;
        mAddress = address;
        mManufactureName = manufactureName;
        mModelNumber = modelNumber;
        mSerialNumber = serialNumber;
        mFirmwareRevision = firmwareRevision;
        mHardwareRevision = hardwareRevision;
        mSoftwareRevision = softwareRevision;
    }

    /**
     * Stores the paired device; null removes the pairing.
     */
    public static void storeDevice(Context context, CPRBLEPeripheral device) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        if (device == null) {
            editor.remove(KEY_PERIPHERAL);
        } else {
            editor.putString(KEY_PERIPHERAL, new Gson().toJson(device));
        }
        editor.apply();
    }

    /**
     * @return the stored paired device, or null when none is paired.
     */
    public static CPRBLEPeripheral restorePairedDevice(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        return new Gson().fromJson(settings.getString(KEY_PERIPHERAL, null), CPRBLEPeripheral.class);
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getManufactureName() {
        return mManufactureName;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getFirmwareRevision() {
        return mFirmwareRevision;
    }

    public String getHardwareRevision() {
        return mHardwareRevision;
    }

    public String getSoftwareRevision() {
        return mSoftwareRevision;
    }
}
