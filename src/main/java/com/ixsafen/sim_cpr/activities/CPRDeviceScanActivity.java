/*
 * Scans for Bluetooth LE peripherals, lists them with their signal strength, and connects to the
 * one the user taps through the bound CPRBluetoothService. onCreate builds the scan callbacks and
 * list, binds the service and registers a receiver. Scanning starts only once the service has
 * connected and initialized. Scan results from either API path go into updateAdapter, which keeps
 * devices keyed by address in first-seen order and refreshes the list at most once per
 * SCAN_UPDATE_TIME. A tap stops scanning, connects after a short delay and arms a timeout; service
 * broadcasts then either save the device info and finish with RESULT_OK, or reject the device and
 * offer a rescan.
 */
package com.ixsafen.sim_cpr.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.ble.CPRBluetoothService;
import com.ixsafen.sim_cpr.model.CPRScanDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This activity allows user scan for BLE peripheral and connect
 * to one of these devices.
 * Use "CPRBluetoothService" service, BLE scanning is done
 * using BluetoothAdapter.
 */

public class CPRDeviceScanActivity extends AppCompatActivity {
  private final String TAG = getClass().getSimpleName();
  private TextView mTextView;
  private Handler mHandler;
  private BluetoothAdapter mBluetoothAdapter;
  private ListView mListView;
  /**
   * Gate for list refreshes: updateAdapter clears it after each refresh, and a delayed runnable
   * sets it again SCAN_UPDATE_TIME ms later.
   */
  private boolean mUpdateData = true;
  /**
   * Only created on API 21 and above; below that it stays null and mLeScanCallback is used
   * instead.
   */
  private ScanCallback mScanCallback;
  /**
   * Latest CPRScanDevice per device address; a repeat sighting replaces the entry rather than
   * adding a row.
   */
  private Map<String, CPRScanDevice> mScanDevicesMap;
  /**
   * Each address appears once, in first-seen order, so an index here is a list position;
   * initScanWindow recreates this list and the map, so each rescan starts empty.
   */
  private List<String> mKeyDevices;
  private DeviceListAdapter mScanAdapter;
  private static final int REQUEST_ENABLE_BT = 0;
  /**
   * Milliseconds from the connect request until stopConnecting gives up and rescans.
   */
  private static final long TIMEOUT_CONNECT = 20000;
  private static final long SCAN_UPDATE_TIME = 500;
  private CPRBluetoothService mBluetoothLeService;
  private ServiceConnection mServiceConnection;

  /**
   * Matches only the two broadcasts that mGattUpdateReceiver handles, so no other service
   * broadcasts reach it.
   */
  private static IntentFilter makeGattUpdateIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(CPRBluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
    intentFilter.addAction(CPRBluetoothService.ACTION_DID_READ_DEVICE_INFO);
    return intentFilter;
  }

