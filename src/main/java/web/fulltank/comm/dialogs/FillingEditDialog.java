/*
 * Full-screen dialog that adds a new Filling or edits a stored one; -1 in month or position means
 * add. The constructor fills six EditTexts through fillFields, using a station's current price,
 * AppData.petrol95, or the stored Filling. readFilling parses and validates the form, showing a
 * message and returning null at the first bad field. On Save with a last known location,
 * StationFetchTask fetches nearby stations and prices the saving against the highest positive
 * price; otherwise the reference price is used. On success an edited entry is removed, the new one
 * is added, resultHandler gets an empty message, and the dialog closes.
 */
package web.fulltank.comm.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import web.fulltank.comm.MainApplication;
import web.fulltank.comm.R;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.Filling;
import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.events.AnalyticsEvent;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.http.MainSquareClient;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.ToastMessages;

public class FillingEditDialog extends Dialog implements View.OnClickListener, View.OnFocusChangeListener {
	
	/**
	 * This order fixes the editFields index used throughout: 0 date, 1 station note, 2 price, 3
	 * volume, 4 odometer, 5 sum. fillFields, readFilling and the sum recalculation hard-code these
	 * indexes.
	 */
	private static int[] EDIT_FIELD_IDS = {
		R.id.editTextDate,
		R.id.editTextStation,
		R.id.editTextPrice,
		R.id.editTextLiters,
		R.id.editTextKm,
		R.id.editTextSum
	};
	
	private Context context;
	private InputMethodManager inputMethod;
	private EditText[] editFields = new EditText[EDIT_FIELD_IDS.length];
	private Handler resultHandler;
	/**
	 * month and position locate the stored Filling being edited; -1 in either means the dialog is
	 * adding a new one.
	 */
	private long month;
	private int position;
	private Button saveButton;
	private Button deleteButton;

	private MainSquareClient stationRepository;
	
