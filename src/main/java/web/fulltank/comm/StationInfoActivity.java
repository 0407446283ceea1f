/*
 * Shows one gas station's details, taken from AppData's selectedStation: its icon, promotion,
 * address, service icons, prices, a street view image and a small map. onCreate finds the views
 * and picks a price layout from AppData's mode and the station's showPrices flag. refreshPrices
 * redraws prices from selectedFuel and selectedService. onClick changes those selections or runs
 * an action: the update price dialog, navigation, favorites (saved to SharedPreferences), dialing,
 * adding a filling, or switching between the details scroll and the map. updateHandler and
 * closeHandler let the update price and options dialogs refresh prices or close the screen.
 */
package web.fulltank.comm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.dialogs.FillingEditDialog;
import web.fulltank.comm.dialogs.OptionsDialog;
import web.fulltank.comm.dialogs.UpdatePriceDialog;
import web.fulltank.comm.events.AnalyticsEvent;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.http.MainSquareClient;
import web.fulltank.comm.overlay.StationOverlayManager;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.BannerAdListener;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.PushSettings;
import web.fulltank.comm.utils.ToastMessages;

/**
 * Extends MapActivity, which needs isRouteDisplayed, and implements OnClickListener, so a single
 * onClick serves every view registered with this, and tells them apart by comparing references.
 */
public class StationInfoActivity extends MapActivity implements View.OnClickListener {

    private TextView titleText;
    private ImageView stationIcon;

    /**
     * The same GasStation object that AppData holds, not a copy, so StreetViewTask's write to
     * streetViewImage is also seen through AppData.
     */
    private GasStation station;
    
    private ImageView streetView;
    
    private TextView addressText;
    
    /**
     * Passed to each UpdatePriceDialog. Every message it receives re-runs refreshPrices and shows
     * toast message 15.
     */
    private Handler updateHandler;
    
    private ImageView serviceIcon1;
    private ImageView serviceIcon2;
    private ImageView serviceIcon3;
    private ImageView serviceIcon4;
    private ImageView serviceIcon5;
    private ImageView serviceIcon6;
    private ImageView serviceIcon7;
    private ImageView serviceIcon8;
    
    private TextView favoriteText;
    private ImageView favoriteIcon;
    
    private TextView callText;
    private ImageView callIcon;
    
    private TextView navigateText;
    private ImageView navigateIcon;
    
    private RelativeLayout promotionLayout;
    private TextView promotionHeader;
    private TextView promotionDetails;
    
    /**
     * Index 0 to 3 into fuelSelectors and the first dimension of station.prices. It starts from
     * settings.fuelType and is changed only by fuel taps in onClick.
     */
    private int selectedFuel;
    /**
     * Index 0 to 2 into the service slot arrays and the second dimension of station.prices.
     * PushSettings.fuelServices[selectedFuel][selectedService] decides whether a fuel offers a
     * service.
     */
    private int selectedService;
    private TextView[] fuelSelectors = new TextView[4];
    
    private TextView[] petrolNames = new TextView[4];
    
    /**
     * The four row list used outside mode 0. refreshPrices refills usPrices in every mode except
     * 0.
     */
    private TextView[] usPrices = new TextView[4];
    private TextView[] usLastUpdates = new TextView[4];
    
    /**
     * By view id, slot 0 is the self layout, slot 1 the full layout and slot 2 the cash layout,
     * matching the service index used in station.prices.
     */
    private RelativeLayout[] serviceLayouts = new RelativeLayout[3];
    private TextView[] serviceTitles = new TextView[3];
    private TextView[] servicePrices = new TextView[3];
    private TextView[] serviceCurrencies = new TextView[3];
    
    private LinearLayout priceUsLayout;
    
    private ScrollView detailsScroll;
    
    private TextView lastUpdateDate;
    
    private Button fillButton;
    
    private RelativeLayout mapLayout;
    
    private MapView mapView;
    private MapController mapController;
    private StationOverlayManager mapOverlay;
    private ImageButton mapButton;
    
    private ImageButton detailsButton;
    private TextView mapTitle;

	/**
	 * Parsed once in onCreate from the station's latitude and longitude strings. It is (0, 0) when
	 * they don't parse. The 3000 meter update price checks in onCreate and onClick measure from
	 * it.
	 */
	private Location stationLocation;
    
    private AdView adView;
	
	/**
	 * Decides the first visibility of the map and the details scroll, and whether onResume
	 * refreshes the overlay. The map and details buttons in onClick change visibility directly and
	 * leave this flag as it is.
	 */
	private boolean showMap;

    /**
     * Passed to OptionsDialog on the menu key. Any message it receives finishes the activity.
     */
    private Handler closeHandler;

