/*
 * Checks UserProfile, which stores key/value pairs in the app database. Missing values fall back
 * to the caller's default. A stored empty string or a value that is not a number also falls back.
 * getAllUserData returns the raw stored strings.
 */
package tw.alrodor.mikelee.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import tw.alrodor.mikelee.drbible.Global;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Test
    public void valuesKeptByKeyWithDefaultsWhenMissingOrUnreadable() {
        Global.sqllib = null;   // statics outlive earlier tests: a fresh database with user_profile
        Global.init(RuntimeEnvironment.getApplication());
        UserProfile up = new UserProfile(Global.sqllib);
        // The database is fresh here, so all three getters return the defaults given.
        assertEquals("GEN", up.getUserData("Last:Book", "GEN"));
        assertEquals(Integer.valueOf(1), up.getUserDataInt("Last:Chap", 1));
        assertTrue(up.getUserDataBool("Setting:KeepWakeUp", true));

        up.saveUserData("Last:Book", "PS");
        up.saveUserData("Last:Book", "JHN");   // replaces the earlier value
        up.saveUserData("Last:Chap", 12);
        up.saveUserData("Setting:KeepWakeUp", false);
        up.saveUserData("Medals", "{\"read\":[1,2]}");
        up.saveUserData("GVWidget:BLS", "");
        // "x1" cannot be read as an integer, so getUserDataInt falls back to the default 7 below.
        up.saveUserData("Bad", "x1");
        assertEquals("JHN", up.getUserData("Last:Book", "GEN"));
        assertEquals(Integer.valueOf(12), up.getUserDataInt("Last:Chap", 1));
        assertEquals(Integer.valueOf(7), up.getUserDataInt("Bad", 7));
        assertFalse(up.getUserDataBool("Setting:KeepWakeUp", true));
        assertEquals("JHN:1:1", up.getUserData("GVWidget:BLS", "JHN:1:1"));   // a stored "" counts as absent

        Map<String, String> all = up.getAllUserData();
        assertEquals("JHN", all.get("Last:Book"));
        assertEquals("{\"read\":[1,2]}", all.get("Medals"));
        // getAllUserData returns the stored empty string as it is, while getUserData above treats
        // it as missing.
        assertEquals("", all.get("GVWidget:BLS"));
    }
}