	public FillingEditDialog(final Context context, final GasStation station, final long month, final int position, final Handler resultHandler) {
		super(context, android.R.style.Theme_Black_NoTitleBar);
		
		int unitSystem = AppData.getInstance().settings.unitsOfMeasurement;
		
		inputMethod = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		Window window = getWindow();
		LayoutParams params = window.getAttributes();
		params.windowAnimations = R.style.PauseDialogAnimation;
		
		this.context = context;
		this.position = position;
		this.month = month;
		this.resultHandler = resultHandler;
		
		stationRepository = new MainSquareClient(context);
		
		setContentView(R.layout.filling_single_dialog_layout);
		
		saveButton = (Button)findViewById(R.id.imageButtonSave);
		saveButton.setOnClickListener(this);
		deleteButton = (Button)findViewById(R.id.imageButtonDelete);
		deleteButton.setOnClickListener(this);
		// Add mode hides Delete; edit mode relabels Save as Update. The same -1 test picks add or
		// edit in the constructor and in onClick.
		if (month==-1 || position==-1) {
			deleteButton.setVisibility(View.GONE);
		}
		else {
			saveButton.setText(R.string.update);
		}

		// imperial units
		if (unitSystem==1) {
			TextView kmLabel = (TextView)findViewById(R.id.textViewKm);
			TextView litersLabel = (TextView)findViewById(R.id.textViewLiters);
			kmLabel.setText(context.getString(R.string.mile));
			litersLabel.setText(context.getString(R.string.gallons));
		}

		TextView priceCurrencyLabel = (TextView)findViewById(R.id.textViewPrice);
		TextView sumCurrencyLabel = (TextView)findViewById(R.id.textViewSum);
		String sCurrency = CommonUtils.getCurrencySymbol(context);
		priceCurrencyLabel.setText(sCurrency);
		sumCurrencyLabel.setText(sCurrency);
		
		// input kind per field: 0 date, 1 text, 2 decimal number, 3 whole number
		int[] inputKind = {0, 1, 2, 2, 3, 2};
		// Each field gets a soft keyboard matching its kind and takes this dialog as its focus
		// listener, which drives the sum recalculation.
		for (int i=0; i<EDIT_FIELD_IDS.length; i++) {
			editFields[i] = (EditText)findViewById(EDIT_FIELD_IDS[i]);
			switch (inputKind[i]) {
				case 0:
					editFields[i].setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
					break;
				case 1:
					editFields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					break;
				case 2:
					editFields[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					break;
				case 3:
					editFields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
				default:
					break;
			}
			editFields[i].setOnFocusChangeListener(this);
		}
		
		Filling filling;
		if (position==-1 || month==-1) {
			if (station!=null) {
				filling = new Filling();
				filling.timeMillis = System.currentTimeMillis();
				filling.note = station.company + " " + station.name;
				filling.priceCents = station.prices[AppData.getInstance().settings.fuelType][AppData.getInstance().settings.serviceType];
				// Volume defaults to a full tank, and the sum to price times volume: 650 cents and
				// 50 give 650*50/100 = 325.0.
				filling.liters =  1.0*AppData.getInstance().settings.tankSize;
				filling.total = CommonUtils.roundToCents((double)filling.priceCents*filling.liters/100.0);
				// The odometer starts at a fixed 100000.
				filling.odometer = 100000;
			}
			else {
				filling = new Filling();
				filling.timeMillis = System.currentTimeMillis();
				filling.note = " ";
				// The petrol95 text is scaled to cents and truncated, so 6.549 gives 654.
				filling.priceCents = (int)(100.0*CommonUtils.parseDouble(AppData.getInstance().petrol95));
				filling.liters = 1.0*AppData.getInstance().settings.tankSize;
				filling.total = CommonUtils.roundToCents((double)filling.priceCents*filling.liters/100.0);
				filling.odometer = 100000;
			}
		}
		else {
			filling = AppData.getInstance().fillings.getFilling(month, position);
		}
		fillFields(filling, false);
		
	}
	
	@Override  
	public void onStart() {         
		super.onStart();      
		// Layout direction is applied to the root view each time the dialog starts.
		View rootView = findViewById(android.R.id.content).getRootView();
		MainApplication.applyLayoutDirection(rootView);
	} 
	
	private void fillFields(Filling r, boolean append) {
		// Price is shown with two decimals from cents. Volume, sum and odometer use default number
		// text, so a volume of 50 appears as 50.0.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		editFields[0].setText(format.format(new Date(r.timeMillis)));
		editFields[1].setText(r.note);
		editFields[2].setText(String.format("%.02f", ((double)r.priceCents)/100.0));
		editFields[3].setText("" + r.liters);
		editFields[5].setText("" + r.total);
		editFields[4].setText("" + r.odometer);
	}
	
	private Filling readFilling() {
		String[] sFields = new String[EDIT_FIELD_IDS.length];
		for (int i=0; i<sFields.length; i++) {
			sFields[i] = editFields[i].getText().toString();
		}
		Filling filling = new Filling();
		Date d = null;
		// Two date patterns are tried, dd.MM.yyyy first and then dd/MM/yyyy; if both fail, message
		// 16 is shown and null is returned.
		try {
			SimpleDateFormat simpledateformat = new SimpleDateFormat("dd.MM.yyyy");
			d = simpledateformat.parse(sFields[0]); 
			filling.timeMillis = d.getTime();
		} catch (ParseException e) {
			d = null;
		}
		if (d==null) {
			try {
				SimpleDateFormat simpledateformat = new SimpleDateFormat("dd/MM/yyyy");
				d = simpledateformat.parse(sFields[0]); 
				filling.timeMillis = d.getTime();
			} catch (ParseException e) {
				d = null;
			}
		}
		if (d==null) {
			ToastMessages.showMessageById(context, 16);
			return null;
		}
		else {
			// SimpleDateFormat is lenient by default, so a day of 32 in January rolls over to 1
			// February. The day and month read back here are therefore always in range, and in
			// practice only the year bound 2013..2050 rejects a date.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(filling.timeMillis);
			int day = c.get(Calendar.DAY_OF_MONTH);
			int month = c.get(Calendar.MONTH) + 1;
			int year = c.get(Calendar.YEAR);
			if (day<1 || day>31 || month<1 || month>12 || year<2013 || year>2050) {
				ToastMessages.showMessageById(context, 16);
				return null;
			}
		}
		filling.note = sFields[1];
		// The price must pass isNumeric and be at most 20, or message 17 is shown.
		if ( !CommonUtils.isNumeric(sFields[2]) ) {
			ToastMessages.showMessageById(context, 17);
			return null;
		}
		Double price = CommonUtils.parseDouble(stripSpaces(sFields[2]));
		if (price>20) {
			ToastMessages.showMessageById(context, 17);
			return null;
		}
		
		// added 0.004 before truncating to cents
		filling.priceCents = (int)(100.0*(price + 0.004));
		
		// liters
		filling.liters = CommonUtils.parseDouble(stripSpaces(sFields[3]));
		// Volume must lie in 0..500, or message 28 is shown.
		if (filling.liters>500 || filling.liters<0) {
			ToastMessages.showMessageById(context, 28);
			return null;
		}

		// odometer
		try {
			// Integer.valueOf accepts only whole numbers, so empty text or 100000.5 throws and
			// shows message 19; values above 1000000 are rejected too.
			filling.odometer = Integer.valueOf(stripSpaces(sFields[4]));
		} catch (NumberFormatException e) {
			ToastMessages.showMessageById(context, 19);
			return null;
		}
		if (filling.odometer>1000000) {
			ToastMessages.showMessageById(context, 19);
			return null;
		}

		// total
		if ( !CommonUtils.isNumeric(sFields[5]) ) {
			ToastMessages.showMessageById(context, 20);
			return null;
		}
		Double total = CommonUtils.parseDouble(stripSpaces(sFields[5]));
		// The entered sum is kept as typed, up to 10000. It is not checked against price times
		// volume here.
		if (total>10000) {
			ToastMessages.showMessageById(context, 20);
			return null;
		}
		filling.total = total;

		return filling;
		
	}
	
	
	
	/************************************************************************
	 * UI EVENT HANDLERS
	 * ***********************************************************************/
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only leaving the price or volume field recalculates the sum. The whole form is read, so
		// an invalid field anywhere shows its message and blocks the update.
		int fieldIndex = -1;
		for (int i=0; i<editFields.length; i++) {
			if (v==editFields[i]) {
				fieldIndex = i;
				break;
			}
		}
		if (hasFocus==false && (fieldIndex==3 || fieldIndex==2)) {
			Filling r = readFilling();
			if (r!=null) {
				// For example, 655 cents and a volume of 40 give 655*40/100 = 262.0, which is
				// written to field 5 only when it differs.
				double newTotal = CommonUtils.roundToCents(r.priceCents*r.liters/100.0);
				if (r.total!=newTotal) {
					r.total = newTotal;
					editFields[5].setText(""+r.total);
				}
			}
		}
	}
	
	
	/************************************************************************
	 * USER ACTIONS
	 * ***********************************************************************/