    private RelativeLayout updatePriceLayout;
    private LinearLayout updatePriceContainer;
    
    private TextView cannotUpdateText;
    private TextView updatePriceText;
    private ImageView updatePriceIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    //Basic initialization:
	    overridePendingTransition(R.anim.animation_enter, R.anim.animation_none);
	    // Starting false shows the details scroll first and makes onResume skip the map overlay.
	    showMap = false;
	    
	    setContentView(R.layout.detailed_info_layout);
	    
	    // May be null. The check further down handles that before any station field is read.
	    station = AppData.getInstance().selectedStation;
	    
	    // Both selections start from the saved settings, so the screen opens on the user's
	    // preferred fuel and service.
	    selectedFuel = AppData.getInstance().settings.fuelType;
	    selectedService = AppData.getInstance().settings.serviceType;
	    
	    detailsScroll = (ScrollView) findViewById(R.id.scrollViewDetails);
	    mapLayout = (RelativeLayout) findViewById(R.id.relativeLayoutMap);
	    
	    titleText = (TextView) findViewById(R.id.title);
	    mapTitle = (TextView) findViewById(R.id.titleMap);
	    addressText = (TextView) findViewById(R.id.address);
	    // Only below API level 11 is the address forced to centered gravity.
	    if (Build.VERSION.SDK_INT < 11){
	        addressText.setGravity(Gravity.CENTER);
	    }
	    
	    stationIcon = (ImageView) findViewById(R.id.station_icon);
	
	    serviceIcon1 = (ImageView) findViewById(R.id.imageView1);
	    serviceIcon2 = (ImageView) findViewById(R.id.imageView2);
	    serviceIcon3 = (ImageView) findViewById(R.id.imageView3);
	    serviceIcon4 = (ImageView) findViewById(R.id.imageView4);
	    serviceIcon5 = (ImageView) findViewById(R.id.imageView5);
	    serviceIcon6 = (ImageView) findViewById(R.id.imageView6);
	    serviceIcon7 = (ImageView) findViewById(R.id.imageView7);
	    serviceIcon8 = (ImageView) findViewById(R.id.imageView8);
	    
