/*
 * Small floating dialog of toggle buttons that edits a bit-flag filter value and reports each
 * change through the caller's Handler. A click flips one bit of filterFlags through
 * CommonUtils.toggleFlag, sends the new value in message.arg1 and redraws the button backgrounds
 * in updateIcons. The back key or a touch outside sends arg1 = -1 and dismisses the dialog.
 * onCreate places and sizes the window in dp and makes it non-modal, so touches outside it reach
 * the windows behind.
 */
package web.fulltank.comm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import web.fulltank.comm.MainApplication;
import web.fulltank.comm.R;
import web.fulltank.comm.events.AnalyticsEvent;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.CommonUtils;

public class FilterDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Bit positions used by the buttons: 0 favorites, 1 shabbat, 2 open, 3 tire, 4 repair, 5 wash,
	 * 6 food, 7 all, 8 store; it starts as the caller's value.
	 */
	private int filterFlags;
	private ImageButton preferredButton;
	private ImageButton repairButton;
	private ImageButton washButton;
	private ImageButton shabbatButton;
	private ImageButton tireButton;
	private ImageButton foodButton;
	private ImageButton storeButton;
	private ImageButton allButton;
	private ImageButton openButton;
	
	/**
	 * Receives the new flags in arg1 after every click, or -1 when the dialog is closed by back or
	 * by a touch outside.
	 */
	private Handler handler;
	private Context context;
	
	@Override
	public void onStart() {
		super.onStart();
		MainApplication.applyLayoutDirection(findViewById(android.R.id.content).getRootView());
	}
	
	public FilterDialog(Context context, int filterFlags, Handler handler)  {
		super(context, android.R.style.Theme_Black_NoTitleBar);
		
		this.context = context;
		this.filterFlags = filterFlags;
		this.handler = handler;
		
		setContentView(R.layout.filter_dialog);
		
		// Preferred
		preferredButton = (ImageButton) findViewById (R.id.ImageButtonPreferred);
		preferredButton.setOnClickListener(this);
		
		// Shabat
		shabbatButton = (ImageButton) findViewById (R.id.ImageButtonShabat);
		shabbatButton.setOnClickListener(this);
		
		// Tire
		tireButton = (ImageButton) findViewById (R.id.ImageButtonTire);
		tireButton.setOnClickListener(this);

		// Maintenance
		repairButton = (ImageButton) findViewById (R.id.ImageButtonRepair);
		repairButton.setOnClickListener(this);
		
		// Wash
		washButton = (ImageButton) findViewById (R.id.ImageButtonWash);
		washButton.setOnClickListener(this);
		
		// All
		allButton = (ImageButton) findViewById (R.id.ImageButtonAll);
		allButton.setOnClickListener(this);

		// Store
		storeButton = (ImageButton) findViewById (R.id.ImageButtonStore);
		storeButton.setOnClickListener(this);
		
		// Food
		foodButton = (ImageButton) findViewById (R.id.ImageButtonFood);
		foodButton.setOnClickListener(this);
		
		// Open
		openButton = (ImageButton) findViewById (R.id.ImageButtonOpen);
		openButton.setOnClickListener(this);
		
		updateIcons();
		
	}
	
	/**
	 * Scales by the screen density and rounds half up by adding 0.5 before truncating; 25 dp at
	 * density 1.5 gives 37.5 + 0.5 = 38 px.
	 */
	private int dpToPx(int dpValue) {
	
		float px = dpValue * context.getResources().getDisplayMetrics().density;
		int result = (int) (px + 0.5f);
		return result;
	}
	
	@Override
	protected void onCreate (Bundle savedInstance_) {
		
		// With LEFT|TOP gravity, x and y become offsets from the top-left corner, so the dialog
		// sits 25 dp in and 75 dp down, at 300 by 291 dp.
		getWindow().getAttributes().gravity = Gravity.LEFT | Gravity.TOP;
		getWindow().getAttributes().x = dpToPx(25);
		getWindow().getAttributes().y = dpToPx(75);
		getWindow().setLayout(dpToPx(300), dpToPx(291));
		setCanceledOnTouchOutside(true);
		// FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it instead
		// of blocking them.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				
			// The caller hears -1 before dismissal; the key is still passed to the superclass
			// afterwards.
			if(handler != null) {
    			
    			Message message = new Message();
    			message.arg1 = -1;
    			handler.sendMessageDelayed(message, 1);
            }

			dismiss();
		}
		
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) { 
		
		// A touch outside follows the same path as back: -1 is sent and the dialog closes.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			
			Message message = new Message();
			message.arg1 = -1;
			handler.sendMessageDelayed(message, 1);
			dismiss();
		}

		return false;
	}	

	@Override
	public void onClick(View v) {

		String flagName = "";
		// The value before the toggle is kept to tell whether the click switched a filter on or
		// off.
		final int oldFlags = filterFlags;

		if (v == allButton) {
			
			EventTracker.getInstance().logEvent(
					AnalyticsEvent.EVENT_FILTER_ALL, "");
			// The all button flips only bit 7 and leaves the other bits as they are.
			filterFlags = CommonUtils.toggleFlag(filterFlags, 7);
		} else if (v == preferredButton) {
			flagName = "Favorites";
			
			EventTracker.getInstance().logEvent(
					AnalyticsEvent.EVENT_FILTER_FAVORITES, "");
			filterFlags = CommonUtils.toggleFlag(filterFlags, 0);
		
		} else if (v == shabbatButton) {
			flagName = "Shabbat";
			
			EventTracker.getInstance().logEvent(
					AnalyticsEvent.EVENT_FILTER_SHABAT, "");
			filterFlags = CommonUtils.toggleFlag(filterFlags, 1);
		} else if (v == tireButton) {
			flagName = "TireRepair";
			
			EventTracker.getInstance().logEvent(
					AnalyticsEvent.EVENT_FILTER_TIRE_REPAIR, "");
			
			filterFlags = CommonUtils.toggleFlag(filterFlags, 3);
		} else if (v == foodButton) {
			flagName = "Restaurant";
			
			EventTracker.getInstance().logEvent(
					AnalyticsEvent.EVENT_FILTER_HAS_RESTAURANT, "");
			
			filterFlags = CommonUtils.toggleFlag(filterFlags, 6);
		} else if (v == storeButton) {
			flagName = "Store";
			
			EventTracker.getInstance().logEvent(
					AnalyticsEvent.EVENT_FILTER_HAS_STORE, "");
			
			filterFlags = CommonUtils.toggleFlag(filterFlags, 8);
		} else if (v == repairButton) {
			flagName = "Mechanic";
			
			EventTracker.getInstance().logEvent(
					AnalyticsEvent.EVENT_FILTER_MECHANIC, "");
			
			filterFlags = CommonUtils.toggleFlag(filterFlags, 4);
		} else if (v == washButton) {
			flagName = "Wash";
			
			EventTracker.getInstance().logEvent(
					AnalyticsEvent.EVENT_FILTER_HAS_WASH, "");
			
			filterFlags = CommonUtils.toggleFlag(filterFlags, 5);
		} else if (v == openButton) {
			EventTracker.getInstance().logEvent(
					AnalyticsEvent.EVENT_FILTER_OPEN, "");
			filterFlags = CommonUtils.toggleFlag(filterFlags, 2);
		}
		
		// With one bit flipped, the value grows only when that bit turns on; flags 1 plus wash
		// (bit 5) give 33 > 1 and are logged, but turning it off is not. All and open set no name,
		// so they are never logged here.
		if ((oldFlags < filterFlags) && (flagName.length() != 0)) {
			Analytics.logEvent(flagName);
		}
		
		// A message goes out on every click, even when the new flags were not logged above.
		Message message = new Message();
		message.arg1 = filterFlags;
		handler.sendMessageDelayed(message, 1);
		updateIcons();
	}

	/**
	 * Sets each button's on or off background from its bit; it runs after construction and after
	 * every click.
	 */
	private void updateIcons() {
		 
		if (CommonUtils.isFlagSet(filterFlags, 0)) {
			preferredButton.setBackgroundResource(R.drawable.filter_favorites_on_2x);
		} 
		else {
			preferredButton.setBackgroundResource(R.drawable.filter_favorites_off_2x);
		}
		
		if (CommonUtils.isFlagSet(filterFlags, 1)) {
			shabbatButton.setBackgroundResource(R.drawable.filter_shabbat_on_2x);
		} 
		else {
			shabbatButton.setBackgroundResource(R.drawable.filter_shabbat_off_2x);
		} 
		
		if (CommonUtils.isFlagSet(filterFlags, 3)) {
			repairButton.setBackgroundResource(R.drawable.filter_tire_on_2x);
		} 
		else {
			repairButton.setBackgroundResource(R.drawable.filter_tire_off_2x);
		} 
		
		if (CommonUtils.isFlagSet(filterFlags, 6)) {
			foodButton.setBackgroundResource(R.drawable.filter_food_on_2x);
		} 
		else {
			foodButton.setBackgroundResource(R.drawable.filter_food_off_2x);
		} 
		
		if (CommonUtils.isFlagSet(filterFlags, 8)) {
			storeButton.setBackgroundResource(R.drawable.filter_store_on_2x);
		} 
		else {
			storeButton.setBackgroundResource(R.drawable.filter_store_off_2x);
		} 
		
		if (CommonUtils.isFlagSet(filterFlags, 4)) {
			repairButton.setBackgroundResource(R.drawable.filter_repair_on_2x);
		} 
		else {
			repairButton.setBackgroundResource(R.drawable.filter_repair_off_2x);
		} 

		if (CommonUtils.isFlagSet(filterFlags, 7)) {
			allButton.setBackgroundResource(R.drawable.filter_all_on_2x);
		} 
		else {
			allButton.setBackgroundResource(R.drawable.filter_all_off_2x);
		} 
		
		if (CommonUtils.isFlagSet(filterFlags, 5)) {
			washButton.setBackgroundResource(R.drawable.filter_wash_on_2x);
		} 
		else {
			washButton.setBackgroundResource(R.drawable.filter_wash_off_2x);
		} 
		
		if (CommonUtils.isFlagSet(filterFlags, 2)) {
			openButton.setBackgroundResource(R.drawable.filter_open_on_2x);
		} 
		else {
			openButton.setBackgroundResource(R.drawable.filter_open_off_2x);
		} 
		
		if (CommonUtils.isFlagSet(filterFlags, 3)) {
			tireButton.setBackgroundResource(R.drawable.filter_tire_on_2x);
		} 
		else {
			tireButton.setBackgroundResource(R.drawable.filter_tire_off_2x);
		} 
		
	}
}
