/*
 * Static helpers shared across screens. Prices move as integer cents with -1 meaning "none":
 * parsePrice turns server or input text into cents, formatPrice turns cents back into text, and
 * priceLevel compares cents with the 95 price held in AppData. Favourites are a string map stored
 * as URL-encoded key=value pairs through serializeMap and parseMap. The filter is an int bitmask
 * whose service bits filterCode turns into the server's keys. Several helpers read the AppData
 * singleton, so their results follow whatever parameters and settings it holds at the time.
 */
package web.fulltank.comm.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import web.fulltank.comm.MainApplication;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.GasStation;

/**
 * Shared helpers: preference readers, the favourites map, filter bits, prices, station titles,
 * time spans, location choice, navigation and small view setup.
 */
public class CommonUtils {

	/**
	 * Server keys of the station services, indexed by filter bit. Bit 0 (favourites) and bit 7
	 * (all) are no service.
	 */
	private static final String[] SERVICE_KEYS = { "", "CLOSED_SHABBAT", "OPEN_NOW", "HAS_TIRE_REPAIR", "HAS_MECHANIC",
			"HAS_WASH", "HAS_RESTAURANT", "", "HAS_STORE" };

	/** The filter mask of a fresh install: only bit 7 ("all") set, so no filter is in force. */
	public static final int ALL_STATIONS = 1 << 7;

	/** The server writes update times in this form, in the device's time zone. */
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * These readers hand straight to SharedPreferences, which returns the default when the key is
	 * absent.
	 */
	public static int readInt(SharedPreferences pref, String key, int defaultValue) {
		return pref.getInt(key, defaultValue);
	}

	public static long readLong(SharedPreferences pref, String key, long defaultValue) {
		return pref.getLong(key, defaultValue);
	}

	public static String readString(SharedPreferences pref, String key, String defaultValue) {
		return pref.getString(key, defaultValue);
	}

	public static boolean readBoolean(SharedPreferences pref, String key, boolean defaultValue) {
		return pref.getBoolean(key, defaultValue);
	}

	/**
	 * Reads the form written by serializeMap: "key=value" pairs joined by "&", each part
	 * URL-encoded, so any text survives the round trip.
	 */
	public static HashMap<String, String> parseMap(String serialized) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Null gives an empty map. Empty text gives one as well, since it would only yield a
		// fragment without '='.
		if (serialized == null || serialized.length() == 0)
			return map;
		for (String pair : serialized.split("&")) {
			int eq = pair.indexOf('=');
			// Fragments without '=' are skipped. Splitting at the first '=' is enough because
			// encoding turns any '=' inside a key or value into %3D.
			if (eq < 0)
				continue;
			// If a key repeats, the later pair overwrites the earlier one.
			map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return map;
	}

