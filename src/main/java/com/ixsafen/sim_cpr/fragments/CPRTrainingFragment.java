/*
 * Drives a CPR training screen. Each CPRData update moves an image within bounds measured from the
 * layout and sets a title and border from the depth or tempo status, while a timer plays a voice
 * prompt every five seconds based on the last status seen. The mode starts from the arguments,
 * with depth as the default, and advances by itself: two OK prompts in a row in depth mode switch
 * to tempo, and two in tempo mode switch to both, which then stays. stop cancels the timer and
 * releases the player, and it runs when the view is destroyed or the device terminates.
 */
package com.ixsafen.sim_cpr.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.model.CPRData;
import com.ixsafen.sim_cpr.view.CPRTrainingView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * UI Fragment responsible for showing visualisation to the user
 * three training modes are available:
 * mode 0: only depth
 * mode 1: only tempo
 * mode 2: both depth and Tempo
 *
 * To pass another mode to this view a {@link Bundle} must be created,
 * it should contain a key/value pair of ({@link CPRTrainingFragment#MODE_KEY}/mode)
 */
public class CPRTrainingFragment extends Fragment implements CPRTrainingView {
    public static final int TEST_MODE_DEPTH = 0;
    public static final int TEST_MODE_TEMPO = 1;
    public static final int TEST_MODE_BOTH = 2;
    private static final String MODE_KEY = "mode";
    public static final String RUN_CONTINUOUS_KEY = "runcontinuous";
    /**
     * Number of consecutive OK voice prompts needed to advance from depth or from tempo; any
     * non-OK prompt in that mode resets the count.
     */
    private static final int COUNT_TEMPO_PASSED = 2;
    private static final int COUNT_DEPTH_PASSED = 2;
    private static final int COUNT_BOTH_PASSED = 2;
    /**
     * Milliseconds each linear image move takes.
     */
    private static final long ANIMATION_TIME = 500;
    private int mMode = 0;
    /**
     * Movement bounds around the image's starting position. All six stay 0 until the runnable
     * posted in onViewCreated runs, so any update before then moves the image to 0,0.
     */
    private float mMinX;
    private float mCenterX;
    private float mMaxX;
    private float mMinY;
    private float mCenterY;
    private float mMaxY;

    private TextView mTitleText;
    private View mBorderView;
    private View mDepthModeView;
    private View mTempoModeView;
    private View mBothModeView;
    private Timer mVoiceTimer;
    /**
     * Written by updateStatus and read by each voice prompt, so a prompt replays the last status
     * seen rather than taking a fresh reading.
     */
    private int mLastDepthStatus;
    private int mLastTempoStatus;
    private MediaPlayer mPlayer;
    /**
     * Consecutive OK prompt counts, one per mode, kept by promptVoice.
     */
    private int mDepthOkCount;
    private int mTempoOkCount;
    private int mBothOkCount;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key leaves depth mode, and so do missing arguments.
            mMode = getArguments().getInt(MODE_KEY, TEST_MODE_DEPTH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_training, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view != null) {
            final ImageView imageView = view.findViewById(R.id.image);
            mTitleText = view.findViewById(R.id.test_title);
            mBorderView = view.findViewById(R.id.test_border_view);
            mDepthModeView = view.findViewById(R.id.point_first);
            mTempoModeView = view.findViewById(R.id.point_second);
            mBothModeView = view.findViewById(R.id.point_three);


            // Posted so the bounds are measured after layout, when getHeight, getX and getY hold
            // real values.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    float boundary = 0.35f;
                    // Example: a height of 200 gives a maxDistance of 70, so with the image at y
                    // 100 the vertical range is 30 to 170.
                    float maxDistance = imageView.getHeight() * boundary;
                    mCenterX = imageView.getX();
                    mCenterY = imageView.getY();

                    mMinX = mCenterX - maxDistance;
                    mMaxX = mCenterX + maxDistance;
                    mMinY = mCenterY - maxDistance;
                    mMaxY = mCenterY + maxDistance;
                }
            });

            mVoiceTimer = new Timer();

            // The task runs on the timer's own thread, so the prompt is handed to the UI thread,
            // where the player and counters are used. The first prompt comes after 5 s and then
            // every 5 s.
            mVoiceTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A prompt queued before stop() is dropped.
                            if (mVoiceTimer != null) {
                                promptVoice();
                            }
                        }
                    });
                }
            }, 5000, 5000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the timer so that no further prompt is scheduled once the view is gone.
        stop();
    }

    @Override
    public void onUpdateView(CPRData data) {
        updateData(data);
    }

    @Override
    public void onDeviceTerminated() {
        stop();
    }

    private void moveImage(float y, float x) {
        if (getView() != null) {
            // Only the bounds are cached, so the image view is looked up again on each move.
            final ImageView imageView = getView().findViewById(R.id.image);

            ViewPropertyAnimator animator = imageView.animate();
            // Each call retargets the image with a new 500 ms linear move toward the latest
            // position.
            imageView.clearAnimation();
            animator.x(x);
            animator.y(y);
            animator.setDuration(ANIMATION_TIME);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }
    }

    private void updateData(CPRData data) {
        if (mMode == TEST_MODE_DEPTH) {
            int dataValue = data.getMeanDepth();
            // Depth is clamped to 0..110 and mapped linearly onto mMinY..mMaxY, so a deeper value
            // moves the image down; with bounds 30..170, a depth of 55 lands at 100, the starting
            // position.
            if (dataValue > 110) {
                dataValue = 110;
            } else if (dataValue < 0) {
                dataValue = 0;
            }
            float y = ((float) dataValue * (mMaxY - mMinY) / 110) + mMinY;
            float x = mCenterX;
            moveImage(y, x);

        } else if (mMode == TEST_MODE_TEMPO) {
            int dataValue = data.getMeanTemp();
            // Tempo is clamped to 0..220 and mapped onto mMinX..mMaxX, so 110 lands on the
            // starting x and a lower tempo sits to the left.
            if (dataValue > 220) {
                dataValue = 220;
            } else if (dataValue < 0) {
                dataValue = 0;
            }
            float y = mCenterY;
            float x = ((float) dataValue * (mMaxX - mMinX) / 220) + mMinX;
            moveImage(y, x);

        } else {
            int depthData = data.getMeanDepth();
            int tempData = data.getMeanTemp();
            if (depthData > 110) {
                depthData = 110;
            } else if (depthData < 0) {
                depthData = 0;
            }

            if (tempData > 220) {
                tempData = 220;
            } else if (tempData < 0) {
                tempData = 0;
            }

            // moveImage takes the vertical position first, so here too depth sets the vertical
            // position and tempo sets the horizontal one, as in the single modes.
            float x = ((float) depthData * (mMaxY - mMinY) / 110) + mMinY;
            float y = ((float) tempData * (mMaxX - mMinX) / 220) + mMinX;
            moveImage(x, y);
        }

        // The image moves before the status changes, and updateStatus also refreshes the mode
        // indicator dots.
        updateStatus(data);
    }

    private void updateStatus(CPRData data) {
        // Before onViewCreated has found the views, this is skipped and no status is recorded, so
        // prompts keep the previous status.
        if (mTitleText != null && mBorderView != null) {
            if (mMode == TEST_MODE_DEPTH) {
                mLastDepthStatus = data.getDepthStatus();
                // Any other status is stored but leaves the text and border unchanged.
                switch (mLastDepthStatus) {
                    case CPRData.STATUS_LOW:
                        mTitleText.setText(R.string.depth_low);
                        mBorderView.setBackgroundResource(R.drawable.border_depth_failed);
                        break;
                    case CPRData.STATUS_OK:
                        mTitleText.setText(R.string.depth_ok);
                        mBorderView.setBackgroundResource(R.drawable.border_depth_ok);
                        break;
                    case CPRData.STATUS_HI:
                        mTitleText.setText(R.string.depth_hi);
                        mBorderView.setBackgroundResource(R.drawable.border_depth_failed);
                        break;
                }
            } else if (mMode == TEST_MODE_TEMPO) {
                mLastTempoStatus = data.getTempStatus();
                switch (mLastTempoStatus) {
                    case CPRData.STATUS_LOW:
                        mTitleText.setText(R.string.temp_low);
                        mBorderView.setBackgroundResource(R.drawable.border_tempo_failed);
                        break;
                    case CPRData.STATUS_OK:
                        mTitleText.setText(R.string.temp_ok);
                        mBorderView.setBackgroundResource(R.drawable.border_tempo_ok);
                        break;
                    case CPRData.STATUS_HI:
                        mTitleText.setText(R.string.temp_hi);
                        mBorderView.setBackgroundResource(R.drawable.border_tempo_failed);
                        break;
                }
            } else {
                mLastDepthStatus = data.getDepthStatus();
                mLastTempoStatus = data.getTempStatus();
                // Combined mode passes only when both statuses are OK; anything else clears the
                // title.
                if (mLastDepthStatus == CPRData.STATUS_OK && mLastTempoStatus == CPRData.STATUS_OK) {
                    mTitleText.setText(R.string.both_ok);
                    mBorderView.setBackgroundResource(R.drawable.border_ok);
                } else {
                    mTitleText.setText("");
                    mBorderView.setBackgroundResource(R.drawable.border_failed);
                }
            }

            // Runs after every status update, so a mode change made by promptVoice shows in the
            // dots only on the next data update.
            updateModeInfo();
        }
    }

    private void updateModeInfo() {
        if (mDepthModeView != null && mTempoModeView != null && mBothModeView != null) {
            if (mMode == TEST_MODE_DEPTH) {
                mDepthModeView.setBackgroundResource(R.drawable.point_selected);
                mTempoModeView.setBackgroundResource(R.drawable.point_unselected);
                mBothModeView.setBackgroundResource(R.drawable.point_unselected);
            } else if (mMode == TEST_MODE_TEMPO) {
                mDepthModeView.setBackgroundResource(R.drawable.point_unselected);
                mTempoModeView.setBackgroundResource(R.drawable.point_selected);
                mBothModeView.setBackgroundResource(R.drawable.point_unselected);
            } else {
                mDepthModeView.setBackgroundResource(R.drawable.point_unselected);
                mTempoModeView.setBackgroundResource(R.drawable.point_unselected);
                mBothModeView.setBackgroundResource(R.drawable.point_selected);
            }
        }
    }

    private void promptVoice() {
        // The previous clip is released before a new one is chosen, so at most one player is held.
        stopPlaying();
        Log.d("VOICE", "Prompting voice");
        // A status other than the three handled plays nothing and leaves the counter as it was.
        if (mMode == TEST_MODE_DEPTH) {
            switch (mLastDepthStatus) {
                case CPRData.STATUS_LOW:
                    mPlayer = MediaPlayer.create(getActivity(), R.raw.depth_low);
                    mPlayer.start();
                    mDepthOkCount = 0;
                    break;
                case CPRData.STATUS_OK:
                    mPlayer = MediaPlayer.create(getActivity(), R.raw.depth_ok);
                    mPlayer.start();
                    mDepthOkCount++;
                    break;
                case CPRData.STATUS_HI:
                    mPlayer = MediaPlayer.create(getActivity(), R.raw.depth_hi);
                    mPlayer.start();
                    mDepthOkCount = 0;
                    break;
            }
        } else if (mMode == TEST_MODE_TEMPO) {
            switch (mLastTempoStatus) {
                case CPRData.STATUS_LOW:
                    mPlayer = MediaPlayer.create(getActivity(), R.raw.temp_low);
                    mPlayer.start();
                    mTempoOkCount = 0;
                    break;
                case CPRData.STATUS_OK:
                    mPlayer = MediaPlayer.create(getActivity(), R.raw.temp_ok);
                    mPlayer.start();
                    mTempoOkCount++;
                    break;
                case CPRData.STATUS_HI:
                    mPlayer = MediaPlayer.create(getActivity(), R.raw.temp_hi);
                    mPlayer.start();
                    mTempoOkCount = 0;
                    break;
            }
        } else {
            // A failing combined status plays nothing and resets the combined count.
            if (mLastDepthStatus == CPRData.STATUS_OK && mLastTempoStatus == CPRData.STATUS_OK) {
                mPlayer = MediaPlayer.create(getActivity(), R.raw.both_ok);
                mPlayer.start();
                mBothOkCount++;
            } else {
                mBothOkCount = 0;
            }
        }

        // Example: in depth mode, OK then OK brings mDepthOkCount to 2 and switches to tempo with
        // every counter reset, while OK, LOW, OK reaches only 1 because LOW resets it. After a
        // reset only the current mode's counter can grow, so the order of these checks does not
        // matter.
        if (mDepthOkCount == COUNT_DEPTH_PASSED) {
            mMode = TEST_MODE_TEMPO;
            resetCounters();
        } else if (mTempoOkCount == COUNT_TEMPO_PASSED) {
            mMode = TEST_MODE_BOTH;
            resetCounters();
        }
    }

    private void resetCounters() {
        mDepthOkCount = mTempoOkCount = mBothOkCount = 0;
    }

    private void stopPlaying() {
        // The player is stopped, released and nulled, so a repeat call does nothing until a new
        // clip is created.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void stop() {
        // Nulling the field is what makes an already queued UI runnable skip its prompt.
        if (mVoiceTimer != null) {
            mVoiceTimer.cancel();
            mVoiceTimer.purge();
            mVoiceTimer = null;
        }
        stopPlaying();

        // Guarded because stop can run when the fragment has no view.
        if (getView() != null) {
            final ImageView imageView = getView().findViewById(R.id.image);
            imageView.clearAnimation();
        }
    }

    /**
     * Reflects the automatic advances made by promptVoice, not only the starting argument.
     */
    public int getMode() {
        return mMode;
    }
}