	    // When there is no station, the activity finishes and the else branch is skipped, so every
	    // field set there stays null. onResume still runs safely because showMap is false and
	    // mapOverlay is never touched.
	    if (station == null){
	        activity.finish();
	    }
	    else {

	        // An icon is chosen from icon first, then logoSmall, then a default drawable.
	        try {
	            if (station.icon != null){
	                stationIcon.setImageBitmap(station.icon);
	            } else if (station.logoSmall != null){
	            	stationIcon.setImageBitmap(station.logoSmall);
	            } else{
	            	stationIcon.setImageResource(R.drawable.small_icon_company_0);
	            }
	        } catch (NullPointerException e){
	            // If a NullPointerException is thrown while setting the icon, it is only logged,
	            // and the icon keeps whatever the layout gave it.
	            Log.e("Station Info Activity", "currentStation.stationSmallIcon");
	        }
	        
	        promotionLayout = (RelativeLayout) findViewById(R.id.promotionLayout);
	        // Without a promotion text the whole promotion block is removed. Otherwise it shows the
	        // promotion header and text.
	        if (station.promotionText == null || station.promotionText.length() == 0){
	            promotionLayout.setVisibility(View.GONE);
	        }
	        else{
	            promotionHeader = (TextView) findViewById(R.id.promotionHeader);
	            promotionHeader.setText(station.promotionHeader);
	            promotionDetails = (TextView) findViewById(R.id.promotionDetails);
	            promotionDetails.setText(station.promotionText);
	        }
	        
	        // Array indexes are the fuel indexes used by selectedFuel, fuelNames,
	        // PushSettings.fuelServices and the first dimension of station.prices. That is why
	        // index 1 is Soler and index 2 is 98, not the view id order.
	        fuelSelectors[0] = (TextView) findViewById(R.id.textView95select);
	        fuelSelectors[2] = (TextView) findViewById(R.id.textView98select);
	        fuelSelectors[3] = (TextView) findViewById(R.id.textViewGasSelect);
	        fuelSelectors[1] = (TextView) findViewById(R.id.textViewSolerSelect);
	        for (int i = 0; i < 4; i++){
	        	// A station without gas gets no listener on selector 3, so tapping it never
	        	// reaches onClick and fuel 3 can't be picked here. Its text is greyed below.
	        	if (i == 3 && station.hasGas == false){
	        		
	        	}
	        	else{
	        		fuelSelectors[i].setOnClickListener(this);
	        	}
	        }
	        if (station.hasGas == false){
            	fuelSelectors[3].setTextColor(Color.parseColor("#f0f0f0"));
	        }	        

	        serviceLayouts[1] = (RelativeLayout) findViewById(R.id.fullLayout);
	        serviceTitles[1] = (TextView) findViewById(R.id.titleFull);
	        servicePrices[1] = (TextView) findViewById(R.id.priceFull);
	        serviceCurrencies[1] = (TextView) findViewById(R.id.shekelFull);
	        serviceLayouts[0] = (RelativeLayout) findViewById(R.id.selfLayout);
	        serviceTitles[0] = (TextView) findViewById(R.id.titleSelf);
	        servicePrices[0] = (TextView) findViewById(R.id.priceSelf);
	        serviceCurrencies[0] = (TextView) findViewById(R.id.shekelSelf);
	        serviceLayouts[2] = (RelativeLayout) findViewById(R.id.cashLayout);
	        serviceTitles[2] = (TextView) findViewById(R.id.titleCash);
	        servicePrices[2] = (TextView) findViewById(R.id.priceCash);
	        serviceCurrencies[2] = (TextView) findViewById(R.id.shekelCash);
	        // All four views of a slot share the click handler, so a tap anywhere in the slot
	        // counts as that slot in onClick.
	        for (int i = 0; i < 3; i++){
	            serviceLayouts[i].setOnClickListener(this);
	            serviceTitles[i].setOnClickListener(this);
	            servicePrices[i].setOnClickListener(this);
	            serviceCurrencies[i].setOnClickListener(this);
	        }
	        
	        // Slot 0's currency label shows station.currency. The mode 1 rows use the same text
	        // as a prefix on each price.
	        serviceCurrencies[0].setText(station.currency);
	        
	        // These three lookups must come before the mode branch, because hidePriceSection sets
	        // their visibility and would throw a NullPointerException on unset fields.
	        updatePriceLayout = (RelativeLayout) findViewById(R.id.relativeUpdatePrice);
	        updatePriceContainer = (LinearLayout) findViewById(R.id.linearUpdatePrice);
	        
	        lastUpdateDate = (TextView) findViewById(R.id.updateDate);
	        
	        priceUsLayout = (LinearLayout) findViewById(R.id.priceUSLayout);
	        
	        petrolNames[0] = (TextView) findViewById(R.id.textViewPetrolName1);
	        petrolNames[1] = (TextView) findViewById(R.id.textViewPetrolName2);
	        petrolNames[2] = (TextView) findViewById(R.id.textViewPetrolName3);
	        petrolNames[3] = (TextView) findViewById(R.id.textViewPetrolName4);
	        
	        usPrices[0] = (TextView) findViewById(R.id.priceUS1);
	        usPrices[1] = (TextView) findViewById(R.id.priceUS2);
	        usPrices[2] = (TextView) findViewById(R.id.priceUS3);
	        usPrices[3] = (TextView) findViewById(R.id.priceUS4);
	        
	        usLastUpdates[0] = (TextView) findViewById(R.id.lastUpdateUS1);
	        usLastUpdates[1] = (TextView) findViewById(R.id.lastUpdateUS2);
	        usLastUpdates[2] = (TextView) findViewById(R.id.lastUpdateUS3);
	        usLastUpdates[3] = (TextView) findViewById(R.id.lastUpdateUS4);
	        
	        // Mode 1 shows a four-row list priced from column 0 of each fuel. Mode 2 shows no
	        // prices. Mode 0 shows the selectable fuel and service grid. fuelNames and priceUpdateTimes
	        // must hold at least 4 entries.
	        if (AppData.getInstance().mode == 1){
	            // Mode 1 hides the selectable grid and the update controls, and shows the four row
	            // list instead. station.prices needs at least four rows here, since row i, column
	            // 0 is read for each fuel.
	            hidePriceSection();
	            // The digital style font is loaded from assets and applied to each price.
	            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/ds_digi.ttf");
	            for (int i = 0; i < 4; i++){
	                petrolNames[i].setText(AppData.getInstance().fuelNames.get(i).toUpperCase());
	                usPrices[i].setTypeface(font);
	                usPrices[i].setText(station.currency + CommonUtils.formatPrice(station.prices[i][0], true));
	                usLastUpdates[i].setText(station.priceUpdateTimes[i]);
	            }
	            serviceLayouts[1].setVisibility(View.INVISIBLE);
	            serviceTitles[0].setText("");
	            serviceLayouts[2].setVisibility(View.INVISIBLE);
	            updatePriceLayout.setVisibility(View.GONE);
	            updatePriceContainer.setVisibility(View.GONE);
	            lastUpdateDate.setVisibility(View.GONE);
	        }
	        else{
	            priceUsLayout.setVisibility(View.GONE);
	            if (AppData.getInstance().mode == 2){
	                hidePriceSection();
	            }
	        }
	        
	        addressText.setText(station.address);
	        titleText.setText(CommonUtils.getStationName(station));
	        mapTitle.setText(CommonUtils.getStationName(station));
	        mapTitle.setOnClickListener(this);
	        
	        streetView = (ImageView) findViewById(R.id.streetViewImageView);
	        // The street view image loads in the background while onCreate goes on. The view is
	        // filled in when the task finishes.
	        StreetViewTask streetViewTask = new StreetViewTask();
	        streetViewTask.execute();
	        
	        cannotUpdateText = (TextView) findViewById(R.id.textCannotUpdate);
	        updatePriceText = (TextView) findViewById(R.id.textUpdatePrice);
	        updatePriceText.setTextColor(Color.parseColor("#3771BA"));
	        updatePriceText.setOnClickListener(this);
	        updatePriceIcon = (ImageView) findViewById(R.id.iconUpdatePrice);
	        updatePriceIcon.setOnClickListener(this);
	        
	        // Check if update price should be available:
	        double stationLatitude;
	        double stationLongitude;
	        // If the station's latitude or longitude cannot be parsed, both become 0.
	        stationLocation = new Location("");
	        // A value such as "abc" throws NumberFormatException, and both coordinates then become
	        // 0.
	        try{
		        stationLatitude = Double.valueOf(station.latitude);
		        stationLongitude = Double.valueOf(station.longitude);
	        }
	        catch (NumberFormatException e){
	        	stationLatitude = 0;
	        	stationLongitude = 0;
	        }
	        
            stationLocation.setLatitude(stationLatitude);
            stationLocation.setLongitude(stationLongitude);
	        
	        fillButton = (Button) findViewById(R.id.buttonFill);
	        fillButton.setOnClickListener(this);
	        
	        // With no last known location the distance counts as 10000 meters. For example, a user
	        // 2500 meters away sees the update price link, while one 3500 meters away in mode 0
	        // sees the cannot update text instead. Modes 1 and 2 always show the link.
	        float distance = (AppData.getInstance().lastLocation == null ? 10000f : (float)AppData.getInstance().lastLocation.distanceTo(stationLocation));
	        if (distance > 3000 && AppData.getInstance().mode == 0){
	        	updatePriceText.setVisibility(View.INVISIBLE);
	        	updatePriceIcon.setVisibility(View.INVISIBLE);
	        	cannotUpdateText.setVisibility(View.VISIBLE);
	        }
	        else{
	        	updatePriceText.setVisibility(View.VISIBLE);
	        	updatePriceIcon.setVisibility(View.VISIBLE);
	        	cannotUpdateText.setVisibility(View.INVISIBLE);
	        }

	        navigateText = (TextView) findViewById(R.id.textNavigate);
	        navigateText.setTextColor(Color.parseColor("#3771BA"));
	        navigateText.setOnClickListener(this);
	        navigateIcon = (ImageView) findViewById(R.id.iconNavigate);
	        navigateIcon.setOnClickListener(this);
	        
	        callIcon = (ImageView) findViewById(R.id.iconCall);
	        callText = (TextView) findViewById(R.id.textCall);
	        // A null phone, the literal text "null" or an empty string leaves the call link grey
	        // and without listeners. So the call branch in onClick only runs for phones that
	        // passed this check.
	        if (station.phone == null || station.phone.equals("null") || station.phone.equals("")){
	        	callText.setTextColor(Color.parseColor("#a0a0a0"));
	        }
	        else{
		        callText.setTextColor(Color.parseColor("#3771BA"));
		        callText.setOnClickListener(this);
		        callIcon.setOnClickListener(this);
	        }
	        
	        favoriteText = (TextView) findViewById(R.id.textFavorite);
	        favoriteText.setTextColor(Color.parseColor("#3771BA"));
	        favoriteText.setOnClickListener(this);
	        
	        favoriteIcon = (ImageView) findViewById(R.id.iconFavorite);
	        favoriteIcon.setOnClickListener(this);
	        
	        // Each unit holds the whole elapsed time in that unit, not a remainder, and a month
	        // counts as 30 days. For example, 90000000 ms gives 90000 seconds, 1500 minutes, 25
	        // hours, 1 day and 0 months, and all of them go to formatTimeAgo.
	        long lastUpdateTime = CommonUtils.millisSince(station.lastUpdate);
	        String lastUpdateString;
	        lastUpdateTime /= 1000;
	        long seconds = lastUpdateTime;
	        lastUpdateTime /= 60;
	        long minutes = lastUpdateTime;
	        lastUpdateTime /= 60;
	        long hours = lastUpdateTime;
	        lastUpdateTime /= 24;
	        long days = lastUpdateTime;
	        lastUpdateTime /= 30;
	        long months = lastUpdateTime;
	        
	        lastUpdateString = CommonUtils.formatTimeAgo(this, months, days, hours, minutes, seconds);
	        
	        lastUpdateDate.setText(lastUpdateString);
	        
	        // Both calls come after every view lookup, because they write to the favorite views,
	        // the fuel selectors and the price arrays.
	        updateServiceIcons();
	        refreshPrices();
	        
	        // A Handler built with no arguments on the UI thread delivers to the UI thread, so
	        // handleMessage can update views directly.
	        updateHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                super.handleMessage(msg);
	                refreshPrices();
	                ToastMessages.showMessageById(StationInfoActivity.this, 15);
	            };
	        };
            closeHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    activity.finish();
                };
            };
            
            // The ad view is bound only when banner ads are on. onDestroy checks adView for null
            // for this reason.
            if (AppData.getInstance().hasBannerAds()){
		        adView = (AdView) findViewById(R.id.adView1);
		        adView.setAdListener(new BannerAdListener(adView));
		        Log.i("Station Info Activity", "Admob Ad");
            }
	        
	        mapView = (MapView) findViewById(R.id.mapview);
	        mapButton = (ImageButton) findViewById(R.id.mapButton);
	        mapButton.setOnClickListener(this);
	        detailsButton = (ImageButton) findViewById(R.id.detailsButton);
	        detailsButton.setOnClickListener(this);
	        
	        //Map initialization:
	        mapView.setBuiltInZoomControls(true);
	        // The map opens at zoom level 15.
	        mapController = mapView.getController();
	        mapController.setZoom(15);
	        // The map centers on the user's last location when it is known, and otherwise on the
	        // station.
	        double locationLatitude = 0.0;
	        double locationLongitude = 0.0;
	        if (AppData.getInstance().lastLocation != null){
	            try{
	                locationLatitude = Double.valueOf(AppData.getInstance().lastLocation.getLatitude());
	                locationLongitude = Double.valueOf(AppData.getInstance().lastLocation.getLongitude());
	            }
	            catch (NumberFormatException e){
	            	locationLatitude = stationLocation.getLatitude();
	            	locationLongitude = stationLocation.getLongitude();
	            }
	        }
	        else{
            	locationLatitude = stationLocation.getLatitude();
            	locationLongitude = stationLocation.getLongitude();
	        }
	        
	        // The map is not moved when either coordinate is exactly 0, as with unparsable station
	        // coordinates. GeoPoint takes microdegrees, so latitude 32.0853 becomes 32085300.
	        if (locationLatitude != 0.0 && locationLongitude != 0.0){
	            // Move the map to the relevant point
	            GeoPoint myLocationGeoPoint = new GeoPoint(
	                    (int) (locationLatitude*1E6),
	                    (int) (locationLongitude*1E6));
	            mapController.animateTo(myLocationGeoPoint);
	        }
	        // mapType 0 shows the street map. Any other value shows satellite.
	        if (AppData.getInstance().settings.mapType == 0){
	            mapView.setSatellite(false);
	        }
	        else{
	            mapView.setSatellite(true);
	        }
	        
	        // Overlays:
            ArrayList<GasStation> stationList = new ArrayList<GasStation>();
            stationList.add(station);
            mapOverlay = new StationOverlayManager(this, mapView, stationList, false);
            mapOverlay.updateOverlays(locationLatitude, locationLongitude);
            
            if (showMap){
                mapLayout.setVisibility(View.VISIBLE);
                detailsScroll.setVisibility(View.INVISIBLE);
            }
            else{
                mapLayout.setVisibility(View.INVISIBLE);
                detailsScroll.setVisibility(View.VISIBLE);
            }
            // A false showPrices hides the price section in every mode, even after mode 0 has filled
            // the price grid above.
            if (station.showPrices == false){
                hidePriceSection();
            }
	    }        
    }

	/**
	 * Updates the station info icons and the favorite button to match the station properties.
	 */
	private void updateServiceIcons() {
		// Service icons:
        boolean serviceAvailable;
        // The eight image views are slots filled in order. They are not tied to one service each.
        ImageView[] iconsArray = { serviceIcon1, serviceIcon2, serviceIcon3,
            serviceIcon4, serviceIcon5, serviceIcon6, serviceIcon7, serviceIcon8 };
        boolean[] stationServices = new boolean[8];
        // iconValues[i] is the drawable for stationServices[i], so both arrays must stay in the
        // same order.
        int[] iconValues = { R.drawable.icon_small_fav_2x,
            R.drawable.icon_small_shabbat_2x, R.drawable.icon_small_open_2x,
            R.drawable.icon_small_pancher_2x, R.drawable.icon_small_car_wash_2x,
            R.drawable.icon_small_garage_2x, R.drawable.icon_small_restaurant_2x,
            R.drawable.icon_small_shop_2x };
        
        // Favorites are keyed by station.id everywhere in this class.
        stationServices[0] = AppData.getInstance().favorites.containsKey(station.id);
        stationServices[1] = station.closedShabbat;
        stationServices[2] = station.openNow;
        stationServices[3] = station.hasTireRepair;
        stationServices[4] = station.hasWash;
        stationServices[5] = station.hasMechanic;
        stationServices[6] = station.hasRestaurant;
        stationServices[7] = station.hasStore; 
        
        // All slots are hidden first, so a slot filled by an earlier call, such as after a
        // favorite is removed, doesn't stay visible.
        for (int i = 0; i < 8; i++){
        	iconsArray[i].setVisibility(View.INVISIBLE);
        }
        // Available services are packed into the first slots. For example, with only the Shabbat
        // and tire repair flags true, slot 0 shows the Shabbat icon, slot 1 the tire icon, and
        // slots 2 to 7 stay hidden.
        int availableIconsCount = 0;
        for (int i = 0; i < 8; i++){
            serviceAvailable = stationServices[i];
            if (serviceAvailable == true){
            	iconsArray[availableIconsCount].setBackgroundResource(iconValues[i]);
            	iconsArray[availableIconsCount].setVisibility(View.VISIBLE);
            	availableIconsCount++;
            }
        }
        
        // The favorite button shows remove and the liked icon when the station is already a
        // favorite, and add otherwise.
        if(AppData.getInstance().favorites.containsKey(station.id)){
        	favoriteText.setText(R.string.remove);
        	favoriteIcon.setBackgroundResource(R.drawable.small_icon_liked_2x);
        }
        else{
        	favoriteText.setText(R.string.add);
        	favoriteIcon.setBackgroundResource(R.drawable.small_icon_like_2x);
        }
	}
	
	/**
	 * Sets the colors, styles and text of the price items.
	 */
	private void refreshPrices(){
        String formattedPriceString;
    	
        // The font is loaded from assets on every call, including each refresh sent by
        // updateHandler.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/ds_digi.ttf");
        // Mode 0 gives the selected fuel a white background and the others grey, and gives the
        // selected service slot a blue background with white text. Each slot shows
        // prices[selectedFuel][slot]. For example, with selectedFuel 2 the slots show
        // prices[2][0], prices[2][1] and prices[2][2].
        if (AppData.getInstance().mode == 0){
        	for (int i = 0; i < 4; i++){
        		if (i == selectedFuel){
    				fuelSelectors[i].setBackgroundColor(Color.parseColor("#ffffff"));
        		}
        		else{
    				fuelSelectors[i].setBackgroundColor(Color.parseColor("#d0d0d0"));
        		}
        	}
        	
        	for (int i = 0; i < 3; i++){
                if (i == selectedService){
                    serviceLayouts[i].setBackgroundColor(Color.parseColor("#3771BA"));
                    serviceTitles[i].setTextColor(Color.parseColor("#ffffff"));
                    servicePrices[i].setTextColor(Color.parseColor("#ffffff"));
                    serviceCurrencies[i].setTextColor(Color.parseColor("#ffffff"));
                }
                else{
                	serviceLayouts[i].setBackgroundColor(Color.parseColor("#ffffff"));
                    serviceTitles[i].setTextColor(Color.parseColor("#a0a0a0"));
                    servicePrices[i].setTextColor(Color.parseColor("#a0a0a0"));
                    serviceCurrencies[i].setTextColor(Color.parseColor("#a0a0a0"));
                }
            
	            servicePrices[i].setTypeface(font);
	            formattedPriceString = CommonUtils.formatPrice(station.prices[selectedFuel][i], true);
	            servicePrices[i].setText(formattedPriceString);
	        }
        }        
        else{
            // Every other mode fills the four row list from column 0, including mode 2, where the
            // section is hidden.
            for (int i = 0; i < 4; i++){
                usPrices[i].setTypeface(font);
                usPrices[i].setText(station.currency + CommonUtils.formatPrice(station.prices[i][0], true));
            }
        }
    }
	
	@Override
	public void onClick(View v) {
    	// The three flags collect the result of the two matching loops. The code after the loops
    	// then decides whether to refresh, log, open the update dialog or run another action.
    	boolean fuelChanged = false;
    	boolean serviceChanged = false;
    	boolean updatePrice = false;
    	// If the new fuel does not offer the current service according to
    	// PushSettings.fuelServices, the service falls back to index 0. Each break only leaves
    	// this loop.
    	for (int i = 0; i < 4; i++){
	    	if (v == fuelSelectors[i]){
	    		if (selectedFuel != i){
	    			selectedFuel = i;
	                fuelChanged = true;
	    			if (PushSettings.fuelServices[selectedFuel][selectedService] == false){
	    				selectedService = 0;
	    				serviceChanged = true;
	    				break;
	    			}
	    		}
                break;
	    	}
    	}
    	// Tapping another slot the current fuel offers selects it and asks for the update dialog.
    	// A slot the fuel doesn't offer is ignored. Tapping the slot that is already selected only
    	// asks for the dialog.
    	for (int i = 0; i < 3; i++){
	    	if (v == serviceLayouts[i] || v == serviceTitles[i] || v == servicePrices[i] || v == serviceCurrencies[i]){
	    		if (i != selectedService){
	    			if (PushSettings.fuelServices[selectedFuel][i]){
	    				selectedService = i;
                        serviceChanged = true;
                        updatePrice = true;
                        break;
	    			}
	    		}
	    		else{
	    			updatePrice = true;
	    		}
	    	}
    	}
    	
    	if (serviceChanged || fuelChanged){
    		refreshPrices();
    	}
    	if (serviceChanged){
            // The event records the slot's title text as shown, not its index.
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SERVICE_TYPE, serviceTitles[selectedService].getText().toString());
    	}
    	if (fuelChanged){
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_FUEL_TYPE, AppData.getInstance().fuelNames.get(selectedFuel));
    	}

        // The distance is recomputed on each tap, because AppData's last location may have changed
        // since onCreate.
        float distance = (AppData.getInstance().lastLocation == null ? 10000f : (float)AppData.getInstance().lastLocation.distanceTo(stationLocation));
    	
    	// Check if update price should be open:
    	if (updatePrice && (distance <= 3000)){
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG, "Update price");
            Analytics.logEvent("UpdatePriceDialog");
    	    UpdatePriceDialog updatePriceDialog = new UpdatePriceDialog(this, selectedFuel, selectedService, updateHandler);
    	    updatePriceDialog.show();
    	}
    	// If nothing else:
    	else if (!serviceChanged && !fuelChanged){
	        if (v == navigateText || v == navigateIcon){
                Map<String, String> eventProperties = new HashMap<String, String>();
                
                eventProperties.put("Company", station.company);
                eventProperties.put("Station", CommonUtils.getStationName(station));
                eventProperties.put("NavApp", "" + AppData.getInstance().settings.navigationApp);

                eventProperties.put("View", "DetailedView");
                
                Analytics.logEventWithParams("Navigate", eventProperties);
                
                EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_NAVIGATE_TO_STATION,
                        "stationId: " + station.id + " companyName: " + station.company + " address: " + station.address);

                // The raw latitude and longitude strings are passed through, not the parsed
                // stationLocation.
                CommonUtils.navigateTo(this, AppData.getInstance().settings.navigationApp, station.latitude, station.longitude);
            }
            else if (v == favoriteText || v == favoriteIcon){
                if (!AppData.getInstance().favorites.containsKey(station.id)){
                    EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_ADDED_TO_FAVORITES_STATIONS,
                            "stationId: " + station.id + " companyName: " + station.company + " address: " + station.address);
                    Analytics.logEvent("AddFavoriteButton");
                    // The key and the value are both station.id.
                    AppData.getInstance().favorites.put(station.id, station.id);
                }
                else{
                    Analytics.logEvent("DeleteFavoriteButton");
                    AppData.getInstance().favorites.remove(station.id);
                }

                // The icons are redrawn first, so the heart and label reflect the change. The
                // whole favorites map is then serialized under the key "Favorites" in the private
                // "fulltank" preferences, and commit writes it synchronously.
                updateServiceIcons();
                String serializedFavorites = CommonUtils.serializeMap(AppData.getInstance().favorites);
                SharedPreferences.Editor editor = getSharedPreferences("fulltank", Activity.MODE_PRIVATE).edit();
                editor.putString("Favorites", serializedFavorites);
                editor.commit();
            }
            else if (v == updatePriceText || v == updatePriceIcon){
                EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG,
                        " Update price to stationId: " + station.id + " companyName: " + station.company + " address: " + station.address);
                Analytics.logEvent("UpdatePriceDialog");
                UpdatePriceDialog updatePriceDialog = new UpdatePriceDialog(this, selectedFuel, selectedService, updateHandler);
                updatePriceDialog.show();
            }
            else if (v == callText || v == callIcon){
                EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CALL_STATION,
                        " Call to stationId: " + station.id + " companyName: " + station.company + " address: " + station.address);
                Analytics.logEvent("CallButton");
                // ACTION_DIAL opens the dialer with the trimmed number filled in and does not
                // place the call.
                String uri = "tel:" + station.phone.trim() ;
                Intent intent = new Intent(Intent.ACTION_DIAL, 
                android.net.Uri.parse(uri));
                startActivity(intent);
            }
            
            else if (v == fillButton){
                EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_ADD_FILLING,
                        " Add fillings on stationId: " + station.id + " companyName: " + station.company + " address: " + station.address);
                Analytics.logEvent("AddFillingDialog");
                FillingEditDialog fillingsDialog = new FillingEditDialog(this, station, -1L, -1, null);
                fillingsDialog.show();
            }
            else if (v == mapButton){
                EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG,
                        "Open detailed info of stationId: " + station.id + " companyName: " + station.company + " address: " + station.address);
                Analytics.logEvent("MapInDetailedInfoButton");
                // The map button shows the map over the details. The details button or a tap on
                // the map title switches back.
                mapLayout.setVisibility(View.VISIBLE);
                detailsScroll.setVisibility(View.INVISIBLE);
            }
            else if (v == detailsButton || v == mapTitle){
                Analytics.logEvent("BackFromMapInDetailedInfoButton");
                mapLayout.setVisibility(View.INVISIBLE);
                detailsScroll.setVisibility(View.VISIBLE);
            }
    	}
    }

    /**
     * The price layout is looked up on every call, and the other three views must already have
     * been found in onCreate.
     */
    private void hidePriceSection() {
        LinearLayout priceLayout = (LinearLayout) findViewById(R.id.priceLayout);
        priceLayout.setVisibility(View.GONE);
        updatePriceContainer.setVisibility(View.GONE);
        updatePriceLayout.setVisibility(View.GONE);
        lastUpdateDate.setVisibility(View.GONE);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        boolean result = false;
        
        // The menu key opens the options dialog and consumes the event. Every other key goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU){
            Analytics.logEventWithParam("OptionsDialog", "View", "DetailedView");
            OptionsDialog optionsDialog = new OptionsDialog(this, null, null, closeHandler);
            optionsDialog.show();
            result = true;
        }
        else{
            result = super.onKeyUp(keyCode, event); 
        }
        return result;
    }
    
    /**
     * Downloads the image for station.streetViewUrl off the UI thread and stores it in
     * station.streetViewImage.
     * onPostExecute then runs on the UI thread and falls back to a default drawable when nothing
     * was downloaded. The result is always true.
     */
    private class StreetViewTask extends AsyncTask<Void, Void, Boolean>{
        
        protected void onPreExecute(){
            super.onPreExecute();
        }
        
        /**
         * No views are touched here. The download result is only stored on the shared station for
         * onPostExecute to read.
         */
        protected Boolean doInBackground(Void... params) {
            MainSquareClient client = new MainSquareClient(getBaseContext());

            station.streetViewImage = client.downloadStreetViewImage(station.streetViewUrl);
            
            return true;
        }
        
        protected void onPostExecute(Boolean success){
            // A null download shows the default station drawable instead.
            if (station.streetViewImage != null){
                streetView.setImageBitmap(station.streetViewImage);
            }
            else {
                streetView.setImageResource(R.drawable.blue_station_2x);
            }
        }
    }

    /**
     * MapActivity requires this. False says no route is drawn on the map.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
    public void onResume(){
        super.onResume();    
        // The layout direction is applied again on every resume, including a return from another
        // screen.
        MainApplication.applyLayoutDirection(findViewById(android.R.id.content).getRootView());
        // The overlay is refreshed only when showMap is true, which is never the case after
        // onCreate.
        if (showMap){
            mapOverlay.onResume();
            mapView.invalidate();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first, so the transition set afterwards
        // becomes its exit animation.
        super.onBackPressed();

        // Log event:
        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CLOSE_WINDOW, "Open detailed info");

    	overridePendingTransition(R.anim.animation_none, R.anim.animation_leave);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    	// adView is set only when banner ads were on in onCreate, so it is released only in that
    	// case.
    	if (adView != null){
    	    adView.removeAllViews();
    	    adView.destroy();
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // The app locale is applied again after any configuration change this activity handles
        // itself.
        MainApplication.applyLocale();
    };
    
    /**
     * This field initializer runs during construction, before onCreate, so the finish calls in
     * onCreate and closeHandler always have a value.
     */
    final Activity activity = this;

}
