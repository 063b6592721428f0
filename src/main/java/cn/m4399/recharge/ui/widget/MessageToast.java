package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * 显示指定时间的 Toast 信息
 *
 */

public class MessageToast {
    private static Toast toast;
    /**
     * Bound to the looper of the thread that first loads this class, normally the main thread.
     */
    private static Handler mHandler = new Handler();
    private static Runnable hideToastRunnable = new Runnable() {
        @Override
        public void run() {
            toast.cancel();
        }
    };

    /**
     * 显示短提示
     *
     * @param time 显示时间
     */
    public static void show(Context context, String text, int time) {
        // Cancels the pending hide so each call restarts the timer. time is in milliseconds.
        mHandler.removeCallbacks(hideToastRunnable);
        if (toast != null) {
            toast.setText(text);
        } else {
            // Created once and then reused; it keeps the application context, not an activity.
            toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        }
        toast.setDuration(time > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        mHandler.postDelayed(hideToastRunnable, time);
        toast.show();
    }

    /**
     * 显示短提示
     *
     * @param time 显示时间
     */
    public static void show(Context context, int textRes, int time) {
        show(context, context.getResources().getString(textRes), time);
    }
}
