/*
 * Runs the main screen: a bottom navigation bar over a content area that swaps between a connect
 * fragment and the train, test and info fragments, while an injected CPRPresenter does the device
 * work. The presenter reports connection events through the CPRMainView callbacks. The activity
 * answers them with a progress dialog, alert dialogs and the state of the connect icon. The
 * presenter also holds the navigation mode and a "connected click" flag, which this class sets as
 * the user moves between screens or taps connect. A shared color animator pulses the connect label
 * between red and white while no device is connected.
 */
package com.ixsafen.sim_cpr.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.fragments.CPRConnectFragment;
import com.ixsafen.sim_cpr.fragments.CPRInfoFragment;
import com.ixsafen.sim_cpr.fragments.CPRTestFragment;
import com.ixsafen.sim_cpr.fragments.CPRTrainFragment;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;
import com.ixsafen.sim_cpr.view.CPRMainView;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import dagger.android.AndroidInjection;

import javax.inject.Inject;

public class CPRMainActivity extends AppCompatActivity implements CPRMainView {

    /**
     * Shared animator; setConnectIcon swaps its update listener and onDestroy cancels it, since it
     * repeats without end.
     */
    private ValueAnimator mColorAnimation;
    /**
     * Indeterminate dialog shown while a connection is in progress; cancelling it disconnects.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Created once in onCreate and reused on every tab switch, so each fragment instance survives
     * navigation between tabs.
     */
    private CPRTrainFragment mTrainFragment;
    private CPRTestFragment mTestFragment;
    private CPRInfoFragment mInfoFragment;

    /**
     * Set by AndroidInjection.inject through the members injector; it stays null until onCreate
     * runs the injection.
     */
    @Inject
    CPRPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so mPresenter is already set when the superclass
        // starts restoring state.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);

        // start analytics
        AppCenter.start(getApplication(), "<APP_CENTER_APP_SECRET>",
                Analytics.class, Crashes.class);

        setContentView(R.layout.activity_main);
        // The view is registered before the fragments and the later presenter calls in this method
        // can reach back to it.
        mPresenter.setMainView(this);

        mTrainFragment = new CPRTrainFragment();
        mTestFragment = new CPRTestFragment();
        mInfoFragment = new CPRInfoFragment();
        // Only the test and info fragments receive the presenter here; the train fragment is not
        // given one.
        mTestFragment.setPresenter(mPresenter);
        mInfoFragment.setPresenter(mPresenter);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Starts on a fresh connect fragment, which is not kept in a field, unlike the other
        // three.
        transaction.replace(R.id.content, new CPRConnectFragment());
        transaction.commit();

