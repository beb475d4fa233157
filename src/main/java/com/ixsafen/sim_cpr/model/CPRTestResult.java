/*
 * Holds one finished session: its time, exam flag, tempo and depth results, log file and an
 * optional certificate file. The constructor grades the session once, into zero to three stars,
 * from the two passed percentages. isTestPassed needs two stars or more, and two results are equal
 * exactly when their test times match.
 */
package com.ixsafen.sim_cpr.model;

import java.io.File;

public class CPRTestResult {
    private static final int ONE_STAR = 50;
    private static final int TWO_STAR = 70;
    private static final int THREE_STAR = 90;
    private static final int STARS_TEST_PASSED = 2;

    private long testTime;
    private boolean exam;
    private CPRResult tempoResult;
    private CPRResult depthResult;

    private int starsCount;

    private File testFile;
    private File certificateFile;

    /**
     * Both results must be non-null. A star level needs depth and tempo both at or above its
     * threshold, so the lower of the two decides: depth 92 and tempo 75 give 2 stars.
     */
    public CPRTestResult(long time, boolean exam, CPRResult tempoResult, CPRResult depthResult, File file) {
        this.testTime = time;
        this.exam = exam;
        this.tempoResult = tempoResult;
        this.depthResult = depthResult;
        this.testFile = file;

        int depth = this.depthResult.getPassedPercentages();
        int tempo = this.tempoResult.getPassedPercentages();
        if (depth >= THREE_STAR && tempo >= THREE_STAR) {
            starsCount = 3;
        } else if (depth >= TWO_STAR && tempo >= TWO_STAR) {
            starsCount = 2;
        } else if (depth >= ONE_STAR && tempo >= ONE_STAR) {
            starsCount = 1;
        } else {
            starsCount = 0;
        }
    }

    public CPRResult getTempoResult() {
        return tempoResult;
    }

    public CPRResult getDepthResult() {
        return depthResult;
    }

    public long getTestTime() {
        return testTime;
    }

    public int getStarsCount() {
        return starsCount;
    }

    public File getTestFile() {
        return testFile;
    }

    /**
     * Null until setCertificateFile is called.
     */
    public File getCertificateFile() {
        return certificateFile;
    }

    public void setCertificateFile(File certificateFile) {
        this.certificateFile = certificateFile;
    }

    public boolean isExam() {
        return exam;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CPRTestResult that = (CPRTestResult) o;

        return testTime == that.testTime;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into an int the same way Long.hashCode does, which keeps it
        // consistent with equals comparing only testTime.
        return (int) (testTime ^ (testTime >>> 32));
    }

    public boolean isTestPassed() {
        return starsCount >= STARS_TEST_PASSED;
    }
}
