/*
 * Hosts a CPRTrainingFragment for live CPR training and relays presenter callbacks to it. onCreate
 * turns the connected-click flag off, creates the fragment, registers the activity as the
 * presenter's test view, and places the fragment in test_content. Each onUpdateView packet goes to
 * the fragment first, then its mean depth and tempo are written to a text line chosen by the
 * fragment's mode. On device termination the fragment is told, and a non-cancellable dialog closes
 * the activity.
 */
package com.ixsafen.sim_cpr.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.fragments.CPRTrainingFragment;
import com.ixsafen.sim_cpr.model.CPRData;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;
import com.ixsafen.sim_cpr.view.CPRTrainingView;

import dagger.android.AndroidInjection;

import java.util.Locale;

import javax.inject.Inject;

public class CPRTrainingActivity extends AppCompatActivity implements CPRTrainingView {

	@Inject
	CPRPresenter mPresenter;
	/**
	 * Created in onCreate before the activity is registered as the test view, since both callbacks
	 * forward to it.
	 */
	CPRTrainingFragment mTestFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AndroidInjection.inject(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cpr_training);

		mPresenter.setConnectedClick(false);

		mTestFragment = new CPRTrainingFragment();
		// Registered only after mTestFragment exists, so forwarded callbacks find the fragment.
		mPresenter.setTestView(this);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.test_content, mTestFragment);
		transaction.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The screen is kept on only between onResume and onPause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onUpdateView(CPRData packet) {
		// The fragment also receives null packets, while the text line is updated only for
		// non-null ones.
		mTestFragment.onUpdateView(packet);

		if (packet != null) {
			int depth = packet.getMeanDepth();
			int tempo = packet.getMeanTemp();

			TextView textView = (TextView) findViewById(R.id.test_value);
			String depthMsg = getString(R.string.depth);
			String tempMsg = getString(R.string.tempo);

			// Depth mode shows depth in mm, tempo mode tempo in bpm, and any other mode both. For
			// example, depth 52 and tempo 110 give "… = 52 mm, … = 110 bpm".
			switch (mTestFragment.getMode()) {
				case CPRTrainingFragment.TEST_MODE_DEPTH:
					textView.setText(String.format(Locale.ENGLISH, "%s = %d mm", depthMsg, depth));
					break;

				case CPRTrainingFragment.TEST_MODE_TEMPO:
					textView.setText(String.format(Locale.ENGLISH, "%s = %d bpm", tempMsg, tempo));
					break;

				default:
					textView.setText(String.format(Locale.ENGLISH, "%s = %d mm, %s = %d bpm", depthMsg, depth, tempMsg, tempo));
					break;
			}
		}
	}

	@Override
	public void onDeviceTerminated() {
		mTestFragment.onDeviceTerminated();

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_disconnected))
				.setMessage(getString(R.string.dialog_terminated_connect))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					// Only this button closes the activity; setCancelable(false) stops back from
					// dismissing the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.show();
	}
}
