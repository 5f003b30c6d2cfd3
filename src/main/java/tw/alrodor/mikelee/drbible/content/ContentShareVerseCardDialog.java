/*
 * Builds a shareable verse card image for a verse or verse range, using templates listed and
 * rendered by a web service. The constructor fetches the template list into thumbs, shows the
 * thumbnails in a horizontal list, and renders the first template once the list arrives.
 * action(int) and action(String) send the verse, template and trim flag to the service, then load
 * the returned card image into ivShare; currTPL ensures only the latest request updates the view.
 * The spinner, the trim check box, Back/Next and thumbnail taps all start a new render, and Share
 * sends the shown image through a chooser.
 */
package tw.alrodor.mikelee.drbible.content;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import tw.alrodor.mikelee.common.MLCommon;
import tw.alrodor.mikelee.common.WebData;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;

public class ContentShareVerseCardDialog extends Dialog {
    private ImageView ivShare;
    private Button btnShare,btnBack,btnNext;
    private Context ctx;
    private RecyclerAdapter mAdapter;

    /**
     * Expected form is "book:chapter:verse#suffix", which getShareBLS splits apart.
     */
    String shareBLS;
    public int bid = -1;
    /**
     * Number of consecutive verses on the card, starting at the verse in shareBLS; spinner
     * position 0 gives 1.
     */
    private int verses = 1;
    private int trimverse = 0;
    /**
     * Each row is {template, thumbnail name}; the adapter holds this same list object, so rows
     * added here appear after notifyDataSetChanged.
     */
    private List<String[]> thumbs = new ArrayList<>();
    /**
     * Index of the template last chosen through action(int); thumbnail taps call action(String)
     * and leave it unchanged.
     */
    private int pos = 0;
    private String currTPL = "";

    /**
     * bcv and verse are filled as a side effect of getShareBLS and read straight after it in
     * action(String).
     */
    String bcv;
    public String verse;


    public ContentShareVerseCardDialog(Context context,final Activity act,String bls) {
        super(context);

        ctx = context;
        shareBLS = bls;

        setContentView(R.layout.dialog_shareversecard);

        ivShare = (ImageView)findViewById(R.id.imageView1);

        btnShare = (Button)findViewById(R.id.buttonshare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag is set only after a rendered card has loaded, so Share does nothing
                // before the first card appears.
                if (ivShare.getTag() == null){return;}

                Global.vibrate();
                MLCommon.CheckPermission(act, Manifest.permission.READ_EXTERNAL_STORAGE,MLCommon.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                // The drawing cache gives the image view's current pixels as a bitmap to write to
                // the share file.
                ivShare.setDrawingCacheEnabled(true);

                String title = ivShare.getTag().toString();
                Bitmap bmp = ivShare.getDrawingCache();

                //  Copy Bitmap to Sharefile
                Uri uri = Global.GetShareFileUri(ctx,bmp);

                //  Share file.
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("image/*");
                context.startActivity(Intent.createChooser(share, context.getResources().getText(R.string.msg_shareto)));

                // The logged key joins the verse range with the card id held in the tag, for
                // example "Joh:3:16-18#s:" followed by that id.
                String key = getShareBLS() + ":" + title;
                Global.UserActionAsync("share-vcard",key);
                Global.medal.addRecord("UseFunc.ShareVCard");
            }
        });

