/*
 * Holds the colors, sizes, images and resource names the screens draw with, as public fields that
 * other code reads directly. A built-in set of values is picked by name through setStyleByName;
 * setSavedStyle first reads that name from the user profile, and setStyle prefers a JSON file
 * under Global.basePath that saveUserStyle writes. Saving and loading that file work by reflection
 * over the public instance fields, so a new plain public field of a kind already used here is
 * carried along without extra code. Bitmaps travel as Base64 JPEG text. A separate pair,
 * loadUserDefine and saveUserDefine, copies a fixed list of fields to and from profile keys of the
 * same names.
 */
package tw.alrodor.mikelee.drbible.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tw.alrodor.mikelee.common.UserProfile;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;

public class MLUIStyle {
    /**
     * Read from Global once, when the object is built; being private, it is left out of the style
     * file.
     */
    private UserProfile userprof = Global.userprof;

    /**
     * setStyleByName matches "DefaultBlack", "DefaultWhite" and "DefaultDrBible", and sends any
     * other text to the DrBible values; setAsUserDefineStyle stores "UserDefine".
     */
    public String StyleName = "";
    public int ContentVerseFontSize = 24;
    /**
     * Colors here are packed ARGB ints, so alpha 100 draws the verse number partly transparent.
     */
    public int ContentVerseNumColor = Color.argb(100, 0, 255, 0); // Bible Verse Number Color

    /**
     * Only setDrBibleStyle puts an image here (bm_content_bg); the other styles set null, and
     * saveStyle writes null as an empty string.
     */
    public Bitmap  ContentBackgroundImage = null;     // 版背景圖
    public int     ContentVerseSeparatorColor = Color.argb(255, 184, 134, 11); //經文分隔線顏色
    public int     ContentVerseSeparatorHeight = 5;
    public int     ContentVerseAppendSeparatorColor = Color.argb(255, 192, 192, 192);   // 廣告行分隔線顏色
    public int     ContentVerseAppendSeparatorHeight = 1;
    public int ContentVerseTextColor = Color.argb(255, 245, 245, 245);
                                                 // Bible Verse Text Color
    public int ContentVerseBackColor = Color.argb(255, 30, 30, 30);
    public int ContentSectionBackColor = Color.DKGRAY;
                                                 // Section Header Back Color
    public int ContentNoteFontSize = 18;   // Marks & notes

    public int ContentNoteTextColor = Color.BLUE;
    public int  ContentNoteBackColor = Color.argb(255, 30, 30, 30);
    public int ContentLinkColor = Color.CYAN;
    public int ContentVerseHTMLBookColor = Color.GREEN;
    public int ContentVerseHTMLColor = Color.WHITE;
    public int ContentParallelTitleColor = Color.parseColor("#FF00FF88");
    public int ContentSNFontSize = 20;          // Strong Number

    public int ContentMyVerseMarkerColor = Color.argb(255, 255, 255, 0);

        // TopBarButton
    public String  ContentBibleNameBackground = "R.drawable.shape_round_cornor";  // Drawable
                                               //聖經名底色 background image
    public int ContentBibleNameColor = Color.BLACK;
    public int ContentBibleNameBackColor = Color.YELLOW;
    /**
     * Both background fields hold names in the form "R.<type>.<name>", which
     * getResourceUserData(ctx, String) turns into an id; the empty names set by the Black and
     * White styles resolve to 0.
     */
    public String  ContentChapNameBackground = "R.drawable.shape_round_cornor2"; // 章名底色 background image
    public int ContentChapNameColor = Color.BLACK;
    public int ContentChapNameBackColor = Color.GREEN;

        // Dialog 共用顏色
    public int ContentDialogBorderColor = Color.WHITE;
    public int ContentDialogBorderWidth = 10;
    public int ContentDialogHeaderColor = Color.DKGRAY;

