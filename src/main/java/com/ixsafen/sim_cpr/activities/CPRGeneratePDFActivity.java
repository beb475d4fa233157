/*
 * Collects a first name, family name and date through dialogs and asks the injected CPRPresenter
 * to generate a PDF certificate from them. Each onClick method opens an AlertDialog and, on OK,
 * stores the value and refreshes the summary through updateInfo. onClickCreate checks that all
 * three values are non-empty and asks for confirmation. generateCertificate then shows a progress
 * dialog until the presenter's completion callback dismisses it and closes the activity.
 */
package com.ixsafen.sim_cpr.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.model.CPRCertificateGenerator;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import dagger.android.AndroidInjection;

import java.util.Calendar;
import java.util.Locale;

import javax.inject.Inject;

public class CPRGeneratePDFActivity extends AppCompatActivity {

	/**
	 * Set by AndroidInjection.inject in onCreate; generateCertificate calls it.
	 */
	@Inject
	CPRPresenter mPresenter;

	/**
	 * An empty string means not yet entered; onClickCreate and updateInfo test for it.
	 */
	private String mName = "";
	private String mFamily = "";
	/**
	 * Formatted date text, sent to the presenter as it is.
	 */
	private String mDate = "";

	/**
	 * Raw picker values, kept so a reopened date picker starts at the last choice; null until a
	 * date is confirmed.
	 */
	private Date mLastDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mPresenter is set here, before the rest of onCreate runs.
		AndroidInjection.inject(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cpr_generate_pdf);
	}

	/**
	 * Month is zero-based, as DatePicker and Calendar both use, so values pass straight through;
	 * for example 3 March is month 2. toString formats with the device's date format, so mDate's
	 * text follows the user's settings.
	 */
	private class Date {
		private int year;
		private int month;
		private int dayOfMonth;

		private Date(int year, int month, int dayOfMonth) {
			this.year = year;
			this.month = month;
			this.dayOfMonth = dayOfMonth;
		}

		@Override
		public String toString() {
			Calendar cal = Calendar.getInstance();
			cal.set(year, month, dayOfMonth);
			java.util.Date currentDate = cal.getTime();
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

			return dateFormat.format(currentDate);
		}
	}

	public void onClickName(View view) {
		final EditText input = new EditText(this);
		input.setHint(getString(R.string.certificate_enter_data));
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// Prefilled with the current value, so OK without edits keeps it; Cancel leaves the field
		// unchanged.
		input.setText(mName);

		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.certificate_name_button))
			.setView(input)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mName = input.getText().toString();
					updateInfo();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	public void onClickFamily(View view) {
		final EditText input = new EditText(this);
		input.setHint(getString(R.string.certificate_enter_data));
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		input.setText(mFamily);

		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.certificate_family_button))
			.setView(input)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mFamily = input.getText().toString();
					updateInfo();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	public void onClickDate(View view) {
		final DatePicker picker = new DatePicker(this);
		if (mLastDate != null) {
			picker.updateDate(mLastDate.year, mLastDate.month, mLastDate.dayOfMonth);
		}

		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.certificate_date_button))
			.setView(picker)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The raw values and the formatted text are both updated only on OK.
					mLastDate = new Date(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
					mDate = mLastDate.toString();
					updateInfo();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	public void onClickCreate(View view) {
		// Checks run in the order name, family, date; only the first missing value is reported.
		if (mName.equals("")) {
			alert(getString(R.string.pdf_alert_first_name));
		} else if (mFamily.equals("")) {
			alert(getString(R.string.pdf_alert_familiy_name));
		} else if (mDate.equals("")) {
			alert(getString(R.string.pdf_alert_birth_date));
		} else {
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.certificate_last_chance))
				.setMessage(getLastChanceText())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						generateCertificate();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		}
	}

	@SuppressLint("DefaultLocale")
	private void updateInfo() {
		TextView infoTextView = (TextView)findViewById(R.id.certificate_info_textView);

		// Shows the placeholder only when all three are empty; otherwise the fields join with
		// single spaces, so the name Ann alone gives "Ann" followed by two spaces.
		if (mName.equals("") && mFamily.equals("") && mDate.equals("")) {
			infoTextView.setText(R.string.certificate_info_textView);
		} else {
			infoTextView.setText(String.format(Locale.ENGLISH,"%s %s %s", mName, mFamily, mDate));
		}
	}

	private void alert(String text) {
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.warning))
			.setMessage(text)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	private String getLastChanceText() {
		// The format resource receives name, family and date in that order.
		return String.format(getString(R.string.pdf_generate_check), mName, mFamily, mDate);
	}

	@SuppressLint("DefaultLocale")
	private void generateCertificate() {
		// Indeterminate dialog; it stays up until the completion callback dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(this,
		                                                  getString(R.string.dialog_certificate),
		                                                  getString(R.string.dialog_creating),
		                                                  true);

		// Name and family are joined with one space into the single name argument.
		mPresenter.generatePdf(String.format(Locale.ENGLISH, "%s %s", mName, mFamily), mDate, new CPRCertificateGenerator.OnCompleteGeneration() {
			@Override
			public void onComplete() {
				// runOnUiThread runs at once on the main thread and otherwise posts there, so
				// dismiss and finish happen on the main thread whichever thread calls onComplete.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						finish();
					}
				});
			}
		});
	}
}
