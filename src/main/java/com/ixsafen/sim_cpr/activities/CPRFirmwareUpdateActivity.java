/*
 * Lets the user pick a firmware image file for the stored CPR peripheral, check it, and hand it to
 * CPRUpdaterDialog, while keeping the Bluetooth link alive. onCreate reads the peripheral from
 * shared preferences, fills the device info list, binds CPRBluetoothService and registers a
 * receiver for its discovery and disconnect broadcasts. A picked file is loaded by
 * loadNewImageFile and shown by decodeImageHeader. The start button runs showUpdater, which checks
 * the header type against the A/B toggles before startUpdate passes the peripheral and file as
 * JSON extras. Disconnects drive a Handler-based reconnect loop guarded by autoConnect, which
 * stays cleared while an update runs.
 */
package com.ixsafen.sim_cpr.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.adapter.CPRDeviceInfoAdapter;
import com.ixsafen.sim_cpr.ble.CPRBLEPeripheral;
import com.ixsafen.sim_cpr.ble.CPRBluetoothService;
import com.ixsafen.sim_cpr.updater.ImageFile;
import com.ixsafen.sim_cpr.updater.ImageFileException;
import com.ixsafen.sim_cpr.updater.ImageHeader;
import com.ixsafen.sim_cpr.updater.ImageUriSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;

public class CPRFirmwareUpdateActivity extends AppCompatActivity {

	/**
	 * Drives the action bar icon and the reconnect guard: startAutoConnect only issues a connect
	 * from DISCONNECTED.
	 */
	private enum ConnectionState {DISCONNECTED, CONNECTING, CONNECTED}

	private final String TAG = getClass().getSimpleName();
	/**
	 * Used for both halves of the reconnect cycle: 15 000 ms waiting for a connection, then 15 000
	 * ms idle before the next attempt.
	 */
	private static final long TIMEOUT_AUTO_CONNECT = 15000L;
	/**
	 * Request codes that onActivityResult uses to tell the file picker result from the update
	 * dialog result.
	 */
	private static final int REQUEST_FU_UPDATE = 1;
	private static final int REQUEST_FU_DIALOG = 2;
	/**
	 * Returned to the caller after a successful update; its value 1 differs from RESULT_OK (-1)
	 * and RESULT_CANCELED (0).
	 */
	public static final int RESULT_REPAIR = 1;

	private Handler mHandler = new Handler();
	/**
	 * While true, a disconnect starts the reconnect loop and each timeout runnable keeps it going;
	 * showUpdater clears it and an unsuccessful update sets it again.
	 */
	private boolean autoConnect = true;
	/**
	 * Starts as CONNECTED, so the menu shows the connected icon until a disconnect broadcast
	 * arrives.
	 */
	private ConnectionState connectionState = ConnectionState.CONNECTED;
	/**
	 * Null when nothing was stored, in which case the info list gets no adapter and disconnects
	 * start no reconnect.
	 */
	private CPRBLEPeripheral mPairedDevice;
	private ServiceConnection mServiceConnection;
	/**
	 * Set when the bind completes and cleared if the service dies, so every use checks it for
	 * null.
	 */
	private CPRBluetoothService mBluetoothLeService;
	/**
	 * Null until onCreateOptionsMenu runs; updateConnectionState skips icon changes until then.
	 */
	private MenuItem connectionItem;
	/**
	 * Last file picked; it stays set even if loading it threw, so showUpdater also checks its
	 * header.
	 */
	private ImageFile imageFile;

