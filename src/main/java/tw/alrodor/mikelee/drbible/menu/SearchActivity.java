/*
 * Searches Bible verses for a typed or spoken keyword and lists the hits in a RecyclerView, or
 * lists past searches when the box is empty. A search goes to the remote "mpssearch" action or to
 * the local database, depending on a user setting; the remote path falls back to the database when
 * its reply is empty. Both paths fill the shared searchResult list and then call showUI, which
 * also records the search in history. The mode field tells the adapter whether rows are history
 * entries or verse hits. Tapping a hit returns its bible, book, chapter and verse to the caller
 * and closes the screen.
 */
package tw.alrodor.mikelee.drbible.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tw.alrodor.mikelee.common.MLCommon;
import tw.alrodor.mikelee.common.WebData;
import tw.alrodor.mikelee.drbible.Global;
import tw.alrodor.mikelee.drbible.R;
import tw.alrodor.mikelee.drbible.common.MLBible;
import tw.alrodor.mikelee.drbible.common.MLUserRecord;

public class SearchActivity extends AppCompatActivity {
    private Activity act = this;
    private Context ctx;
    /**
     * Captured when the activity is constructed, so it may be null; onCreate reads it again after
     * Global.init.
     */
    private MLBible bb = Global.bb;
    private InputMethodManager imm = null;
    private SearchAdapter mAdapter = null;
    private RecyclerView rvSearch = null;
    private TextView tvMessage;
    EditText etKeyword;
    /**
     * Bible used for local search and for book names and verse text; it falls back to the first
     * bible when bsn does not resolve to a positive id.
     */
    int bid;
    String bsn;
    /**
     * Rows shared with the adapter. In history mode a row is [keyword, bsn, count]; in result mode
     * fields 2 to 4 are book, chapter and verse, and field 6 holds cached verse text once loaded.
     */
    List<String[]> searchResult = new ArrayList<>();
    /**
     * Highlight tokens derived from the keyword. They are coloured before the remote "like" tokens
     * in mpsLikeToken.
     */
    List<String> kwToken = new ArrayList<>();
    List<String> mpsLikeToken = new ArrayList<>();
    /**
     * 0 means searchResult holds history rows and 1 means it holds verse hits; drawing and click
     * handling both branch on it.
     */
    int mode = 0;
    private MLUserRecord searchHistory = new MLUserRecord("hissearch");
    private SpeechRecognizer recognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ctx = getBaseContext();
        // The field initializer ran before this point, so bb is assigned again once Global is
        // ready.
        if (Global.bb == null) Global.init(ctx);
        bb = Global.bb;
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        rvSearch = findViewById(R.id.rv_search);
        if (rvSearch != null) {
            rvSearch.setLayoutManager(new LinearLayoutManager(ctx));
            mAdapter = new SearchAdapter();
            rvSearch.setAdapter(mAdapter);
        }

