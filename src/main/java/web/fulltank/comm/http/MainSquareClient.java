/*
 * Talks to one HTTP endpoint for a fuel-price app. It fetches general parameters, a plist config,
 * the company list and nearby stations, and it sends price updates, ratings and login requests.
 * Most results go into the shared AppData singleton rather than into return values, so callers
 * read prices, icon maps, ad tracks, company names, fuel names and the price mode from there
 * afterwards. loadGeneralParams must succeed before getStations or downloadSplash can rely on that
 * state, and both call it first. It runs the plist parse and loadCompanies in turn and sets
 * AppData.ready only when every step passes; every call here waits for its response, and in
 * several methods a plain ok body means failure.
 */
package web.fulltank.comm.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import web.fulltank.comm.R;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.PushSettings;

public class MainSquareClient {

	/**
	 * Shared by every request in this class; built once per instance from the same context.
	 */
	private HttpHelper http;

	/**
	 * Public value with no meaning defined here; updatePrices sets it to 9 just before sending,
	 * and nothing in this class reads it or resets it.
	 */
	public int updateStatus = 0;
	/**
	 * Used for resources, string lookups and the private SharedPreferences where requestUid saves
	 * the UID.
	 */
	private Context context;

	public MainSquareClient(Context context)
	{
		this.context = context;
		http = new HttpHelper(context);
	}

