package com.ixsafen.sim_cpr.results;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixsafen.sim_cpr.SensorFixture;
import com.ixsafen.sim_cpr.activities.CPRResultsActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Runs tests the way the test screen drives the presenter, with the stand-in sensor's samples. */
final class Exams {
    private Exams() {
    }

    /**
     * Ten samples: depth 1 low, 8 in range, 1 high; tempo 2 low, 7 in range, 1 high, so depth
     * 10/80/10 and tempo 20/70/10: two stars, passed. The presenter then opens the results screen.
     */
    static void run(SensorFixture f, boolean exam) {
        if (exam) {
            f.presenter.onStartExam(1);
        } else {
            f.presenter.onStartFastTest(1);
        }
        shadowOf(f.activity).getNextStartedActivityForResult();
        f.presenter.startTest();
        int[] depths = {40, 55, 55, 55, 55, 55, 55, 55, 55, 70};
        int[] tempos = {90, 90, 110, 110, 110, 110, 110, 110, 110, 130};
        for (int i = 0; i < depths.length; i++) {
            f.send(depths[i], tempos[i]);
        }
        f.presenter.stopTest();
        f.presenter.onActivityResult(4, Activity.RESULT_OK, null);
    }

    /** Builds the activity that `from` started last, checking its class. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static ActivityController<CPRResultsActivity> passed(SensorFixture f, boolean exam) {
        f.pairAndConnect("SimCPR", "0.9.2");
        run(f, exam);
        return open(f.activity, CPRResultsActivity.class);
    }
}
