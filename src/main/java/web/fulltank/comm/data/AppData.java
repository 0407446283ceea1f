/*
 * Holds the app's process-wide state in one lazily created singleton: server session values,
 * station lists, favorites, cached icon maps and bitmaps, ad-track tables, user settings and the
 * fuel-purchase log. Ad percentages are worked out on first request from the ad-track maps and
 * cached in fields that use -1 to mean not yet read, so those maps must be filled before the first
 * query. Settings round-trip through the "fulltank" shared preferences by loadSettings and
 * saveSettings, using the same key names both ways. The nested FillingStore keeps purchases
 * grouped by a year*100+month key and writes each change straight back to preferences plus a CSV
 * backup file.
 */
package web.fulltank.comm.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import web.fulltank.comm.R;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.PushSettings;

public class AppData {


    // Data State
    public boolean ready;
    public boolean pushRegistered;
    /**
     * Written under the class lock in getInstance; volatile so a thread that sees it non-null also
     * sees a fully built object.
     */
    private static volatile AppData instance;

    // Communications Data Session
    public String country, configUrl, identifier;
    public String baseUrl;
    public GasStation selectedStation;
    public String assetBase = "";

    /**
     * Raw cached percent for the "MedMob" banner track, where -1 means not read yet;
     * getBannerPercent clamps it on the way out, not when storing it.
     */
    private int bannerPercent = -1;

    private int fullPercent = -1;

    public int mode;
    public ArrayList<String> fuelNames;

    /**
     * Cached splash percents for the "MedMob" and "Fulltank" tracks, with the same -1 convention
     * as bannerPercent.
     */
    private int splashMedMobPercent = -1;
    private int splashFulltankPercent = -1;

    public ArrayList<GasStation> stations = new ArrayList<GasStation>();
    /**
     * Replaced as a whole object by loadFavorites, so references taken earlier keep pointing at
     * the old map.
     */
    public HashMap<String, String> favorites = new HashMap<String, String>();
    public Settings settings;
    /** Reference prices from the server's general parameters, as the server writes them. */
    public String petrol95, servicePrice;
    public FillingStore fillings;

    public Location lastLocation = null;

    public ArrayList<String> companyNames;
    public String installId;

    //data caches
    public HashMap<String, String> companyMapIcons = null;
    public HashMap<String, String> companyBigIcons = null;
    public HashMap<String, String> companySmallIcons = null;
    public HashMap<String, String> stationMapIcons = null;
    public HashMap<String, String> stationBigIcons = null;
    public HashMap<String, String> stationSmallIcons = null;
    /**
     * Keyed by network name: the percent getters look up "MedMob" and "Fulltank", and getMainAdUrl
     * reads the imageUrl of the "Fulltank" splash entry.
     */
    public HashMap<String, AdTrack> splashAdTracks = null;
    public HashMap<String, AdTrack> interstitialAdTracks = null;
    public HashMap<String, AdTrack> bannerAdTracks = null;

    //icon bitmap cache
    public ConcurrentHashMap<String, Bitmap> iconCache;
    public ConcurrentHashMap<String, Boolean> iconLoaded;

    /**
     * getFullPercent returns 100 and getBannerPercent never returns below 0, so the sum is at
     * least 100 and this returns true.
     */
    public boolean hasBannerAds() {
        return (getBannerPercent() + getFullPercent()) != 0;
    }

    /**
     * Both percents are clamped to 0..100, so the sum is zero only when both are zero; calling
     * this also triggers the first-time lookup of both cached values.
     */
    public boolean hasSplashAds() {
        return (getSplashMedMobPercent() + getSplashFulltankPercent()) != 0;
    }

    /**
     * On the first call reads the "MedMob" entry of bannerAdTracks and parses its percent text
     * into bannerPercent; a missing map, a missing entry or unparsable text caches 0, and once
     * cached, later changes to bannerAdTracks are not seen. The stored value is clamped only on
     * return: text "150" stores 150 and returns 100, and "-5" returns 0.
     */
    public int getBannerPercent() {
        if (bannerPercent == -1) {

            if (bannerAdTracks == null) {
                Log.i("Data Container - MedMob Banner:", "bannerAdTrackHashMap is null");
                bannerPercent = 0;
                return bannerPercent;
            }

            AdTrack addtrack = bannerAdTracks.get("MedMob");

            if (addtrack == null) {
                Log.i("Data Container - MedMob Banner:", "addTrack is null");
                bannerPercent = 0;
                return bannerPercent;
            }

            try {
                // A parsed value of exactly -1 matches the not-read marker, so the lookup runs
                // again on the next call.
                bannerPercent = Integer.valueOf(addtrack.percent);
            } catch (NumberFormatException ex) {
                Log.i("Data Container - MedMob Banner:", "Format Exception");
                bannerPercent = 0;
                return bannerPercent;
            }
        }

        String temp = "" + bannerPercent;
        Log.i("Data Container - MedMob Banner:", temp);

        return bannerPercent > 100 ? 100 : bannerPercent < 0 ? 0 : bannerPercent;
    }

