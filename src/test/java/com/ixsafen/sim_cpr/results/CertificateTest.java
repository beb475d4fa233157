/*
 * Walks a passed exam from the results screen into CPRGeneratePDFActivity and fills in first name,
 * family name and birth date through the screen's own dialogs. It then waits for the PDF to be
 * written off the main thread. The same file is checked with PDFBox and reached again through the
 * results screen's open button and share menu, both of which wrap their intent in a chooser.
 */
package com.ixsafen.sim_cpr.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.SensorFixture;
import com.ixsafen.sim_cpr.activities.CPRGeneratePDFActivity;
import com.ixsafen.sim_cpr.activities.CPRResultsActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertificateTest {

    /**
     * Clicks a button on the certificate screen and returns the dialog it opened, cast to
     * AlertDialog.
     */
    private static AlertDialog click(CPRGeneratePDFActivity screen, int button) {
        screen.findViewById(button).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Each name button opens a dialog whose view is a single EditText, and the text is set before
     * the dialog is confirmed.
     */
    private static void type(SensorFixture f, CPRGeneratePDFActivity screen, int button, String text) {
        AlertDialog dialog = click(screen, button);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        f.press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void passedExamGetsACertificatePdfThatTheResultsScreenOpensAndShares() throws Exception {
        SensorFixture f = new SensorFixture();
        ActivityController<CPRResultsActivity> results = Exams.passed(f, true);
        Button button = results.get().findViewById(R.id.test_result_text);
        button.performClick();
        CPRGeneratePDFActivity screen = Exams.open(results.get(), CPRGeneratePDFActivity.class).get();

        // Creating before any name is entered only warns about the missing first name.
        AlertDialog warning = click(screen, R.id.certificate_create_button);
        assertEquals(screen.getString(R.string.pdf_alert_first_name), shadowOf(warning).getMessage().toString());
        f.press(warning, AlertDialog.BUTTON_POSITIVE);
        type(f, screen, R.id.certificate_name_button, "Ada");
        type(f, screen, R.id.certificate_family_button, "Lovelace");
        // The date dialog's view is a DatePicker; its months count from 0, so 11 below is
        // December.
        AlertDialog date = click(screen, R.id.certificate_date_button);
        ((DatePicker) shadowOf(date).getView()).updateDate(1990, 11, 10);
        f.press(date, AlertDialog.BUTTON_POSITIVE);
        AlertDialog check = click(screen, R.id.certificate_create_button);
        // The confirmation repeats the full name before anything is written.
        assertTrue(shadowOf(check).getMessage().toString().contains("Ada Lovelace"));
        f.press(check, AlertDialog.BUTTON_POSITIVE);
        // The presenter writes the PDF on a worker thread and posts its results to the main looper.
        for (long end = System.currentTimeMillis() + 60000; !screen.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            f.idle();
        }
        // The loop also ends after 60 s, so a screen that never finishes fails here instead of
        // hanging.
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.toast_certificate_created), ShadowToast.getTextOfLatestToast());

        // The file name carries the exam's day, formatted from its test time in the same way,
        // under CPR_DATA in internal storage.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(f.presenter.getActiveResult().getTestTime()));
        File pdf = new File(f.app.getFilesDir(), "CPR_DATA/Ada Lovelace SimCPR-certificate " + day + ".pdf");
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            // The cast truncates, so any media box width from 595 up to just under 596 passes.
            assertEquals(595, (int) document.getPage(0).getMediaBox().getWidth());
        }

        // The button label is re-read after a pause and resume of the results screen.
        results.pause().resume();
        assertEquals(screen.getString(R.string.certificate_exist), button.getText().toString());
        button.performClick();
        // The button starts a chooser, and the view intent inside it carries the PDF type and a
        // content URI.
        Intent view = shadowOf(results.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        try (InputStream in = results.get().getContentResolver().openInputStream(view.getData())) {
            // Reading that URI through the content resolver must give as many bytes as the file on
            // disk.
            assertEquals(pdf.length(), in.readAllBytes().length);
        }

        shadowOf(results.get()).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(results.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Sharing sends the exam's CSV first and the certificate second, under the same URI the
        // view intent used.
        assertEquals(2, files.size());
        assertTrue(files.get(0).getPath().endsWith(".csv"));
        assertEquals(view.getData(), files.get(1));
        assertEquals("com.ixsafen.sim_cpr.fileprovider", files.get(1).getAuthority());
    }
}
