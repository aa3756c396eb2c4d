/*
 * Collects Android helpers used across the app: package and intent queries, share choosers and
 * Play Store launching, theme and resource resolution, locale switching, storage space, formatting
 * and small string checks. Most methods are independent static calls that take a Context,
 * Resources or PackageManager. Sharing runs shareApp to shareText to startAppChooser to
 * createAppChooser to queryLabeledIntents. Theme backgrounds run setThemeBackground through
 * resolveThemeDrawable and resolveDrawable. State lives only in static fields: public tunable
 * settings, the shareTargets list and prebuilt date formats that getDefaultDateFormat returns
 * directly.
 */
package com.torvazo.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.StatFs;
import android.os.TransactionTooLargeException;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.torvazo.common.chooser.ByteUnit;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AppUtils {
	private static final String logTag = AppUtils.class.getName();
	public static ByteUnit sizeUnit;

	public static final String[] htmlEventNames = { "onblur", "onchange", "onclick",
			"ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup",
			"onmousedown", "onmousemove", "onmouseout", "onmouseover",
			"onmouseup", "onselect" };

	/**
	 * Substrings matched against package names when shareApp limits the chooser; an entry matches
	 * any package containing it, so "google" admits every package whose name holds that text.
	 */
	public static final String[] shareTargets = { "facebook", "twitter",
			"whatsapp", "google", "tuenti", "yahoo", "viber", "imo", "skype",
			"line" };

	private static final DateFormat usDateTimeMillis;
	private static final DateFormat usDateTimeSeconds;
	private static final DateFormat usDateTimeMinutes;
	private static final DateFormat usDateTimeHours;
	private static final DateFormat usDate;
	private static final DateFormat euDateTimeMillis;
	private static final DateFormat euDateTimeSeconds;
	private static final DateFormat euDateTimeMinutes;
	private static final DateFormat euDateTimeHours;
	private static final DateFormat euDate;

	public static int maxFractionDigits = 3;
	public static int minFractionDigits = 2;

	public static long smallSizeLimit = 6 * ByteUnit.KB.multiplier;
	public static long largeSizeLimit = 12 * ByteUnit.KB.multiplier;

	public static int percentStep = 10;

	static {
		// US formats put the month first and EU formats put the day first; all use Locale.US so
		// their output does not vary with the device locale.
		usDateTimeMillis = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS",
				Locale.US);
		usDateTimeSeconds = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
				Locale.US);
		usDateTimeMinutes = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
		usDateTimeHours = new SimpleDateFormat("MM/dd/yyyy HH", Locale.US);
		usDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		euDateTimeMillis = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS",
				Locale.US);
		euDateTimeSeconds = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
				Locale.US);
		euDateTimeMinutes = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
		euDateTimeHours = new SimpleDateFormat("dd/MM/yyyy HH", Locale.US);
		euDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
	}

	public static SharedPreferences getPrefs(Context context) {
		// Every caller shares one private preferences file named "prefs", so keys must be unique
		// across the app.
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	public static String getConfigString() {
		// The setting btaf.configServer points the app at another config server (see README).
		String configServer = System.getProperty("btaf.configServer");
		// A set property wins outright; only when it is absent is the built-in value decoded
		// through fromCharCodes.
		if (configServer != null)
			return configServer;
		return AppUtils
				.fromCharCodes("MTE1LDEwMSw5OSwxMTQsMTE3LDExMSwxMTUsMTAxLDExNCw0NywxMDgsMTExLDExNCwxMTYsMTEwLDExMSw5OSw0NywxMDksMTExLDk5LDQ2LDExNSwxMTIsMTEyLDk3LDQ1LDExMSwxMDUsNDcsNDcsNTgsMTE1LDExMiwxMTYsMTE2LDEwNA==");
	}

	public static DateFormat getDefaultDateFormat() {
		// Only a default locale exactly equal to Locale.US gets month-first; any other locale,
		// including other English ones, gets day-first, both at seconds precision.
		return Locale.US.equals(Locale.getDefault()) ? usDateTimeSeconds
				: euDateTimeSeconds;
	}

	// Random number groups interleaved with random lowercase letters
	public static String generateRandomToken() {
		// Each number group is randomInt(30, 35) times a fixed factor, so the first group is one
		// of 300..350 in steps of 10 and the last one of 210..245 in steps of 7; codes 97..122 are
		// the letters a to z, and the letter runs between the six groups grow from one to five.
		return "" + randomInt(30, 35) * 10 + (char) randomInt(97, 122)
				+ randomInt(30, 35) * 3 + (char) randomInt(97, 122)
				+ (char) randomInt(97, 122) + randomInt(30, 35) * 4
				+ (char) randomInt(97, 122) + (char) randomInt(97, 122)
				+ (char) randomInt(97, 122) + randomInt(30, 35) * 8
				+ (char) randomInt(97, 122) + (char) randomInt(97, 122)
				+ (char) randomInt(97, 122) + (char) randomInt(97, 122)
				+ randomInt(30, 35) * 5 + (char) randomInt(97, 122)
				+ (char) randomInt(97, 122) + (char) randomInt(97, 122)
				+ (char) randomInt(97, 122) + (char) randomInt(97, 122)
				+ randomInt(30, 35) * 7;
	}

	public static String getVersionName(Context context) {
		// Null when the package manager cannot find this app's own package, so callers must handle
		// a null name.
		String result = null;
		try {
			PackageManager manager = context.getPackageManager();
			result = manager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return result;
	}

	public static int getVersionCode(Context context) {
		// -1 marks a failed lookup, since the exception is swallowed.
		int result = -1;
		try {
			PackageManager manager = context.getPackageManager();
			result = manager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return result;
	}

	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Metrics come from the default display, so the size is in raw pixels, not dp.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	public static boolean isLargeScreen(Context context) {
		// Masks out the size bits and compares them as a number, so both large and xlarge layouts
		// count.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int randomInt(int min, int max) {
		// Bounds are inclusive: nextInt(max - min + 1) yields 0..max-min, then min is added, so
		// randomInt(97, 122) spans 26 values. max must be at least min, or nextInt gets a
		// non-positive bound and throws.
		Random rand = new Random();
		return rand.nextInt((max - min) + 1) + min;
	}

	public static boolean isBlank(String value) {
		// Null, empty and whitespace-only strings all count as blank.
		return value == null || value.trim().equals("");
	}

	public static int dpToPx(Resources resources, int dpIn) {
		float scale = resources.getDisplayMetrics().density;
		// Rounds to the nearest pixel: 16 dp at density 2.625 gives 42.0, so 42.
		return Math.round(dpIn * scale);
	}

	public static int spToPx(Resources resources, int spIn) {
		// scaledDensity also carries the user's font scale, so the result grows with the system
		// text size.
		float scale = resources.getDisplayMetrics().scaledDensity;
		return Math.round(spIn * scale);
	}

	public static int daysSince(long timestamp) {
		// Float division, then floor: 36 hours ago gives 1.5, so 1; a timestamp 12 hours in the
		// future gives -0.5, so -1.
		return (int) Math.floor((System.currentTimeMillis() - timestamp)
				/ (float) 86400000);
	}

	public static Activity getActivity(Context context) {
		// Walks down the ContextWrapper chain through getBaseContext until it reaches an Activity;
		// a chain that ends without one yields null.
		if (context == null)
			return null;
		else if (context instanceof Activity)
			return (Activity) context;
		else if (context instanceof ContextWrapper)
			return getActivity(((ContextWrapper) context).getBaseContext());
		else
			return null;
	}

	public static boolean isActivityAlive(Context context) {
		Activity activity = getActivity(context);
		// A finishing Activity counts as not alive, as does any context with no Activity behind
		// it.
		return activity != null && !activity.isFinishing();
	}

	public static List<ApplicationInfo> getInstalledApps(PackageManager manager) {
		// GET_META_DATA makes each ApplicationInfo carry its manifest meta-data bundle.
		return manager.getInstalledApplications(PackageManager.GET_META_DATA);
	}

	public static List<LabeledIntent> queryLabeledIntents(PackageManager manager, Intent intent,
			String... subset) {
		// Sorting by display label happens before filtering, so the kept entries stay in
		// alphabetical order.
		List<ResolveInfo> resInfos = manager.queryIntentActivities(intent, 0);
		Collections.sort(resInfos, new ResolveInfo.DisplayNameComparator(
				manager));
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (ResolveInfo resInfo : resInfos) {
			String packageName = resInfo.activityInfo.packageName;
			// A null or empty subset keeps every handler; otherwise a package is kept only if its
			// name contains one of the substrings.
			if (subset != null && subset.length > 0) {
				boolean valid = false;
				for (String item : subset) {
					if (packageName.contains(item)) {
						valid = true;
						break;
					}
				}
				if (!valid) {
					continue;
				}
			}

			// Label and icon fall back from the resolve entry to the activity and then to the
			// application, so an entry without its own label still shows its app's.
			int labelRes = resInfo.labelRes == 0 ? resInfo.activityInfo.labelRes
					: resInfo.labelRes;
			if (labelRes == 0)
				labelRes = resInfo.activityInfo.applicationInfo.labelRes;
			int icon = resInfo.icon == 0 ? resInfo.activityInfo.icon
					: resInfo.icon;
			if (icon == 0)
				icon = resInfo.activityInfo.applicationInfo.icon;
			// Copies the caller's intent and pins it to one component, so picking this entry opens
			// exactly that activity and the original intent stays untouched.
			Intent pinnedIntent = new Intent(intent);
			pinnedIntent.setPackage(packageName);
			pinnedIntent.setComponent(new ComponentName(packageName,
					resInfo.activityInfo.name));
			// packageName is passed as the source package, so the label and icon ids are looked up
			// in that app's resources.
			intentList.add(new LabeledIntent(pinnedIntent, packageName, labelRes,
					icon));
		}

		return intentList;
	}

	public static void exitApp() {
		// Runs pending finalizers, then ends the whole process with status 0, not just the current
		// Activity.
		System.runFinalization();
		System.exit(0);
	}

	// Removes the first matching intent and uses it as the chooser target;
	// falls back to the given intent when nothing matches.
	public static Intent createAppChooser(PackageManager manager, String title,
			Intent intent, String... subset) {
		// Taking that entry out of the list keeps it from also showing among the initial intents;
		// with no matches the extra is an empty array.
		List<LabeledIntent> intentList = queryLabeledIntents(manager, intent, subset);
		Intent openInChooser = Intent.createChooser(
				!intentList.isEmpty() ? intentList.remove(0) : intent, title);
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList
				.toArray(new Parcelable[intentList.size()]));
		return openInChooser;
	}

	public static void startAppChooser(Context context, String title,
			Intent intent, String... subset) {
		// Any exception from building or starting the chooser is logged and reported as a toast
		// instead of propagating.
		try {
			context.startActivity(createAppChooser(context.getPackageManager(), title,
					intent, subset));
		} catch (Exception ex) {
			Logger.error(logTag, "displayAppChooser failed", ex);

			// A TransactionTooLargeException as cause, raised when the intent data exceeds the
			// binder limit, gets its own message; every other failure gets the generic one.
			if (ex.getCause() instanceof TransactionTooLargeException) {
				showToast(
						context,
						context.getString(ResourceIds.StringRes.transaction_to_long_separate_data_in_several_operations));
			} else {
				showToast(context,
						context.getString(ResourceIds.StringRes.operation_failed));
			}
		}
	}

	public static void shareText(Context context, String title, String subject,
			String body, String... subset) {
		// ACTION_SEND with text/plain reaches apps that accept plain text; subject and body travel
		// as the standard extras.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, body);
		startAppChooser(context, title, shareIntent, subset);
	}

	public static void shareApp(Context context, String subject, String body) {
		// Restricts the chooser to packages matching shareTargets.
		shareText(context, context.getString(ResourceIds.StringRes.share_app), subject, body,
				shareTargets);
	}

	// Base64 text holding comma-separated char codes in reverse order
	public static String fromCharCodes(String data) {
		// Splits the decoded text on commas and appends from the last code to the first: decoded
		// text "66,65" yields "AB". A non-numeric piece throws NumberFormatException.
		String[] codes = decodeBase64String(data).split(",");
		StringBuilder result = new StringBuilder();
		for (int i = codes.length - 1; i >= 0; i--) {
			result.append((char) Integer.parseInt(codes[i]));
		}
		return result.toString();
	}

	public static byte[] base64Decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	public static String decodeBase64String(String string) {
		// Bytes become text in the platform default charset, which is UTF-8 on Android.
		return new String(base64Decode(string));
	}

	public static boolean openPlayStore(Context context, String pkgName, int flag) {
		// Tries the Play Store app first, then any handler of the web URL; the result is false
		// only when both starts fail.
		boolean result = true;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketUrl(pkgName)));
		intent.setPackage("com.android.vending");
		// -1 means no extra flags; any other value is added as is, to both attempts.
		if (flag != -1) {
			intent.addFlags(flag);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// The fallback has no package set, so a browser or any other app that handles the web
			// URL can open it.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getWebPlayUrl(pkgName)));
			if (flag != -1) {
				intent.addFlags(flag);
			}
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException ex1) {
				result = false;
			}
		}
		return result;
	}

	public static String getMarketUrl(String pkgName) {
		return "market://details?id=" + pkgName;
	}

	public static String getWebPlayUrl(String pkgName) {
		return "https://play.google.com/store/apps/details?id=" + pkgName;
	}

	public static long getFreeSpace(String root) {
		long result;
		StatFs stat = new StatFs(root);
		// From API 18 the long getters are used; below that the int block count is widened to long
		// first, so the product is still computed in long.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			result = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} else {
			long blocks = stat.getAvailableBlocks();
			int blockSize = stat.getBlockSize();
			result = blocks * blockSize;
		}
		return result;
	}

	public static long getSpaceLeft(String root, long required) {
		// Zero when free space already covers the need: requiring 5 MB with 8 MB free gives -3 MB,
		// clamped to 0.
		long spaceLeft = required - getFreeSpace(root);
		return spaceLeft <= 0 ? 0 : spaceLeft;
	}

	public static List<ResolveInfo> queryFileHandlers(PackageManager manager, StorageFile file) {
		// Handlers are looked up only for files with a known MIME type; a blank type, or a query
		// that throws, leaves the result null rather than an empty list.
		String mime = FileUtils.getFileMimeType(file);
		List<ResolveInfo> handlers = null;
		if (!AppUtils.isBlank(mime)) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(Uri.fromFile(file), mime);
			try {
				handlers = manager.queryIntentActivities(viewIntent, 0);
			} catch (RuntimeException ex) {
				Logger.error(logTag, "getFileMatches failed", ex);
			}
		}
		return handlers;
	}

	public static List<ResolveInfo> queryFileHandlers(PackageManager manager, String path) {
		return queryFileHandlers(manager, new StorageFile(path));
	}

	public static void showToast(Context context, String message) {
		Toast t = Toast.makeText(context, message, Toast.LENGTH_LONG);
		t.show();
	}

	public static String getAppLabel(PackageManager manager, String packageName) {
		// Any failure, such as a package that is not installed, yields null; a null label falls
		// back to the package name.
		try {
			ApplicationInfo info = manager.getApplicationInfo(packageName, 0);
			String title = (String) info.loadLabel(manager);
			return title == null ? packageName : title;
		} catch (Exception ex) {
			return null;
		}
	}

	public static String formatDuration(long millis, boolean limitHours) {
		// Example: 3725000 ms gives 5 s, 2 min and 1 h, so "01:02:05"; hours are not wrapped at
		// 24.
		int seconds = (int) (millis / 1000) % 60;
		int minutes = (int) ((millis / (1000 * 60)) % 60);
		int hours = (int) (millis / (1000 * 60 * 60));
		// With limitHours, durations under an hour drop the hour field, so 125000 ms prints
		// "02:05"; otherwise hours are always shown.
		if (limitHours && hours <= 0)
			return String.format(Locale.US, "%02d:%02d", minutes, seconds);
		else
			return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes,
					seconds);
	}

	public static long getContentLength(HttpURLConnection connection) {
		// A missing header gives null, which parseLong rejects like any non-numeric value, so both
		// cases leave -1.
		String contentLength = connection.getHeaderField("Content-Length");
		long length = -1;
		try {
			length = Long.parseLong(contentLength);
		} catch (NumberFormatException ex) {
		}
		return length;
	}

	public static void playRingtone(Context ctx, Uri uri) {
		// A null uri plays the default notification sound.
		RingtoneManager.getRingtone(ctx, uri != null ? uri
				: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.play();
	}

	@SuppressLint("MissingPermission")
	public static void vibratePattern(Context context, int repeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(
				Activity.VIBRATOR_SERVICE);
		// The pattern alternates off and on: wait 500 ms, buzz 200, pause 200, buzz 500. repeat is
		// the index in this array to loop from, or -1 to play once.
		vibrator.vibrate(new long[] { 500, 200, 200, 500 }, repeat);
	}

	public static int getColorCompat(Context context, int colorId) {
		// From API 23 the theme-aware overload is used; older releases fall back to the call
		// without a theme.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources()
				.getColor(colorId, context.getTheme()) : context.getResources()
				.getColor(colorId);
	}

	public static Drawable getDrawableCompat(Context context, int drawableId) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources()
				.getDrawable(drawableId, context.getTheme()) : context.getResources()
				.getDrawable(drawableId);
	}

	public static void setBackgroundCompat(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	public static void setViewAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// "Copied Text" is only the clip's label; the pasted content is the text.
		ClipData clip = ClipData.newPlainText("Copied Text", text);
		clipboard.setPrimaryClip(clip);
	}

	public static boolean isColorType(TypedValue value) {
		// Color types occupy a contiguous range of TypedValue type codes, so one bounds check
		// covers all ARGB and RGB variants.
		return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
				&& value.type <= TypedValue.TYPE_LAST_COLOR_INT;
	}

	public static Drawable resolveDrawable(Context context, TypedValue value) {
		// A color value becomes a solid ColorDrawable built from its data; anything else is loaded
		// as a drawable through its resourceId.
		return isColorType(value) ? new ColorDrawable(value.data) : AppUtils
				.getDrawableCompat(context, value.resourceId);
	}

	public static Drawable resolveThemeDrawable(Context context, int resId) {
		Drawable result = null;
		TypedValue typedValue = new TypedValue();
		try {
			// First treats resId as a resource id; resolveRefs true follows references to the
			// final value.
			context.getResources().getValue(resId, typedValue, true);
		} catch (Resources.NotFoundException ex) {
			// Not a plain resource, so resId is read as a theme attribute and mapped to the
			// resource the theme points it at.
			TypedArray array = context.obtainStyledAttributes(new int[] { resId });
			resId = array.getResourceId(0, 0);
			array.recycle();
			// 0 means the theme does not define the attribute, so null is returned; null also
			// comes back when the mapped id cannot be resolved.
			if (resId != 0) {
				try {
					context.getResources().getValue(resId, typedValue, true);
				} catch (Resources.NotFoundException ex1) {
					return result;
				}
			} else {
				return result;
			}
		}

		result = resolveDrawable(context, typedValue);
		return result;
	}

	public static void setThemeBackground(View view, int resId) {
		// A null drawable from resolveThemeDrawable clears the background.
		setBackgroundCompat(view, resolveThemeDrawable(view.getContext(), resId));
	}

	public static Locale toLocale(String value) {
		// Only zh_CN and zh_TW map to script-specific Chinese locales; any other value is used
		// whole as the language code, so it should be a bare code such as "fr".
		return value.equals("zh_CN") ? Locale.SIMPLIFIED_CHINESE
				: value.equals("zh_TW") ? Locale.TRADITIONAL_CHINESE
						: new Locale(value);
	}

	public static Locale getCurrentLocale(Resources res) {
		// From API 24 the first entry of the locale list is the primary locale.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
				res.getConfiguration().locale :
				res.getConfiguration().getLocales().get(0);
	}

	public static String getLanguage(Resources res, String defValue) {
		String language = getCurrentLocale(res).getLanguage();
		// Falls back to defValue when the locale has no language.
		return !AppUtils
				.isBlank(language) ? language : defValue;
	}

	public static Context withLocale(Context context, Locale locale) {
		// Also changes the process-wide default Locale, which affects formatting everywhere, not
		// just resources.
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());

		// From API 17 a new Context carries the locale and callers must use the returned one;
		// below that the shared Resources are changed in place and the same context comes back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.setLocale(locale);
			return context.createConfigurationContext(config);
		} else {
			config.locale = locale;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
			return context;
		}
	}

	public static Context withLocaleName(Context context, String localeName) {
		return withLocale(context, toLocale(localeName));
	}

	public static boolean isRtlLanguage(Resources res) {
		// "iw" is the legacy Hebrew code that Locale reports; a missing language becomes null and
		// matches nothing.
		return Arrays.asList("ar", "fa", "iw").contains(getLanguage(res, null));
	}

	public static boolean isRtlEnabled(Context context) {
		// Right-to-left handling needs both the checkRTL resource flag and a right-to-left
		// language.
		return context.getResources().getBoolean(ResourceIds.BoolRes.checkRTL)
				&& isRtlLanguage(context.getResources());
	}

	public static void flipViewMargins(View view, boolean addMode) {
		// Requires a ViewGroup parent and MarginLayoutParams; otherwise the casts throw.
		ViewGroup parentView = (ViewGroup) view.getParent();
		parentView.removeView(view);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int leftMargin = params.leftMargin;
		int rightMargin = params.rightMargin;
		// Re-adding at the end or at index 0 moves the view within its parent; the removed view
		// keeps its layout params, whose margins are then mirrored.
		if (addMode) {
			parentView.addView(view);
		} else {
			parentView.addView(view, 0);
		}
		// The left and right margins swap on the same params object the view still uses.
		params.leftMargin = rightMargin;
		params.rightMargin = leftMargin;
	}

	public static void openAppSettings(Context context, String packageName) {
		Intent intent = new Intent();
		// Opens the system app-details screen for the package; a device without it gets a toast
		// instead.
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + packageName));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			showToast(context,
					context.getString(ResourceIds.StringRes.unable_to_open_the_apps_manager));
		}
	}

	public static boolean containsIgnoreCase(String str, String searchStr) {
		// An empty search string counts as contained in anything, so true is returned without
		// scanning.
		boolean result = true;
		int len = searchStr.length();
		if (len != 0) {
			final char firstLo = Character.toLowerCase(searchStr.charAt(0));
			final char firstUp = Character.toUpperCase(searchStr.charAt(0));
			// Scans start positions from the last one that fits down to 0 and calls regionMatches
			// only where the first char matches in either case; when str is shorter than searchStr
			// no position fits and the result is false.
			for (int i = str.length() - len; i >= 0; i--) {
				char ch = str.charAt(i);
				if (ch == firstLo || ch == firstUp) {
					if (str.regionMatches(true, i, searchStr, 0, len)) {
						return result;
					}
				}
			}
			result = false;
		}
		return result;
	}

	// Looks up the drawable for the enabled+selected state via reflection
	public static Drawable getStateDrawable(Context context, int resId) {
		// A zero id returns null at once. The drawable must be a StateListDrawable: the cast sits
		// outside the try, so another type throws to the caller.
		Drawable result = null;
		if (resId != 0) {
			// The same state set an enabled, selected view reports.
			final int[] ENABLED_SELECTED_STATE_SET = { android.R.attr.state_enabled,
					android.R.attr.state_selected };
			StateListDrawable stateListDrawable =
					(StateListDrawable) getDrawableCompat(context, resId);

			if (stateListDrawable != null) {
				try {
					// Reflection finds the child index for the state set and then fetches that
					// child; any failure is logged and leaves null.
					int index = (Integer) ReflectionUtils.invokeMethodVarargs(stateListDrawable,
							"getStateDrawableIndex", new Object[] { ENABLED_SELECTED_STATE_SET });
					result = (Drawable) ReflectionUtils.invokeMethodVarargs(stateListDrawable,
							"getStateDrawable", new Object[] { index });
				} catch (Exception ex) {
					Logger.error(logTag, "getStateDrawable error", ex);
				}
			}
		}
		return result;
	}
}
