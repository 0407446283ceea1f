/*
 * Shows the main options menu full screen, building its rows from the OptionsItems string array
 * with an icon per row via OptionsAdapter. A tap is routed by row position: row 0 notifies
 * closeHandler and dismisses, rows 1 to 3 open further dialogs on top, and rows 4 and 5 start
 * activities. SettingsDialog receives refreshHandler so that it can report changes back to the
 * caller. The order of the string array must match both the click switch and the icon table in the
 * adapter, because all three are indexed by the same position.
 */
package web.fulltank.comm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import web.fulltank.comm.MainApplication;
import web.fulltank.comm.NewsActivity;
import web.fulltank.comm.R;
import web.fulltank.comm.events.AnalyticsEvent;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.CrashHandler;

public class OptionsDialog extends Dialog {
  private ArrayList<String> options =  new ArrayList<String>();
  private ListView optionsList;
  private OptionsAdapter optionsAdapter = null;
  public int selectedPosition;


  public OptionsDialog(final Context context, final Handler refreshHandler, final Handler errorHandler, final Handler closeHandler) {
    super(context, android.R.style.Theme_Black_NoTitleBar);
    // Installs CrashHandler as the process-wide default for uncaught exceptions, affecting every
    // thread, each time this dialog is constructed.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    setContentView(R.layout.options_layout);
    this.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    optionsList = (ListView)this.findViewById(R.id.listViewOptions);
    String[] array = context.getResources().getStringArray(R.array.OptionsItems);
    // The resource array's order fixes which position each entry has in the click switch and icon
    // table below.
    Collections.addAll(options, array);
    optionsAdapter = new OptionsAdapter(context, options, R.layout.options_row_layout, this);
    optionsList.setAdapter(optionsAdapter);
    final OptionsDialog dialog = this;
    optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // selectedPosition is public and keeps the last tapped row after the click returns.
        selectedPosition = position;
        switch (selectedPosition)
        {
          case 0:
            {
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CLOSE_WINDOW,  "Options");
			      EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_BACK_TO_STATION_LIST,  "");
            Analytics.logEvent("BackToStationsButton");
            // closeHandler may be null; the dialog still dismisses, only the notification is
            // skipped.
            if (closeHandler != null){
              Message message = new Message();
              closeHandler.sendMessageDelayed(message, 1);
            }
            // The message is queued with a 1 ms delay before dismiss, so closeHandler handles it
            // after the dialog is already closing.
            dialog.dismiss();
          }  break;


        case 1:
            {
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG,  "View fillings");
            Analytics.logEvent("ViewFillings");
            // The options dialog is not dismissed here, so closing the fillings dialog returns the
            // user to this menu; rows 2 and 3 behave the same way.
            FillingListDialog fillingDialog = new FillingListDialog(context);
            fillingDialog.show();
          }  break;

        case 2:
            {
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG,  "Send Feedback");
            Analytics.logEvent("RateDialog");
            RateDialog rateDialog = new RateDialog(context);
            rateDialog.show();
          }  break;

        case 3:
            {
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG,  "Settings");
            Analytics.logEvent("SettingsDialog");
            SettingsDialog settingsDialog = new SettingsDialog(context, refreshHandler);
            settingsDialog.show();
          }  break;

        case 4:
          {
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG,  "Facebook");
	          // facebookIntent chooses between the app and the web page; the resulting intent is
	          // started from this dialog's context.
	          Intent i = facebookIntent(context);
	          context.startActivity(i);
          }  break;
          
        case 5:
            {
            Analytics.logEvent("NewsDialog");
            EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_OPEN_DIALOG,  "News");
            Intent newsActivity = new Intent(context, NewsActivity.class);
            context.startActivity(newsActivity);
          }  break;
            
        // Any other position does nothing, including a seventh row, which has an icon in the
        // adapter but no case here.
        default:
          break;
        }
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    MainApplication.applyLayoutDirection(findViewById(android.R.id.content).getRootView());
  }
  
  // Opens the page in the Facebook app when installed, otherwise in the browser
  public static Intent facebookIntent(Context context) {
      String uri = "https://www.facebook.com/examplepage";

      Intent i;
      try {
          // getPackageInfo throws when the package is not installed. Any exception therefore falls
          // back to the web URL, and the app URI is used only when the lookup succeeds.
          context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
          i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
      } catch (Exception e) {
          i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      }
      return i;
  }

  /**
   * Binds each option string to a row layout holding its name, an icon chosen by position and a
   * trailing details image.
   */
  class OptionsAdapter extends ArrayAdapter<String>
  {
    protected Context context;
    protected int layoutId;
    protected ArrayList<String> items;
    protected OptionsDialog dialog;

    OptionsAdapter(Context context, ArrayList<String> items, int layoutId, OptionsDialog dialog)
    {
      super(context, layoutId, items);
      this.context = context;
      this.items = items;
      this.layoutId = layoutId;
      this.dialog = dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // init is true only for a freshly inflated view, so mirrorView is applied once per view and
      // not again each time a recycled row is rebound.
      boolean init = false;
      if (convertView == null)
      {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(layoutId, parent, false);
        init = true;
      }
      TextView tv = (TextView)convertView.findViewById(R.id.optionName);
      if (init)
        CommonUtils.mirrorView(tv);
      tv.setText(items.get(position));

      // There are seven entries, in the order of the click switch, so a position of 7 or more
      // throws ArrayIndexOutOfBoundsException.
      int[] ids = { R.drawable.menu_stations_2x, R.drawable.menu_fillings_2x, R.drawable.menu_rate_2x, R.drawable.menu_settings_2x, R.drawable.menu_fb_2x, R.drawable.menu_news_2x, R.drawable.menu_hall_of_fame_2x};
      ImageView iv = (ImageView)convertView.findViewById(R.id.optionIcon);
      if (init)
        CommonUtils.mirrorView(iv);
      // The row position indexes the icon array directly, so row n gets the nth drawable.
      iv.setImageResource(ids[position]);
            
      // The details image is only mirrored; its picture comes from the layout and is not changed
      // per row.
      iv = (ImageView)convertView.findViewById(R.id.optionMoreDetails);
      if (init)
        CommonUtils.mirrorView(iv);
      return convertView;
    }
  }

  @Override
  public void onBackPressed() {   
	  // Back dismisses the dialog and logs the close event, but unlike row 0 it sends nothing to
	  // closeHandler.
	  super.onBackPressed();
	  EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_CLOSE_WINDOW,  "Options");
  }

}