	/**
	 * Reads the value through JSONObject.getString, which turns numbers and booleans into text,
	 * then applies toBoolean; so JSON true, "1" and 1 all give true, while a missing key or a JSON
	 * error gives defaultValue. A key that is present with an empty string gives false, not the
	 * default.
	 */
	private boolean getBoolean(JSONObject item, String varName, boolean defaultValue)
	{
		if (!item.has(varName))
			return defaultValue;
		try {
			String tmp = item.getString(varName);
			return toBoolean(tmp);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns an empty string, never null, for a missing key or a failed read, which lets callers
	 * test length() directly.
	 */
	private String getString(JSONObject item, String varName)
	{
		if (!item.has(varName))
			return "";
		try {
			return item.getString(varName);
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Returns 0 for a missing key or a value JSONObject.getInt cannot coerce; a numeric string
	 * such as "12" still gives 12, so absent and zero look the same to callers.
	 */
	private Integer getInteger(JSONObject item, String varName)
	{
		if (!item.has(varName))
			return 0;
		try {
			return item.getInt(varName);
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * Same pattern as getInteger, giving 0.0 when the key is missing or its value is not numeric.
	 */
	private Double getDouble(JSONObject item, String varName)
	{
		if (!item.has(varName))
			return 0.;
		try {
			return item.getDouble(varName);
		} catch (JSONException e) {
			return 0.;
		}
	}

	/**
	 * Null passes through, and string concatenation then writes it into the URL as the text null.
	 * Every Java platform must support UTF-8, so the catch only satisfies the checked exception.
	 */
	private static String encodeParam(String value)
	{
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The order of tests matters: any text containing the digit 0 is false before the 1 test runs,
	 * so "10" gives false and "1" gives true. Text without those digits falls back to a
	 * case-insensitive search for true, then false, and anything else is false.
	 */
	private Boolean toBoolean(String tmp)
	{
		if (tmp == null)
			return false;
		if (tmp.length() == 0)
			return false;
		if (tmp.contains("0"))
			return false;
		if (tmp.contains("1"))
			return true;
		if (tmp.toLowerCase().contains("true"))
			return true;
		if (tmp.toLowerCase().contains("false"))
			return false;
		return false;
	}

	// General Params

	public boolean loadGeneralParams()
	{
		// Once a full load has succeeded, later calls return at once; until then every call
		// repeats the whole chain below, because any failure returns false without setting ready.
		if (AppData.getInstance().ready)
			return true;

		String line;
		try {
			// The body is expected to be a JSON array whose first object carries the four fields
			// read below.
			URI postURL = new URI("https://server.example/mainsquare?NOGLE=YOUR_NOGLE_KEY&ACTION=READ&DATATYPE=3");
			HttpResponse response = http.get(postURL);

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.e("- GEN PARAMS:", "Error Reading Response");
				return false;
			}
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				Log.e("- GEN PARAMS:", "STATUS not 200");
				return false;
			}
			// readStream joins all lines without separators, so the body must parse as one string.
			line = readStream(responseEntity.getContent());

		} catch (Throwable ex) {
			Log.e("- GEN PARAMS:", "General Exc"); ex.printStackTrace();
			return false;
		}

		try {
			// Only the first array element is used; getString throws for a missing field, and the
			// catch below turns that into a false return.
			JSONObject jsonObject = new JSONArray(line).getJSONObject(0);
			AppData.getInstance().petrol95 = jsonObject.getString("PETROL95");
			AppData.getInstance().servicePrice = jsonObject.getString("SERVICE_PRICE");
			AppData.getInstance().configUrl = jsonObject.getString("CONFIG_URL");
			AppData.getInstance().country = jsonObject.getString("COUNTRY");
			Log.i("GENERAL PARAMS: ", line);

			// configUrl must be set before this call and before getPlist, because the plist path
			// and every icon URL built in parseIconsDict start with it.
			AppData.loadLocalIcons(context, AppData.getInstance().configUrl);

			// The plist fills the icon caches and the ad tracks
			if (getPlist(AppData.getInstance().configUrl + "/config/config463.plist") == null) {
				Log.e("GEN PARAMS AND PLIST FAILURE", "FAILURE - NOT INITIALIZED");
				return false;
			}
			// getPlist returns a parser even when parsing stopped early, so these checks are what
			// catch a plist whose ad sections were missing or rejected; the interstitial track is
			// not required.
			if (AppData.getInstance().bannerAdTracks == null) {
				Log.e("GEN PARAMS AND PLIST FAILURE", "Banner Ad Track Not Found");
				return false;
			}
			if (AppData.getInstance().splashAdTracks == null) {
				Log.e("GEN PARAMS AND PLIST FAILURE", "Splash Ad Track Not Found");
				return false;
			}
			// Companies load last, and loadCompanies passes only with at least 10 valid entries.
			if (!loadCompanies()) {
				Log.i("GEN PARAMS AND PLIST FAILED", "BAD COMPANIES");
				return false;
			}
			Log.i("GEN PARAMS AND PLIST COMPLETED OK", "OK");
			// ready is set only here, after every step above has passed.
			AppData.getInstance().ready = true;
		} catch (Exception ex) {
			Log.e("GEN PARAMS EXCEPTION:", "EXCEPTION"); ex.printStackTrace();
			return false;
		}

		Log.i("GEN PARAMS COMPLETED AND PLIST OK", "OK");
		return true;
	}

	/**
	 * Builds a station query, parses the JSON reply into GasStation objects and assigns each one a
	 * display section. Returns null when the request or the top-level JSON fails, and an empty
	 * list when the server answers ok. fuelType indexes a four-entry array, so a value outside
	 * 0..3 throws before any request is made.
	 */
	public ArrayList<GasStation> getStations
	(String lat, String lon, String radius, boolean sortByDistance, int fuelType,
			String stationServices,
			long selectedCompanies, int stationsInList,
			HashMap<String, String> favorites,
			String searchText, String phoneLanguage)
	{
		// The result is ignored: the request goes ahead even if the load failed, and country and
		// the icon caches used below then keep whatever they held before.
		loadGeneralParams();

		String[] fuelNames = new String[] { "95", "100", "98", "200" };

		String fuelName = fuelNames[fuelType];

		// Only the first two fuel codes take a service suffix; for example fuelType 0 with
		// serviceType 2 sends FUELTYPE=952, while serviceType 0 keeps 95.
		if (fuelType < 2) {
			Integer serviceType = AppData.getInstance().settings.serviceType;
			if (serviceType > 0)
				fuelName = fuelName + serviceType.toString();
		}

		String favoritesParam = "";

		// The favorites query is appended right after RADIUS with no separator added here.
		if (favorites != null) {
			favoritesParam = CommonUtils.mapToQuery(favorites);
		}

		// selectedCompanies is a bit mask in which bit i means company id i (1..63), matching the
		// slots loadCompanies fills; bit 0 is never sent, and masks 0 and 1 mean no company
		// filter.
		int companyCount = 0;
		// Companies
		if (selectedCompanies == 0 || selectedCompanies == 1)
			companyCount = 0;
		else {
			// Counts the set bits from 1 to 63; the count only decides whether the COMPANIES
			// parameter is written at all.
			for (int i = 1; i < 64; i++) {
				if (((selectedCompanies >> i) & 1) == 1) {
					companyCount++;
				}
			}
		}

		String companiesParam = "";
		if (companyCount > 0) {
			// Joins the ids in ascending order with dashes; for example a mask of 10 (bits 1 and
			// 3) gives &COMPANIES=1-3, and a mask of 3 gives &COMPANIES=1.
			for (int i = 1; i < 64; i++) {
				// Add i to String if needed
				if (((selectedCompanies >> i) & 1) == 1) {
					if (companiesParam.length() == 0) {
						companiesParam = "&COMPANIES=" + i;
					} else {
						companiesParam = companiesParam + "-" + i;
					}
				}
			}
		}

		// Compile Request
		String madeURL = "";

		// Non-empty search text switches to the address query, which drops location, radius,
		// filters and UID; the encoded text is added further down.
		if ((searchText != null) && !searchText.isEmpty()) {
			// Just Return the Stations List That Match the search filter, dont
			// bother with GPS or anything else

			madeURL = "https://server.example/mainsquare?NOGLE=YOUR_NOGLE_KEY&ACTION=READ&DATATYPE=1";

		} else {
			// Basic GPS Search

			String units;
			// A setting of 1 means imperial; every other value falls back to metric.
			if (AppData.getInstance().settings.unitsOfMeasurement == 1)
				units = "imperial";
			else
				units = "metric";

			int login_type = AppData.getInstance().settings.loginType;

			madeURL =
				"https://server.example/mainsquare?NOGLE=YOUR_NOGLE_KEY&ACTION=READ&DATATYPE=1&LATITUDE=" + lat + "&LONGITUDE=" + lon;
			madeURL =
				madeURL + "&RADIUS=" + radius + favoritesParam + companiesParam + "&ATTRIBUTES=" + stationServices +
					"&FUELTYPE=" + fuelName + "&SORTBYDIST=" + (sortByDistance ? "TRUE" : "FALSE") +
					"&NOFSTATIONS=" + stationsInList;
			madeURL = madeURL + "&LAN=" + phoneLanguage + "&UNITS=" + units;

			// Login type and UID are sent only when a UID is known.
			if (AppData.getInstance().identifier != null) {
				madeURL = madeURL + "&LOGIN_TYPE=" + login_type + "&UID=" + AppData.getInstance().identifier;
			}
		}

		try {

			// Only searchText is URL-encoded here; location and the other values above go into the
			// URL as given.
			if (searchText != null && !searchText.isEmpty())
				madeURL = madeURL + "&ADDRESS=" + URLEncoder.encode(searchText, "UTF-8");

		} catch (UnsupportedEncodingException e) {

			Log.e("Unsupported Encoding", "Exception: " + e.getMessage());

		}

		Log.i("- GetStations: ", madeURL);

		if (AppData.getInstance().country.contains("US")) {
			fuelNames[0] = "Reg";
			fuelNames[1] = "Mid";
			fuelNames[2] = "Pre";
			fuelNames[3] = "Diesel";
		}

		URI postURL;
		String line = "";
		try {

			// Any failure from here to the end of reading, including a bad URI, returns null
			// rather than an empty list.
			postURL = new URI(madeURL);
			HttpResponse response = http.get(postURL);

			if (response.getStatusLine().getStatusCode() != 200) {

				Log.e("Get Stations", "Error code  " + response.getStatusLine().getStatusCode());

				return null;
			}
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {

				return null;
			}
			line = readStream(responseEntity.getContent());

			Log.i("Get Stations", line);

		} catch (Throwable ex) {

			Log.e("Get Stations 10", "Exception: " + ex.getMessage());

			return null;
		}

		ArrayList<GasStation> result = new ArrayList<GasStation>();

		// A body of ok, in any case, is treated as no data: the result stays empty and no
		// analytics event is sent.
		if (!line.toLowerCase().equals("ok")) {
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(line);
			} catch (Throwable e) {

				Log.e("Get Stations 20", "Exception: " + e.getMessage());

				return null;
			}
			int length = jsonArray.length();
			// Each element is checked in turn. A missing id, LOCATION block, coordinate, name,
			// address or driving distance skips that station silently, and any exception skips it
			// with a log.
			for (int i = 0; i < length; i++) {
				GasStation gasStation;
				JSONObject jsonObject;
				try {
					gasStation = new GasStation();
					jsonObject = jsonArray.getJSONObject(i);
					gasStation.id = getString(jsonObject, "m_id");
					if (gasStation.id.length() == 0)
						continue;
					if (!jsonObject.has("LOCATION"))
						continue;
					// jsonObject switches to the nested LOCATION object for the coordinates and is
					// set back to the station object below; every later read depends on that
					// reset.
					jsonObject = jsonObject.getJSONObject("LOCATION");
					gasStation.longitude = getString(jsonObject, "longitude");
					gasStation.latitude = getString(jsonObject, "latitude");
					if (gasStation.longitude.length() == 0 || gasStation.latitude.length() == 0)
						continue;
					jsonObject = jsonArray.getJSONObject(i);
					gasStation.name = getString(jsonObject, "NAME");
					if (gasStation.name.length() == 0)
						continue;
					String add = getString(jsonObject, "ADDRESS");
					if (add.length() == 0)
						continue;
					// Collapses each run of spaces, tabs and newlines into one space and drops
					// leading whitespace; for example "  Main\n\tSt " becomes "Main St " with one
					// trailing space kept.
					gasStation.address = "";
					boolean space = true;
					for (int j = 0; j < add.length(); j++) {
						if (add.charAt(j) == '\n' || add.charAt(j) == '\t' || add.charAt(j) == ' ') {
							if (!space) {
								gasStation.address = gasStation.address + " ";
								space = true;
							}
						} else {
							gasStation.address = gasStation.address + add.charAt(j);
							space = false;
						}
					}
					gasStation.phone = getString(jsonObject, "PHONE");
					gasStation.company = getString(jsonObject, "COMPANY");
					// On API levels below 11, a company named ten, in any case, is replaced by a
					// fixed replacement name.
					if (Build.VERSION.SDK_INT < 11)
					{
						if (gasStation.company.equalsIgnoreCase("ten"))
							gasStation.company = "טן";
					}
					gasStation.drivingDistance = getString(jsonObject, "DRIVING_DISTANCE");
					if (gasStation.drivingDistance.length() == 0)
						continue;
					gasStation.distance = getDouble(jsonObject, "DISTANCE");
					gasStation.companyId = getString(jsonObject, "COMPANYID");
					// Each row lists up to three service variants of one fuel; empty keys mark
					// slots that have no price field, and getString then yields an empty string
					// for them.
					String[][] priceKeys = {
							{ "PETROL95I", "PETROL95FS", "PETROL95CASH" }, // PETROL95
							{ "DIESELI", "DIESELFS", "DIESELCASH" }, // DIESEL
							{ "PETROL98I", "", "" }, // PETROL98
							{ "GASI", "", "" }
					}; // GAS

					// The first element decides AppData.mode and the fuel names for the whole
					// list, so it must run before the mode test below. If that element is skipped
					// earlier, the mode left from a previous call is used.
					if (i == 0)
						loadFuelNames(jsonObject);

					// Mode 0 reads a fixed grid of price fields gated by
					// PushSettings.fuelServices, so disabled slots get parsePrice of an empty
					// string.
					if (AppData.getInstance().mode == 0)
					{
						// Prices per fuel and service type, only where allowed
						for (int j = 0; j < 4; j++) {
							for (int k = 0; k < 3; k++) {
								String p = "";
								if (PushSettings.fuelServices[j][k])
									p = getString(jsonObject, priceKeys[j][k]);
								gasStation.prices[j][k] = CommonUtils.parsePrice(p);
							}
						}
					}
					else
					{
						// Fuel Service Pricing

						// Check Latest Dedicated Price List Information

						if (jsonObject.has("PRICE_LIST")) {

							try {
								JSONArray pricelist = jsonObject.getJSONArray("PRICE_LIST");
								// Takes at most the first four list entries, in list order, into
								// column 0 only. The dot is stripped before parsing, so "6.45" is
								// passed as "645". A non-string value throws ClassCastException,
								// which the outer catch handles by skipping the whole station.
								for (int j = 0; (j < pricelist.length() && j != 4); j++) {
									JSONObject item = pricelist.getJSONObject(j);
									String p = ((String) item.get("priceValue")).replace(".", "");
									gasStation.prices[j][0] = CommonUtils.parsePrice(p);
									gasStation.priceUpdateTimes[j] = (String) item.get("lastUpdated");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					gasStation.closedShabbat = getBoolean(jsonObject, "CLOSED_SHABBAT", false);
					gasStation.hasWash = getBoolean(jsonObject, "HAS_WASH", false);
					gasStation.hasStore = getBoolean(jsonObject, "HAS_STORE", false);
					gasStation.hasTireRepair = getBoolean(jsonObject, "HAS_TIRE_REPAIR", false);
					gasStation.hasRestaurant = getBoolean(jsonObject, "HAS_RESTAURANT", false);
					gasStation.hasMechanic = getBoolean(jsonObject, "HAS_MECHANIC", false);
					gasStation.open24Hours = getBoolean(jsonObject, "OPEN_24HOUR", false);
					gasStation.open7Days = getBoolean(jsonObject, "OPEN_7DAYS", false);
					// OPEN_NOW and SHOULD_SHOW_PRICES default to true when absent, unlike the
					// other flags.
					gasStation.openNow = getBoolean(jsonObject, "OPEN_NOW", true);

					gasStation.showPrices = getBoolean(jsonObject, "SHOULD_SHOW_PRICES", true);

					// The server's show-prices flag only counts in mode 2; modes 0 and 1 always
					// show prices.
					if (AppData.getInstance().mode != 2)
						gasStation.showPrices = true;

					gasStation.hours = getString(jsonObject, "HOURS");
					gasStation.hasGas = getBoolean(jsonObject, "HAS_GAS", false);
					gasStation.showPromotion = getBoolean(jsonObject, "SHOW_PREMIUM_PROMOTION", false);
					gasStation.promotionPlan = getInteger(jsonObject, "PROMOTION_PLAN");
					gasStation.promotionHeader = getString(jsonObject, "PROMOTION_HEADER");
					gasStation.promotionText = getString(jsonObject, "AD_TEXT");
					gasStation.lastUpdate = getString(jsonObject, "UPDATE");
					gasStation.currency = getString(jsonObject, "CURRENCY");
					gasStation.streetViewUrl = getString(jsonObject, "IMAGE_URL");
					String iconURL = getString(jsonObject, "ICON_URL");
					getString(jsonObject, "MAP_ICON_URL");
					// Without an icon URL the bundled default company icon is used. Otherwise
					// downloadImage serves the icon from its cache or fetches it, and may return
					// null.
					if (iconURL.length() == 0) {
						gasStation.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_icon_company_0);
					} else {
						gasStation.icon = downloadImage(iconURL);
					}
					gasStation.streetViewImage = null;
				} catch (Throwable ex) {

					Log.e("Get Stations 30", "Exception: " + ex.getMessage());
					ex.printStackTrace();

					continue;
				}
				result.add(gasStation);
			}

			// Assigns display sections from list order. A promoted station (non-empty header) gets
			// 0 if it starts a promoted run and 1 otherwise. A plain station gets 3, or 2 if it
			// directly follows a promoted one, which also ends the run. For example promo, promo,
			// plain, plain gives 0, 1, 2, 3, and plain, promo, plain gives 3, 0, 2.
			boolean isFirst = true;

			for (int j = 0; j < result.size(); j++) {
				GasStation gs = result.get(j);
				if (gs.promotionHeader == null || gs.promotionHeader.length() == 0)
				{
					// Just a Gasoline Station
					if (isFirst)
						gs.section = 3;
					else {
						gs.section = 2;
						isFirst = true;
					}
				} else {
					if (isFirst) {
						gs.section = 0;
						isFirst = false;
					} else
						gs.section = 1;
				}
				result.set(j, gs);
			}

			// Logs the request parameters, with the fuel code including any service suffix, only
			// when a station list was parsed.
			Map<String, String> parameters = new HashMap<String, String>();
			String location = lat + "," + lon;
			parameters.put("Radius", radius);
			parameters.put("SortType", sortByDistance ? "Distance" : "Price");
			parameters.put("FuelType", String.valueOf(fuelName));
			parameters.put("NumberOfStations", String.valueOf(stationsInList));
			parameters.put("Location", location);
			Analytics.logEventWithParams("StationsRequest", parameters);
		}

		return result;
	}

	/**
	 * Sets AppData.mode and the fuel name list from one station object. A PRICE_LIST makes mode 1
	 * and copies each entry's fuelType in order. A currency containing the sign tested below makes
	 * mode 0 with four fixed names. Anything else makes mode 2 with all names blank.
	 */
	public void loadFuelNames(JSONObject item)
	{
		// A fresh list of ten blank entries is built on every call, so set() works for indexes
		// 0..9; a PRICE_LIST longer than ten throws, is logged, and keeps the names written so
		// far.
		AppData.getInstance().fuelNames = new ArrayList<>();
		for (int k=0; k<10; k++)
			AppData.getInstance().fuelNames.add(k, "");

		if (item.has("PRICE_LIST"))
		{
			try {
				// mode is set to 1 before parsing, so it stays 1 even if reading the list fails.
				AppData.getInstance().mode = 1;
				JSONArray pricelist = item.getJSONArray("PRICE_LIST");
				for (int j = 0; (j < pricelist.length()); j++) {
					JSONObject fuel = pricelist.getJSONObject(j);
					String key = (String) fuel.get("fuelType");
					AppData.getInstance().fuelNames.set(j, key);
				}

			} catch (Throwable e) {
				Log.e("Get PetrolNames e", "Exception");
				e.printStackTrace();
			}

		}
		else if (getString(item, "CURRENCY").contains("₪"))
		{
			AppData.getInstance().mode = 0;
			AppData.getInstance().fuelNames.set(0, "95");
			AppData.getInstance().fuelNames.set(1, "סולר");
			AppData.getInstance().fuelNames.set(2, "98");
			AppData.getInstance().fuelNames.set(3, "גפ״מ");
		}
		else
			AppData.getInstance().mode = 2;
	}

	/**
	 * Registers an anonymous user, sending a fresh random UUID as the login string and the default
	 * locale's language code, then stores the returned UID through requestUid.
	 */
	public boolean createUid()
	{
		// Register using a random string and the device language

		String LANG = Locale.getDefault().getLanguage();
		String STRING = UUID.randomUUID().toString();

		String madeURL = "https://server.example/mainsquare?NOGLE=YOUR_NOGLE_KEY&ACTION=CREATE&DATATYPE=5&LOGIN_STRING=" + STRING + "&LANG=" + LANG;

		return requestUid(madeURL);
	}

	/**
	 * Shared by createUid and loginWithAccount. On success it sets AppData.identifier, saves it
	 * under uid in private preferences and resets the event tracker's start time to now. Request,
	 * status and parse failures return false before the identifier is touched.
	 */
	private boolean requestUid(String madeURL) {
		// Used by Login With Account and Register New User

		Log.i("Get UID: ", madeURL.replaceAll("(PWD|TOKEN)=[^&]*", "$1=***"));

		URI postURL;
		String line = "";
		try {

			postURL = new URI(madeURL);
			HttpResponse response = http.get(postURL);

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i("Get UID - Error ", null);

				return false;
			}
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				Log.i("Get UID - Not code 200", null);
				return false;
			}

			line = readStream(responseEntity.getContent());
			Log.i("Get UID", line);

		} catch (Throwable ex) {
			Log.i("Get UID - Exception 1", "");
			return false;
		}

		// A plain ok body signals failure for this endpoint; a success body is a JSON array.
		if (line.toLowerCase().equals("ok")) {
			// received OK which means failure
			Log.i("Get UID - ", "received OK which means failure");
			return false;
		}

		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(line);
		} catch (Throwable e) {
			Log.i("Get UID - Exception 2", line); e.printStackTrace();
			return false;
		}

		JSONObject jsonObject;
		try {
			jsonObject = jsonArray.getJSONObject(0);
			// A reply without UID stores an empty string, which still counts as success.
			AppData.getInstance().identifier = getString(jsonObject, "UID");

			SharedPreferences pref = context.getSharedPreferences("fulltank", Context.MODE_PRIVATE);
			// Save UID
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("uid", AppData.getInstance().identifier);
			// commit writes synchronously, so the UID is saved before this returns true.
			editor.commit();

			Calendar currentDate = Calendar.getInstance();
			EventTracker.getInstance().setStartTime(currentDate.getTimeInMillis());

		} catch (Throwable ex) {
			Log.e("Get UID Exception - wrong ID format", line);
			return false;
		}
		Log.d("DEV", "created new UID = " + AppData.getInstance().identifier);

		return true;
	}

	/**
	 * Fetches the company list into AppData.companyNames, a 64-slot list indexed by company id,
	 * with slot 0 holding the all-companies label. Entries with a non-numeric id, an id outside
	 * 1..63 or an empty name are skipped; a repeated id overwrites the earlier name and is counted
	 * again. Succeeds only when at least 10 entries were stored.
	 */
	public boolean loadCompanies()
	{
		String madeURL =
			"https://server.example/mainsquare?NOGLE=YOUR_NOGLE_KEY&ACTION=READ&DATATYPE=7";

		Log.i("Get Companies: ", madeURL);

		URI postURL;
		String line = null;
		try {
			postURL = new URI(madeURL);
			HttpResponse response = http.get(postURL);

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i("Get Companies - Error reading", null);
				return false;
			}
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				Log.i("Get Companies - Not 200", null);
				return false;
			}

			line = readStream(responseEntity.getContent());
			Log.i("Get Companies", line);

		} catch (Throwable ex) {
			Log.i("Get Companies - Exception 1", "" + line); ex.printStackTrace();
			return false;
		}

		if (line.toLowerCase().equals("ok")) {
			// received OK which means failure
			Log.i("Get Companies - received OK which means failure", line);
			return false;
		}
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(line);
		} catch (Throwable e) {
			Log.i("Get Companies - Exception 2", line); e.printStackTrace();
			return false;
		}
		JSONObject jsonObject;
		// The list is rebuilt on every call, so names from an earlier load are discarded even if
		// this one then fails.
		AppData.getInstance().companyNames = new ArrayList<String>();
		for (int k=0; k<64; k++)
			AppData.getInstance().companyNames.add(k, "");
		AppData.getInstance().companyNames.set(0, context.getString(R.string.allCompanies));
		int success=0;
		for (int i = 0; i < jsonArray.length(); i++) {

			try {
				jsonObject = jsonArray.getJSONObject(i);

				String numid = getString(jsonObject, "COMPANYID");
				int num;
				try {
					num = Integer.valueOf(numid);

					if (num < 1 || num > 63) {
						Log.e("Get Companies wrong ID", line);
						continue; // Wrong ID
					}
				}
				catch (Throwable e)
				{
					Log.e("Get Companies Exception", line);
					continue; // Wrong Format
				}

				String name = getString(jsonObject, "COMPANY");
				if (name.length() == 0)
				{
					Log.e("Get Companies Empty Name", line);
					continue; // Wrong Name
				}

				AppData.getInstance().companyNames.set(num, name);
				success++;

			} catch (Throwable ex) {
				Log.e("Get Companies Exception 3", line); ex.printStackTrace();
			}

		}

		if (success >= 10)
			return true;
		else
			return false;

	}

	// Update Prices

	public boolean updatePrices(String stationId, String loginId, String loginType, String[][] prices)
	{

		URI postURL;
		String line = "";
		boolean isOk = false;

		// Mode 0 sends the prices as query parameters in a GET; any other mode posts a JSON array.
		// In mode 0, prices must hold four rows of at least three non-null strings; otherwise each
		// of the four rows needs a non-null column 0.
		if (AppData.getInstance().mode == 0) {

			// (Old Mode)

			String[][] priceKeys =
			{ { "PETROL95", "PETROL95FS", "PETROL95CASH" }, { "DIESEL", "DIESELFS", "DIESELCASH" }, { "PETROL98", "", "" }, { "GAS", "", "" } };

			String madeURL =
				"https://server.example/mainsquare?NOGLE=YOUR_NOGLE_KEY&ACTION=UPDATE&DATATYPE=1&KEY=" + stationId;

			if (AppData.getInstance().identifier != null) {
				madeURL =
					madeURL + "&LOGIN_TYPE=" + AppData.getInstance().settings.loginType + "&UID=" + AppData.getInstance().identifier;
			}

			int i, j;
			// A slot is sent only when it is non-empty, enabled in PushSettings.fuelServices and
			// parses as a positive number. The original text is sent, so prices[0][0] "7.10" adds
			// &PETROL95=7.10. A bad number is logged and skipped.
			for (i = 0; i < 4; i++) {
				for (j = 0; j < 3; j++) {
					if (prices[i][j].length() == 0 || !PushSettings.fuelServices[i][j])
						continue;
					try {
						Double x = Double.valueOf(prices[i][j]);
						if (x > 0)
							madeURL = madeURL + "&" + priceKeys[i][j] + "=" + prices[i][j];
					} catch (Exception e) {
						Log.e("price exception: ", e.getMessage());
					}
				}
			}

			Log.i("UPDATE PRICES: ", madeURL);

			// Set to 9 just before the request goes out; nothing here changes it afterwards.
			updateStatus = 9;

			try {

				postURL = new URI(madeURL);
				HttpResponse response = http.get(postURL);

				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity responseEntity = response.getEntity();
					if (responseEntity != null) {
						line = readStream(responseEntity.getContent());
						Log.i("UPDATE PRICES RESPONSE: ", line);
						// ok means failure. Any other body counts as success when it contains the
						// character 0, so a body such as 10 also passes.
						if (line.toLowerCase().equals("ok")) {
							// received OK which means failure
							Log.i("Update Prices", "Response == OK which means failure");
							isOk = false;
						} else if (line.contains("0")) {
							isOk = true;
						} else
							isOk = false;
					} else {
						Log.i("Update Prices Response Failed", "Response Entity is null");
						isOk = false;
					}
				} else {
					Log.i("Update Prices Response Failed", "Resp not 200 Resp:" + response.getStatusLine().getStatusCode());
					isOk = false;
				}

			} catch (Throwable ex) {
				Log.i("Update Prices Response Failed", "Exception"); ex.printStackTrace();
				isOk = false;
			}
		} else

		{
			// Compile JSON (New Mode)

			String[] priceKeys =
			{ "reg", "mid", "pre", "diesel" };

			boolean firstTime = true;
			String fuelData = "[";

			int i;
			// Only column 0 of each row is sent. For example prices[0][0] "3.49" and prices[3][0]
			// "4.01" give two objects, reg with 3.49 and diesel with 4.01, separated by a comma.
			for (i = 0; i < 4; i++)
			{
				if (prices[i][0].length() == 0)
					continue;

				if (firstTime)
					firstTime = false;
				else
					fuelData = fuelData + ",";

				fuelData = fuelData +
					"{ " +
					"\"fuelType\": " + "\"" + priceKeys[i] + "\"" + ", " +
					"\"priceValue\": " + "\"" + prices[i][0] + "\"" +
					"}";

			}
			// With no non-empty price the method returns false without sending anything and
			// without touching updateStatus.
			if (firstTime)
				return false;

			fuelData = fuelData + "]";

			try
			{
				String madeURL =
					"https://server.example/mainsquare?" +
						"NOGLE=YOUR_NOGLE_KEY" +
						"&ACTION=UPDATE" +
						"&DATATYPE=1" +
						"&TEST=1" +
						"&KEY=" + stationId;

				Log.i("UPDATE PRICES: ", fuelData);

				// The JSON goes in the POST body; the URL carries only the action, a TEST flag and
				// the station key.
				HttpPost httppost = new HttpPost(madeURL);
				updateStatus = 9;

				HttpResponse response = http.postJson(httppost, fuelData);

				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity responseEntity = response.getEntity();
					if (responseEntity != null) {
						line = readStream(responseEntity.getContent());
						Log.i("UPDATE PRICES RESPONSE: ", line);
						if (line.toLowerCase().equals("ok")) {
							// received OK which means failure
							Log.i("Update Prices", "Response == OK which means failure");
							isOk = false;
						} else if (line.contains("0")) {
							isOk = true;
						} else
							isOk = false;
					} else {
						Log.i("Update Prices Response Failed", "Response Entity is null");
						isOk = false;
					}
				} else {
					Log.i("Update Prices Response Failed", "Resp not 200 Resp:" + response.getStatusLine().getStatusCode());
					isOk = false;
				}

			} catch (Throwable ex) {
				Log.i("Update Prices Response Failed", "Exception"); ex.printStackTrace();
				isOk = false;
			}
		}

