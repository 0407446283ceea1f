/*
 * Collects app feedback: a rating of one to five stars, a message and an email address. Tapping a
 * star sets rating and redraws the stars, and choosing five stars also opens the app's store page.
 * Submit checks the email and then starts SubmitTask. That task shows a non-cancelable progress
 * dialog, sends the feedback through MainSquareClient off the main thread with up to three
 * attempts, shows a success or failure toast and dismisses the form.
 */
package web.fulltank.comm.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import web.fulltank.comm.MainApplication;
import web.fulltank.comm.R;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.events.AnalyticsEvent;
import web.fulltank.comm.events.EventTracker;
import web.fulltank.comm.http.MainSquareClient;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.ToastMessages;

public class RateDialog extends Dialog implements View.OnClickListener {
  private Context context;
  private Button submitButton;
  private EditText emailField;
  private EditText messageField;
  private int rating;
  private MainSquareClient feedbackApi;

  @Override
  public void onStart() {
    super.onStart();
    MainApplication.applyLayoutDirection(findViewById(android.R.id.content).getRootView());
  }

  public RateDialog(Context context) {
    super (context, android.R.style.Theme_Black_NoTitleBar);
    this.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
    this.context = context;
    feedbackApi = new MainSquareClient(context);
    setContentView(R.layout.rate_dialog_layout);
    messageField = (EditText)findViewById(R.id.editText);
    CommonUtils.setupInput(messageField);
    emailField = (EditText)findViewById(R.id.editTextMail);
    String email = AppData.getInstance().settings.email+"";
    // A stored address is prefilled and left-aligned; an empty one gets the same input setup as
    // the message field.
    if(email == null || email.length() == 0)
      CommonUtils.setupInput(emailField);
    else {
      emailField.setText(email);
    emailField.setGravity(Gravity.LEFT);
    }
    submitButton = (Button)findViewById(R.id.imageButtonSubmit);
    submitButton.setOnClickListener(this);
    // Slot i holds the button for rating i, and the view ids run in reverse, so rating 1 is the
    // button with id imageStar5.
    starButtons[1] = (ImageButton)findViewById(R.id.imageStar5);
    starButtons[2] = (ImageButton)findViewById(R.id.imageStar4);
    starButtons[3] = (ImageButton)findViewById(R.id.imageStar3);
    starButtons[4] = (ImageButton)findViewById(R.id.imageStar2);
    starButtons[5] = (ImageButton)findViewById(R.id.imageStar1);
    for (int i = 1; i <= 5; i++)
      starButtons[i].setOnClickListener(this);
    // The form always starts with rating 0, all stars unfilled, and that value is sent if no star
    // is tapped.
    rating = 0;
    showRating(rating);
  }

  /**
   * Six slots let ratings 1 to 5 index the array directly; slot 0 is never assigned and stays
   * null.
   */
  private ImageButton[] starButtons = new ImageButton[6];
  @Override
  public void onClick(View view) {
    if (view == submitButton){
      String message = messageField.getText().toString();
      String email = emailField.getText().toString();
      if (!isValidEmail(email)) {
        // An invalid address shows toast 25 and leaves the form open with its input intact.
        ToastMessages.showMessageById(context, 25);
        return;
      } else {
        EventTracker.getInstance().logEvent(AnalyticsEvent.EVENT_SEND_FEEDBACK, "");
        new SubmitTask(message, email, this).execute();
      }
    } else {
      for (int i = 1; i <= 5; i++) {
        if (view == starButtons[i]) {
          rating = i;
          showRating(rating);
          // Only a five-star rating opens the store page, and it does so while the dialog stays
          // open.
          if (rating == 5) 
            CommonUtils.openStorePage(context, "web.fulltank.comm");
          break;
        }
      }
    }
  }
  
  private boolean isValidEmail(String email) {
    boolean ok = false;
    if (email.length() >= 5) {
      int n = email.indexOf("@");
      if (n != -1) {
        String s = email.substring(n);
        n = s.indexOf(".");
        if (n != -1) 
          ok = true;
      }
    }
    return ok;
  }
  
  /**
   * Stars 1 through rating are yellow and the rest white; rating 3 lights stars 1 to 3, and rating
   * 0 lights none.
   */
  private void showRating(int rating) {
    for (int  i = 1; i <= 5; i++) {
      if (i <= rating) 
        starButtons[i].setImageResource(R.drawable.icon_star_yellow_2x);
      else
        starButtons[i].setImageResource(R.drawable.icon_star_while_2x);
    }
  }

  private class SubmitTask extends AsyncTask<Void, Void, Boolean> {
    RateDialog dialog;
    String message;
    ProgressDialog progressDialog;
    String email;
    public SubmitTask(String message, String email, RateDialog dialog) {
      this.dialog = dialog;
      this.message = message;
      this.email = email;
    }
    protected void onPreExecute() {
      super.onPreExecute();
      // The progress dialog is indeterminate and cannot be cancelled, so it stays until showResult
      // dismisses it.
      progressDialog  = ProgressDialog.show(context, "", getContext().getString(R.string.updating), true, false);
    }
    
    protected Boolean doInBackground(Void... arg0) {
      Boolean ok;
      String appVersion = "";
      PackageManager manager = context.getPackageManager();
      try {
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        // If the package lookup fails, appVersion stays empty and the feedback is still sent.
        appVersion = info.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      // Spaces in the model are replaced by dashes, so manufacturer "maker" and model "Model A"
      // give "maker-Model-A".
      String hardware = Build.MANUFACTURER+"-"+Build.MODEL.replace(' ', '-');
      String version = Build.VERSION.RELEASE;
      String appLocaleName = context.getResources().getConfiguration().locale.toString();
      // Retries only when the server rejects the rating; an exception ends the attempts
      int tries = 3;
      while (tries > 0) {
        try {
          // rating is read from the dialog when each attempt runs, not captured when the task was
          // created.
          ok = feedbackApi.sendRating(appVersion, rating, message, email, "Android-"+version, hardware, appLocaleName);
        } catch (Exception ex) {
          return false;
        }
        if (ok) return true;
        tries--;
      }
      return false;
    }
    
    protected void onPostExecute(Boolean result) {
      showResult(result);
    }

    /**
     * The progress dialog is always closed first; then toast 21 on success or toast 3 on failure,
     * and the rate dialog closes either way.
     */
    protected void showResult(Boolean result) {
      progressDialog.dismiss();
      ToastMessages.showMessageById(context, result ? 21 : 3);
      dialog.dismiss();
    }
  }
}
