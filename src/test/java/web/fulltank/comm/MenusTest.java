/*
 * Drives the options menu and what it opens: the settings dialog and its pickers, FullTank and
 * Facebook login, and rating. Each test checks dialog rows, saved preferences, started intents and
 * the requests the BackEnd fake logged. Dialogs are reached through ShadowDialog.getLatestDialog
 * and TestSupport.tapRow, whose result is used as the dialog a tapped row opens. A chain of taps
 * can therefore walk from menu to settings to a picker. Rows are read by building views from the
 * adapter, so they reflect its current data. Each test starts from TestSupport.freshApp.
 */
package web.fulltank.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.BackEnd;
import web.fulltank.comm.data.AppData;
import web.fulltank.comm.dialogs.OptionPickerDialog;
import web.fulltank.comm.dialogs.OptionsDialog;
import web.fulltank.comm.dialogs.RateDialog;
import web.fulltank.comm.dialogs.SettingsDialog;

/** Menus and settings: options menu, settings, FullTank and Facebook login, rating, news, Facebook page. */
@RunWith(AppTestRunner.class)
public class MenusTest {
    /**
     * The application context. The Facebook page test installs a package through its package
     * manager, and the language test reads its locale.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BackEnd backEnd;

    @Before
    public void fresh() throws Exception {
        backEnd = TestSupport.backEnd();
        TestSupport.freshApp();
    }

    /**
     * Opens the options menu with the main screen's button and returns the dialog that opened
     * last.
     */
    private static OptionsDialog menu(MainActivity main) {
        main.findViewById(R.id.menubutton).performClick();
        return (OptionsDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Builds the row's view fresh from the adapter and reads one TextView by id, so the text
     * follows the adapter's data after a pick changes it.
     */
    private static String row(Dialog dialog, int listId, int row, int textId) {
        ListView list = dialog.findViewById(listId);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(textId)).getText().toString();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fulltank", Context.MODE_PRIVATE);
    }

    @Test
    public void theOptionsMenuOpensEachOfItsPlaces() throws Exception {
        MainActivity main = TestSupport.startedApp();
        // The hardware menu key opens the same options dialog as the menu button.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        OptionsDialog menu = (OptionsDialog) ShadowDialog.getLatestDialog();
        ListView rows = menu.findViewById(R.id.listViewOptions);
        assertEquals(7, rows.getAdapter().getCount());
        assertEquals("My fillings", row(menu, R.id.listViewOptions, 1, R.id.optionName));
        // Each row shows the icon of the place it opens.
        int[] icons = { R.drawable.menu_stations_2x, R.drawable.menu_fillings_2x, R.drawable.menu_rate_2x,
                R.drawable.menu_settings_2x, R.drawable.menu_fb_2x, R.drawable.menu_news_2x };
        // Only the first six of the seven rows are checked against an icon.
        for (int i = 0; i < icons.length; i++)
            assertTrue("row " + i, TestSupport.shows((ImageView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.optionIcon), icons[i]));

        assertTrue(TestSupport.tapRow(menu, R.id.listViewOptions, 2) instanceof RateDialog);
        assertTrue(TestSupport.tapRow(menu, R.id.listViewOptions, 3) instanceof SettingsDialog);
        TestSupport.tapRow(menu, R.id.listViewOptions, 4);
        assertEquals("https://www.facebook.com/examplepage", shadowOf(main).getNextStartedActivity().getData().toString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(context.getPackageManager()).installPackage(facebook);
        TestSupport.tapRow(menu, R.id.listViewOptions, 4);
        assertEquals("fb://page/000000000000000", shadowOf(main).getNextStartedActivity().getData().toString());
        TestSupport.tapRow(menu, R.id.listViewOptions, 5);
        Intent news = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        // On the main screen, row 0 only closes the menu.
        TestSupport.tapRow(menu, R.id.listViewOptions, 0);
        assertFalse(menu.isShowing());

        // The news screen is built from the captured intent and loads the articles page in its
        // WebView.
        NewsActivity newsScreen = Robolectric.buildActivity(NewsActivity.class, news).setup().get();
        WebView page = newsScreen.findViewById(R.id.news_web_view);
        assertEquals("https://www.fuelnews.example/articles/", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theMenuKeyOnTheDetailsOpensTheMenuWhoseFirstRowClosesThem() throws Exception {
        // Opens the details of station 101 after a station query around the default fix.
        StationInfoActivity details = TestSupport.openStation(TestSupport.stationsAround(32.0853, 34.7818), "101");
        details.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // From the details screen, row 0 finishes that screen itself, not just the menu.
        TestSupport.tapRow(ShadowDialog.getLatestDialog(), R.id.listViewOptions, 0);
        assertTrue(details.isFinishing());
    }

    @Test
    public void settingsShowTheirValuesAndAPickedValueIsSavedAndUsed() throws Exception {
        MainActivity main = TestSupport.stationsAround(32.0853, 34.7818);
        // A server list of 39 companies.
        for (int slot = 13; slot < 40; slot++)
            AppData.getInstance().companyNames.set(slot, "Company " + slot);
        SettingsDialog settings = (SettingsDialog) TestSupport.tapRow(menu(main), R.id.listViewOptions, 3);
        // Of the twelve settings rows, 2 is login, 6 the search radius, 8 the language and 11 the
        // companies.
        assertEquals(12, ((ListView) settings.findViewById(R.id.listViewItems)).getAdapter().getCount());
        assertEquals("Search radius", row(settings, R.id.listViewItems, 6, R.id.itemName));
        assertEquals("4 km", row(settings, R.id.listViewItems, 6, R.id.itemValue));
        assertEquals("All companies", row(settings, R.id.listViewItems, 11, R.id.itemValue));

        int before = backEnd.requests.size();
        // Option 3 of the radius picker is 10 km. Picking it saves Radius=10 and reruns the query
        // with RADIUS=10.0.
        TestSupport.tapRow(TestSupport.tapRow(settings, R.id.listViewItems, 6), R.id.listViewItems, 3);
        TestSupport.waitFor(() -> backEnd.requests.subList(before, backEnd.requests.size()).stream().anyMatch(r -> r.contains("RADIUS=10.0")));
        assertEquals(10, prefs().getInt("Radius", 0));
        assertEquals("10 km", row(settings, R.id.listViewItems, 6, R.id.itemValue));

        // The company picker marks several companies; the query names them.
        OptionPickerDialog companies = (OptionPickerDialog) TestSupport.tapRow(settings, R.id.listViewItems, 11);
        // Each company tap toggles its bit in the Company long. Rows 2 and 4 give 4 + 16 = 20,
        // shown as a count; untoggling row 4 leaves one company, shown by name.
        TestSupport.tapRow(companies, R.id.listViewItems, 2);
        TestSupport.tapRow(companies, R.id.listViewItems, 4);
        assertEquals((1L << 2) | (1L << 4), prefs().getLong("Company", 0));
        assertEquals("2 companies ", row(settings, R.id.listViewItems, 11, R.id.itemValue));
        TestSupport.tapRow(companies, R.id.listViewItems, 4);
        assertEquals("Delek", row(settings, R.id.listViewItems, 11, R.id.itemValue));
        // Row 0 replaces the whole mask with 1, bit 0 alone.
        TestSupport.tapRow(companies, R.id.listViewItems, 0);
        assertEquals(1L, prefs().getLong("Company", 0));
        // The 31st company alone is stored as itself.
        TestSupport.tapRow(companies, R.id.listViewItems, 31);
        // 1L << 31 is 2147483648, past int range, which is why the mask is read back with getLong.
        assertEquals(1L << 31, prefs().getLong("Company", 0));

        // Option 2 of the language picker switches the configuration's locale to French.
        TestSupport.tapRow(TestSupport.tapRow(settings, R.id.listViewItems, 8), R.id.listViewItems, 2);
        assertEquals("fr", context.getResources().getConfiguration().locale.getLanguage());

        // The login row starts LoginActivity from the application context, not from the dialog.
        TestSupport.tapRow(settings, R.id.listViewItems, 2);
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Closed, the settings stop refreshing their rows.
        boolean[] refreshed = { false };
        ((ListView) settings.findViewById(R.id.listViewItems)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                refreshed[0] = true;
            }
        });
        // If the dialog refreshed its adapter after being dismissed, onInvalidated would set the
        // flag. Ten seconds of main-looper time must pass with no refresh.
        settings.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(refreshed[0]);
    }

    @Test
    public void everyPickerValueIsKeptByTheNextStart() throws Exception {
        MainActivity main = TestSupport.startedApp();
        SettingsDialog settings = (SettingsDialog) TestSupport.tapRow(menu(main), R.id.listViewOptions, 3);
        // Every setting except 2 (login) and 11 (companies) opens a picker whose chosen label
        // becomes the summary.
        for (int setting : new int[] { 0, 1, 3, 4, 5, 6, 7, 8, 9, 10 }) {
            // The service picker opens for the fuels that have services.
            AppData.getInstance().settings.fuelType = 0;
            // This first picker is used only for its labels; each option is then picked from a
            // newly opened picker.
            ListView options = TestSupport.tapRow(settings, R.id.listViewItems, setting).findViewById(R.id.listViewItems);
            for (int option = 0; option < options.getAdapter().getCount(); option++) {
                // fuelType also goes back to 0 before every service option, not only once per
                // setting.
                if (setting == 10)
                    AppData.getInstance().settings.fuelType = 0;
                TestSupport.tapRow(TestSupport.tapRow(settings, R.id.listViewItems, setting), R.id.listViewItems, option);
                String label = (String) options.getAdapter().getItem(option);
                // loadSettings rereads the saved preferences into AppData. The summary therefore
                // shows what the next start would read, not a value only held in memory.
                AppData.getInstance().loadSettings(context);
                assertEquals("setting " + setting, label, settings.getSettingSummary(setting));
            }
        }
    }

    @Test
    public void aFullTankLoginChecksItsFieldsAndKeepsTheAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText mail = login.findViewById(R.id.editTextMail);
        EditText password = login.findViewById(R.id.editTextPassword);
        // An empty mail field is refused first; a missing password is refused next.
        login.findViewById(R.id.imageButtonEnter).performClick();
        assertEquals(login.getString(R.string.userIdMissing), TestSupport.lastToast());
        mail.setText("dana@example.com");
        login.findViewById(R.id.imageButtonEnter).performClick();
        assertEquals(login.getString(R.string.passwordMissing), TestSupport.lastToast());

        password.setText("wrong");
        login.findViewById(R.id.imageButtonEnter).performClick();
        // When the server refuses a wrong password, loginType stays 0.
        TestSupport.waitFor(() -> login.getString(R.string.cannotLoginUserIdOrPasswordInvalid).equals(TestSupport.lastToast()));
        assertEquals(0, AppData.getInstance().settings.loginType);

        password.setText("tank1234");
        login.findViewById(R.id.imageButtonEnter).performClick();
        TestSupport.waitFor(() -> login.getString(R.string.loginSuccessful).equals(TestSupport.lastToast()));
        // Success sets loginType 1 with the server's id 1001. It also keeps the mail and the SHA-1
        // hex of the password, which a later start uses to log in again.
        assertEquals(1, AppData.getInstance().settings.loginType);
        assertEquals("1001", AppData.getInstance().settings.loginId);
        assertEquals("1001", prefs().getString("LoginID", null));
        assertEquals("dana@example.com", prefs().getString("ftuser", null));
        assertEquals(BackEnd.sha1Hex("tank1234"), prefs().getString("ftpass", null));
    }

    @Test
    public void aFacebookLoginKeepsTheUserAndLinksTheAccount() throws Exception {
        // The id the Facebook account is linked to on the server.
        AppData.getInstance().identifier = "5005";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A session is built for the app's Facebook id and opened from a test-user token with the
        // email permission, then made active.
        Session session = new Session.Builder(login).setApplicationId(login.getString(R.string.facebook_app_id)).build();
        session.open(AccessToken.createFromExistingAccessToken("token-1", null, null, AccessTokenSource.TEST_USER,
                Arrays.asList("email")), null);
        Session.setActiveSession(session);
        // The button asks Facebook's servers for the user, which can't be had; the run hands it one.
        TestSupport.finishBackground();
        GraphUser user = GraphObject.Factory.create(GraphUser.class);
        user.setId("fb-77");
        user.setName("Dana Levi");
        user.setProperty("email", "dana@example.com");
        LoginButton button = login.findViewById(R.id.login_button);
        // The login button's user callback is called by hand with a built GraphUser.
        button.getUserInfoChangedCallback().onUserInfoFetched(user);

        // loginType 2 marks a Facebook login. The Facebook id becomes loginId and fbid, and the
        // server links fb-77 to 5005.
        assertEquals(2, AppData.getInstance().settings.loginType);
        assertEquals("fb-77", AppData.getInstance().settings.loginId);
        assertEquals("Dana Levi", prefs().getString("Name", null));
        assertEquals("fb-77", prefs().getString("fbid", null));
        TestSupport.waitFor(() -> "5005".equals(backEnd.facebookLinks.get("fb-77")));

        // After logout, a null user resets loginType to 0 and stores an empty Email.
        session.closeAndClearTokenInformation();
        button.getUserInfoChangedCallback().onUserInfoFetched(null);
        assertEquals(0, AppData.getInstance().settings.loginType);
        assertEquals("", prefs().getString("Email", null));
    }

    @Test
    public void aRatingNeedsAValidEmailAndReachesTheServer() throws Exception {
        // Built directly rather than through startedApp, so the splash intent is taken off first
        // and the store intent comes next.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the splash
        RateDialog rate = (RateDialog) TestSupport.tapRow(menu(main), R.id.listViewOptions, 2);
        // Tapping imageStar3 lights imageStar3 to imageStar5 and leaves imageStar2 white, so stars
        // fill from imageStar5 toward the tapped one.
        rate.findViewById(R.id.imageStar3).performClick();
        assertTrue(TestSupport.shows((ImageButton) rate.findViewById(R.id.imageStar5), R.drawable.icon_star_yellow_2x));
        assertTrue(TestSupport.shows((ImageButton) rate.findViewById(R.id.imageStar3), R.drawable.icon_star_yellow_2x));
        assertTrue(TestSupport.shows((ImageButton) rate.findViewById(R.id.imageStar2), R.drawable.icon_star_while_2x));
        // imageStar1 lights all five and opens the store page; it is also the rating later
        // submitted as STARS=5.
        rate.findViewById(R.id.imageStar1).performClick();
        assertEquals("market://details?id=web.fulltank.comm", shadowOf(main).getNextStartedActivity().getData().toString());

        // An empty address, a@b and an address without @ all get the same invalidEmailAddress
        // toast.
        for (String wrong : new String[] { "", "a@b", "dana.example.com" }) {
            ((EditText) rate.findViewById(R.id.editTextMail)).setText(wrong);
            rate.findViewById(R.id.imageButtonSubmit).performClick();
            assertEquals(wrong, main.getString(R.string.invalidEmailAddress), TestSupport.lastToast());
        }
        ((EditText) rate.findViewById(R.id.editTextMail)).setText("dana@example.com");
        ((EditText) rate.findViewById(R.id.editText)).setText("Great app");
        // HARDWARE is the manufacturer, a hyphen, then the model with spaces turned to hyphens;
        // the manufacturer's own space is kept. For example, a model "X 2" gives "Acme
        // Phones-X-2".
        ShadowBuild.setManufacturer("Acme Phones");
        rate.findViewById(R.id.imageButtonSubmit).performClick();
        // The dialog closes once the rating has been sent, and the thank-you toast follows.
        TestSupport.waitFor(() -> !rate.isShowing());
        assertEquals(main.getString(R.string.thankYouYourMessageWasSent), TestSupport.lastToast());
        assertTrue(backEnd.ratings.stream().anyMatch(r -> "5".equals(r.get("STARS")) && "Great app".equals(r.get("TEXT"))
                && "dana@example.com".equals(r.get("USER_MAIL")) && ("Acme Phones-" + Build.MODEL.replace(' ', '-')).equals(r.get("HARDWARE"))));
    }
}