  /**
   * Drives the steps after a tap: discovered services decide whether device info is read or the
   * device is rejected, and a completed read ends the activity.
   */
  private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (CPRBluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
        if (mBluetoothLeService != null) {
          if (mBluetoothLeService.isCPRDevice()) {
            mBluetoothLeService.readDeviceInfo();
          } else {
            if (mBluetoothLeService != null) {
              mBluetoothLeService.close();
            }
            // Cancels the pending timeout so it cannot restart the scan behind the alert; the
            // alert's button restarts scanning itself.
            mHandler.removeCallbacks(stopConnecting);
            showNotSupportDeviceAlert();
          }
        }
      } else if (CPRBluetoothService.ACTION_DID_READ_DEVICE_INFO.equals(action)) {
        // The payload is stored under an extra whose key is the action string itself.
        final String jsonData = intent.getStringExtra(CPRBluetoothService.ACTION_DID_READ_DEVICE_INFO);
          if (jsonData != null) {
            //We have succuesfully read device info
            //Save this in shared prefs
            storeDevice(jsonData);
            CPRDeviceScanActivity.this.setResult(RESULT_OK);
          }
          // Finishes whether or not data arrived; without data no RESULT_OK is set, so the caller
          // gets the default result.
          finish();
      }
    }
  };

  //Restart scanning if connecting to the chosen
  // peripheral doesn't complete before TIMEOUT_CONNECT
  private Runnable stopConnecting = new Runnable() {
    public void run() {
      Toast.makeText(CPRDeviceScanActivity.this, R.string.scan_timeout, Toast.LENGTH_LONG).show();
      if (mBluetoothLeService != null) {
        mBluetoothLeService.close();
      }
      // The list adapter was detached when the row was tapped, so a fresh map, key list and
      // adapter are attached before scanning again.
      initScanWindow();
      startScan();
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this order is required.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Keeps a dialog-styled window from closing when the user touches outside it.
    setFinishOnTouchOutside(false);
    setContentView(R.layout.activity_device_scan);
    mTextView = (TextView) findViewById(R.id.scan_text);
    mHandler = new Handler();

    //BLE must be supported
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      Toast.makeText(this, R.string.scan_ble_not_supported, Toast.LENGTH_SHORT).show();
      finish();
    }

    //Use this checking for determining BLE support
    final BluetoothManager bluetoothManager =
            (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    mBluetoothAdapter = bluetoothManager.getAdapter();

    // Every later method dereferences mBluetoothAdapter, so setup stops here when it is missing.
    if (mBluetoothAdapter == null) {
      Toast.makeText(this, R.string.scan_bt_not_supported, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    //For API level 21 and above define scan callback
    if (Build.VERSION.SDK_INT >= 21) {
      mScanCallback = new ScanCallback() {
        @TargetApi(21)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          final BluetoothDevice device = result.getDevice();
          final int rssi = result.getRssi();
          // Results are handed to the UI thread because updateAdapter changes views and
          // unsynchronized collections.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              updateAdapter(device, rssi);
            }
          });
        }

        @Override
        public void onScanFailed(int errorCode) {
          stopScan();
          Toast.makeText(CPRDeviceScanActivity.this,
                  getString(R.string.scan_failed) + errorCode, Toast.LENGTH_LONG).show();
        }
      };
    }
    // The collections and adapter must exist before binding, because the service connection starts
    // the scan and results go straight into them.
    initScanWindow();
    initServiceConnection();
    registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
  }

  /**
    * Layout components are initiated here
  */
  private void initScanWindow() {
    mScanDevicesMap = new HashMap<>();
    mKeyDevices = new ArrayList<>();
    mTextView.setText(R.string.scanning);
    //Connect adapter object to ListView
    mScanAdapter = new DeviceListAdapter(this);
    mListView = (ListView) findViewById(R.id.new_devices);
    mListView.setFooterDividersEnabled(true);
    mListView.setAdapter(mScanAdapter);
    mListView.setOnItemClickListener(onItemClickListener);
  }

  /**
    * Ask the user to enable Bluetooth if it is off
  */
  @Override
  protected void onResume() {
    super.onResume();
    //Ensure Bluetooth is enabled
    if (!mBluetoothAdapter.isEnabled()) {
      if (!mBluetoothAdapter.isEnabled()) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
      }
    }
  }

  /**
    * Get notified when enable bluetooth dialog is answered
  */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    //User chose not to enable Bluetooth
    if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
      finish();
    }
  }

  /**
    * On activity finished
  */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    //Without a Bluetooth adapter nothing was set up
    if (mBluetoothAdapter == null) {
      return;
    }
    //Make sure no scanning is on going or is stopped
    scanLeDevice(false);
    // Drop a pending connect or timeout so neither can touch the service or views after the
    // activity is gone.
    mHandler.removeCallbacksAndMessages(null);
    unregisterReceiver(mGattUpdateReceiver);
    // Ends the binding made in initServiceConnection; mServiceConnection is always set by then,
    // because the only early return in onCreate also exits here.
    unbindService(mServiceConnection);
  }

  /**
    * Bind to bluetooth service
  */
  public void initServiceConnection() {
    Log.i(TAG, getString(R.string.scan_init_bt_service));
    mServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder service) {
        mBluetoothLeService = ((CPRBluetoothService.LocalBinder)service).getService();
        Log.i(TAG, getString(R.string.scan_bt_initialized));
        // Scanning is started only when initialize() succeeds; otherwise the failure is logged and
        // the list stays empty.
        if (!mBluetoothLeService.initialize()) {
          Log.e(TAG, getString(R.string.scan_unable_init_bt));
        } else {
          //Bluetooth initiated, start scan for peripheral
          //with CPR service
          scanLeDevice(true);
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
        // Cleared so the item click and the receiver skip service calls until a new connection
        // arrives.
        mBluetoothLeService= null;
        Log.e(TAG, getString(R.string.scan_bt_killed));
      }
    };
    Intent gattServiceIntent = new Intent(this, CPRBluetoothService.class);
    // BIND_AUTO_CREATE creates the service if it is not already running; it is unbound in
    // onDestroy.
    bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
  }
  
  /**
    * Start/Stop BLE scan
  */
  private void scanLeDevice(final boolean enable) {
    if (enable) {
      startScan();
    }
    else {
      stopScan();
    }
  }

  /**
    * Start BLE scan
  */
  private void startScan () {
    // Below API 21 the adapter-level scan with mLeScanCallback is used; stopScan must take the
    // same branch to stop it.
    if (Build.VERSION.SDK_INT < 21) {
      mBluetoothAdapter.startLeScan(mLeScanCallback);
    } else {
      BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
      // getBluetoothLeScanner returns null when Bluetooth is off; the scan is then simply not
      // started.
      if (bluetoothLeScanner != null) {
        List < ScanFilter > filters = new ArrayList <>();
        // A filter built with no criteria matches every advertisement, so all nearby LE devices
        // are listed, not only CPR ones.
        final ScanFilter filter = new ScanFilter.Builder().build();
        filters.add(filter);
        final ScanSettings scanSettings;
        // Low-latency mode scans most aggressively, so devices appear quickly at the cost of
        // power.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings
                  .SCAN_MODE_LOW_LATENCY).build();
        bluetoothLeScanner.startScan(filters, scanSettings, mScanCallback);    
      }
    }
  }

  /**
    * Stop BLE scan
  */
  private void stopScan() {
    if (Build.VERSION.SDK_INT < 21) {
      mBluetoothAdapter.stopLeScan(mLeScanCallback);
    } else {
      BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
      if (bluetoothLeScanner != null) {
        // Stopping needs the same callback instance that started the scan.
        bluetoothLeScanner.stopScan(mScanCallback);
      }
    }
  }

  /**
    * ListView click callback method
  */
  AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener () {
    @Override
    public void onItemClick(AdapterView <?> parent, View view, final int position, long id) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Reads the adapter's own snapshot, so the position matches the row the user actually
          // sees.
          final BluetoothDevice device = mScanAdapter.getDevice(position);
          if (device == null)
            return;
          //If user just press it too soon, the stack may behave unexpectedly
          //Just abort here
          if (mBluetoothLeService == null)
            return;
          //Close existing connections, if any
          mBluetoothLeService.close();
          //Stop scan
          stopScan();
          //Clear list adapter, so scan will not conflict with connecting botton
          mListView.setAdapter(null);
          mTextView.setText(R.string.connecting);
          // Connects 1000 ms after the close, then arms the 20000 ms timeout, so a failed attempt
          // rescans about 21 s after the tap.
          mHandler.postDelayed(new Runnable() {
            public void run() {
              //Connect to peripheral after 1 second, give time to gracefully disconnect 
              mBluetoothLeService.connectWithRefreshCache(device.getAddress());
              mHandler.postDelayed(stopConnecting, TIMEOUT_CONNECT);
            }
          }, 1000);
        }
      });
    }
  };

  /**
    * Callback method used by Bluetooth stack when discovering
    * new device, below API level 21
  */
  private BluetoothAdapter.LeScanCallback mLeScanCallback =
  new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          updateAdapter(device, rssi);
        }
      });
    }
  };

  /**
   * Update Adapter with new scanned device
   *
   * @param device is scanned device
   * @param rssi signal strength if Bluetooth radio
  */
  private void updateAdapter(BluetoothDevice device, int rssi) {
    // The address goes into the key list only on its first sighting, so a device keeps its row
    // while its RSSI is updated in the map.
    if (mScanDevicesMap.get(device.getAddress()) == null) {
      mKeyDevices.add(device.getAddress());
    }
    mScanDevicesMap.put(device.getAddress(), new CPRScanDevice(device, rssi));
    // Throttles refreshes: with results at 0, 200 and 600 ms, the 0 ms result refreshes the list,
    // the 200 ms one is only stored, the flag resets at 500 ms, and the 600 ms result shows both.
    if (mUpdateData) {
      mUpdateData = false;
      mScanAdapter.updateDevice(mScanDevicesMap, mKeyDevices);
      mScanAdapter.notifyDataSetChanged();
      mHandler.postDelayed(new Runnable() {
        public void run() {
          mUpdateData = true;
        }
      }, SCAN_UPDATE_TIME);
    }
  }

  /**
    * List adapter class to handle BLE peripheral
    * found during scan
  */
  private class DeviceListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    DeviceListAdapter(Activity activity) {
      mInflater = activity.getLayoutInflater();
    }

    private Map<String, CPRScanDevice> mScanDevicesMap = new HashMap<> ();
    private List<String> mKeyDevices = new ArrayList <>();

    void updateDevice(Map<String, CPRScanDevice> map, List<String> keyDevices) {
      // Copies rather than shares the collections, so later scan results cannot change what the
      // list shows between refreshes.
      mScanDevicesMap = new HashMap<>(map);
      mKeyDevices = new ArrayList<>(keyDevices);
    }

    BluetoothDevice getDevice(int position) {
      // Maps the row to its address through the key list, then to the stored scan entry.
      return mScanDevicesMap.get(mKeyDevices.get(position)).getDevice();
    }

    @Override
    public int getCount() {
      // Equal to the key list's size, because each address is added to both exactly once.
      return mScanDevicesMap.size();
    }

    @Override
    public Object getItem(int position) {
      return mScanDevicesMap.get(mKeyDevices.get(position));
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
      ViewHolder viewHolder;

      // Inflates a new row only when none is recycled, and caches its views in a tag so recycled
      // rows skip findViewById.
      if (view == null) {
        view = mInflater.inflate(R.layout.adapter_device_item, viewGroup, false);
        viewHolder = new ViewHolder();
        viewHolder.deviceAddress = (TextView) view.findViewById(R.id.address);
        viewHolder.deviceName = (TextView) view.findViewById(R.id.name);
        viewHolder.rssi = (TextView) view.findViewById(R.id.rssi);
        viewHolder.paired = (TextView) view.findViewById(R.id.paired);
        view.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) view.getTag();
      }
      String key = mKeyDevices.get(position);
      BluetoothDevice device = mScanDevicesMap.get(key).getDevice();
      final String deviceName = device.getName();
      // Devices that advertise no name, or an empty one, show the unknown-device label.
      if (deviceName != null && deviceName.length() > 0)
        viewHolder.deviceName.setText(deviceName);
      else
        viewHolder.deviceName.setText(getString(R.string.unknown_device));
      viewHolder.deviceAddress.setText(device.getAddress());
      // The cast keeps typical RSSI values unchanged, for example -67 prints as "-67 dBm".
      byte rssi = (byte) mScanDevicesMap.get(key).getRssi();
      viewHolder.rssi.setText(String.format(Locale.ENGLISH, "%d dBm", rssi));
      return view;
    }

    private class ViewHolder {
      TextView deviceName;
      TextView deviceAddress;
      TextView rssi;
      TextView paired;
    }
  }

  /**
    * Shows alert if connected peripheral don't have CPR service
  */
  private void showNotSupportDeviceAlert() {
    // The dialog cannot be dismissed except by its button, which restarts scanning with a fresh
    // list.
    new AlertDialog.Builder(this)
    .setTitle(getString(R.string.device_not_supported))
    .setMessage(getString(R.string.device_not_supported_message))
    .setCancelable(false)
    .setNegativeButton(getString(android.R.string.ok),
    new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        initScanWindow();
        startScan();
      }
    })
    .show();
  }

  /**
    * Helper method to store device info in shared prefs
    * json String param contains device info
  */
  private void storeDevice(String json) {
    // The preferences file is named after the app-name string; each saved device overwrites the
    // previous one under key "kBLEPeripheral", and apply() writes in the background.
    SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_name),
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("kBLEPeripheral", json);
    editor.apply();
  }

}
