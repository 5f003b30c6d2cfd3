package tw.alrodor.mikelee.drbible.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.MainActivity;
import tw.alrodor.mikelee.drbible.common.MLUserSetting;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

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
        sw.getOnPreferenceChangeListener().onPreferenceChange(sw, true);
        Preference icon = open(main, SettingsActivity.EnvironmentPreferenceFragment.class, "environ_shortcuticon");
        icon.getOnPreferenceChangeListener().onPreferenceChange(icon, "2");

        MLUserSetting kept = new MLUserSetting();
        assertTrue(kept.UseMPSSearch);
        assertEquals(2, kept.ShortcutIcon);
    }
}
