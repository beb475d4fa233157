/*
 * Runs an over-the-air firmware update of a paired device as a dialog-styled activity, driven by
 * broadcasts from the bound CPRBluetoothService. The caller passes the peripheral and the image
 * file as JSON extras. After the image loads, the activity binds the service and asks the device
 * to enter a test mode matching the image type, then, after the reconnect or delay that follows,
 * queries the device's current image through the identify characteristic. If the reported type
 * differs from the file's, it sends the file's header and streams 16-byte blocks from a 40 ms
 * timer, while a one-second timer shows the rate. A disconnect after every block was sent marks
 * success, and the cancel button then returns RESULT_OK.
 */
package com.ixsafen.sim_cpr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.ble.CPRBLEPeripheral;
import com.ixsafen.sim_cpr.ble.CPRBluetoothService;
import com.ixsafen.sim_cpr.updater.ImageFile;
import com.ixsafen.sim_cpr.updater.ImageFileException;
import com.ixsafen.sim_cpr.updater.ImageHeader;
import com.ixsafen.sim_cpr.updater.ImageUriDeserializer;
import com.ixsafen.sim_cpr.util.CPRUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPRUpdaterDialog extends Activity {
    private final String TAG = getClass().getSimpleName();
    private CPRBluetoothService mBluetoothLeService;

    /**
     * Period in ms of the block timer; each tick tries up to PACKAGE_NUMBER blocks, so at most 4 ×
     * 16 = 64 image bytes go out every 40 ms, about 1600 bytes per second.
     */
    private int PKT_INTERVAL = 40;
    private final static int OAD_BLOCK_SIZE = 16;
    /**
     * Image lengths count 4-byte flash words, and a 16-byte block holds four of them, so reset()
     * divides the word count by this to get the block count.
     */
    private final static int HAL_FLASH_WORD_SIZE = 4;
    /**
     * Each block packet is a 2-byte block index followed by one 16-byte block, 18 bytes in all.
     */
    private final static int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
    /**
     * startProgramming allocates this size plus 4, i.e. 12 bytes, and fills only the first 8.
     */
    private final static int OAD_IMG_HDR_SIZE = 8;

    private final int PACKAGE_PAUSE_PACKAGE = 2;

    private Handler mHandler = new Handler();

    /**
     * Wait after START_OAD_IMG_A before querying the device's current image.
     */
    private final static long POST_CONNECT_IMG_A_TIME = 10000;
    /**
     * Wait between closing the link on START_OAD_IMG_B and reconnecting.
     */
    private final static long POST_CONNECT_IMG_B_TIME = 2000;

    /**
     * If services are not discovered within this time, timeoutConnect closes the service and shows
     * the not-detected dialog.
     */
    private final static long TIMEOUT_CONNECT = 20000; // ms

    private final int PACKAGE_NUMBER = 4;
    private static final int FILE_BUFFER_SIZE = 0x40000;

    /**
     * 256 KB (0x40000) buffer that onCreate replaces with the loaded image bytes; onBlockTimer
     * copies blocks out of it at offset iBytes.
     */
    private byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];

    /**
     * Set when the service had to connect first, so the services-discovered broadcast runs
     * startUpdating instead of the image query.
     */
    private boolean mStartUpdate;
    /**
     * True while blocks are streaming; keeps a rediscovery or second identify reply from
     * restarting the transfer.
     */
    private boolean mProgramming;
    /**
     * Set by stopProgramming when every block was sent; the next disconnect broadcast then shows
     * success and the cancel button returns RESULT_OK.
     */
    private boolean mProgrammingSuccess;

    private CPRBLEPeripheral mPairedDevice;
    private ImageHeader imageHeader;

    private ProgressInfo mProgressInfo = new ProgressInfo();

    private TextView speedTextView;
    private TextView percentageTextView;
    private ProgressBar progressBar;
    private Button cancelButton;

    private Timer mTimer;
    private Timer mTimerRate;
    private ServiceConnection mServiceConnection;

    /**
     * Covers the two test-mode acknowledgements, service discovery, disconnects and characteristic
     * notifications, each handled in mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(CPRBluetoothService.START_OAD_IMG_A);
        intentFilter.addAction(CPRBluetoothService.START_OAD_IMG_B);

        intentFilter.addAction(CPRBluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(CPRBluetoothService.ACTION_DEVICE_DISCONNECTED);

        intentFilter.addAction(CPRBluetoothService.ACTION_DID_NOTIFY_CHARACTERISTIC);

        return intentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the dialog window must not end an update in progress.
        this.setFinishOnTouchOutside(false);

        setContentView(R.layout.dialog_firmware_updater);

        TextView infoTextView = (TextView) findViewById(R.id.dialog_fu_image_info);
        speedTextView = (TextView) findViewById(R.id.dialog_fu_speed);
        percentageTextView = (TextView) findViewById(R.id.dialog_fu_procent);
        progressBar = (ProgressBar) findViewById(R.id.dialog_fu_progressBar);

        // Default result, so every exit except the success path reports cancellation.
        setResult(Activity.RESULT_CANCELED);

        cancelButton = (Button) findViewById(R.id.dialog_fu_btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After success the button reads OK and closes without asking; before that,
                // closing aborts the update and needs confirmation.
                if (mProgrammingSuccess) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    new AlertDialog.Builder(CPRUpdaterDialog.this)
                            .setIcon(null)
                            .setTitle(R.string.alert_firmware_update)
                            .setMessage(R.string.alert_stop_firmware_update)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            }
        });


        Gson gson = new Gson();
        String peripheralJson = getIntent().getStringExtra("kBLEPeripheral");
        // The peripheral supplies the address used for connects; Gson yields null for a missing
        // extra, which postConnect guards against.
        mPairedDevice = gson.fromJson(peripheralJson, CPRBLEPeripheral.class);


        // The image JSON carries a Uri, which needs the custom deserializer.
        gson = new GsonBuilder().registerTypeAdapter(Uri.class, new ImageUriDeserializer()).create();
        String imageFileJson = getIntent().getStringExtra("kImageFile");
        ImageFile imageFile = gson.fromJson(imageFileJson, ImageFile.class);

        // Without an image nothing is bound or registered, and mServiceConnection stays null, so
        // onDestroy skips unregistering.
        if (imageFile == null){
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_sorry)
                    .setMessage(R.string.dialog_load_image_failed)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        } else {
            try {
                mFileBuffer = imageFile.load(getContentResolver());
                imageHeader = imageFile.getFileImgHdr();
                if (imageHeader != null && infoTextView != null) {
                    // The low bit of version is the image-type flag, so the number shown is
                    // version >> 1; length counts 4-byte words, so 16384 words shows as 65536 /
                    // 1024 = 64 kB.
                    String imageInfo = String.format(Locale.ENGLISH, "Type: %c Version: %d Size: %s bytes",
                            imageHeader.imgType, (imageHeader.version >> 1), (imageHeader.length * 4) / 1024 + " kB");
                    infoTextView.setText(imageInfo);
                }
            } catch (ImageFileException ei) {
                Toast.makeText(this, this.getString(R.string.dialog_cant_open_file), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Binding and registering wait until the image has loaded, since every later step
            // reads imageHeader and mFileBuffer.
            initServiceConnection();
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setIcon(null)
                .setTitle(R.string.alert_firmware_update)
                .setMessage(R.string.alert_stop_firmware_update)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CPRUpdaterDialog.super.onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending reconnect and timeout runnables would otherwise run against a finished activity.
        mHandler.removeCallbacks(postConnect);
        mHandler.removeCallbacks(timeoutConnect);

        // Cancels both timers so no more blocks are written once the service is closed.
        stopProgramming();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }

        // The receiver is only registered together with the service connection
        if (mServiceConnection != null) {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
    }

    /**
     * Binds the Bluetooth service. Once bound, an existing connection starts the update at once,
     * while a disconnected device is connected first and the update waits for service discovery,
     * guarded by timeoutConnect; any other connection state starts nothing here.
     */
    public void initServiceConnection() {
        Log.i(TAG, "Start init BluetoothLeService");
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mBluetoothLeService = ((CPRBluetoothService.LocalBinder) service).getService();
                Log.i(TAG, "BluetoothLeService initialized!");
                // A failed initialize is only logged; the connection-state checks still run.
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                }
                if (mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    startUpdating();
                } else if (mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    mStartUpdate = true;
                    mBluetoothLeService.connectWithRefreshCache(mPairedDevice.getAddress());
                    mHandler.postDelayed(timeoutConnect, TIMEOUT_CONNECT);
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

    /**
     * Runs only if ACTION_GATT_SERVICES_DISCOVERED did not arrive within TIMEOUT_CONNECT, because
     * that broadcast removes it.
     */
    private Runnable timeoutConnect = new Runnable() {
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            showWindowConnectTimeoutDetect();
        }
    };

    private void showWindowConnectTimeoutDetect() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_sorry)
                .setMessage(R.string.alert_simcpr_not_detected)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Asks the device to enter the test mode for the file's image type, 0x11 for A and 0x12 for B;
     * the receiver then waits for START_OAD_IMG_A or START_OAD_IMG_B. An image of any other type,
     * or no header, ends the activity.
     */
    private void startUpdating() {
        mStartUpdate = false;
        if (imageHeader != null && imageHeader.imgType == 'A') {
            speedTextView.setText(R.string.firmware_set_up_test_mode);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.testMode6(0x11);
            }
        } else if (imageHeader != null && imageHeader.imgType == 'B') {
            speedTextView.setText(R.string.firmware_set_up_test_mode);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.testMode6(0x12);
            }
        } else {
            Toast.makeText(this, this.getString(R.string.toast_wrong_image_type), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // For an A image the link is kept and the device gets 10 s before its current image is
            // queried.
            if (CPRBluetoothService.START_OAD_IMG_A.equals(action)) {
                if (mBluetoothLeService != null) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            getTargetImageInfo();
                        }
                    }, POST_CONNECT_IMG_A_TIME);
                }
            } else if (CPRBluetoothService.START_OAD_IMG_B.equals(action)) {
                // For a B image the link is closed and postConnect reconnects after 2 s; the
                // resulting discovery broadcast runs getTargetImageInfo because mStartUpdate is
                // now false.
                if (mBluetoothLeService != null) {
                    Log.i(TAG, "Disconnecting...");
                    mBluetoothLeService.close();

                    // This receiver also gets this broadcast, but mProgrammingSuccess is still
                    // false, so it is ignored here.
                    sendBroadcast(new Intent(CPRBluetoothService.ACTION_DEVICE_DISCONNECTED));

                    mHandler.postDelayed(postConnect, POST_CONNECT_IMG_B_TIME);
                }
            } else if (CPRBluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Discovery shows the device is reachable, so the connect timeout is cancelled.
                mHandler.removeCallbacks(timeoutConnect);
                // The first discovery after the initial connect sends the test-mode request; later
                // discoveries query the image unless blocks are already streaming.
                if (mStartUpdate) {
                    startUpdating();
                } else if (!mProgramming) {
                    getTargetImageInfo();
                }
            } else if (CPRBluetoothService.ACTION_DID_NOTIFY_CHARACTERISTIC.equals(action)) {
                String uuid = intent.getStringExtra(CPRBluetoothService.EXTRA_UUID);
                byte[] data = intent.getByteArrayExtra(CPRBluetoothService.EXTRA_DATA);

                if (data != null && data.length > 0) {
                    if (uuid.equals(CPRBluetoothService.OAD_IMAGE_IDENTIFY.toString())) {
                        ImageHeader targetImgHdr = new ImageHeader();
                        // The reply holds version in bytes 0-1 and length in bytes 2-3, each built
                        // from its two bytes; an odd version means image B, so version 3 is shown
                        // as B version 1 and version 2 as A version 1.
                        targetImgHdr.version = CPRUtil.buildUInt16(data[1], data[0]);
                        targetImgHdr.imgType = ((targetImgHdr.version & 1) == 1) ? 'B' : 'A';

                        targetImgHdr.length = CPRUtil.buildUInt16(data[3], data[2]);

                        String imageInfo = String.format(Locale.ENGLISH, "Type: %c Version: %d Size: %s bytes",
                                targetImgHdr.imgType, (targetImgHdr.version >> 1), (targetImgHdr.length * 4) / 1024 + " kB");
                        Log.i(TAG, imageInfo);
                        // Programming starts only when the device reports the other image type
                        // than the file's, e.g. device on A with a B file; a matching type is
                        // shown as the wrong-image message.
                        if (!targetImgHdr.imgType.equals(imageHeader.imgType)) {
                            if (!mProgramming) {
                                startProgramming();
                            }
                        } else {
                            Log.e(TAG, getString(R.string.toast_wrong_image_type));
                            speedTextView.setText(getString(R.string.toast_wrong_image_type));
                        }
                    }
                }
            } else if (CPRBluetoothService.ACTION_DEVICE_DISCONNECTED.equals(action)) {
                // A disconnect counts as success only after stopProgramming found every block
                // sent.
                if (mProgrammingSuccess)
                    programmingSuccess();
            }
        }
    };

    private Runnable postConnect = new Runnable() {
        public void run() {
            if (mBluetoothLeService != null && mPairedDevice != null) {
                mBluetoothLeService.connectWithRefreshCache(mPairedDevice.getAddress());
            }
        }
    };

    /**
     * Enables identify notifications, then writes 0 after 50 ms and 1 after 100 ms to the identify
     * characteristic, so the writes follow the notification request in that order. The reply comes
     * back as ACTION_DID_NOTIFY_CHARACTERISTIC and is parsed in the receiver.
     */
    private void getTargetImageInfo() {
        Log.i(TAG, getString(R.string.dialog_fu_get_target_image_info));
        speedTextView.setText(getString(R.string.dialog_fu_get_target_image_info));

        if (mBluetoothLeService != null) {
            mBluetoothLeService.notifyOADIdentify(true);
        }

        mHandler.postDelayed(new Runnable() {
            public void run() {
                byte[] data = {0};
                Log.i(TAG, "Write Identify: " + CPRUtil.bytesToHexString(data));
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.writeOADIdentify(data);
                }
            }
        }, 50);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                byte[] data = {1};
                Log.i(TAG, "Write Identify: " + CPRUtil.bytesToHexString(data));
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.writeOADIdentify(data);
                }
            }
        }, 100);
    }

    /**
     * Sends the file's header to the identify characteristic and starts both timers; reset() must
     * run before the block timer starts, since it sets nBlocks from imageHeader.
     */
    private void startProgramming() {
        Log.i(TAG, "Programming started\n");
        mProgramming = true;
        // Layout: version and length as low/high byte pairs, then the first 4 UUID bytes; the last
        // 4 bytes stay zero.
        byte[] buf = new byte[OAD_IMG_HDR_SIZE + 4];

        buf[0] = CPRUtil.loUInt16(imageHeader.version);
        buf[1] = CPRUtil.hiUInt16(imageHeader.version);
        buf[2] = CPRUtil.loUInt16((short) imageHeader.length);
        buf[3] = CPRUtil.hiUInt16((short) imageHeader.length);

        System.arraycopy(imageHeader.uuid, 0, buf, 4, 4);

        if (mBluetoothLeService != null) {
            mBluetoothLeService.writeOADIdentify(buf);
            Log.i(TAG, "Send image header: " + CPRUtil.bytesToHexString(buf));
        }

        mProgressInfo.reset();

        mTimer = null;
        mTimer = new Timer();
        TimerTask mTimerTask = new ProgressTimerTask();
        // First block tick after 40 ms, then every 40 ms.
        mTimer.scheduleAtFixedRate(mTimerTask, PKT_INTERVAL, PKT_INTERVAL);

        mTimerRate = null;
        mTimerRate = new Timer();
        TimerTask timerTaskRate = new RateTimerTask();
        // Fires at once and then each second; it updates the display only while mProgramming is
        // set.
        mTimerRate .scheduleAtFixedRate(timerTaskRate, 0, 1000);
    }


    /**
     * Timer threads cannot touch views, so each tick runs its blocks on the UI thread, up to
     * PACKAGE_NUMBER blocks 2 ms apart.
     */
    private class ProgressTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressInfo.mTick++;

                    if (mProgramming) {
                        for (int i = 0; i < PACKAGE_NUMBER; i++) {
                            onBlockTimer();
                            try {
                                Thread.sleep(2);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(CPRUpdaterDialog.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Sends the block at iBlocks and advances iBlocks and iBytes only when the write call reports
     * success, so a failed write retries the same block on the next call. Once iBlocks reaches
     * nBlocks it clears mProgramming and posts stopProgramming; later calls in the same tick take
     * that branch again, which stopProgramming tolerates because it nulls the timers.
     */
    private void onBlockTimer() {
        byte[] mOadBuffer = null;
        if (mProgressInfo.iBlocks < mProgressInfo.nBlocks) {
            mProgramming = true;
            mOadBuffer = new byte[OAD_BUFFER_SIZE];

            // Block 5, for example, carries index 5 followed by file bytes 80 to 95.
            mOadBuffer[0] = CPRUtil.loUInt16(mProgressInfo.iBlocks);
            mOadBuffer[1] = CPRUtil.hiUInt16(mProgressInfo.iBlocks);
            System.arraycopy(mFileBuffer, mProgressInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);

            boolean success = false;
            if (mBluetoothLeService != null) {
                success = mBluetoothLeService.writeOADBlock(mOadBuffer);

                if (success) {
                    mProgressInfo.iBlocks++;
                    mProgressInfo.iBytes += OAD_BLOCK_SIZE;

                    // Integer percent: with 4096 blocks, 41 sent gives 100 * 41 / 4096 = 1.
                    progressBar.setProgress(100 * mProgressInfo.iBlocks / mProgressInfo.nBlocks);
                    percentageTextView.setText(String.format(Locale.ENGLISH, "%d %%", 100 * mProgressInfo.iBlocks / mProgressInfo.nBlocks));
                } else {
                    if (mBluetoothLeService == null) {
                        mProgramming = false;
                    }
                    Log.e(TAG, "Error write characteristic");
                }
            }
        } else {
            mProgramming = false;
        }

        mProgressInfo.iTimeElapsed += PKT_INTERVAL;

        if (!mProgramming) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgramming();
                }
            });
        }
    }

    /**
     * Cancels both timers and records the outcome: all blocks sent sets mProgrammingSuccess and
     * shows the firmware_disconnected text, and success is then confirmed by the device's
     * disconnect broadcast; fewer counts as cancelled. onDestroy also calls it, when the timers
     * may already be null.
     */
    private void stopProgramming() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if (mTimerRate != null) {
            mTimerRate.cancel();
            mTimerRate.purge();
            mTimerRate = null;
        }

        mProgramming = false;
        if (mProgressInfo.iBlocks == mProgressInfo.nBlocks) {
            speedTextView.setText(R.string.firmware_disconnected);
            mProgrammingSuccess = true;
        } else {
            speedTextView.setText(R.string.firmware_canceled);
            mProgrammingSuccess = false;
        }
    }

    /**
     * Reached from the disconnect broadcast after a complete transfer; the OK label matches the
     * cancel handler now returning RESULT_OK.
     */
    private void programmingSuccess(){
        speedTextView.setText(R.string.firmware_was_success);
        cancelButton.setText(getString(android.R.string.ok));
    }

    /**
     * Counters for one transfer, written by the timer tasks' runnables on the UI thread.
     */
    private class ProgressInfo {
        private int iBytes = 0;   // Number of bytes programmed
        private short iBlocks = 0;  // Number of blocks programmed
        private short nBlocks = 0;  // Total number of blocks
        private int iTimeElapsed = 0;
        private int mTick = 0;

        /**
         * Seconds of active programming counted by RateTimerTask, used as the divisor in getSpeed.
         */
        private int programmingSeconds = 0;

        void reset() {
            this.iBytes = 0;
            this.iBlocks = 0;
            this.iTimeElapsed = 0;
            this.mTick = 0;
            this.programmingSeconds = 0;
            // With length 16384 words (65536 bytes), 16384 / 4 gives 4096 blocks of 16 bytes.
            this.nBlocks = (short) (imageHeader.length / HAL_FLASH_WORD_SIZE);
        }

        /**
         * Average kB/s since the start: 3200 bytes after 2 s gives 3200 / 2 / 1024 ≈ 1.56.
         * RateTimerTask increments programmingSeconds before calling this, so the divisor is at
         * least 1 there.
         */
        float getSpeed() {
            return ((float) this.iBytes / this.programmingSeconds) / (1024);
        }
    }

    /**
     * Once a second while programming, shows bytes sent and the average rate, and passes the
     * integer percent to the service's progress notification.
     */
    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgramming) {
                        mProgressInfo.programmingSeconds++;

                        String speedText = String.format(Locale.ENGLISH, "Bytes sent: %d (%.1fkB/sec)", mProgressInfo.iBytes, mProgressInfo.getSpeed());
                        speedTextView.setText(speedText);

                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.updateProgressNotification(100 * mProgressInfo.iBlocks / mProgressInfo.nBlocks);
                        }
                    }
                }
            });
        }
    }
}