    /**
     * Fixed at 100; no ad-track data is consulted.
     */
    public int getFullPercent() {
        return 100;
    }

    /**
     * Same first-call lookup, caching and clamping as getBannerPercent, but on the "MedMob" entry
     * of splashAdTracks.
     */
    public int getSplashMedMobPercent() {

        if (splashMedMobPercent == -1) {

            if (splashAdTracks == null) {
                Log.i("Data Container - MedMob Splash:", "bannerAdTrackHashMap is null");
                splashMedMobPercent = 0;
                return splashMedMobPercent;
            }

            AdTrack addtrack = splashAdTracks.get("MedMob");

            if (addtrack == null) {
                Log.i("Data Container - MedMob Splash:", "AddTrack is null");
                splashMedMobPercent = 0;
                return splashMedMobPercent;
            }

            try {
                splashMedMobPercent = Integer.valueOf(addtrack.percent);
            } catch (NumberFormatException ex) {
                Log.i("Data Container - MedMob Splash:", "Format Exception");
                splashMedMobPercent = 0;
                return splashMedMobPercent;
            }
        }

        String temp = "" + splashMedMobPercent;
        Log.i("Data Container - MedMobSplash:", temp);

        return splashMedMobPercent > 100 ? 100 : splashMedMobPercent < 0 ? 0 : splashMedMobPercent;
    }

    /**
     * Same scheme again, on the "Fulltank" entry of splashAdTracks.
     */
    public int getSplashFulltankPercent() {

        if (splashFulltankPercent == -1) {

            if (splashAdTracks == null) {
                Log.i("Data Container - FT Splash:", "bannerAdTrackHashMap is null");
                splashFulltankPercent = 0;
                return splashFulltankPercent;
            }

            AdTrack adTrack = splashAdTracks.get("Fulltank");

            if (adTrack == null) {
                Log.i("Data Container - FT Splash:", "AddTrack is null");
                splashFulltankPercent = 0;
                return splashFulltankPercent;
            }
            try {
                splashFulltankPercent = Integer.valueOf(adTrack.percent);
            } catch (NumberFormatException ex) {
                Log.i("Data Container - FT Splash:", "Format Exception");
                splashFulltankPercent = 0;
                return splashFulltankPercent;
            }
        }

        String temp = "" + splashFulltankPercent;
        Log.i("Data Container - Ft Splash:", temp);

        return splashFulltankPercent > 100 ? 100 : splashFulltankPercent < 0 ? 0 : splashFulltankPercent;
    }

    /**
     * Returns "" when the map, the "Fulltank" entry or its imageUrl is absent. An imageUrl
     * containing ".png" is set aside and a fixed storage prefix is returned; otherwise imageUrl is
     * used as a folder with "mainAd_" appended, so the result is always a name prefix rather than
     * a complete file URL.
     */
    public String getMainAdUrl() {

        if (splashAdTracks == null)
            return "";

        if (!splashAdTracks.containsKey("Fulltank"))
            return "";

        AdTrack ad = splashAdTracks.get("Fulltank");
        String url = ad.imageUrl;

        if (url == null)
            return "";

        if (url.indexOf(".png") != -1)
            return "http://commondatastorage.googleapis.com/fulltank/mainAd/mainAd_";

        return url + "mainAd_";
    }

    /**
     * One ad-network entry; percent stays as text and is parsed only by the percent getters.
     */
    public static class AdTrack {
        public String network;
        public String type;
        public String percent;
        public String imageUrl;
    }