	public static String serializeMap(HashMap<String, String> map) {
		StringBuilder builder = new StringBuilder();
		// The pairs follow HashMap iteration order, so equal maps can serialize in different
		// orders but parse back to the same map.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (builder.length() > 0)
				builder.append('&');
			builder.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return builder.toString();
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch only turns the checked exception into an
			// unchecked one.
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Toggles one bit of the mask.
	 */
	public static int toggleFlag(int mask, int bit) {
		// For example, mask 128 with bit 2 gives 132, and toggling bit 2 again gives 128.
		return mask ^ (1 << bit);
	}

	public static boolean isFlagSet(int mask, int bit) {
		// Shifts the wanted bit to position 0 and keeps only that bit; bit 7 of ALL_STATIONS reads
		// as true.
		return ((mask >> bit) & 1) == 1;
	}

	/**
	 * The services the filter mask asks for, as the server's keys joined by "-". An empty string
	 * asks for no service.
	 */
	public static String filterCode(int mask) {
		String code = "";
		// Walks bits 0 to 8. Bits 0 and 7 have empty keys and never add text. For example,
		// (1<<2)|(1<<5)|ALL_STATIONS gives "OPEN_NOW-HAS_WASH".
		for (int bit = 0; bit < SERVICE_KEYS.length; bit++) {
			if (SERVICE_KEYS[bit].length() != 0 && isFlagSet(mask, bit))
				code += (code.length() == 0 ? "" : "-") + SERVICE_KEYS[bit];
		}
		return code;
	}

	/**
	 * Extra query text that limits a station search to the favourite station ids.
	 */
	public static String mapToQuery(HashMap<String, String> favorites) {
		String ids = "";
		// Ids are URL-encoded and joined by '-'. An empty map still yields "&FAVORITES=" with no
		// ids after it.
		for (String id : favorites.keySet())
			ids += (ids.length() == 0 ? "" : "-") + encode(id);
		return "&FAVORITES=" + ids;
	}

	/**
	 * Server price text to cents; -1 when there is no price. As in the price dialog, a value of 100
	 * or more is already in cents, so "7.12" and "712" both give 712.
	 */
	public static int parsePrice(String text) {
		double value = parseDouble(text);
		// Empty, unreadable, zero and negative text all reach this -1 case, because parseDouble
		// returns -1 for the first two.
		if (value <= 0)
			return -1;
		if (value >= 100)
			return (int) Math.round(value);
		// Rounding rather than truncating keeps 7.12 × 100, which is not exact in binary, from
		// becoming 711.
		return (int) Math.round(value * 100.0);
	}

	/**
	 * Cents as currency text, e.g. 712 gives "7.12". A missing price (-1) shows as "-.--" on a
	 * display and as empty text in an input.
	 */
	public static String formatPrice(int cents, boolean display) {
		if (cents < 0)
			return display ? "-.--" : "";
		// Locale.US keeps a dot as the decimal mark whatever the device language. For example, 5
		// cents gives "0.05".
		return String.format(Locale.US, "%.2f", cents / 100.0);
	}

	/**
	 * 0 below the server's reference price, 2 above it, 1 at it or when either price is unknown.
	 */
	public static int priceLevel(int cents) {
		int reference = getReferencePrice();
		// With a reference of 712, for example, 689 gives 0, 712 gives 1 and 718 gives 2.
		if (cents <= 0 || reference <= 0 || cents == reference)
			return 1;
		return cents < reference ? 0 : 2;
	}

	/**
	 * Spaces are ignored. Empty text means no value and, like unreadable text, gives -1.
	 */
	public static Double parseDouble(String text) {
		if (text == null)
			return -1.0;
		// A comma is read as the decimal point, so "7,12" gives 7.12. Text such as "1,000.5"
		// becomes "1.000.5", which is unreadable and gives -1.
		String plain = text.replace(" ", "").replace(',', '.');
		if (plain.length() == 0)
			return -1.0;
		try {
			return Double.valueOf(plain);
		} catch (NumberFormatException e) {
			return -1.0;
		}
	}

	public static int parseInt(String text) {
		try {
			// Anything Integer.parseInt rejects after trimming, such as "12a", gives -1.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * A decimal number, spaces ignored. Empty text counts, since it stands for "no value".
	 */
	public static boolean isNumeric(String text) {
		if (text == null)
			return false;
		// Accepts an optional minus sign followed by digits with an optional fraction ("7", "7.",
		// "7,12") or by a bare fraction (".5"). The whole group is optional, which is why ""
		// matches.
		return text.replace(" ", "").matches("(-?(\\d+([.,]\\d*)?|[.,]\\d+))?");
	}

	public static double roundToCents(double value) {
		// For example, 275.604 gives 275.6, and halves round up through Math.round.
		return Math.round(value * 100.0) / 100.0;
	}

	/**
	 * The server's 95 price in cents, -1 until the general parameters are loaded.
	 */
	public static int getReferencePrice() {
		// Goes through parsePrice, so "7.12" and "712" both give 712, while a null or empty value
		// gives -1.
		return parsePrice(AppData.getInstance().petrol95);
	}

	public static String getCurrencySymbol(Context context) {
		String country = AppData.getInstance().country;
		// Any country text containing "US" picks the dollar sign; anything else, null included,
		// picks the shekel sign.
		return (country != null && country.contains("US")) ? "$" : "₪";
	}

	/**
	 * Company and station name, as the rows and dialogs show a station.
	 */
	public static String getStationName(GasStation station) {
		// A missing part counts as empty, and trim drops the spare space, so a station with only a
		// company shows just the company.
		return ((station.company == null ? "" : station.company) + " " + (station.name == null ? "" : station.name)).trim();
	}

	/**
	 * Milliseconds from a server timestamp to now; 0 when the text cannot be read.
	 */
	public static long millisSince(String timestamp) {
		try {
			// A new formatter is built on each call and parses in the device's default time zone.
			// A timestamp later than now gives a negative result.
			return System.currentTimeMillis() - new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).parse(timestamp).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Names the largest whole unit of an age whose units are running totals.
	 */
	public static String formatTimeAgo(Context context, long months, long days, long hours, long minutes, long seconds) {
		// The units are tested from the largest down. For example, months 0, days 3 and hours 75
		// read "Updated 3 days ago".
		if (months > 0)
			return "Updated " + months + " months ago";
		if (days > 0)
			return "Updated " + days + " days ago";
		if (hours > 0)
			return "Updated " + hours + " hours ago";
		if (minutes > 0)
			return "Updated " + minutes + " minutes ago";
		return "Updated " + seconds + " seconds ago";
	}

	/**
	 * A fix replaces the held one when there is none, when it is over two minutes newer, or when
	 * it is not older and not less accurate.
	 */
	public static boolean isBetterLocation(Location current, Location candidate) {
		if (current == null)
			return true;
		// Positive when the candidate is newer than the held fix.
		long newer = candidate.getTime() - current.getTime();
		// A gap of more than two minutes decides on its own: a much newer fix always wins and a
		// much older one always loses, whatever their accuracy.
		if (newer > 2 * 60 * 1000)
			return true;
		if (newer < -2 * 60 * 1000)
			return false;
		// A smaller accuracy radius is better. For example, a fix 30 s older at 10 m replaces one
		// at 20 m. At equal accuracy the candidate wins only if it is not older.
		if (candidate.getAccuracy() < current.getAccuracy())
			return true;
		return newer >= 0 && candidate.getAccuracy() == current.getAccuracy();
	}

	/**
	 * Starts navigation to the point: Waze for app 0, Google navigation otherwise. Toast 23 or 24
	 * tells that the app could not be opened.
	 */
	public static void navigateTo(Context context, int navigationApp, String latitude, String longitude) {
		// Any app number other than 0 selects Google navigation.
		String uri = (navigationApp == 0) ? "waze://?ll=" + latitude + "," + longitude + "&navigate=yes"
				: "google.navigation:q=" + latitude + "," + longitude;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			// FLAG_ACTIVITY_NEW_TASK lets the call start navigation from a context that is not an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastMessages.showMessageById(context, navigationApp == 0 ? 23 : 24);
		}
	}

	public static void openStorePage(Context context, String packageName) {
		try {
			// The market: scheme opens the store app first; when no app handles it, the web page
			// is opened instead.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
	 * Turns a row's view to the language's reading direction.
	 */
	public static void mirrorView(View view) {
		MainApplication.applyLayoutDirection(view);
	}

	/**
	 * Aligns an empty input with the language's reading direction.
	 */
	public static void setupInput(EditText field) {
		// Language 1 aligns to the right and every other language to the left.
		field.setGravity(AppData.getInstance().settings.language == 1 ? Gravity.RIGHT : Gravity.LEFT);
	}

	public static void applyTypeface(TextView view) {
		view.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * What the login sends as the password: its SHA-1 in hex.
	 */
	public static String encodePassword(String password) {
		try {
			// Any failure from the hash helper is rethrown as an unchecked IllegalStateException.
			return Sha1Util.sha1Hex(password);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the text to a file of the app's own files directory.
	 */
	public static void writeFile(String name, String content) {
		// try-with-resources closes the stream on both paths, and MODE_PRIVATE replaces any
		// earlier content. A write failure is only logged, so the caller sees no error.
		try (FileOutputStream out = MainApplication.appContext.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e("CommonUtils", "Cannot write " + name, e);
		}
	}
}
