/*
 * Shows a full-screen list of settings categories and edits the app-wide settings held in AppData.
 * Tapping a row records its position in selectedIndex, logs an analytics event and usually opens
 * an OptionPickerDialog built from parallel label and value lists plus the current value's
 * position. The picker reports back through messageHandler, which uses the same selectedIndex to
 * write the chosen value into AppData, save it, notify the caller's Handler, redraw the list and
 * log the change. The company row works on a compact bitmask that covers only the non-empty
 * company names. A self-reposting runnable invalidates the list every three seconds until the
 * dialog stops.
 */
package web.fulltank.comm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import web.fulltank.comm.LoginActivity;
import web.fulltank.comm.MainApplication;
import web.fulltank.comm.R;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.AppData.Settings;
import web.fulltank.comm.events.AnalyticsEvent;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.GcmRegistrar;

/**
 * Each row position in the main list is also the case number used by the click listener, the
 * picker handler and getSettingSummary, so all three switches must agree on which setting a
 * position means.
 */
public class SettingsDialog extends Dialog {
    /**
     * Row titles taken from SettingsMainItems in array order; an entry's position must match its
     * case number 0 to 11 in the switches below.
     */
    private ArrayList<String> mainItems = new ArrayList<String>();

    private ListView listView;

    private ValueAdapter adapter = null;

    /**
     * Set on each row click and read later by messageHandler and getSettingSummary, so a picker's
     * result is applied to the row that was clicked last.
     */
    public int selectedIndex;

    /**
     * Each label list pairs by index with the value list declared after it; values are numeric
     * strings that valueAt parses and indexOfValue matches against an int setting.
     */
    public ArrayList<String> fuelTypeLabels = new ArrayList<String>();
    public ArrayList<String> fuelTypeValues = new ArrayList<String>();
    public ArrayList<String> serviceTypeLabels = new ArrayList<String>();
    public ArrayList<String> serviceTypeValues = new ArrayList<String>();
    public ArrayList<String> distanceLabels = new ArrayList<String>();
    public ArrayList<String> distanceValues = new ArrayList<String>();
    public ArrayList<String> navigationAppLabels = new ArrayList<String>();
    public ArrayList<String> navigationAppValues = new ArrayList<String>();
    public ArrayList<String> unitLabels = new ArrayList<String>();
    public ArrayList<String> unitValues = new ArrayList<String>();
    public ArrayList<String> tankSizeLabels = new ArrayList<String>();
    public ArrayList<String> tankSizeValues = new ArrayList<String>();
    /**
     * Both station-count lists are filled from MaxStationsArray, so each label is identical to its
     * value.
     */
    public ArrayList<String> stationCountLabels = new ArrayList<String>();
    public ArrayList<String> stationCountValues = new ArrayList<String>();
    public ArrayList<String> mapLabels = new ArrayList<String>();
    public ArrayList<String> mapValues = new ArrayList<String>();
    public ArrayList<String> loginLabels = new ArrayList<String>();
    public ArrayList<String> loginValues = new ArrayList<String>();
    public ArrayList<String> languageLabels = new ArrayList<String>();
    public ArrayList<String> languageValues = new ArrayList<String>();
    /**
     * Non-empty company names in slot order; row k of the company picker stands for bit k of the
     * compact mask.
     */
    public ArrayList<String> companies;
    public ArrayList<String> pushLabels=new ArrayList<>();
    public ArrayList<String> pushValues=new ArrayList<>();

    /**
     * Receives picker results; it is assigned at the end of the constructor, after the click
     * listener that passes it on.
     */
    private Handler messageHandler;

