/*
 * Holds the three whole-percent shares of samples below, inside and above the target band, as
 * computed by CPRData. The values are set once in the constructor and never change, and
 * CPRFileWriter and CPRTestResult only read them.
 */
package com.ixsafen.sim_cpr.model;

public class CPRResult {

    public static final String kTempoKey = "kTempoKey";
    public static final String kDepthKey = "kDepthKey";

    private int lowPercentages;
    private int passedPercentages;
    private int hiPercentages;

    public CPRResult(int lowPercentages, int passedPercentages, int hiPercentages) {

        this.lowPercentages = lowPercentages;
        this.passedPercentages = passedPercentages;
        this.hiPercentages = hiPercentages;
    }

    public int getLowPercentages() {
        return lowPercentages;
    }

    public int getPassedPercentages() {
        return passedPercentages;
    }

    public int getHiPercentages() {
        return hiPercentages;
    }
}
