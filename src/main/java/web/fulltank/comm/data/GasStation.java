package web.fulltank.comm.data;

import android.graphics.Bitmap;

import java.util.Comparator;

public class GasStation {

	/**
	 * Despite the name, station names are never compared by their letters. Stations with a
	 * non-empty name sort before those with an empty one, and each group is ordered by ascending
	 * price for the current fuel type and price column.
	 */
	public static Comparator<GasStation> NAME_THEN_PRICE_ORDER = new Comparator<GasStation> () {
		public int compare(GasStation o1, GasStation o2) {
			return compareStations(o1, o2);
		}
		
		public int compareStations(GasStation o1, GasStation o2) {
			String n1 = (o1.name == null) ? null : o1.name.toUpperCase();
			String n2 = (o2.name == null) ? null : o2.name.toUpperCase();
			int p1 = o1.prices[AppData.getInstance().settings.fuelType][AppData.getInstance().settings.serviceType];
			int p2 = o2.prices[AppData.getInstance().settings.fuelType][AppData.getInstance().settings.serviceType];
			if (n1!=null && n1.length()!=0) {
				if (n2!=null && n2.length()!=0) {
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
	 * Highest price first, always taken from prices[0][0] whatever the current settings.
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

	public String name;
	public Integer code;
	public String address;
	public String street;
	public String city;
	public String zip;
	public String district;
	public String region;
	public String country;
	public String postalCode;
	public String openingHours;
	public boolean is24Hours;
	public String phone;
	public String fax;
	public String email;
	public String website;
	public boolean hasShop;
	public boolean hasParking;
	public boolean hasCarWash;
	public boolean hasLpg;
	public boolean hasDiesel;
	public boolean hasService;
	public boolean hasAtm;
	public boolean hasRestroom;
	public boolean hasWifi;
	public boolean hasFood;
	public boolean hasAirPump;
	public double rating;
	public String description;
	public String[] photoUrls = new String[4];

	public int distance;
	/**
	 * Indexed [fuelType][priceColumn], so settings.fuelType must stay in 0..3 and
	 * settings.serviceType in 0..2.
	 */
	public int[][] prices = new int[4][3];

	public Bitmap logo;
	public Bitmap logoSmall;
	public Bitmap logoLarge;
	public Bitmap marker;
	public Bitmap markerSelected;
	
}
