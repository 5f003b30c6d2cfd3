/*
 * Lists every file recorded in the import_list table, grouped into one section per filetype, and
 * lets the user reorder, pin, recolour, update and delete them. Rows are read by showDBIMFiles
 * into imData and bfidList, which the adapter and the web import dialog both read; it runs on each
 * resume and after every change. New files come from a web list, a scanned QR code or a row's
 * Update/Reload button. All of these go through UpdateFileByURL, which has the shared BFImporter
 * download first, then import, then record the source URL before reloading the list.
 */
package tw.alrodor.mikelee.drbible.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.alrodor.mikelee.common.MLCommon;
import tw.alrodor.mikelee.common.WebData;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LibraryActivity extends AppCompatActivity {
    /**
     * ctx is the base context, used for resources, views built in code and Global calls; act is
     * the activity itself, which the dialogs are built on.
     */
    private Context ctx;
    private Activity act;

    /**
     * Maps filetype code to that type's rows, each row a map of column values. Insertion order
     * follows the query's ORDER BY filetype, so sections appear in filetype order and rows within
     * a section by position. The adapter holds this same map object, so it is cleared and refilled
     * in place rather than replaced.
     */
    LinkedHashMap<String, List<Map<String, String>>> imData = new LinkedHashMap<>();
    /**
     * bfid of every row loaded by the last showDBIMFiles, consulted by the web import dialog to
     * mark entries that are already imported.
     */
    List<String> bfidList = new ArrayList<>();
    private IMSectionAdapter mAdapter;

    /**
     * One importer serves every import; UpdateFileByURL swaps its notify listener on each call, so
     * only the most recent call's listener sees progress events.
     */
    private BFImporter fbImporter;

    /**
     * Hex colours without the leading '#', spliced into HTML after "color=#"; colorLang tints the
     * language tag on web import buttons.
     */
    String colorLang = "666600";
    String colorSerial = "880000";
    String colorKey = "ff8800";

    /**
     * Builds the toolbar, list, adapter and drag/swipe handling over an empty imData; the rows
     * themselves are loaded in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        act = this;
        ctx = getBaseContext();
        // Global must be initialised before BFImporter is created and before any Global.bb or
        // Global.sqllib call made later in this activity.
        Global.init(ctx);

        fbImporter = new BFImporter(this);

        // rv初始化
        RecyclerView rvIMList = (RecyclerView) findViewById(R.id.rv_imlist);
        if (rvIMList == null) return;
        rvIMList.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));
        // The list's own size does not depend on its contents, so RecyclerView can skip relayout
        // when items change.
        rvIMList.setHasFixedSize(true);
        rvIMList.setLayoutManager(new LinearLayoutManager(ctx));

        // 設定adapter
        mAdapter = new IMSectionAdapter(imData);
        rvIMList.setAdapter(mAdapter);

        // swipe及滑動設定
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                // Section headers can be neither dragged nor swiped.
                if (viewHolder instanceof IMSectionAdapter.HeaderViewHolder) {
                    return makeMovementFlags(0, 0);
                }

                return super.getMovementFlags(recyclerView, viewHolder);
            }

            // Swaps the stored position values of the two rows and moves the view; imData itself
            // is untouched until the next reload. Example: dragging the row at adapter position 3
            // onto position 2 stores position=2 for the dragged row and position=3 for the one it
            // passed.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder target) {
                // 可以排序
                int fromPosition = from.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                try {
                    IMSectionAdapter.ItemViewHolder fromViewHolder = (IMSectionAdapter.ItemViewHolder) from;
                    IMSectionAdapter.ItemViewHolder targetViewHolder = (IMSectionAdapter.ItemViewHolder) target;

                    Global.bb.UpdateImportList("" + fromViewHolder.imid, "position=" + toPosition);
                    Global.bb.UpdateImportList("" + targetViewHolder.imid, "position=" + fromPosition);

                    mAdapter.notifyItemMoved(fromPosition,toPosition);

                    return true;
                } catch (Exception e) {
                    // The casts fail when the target is a section header; returning false refuses
                    // the move, so a row cannot be dragged across into another section.
                    Global.ReportException(ctx, e);
                    return false;
                }
            }

            // A right swipe asks for confirmation before anything is deleted.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // 可以向右swipe刪除
                if (viewHolder instanceof IMSectionAdapter.HeaderViewHolder) {
                    return;
                }

                if (viewHolder instanceof IMSectionAdapter.ItemViewHolder) {

                    // The row leaves the screen before the user answers. Only the Yes branch
                    // deletes the data; both branches reload the list from import_list, so No
                    // brings the row back.
                    mAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());

                    IMSectionAdapter.ItemViewHolder itemViewHolder = (IMSectionAdapter.ItemViewHolder) viewHolder;
                    String title = itemViewHolder.mIMName.getText().toString();

                    String message = String.format(getString(R.string.msg_confirmdelete_bibledata), title);

                    // The id is copied out now because the holder may be rebound to another row
                    // before the user answers.
                    final String imid = "" + itemViewHolder.imid;
                    AlertDialog.Builder b = new AlertDialog.Builder(LibraryActivity.this);
                    b.setMessage(message)
                            .setTitle(R.string.button_delete)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int id) {

                                    deleteIMFile(imid);
                                    // The row is deleted first so the reload no longer finds it in
                                    // import_list.
                                    showDBIMFiles();

                                    d.cancel();
                                }
                            })
                            .setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int id) {
                                    showDBIMFiles();
                                    d.cancel();
                                }
                            });
                    b.create().show();

                }
            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(rvIMList);

    }

    /**
     * Reloads every time the activity comes to the front, which also refreshes the list after
     * returning from the scanner.
     */
    @Override
    protected void onResume() {
        super.onResume();

        showDBIMFiles();
    }

    /**
     * parseActivityResult returns null for results that did not come from the scanner; those go to
     * the superclass. Null contents means the scan ended without a code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 設定掃描圖片後的處理
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null){

            if (scanResult.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {

                final String tagString = scanResult.getContents();
                Global.UserActionAsync("qr-code", tagString);

                // The scanned text is used directly as the file reference, with an empty imid
                // since the scan is not tied to an existing row.
                UpdateFileByURL("", getString(R.string.button_qrcodeimport), tagString);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }


    }

    /**
     * Rebuilds imData and bfidList from import_list. The bfArr indexes below follow the column
     * order of the SELECT, so adding or moving a column means shifting them. Example: rows of
     * types BC, BC, BN give two sections, "BC" with two rows and "BN" with one.
     */
    private void showDBIMFiles() {
        ArrayList<String[]> rsIM = Global.sqllib.ExecSQLRS("SELECT imid,title,langcode,filekey,serialversion,filetype,status,position,serversv,updateurl,color,bfid FROM import_list ORDER BY filetype,position");

        FrameLayout fl_nodata = (FrameLayout) findViewById(R.id.fl_clickimportup);
        // The "click to import" placeholder shows only when the table has no rows.
        fl_nodata.setVisibility( rsIM.size() > 0 ? View.GONE : View.VISIBLE );

        // Both collections are emptied in place; the adapter holds the imData object itself.
        imData.clear();
        bfidList.clear();

        if (rsIM.size() > 0) {

            for (String[] bfArr : rsIM) {

                // 加入各筆匯入檔案資料
                Map<String, String> bfMap = new HashMap<>();
                bfMap.put("imid", bfArr[0]);
                bfMap.put("title", bfArr[1]);

                String langcode = bfArr[2];
                String langdisp = Global.LangDisplay(ctx, langcode);
                bfMap.put("langcode", langcode);
                bfMap.put("langdisp", langdisp);

                bfMap.put("key", bfArr[3]);
                bfMap.put("version", bfArr[4]);
                bfMap.put("status", bfArr[6]);
                bfMap.put("position", bfArr[7]);
                bfMap.put("serversv", bfArr[8]);
                bfMap.put("updateurl", bfArr[9]);
                bfMap.put("color", bfArr[10]);
                bfMap.put("bfid", bfArr[11]);

                // 類型分組
                String filetype = bfArr[5];
                bfMap.put("type", filetype);
                // The first row of a filetype opens its section; later rows of the same type join
                // it.
                if (!imData.containsKey(filetype)) {
                    imData.put(filetype, new ArrayList<Map<String, String>>());
                }
                // Every row's bfid is collected, whatever its filetype.
                bfidList.add(bfArr[11]);
                imData.get(filetype).add(bfMap);

            }

        }

        // The adapter keeps a copy of the key set taken in setData. It must be called again
        // whenever imData gains or loses a filetype. notifyDataSetChanged alone would keep the
        // old section list.
        mAdapter.setData(imData);

        // Callers include dialog buttons and the import status callback; runOnUiThread runs the
        // refresh at once when already on the UI thread and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Global.ReportException(ctx, e);
                }
            }
        });

    }

    /**
     * Sectioned adapter with one section per filetype key: a header row followed by that type's
     * rows, and no footers.
     */
    public class IMSectionAdapter extends SectionedRecyclerViewAdapter<IMSectionAdapter.HeaderViewHolder, IMSectionAdapter.ItemViewHolder, IMSectionAdapter.FooterViewHolder> {

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView mIMHeader;

            HeaderViewHolder(View itemView) {
                super(itemView);
                mIMHeader = (TextView) itemView.findViewById(R.id.tv_header);
            }
        }

        /**
         * Holds one file row's views; imid is -1 until bound and is what the drag and swipe
         * handlers read to know which import_list row they act on.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            private View v;

            private ImageView mIMIcon;
            private TextView mIMName;
            private TextView mLang;
            private TextView mIMKey;
            private TextView mVersion;
            private Button mUpdate;
            private CheckBox mStatus;

            int imid = -1;

            ItemViewHolder(View itemView) {
                super(itemView);
                v = itemView;
                mIMIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
                mIMName = (TextView) itemView.findViewById(R.id.tv_imname);
                mLang = (TextView) itemView.findViewById(R.id.tv_lang);
                mIMKey = (TextView) itemView.findViewById(R.id.tv_key);
                mVersion = (TextView) itemView.findViewById(R.id.tv_version);
                mUpdate = (Button) itemView.findViewById(R.id.btn_update);
                mStatus = (CheckBox) itemView.findViewById(R.id.bstatus);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * data is the same map the activity fills; dataKey is a snapshot of its keys that fixes
         * the section order and is read by index.
         */
        LinkedHashMap<String, List<Map<String, String>>> data;
        List<String> dataKey;

        IMSectionAdapter(LinkedHashMap<String, List<Map<String, String>>> data) {
            super();
            setData(data);
        }

        /**
         * Must be called again whenever the set of filetypes changes, because dataKey does not
         * follow later changes to data.
         */
        public void setData(LinkedHashMap<String, List<Map<String, String>>> data) {
            this.data = data;
            dataKey = new ArrayList<>(data.keySet());
        }

        @Override
        protected int getItemCountForSection(int section) {
            // Section index maps to a filetype key through dataKey, then to that key's row count.
            return data.get(dataKey.get(section)).size();
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected int getSectionCount() {
            return dataKey.size();
        }

        @Override
        protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View view;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.rvitem_imheader, parent, false);
            return new HeaderViewHolder(view);
        }

        @Override
        protected FooterViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.rvitem_imfile, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        protected void onBindSectionHeaderViewHolder(HeaderViewHolder holder, int section) {
            // The header text is the localised name of the section's filetype, or the raw code for
            // an unknown type.
            String type = dataKey.get(section);
            holder.mIMHeader.setText(getFileType(type));
        }

        @Override
        protected void onBindSectionFooterViewHolder(FooterViewHolder holder, int section) {
            // do nothing
        }
        /**
         * Fills one row from its map and wires its listeners: colour picker on BN titles, Update
         * button, pin checkbox and the info dialog on a row tap. Listeners capture this row's
         * imid, title and URL, so they stay correct even after the holder is later rebound.
         */
        @Override
        protected void onBindItemViewHolder(final ItemViewHolder viewHolder, int section, int position) {

            final Map m = data.get(dataKey.get(section)).get(position);
            final String imid = (String) m.get("imid");

            // Kept as an int on the holder for the drag and swipe handlers; a non-numeric imid
            // would throw here.
            viewHolder.imid = Integer.parseInt(imid);

            // Every bind writes the holder's adapter position back as the row's position. Adapter
            // positions count header rows too, so the first section's header is 0 and its first
            // row is 1; ordering within a section is what the query relies on.
            Global.bb.UpdateImportList(imid, "position=" + viewHolder.getAdapterPosition());

            String type = (String) m.get("type");

            // Each of the four known types gets its own icon.
            if (type.equals("BC")) {
                viewHolder.mIMIcon.setImageResource(R.drawable.img_bible);
            }
            if (type.equals("BN")) {
                viewHolder.mIMIcon.setImageResource(R.drawable.img_biblenote);
            }
            if (type.equals("SN")) {
                viewHolder.mIMIcon.setImageResource(R.drawable.img_biblesn);
            }
            if (type.equals("BD")) {
                viewHolder.mIMIcon.setImageResource(R.drawable.img_bibledata);
            }

            String title = (String) m.get("title");
            String showTitle = title;
            // Notes rows show their colour as a square after the title, and tapping the title
            // opens a colour picker.
            if (type.equals("BN")) {
                String color = (String) m.get("color");
                showTitle += " <font color=#" + color + ">■</font>";

                viewHolder.mIMName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int initialColor = Color.parseColor("#888888");
                        // 如果設定的顏色不對，會以上面的設為預設值
                        try {
                            // color is the stored hex string without '#'; a malformed value makes
                            // parseColor throw and the grey default stays.
                            initialColor = Color.parseColor("#" + color);
                        } catch (Exception e) {
                        }

                        AmbilWarnaDialog dialog = new AmbilWarnaDialog(act, initialColor,
                                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                    @Override
                                    public void onCancel(AmbilWarnaDialog dialog) {
                                    }

                                    @Override
                                    public void onOk(AmbilWarnaDialog dialog, final int color) {

                                        // 因為是Hex顏色，去掉Alpha值換成16進位
                                        String hex = String.format("%06X", (0xFFFFFF & color));

                                        // Example: a picked colour of 0xFF3366CC becomes "3366CC",
                                        // stored without '#', the same form read back when the
                                        // picker opens.
                                        Global.bb.UpdateImportList(imid, "color='" + hex + "'");

                                        // Only the visible title is redrawn; the row map in imData
                                        // keeps the old colour until the next reload.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String colorstr = "<font color=#" + hex + ">■</font>";
                                                String showtitle = title + " " + colorstr;

                                                viewHolder.mIMName.setText(Html.fromHtml(showtitle));
                                            }
                                        });

                                    }
                                });
                        dialog.show();

                    }
                });

            } else {
                // A holder that showed a BN row drops its colour picker.
                viewHolder.mIMName.setOnClickListener(null);
                viewHolder.mIMName.setClickable(false);
            }
            // fromHtml renders the font tag of the colour square; the title text is parsed as HTML
            // too.
            viewHolder.mIMName.setText(Html.fromHtml(showTitle));
            viewHolder.mLang.setText((String) m.get("langdisp"));
            viewHolder.mIMKey.setText((String) m.get("key"));

            String version = (String) m.get("version");
            viewHolder.mVersion.setText(version);

            // updateurl is the source last recorded for this row by UpdateFileByURL, and Update
            // and Reload both fetch from it again.
            final String updateURL = (String) m.get("updateurl");
            // Example: serversv "2.1" against version "2.0" are both numbers, so newer is positive
            // and the Update button shows; equal values give 0 and hide it.
            String serversv = (String) m.get("serversv");
            // Versions that are both numbers compare by value, so 10 is newer than 9; others
            // compare as text.
            int newer = NumberUtils.isParsable(serversv) && NumberUtils.isParsable(version)
                    ? Double.compare(Double.parseDouble(serversv), Double.parseDouble(version)) : serversv.compareTo(version);
            // 是否顯示更新按鈕
            if (newer <= 0) {
                viewHolder.mUpdate.setVisibility(View.GONE);
            } else {
                viewHolder.mUpdate.setVisibility(View.VISIBLE);
                viewHolder.mUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's own imid is passed along so the download is imported for this
                        // entry.
                        UpdateFileByURL(imid, title, updateURL);

                    }
                });
            }

            // 釘選
            viewHolder.mStatus.setChecked(((String)m.get("status")).equals("1"));
            // The checkbox writes the new pin state straight to the table; the row map's status
            // stays old until the next reload.
            viewHolder.mStatus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean pinon = ((CheckBox)v).isChecked();
                    Global.bb.SetImportListStatus(imid, pinon ? "1" : "0");
                }
            });

            // 點擊後的動作
            viewHolder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {

                    final Dialog wiDialog = new Dialog(act);

                    Global.vibrate();

                    wiDialog.setTitle(title);
                    Window window = wiDialog.getWindow();
                    window.setGravity(Gravity.CENTER);

                    wiDialog.setContentView(R.layout.dialog_imfile_info);

                    ((TextView)wiDialog.findViewById(R.id.textView2)).setText(getFileType(type));

                    String langdisp = (String) m.get("langdisp");
                    ((TextView)wiDialog.findViewById(R.id.TextView01)).setText(langdisp);

                    ((TextView)wiDialog.findViewById(R.id.tv_key)).setText((String) m.get("key"));

                    ((TextView)wiDialog.findViewById(R.id.tv_version)).setText(version);

                    // The record count is queried each time the dialog opens.
                    int recordCount = Global.bb.GetImportFileRecords(imid, type);
                    ((TextView)wiDialog.findViewById(R.id.tv_datarecords)).setText("" + recordCount);

                    final ImageView qrc = (ImageView)wiDialog.findViewById(R.id.imgQRCode);
                    WebData bwd = new WebData();
                    // The QR image is fetched asynchronously from the qrcode_root prefix plus the
                    // row's update URL and appears once loaded.
                    bwd.GetImgURLContentAsync(ctx.getString(R.string.qrcode_root) + updateURL).setOnImgLoadFinish(new WebData.OnImgLoadFinish() {
                        @Override
                        public void finish(Bitmap bitmap) {
                            qrc.setImageBitmap(bitmap);
                        }
                    });

                    wiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });

                    final Button delButton = (Button) wiDialog.findViewById(R.id.btnDelete);
                    delButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The info dialog closes first so only the confirmation stays on
                            // screen.
                            wiDialog.cancel();

                            String dialogTitle = delButton.getText().toString();
                            String strDelete = getString(R.string.msg_confirmdelete_bibleversion);
                            strDelete += "\n";
                            strDelete += title;

                            ShowDeleteDialog(dialogTitle, strDelete, imid);
                        }
                    });

                    final Button btnReload = (Button) wiDialog.findViewById(R.id.btnReload);
                    btnReload.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            wiDialog.cancel();
                            UpdateFileByURL(imid, title, updateURL);
                        }
                    });

                    wiDialog.show();

                }
            });

        }

    }

    /**
     * Handles a tap on a web import entry. The tag has the form
     * "bfid:<id>:<title>:<key>:<langcode>:<version>", so splitting on ':' gives, for
     * "bfid:12:Psalms:PS:en:3", sArr = [bfid, 12, Psalms, PS, en, 3].
     */
    private final View.OnClickListener downloadfile = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            String tagStr = view.getTag().toString();
            String[] sArr = tagStr.split(":");

            // importId stays -1 when the tag is not a bfid entry, and the whole tag is then used
            // as the file reference.
            int importId = -1;
            if (tagStr.startsWith("bfid:")) {

                long bfid;
                try {
                    // A non-numeric id is reported and the tap is ignored, since the id goes into
                    // the SQL unquoted.
                    bfid = Long.parseLong(sArr[1]);
                } catch (NumberFormatException e) {
                    Global.ReportException(ctx, e);
                    return;
                }

                // GetImportListNextValue supplies the position stored for the new row.
                int pos = Global.bb.GetImportListNextValue("position");
                // 字串值內的單引號需跳脫
                String sql = "INSERT INTO import_list (bfid,title,filetype,filekey,langcode,serialversion,position) "
                            + "SELECT " + bfid
                            + ",'" + sArr[2].replace("'", "''") + "'"
                            + ", 'BC','" + sArr[3].replace("'", "''") + "','" + sArr[4].replace("'", "''") + "','" + sArr[5].replace("'", "''") + "'," + pos;
                // The NOT EXISTS guard makes the insert do nothing when a row with this bfid is
                // already present, so repeated taps add no duplicate row.
                sql += " WHERE NOT EXISTS (SELECT 1 FROM import_list WHERE bfid = " + bfid + ")";

                importId = Global.sqllib.ExecSQLGetLastID(sql);

                // The reference is cut down to "bfid:<id>", e.g. "bfid:12"; it is both logged and
                // passed on as the file reference.
                tagStr = "bfid:" + sArr[1];
                Global.UserActionAsync("webimport", tagStr);
            }

            String bcfile = tagStr;
            UpdateFileByURL("" + importId, sArr[2], bcfile);

        }
    };

    /**
     * Public with a View parameter so it can be bound as a click handler. Needs a network
     * connection; shows a spinner, fetches the server's file list, builds one entry per file and
     * then shows them in a dialog.
     */
    public void showWebImportDialog(View view) {
        if (!MLCommon.isNetworkConnected(ctx)) {
            Global.ShowToast(act, getString(R.string.msg_turnonwifi));
            return;
        }

        // Filled inside the async callback, so it is final for capture there.
        final LinearLayout lvButton = new LinearLayout(ctx);

        // 設定標題名稱
        final String title = getString(R.string.button_webimport);

        // Loading dialog
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setTitle(title);
        loadingDialog.setMessage(getString(R.string.msg_loading));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        String url = getString(R.string.bible_webservice_url) + "/bflist//1";

        WebData wd = new WebData();
        wd.GetURLContentAsync(url, new WebData.OnLoadFinish() {
            @Override
            public void finish(String response) {

                try {
                    LinearLayoutCompat.LayoutParams lparams = new LinearLayoutCompat.LayoutParams(
                            LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

                    // Each element must carry lang, langcode, key, title, id, version and type; a
                    // missing field throws and the whole list is abandoned in the catch below.
                    JSONArray waArr = new JSONArray(response);
                    for (int i = 0; i < waArr.length(); i++) {

                        JSONObject waSub = waArr.getJSONObject(i);

                        String lang = waSub.getString("lang");
                        String langcode = waSub.getString("langcode");
                        final String key = waSub.getString("key");
                        final String bvtitle = waSub.getString("title");
                        final String bfid = waSub.getString("id");
                        final String version = waSub.getString("version");
                        final String filetype = waSub.getString("type");

                        String langdisp = Global.LangDisplay(ctx, langcode);
                        // This tag is what downloadfile splits apart when the entry is tapped.
                        String tagid = "bfid:" + bfid + ":" + bvtitle + ":" + key + ":" + langcode + ":" + version;

                        String btname = "<font>" + bvtitle + "</font><br/>";
                        btname += "<small><font color=#" + colorLang + ">[" + langdisp + " " + lang + "]</font></small>";


                        LinearLayout chlayout = new LinearLayout(ctx);
                        chlayout.setOrientation(LinearLayout.HORIZONTAL);
                        chlayout.setLayoutParams(lparams);

                        final ImageView iconView = new ImageView(ctx);
                        // Judged against the bfids loaded by the last showDBIMFiles; such entries
                        // are faded, checked, labelled as imported and disabled with no click
                        // listener.
                        boolean downloaded = bfidList.contains(bfid);

                        if (filetype.equals("BC")) {
                            iconView.setBackgroundResource(R.drawable.img_bible);
                        }
                        if (filetype.equals("BN")) {
                            iconView.setBackgroundResource(R.drawable.img_biblenote);
                        }
                        if (filetype.equals("SN")) {
                            iconView.setBackgroundResource(R.drawable.img_biblesn);
                        }
                        if (filetype.equals("BD")) {
                            iconView.setBackgroundResource(R.drawable.img_bibledata);
                        }

                        if (downloaded) {
                            iconView.setImageResource(R.drawable.img_checked);
                        }
                        iconView.setAlpha(downloaded ? 0.5f : 1f);

                        final TextView tvbutton = new TextView(ctx);
                        tvbutton.setBackgroundResource(R.drawable.shape_webimportbutton);
                        tvbutton.setGravity(Gravity.START);
                        tvbutton.setPadding(20, 20, 20, 20);
                        tvbutton.setTextSize(20);
                        if (downloaded) {
                            btname += "<small><font color=#ff0000>[" + getString(R.string.txt_imported) + "]</font></small>";
                        }
                        tvbutton.setText(Html.fromHtml(btname));

                        tvbutton.setTextColor(Color.BLACK);
                        tvbutton.setTag(tagid);

                        if (!downloaded) {
                            tvbutton.setOnClickListener(downloadfile);
                        }

                        tvbutton.setLayoutParams(lparams);
                        tvbutton.setEnabled(!downloaded);

                        chlayout.addView(iconView);
                        chlayout.addView(tvbutton);

                        lvButton.addView(chlayout);
                    }

                    loadingDialog.dismiss();

                    ShowImportDialog(lvButton, title);


                } catch (Exception e) {
                    // The spinner is dismissed on failure too, otherwise it would stay on screen.
                    loadingDialog.dismiss();
                    Global.ReportException(ctx, e);
                }

            }
        });

    }

    /**
     * Wraps the prepared column of entries in a ScrollView so long lists scroll, inside a vertical
     * layout at least 360 pixels wide.
     */
    private void ShowImportDialog(LinearLayout vButton, String title) {
        Dialog dialog = new Dialog(act);
        dialog.setTitle(title);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);

        LinearLayoutCompat.LayoutParams lparams = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

        LinearLayout baselayout = new LinearLayout(ctx);
        baselayout.setOrientation(LinearLayout.VERTICAL);
        baselayout.setLayoutParams(lparams);
        baselayout.setMinimumWidth(360);
        baselayout.setGravity(Gravity.CENTER_HORIZONTAL);

        ScrollView sv = new ScrollView(ctx);
        // Entries stack vertically once the column is placed in the dialog.
        vButton.setOrientation(LinearLayout.VERTICAL);
        vButton.setLayoutParams(lparams);
        sv.addView(vButton);

        baselayout.addView(sv);

        dialog.setContentView(baselayout);

        dialog.show();
    }

    /**
     * Deletes the stored data of one import by the type found in its import_list row, logs it and
     * shows a toast. A missing row does nothing; an unknown type deletes nothing but still shows
     * the toast.
     */
    private void deleteIMFile(String imid) {
        Map m = Global.bb.GetImportListRow(imid);
        if (m!=null) {

            String bname = (String) m.get("title");

            Global.SendUserLog(getBaseContext(), "LibraryActivity", "DeleteBF", bname);

            String type = (String) m.get("filetype");
            if (type.equals("BC")) {
                Global.bb.DeleteBible(imid);
            }
            if (type.equals("BN")) {
                Global.bb.DeleteBibleNote(imid);
            }
            if (type.equals("SN")) {
                Global.bb.DeleteBibleSN(imid);
            }
            if (type.equals("BD")) {
                Global.bb.DeleteBibleData(imid);
            }

            Global.ShowToast(act, String.format(getString(R.string.msg_deletebibledatafinish), m.get("title")));
        }
    }

    /**
     * Starts a scan limited to QR codes; the result comes back through onActivityResult.
     */
    public void showQRCodeDialog(View view) {
        IntentIntegrator scanIntegrator = new IntentIntegrator(act);
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        scanIntegrator.initiateScan();
    }

    private void showIMFileInfo() {

    }

    /**
     * Downloads and imports in two steps driven by importer notifications: a finished download
     * starts ImportFile on the downloaded file, and a finished import records bcfile as the row's
     * updateurl, then reloads the list once Global's import status check finishes. The listener is
     * set before DownloadFile so the first notifications are caught.
     */
    private void UpdateFileByURL(String imid,  String title, String bcfile) {

        Global.SendUserLog(ctx, "LibraryActivity", "UpdateFileByURL", title);

        fbImporter.setOnImportingNotify(new BFImporter.OnImportingNotify() {
            @Override
            public void notify(int type, int status, int progress, String fname) {
                if ((type == BFImporter.CommandDownload) && (status == BFImporter.Finish)) {
                    fbImporter.ImportFile(imid, title, fname);
                }
                if ((type == BFImporter.CommandImport) && (status == BFImporter.Finish)) {
                    // The row is found by fbImporter.imid rather than the imid argument, which is
                    // empty for scans and "-1" for non-bfid references.
                    String sql = "UPDATE import_list SET updateurl='" + String.valueOf(bcfile).replace("'", "''") + "'"
                            + " WHERE imid=" + fbImporter.imid;
                    Global.sqllib.ExecSQL(sql);

                    Global.CheckImportStatusTask(ctx, new Global.OnFinish() {
                        @Override
                        public void finish(String response) {
                            showDBIMFiles();
                        }
                    });

                }
            }
        });

        fbImporter.DownloadFile(title, bcfile);
    }

    /**
     * Confirms a delete started from the info dialog; Yes removes the stored data by filetype as
     * deleteIMFile does, without the user log, and reloads the list.
     */
    private void ShowDeleteDialog(String title, String message, final String imid) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);

        alertDialogBuilder.setTitle(title);

        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        Map m = Global.bb.GetImportListRow(imid);
                        if (m!=null) {
                            String type = (String) m.get("filetype");
                            if (type.equals("BC")) {
                                Global.bb.DeleteBible(imid);
                            }
                            if (type.equals("BN")) {
                                Global.bb.DeleteBibleNote(imid);
                            }
                            if (type.equals("SN")) {
                                Global.bb.DeleteBibleSN(imid);
                            }
                            if (type.equals("BD")) {
                                Global.bb.DeleteBibleData(imid);
                            }

                            Global.ShowToast(act, String.format(ctx.getString(R.string.msg_deletebibledatafinish), m.get("title")));
                        }

                        showDBIMFiles();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Maps the four known type codes to their localised labels; any other code, such as "XY", is
     * returned as it is.
     */
    private String getFileType(String filetype) {
        if (filetype.equals("BC")) {
            return ctx.getString(R.string.txt_BC);
        }
        if (filetype.equals("BN")) {
            return ctx.getString(R.string.txt_BN);
        }
        if (filetype.equals("SN")) {
            return ctx.getString(R.string.txt_SN);
        }
        if (filetype.equals("BD")) {
            return ctx.getString(R.string.txt_BD);
        }

        return filetype;
    }

}
