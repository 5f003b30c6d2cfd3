/*
 * Tests OAuthLoginActivity, which opens from the Settings account entry. The cases are:
 * Android-account login, e-mail registration and login through the dialog's server replies, logout
 * clearing the account, the closed screen's handling of the Facebook token, the other providers'
 * error paths, and the access-list call for an unknown account. All of them share Global.userdata.
 * Its uid and access list are filled in when Global.CheckLogin runs again in a new reading screen.
 * Each test starts from a new database through the Before hook.
 */
package tw.alrodor.mikelee.drbible.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.TestSupport;
import tw.alrodor.mikelee.drbible.content.ContentActivity;

@RunWith(RobolectricTestRunner.class)
public class OAuthLoginActivityTest {
    private MainActivity main;
    /**
     * Built on the first accountEmail call. Later calls in the same test only read the preference
     * again, for example to check its summary after login.
     */
    private OAuthLoginActivity act;

    @Before
    public void start() {
        Global.sqllib = null;   // statics outlive earlier tests: a fresh database and account
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Settings → account → the e-mail entry, as the user opens the login screen
    private Preference accountEmail() {
        Intent i = new Intent(main, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.AccountPreferenceFragment.class.getName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        Preference p = ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0)).findPreference("account_email");
        if (act == null) {
            // The preference's click listener starts the login screen, and that started intent is
            // used to build it.
            p.getOnPreferenceClickListener().onPreferenceClick(p);
            act = Robolectric.buildActivity(OAuthLoginActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        }
        return p;
    }

    private String text(Activity a, int id) {
        // Reads a TextView's text, for example the status line.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // back in the reading screen, Global.CheckLogin asks "login-acl" for the account's uid and access list
    private void backToContent() {
        Robolectric.buildActivity(ContentActivity.class).setup();
        // The wait ends once "login-acl" has answered with a uid above 0.
        TestSupport.waitFor(() -> Global.userdata.AccountUid > 0);
    }

    @Test
    public void androidAccountLoginBringsUidAndAccessList() {
        AccountManager am = AccountManager.get(main);
        // Two accounts are on the device, but only the one of type com.google is used, as the
        // status line below shows.
        shadowOf(am).addAccount(new Account("someone@other.example", "org.example.mail"));
        shadowOf(am).addAccount(new Account("admin@example.com", "com.google"));
        accountEmail();

        act.findViewById(R.id.android_login_button).performClick();
        assertEquals("Account: admin@example.com (Android)", text(act, R.id.tv_status));
        assertEquals(View.VISIBLE, act.findViewById(R.id.btn_logout).getVisibility());

        backToContent();
        assertEquals(1001, Global.userdata.AccountUid);
        assertTrue(Global.userdata.hasAccess("administrator"));
        // The account summary shows the e-mail with the uid in brackets.
        assertEquals("admin@example.com [1001]", accountEmail().getSummary().toString());

        act.findViewById(R.id.btn_logout).performClick();   // logging out drops the access list
        assertFalse(Global.userdata.hasAccess("administrator"));
    }

    @Test
    public void emailRegisteredThenWrongPasswordThenLoginAndLogout() {
        accountEmail();
        act.findViewById(R.id.email_login_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d.findViewById(R.id.tv_message);
        // nanoTime makes the address new on every run, so registration always starts from "not
        // registered".
        String email = "u" + System.nanoTime() + "@example.com";

        ((EditText) d.findViewById(R.id.et_email)).setText(email);
        ((EditText) d.findViewById(R.id.et_password)).setText("pw1");
        d.findViewById(R.id.btn_emaillogin).performClick();
        TestSupport.waitFor(() -> msg.getText().toString().equals("This e-mail is not registered."));

        d.findViewById(R.id.tv_toregist).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the switch's fading ends while the user types
        ((EditText) d.findViewById(R.id.et_email2)).setText(email);
        ((EditText) d.findViewById(R.id.et_password1)).setText("pw1");
        ((EditText) d.findViewById(R.id.et_password2)).setText("pw2");
        d.findViewById(R.id.btn_emailregist).performClick();        // passwords differ: nothing sent
        // With passwords that differ, the error shows on the second password field and no request
        // is sent.
        assertEquals("The passwords do not match.", ((EditText) d.findViewById(R.id.et_password2)).getError().toString());
        ((EditText) d.findViewById(R.id.et_password2)).setText("pw1");
        d.findViewById(R.id.btn_emailregist).performClick();
        TestSupport.waitFor(() -> msg.getText().toString().equals("Registered. You can log in now."));
        // A successful registration brings back the login form with the same dialog message view.
        assertEquals(View.VISIBLE, d.findViewById(R.id.frm_login).getVisibility());
        // Registering the same address a second time is refused by the server.
        d.findViewById(R.id.btn_emailregist).performClick();
        TestSupport.waitFor(() -> msg.getText().toString().equals("This e-mail is already registered."));

        ((EditText) d.findViewById(R.id.et_password)).setText("wrong");
        d.findViewById(R.id.btn_emaillogin).performClick();
        TestSupport.waitFor(() -> msg.getText().toString().equals("E-mail and password do not match."));
        ((EditText) d.findViewById(R.id.et_password)).setText("pw1");
        d.findViewById(R.id.btn_emaillogin).performClick();
        // A correct password closes the dialog, and the status line shows the address with
        // "(EMail)".
        TestSupport.waitFor(() -> !d.isShowing());
        assertEquals("Account: " + email + " (EMail)", text(act, R.id.tv_status));

        backToContent();
        // The new account's uid is above 1002, and it has no administrator access.
        assertTrue(Global.userdata.AccountUid > 1002);
        assertFalse(Global.userdata.hasAccess("administrator"));

        act.findViewById(R.id.btn_logout).performClick();
        // Logout shows the login buttons again and resets the e-mail to "" and the uid to -1.
        assertEquals(View.VISIBLE, act.findViewById(R.id.ll_logingroup).getVisibility());
        assertEquals("", Global.userdata.AccountEMail);
        assertEquals(-1, Global.userdata.AccountUid);
    }

    @Test
    public void closedScreenNoLongerFollowsTheFacebookToken() {
        shadowOf(AccountManager.get(main)).addAccount(new Account("admin@example.com", "com.google"));
        // Here the screen is built with no Settings screen in front of it.
        ActivityController<OAuthLoginActivity> ctl = Robolectric.buildActivity(OAuthLoginActivity.class).setup();
        ctl.get().findViewById(R.id.android_login_button).performClick();
        ctl.pause().stop().destroy();
        // logOut changes the Facebook token after the screen has been destroyed. The status line
        // staying the same shows the screen no longer reacts to that change.
        LoginManager.getInstance().logOut();
        assertEquals("Account: admin@example.com (Android)", text(ctl.get(), R.id.tv_status));
    }

    @Test
    public void facebookGoogleAndMicrosoftEndInTheirErrorPath() {
        accountEmail();
        act.findViewById(R.id.fb_login_button).performClick();
        // The Facebook button leaves the user token at "Guest".
        assertEquals("Guest", Global.userdata.userToken);
        act.findViewById(R.id.google_signin_button).performClick();
        Intent google = shadowOf(act).getNextStartedActivityForResult().intent;
        // A cancelled Google sign-in result is handed back to the screen.
        shadowOf(act).receiveResult(google, Activity.RESULT_CANCELED, null);
        act.findViewById(R.id.mslive_login_button).performClick();
        // After these attempts the status line shows no account, only "(Android)", and no user
        // photo is set.
        assertEquals("Account:  (Android)", text(act, R.id.tv_status));
        assertNull(Global.userdata.AccountUserPhoto);
    }

    @Test
    public void accessListOfAnUnknownAccountAnswersMinusOne() {
        Global.userdata.AccountEMail = "nobody@example.com";
        // uid starts at 0, so the wait ends only when the callback has delivered -1 for the
        // unknown address.
        long[] uid = {0};
        Global.userdata.getUserACL(main, u -> uid[0] = u);
        TestSupport.waitFor(() -> uid[0] == -1);
    }
}
