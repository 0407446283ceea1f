/*
 * Draws the rows of an OptionPickerDialog, each showing the item text and a flag icon that is
 * visible only when the row is selected. Selection is read live from the dialog's singleSelect and
 * selectedMask on every bind, so the notifyDataSetChanged call after each tap redraws the marks.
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

class SettingsItemAdapter extends ArrayAdapter<String> {
  protected Context context;
  protected int layoutId;
  protected ArrayList<String> items;
  protected OptionPickerDialog dialog;

  SettingsItemAdapter(Context context, ArrayList<String> items, int layoutId, OptionPickerDialog dialog) {
    super(context, layoutId, items);
    this.context = context;
    this.items = items;
    this.layoutId = layoutId;
    this.dialog = dialog;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // init marks a newly inflated view so mirrorView runs once per view, not on every rebind of a
    // recycled row.
    boolean init = false;
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(layoutId, parent, false);
      init = true;
    }
    TextView tv = (TextView)convertView.findViewById(R.id.itemName);
    if (init)
      CommonUtils.mirrorView(tv);
    ImageView iv = (ImageView)convertView.findViewById(R.id.iconFlag);
    if (init)
      CommonUtils.mirrorView(iv);
    boolean selected = false;
    // In singleSelect mode selectedMask holds a single row index. Otherwise it is a bitmask; for
    // example, mask 0b101 marks rows 0 and 2.
    if (dialog.singleSelect) { 
      if (position == dialog.selectedMask)
        selected = true;
    } else {
      // The long shift gives rows 0 to 63 their own bit in the mask.
      selected = (dialog.selectedMask & (1L << position)) != 0;
    }
    
    if (selected) {
      // INVISIBLE keeps the icon's space in the layout, so the row text stays in the same place
      // whether or not the row is checked.
      iv.setVisibility(View.VISIBLE);
    } else
      iv.setVisibility(View.INVISIBLE);

    tv.setText(items.get(position));
    return convertView;
  }
} // class SettingsItemAdapter
