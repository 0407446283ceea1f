/*
 * Full-screen dialog that lists every stored filling and offers a second summary view of totals,
 * both read from AppData's fillings store. The constructor flattens the month-grouped store into
 * (month, index) rows for the adapter, binds the summary views and computes the summary once.
 * Clicking or long-clicking a row opens FillingEditDialog for that row, while the add button and
 * the title open it with -1, -1. Each edit dialog gets fillingHandler, and any message it sends
 * rebuilds the rows and the summary from AppData. The history and summary buttons swap which view
 * is shown, tracked in historyMode.
 */
package web.fulltank.comm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import web.fulltank.comm.MainApplication;
import web.fulltank.comm.R;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.Filling;
import web.fulltank.comm.events.AnalyticsEvent;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.http.MainSquareClient;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.ToastMessages;

public class FillingListDialog extends Dialog implements View.OnClickListener {

	/**
	 * True while the list is shown and false while the summary is shown; onClick checks it so
	 * pressing the tab that is already active logs nothing and changes nothing.
	 */
	private boolean historyMode = true;

	/**
	 * Flattened rows in the order getMonths() returns the months; fillingHandler clears and
	 * refills this same list object and then notifies the adapter.
	 */
	private ArrayList<FillingItem> fillings = new ArrayList<FillingItem>();
	private FillingAdapter adapter = null;
	
	private Context context;
	private ImageButton addButton;
	private TextView titleView;
	private ListView listView;
	
	private TextView paidText;
	private TextView kmText;
	private TextView kmSignText;
	private TextView priceText;
	private TextView monthlyText;
	private TextView savedText;
	private TextView perLiterText;
	private TextView perLiterSignText;
	
	private TextView averageKmLiterText;
	private TextView averageCostLiterText;
	
	private TextView paidSignText;
	private TextView priceSignText;
	private TextView monthlySignText;
	private TextView savedSignText;

	private Button historyButton;
	private Button summaryButton;
	
	private TextView nameView;
	private ImageView profileImage;
	private ImageView historyTriangle;
	private ImageView summaryTriangle;
	private RelativeLayout profileLayout;
	
	private LinearLayout summaryLayout;
	
	/**
	 * Passed to every FillingEditDialog this dialog opens; the content of the message is ignored,
	 * and any message triggers a full rebuild of the rows and the summary.
	 */
	Handler fillingHandler;
	
	/**
	 * One list row. month holds the yyyymm month the row belongs to, and position is the
	 * row's index inside that month. Together they locate the filling in AppData.fillings.
	 */
	public static class FillingItem {
		public long month;
		public int position;
		boolean isFirst;
		
		public FillingItem(long month, int position, boolean isFirst) {
			this.month = month;
			this.position = position;
			this.isFirst = isFirst;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Applies the app's layout direction to the whole window each time the dialog starts.
		MainApplication.applyLayoutDirection(findViewById(android.R.id.content).getRootView());
	}
	
	final Handler handler = new Handler(); // handler for coping with delays
	
