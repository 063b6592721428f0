/*
 * Drives the game's self-update. checkUpdate posts the device, the version code and the installed
 * apk's md5 to CHECK_URL, then keeps the returned GameUpgradeInfo in upgrade. showUpdateDialog,
 * download and install all read that field, so a check must succeed first. download runs fetch on
 * a worker thread and posts progress and the result to the main looper through handler. fetch
 * resumes a partial file with an HTTP Range request and checks its md5; for a patch it also
 * applies bsdiff against the installed apk and checks the merged apk's md5 before install hands
 * the apk to the system installer.
 */
package cn.m4399.operate.control.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.model.CheckApkResult;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.support.ResultMessages;
import cn.m4399.operate.support.SdkEnvironment;
import cn.m4399.operate.ui.widget.BaseDialog;
import cn.m4399.operate.ui.widget.DownloadingDialog;
import cn.m4399.operate.ui.widget.ExitDialog;
import cn.m4399.operate.ui.widget.UpdateDialog;
import cn.m4399.operate.utils.Md5Utils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.SystemUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Checks the platform for a newer version of the game, downloads it or a bsdiff patch against the
 * installed apk (resuming a partial file whose md5 is in .upgrade_meta), verifies the md5s, merges a
 * patch and hands the apk to the package installer.
 */
public class UpdateManager {
	private static final String CHECK_URL = "https://m.sdkapi.example/openapi/game-checkApk.html";
	/**
	 * The single shared instance; destroy clears it and flags any running download to stop.
	 */
	private static UpdateManager instance;

	private final Context context;
	/**
	 * Bound to the main looper: every listener callback from the download thread is posted through
	 * it, so listeners run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String upgradeDir;
	/**
	 * Result of the last successful check; while it is null, download fails with
	 * APK_CHECK_PARAM_ERROR and install does nothing.
	 */
	private GameUpgradeInfo upgrade;
	/**
	 * Written on the main thread by the cancel button and by destroy, and read by the download
	 * thread between reads, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Set when download starts a thread and cleared on the main looper once fetch returns.
	 */
	private boolean downloading;

	private UpdateManager(Context context) {
		this.context = context;
		File dir = context.getExternalFilesDir("upgrade");
		// getExternalFilesDir returns null when external storage is unavailable, so the directory
		// falls back to internal storage.
		if (dir == null) {
			dir = new File(context.getFilesDir(), "upgrade");
		}
		dir.mkdirs();
		upgradeDir = dir.getPath();
	}

