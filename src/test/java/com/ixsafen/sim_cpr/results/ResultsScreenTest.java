/*
 * Builds the results screen after an exam or a fast test run by Exams.passed and checks its
 * shares, verdict text, stars, button label and options menu, then the delete path. Exams feeds
 * depth 10/80/10 and tempo 20/70/10, so the weaker share is 70.
 */
package com.ixsafen.sim_cpr.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.SensorFixture;
import com.ixsafen.sim_cpr.activities.CPRResultsActivity;
import com.ixsafen.sim_cpr.model.CPRTestResult;
import com.ixsafen.sim_cpr.model.CPRTestResults;
import com.ixsafen.sim_cpr.view.CPRResultView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResultsScreenTest {

    /**
     * Fills a popup menu's empty Menu through onCreateOptionsMenu so its items can be counted
     * without showing the action bar.
     */
    private static Menu menu(CPRResultsActivity screen) {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.test_result_text)).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Reads which drawable resource a star ImageView was given.
     */
    private static int star(CPRResultsActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void passedExamShowsScoreAndStarsAndIsDeletedOnConfirm() {
        SensorFixture f = new SensorFixture();
        CPRResultsActivity screen = Exams.passed(f, true).get();

        CPRResultView depth = screen.findViewById(R.id.depth_result);
        CPRResultView tempo = screen.findViewById(R.id.tempo_result);
        assertEquals("10% 80% 10%", depth.getLowText() + " " + depth.getValueText() + " " + depth.getHiText());
        assertEquals("20% 70% 10%", tempo.getLowText() + " " + tempo.getValueText() + " " + tempo.getHiText());
        assertEquals("Depth 80% and tempo 70% in range", ((TextView) screen.findViewById(R.id.test_result)).getText().toString());
        // The weaker share of 70 fills the 50 and 70 stars and leaves the 90 star empty.
        assertEquals(R.drawable.ic_star_50_full, star(screen, R.id.image_star_50));
        assertEquals(R.drawable.ic_star_70_full, star(screen, R.id.image_star_70));
        assertEquals(R.drawable.ic_star_empty, star(screen, R.id.image_star_90));
        assertEquals(screen.getString(R.string.certificate),
                ((Button) screen.findViewById(R.id.test_result_text)).getText().toString());

        // An exam gets two menu items, among them share and delete.
        assertEquals(2, menu(screen).size());
        CPRTestResult result = f.presenter.getActiveResult();
        // The stored exam's CSV must exist before the delete so that its removal can be checked.
        File csv = result.getTestFile();
        assertTrue(csv.exists());
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.dialog_remove_test_result), shadowOf(ask).getMessage().toString());
        // Opening the question changes nothing until it is confirmed.
        assertFalse(screen.isFinishing());
        f.press(ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertFalse(csv.exists());
        // Confirming deletes the CSV and the stored entry, which leaves an empty list rather than
        // none.
        assertTrue(CPRTestResults.restoreResults(f.app).getResults().isEmpty());
        assertEquals(screen.getString(R.string.toast_result_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passedFastTestAsksForAnExamAndHasNoMenu() {
        SensorFixture f = new SensorFixture();
        CPRResultsActivity screen = Exams.passed(f, false).get();

        Button button = screen.findViewById(R.id.test_result_text);
        assertEquals(screen.getString(R.string.need_exam), button.getText().toString());
        // A fast test has no menu items and stores nothing at all, so restoreResults returns null.
        assertEquals(0, menu(screen).size());
        assertNull(CPRTestResults.restoreResults(f.app));
        button.performClick();
        // The need-exam button just closes the results screen.
        assertTrue(screen.isFinishing());
    }
}
