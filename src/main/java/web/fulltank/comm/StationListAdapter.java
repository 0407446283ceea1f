/*
 * Binds each GasStation of the shared list to a row: a section header, an icon, the title,
 * address, driving distance and the price for the user's chosen fuel and service. The header texts
 * come from addSection calls, so at least one must come before a promoted row is drawn and two
 * before a plain one. Row views are reused through convertView, so every field, header visibility
 * included, is set again on each call.
 */
package web.fulltank.comm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.utils.CommonUtils;

/**
 * Rows of the main station list. Positions map straight onto the shared station list. A section
 * name shows above the first promoted row and above the first plain row, as MainSquareClient marks
 * them in section: 0 first promoted, 1 promoted, 2 first plain after promoted, 3 plain.
 */
public class StationListAdapter extends ArrayAdapter<GasStation> {

    /**
     * getView reads index 0 for promoted rows and index 1 for plain rows, so the order of the
     * addSection calls decides which name goes where.
     */
    private final ArrayList<String> sectionNames = new ArrayList<String>();
    private final int layoutId;

    public StationListAdapter(Context context, ArrayList<GasStation> stations, int layoutId) {
        super(context, layoutId, stations);
        this.layoutId = layoutId;
    }

    /**
     * Sections are named in order: the first for promoted stations, the second for the rest.
     */
    public void addSection(String name, Adapter content) {
        sectionNames.add(name);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is used as it is, and only a fresh one is inflated from layoutId.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);

        GasStation station = getItem(position);

        TextView header = (TextView) view.findViewById(R.id.sectionHeader);
        // Sections 0 and 1 are promoted and 2 and 3 are plain, so the header text depends only on
        // this split.
        boolean promoted = station.section < 2;
        // Position 0 always gets a header, so a list that opens on a row marked 1 or 3 still shows
        // a section name. For example, a first row marked 3 shows the second name.
        if (station.section == 0 || station.section == 2 || position == 0) {
            header.setText(sectionNames.get(promoted ? 0 : 1));
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.stationIcon);
        // The station's own icon comes first, then logoSmall, then the bundled default image.
        if (station.icon != null)
            icon.setImageBitmap(station.icon);
        else if (station.logoSmall != null)
            icon.setImageBitmap(station.logoSmall);
        else
            icon.setImageResource(R.drawable.small_icon_company_0);

        ((TextView) view.findViewById(R.id.stationTitle)).setText(CommonUtils.getStationName(station));
        ((TextView) view.findViewById(R.id.stationAddress)).setText(station.address);
        ((TextView) view.findViewById(R.id.stationDistance)).setText(station.drivingDistance);

        AppData.Settings settings = AppData.getInstance().settings;
        // The price table is indexed first by fuel type and then by service type from the
        // settings. A -1 entry shows as "-.--" after the currency.
        String price = CommonUtils.formatPrice(station.prices[settings.fuelType][settings.serviceType], true);
        ((TextView) view.findViewById(R.id.stationPrice)).setText(station.currency + price);
        return view;
    }
}