        btnBack = (Button)findViewById(R.id.buttonback);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.vibrate();
                // action(int) ignores indexes outside thumbs, so Back on the first template and
                // Next on the last do nothing.
                action(pos-1);
            }
        });

        btnNext = (Button)findViewById(R.id.buttonnext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.vibrate();
                action(pos+1);
            }
        });

        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 2, for example, makes verses 3, so a start verse of 16 becomes the
                // range 16-18.
                verses = position + 1;

                Global.vibrate();
                // If this fires before the template list has loaded, thumbs is empty and
                // action(int) returns at once.
                action(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final CheckBox chkTrim = (CheckBox)findViewById(R.id.checkBox1);
        chkTrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkTrim.isChecked()){
                    trimverse = 1;
                }else{
                    trimverse = 0;
                }

                Global.vibrate();
                action(pos);
            }
        });

        RecyclerView rvTheme = (RecyclerView) findViewById(R.id.rv_shareversecard);
        // Without the list view in the layout, no templates are fetched and mAdapter stays null.
        if (rvTheme != null) {
            LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            rvTheme.setLayoutManager(llm);

            String url = "/vcard/ws&j&d=";
            boolean showerror = false;

            Global.GetWSParaAsync(url, showerror, new WebData.OnLoadFinish() {
                @Override
                public void finish(String res) {
                    try {
                        // The response is parsed as an array of two-string arrays, for example
                        // [["t1","a.png"]] gives the row {"t1","a.png"}.
                        JSONArray ja = new JSONArray(res);

                        for (int i = 0; i < ja.length(); i++) {
                            JSONArray jr = ja.getJSONArray(i);

                            String[] row = new String[2];
                            row[0] = jr.getString(0);   //  Template
                            row[1] = jr.getString(1);   //  Thumb

                            thumbs.add(row);
                        }

                        mAdapter.notifyDataSetChanged();

                        // Rendering starts with the first template only once the list has arrived;
                        // a parse error is reported and keeps any rows read before it.
                        action(0);
                    } catch (Exception ex) {
                        Global.ReportException(ctx, ex);
                    }
                }
            },"func", "versecard_thumbfilelist_bls",shareBLS);

            mAdapter = new RecyclerAdapter(thumbs);
            rvTheme.setAdapter(mAdapter);
        }
    }

    /**
     * Rebuilds the verse key with the chosen range: for shareBLS "Joh:3:16#s" and verses 3, the
     * verse part becomes "16-18" and the result is "Joh:3:16-18#s". It also sets bcv to the book
     * name with "3:16-18" and verse to the text of that range. A non-numeric start verse is
     * reported and replaced by 1.
     */
    private String getShareBLS() {
        String[] blsParts = shareBLS.split("#");
        String[] bcvParts = blsParts[0].split(":");

        int startVerse;
        try{
            startVerse = Integer.parseInt(bcvParts[2]);
        }catch (Exception ex){
            Global.ReportException(ctx,ex);
            startVerse = 1;
        }


        String verseStr = Integer.toString(startVerse);

        if (verses > 1) {
            verseStr += "-" + (startVerse + verses - 1);
        }

        String bls = bcvParts[0] + ":" + bcvParts[1] + ":" + verseStr;

        bcv = Global.bb.GetBookName(bid,bcvParts[0]) + " " + bcvParts[1] + ":" + verseStr;
        verse =  Global.bb.GetVerseContent(bid,bls);

        return bls + "#" + blsParts[1];
    }


    /**
     * Guards the index so that Back, Next, the spinner and the check box can pass pos without
     * checking bounds.
     */
    public void action(int p) {
        if (p < 0) return;
        if (p >= thumbs.size()) return;

        pos = p;
        String[] t = thumbs.get(pos);
        String TPL = t[0];

        action(TPL);
    }

    void action(final String TPL) {

        try {
            Log.i("DrBible", "TPL[#1]:" + TPL + " - " + currTPL);
            final String req = currTPL = new String(TPL);   // one object for each request

            // Fields are joined with "#": the range key, template, readable reference, verse text
            // and trim flag, for example "Joh:3:16#s#t1#<bcv>#<text>#0".
            String data = getShareBLS() + "#" + TPL + "#" + bcv + "#" + verse + "#" + trimverse;
            Global.UserActionAsync("versecard", data,new WebData.OnLoadFinish() {
                @Override
                public void finish(final String res) {

                    Log.i("DrBible", "TPL[#2]:" + TPL + " - " + currTPL);

                    // An empty response means no card id, so the current image is kept and the
                    // buttons are re-enabled.
                    if (res.length() == 0){
                        setButtons(true);
                        return;
                    }

                    // This compares by reference. currTPL holds the object made for this call, so
                    // any newer action call, even for the same template, replaces it, and this
                    // response is dropped as stale.
                    if (req != currTPL){
                        setButtons(true);
                        return;
                    }

                    // The card URL is the CDN root followed by the web service URL, "/vcard/card="
                    // and the card id from the response.
                    String key = ctx.getString(R.string.bible_webservice_url) + "/vcard/card=" + res;
                    String url = ctx.getString(R.string.bible_cdn_root) + key;

                    WebData wd = new WebData();
                    // Pointing WebData at the app cache lets a card already fetched be read back
                    // from disk.
                    wd.cachePath = Global.cache.GetCachePath();

                    wd.getCacheBmpContent(url, new WebData.OnImgLoadFinish() {
                        @Override
                        public void finish(Bitmap bmp) {

                            // A newer selection may have started while the image was loading. Only
                            // the current request updates the view.
                            if (req == currTPL) {
                                ivShare.setImageBitmap(bmp);
                                ivShare.postInvalidate();
                                ivShare.setTag(res);

                                Global.vibrate(30);
                            }

                            // Runs for stale responses too, so the buttons come back after any
                            // finished load.
                            setButtons(true);
                        }
                    });
                }
            });

            // Share, Back and Next stay disabled until a callback above re-enables them; the
            // spinner, check box and thumbnails stay active, and the currTPL check covers requests
            // started from them.
            setButtons(false);
        }catch (Exception ex){
            Global.ReportException(ctx, ex);
        }
    }

    public void setButtons(boolean enabled) {
        btnShare.setEnabled(enabled);
        btnBack.setEnabled(enabled);
        btnNext.setEnabled(enabled);
    }

    /**
     * Shows one thumbnail per template row; binding tags each image with its template name, and a
     * tap renders that template.
     */
    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.BitmapHolder> {

        private List<String[]> mThumbs;

        /**
         * One WebData with the app cache path serves every thumbnail load.
         */
        private WebData wd= new WebData();

        public RecyclerAdapter(List<String[]> thumbs) {
            this.mThumbs = thumbs;
            wd.cachePath = Global.cache.GetCachePath();
        }

        @Override
        public BitmapHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rvitem_svcthumb,null);
            return new BitmapHolder(v);
        }

        @Override
        public void onBindViewHolder(final BitmapHolder viewHolder, final int position) {
            String[] thumb = mThumbs.get(position);

            // The tag carries the template name that the tap listener passes to action(String).
            viewHolder.mItemImage.setTag(thumb[0]);
            // The loading image stays until the thumbnail arrives from the cache or the network.
            viewHolder.mItemImage.setImageResource(R.mipmap.img_loading_100);

            String key = ctx.getString(R.string.bible_webservice_url) + "/vcard/card=" + thumb[1];
            String url = ctx.getString(R.string.bible_cdn_root) + key;

            wd.getCacheBmpContent(url, new WebData.OnImgLoadFinish() {
                @Override
                public void finish(Bitmap bmp) {
                    viewHolder.mItemImage.setImageBitmap(bmp);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mThumbs.size();
        }

        class BitmapHolder extends RecyclerView.ViewHolder {
            private ImageView mItemImage;
            private View v;

            BitmapHolder(View itemView) {
                super(itemView);
                v = itemView;
                mItemImage = (ImageView) itemView.findViewById(R.id.iv_thumb);

                // Here v is the tapped image, not the holder's v field, so its tag is the template
                // set in onBindViewHolder.
                mItemImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Global.vibrate();

                        // The loading image is shown first, then the tapped thumbnail as a preview
                        // while the full card renders.
                        ivShare.setImageResource(R.mipmap.img_loading_400a);

                        Bitmap bmp = ((BitmapDrawable)mItemImage.getDrawable()).getBitmap();
                        if(bmp != null)
                            ivShare.setImageBitmap(bmp);

                        action(v.getTag().toString());
                    }
                });
            }
        }
    }

}
