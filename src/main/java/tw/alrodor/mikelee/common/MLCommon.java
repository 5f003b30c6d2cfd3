/*
 * Static device and app helpers: permission requests, location, IP and network status, device
 * accounts, the contact profile, version and device info, launcher shortcuts and small HTML
 * builders. Several results are cached in static fields: the last location, the account map, the
 * version name and the permission map. RefreshStatus fills the first three, and the no-argument
 * GetLocation and GetVersionName only read what an earlier call stored. The account methods
 * rebuild the map on every call, so each lookup sees a fresh snapshot.
 */
package tw.alrodor.mikelee.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.alrodor.mikelee.drbible.MainActivity;

public class MLCommon {
	/**
	 * Request codes handed to requestPermissions; the activity's result callback receives them
	 * back to tell which request answered.
	 */
	public static final int PERMISSIONS_REQUEST_GET_ACCOUNT = 100;
	public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 110;
	public static final int PERMISSIONS_REQUEST_WRITE_CONTACTS = 111;
	public static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 120;

	public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 200;
	public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 201;

	/**
	 * Maps a permission name to true when it was still denied at the last CheckPermission call.
	 */
	static Map<String, Boolean> dicPerm = new HashMap<String, Boolean>();

	public static void CheckPermission(Activity activity, String perm,
									   int permCode) {
		if (ContextCompat.checkSelfPermission(activity, perm)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[] { perm }, permCode);
		}

