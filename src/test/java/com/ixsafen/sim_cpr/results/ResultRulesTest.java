/*
 * Builds CPRTestResult directly from depth and tempo shares and checks stars and the pass mark at
 * 90, 70 and 50, the inclusive thresholds of the weaker share.
 */
package com.ixsafen.sim_cpr.results;

import static org.junit.Assert.assertEquals;

import com.ixsafen.sim_cpr.model.CPRResult;
import com.ixsafen.sim_cpr.model.CPRTestResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stars and the pass mark: the weaker of depth and tempo decides, two stars pass. */
@RunWith(RobolectricTestRunner.class)
public class ResultRulesTest {

    /**
     * Each CPRResult gets the given share as its middle argument and the rest as its first; for
     * example, grade(95, 70) is graded on 70, which gives two stars.
     */
    private static String grade(int depth, int tempo) {
        CPRTestResult result = new CPRTestResult(1, true, new CPRResult(100 - tempo, tempo, 0),
                new CPRResult(100 - depth, depth, 0), null);
        return result.getStarsCount() + (result.isTestPassed() ? " passed" : " failed");
    }

    @Test
    public void starsAtTheInclusiveThresholdsOfTheWeakerShare() {
        assertEquals("3 passed", grade(90, 90));
        assertEquals("2 passed", grade(95, 70));
        assertEquals("1 failed", grade(69, 100));
        assertEquals("1 failed", grade(100, 50));
        assertEquals("0 failed", grade(49, 100));
    }
}
