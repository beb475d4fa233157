/*
 * Callback the training screen implements to receive CPRData updates and device termination.
 */
package com.ixsafen.sim_cpr.view;

import com.ixsafen.sim_cpr.model.CPRData;

public interface CPRTrainingView {
    void onUpdateView(CPRData cprData);

    void onDeviceTerminated();
}
