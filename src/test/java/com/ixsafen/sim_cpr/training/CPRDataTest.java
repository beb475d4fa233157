/*
 * Feeds CPRData two-byte samples, depth in mm then tempo in bpm, and checks the low, in-range and
 * high shares, the status taken from recent samples, and training detection.
 */
package com.ixsafen.sim_cpr.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsafen.sim_cpr.model.CPRData;
import com.ixsafen.sim_cpr.model.CPRResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The grading rules the test results and the training screen rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CPRDataTest {

    /**
     * Each pair of ints becomes one sample, so the count must be even.
     */
    private static CPRData data(int... depthTempo) {
        CPRData data = new CPRData();
        for (int i = 0; i < depthTempo.length; i += 2) {
            data.addData(new byte[] {(byte) depthTempo[i], (byte) depthTempo[i + 1]});
        }
        return data;
    }

    /**
     * Joins the three shares as low/ok/high so that one assertion shows all of them.
     */
    private static void assertShares(int low, int ok, int hi, CPRResult result) {
        assertEquals(low + "/" + ok + "/" + hi, result.getLowPercentages() + "/"
                + result.getPassedPercentages() + "/" + result.getHiPercentages());
    }

    @Test
    public void bandsAreInclusiveAndBytesUnsigned() {
        // 200 mm and 200 bpm arrive as negative bytes: read unsigned they are high, not low.
        CPRData data = data(47, 99, 48, 100, 62, 120, 63, 121, 200, 200);
        // Depth 47 is low, 48 and 62 are in range, and 63 and 200 are high, so 1/2/2 of 5 gives
        // 20/40/40; tempo splits the same way at 99, 100, 120 and 121.
        assertShares(20, 40, 40, data.getDepthPercentages());
        assertShares(20, 40, 40, data.getTempoPercentages());
    }

    @Test
    public void sharesRoundHalfUpAndHighIsTheRest() {
        // 30 mm and 90 bpm are below range, so one low and two in range out of three give 33 and
        // 67, leaving 0 high.
        CPRData data = data(30, 90, 50, 110, 50, 110);
        assertShares(33, 67, 0, data.getDepthPercentages());
        assertShares(33, 67, 0, data.getTempoPercentages());
        // With no samples, every share is 0.
        assertShares(0, 0, 0, new CPRData().getDepthPercentages());
        // 12.5 and 87.5 both round up: the high share stays 0, not -1.
        data = data(30, 90, 50, 110, 50, 110, 50, 110, 50, 110, 50, 110, 50, 110, 50, 110);
        assertShares(13, 87, 0, data.getDepthPercentages());
        assertShares(13, 87, 0, data.getTempoPercentages());
    }

    @Test
    public void statusGradesTheMeanOfTheLastThree() {
        // 20 is dropped from the mean: (40 + 55 + 56) / 3 = 50 mm, (90 + 105 + 108) / 3 = 101 bpm.
        CPRData data = data(20, 20, 40, 90, 55, 105, 56, 108);
        assertEquals(CPRData.STATUS_OK, data.getDepthStatus());
        assertEquals(CPRData.STATUS_OK, data.getTempStatus());
        // The new last three average (55 + 56 + 100) / 3 = 70 mm and (105 + 108 + 180) / 3 = 131
        // bpm, and both are high.
        data.addData(new byte[] {100, (byte) 180});
        assertEquals(CPRData.STATUS_HI, data.getDepthStatus());
        assertEquals(CPRData.STATUS_HI, data.getTempStatus());
    }

    @Test
    public void trainingIsDetectedByThreeNonZeroSamples() {
        // Two samples are not enough, and a zero tempo or zero depth among three also blocks
        // detection.
        assertFalse(data(50, 110, 50, 110).isDetectedTrain());
        assertFalse(data(50, 110, 50, 0, 50, 110).isDetectedTrain());
        assertFalse(data(50, 110, 0, 110, 50, 110).isDetectedTrain());
        // A zero sample before three non-zero ones does not prevent detection.
        assertTrue(data(0, 0, 50, 110, 50, 110, 50, 110).isDetectedTrain());
    }
}
