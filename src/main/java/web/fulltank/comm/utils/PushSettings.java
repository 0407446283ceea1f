package web.fulltank.comm.utils;

/** Fixed parameters
 * 
 * fuelServices  - [fuel type][service]: whether the fuel is sold with that service
 * defaultFilter - the filter mask of a fresh install
 * enabled       - is push notifications enabled
 * 
 **/
public final class PushSettings 
{
	/* Fuel x service */
	public static final boolean [][] fuelServices = 
	{
		{true, true, true},
		{true, true, true},
		{true, false, false},
		{true, false, false}	
	};
	
	/* Filter */
	public static final int defaultFilter = CommonUtils.ALL_STATIONS;
	
	/* Is push enabled */
	public static final Boolean enabled = true;
	
	/* Level 3 */
	public static final Integer level3 = 3;
	
	/* Level 2 */
	public static final Integer level2 = 2;
	
	/* Level 1 */
	public static final Integer level1 = 1;
}
