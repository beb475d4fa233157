/*
 * Defines what the presenter can ask of the main screen: closing, toasts, fragment swaps, starting
 * activities, and notifications of connection start, success, cancellation, timeout and device
 * termination.
 */
package com.ixsafen.sim_cpr.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

public interface CPRMainView {
    void close();

    Context getContext();

    void showToast(String toast);

    void setFragment(Fragment fragment);

    void startActivityForResult(Intent intent, int requestCode);

    void startActivity(Intent intent);

    void onConnectSuccess();

    void onClickNavigation(View view);

    void onStartConnect();

    void onCancelConnect();

    void onDeviceTerminated();

    void onConnectTimeout();

    /**
     * The navigation modes run consecutively from 0 to 3, each defined from the previous one, so
     * inserting a mode shifts all values after it.
     */
    int NAVIGATION_MODE_NAN = 0;
    int NAVIGATION_MODE_TRAIN = NAVIGATION_MODE_NAN + 1;
    int NAVIGATION_MODE_TEST = NAVIGATION_MODE_TRAIN + 1;
    int NAVIGATION_MODE_INFO = NAVIGATION_MODE_TEST + 1;

}
