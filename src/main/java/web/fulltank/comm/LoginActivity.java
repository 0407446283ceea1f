/*
 * Signs the user in either with email and password against the app server or through a Facebook
 * session, and stores the outcome in the shared AppData settings and in SharedPreferences.
 * Facebook session changes and fetched user info both go through updateSessionUi, which either
 * copies the profile into settings and syncs it with the server or clears every login field. The
 * email path checks the two fields and then runs FullTankLoginTask, whose background call returns
 * a login id or a failure marker. Shortly after layout, a delayed task hides the soft keyboard.
 */
package web.fulltank.comm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;

import java.util.Arrays;

import web.fulltank.comm.data.AppData;
import web.fulltank.comm.http.MainSquareClient;
import web.fulltank.comm.utils.Analytics;
import web.fulltank.comm.utils.CommonUtils;
import web.fulltank.comm.utils.ToastMessages;

public class LoginActivity extends Activity implements View.OnClickListener
{
    private Context context = this;
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private GraphUser facebookUser;
    private ProfilePictureView profilePictureView;
    private LoginButton facebookLoginButton;
    private MainSquareClient serverClient;
    private InputMethodManager inputMethodManager;
    private UiLifecycleHelper uiLifecycleHelper;
    private ScrollView scrollView;
    /**
     * Forwards every Facebook session state change from UiLifecycleHelper to
     * onSessionStateChanged, and from there to updateSessionUi.
     */
    private Session.StatusCallback sessionStatusCallback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            onSessionStateChanged(session, state, exception);
        }

    };

    /**
     * Passed to the helper in onActivityResult; it only logs the outcome and records a Facebook
     * login event on completion.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback()
    {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
        {
            Log.d("Facebook Login", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
        {
            Analytics.logEventWithParam("Login", "LoginType", "Facebook");
            Log.d("Facebook Login", "Success!");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.animation_enter, R.anim.animation_none);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        uiLifecycleHelper = new UiLifecycleHelper(LoginActivity.this, sessionStatusCallback);
        uiLifecycleHelper.onCreate(savedInstanceState);
        serverClient = new MainSquareClient(context);
        setContentView(R.layout.login_activity_layout);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        emailField = (EditText) findViewById(R.id.editTextMail);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        // This first attempt is repeated 300 ms later by KeyboardHideTask, once the layout is on
        // screen.
        inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        loginButton = (Button) findViewById(R.id.imageButtonEnter);
        loginButton.setOnClickListener(this);

        facebookLoginButton = (LoginButton) findViewById(R.id.login_button);
        // Only the email read permission is requested; updateSessionUi later reads "email" from
        // the user map and falls back to an empty string when it is absent.
        facebookLoginButton.setReadPermissions(Arrays.asList(new String[] { "email" }));

        facebookLoginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback()
        {
            @Override
            public void onUserInfoFetched(GraphUser user)
            {
                // The profile is stored before the update because updateSessionUi fills settings
                // only when there is both an open session and a user; a null user clears them.
                facebookUser = user;
                updateSessionUi();
            }
        });

        profilePictureView = (ProfilePictureView) findViewById(R.id.profilePicture);
        KeyboardHideTask hideTask = new KeyboardHideTask(emailField);
        hideTask.execute();
    }

    /**
     * Sleeps 300 ms on a worker thread, then hides the keyboard on the UI thread using the email
     * field's window token. The Boolean result is always true, and hideKeyboard ignores it.
     */
    private class KeyboardHideTask extends AsyncTask<Void, Void, Boolean>
    {
        private EditText emailView;

        public KeyboardHideTask(EditText emailView)
        {
            this.emailView = emailView;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected Boolean waitBriefly(Void... params)
        {
            try
            {
                // An interruption only ends the wait early; the keyboard is still hidden
                // afterwards.
                Thread.sleep(300);
            }
            catch (InterruptedException e)
            {
            }
            return true;
        }

        protected void hideKeyboard(Boolean waited)
        {
            if (emailView != null)
            {
                inputMethodManager.hideSoftInputFromWindow(emailView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Waits briefly so the keyboard can be hidden once the layout is shown
            return waitBriefly(params);
        }

        @Override
        protected void onPostExecute(Boolean waited)
        {
            hideKeyboard(waited);
        }

    }

    public void onClick(View v)
    {
        if (v == loginButton)
        {
            String mail = emailField.getText().toString();
            String password = passwordField.getText().toString();

            // Email is checked before password, so when both are empty only the email message
            // appears; neither value is trimmed, so whitespace alone passes.
            if (mail.equals(""))
            {
                ToastMessages.showMessageById(context, 13);
            }
            else if (password.equals(""))
            {
                ToastMessages.showMessageById(context, 14);
            }
            else
            {
                Analytics.logEventWithParam("Login", "LoginType", "FullTank");
                // The task receives the value returned by CommonUtils.encodePassword, not the
                // typed text, and that same value is later stored under "ftpass".
                new FullTankLoginTask(mail, CommonUtils.encodePassword(password)).execute();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // This is re-applied on every resume, so a language change made elsewhere sets the layout
        // direction when the user returns here.
        MainApplication.applyLayoutDirection(findViewById(android.R.id.content).getRootView());
    }

    private void onSessionStateChanged(Session session, SessionState state, Exception exception)
    {
        updateSessionUi();
    }

    /**
     * Runs on session changes and when user info arrives. Example: a session opens before the
     * profile is fetched, so facebookUser is still null and every login field is cleared and
     * saved; when onUserInfoFetched delivers the user, the fields are filled with loginType 2 and
     * the server sync starts. Each call ends by saving settings and scrolling to the bottom.
     */
    private void updateSessionUi()
    {
        Session session = Session.getActiveSession();
        boolean enableButtons = (session != null && session.isOpened());

        if (enableButtons && facebookUser != null)
        {
            profilePictureView.setProfileId(facebookUser.getId());

            AppData.getInstance().settings.loginType = 2;

            if (facebookUser.getId() != null)
            {
                AppData.getInstance().settings.loginId = facebookUser.getId();
            }
            else
            {
                AppData.getInstance().settings.loginId = "";
            }

            // asMap is null-checked each time and missing keys become empty strings, so this
            // method never writes null into email, userName or birthday.
            if (facebookUser.asMap() != null && facebookUser.asMap().get("email") != null)
            {
                AppData.getInstance().settings.email = facebookUser.asMap().get("email").toString();
            }
            else
            {
                AppData.getInstance().settings.email = "";
            }

            if (facebookUser.asMap() != null && facebookUser.asMap().get("name") != null)
            {
                AppData.getInstance().settings.userName = facebookUser.asMap().get("name").toString();
            }
            else
            {
                AppData.getInstance().settings.userName = "";
            }

            if (facebookUser.getBirthday() != null)
            {
                AppData.getInstance().settings.birthday = facebookUser.getBirthday();
            }
            else
            {
                AppData.getInstance().settings.birthday = "";
            }

            // The server call is a network request, so it runs on a worker thread; it sends the
            // current access token with the "FB" type and the user id, and its result is
            // discarded.
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    return syncAccount(params);
                }

                protected Void syncAccount(Void... params)
                {
                    serverClient.loginWithAccount(Session.getActiveSession().getAccessToken(), "FB", facebookUser.getId(), null);
                    return null;
                }

            }.execute();

            // The id is written to the "fulltank" preferences right away, without waiting for the
            // server sync to finish.
            saveFacebookId(facebookUser.getId());
        }
        else
        {
            // Clearing the picture and resetting loginType to 0 undoes the values set by the
            // Facebook branch.
            profilePictureView.setProfileId(null);

            AppData.getInstance().settings.loginType = 0;
            AppData.getInstance().settings.loginId = "";
            AppData.getInstance().settings.email = "";
            AppData.getInstance().settings.userName = "";
            AppData.getInstance().settings.birthday = "";
        }

        AppData.getInstance().saveSettings(context);

        Log.d("Facebook Login - UID is", "==>" + AppData.getInstance().settings.loginId);
        Log.d("email is", "==>" + AppData.getInstance().settings.email);
        Log.d("birthday is", "==>" + AppData.getInstance().settings.birthday);

        // Posted so the scroll runs after the current layout pass, when getBottom reflects the
        // updated content.
        scrollView.post(new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        });
    }

    private void saveFacebookId(String fbId)
    {
        SharedPreferences _prefs = getSharedPreferences("fulltank", 0);
        SharedPreferences.Editor _editor = _prefs.edit();
        _editor.putString("fbid", fbId);
        // commit writes synchronously on the calling thread, which here is the UI thread.
        _editor.commit();
    }

    /**
     * Shows a progress dialog, calls serverClient.login on a worker thread, then handles the reply
     * on the UI thread. The reply is a login id on success, "-1" for one kind of failure or null
     * for another, and each case maps to its own toast.
     */
    private class FullTankLoginTask extends AsyncTask<String, Void, String>
    {
        private ProgressDialog progressDialog;
        private String email;
        private String password;

        public FullTankLoginTask(String email, String password)
        {
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The dialog is created here and dismissed in onAuthResult before any toast, so it
            // stays up only for the length of the server call.
            progressDialog = ProgressDialog.show(context, null, getResources().getString(R.string.connectingToServer));
        }

        protected String authenticate(String... params)
        {
            return serverClient.login(email, password);
        }

        protected void onAuthResult(String result)
        {
            progressDialog.dismiss();

            // null is tested first, so result.equals is never called on a null result.
            if (result == null)
            {
                ToastMessages.showMessageById(context, 4);
            }
            else if (result.equals("-1"))
            {
                ToastMessages.showMessageById(context, 5);
            }
            else
            {
                ToastMessages.showMessageById(context, 6);
                // loginType 1 is set only by this path, 2 only by the Facebook branch and 0 on
                // clearing; the returned string itself becomes loginId.
                AppData.getInstance().settings.loginType = 1;
                AppData.getInstance().settings.loginId = result;
                AppData.getInstance().settings.email = email;
                AppData.getInstance().saveSettings(context);

                SharedPreferences _prefs = getSharedPreferences("fulltank", 0);
                SharedPreferences.Editor _editor = _prefs.edit();

                // These are kept in the "fulltank" preferences next to the "fbid" key written by
                // saveFacebookId.
                _editor.putString("ftuser", email);
                _editor.putString("ftpass", password);
                _editor.commit();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            return authenticate(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            onAuthResult(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the helper finish a Facebook login that returned through this activity and report
        // the result to dialogCallback.
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Called after super, so this exit animation replaces the default one for the finish.
        this.overridePendingTransition(R.anim.animation_none, R.anim.animation_leave);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Re-applies the locale chosen in the app settings, so it takes precedence over the
        // incoming system configuration.
        MainApplication.applyLocale();
    }
}
