/*
 * Runs the app's settings screen, in which a header list opens one of several preference
 * fragments. Each fragment inflates its XML, writes current values from the Global style, setting
 * and user objects into the default SharedPreferences through setDefaultValue, and binds every
 * preference to one shared change listener. That listener dispatches on preference type and key,
 * copies changes back into Global fields and rewrites the summaries. Static fields set in the
 * activity's onCreate and in SettingsPreferenceFragment.onCreate carry the context, activity and
 * open fragment to the static nested classes, so the activity must be created before any helper
 * touches sharedPrefs. Back and Up save the style and settings before leaving or before returning
 * to the header list.
 */
package tw.alrodor.mikelee.drbible.menu;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tw.alrodor.mikelee.common.MLCommon;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.common.ServerSync;
import tw.alrodor.mikelee.drbible.content.GVWidget;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

/**
 * The nested fragment classes are static and reach this activity only through the static fields
 * below, which every instance of the activity overwrites.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Assigned in onCreate; setValue and clearSharedPreferences dereference it, so they can only
     * run after the activity has been created.
     */
    private static SharedPreferences sharedPrefs;
    /**
     * Base context stored in onCreate and used by the static listener and the fragments for string
     * lookups, error reporting and sync calls.
     */
    private static Context ctx;
    /**
     * Activity passed to widget refreshes and toasts from static code; it is replaced each time an
     * instance of this activity is created.
     */
    private static Activity act;
    /**
     * Set by SettingsPreferenceFragment.onCreate and cleared when Up or Back relaunches the header
     * list; onBackPressed uses it to choose between returning to the headers and leaving the
     * screen.
     */
    private static SettingsPreferenceFragment selectedFragment;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Always returns true, so the framework persists every new value. The result is reached by
        // branching on preference type: list, switch, color, and then all other kinds by key
        // prefix.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            String key = preference.getKey();

            // Parts are separated by underscores, e.g. "switch_keepwakeup" gives keys[0] "switch"
            // and keys[1] "keepwakeup". The switch, account and shortcut-icon branches read
            // keys[1], so their keys need at least one underscore.
            String[] keys = key.split("_");
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the stored string is not among the entry
                // values. The string is then tried as an index, so "2" gives index 2. If parsing
                // fails, the exception is reported and index stays -1, which every case below
                // treats as nothing to apply except the locale case.
                int index = listPreference.findIndexOfValue(stringValue);
                if (index == -1) {
                    try {
                        index = Integer.parseInt(stringValue);
                    } catch (Exception ex) {
                        Global.ReportException(ctx, ex);
                    }
                }

                // The default summary uses the looked-up index, not an Integer value.
                int foundIndex = index;
                // An Integer value is used directly as the entry position and overrides the string
                // lookup.
                if (value instanceof Integer) {
                    index = (int) value;
                }
                CharSequence[] entries = listPreference.getEntries();
                CharSequence[] entryValues = listPreference.getEntryValues();

                switch (key) {
                    case "environ_widget_background":
                        // Each numeric case below follows the same pattern: it acts only on a
                        // valid index, parses the entry value into the matching Global.userstyle
                        // field, and writes that number into the summary. The widget cases also
                        // force the home-screen widget to redraw with the new value.
                        if (index >= 0) {
                            Global.userstyle.WidgetBackgound = Integer.parseInt(entryValues[index].toString());
                            listPreference.setSummary(entries[index].toString());
                            GVWidget.forceUpdate(act);
                        }
                        break;
                    case "environ_widget_fontsize":
                        if (index >= 0) {
                            Global.userstyle.WidgetFontsize = Integer.parseInt(entryValues[index].toString());
                            listPreference.setSummary(ctx.getString(R.string.pref_widget_fontsize) + " " + Global.userstyle.WidgetFontsize);
                            GVWidget.forceUpdate(act);
                        }
                        break;

                    case "environ_shortcuticon":
                        if (index >= 0) {
                            // The entry value is a position in Global.appicon. When a fragment
                            // opens, the bound value equals the saved ShortcutIcon, so the
                            // comparison below skips rebuilding the shortcut.
                            int iconIndex = Integer.parseInt(entryValues[index].toString());
                            int iconRid = Global.appicon[iconIndex];
                            listPreference.setIcon(iconRid);
                            if (iconIndex != Global.usersetting.ShortcutIcon) {
                                // The shortcut is removed and then recreated with the new icon.
                                // The new choice is saved only if both calls succeed; on failure
                                // the message is shown and the saved icon is kept.
                                try {
                                    MLCommon.removeShortcutIcon(ctx, ctx.getString(R.string.app_name));
                                    MLCommon.createShortcutIcon(ctx, ctx.getString(R.string.app_name), iconRid);
                                    Global.usersetting.setValue(keys[1], iconIndex);
                                } catch (Exception ex) {
                                    Global.ShowToast(act, ex.getMessage());
                                    Global.ReportException(ctx, ex);
                                }
                            }
                        }
                        break;
                    case "context_themestyle":
                        if (index >= 0) {
                            // StyleName must be set before setStyleByName, which applies the style
                            // from that name.
                            Global.userstyle.StyleName = entryValues[index].toString();
                            Global.userstyle.setStyleByName(ctx);
                            listPreference.setSummary(entries[index].toString());
                        }
                        break;
                    case "context_fontsize":
                        if (index >= 0) {
                            Global.userstyle.ContentVerseFontSize = Integer.parseInt(entryValues[index].toString());
                            listPreference.setSummary(ctx.getString(R.string.pref_context_fontsize_summery) + " " + Global.userstyle.ContentVerseFontSize);
                        }
                        break;
                    case "bibleplan_list_fontsize":
                        if (index >= 0) {
                            Global.userstyle.BiblePlanListFontSize = Integer.parseInt(entryValues[index].toString());
                            listPreference.setSummary(ctx.getString(R.string.pref_bibleplanlist_fontsize_summery) + " " + Global.userstyle.BiblePlanListFontSize);
                        }
                        break;
                    case "context_paddinglr":
                        if (index >= 0) {
                            Global.userstyle.PaddingLR = Integer.parseInt(entryValues[index].toString());
                            listPreference.setSummary(ctx.getString(R.string.pref_context_paddinglr_summery) + " " + Global.userstyle.PaddingLR);
                        }
                        break;
                    case "context_locale":
                        // Unlike the other cases, an unmatched value falls back to the first entry
                        // instead of being skipped.
                        if (index == -1) index = 0;
                        String localeStr = entryValues[index].toString();
                        // Both letter cases of the region are accepted, and any other entry value
                        // selects the device default locale. The setting is saved before setLocale
                        // applies it.
                        switch (localeStr) {
                            case "en":
                                Global.usersetting.UserLocale = Locale.ENGLISH;
                                break;
                            case "zh_TW":
                            case "zh_tw":
                                Global.usersetting.UserLocale = Locale.TRADITIONAL_CHINESE;
                                break;
                            case "zh_CN":
                            case "zh_cn":
                                Global.usersetting.UserLocale = Locale.SIMPLIFIED_CHINESE;
                                break;
                            default:
                                Global.usersetting.UserLocale = Locale.getDefault();
                        }
                        Global.usersetting.saveUserDefaults();
                        Global.setLocale(ctx, Global.usersetting.UserLocale);
                        listPreference.setSummary(entries[index]);
                        break;
                    case "context_sn_fontsize":
                        if (index >= 0) {
                            Global.userstyle.ContentSNFontSize = Integer.parseInt(entryValues[index].toString());
                            listPreference.setSummary(ctx.getString(R.string.pref_context_sn_fontsize) + " " + Global.userstyle.ContentSNFontSize);
                        }
                        break;
                    case "context_bd_iconsize":
                        if (index >= 0) {
                            Global.userstyle.BDIconSizeRatio = Integer.parseInt(entryValues[index].toString());
                            listPreference.setSummary(ctx.getString(R.string.pref_context_bd_iconsize) + " " + Global.userstyle.BDIconSizeRatio);
                        }
                        break;

                    // Other list preferences only show the label of the matched entry. When
                    // foundIndex is -1, the summary is cleared.
                    default:
                        // Set the summary to reflect the new value.
                        preference.setSummary(
                                foundIndex >= 0
                                        ? listPreference.getEntries()[foundIndex]
                                        : null);
                        break;
                }



            } else if (preference instanceof SwitchPreference) {
                // Values from the switch UI arrive as Boolean, but values from
                // bindPreferenceSummaryToValue arrive as strings. Only exactly "true" becomes
                // true, so a missing stored value reads as false.
                boolean boolValue;
                if (value instanceof Boolean) {
                    boolValue = (boolean) value;
                } else {
                    String str = value.toString();
                    boolValue = str.equals("true") ? true : false;
                }

                String type = keys[0];
                // Only keys with the "switch" prefix are copied into usersetting, using the part
                // after the first underscore as the field name.
                if (type.equals("switch")) {
                    Global.usersetting.setValue(keys[1], boolValue);
                }
            }
            else if (preference instanceof AmbilWarnaPreference) {
                // Color values are stored as ints, and the summary shows them as eight hex digits
                // including alpha; for example -16777216 is shown as "#FF000000".
                int colorValue = Integer.parseInt(stringValue);
                String hexColor = String.format("#%08X", (0xFFFFFFFF & colorValue));

                switch (key) {
                    case "context_color_versetext":
                        // Changing the verse text color first switches the style to the
                        // user-defined one and then stores the color.
                        Global.userstyle.setAsUserDefineStyle();
                        Global.userstyle.ContentVerseTextColor = colorValue;
                        break;
                }

                preference.setSummary(hexColor);
            }
            else {
                // All other preferences are grouped by key prefix. Sync summaries show the value
                // as given, which setDefaultValue sets to display text.
                String type = keys[0];
                switch (type) {
                    case "sync":
                        preference.setSummary(stringValue);
                        break;
                    case "account":
                        type = keys[1];
                        boolean done = false;
                        switch (type) {
                            case "email":
                                // The email summary comes from Global.userdata, not from the
                                // value. A positive uid is appended, so uid 15 gives "name [15]".
                                String EMailstr = Global.userdata.AccountEMail;
                                if (Global.userdata.AccountUid > 0) {
                                    EMailstr = EMailstr + " [" + Global.userdata.AccountUid + "]";
                                }
                                preference.setSummary(EMailstr);
                                done = true;
                                break;
                            case "countreadchap":
                                if (Global.userprof != null) {
                                    // Each reading-streak figure falls back to 0 or "" when it is
                                    // absent. A count of zero or less selects the no-streak text;
                                    // otherwise the format fills in the day count, the last date
                                    // and the record. Newlines become <br/> because Html.fromHtml
                                    // collapses plain newlines.
                                    int ContinuousDays = Global.userprof.getUserDataInt("ReadChap:ContinueDays", 0);
                                    String LastDay = Global.userprof.getUserData("ReadChap:LastTime", "");
                                    int ContinuousHistoryMax = Global.userprof.getUserDataInt("ReadChap:ContDaysHisRecord", 0);
                                    String summery;
                                    if (ContinuousDays <= 0) {
                                        summery = ctx.getString(R.string.pref_account_countreadchap_summery_0);
                                    } else {
                                        summery = String.format(ctx.getString(R.string.pref_account_countreadchap_summery_1),
                                                ContinuousDays, LastDay, ContinuousHistoryMax);
                                    }
                                    preference.setSummary(Html.fromHtml(summery.replace("\n", "<br/>")));
                                } else {
                                    // Without a user profile, a fixed message replaces the streak
                                    // figures.
                                    preference.setSummary(ctx.getString(R.string.pref_account_countreadchap_summery_2));
                                }
                                done = true;
                                break;
                            case "medals":
                                if (Global.medal != null) {
                                    preference.setSummary(Global.medal.getSummary());
                                }
                                // done is set even when no medal object exists, so the raw value
                                // is never shown for this key.
                                done = true;
                                break;
                        }
                        if (!done) {
                            preference.setSummary(stringValue);
                        }
                        break;
                    default:
                        preference.setSummary(stringValue);
                }
            }

            return true;
        }
    };

    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);


        // The whole map is read instead of a typed getter, so a stored value of any type can be
        // turned into a string. A missing key gives "", which the branches above handle as no
        // match.
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        Map<String,?> allPrefs = sharedPreferences.getAll();
        String key = preference.getKey();
        String value = "";
        if(allPrefs.containsKey(key)) {
            value = allPrefs.get(key).toString();
        }
        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // act and ctx are set here, before any fragment is created, because the fragments and the
        // listener read them.
        super.onCreate(savedInstanceState);
        act = this;
        ctx = getBaseContext();
        setupActionBar();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Shows the Up button in the action bar, if there is one.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Style and settings are saved first. If a fragment is open, the header list is started as
        // a new activity and the selection is cleared; otherwise onLeaving navigates to the
        // parent. super.onBackPressed then runs in both cases.
        Global.vibrate(20);
        if (Global.userstyle != null)
            Global.userstyle.saveUserStyle();
        if (Global.usersetting != null)
            Global.usersetting.saveUserDefaults();
        if (selectedFragment != null) {
            Log.d("DrBible", "onBackPress:" + selectedFragment.toString());

            Intent intent = new Intent(selectedFragment.getActivity(), SettingsActivity.class);
            startActivity(intent);
            selectedFragment = null;

        } else {
            Log.d("DrBible", "onBackPress:null");

            onLeaving();
        }
        super.onBackPressed();
    }

    private void onLeaving() {
        // navigateUpFromSameTask returns to the parent activity declared for this one.
        Global.ShowToast(act, getString(R.string.msg_please_wait));
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Up saves the style and settings first. If either Global object is missing, the event is
        // consumed without navigating. If the superclass does not handle Up, the screen is left
        // through onLeaving.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (Global.userstyle == null) return true;
                Global.userstyle.saveUserStyle();

                if (Global.usersetting == null) return true;
                Global.usersetting.saveUserDefaults();

                if (!super.onMenuItemSelected(featureId, item)) {
                    onLeaving();
                }
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only when the size bits of screenLayout are extra large or bigger.
        return isXLargeTablet(this);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity loads a fragment by class name only when this returns true. Any new
        // fragment class must be added here, or its header is rejected.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || ContentPreferenceFragment.class.getName().equals(fragmentName)
                || EnvironmentPreferenceFragment.class.getName().equals(fragmentName)
                || SwitchesPreferenceFragment.class.getName().equals(fragmentName)
                || BiblePlanPreferenceFragment.class.getName().equals(fragmentName)
                || AccountPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || AboutPreferenceFragment.class.getName().equals(fragmentName)
                ;
    }

    /**
     * At most one branch matches. A value of any other type leaves the editor empty, and apply
     * still runs. apply writes to disk asynchronously, but the in-memory map used by
     * bindPreferenceSummaryToValue is updated at once.
     */
    static void setValue(String key, Object value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // store strings, integers and booleans in the editor
        if (value instanceof String) editor.putString(key, (String) value);
        if (value instanceof Integer) editor.putInt(key, (int) value);
        if (value instanceof Boolean) editor.putBoolean(key, (boolean) value);

        editor.apply();
    }

    /**
     * Writes the app's current value into the stored preference before binding, so the widget and
     * the summary show Global's state. List values are turned into strings, e.g. font size 18
     * becomes "18", because list preferences store strings. A null value writes nothing and only
     * binds. The return is null when the key is not in the inflated XML, and callers that chain
     * calls on the result need the key to exist.
     */
    static Preference setDefaultValue(PreferenceFragment pf, String key, Object value) {
        Preference pref = pf.findPreference(key);
        if (pref == null) {
            Log.e("DrBible", "Pref Key not existed:"+key);
            return null;
        }
        if (value != null) {
            // List preferences keep their values as strings.
            if (pref instanceof ListPreference) {
                value = "" + value;
            }
            setValue(key, value);
        }
        // Binding calls the listener once with the stored value, so the listener's branches
        // re-apply that value to the Global fields.
        bindPreferenceSummaryToValue(pref);
        return pref;
    }

    static void clearSharedPreferences() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Removes every key in the default preferences, not only those of one fragment.
        editor.clear();
        editor.apply();
    }

    static void saveAddPreferencesFromResource(PreferenceFragment pf, int res) {
        // If inflation throws, all stored preferences are cleared and inflation is retried once; a
        // second failure propagates to the caller.
        try {
            pf.addPreferencesFromResource(res);
        } catch (Exception ex) {
            SettingsActivity.clearSharedPreferences();
            pf.addPreferencesFromResource(res);
        }
    }

    public static class ContentPreferenceFragment extends SettingsPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Uses the same clear-and-retry inflation as saveAddPreferencesFromResource, written
            // out inline.
            try {
                addPreferencesFromResource(R.xml.pref_content);
            } catch (Exception ex) {
                SettingsActivity.clearSharedPreferences();
                addPreferencesFromResource(R.xml.pref_content);
            }
            setHasOptionsMenu(true);

            // Nothing is seeded without a user style. The locale line also reads
            // Global.usersetting, so that must be set whenever userstyle is.
            if (Global.userstyle == null) return;
            setDefaultValue(this, "context_themestyle", Global.userstyle.StyleName);
            setDefaultValue(this, "context_fontsize", Global.userstyle.ContentVerseFontSize);
            setDefaultValue(this, "context_paddinglr", Global.userstyle.PaddingLR);
            setDefaultValue(this, "context_color_versetext", Global.userstyle.ContentVerseTextColor);
            // The locale string, e.g. "zh_TW" for Locale.TRADITIONAL_CHINESE, is matched against
            // the list's entry values by the listener.
            setDefaultValue(this, "context_locale", Global.usersetting.UserLocale.toString());
            setDefaultValue(this, "context_sn_fontsize", Global.userstyle.ContentSNFontSize);
            setDefaultValue(this, "context_bd_iconsize", Global.userstyle.BDIconSizeRatio);
            setDefaultValue(this, "bibleplan_list_fontsize", Global.userstyle.BiblePlanListFontSize);

        }
    }


    public static class EnvironmentPreferenceFragment extends SettingsPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The shortcut icon and the widget options are seeded independently, each only when
            // its Global object exists.
            addPreferencesFromResource(R.xml.pref_environment);
            setHasOptionsMenu(true);

            if (Global.usersetting != null) {
                setDefaultValue(this, "environ_shortcuticon", Global.usersetting.ShortcutIcon);
            }
            if (Global.userstyle != null) {
                setDefaultValue(this, "environ_widget_fontsize", Global.userstyle.WidgetFontsize);
                setDefaultValue(this, "environ_widget_background", Global.userstyle.WidgetBackgound);
            }
        }
    }


    public static class SwitchesPreferenceFragment extends SettingsPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflation here clears the stored preferences and retries if it fails.
            saveAddPreferencesFromResource(this, R.xml.pref_switches);
            setHasOptionsMenu(true);

            if (Global.usersetting != null) {
                // Each Boolean is written, then bound. The listener receives "true" or "false" and
                // writes it back to usersetting under the key's second part.
                SettingsActivity.setDefaultValue(this, "switch_fullpageparallel", Global.usersetting.FullPageParallel);
                SettingsActivity.setDefaultValue(this, "switch_bpautomovenext", Global.usersetting.BPAutoMoveNext);
                SettingsActivity.setDefaultValue(this, "switch_usempssearch", Global.usersetting.UseMPSSearch);
                SettingsActivity.setDefaultValue(this, "switch_keepwakeup", Global.usersetting.KeepWakeUp);
                SettingsActivity.setDefaultValue(this, "switch_showstudyrecord", Global.usersetting.ShowStudyRecord);
                SettingsActivity.setDefaultValue(this, "switch_showpopupreport", Global.usersetting.ShowPopupReport);
                SettingsActivity.setDefaultValue(this, "switch_vibratewhentouch", Global.usersetting.VibrateWhenTouch);
            }
        }
    }


    public static class BiblePlanPreferenceFragment extends SettingsPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only inflates its XML and enables the options menu; nothing is seeded or bound here.
            addPreferencesFromResource(R.xml.pref_about);
            setHasOptionsMenu(true);
        }
    }

    public static class AccountPreferenceFragment extends SettingsPreferenceFragment {
        Preference accountemailPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_account);
            setHasOptionsMenu(true);

            if (Global.userdata != null) {
                // The email row is seeded and given a click handler only when user data exists. A
                // click opens the login screen, and returning false leaves the framework's default
                // click handling in place.
                accountemailPref = setDefaultValue(this, "account_email", Global.userdata.AccountEMail);
                accountemailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        Global.vibrate();
                        Intent intent = new Intent(getActivity(), OAuthLoginActivity.class);
                        startActivity(intent);
                        return false;
                    }
                });
            }
            // A null value writes nothing, so these summaries come from the account branch of the
            // listener rather than from stored text.
            setDefaultValue(this, "account_countreadchap", null);
            setDefaultValue(this, "account_medals", null);
        }
    }

    public static class DataSyncPreferenceFragment extends SettingsPreferenceFragment {
        /**
         * This fragment keeps its own activity reference, set in onCreate and used by the click
         * handlers below.
         */
        Activity act;
        Preference fromserverPref;
        Preference fromfilePref;
        Preference dbbackupPref;
        Preference plandonePref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
            setHasOptionsMenu(true);
            act = this.getActivity();

            // Every row on this screen depends on Global.bb. Without it, a toast is shown and no
            // row is seeded or given a handler.
            if (Global.bb == null) {
                Global.ShowToast(act, "Data[bb] is null.");
                return;
            }

            // The summary counts the schedules that are not yet synced. It is stored as the
            // preference value and then shown by the listener's sync branch.
            final ArrayList unsyncPlans = Global.bb.GetUnsyncBiblePlanSchedule();
            plandonePref = setDefaultValue(this, "sync_plandone", String.format(this.getString(R.string.pref_sync_plandone_summery), unsyncPlans.size()));
            plandonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    String user = Global.userdata.AccountEMail + "(" + Global.userdata.AccountUid + ")";
                    Global.ShowToast(act, user);
                    ServerSync ss = new ServerSync();
                    // When the schedule sync reports it has finished, a toast is shown and the
                    // fragment's onResume is called directly.
                    ss.SyncBiblePlanSchedule(act, new ServerSync.OnSyncFinish() {
                        @Override
                        public void finish() {
                            Global.ShowToast(act, R.string.msg_bibleplan_syncfinish);
                            onResume();
                        }
                    });
                    return false;
                }
            });

            fromserverPref = setDefaultValue(this, "sync_fromserver", this.getString(R.string.pref_sync_fromserver));
            fromserverPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    // Keeps the screen awake for a chained sync. SyncBiblePlan reports done, which
                    // starts SyncUserData with this same listener; its done starts
                    // SyncBiblePlanSchedule. That last step's finish re-applies the saved style
                    // and releases the wake lock. A "reason" event also releases it.
                    Global.KeepAwakeOn(act);
                    fromserverPref.setSummary("Begin Sync...");
                    final int[] syncData = {0, 0};
                    ServerSync ss = new ServerSync();
                    Global.OnDataChange syncListener = new Global.OnDataChange() {
                        String title = "";
                        String pid = "";
                        private int max = 0;

                        public void change(String type, Object data) {
                            // data is turned into a string before the switch, so every event must
                            // carry non-null data. "max" and "progress" must carry Integer values
                            // for their casts.
                            String str = data.toString();
                            switch (type) {
                                case "max":
                                    max = (int) data;
                                    syncData[1] = 0;
                                    break;
                                case "title":
                                    title = str;
                                    fromserverPref.setSummary("Sync Data:" + title);
                                    break;
                                case "progress":
                                    int progress = (int) data;
                                    // The summary changes only on multiples of 100, e.g. at 0, 100
                                    // and 200 of max, rather than on every step.
                                    if (progress % 100 == 0)
                                        fromserverPref.setSummary(title + "[" + pid + "]:" + progress + "/" + max);
                                    break;
                                case "done":
                                    fromserverPref.setSummary("Done:" + str);
                                    switch (str) {
                                        case "SyncBiblePlan":
                                            ss.SyncUserData(ctx, this);
                                            break;
                                        case "SyncUserData":
                                            ss.SyncBiblePlanSchedule(ctx, new ServerSync.OnSyncFinish() {
                                                @Override
                                                public void finish() {
                                                    Global.userstyle.setSavedStyle(ctx);
                                                    fromserverPref.setSummary(R.string.pref_sync_fromserver_done);
                                                    Global.KeepAwakeOff(act);
                                                }
                                            });
                                            break;
                                    }
                                    break;
                                case "reason":
                                    fromserverPref.setSummary("Reason:" + str);
                                    Global.KeepAwakeOff(act);
                                    break;
                                case "newplan":
                                    // The plan id from "newplan" appears in the brackets of later
                                    // progress summaries.
                                    pid = str;
                                    break;
                            }
                        }
                    };
                    ss.SyncBiblePlan(ctx, syncListener);
                    return false;
                }
            });

            fromfilePref = setDefaultValue(this, "sync_fromfile", this.getString(R.string.pref_sync_fromfile));
            fromfilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    // Opens the system document picker for any openable file of any type. The
                    // chosen file comes back through onActivityResult with READ_REQUEST_CODE.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, READ_REQUEST_CODE);
                    return true;
                }
            });
            dbbackupPref = setDefaultValue(this, "sync_dbbackup", this.getString(R.string.pref_sync_dbbackup));
            dbbackupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference p) {
                    // After the backup call, the confirmation is shown with
                    // Snackbar.LENGTH_INDEFINITE as its duration.
                    Global.backDB();
                    Global.ShowToast(act, R.string.pref_sync_dbbackup_done, Snackbar.LENGTH_INDEFINITE);
                    return true;
                }
            });
        }

        /**
         * Matches the picker result to the request made by the file row.
         */
        private static final int READ_REQUEST_CODE = 42;

        @Override
        public void onActivityResult(int requestCode, int resultCode,
                                     Intent resultData) {
            super.onActivityResult(requestCode, resultCode, resultData);
            // Only a successful picker result is used. The chosen file's stream is passed to
            // copyDB, and any exception is shown and reported.
            if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                Uri uri = resultData.getData();
                try {
                    Global.copyDB(getActivity().getContentResolver().openInputStream(uri));
                    Global.ShowToast(act, R.string.pref_sync_fromfile_done);
                } catch (Exception ex) {
                    Global.ShowToast(act, ex.getMessage());
                    Global.ReportException(ctx, ex);
                }
            }
        }

    }

    public static class AboutPreferenceFragment extends SettingsPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
            setHasOptionsMenu(true);

            // Any change to the fragment manager's back stack finishes the hosting activity while
            // this fragment is registered.
            getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    getActivity().finish();
                }
            });
            Preference versionPref = setDefaultValue(this, "about_version", MLCommon.GetVersionName());

            // Needs Global.userdata to be set. Only users with administrator access get a click on
            // the version row, which opens the core management screen.
            if (Global.userdata.hasAccess("administrator")) {
                versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        Global.vibrate();
                        Intent intent = new Intent(getActivity(), CoreManActivity.class);
                        startActivity(intent);
                        return false;
                    }
                });
            }

        }
    }


    /**
     * Base for every settings fragment: it records itself as the open fragment and handles Up.
     */
    public static class SettingsPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The selection is recorded before the superclass's onCreate, so it is already set
            // while the subclass inflates and seeds its values.
            selectedFragment = this;
            super.onCreate(savedInstanceState);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Up starts the header list as a new activity, clears the selection and consumes the
            // event. Other items go to the default handling.
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                selectedFragment = null;
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

}
