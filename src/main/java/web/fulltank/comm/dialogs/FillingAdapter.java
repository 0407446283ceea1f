/*
 * Binds one row per FillingItem. For each row the Filling is fetched from AppData by month and
 * position, and its date, cost, savings, odometer, volume and unit price are written into the row.
 * The first item of a month also shows a header with the month's name, total cost and savings.
 * Labels follow settings.unitsOfMeasurement: 0 picks metric suffixes and any other value imperial
 * ones, and stored numbers are shown as they are, never converted. When no Filling is found, the
 * inflated or recycled view comes back unbound.
 */
package web.fulltank.comm.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import web.fulltank.comm.R;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.Filling;
import web.fulltank.comm.dialogs.FillingListDialog.FillingItem;
import web.fulltank.comm.utils.CommonUtils;

/**
 * Each item holds only the keys (month, position); the Filling itself is looked up in AppData
 * on every bind.
 */
class FillingAdapter extends ArrayAdapter<FillingItem> {

	protected Context appContext;
	protected ArrayList<FillingItem> fillings;
	protected int layoutResId; 

	/**
	 * The same list is handed to ArrayAdapter, which uses it for the row count, and kept in
	 * fillings for lookups in getView, so both see the same items.
	 */
	FillingAdapter(Context context, ArrayList<FillingItem> fillings, int layoutResId) {
		super(context, layoutResId, fillings);
		this.appContext = context;
		this.fillings = fillings;
		this.layoutResId = layoutResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Read on every bind, so a change of units shows on the next redraw without rebuilding the
		// adapter.
		int unitSystem = AppData.getInstance().settings.unitsOfMeasurement;
		View view = null;

		// Rows are recycled, so every field set below must be set again on each bind, including
		// header visibility.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutResId, parent, false);
		}
		else {
			view = convertView;
		}

		FillingItem fillingItem = fillings.get(position);
		long month = fillingItem.month;
		int itemPosition = fillingItem.position;
		boolean isFirst = fillingItem.isFirst;
		Filling filling = AppData.getInstance().fillings.getFilling(month, itemPosition);

		if (filling!=null) {
			RelativeLayout layoutMonth = (RelativeLayout)view.findViewById(R.id.layoutMonth);
			TextView textViewMonth = (TextView)view.findViewById(R.id.textViewMonth);
			TextView textViewCostMonthly = (TextView)view.findViewById(R.id.textViewCostMonthly);
			TextView textViewSavingsMonthly = (TextView)view.findViewById(R.id.textViewSavingsMonthly);
			
			ImageView imageViewCostMonthly = (ImageView) view.findViewById(R.id.imageViewCostMonthly);
			ImageView imageViewSavingsMonthly = (ImageView) view.findViewById(R.id.imageViewSavingsMonthly);			
			
			// All header views are made visible explicitly because a recycled row may come from a
			// non-first item whose header was hidden.
			if (isFirst) {
				layoutMonth.setVisibility(View.VISIBLE);
				textViewCostMonthly.setVisibility(View.VISIBLE);
				textViewSavingsMonthly.setVisibility(View.VISIBLE);
				
				imageViewCostMonthly.setVisibility(View.VISIBLE);
				imageViewSavingsMonthly.setVisibility(View.VISIBLE);
				
				layoutMonth.setBackgroundColor(Color.parseColor("#e0e0e0"));
				
				// Monthly figures come from AppData by month key and use two decimals, so 123.456
				// shows as 123.46.
				textViewCostMonthly.setText(String.format("%.02f", AppData.getInstance().fillings.getTotalCost(month)));
				textViewSavingsMonthly.setText(String.format("%.02f", AppData.getInstance().fillings.getMonthSavings(month)));
				textViewMonth.setVisibility(View.VISIBLE);
				// The last two decimal digits of month are taken as the month 1..12. For
				// example, a month ending in 07 gives index 6, July. Digits outside 01..12 index
				// past MONTHS and throw.
				int monthNumber = (int)(month%100) - 1;
				int[] MONTHS = {
					R.string.January, R.string.February, R.string.March, R.string.April, R.string.May, R.string.June, R.string.July,
					R.string.August, R.string.September, R.string.October, R.string.November, R.string.December
				};
				textViewMonth.setText(getContext().getString(MONTHS[monthNumber])); 
			}
			else {
				layoutMonth.setVisibility(View.GONE);
			}
			
			TextView textViewDate = (TextView)view.findViewById(R.id.textViewDate);
			TextView textViewCost = (TextView)view.findViewById(R.id.textViewCost);
			TextView textViewSavings = (TextView)view.findViewById(R.id.textViewSavings);
			TextView textViewKm = (TextView)view.findViewById(R.id.textViewKm);
			TextView textViewLiters = (TextView)view.findViewById(R.id.textViewLiters);
			TextView textViewPrice = (TextView)view.findViewById(R.id.textViewPrice);
			TextView textViewShekelCost = (TextView)view.findViewById(R.id.textViewShekelCost);
			TextView textViewShekelSavings = (TextView)view.findViewById(R.id.textViewShekelSavings);
			
			// Day and month only, so a filling on 5 March shows as 05.03.
			SimpleDateFormat simpledateformat = new SimpleDateFormat("dd.MM");
			String date = simpledateformat.format(new Date(filling.timeMillis));
			
			textViewDate.setText(date);
			textViewCost.setText(String.format("%.02f", filling.total));
			textViewSavings.setText(String.format("%.02f", filling.saving));
			textViewShekelCost.setText(CommonUtils.getCurrencySymbol(getContext()));
			textViewShekelSavings.setText(CommonUtils.getCurrencySymbol(getContext()));
			
			// metric units
			if (unitSystem==0) {
				// Odometer and volume are printed from the stored values; only the unit suffix
				// differs between the two branches.
				textViewKm.setText(""+filling.odometer+getContext().getString(R.string.kmSpace));
				textViewLiters.setText(""+filling.liters+getContext().getString(R.string.literSpace));
				// priceCents is turned into currency units with two decimals, so 654 cents shows
				// as 6.54, followed by the currency symbol and the per-unit label.
				textViewPrice.setText(String.format("%.02f", ((double)filling.priceCents)/100.0) + " " + CommonUtils.getCurrencySymbol(getContext()) + " " + getContext().getString(R.string.perLiter));
			}
			else {
				textViewKm.setText(""+filling.odometer+getContext().getString(R.string.mileSpace));
				textViewLiters.setText(""+filling.liters+getContext().getString(R.string.gallonSpace));
				textViewPrice.setText(String.format("%.02f", ((double)filling.priceCents)/100.0) + " " + CommonUtils.getCurrencySymbol(getContext()) + " " + getContext().getString(R.string.perGallon));
			}
			
			// The digit font is loaded from assets again on each bind and applied to the four
			// money fields.
			Typeface typeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/ds_digit.ttf");
			textViewCostMonthly.setTypeface(typeface);
			textViewSavingsMonthly.setTypeface(typeface);
			textViewCost.setTypeface(typeface);
			textViewSavings.setTypeface(typeface);
			
			// Savings are tinted green and costs blue, in both the row and the month header.
			textViewSavings.setTextColor(Color.parseColor("#4ABD3C"));
			textViewSavingsMonthly.setTextColor(Color.parseColor("#4ABD3C"));
			textViewCost.setTextColor(Color.parseColor("#3870FE"));
			textViewCostMonthly.setTextColor(Color.parseColor("#3870FE"));
		}
		
		return view;
	}

}