	public FillingListDialog(final Context context) {
		
		super(context, android.R.style.Theme_Black_NoTitleBar);
		
		// The layout must be set before any of the findViewById calls below, which would otherwise
		// find nothing.
		setContentView(R.layout.filling_list_dialog_layout);
		
		getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		
		// 0 selects kilometre labels and wording; any other value selects mile and gallon labels.
		int units = AppData.getInstance().settings.unitsOfMeasurement;
		
		this.context = context;
		
		historyMode = true;
		
		//Build the list of the fillings
		ArrayList<Long> monthList = AppData.getInstance().fillings.getMonths();
		// Rows go month by month, and inside a month by index 0 to count-1, with isFirst set only
		// on index 0; months with 2 and 1 fillings give (m1,0,true), (m1,1,false), (m2,0,true).
		for (int i = 0; i < monthList.size(); i++) {
			long month = monthList.get(i);
			int count = AppData.getInstance().fillings.getFillingCount(month);
			if (count != 0) {
				for (int d = 0; d < count; d++) {
					fillings.add(new FillingItem(month, d, d == 0));
				}
			}
		}
		
		addButton = (ImageButton) findViewById (R.id.buttonAdd);
		addButton.setOnClickListener(this);
		
		titleView = (TextView) findViewById (R.id.title);
		titleView.setOnClickListener(this);
		
		listView = (ListView) findViewById (R.id.listViewFillings);
		// A transparent cache colour hint keeps the list from painting a solid colour behind its
		// rows while it scrolls.
		listView.setCacheColorHint(0x00000000);
		
		//Setup Summary View
		
		paidText = (TextView) findViewById (R.id.textPaid);
		kmText = (TextView) findViewById (R.id.textKm);
		kmSignText = (TextView) findViewById (R.id.textKmSign);
		priceText = (TextView) findViewById (R.id.textPrice);
		monthlyText = (TextView) findViewById (R.id.textMonthly);
		perLiterText = (TextView) findViewById (R.id.textPerLiter);
		perLiterSignText = (TextView) findViewById (R.id.textPerLiterSign);
		savedText = (TextView) findViewById (R.id.textSaved);
		paidSignText = (TextView) findViewById (R.id.textPaidSign);
		priceSignText = (TextView) findViewById (R.id.textPriceSign);
		monthlySignText = (TextView) findViewById (R.id.textMonthlySign);
		savedSignText = (TextView) findViewById (R.id.textSavedSign);
		averageKmLiterText = (TextView) findViewById (R.id.textAverageKmLiter);
		averageCostLiterText = (TextView) findViewById (R.id.textAverageCostLiter);
		
		// The same currency symbol goes on all four money labels.
		paidSignText.setText(CommonUtils.getCurrencySymbol(context));
		priceSignText.setText(CommonUtils.getCurrencySymbol(context));
		monthlySignText.setText(CommonUtils.getCurrencySymbol(context));
		savedSignText.setText(CommonUtils.getCurrencySymbol(context));
		
		if (units == 0) {
			//km
			kmSignText.setText(R.string.km);
			perLiterSignText.setText(R.string.km);
			averageKmLiterText.setText(R.string.averageKmPerLiter);
			averageCostLiterText.setText(R.string.averageCostPerKm);
		}
		else {
			kmSignText.setText(R.string.mile);
			perLiterSignText.setText(R.string.mile);
			averageKmLiterText.setText(R.string.averageKmPerGalon);
			averageCostLiterText.setText(R.string.averageCostPerMile);
		}
		
		// One typeface loaded from assets is shared by the six numeric fields; the sign labels
		// keep the default font.
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/ds_digit.ttf");
		paidText.setTypeface(tf);
		kmText.setTypeface(tf);
		priceText.setTypeface(tf);
		monthlyText.setTypeface(tf);
		savedText.setTypeface(tf);
		perLiterText.setTypeface(tf);
		
		historyButton = (Button) findViewById (R.id.buttonHistory);
		historyButton.setOnClickListener(this);
		
		summaryButton = (Button) findViewById (R.id.buttonSummary);
		summaryButton.setOnClickListener(this);
		
		nameView = (TextView) findViewById (R.id.nameTextView);
		profileImage = (ImageView) findViewById (R.id.imageProfile);
		historyTriangle = (ImageView) findViewById (R.id.historyTriangle);
		summaryTriangle = (ImageView) findViewById (R.id.summaryTriangle);
		
		profileLayout = (RelativeLayout) findViewById (R.id.layoutProfile);
		
		summaryLayout = (LinearLayout) findViewById (R.id.layoutSummary);
		
		// The starting state matches historyMode = true; the summary is filled now, while hidden,
		// so it is ready when the user switches to it.
		summaryLayout.setVisibility(View.INVISIBLE);
		summaryTriangle.setVisibility(View.INVISIBLE);
		refreshSummary();
		
		listView.setVisibility(View.VISIBLE);
	    historyTriangle.setVisibility(View.VISIBLE);
		adapter = new FillingAdapter(context, fillings, R.layout.filling_list_row_layout);
		listView.setAdapter(adapter);
		
		// Built with the no-argument constructor, so messages are handled on the looper of the
		// thread that creates the dialog.
		fillingHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        
		        // Rebuild the list
		        ArrayList<Long> monthList = AppData.getInstance().fillings.getMonths();
		        fillings.clear();
		        for (int i = 0; i < monthList.size(); i++) {
		        	long month = monthList.get(i);
		        	int count = AppData.getInstance().fillings.getFillingCount(month);
		        	if (count != 0) {
		        		for (int d = 0; d < count; d++) {
		        			fillings.add(new FillingItem(month, d, d == 0));
		        		}
		        	}
		        }
		        
		        // The adapter is notified only after the list is fully rebuilt; refreshSummary
		        // then also restarts the profile image task.
		        adapter.notifyDataSetChanged();
		        refreshSummary();
		    }
		};
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> adapter, View v, int position,
		            long arg) {
		    	
		    	Analytics.logEvent("UpdateFillingDialog");
		    	
		    	EventTracker.getInstance().logEvent(
						AnalyticsEvent.EVENT_OPEN_DIALOG, "Update filling dialog");	
		    	
		    	// The clicked row is turned into its (month, index) pair, which
		    	// identifies the filling to edit.
		    	int index = fillings.get(position).position;
		    	long month = fillings.get(position).month;
				
				// The null second argument and a real month and index open the editor on an
				// existing filling, unlike the -1, -1 used for adding.
				FillingEditDialog editFilling = new FillingEditDialog(context, null, month, index, fillingHandler);
				
				EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG, "Filling details");
				
				editFilling.show();
		    }
		});


		// Returning true consumes the long press, so the plain click listener does not also open a
		// second editor.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
					
					EventTracker.getInstance().logEvent(
							AnalyticsEvent.EVENT_OPEN_DIALOG, "Update filling dialog");	
					Analytics.logEvent("UpdateFillingDialog");
					
			    	int index = fillings.get(position).position;
			    	long month = fillings.get(position).month;
					
					FillingEditDialog editFilling = new FillingEditDialog(context, null, month, index, fillingHandler);
					editFilling.show();
				    
			     return true;
		     }
	     });
			
		// 300 ms after construction, an empty store shows a toast message and a non-empty one
		// refreshes the adapter.
		handler.postDelayed(new Runnable() {
			public void run() {
				
				if (AppData.getInstance().fillings.getMonths().size() == 0)
					ToastMessages.showMessageById(context, 27);
				else
					adapter.notifyDataSetChanged();
			 }}, 300);
		
		
	}
	
	/**
	 * Recomputes every summary figure in one pass over the store. For one month with fillings at
	 * odometer 10000 (40 L, total 200), 10500 (35 L) and 11000 (38 L) and a month cost of 570:
	 * distance 1000, liters 113-40=73, distance per liter 1000/73=13.70, cost per distance
	 * (570-200)/1000=0.37, monthly 570.
	 */
	private void refreshSummary() {
		double sumPrice = 0;
		double sumDiscount = 0;
		double sumLiters = 0;
		int count = 0;
		int startOdometer = 0;
		Filling lastFilling = null;
		Filling firstFilling = null;
		
		//Sum up all fillings
		ArrayList<Long> monthList = AppData.getInstance().fillings.getMonths();
		for (int i = 0; i < monthList.size(); i++) {
			long month = monthList.get(i);
			int fillingCount = AppData.getInstance().fillings.getFillingCount(month);
			if (fillingCount != 0) {
				// count is the number of months holding at least one filling, so empty months do
				// not lower the monthly average.
				count++;
				sumPrice += AppData.getInstance().fillings.getTotalCost(month);
				sumDiscount += AppData.getInstance().fillings.getMonthSavings(month);
				
				for (int d = 0; d < fillingCount; d++) {
					lastFilling = AppData.getInstance().fillings.getFilling(month, d);
					// startOdometer stays 0 until a filling with a non-zero odometer is found, so
					// that filling becomes the start; earlier zero-odometer fillings still add
					// their liters.
					if (startOdometer == 0) {
						startOdometer = lastFilling.odometer;
						firstFilling = lastFilling;
					}
					sumLiters += lastFilling.liters;
				}
			}
		}
		
		int kilometers = 0;
		if (lastFilling != null)
			kilometers = lastFilling.odometer - startOdometer;
		
		// The int cast truncates, so 570.9 is shown as 570.
		paidText.setText("" + (int)sumPrice);
		double sumPrice2 = sumPrice;
		if (firstFilling != null) {
			// Distance is counted from the first filling's odometer, so that filling's liters and
			// total are dropped from the per-distance figures.
			sumLiters = sumLiters - firstFilling.liters;
			sumPrice2 = sumPrice - firstFilling.total;
		}
		kmText.setText("" + kilometers);

		// With a single filling, its liters are subtracted away and the distance is 0, so these
		// guards show "0" instead of dividing by zero.
		if (sumLiters != 0)
			perLiterText.setText(String.format("%.02f", ((double)kilometers / sumLiters)));
		else
			perLiterText.setText("0");
		
		if (kilometers != 0)
			priceText.setText(String.format("%.02f", (sumPrice2 / kilometers)));
		else
			priceText.setText("0");
		
		if (count != 0)
			monthlyText.setText("" + (int)(sumPrice / (double)count));
		else
			monthlyText.setText("0");
		
		savedText.setText("" + (int)sumDiscount);
		
		// The profile section appears only for a non-empty user name, and each refresh starts a
		// new image task.
		if (AppData.getInstance().settings.userName != null && AppData.getInstance().settings.userName.length() > 0) {
			profileLayout.setVisibility(View.VISIBLE);
			nameView.setText(AppData.getInstance().settings.userName);
			
			new ProfileImageTask (profileImage).execute();
		}
		else {
			profileLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		// The add button and the title both open the editor in add mode, with month and index set
		// to -1.
		if (v == addButton || v == titleView) {
			
			EventTracker.getInstance().logEvent(
					AnalyticsEvent.EVENT_OPEN_DIALOG, "Add filling");	
			Analytics.logEvent("AddFillingDialog");
			
			FillingEditDialog addFilling = new FillingEditDialog(context, null, -1, -1, fillingHandler);
			addFilling.show();
		}
		else if (v == historyButton) {
			
			if (historyMode == false) {
				
				EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CHANGE_VIEW, 
						"Filling history view");
				
				historyMode = true;
				Analytics.logEvent("FillingsHistoryButton");
				
				summaryLayout.setVisibility(View.INVISIBLE);
				summaryTriangle.setVisibility(View.INVISIBLE);
				
				listView.setVisibility(View.VISIBLE);
				historyTriangle.setVisibility(View.VISIBLE);
			}
		}
		else if (v == summaryButton) {
			
			if (historyMode == true) {
				
				EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CHANGE_VIEW, 
						"Filling summary view");
				
				historyMode = false;
				Analytics.logEvent("FillingsSummaryButton");
				
				summaryLayout.setVisibility(View.VISIBLE);
				summaryTriangle.setVisibility(View.VISIBLE);
				
				listView.setVisibility(View.INVISIBLE);
				historyTriangle.setVisibility(View.INVISIBLE);
			}
		}
	
	}
	
	@Override
	public void onBackPressed() {
		
		// The title text is logged as the name of the window being closed, before the dialog goes
		// away.
		EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CLOSE_WINDOW, 
				titleView.getText().toString());
		
		super.onBackPressed();	        
	}
	
	/**
	 * Loads the profile picture off the UI thread and sets it on the given ImageView in
	 * onPostExecute; a null result shows the bundled default icon.
	 */
	private class ProfileImageTask extends AsyncTask<Void, Void, Bitmap> {
		
		private ImageView imageView;
		
		public ProfileImageTask(ImageView imageView) {
			this.imageView = imageView;
		}
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;

			bitmap = loadBitmap(params);
			
			return bitmap;
		}
		
		protected Bitmap loadBitmap(Void... params) {
			
			// Only login type 2 has a Facebook profile picture
			if (AppData.getInstance().settings.loginType != 2)
				return null;
			
			MainSquareClient fulltankHttpClient = new MainSquareClient(context);
			// The picture is requested from the Facebook Graph API using the stored loginId.
			Bitmap result = fulltankHttpClient.downloadImage("https://graph.facebook.com/" + AppData.getInstance().settings.loginId + "/picture");

			return result;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}
		
		protected void showBitmap(Bitmap result) {
			
			if (result != null) {
				imageView.setImageBitmap(result);
			}
			else {
				imageView.setImageResource(R.drawable.icon_hof1_2x);
			}
		}
		
	}
}
