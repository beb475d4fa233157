/*
 * Clicks through the info tab's about, help, sensor and results items on the fixture's main
 * activity and checks what each one shows or starts. Stored results come from two exams run
 * through Exams.run. They are then picked from CPRFilesListActivity, which sets the presenter's
 * active result before the results screen is built.
 */
package com.ixsafen.sim_cpr.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.SensorFixture;
import com.ixsafen.sim_cpr.activities.CPRDeviceScanActivity;
import com.ixsafen.sim_cpr.activities.CPRFilesListActivity;
import com.ixsafen.sim_cpr.activities.CPRResultsActivity;
import com.ixsafen.sim_cpr.view.CPRResultView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The info tab: its about, help and sensor pages, and the stored results behind "results". */
@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {

    /**
     * Reads a TextView of the main activity by id.
     */
    private static String text(SensorFixture f, int id) {
        return ((TextView) f.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutAndHelpShowTheirTextAndSensorOffersItsTwoButtons() {
        SensorFixture f = new SensorFixture();
        f.click(R.id.navigation_info, R.id.info_about);
        assertEquals(f.app.getString(R.string.about_text), text(f, R.id.about_text));
        f.click(R.id.navigation_info, R.id.info_help);
        assertEquals(f.app.getString(R.string.help_text), text(f, R.id.help_text));

        // The third id is clicked on the sensor page that the first two open; with nothing paired
        // it only raises the paired-device toast.
        f.click(R.id.navigation_info, R.id.info_sensor, R.id.certificate_date_button);
        assertEquals(f.app.getString(R.string.toast_paired_device_text), ShadowToast.getTextOfLatestToast());
        f.click(R.id.sensor_scan_button);
        assertEquals(CPRDeviceScanActivity.class.getName(),
                shadowOf(f.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void resultsToastWhenNothingIsStoredThenListTheStoredExamsAndShowTheLatest() {
        SensorFixture f = new SensorFixture();
        f.click(R.id.navigation_info, R.id.info_results);
        // With no stored results, the item only raises a toast.
        assertEquals(f.app.getString(R.string.toast_no_any_files), ShadowToast.getTextOfLatestToast());

        f.pairAndConnect("SimCPR", "0.9.2");
        Exams.run(f, true);
        long first = f.presenter.getActiveResult().getTestTime();
        Exams.run(f, true);
        long latest = f.presenter.getActiveResult().getTestTime();
        // Distinct test times are what tell the two stored exams apart below.
        assertNotEquals(first, latest);
        // Drops the results screens the two runs started, so the next started activity read is the
        // files list.
        shadowOf(f.activity).clearNextStartedActivities();

        f.click(R.id.navigation_info, R.id.info_results, R.id.results_pick_files);
        ListView list = Exams.open(f.activity, CPRFilesListActivity.class).get().findViewById(R.id.files_list);
        // Item 0 is the first exam, as the click below shows by making it the active result.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().endsWith(": depth 80%, tempo 70%"));
        list.performItemClick(null, 0, 0);
        CPRResultsActivity shown = Exams.open(f.activity, CPRResultsActivity.class).get();
        assertEquals(first, f.presenter.getActiveResult().getTestTime());
        // Both runs use the same samples, so the depth share is 80% either way.
        assertEquals("80%", ((CPRResultView) shown.findViewById(R.id.depth_result)).getValueText());

        // The latest-test button needs no list and shows the newest exam.
        f.click(R.id.results_latest_test);
        Exams.open(f.activity, CPRResultsActivity.class);
        assertEquals(latest, f.presenter.getActiveResult().getTestTime());
    }
}
