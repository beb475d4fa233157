/*
 * Defines the contract between the CPR screens and the component that drives the sensor
 * connection, training and test runs, stored results and certificate PDFs. The main screen and the
 * training screen are attached through setMainView and setTestView, and the presenter reports back
 * through the CPRMainView and CPRTrainingView interfaces. The request codes below pair each
 * activity started for a result with the branch of onActivityResult that handles it.
 */
package com.ixsafen.sim_cpr.presenter;

import android.content.Intent;
import android.view.View;

import com.ixsafen.sim_cpr.model.CPRCertificateGenerator;
import com.ixsafen.sim_cpr.model.CPRTestResult;
import com.ixsafen.sim_cpr.view.CPRMainView;
import com.ixsafen.sim_cpr.view.CPRTrainingView;

public interface CPRPresenter {
    /**
     * Interface fields are implicitly static, and these five codes are distinct (0 to 4), so
     * onActivityResult can tell which request a returned result answers.
     */
    final int REQUEST_ENABLE_BT = 0;
    final int REQUEST_SCAN_DEVICE = 1;
    final int REQUEST_FIRMWARE_UPDATE = 2;
    final int REQUEST_TRAINING = 3;
    final int REQUEST_TEST = 4;

    /**
     * Attach main view to the presenter.
     */
    void setMainView(CPRMainView view);

    /**
     * Start the presenter.
     */
    void onCreateMainView();

    /**
     * Destroy the presenter.
     */
    void onDestroyMainView();

    /**
     * Set navigation view.
     */
    void setNavigation(int mode);

    void setTestView(CPRTrainingView view);

    /**
     * Check if connected to the sensor.
     * @return true if connected.
     */
    boolean isConnected();
    void clearDevice();
    boolean connect();
    void disconnect();
    boolean ensureConnection();
    void updateDevice();
    void startTest();
    void stopTest();
    void onPickFiles();
    void setConnectedClick(boolean b);
    boolean getConnectedClick();
    void onSensorScan();
    void onSensorShow();
    void onResultsClick();
    void onFirmwareClick();
    void onAboutClick();
    void onHelpClick();
    /**
     * Start training or test
     */
    void onStartExam(int examType);
    void onStartFastTest(int examType);
    void onLatestTest();
    void showTestResult(CPRTestResult serializable);
    void onSensorClick();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    boolean removeResult(CPRTestResult result);

    CPRTestResult getActiveResult();

    /**
     * The View is the source for a capture, and captureDuration gives how long capturing runs.
     */
    void prepareGeneratePdf(View view, long captureDuration);

    /**
     * Completion is reported through the CPRCertificateGenerator listener rather than through a
     * return value.
     */
    void generatePdf(String imagePath, String fileName, CPRCertificateGenerator.OnCompleteGeneration listener);
}
