/*
 * Checks that settings screens store their choices and apply them at once, opening
 * SettingsActivity on one preference fragment at a time through
 * PreferenceActivity.EXTRA_SHOW_FRAGMENT. The preferences are driven by calling their change and
 * click listeners directly, as a switch, list dialog or click would. Each test clears
 * Global.sqllib, and most also Global.usersetting, before building MainActivity, so Global builds
 * a new database and settings instead of reusing what an earlier test left in statics. Results are
 * read back through a new MLUserSetting, a second Global.init, or the backup file written to
 * Downloads.
 */
package tw.alrodor.mikelee.drbible.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.common.MLUserSetting;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Builds SettingsActivity showing only the given fragment, checks that its action bar offers
     * Up, and returns the preference with the given key from the first fragment, the one
     * EXTRA_SHOW_FRAGMENT opened; main serves only as the intent's context.
     */
    private Preference open(MainActivity main, Class<?> fragment, String key) {
        Intent i = new Intent(main, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        ActionBar ab = act.getSupportActionBar();
        assertTrue((ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        return ((PreferenceFragment) act.getFragmentManager().getFragments().get(0)).findPreference(key);
    }

    @Test
    public void switchAndShortcutIconKeptAcrossStarts() {
        Global.sqllib = null;   // statics outlive earlier tests: a fresh database and settings
        Global.usersetting = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Preference sw = open(main, SettingsActivity.SwitchesPreferenceFragment.class, "switch_usempssearch");
        assertFalse(((SwitchPreference) sw).isChecked());   // a new user's switches show MLUserSetting's defaults
        assertTrue(((SwitchPreference) sw.getPreferenceManager().findPreference("switch_vibratewhentouch")).isChecked());
        // true is the switch turned on, as the switch itself would report it.
        sw.getOnPreferenceChangeListener().onPreferenceChange(sw, true);
        Preference icon = open(main, SettingsActivity.EnvironmentPreferenceFragment.class, "environ_shortcuticon");
        // List values arrive as strings; "2" must come back as the int 2.
        icon.getOnPreferenceChangeListener().onPreferenceChange(icon, "2");

        // A new instance rather than Global.usersetting, so the asserts pass only if the listeners
        // stored the values where a new MLUserSetting reads them.
        MLUserSetting kept = new MLUserSetting();
        assertTrue(kept.UseMPSSearch);
        assertEquals(2, kept.ShortcutIcon);
    }

    // a choice in a list, as its dialog hands it on
    private void choose(Preference p, String key, String value) {
        // key may name any preference on the same screen, reached through p's manager.
        Preference item = p.getPreferenceManager().findPreference(key);
        item.getOnPreferenceChangeListener().onPreferenceChange(item, value);
    }

    @Test
    public void styleFontSizeAndLocaleAppliedAndKeptAcrossRestart() {
        Global.sqllib = null;
        Global.usersetting = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Preference p = open(main, SettingsActivity.ContentPreferenceFragment.class, "context_themestyle");
        choose(p, "context_themestyle", "DefaultWhite");
        // The DefaultWhite style gives black verse text.
        assertEquals(Color.BLACK, Global.userstyle.ContentVerseTextColor);
        choose(p, "context_fontsize", "32");
        assertEquals(32, Global.userstyle.ContentVerseFontSize);
        choose(p, "context_locale", "zh_TW");
        // The locale reaches MainActivity's resources too, not only the settings screen.
        assertEquals(Locale.TRADITIONAL_CHINESE, main.getResources().getConfiguration().locale);
        ((SettingsActivity) p.getContext()).onBackPressed();   // leaving keeps the style

        Global.sqllib = null;   // a restart: Global.init reads them back
        Global.usersetting = null;
        Global.init(main.getApplication());
        assertEquals("DefaultWhite", Global.userstyle.StyleName);
        assertEquals(32, Global.userstyle.ContentVerseFontSize);
        assertEquals(Locale.TRADITIONAL_CHINESE, Global.usersetting.UserLocale);
        open(main, SettingsActivity.ContentPreferenceFragment.class, "context_locale");   // opening the screen keeps it
        assertEquals(Locale.TRADITIONAL_CHINESE, Global.usersetting.UserLocale);
    }

    @Test
    public void databaseBackedUpAndRestoredFromPickedFile() {
        Global.sqllib = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Last:Book is PS before the backup and JHN after it, so reading PS at the end proves that
        // the restore replaced the live data.
        Global.userprof.saveUserData("Last:Book", "PS");

        Preference backup = open(main, SettingsActivity.DataSyncPreferenceFragment.class, "sync_dbbackup");
        backup.getOnPreferenceClickListener().onPreferenceClick(backup);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "drbible.db");
        assertTrue(saved.exists());
        Global.userprof.saveUserData("Last:Book", "JHN");   // changed after the backup

        // The restore preference sits on the same fragment as backup.
        Preference restore = backup.getPreferenceManager().findPreference("sync_fromfile");
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        SettingsActivity act = (SettingsActivity) restore.getContext();
        // Restore starts the system document picker for a result; the test answers it with the
        // saved file's URI, as if the user had picked it.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("PS", Global.userprof.getUserData("Last:Book", ""));
    }
}
