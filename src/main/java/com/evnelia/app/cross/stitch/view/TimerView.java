/*
 * Counts down whole seconds and shows them as text. startTimer schedules CountdownTask on a
 * java.util.Timer. While not paused, the task decrements second once a second and sends an empty
 * message to mHandler, whose handler sets the text. When second reaches zero the timer stops and
 * OnTimeUpListener is told. pauseTimer and resumeTimer only flip a flag, so the Timer keeps
 * ticking but skips ticks while paused.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Timer;
import java.util.TimerTask;

public class TimerView extends AppCompatTextView {

    private static final String TAG = "TimerView";

    private int second;

    private OnTimeUpListener mTimeUpListener;

    private boolean isTiming = false;

    private boolean isStop = true;

    private TimerTask mTask;

    private Timer mTimer;

    /**
     * Created with no looper argument, so it handles messages on the thread that constructs the
     * view, and setText runs there rather than on the Timer thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setText(getTextBySecond(second));
        }
    };

    public TimerView(Context context) {
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hours appear only from 3600 up, and each part is zero-padded to two digits: 3725 gives
     * 01:02:05 and 65 gives 01:05.
     */
    private String getTextBySecond(int sec) {
        StringBuffer timeText = new StringBuffer();
        // 小时
        if (sec >= 3600) {
            String hour = "" + (sec / 3600);
            if (hour.length() == 1) {
                timeText.append('0');
            }
            timeText.append(hour);
            timeText.append(':');
            sec = sec % 3600;
        }

        // 分钟
        String min = "" + (sec / 60);
        if (min.length() == 1) {
            timeText.append('0');
        }
        timeText.append(min);
        timeText.append(':');
        sec = sec % 60;

        // 秒
        String s = "" + sec;
        if (s.length() == 1) {
            timeText.append('0');
        }
        timeText.append(s);

        return timeText.toString();
    }

    public int getSecond() {
        return second;
    }

    public boolean isTiming() {
        return isTiming;
    }

    public void pauseTimer() {
        isStop = true;
    }

    public void resumeTimer() {
        isStop = false;
    }

    public void setTimeUpListener(OnTimeUpListener l) {
        mTimeUpListener = l;
    }

    public void startTimer(int sec) {
        second = sec;

        // 初始化定时器任务
        mTask = new CountdownTask();
        mTimer = new Timer();
        // The first tick comes after one second; the message below shows the starting value at
        // once.
        mTimer.schedule(mTask, 1000, 1000);
        mHandler.sendEmptyMessage(0);

        isStop = false;
        isTiming = true;
    }

    public void stopTimer() {
        if (mTask != null) {
            mTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        // Drops a queued text update that has not run yet.
        mHandler.removeMessages(0);
        isTiming = false;
    }

    private class CountdownTask extends TimerTask {

        @Override
        public void run() {
            if (!isStop) {
                second--;
                mHandler.sendEmptyMessage(0);
                if (second <= 0) {
                    stopTimer();
                    // Sent after stopTimer, so the final value still reaches the text.
                    mHandler.sendEmptyMessage(0);
                    if (mTimeUpListener != null) {
                        // The listener runs on the Timer's own thread.
                        mTimeUpListener.onTimeUp();
                    }
                }
            }
        }
    }

    public interface OnTimeUpListener {

        void onTimeUp();
    }
}
