/*
 * Static helpers for an Android app: reading a text asset into a string, formatting second counts
 * as clock text, looking up package data (home launcher, label, version name, icon) through
 * PackageManager, and producing a device identifier. The two getDeviceMacAddress overloads share
 * one static cache, so once either stores a non-empty value the other returns it unchanged. The
 * second overload picks an interface through selectNetworkInterface, which filters with
 * getNetworkAddress. It then turns the hardware bytes into text with getWellFormatMacAddress or
 * getPhysicalAddress and persists the result in SharedPreferences.
 */
package com.welteno.support;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {

	/**
	 * Reads the asset line by line and joins the lines with no separator, so a file "a\nb" yields
	 * "ab". Errors are swallowed: whatever was read so far is returned, which is "" when the asset
	 * cannot be opened.
	 */
	public static String loadAssetFileIntoString(final Context context, final String fileName) {
		String string = "";

		try {
			final StringBuilder builder = new StringBuilder();
			InputStream stream = null;
			InputStreamReader reader = null;
			BufferedReader bufferedReader = null;
			try {
				stream = context.getAssets().open(fileName);
				final Charset charset = Charset.forName("UTF-8");
				reader = new InputStreamReader(stream, charset);
				bufferedReader = new BufferedReader(reader);
				String line;
				while ((line = bufferedReader.readLine()) != null)
					builder.append(line);
			}
			catch (final Exception e) {
			}
			finally {
				// Only the outermost wrapper that exists is closed; closing a BufferedReader or
				// InputStreamReader also closes what it wraps, so each stream is closed once.
				try {
					if (bufferedReader != null)
						bufferedReader.close();
					else if (reader != null)
						reader.close();
					else if (stream != null)
						stream.close();
				}
				catch (final Exception e) {
				}
			}
			string = builder.toString();
		}
		catch (final Exception e) {
		}

		return string;
	}

	private final static DateFormat gLongFormatter = new SimpleDateFormat("HH:mm:ss");
	private final static DateFormat gShortFormatter = new SimpleDateFormat("mm:ss");

	/**
	 * Duration is in seconds. From 3600 on it formats as HH:mm:ss (3661 gives "01:01:01"), otherwise
	 * as mm:ss (75 gives "01:15").
	 */
	public static String durationFormat(long duration) {
		String time = null;

		// The seconds become an instant counted from the epoch, and the formatters are set to GMT
		// so no local offset is added to the shown hours and minutes.
		Date date = new Date(duration * 1000);
		if (duration >= 3600) {
			gLongFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			time = gLongFormatter.format(date);
		}
		else {
			gShortFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			time = gShortFormatter.format(date);
		}

		return time;
	}

	/**
	 * Resolves which activity would answer the HOME intent by default and returns its package, or
	 * null when nothing resolves.
	 */
	public static String getHomePackage(final Context context) {
		final PackageManager pm = context.getApplicationContext().getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		final ResolveInfo res = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (res == null || res.activityInfo == null)
			// should not happen. A home is always installed, isn't it?
			return null;

		return res.activityInfo.packageName;
	}

	public static String getPackageName(final Context context) {
		return context.getApplicationContext().getPackageName();
	}

	public static String getAppName(final Context context) {
		return Utils.getAppName(context, context.getPackageName());
	}

	public static String getAppName(final Context context, final String packageName) {
		try {
			final PackageManager packageManager = context.getPackageManager();
			// Concatenating with "" turns the CharSequence label into a String; a package that is
			// not installed gives "".
			return "" + packageManager.getPackageInfo(packageName,
					0).applicationInfo.loadLabel(packageManager);
		}
		catch (final PackageManager.NameNotFoundException e) {
		}

		return "";
	}

	public static String getPackageVersion(final Context context) {
		return Utils.getPackageVersion(context, context.getPackageName());
	}

	public static String getPackageVersion(final Context context,
			final String packageName) {

		try {
			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
			return pInfo.versionName;
		}
		catch (final PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static Drawable getPackageIcon(final Context context) {
		return Utils.getPackageIcon(context, context.getPackageName());
	}

	public static Drawable getPackageIcon(final Context context, final String packageName) {

		try {
			return context.getPackageManager().getApplicationIcon(packageName);
		}
		catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Returns the cached value when it is non-empty. Otherwise it formats the hardware bytes of
	 * the interface named wlan0 (case ignored). On Android R and later, or when nothing was found,
	 * ANDROID_ID replaces that result.
	 */
	@SuppressLint("HardwareIds")
	public static String getDeviceMacAddress(final Context context) {
		if (!TextUtils.isEmpty(cacheDeviceMacAddress))
			return cacheDeviceMacAddress;

		try {
			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			// The loop does not stop at a match, so every wlan0 entry with a hardware address
			// overwrites the cache.
			for (final NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase("wlan0"))
					continue;

				final byte[] mac = intf.getHardwareAddress();
				if (mac != null) {
					StringBuilder buf = new StringBuilder();
					// Each byte becomes two upper-case hex digits plus a colon, e.g. {0x0A, 0x1B}
					// gives "0A:1B:", and the trailing colon is then dropped to leave "0A:1B".
					for (byte aMac : mac)
						buf.append(String.format("%02X:", aMac));

					if (buf.length() > 0)
						buf.deleteCharAt(buf.length() - 1);
					cacheDeviceMacAddress = buf.toString();
				}
			}
		}
		catch (final Exception e) {
		}

		// the MAC may be hidden or unavailable, so the ANDROID_ID is used as a stable device identifier instead
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || TextUtils.isEmpty(cacheDeviceMacAddress))
			cacheDeviceMacAddress = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		Log.i("MAC", "getDeviceMacAddress: " + cacheDeviceMacAddress);

		return cacheDeviceMacAddress;
	}

	/**
	 * Shared by both getDeviceMacAddress overloads; null until one of them stores a value.
	 */
	private static String cacheDeviceMacAddress = null;

	/**
	 * Tries in order: the cache; a fixed fallback string when context is null; the value persisted
	 * under "constant-mac-address"; on Android M and later a new random UUID, committed
	 * synchronously; below M, the chosen interface's hardware address, colon-separated or bare hex
	 * per wellFormattedAddr. The fallback is returned uncached when WiFi is off or nothing was
	 * found, so a later call retries.
	 */
	@SuppressLint("ApplySharedPref")
	public static String getDeviceMacAddress(final Context context, final boolean wellFormattedAddr) {

		/* The device MAC-Address may change, so a constant value is kept and stored as the reference ID */

		if (cacheDeviceMacAddress != null) { // use cache if possible
			return cacheDeviceMacAddress;
		}

		if (context == null)
			return "0123456789abcdef";

		SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("macaddress", Context.MODE_PRIVATE);
		cacheDeviceMacAddress = sharedPreferences.getString("constant-mac-address", null);

		if (cacheDeviceMacAddress == null) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				cacheDeviceMacAddress = UUID.randomUUID().toString();
				sharedPreferences.edit().putString("constant-mac-address", cacheDeviceMacAddress).commit();
			}
			else {
				try {
					WifiManager wifimanager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

					if (wifimanager == null || !wifimanager.isWifiEnabled())
						return "0123456789abcdef";

					NetworkInterface networkInterface = selectNetworkInterface();

					if (networkInterface != null) {
						if (wellFormattedAddr)
							cacheDeviceMacAddress = getWellFormatMacAddress(networkInterface);
						else
							cacheDeviceMacAddress = getPhysicalAddress(networkInterface);
						if (cacheDeviceMacAddress != null)
							sharedPreferences.edit().putString("constant-mac-address", cacheDeviceMacAddress).commit();
					}
				}
				catch (Exception ignored) {
				}
			}
		}

		if (cacheDeviceMacAddress == null)
			return "0123456789abcdef";

		Log.i("MAC", "CP.getDeviceMacAddress: MAC-ADDRESS: " + cacheDeviceMacAddress);

		return cacheDeviceMacAddress;
	}

	/**
	 * Rejects null, values starting with the fallback string that getDeviceMacAddress returns, and
	 * anything of four characters or fewer; "0a:1b" (length 5) passes.
	 */
	public static boolean isMacAddressReady(String macAddress) {
		return macAddress != null && !macAddress.startsWith("0123456789abcdef") && macAddress.length() > 4;
	}

	/**
	 * Keeps interfaces that getNetworkAddress accepts and returns the first point-to-point one as
	 * soon as it is seen. Otherwise it returns the first accepted one in enumeration order, or
	 * null when none qualifies or enumeration fails.
	 */
	@Nullable
	private static NetworkInterface selectNetworkInterface() {
		List<NetworkInterface> filterInterfaces = new ArrayList<>();

		try {
			Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();

			while (list.hasMoreElements()) {

				NetworkInterface networkInterface = list.nextElement();
				if (getNetworkAddress(networkInterface) != null) {

					filterInterfaces.add(networkInterface);

					// prefer a point-to-point interface
					if (networkInterface.isPointToPoint())
						return networkInterface;
				}
			}

			// choose the first one
			if (!filterInterfaces.isEmpty())
				return filterInterfaces.get(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the first IPv4 address of an interface that is up and not loopback; null for
	 * loopback, down or IPv6-only interfaces, or on error.
	 */
	@Nullable
	private static Inet4Address getNetworkAddress(NetworkInterface networkInterface) {
		try {
			if (!networkInterface.isLoopback() && networkInterface.isUp() && networkInterface.getInterfaceAddresses() != null) {

				Enumeration<InetAddress> list = networkInterface.getInetAddresses();

				while (list.hasMoreElements()) {

					InetAddress tmp = list.nextElement();

					if (Inet4Address.class.isAssignableFrom(tmp.getClass())) {
						return (Inet4Address)tmp;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Hex-encodes the hardware address in lower case with no separators, e.g. {0x0A, 0xFF} gives
	 * "0aff". Masking with 0xFF maps negative bytes to 0 to 255, and one-digit values get a
	 * leading zero. With no hardware address it returns the default Bluetooth adapter's address.
	 */
	@SuppressLint("HardwareIds")
	private static String getPhysicalAddress(NetworkInterface networkInterface) {
		String result = "";
		try {
			if (networkInterface.getHardwareAddress() != null) {

				for (int i = 0; i < networkInterface.getHardwareAddress().length; i++) {

					String b = Integer.toHexString(networkInterface.getHardwareAddress()[i] & 0xFF);
					if (b.length() < 2)
						b = '0' + b;
					result += b;
				}

				return result;
			}
		}
		catch (SocketException e) {
			e.printStackTrace();
		}

		return BluetoothAdapter.getDefaultAdapter().getAddress();
	}

	/**
	 * Same encoding as getPhysicalAddress but with a colon before every pair after the first, so
	 * {0x0A, 0xFF} gives "0a:ff"; the same Bluetooth fallback applies.
	 */
	@SuppressLint("HardwareIds")
	public static String getWellFormatMacAddress(NetworkInterface networkInterface) {

		String result = "";

		try {

			if (networkInterface.getHardwareAddress() != null) {

				for (int i = 0; i < networkInterface.getHardwareAddress().length; i++) {

					String b = Integer.toHexString(networkInterface.getHardwareAddress()[i] & 0xFF);
					if (b.length() < 2)
						b = '0' + b;
					if (result.length() > 0)
						result += ":";
					result += b;
				}

				return result;
			}
		}
		catch (SocketException e) {
			e.printStackTrace();
		}

		return BluetoothAdapter.getDefaultAdapter().getAddress();
	}
}