    public SettingsDialog(final Context context, final Handler callback) {
        super(context, android.R.style.Theme_Black_NoTitleBar);
        // Units are read once here, so the distance and tank-size labels match the units in effect
        // when the dialog was built: 0 picks DistanceArray and TankSizelabels, any other value the
        // mile and gallon arrays.
        int unitsOfMeasurement = AppData.getInstance().settings.unitsOfMeasurement;
        setContentView(R.layout.settings_main_layout);

        listView = (ListView) findViewById(R.id.listViewItems);

        Resources res = context.getResources();

        // When the country contains "US", the first four fuelNames become the fuel type labels, so
        // fuelNames must then hold at least four entries. The values still come from
        // FuelTypesValues, so label i pairs with value i.
        if (AppData.getInstance().country.contains("US")) {
            for (int i = 0; i < 4; i++) {
                fuelTypeLabels.add(i, AppData.getInstance().fuelNames.get(i));
            }
        } else {
            Collections.addAll(fuelTypeLabels, res.getStringArray(R.array.FuelTypes));
        }
        Collections.addAll(fuelTypeValues, res.getStringArray(R.array.FuelTypesValues));
        Collections.addAll(serviceTypeLabels, res.getStringArray(R.array.ServiceTypes));
        Collections.addAll(serviceTypeValues, res.getStringArray(R.array.ServiceTypesValues));
        if (unitsOfMeasurement == 0) {
            Collections.addAll(distanceLabels, res.getStringArray(R.array.DistanceArray));
            Collections.addAll(distanceValues, res.getStringArray(R.array.DistanceArrayValues));
        } else {
            Collections.addAll(distanceLabels, res.getStringArray(R.array.DistanceMileArray));
            Collections.addAll(distanceValues, res.getStringArray(R.array.DistanceMileArrayValues));
        }
        Collections.addAll(navigationAppLabels, res.getStringArray(R.array.NavigationAppsOptions));
        Collections.addAll(navigationAppValues, res.getStringArray(R.array.NavigationAppsOptionsValues));
        Collections.addAll(unitLabels, res.getStringArray(R.array.UnitsofMeasurement));
        Collections.addAll(unitValues, res.getStringArray(R.array.UnitsofMeasurementValues));
        Collections.addAll(mapLabels, res.getStringArray(R.array.MapDisplayOptions));
        Collections.addAll(mapValues, res.getStringArray(R.array.MapDisplayOptionsValues));
        Collections.addAll(pushLabels, res.getStringArray(R.array.PushOptions));
        Collections.addAll(pushValues, res.getStringArray(R.array.PushOptionsValues));
        // Only the tank-size labels depend on units; the values always come from TankSizeValues,
        // so both label sets must have the same length and order.
        if (unitsOfMeasurement == 0) {
            Collections.addAll(tankSizeLabels, res.getStringArray(R.array.TankSizelabels));
        } else {
            Collections.addAll(tankSizeLabels, res.getStringArray(R.array.TankGallonSizelabels));
        }
        Collections.addAll(tankSizeValues, res.getStringArray(R.array.TankSizeValues));
        Collections.addAll(stationCountLabels, res.getStringArray(R.array.MaxStationsArray));
        Collections.addAll(stationCountValues, res.getStringArray(R.array.MaxStationsArray));
        // Built once at construction, so it reflects companyNames as they were when the dialog
        // opened.
        companies = getCompanies();
        Collections.addAll(loginLabels, res.getStringArray(R.array.LoginOptions));
        Collections.addAll(loginValues, res.getStringArray(R.array.LoginValues));
        Collections.addAll(languageLabels, res.getStringArray(R.array.LanguageOptions));
        Collections.addAll(languageValues, res.getStringArray(R.array.LanguageOptionsValues));

        Collections.addAll(mainItems, res.getStringArray(R.array.SettingsMainItems));

        // The adapter receives this dialog along with the titles and row layout.
        adapter = new ValueAdapter(context, mainItems, R.layout.settings_main_row_layout, this);
        listView.setAdapter(adapter);

        // Field initializers run before the constructor body, so handler and refreshRunnable
        // already exist here; the first list invalidation happens 100 ms after construction.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 100);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                Dialog dialog = null;
                // Recorded before any picker opens, because the picker's result carries only a row
                // or a mask and the handler relies on this index to know which setting it belongs
                // to.
                selectedIndex = index;
                String title = mainItems.get(index);
                Settings settings = AppData.getInstance().settings;

                switch (selectedIndex) {
                    case 0:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_NAV_APP, "");
                        // indexOfValue returns 0 when the stored value has no match, so the picker
                        // then highlights its first row.
                        int position = indexOfValue(navigationAppValues, settings.navigationApp);
                        dialog = new OptionPickerDialog(context, navigationAppLabels, title, position, true, messageHandler);
                        break;
                    case 1:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_TANK_SIZE, "");
                        position = indexOfValue(tankSizeValues, settings.tankSize);
                        dialog = new OptionPickerDialog(context, tankSizeLabels, title, position, true, messageHandler);
                        break;
                    case 11:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_COMPANY, "");
                        // The picker lists only non-empty names, so the stored slot mask is packed
                        // first; here the picker gets a mask and false where the other rows pass a
                        // row position and true.
                        long selectedMask = companyMaskToCompact(settings.companyMask);
                        dialog = new OptionPickerDialog(context, companies, title, selectedMask, false, messageHandler);
                        break;
                    case 2:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_LOGIN, "");
                        // Login opens an activity instead of a picker, so no result reaches
                        // messageHandler for this row.
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                        break;
                    case 3:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_STATION_NUMBER, "");
                        position = indexOfValue(stationCountValues, settings.maxStations);
                        dialog = new OptionPickerDialog(context, stationCountLabels, title, position, true, messageHandler);
                        break;
                    case 4:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_PUSH_MESSAGES, "");
                        position = indexOfValue(pushValues, settings.pushEnabled);
                        dialog = new OptionPickerDialog(context, pushLabels, title, position, true, messageHandler);
                        break;
                    case 5:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_MAP_DISPLAY, "");
                        position = indexOfValue(mapValues, settings.mapType);
                        dialog = new OptionPickerDialog(context, mapLabels, title, position, true, messageHandler);
                        break;
                    case 6:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_RADIUS, "");
                        position = indexOfValue(distanceValues, settings.radius);
                        dialog = new OptionPickerDialog(context, distanceLabels, title, position, true, messageHandler);
                        break;
                    case 7:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_MEASUREMENT_UNITS, "");
                        position = indexOfValue(unitValues, settings.unitsOfMeasurement);
                        dialog = new OptionPickerDialog(context, unitLabels, title, position, true, messageHandler);
                        break;
                    case 8:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_LANGUAGE, "");
                        position = indexOfValue(languageValues, settings.language);
                        dialog = new OptionPickerDialog(context, languageLabels, title, position, true, messageHandler);
                        break;
                    case 9:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_FUEL_TYPE, "");
                        position = indexOfValue(fuelTypeValues, settings.fuelType);
                        dialog = new OptionPickerDialog(context, fuelTypeLabels, title, position, true, messageHandler);
                        break;
                    case 10:
                        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_SERVICE, "");
                        // With fuel type 2 or 3 the service row opens nothing; the handler below
                        // also forces serviceType to 0 for those fuel types.
                        if(AppData.getInstance().settings.fuelType==3||AppData.getInstance().settings.fuelType==2) break;
                        position = indexOfValue(serviceTypeValues, settings.serviceType);
                        dialog = new OptionPickerDialog(context, serviceTypeLabels, title, position, true, messageHandler);
                        break;
                }

                // dialog stays null for login, for the skipped service row and for any position
                // outside 0 to 11.
                if (dialog != null) {
                    dialog.show();
                }
            }
        });

        // The click listener reads this field only when a row is tapped, which happens after the
        // constructor has assigned it.
        messageHandler = new SettingsHandler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Single-choice pickers put the chosen row in arg1; the company picker reuses arg1
                // as the low half of its mask.
                int row = msg.arg1;
                // The company mask arrives split into two ints: arg2 is the high half, arg1 the low half
                long mask = ((long) msg.arg2 << 32) | (msg.arg1 & 0xFFFFFFFFL);
                Log.i("Settings handler", "");
                String key = "";
                Settings settings = AppData.getInstance().settings;
                switch (selectedIndex) {
                    case 0:
                        // valueAt yields -1 when the row lies beyond the value list.
                        AppData.getInstance().settings.navigationApp = valueAt(navigationAppValues, row);
                        key = "NavApp";
                        break;
                    case 1:
                        AppData.getInstance().settings.tankSize = valueAt(tankSizeValues, row);
                        key = "TankSize";
                        break;
                    case 11:
                        // Converts the picker's compact mask back to full slot positions before
                        // storing it.
                        AppData.getInstance().settings.companyMask = compactToCompanyMask(mask);
                        key = "Company";
                        break;
                    case 3:
                        AppData.getInstance().settings.maxStations = valueAt(stationCountValues, row);
                        key = "NumberOfStations";
                        break;
                    case 4:
                        AppData.getInstance().settings.pushEnabled = valueAt(pushValues, row);
                        // pushRegistered mirrors the push registration state. Registering or unsubscribing
                        // happens only when the new choice differs from it.
                        boolean pushOn=AppData.getInstance().settings.pushEnabled==1;
                        if(AppData.getInstance().pushRegistered !=pushOn){
                            GcmRegistrar gcmRegistrar=new GcmRegistrar(context);
                            if(pushOn){
                                AppData.getInstance().pushRegistered =true;
                                gcmRegistrar.initialize();
                            } else {
                                AppData.getInstance().pushRegistered =false;
                                gcmRegistrar.unsubscribe();
                            }
                        }
                        key = "PushEnabled";
                        break;
                    case 5:
                        AppData.getInstance().settings.mapType = valueAt(mapValues, row);
                        key = "MapType";
                        break;
                    case 6:
                        AppData.getInstance().settings.radius = valueAt(distanceValues, row);
                        key = "Radius";
                        break;
                    case 7:
                        AppData.getInstance().settings.unitsOfMeasurement = valueAt(unitValues, row);
                        key = "MeasurementUnits";
                        break;
                    case 8:
                        settings.language = valueAt(languageValues, row);
                        key = "Language";
                        break;
                    case 9:
                        AppData.getInstance().settings.fuelType = valueAt(fuelTypeValues, row);
                        key = "FuelType";
                        break;
                    case 10:
                        AppData.getInstance().settings.serviceType = valueAt(serviceTypeValues, row);
                        key = "ServiceType";
                        break;
                }
                // Runs after every pick, so a fuel change to type 2 or 3 also clears a service
                // type chosen earlier.
                if(AppData.getInstance().settings.fuelType==3||AppData.getInstance().settings.fuelType==2){
                    AppData.getInstance().settings.serviceType=0;
                }
                // Saving comes after every field change above, including the service-type reset,
                // so one save persists them all.
                AppData.getInstance().saveSettings(context);
                if (selectedIndex == 8) {
                    // The locale is reapplied only after the new language has been saved.
                    MainApplication.applyLocale();
                }
                if(callback!=null) {
                    Message message = new Message();
                    // An empty message tells the caller that settings changed; it is posted with a
                    // 1 ms delay, not handled synchronously.
                    callback.sendMessageDelayed(message, 1);

                }
                // Redraws the rows so they can show the new value at once, without waiting for the
                // three-second refresh.
                adapter.notifyDataSetChanged();
                // The summary is computed after saving, so it describes the new value; key stays
                // empty when selectedIndex matches no case.
                Analytics.logEventWithParam("SettingChange", key, getSettingSummary(selectedIndex));
                }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // The layout direction is applied each time the dialog starts, to the dialog's root view.
        View view = findViewById(android.R.id.content).getRootView();
        MainApplication.applyLayoutDirection(view);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A closed dialog is not shown again, so its refresh chain ends here.
        handler.removeCallbacks(refreshRunnable);
    }

    // Expands a mask over the non-empty companies into a mask over all company slots
    private static long compactToCompanyMask(long value) {
        ArrayList<String> companies = AppData.getInstance().companyNames;
        int[] maskArray = new int[64];
        for (int i = 0; i < 64; i++) {
            maskArray[i] = -1;
        }
        // When companyNames is non-empty it must hold at least 64 entries, because every slot from 0 to
        // 63 is read.
        if (companies != null && companies.size() > 0) {
            int length = 0;
            // Entry k of maskArray records the slot of the k-th non-empty name, the inverse of the
            // table in companyMaskToCompact.
            for (int i = 0; i < 64; i++) {
                if (companies.get(i).length() != 0) {
                    maskArray[length] = i;
                    length++;
                }
            }
        }
        long mask = 0L;
        // Each set bit i in the compact value is moved to the slot that maskArray[i] names.
        for (int i = 0; i < 64; i++) {
            long compare = (value >> i) & 1L;
            if (compare == 1) {
                long add = 1L << maskArray[i];
                mask |= add;
            }
        }
        return mask;
    }

    // Packs a mask over all company slots into a mask over the non-empty companies only
    private static long companyMaskToCompact(long value) {
        ArrayList<String> companies = AppData.getInstance().companyNames;
        int[] maskArray = new int[64];
        for (int i = 0; i < 64; i++) {
            maskArray[i] = -1;
        }
        if (companies != null && companies.size() > 0) {
            int length = 0;
            for (int i = 0; i < 64; i++) {
                if (companies.get(i).length() != 0) {
                    // Slot i maps to the count of non-empty names before it, which is that
                    // company's row in getCompanies.
                    maskArray[i] = length;
                    length++;
                }
            }
        }
        long mask = 0L;
        for (int i = 0; i < 64; i++) {
            long compare = (value >> i) & 1L;
            if (compare == 1) {
                long add = 1L << maskArray[i];
                mask |= add;
            }
        }
        return mask;
    }

    /**
     * Its order must match the slot-to-bit tables in both mask converters.
     */
    private static ArrayList<String> getCompanies() {
        // Non-empty names are kept in slot order, so row k of the company picker matches compact
        // bit k from companyMaskToCompact. A null or empty companyNames gives an empty list.
        ArrayList<String> companies = AppData.getInstance().companyNames;
        ArrayList<String> result = new ArrayList<String>();
        if (companies==null||companies.size() == 0) return result;

        for (int i = 0; i < companies.size(); i++) {
            if (companies.get(i).length() != 0) {
                result.add(companies.get(i));
            }
        }

        return result;
    }

    /**
     * Returns -1 when index is not below the list size; otherwise the entry's text goes through
     * CommonUtils.parseInt.
     */
    public static int valueAt(ArrayList<String> labels, int index) {
        int value = -1;
        if (index < labels.size()) {
            String labelString = labels.get(index);
            value = CommonUtils.parseInt(labelString);
        }
        return value;
    }

    /**
     * Matching ignores case and stops at the first hit; with no match, or an empty list, the
     * result is 0, not -1.
     */
    public static int indexOf(ArrayList<String> labels, String value) {
        int index = 0;
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equalsIgnoreCase(value)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Example: with values ["5", "10", "20"], value 10 becomes "10" and gives 1, while 15 matches
     * nothing and gives 0.
     */
    public static int indexOfValue(ArrayList<String> labels, int value) {
        return indexOf(labels, "" + value);
    }

    /**
     * The index found in values is used on labels, so labels needs at least as many entries as
     * values, in the same order.
     */
    public static String labelFor(ArrayList<String> values, ArrayList<String> labels, int value) {
        int index = indexOfValue(values, value);
        return labels.get(index);
    }

    /**
     * Created with no Looper argument, so it posts to the thread that built the dialog.
     */
    private Handler handler=new Handler();
    /**
     * Invalidates the list so its rows are rebuilt from the current settings, including changes
     * made outside this dialog.
     */
    private Runnable refreshRunnable=new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetInvalidated();
            // The runnable reposts itself, so the list is invalidated every 3000 ms until the
            // dialog stops.
            handler.postDelayed(refreshRunnable,3*1000);
        }
    };

    /**
     * Returns the display label of the setting at the given row for analytics; a position outside
     * 0 to 11 gives an empty string.
     */
    public String getSettingSummary(int selectedIndex) {
        String result = "";

        Settings settings = AppData.getInstance().settings;

        switch (selectedIndex) {
            case 0:
                result = labelFor(navigationAppValues, navigationAppLabels, settings.navigationApp);
                break;
            case 1:
                result = labelFor(tankSizeValues, tankSizeLabels, settings.tankSize);
                break;
            case 2:
                result = labelFor(loginValues, loginLabels, settings.loginType);
                break;
            case 3:
                result = labelFor(stationCountValues, stationCountLabels, settings.maxStations);
                break;
            case 4:
                result = labelFor(pushValues, pushLabels, settings.pushEnabled);
                break;
            case 5:
                result = labelFor(mapValues, mapLabels, settings.mapType);
                break;
            case 6:
                result = labelFor(distanceValues, distanceLabels, settings.radius);
                break;
            case 7:
                result = labelFor(unitValues, unitLabels, settings.unitsOfMeasurement);
                break;
            case 8:
                result = labelFor(languageValues, languageLabels, settings.language);
                break;
            case 9:
                result = labelFor(fuelTypeValues, fuelTypeLabels, settings.fuelType);
                break;
            case 10:
                result = labelFor(serviceTypeValues, serviceTypeLabels, settings.serviceType);
                break;
            case 11:
                // Works on the compact mask so bit k can index companies directly.
                long selectedMask = companyMaskToCompact(AppData.getInstance().settings.companyMask);
                int selectedCount = 0;
                int selectedIndex1 = -1;
                // A compact mask of 0 or 1 is shown as all companies.
                if (selectedMask == 0 || selectedMask == 1) {
                    result = getContext().getString(R.string.allCompanies);
                }
                else {
                    // Only bits 1 to 62 are counted, and selectedIndex1 ends at the highest set
                    // bit among them.
                    for (int i = 1; i < 63; i++) {
                        if (((selectedMask >> i) & 1L) == 1) {
                            selectedCount++;
                            selectedIndex1 = i;
                        }
                    }
                    // Example: compact mask 0b100 counts one bit and shows companies.get(2); mask
                    // 0b1010 counts two and shows "2" followed by spaceCompaniesSpace.
                    if (selectedCount == 1) {
                        result = companies.get(selectedIndex1);
                    }
                    else {
                        result = "" + selectedCount + getContext().getString(R.string.spaceCompaniesSpace);
                    }
                }
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The close event is logged before the default back handling closes the dialog.
        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CLOSE_WINDOW, "Settings");
        super.onBackPressed();
    }

    /**
     * Adds nothing to Handler; messageHandler overrides handleMessage in an anonymous subclass of
     * it.
     */
    public static class SettingsHandler extends Handler {
    }
}
