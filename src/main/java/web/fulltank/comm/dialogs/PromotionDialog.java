/*
 * Shows promoted gas stations one at a time, taking them from the front of the given list, which
 * is emptied in place as stations are shown. Each station rebuilds the content view and logs an ad
 * impression, and while more stations remain, message 1 is queued on a CallbackHandler for 15
 * seconds later. Navigate opens the configured navigation app at the station and closes the
 * dialog. No thanks moves straight to the next station. Once the list is empty, showNext logs a
 * leave event for the last station shown and dismisses. Constructing the dialog shows it right
 * away.
 */
package web.fulltank.comm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import web.fulltank.comm.MainApplication;
import web.fulltank.comm.R;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.data.GasStation;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.CallbackHandler;
import web.fulltank.comm.utils.CommonUtils;

public class PromotionDialog extends Dialog implements View.OnClickListener {
  private Context context;
  private GasStation station;
  private CallbackHandler rotationHandler;
  private TextView stationName;
  private ImageView logoView;
  private Button navButton;
  private Button noThanksButton;
  private TextView headerView;
  private TextView detailsView;
  private List<GasStation> stations;

  @Override
  public void onStart() {
    super.onStart();
    MainApplication.applyLayoutDirection(findViewById(android.R.id.content).getRootView());
  }
  
  /**
   * Converts density-independent pixels to pixels, rounding to nearest; at density 2.0, dp(297) is
   * (int)(594 + 0.5) = 594.
   */
  private int dp(int val) {
    float scale = context.getResources().getDisplayMetrics().density;
    return (int) (scale * val + 0.5f);
  }

  public PromotionDialog(Context aContext, List<GasStation> promotedStations) {
    super (aContext, android.R.style.Theme_Black_NoTitleBar);
    context = aContext;
    stations =  promotedStations;
    rotationHandler = new CallbackHandler(this);
    // The first station is shown and the dialog made visible from the constructor, so the caller
    // does not need to call show.
    showNext();
  }

  public void showNext() {
    try {
      // The dialog is hidden while its content is swapped and shown again once the next station is
      // in place.
      hide();
      if (stations.size() > 0) {
        showStation(stations.get(0));
        // Removing the entry after it is shown leaves only unshown stations in the list, so the
        // size check below decides whether another rotation is queued.
        stations.remove(0);
        if(stations.size() > 0) {
          Message message = rotationHandler.obtainMessage(1);
          rotationHandler.sendMessageDelayed(message, 15000);
        }
        PromotionDialog.this.show();
      } else {
        // Here station is the last one shown, so the leave event is attributed to the final
        // promotion seen.
        Map<String,String> params = new HashMap<String,String>();
        params.put("Company", station.company);
        params.put("Station", CommonUtils.getStationName(station));
        params.put("Navigate", "No");
        Analytics.logEventWithParams("LeavePromotionView", params);
          PromotionDialog.this.dismiss();
      }
    } catch (Exception ex) {
      // Any exception while switching is only logged; the dialog is neither shown nor dismissed by
      // this path.
      Log.i("switchStation failed", "");
    }
  }

  private void showStation (GasStation st) {
      Log.i("PromotionDialog", "showStation 1");
      Map<String,String> params = new HashMap<String,String>();
      params.put("Company", st.company);
      params.put("Station", CommonUtils.getStationName(st));
      Analytics.logEventWithParams("PremiumAd", params);
    station = st;
    // setContentView inflates a fresh layout for every station, so all view fields and both click
    // listeners are reassigned here each time.
    PromotionDialog.this.setContentView(R.layout.promotion_dialog_layout);
    stationName = (TextView)PromotionDialog.this.findViewById(R.id.station);
    stationName.setText(CommonUtils.getStationName(st));
    logoView = (ImageView) PromotionDialog.this.findViewById(R.id.station_icon);
    // Image preference is icon, then logoSmall, then the bundled company icon.
    if (station.icon != null)
            logoView.setImageBitmap(station.icon);
    else
    if (st.logoSmall != null) 
      logoView.setImageBitmap(st.logoSmall);
    else
      logoView.setImageResource(R.drawable.small_icon_company_0);
    navButton = (Button)PromotionDialog.this.findViewById(R.id.buttonNav);
    navButton.setOnClickListener(this);
    noThanksButton = (Button)PromotionDialog.this.findViewById(R.id.buttonNoThanks);
    noThanksButton.setOnClickListener(this);
    headerView = (TextView)PromotionDialog.this.findViewById(R.id.promotionHeader);
    headerView.setText(st.promotionHeader);
    detailsView = (TextView)PromotionDialog.this.findViewById(R.id.promotionDetails);
    detailsView.setText(st.promotionText);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The window is transparent, centred and fixed at 297 by 376 dp. A touch outside cancels it,
    // and FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.gravity = Gravity.CENTER;
    params.x = dp(0);
    params.y = dp(0);
    PromotionDialog.this.getWindow().setLayout(dp(297), dp(376));
    PromotionDialog.this.setCanceledOnTouchOutside(true);
    PromotionDialog.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
  }

  @Override
  public void onClick(View view) {
    // The user moves on, so the pending rotation is dropped.
    rotationHandler.removeMessages(1);
    if (view == navButton) {
      Map<String,String> answers = new HashMap<String,String>();
      answers.put("Company", station.company);
      answers.put("Station", CommonUtils.getStationName(station));
      answers.put("Navigate", "Yes");
      Analytics.logEventWithParams("LeavePromotionView", answers);
      // NavApp and View are added only after the leave event is logged, so only the Navigate event
      // carries them even though the same map is reused.
      answers.put("NavApp", "" + AppData.getInstance().settings.navigationApp);
      answers.put("View", "PromotionView");
      Analytics.logEventWithParams("Navigate", answers);
      CommonUtils.navigateTo(context, AppData.getInstance().settings.navigationApp, station.latitude, station.longitude);
      PromotionDialog.this.dismiss();
    } else if (view == noThanksButton) {
      Map<String,String> answers = new HashMap<String,String>();
      answers.put("Company", station.company);
      answers.put("Station", CommonUtils.getStationName(station));
      answers.put("Navigate", "No");
      // "No thanks" moves to the next station. The dialog closes only once the list is exhausted,
      // and showNext then logs the leave event itself.
      if (stations.size() > 0)
        Analytics.logEventWithParams("LeavePromotionView", answers);
      // showNext either shows the next station, re-queuing the rotation if more remain, or
      // dismisses when none are left.
      showNext();
    }
  }
}
