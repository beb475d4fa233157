/*
 * Runs the training, fast test and exam flows from the main screen. Samples sent through
 * SensorFixture reach the presenter, which starts CPRTrainingActivity or CPRTestActivity. Those
 * screens are built by hand from the captured intents, and their results are relayed back so the
 * presenter opens the results screen. Because the screens count on real timers, waitFor polls in
 * real time and only drains the looper, while idleFor moves looper time past the voice prompts.
 * Fast tests are checked for their shares and for storing nothing; exams for the stored entry and
 * the CSV they write.
 */
package com.ixsafen.sim_cpr.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.SensorFixture;
import com.ixsafen.sim_cpr.activities.CPRResultsActivity;
import com.ixsafen.sim_cpr.activities.CPRTestActivity;
import com.ixsafen.sim_cpr.activities.CPRTrainingActivity;
import com.ixsafen.sim_cpr.fragments.CPRTrainingFragment;
import com.ixsafen.sim_cpr.model.CPRResult;
import com.ixsafen.sim_cpr.model.CPRTestResult;
import com.ixsafen.sim_cpr.model.CPRTestResults;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Training, fast test and exam as a user runs them, with the stand-in sensor connected. Prompts
 * and test seconds run on the app's own timers (real time), so a test run is given 2 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

    /**
     * Firmware 0.9.2 matches the bundled version, so connecting raises no update proposal over the
     * tab.
     */
    private SensorFixture connectedOn(int tab) {
        SensorFixture f = new SensorFixture();
        f.pairAndConnect("SimCPR", "0.9.2");
        f.click(tab);
        return f;
    }

    /**
     * Fails after ms of real time, and each round sleeps 20 ms and then runs whatever the timers
     * posted meanwhile.
     */
    private static void waitFor(SensorFixture f, BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            f.idle();
        }
    }

    /**
     * Builds the same low/ok/high string as CPRDataTest, for one CPRResult.
     */
    private static void assertShares(String expected, CPRResult result) {
        assertEquals(expected, result.getLowPercentages() + "/" + result.getPassedPercentages()
                + "/" + result.getHiPercentages());
    }

    @Test
    public void compressionsOpenTrainingWhichFollowsDepthThenTempoUntilDisconnect() throws Exception {
        SensorFixture f = connectedOn(R.id.navigation_train);
        f.send(52, 110);
        f.send(52, 110);
        // Two compressions do not yet count as training; the third starts the training screen for
        // result.
        assertNull(shadowOf(f.activity).getNextStartedActivityForResult());
        f.send(52, 110);
        IntentForResult started = shadowOf(f.activity).getNextStartedActivityForResult();
        assertEquals(CPRTrainingActivity.class.getName(), started.intent.getComponent().getClassName());

        CPRTrainingActivity training = Robolectric.buildActivity(CPRTrainingActivity.class, started.intent).setup().get();
        CPRTrainingFragment fragment = (CPRTrainingFragment) training.getSupportFragmentManager().findFragmentById(R.id.test_content);
        TextView value = training.findViewById(R.id.test_value);
        f.send(51, 110);
        f.send(53, 112);
        // The shown depth is the mean of the last three samples: (52 + 51 + 53) / 3 = 52 mm.
        assertEquals("Depth = 52 mm", value.getText().toString());
        assertEquals("Depth OK", ((TextView) training.findViewById(R.id.test_title)).getText().toString());

        // Prompts come every 5 s; the second OK one moves the mode on to tempo.
        waitFor(f, () -> fragment.getMode() == CPRTrainingFragment.TEST_MODE_TEMPO, 14000);
        // Tempo then shows (110 + 112 + 114) / 3 = 112 bpm.
        f.send(52, 114);
        assertEquals("Tempo = 112 bpm", value.getText().toString());
        assertEquals("Tempo OK", ((TextView) training.findViewById(R.id.test_title)).getText().toString());

        // Losing the sensor mid-training shows a Disconnected dialog whose confirm closes the
        // screen.
        f.disconnect();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnected", shadowOf(dialog).getTitle().toString());
        f.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(training.isFinishing());
    }

    /**
     * Runs the started test screen for 2 s: start voice, countdown 3-2-1-go, the samples, the
     * seconds, then the screen hands RESULT_OK back to the main screen.
     */
    private void runTest(SensorFixture f, Intent intent, int[]... samples) throws Exception {
        // Overrides the duration the main screen chose, so every run lasts 2 s.
        intent.putExtra("Duration", 2);
        CPRTestActivity test = Robolectric.buildActivity(CPRTestActivity.class, intent).setup().get();
        ImageView countdown = test.findViewById(R.id.testCountdownImageView);
        TextView time = test.findViewById(R.id.testTimeTextView);
        List<Integer> images = new ArrayList<>();
        // Lets the start voice finish before the countdown begins.
        f.idleFor(Host.MEDIA_DURATION_MS);
        waitFor(f, () -> {
            // Each drawable is collected once, in the order first seen, while polling until the go
            // image appears.
            int id = countdown.getDrawable() == null ? 0 : shadowOf(countdown.getDrawable()).getCreatedFromResId();
            if (id != 0 && !images.contains(id)) {
                images.add(id);
            }
            return id == R.drawable.countdown_0;
        }, 6000);
        assertEquals(List.of(R.drawable.countdown_3, R.drawable.countdown_2, R.drawable.countdown_1,
                R.drawable.countdown_0), images);

        // One more second passes, so the samples land after go, inside the measured time.
        f.idleFor(1000);
        for (int[] sample : samples) {
            f.send(sample[0], sample[1]);
        }
        List<String> seconds = new ArrayList<>();
        waitFor(f, () -> {
            String shown = time.getText().toString();
            // The clock text is collected the same way, and an empty text before the first tick is
            // skipped.
            if (!shown.isEmpty() && !seconds.contains(shown)) {
                seconds.add(shown);
            }
            return shown.equals("0:00");
        }, 5000);
        assertEquals(List.of("0:02", "0:01", "0:00"), seconds);

        // After 0:00 the end voice plays, and then the screen finishes with RESULT_OK.
        f.idleFor(Host.MEDIA_DURATION_MS);
        assertTrue(test.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
        // Relaying that result makes the main screen start the results screen.
        shadowOf(f.activity).receiveResult(intent, Activity.RESULT_OK, null);
        f.idle();
        assertEquals(CPRResultsActivity.class.getName(),
                shadowOf(f.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fastTestCountsDownAndShowsTheSharesWithoutStoring() throws Exception {
        SensorFixture f = connectedOn(R.id.navigation_test);
        f.activity.findViewById(R.id.testFastButton).performClick();
        IntentForResult started = shadowOf(f.activity).getNextStartedActivityForResult();
        assertEquals(CPRTestActivity.class.getName(), started.intent.getComponent().getClassName());

        // Depth 52, 30, 52, 52 gives 1 low of 4, which is 25/75/0. Tempo 110, 110, 130, 90 gives
        // one low, two in range and one high, which is 25/50/25.
        runTest(f, started.intent, new int[] {52, 110}, new int[] {30, 110}, new int[] {52, 130}, new int[] {52, 90});
        CPRTestResult result = f.presenter.getActiveResult();
        assertShares("25/75/0", result.getDepthResult());
        assertShares("25/50/25", result.getTempoResult());
        assertNull(CPRTestResults.restoreResults(f.app));
        // A fast test writes no CSV and leaves the store empty.
        assertNull(result.getTestFile());
    }

    @Test
    public void examAsksMinutesWritesTheFileAndStoresTheResult() throws Exception {
        SensorFixture f = connectedOn(R.id.navigation_test);
        f.click(R.id.testExamButton);
        DialogFragment picker = (DialogFragment) f.activity.getSupportFragmentManager().findFragmentByTag("exampicker");
        // Confirming the picker's default choice asks for a two-minute exam, carried as 120 in the
        // Duration extra.
        f.press((AlertDialog) picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
        IntentForResult started = shadowOf(f.activity).getNextStartedActivityForResult();
        assertEquals(2 * 60, started.intent.getIntExtra("Duration", 0));

        // Depth 50 and 70 give one sample in range and one high; tempo 110 and 95 give one in
        // range and one low.
        runTest(f, started.intent, new int[] {50, 110}, new int[] {70, 95});
        List<CPRTestResult> stored = CPRTestResults.restoreResults(f.app).getResults();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).isExam());
        // The stored entry is also the presenter's active result.
        assertEquals(f.presenter.getActiveResult(), stored.get(0));
        File file = stored.get(0).getTestFile();
        assertEquals(new File(f.app.getFilesDir(), "CPR_DATA"), file.getParentFile());
        // The name is SimCPR_data_ followed by the date and time as yyyy-MM-dd_HH.mm.ss.
        assertTrue(file.getName().matches("SimCPR_data_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.csv"));
        String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Lines end in CRLF, and the first line tells spreadsheet apps which separator is used.
        String[] lines = csv.split("\r\n");
        assertEquals("sep=,", lines[0]);
        assertEquals("Time_stamp,Depth_mm,Tempo_mm", lines[1]);
        // Each sample row is a timestamp with milliseconds, then depth and tempo.
        assertTrue(lines[2], lines[2].matches("\\d\\d:\\d\\d:\\d\\d:\\d{3},50,110"));
        assertTrue(lines[3], lines[3].matches("[0-9:]+,70,95"));
        // A blank entry separates the samples from the summary; entries 8 and 12 of the split are
        // not checked.
        assertEquals("", lines[4]);
        assertEquals("Depth low = 0 % ", lines[5]);
        assertEquals("Depth result = 50 % ", lines[6]);
        assertEquals("Depth hi = 50 % ", lines[7]);
        assertEquals("Tempo low = 50 % ", lines[9]);
        assertEquals("Tempo result = 50 % ", lines[10]);
        assertEquals("Tempo hi = 0 % ", lines[11]);
        assertEquals("Test time,00:01:00", lines[13]);
        assertTrue(lines[14], lines[14].startsWith("Created by,"));
        assertTrue(lines[15], lines[15].matches("App Version,[0-9.]+"));
        assertEquals(16, lines.length);
    }

    @Test
    public void testsNeedTheSensor() {
        SensorFixture f = new SensorFixture();
        f.click(R.id.navigation_test);
        f.activity.findViewById(R.id.testFastButton).performClick();
        assertEquals("The sensor is disconnected", ShadowToast.getTextOfLatestToast());
        // Clears the first toast so the second check cannot pass on it.
        ShadowToast.reset();
        f.click(R.id.testExamButton);
        assertEquals("The sensor is disconnected", ShadowToast.getTextOfLatestToast());
        // Without a sensor, the exam button shows no minutes picker and nothing is started.
        assertNull(f.activity.getSupportFragmentManager().findFragmentByTag("exampicker"));
        assertNull(shadowOf(f.activity).getNextStartedActivityForResult());
    }
}