    /**
     * Private so that getInstance is the only way to obtain an object. Only settings, fillings and
     * the two icon maps are created here; fillings stays unusable until its load runs, and the
     * cache maps stay null until assigned.
     */
    private AppData() {
        ready = false;
        settings = new Settings();
        fillings = new FillingStore();

        companyMapIcons = null;
        companyBigIcons = null;
        companySmallIcons = null;
        stationMapIcons = null;
        stationBigIcons = null;
        stationSmallIcons = null;
        splashAdTracks = null;
        interstitialAdTracks = null;
        bannerAdTracks = null;

        iconCache = new ConcurrentHashMap<String, Bitmap>();
        iconLoaded = new ConcurrentHashMap<String, Boolean>();
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the object
     * exists, and the second check inside the lock stops two threads that both saw null from each
     * building one.
     */
    public static AppData getInstance() {

        if (instance == null) {
            synchronized (AppData.class) {
                if (instance == null)
                    instance = new AppData();
            }
        }

        return instance;
    }

    /**
     * Reads the "Favorites" string, empty when absent, and lets CommonUtils.parseMap turn it into
     * a new map that replaces favorites on the singleton.
     */
    public void loadFavorites(Context context) {
        SharedPreferences favs = context.getSharedPreferences("fulltank", Context.MODE_PRIVATE);
        String ser = favs.getString("Favorites", "");
        getInstance().favorites = CommonUtils.parseMap(ser);
    }

    /**
     * Seeds iconCache with bitmaps decoded from bundled drawables, keyed by the URLs that would
     * name them under baseUrl, so a lookup by those keys finds a bitmap already present; entries
     * already under the same keys are overwritten.
     */
    public static void loadLocalIcons(Context context, String baseUrl) {

        String data;

        data = baseUrl + "/companyIcons/FT4smallIconCompany0.png";
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.big_icon_company_0);
        getInstance().iconCache.put(data, bitmap);
        Log.i("Local Icon:", data);

        data = baseUrl + "/companyIcons/FT4smallIconCompany19.png";
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.big_icon_company_19);
        getInstance().iconCache.put(data, bitmap);
        Log.i("Local Icon:", data);

