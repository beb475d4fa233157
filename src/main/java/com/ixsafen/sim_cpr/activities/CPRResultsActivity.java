/*
 * Shows the presenter's active test result: tempo and depth percentages, a combined score line,
 * and up to three filled stars. It also binds one action button and an options menu to that
 * result. onCreate fills the score views once. onResume re-reads the active result and rebinds the
 * button, so after the certificate screen it opens the PDF if the result now reports a certificate
 * file. Exam results get a share and delete menu, and the screen finishes whenever the presenter
 * has no active result.
 */
package com.ixsafen.sim_cpr.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.model.CPRResult;
import com.ixsafen.sim_cpr.model.CPRTestResult;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;
import com.ixsafen.sim_cpr.view.CPRResultView;

import dagger.android.AndroidInjection;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.inject.Inject;

public class CPRResultsActivity extends AppCompatActivity {

	/**
	 * Package-private so the members injector can assign it; it is set by AndroidInjection.inject
	 * before any use.
	 */
	@Inject
	CPRPresenter mPresenter;
	/**
	 * Cached active result, refreshed in onCreate and updateResultInfo and read by the button
	 * handlers, the menu and the share/delete actions.
	 */
	private CPRTestResult mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Injection has to run first because mPresenter is read a few lines below.
		AndroidInjection.inject(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cpr_results);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		mResult = mPresenter.getActiveResult();
		// finish() does not return from onCreate; the else branch is what keeps the null result
		// from being read.
		if (mResult == null) {
			finish();
		} else {
			CPRResult tempoResult = mResult.getTempoResult();
			CPRResult depthResult = mResult.getDepthResult();
			// If either part is missing, the result views keep their layout defaults and no stars
			// are filled.
			if (tempoResult == null || depthResult == null) {
				return;
			}
			int tempo = tempoResult.getPassedPercentages();
			int depth = depthResult.getPassedPercentages();

			CPRResultView depthView = (CPRResultView) findViewById(R.id.depth_result);
			CPRResultView tempoView = (CPRResultView) findViewById(R.id.tempo_result);
			TextView resultTV = (TextView) findViewById(R.id.test_result);

			// Set Tempo Result view
			tempoView.setValueText(String.format(Locale.ENGLISH, "%d%%", tempo));
			// Locale.ENGLISH keeps ASCII digits; for example, a low value of 12 is shown as "12%".
			tempoView.setLowText(String.format(Locale.ENGLISH, "%d%%", tempoResult.getLowPercentages()));
			tempoView.setHiText(String.format(Locale.ENGLISH, "%d%%", tempoResult.getHiPercentages()));

			// Set Depth result view
			depthView.setValueText(String.format(Locale.ENGLISH, "%d%%", depth));
			depthView.setLowText(String.format(Locale.ENGLISH, "%d%%", depthResult.getLowPercentages()));
			depthView.setHiText(String.format(Locale.ENGLISH, "%d%%", depthResult.getHiPercentages()));

			// Set general result text
			resultTV.setText(String.format(Locale.ENGLISH, getString(R.string.score_x_x), depth, tempo));

			// Set stars
			if (mResult.getStarsCount() == 3) {
				// Stars fill cumulatively: 3 fills the 50, 70 and 90 images, 2 fills the first two
				// and 1 fills only the first. Any other count leaves all three at their defaults.
				ImageView star50 = (ImageView) findViewById(R.id.image_star_50);
				star50.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_50_full));
				ImageView star70 = (ImageView) findViewById(R.id.image_star_70);
				star70.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_70_full));
				ImageView star90 = (ImageView) findViewById(R.id.image_star_90);
				star90.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_90_full));
			} else if (mResult.getStarsCount() == 2) {
				ImageView star50 = (ImageView) findViewById(R.id.image_star_50);
				star50.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_50_full));
				ImageView star70 = (ImageView) findViewById(R.id.image_star_70);
				star70.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_70_full));
			} else if (mResult.getStarsCount() == 1) {
				ImageView star50 = (ImageView) findViewById(R.id.image_star_50);
				star50.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_50_full));
			}
		}
	}



	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, including the first one right after onCreate, so the button
		// matches the latest state of the result.
		updateResultInfo();
	}

	/**
	 * Picks the button's action from the refreshed result. A passed exam without a certificate
	 * generates one, and a passed exam with one opens it. A passed non-exam result shows need_exam
	 * and closes the screen. A failed result only closes the screen and keeps the layout's label.
	 */
	private void updateResultInfo() {

		mResult = mPresenter.getActiveResult();
		if (mResult == null) {
			finish();
		} else {

			Button button = (Button) findViewById(R.id.test_result_text);

			if (mResult.isTestPassed()) {
				if (mResult.isExam()) {

					// Check if certificates create
					if (mResult.getCertificateFile() == null) {

						button.setText(R.string.certificate);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								View resultLayout = findViewById(R.id.resultLayout);
								// The presenter receives the result layout and test time before
								// the generator screen starts.
								mPresenter.prepareGeneratePdf(resultLayout, mResult.getTestTime());
								openPdfGenerator();
							}
						});
					} else {
						button.setText(R.string.certificate_exist);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openPdfFile();
							}
						});
					}
				} else {

					button.setText(R.string.need_exam);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}
			} else {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}
	}

	private void openPdfFile() {

		// The authority must match a FileProvider the app declares, and the file must lie under
		// its configured paths or getUriForFile throws.
		Uri uriFile = FileProvider.getUriForFile(this, "com.ixsafen.sim_cpr.fileprovider", mResult.getCertificateFile());

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The read grant lets the chosen viewer open the content URI.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uriFile, "application/pdf");
		startActivity(Intent.createChooser(intent, getString(R.string.intent_open_file)));
	}

	private void openPdfGenerator() {
		startActivity(new Intent(this, CPRGeneratePDFActivity.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Only exam results get the share/delete items, and onCreate has already set mResult by
		// the time this runs.
		if (mResult != null && mResult.isExam()) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_cpr_result, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the three handled ids; any other id is left to the superclass.
		boolean ret = true;
		final int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.action_share) {
			shareFiles();
		} else if (id == R.id.action_delete) {
			deleteFiles();
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	private void shareFiles() {
		// With no active result this does nothing.
		if (mResult != null) {
			File file = mResult.getTestFile();
			// The certificate is never shared without a test file; a missing test file only shows
			// a toast.
			if (file == null) {
				Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
			} else {
				ArrayList<Uri> selectedFiles = new ArrayList<>();
				// The test file goes first and the certificate, if any, is added second.
				selectedFiles.add(FileProvider.getUriForFile(this, "com.ixsafen.sim_cpr.fileprovider", file));
				File pdfFile = mResult.getCertificateFile();
				if (pdfFile != null) {
					selectedFiles.add(FileProvider.getUriForFile(this, "com.ixsafen.sim_cpr.fileprovider", pdfFile));
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedFiles);
				intent.setType("application/pdf");
				startActivity(Intent.createChooser(intent, getString(R.string.intent_upload_file)));
			}
		}
	}

	private void deleteFiles() {
		if (mResult == null) {
			Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
		} else {
			new AlertDialog.Builder(this)
					.setIcon(null)
					.setTitle(R.string.dialog_delete)
					.setMessage(R.string.dialog_remove_test_result)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The screen closes only if the presenter reports the removal
									// succeeded; otherwise the dialog just dismisses.
									if (mPresenter.removeResult(mResult)) {
										CPRResultsActivity.this.finish();
									}
								}
							})
					.setNegativeButton(android.R.string.no,
							null)
					.show();
		}
	}
}
