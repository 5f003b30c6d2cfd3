package tw.alrodor.mikelee.drbible.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tw.alrodor.mikelee.common.UserProfile;
import tw.alrodor.mikelee.drbible.Global;

/**
 * The user's switches, shortcut icon and locale, kept in the user profile as "Setting:<field>".
 * Status (counts of pending updates, e.g. "Library", "BPUpdate") lives for this run only.
 */
public class MLUserSetting {
    public Map<String, Integer> Status = new HashMap<>();

    public boolean VibrateWhenTouch = true;
    public boolean UseMPSSearch = false;
    public boolean FullPageParallel = false;
    public boolean BPAutoMoveNext = true;
    public boolean KeepWakeUp = false;
    public boolean ShowStudyRecord = true;
    public boolean ShowPopupReport = true;
    public int ShortcutIcon = 0;
    public Locale UserLocale = Locale.getDefault();

    /**
     * Kept values replace the defaults above.
     */
    public MLUserSetting() {
        UserProfile up = Global.userprof;
        VibrateWhenTouch = up.getUserDataBool("Setting:VibrateWhenTouch", VibrateWhenTouch);
        UseMPSSearch = up.getUserDataBool("Setting:UseMPSSearch", UseMPSSearch);
        FullPageParallel = up.getUserDataBool("Setting:FullPageParallel", FullPageParallel);
        BPAutoMoveNext = up.getUserDataBool("Setting:BPAutoMoveNext", BPAutoMoveNext);
        KeepWakeUp = up.getUserDataBool("Setting:KeepWakeUp", KeepWakeUp);
        ShowStudyRecord = up.getUserDataBool("Setting:ShowStudyRecord", ShowStudyRecord);
        ShowPopupReport = up.getUserDataBool("Setting:ShowPopupReport", ShowPopupReport);
        ShortcutIcon = up.getUserDataInt("Setting:ShortcutIcon", ShortcutIcon);
        UserLocale = Locale.forLanguageTag(up.getUserData("Setting:UserLocale", UserLocale.toLanguageTag()));
    }

    /**
     * name is the lower-cased field name (the part of a settings key after "switch_", or
     * "shortcuticon"); the new value is kept at once. An unknown name changes nothing.
     */
    public void setValue(String name, Object value) {
        switch (name) {
            case "vibratewhentouch": VibrateWhenTouch = (Boolean) value; break;
            case "usempssearch": UseMPSSearch = (Boolean) value; break;
            case "fullpageparallel": FullPageParallel = (Boolean) value; break;
            case "bpautomovenext": BPAutoMoveNext = (Boolean) value; break;
            case "keepwakeup": KeepWakeUp = (Boolean) value; break;
            case "showstudyrecord": ShowStudyRecord = (Boolean) value; break;
            case "showpopupreport": ShowPopupReport = (Boolean) value; break;
            case "shortcuticon": ShortcutIcon = (Integer) value; break;
            default: return;
        }
        saveUserDefaults();
    }

    public void saveUserDefaults() {
        UserProfile up = Global.userprof;
        up.saveUserData("Setting:VibrateWhenTouch", VibrateWhenTouch);
        up.saveUserData("Setting:UseMPSSearch", UseMPSSearch);
        up.saveUserData("Setting:FullPageParallel", FullPageParallel);
        up.saveUserData("Setting:BPAutoMoveNext", BPAutoMoveNext);
        up.saveUserData("Setting:KeepWakeUp", KeepWakeUp);
        up.saveUserData("Setting:ShowStudyRecord", ShowStudyRecord);
        up.saveUserData("Setting:ShowPopupReport", ShowPopupReport);
        up.saveUserData("Setting:ShortcutIcon", ShortcutIcon);
        up.saveUserData("Setting:UserLocale", UserLocale.toLanguageTag());
    }
}