    public int ContentMenuBackgroundColor = Color.parseColor("#FF3F51B5");
    public int BCSelectorBookSelectedBackground = Color.parseColor("#FFBFBFBF");
    public int BDIconSizeRatio = 100;

    public int SearchVerseBLSColor = Color.argb(255, 0, 128, 0); // 收尋結果行內書卷名顏色
    public int SearchVerseCountColor = Color.argb(255, 128, 128, 0); // 搜尋結果經文段數顔色

    public int PaddingLR = 0;

        //經課表相關
    public String[] BibleNoteColors = null; // 顏色字串為 RGB 十六進位 (無 alpha)
    /**
     * Each built-in style fills this with six entries; like the other arrays it stays null until a
     * style is applied.
     */
    public String[] SearchTagColors = null;
    public String[] MPSLikeTagColors = null;

    public int BiblePlanListFontSize = 20;

    /**
     * Decoded once in the constructor and reused each time setDrBibleStyle runs.
     */
    private Bitmap bm_content_bg = null;
    public int WidgetFontsize = 18;
    public int WidgetBackgound = 0;

    /**
     * Joined to Global.basePath by both saveStyle and loadStyle, so both use the same path.
     */
    private String defaultStyleFile="user.style";

    /**
     * Applies no style; the fields keep their declared starting values until setStyle,
     * setSavedStyle or setStyleByName runs.
     */
    public MLUIStyle(Context ctx)
    {
        bm_content_bg = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.content_bg);
    }

    /**
     * Assigns only part of the fields: ContentVerseBackColor, ContentNoteTextColor and the name
     * back colors, among others, keep whatever the constructor or the previous style left.
     */
    private void setDrBibleStyle()
    {
        StyleName = "DefaultDrBible";

        ContentBackgroundImage = bm_content_bg;

        ContentVerseSeparatorColor = Color.argb(255, 184, 134, 11);
        ContentVerseSeparatorHeight = 5;
        ContentVerseNumColor = Color.argb(100, 0, 255, 0);
        ContentVerseTextColor = Color.argb(255, 255, 255, 255);
        ContentSectionBackColor = Color.DKGRAY;
        // Section Header Back Color

        ContentLinkColor = Color.CYAN;
        ContentMyVerseMarkerColor = Color.argb(255, 255, 255, 0);

        // TopBarButton
        ContentBibleNameBackground = "R.drawable.shape_round_cornor";  // Drawable
        //聖經名底色 background image
        ContentBibleNameColor = Color.BLACK;
        ContentChapNameBackground = "R.drawable.shape_round_cornor2"; // 章名底色 background image
        ContentChapNameColor = Color.BLACK;
        // Dialog 共用顏色
        ContentDialogBorderColor = Color.LTGRAY;
        ContentDialogHeaderColor = Color.DKGRAY;

        ContentMenuBackgroundColor = Color.parseColor("#FF3F51B5");

        SearchVerseBLSColor = Color.argb(255, 0, 255, 0); // 收尋結果行內書卷名顏色
        SearchVerseCountColor = Color.argb(255, 255, 255, 0); // 搜尋結果經文段數顔色


        // 經課表與SearchTag相關
        // 如果是用String[], *必需*填滿8個字串
        // 顏色字串為 RGB 十六進位 (無 alpha)
        BibleNoteColors = new String[]{"8888FF", "BBBBFF", "6666FF", "00FFFF", "ADD8E6", "800080", "0020C2", "888888"};
        SearchTagColors = new String[]{"FFFF00", "FF00FF", "00FFFF", "FFFF44", "FF44FF", "44FFFF"};
        MPSLikeTagColors = new String[]{"", "DD88AA", "DD8888", "DD8800"};
    }
    /**
     * The empty background names make the title buttons fall back to plain back colors here, since
     * they resolve to no resource.
     */
    private void setBlackStyle()
    {
        StyleName = "DefaultBlack";
        ContentBackgroundImage = null;
        ContentVerseSeparatorColor = Color.argb(255, 184, 134, 11);
        ContentVerseSeparatorHeight = 5;
        ContentVerseNumColor = Color.argb(100, 0, 255, 128);
        ContentVerseTextColor = Color.argb(255, 245, 245, 245);
        ContentVerseBackColor = Color.argb(255, 30, 30, 30);
        ContentSectionBackColor = Color.DKGRAY;
        // Section Header Back Color

        ContentNoteTextColor = Color.BLUE;
        ContentNoteBackColor = Color.argb(255, 30, 30, 30);
        ContentLinkColor = Color.CYAN;
        ContentMyVerseMarkerColor = Color.argb(220, 220, 100, 0);

        ContentBibleNameBackground = "";  // Drawable
        //聖經名底色 background image
        ContentBibleNameColor = Color.WHITE;
        ContentBibleNameBackColor = Color.DKGRAY;

        ContentChapNameBackground = ""; // 章名底色 background image
        ContentChapNameColor = Color.WHITE;
        ContentChapNameBackColor = Color.DKGRAY;

        // Dialog 共用顏色
        ContentDialogBorderColor = Color.LTGRAY;
        ContentDialogHeaderColor = Color.DKGRAY;

        ContentMenuBackgroundColor = Color.DKGRAY;

        SearchVerseBLSColor = Color.argb(255, 0, 255, 0); // 收尋結果行內書卷名顏色
        SearchVerseCountColor = Color.argb(255, 255, 255, 0); // 搜尋結果經文段數顔色


        // 經課表與SearchTag相關
        // 如果是用String[], *必需*填滿8個字串
        // 顏色字串為 RGB 十六進位 (無 alpha)
        BibleNoteColors = new String[]{"2222FF", "4444FF", "6666FF", "00FFFF", "ADD8E6", "400040", "0020C2", "444444"};
        SearchTagColors = new String[]{"FFFF00", "FF00FF", "00FFFF", "FFFF44", "FF44FF", "44FFFF"};
        MPSLikeTagColors = new String[]{"", "DD88AA", "DD8888", "DD8800"};
    }
    /**
     * Light counterpart of setBlackStyle, with dark text on near-white backgrounds, assigning the
     * same set of fields.
     */
    private void setWhiteStyle()
    {
        StyleName = "DefaultWhite";
        ContentBackgroundImage = null;
        ContentVerseSeparatorColor = Color.argb(255, 184, 134, 11);
        ContentVerseSeparatorHeight = 5;
        ContentVerseNumColor = Color.argb(100, 0, 128, 0);
        ContentVerseTextColor = Color.argb(255, 0, 0, 0);
        ContentVerseBackColor = Color.argb(255, 240, 240, 240);
        ContentSectionBackColor = Color.LTGRAY;
        // Section Header Back Color

        ContentNoteTextColor = Color.BLUE;
        ContentNoteBackColor = Color.argb(255, 240, 240, 240);
        ContentLinkColor = Color.BLUE;
        ContentMyVerseMarkerColor = Color.argb(220, 220, 100, 0);

        ContentBibleNameBackground = "";  // Drawable
        //聖經名底色 background image
        ContentBibleNameColor = Color.BLACK;
        ContentBibleNameBackColor = Color.LTGRAY;

        ContentChapNameBackground = ""; // 章名底色 background image
        ContentChapNameColor = Color.BLACK;
        ContentChapNameBackColor = Color.LTGRAY;

        // Dialog 共用顏色
        ContentDialogBorderColor = Color.DKGRAY;
        ContentDialogHeaderColor = Color.LTGRAY;

        ContentMenuBackgroundColor = Color.LTGRAY;

        SearchVerseBLSColor = Color.argb(255, 0, 128, 0); // 收尋結果行內書卷名顏色
        SearchVerseCountColor = Color.argb(255, 128, 128, 0); // 搜尋結果經文段數顔色


        // 經課表與SearchTag相關
        // 如果是用String[], *必需*填滿8個字串
        // 顏色字串為 RGB 十六進位 (無 alpha)
        BibleNoteColors = new String[]{"8888FF", "AAAAFF", "6666FF", "00FFFF", "ADD8E6", "800080", "0080C2", "888888"};
        SearchTagColors = new String[]{"FFFF00", "FF00FF", "00FFFF", "FFFF44", "FF44FF", "44FFFF"};
        MPSLikeTagColors = new String[]{"", "DD88AA", "DD8888", "DD8800"};
    }
    /**
     * Each branch also rewrites StyleName, so an unknown name such as "UserDefine" ends as
     * "DefaultDrBible" after the call.
     */
    private void setStyleByName(String styleName, Context ctx)
    {
        switch (styleName)
        {
            case "DefaultBlack": setBlackStyle(); break;
            case "DefaultWhite": setWhiteStyle(); break;
            case "DefaultDrBible":setDrBibleStyle(); break;
            default: setDrBibleStyle(); break;
        }
    }
    /**
     * Reapplies whatever name is in StyleName, which may have come from the style file or the
     * profile.
     */
    public void setStyleByName(Context ctx)
    {
        setStyleByName(StyleName, ctx);
    }
    /**
     * Once the file has text, its values replace the fields, StyleName included.
     */
    public void setStyle(Context ctx)
    {
        // Fall back to the named built-in style when no saved style file exists or it is empty
        if (!loadStyle())
            setStyleByName(StyleName, ctx);
    }
    /**
     * Example: after setAsUserDefineStyle, the profile holds "UserDefine"; this reads it, the
     * switch takes the default branch, and StyleName becomes "DefaultDrBible".
     */
    public void setSavedStyle(Context ctx)
    {
        StyleName = userprof.getUserData("StyleName", "DefaultDrBible");
        setStyleByName(StyleName, ctx);
    }
    /**
     * Only marks the name in the field and the profile; the values themselves reach disk through
     * saveUserStyle.
     */
    public void setAsUserDefineStyle()
    {
        StyleName = "UserDefine";
        userprof.saveUserData("StyleName", "UserDefine");
    }

    /**
     * Reads a resource id kept as an int in the profile and checks it by loading it; if loading
     * fails, the id is looked up again by short name and type.
     */
    private int getResourceUserData(Context ctx, String prefKey, int defVal, String shortResName, String defResType)
    {
        int resId = userprof.getUserDataInt(prefKey, defVal);
        // A stored 0 means no resource, so no lookup is tried.
        if (resId == 0)
            return resId;
        if (ctx == null)
            return defVal;
        if (defResType.equals("drawable"))
            try{
                // The result is dropped; the call only serves as a test, throwing when the stored
                // id no longer names a drawable.
                ctx.getResources().getDrawable(resId);
            }
            catch (Exception e)
            {
                resId = ctx.getResources().getIdentifier(shortResName, defResType, ctx.getPackageName());
            }
        if (defResType.equals("layout"))
            try{
                ctx.getResources().getLayout(resId);
            }
            catch (Exception e)
            {
                // getIdentifier returns 0 when no resource of that name and type exists.
                resId = ctx.getResources().getIdentifier(shortResName, defResType, ctx.getPackageName());
            }
        return resId;
    }
    private int getResourceUserData(Context ctx, String shortResName, String defResType)
    {
        return ctx.getResources().getIdentifier(shortResName, defResType, ctx.getPackageName());
    }
    /**
     * Example: "R.drawable.shape_round_cornor" splits on dots into R, drawable and
     * shape_round_cornor, and getIdentifier is asked for shape_round_cornor of type drawable in
     * this package.
     */
    public int getResourceUserData(Context ctx, String shortResName)
    {
        String res[];
        if (!shortResName.startsWith("R."))
            return 0;
        res=shortResName.split("\\.");
        // Text such as "R.drawable" has no name part and yields 0, the same as text not starting
        // with "R.".
        if (res.length < 3)
            return 0;
        return getResourceUserData(ctx, res[2], res[1]);
    }

    /**
     * Each int read passes the current field as its default, so a key missing from the profile
     * leaves that field as the active style set it.
     */
    private void loadUserDefine(Context ctx)
    {
        ContentVerseFontSize        = userprof.getUserDataInt("ContentVerseFontSize", ContentVerseFontSize);
           //Background Image
        ContentVerseSeparatorColor  = userprof.getUserDataInt("ContentVerseSeparatorColor", ContentVerseSeparatorColor);
        ContentVerseSeparatorHeight = userprof.getUserDataInt("ContentVerseSeparatorHeight", ContentVerseSeparatorHeight);
        ContentVerseNumColor                 = userprof.getUserDataInt("ContentVerseNumColor", ContentVerseNumColor);
        ContentVerseAppendSeparatorColor    = userprof.getUserDataInt("ContentVerseAppendSeparatorColor",ContentVerseAppendSeparatorColor);
        ContentVerseTextColor               = userprof.getUserDataInt("ContentVerseTextColor", ContentVerseTextColor);
        ContentVerseBackColor               = userprof.getUserDataInt("ContentVerseBackColor", ContentVerseBackColor);
        ContentSectionBackColor             = userprof.getUserDataInt("ContentSectionBackColor", ContentSectionBackColor);
        ContentNoteFontSize     = userprof.getUserDataInt("ContentNoteFontSize", ContentNoteFontSize);
        ContentNoteTextColor    = userprof.getUserDataInt("ContentNoteTextColor", ContentNoteTextColor);
        ContentNoteBackColor    = userprof.getUserDataInt("ContentNoteBackColor", ContentNoteBackColor);
        ContentLinkColor        = userprof.getUserDataInt("ContentLinkColor", ContentLinkColor);
        ContentSNFontSize       = userprof.getUserDataInt("ContentSNFontSize", ContentSNFontSize);
        ContentMyVerseMarkerColor = userprof.getUserDataInt("ContentMyVerseMarkerColor", ContentMyVerseMarkerColor);
        // TopBarButton

        ContentBibleNameBackground      = userprof.getUserData("ContentBibleNameBackground", "");
        ContentBibleNameColor           = userprof.getUserDataInt("ContentBibleNameColor", ContentBibleNameColor);
        ContentBibleNameBackColor       = userprof.getUserDataInt("ContentBibleNameBackColor", ContentBibleNameBackColor);
        // Unlike the int fields, the two background names default to an empty string, so a missing
        // key clears them.
        ContentChapNameBackground       = userprof.getUserData("ContentChapNameBackground", "");
        ContentChapNameColor            = userprof.getUserDataInt("ContentChapNameColor", ContentChapNameColor);
        ContentChapNameBackColor        = userprof.getUserDataInt("ContentChapNameBackColor",ContentChapNameBackColor);
        // Dialog 共用顏色
        ContentDialogBorderColor        = userprof.getUserDataInt("ContentDialogBorderColor", ContentDialogBorderColor);
        ContentDialogBorderWidth        = userprof.getUserDataInt("ContentDialogBorderWidth", ContentDialogBorderWidth);
        BDIconSizeRatio = userprof.getUserDataInt("BDIconSizeRatio", BDIconSizeRatio);
        SearchVerseBLSColor = userprof.getUserDataInt("SearchVerseBLSColor", SearchVerseBLSColor); // 收尋結果行內書卷名顏色
        SearchVerseCountColor = userprof.getUserDataInt("SearchVerseCountColor",SearchVerseCountColor);
        PaddingLR = userprof.getUserDataInt("PaddingLR", PaddingLR);
    }

    /**
     * Writes StyleName along with the values, under the same key that setSavedStyle reads.
     */
    private void saveUserDefine()
    {
        userprof.saveUserData("StyleName", StyleName);
        userprof.saveUserData("ContentVerseFontSize", ContentVerseFontSize);
           //Background Image
        userprof.saveUserData("ContentVerseSeparatorColor", ContentVerseSeparatorColor);
        userprof.saveUserData("ContentVerseSeparatorHeight", ContentVerseSeparatorHeight);
        userprof.saveUserData("ContentVerseNumColor", ContentVerseNumColor);
        userprof.saveUserData("ContentVerseAppendSeparatorColor",ContentVerseAppendSeparatorColor);
        userprof.saveUserData("ContentVerseTextColor", ContentVerseTextColor);
        userprof.saveUserData("ContentVerseBackColor", ContentVerseBackColor);
        userprof.saveUserData("ContentSectionBackColor", ContentSectionBackColor);
        userprof.saveUserData("ContentNoteBackColor", ContentNoteBackColor);
        userprof.saveUserData("ContentLinkColor", ContentLinkColor);
        userprof.saveUserData("ContentSNFontSize", ContentSNFontSize);
        userprof.saveUserData("ContentMyVerseMarkerColor", ContentMyVerseMarkerColor);
           // TopBarButton

        userprof.saveUserData("ContentBibleNameBackground", ContentBibleNameBackground);
        userprof.saveUserData("ContentBibleNameColor", ContentBibleNameColor);
        userprof.saveUserData("ContentBibleNameBackColor", ContentBibleNameBackColor);
        userprof.saveUserData("ContentChapNameBackground", ContentChapNameBackground);
        userprof.saveUserData("ContentChapNameColor", ContentChapNameColor);
        userprof.saveUserData("ContentChapNameBackColor", ContentChapNameBackColor);
       // Dialog 共用顏色
        userprof.saveUserData("ContentDialogBorderColor", ContentDialogBorderColor);
        userprof.saveUserData("ContentDialogBorderWidth", ContentDialogBorderWidth);
        userprof.saveUserData("BDIconSizeRatio", BDIconSizeRatio);
        userprof.saveUserData("SearchVerseBLSColor", SearchVerseBLSColor); // 收尋結果行內書卷名顏色
        userprof.saveUserData("SearchVerseCountColor", SearchVerseCountColor);
        userprof.saveUserData("PaddingLR", PaddingLR);
    }

    /**
     * Replaces the whole style file; the next setStyle then loads these values instead of a
     * built-in style.
     */
    public void saveUserStyle()
    {
        saveStyle();
    }

        //for save/load user define custom style
    private void saveStyle()
    {
        Map<String, Object> fieldValues = new HashMap<>();

        // Only plain public instance fields are serialized; bitmaps become Base64 JPEG strings
        for (Field f : this.getClass().getDeclaredFields())
        {
            // Exact equality means fields that are also static or final are skipped, as are all
            // private ones.
            if (f.getModifiers()==Modifier.PUBLIC) {
                try {
                    String n = f.getName();
                    // Bitmap fields are spotted by the text form of their declared type.
                    String t = f.getGenericType().toString();
                    Object o = f.get(this);
                    if (t.equals("class android.graphics.Bitmap")) {
                        if (o==null)
                            o = "";
                        else
                            o = getImageBase64((Bitmap) o);
                    }
                    // Null arrays are left out of the map, so after loading, those fields keep
                    // their current values.
                    if (o != null)
                        fieldValues.put(n, o);
                } catch (IllegalArgumentException e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        saveStyle(new JSONObject(fieldValues).toString());
    }
    private void saveStyle(String s)
    {
        saveTextFile(Global.basePath + "/" + defaultStyleFile, s);
    }

    private boolean loadStyle()
    {
        // Same path that saveStyle writes.
        String fp = Global.basePath + "/" + defaultStyleFile;

        // Returns true whenever the file has text; a missing or empty file leaves the named style.
        String data = Global.fileExist(fp) ? readTextFie(fp) : "";
        if (data.trim().length() > 0)
        {
            loadStyle(data);
            return true;
        }

        return false;
    }
    private void loadStyle(String data)
    {
        // Each entry is handled on its own, so one bad entry doesn't stop the rest.
        Map<String, Object> fieldValues = new Gson().fromJson(data, Map.class);

        for (Map.Entry<String, Object> e : fieldValues.entrySet())
        {
            Object o = e.getValue();
            Field f;
            try {
                // getField finds only public fields; a key with no matching field throws
                // NoSuchFieldException, which is logged, and that entry is skipped.
                f= this.getClass().getField(e.getKey());
                if (f.getType().toString().equals("class android.graphics.Bitmap"))
                    o = getImageFromBase64((String)o);
                // Gson parses JSON numbers as Double and arrays as ArrayList
                if (o instanceof Double)
                    o = ((Double)o).intValue();
                // Arrays.copyOf with String[].class gives the field its declared String[] type
                // rather than Object[].
                if (o instanceof ArrayList)
                {
                    Object[] o2 = ((ArrayList)o).toArray();
                    o = Arrays.copyOf(o2, o2.length, String[].class);
                }
                // Example: Color.BLACK is saved as -16777216, read back as the Double -1.6777216E7
                // and turned into the int -16777216 here; a value that doesn't fit the field type
                // throws IllegalArgumentException, which is logged, and the field keeps its old
                // value.
                f.set(this, o);
            } catch (NoSuchFieldException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
            catch (ClassCastException e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Overwrites any existing file; a write failure is only logged, so callers cannot tell it
     * happened.
     */
    private void saveTextFile(String fp, String s)
    {
        try {
            OutputStream outputStream = new FileOutputStream(fp);
            outputStream.write(s.getBytes());
            outputStream.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Lines are joined with no separator between them, and a read error returns whatever text was
     * gathered before it, possibly empty.
     */
    private String readTextFie(String fp)
    {
        File f = new File(fp);
        StringBuilder text = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        }
        catch (IOException e) {
        }

        return text.toString();
    }


        //UIstyle Utility
    private String getImageBase64(Bitmap bm)
    {
        // An empty string also stands for no image in the saved file.
        if (bm==null)
            return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG keeps no transparency, so a reloaded image comes back opaque.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }
    private Bitmap getImageFromBase64(String img)
    {
        byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /*
        經課表註記標籤的顏色; 索引不在 0..7 時回傳隨機顏色
     */
    public String BNColor(int index)
    {
        // Relies on BibleNoteColors holding at least eight entries, as each built-in style gives
        // it.
        if (index >=0 && index <=7)
            return BibleNoteColors[index];

        // Each channel is 0..255 and printed as two hex digits, e.g. 255, 0 and 16 give "FF0010",
        // matching the RGB-without-alpha form of the table.
        return String.format("%02X%02X%02X", (int)(Math.random()*256), (int)(Math.random()*256), (int)(Math.random()*256));
    }
    /**
     * Maps a book group index to one of ten fixed colors.
     */
    public int BookColor(int book)
    {
        int [] bc = { Color.RED
                    , Color.rgb(255, 165, 0) // ORANGE
                    , Color.rgb(0, 100, 0) //DARKGreen
                    , Color.rgb(0, 0, 139) //DARKBLUE
                    , Color.MAGENTA
                    , Color.RED
                    , Color.rgb(255, 165, 0) // ORANGE
                    , Color.rgb(0, 0, 139) //DARKBLUE
                    , Color.rgb(139, 0, 139) //DARKMAGENTA
                    , Color.MAGENTA
        };
        // Example: book 3 gives rgb(0, 0, 139); -1 or 10 gives black.
        if (book >=0 && book < bc.length)
            return bc[book];
        return Color.BLACK;
    }

}