        //anim
        mColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.RED, Color.WHITE);

        //progress
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
        // Touching outside does not cancel, so only the back key cancels the dialog and fires the
        // listener below.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling disconnects, then resets the icon to its pulsing state and clears the
                // connected-click flag.
                mPresenter.disconnect();
                onCancelConnect();
            }
        });

        // Starts the red/white pulse, since no device is connected at startup.
        setConnectIcon(false);

        mPresenter.setNavigation(NAVIGATION_MODE_NAN);
        mPresenter.onCreateMainView();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the presenter unfiltered, after the superclass has had it.
        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; only OK runs the default back behaviour, and Cancel
        // just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_quit))
                .setMessage(getString(R.string.quit))
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Calls the superclass's method directly, because calling
                                // onBackPressed here would open the dialog again.
                                CPRMainActivity.super.onBackPressed();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the infinitely repeating animator so its listener stops touching views after
        // destruction.
        mColorAnimation.cancel();
        mPresenter.onDestroyMainView();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onStartConnect() {
        // The guard keeps repeated connect starts from showing the dialog twice.
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
    }

    @Override
    public void onConnectSuccess() {
        mProgressDialog.dismiss();
        setConnectStatus(true);

        // Routes to training only when the connect came from a user tap (onClickConnect sets the
        // flag); other successful connects just update the icon.
        if (mPresenter.getConnectedClick()) {
            setFragment(mTrainFragment);
            mPresenter.setNavigation(NAVIGATION_MODE_TRAIN);
        }
    }

    @Override
    public void onCancelConnect() {
        setConnectStatus(false);
        mPresenter.setConnectedClick(false);
    }

    @Override
    public void onDeviceTerminated() {
        // Resets the UI to disconnected, then offers to reconnect to the same device (connect),
        // scan for a new one (onSensorScan), or do nothing; the dialog can't be dismissed by back.
        mProgressDialog.dismiss();
        setConnectStatus(false);
        mPresenter.setConnectedClick(false);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_disconnected))
                .setMessage(getString(R.string.dialog_terminated_connect))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.dialog_connect),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPresenter.connect();
                            }
                        })
                .setPositiveButton(R.string.connect_new, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mPresenter.onSensorScan();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onConnectTimeout() {
        // The connect icon is left unchanged here; "try again" simply calls connect again.
        mProgressDialog.dismiss();
        mPresenter.setConnectedClick(false);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_sorry))
                .setMessage(getString(R.string.dialog_timeout_connect))
                .setPositiveButton(getString(R.string.dialog_try_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mPresenter.connect();
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onClickNavigation(View view) {
        // All tabs are reset to white and mode NAN first, then the chosen one is turned green and
        // its mode set; disableAllNavigation sets NAN itself, so this order matters.
        disableAllNavigation();
        // An id outside these three cases leaves every tab white and the mode at NAN.
        switch (view.getId()) {
            case R.id.navigation_train: {
                ImageView imageView = findViewById(R.id.train_image);
                TextView textView = findViewById(R.id.train);
                //selected
                imageView.setColorFilter(getResources().getColor(R.color.colorGreen));
                textView.setTextColor(getResources().getColor(R.color.colorGreen));

                setFragment(mTrainFragment);
                mPresenter.setNavigation(NAVIGATION_MODE_TRAIN);
                break;
            }
            case R.id.navigation_test: {
                ImageView imageView = findViewById(R.id.test_image);
                TextView textView = findViewById(R.id.test);
                //selected
                imageView.setColorFilter(getResources().getColor(R.color.colorGreen));
                textView.setTextColor(getResources().getColor(R.color.colorGreen));

                setFragment(mTestFragment);
                mPresenter.setNavigation(NAVIGATION_MODE_TEST);
                break;
            }
            case R.id.navigation_info: {
                ImageView imageView = findViewById(R.id.info_image);
                TextView textView = findViewById(R.id.info);
                //selected
                imageView.setColorFilter(getResources().getColor(R.color.colorGreen));
                textView.setTextColor(getResources().getColor(R.color.colorGreen));

                setFragment(mInfoFragment);
                mPresenter.setNavigation(NAVIGATION_MODE_INFO);
                break;
            }
        }
    }

    @Override
    public void setFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment the content area holds. Nothing is added to the back
        // stack, so back always reaches the quit dialog.
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }

    @Override
    public void showToast(String toastMessage) {
        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void close() {
        finish();
    }

    private void setConnectStatus(boolean isConnected) {
        setConnectIcon(isConnected);
    }

    private void setConnectIcon(boolean isConnected) {
        // Clearing listeners first keeps at most one listener attached. In the connected branch
        // the animator is not stopped, but with no listener it no longer changes the label.
        mColorAnimation.removeAllUpdateListeners();
        if (isConnected) {
            // This also turns the connect image white; the lines below then paint it green.
            disableAllNavigation();
            TextView textView = findViewById(R.id.connect);
            textView.setTextColor(getResources().getColor(R.color.colorGreen));
            Drawable drawable = VectorDrawableCompat.create(getResources(),
                    R.drawable.ic_bluetooth_connected_black_24dp, null);

            ImageView imageView = findViewById(R.id.connect_image);
            imageView.setImageDrawable(drawable);
            imageView.setColorFilter(getResources().getColor(R.color.colorGreen));
        } else {
            //start animation
            mColorAnimation.addUpdateListener(animatorListener);
            // Each pass takes 1000 ms and REVERSE flips direction, so the label goes red to white
            // and back every 2 seconds, forever.
            mColorAnimation.setDuration(1000);
            mColorAnimation.setRepeatCount(ValueAnimator.INFINITE);
            mColorAnimation.setRepeatMode(ValueAnimator.REVERSE);
            mColorAnimation.start();

            Drawable drawable = VectorDrawableCompat.create(getResources(),
                    R.drawable.ic_bluetooth_black_24dp, null);

            ImageView imageView = findViewById(R.id.connect_image);
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Applies the ARGB int that ArgbEvaluator interpolates between red and white to the connect
     * label on each frame.
     */
    private ValueAnimator.AnimatorUpdateListener animatorListener =
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    TextView textView = findViewById(R.id.connect);
                    textView.setTextColor((int)animator.getAnimatedValue());
                }
            };

    /**
     * When already connected, it goes straight to training. Either way it sets the click flag and
     * calls connect, so onConnectSuccess will also route to training.
     */
    public void onClickConnect(View view) {
        if (mPresenter.isConnected()) {
            setConnectIcon(true);
            setFragment(mTrainFragment);
            mPresenter.setNavigation(NAVIGATION_MODE_TRAIN);
        }

        mPresenter.setConnectedClick(true);
        mPresenter.connect();
    }

    /**
     * Whitens the connect image and all three tab icons and labels; the connect label's text color
     * is not touched here.
     */
    private void disableAllNavigation() {
        ImageView connect = findViewById(R.id.connect_image);

        ImageView train = findViewById(R.id.train_image);
        TextView trainLabel = findViewById(R.id.train);

        ImageView test = findViewById(R.id.test_image);
        TextView testLabel = findViewById(R.id.test);

        ImageView info = findViewById(R.id.info_image);
        TextView infoLabel = findViewById(R.id.info);

        connect.setColorFilter(Color.WHITE);
        train.setColorFilter(Color.WHITE);
        test.setColorFilter(Color.WHITE);
        info.setColorFilter(Color.WHITE);

        trainLabel.setTextColor(Color.WHITE);
        testLabel.setTextColor(Color.WHITE);
        infoLabel.setTextColor(Color.WHITE);

        mPresenter.setNavigation(NAVIGATION_MODE_NAN);
    }
}