        data = baseUrl + "/companyIcons/FT4smallIconCompany22.png";
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.big_icon_company_22);
        getInstance().iconCache.put(data, bitmap);
        Log.i("Local Icon:", data);


        data = baseUrl + "/mapIcons/FT4mapIconCompany19.png";
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_icon_company_19);
        getInstance().iconCache.put(data, bitmap);
        Log.i("Local Icon:", data);

        data = baseUrl + "/mapIcons/FT4mapIconCompany22.png";
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_icon_company_22);
        getInstance().iconCache.put(data, bitmap);
        Log.i("Local Icon:", data);
    }

    /**
     * Not a true clamp: an out-of-range value is replaced by def instead of being pinned to the
     * nearest bound. For example clamp(150, 5, 100, 10) gives 10, not 100, while clamp(5, 5, 100,
     * 10) keeps 5 because both bounds are inclusive.
     */
    private int clamp(int val, int min, int max, int def) {
        return (val < min || val > max) ? def : val;
    }

    /**
     * Keys must match those written by saveSettings. companyMask and filter are taken as stored,
     * with no range check.
     */
    public void loadSettings(Context context) {
        SharedPreferences pref = context.getSharedPreferences("fulltank", Context.MODE_PRIVATE);

        // A missing key gives mask 1.
        settings.companyMask = CommonUtils.readLong(pref, "Company", 1L);

        // Each int is read with its default, then range-checked, so an absent key and a stored
        // out-of-range value end up at the same default.
        settings.navigationApp = CommonUtils.readInt(pref, "NavigationApp", 1);
        settings.navigationApp = clamp(settings.navigationApp, 0, 1, 1);

        settings.sortOrder = CommonUtils.readInt(pref, "Sort", 1);
        settings.sortOrder = clamp(settings.sortOrder, 1, 2, 1);

        settings.tankSize = CommonUtils.readInt(pref, "TankSize", 50);
        settings.tankSize = clamp(settings.tankSize, 10, 1000, 50);

        settings.pushEnabled = CommonUtils.readInt(pref, "Push", 1);
        settings.pushEnabled = clamp(settings.pushEnabled, 0, 1, 1);

        settings.serviceType = CommonUtils.readInt(pref, "ServiceType", 0);
        settings.serviceType = clamp(settings.serviceType, 0, 2, 0);

        settings.fuelType = CommonUtils.readInt(pref, "FuelType", 0);
        settings.fuelType = clamp(settings.fuelType, 0, 3, 0);

        settings.radius = CommonUtils.readInt(pref, "Radius", 4);
        // Example: a stored radius of 1 is below 2 and becomes 4, while 100 is kept.
        settings.radius = clamp(settings.radius, 2, 100, 4);

        settings.filter = CommonUtils.readInt(pref, "Filter", PushSettings.defaultFilter);

        settings.maxStations = CommonUtils.readInt(pref, "MaxStations", 10);
        settings.maxStations = clamp(settings.maxStations, 5, 100, 10);

        settings.loginType = CommonUtils.readInt(pref, "LoginType", 0);
        settings.loginType = clamp(settings.loginType, 0, 2, 0);

        settings.mapType = CommonUtils.readInt(pref, "MapView", 0);
        settings.mapType = clamp(settings.mapType, 0, 1, 0);

        settings.language = CommonUtils.readInt(pref, "Language", 0);
        settings.language = clamp(settings.language, 0, 2, 0);

        settings.unitsOfMeasurement = CommonUtils.readInt(pref, "UnitsofMeasurement", 0);
        settings.unitsOfMeasurement = clamp(settings.unitsOfMeasurement, 0, 1, 0);

        // Strings get no range check; an absent login ID reads as "-1".
        settings.loginId = CommonUtils.readString(pref, "LoginID", "-1");
        settings.email = CommonUtils.readString(pref, "Email", "");
        settings.userName = CommonUtils.readString(pref, "Name", "");

        // With no stored flag, the default comes from PushSettings.enabled.
        settings.firstLocalChange = CommonUtils.readBoolean(pref, "FirstLocalChange", PushSettings.enabled.booleanValue());
    }

    /**
     * Writes the settings that loadSettings reads, under the same keys, reading through
     * getInstance(), which is this same object. No range check happens here; loadSettings applies
     * it on the next read. commit writes synchronously and blocks the caller until the store is
     * written.
     */
    public void saveSettings(Context context) {
        Log.i("Saving preferences", "");

        SharedPreferences preference = context.getSharedPreferences("fulltank", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        editor.putInt("FuelType", getInstance().settings.fuelType);
        editor.putInt("UnitsofMeasurement", getInstance().settings.unitsOfMeasurement);
        editor.putInt("ServiceType", getInstance().settings.serviceType);
        editor.putInt("Radius", getInstance().settings.radius);
        editor.putInt("NavigationApp", getInstance().settings.navigationApp);
        editor.putInt("TankSize", getInstance().settings.tankSize);
        editor.putInt("Push", getInstance().settings.pushEnabled);
        editor.putInt("MaxStations", getInstance().settings.maxStations);
        editor.putLong("Company", getInstance().settings.companyMask);
        editor.putInt("Filter", getInstance().settings.filter);
        editor.putInt("Sort", getInstance().settings.sortOrder);

        editor.putInt("LoginType", getInstance().settings.loginType);
        editor.putInt("NavigationApp", getInstance().settings.navigationApp);
        editor.putInt("MapView", getInstance().settings.mapType);
        editor.putString("LoginID", getInstance().settings.loginId);
        editor.putString("Email", getInstance().settings.email);
        editor.putString("Name", getInstance().settings.userName);
        editor.putInt("Language", getInstance().settings.language);

        editor.putBoolean("FirstLocalChange", getInstance().settings.firstLocalChange);

        editor.commit();
    }

    /**
     * Plain holder for user settings; the numeric fields are codes whose ranges are enforced only
     * in loadSettings.
     */
    public static class Settings {
        public String loginId, birthday;
        public String userName;
        public String email;
        public long companyMask;
        public int fuelType;
        public int unitsOfMeasurement;
        public int serviceType;
        public int radius;
        public int navigationApp;
        public int tankSize;
        public int filter;
        public int pushEnabled;
        public int maxStations;
        public int sortOrder;
        public int loginType;
        public int mapType;
        public int language;
        public boolean firstLocalChange;
    }

    /**
     * Fuel purchases grouped by a month key of year*100+month. load must run before any other
     * method, as both maps start null. Each add or remove persists the touched month at once and
     * regenerates the CSV backup.
     */
    public static class FillingStore {
        /**
         * Months that have stored data, each mapped to itself; the TreeMap keeps them ascending
         * and mirrors the "Fillings" month list in preferences.
         */
        private TreeMap<Long, Long> monthIndex;
        private TreeMap<Long, ArrayList<Filling>> fillingsByMonth;

        /**
         * Replaces both maps from preferences, first the month list and then each listed month's
         * records; records that fail validation are dropped during parsing.
         */
        public void load(Context context) {
            this.monthIndex = Filling.loadMonthList(context);
            this.fillingsByMonth = new TreeMap<Long, ArrayList<Filling>>();
            for (long month : monthIndex.values())
                fillingsByMonth.put(month, Filling.loadMonthFillings(context, month));
        }

        /**
         * Copies the month keys in ascending order, so a caller can change the list without
         * touching the store.
         */
        public ArrayList<Long> getMonths() {
            ArrayList<Long> list = new ArrayList<Long>();
            for (long month : monthIndex.values())
                list.add(month);
            return list;
        }

        /**
         * Sums the liters of the month's fillings; an unknown month and an empty list both give
         * 0.0.
         */
        public Double getTotalLiters(long month) {
            Double total = 0.0;

            if (!monthIndex.containsKey(month))
                return total;
            if (!fillingsByMonth.containsKey(month))
                return total;

            ArrayList<Filling> list = fillingsByMonth.get(month);
            for (int ii = 0; ii < list.size(); ii++)
                total += list.get(ii).liters;

            return total;
        }

        /**
         * Same as getTotalLiters, summed over the total field.
         */
        public Double getTotalCost(long month) {
            Double total = 0.0;

            if (!monthIndex.containsKey(month))
                return total;
            if (!fillingsByMonth.containsKey(month))
                return total;

            ArrayList<Filling> list = fillingsByMonth.get(month);
            for (int ii = 0; ii < list.size(); ii++)
                total += list.get(ii).total;

            return total;
        }

        /**
         * Unlike the other totals, this checks only fillingsByMonth; an unknown month still gives
         * 0.0.
         */
        public Double getMonthSavings(long month) {
            Double total = 0.0;

            if (!fillingsByMonth.containsKey(month))
                return total;

            for (Filling filling : fillingsByMonth.get(month))
                total += filling.saving;

            return total;
        }

        public int getFillingCount(long month) {
            if (!monthIndex.containsKey(month))
                return 0;

            if (!fillingsByMonth.containsKey(month))
                return 0;

            return fillingsByMonth.get(month).size();
        }

        /**
         * The month key comes from the caller and is not checked against filling.getMonth(). The
         * month list is saved only when a new month appears; the month's whole list is then
         * rewritten, and the CSV backup is rebuilt through exportCsv, which reads AppData's own
         * store.
         */
        public void addFilling(Context context, long month, Filling filling) {
            if (!monthIndex.containsKey(month)) {
                monthIndex.put(month, month);
                Filling.saveMonthList(context, monthIndex);
            }

            if (!fillingsByMonth.containsKey(month))
                fillingsByMonth.put(month, new ArrayList<Filling>());

            fillingsByMonth.get(month).add(filling);
            Filling.saveMonthFillings(context, month, fillingsByMonth.get(month));

            //Save csv backup
            CommonUtils.writeFile("fulltank.csv", Filling.exportCsv());
        }

        /**
         * Returns null for an unknown month or an index outside 0..size-1; indexes follow
         * insertion order.
         */
        public Filling getFilling(long month, int index) {
            if (!monthIndex.containsKey(month))
                return null;

            if (!fillingsByMonth.containsKey(month))
                return null;

            if (index < 0 || index >= fillingsByMonth.get(month).size())
                return null;

            return fillingsByMonth.get(month).get(index);
        }

        /**
         * Returns false and changes nothing for an unknown month or a bad index. A month stays in
         * monthIndex even after its last record is removed, and exportCsv then skips it because
         * its count is 0.
         */
        public boolean removeFilling(Context context, long month, int index) {
            if (!monthIndex.containsKey(month))
                return false;

            if (!fillingsByMonth.containsKey(month))
                return false;

            if (index < 0 || index >= fillingsByMonth.get(month).size())
                return false;

            fillingsByMonth.get(month).remove(index);
            Filling.saveMonthFillings(context, month, fillingsByMonth.get(month));

            CommonUtils.writeFile("fulltank.csv", Filling.exportCsv());
            return true;
        }
    }

}
