package com.ixsafen.sim_cpr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.model.CPRData;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;
import com.ixsafen.sim_cpr.util.CPRUtil;
import com.ixsafen.sim_cpr.view.CPRTrainingView;

import dagger.android.AndroidInjection;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/**
 * Plays a start prompt, then a 3-2-1-go countdown, then runs a timed test. The screen reports
 * RESULT_OK when the time runs out.
 */
public class CPRTestActivity extends AppCompatActivity implements CPRTrainingView {

	@Inject
	CPRPresenter mPresenter;

	private static final int COUNTDOWN = 3;
	private MediaPlayer mPlayer;
	private int mCountdown = COUNTDOWN;
	/**
	 * Default length in seconds. onCreate replaces it with the "Duration" extra when present.
	 */
	private int mTestSeconds = 120;
	private Timer mTestTimer;

	// Timer  Task that handles countdown before test starts.
	private TimerTask mCountDownTask = new TimerTask() {
		@Override
		public void run() {
			// Post-decrement: ticks see 3, 2, 1, 0. Any later tick gets a negative value, which
			// falls to the default case and does nothing.
			countdownTask(mCountdown--);
		}
	};
	// Timer Task that handles test time countdown.
	private TimerTask mTestTask = new TimerTask() {
		@Override
		public void run() {
			// Post-decrement, and the first tick fires at once. With 120, the first tick shows 120
			// and the tick 120 s later shows 0, which ends the test.
			testTask(mTestSeconds--);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AndroidInjection.inject(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cpr_test);

		mPresenter.setTestView(this);
		mTestSeconds = getIntent().getIntExtra("Duration", 120);
		// play voice and then start test.
		playVoice(R.raw.start_voice, new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mTestTimer = new Timer();
				// Timer ticks run on the timer's own thread. countdownTask and testTask switch to
				// the UI thread before touching views.
				mTestTimer.scheduleAtFixedRate(mCountDownTask, 0, 1000);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keep the screen on while the CPR test view is shown
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Let the screen turn off again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both stop methods share mTestTimer, so the first call cancels whichever timer is live
		// and the second finds it null.
		stopCountdownTask();
		stopTestTask();
		stopPlaying();
	}

	/**
	 * Count down task that shows predefined countdown images and
	 * play voice that sound countdown. When counter is ending start test.
	 *
	 * @param second Second counter.
	 */
	private void countdownTask(final int second) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ImageView imageView = (ImageView) findViewById(R.id.testCountdownImageView);

				switch (second) {
					case 3:
						imageView.setImageResource(R.drawable.countdown_3);
						playVoice(R.raw.three, null);
						break;

					case 2:
						imageView.setImageResource(R.drawable.countdown_2);
						playVoice(R.raw.two, null);
						break;

					case 1:
						imageView.setImageResource(R.drawable.countdown_1);
						playVoice(R.raw.one, null);
						break;

					case 0:
						imageView.setImageResource(R.drawable.countdown_0);
						playVoice(R.raw.go, null);
						// The countdown timer must be cleared before startTestTask assigns a new
						// timer to the same field.
						stopCountdownTask();
						// Start test task after countdown is completed.
						startTestTask();
						break;

					default:
				}

			}
		});
	}

	/**
	 * Stop countdown task and its timer.
	 */
	private void stopCountdownTask() {
		if (mTestTimer != null) {
			mCountDownTask.cancel();
			mTestTimer.cancel();
			mTestTimer.purge();
			mTestTimer = null;
		}
	}

	/**
	 * Play defined sound. Any sound still played by {@code mPlayer}
	 * is stopped before.
	 * If {@code onCompletionListener} is defined then when this
	 * track will finished the listener is called. Or null is passed when
	 * no listener needed.
	 *
	 * @param resID Raw resource of the sound.
	 * @param onCompletionListener Listener called when playing ends, or null.
	 */
	private void playVoice(int resID, MediaPlayer.OnCompletionListener onCompletionListener) {
		// Only one MediaPlayer exists at a time. A prompt still playing is cut off and released
		// when the next one starts.
		stopPlaying();
		mPlayer = MediaPlayer.create(this, resID);
		if (onCompletionListener != null) {
			mPlayer.setOnCompletionListener(onCompletionListener);
		}
		mPlayer.start();
	}

	/**
	 * Stop playing sound by {@code mPlayer}
	 */
	private void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Initiate and start test task after a one second delay. To collect information start test in {@code mPresenter}.
	 */
	private void startTestTask() {
		// Created on the UI thread, so the delayed start runs there, one second after "go" begins.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Nothing starts once the screen closed within that second.
				if (isDestroyed()) {
					return;
				}
				if (mPresenter != null) {
					mPresenter.startTest();
				}
				mTestTimer = new Timer();
				mTestTimer.scheduleAtFixedRate(mTestTask, 0, 1000);
			}
		}, 1000);
	}

	/**
	 * Test task that shows remaining time to the end of the test
	 * and plays a voice when the test ends.
	 *
	 * @param seconds Second counter
	 */
	private void testTask(final int seconds) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ImageView imageView = (ImageView) findViewById(R.id.testCountdownImageView);
				imageView.setVisibility(View.INVISIBLE);

				TextView textView = (TextView) findViewById(R.id.testTimeTextView);
				textView.setText(CPRUtil.secondsToMinutesFormat(seconds));
				// At zero, the presenter stops collecting and the timer stops. The screen closes
				// with RESULT_OK only after the finish prompt ends.
				if (seconds == 0) {
					if (mPresenter != null) {
						mPresenter.stopTest();
					}
					stopTestTask();
					playVoice(R.raw.finish, new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// set result for back activity
							setResult(Activity.RESULT_OK);
							finish();
						}
					});
				}
			}
		});
	}

	/**
	 * Stop test task.
	 */
	private void stopTestTask() {
		if (mTestTimer != null) {
			mTestTask.cancel();
			mTestTimer.cancel();
			mTestTimer.purge();
			mTestTimer = null;
		}
	}

	@Override
	public void onUpdateView(CPRData data) {
		// Currently nothing to do.
	}

	@Override
	public void onDeviceTerminated() {
		// The dialog cannot be cancelled, so its OK button is the only way out. That path closes
		// without setting RESULT_OK.
		stopTestTask();

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_disconnected))
				.setMessage(getString(R.string.dialog_terminated_connect))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.show();
	}
}
