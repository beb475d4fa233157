/*
 * Connects a CPR training app's Bluetooth LE service, its screens and its stored test results. A
 * bound CPRBluetoothService reports GATT events as broadcasts, and the receiver moves the
 * connection through its steps: services discovered, device check, then either a firmware update
 * or enabling data notifications, then the descriptor write, a firmware read and a version check.
 * Each notified sample goes into CPRData, is written to a file during an exam, may open the
 * training screen, refreshes any open test view and rearms a timeout that feeds zero samples. The
 * flags mUpdateMode and mDisableNotifyConnectionMode decide which broadcasts are acted on.
 * onCreateMainView binds the service and registers the receiver, so it must run before connecting;
 * onDestroyMainView undoes both.
 */
package com.ixsafen.sim_cpr.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.activities.CPRDeviceScanActivity;
import com.ixsafen.sim_cpr.activities.CPRFilesListActivity;
import com.ixsafen.sim_cpr.activities.CPRFirmwareUpdateActivity;
import com.ixsafen.sim_cpr.activities.CPRPairedDeviceActivity;
import com.ixsafen.sim_cpr.activities.CPRResultsActivity;
import com.ixsafen.sim_cpr.activities.CPRTestActivity;
import com.ixsafen.sim_cpr.activities.CPRTrainingActivity;
import com.ixsafen.sim_cpr.ble.CPRBLEPeripheral;
import com.ixsafen.sim_cpr.ble.CPRBluetoothService;
import com.ixsafen.sim_cpr.fragments.CPRAboutFragment;
import com.ixsafen.sim_cpr.fragments.CPRConnectingSensorFragment;
import com.ixsafen.sim_cpr.fragments.CPRHelpFragment;
import com.ixsafen.sim_cpr.fragments.CPRResultsSensorFragment;
import com.ixsafen.sim_cpr.model.CPRCertificateGenerator;
import com.ixsafen.sim_cpr.model.CPRData;
import com.ixsafen.sim_cpr.model.CPRFileWriter;
import com.ixsafen.sim_cpr.model.CPRResult;
import com.ixsafen.sim_cpr.model.CPRTestResult;
import com.ixsafen.sim_cpr.model.CPRTestResults;
import com.ixsafen.sim_cpr.model.CPRUpdater;
import com.ixsafen.sim_cpr.view.CPRMainView;
import com.ixsafen.sim_cpr.view.CPRTrainingView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CPRPresenterImpl implements CPRPresenter {

    /**
     * connect() arms mTimeoutConnection with this 20-second delay. A services-discovered,
     * disconnected or closed broadcast, or a call to disconnect(), removes it; if it still fires,
     * the main view is told and the service is closed.
     */
    private static final long TIMEOUT_CONNECT = 20 * 1000;
    /**
     * A 3-second gap with no samples. Every notified sample cancels the pending zero-sample
     * runnable, and processData posts it again with this delay, so it fires only when the stream
     * stops.
     */
    private static final long TIMEOUT_RECEIVE_DATA = 3 * 1000;
    private static final long ENABLE_NOTIFY_DELAY = 0;

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Sample buffer shared with the test view. startTest clears it, processData reads the current
     * depth and tempo from it, and stopTest reads the percentages for the result.
     */
    private CPRData mCPRData;
    /**
     * Sensor to connect to. When it is null, connect() opens the scan screen instead of
     * connecting. The constructor and updateDevice set it, and clearDevice resets it.
     */
    private CPRBLEPeripheral mPairedDevice;
    /**
     * Set and cleared only by BLEServiceConnection. It is null until the asynchronous bind
     * completes and after the service disconnects, so every use either checks it or goes through
     * isConnected().
     */
    private CPRBluetoothService mBluetoothLeService;

    private CPRMainView mMainView;
    /**
     * Non-null only while a training or test screen is attached through setTestView. It is reset
     * when REQUEST_TRAINING or REQUEST_TEST returns. While it is set, it receives disconnect
     * events and data updates ahead of the main view.
     */
    private CPRTrainingView mTestView;
    private Context mApplicationContext;

    /**
     * Makes a repeated onCreateMainView call do nothing, so the service is bound and the receiver
     * registered once. onDestroyMainView unregisters only when this is true, which avoids
     * unregistering a receiver that was never registered.
     */
    private boolean mMainViewCreated;

    private Handler mHandler = new Handler();
    /**
     * processData compares this with NAVIGATION_MODE_TRAIN to decide whether detected compressions
     * may open the training screen.
     */
    private int mNavigationMode;
    /**
     * Set when processData opens the training screen, and cleared 5 seconds after that screen
     * returns. While it is true, a second training launch is blocked.
     */
    private boolean mTestRun;
    /**
     * Non-null only during an exam, from startTest to stopTest. While it is set, processData
     * writes each tempo and depth pair to it.
     */
    private CPRFileWriter mFileWriter;
    /**
     * onStartFastTest sets this to false and onStartExam sets it to true. It decides whether
     * startTest opens a file and whether stopTest stores the result.
     */
    private boolean mIsTestExam;
    /**
     * Result that CPRResultsActivity reads through getActiveResult. stopTest, showTestResult and
     * savePdfFileToResult set it.
     */
    private CPRTestResult mActiveTestResult;

    /**
     * Only stored and returned through setConnectedClick and getConnectedClick; none of the
     * presenter's own logic reads it.
     */
    private boolean mConnectedClicked;

    /**
     * When true, a discovered connection is reported as a success for any device, and no update or
     * notification is started. Firmware-read replies are also ignored. onSensorScan and the
     * manual-update dialog set it, and their activity results clear it.
     */
    private boolean mDisableNotifyConnectionMode;
    /**
     * True while CPRUpdater runs. During that time the receiver ignores discovery,
     * descriptor-write, read and disconnect broadcasts. Closed and notify broadcasts are still
     * handled.
     */
    private boolean mUpdateMode;

    /**
     * Created by prepareGeneratePdf and used by generatePdf. It is reset to null once the
     * certificate has been attached to the stored results.
     */
    private CPRCertificateGenerator mPdfGenerator;

    /**
     * The order of a normal connection is: discovery, then enableDataNotify, then
     * ACTION_DID_WRITE_DESCRIPTOR for CPR_DATA, then readFirmware, then
     * ACTION_DID_READ_CHARACTERISTIC, then checkFirmware. After that, notify broadcasts carry the
     * samples.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (CPRBluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                if (!mUpdateMode) {
                    // Discovery counts as a finished connection, so the timeout is cancelled even
                    // when the device is rejected below.
                    mHandler.removeCallbacks(mTimeoutConnection);

                    // With notifications disabled, during a scan or a manual update, any device is
                    // accepted without the CPR-device check.
                    if (mDisableNotifyConnectionMode || mBluetoothLeService.isCPRDevice()) {
                        if (mMainView != null) {
                            mMainView.onConnectSuccess();
                        }

                        // A device whose name marks it as an updater is sent straight into the
                        // firmware update instead of streaming data.
                        if (!mDisableNotifyConnectionMode && isUpdater()) {
                            update();
                        } else if (!mDisableNotifyConnectionMode) {
                            // Enabling notifications writes the CPR_DATA descriptor. The resulting
                            // write broadcast then triggers the firmware read.
                            enableDataNotify(true);
                        }
                    } else {
                        // The device is not a CPR device: the link is closed and a non-cancellable
                        // alert is shown.
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                        }
                        showNotSupportDeviceAlert();
                    }
                }
            } else if (CPRBluetoothService.ACTION_DID_WRITE_DESCRIPTOR.equals(action)) {
                if (!mUpdateMode) {
                    // Only the CPR_DATA descriptor write, which follows enableDataNotify, leads to
                    // the firmware read. The version is therefore checked once the data stream is
                    // set up.
                    if (intent.getStringExtra(CPRBluetoothService.EXTRA_UUID).equals(CPRBluetoothService.CPR_DATA.toString())) {
                        readFirmware();
                    }
                }
            } else if (CPRBluetoothService.ACTION_DID_READ_CHARACTERISTIC.equals(action)) {
                if (!mUpdateMode) {
                    String uuid = intent.getStringExtra(CPRBluetoothService.EXTRA_UUID);
                    byte[] data = intent.getByteArrayExtra(CPRBluetoothService.EXTRA_DATA);
                    // This is the reply to readFirmware. The bytes are decoded with the platform
                    // default charset into the version string passed to checkFirmware, which may
                    // show the update dialog.
                    if (!mDisableNotifyConnectionMode && uuid.equals(CPRBluetoothService.FIRMWARE_REVISION.toString())) {
                        checkFirmware(new String(data));
                    }
                }
            } else if (CPRBluetoothService.ACTION_DEVICE_DISCONNECTED.equals(action)) {
                if (!mUpdateMode) {
                    // Both timeouts are cancelled, so a lost link neither reports a connection
                    // timeout nor keeps feeding zero samples.
                    mHandler.removeCallbacks(mTimeoutConnection);
                    mHandler.removeCallbacks(mTimeoutReceivingData);
                    // An open training or test screen takes the event; the main view is told only
                    // when no such screen is attached.
                    if (mTestView != null) {
                        mTestView.onDeviceTerminated();
                    } else if (mMainView != null) {
                        mMainView.onDeviceTerminated();
                    }
                }
            } else if (CPRBluetoothService.ACTION_DEVICE_CLOSED.equals(action)) {
                // Handled even in update mode. The attempt has ended, so the timeouts are
                // cancelled and the main view is reset to its not-connecting state.
                mHandler.removeCallbacks(mTimeoutConnection);
                mHandler.removeCallbacks(mTimeoutReceivingData);
                if (mMainView != null) {
                    mMainView.onCancelConnect();
                }
                disconnect();
            } else if (CPRBluetoothService.ACTION_DID_NOTIFY_CHARACTERISTIC.equals(action)) {
                String uuid = intent.getStringExtra(CPRBluetoothService.EXTRA_UUID);
                byte[] data = intent.getByteArrayExtra(CPRBluetoothService.EXTRA_DATA);
                // Missing or empty payloads are dropped before the UUID is compared.
                if (data != null && data.length > 0) {
                    if (uuid.equals(CPRBluetoothService.CPR_DATA.toString())) {
                        onReceiveData(data);
                    }
                }
            }
        }
    };

    /**
     * Adds three zero samples, then calls processData, which posts this runnable again. While no
     * data arrives, zero triplets therefore keep coming every TIMEOUT_RECEIVE_DATA until a real
     * sample, a disconnect or onDestroyMainView removes it.
     */
    private final Runnable mTimeoutReceivingData = new Runnable() {
        @Override
        public void run() {
            //no data arrived in time: feed zero samples to mark that compressions have stopped
            byte[] data = new byte[] { (byte) 0, (byte) 0 };
            mCPRData.addData(data);
            mCPRData.addData(data);
            mCPRData.addData(data);
            processData();
        }
    };

    /**
     * Runs TIMEOUT_CONNECT after connect() unless discovery, disconnection, closure or
     * disconnect() removed it first.
     */
    private Runnable mTimeoutConnection = new Runnable() {
        @Override
        public void run() {
            if (mMainView != null) {
                mMainView.onConnectTimeout();
            }
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
        }
    };

    /**
     * Keeps the application context for the receiver, the service binding and storage. Views are
     * attached afterwards through setMainView and setTestView, and bleDevice may be null.
     */
    public CPRPresenterImpl(Context applicationContext, CPRData CPRData,
                            CPRBLEPeripheral bleDevice) {
        mApplicationContext = applicationContext;
        mCPRData = CPRData;
        mPairedDevice = bleDevice;
    }

    /**
     * Lists the six actions that onReceive handles. An action handled there but not added here
     * would never be delivered.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CPRBluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(CPRBluetoothService.ACTION_DID_WRITE_DESCRIPTOR);
        intentFilter.addAction(CPRBluetoothService.ACTION_DID_READ_CHARACTERISTIC);
        intentFilter.addAction(CPRBluetoothService.ACTION_DEVICE_DISCONNECTED);
        intentFilter.addAction(CPRBluetoothService.ACTION_DEVICE_CLOSED);
        intentFilter.addAction(CPRBluetoothService.ACTION_DID_NOTIFY_CHARACTERISTIC);
        return intentFilter;
    }

    @Override
    public void onCreateMainView() {
        // Calling this again before onDestroyMainView does nothing.
        if (!mMainViewCreated) {
            mMainViewCreated = true;

            // bindService is asynchronous. mBluetoothLeService stays null until onServiceConnected
            // runs, so connect, disconnect and isConnected check it first.
            createServiceConnection();
            registerReceiver();
            // Without BLE the app shows a toast and closes the main view. The enabled check runs
            // only when BLE is supported.
            if (!isBLESupported()) {
                //no BLE support
                if (mMainView != null) {
                    mMainView.showToast(mApplicationContext.getString(R.string.toast_ble_not_supported));
                    mMainView.close();
                }
            } else if (!isBluetoothEnabled()) {
                //bluetooth not enabled
                if (mMainView != null) {
                    // A cancelled enable request closes the main view in onActivityResult.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    mMainView.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            }
        }
    }

    @Override
    public void onDestroyMainView() {
        // Both timeouts are removed even if the view was never created, so no posted runnable
        // reaches a destroyed view.
        mHandler.removeCallbacks(mTimeoutConnection);
        mHandler.removeCallbacks(mTimeoutReceivingData);
        if (mMainViewCreated) {
            unregisterReceiver();
            closeServiceConnection();
            mMainViewCreated = false;
        }
    }

    @Override
    public boolean connect() {
        // With no paired sensor, the scan screen opens and false is returned. A successful scan
        // later reconnects through onActivityResult.
        if (mPairedDevice == null) {
            onSensorScan();
            return false;
        }
        // If already connected, this returns true without arming the timeout or changing the view.
        if (!isConnected()) {
            // Before the service is bound only the timeout runs, and it offers to try again.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.connect(mPairedDevice.getAddress());
            }
            // The timeout is armed even when the service is not bound yet.
            mHandler.postDelayed(mTimeoutConnection, TIMEOUT_CONNECT);

            if (mMainView != null) {
                mMainView.onStartConnect();
            }
        }
        return true;
    }

    @Override
    public void disconnect() {
        // Removes only the connection timeout, so it cannot report a timeout after a deliberate
        // close.
        mHandler.removeCallbacks(mTimeoutConnection);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
    }

    @Override
    public void clearDevice() {
        // Cleared both in memory and in storage, so the next connect() opens the scan screen.
        mPairedDevice = null;
        CPRBLEPeripheral.storeDevice(mApplicationContext, null);
    }

    @Override
    public void updateDevice() {
        // Reloads the sensor chosen on the scan screen from storage.
        mPairedDevice = CPRBLEPeripheral.restorePairedDevice(mApplicationContext);
    }

    @Override
    public void startTest() {
        // Each test starts with an empty buffer. For an exam, a new file is opened, and
        // processData feeds it until stopTest.
        mCPRData.clearData();
        if (mIsTestExam) {
            mFileWriter = new CPRFileWriter(mApplicationContext);
            mFileWriter.startWriteFile();
        }
    }

    @Override
    public void stopTest() {
        // Both percentages cover every sample added since startTest, including zero samples
        // injected by the timeout.
        CPRResult tempoResult = mCPRData.getTempoPercentages();
        CPRResult depthResult = mCPRData.getDepthPercentages();

        // Only an exam result carries a file; a fast-test result gets null.
        mActiveTestResult = new CPRTestResult(System.currentTimeMillis(),
                mIsTestExam,
                tempoResult,
                depthResult,
                mIsTestExam ? mFileWriter.getFile() : null);

        // Only exams are written and persisted. A fast-test result lives only in mActiveTestResult
        // until the REQUEST_TEST result shows it.
        if (mIsTestExam) {
            mFileWriter.writeToFilePercentages(tempoResult, depthResult);
            mFileWriter.stopWriteFile();

            // When restoreResults yields null, a new empty collection is created so the first exam
            // can still be saved.
            CPRTestResults results = CPRTestResults.restoreResults(mApplicationContext);
            if (results == null) {
                results = new CPRTestResults();
            }
            results.addResult(mActiveTestResult);
            CPRTestResults.storeResults(mApplicationContext, results);
        }
        // Clearing the writer makes processData stop writing once the test has ended.
        mFileWriter = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                mMainView.close();
            }
        } else if (requestCode == REQUEST_SCAN_DEVICE) {
            // Whatever the scan result, notification handling is restored and any link opened
            // during the scan is closed.
            mDisableNotifyConnectionMode = false;

            disconnect();
            if (mMainView != null) {
                mMainView.onCancelConnect();
            }

            // Only a successful scan reloads the stored sensor and reconnects, after a 500 ms
            // delay.
            if (resultCode == Activity.RESULT_OK) {
                updateDevice();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                }, 500);
            }
        } else if (requestCode == REQUEST_FIRMWARE_UPDATE) {
            mDisableNotifyConnectionMode = false;
            // RESULT_REPAIR forgets the sensor, so the next connect() opens the scan screen.
            if (resultCode == CPRFirmwareUpdateActivity.RESULT_REPAIR) {
                clearDevice();
            }
        } else if (requestCode == REQUEST_TRAINING) {
            mTestView = null;
            //keep training detection blocked for a while after the training screen closes
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTestRun = false;
                }
            }, 5000);
        } else if (requestCode == REQUEST_TEST) {
            mTestView = null;
            // Only a completed test shows the result that stopTest stored in mActiveTestResult.
            if (resultCode == Activity.RESULT_OK) {
                showTestResult(mActiveTestResult);
            }
        }
    }

    @Override
    public void onStartFastTest(int duration) {
        // Opens the test screen only when connected, passing the duration as the "Duration" extra.
        if (!isConnected()) {
            mMainView.showToast(mMainView.getContext().getString(R.string.disconnected));
        } else {
            mIsTestExam = false;
            //we have fast test
            Intent intent = new Intent(mMainView.getContext(), CPRTestActivity.class);
            intent.putExtra("Duration", duration);
            mMainView.startActivityForResult(intent, REQUEST_TEST);
        }
    }

    @Override
    public void onStartExam(int duration) {
        if (!isConnected()) {
            mMainView.showToast(mMainView.getContext().getString(R.string.disconnected));
        } else {
            // The exam flag is set before the screen opens so that startTest and stopTest see it.
            mIsTestExam = true;
            //we have exam test
            Intent intent = new Intent(mMainView.getContext(), CPRTestActivity.class);
            intent.putExtra("Duration", duration);
            mMainView.startActivityForResult(intent, REQUEST_TEST);
        }
    }

    @Override
    public void onAboutClick() {
        mMainView.setFragment(new CPRAboutFragment());
    }

    @Override
    public void onSensorClick() {
        // The fragment receives this presenter so it can call back into it.
        CPRConnectingSensorFragment fragment = new CPRConnectingSensorFragment();
        fragment.setPresenter(this);
        mMainView.setFragment(fragment);
    }

    @Override
    public void onSensorShow() {
        if (mPairedDevice == null) {
            mMainView.showToast(mMainView.getContext().getString(R.string.toast_paired_device_text));
        } else {
            Intent intent = new Intent(mMainView.getContext(), CPRPairedDeviceActivity.class);
            mMainView.startActivity(intent);
        }
    }

    @Override
    public void onSensorScan() {
        // The scan screen opens first, then the current link is closed and the view reset. The
        // flag set last makes connections during the scan accept any device without starting
        // notifications.
        Intent intent = new Intent(mMainView.getContext(), CPRDeviceScanActivity.class);
        mMainView.startActivityForResult(intent, REQUEST_SCAN_DEVICE);
        disconnect();
        if (mMainView != null) {
            mMainView.onCancelConnect();
        }
        mDisableNotifyConnectionMode = true;
    }

    @Override
    public void onHelpClick() {
        mMainView.setFragment(new CPRHelpFragment());
    }

    @Override
    public void onResultsClick() {
        // isResultExist restores the stored results; when none exist, only a toast is shown.
        if (!isResultExist()) {
            mMainView.showToast(mMainView.getContext().getString(R.string.toast_no_any_files));
        } else {
            CPRResultsSensorFragment fragment = new CPRResultsSensorFragment();
            fragment.setPresenter(this);
            mMainView.setFragment(fragment);
        }
    }

    @Override
    public void onPickFiles() {
        if (!isResultExist()) {
            mMainView.showToast(mMainView.getContext().getString(R.string.toast_no_any_files));
        } else {
            Intent resultIntent = new Intent(mMainView.getContext(), CPRFilesListActivity.class);
            mMainView.startActivity(resultIntent);
        }
    }

    @Override
    public void onLatestTest() {
        if (!isResultExist()) {
            mMainView.showToast(mMainView.getContext().getString(R.string.toast_no_any_files));
        } else {
            CPRTestResults results = CPRTestResults.restoreResults(mApplicationContext);
            // Takes the last element of the stored list.
            CPRTestResult lastResult = results.getResults().get(results.getResults().size() - 1);
            showTestResult(lastResult);
        }
    }

    @Override
    public void onFirmwareClick() {
        if (!isConnected()) {
            mMainView.showToast(mMainView.getContext().getString(R.string.disconnected));
        } else {
            // If the firmware is older, checkFirmware shows its own update dialog and this branch
            // is skipped. Otherwise, an optional manual update is offered here, using the revision
            // cached on the paired device.
            if (!checkFirmware(mPairedDevice.getFirmwareRevision())) {
                new AlertDialog.Builder(mMainView.getContext())
                        .setIcon(null)
                        .setTitle(R.string.firmware_propose)
                        .setMessage(R.string.firmware_ok)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNeutralButton(R.string.update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The manual update screen reconnects by itself, so connections
                                // start no notifications until its result (request code 2).
                                mDisableNotifyConnectionMode = true;
                                mMainView.startActivityForResult(new Intent(mMainView.getContext(), CPRFirmwareUpdateActivity.class), REQUEST_FIRMWARE_UPDATE);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void setMainView(CPRMainView mainView) {
        mMainView = mainView;
    }

    @Override
    public void setTestView(CPRTrainingView testView) {
        mTestView = testView;
    }

    @Override
    public void setNavigation(int mode) {
        mNavigationMode = mode;
    }

    @Override
    public void setConnectedClick(boolean click) {
        mConnectedClicked = click;
    }

    @Override
    public boolean getConnectedClick() {
        return mConnectedClicked;
    }

    @Override
    public void showTestResult(CPRTestResult result) {
        // Stored before the results screen opens, because that screen reads it through
        // getActiveResult.
        mActiveTestResult = result;

        Intent resultIntent = new Intent(mMainView.getContext(), CPRResultsActivity.class);
        mMainView.startActivity(resultIntent);
    }

    @Override
    public CPRTestResult getActiveResult() {
        return mActiveTestResult;
    }

    @Override
    public boolean removeResult(CPRTestResult resultToRemove) {
        // Removes the first stored result equal to the argument, deletes its test file and stores
        // the list again. It returns true when a match is found, even if the file was not deleted,
        // and false when nothing is stored or nothing matches.
        CPRTestResults results = CPRTestResults.restoreResults(mApplicationContext);
        if (results != null) {
            ArrayList<CPRTestResult> resultsList = results.getResults();
            for (int i = 0; i < resultsList.size(); i++) {
                CPRTestResult result = resultsList.get(i);
                if (result.equals(resultToRemove)) {

                    File file = result.getTestFile();
                    boolean isFileDeleted = false;
                    if (file != null) {
                        isFileDeleted = file.delete();
                    }
                    // The toast appears only when both the list entry and the file are removed.
                    // Fast-test results have no file, so no toast appears for them.
                    if (resultsList.remove(i) != null && isFileDeleted) {
                        Toast.makeText(mApplicationContext, R.string.toast_result_removed, Toast.LENGTH_SHORT).show();
                    }
                    CPRTestResults.storeResults(mApplicationContext, results);

                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void prepareGeneratePdf(View resultLayout, long testTime) {
        // Captures the layout and the test time now; generatePdf renders them later.
        mPdfGenerator = new CPRCertificateGenerator(mApplicationContext, resultLayout, testTime);
    }

    @Override
    public void generatePdf(final String name, final String birthday, final CPRCertificateGenerator.OnCompleteGeneration listener) {
        if (mPdfGenerator == null) {
            Toast.makeText(mApplicationContext, mApplicationContext.getString(R.string.toast_fail_create_certificate), Toast.LENGTH_SHORT).show();
        } else {
            // Generation runs on a worker thread. savePdfFileToResult and showFailedMessage post
            // their work to the main looper. The listener is called from the worker thread in
            // finally, whether or not generation succeeded.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File pdfFile = mPdfGenerator.generate(name, birthday);
                        savePdfFileToResult(pdfFile);
                    } catch (IOException e) {
                        showFailedMessage();
                    } finally {
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public boolean ensureConnection() {
        // Returns the connection state and shows a toast when disconnected.
        boolean isConnected = isConnected();
        if (!isConnected) {
            mMainView.showToast(mMainView.getContext().getString(R.string.disconnected));
        }
        return isConnected;
    }

    private void savePdfFileToResult(final File pdfFile) {
        // The handler is bound to the main looper, so the storage update and toasts run on the UI
        // thread.
        Handler mainHandler = new Handler(mApplicationContext.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                CPRTestResults results = CPRTestResults.restoreResults(mApplicationContext);
                if (results != null) {
                    ArrayList<CPRTestResult> resultsList = results.getResults();
                    for (int i = 0; i < resultsList.size(); i++) {
                        CPRTestResult result = resultsList.get(i);
                        // Finds the stored copy equal to the active result, attaches the
                        // certificate, persists the list and replaces mActiveTestResult with that
                        // stored object.
                        if (result.equals(mActiveTestResult)) {
                            result.setCertificateFile(pdfFile);
                            CPRTestResults.storeResults(mApplicationContext, results);
                            mActiveTestResult = result;
                            break;
                        }
                    }
                    // Shown whenever stored results exist, even if no entry matched. The generator
                    // is reset only in that case.
                    Toast.makeText(mApplicationContext, R.string.toast_certificate_created, Toast.LENGTH_SHORT).show();
                    mPdfGenerator = null;
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    private void showFailedMessage() {
        Handler mainHandler = new Handler(mApplicationContext.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mApplicationContext, R.string.toast_fail_create_certificate, Toast.LENGTH_SHORT).show();
            }
        };
        mainHandler.post(myRunnable);
    }

    private void showNotSupportDeviceAlert() {
        // Not cancellable; the OK button only dismisses it.
        new AlertDialog.Builder(mMainView.getContext())
                .setTitle(mApplicationContext.getString(R.string.device_not_supported))
                .setMessage(mApplicationContext.getString(R.string.device_not_supported_message))
                .setCancelable(false)
                .setNegativeButton(mApplicationContext.getString(android.R.string.ok), null)
                .show();
    }

    /**
     * Keeps mBluetoothLeService in step with the binding.
     */
    private class BLEServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((CPRBluetoothService.LocalBinder) service).getService();
            // A failed initialization is only logged; the service reference stays set.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    }

    private void onReceiveData(byte[] data) {
        // Real data arrived, so the pending zero-sample injection is dropped; processData posts it
        // again.
        mHandler.removeCallbacks(mTimeoutReceivingData);
        mCPRData.addData(data);
        processData();
    }

    private void processData() {
        // These are the current values after the latest sample was added.
        int depth = mCPRData.getCurrentDepth();
        int tempo = mCPRData.getCurrentTemp();

        if (mFileWriter != null) {
            mFileWriter.writeToFile(tempo, depth);
        }

        // In train navigation mode, the training screen opens automatically once CPRData detects
        // training, at most once until mTestRun is cleared again.
        if (!mTestRun && mNavigationMode == CPRMainView.NAVIGATION_MODE_TRAIN) {
            if (mCPRData.isDetectedTrain()) {
                mTestRun = true;
                //open the training screen
                Intent intent = new Intent(mMainView.getContext(), CPRTrainingActivity.class);
                mMainView.startActivityForResult(intent, REQUEST_TRAINING);
            }
        }

        if (mTestView != null) {
            mTestView.onUpdateView(mCPRData);
        }

        // Rearms the no-data timeout after every batch. Removal happens in onReceiveData, and when
        // the timeout itself ran, it is no longer pending.
        mHandler.postDelayed(mTimeoutReceivingData, TIMEOUT_RECEIVE_DATA);
        Log.d(TAG, "Depth: " + depth + " Temp: " + tempo);
    }

    private boolean isBLESupported() {
        // Requires both the BLE system feature and a Bluetooth adapter.
        if (mApplicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            final BluetoothManager bluetoothManager = (BluetoothManager) mApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager.getAdapter() != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isBluetoothEnabled() {
        // Returns false when BLE is unsupported, so onCreateMainView never asks to enable missing
        // hardware.
        if (isBLESupported()) {
            final BluetoothManager bluetoothManager = (BluetoothManager) mApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager.getAdapter() != null) {
                if (bluetoothManager.getAdapter().isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        // An unbound service counts as disconnected.
        return mBluetoothLeService != null
                && mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_CONNECTED;
    }

    private void registerReceiver() {
        // From API 33, the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mApplicationContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            mApplicationContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    private void unregisterReceiver() {
        // Must match a prior registerReceiver; it is called only from onDestroyMainView while
        // mMainViewCreated is true.
        mApplicationContext.unregisterReceiver(mGattUpdateReceiver);
    }

    private ServiceConnection mServiceConnection;

    /**
     * The connection object is kept in the field so that unbindService receives the same instance.
     */
    private void createServiceConnection() {
        mServiceConnection = new BLEServiceConnection();
        Intent gattServiceIntent = new Intent(mApplicationContext, CPRBluetoothService.class);
        mApplicationContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void closeServiceConnection() {
        // Skipped when no bind was ever started.
        if (mServiceConnection != null) {
            mApplicationContext.unbindService(mServiceConnection);
        }
    }

    private boolean enableDataNotify(boolean enable) {
        // The service is called only when connected; otherwise the result is false.
        return isConnected() && mBluetoothLeService.notifyData(enable);
    }

    private boolean readFirmware() {
        return isConnected() && mBluetoothLeService.readFirmware();
    }

    private boolean isResultExist() {
        CPRTestResults results = CPRTestResults.restoreResults(mApplicationContext);
        // True only when stored results exist and the list is non-empty.
        return results != null && results.getResults() != null && !results.getResults().isEmpty();
    }

    /**
     * Returns true only when CPRUpdater reports the device firmware as COMPARE_LESS, and then it
     * also shows an update dialog. Every other comparison result returns false with no dialog.
     */
    private boolean checkFirmware(String deviceVersion) {
        boolean needUpdate = false;
        CPRUpdater.CPRCompare compare = CPRUpdater.compareFirmware(deviceVersion);
        if (compare == CPRUpdater.CPRCompare.COMPARE_LESS) {
            needUpdate = true;

            final DialogInterface.OnClickListener mClickUpdate = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    update();
                }
            };

            new AlertDialog.Builder(mMainView.getContext())
                    .setTitle(R.string.firmware_propose)
                    .setMessage(R.string.firmware_propose_text)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.update, mClickUpdate)
                    .show();
        }

        return needUpdate;
    }

    private void update() {
        // Set before the updater starts, so the receiver ignores the broadcasts that the update
        // itself causes.
        mUpdateMode = true;

        CPRUpdater updater = new CPRUpdater(mMainView.getContext(), mPairedDevice, mBluetoothLeService);
        updater.setUpdateCompleteListener(new CPRUpdater.OnUpdateComplete() {
            @Override
            public void onUpdateComplete(boolean enableData) {
                mUpdateMode = false;
                clearDevice();
            }
        });
        updater.update();
    }

    /**
     * The match is case-sensitive. "CPR-UPD" matches the first test and "Updater01" the second,
     * while "updater" and a null name match neither.
     */
    private boolean isUpdater() {
        boolean isUpdater = false;
        if (mBluetoothLeService != null) {
            String deviceName = mBluetoothLeService.getDeviceName();
            Log.d(TAG, "Device name: " + deviceName);
            isUpdater = deviceName != null && (deviceName.contains("UPD") || deviceName.contains("Updater"));
        }
        return isUpdater;
    }
}
