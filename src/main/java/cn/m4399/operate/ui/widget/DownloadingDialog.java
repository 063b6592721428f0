/*
 * Shows a download progress dialog whose bar, size text and speed text are redrawn about once a
 * second. A Timer thread fires refreshTask, which posts message 0 to mHandler so refresh runs on
 * the handler's thread, then lastDownloaded is moved up to the current count. The downloader
 * pushes byte totals through setDownloaded into the two AtomicLong counters that refresh reads.
 * Calls must go setupDialog, then start, then setDownloaded as data arrives, and finally stop to
 * cancel the timer and dismiss.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadingDialog extends BaseDialog {

    /**
     * Runs on the Timer's own thread, so it only posts a message instead of touching views.
     */
    private TimerTask refreshTask = new TimerTask() {
	public void run() {
	    mHandler.sendEmptyMessage(0);
	}
    };

    private Handler mHandler = new Handler(new Handler.Callback() {

	@Override
	public boolean handleMessage(Message msg) {
	    if (msg.what == 0) {
		refresh();
		// Moving lastDownloaded up right after drawing makes the next speed reading cover only
		// bytes received since this tick.
		lastDownloaded.set(downloaded.get());
	    }
	    return false;
	}
    });

    private AtomicLong lastDownloaded;
    private AtomicLong downloaded;
    private long totalSize;
    private String sizeText;
    private View downloadView;
    private Timer timer;
    ProgressBar progressBar;

    public DownloadingDialog(Context context) {
	super(context);
	setCanceledOnTouchOutside(false);
    }

    public void setupDialog(GameUpgradeInfo upgradeInfo) {
	applyParams(buildParams(upgradeInfo));
	LinearLayout parent = (LinearLayout) contentView.findViewById(FtnnRes.RId("dialog_content"));
	int resId = FtnnRes.RLayout("m4399_ope_dialog_downloading_item");
	downloadView = LayoutInflater.from(mContext).inflate(resId, null);
	parent.addView(downloadView);
    }

    private DialogParams buildParams(GameUpgradeInfo upgradeInfo) {

	// 设置dialog数据
	if (upgradeInfo.isPatch()) {
	    sizeText = upgradeInfo.getPatchSize();
	    // The patch size arrives as a megabyte string, so it is scaled to bytes: "12.5" gives 12.5
	    // × 1024 × 1024 = 13,107,200.
	    totalSize = (long) (Double.valueOf(sizeText) * 1024 * 1024);
	} else {
	    totalSize = upgradeInfo.getSizeByte();
	    sizeText = upgradeInfo.getApkSize();
	}

	String title = FtnnRes.RStringStr("m4399_ope_dialog_update_title");
	String message = FtnnRes.RStringStr("m4399_ope_dialog_downloding_msg");
	String btn_cancel = FtnnRes.RStringStr("m4399_ope_cancel");

	DialogParams dialogParams = new DialogParams();
	dialogParams.buttonTexts = new String[] { btn_cancel };

	dialogParams.compel = upgradeInfo.isCompel();
	dialogParams.message = message;
	dialogParams.title = String.format(title, upgradeInfo.getVersion());
	return dialogParams;
    }

    /**
     * Creates the counters that setDownloaded needs and draws the zero state; it reads
     * downloadView, so setupDialog must have run. The first tick follows after 100 ms, then one
     * every 1000 ms.
     */
    public void start() {
	lastDownloaded = new AtomicLong(0);
	downloaded = new AtomicLong(0L);
	updateSpeedText();
	updateSizeText();
	progressBar = (ProgressBar) downloadView.findViewById(FtnnRes.RId("dialog_progress_bar"));
	progressBar.setMax(100);
	updateProgressBar();
	timer = new Timer();
	timer.schedule(refreshTask, 100, 1000);
    }

    public void setDownloaded(long downloaded) {
	// Zero means nothing reported yet, so the first report seeds the baseline and the first speed
	// shown is not the whole byte count.
	if (lastDownloaded.get() == 0) {
	    lastDownloaded.set(downloaded);
	}
	this.downloaded.set(downloaded);
    }

    public void stop() {
	timer.cancel();
	timer = null;
	dismiss();
    }

    private void refresh() {
	updateProgressBar();
	updateSizeText();
	updateSpeedText();
    }

    private void updateProgressBar() {
	progressBar = (ProgressBar) downloadView.findViewById(FtnnRes.RId("dialog_progress_bar"));
	// Multiplies before dividing so integer division keeps the percent: 5,242,880 of 20,971,520
	// bytes gives 25.
	progressBar.setProgress((int) (100 * downloaded.longValue() / totalSize));
    }

    private void updateSizeText() {
	TextView size = (TextView) downloadView.findViewById(FtnnRes.RId("tv_download_size"));
	double downloadedM = downloaded.doubleValue() / (1024 * 1024);
	size.setText(String.format(Locale.US, "%.2fM/%sM", downloadedM, sizeText));
    }

    private void updateSpeedText() {
	TextView speed = (TextView) downloadView.findViewById(FtnnRes.RId("tv_download_status"));
	// Bytes since the last tick over 1024, which with one-second ticks is KB/s: 1,048,576 −
	// 524,288 gives 512.
	double s = (downloaded.doubleValue() - lastDownloaded.doubleValue()) / 1024;
	if (s < 0) {
	    s = 0;
	}
	speed.setText(String.format("%.0f KB/s", s));
    }

    public interface RetryListener {
	public void onRetry();
    }

    /**
     * Only when the right button is hidden is it shown with the retry label and bound, so repeated
     * calls keep the first listener.
     */
    public void showRetry(final RetryListener listener) {
	leftButton.setVisibility(View.GONE);
	leftListener = null;
	if (rightButton.getVisibility() == View.GONE) {
	    rightButton.setVisibility(View.VISIBLE);
	    rightButton.setText(FtnnRes.RStringStr("m4399_ope_retry"));
	    View.OnClickListener listenerPos = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
		    FtnnLog.d("DialogLoading", "onPositive btn click in Loading dialog");
		    listener.onRetry();

		}
	    };
	    rightButton.setOnClickListener(listenerPos);
	}

    }

}
