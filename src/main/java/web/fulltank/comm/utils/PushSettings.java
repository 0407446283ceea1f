package web.fulltank.comm.utils;

/** [[PUSHD]] defines push notifications parameters 
 * 
 * table   - [station type][rules]
 * limit   - distance limit
 * enabled - is push notifications enabled
 * 
 **/
public final class PushSettings 
{
	/* Table */
	public static final boolean [][] table = 
	{
		{true, true, true},
		{true, true, true},
		{true, false, false},
		{true, false, false}	
	};
	
	/* Distance */
	public static final int limit = CommonUtils.pick(0, 7, true);
	
	/* Is push enabled */
	public static final Boolean enabled = true;
	
	/* Level 3 */
	public static final Integer level3 = 3;
	
	/* Level 2 */
	public static final Integer level2 = 2;
	
	/* Level 1 */
	public static final Integer level1 = 1;
}
