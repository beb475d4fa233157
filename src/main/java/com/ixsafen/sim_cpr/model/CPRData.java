/*
 * Collects compression samples as depth and tempo pairs and turns them into live readings and
 * session scores. addData appends to two parallel lists together, so both stay the same length and
 * index i is one sample; clearData empties both. The current and mean readings look only at the
 * latest one to three samples and feed the status checks and isDetectedTrain. The percentage
 * methods count every sample since the last clear into a CPRResult. Each range check treats a
 * value as OK from the LOW constant to the HI constant inclusive.
 */
package com.ixsafen.sim_cpr.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CPRData {

    private static final int LOW_DEPTH = 48;
    private static final int HI_DEPTH = 62;

    private static final int LOW_TEMPO = 100;
    private static final int HI_TEMPO = 120;

    public static final int LIMIT_DEPTH = 110;
    public static final int LIMIT_TEMPO = 220;

    public static final int STATUS_LOW = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_HI = 2;

    private List<Integer> mDepthList = new ArrayList<>();
    private List<Integer> mTempoList = new ArrayList<>();

    /**
     * Reads bytes 0 and 1 as unsigned values from 0 to 255, so a raw byte of -1 becomes 255. Any
     * later bytes are ignored, and an array shorter than two adds nothing.
     */
    public void addData(byte[] dataPair) {
        if (dataPair.length >= 2) {

            int depth = (dataPair[0] & 0xFF);
            int frequency = (dataPair[1] & 0xFF);

            mTempoList.add(frequency);
            mDepthList.add(depth);
        }
    }

    /**
     * Gives the shares of samples below, inside and above the OK band in whole percent, rounded
     * half up. The OK share is the rounded share of low and OK together less the low share, and the
     * high share is the remainder, so the three add to 100 and none is negative, e.g. 1 low and 2
     * OK out of 3 gives 33, 67, 0, and 1 low and 7 OK out of 8 gives 13, 87, 0. All three are 0
     * when there are no samples.
     */
    public CPRResult getDepthPercentages() {
        CPRResult result;
        if (mDepthList.size() == 0) {
            result = new CPRResult(0, 0, 0);
        } else {
            int low = 0;
            int passed = 0;
            // Samples above HI_DEPTH are counted in neither total; they make up the high share as
            // the remainder.
            for (int depth : mDepthList) {
                if (depth < LOW_DEPTH) {
                    low++;
                } else if (depth >= LOW_DEPTH && depth <= HI_DEPTH) {
                    passed++;
                }
            }

            // The tempo list's size is the sample count here too, because addData always appends
            // to both lists.
            int lowPercentages = new BigDecimal((double) low / mTempoList.size() * 100).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            int passedPercentages = new BigDecimal((double) (low + passed) / mTempoList.size() * 100).setScale(0, BigDecimal.ROUND_HALF_UP).intValue() - lowPercentages;
            int hiPercentages = 100 - passedPercentages - lowPercentages;

            result = new CPRResult(lowPercentages, passedPercentages, hiPercentages);
        }

        return result;
    }

    /**
     * Uses the same rounding scheme as depth, with the tempo bounds. Tempos of 90, 110 and 130
     * give a low share of round(33.3) = 33, an OK share of round(66.7) − 33 = 34, and a high share
     * of 100 − 34 − 33 = 33.
     */
    public CPRResult getTempoPercentages() {
        CPRResult result;
        if (mTempoList.size() == 0) {
            result = new CPRResult(0, 0, 0);
        } else {
            int low = 0;
            int passed = 0;
            for (int tempo : mTempoList) {
                if (tempo < LOW_TEMPO) {
                    low++;
                } else if (tempo >= LOW_TEMPO && tempo <= HI_TEMPO) {
                    passed++;
                }
            }

            int lowPercentages = new BigDecimal((double) low / mTempoList.size() * 100).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            int passedPercentages = new BigDecimal((double) (low + passed) / mTempoList.size() * 100).setScale(0, BigDecimal.ROUND_HALF_UP).intValue() - lowPercentages;
            int hiPercentages = 100 - passedPercentages - lowPercentages;

            result = new CPRResult(lowPercentages, passedPercentages, hiPercentages);
        }

        return result;
    }

    /**
     * Returns the latest raw depth, or 0 before any sample arrives.
     */
    public int getCurrentDepth() {
        return mDepthList != null && !mDepthList.isEmpty() ? mDepthList.get(mDepthList.size() - 1) : 0;
    }

    public int getCurrentTemp() {
        return mTempoList != null && !mTempoList.isEmpty() ? mTempoList.get(mTempoList.size() - 1) : 0;
    }

    /**
     * Averages the last three samples, or all of them when fewer exist, truncating toward zero.
     * Samples of 50, 51 and 53 give 154 / 3 = 51, two samples of 50 and 53 give 51, and an empty
     * list gives 0.
     */
    public int getMeanDepth() {
        int mean = 0;
        if (mDepthList != null && !mDepthList.isEmpty()) {
            if (mDepthList.size() >= 3) {
                int depth1 = mDepthList.get(mDepthList.size() - 3);
                int depth2 = mDepthList.get(mDepthList.size() - 2);
                int depth3 = mDepthList.get(mDepthList.size() - 1);
                mean = (depth1 + depth2 + depth3) / 3;
            } else if (mDepthList.size() == 2) {
                int depth1 = mDepthList.get(mDepthList.size() - 2);
                int depth2 = mDepthList.get(mDepthList.size() - 1);
                mean = (depth1 + depth2) / 2;
            } else {
                mean = mDepthList.get(mDepthList.size() - 1);
            }
        }

        return mean;
    }

    /**
     * Applies the same window and truncation as getMeanDepth to tempo.
     */
    public int getMeanTemp() {
        int mean = 0;
        if (mTempoList != null && !mTempoList.isEmpty()) {
            if (mTempoList.size() >= 3) {
                int temp1 = mTempoList.get(mTempoList.size() - 3);
                int temp2 = mTempoList.get(mTempoList.size() - 2);
                int temp3 = mTempoList.get(mTempoList.size() - 1);
                mean = (temp1 + temp2 + temp3) / 3;
            } else if (mTempoList.size() == 2) {
                int temp1 = mTempoList.get(mTempoList.size() - 2);
                int temp2 = mTempoList.get(mTempoList.size() - 1);
                mean = (temp1 + temp2) / 2;
            } else {
                mean = mTempoList.get(mTempoList.size() - 1);
            }
        }

        return mean;
    }

    /**
     * Classifies the smoothed depth. With no samples the mean is 0, so the result is STATUS_LOW,
     * and the three branches cover every int, so the initial 0 is always replaced.
     */
    public int getDepthStatus() {
        int status = 0;
        int depth = getMeanDepth();
        if (depth < LOW_DEPTH) {
            status = STATUS_LOW;
        } else if (depth >= LOW_DEPTH && depth <= HI_DEPTH) {
            status = STATUS_OK;
        } else if (depth > HI_DEPTH) {
            status = STATUS_HI;
        }
        return status;
    }

    public int getTempStatus() {
        int status = 0;
        int temp = getMeanTemp();
        if (temp < LOW_TEMPO) {
            status = STATUS_LOW;
        } else if (temp >= LOW_TEMPO && temp <= HI_TEMPO) {
            status = STATUS_OK;
        } else if (temp > HI_TEMPO) {
            status = STATUS_HI;
        }
        return status;
    }

    /**
     * Returns true only when at least three samples exist and the last three depths and tempos are
     * all nonzero. A single zero in either value within that window gives false.
     */
    public boolean isDetectedTrain() {
        boolean result = false;
        if (mTempoList != null && mDepthList != null && !mTempoList.isEmpty() && !mDepthList.isEmpty() && mTempoList.size() >= 3 && mDepthList.size() >= 3) {
            int temp1 = mTempoList.get(mTempoList.size() - 3);
            int temp2 = mTempoList.get(mTempoList.size() - 2);
            int temp3 = mTempoList.get(mTempoList.size() - 1);
            int depth1 = mDepthList.get(mDepthList.size() - 3);
            int depth2 = mDepthList.get(mDepthList.size() - 2);
            int depth3 = mDepthList.get(mDepthList.size() - 1);

            result = temp1 != 0 && temp2 != 0 && temp3 != 0 && depth1 != 0 && depth2 != 0 && depth3 != 0;
        }
        return result;
    }

    /**
     * Clears both lists together so they stay the same length, which discards the data behind any
     * earlier percentages.
     */
    public void clearData() {
        if (mDepthList != null) {
            mDepthList.clear();
        } else {
            mDepthList = new ArrayList<>();
        }

        if (mTempoList != null) {
            mTempoList.clear();
        } else {
            mTempoList = new ArrayList<>();
        }
    }
}