	@Override
	public void onClick(View v) {
		// Save validates first. In edit mode the old entry is removed only when the new one is
		// added. With a known location, the saving is computed asynchronously against the highest
		// nearby price; otherwise it uses the reference price.
		if (v==(View)saveButton) {
			if (month==-1 || position==-1) {
				// opened as 'add' event - create from scratch
				Analytics.logEvent("AddFillingButton");
			}
			else {
				// opened as 'edit' event - update existing filling
				Analytics.logEvent("UpdateFillingButton");
				EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SAVE_FILLING, "");
				EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CLOSE_WINDOW, "Filling details");
			}
			// Nothing is stored unless every field passes readFilling.
			Filling r = readFilling();
			if (r!=null) {
				// With a location, the dialog stays open until StationFetchTask finishes and
				// dismisses it.
				if (AppData.getInstance().lastLocation!=null) {
					new StationFetchTask(r, resultHandler, this).execute();
				}
				else {
					if (month!=-1 && position!=-1) {
						// the edited filling is replaced by the new values
						AppData.getInstance().fillings.removeFilling(context, month, position);
					}
					// The saving uses the reference price, and r.getMonth() gives the month key
					// the Filling is filed under.
					r.saving = computeSaving(r, CommonUtils.getReferencePrice());
					AppData.getInstance().fillings.addFilling(context, r.getMonth(), r);
					Map<String, String> params = new HashMap<String, String>();
					params.put("Odometer", "" + r.odometer);
					params.put("Liters", "" + r.liters);
					params.put("Saving", "" + r.saving);
					params.put("TotalPrice", "" + r.total);
					Analytics.logEventWithParams("AddFilling", params);
					if (resultHandler!=null) {
						// The empty Message, sent with a 1 ms delay, only signals the owner; it
						// carries no data.
						Message msg = new Message();
						resultHandler.sendMessageDelayed(msg, 1);
					}
					dismiss();
				}
			}
		}
		else if (v==(View)deleteButton) {
			Analytics.logEvent("DeleteFillingButton");
			// Delete removes the stored entry directly, with no confirmation step.
			AppData.getInstance().fillings.removeFilling(context, month, position);
			ToastMessages.showToast(context, context.getString(R.string.fillingDeletedFromMyListOfFillings));
			if (resultHandler!=null) {
				Message msg = new Message();
				resultHandler.sendMessageDelayed(msg, 1);
			}
			dismiss();
		}
		else {
			// Clicking any edit field recalculates the sum the same way as onFocusChange, then
			// stops the search.
			for (int i=0; i<editFields.length; i++) {
				if (v==(View)editFields[i]) {
					Filling r = readFilling();
					if (r!=null) {
						double newTotal = CommonUtils.roundToCents(r.priceCents*r.liters/100.0);
						if (r.total!=newTotal) {
							r.total = newTotal;
							editFields[5].setText(""+r.total);
						}
					}
					return;
				}
			}
		}
	}
	
	
	/**
	 * Removes only plain space characters, so 1 234.5 becomes 1234.5; tabs and other whitespace
	 * stay.
	 */
	private String stripSpaces(String s) {
		String sOut = "";
		for (int i=0; i<s.length(); i++) {
			if (s.charAt(i)!=' ') {
				sOut += s.charAt(i);
			}
		}
		return sOut;
	}
	
	/************************************************************************
	 * STATION FETCHING TASK
	 * ***********************************************************************/

	private class StationFetchTask extends AsyncTask<Void, Void, ArrayList<GasStation>> {

		/**
		 * Request parameters are captured from settings when the task is built, so the query uses
		 * the values in force when Save was pressed.
		 */
		Dialog dialog;
		ProgressDialog progressDialog;

		Filling r;
		String latitude;
		String longitude;
		float radiusKm;
		boolean sortByDistance;
		int fuelType;
		int filterMask;
		long companyMask;
		int maxStations;

		public StationFetchTask(Filling r, Handler handler, Dialog dialog) {
			super();

			Location location = AppData.getInstance().lastLocation;
			this.dialog = dialog;
			this.r = r;

			latitude = String.valueOf(location.getLatitude());
			longitude = String.valueOf(location.getLongitude());
			// metric units
			if (AppData.getInstance().settings.unitsOfMeasurement==0) {
				radiusKm = AppData.getInstance().settings.radius;
			}
			else {
				// An imperial radius is converted from miles to km, so a radius of 5 becomes about
				// 8.05 km.
				radiusKm = AppData.getInstance().settings.radius * 1.60934F;
			}
			// sortOrder 2 is the only value that requests distance order.
			sortByDistance = (AppData.getInstance().settings.sortOrder==2);
			fuelType = AppData.getInstance().settings.fuelType;
			// Favorites are sent with the request only when bit 0 of this mask is set.
			filterMask = CommonUtils.ALL_STATIONS;
			companyMask = 0;
			maxStations = AppData.getInstance().settings.maxStations;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// show progress spinner
			progressDialog = ProgressDialog.show(context, "", "מעדכן ...", true, false);
		}

		@Override
		protected ArrayList<GasStation> doInBackground(Void... params) {
			ArrayList<GasStation> expectedStations = null;

			// Up to 3 calls are made while the client returns null. An exception stops the loop at
			// once, and the result is then null, because any earlier attempts also returned null.
			int attemptsRemaining = 3;
			while (attemptsRemaining>0){
				try {
					expectedStations = stationRepository.getStations(
							latitude, 
							longitude,
							String.valueOf(radiusKm),
							sortByDistance,
							fuelType,
							CommonUtils.filterCode(filterMask),
							companyMask,
							maxStations,
							(CommonUtils.isFlagSet(filterMask, 0)) ? AppData.getInstance().favorites : null, 
							null, null);
					if (expectedStations==null) {
						attemptsRemaining--;
					}
					else {
						break;
					}
				} catch (Exception e2) {
					break;
				}
			}

			return expectedStations;
		}

		@Override
		protected void onPostExecute(ArrayList<GasStation> expectedStations) {
			showResults(expectedStations);
		}

		protected void showResults(ArrayList<GasStation> expectedStations) {
			// hide progress spinner
			progressDialog.dismiss();

			// A null result shows message 3 and stores nothing.
			if (expectedStations==null) {
				ToastMessages.showMessageById(context, 3);
			}
			else {
				// Finds the highest positive price for the current fuel and service type, skipping
				// zero or negative prices. For example, 650, 0 and 672 give 672; if no price is
				// positive, maxPrice stays -1.
				int maxPrice = -1;
				for (int i=0; i<expectedStations.size(); i++) {
					int fuelType = AppData.getInstance().settings.fuelType;
					int priceColumn = AppData.getInstance().settings.serviceType;
					int p = expectedStations.get(i).prices[fuelType][priceColumn];
					if (p>0) {
						if (p>maxPrice || maxPrice<=0) {
							maxPrice = p;
						}
					}
				}
				
				if (month!=-1 && position!=-1) {
					// the edited filling is replaced only once the new one is added
					AppData.getInstance().fillings.removeFilling(context, month, position);
				}
				r.saving = computeSaving(r, maxPrice);
				AppData.getInstance().fillings.addFilling(context, r.getMonth(), r);
				Map<String, String> params = new HashMap<String, String>();
				params.put("Odometer", "" + r.odometer);
				params.put("Liters", "" + r.liters);
				params.put("Saving", "" + r.saving);
				params.put("TotalPrice", "" + r.total);
				Analytics.logEventWithParams("AddFilling", params);
			}

			// The owner is notified and the dialog closed whether or not the fetch succeeded. When
			// the fetch returned null, the filling is not added and an edited one stays as it was.
			if (resultHandler!=null) {
				Message msg = new Message();
				resultHandler.sendMessageDelayed(msg, 1);
			}
			
			dialog.dismiss();
		}

	}
	
	/**
	 * Returns the saving and also writes it to r.saving, showing a toast in each case. A maxPrice
	 * of -1 gives 0 with a plain confirmation, and a maxPrice not above the paid price gives 0.
	 * Otherwise the saving is volume times the cent difference: 40 at 672 against 655 gives
	 * 40*17/100 = 6.80.
	 */
	private double computeSaving(Filling r, int maxPrice) {
		double d = 0;
		if (maxPrice==-1) {
			ToastMessages.showToast(context, context.getString(R.string.fillingAddedToMyFillingsList));
		}
		else {
			if (maxPrice<=r.priceCents) {
				r.saving = 0.0;
				ToastMessages.showToast(context, context.getString(R.string.fillingAddedInThisFillingYouDidNotSave));
			}
			else {
				r.saving = CommonUtils.roundToCents((double)r.liters*(double)(maxPrice-r.priceCents)/100.0);
				ToastMessages.showToast(context, 
						context.getString(R.string.fillingAddedInThisFillingYouSaved) + String.format("%.02f", r.saving) + context.getString(R.string.NISspace));
			}
			d = r.saving;
		}
		return d;
	}	
	
	
	@Override
	public void onBackPressed() {
		// Back closes the dialog without saving, after logging a close event.
		EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CLOSE_WINDOW, "Filling");
		super.onBackPressed();
	}

}
