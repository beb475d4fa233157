package com.ixsafen.sim_cpr.model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.activities.CPRUpdaterDialog;
import com.ixsafen.sim_cpr.ble.CPRBLEPeripheral;
import com.ixsafen.sim_cpr.ble.CPRBluetoothService;
import com.ixsafen.sim_cpr.updater.ImageFile;
import com.ixsafen.sim_cpr.updater.ImageFileException;
import com.ixsafen.sim_cpr.updater.ImageHeader;
import com.ixsafen.sim_cpr.util.CPRUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Updater Class handles all the logic of updating the simCPR from a
 * given firmware source image.
 *
 * Call the update method to update identifying the current image A or B inside the simCPR.
 * Once both images are identified the target image gets programmed with the new image.
 *
 */
public class CPRUpdater {

    /**
     * Told the outcome once, when close() first runs; true only when the block counter reached
     * the block count of a started transfer.
     */
    public interface OnUpdateComplete{
        void onUpdateComplete(boolean success);
    }

    /**
     * Holds the loaded image; loadNewImageFile replaces it with the array ImageFile returns.
     */
    private static final int FILE_BUFFER_SIZE = 0x40000; //256KB
    /**
     * Each block packet is a 2-byte block index followed by OAD_BLOCK_SIZE bytes of image data: 2
     * + 16 = 18.
     */
    private static final int OAD_BUFFER_SIZE = 18;
    private static final int OAD_BLOCK_SIZE  = 16;
    /**
     * The identify packet is this header plus 4 more bytes, 12 in all.
     */
    private static final int OAD_IMG_HDR_SIZE = 8;
    /**
     * Image lengths are counted in 4-byte flash words; 0x2000 words are 32768 bytes, shown as 32
     * kB.
     */
    private static final int HAL_FLASH_WORD_SIZE = 4;

    private static final String FILE_NAME = "simCPR-0.9.2.bin";
    /**
     * compareFirmware measures device versions against this value, so it must match the bundled
     * file.
     */
    private static final String FILE_VERSION = "0.9.2";

    /**
     * Waits in ms: 10 s after image A starts before querying it, 2 s between closing and
     * reconnecting for image B, 5 min for the whole update, 20 s to connect.
     */
    private static final long POST_CONNECT_IMG_A_TIME = 10000;
    private static final long POST_CONNECT_IMG_B_TIME = 2000;
    private static final long TIMEOUT_UPDATE = 300000;
    private static final long TIMEOUT_CONNECT = 20000;

    private final String TAG = getClass().getSimpleName();
    /**
     * Every 40 ms the block timer sends PACKAGE_NUMBER blocks with PACKAGE_PAUSE_PACKAGE ms
     * between them: 4 × 16 = 64 bytes per tick, at most about 1.56 kB/s.
     */
    private int PKT_INTERVAL = 40;			// ms
    private final int PACKAGE_PAUSE_PACKAGE = 2;
    private final int PACKAGE_NUMBER = 4;

    private Context mContext;
    private ImageHeader mImageHeader;
    private byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    private Timer mTimer;
    private Timer mTimerRate;

    private Handler mHandler = new Handler();
    private ProgressDialog mProgressDialog;
    private ProgressInfo mProgressInfo = new ProgressInfo();

    // True if the firmware update should start
    private boolean mStartUpdate;
    /**
     * True while blocks are being sent; it also keeps a repeated identify reply or service
     * discovery from restarting the transfer.
     */
    private boolean mProgramming;
    /**
     * Set by stopProgramming; a disconnect shows the success dialog only when it is true.
     */
    private boolean mProgrammingSuccess;
    /**
     * Set by the first close(); a second alert or Cancel then finds nothing left to close.
     */
    private boolean mClosed;
    private OnUpdateComplete mUpdateCompleteListener;

    // The current paired device
    private CPRBLEPeripheral mPairedDevice;

    // The ble updater / service class
    private CPRBluetoothService mBluetoothLeService;

    public CPRUpdater(Context context, CPRBLEPeripheral pairedDevice, CPRBluetoothService bluetoothLeService){
        mContext = context;
        mPairedDevice = pairedDevice;
        mBluetoothLeService = bluetoothLeService;

        initUpdater();
    }