	private ToggleButton imgAButton;
	private ToggleButton imgBButton;
	private TextView fileNameTextView;
	private TextView typeTextView;
	private TextView verTextView;
	private TextView sizeTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_update);

		// Must run before the list is built, since the list only gets an adapter when a peripheral
		// was restored.
		restoreAppData();
		initServiceConnection();

		ListView deviceInfoList = (ListView)findViewById(R.id.activity_fu_listView);
		deviceInfoList.setEnabled(true);

		String[] titles = {
			getString(R.string.di_name),
			getString(R.string.di_address),
			getString(R.string.di_firmware),
			getString(R.string.di_hardware),
			getString(R.string.di_software),
			getString(R.string.di_model),
			getString(R.string.di_serial),
			getString(R.string.di_manufacture)
		};

		if (mPairedDevice != null) {
			CPRDeviceInfoAdapter adapter = new CPRDeviceInfoAdapter(CPRFirmwareUpdateActivity.this);
			// Index i selects both the title and the matching peripheral getter, so the titles
			// array and the switch must stay in the same order.
			for (int i = 0; i < titles.length; i++) {
				switch (i) {
					case 0:
						adapter.addItem(titles[i], mPairedDevice.getName());
						break;
					case 1:
						adapter.addItem(titles[i], mPairedDevice.getAddress());
						break;
					case 2:
						adapter.addItem(titles[i], mPairedDevice.getFirmwareRevision());
						break;
					case 3:
						adapter.addItem(titles[i], mPairedDevice.getHardwareRevision());
						break;
					case 4:
						adapter.addItem(titles[i], mPairedDevice.getSoftwareRevision());
						break;
					case 5:
						adapter.addItem(titles[i], mPairedDevice.getModelNumber());
						break;
					case 6:
						adapter.addItem(titles[i], mPairedDevice.getSerialNumber());
						break;
					case 7:
						adapter.addItem(titles[i], mPairedDevice.getManufactureName());
						break;
					default:
						break;
				}
			}

			deviceInfoList.setAdapter(adapter);
		}

		imgAButton = (ToggleButton)findViewById(R.id.activity_imgA_button);
		imgAButton.setClickable(true);
		// Tapping A unchecks B and makes A unclickable, so the pair acts as a radio group and a
		// second tap cannot toggle the selected button off.
		imgAButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgAButton.setClickable(false);
				imgBButton.setClickable(true);
				imgBButton.setChecked(false);
			}
		});

		imgBButton = (ToggleButton)findViewById(R.id.activity_imgB_button);
		// Posted to the view's message queue, so it runs after onCreate returns, leaving B
		// unclickable at start while A stays clickable.
		imgBButton.post(new Runnable() {
			@Override
			public void run() {
				imgBButton.setClickable(false);
			}
		});
		imgBButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgAButton.setClickable(true);
				imgBButton.setClickable(false);
				imgAButton.setChecked(false);
			}
		});

		Button loadFileButton = (Button)findViewById(R.id.activity_fu_load_file);
		loadFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any app that offers binary content may answer; the result returns to
				// onActivityResult under REQUEST_FU_UPDATE.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("application/octet-stream");
				startActivityForResult(intent, REQUEST_FU_UPDATE);
			}
		});

		Button startButton = (Button)findViewById(R.id.activity_fu_start_button);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpdater();
			}
		});

		// Template for text fields image header decoding
		fileNameTextView = (TextView)findViewById(R.id.activity_fu_file_name);
		typeTextView = (TextView)findViewById(R.id.activity_fu_type_v);
		verTextView = (TextView)findViewById(R.id.activity_fu_ver_v);
		sizeTextView = (TextView)findViewById(R.id.activity_fu_size_v);

		// Registered here and unregistered in onDestroy, so broadcasts keep arriving while the
		// activity is stopped.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops pending reconnect runnables so the Handler does not run them after the activity is
		// gone.
		stopAutoConnect();

		unregisterReceiver(mGattUpdateReceiver);

		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
			mServiceConnection = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_firmware_update, menu);

		connectionItem = menu.findItem(R.id.action_connection);
		// Applies the state recorded before the menu existed, such as a disconnect received
		// earlier.
		updateConnectionState(connectionState);

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FU_UPDATE) {
			// When the request to load a file comes
			// back, handle the case where the file
			// was not actually loaded.
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				loadNewImageFile(uri);
			}
		} else if (requestCode == REQUEST_FU_DIALOG) {
			// The update dialog finished successfully
			if (resultCode == RESULT_OK) {
				// Reports the repair result to the activity that started this one and closes it.
				setResult(RESULT_REPAIR);
				finish();
			} else {
				// The update did not finish: reconnect again after later disconnects.
				autoConnect = true;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Version is shifted right by one and length is multiplied by 4 and divided by 1024 with
	 * integer truncation. For example imgType 'A', version 6, length 16384 shows A, 3 and 64 kB;
	 * length 1000 gives 4000 / 1024 and shows 3 kB.
	 */
	private void decodeImageHeader(String fileName, ImageHeader imgHeader) {
		fileNameTextView.setText(fileName);
		typeTextView.setText(Character.toString(imgHeader.imgType));
		verTextView.setText(Integer.toString(imgHeader.version >> 1));
		sizeTextView.setText(String.format(Locale.ENGLISH, "%s kB",
		                                   Integer.toString(imgHeader.length * 4 / 1024)));
	}

	/**
	 * Three gates before the update: a file was picked, its header was read, and its image type
	 * matches the checked toggle; each failure shows a toast or dialog and nothing starts.
	 */
	private void showUpdater() {
		if (imageFile == null) {
			Toast.makeText(CPRFirmwareUpdateActivity.this,
			               getString(R.string.toast_not_selected_file),
			               Toast.LENGTH_SHORT).show();
		} else {
			ImageHeader imgHeader = imageFile.getFileImgHdr();

			if (imgHeader == null) {
				Toast.makeText(CPRFirmwareUpdateActivity.this,
				               getString(R.string.toast_not_selected_file),
				               Toast.LENGTH_SHORT).show();
			} else {
				// With A checked and a 'B' image, or neither toggle checked and an 'A' image, the
				// wrong-type dialog appears.
				if (imgHeader.imgType != decodeToggleButtons()) {
					String title = getString(R.string.dialog_sorry);
					String text = getString(R.string.dialog_wrong_image_type);
					new AlertDialog.Builder(CPRFirmwareUpdateActivity.this)
						.setTitle(title)
						.setMessage(text)
						.setPositiveButton(R.string.ok, null)
						.show();
				} else {
					// Cleared before handing off, so disconnects during the update do not trigger
					// reconnects; set again when the update returns without success. Any pending
					// timeout runnable stops itself on its next run.
					autoConnect = false;

					startUpdate();
				}
			}
		}
	}

	/**
	 * The peripheral and image go to CPRUpdaterDialog as JSON strings under kBLEPeripheral and
	 * kImageFile; the second Gson registers ImageUriSerializer so Uri values are written by it.
	 */
	private void startUpdate() {
		Gson gson = new Gson();
		final Intent intent = new Intent(this, CPRUpdaterDialog.class);

		intent.putExtra("kBLEPeripheral", gson.toJson(mPairedDevice));

		gson = new GsonBuilder()
			.registerTypeAdapter(Uri.class, new ImageUriSerializer())
			.create();
		intent.putExtra("kImageFile", gson.toJson(imageFile));

		startActivityForResult(intent, REQUEST_FU_DIALOG);
	}

	/**
	 * Returns 'B' whenever A is not checked, including when neither toggle is checked.
	 */
	private Character decodeToggleButtons() {
		if (imgAButton.isChecked())
			return 'A';

		return 'B';
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; mBluetoothLeService stays null until
	 * onServiceConnected runs.
	 */
	public void initServiceConnection() {
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service) {
				mBluetoothLeService = ((CPRBluetoothService.LocalBinder)service).getService();
				// A failed initialize is only logged; the service reference is kept.
				if (!mBluetoothLeService.initialize()) {
					Log.e(TAG, "Unable to initialize Bluetooth");
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mBluetoothLeService = null;
				Log.e(TAG, "BluetoothLeService has been killed!");
			}
		};

		Intent gattServiceIntent = new Intent(this, CPRBluetoothService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Service discovery, not the raw link, counts as CONNECTED, which also cancels any
			// reconnect timers.
			if (CPRBluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				updateConnectionState(ConnectionState.CONNECTED);
			} else if (CPRBluetoothService.ACTION_DEVICE_DISCONNECTED.equals(action)) {
				updateConnectionState(ConnectionState.DISCONNECTED);

				// Reconnecting starts only while autoConnect is true (showUpdater clears it) and a
				// peripheral is stored.
				if (autoConnect && mPairedDevice != null) {
					startAutoConnect();
				}
			}

		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CPRBluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(CPRBluetoothService.ACTION_DEVICE_DISCONNECTED);
		return intentFilter;
	}

	private void updateConnectionState(ConnectionState connectionState) {
		this.connectionState = connectionState;

		switch (connectionState) {
			case CONNECTED:
				// A successful connection ends the reconnect cycle by removing both pending
				// runnables.
				stopAutoConnect();

				if (connectionItem != null) {
					connectionItem.setActionView(null);
					connectionItem.setIcon(getResources().getDrawable(R.mipmap.ic_connect));
				}
				break;
			case CONNECTING:
				if (connectionItem != null) {
					// Replaces the icon with a custom action view while an attempt is running.
					connectionItem.setActionView(R.layout.actionbar_connection_state);
				}
				break;
			case DISCONNECTED:
				if (connectionItem != null) {
					connectionItem.setActionView(null);
					connectionItem.setIcon(getResources().getDrawable(R.mipmap.ic_disconnect));
				}
				break;
		}
	}

	/**
	 * One reconnect cycle: connect, wait 15 s, close and mark DISCONNECTED, wait 15 s, try again.
	 * That is one attempt every 30 s until CONNECTED or autoConnect is cleared. The timeout is
	 * posted even when the state was not DISCONNECTED, so the cycle keeps running. A pending
	 * timeout is dropped first, so a disconnect during an attempt restarts the one cycle.
	 */
	private void startAutoConnect() {
		stopAutoConnect();
		if (connectionState == ConnectionState.DISCONNECTED) {
			Log.i(TAG, "CONNECT to " + mPairedDevice.getAddress());

			updateConnectionState(ConnectionState.CONNECTING);
			if (mBluetoothLeService != null) {
				// If the service is not bound yet, no connect is issued, but the state still shows
				// CONNECTING and the timeout still runs, so the next cycle retries.
				mBluetoothLeService.connect(mPairedDevice.getAddress());
			}
		} else {
			Log.e(TAG, "Auto connect: Connection state not DISCONNECTED!");
		}

		mHandler.postDelayed(timeoutAutoConnect, TIMEOUT_AUTO_CONNECT);
	}

	/**
	 * Removes both runnables so no further step of the cycle runs; it has no effect when none is
	 * pending.
	 */
	private void stopAutoConnect() {
		mHandler.removeCallbacks(timeoutAutoConnect);
		mHandler.removeCallbacks(timeoutWaitAutoConnect);
	}

	/**
	 * First half of the cycle: it only fires when no CONNECTED arrived within 15 s, because
	 * CONNECTED removes it.
	 */
	private Runnable timeoutAutoConnect = new Runnable() {
		@Override
		public void run() {
			if (autoConnect) {
				if (mBluetoothLeService != null) {
					// Closes the pending attempt, then marks DISCONNECTED, which lets the next
					// startAutoConnect pass its state check.
					mBluetoothLeService.close();
				}

				updateConnectionState(ConnectionState.DISCONNECTED);
				mHandler.postDelayed(timeoutWaitAutoConnect, TIMEOUT_AUTO_CONNECT);
			} else {
				// autoConnect was cleared meanwhile, for example by showUpdater, so the loop ends
				// here.
				stopAutoConnect();
			}
		}
	};

	/**
	 * Second half: after the 15 s pause, starts the next attempt while autoConnect is still true.
	 */
	private Runnable timeoutWaitAutoConnect = new Runnable() {
		@Override
		public void run() {
			if (autoConnect) {
				startAutoConnect();
			} else {
				stopAutoConnect();
			}
		}
	};

	private void restoreAppData() {
		SharedPreferences settings;
		Gson gson;
		String fs;

		// The preferences file is named after the app_name string.
		settings = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
		gson = new Gson();

		fs = settings.getString("kBLEPeripheral", null);
		// Gson returns null for a null string, so a missing kBLEPeripheral entry leaves
		// mPairedDevice null.
		mPairedDevice = gson.fromJson(fs, CPRBLEPeripheral.class);
	}

	private void loadNewImageFile(Uri uri) {
		// The field is replaced before load, so after a failed load imageFile refers to the new
		// file rather than the previously loaded one.
		imageFile = new ImageFile(uri, false);
		try {
			imageFile.load(getContentResolver());
			decodeImageHeader(imageFile.getFileName(), imageFile.getFileImgHdr());
		} catch (ImageFileException e) {
			String title = getString(R.string.dialog_sorry);
			String text;
			// Each known ImageFileException status gets its own message; any other status gets the
			// generic cannot-open text.
			switch (e.getStatus()) {
				case ImageFileException.EXCEPTION_FILE_NAME:
					text = getString(R.string.dialog_cant_read_file);
					break;
				case ImageFileException.EXCEPTION_FILE_TYPE:
					text = getString(R.string.dialog_not_bin_file);
					break;
				case ImageFileException.EXCEPTION_FILE_VERSION:
					text = getString(R.string.dialog_wrong_decoding_file);
					break;
				case ImageFileException.EXCEPTION_WRONG_IMAGE_SIZE:
					text = getString(R.string.dialog_wrong_image_size);
					break;
				case ImageFileException.EXCEPTION_WRONG_IMAGE_HEADER:
					text = getString(R.string.dialog_wrong_image);
					break;
				default:
					text = getString(R.string.dialog_cant_open_file);
					break;
			}
			new AlertDialog.Builder(CPRFirmwareUpdateActivity.this)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(getString(android.R.string.ok), null)
				.show();
		}
	}
}