        Button btnSearch = findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.vibrate();
                runSearch();
            }
        });

        etKeyword = findViewById(R.id.editText1);
        etKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box switches the list back to search history. Speech results only
                // set text when a candidate exists, so they never land here with an empty box.
                if (s.length() == 0) showHisSearch();
            }
        });

        tvMessage = findViewById(R.id.tv_message);

        final Button btnMic = findViewById(R.id.button02);
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                Log.d("Speech", "onReadyForSpeech");
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.d("Speech", "onBeginningOfSpeech");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                Log.d("Speech", "onRmsChanged");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.d("Speech", "onBufferReceived");
            }

            @Override
            public void onEndOfSpeech() {
                Log.d("Speech", "onEndOfSpeech");
            }

            @Override
            public void onError(int error) {
                Log.d("Speech", "onError" + error);
                // Restores the idle mic icon that was set to orange when listening started.
                setButtonNormal();
                Global.ShowToast(act, "Speech Error:" + error);
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                Log.d("Speech", "onEvent");
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                Log.d("Speech", "onPartialResults");
            }

            @Override
            public void onResults(Bundle results) {
                Log.d("Speech", "onResults");
                setButtonNormal();
                // Only the first candidate is used. The cursor is moved to the end so further
                // typing appends to it.
                if (results.size() <= 0) return;
                ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (data.size() > 0) {
                    etKeyword.setText(data.get(0));
                    etKeyword.setSelection(etKeyword.getText().length());
                }
            }

            private void setButtonNormal() {
                Global.vibrate();
                btnMic.setBackgroundResource(R.drawable.ic_mic_black_24dp);
            }
        });

        btnMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.vibrate();
                btnMic.setBackgroundResource(R.drawable.ic_mic_orange_24dp);

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                recognizer.startListening(intent);

                imm.hideSoftInputFromWindow(etKeyword.getWindowToken(), 0);
            }
        });

        Bundle extras = getIntent().getExtras();
        // The Bsn extra is optional, but the code calls getExtras() without a null check, so the
        // activity expects to be started with extras.
        if (extras.containsKey("Bsn")) bsn = extras.getString("Bsn");
        bid = bb.GetBibleID(bsn);
        if (bid <= 0) bid = bb.GetFirstBibleID();

        // A KW extra starts a search straight away using the bible chosen above.
        if (extras.containsKey("KW")) {
            etKeyword.setText(extras.getString("KW"));
            runSearch();
        }
    }

    @Override
    protected void onDestroy() {
        // The recognizer is released before the activity is torn down.
        recognizer.destroy();
        super.onDestroy();
    }

    private void showUI(String keyword) {
        tvMessage.setText(ctx.getString(R.string.msg_search_count) + searchResult.size());
        kwToken = bb.GetKeywordList(keyword);
        updateTableNow();

        // History is keyed by keyword, with the value "bsn|count"; showHisSearch splits it back on
        // the bar.
        searchHistory.writeRecord(keyword, bsn + "|" + searchResult.size());
    }

    private void updateTableNow() {
        // Posts to the UI thread so the refresh works whether the caller is the remote search
        // callback or UI code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                rvSearch.invalidate();
            }
        });
    }

    private void showHisSearch() {
        searchResult.clear();
        Map<String, String> recs = searchHistory.readRecords();
        for (Map.Entry<String, String> rec : recs.entrySet()) {
            String s[] = rec.getValue().split("\\|");
            // For example, a record "love" → "KJV|12" becomes the row ["love", "KJV", "12"].
            searchResult.add(new String[]{rec.getKey(), s[0], s[1]});
        }
        mode = 0;
        updateTableNow();
    }

    void runSearch() {
        String keyword = etKeyword.getText().toString();
        if (keyword == null || keyword.length() == 0) return;

        // Mode 2 lets the user setting pick between the remote and the database search.
        runSearch(keyword, 2);
        imm.hideSoftInputFromWindow(etKeyword.getWindowToken(), 0);
    }


    private void runSearch(String kw, int exec) {
        // A keyword of only spaces shows history instead of searching.
        if (kw.trim().length() == 0) {
            showHisSearch();
            return;
        }

        tvMessage.setText(R.string.msg_searching);
        searchResult.clear();
        mode = 1;
        // With exec 1 only the remote search runs, and only when it is enabled. With exec 0 only
        // the database search runs, and only when the remote one is disabled. If neither condition
        // holds, no search runs and the list stays cleared.
        switch (exec) {
            case 1:
                if (Global.usersetting.UseMPSSearch) runMPSSearch(kw);
                break;
            case 0:
                if (!Global.usersetting.UseMPSSearch) runDBSearch(kw);
                break;
            default:
                if (Global.usersetting.UseMPSSearch) runMPSSearch(kw);
                else runDBSearch(kw);
                break;
        }
    }

    /**
     * The reply arrives asynchronously. Until then searchResult stays empty from runSearch and the
     * message reads "searching".
     */
    private void runMPSSearch(final String kw) {
        Global.UserActionAsync("mpssearch", kw + "\t" + bsn + "\t1", new WebData.OnLoadFinish() {
            @Override
            public void finish(String response) {
                if (response.length() > 0) {
                    searchResult.clear();
                    mpsLikeToken.clear();
                    // Groups are separated by '#', each "tag|verse!tokens;verse!tokens..."
                    String groups[] = response.split("#");
                    for (String group : groups) {
                        try {
                            String groupParts[] = group.split("\\|");
                            if (groupParts.length > 1) {
                                // For example, group "2|Gen:1:1!light,dark" gives tag "2" and one
                                // entry; "light" and "dark" are added once each to mpsLikeToken.
                                String entries[] = groupParts[1].split(";");
                                for (String entry : entries) {
                                    String entryParts[] = entry.split("!");
                                    if (entryParts.length > 1) {
                                        for (String token : Arrays.asList(entryParts[1].split(","))) {
                                            if (!mpsLikeToken.contains(token)) mpsLikeToken.add(token);
                                        }
                                    }
                                    // "@2::Gen:1:1::" split on ':' drops trailing empty strings,
                                    // giving ["@2", "", "Gen", "1", "1"], so book, chapter and
                                    // verse sit at fields 2 to 4, as the adapter expects.
                                    String row = "@" + groupParts[0] + "::" + entryParts[0] + "::";
                                    searchResult.add(row.split(":"));
                                }
                            }
                        } catch (Exception ex) {
                            // A malformed group is reported, and its remaining entries are
                            // skipped; other groups still load.
                            Global.ReportException(ctx, ex);
                        }
                    }
                } else runDBSearch(kw);
                showUI(kw);
            }
        });
    }


    private void runDBSearch(String kw) {
        // Replaces the list object rather than filling it. The adapter reads the outer field on
        // each call, so it sees the new list.
        searchResult = bb.GetSearchVerses(bid, kw);
        showUI(kw);
    }

    class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ItemViewHolder> {
        String[] colorStr = null;

        SearchAdapter() {
            if (Global.userstyle != null) colorStr = Global.userstyle.SearchTagColors;
            // Fewer than six configured colours falls back to this six-colour default.
            if (colorStr == null || colorStr.length < 6)
                colorStr = new String[]{"FFFF00", "FF00FF", "00FFFF", "FFFF44", "FF44FF", "44FFFF"};

        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rvitem_contentverse, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            final String item[] = searchResult.get(position);

            // Field 1 is the bible short name only for history rows; only case 0 uses this id.
            final int historyBid = bb.GetBibleID(item[1]);
            String html = "";
            switch (mode) {
                case 0:
                    html = "" + MLCommon.htmlFontStyleColor(item[0], Global.userstyle.SearchVerseBLSColor);
                    html += MLCommon.htmlFontStyleColor(bb.GetBibleName(historyBid), Global.userstyle.ContentVerseTextColor);
                    html += MLCommon.htmlFontStyleColor(" (" + item[2] + ")", Global.userstyle.SearchVerseCountColor);
                    break;
                case 1:
                    String book = bb.GetBookName(bid, item[2]);
                    String bls = item[2] + ":" + item[3] + ":" + item[4];
                    html += MLCommon.htmlFontStyleColor(book + ":" + item[3] + ":" + item[4], Global.userstyle.SearchVerseBLSColor);
                    String verseText = "";

                    // Rows of 6 fields or fewer have no cached text yet. The split stops at 7
                    // fields, so a colon in the text stays in item[6].
                    if (item.length <= 6) {
                        verseText = bb.GetVerseContent(bid, bls);
                        // Cache the verse content in the row so it is not loaded again
                        searchResult.set(position, (StringUtils.join(item, ":") + "::" + verseText).split(":", 7));
                    } else
                        verseText = item[6];

                    List<String> allToken = new ArrayList<>(kwToken);
                    allToken.addAll(mpsLikeToken);
                    // Colours cycle by token index. With eight tokens and six colours, the seventh
                    // token reuses colorStr[0].
                    for (int i = 0; i < allToken.size(); i++)
                        verseText = verseText.replace(allToken.get(i), "<font color=#" + colorStr[i % colorStr.length] + ">" + allToken.get(i) + "</font>");

                    verseText += mpsLikeTag(item[0]);
                    // Removes the two-character sequence backslash-n from the text, not real
                    // newlines.
                    html += verseText.replace("\\n", "");
            }
            holder.tv_bc.setText(MLCommon.convertHTML(html));
            holder.tv_bc.setGravity(Gravity.START);
            holder.tv_bc.setTextSize(Global.userstyle.ContentVerseFontSize);
            holder.tv_bc.setTextColor(Global.userstyle.ContentVerseTextColor);
            holder.tv_bc.setBackgroundColor(Global.userstyle.ContentVerseBackColor);

            holder.tv_bc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (mode) {
                        case 0:
                            // Tapping a history row reruns that keyword. The text change does not
                            // trigger history, because the text is not empty.
                            etKeyword.setText(item[0]);
                            runSearch();
                            break;
                        case 1:
                            try {
                                Bundle b = new Bundle();
                                b.putInt("Bid", bid);
                                b.putString("Book", item[2]);
                                b.putInt("Chap", Integer.parseInt(item[3]));
                                b.putInt("Verse", Integer.parseInt(item[4]));
                                Intent intent = new Intent();
                                intent.putExtras(b);
                                // The caller receives Bid, Book, Chap and Verse through the result
                                // intent.
                                setResult(Activity.RESULT_OK, intent);
                                Global.vibrate();
                                // finish() only schedules the close, so the study counter update
                                // below still runs.
                                finish();

                                // Remote rows carry "@tag" in field 0. A non-numeric value throws,
                                // which the catch below reports, after the result has already been
                                // set.
                                int id = Integer.parseInt(item[0].replace("@", ""));
                                if (id > 0)
                                    bb.UpdateUserStudyData(id, "data2=data2+1");
                            } catch (Exception e) {
                                Global.ReportException(ctx, e);
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return searchResult.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            View v;
            TextView tv_bc;

            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                v = itemView;
                tv_bc = itemView.findViewById(R.id.tv_bc);
            }
        }
    }

    String mpsLikeTag(String sid) {
        String tagColors[] = Global.userstyle.MPSLikeTagColors;
        final String danger = "DD8888", very = "DD8800", like = "DD88AA";
        // Index 0 is a placeholder, so tag numbers can index this array and msg directly.
        if (tagColors == null || tagColors.length < 4) tagColors = new String[]{"", like, danger, very};
        int msg[] = new int[]{0, R.string.msg_search_mpssame, R.string.msg_search_mpslike, R.string.msg_search_mpssimilar};
        try {
            if (sid.startsWith("@")) {
                int idx = Integer.parseInt(sid.substring(1));
                if (idx > 0) return "  <font color=#" + tagColors[idx] + ">[" + ctx.getString(msg[idx]) + "]</font>";
            }
        } catch (Exception e) {
            Global.ReportException(ctx, e);
        }
        return "";
    }
}
