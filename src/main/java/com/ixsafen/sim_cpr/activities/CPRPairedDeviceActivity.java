/*
 * Shows the remembered BLE peripheral as eight label/value rows, or a placeholder text when none
 * is stored. The device is kept as JSON under "kBLEPeripheral" in private shared preferences named
 * after the app name. It is restored in onCreate and replaced whenever CPRBluetoothService
 * broadcasts that it has read device info. After such an update the same JSON is re-broadcast
 * under ACTION_UPDATE_PAIR_DEVICE for other listeners. A "device not supported" broadcast shows an
 * alert instead.
 */
package com.ixsafen.sim_cpr.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.ble.CPRBLEPeripheral;
import com.ixsafen.sim_cpr.ble.CPRBluetoothService;
import com.google.gson.Gson;

public class CPRPairedDeviceActivity extends AppCompatActivity {

    private ListView listView;
    private TextView textView;

    /**
     * Null when nothing is stored; updateListView then shows the placeholder text.
     */
    private CPRBLEPeripheral mPairedDevice;

    /**
     * Used as both the broadcast action and the extra key that carries the device JSON.
     */
    public final static String ACTION_UPDATE_PAIR_DEVICE =
            "com.ixsafen.sim_cpr.ACTION_UPDATE_PAIR_DEVICE";
    public final static String PACKAGE =
            "com.ixsafen.sim_cpr.";

    // Handles various events fired by the Service.
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (CPRBluetoothService.ACTION_DID_READ_DEVICE_INFO.equals(action)) {
                // The payload sits in an extra whose key is the action name itself.
                String data = intent.getStringExtra(CPRBluetoothService.ACTION_DID_READ_DEVICE_INFO);

                // A missing extra is ignored and the previous device is kept.
                if (data != null) {
                    Gson gson = new Gson();
                    mPairedDevice = gson.fromJson(data, CPRBLEPeripheral.class);
                    // Saved before the list is refreshed, so the next onCreate restores this
                    // device.
                    storeAppData();
                    updateListView();

                    Intent intent1 = new Intent(ACTION_UPDATE_PAIR_DEVICE);
                    intent1.putExtra(ACTION_UPDATE_PAIR_DEVICE, data);
                    // Forwards the raw JSON as received, not a re-serialized mPairedDevice.
                    sendBroadcast(intent1);

                }
            } else if (CPRBluetoothService.ACTION_NOT_SUPPORT_DEVICE.equals(action)) {
                String message = getString(R.string.dialog_no_device_support);
                // The activity itself is used as the dialog's context, since the receiver's
                // context argument is not used for it.
                new AlertDialog.Builder(CPRPairedDeviceActivity.this)
                        .setTitle(getString(R.string.dialog_sorry))
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    };

    // Filter GATT events for BLE
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CPRBluetoothService.ACTION_DID_READ_DEVICE_INFO);
        intentFilter.addAction(CPRBluetoothService.ACTION_NOT_SUPPORT_DEVICE);
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paired_device);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        textView = findViewById(R.id.paired_device_textView);
        listView = findViewById(R.id.paired_device_listView);

        restoreAppData();
        updateListView();

        // Registered here and unregistered in onDestroy, so broadcasts are still handled while the
        // activity is stopped.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The Up arrow simply finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mGattUpdateReceiver);
    }

    public void updateListView() {
        if (mPairedDevice != null) {
            textView.setText("");

            // Label order must match the switch in getView: position 0 is name, through position
            // 7, software revision.
            String[] strings = new String[]{getString(R.string.di_name), getString(R.string.di_address),
                    getString(R.string.di_manufacture), getString(R.string.di_model),
                    getString(R.string.di_serial), getString(R.string.di_firmware),
                    getString(R.string.di_hardware), getString(R.string.di_software)};

            // simple_list_item_2 has two text views; the adapter fills text1 with a label and
            // getView fills text2 with the value.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, strings) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView text2 = view.findViewById(android.R.id.text2);

                    text2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                    // With eight labels, positions are always 0–7, so every row gets a value.
                    switch (position) {
                        case 0:
                            text2.setText(mPairedDevice.getName());
                            break;
                        case 1:
                            text2.setText(mPairedDevice.getAddress());
                            break;
                        case 2:
                            text2.setText(mPairedDevice.getManufactureName());
                            break;
                        case 3:
                            text2.setText(mPairedDevice.getModelNumber());
                            break;
                        case 4:
                            text2.setText(mPairedDevice.getSerialNumber());
                            break;
                        case 5:
                            text2.setText(mPairedDevice.getFirmwareRevision());
                            break;
                        case 6:
                            text2.setText(mPairedDevice.getHardwareRevision());
                            break;
                        case 7:
                            text2.setText(mPairedDevice.getSoftwareRevision());
                            break;
                    }

                    return view;
                }
            };

            // Assign adapter to ListView
            listView.setAdapter(adapter);
        } else {
            // With no device, the list is cleared and only the explanatory text is shown.
            listView.setAdapter(null);
            textView.setText(getString(R.string.paired_device_text));
        }
    }

    private void restoreAppData() {
        SharedPreferences settings =
                getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        Gson gson = new Gson();
        // With no stored key this is null, and Gson's fromJson returns null for null input,
        // leaving mPairedDevice null.
        String pd = settings.getString("kBLEPeripheral", null);
        mPairedDevice = gson.fromJson(pd, CPRBLEPeripheral.class);
    }

    private void storeAppData() {
        SharedPreferences settings =
                getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        editor.putString("kBLEPeripheral", gson.toJson(mPairedDevice));
        // apply writes in the background, so the value is not yet on disk when this returns.
        editor.apply();
    }
}