		return isOk;

	}

	// Login

	// Returns the UID, or -1 on failure

	public String login(String user, String password)
	{
		// The password is encoded once and the same text is used for masking, so the replace below
		// matches exactly what went into the URL.
		String encodedPassword = encodeParam(password);
		String madeURL =
			"https://server.example/mainsquare?NOGLE=YOUR_NOGLE_KEY&ACTION=READ&DATATYPE=5&USER=" + encodeParam(user) + "&PWD=" + encodedPassword + "&UID=" + AppData.getInstance().identifier;

		Log.i("Login", "URL:" + madeURL.replace("&PWD=" + encodedPassword, "&PWD=***"));

		// The text -1 is returned on every failure path, including a body that is not an array or
		// has no UID field.
		String uid = "-1";

		URI postURL;
		String line = null;
		try {

			postURL = new URI(madeURL);
			HttpResponse response = http.get(postURL);

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i("Login Response", "error reading message");
				return uid;
			}
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				Log.i("Login Response", "status not 200");
				return uid;
			}

			line = readStream(responseEntity.getContent());

		} catch (Throwable ex) {
			Log.i("Login Response", "Exception"); ex.printStackTrace();
			return uid;
		}

		// readStream never returns null, so when the request succeeded the parse below always
		// runs.
		if (line == null)
			Log.i("Login Response", "Line is null");
		else
		{

			Log.i("Login Response:", "Line:" + line);

			try {
				JSONArray jsonArray = new JSONArray(line);
				JSONObject jsonObject = jsonArray.getJSONObject(0);

				uid = jsonObject.getString("UID");

			} catch (Exception ex) {
				Log.e("Login response:", "Exception in parsing"); ex.printStackTrace();
				return uid;
			}

			Log.i("Login Successful:", "UID:" + uid);
		}

		return uid;
	}

	/**
	 * Sends a rating as query parameters. The free text is encoded separately so an encoding
	 * failure can return false early. The other values go through encodeParam, and a null there is
	 * sent as the text null. Returns true as soon as a body is read, whatever the body says.
	 */
	public boolean sendRating(String version, int stars, String text, String USER_MAIL,
			String OS_VERSION, String HARDWARE, String LOCALE)
	{
		boolean ok = false;
		String s;
		try {
			s = URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return ok;
		}

		String madeURL =
			"https://server.example/mainsquare?NOGLE=YOUR_NOGLE_KEY&ACTION=READ&DATATYPE=6&VERSION=" + encodeParam(version) + "&STARS=" + stars + "&TEXT=" + s + "&USER_MAIL=" + encodeParam(USER_MAIL) +
				"&OS_VERSION=" + encodeParam(OS_VERSION) + "&HARDWARE=" + encodeParam(HARDWARE) + "&LOCALE=" + encodeParam(LOCALE);

		Log.i("Send rating", "URL:" + madeURL);

		URI postURL;
		String line = null;

		try {

			postURL = new URI(madeURL);
			HttpResponse response = http.get(postURL);

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i("Send Rating", "error reading message");
				return ok;
			}
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				Log.i("Send Rating", "status not 200");
				return ok;
			}

			line = readStream(responseEntity.getContent());
			Log.i("Send Rating", line);
			ok = true;
		} catch (Throwable ex) {
			Log.i("Send Rating", "Exception"); ex.printStackTrace();
			return ok;
		}

		return ok;
	}

	/**
	 * For method FB, updates the current UID with the external user id and token, which needs a
	 * UID already set; without one the request stays empty and is still passed to requestUid. Any
	 * other method performs a read with USER and PWD, sending the email argument as PWD. Both
	 * paths end in requestUid, which stores the returned UID.
	 */
	public boolean loginWithAccount(String fbToken, String method, String userName, String email)
	{
		String request = "";
		if (method.equals("FB")) {
			String currentIdentifier = AppData.getInstance().identifier;
			if (currentIdentifier != null && currentIdentifier.length() >0) {
				request = "https://server.example/mainsquare?NOGLE=YOUR_NOGLE_KEY&ACTION=UPDATE&DATATYPE=5&UID=" + currentIdentifier +
						"&LOGIN_TYPE=" + method + "&OTHER_USER_ID=" + encodeParam(userName) + "&TOKEN=" + encodeParam(fbToken);
			} else
				Log.e("UID is NULL", "");
		} else {
			request = "https://server.example/mainsquare?NOGLE=YOUR_NOGLE_KEY&ACTION=READ&DATATYPE=5&UID=" + AppData.getInstance().identifier +
					"&LOGIN_TYPE=" + method + "&USER=" + encodeParam(userName) + "&PWD=" + encodeParam(email);
		}

		return requestUid(request);
	}

	// Splash

	public Bitmap downloadSplash(int width, int height)
	{
		Bitmap splash = null;

		// Download General Parameters First!
		Log.i("Splash Download:", "Starting by Gen Params and Plist");
		// The splash URL depends on AppData state that only a completed load provides, so the
		// method gives up with null unless ready is set.
		loadGeneralParams();

		if (!AppData.getInstance().ready) {
			return splash;
		}

		Log.i("Splash Download:", "After Gen Params and Plist");

		// The URL is the main ad base plus the size and .png; for example 480 by 800 appends
		// 480x800.png.
		String madeURL = AppData.getInstance().getMainAdUrl() + width + "x" + height + ".png";
		Log.i("Splash Download URL:", madeURL);

		URI postURL;
		InputStream in = null;
		try {
			postURL = new URI(madeURL);
			HttpResponse response = http.get(postURL);

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i("Splash Download Failed:", "Error reading Resp");
				return splash;
			}
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				Log.i("Splash Download Failed:", "Not 200");
				return splash;
			}
			in = responseEntity.getContent();

		} catch (Throwable ex) {
			Log.i("Splash Download Failed", "Exception"); ex.printStackTrace();
			return splash;
		}

		try {

			// decodeStream returns null for data it cannot decode, so a reachable but invalid
			// image also yields null.
			Bitmap decoded = BitmapFactory.decodeStream(in);
			in.close();
			splash = decoded;

		} catch (Exception ex) {
			Log.i("Banner Download Decode Exception", "Decode Exception"); ex.printStackTrace();
		}

		return splash;
	}

	/**
	 * Fetches a bitmap through two AppData caches keyed by the full URL: iconCache holds decoded
	 * bitmaps and iconLoaded remembers outcomes. A URL marked false is never retried while those
	 * maps live, and a success fills both. A null response returns null without marking, so that
	 * URL is tried again next time. parseIconsDict calls this to preload config icons, and
	 * getStations calls it to attach station icons.
	 */
	public Bitmap downloadImage(String url) {
		// Cached Icon

		if (AppData.getInstance().iconCache.containsKey(url)) {
			// Used cached image
			Bitmap downloadedImage = AppData.getInstance().iconCache.get(url);
			return downloadedImage;
		}

		// image cant be downloaded

		if (AppData.getInstance().iconLoaded.containsKey(url)) {
			if (AppData.getInstance().iconLoaded.get(url) == false) {
				return null;
			}
		}

		URI postURL;
		HttpResponse response;
		try {
			postURL = new URI(url);
			response = http.get(postURL);
		} catch (Throwable e) {
			// something happened with the connection but we don't want to
			// screw up the application because of this
			Log.i("DNLD IMAGE - HTTP EXCEPTION: ", url); e.printStackTrace();
			AppData.getInstance().iconLoaded.put(url, false);
			e.printStackTrace();
			return null;
		}

		InputStream in;
		try {
			if (response == null) {
				// connection problem
				Log.i("DNLD IMAGE - FAILED - CONNECTION PROBLEM ", url);
				return null;
			}

			// 200-ok : ALL GOOD
			if (response.getStatusLine().getStatusCode() != 200) {
				// for whatever reason the icon isnt accessable
				Log.i("DOWNLOAD IMAGE - SERVER RESPONDED BUT NO IMAGE ", url);
				AppData.getInstance().iconLoaded.put(url, false);
				return null;
			}

			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				// server says OK but no file is found
				Log.i("DNLD IMAGE - 200  but bad response ", url);
				AppData.getInstance().iconLoaded.put(url, false);
				return null;
			}
			in = responseEntity.getContent();
		} catch (Throwable ex) {
			Log.i("DOWNLOAD IMAGE - EXCEPTION: ", url);
			AppData.getInstance().iconLoaded.put(url, false);
			return null;
		}
		Bitmap downloadedImage;
		try {
			downloadedImage = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception ex) {
			Log.i("DOWNLOAD IMAGE - DECODE EXCEPTION: ", url);
			AppData.getInstance().iconLoaded.put(url, false);
			return null; // no file or unknown image format
		}

		AppData.getInstance().iconCache.put(url, downloadedImage);
		AppData.getInstance().iconLoaded.put(url, true);

		return downloadedImage;
	}

	/**
	 * Same request and decode steps as downloadImage but with no cache, so every call goes to the
	 * network and failures are not remembered.
	 */
	public Bitmap downloadStreetViewImage(String url) {
		// Non Cached Request Used for Streetview

		URI postURL;
		HttpResponse response;
		try {
			postURL = new URI(url);
			response = http.get(postURL);
		} catch (Throwable e) {
			// something happened with the connection but we don't want to
			// screw up the application because of this
			Log.i("DNLD StreetViewImage - HTTP EXCEPTION: ", url); e.printStackTrace();
			return null;
		}

		InputStream in;
		try {
			if (response == null) {
				// connection problem
				Log.i("DNLD StreetViewImage - FAILED - CONNECTION PROBLEM ", url);
				return null;
			}

			// 200-ok : ALL GOOD
			if (response.getStatusLine().getStatusCode() != 200) {
				// for whatever reason the icon isnt accessable
				Log.i("DOWNLOAD StreetViewImage - SERVER RESPONDED BUT NO IMAGE ", url);
				return null;
			}

			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				// server says OK but no file is found
				Log.i("DNLD StreetViewImage - 200  but bad response ", url);
				return null;
			}
			in = responseEntity.getContent();
		} catch (Throwable ex) {
			Log.i("DOWNLOAD StreetViewImage - EXCEPTION: ", url);
			return null;
		}
		Bitmap downloadedImage;
		try {
			downloadedImage = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception ex) {
			Log.i("DOWNLOAD StreetViewImage - DECODE EXCEPTION: ", url);
			return null; // no file or unknown image format
		}

		return downloadedImage;
	}

	// PLIST Parser

	public XmlPullParser getPlist(String address)
	{

		URI postURL;
		HttpResponse response;

		InputStream in;
		try {
			postURL = new URI(address);
			response = http.get(postURL);

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i("Plist Get", "Error Reading Response");
				return null;
			}
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null) {
				Log.i("Plist Get", "Not 200");
				return null;
			}
			in = responseEntity.getContent();

		} catch (Throwable ex) {
			Log.i("Plist Get", "General Execption"); ex.printStackTrace();
			return null;
		}

		XmlPullParser xpp = null;

		try {
			// Namespace processing is off so tags match by their plain names; a null encoding lets
			// the parser detect it from the document.
			xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput(in, null);
			// Parsing fills AppData as a side effect. The returned parser only marks success: it
			// is positioned wherever parsing stopped, and a parse that stopped on an unexpected
			// tag still returns it, leaving the caller's null checks to find missing sections.
			parseRootPlist(xpp, false);
			return xpp;
		} catch (XmlPullParserException e) {
			Log.e("PLIST PARSE EXCEPTION: ", e.getMessage()); e.printStackTrace();
			return null;
		} catch (IOException e) {
			Log.e("PLIST PARSE IO EXCEPTION: ", e.getMessage()); e.printStackTrace();
			return null;
		}

	}

	/**
	 * Walks the top-level plist dict as a small state machine: text inside a key element is
	 * remembered, and at each closing key tag the matching section parser consumes the value that
	 * follows. Stations and Companies feed the icon maps, and the three ad keys fill the ad track
	 * maps, which get null if their parser rejects the section. Any other tag, unknown key or
	 * event type ends parsing quietly with a normal return.
	 */
	private void parseRootPlist(XmlPullParser xpp, boolean verbose) throws IOException, XmlPullParserException {

		int eventType = xpp.getEventType();
		String key = null;
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String Tag = xpp.getName();
			String Text = xpp.getText();
			// Text containing a newline is treated as indentation between tags and blanked, so
			// such text never becomes a key or value; every parser below uses the same rule.
			if (Text != null && Text.contains("\n"))
				Text = "";

			switch (eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (Tag.equalsIgnoreCase("plist") || Tag.equalsIgnoreCase("dict") || Tag.equalsIgnoreCase("key")) {
						// Do Nothing
					} else {
						if (verbose)
							Log.i("Parse L0: ", "Wrong Return 1  Event: " + eventType + " Tag: " + Tag + " Text: " + Text);
						return;
					}
					break;
				case XmlPullParser.END_TAG:
					if (!Tag.equalsIgnoreCase("plist") && !Tag.equalsIgnoreCase("dict"))
					{
						if (Tag.equalsIgnoreCase("key"))
						{
							// key is the last non-empty text seen, which here is the text of the
							// key element just closed.
							if (key.equalsIgnoreCase("Stations"))
								parseStationsPlist(xpp, verbose);
							else if (key.equalsIgnoreCase("Companies"))
								parseCompaniesPlist(xpp, verbose);
							else if (key.equalsIgnoreCase("AddsTrack"))
								AppData.getInstance().bannerAdTracks = parseTracksDict(xpp, "Banner Ad", verbose);
							else if (key.equalsIgnoreCase("MainAd"))
								AppData.getInstance().splashAdTracks = parseTracksDict(xpp, "Splash Ad", verbose);
							else if (key.equalsIgnoreCase("MeichalTehilaAdd"))
								AppData.getInstance().interstitialAdTracks = parseTracksDict(xpp, "Hall Of Fame Ad", verbose);
							else
							{
								if (verbose)
									Log.i("Parse L0: ", "Wrong Return 2  Event: " + eventType + " Tag: " + Tag + " Text: " + Text);
								return;
							}
						}
						else
						{
							if (verbose)
								Log.i("Parse L0: ", "Wrong Return 3  Event: " + eventType + " Tag: " + Tag + " Text: " + Text);
							return;
						}
					}
					break;
				case XmlPullParser.TEXT:
					if (Text != null && Text.length()!=0)
						key = Text;
					break;
				default:
					if (verbose)
						Log.i("Parse L0: ", "Wrong Return 4  Event: " + eventType + " Tag: " + Tag + " Text: " + Text);
					return;
			}

			if (verbose)
				Log.i("Parse L0: ", "Event: " + eventType + " Tag: " + Tag + " Text: " + Text);
			// After a section parser returns, this next() steps past the closing tag it stopped
			// on.
			eventType = xpp.next();
		}
	}

	/**
	 * Parses the dict that follows a Stations key. The first next() steps past the closing key
	 * tag. Nested key names choose which AppData station icon map parseIconsDict fills, and the
	 * method returns on the first closing dict it sees, which is its own because each nested
	 * parser consumes its own dict end. An unknown key or tag ends it early and leaves the rest to
	 * the root loop.
	 */
	private void parseStationsPlist(XmlPullParser xpp, boolean verbose) throws IOException, XmlPullParserException
	{
		int eventType = xpp.next(); // walk into it
		String key=null;
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String Tag = xpp.getName();
			String Text = xpp.getText();
			if (Text != null && Text.contains("\n"))
				Text = "";

			switch (eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					if (verbose)
						Log.i("Parse L1 Stations", "Wrong Return 1 Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
					return;
				case XmlPullParser.START_TAG:
					if (Tag.equalsIgnoreCase("dict"))
					{
						// Do Nothing
					}
					else if (Tag.equalsIgnoreCase("key"))
					{
						// Do Nothing
					}
					else
					{
						if (verbose)
							Log.i("Parse L1 Stations", "Wrong Return 2 Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
						return;
					}
					break;
				case XmlPullParser.END_TAG:
					if (Tag.equalsIgnoreCase("dict"))
					{
						if (verbose)
							Log.i("Parse L1 Stations - returning: ", "Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
						return;
					}
					else if (Tag.equalsIgnoreCase("key"))
					{
						if (key.equalsIgnoreCase("smallIcons"))
							AppData.getInstance().stationSmallIcons = parseIconsDict(xpp, "Stations Small Icons", verbose);
						else if (key.equalsIgnoreCase("bigIcons"))
							AppData.getInstance().stationBigIcons = parseIconsDict(xpp, "Stations Big Icons", verbose);
						else if (key.equalsIgnoreCase("mapIcons"))
							AppData.getInstance().stationMapIcons = parseIconsDict(xpp, "Stations Map Icons", verbose);
						else
						{
							if (verbose)
								Log.i("Parse L1 Stations", "Wrong Return 3 Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
							return;
						}
					}
					else
					{
						if (verbose)
							Log.i("Parse L1 Stations", "Wrong Return 4 Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
						return;
					}
					break;
				case XmlPullParser.TEXT:
					if (Text != null && Text.length()!=0)
						key = Text;
					break;
				default:
					if (verbose)
						Log.i("Parse L1 Stations", "Wrong Return 5 Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
					return;
			}

			if (verbose)
				Log.i("Parse L1 Stations: ", "Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
			eventType = xpp.next();
		}
	}

	/**
	 * Same walk as parseStationsPlist for the dict after a Companies key, filling the company
	 * small, big and map icon maps instead.
	 */
	private void parseCompaniesPlist(XmlPullParser xpp, boolean verbose) throws IOException, XmlPullParserException
	{
		int eventType = xpp.next(); // walk into it
		String key=null;
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String Tag = xpp.getName();
			String Text = xpp.getText();
			if (Text != null && Text.contains("\n"))
				Text = "";

			switch (eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					if (verbose)
						Log.i("Parse L1 Companies", "Wrong Return 1 Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
					return;
				case XmlPullParser.START_TAG:
					if (Tag.equalsIgnoreCase("dict"))
					{
						// Do Nothing
					}
					else if (Tag.equalsIgnoreCase("key"))
					{
						// Do Nothing
					}
					else
					{
						if (verbose)
							Log.i("Parse L1 Companies", "Wrong Return 2 Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
						return;
					}
					break;
				case XmlPullParser.END_TAG:
					if (Tag.equalsIgnoreCase("dict"))
					{
						if (verbose)
							Log.i("Parse L1 Companies - returning: ", "Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
						return;
					}
					else if (Tag.equalsIgnoreCase("key"))
					{
						if (key.equalsIgnoreCase("smallIcons"))
							AppData.getInstance().companySmallIcons = parseIconsDict(xpp, "Company Small Icons", verbose);
						else if (key.equalsIgnoreCase("bigIcons"))
							AppData.getInstance().companyBigIcons = parseIconsDict(xpp, "Company Big Icons", verbose);
						else if (key.equalsIgnoreCase("mapIcons"))
							AppData.getInstance().companyMapIcons = parseIconsDict(xpp, "Company Map Icons", verbose);
						else
						{
							if (verbose)
								Log.i("Parse L1 Companies", "Wrong Return 3 Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
							return;
						}
					}
					else
					{
						if (verbose)
							Log.i("Parse L1 Companies", "Wrong Return 4 Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
						return;
					}
					break;
				case XmlPullParser.TEXT:
					if (Text != null && Text.length()!=0)
						key = Text;
					break;
				default:
					if (verbose)
						Log.i("Parse L1 Companies", "Wrong Return 5 Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
					return;
			}

			if (verbose)
				Log.i("Parse L1 Companies: ", "Event: " + eventType + " Tag: " + Tag + " Text: " + Text + " Val: " + ((key == null) ? "" : key));
			eventType = xpp.next();
		}
	}

	/**
	 * Reads a dict of key and string pairs into a map from key to a full PNG URL, downloading each
	 * icon as it goes so the image cache is filled before stations load. Returns the map at the
	 * closing dict, and null on any other tag, an unexpected event or the end of the document,
	 * which replaces the AppData map with null.
	 */
	private HashMap<String, String> parseIconsDict(XmlPullParser xpp, String xmlSection, boolean verbose) throws IOException, XmlPullParserException
	{
		HashMap<String, String> icons = new HashMap<String, String>();
		int eventType = xpp.next(); // walk into it
		// Tells whether the next text belongs to a key or a string element; each opening tag sets
		// it.
		boolean Key = true;
		String tmpKey=null;
		String tmpString=null;
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String Tag = xpp.getName();
			String Text = xpp.getText();
			if (Text != null && Text.contains("\n"))
				Text = "";

			switch (eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					if (verbose)
						Log.i("Parse L2 Icons: ", "Wrong return - 1  Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
					return null;
				case XmlPullParser.START_TAG:
					if (Tag.equalsIgnoreCase("dict"))
					{
						// Do Nothing
					}
					else if (Tag.equalsIgnoreCase("key"))
					{
						Key = true;
					}
					else if (Tag.equalsIgnoreCase("string"))
					{
						Key = false;
					}
					else
					{
						if (verbose)
							Log.i("Parse L2 Icons: ", "Wrong return - 2  Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
						return null;
					}
					break;
				case XmlPullParser.END_TAG:
					if (Tag.equalsIgnoreCase("dict"))
					{
						if (verbose)
							Log.i("Parse L2 Icons - Returning: ", "Event: "+eventType+" Tag: "+Tag+" Items: "+icons.size());
						return icons;
					}
					else if (Tag.equalsIgnoreCase("key"))
					{
						// Do Nothing
					}
					else if (Tag.equalsIgnoreCase("string"))
					{

						// For example, key 3 with string icon3 stores 3 mapped to configUrl +
						// "/icon3.png".
						String url = AppData.getInstance().configUrl +"/" + tmpString + ".png";
						icons.put(tmpKey, url);
						// The result is only logged; the map keeps the URL even when the download
						// fails.
						Bitmap icon = downloadImage(url);

						if (icon == null)
						{
							Log.i("Parse L2 Icons - Could not load icon: " + xmlSection, url);
						}
						else
						{
							if (verbose)
								Log.i("Parse L2 Icons - Icon loaded:" + xmlSection, url);
						}

						if (verbose)
							Log.i("Parse L2 Icons - New Icon" + xmlSection, tmpKey + ":" + tmpString);
						tmpKey = null;
						tmpString = null;
					}
					else
					{
						if (verbose)
							Log.i("Parse L2 Icons: ", "Wrong return - 3  Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
						return null;
					}
					break;
				case XmlPullParser.TEXT:
					if (Text != null && Text.length()!=0)
					{
						if (Key)
							tmpKey = Text;
						else
							tmpString = Text;
					}
					break;
				default:
					if (verbose)
						Log.i("Parse L2 Icons: ", "Wrong return - 4  Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
					return null;
			}

			if (verbose)
				Log.i("Parse L2 Icons: " + xmlSection, "Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
			eventType = xpp.next();
		}

		if (verbose)
			Log.i("Parse L2 Icons: ", "Wrong return - 5  Event: "+eventType+" Key: "+tmpKey+" String: "+tmpString);
		return null;
	}

	/**
	 * Reads an array of dicts, each describing one ad track, into a map keyed by the track's
	 * network. Values are collected pair by pair into tmp, which is stored at each closing dict
	 * and then replaced with a fresh AdTrack. Returns the map at the closing array; any unknown
	 * key or tag returns null, which loadGeneralParams treats as a missing banner or splash track.
	 */
	private HashMap<String, AppData.AdTrack> parseTracksDict(XmlPullParser xpp, String type, boolean verbose) throws IOException, XmlPullParserException
	{
		HashMap<String, AppData.AdTrack> tracks = new HashMap<String, AppData.AdTrack>();
		int eventType = xpp.next(); // walk into it
		boolean Key = true;
		String tmpKey=null;
		String tmpString=null;
		AppData.AdTrack tmp = new AppData.AdTrack();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String Tag = xpp.getName();
			String Text = xpp.getText();
			if (Text != null && Text.contains("\n"))
				Text = "";

			switch (eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					if (verbose)
						Log.i("Parse L1 Track: " + type, "Wrong return - 1  Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
					return null;
				case XmlPullParser.START_TAG:
					if (Tag.equalsIgnoreCase("array"))
					{
						// Do Nothing
					}
					else if (Tag.equalsIgnoreCase("dict"))
					{
						// Do Nothing
					}
					else if (Tag.equalsIgnoreCase("key"))
					{
						Key = true;
					}
					else if (Tag.equalsIgnoreCase("string"))
					{
						Key = false;
					}
					else
					{
						if (verbose)
							Log.i("Parse L1 Track: " + type, "Wrong return - 2  Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
						return null;
					}
					break;
				case XmlPullParser.END_TAG:
					if (Tag.equalsIgnoreCase("array"))
					{
						if (verbose)
						{
							Log.i("Parse L1 Track - Returning: " + type, "Event: "+eventType+" Tag: "+Tag+" Items: "+tracks.size());

							for (Map.Entry<String, AppData.AdTrack> entry : tracks.entrySet()) {
								Log.i("Parse L1 Track - Map: " + type, "Key = " + entry.getKey() + ", Value = " + entry.getValue().percent + " " + entry.getValue().network);
							}
						}
						return tracks;
					}
					else if (Tag.equalsIgnoreCase("dict"))
					{
						// Tracks are keyed by network, so two dicts naming the same network keep
						// only the later one.
						tracks.put(tmp.network, tmp);
						if (verbose)
							Log.i("Parse L1 Track - New Entry: " + type, "Event: "+eventType+" Tag: "+Tag+" Key:"+tmp.network+" Items: "+tracks.size());
						tmp = new AppData.AdTrack();
					}
					else if (Tag.equalsIgnoreCase("key"))
					{
						// Do Nothing
					}
					else if (Tag.equalsIgnoreCase("string"))
					{
						if (verbose)
							Log.i("Parse L1 Track - New Value Pair: " + type,tmpKey + ":" + tmpString);
						// Both the image and network keys set the network field, and a nil value
						// is replaced by the fixed default name just like a missing one.
						if (tmpKey.equalsIgnoreCase("image") || tmpKey.equalsIgnoreCase("network"))
						{
							// An empty <string/> has no text event, so tmpString is still null
							if (tmpString == null || tmpString.length()== 0 || tmpString.equalsIgnoreCase("nil"))
								tmpString="Fulltank";
							tmp.network = tmpString;
						}
						else if (tmpKey.equalsIgnoreCase("percent") || tmpKey.equalsIgnoreCase("percentage"))
							tmp.percent = tmpString;
						else if (tmpKey.equalsIgnoreCase("type"))
							tmp.type = tmpString;
						else if (tmpKey.equalsIgnoreCase("url"))
							tmp.imageUrl = tmpString;
						else
						{
							if (verbose)
								Log.i("Parse L1 Tracks: " + type, "Wrong return - 4  Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
							return null;
						}

						tmpKey = null;
						tmpString = null;
					}
					else
					{
						if (verbose)
							Log.i("Parse L1 Tracks: " + type, "Wrong return - 5  Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
						return null;
					}
					break;
				case XmlPullParser.TEXT:
					if (Text != null && Text.length()!=0)
					{
						if (Key)
							tmpKey = Text;
						else
							tmpString = Text;
					}
					break;
				default:
					if (verbose)
						Log.i("Parse L1 Track: " + type, "Wrong return - 6  Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
					return null;
			}

			if (verbose)
				Log.i("Parse L1 Tracks: " + type, "Event: "+eventType+" Tag: "+Tag+" Key: "+tmpKey+" String: "+tmpString);
			eventType = xpp.next();
		}

		if (verbose)
			Log.i("Parse L1 Tracks: " + type, "Wrong return - 7  Event: " + eventType + " Key: " + tmpKey + " String: " + tmpString);
		return null;
	}

	// General Text Parser

	private static String readStream(InputStream inputStream)
	{
		// Reads with the platform default charset and appends lines without their line breaks, so
		// a body of two lines a and b comes back as ab. An IOException partway is logged and the
		// text read so far is returned; the stream is always closed, and the result is never null.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder builder = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return builder.toString();
	}
}