	/**
	 * The first caller's context is kept; contexts passed later are ignored until destroy.
	 */
	public static synchronized UpdateManager getInstance(Context context) {
		if (instance == null) {
			instance = new UpdateManager(context);
		}
		return instance;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			// A thread still running fetch holds the old instance, so setting that instance's flag
			// is what stops it.
			instance.cancelled = true;
			instance = null;
		}
	}

	public void checkUpdate(final OperateCenter.OnCheckFinishedListener listener) {
		RequestParams params = new RequestParams();
		params.put("device", SdkEnvironment.getInstance().getJsonWithUid());
		params.put("versioncode", String.valueOf(SdkEnvironment.getInstance().getGameInfo().getVersionCode()));
		// The md5 of the installed apk, which is the same file a patch is later applied to.
		params.put("md5", Md5Utils.md5(installedApk()));
		new AsyncHttpClient().post(CHECK_URL, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				FtnnLog.v("UpdateManager", "check: " + response);
				CheckApkResult result = new CheckApkResult(upgradeDir, response);
				// Replaced on each successful check and left untouched by a failed one.
				upgrade = result.getGameUpgradeInfo();
				listener.onCheckResponse(result.toUpgradeInfo());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Both failure overloads report the same code and message, whatever body the
				// server returned.
				listener.onCheckResponse(new UpgradeInfo(UpgradeInfo.APK_CHECK_ERROR, ResultMessages.messages.get(53)));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				listener.onCheckResponse(new UpgradeInfo(UpgradeInfo.APK_CHECK_ERROR, ResultMessages.messages.get(53)));
			}
		});
	}

	/** Checks once configuration is loaded when the platform has automatic update switched on. */
	public void autoCheck() {
		// Returns without any request unless the game info is marked forced.
		if (!SdkEnvironment.getInstance().getGameInfo().isForced()) {
			return;
		}
		checkUpdate(new OperateCenter.OnCheckFinishedListener() {
			@Override
			public void onCheckResponse(UpgradeInfo info) {
				// Other result codes, errors included, are ignored here.
				if (info.getResultCode() == UpgradeInfo.APK_CHECK_NEED_UPDATE) {
					showUpdateDialog();
				} else if (info.getResultCode() == UpgradeInfo.APK_CHECK_GAME_OFFLINE) {
					new ExitDialog(context, info.getResultCode(), info.getResultMsg()).show();
				}
			}
		});
	}

	private void showUpdateDialog() {
		final UpdateDialog dialog = new UpdateDialog(context);
		dialog.showUpdate(upgrade);
		dialog.setLeftListener(new BaseDialog.LeftButtonListener() {
			@Override
			public void onLeftClick() {
				dialog.dismiss();
			}
		});
		dialog.setRightListener(new BaseDialog.RightButtonListener() {
			@Override
			public void onRightClick() {
				dialog.dismiss();
				// An apk already on disk is installed directly, with no download.
				if (upgrade.isHaveLocalApk()) {
					install();
				} else {
					downloadWithDialog();
				}
			}
		});
		// Compel only selects the forced layout; the buttons are wired the same either way.
		if (upgrade.isCompel()) {
			dialog.showForced();
		} else {
			dialog.showOptional();
		}
	}

	private void downloadWithDialog() {
		final DownloadingDialog dialog = new DownloadingDialog(context);
		dialog.setLeftListener(new BaseDialog.LeftButtonListener() {
			@Override
			public void onLeftClick() {
				// Stops fetch at its next read and keeps the partial file; the failure callback
				// still runs and offers retry.
				cancelled = true;
				dialog.stop();
			}
		});
		dialog.setupDialog(upgrade);
		dialog.show();
		dialog.start();
		download(new OperateCenter.OnDownloadListener() {
			@Override
			public void onDownloadStart() {
			}

			@Override
			public void onDownloadProgress(long current, long total) {
				dialog.setDownloaded(current);
			}

			@Override
			public void onDownloadSuccess() {
				dialog.stop();
				install();
			}

			@Override
			public void onDownloadFail(int reason, String msg) {
				dialog.showRetry(new DownloadingDialog.RetryListener() {
					@Override
					public void onRetry() {
						dialog.stop();
						// Retry builds a fresh dialog and a new download, which resumes from the
						// bytes already on disk.
						downloadWithDialog();
					}
				});
			}
		});
	}

	public void download(final OperateCenter.OnDownloadListener listener) {
		if (upgrade == null) {
			listener.onDownloadFail(UpgradeInfo.APK_CHECK_PARAM_ERROR, ResultMessages.messages.get(54));
			return;
		}
		if (upgrade.isHaveLocalApk()) {
			listener.onDownloadSuccess();
			return;
		}
		// A call made while a download is running returns with no callback at all.
		if (downloading) {
			return;
		}
		downloading = true;
		// Reset so that a cancel from an earlier download does not abort this one.
		cancelled = false;
		listener.onDownloadStart();
		// Captured so that a new check replacing upgrade mid-download does not change what fetch
		// works on.
		final GameUpgradeInfo target = upgrade;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = fetch(target, listener);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Cleared before the listener runs, so a retry started from onDownloadFail
						// is not rejected as a second download.
						downloading = false;
						if (ok) {
							listener.onDownloadSuccess();
						} else {
							// Every false result from fetch, a cancel or an exception included, is
							// reported with this code.
							listener.onDownloadFail(UpgradeInfo.APK_CHECK_APK_MD5, ResultMessages.messages.get(54));
						}
					}
				});
			}
		}, "upgrade-download").start();
	}

	private boolean fetch(GameUpgradeInfo target, final OperateCenter.OnDownloadListener listener) {
		File file = new File(target.getApkPath());
		File meta = new File(upgradeDir, ".upgrade_meta");
		try {
			long have = file.length();
			String md5 = target.isPatch() ? target.getPatchMd5() : target.getMd5File();
			HttpURLConnection conn = (HttpURLConnection) new URL(target.isPatch() ? target.getPatch() : target.getDownUrl()).openConnection();
			// Resumes from the bytes already on disk; for example, 3000000 bytes present asks for
			// "bytes=3000000-".
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			// Any reply but 206 means the whole file is coming, so counting restarts and the file
			// is then opened without append, which overwrites it.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				have = 0;
			}
			// Bytes already kept plus this response's length, so progress continues from the
			// resumed point.
			final long total = have + conn.getContentLength();
			// Records the md5 the file must reach before any data is written.
			writeMeta(meta, md5);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file, have > 0);
			try {
				byte[] buf = new byte[8192];
				// cancelled is tested before each read, so a cancel takes effect within one
				// 8192-byte buffer.
				for (int n; !cancelled && (n = in.read(buf)) != -1; ) {
					out.write(buf, 0, n);
					have += n;
					// Copied to a final local because have keeps growing before the posted
					// runnable runs.
					final long current = have;
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDownloadProgress(current, total);
						}
					});
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				// Returns without checking or deleting, so the partial file and its meta stay for
				// a later resume.
				return false;
			}
			// For a patch this checks the downloaded patch; the merged apk is then checked against
			// the full md5.
			if (md5.equalsIgnoreCase(Md5Utils.md5(file))) {
				if (!target.isPatch()) {
					return true;
				}
				File apk = new File(apkPath(target));
				OutputStream merged = new FileOutputStream(apk);
				try {
					// The installed apk and the patch are both read fully into memory for the
					// merge.
					Patch.patch(readAll(installedApk()), readAll(file), merged);
				} finally {
					merged.close();
				}
				if (target.getMd5File().equalsIgnoreCase(Md5Utils.md5(apk))) {
					return true;
				}
				// The merged apk is removed, and falling through also deletes the patch and the
				// meta.
				apk.delete();
			}
			FtnnLog.w("UpdateManager", "md5 mismatch, download removed");
		} catch (Exception e) {
			FtnnLog.w("UpdateManager", "download failed: " + e);
			// An exception keeps the partial file and the meta so a later call can resume.
			return false;
		}
		// Reached only after an md5 mismatch, so the next attempt starts from zero.
		file.delete();
		meta.delete();
		return false;
	}

	private File installedApk() {
		return new File(SystemUtils.getAppInfo(context).sourceDir);
	}

	private static String apkPath(GameUpgradeInfo target) {
		// Removes every ".patch", so a patch path maps to the merged apk; for example,
		// "game.apk.patch" becomes "game.apk", and a path without it is unchanged.
		return target.getApkPath().replace(".patch", "");
	}

	private static byte[] readAll(File file) throws java.io.IOException {
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			// read may return fewer bytes than asked for, so the loop goes on until the array is
			// full or the stream ends.
			for (int at = 0, n; at < data.length && (n = in.read(data, at, data.length - at)) != -1; at += n) {
			}
		} finally {
			in.close();
		}
		return data;
	}

	private static void writeMeta(File meta, String md5) throws java.io.IOException {
		OutputStream out = new FileOutputStream(meta);
		try {
			out.write(md5.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public void install() {
		// Needs a completed check and the apk file present; otherwise it only logs.
		if (upgrade == null || !new File(apkPath(upgrade)).isFile()) {
			FtnnLog.w("UpdateManager", "nothing to install");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath(upgrade))), "application/vnd.android.package-archive");
		// NEW_TASK is needed because the stored context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
