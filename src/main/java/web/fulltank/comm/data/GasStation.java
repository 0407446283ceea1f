/*
 * Holds one station's listing data as public fields: text details, service flags, a price table by
 * fuel type and service type, and decoded bitmaps. Two comparators sort station lists.
 * PROMOTED_THEN_PRICE_ORDER reads fuelType and serviceType from the AppData settings singleton on
 * every comparison, so both must stay fixed while a sort runs. PRICE_DESC_ORDER ignores settings.
 */
package web.fulltank.comm.data;

import android.graphics.Bitmap;

import java.util.Comparator;

public class GasStation {

	/**
	 * Promotion headers are never compared by their letters. Stations with a non-empty header
	 * sort before those with an empty one, and each group is ordered by ascending price for the
	 * current fuel type and price column.
	 */
	public static Comparator<GasStation> PROMOTED_THEN_PRICE_ORDER = new Comparator<GasStation> () {
		public int compare(GasStation o1, GasStation o2) {
			return compareStations(o1, o2);
		}
		
		public int compareStations(GasStation o1, GasStation o2) {
			String n1 = (o1.promotionHeader == null) ? null : o1.promotionHeader.toUpperCase();
			String n2 = (o2.promotionHeader == null) ? null : o2.promotionHeader.toUpperCase();
			int p1 = o1.prices[AppData.getInstance().settings.fuelType][AppData.getInstance().settings.serviceType];
			int p2 = o2.prices[AppData.getInstance().settings.fuelType][AppData.getInstance().settings.serviceType];
			if (n1!=null && n1.length()!=0) {
				if (n2!=null && n2.length()!=0) {
					// When both stations are promoted, or neither is, they sort by ascending price
					// through subtraction: 650 and 672 give -22, so the 650 station comes first.
					return p1 - p2;
				}
				else {
					return -1;
				}
			} 
			else {
				if (n2!=null && n2.length()!=0) {
					return 1;
				}
				else {
					return p1 - p2;
				}
			}
		}
		
	};

	/**
	 * Orders by prices[0][0] only, highest first. Comparing 650 with 672 returns 672-650=22, so
	 * the 672 station sorts ahead.
	 */
	public static Comparator<GasStation> PRICE_DESC_ORDER = new Comparator<GasStation> () {
		public int compare(GasStation o1, GasStation o2) {
			return compareStations(o1, o2);
		}
		
		public int compareStations(GasStation o1, GasStation o2) {
			int p1 = o1.prices[0][0];
			int p2 = o2.prices[0][0];
			return p2 - p1;
		}
		
	};

	public String promotionHeader;
	public Integer promotionPlan;
	public String promotionText;
	public String id;
	public String company;
	public String name;
	public String address;
	public String drivingDistance;
	public String companyId;
	public String phone;
	public String lastUpdate;
	public boolean open7Days;
	public String longitude;
	public String streetViewUrl;
	public String latitude;
	public String hours;
	public boolean hasMechanic;
	public boolean hasGas;
	public boolean hasTireRepair;
	public boolean open24Hours;
	public boolean openNow;
	public boolean showPromotion;
	public boolean hasRestaurant;
	public boolean hasStore;
	public boolean showPrices;
	public boolean hasWash;
	public boolean closedShabbat;
	public double distance;
	public String currency;
	/**
	 * Four entries, the same length as the first dimension of prices.
	 */
	public String[] priceUpdateTimes = new String[4];

	public int section;
	/**
	 * Indexed [fuelType][serviceType], so settings.fuelType must stay in 0..3 and
	 * settings.serviceType in 0..2.
	 */
	public int[][] prices = new int[4][3];

	/**
	 * Image fields stay null until assigned; nothing in this class loads them.
	 */
	public Bitmap streetViewImage;
	public Bitmap logoSmall;
	public Bitmap logoLarge;
	public Bitmap icon;
	public Bitmap markerSelected;
	
}
