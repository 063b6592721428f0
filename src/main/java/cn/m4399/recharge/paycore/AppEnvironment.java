/*
 * Holds process-wide Android state for the payment code: the application context, the device phone
 * number, screen metrics, image loading setup and a JSON template. A single instance's init fills
 * static fields, which static getters then return, so every getter yields null until init has run
 * once. init also prepares the resource lookup and the history store before anything here uses
 * them.
 */
package cn.m4399.recharge.paycore;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SystemUtils;

public class AppEnvironment {
	private static AppEnvironment instance;

	private AppEnvironment() {
	}

	public static AppEnvironment getInstance() {
		if (instance == null) {
			instance = new AppEnvironment();
		}
		return instance;
	}

	/**
	 * Keeps the application context rather than the caller's, so an activity passed in is not
	 * retained. FtnnRes.init runs before initDisplayOptions, which looks up its placeholder
	 * drawable through FtnnRes, and initImageLoader needs mAppContext already set.
	 */
	public void init(Context context) {
		mAppContext = context.getApplicationContext();
		packageName = mAppContext.getPackageName();

		FtnnRes.init(mAppContext);
		HistoryStore.init(mAppContext);

		telNum = SystemUtils.getTelNum(mAppContext);

		initDisplayOptions();
		initImageLoader();
		initResolution();
	}

	static private Context mAppContext;

	public static Context getAppContext() {
		return mAppContext;
	}

	static private String telNum;

	public static String getTelNum() {
		return telNum;
	}

	static private String packageName;

	// image loader's options when displaying image.
	static private DisplayImageOptions displayOptions;

	private void initDisplayOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// Images fade in over 300 ms, and the same drawable is shown for an empty URI and for a
		// failed load. RGB_565 uses two bytes per pixel.
		FadeInBitmapDisplayer displayer = new FadeInBitmapDisplayer(300);
		displayOptions = builder
				.showImageForEmptyUri(FtnnRes.RDrawable("m4399_rec_ftnnyb"))
				.showImageOnFail(FtnnRes.RDrawable("m4399_rec_ftnnyb"))
				.cacheInMemory(true).cacheOnDisk(true).displayer(displayer)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	public static DisplayImageOptions getDisplayOptions() {
		return displayOptions;
	}

	// The image loader.
	static private ImageLoader imageLoader;

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();

		// Create global configuration and initialize ImageLoader with this
		// config
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
				mAppContext)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheFileCount(16).writeDebugLogs().build();
		imageLoader.init(configuration);
	}

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

	static private DisplayMetrics displayMetrics;

	private static void initResolution() {
		displayMetrics = SystemUtils.getResolution(mAppContext);
	}

	// JSON template; the network type is appended on read.
	static private String jsonTemplate;

	public void setJsonTemplate(String json) {
		jsonTemplate = json;
	}

	/**
	 * Replaces only the last closing brace and any trailing whitespace, so {"a":1} becomes
	 * {"a":1,"NETWORK_TYPE":"<type>"}. The stored template is untouched, and the network type is
	 * read fresh on each call. A template that does not end in } comes back unchanged.
	 */
	public String getJsonWithNetwork() {
		return jsonTemplate.replaceFirst("\\}\\s*$", ",\"NETWORK_TYPE\":\""
				+ SystemUtils.getActiveNetworkType(mAppContext) + "\"}");
	}
}
