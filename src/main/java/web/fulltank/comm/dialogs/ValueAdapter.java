/*
 * Draws each SettingsDialog row with the setting name from items, its current value from the
 * dialog's getSettingSummary, and a details icon. Views are mirrored once when first inflated. The
 * value is fetched on every bind, so refreshing the adapter after a setting changes shows the new
 * summary.
 */
package web.fulltank.comm.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import web.fulltank.comm.R;
import web.fulltank.comm.utils.CommonUtils;

class ValueAdapter extends ArrayAdapter<String> {
  protected Context context;
  protected int layoutId;
  protected ArrayList<String> items;
  protected SettingsDialog dialog;

  ValueAdapter(Context context, ArrayList<String> items, int layoutId, SettingsDialog dialog) {
    super(context, layoutId, items);
    this.context = context;
    this.items = items;
    this.layoutId = layoutId;
    this.dialog = dialog;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // init marks a newly inflated view so each child is mirrored once, not each time a recycled
    // row is rebound.
    boolean init = false;
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(layoutId, parent, false);
      init = true;
    }
    TextView tv = (TextView)convertView.findViewById(R.id.itemName);
    if (init)
      CommonUtils.mirrorView(tv);
    TextView valueView = (TextView)convertView.findViewById(R.id.itemValue);
    if (init)
      CommonUtils.mirrorView(valueView);

    tv.setText(items.get(position));
      // The details icon is only mirrored; its image comes from the layout.
      ImageView iv = (ImageView)convertView.findViewById(R.id.iconMoreDetails);
      if (init)
        CommonUtils.mirrorView(iv);
    // The same position indexes items and getSettingSummary, so the name list and the dialog's
    // summaries must follow one row order.
    valueView.setText(dialog.getSettingSummary(position));
    return convertView;
  }
}