    ////////////////////////////////////////////////////////////////////
    // Updater Broadcast Receiver
    // Register the broadcast receiver to receive callbacks from the ble updater

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Image A path: give the device time before asking which image it runs.
            if (CPRBluetoothService.START_OAD_IMG_A.equals(action)) {
                if( mBluetoothLeService != null ) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getTargetImageInfo();
                        }
                    }, POST_CONNECT_IMG_A_TIME);
                }

            } else if (CPRBluetoothService.START_OAD_IMG_B.equals(action)) {
                if( mBluetoothLeService != null ) {
                    // Image B path: drop the connection and reconnect after
                    // POST_CONNECT_IMG_B_TIME; the following service discovery then asks for the
                    // image info.
                    mBluetoothLeService.close();
                    mHandler.postDelayed(mPostConnect, POST_CONNECT_IMG_B_TIME);
                }

            } else if (CPRBluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // The connection is up, so the connect timeout must not fire. mStartUpdate is set
                // only when update() had to connect first.
                mHandler.removeCallbacks(mTimeoutConnect);
                if( mStartUpdate ){
                    startUpdating();
                } else if( !mProgramming ){
                    getTargetImageInfo();
                }

            } else if (CPRBluetoothService.ACTION_DID_NOTIFY_CHARACTERISTIC.equals(action)) {
                final String charUUID = intent.getStringExtra(CPRBluetoothService.EXTRA_UUID);
                final byte[] data = intent.getByteArrayExtra(CPRBluetoothService.EXTRA_DATA);

                if (data != null && data.length > 0){
                    if (charUUID.equals(CPRBluetoothService.OAD_IMAGE_IDENTIFY.toString())) {

                        ImageHeader targetImgHdr = new ImageHeader();

                        // Bytes 0-1 hold the version and bytes 2-3 the length; the lowest version
                        // bit gives the image type. For example, version 5 is type B and is logged
                        // as version 2.
                        targetImgHdr.version = CPRUtil.buildUInt16(data[1], data[0]);
                        targetImgHdr.imgType = (targetImgHdr.version & 1) == 1 ? 'B' : 'A';
                        /* The next field is number of 4 bytes words (HAL_FLASH_WORD_SIZE),
                         * contained in OAD_BLOCK_SIZE buffer, nBlocks.
                         */
                        targetImgHdr.length = CPRUtil.buildUInt16(data[3], data[2]);

                        String imageInfo = String.format(Locale.ENGLISH, "Type: %c Version: %d Size: %s bytes",
                                targetImgHdr.imgType, targetImgHdr.version >> 1, (targetImgHdr.length * HAL_FLASH_WORD_SIZE) / 1024 + " kB");
                        Log.d(TAG, "Receive: " + imageInfo);

                        // Only the image that is not running can be written, so the file must be
                        // built for the other slot; a matching type ends with an alert.
                        if (!targetImgHdr.imgType.equals(mImageHeader.imgType)) {

                            if (!mProgramming){
                                startProgramming();
                            }
                        } else {
                            showAlertClose(mContext.getString(R.string.toast_wrong_image_type));
                        }
                    }
                }
            }else if( CPRBluetoothService.ACTION_DEVICE_DISCONNECTED.equals(action) ){
                // The success dialog waits for this disconnect after a complete transfer.
                if( mProgrammingSuccess )
                    programmingSuccess();
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CPRBluetoothService.START_OAD_IMG_A);
        intentFilter.addAction(CPRBluetoothService.START_OAD_IMG_B);
        intentFilter.addAction(CPRBluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(CPRBluetoothService.ACTION_DEVICE_DISCONNECTED);
        intentFilter.addAction(CPRBluetoothService.ACTION_DID_NOTIFY_CHARACTERISTIC);
        return intentFilter;
    }

    ////////////////////////////////////////////////////////////////////
    // Updater Helper methods

    private void initUpdater(){
        initProgress();
        // The receiver stays registered until closeUpdater unregisters it, so each updater needs
        // close() to run.
        if(mContext != null)
            mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    private void closeUpdater(){
        if(mBluetoothLeService!=null)
            mBluetoothLeService.close();
        stopProgramming();
        if(mContext != null)
            mContext.unregisterReceiver(mGattUpdateReceiver);
    }

    private void initProgress(){
        /**
         *  Progress Bar Dialog
         */
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.firmware_propose);
        // Back and outside touches are ignored; the Cancel button is the only way out, and it
        // closes the whole updater.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                close();
            }
        });
    }

    /**
     * Tries to load the firmware source file and check if everything is alright.
     *
     * @see ImageFile
     * @see ImageFileException
     * @return True on success
     */
    private boolean loadNewImageFile(){
        ImageFile imageFile = new ImageFile();

        try {
            mFileBuffer = imageFile.load(mContext.getAssets().open("image/"+FILE_NAME));
            mImageHeader = imageFile.getFileImgHdr();

            if( mImageHeader != null ) {
                // Progress is tracked in kB: words × 4 / 1024, matching the iBytes / 1024 values
                // set while sending.
                mProgressDialog.setMax(mImageHeader.length*HAL_FLASH_WORD_SIZE / 1024);
                return true;
            }else{
                showAlertClose(mContext.getString(R.string.dialog_wrong_image));
            }
        } catch (IOException e) {
            showAlertClose(mContext.getString(R.string.dialog_cant_read_file));
        } catch (ImageFileException e) {
            String errorMessage;
            // Known status codes map to specific messages; any other code falls back to the
            // generic cannot-open text.
            switch (e.getStatus()) {
                case ImageFileException.EXCEPTION_FILE_NAME:
                    errorMessage = mContext.getString(R.string.dialog_cant_read_file);
                    break;
                case ImageFileException.EXCEPTION_FILE_TYPE:
                    errorMessage = mContext.getString(R.string.dialog_not_bin_file);
                    break;
                case ImageFileException.EXCEPTION_FILE_VERSION:
                    errorMessage = mContext.getString(R.string.dialog_wrong_decoding_file);
                    break;
                case ImageFileException.EXCEPTION_WRONG_IMAGE_SIZE:
                    errorMessage = mContext.getString(R.string.dialog_wrong_image_size);
                    break;
                case ImageFileException.EXCEPTION_WRONG_IMAGE_HEADER:
                    errorMessage = mContext.getString(R.string.dialog_wrong_image);
                    break;
                default:
                    errorMessage = mContext.getString(R.string.dialog_cant_open_file);
                    break;
            }

            showAlertClose(errorMessage);
        }
        return false;
    }

    /**
     *  Start updating the firmware
     *  The update process is a background process which runs the following steps:
     *
     *  1. Tries to load the firmware source file
     *  2. If success the firmware file must be correct and the correct image types
     *  3. If the simCPR is already connected via Bluetooth to the device it will proceed with step 5
     *  4. Try connecting to the simCPR
     *  5. Notify the simCPR to start the update request
     *  6. Sends the OAD block identifier which notifies the simCPR that it can proceed
     *      the update process (Over-The-Air Download)
     *      Also note that the simCPR can either be "Image A" or "Image B" which gets checked here
     *  7. The firmware image gets sent over Bluetooth to the simCPR, into the image
     *      that is not currently running.
     *
     */
    public void update(){
        if(loadNewImageFile()) {
            mProgressDialog.show();
            // setup timeout
            mHandler.postDelayed(mTimeoutUpdate, TIMEOUT_UPDATE);

            if (mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                startUpdating();
            } else if (mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                // Start once services are discovered after this connect.
                mStartUpdate = true;
                mBluetoothLeService.connectWithRefreshCache(mPairedDevice.getAddress());
                mHandler.postDelayed(mTimeoutConnect, TIMEOUT_CONNECT);
            }
        }
    }

    /**
     * Compares a given firmware with the current target firmware VERSION_NAME.
     * If there is a part in parentheses after the VERSION_NAME of the simCPR. i.e. (45)
     * It will be ignored.
     *
     * 0.9.2  < 0.10.0
     * 1.0.0  > 0.10.0
     * 1.0.0  == 1.0.0
     * 1.00.0 == 1.0.0
     *
     * @param targetFirmware The other Firmware VERSION_NAME which we want to compare with our Version.
     * @return Returns whether the other version is LESS, MORE, SAME or INDEFINITE
     */
    public static CPRCompare compareFirmware(String targetFirmware){
        // List1 is the device version and List2 the bundled one; the result says how the device
        // compares to FILE_VERSION.
        List<Integer> mFirmwareList1 = splitFirmware(targetFirmware);
        List<Integer> mFirmwareList2 = splitFirmware(FILE_VERSION);

        // Stays INDEFINITE when either version yields no numbers.
        CPRCompare result = CPRCompare.COMPARE_INDEFINITE;

        if( mFirmwareList1 != null && mFirmwareList2 != null ) {
            for (int x = 0; x < mFirmwareList1.size(); x++) {
                try {
                    Integer version1 = mFirmwareList1.get(x), version2 = mFirmwareList2.get(x);

                    if (version1 < version2) {
                        result = CPRCompare.COMPARE_LESS;
                        break;
                    } else if (version1 > version2) {
                        result = CPRCompare.COMPARE_MORE;
                        break;
                    } else {
                        result = CPRCompare.COMPARE_SAME;
                    }
                } catch (Exception e) {
                    result = CPRCompare.COMPARE_MORE;
                }
            }
            // if both are equal so far check lengths
            if (result == CPRCompare.COMPARE_SAME) {
                // A device version that is a shorter prefix counts as older: 0.9 against 0.9.2
                // gives LESS.
                if (mFirmwareList1.size() < mFirmwareList2.size()) {
                    result = CPRCompare.COMPARE_LESS;
                }
            }
        }
        return result;
    }

    /**
     * Firmware version result numbers can be:
     * 0xaa.0xbb.0xcc
     * 0xaa.0xbb
     *
     * A trailing part in parentheses is cut off, together with the character before it.
     *
     * @param target The other Firmware VERSION_NAME which we want to split up.
     * @return A list of integers, or null if none could be read
     */
    public static List<Integer> splitFirmware(String target){
        String delimiter = ".";
        List<Integer> mFirmwareList = null;

        if( target == null )
            return mFirmwareList;
        else if( target.isEmpty() )
            return mFirmwareList;
        else if( target.equals("") )
            return mFirmwareList;

        mFirmwareList = new ArrayList<>();
        int offset = 0;

        // Each pass reads at most one part, and a string has fewer dots than characters, so length
        // passes are enough; the last part is read only on the final pass.
        for (int index = 0; index < target.length(); index++) {
            try {
                int position = target.indexOf(delimiter, offset);
                if (position > 0) {
                    String substring = target.substring(offset, position);
                    // Parts that are not plain integers are dropped with no placeholder, so
                    // "1.x.3" gives [1, 3].
                    if (isInt(substring)) {
                        mFirmwareList.add(stringToInt(substring));
                    }
                    offset = position + 1;
                } else {
                    int s = target.indexOf("(", offset);
                    if(s > 0){
                        // s - 1 also drops the character before the parenthesis: "1.0.3 (45)"
                        // gives [1, 0, 3].
                        String substring = target.substring(offset, s - 1);
                        if (isInt(substring)) {
                            mFirmwareList.add(stringToInt(substring));
                        }
                        break;
                    }

                    if(index == target.length()-1){
                        String substring = target.substring(offset, target.length());
                        if (isInt(substring)) {
                            mFirmwareList.add(stringToInt(substring));
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                //Do Nothing
            }
        }

        if(mFirmwareList.isEmpty())
            mFirmwareList = null;

        return mFirmwareList;
    }

    private static boolean isInt(String s) {
        boolean result = false;
        try {
            Integer.parseInt(s);
            result = true;
        } catch (NumberFormatException e) { }

        return result;
    }

    /**
     * The 0 default is never returned to callers here, because both check isInt first.
     */
    private static Integer stringToInt(String v) {
        int result = 0;
        try {
            result = Integer.parseInt(v);
        } catch (NumberFormatException e) { }

        return result;
    }


    /**
     *  Start getting the target image info
     *  This enables notifications and then writes the bytes 0x00 and 0x01 over the
     *  OAD image identify characteristic to the simCPR.
     */
    private void getTargetImageInfo(){
        if(mBluetoothLeService != null)
            mBluetoothLeService.notifyOADIdentify(true);
        // The writes are spaced 50 ms apart after notifications are enabled, so they go out one
        // after another. The reply arrives as ACTION_DID_NOTIFY_CHARACTERISTIC.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final byte[] OAD_Buffer = new byte[]{0x00};
                if (mBluetoothLeService != null)
                    mBluetoothLeService.writeOADIdentify(OAD_Buffer);
            }
        }, 50);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final byte[] OAD_Buffer = new byte[]{0x01};
                if (mBluetoothLeService != null)
                    mBluetoothLeService.writeOADIdentify(OAD_Buffer);
            }

        }, 100);
    }

    ////////////////////////////////////////////////////////////////////
    // Close updater

    private void close(){
        if(mClosed)
            return;
        mClosed = true;
        // Timeouts are removed first so neither can open an alert after the updater is closed.
        mHandler.removeCallbacks(mTimeoutConnect);
        mHandler.removeCallbacks(mTimeoutUpdate);
        mProgressDialog.cancel();
        // closeUpdater runs stopProgramming, which sets mProgrammingSuccess just before the
        // listener reads it.
        closeUpdater();

        if(mUpdateCompleteListener!=null)
            mUpdateCompleteListener.onUpdateComplete(mProgrammingSuccess);
    }

    private void showAlertClose(String _message){
        final String title = mContext.getString(R.string.dialog_sorry);
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(_message)
                .setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                }).show();
    }

    private void showWindowConnectTimeoutDetect() {
        final String message = mContext.getString(R.string.alert_simcpr_not_detected);
        showAlertClose(message);
    }

    private void showWindowUpdateTimeoutDetect() {
        final String message = mContext.getString(R.string.alert_firmware_update_failed);
        showAlertClose(message);
    }

    ////////////////////////////////////////////////////////////////////
    // Runnables
    private Runnable mPostConnect = new Runnable() {
        @Override
        public void run() {
            if( mBluetoothLeService != null && mPairedDevice != null ) {
                mBluetoothLeService.connectWithRefreshCache(mPairedDevice.getAddress());
            }
        }
    };

    private Runnable mTimeoutConnect = new Runnable() {
        @Override
        public void run() {
            // Runs only if services were not discovered within TIMEOUT_CONNECT.
            if(mBluetoothLeService != null)
                mBluetoothLeService.close();
            showWindowConnectTimeoutDetect();
        }
    };

    private Runnable mTimeoutUpdate = new Runnable() {
        @Override
        public void run() {
            if(mBluetoothLeService != null)
                mBluetoothLeService.close();
            showWindowUpdateTimeoutDetect();
        }
    };



    ////////////////////////////////////////////////////////////////////
    // OAD Programming

    private void startUpdating(){
        mStartUpdate = false;

        // The argument depends on the file's image type; any other type ends with an alert.
        if( mImageHeader != null && mImageHeader.imgType == 'A') {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.testMode6(17);
            }
        } else if( mImageHeader != null && mImageHeader.imgType == 'B') {
            if( mBluetoothLeService != null ){
                mBluetoothLeService.testMode6(18);
            }
        }else{
            showAlertClose(mContext.getString(R.string.toast_wrong_image_type));
        }
    }

    private void startProgramming(){
        mProgramming = true;
        // Layout: version (2 bytes), length in words (2), uuid (4), then 4 bytes left at zero.
        final byte[] OAD_Buffer = new byte[OAD_IMG_HDR_SIZE + 4];

        //Image version
        OAD_Buffer[0] = CPRUtil.loUInt16(mImageHeader.version);
        OAD_Buffer[1] = CPRUtil.hiUInt16(mImageHeader.version);

        //Set size of image in 4-bytes blocks
        OAD_Buffer[2] = CPRUtil.loUInt16((short) mImageHeader.length);
        OAD_Buffer[3] = CPRUtil.hiUInt16((short) mImageHeader.length);

        System.arraycopy(mImageHeader.uuid, 0, OAD_Buffer, 4, 4);

        if( mBluetoothLeService != null )
            mBluetoothLeService.writeOADIdentify(OAD_Buffer);

        // start programming
        mProgrammingSuccess = false;
        // reset derives nBlocks from mImageHeader, so the header must be loaded before this point.
        mProgressInfo.reset();
        //Timer for programming
        mTimer = null;
        mTimer = new Timer();
        TimerTask timerTask = new ProgressTimerTask();
        // Packets start after one PKT_INTERVAL and then repeat at that interval; the rate timer
        // logs once per second from the start.
        mTimer.scheduleAtFixedRate(timerTask, PKT_INTERVAL, PKT_INTERVAL);
        // Timer for rate calculation
        mTimerRate = null;
        mTimerRate = new Timer();
        TimerTask timerTaskRate = new RateTimerTask();
        mTimerRate.scheduleAtFixedRate(timerTaskRate, 0, 1000);
    }

    private void onBlockTimer(){
        // iBytes always equals iBlocks × 16, so block n comes from file bytes n×16 to n×16+15.
        if (mProgressInfo.iBlocks < mProgressInfo.nBlocks) {
            mProgramming = true;

            //Prepare block
            final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];

            //Fill in block number
            mOadBuffer[0] = CPRUtil.loUInt16(mProgressInfo.iBlocks);
            mOadBuffer[1] = CPRUtil.hiUInt16(mProgressInfo.iBlocks);

            /* Copy current block */
            System.arraycopy(mFileBuffer, mProgressInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);

            /* Send the buffer over the air */
            if( mBluetoothLeService != null ) {
                // A failed write leaves the counters unchanged, so the same block is retried on
                // the next call while the link is up; a lost link stops programming.
                boolean success = mBluetoothLeService.writeOADBlock(mOadBuffer);
                if (success) {
                    mProgressInfo.iBlocks++;
                    mProgressInfo.iBytes += OAD_BLOCK_SIZE;
                    mProgressDialog.setProgress(mProgressInfo.iBytes/1024);

                    int mProgress = (mProgressInfo.iBlocks * 100) / mProgressInfo.nBlocks;

                    String mProgressDescription = String.format(Locale.ENGLISH, "%d %%", (mProgressInfo.iBlocks * 100) / mProgressInfo.nBlocks);
                    Log.d(TAG, "Progress: " + mProgress);
                    Log.d(TAG, mProgressDescription);
                }else{
                    if( mBluetoothLeService.getConnectionState() != BluetoothProfile.STATE_CONNECTED )
                        mProgramming = false;  // Connection is lost
                }
            }
        }else{
            // Done, all Image sent
            mProgramming = false;
        }

        mProgressInfo.iTimeElapsed += PKT_INTERVAL;

        if( !mProgramming ){
            // Stopping can be posted several times in one tick; stopProgramming handles that
            // because it checks each timer for null.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    stopProgramming();
                }
            });
        }
    }

    private class ProgressTimerTask extends TimerTask {

        @Override
        public void run() {
            // Blocks are written on the main thread; the 2 ms sleeps between them hold that thread
            // for about 8 ms per tick.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mProgressInfo.mTick++;

                    if (mProgramming) {
                        for (int x = 0; x < PACKAGE_NUMBER; x++) {
                            onBlockTimer();
                            try {
                                Thread.sleep(PACKAGE_PAUSE_PACKAGE);
                            } catch (InterruptedException ex) {
                                Logger.getLogger(CPRUpdaterDialog.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                }
            });
        }
    }

    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mProgramming) {
                        // Counted before getSpeed runs, so the divisor is at least 1.
                        mProgressInfo.programmingSeconds++;

                        Log.d(TAG, String.format(Locale.ENGLISH, "Bytes sent: %d (%.1fkB/sec)", mProgressInfo.iBytes, mProgressInfo.getSpeed()));

                        if(mBluetoothLeService != null)
                            mBluetoothLeService.updateProgressNotification(mProgressInfo.iBlocks * 100 / mProgressInfo.nBlocks);
                    }
                }
            });
        }
    }

    private void stopProgramming(){
        if( mTimer != null ) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if( mTimerRate != null ){
            mTimerRate.cancel();
            mTimerRate.purge();
            mTimerRate = null;
        }

        mProgramming = false;

        // True only when every block was written; an earlier stop, such as Cancel or a timeout,
        // leaves it false, also before programming started, when both counters are still 0.
        mProgrammingSuccess = mProgressInfo.nBlocks > 0 && mProgressInfo.iBlocks == mProgressInfo.nBlocks;
    }

    private void programmingSuccess(){
        // The update timeout must not fire once the device has disconnected after a full transfer.
        mHandler.removeCallbacks(mTimeoutUpdate);

        final String title = mContext.getString(R.string.firmware_success);
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(mContext.getString(R.string.firmware_successful))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                }).show();
    }

    private class ProgressInfo{
        private int iBytes = 0;
        private short iBlocks = 0;
        private short nBlocks = 0;
        private int iTimeElapsed = 0;
        private int mTick = 0;
        private int programmingSeconds = 0;

        void reset(){
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            mTick = 0;
            programmingSeconds = 0;

            // Length is in 4-byte words and a block holds 16 bytes, so blocks = words / 4: 0x2000
            // words give 2048 blocks.
            this.nBlocks = (short) (mImageHeader.length / HAL_FLASH_WORD_SIZE);
        }

        float getSpeed() {
            // For example, 16000 bytes after 10 s gives 1.56 kB/s.
            return ((float) iBytes / (float) programmingSeconds) / 1024;
        }
    }

    public void setUpdateCompleteListener(OnUpdateComplete updateCompleteListener){
        this.mUpdateCompleteListener = updateCompleteListener;
    }

    /**
     * Result of compareFirmware: the device version relative to FILE_VERSION.
     */
    public enum CPRCompare{
        COMPARE_LESS,
        COMPARE_SAME,
        COMPARE_MORE,
        COMPARE_INDEFINITE
    }
}
