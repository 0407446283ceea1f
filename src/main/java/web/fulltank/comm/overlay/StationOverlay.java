/*
 * Holds map markers that share one icon and turns a tap on one into opening the station detail
 * screen. Items are added one at a time, each followed by populate() so the base overlay reads
 * them back through createItem and size. The snippet of each item carries the station's list index
 * as text.
 */
package web.fulltank.comm.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import web.fulltank.comm.StationInfoActivity;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.CommonUtils;

public class StationOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private Context context;
	private boolean clickable;

	public StationOverlay(Context context, Drawable marker, boolean clickable) {
		// boundCenterBottom anchors the icon so its bottom centre sits on the item's point.
		super(boundCenterBottom(marker));
		this.context = context;
		this.clickable = clickable;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		if(clickable){
			OverlayItem item = items.get(index);
			// Items with an empty snippet, such as the current-position marker, ignore taps; any
			// other snippet must parse as an index into AppData's station list.
			if (0 != item.getSnippet().length()){
				int stationIndex = Integer.valueOf(item.getSnippet());
				Map<String ,String> m = new HashMap<String, String>();
				m.put("Company", AppData.getInstance().stations.get(stationIndex).company);
				m.put("Station", CommonUtils.getStationName(AppData.getInstance().stations.get(stationIndex)));
				m.put("View", "MapView");
				Analytics.logEventWithParams("DetailedView", m);
				AppData.getInstance().selectedStation = AppData.getInstance().stations.get(stationIndex);
				Intent i = new Intent(context, StationInfoActivity.class);
				context.startActivity(i);
			}
		}
		return true;
	}

}
