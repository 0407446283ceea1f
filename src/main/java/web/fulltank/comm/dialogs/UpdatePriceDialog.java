/*
 * A modal dialog for viewing and submitting a gas station's fuel prices, with two layouts chosen
 * by AppData mode: in mode 0 there is a fuel selector plus three service inputs for the current
 * fuel, and in mode 1 there is one input per fuel for four fuels. Edits go into a working copy
 * (newPrices and newPriceStrings). Switching the focused input or the fuel, submitting, or
 * pressing an editor action first runs validatePrices, which checks the text and records each
 * difference from the station. submitUpdate uploads the strings on a background task, writes the
 * new prices back into the shared station object, and notifies the caller's handler.
 */
package web.fulltank.comm.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import web.fulltank.comm.LoginActivity;
import web.fulltank.comm.MainApplication;
import web.fulltank.comm.R;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.http.MainSquareClient;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.PushSettings;
import web.fulltank.comm.utils.ToastMessages;

/**
 * Reads the selected station from AppData when it is built and writes the station's prices only
 * after a successful upload. The handler passed in may be null.
 */
public class UpdatePriceDialog extends Dialog implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

	/**
	 * Used to show the soft keyboard on the focused price input and to hide it when back is
	 * pressed.
	 */
	InputMethodManager inputMethodManager;

	private Context context;
	private GasStation station;
	Handler handler;
	private MainSquareClient priceApi;

	/**
	 * Starts false and is only ever set to true afterwards, so once any edit counts as a change,
	 * submitUpdate treats the dialog as changed for the rest of its life.
	 */
	private boolean priceChanged;
	/**
	 * Set just before DelayedFocusTask starts, so that in mode 0 the first qualifying focus-gain
	 * event is swallowed instead of clearing that input.
	 */
	private boolean ignoreFocus;

	/**
	 * Row index into newPrices and station.prices; used only in mode 0, where it selects which
	 * fuel's three services are shown.
	 */
	private int fuelType;
	/**
	 * In mode 0 this is a service column (0 to 2). In mode 1 it indexes the four US rows, so there
	 * it ranges 0 to 3.
	 */
	private int selectedService;

	private TextView textUpdatePrice;
	private ImageView iconUpdatePrice;
	private TextView textCannotUpdate;

	private LinearLayout layoutIsrael;
	private TextView titleTextView;
	private TextView lastUpdateText;

	private RelativeLayout selfLayout;
	private TextView titleSelf;
	private EditText priceSelf;
	private TextView shekelSelf;
	private RelativeLayout fullLayout;
	private TextView titleFull;
	private EditText priceFull;
	private TextView shekelFull;
	private RelativeLayout cashLayout;
	private TextView titleCash;
	private EditText priceCash;
	private TextView shekelCash;

	private TextView textView95select;
	private TextView textViewSolerSelect;
	private TextView textView98select;
	private TextView textViewGasSelect;

	/**
	 * Indexed by service: 0 is the self layout, 1 the full layout, 2 the cash layout. This matches
	 * the column order of newPrices.
	 */
	private RelativeLayout[] serviceLayouts = new RelativeLayout[3];
	private TextView[] serviceTitles = new TextView[3];
	private EditText[] servicePriceInputs = new EditText[3];
	private TextView[] serviceShekelLabels = new TextView[3];
	/**
	 * Indexed by fuel type: 0 is textView95select, 1 textViewSolerSelect, 2 textView98select, 3
	 * textViewGasSelect. The parallel arrays are filled only in mode 0.
	 */
	private TextView[] fuelSelectViews = new TextView[4];

	private LinearLayout layoutUS;
	/**
	 * Filled only in mode 1. Row i shows fuel i's price from column 0 of the price table.
	 */
	private RelativeLayout[] usPriceLayouts = new RelativeLayout[4];
	private TextView[] petrolNameViews = new TextView[4];
	private TextView[] usDollarLabels = new TextView[4];
	private EditText[] usPriceInputs = new EditText[4];

	// Price data
	private int[][] newPrices = new int[4][3];
	/**
	 * Holds the values sent to the server, per fuel and service. An empty string means unchanged,
	 * "-1" means the price was removed, and any other value is the price with two decimals in US
	 * format, such as "6.50".
	 */
	private String[][] newPriceStrings = new String[4][3];

	/**
	 * Builds only the layout for the current mode, fills the inputs from the station, and may
	 * disable editing by distance. It then posts a delayed focus on the selected input. AppData's
	 * selectedStation and lastLocation must be set before the dialog is built.
	 */
	public UpdatePriceDialog(Context context, int fuelType, int selectedService, Handler handler) {
		super(context, android.R.style.Theme_Black_NoTitleBar);
		this.context = context;
		this.fuelType = fuelType;
		this.selectedService = selectedService;
		this.handler = handler;
		setContentView(R.layout.update_price_dialog_layout);
		priceApi = new MainSquareClient(context);
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The dialog keeps this same station object, so a successful upload changes the prices
		// everyone else sees through AppData.
		station = AppData.getInstance().selectedStation;

		priceChanged = false;
		// Starts the working copy equal to the station's prices in hundredths, with -1 for a
		// missing price. Every upload string starts empty, meaning nothing has changed yet.
		for (int i=0; i<4; i++) {
			for (int j=0; j<3; j++) {
				newPrices[i][j] = station.prices[i][j];
				newPriceStrings[i][j] = "";
			}
		}

		// Find views
		titleTextView = (TextView) findViewById(R.id.title);

		layoutIsrael = (LinearLayout) findViewById(R.id.priceLayout);
		layoutUS = (LinearLayout) findViewById(R.id.layoutUS);

		// One typeface is loaded here and shared by every price input and currency label in either
		// layout.
		Typeface digitalTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ds_digi.ttf");

		// Mode 0 uses the Israeli price layout, mode 1 the US one
		if (AppData.getInstance().mode == 1) {
			layoutIsrael.setVisibility(View.GONE);

			petrolNameViews[0] = (TextView) findViewById(R.id.titlePetrolName1);
			petrolNameViews[1] = (TextView) findViewById(R.id.titlePetrolName2);
			petrolNameViews[2] = (TextView) findViewById(R.id.titlePetrolName3);
			petrolNameViews[3] = (TextView) findViewById(R.id.titlePetrolName4);

			usPriceInputs[0] = (EditText) findViewById(R.id.priceUS1);
			usPriceInputs[1] = (EditText) findViewById(R.id.priceUS2);
			usPriceInputs[2] = (EditText) findViewById(R.id.priceUS3);
			usPriceInputs[3] = (EditText) findViewById(R.id.priceUS4);

			usDollarLabels[0] = (TextView) findViewById(R.id.dollarFull1);
			usDollarLabels[1] = (TextView) findViewById(R.id.dollarFull2);
			usDollarLabels[2] = (TextView) findViewById(R.id.dollarFull3);
			usDollarLabels[3] = (TextView) findViewById(R.id.dollarFull4);

			usPriceLayouts[0] = (RelativeLayout) findViewById(R.id.priceLayoutUS1);
			usPriceLayouts[1] = (RelativeLayout) findViewById(R.id.priceLayoutUS2);
			usPriceLayouts[2] = (RelativeLayout) findViewById(R.id.priceLayoutUS3);
			usPriceLayouts[3] = (RelativeLayout) findViewById(R.id.priceLayoutUS4);

			// The name, currency label and input of each row all route clicks to onClick. Only the
			// inputs get focus and editor callbacks.
			for (int i=0; i<4; i++) {
				petrolNameViews[i].setOnClickListener(this);
				usDollarLabels[i].setOnClickListener(this);
				usPriceInputs[i].setOnClickListener(this);

				usPriceInputs[i].setOnFocusChangeListener(this);
				usPriceInputs[i].setOnEditorActionListener(this);
				usPriceInputs[i].setTypeface(digitalTypeface);
				// Shows column 0 of the station's prices. fillPriceInputs later overwrites this
				// with the working copy wherever that value is not -1.
				usPriceInputs[i].setText(CommonUtils.formatPrice(station.prices[i][0], true));
				usPriceInputs[i].setSelectAllOnFocus(true);

				usDollarLabels[i].setTypeface(digitalTypeface);
				usDollarLabels[i].setText(station.currency);

				petrolNameViews[i].setText(AppData.getInstance().fuelNames.get(i).toUpperCase());
			}

		} else {

			layoutUS.setVisibility(View.GONE);

			textView95select = (TextView) findViewById(R.id.textView95select);
			textView98select = (TextView) findViewById(R.id.textView98select);
			textViewSolerSelect = (TextView) findViewById(R.id.textViewSolerSelect);
			textViewGasSelect = (TextView) findViewById(R.id.textViewGasSelect);

			// The assignments are not in index order because the view names do not follow the
			// index. What matters is the index, since fuelType and PushSettings.fuelServices use
			// the same positions.
			fuelSelectViews[0] = textView95select;
			fuelSelectViews[2] = textView98select;
			fuelSelectViews[3] = textViewGasSelect;
			fuelSelectViews[1] = textViewSolerSelect;

			// Event listeners
			for (int i=0; i<4; i++) {
				// Index 3 is clickable only when station.hasGas; otherwise it stays greyed.
				if (i != 3 || station.hasGas) {
					fuelSelectViews[i].setOnClickListener(this);
				}
			}
			if (!station.hasGas) {
				fuelSelectViews[3].setTextColor(Color.parseColor("#f0f0f0"));
			}

			// Setup price update UI
			fullLayout = (RelativeLayout) findViewById(R.id.fullLayout);
			titleFull = (TextView) findViewById(R.id.titleFull);
			priceFull = (EditText) findViewById(R.id.priceFull);
			shekelFull = (TextView) findViewById(R.id.shekelFull);
			serviceLayouts[1] = fullLayout;
			serviceTitles[1] = titleFull;
			servicePriceInputs[1] = priceFull;
			serviceShekelLabels[1] = shekelFull;

			selfLayout = (RelativeLayout) findViewById(R.id.selfLayout);
			titleSelf = (TextView) findViewById(R.id.titleSelf);
			priceSelf = (EditText) findViewById(R.id.priceSelf);
			shekelSelf = (TextView) findViewById(R.id.shekelSelf);
			serviceLayouts[0] = selfLayout;
			serviceTitles[0] = titleSelf;
			servicePriceInputs[0] = priceSelf;
			serviceShekelLabels[0] = shekelSelf;

			cashLayout = (RelativeLayout) findViewById(R.id.cashLayout);
			titleCash = (TextView) findViewById(R.id.titleCash);
			priceCash = (EditText) findViewById(R.id.priceCash);
			shekelCash = (TextView) findViewById(R.id.shekelCash);
			serviceLayouts[2] = cashLayout;
			serviceTitles[2] = titleCash;
			servicePriceInputs[2] = priceCash;
			serviceShekelLabels[2] = shekelCash;

			// Any part of a service cell, not just its input, selects that service through
			// onClick.
			for (int i=0; i<3; i++) {
				serviceLayouts[i].setOnClickListener(this);
				serviceTitles[i].setOnClickListener(this);
				serviceShekelLabels[i].setOnClickListener(this);
				servicePriceInputs[i].setOnClickListener(this);

				servicePriceInputs[i].setOnFocusChangeListener(this);
				servicePriceInputs[i].setOnEditorActionListener(this);
				servicePriceInputs[i].setTypeface(digitalTypeface);
				servicePriceInputs[i].setSelectAllOnFocus(true);
			}

		}

		titleTextView.setText(CommonUtils.getStationName(station));
		textCannotUpdate = (TextView) findViewById(R.id.textCannotUpdate);
		textUpdatePrice = (TextView) findViewById(R.id.textUpdatePrice);
		textUpdatePrice.setTextColor(Color.parseColor("#3771BA"));
		textUpdatePrice.setOnClickListener(this);
		iconUpdatePrice = (ImageView) findViewById(R.id.iconUpdatePrice);
		iconUpdatePrice.setOnClickListener(this);

		// If the station's latitude or longitude fails to parse, both stay 0.0.
		Location stationLocation = new Location("");
		Double gasStationLatitude = 0.0;
		Double gasStationLongitude = 0.0;
		try {
			gasStationLatitude = Double.valueOf(station.latitude);
			gasStationLongitude = Double.valueOf(station.longitude);
		} catch (NumberFormatException e) {
			gasStationLatitude = 0.0;
		}

		stationLocation.setLatitude(gasStationLatitude);
		stationLocation.setLongitude(gasStationLongitude);
		// Location.distanceTo returns meters, so in mode 0 the inputs are locked beyond 3 km. For
		// example, 3000.5 m locks them and 3000 m does not. If the coordinates failed to parse,
		// the distance is measured to latitude 0, longitude 0.
		Float distance = Float.valueOf(AppData.getInstance().lastLocation.distanceTo(stationLocation));
		// Update state
		if (distance > 3000 && AppData.getInstance().mode == 0) {
			textUpdatePrice.setVisibility(View.INVISIBLE);
			iconUpdatePrice.setVisibility(View.INVISIBLE);
			textCannotUpdate.setVisibility(View.VISIBLE);
			if (AppData.getInstance().mode == 0) {
				for (int i = 0; i < 3; i++) {
					servicePriceInputs[i].setFocusable(false);
					servicePriceInputs[i].setEnabled(false);
					servicePriceInputs[i].setInputType(InputType.TYPE_NULL);
				}
			} else {
				for (int i = 0; i < 4;i++) {
					usPriceInputs[i].setFocusable(false);
					usPriceInputs[i].setEnabled(false);
					usPriceInputs[i].setInputType(InputType.TYPE_NULL);
				}
			}
		} else {
			textUpdatePrice.setVisibility(View.VISIBLE);
			iconUpdatePrice.setVisibility(View.VISIBLE);
			textCannotUpdate.setVisibility(View.INVISIBLE);
		}

		lastUpdateText = (TextView) findViewById(R.id.updateDate);
		// Each unit is a total, not a remainder, with 30-day months. For example, 90061 seconds
		// gives 1501 minutes, 25 hours, 1 day and 0 months. A future lastUpdate is shown as the
		// same span.
		long ago = CommonUtils.millisSince(station.lastUpdate) / 1000 ;
		if (ago < 0) {
			ago *= -1;
		}
		long agoSeconds = ago;
		ago /= 60;
		long agoMin = ago;
		ago /= 60;
		long agoHours = ago;
		ago /= 24;
		long agoDays = ago;
		long agoMonths = ago/30;

		lastUpdateText.setText(CommonUtils.formatTimeAgo(context, agoMonths, agoDays, agoHours, agoMin, agoSeconds));

		// Runs after the views exist, so in mode 0 the three service inputs show the current
		// fuel's working prices.
		fillPriceInputs();

		ignoreFocus = true; // Delayed task refocuses the selected price input after the dialog starts
		// The 50 ms delay lets the dialog come up before focusPriceInput moves focus to the
		// selected input and opens the keyboard.
		new DelayedFocusTask().execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Applied on each start, after the content view exists, so the whole view tree takes the
		// application's layout direction.
		MainApplication.applyLayoutDirection(findViewById(android.R.id.content).getRootView());
	}

	@Override
	public void onBackPressed() {
		// Uses the window token of the currently selected input to hide the keyboard before the
		// dialog closes. selectedService must therefore be a valid index for the current mode's
		// array.
		if (AppData.getInstance().mode == 0) {
			inputMethodManager.hideSoftInputFromWindow(servicePriceInputs[selectedService].getWindowToken(), 0);
		} else {
			inputMethodManager.hideSoftInputFromWindow(usPriceInputs[selectedService].getWindowToken(), 0);
		}
		super.onBackPressed();
	}

	/**
	 * Repaints the selection state from fuelType and selectedService. It is called after every
	 * change of selectedService in focusPriceInput, so the colors follow the active input.
	 */
	private void highlightSelection() {

		if (AppData.getInstance().mode == 0) {
			// Fuel types
			for (int i = 0; i < 4; i++) {
				if (i == fuelType) {
					fuelSelectViews[i].setBackgroundColor(Color.parseColor("#ffffff"));
				} else {
					fuelSelectViews[i].setBackgroundColor(Color.parseColor("#d0d0d0"));
				}
			}

			// Service cells
			for (int i=0; i<3; i++) {
				if (i == selectedService) {
					serviceLayouts[i].setBackgroundColor(Color.parseColor("#3771BA"));
					serviceTitles[i].setTextColor(Color.parseColor("#ffffff"));
					servicePriceInputs[i].setTextColor(Color.parseColor("#ffffff"));
					serviceShekelLabels[i].setTextColor(Color.parseColor("#ffffff"));
				} else {
					serviceLayouts[i].setBackgroundColor(Color.parseColor("#ffffff"));
					serviceTitles[i].setTextColor(Color.parseColor("#a0a0a0"));
					servicePriceInputs[i].setTextColor(Color.parseColor("#a0a0a0"));
					serviceShekelLabels[i].setTextColor(Color.parseColor("#a0a0a0"));
				}
			}
		} else {

			for (int i=0; i<4; i++) {
				if (i == selectedService) {
					usPriceLayouts[i].setBackgroundColor(Color.parseColor("#3771BA"));
					usPriceInputs[i].setBackgroundColor(Color.parseColor("#3771BA"));
					petrolNameViews[i].setTextColor(Color.parseColor("#ffffff"));
					usPriceInputs[i].setTextColor(Color.parseColor("#ffffff"));
					usDollarLabels[i].setTextColor(Color.parseColor("#ffffff"));
				} else {
					usPriceLayouts[i].setBackgroundColor(Color.parseColor("#f0f0f0"));
					usPriceInputs[i].setBackgroundColor(Color.parseColor("#f0f0f0"));
					petrolNameViews[i].setTextColor(Color.parseColor("#434a5a"));
					usPriceInputs[i].setTextColor(Color.parseColor("#434a5a"));
					usDollarLabels[i].setTextColor(Color.parseColor("#434a5a"));
				}
			}

		}
	}

	/**
	 * Writes the working copy, not the station's prices, into the inputs. Edits already recorded
	 * by validatePrices therefore survive switching between fuels.
	 */
	private void fillPriceInputs() {
		if (AppData.getInstance().mode == 0) {
			for (int i = 0; i < 3; i++) {
				// A price of -1 shows as an empty field. In mode 1 a -1 row is left with the text
				// it already has.
				if (newPrices[fuelType][i] != -1.) {
					servicePriceInputs[i].setText(CommonUtils.formatPrice(newPrices[fuelType][i], false));
					// Moves the cursor to the end of the selected service's input on each pass,
					// whichever input i was just filled.
					servicePriceInputs[selectedService].setSelection(servicePriceInputs[selectedService].getText().length());
				} else {
					servicePriceInputs[i].setText("");
				}
			}
		} else {
			for (int i = 0; i < 4; i++) {
				if (newPrices[i][0] != -1.) {
					usPriceInputs[i].setText(CommonUtils.formatPrice(newPrices[i][0], false));
					usPriceInputs[i].setSelection(usPriceInputs[i].getText().length());
				}
			}
		}
	}

	/**
	 * Makes inputSelect the active input. It validates first if the active input changes, refusing
	 * the move and keeping the old focus on failure, and -1 skips the move. In mode 0,
	 * clearSelectedInput empties the active input and marks its working price as -1. Mode 1
	 * ignores that flag.
	 */
	private void focusPriceInput(int inputSelect, boolean clearSelectedInput) {

		if (AppData.getInstance().mode == 0) {

			if (inputSelect != -1) {

				// Staying on the same input skips validation, so refocusing the current field
				// never shows the error message.
				if (inputSelect != selectedService) {

					// Validate fields (switching focus/fuel type)
					if (!validatePrices()) {
						ToastMessages.showMessageById(context, 17);
						servicePriceInputs[selectedService].requestFocus();
						return;
					}

				}

				Log.i("Set Price Focus", "From: " + selectedService);
				selectedService = inputSelect;
				highlightSelection();
				servicePriceInputs[selectedService].requestFocus();
				inputMethodManager.showSoftInput(servicePriceInputs[selectedService], InputMethodManager.SHOW_IMPLICIT);
			}

			// Clearing a field that held text counts as a change. For example, focusing a field
			// that shows 6.20 empties it and sets newPrices for that service to -1.
			if (clearSelectedInput) {
				if (servicePriceInputs[selectedService].getText().toString().length() != 0) {
					priceChanged = true; // Fuel changed and emptied the data
				}
				servicePriceInputs[selectedService].setText("");
				newPrices[fuelType][selectedService] = -1;
			}
			Log.i("Set Price Focus", "To: " + selectedService);
		} else {

			if (inputSelect != -1) {

				if (inputSelect != selectedService) {
					// Validate fields (switching focus/fuel type)
					if (!validatePrices()) {
						ToastMessages.showMessageById(context, 17);
						usPriceInputs[selectedService].requestFocus();
						return;
					}

				}

				Log.i("Set Price Focus", "From: " + selectedService);
				selectedService = inputSelect;
				highlightSelection();
				usPriceInputs[selectedService].requestFocus();
				inputMethodManager.showSoftInput(usPriceInputs[selectedService], InputMethodManager.SHOW_IMPLICIT);
				// Only mode 1 puts the cursor at the end of the text after focusing. Mode 0 does
				// this in fillPriceInputs.
				usPriceInputs[selectedService].setSelection(usPriceInputs[selectedService].getText().length());
			}
			Log.i("Set Price Focus", "To: " + selectedService);

		}
	}

	/**
	 * Returns false as soon as any input fails the range rules, leaving the working copy
	 * untouched. Otherwise it rewrites every entry for the current fuel (mode 0) or every row
	 * (mode 1) and may set priceChanged.
	 */
	private boolean validatePrices() {
		if (AppData.getInstance().mode == 0) {
			// All three service inputs are checked, including ones for services the fuel does not
			// offer.
			for (int i=0; i<3; i++) {
				String typedValue = servicePriceInputs[i].getText().toString();
				if (!CommonUtils.isNumeric(typedValue)) {
					return false;
				}
				Double d;
				d = CommonUtils.parseDouble(typedValue);
				// Allowed values are -1, 1 to 20, and 100 to 2000. For example, 0.5, 50 and 2500
				// are rejected, while 6.5 and 650 pass.
				if (d < 1 && d != -1) {
					return false;
				}
				if (d > 20 && d < 100) {
					return false;
				}
				if (d > 2000) {
					return false;
				}
			}

			// This runs only after every input passed the checks above, so newPrices and
			// newPriceStrings are never written for a rejected entry. Changes are measured against
			// station.prices, and anything less than a cent apart counts as unchanged, which puts
			// the station's price back in the working copy.
			for (int i=0; i<3; i++) {
				Double stationPrice = (station.prices[fuelType][i] == -1)? -1. : station.prices[fuelType][i]/100.0;
				Double newPrice = CommonUtils.parseDouble(servicePriceInputs[i].getText().toString());
				// Values of 100 or more are read as hundredths, so 650 becomes 6.50. Values
				// between 1 and 20 are taken as already in whole units.
				if (newPrice >= 100) {
					newPrice /= 100;
				}
				if (Math.abs(newPrice - stationPrice) > 0.009) {
					priceChanged = true; // Fuel price was changed

					if (newPrice <= 0) {
						newPrices[fuelType][i] = -1;
						newPriceStrings[fuelType][i] = "-1";
					} else {
						// Small correction for floating point rounding issues
						newPrices[fuelType][i] = (int)(newPrice * 100.0 + 0.004);
						newPriceStrings[fuelType][i] = String.format(Locale.US, "%.02f", newPrice);
					}
				} else {
					newPrices[fuelType][i] = station.prices[fuelType][i];
					newPriceStrings[fuelType][i] = "";
				}
			}
		} else {
			// In mode 1 any text beginning with "-" skips the checks. The second loop then treats
			// that text as -1.
			for (int i=0; i<4; i++) {
				String typedValue = usPriceInputs[i].getText().toString();

				// Every other entry goes through the same numeric and range checks as mode 0.
				if (!typedValue.startsWith("-")) {
					if (!CommonUtils.isNumeric(typedValue)) {
						return false;
					}
					Double d;
					d = CommonUtils.parseDouble(typedValue);
					if (d < 1 && d != -1) {
						return false;
					}
					if (d > 20 && d < 100) {
						return false;
					}
					if (d > 2000) {
						return false;
					}

				}
			}

			// Compares each row's column 0 with the station. For example, a station price of 620
			// is 6.20; typing 6.5 gives a difference of 0.30, so the working value becomes
			// (int)(650.004) = 650 and the upload string becomes "6.50".
			for (int i=0; i<4; i++) {
				Double stationPrice = (station.prices[i][0] == -1)? -1. : station.prices[i][0]/100.0;
				String newPriceStr = usPriceInputs[i].getText().toString();

				Double newPrice;

				// A leading "-" means a removed price, so "-5" and "-1" both end up as -1 and
				// "-1".
				if (newPriceStr.startsWith("-")) {
					newPrice = -1.;
				} else {
					newPrice = CommonUtils.parseDouble(newPriceStr);
				}

				if (newPrice >= 100) {
					newPrice /= 100;
				}
				if (Math.abs(newPrice - stationPrice) > 0.009) {
					priceChanged = true; // Fuel price was changed

					if (newPrice <= 0) {
						newPrices[i][0] = -1;
						newPriceStrings[i][0] = "-1";
					} else {
						// Small correction for floating point rounding issues
						newPrices[i][0] = (int)(newPrice * 100.0 + 0.004);
						newPriceStrings[i][0] = String.format(Locale.US, "%.02f", newPrice);
					}
				} else {
					newPrices[i][0] = station.prices[i][0];
					newPriceStrings[i][0] = "";
				}
			}
		}
		return true;
	}

	/**
	 * Maps the view that gained focus to its index. Losing focus maps to -1, which does nothing. A
	 * gained focus then runs focusPriceInput with clearing on.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		if (AppData.getInstance().mode == 0) {
			int inputSelect = -1;
			for (int i=0; i<3; i++) {
				if (view == servicePriceInputs[i]) {
					if (hasFocus) {
						Log.i("Focus", i + " Has Gained Focus - Previous Selection:"+selectedService);
						inputSelect = i;
					} else {
						Log.i("Focus", i + " Has Lost Focus - Previous Selection:"+selectedService);
						inputSelect = -1;
					}
					break;
				}
			}
			// In mode 0, focus is acted on only for services the current fuel offers. The check
			// against ignoreFocus comes after this test, so focus on an unoffered input does not
			// use up the one-time skip.
			if (inputSelect != -1 && PushSettings.fuelServices[fuelType][inputSelect]) {
				if (ignoreFocus) {
					ignoreFocus = false; // OnFocus event still occurs, ignore first (once)
					return;
				}
				focusPriceInput(inputSelect, true);
			}
		} else {
			int inputSelect = -1;
			for (int i=0; i<4; i++) {
				if (view == usPriceInputs[i]) {
					if (hasFocus) {
						Log.i("Focus", i + " Has Gained Focus - Previous Selection:"+selectedService);
						inputSelect = i;
					} else {
						Log.i("Focus", i + " Has Lost Focus - Previous Selection:"+selectedService);
						inputSelect = -1;
					}
					break;
				}
			}
			// Mode 1 has no service filter and no ignoreFocus check, so every focus gain goes to
			// focusPriceInput.
			if (inputSelect != -1) {
				focusPriceInput(inputSelect, true);
			}
		}
	}

	/**
	 * In mode 0, clicks are tested in order: fuel selector first, then service cells, then the
	 * update text or icon. Each match returns before the later tests run.
	 */
	@Override
	public void onClick(View view) {

		if (AppData.getInstance().mode == 0) {

			int newFuel = -1;
			for (int i=0; i<4; i++) {
				if (view == fuelSelectViews[i]) {
					Log.i("Click", ""+i);
					newFuel = i;
					break;
				}
			}
			// Clicking the fuel already selected falls through to the service and update checks,
			// where it matches nothing.
			if (newFuel != -1 && newFuel != fuelType) {

				// Validate fields (switching focus/fuel type)
				if (!validatePrices()) {
					ToastMessages.showMessageById(context, 17);
					return;
				}

				// After a successful validation, fuelType changes before fillPriceInputs, so the
				// inputs show the new fuel. Clearing is off, so the new fuel's prices are kept.
				int newService = selectedService;
				// If the selected service is not offered for the new fuel, fall back to service 0
				if (!PushSettings.fuelServices[newFuel][selectedService]) {
					newService = 0;
				}
				fuelType = newFuel;
				fillPriceInputs();
				focusPriceInput(newService, false);
				return;
			}

			// A click on a cell whose service the current fuel does not offer leaves
			// newServiceType at -1, so the click is ignored.
			int newServiceType = -1;
			for (int i=0; i<3; i++) {
				if (view == serviceLayouts[i]
						|| view == serviceTitles[i]
						|| view == serviceShekelLabels[i]
						|| view == servicePriceInputs[i]) {
					if (PushSettings.fuelServices[fuelType][i]) {
						newServiceType = i;
						break;
					}
				}
			}

			if (newServiceType != -1) {
				Log.i("Click", "New Service Type:"+newServiceType);
				focusPriceInput(newServiceType, true);
				return;
			}

			// Event may be from update text/icon
			if (view == textUpdatePrice || view == iconUpdatePrice) {
				submitUpdate();
			}

		} else {

			// In mode 1 every click, including one on a price row, validates first. An invalid
			// entry shows the error even when the update button was not pressed.
			if (!validatePrices()) {
				ToastMessages.showMessageById(context, 17);
				return;
			}
			// Event may be from update text/icon
			if (view == textUpdatePrice || view == iconUpdatePrice) {
				submitUpdate();
			}

		}

	}

	/**
	 * The menu key opens the options dialog and consumes the key. Every other key goes to the
	 * default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_MENU) {
			Analytics.logEventWithParam("OptionsDialog", "View", "UpdateView");
			Dialog dialog = new OptionsDialog(getContext(), null, null, null);
			dialog.show();
			return true; //pretend we've processed it
		} else {
			return super.onKeyUp(keyCode, event); 
		}
	}

	/**
	 * Checks in this order: validation, then whether anything changed, then login state, then
	 * (mode 0 only) station distance, and only then uploads. The checks on login and distance come
	 * after the change check, so an unchanged form shows message 1 even when the user is not
	 * logged in.
	 */
	private void submitUpdate() {
		if (!validatePrices()) {
			ToastMessages.showMessageById(context, 17);
			return;
		}
		// Calling validatePrices just above may itself set priceChanged, so edits typed since the
		// last focus switch are counted here.
		if (priceChanged) {
			// A loginType of 0 sends the user to LoginActivity without uploading.
			if (AppData.getInstance().settings.loginType == 0) {
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			} else {
				// In mode 0 a station whose distance is above 8 is refused with message 7.
				if (!(station.distance <= 8) && AppData.getInstance().mode == 0) {
					ToastMessages.showMessageById(context, 7);
					return;
				}
				new PriceUploadTask().execute();
			}
		} else {
			ToastMessages.showMessageById(context, 1);
		}
	}

	/**
	 * Every editor action runs validation and is reported as handled. Only IME_ACTION_DONE goes on
	 * to submitUpdate, which validates again.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (!validatePrices()) {
			ToastMessages.showMessageById(context, 17);
			return true;
		}
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			submitUpdate();
		}
		return true;
	}


	/**
	 * Shows a progress dialog that cannot be cancelled while the upload runs. On success it copies
	 * the whole working table into the station; on failure it shows the client's status message.
	 */
	private class PriceUploadTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(context, "", "מתבצע עדכון..", true, false);
			Analytics.logEventWithParam("UpdatePrice", "Station", CommonUtils.getStationName(station));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean statusOK = false;
			int retryCount = 3;
			// The post-decrement allows three attempts (retryCount 3, 2, 1). The loop stops early
			// on the first true result. The same newPriceStrings table is sent each time.
			while (retryCount-- > 0) {
				statusOK = priceApi.updatePrices(station.id, AppData.getInstance().settings.loginId, ""+AppData.getInstance().settings.loginType, newPriceStrings);
				if (statusOK) {
					break;
				}
			}
			return statusOK;
		}

		/**
		 * Runs on the UI thread, so the progress dialog is dismissed before either the success or
		 * the failure path continues.
		 */
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result) {

				// All four fuels are copied, not just the one shown. Entries left equal to the
				// station's price by validatePrices are unchanged by this copy.
				for (int i=0; i<4; i++) {
					for (int j=0; j<3; j++) {
						station.prices[i][j] = newPrices[i][j];
					}
				}

				// The dialog is dismissed before the handler receives message 0, so the handler
				// sees the station with its prices already updated.
				dismiss();
				if (UpdatePriceDialog.this.handler != null) {
					UpdatePriceDialog.this.handler.sendEmptyMessage(0);
				}
			} else {
				// Shows the message id stored in updateStatus by the client, then resets it to 0
				// so the next attempt starts from 0.
				ToastMessages.showMessageById(context, priceApi.updateStatus);
				priceApi.updateStatus = 0;
			}
		}
	}


	/**
	 * Sleeps 50 ms on a background thread, then refocuses the selected input on the UI thread.
	 * This delays the focus move without blocking the dialog's first layout.
	 */
	private class DelayedFocusTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * An interrupt ends the sleep early and still returns true, so the focus step runs either
		 * way.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			refreshPriceFocus(result);
		}

		/**
		 * Clearing is off and the index equals selectedService, so this skips validation and
		 * clearing and only repaints, focuses and opens the keyboard.
		 */
		protected void refreshPriceFocus(Boolean result) {
			focusPriceInput(selectedService, false);
		}

	}
}
