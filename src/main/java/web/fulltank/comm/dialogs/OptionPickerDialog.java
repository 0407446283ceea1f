/*
 * Shows a full-screen list in which the user picks either one option or a set of options. The
 * choice lives in selectedMask, and each change is reported to the caller's Handler. In
 * single-select mode a tap stores the row index and the dialog closes itself 300 ms later.
 * Otherwise each tap toggles that row's bit, and row 0 acts as an exclusive choice.
 * SettingsItemAdapter reads singleSelect and selectedMask back from this dialog to draw the check
 * marks, so the adapter is refreshed after every change.
 */
package web.fulltank.comm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import web.fulltank.comm.MainApplication;
import web.fulltank.comm.R;
import web.fulltank.comm.events.AnalyticsEvent;
import web.fulltank.comm.events.EventTracker;

public class OptionPickerDialog extends Dialog {
  private ArrayList<String> items =  new ArrayList<String>();
  private ListView listView;
  private SettingsItemAdapter adapter = null;
  private Handler callback;
  public long selectedMask;
  public boolean singleSelect;
  private final Handler handler = new Handler();

  public OptionPickerDialog(Context context, ArrayList<String> lst, String title, long mask, boolean single, Handler handler) {
    super(context, android.R.style.Theme_Black_NoTitleBar);
    setContentView(R.layout.settings_item_layout);
    this.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    listView = (ListView)this.findViewById(R.id.listViewItems);
    items = lst;
    callback = handler;
    singleSelect = single;
    // In multi-select mode a zero mask becomes 1, meaning row 0 alone, so the list always opens
    // with at least one row checked.
    if (!singleSelect && mask == 0)
      selectedMask = 1;
    else
      selectedMask = mask;
    TextView tv = (TextView)findViewById(R.id.title);
    tv.setText(title);
    adapter = new SettingsItemAdapter(context, items, R.layout.settings_item_row_layout, this);
    listView.setAdapter(adapter);
    final OptionPickerDialog dlg = this;
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SETTINGS_ANSWER, ""+(String)items.get(position));
        Message message = new Message();
        if (singleSelect) {
          selectedMask = position;
        } else {
          long mask = (selectedMask >> position) & 1;
          // Tapping row 0 clears every other choice. Tapping another row clears bit 0 and toggles
          // that row's bit, and clearing the last bit brings row 0 back. Example: mask 0b0110, tap
          // row 1 gives 0b0100; tap row 2 gives 0, which becomes 1.
          if (position == 0) {
            selectedMask = 1;
          } else {
            mask = 1L << position;
            if ((selectedMask & mask) == 0) {
              selectedMask &= ~1L;
              selectedMask |= mask;
            } else {
              selectedMask &= ~mask;
              if (selectedMask == 0)
                selectedMask = 1;
            }
          }
        }
        if (callback != null) {
          // The 64-bit mask is split across two ints, low 32 bits in arg1 and high 32 bits in
          // arg2, so the receiver must join them to recover bits above 31.
          message.arg1 = (int)(selectedMask & 0xFFFFFFFF);
          message.arg2 = (int)(selectedMask >> 32);
          // The 1 ms delay queues the message, so the callback runs after this click handler
          // returns rather than inside it.
          callback.sendMessageDelayed(message, 1);
        }
        adapter.notifyDataSetChanged();
        if (singleSelect) {
          // The dismiss is posted on the dialog's own handler, so the updated check mark stays
          // visible for 300 ms, and onStop can cancel the dismiss if the dialog stops first.
          OptionPickerDialog.this.handler.postDelayed(new Runnable() {
            public void run() {
              dlg.dismiss();
            }
          }, 300);
        }
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    MainApplication.applyLayoutDirection(findViewById(android.R.id.content).getRootView());
  }
  
  @Override
  public void onStop() {   
    super.onStop();
    if (handler != null){
      // Dropping every pending callback keeps a queued delayed dismiss from running after the
      // dialog has already stopped.
      handler.removeCallbacksAndMessages(null);
    }
  }
}