		// The request is answered asynchronously, so this second check sees the state from before
		// the user responds. A first call for an ungranted permission therefore stores true.
		boolean is_denied = ContextCompat.checkSelfPermission(activity, perm)
				!= PackageManager.PERMISSION_GRANTED;
		dicPerm.put(perm, is_denied);
	}

	public static void RefreshStatus(Context context) {
		// The steps run in this order inside one try, so an exception in one skips the rest and is
		// dropped.
		try {
			GetLocation(context);
			getAccounts(context);
			GetVersionName(context);
		} catch (Exception e) {
		}
	}

	public static String GetLocation() {
		// Formats the cached fix as latitude,longitude, e.g. 25.03,121.56. It is empty until
		// GetLocation(Context) has found a fix.
		if (location != null) {
			return String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
		} else {
			return "";
		}
	}

	private static Location location = null;

	public static String GetLocation(Context context) {
		if (context == null) {
			return "";
		}
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// An empty Criteria with enabledOnly=true picks any enabled provider. Null means none is
		// enabled, and the network provider is tried anyway.
		String bestProvider = lm.getBestProvider(criteria, true);
		if (bestProvider == null) {
			bestProvider = LocationManager.NETWORK_PROVIDER;
		}
		try {
			// A null last-known location clears the cached fix and yields an empty string. A
			// missing location permission throws SecurityException and also yields an empty
			// string.
			location = lm.getLastKnownLocation(bestProvider);
			return GetLocation();
		} catch (SecurityException e) {
			System.out.print(e.getMessage());
		}
		return "";
	}

	public static String GetIPAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback address of either IP family across all
					// interfaces, in enumeration order. It returns null when there is none or the
					// interfaces can't be listed.
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		return null;
	}

	public static boolean isMobileNetworkAvailable(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfoWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo networkInfoMobile = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Reports availability, not an active connection: true if either the Wi-Fi or the mobile
		// network is available. Any exception gives false.
		try {
			if (networkInfoWifi.isAvailable()) {
				return true;
			} else if (networkInfoMobile.isAvailable()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		// Only the currently active network counts, so with both networks up this reports
		// whichever one the system chose. No active network gives false.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
			return false;
		return (ni.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
			return false;
		return (ni.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	public static boolean isNetworkConnected(Context context) {
		return (isWiFiConnected(context) || isMobileConnected(context));
	}

	// 设备上的帐号：类型 -> 名称
	private static HashMap<String, String> mapAccount = new HashMap<>();

	private static void getAccounts(Context context) {
		try {
			mapAccount.clear();
			for (Account account : AccountManager.get(context).getAccounts()) {
				// The map is keyed by type, so when several accounts share a type only the last
				// listed name survives. A failure leaves the map cleared or partial.
				mapAccount.put(account.type, account.name);
			}
		} catch (Exception ex) {
		}
	}

	public static String GetUserEMail(Context context) {
		getAccounts(context);
		// The two preferred account types are tried in the order checked, then any remaining
		// entry. HashMap order makes that last pick arbitrary among several types, and no accounts
		// gives an empty string.
		if (mapAccount.size() == 0) {
			return "";
		} else if (mapAccount.containsKey("com.facebook.auth.login")) {
			return mapAccount.get("com.facebook.auth.login");
		} else if (mapAccount.containsKey("com.google")) {
			return mapAccount.get("com.google");
		} else {
			// 若沒有 Facebook 或 Google 帐号，取第一个帐号
			for (HashMap.Entry<String, String> e : mapAccount.entrySet()) {
				return e.getValue();
			}
		}
		return "";
	}

	public static String GetUserEMail(Context context, String platform) {
		getAccounts(context);
		if (mapAccount.containsKey(platform)) {
			return mapAccount.get(platform);
		}
		return "";
	}

	public static String GetUserEMailFacebook(Context context) {
		return GetUserEMail(context, "com.facebook.auth.login");
	}

	public static String[] GetUserEMailList(Context context) {
		try {
			List<String> elist = new ArrayList<String>();
			mapAccount.clear();
			for (Account account : AccountManager.get(context).getAccounts()) {
				mapAccount.put(account.type, account.name);
				if (MLCommon.isValidEMail(account.name)) {
					if (!elist.contains(account.name)) {
						elist.add(account.name);
					}
				}
			}
			// No accounts at all gives null, and accounts with no valid address give an empty
			// array; any exception also gives null. Only matching names are listed, each once and
			// in account order, and the shared map is rebuilt along the way.
			if (mapAccount.size() == 0) {
				return null;
			} else {
				return elist.toArray(new String[]{});
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public static Boolean isValidEMail(String email) {
		return email
				.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
	}

	static public Bundle GetProfile(Activity act) {
		Bundle bundle = new Bundle();
		try {
			// Reads the profile contact into a Bundle keyed by column name. The bundle stays empty
			// unless exactly one row exists, and an exception returns whatever was collected so
			// far.
			Cursor c = act.getContentResolver().query(
					ContactsContract.Profile.CONTENT_URI, null, null, null,
					null);

			int count = c.getCount();
			String[] columnNames = c.getColumnNames();
			// Move to the first row before reading its contents.
			c.moveToFirst();
			int pos = c.getPosition();
			if (count == 1 && pos == 0) {
				System.out.print("display_name");
				String column_name;
				String content;
				int type;
				int columnIndex;
				for (int i = 0; i < columnNames.length; i++) {
					column_name = columnNames[i];
					columnIndex = c.getColumnIndex(column_name);
					content = c.getString(columnIndex);
					type = c.getType(columnIndex);
					Log.i("HymnBook", column_name + "["
							+ c.getType(columnIndex) + "]=" + content);
					switch (column_name) {
						// This column holds a URI; the image it points to is decoded, recompressed
						// as JPEG at quality 50 and stored under photo. A failure here only skips
						// the photo.
						case ContactsContract.Profile.PHOTO_URI:
							try {
								InputStream is = act.getContentResolver()
										.openInputStream(Uri.parse(content));
								Bitmap bitmap = BitmapFactory.decodeStream(is);
								is.close();
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
								bundle.putByteArray("photo", stream.toByteArray());
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						default:
							// Integer and string columns are kept, while float, blob and null
							// columns are skipped.
							if (type == Cursor.FIELD_TYPE_INTEGER) {
								bundle.putInt(column_name,
										c.getInt(columnIndex));
							} else if (type == Cursor.FIELD_TYPE_STRING) {
								bundle.putString(column_name, content);
							}
							break;
					}
				}
			}
			c.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Cached by GetVersionName(Context); the no-argument getter returns an empty string until that
	 * method or RefreshStatus has run.
	 */
	private static String myVersionName = "";

	public static String GetVersionName() {
		return myVersionName;
	}

	public static String GetVersionName(Context context) throws Exception {
		// Throws when the package manager can't find this package, an exception that RefreshStatus
		// swallows.
		myVersionName = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionName;
		return myVersionName;
	}

	public static String GetPlatformVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String GetDeviceName() {
		return android.os.Build.MODEL;
	}

	/**
	 * Unlike the rest of the class this is an instance method. It maps the display rotation
	 * constant to a label, e.g. ROTATION_90 gives landscape, and an unknown value gives an empty
	 * string.
	 */
	public String getRotation(Context context) {
		final int rotation = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getOrientation();
		switch (rotation) {
			case Surface.ROTATION_0:
				return "portrait";
			case Surface.ROTATION_180:
				return "reverse portrait";
			case Surface.ROTATION_90:
				return "landscape";
			case Surface.ROTATION_270:
				return "reverse landscape";
			default:
				return "";
		}
	}

	/**
	 * 创建Shortcut
	 *
	 * @param activeUI
	 * @param shortName
	 * @param iconResource
	 */
	public static void createShortcutIcon(Context activeUI, String shortName,
										  int iconResource) {
		// 新创建一个Shortcut Intent
		Intent newShortcutIntent = new Intent(activeUI, MainActivity.class);
		// 定义Shortcut的动作
		newShortcutIntent.setAction(Intent.ACTION_MAIN);

		// The outer intent is the broadcast itself. It carries the launch intent for MainActivity
		// with ACTION_MAIN, the label and the icon resource as extras.
		Intent intntShortCut = new Intent();
		// 传入创建Intent
		intntShortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				newShortcutIntent);
		// 创建Shortcut名称
		intntShortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				shortName);
		// 根据资源创建图标

		Intent.ShortcutIconResource shortCutResource = Intent.ShortcutIconResource
				.fromContext(activeUI, iconResource);

		intntShortCut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				shortCutResource);
		// 不重复创建
		intntShortCut.putExtra("duplicate", false);
		intntShortCut
				.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		// 广播以创建
		activeUI.sendBroadcast(intntShortCut);
	}

	public static void removeShortcutIcon(Context activeUI, String shortName) {
		// 新创建一个Shortcut Intent
		Intent newShortcutIntent = new Intent(activeUI, MainActivity.class);
		// 定义Shortcut的动作
		newShortcutIntent.setAction(Intent.ACTION_MAIN);

		// Builds the same launch intent and label as createShortcutIcon, so the broadcast names
		// that shortcut; no icon extra is set.
		Intent intntShortCut = new Intent();
		// 传入创建Intent
		intntShortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				newShortcutIntent);
		// 创建Shortcut名称
		intntShortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				shortName);
		// 不重复创建
		intntShortCut.putExtra("duplicate", false);
		intntShortCut
				.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		// 广播以删除
		activeUI.sendBroadcast(intntShortCut);
	}

	public static Spanned convertHTML(String html) {
		// FROM_HTML_MODE_LEGACY is used from API 24 on, since older releases only have the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(html);
		}
	}

	public static String htmlFontStyle(String text, int foreColor, int size) {
		// Convert the color int to a string
		String style = "";
		// A size of 14 adds font-size: 14;, and zero or a negative size omits it. A foreColor of
		// exactly 0x80000000 omits the color. The mask drops alpha, so 0xFFFF0000 becomes #FF0000.
		if (size > 0)
			style = "font-size: " + size + ";";

		if (foreColor != 0x80000000)
			style += "color: " + String.format("#%06X", (0xFFFFFF & foreColor))
					+ ";";

		return "<span style='" + style + "'>" + text + "</span>";
	}

	public static String htmlFontStyleColor(String text, int foreColor) {
		// Convert the color int to a string
		return "<font color=" + String.format("#%06X", (0xFFFFFF & foreColor))
				+ ">" + text + "</font> ";
	}
}
