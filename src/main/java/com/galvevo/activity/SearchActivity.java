/*
 * Looks up a typed English word on a remote service, shows its phonetics and explanation, saves
 * each shown word to a local "words" table as history, and can play the word aloud from a streamed
 * audio URL. A tap on the search icon or on a history row calls postRequestArray. Its callback
 * fills a fresh wordBeans list and posts message 1 to mHandler, whose handleMessage runs
 * showWordDetail to show the first bean and insert it into the table. showListView reads the table
 * back into wordBeans, and setAdapter turns that into list rows. iv_searching is hidden while a
 * request is pending and shown again when the reply message arrives, and history taps check that
 * visibility.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.SearchAdapter;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.WordBean;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.CheckIntent;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SearchActivity extends Activity implements android.media.MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Holds the "status" field of the latest successful reply, or "" when that reply has no such
     * key; onError leaves it unchanged, and handleMessage compares it with "99".
     */
    private String status = "";
    //处理后台查询结果
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // For "99" every activity registered with ManageUtil is finished and the login
                    // screen is started, but there is no return, so the detail view below is still
                    // filled.
                    if (status.equals("99")) {
                        ManageUtil.finishAll();
                        Intent intent = new Intent(SearchActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    // Making the icon visible again allows both a new search tap and history taps,
                    // which return early while it is hidden.
                    iv_searching.setVisibility(View.VISIBLE);
                    showWordDetail();//先设置显示布局
                    break;
            }
        }
    };

    private SearchAdapter adapter;
    private MediaPlayer mediaPlayer;
    private SqlDBHelper helper;
    /**
     * Shared by showListView (history rows) and postRequestArray (the reply list); showWordDetail
     * reads whichever list was assigned last.
     */
    private ArrayList<WordBean> wordBeans;
    private SQLiteDatabase db;
    private PreferencesService mService;
    private EditText et_search;
    private ImageView iv_readWord;
    private ImageView iv_searching;
    private ImageView iv_deleteText;
    private ListView lv_search;
    private TextView tv_word;
    private TextView tv_phon;
    private TextView tv_detail;
    private RelativeLayout rl_tips;
    private LinearLayout ll_detail;
    private LinearLayout ll_word;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_search);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        // Registering here is what lets ManageUtil.finishAll in mHandler close this screen too.
        ManageUtil.addActivity(this);
        mService = new PreferencesService(this);
        //检测是否为99状态
        CheckState.check99(this, HomeActivity.token);
        // helper has to exist before showListView below, which opens the database through it.
        helper = Constants.createSqlHelperAndRequestPower(SearchActivity.this);
        initViews();//初始化控件
        // Runs after initViews because it fills lv_search.
        showListView();
    }

    private void set_ivDeleteText_OnClick() {
        // Setting empty text also fires afterTextChanged, which hides the delete icon and reloads
        // the history from the database.
        iv_deleteText.setOnClickListener(arg0 -> {
            et_search.setText(""); //输入框记录清除
            lv_search.setVisibility(View.VISIBLE);
            ll_detail.setVisibility(View.GONE);
        });

    }

    /**
     * Fills the history list. Each word is kept with its own detail, and a word already listed is
     * not listed again, so two words with the same detail both stay.
     */
    private void setAdapter() {
        ArrayList<String> words = new ArrayList<>();
        ArrayList<String> detail = new ArrayList<>();
        for (int i = 0; i < wordBeans.size(); i++) {
            if (!words.contains(wordBeans.get(i).getWord())) {
                words.add(wordBeans.get(i).getWord());
                detail.add(wordBeans.get(i).getDetail());
            }
        }
        ArrayList<WordBean> newWordBean = new ArrayList<>(); //重新构建一个list
        // Walking backwards puts the last row read at the top. Rows a, b, a give words [a, b] with
        // a's first detail, then the list b, a.
        for (int i = words.size() - 1; i >= 0; i--) {
            WordBean bean = new WordBean();
            bean.setWord(words.get(i));
            bean.setDetail(detail.get(i));//获取单词详情
            newWordBean.add(bean);
        }
        // With no history no adapter is created, so adapter stays as it was, null if it was never
        // set.
        if (newWordBean.size() > 0) {
            adapter = new SearchAdapter(this, newWordBean);
            lv_search.setAdapter(adapter); //填到列表中
        }
    }

    /**
     * 去掉ArrayList中重复元素
     */
    public static void removeDuplicate(ArrayList<String> list) {
        // LinkedHashSet keeps the first occurrence of each string in its original order, so ["a",
        // "b", "a"] becomes ["a", "b"].
        Set<String> set = new LinkedHashSet<>();
        set.addAll(list);
        list.clear();
        list.addAll(set);
    }

    //显示单词详情
    @SuppressLint("SetTextI18n")
    private void showWordDetail() {
        lv_search.setVisibility(View.GONE);
        ll_detail.setVisibility(View.VISIBLE);
        ll_word.setVisibility(View.VISIBLE);

        // Only index 0 is shown. The list is empty after onError or when parsing the reply threw,
        // which leads to the "Not found" branch.
        if (wordBeans.size() > 0) {
            //详细解析过程在postRequestArray
            String word = wordBeans.get(0).getWord();
            String phon = wordBeans.get(0).getPhon();
            String detail = wordBeans.get(0).getDetail();
            tv_word.setText(word);
            tv_phon.setText(phon);
            tv_detail.setText(detail);
            iv_readWord.setVisibility(View.VISIBLE);
            // Each shown result is added as a new row, so searching a word twice stores two rows;
            // setAdapter collapses them to one history entry.
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("word", word);
            values.put("content", detail);
            db.insert("words", null, values);
            // Closed straight after the insert; showListView opens its own connection later.
            db.close();

        } else {
            tv_word.setText("Not found");
            tv_phon.setText("");
            tv_detail.setText("");
            iv_readWord.setVisibility(View.INVISIBLE);
        }
    }

    //请求后台词语
    private void postRequestArray(final String word) {
        // A new list for each request, filled only by its own reply, so the handler never shows a
        // result from an earlier search.
        final ArrayList<WordBean> list = new ArrayList<>();
        wordBeans = list;
        RequestParams params = new RequestParams("https://api.wordapp.example/app/gainWords");
        params.addBodyParameter("word", word);
        // The token is read from preferences as an Object and cast, so a non-String value there
        // throws ClassCastException.
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Anim.stopAnim();
                try {
                    JSONObject obj = new JSONObject(result);
                    WordBean bean = new WordBean();
                    status = obj.has("status") ? obj.getString("status") : ""; //有些返回值没有这个status改成这个状态
                    String en = obj.getString("en_pro"); //英式发音
                    String us = obj.getString("us_pro");//美式发音
                    String array = obj.getString("explain");//解释
                    // "explain" is read as a string holding a JSON array, so it is parsed a second
                    // time here.
                    JSONArray jsonArray = new JSONArray(array);
                    String detail = "";
                    // Each entry adds prop, then content, then a newline. For example,
                    // [{"prop":"n.","content":"apple"}] gives "n.apple\n".
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject job = (JSONObject) jsonArray.get(j);
                        String prop = job.getString("prop");
                        String content = job.getString("content");
                        detail += prop + content + "\n";
                    }
                    bean.setWord(word);
                    bean.setPhon(en + "  " + us);
                    bean.setDetail(detail);
                    // Reached only if every key above was present; a missing key throws a
                    // JSONException, which is printed, and the list stays empty.
                    list.add(bean);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Sent whether or not parsing worked, so the search icon is restored and the
                // detail view always updates.
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The list for this request stays empty, so the message leads to "Not found".
                ToastUtil.show(SearchActivity.this, "松松尽力了，还是找不到");
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    InputFilter emojiFilter = new InputFilter() {

        // Matches one character from any of three ranges; the first two are written as UTF-16
        // surrogate pairs so that they match supplementary characters.
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Searches the whole inserted source, so one matching character rejects the entire
            // insertion, pasted text included.
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                ToastUtil.show(getApplicationContext(), "不支持输入表情");
                // Per the InputFilter contract, "" drops the inserted text, and null below keeps
                // it unchanged.
                return "";
            }
            return null;
        }

    };

    private void initViews() {
        iv_searching = (ImageView) findViewById(R.id.iv_search);
        RelativeLayout iv_return = (RelativeLayout) findViewById(R.id.iv_returnSearch);
        lv_search = (ListView) findViewById(R.id.lv_search);
        iv_deleteText = (ImageView) findViewById(R.id.iv_deleteText);
        iv_readWord = (ImageView) findViewById(R.id.iv_readWord);
        et_search = (EditText) findViewById(R.id.et_searchWord);
        rl_tips = (RelativeLayout) findViewById(R.id.rl_tips);
        ll_detail = (LinearLayout) findViewById(R.id.ll_showDetail);
        ll_word = (LinearLayout) findViewById(R.id.ll_word);
        tv_word = (TextView) findViewById(R.id.tv_word);
        tv_phon = (TextView) findViewById(R.id.tv_phon);
        tv_detail = (TextView) findViewById(R.id.tv_detail);
        // setFilters replaces the filter array, so any filters set on the field before this point
        // no longer apply.
        et_search.setFilters(new InputFilter[]{emojiFilter});
        // Starting state: tips shown, history and detail hidden; the focus listener later swaps
        // tips and history.
        lv_search.setVisibility(View.GONE);
        rl_tips.setVisibility(View.VISIBLE);
        //单词的详情
        ll_detail.setVisibility(View.GONE);
        ll_word.setVisibility(View.GONE);

        iv_return.setOnClickListener(v -> finish());

        iv_searching.setOnClickListener(v -> {
            // Empty input sends nothing; hiding the icon blocks a second request until the reply
            // message shows it again.
            if (!et_search.getText().toString().equals("")) {
                iv_searching.setVisibility(View.INVISIBLE);
                rl_tips.setVisibility(View.GONE);
                String word = et_search.getText().toString();
                postRequestArray(word);
            }
        });

        iv_readWord.setOnClickListener(v -> {
            // Re-enabled by onCompletion or by the failure and no-network paths in
            // requestWordRead.
            iv_readWord.setEnabled(false); //听单词的时候就不让在听别的单词
            // Reads the word from the detail view, not from the input field, so it speaks the word
            // last shown.
            requestWordRead(tv_word.getText().toString());
        });
        set_eSearch_TextChanged();
        set_ivDeleteText_OnClick();

        lv_search.setOnItemClickListener((parent, view, position, id) -> {
            // Ignores row taps while a request is pending.
            if (iv_searching.getVisibility() != View.VISIBLE) {
                return;
            }
            iv_searching.setVisibility(View.INVISIBLE);
            WordBean bean = adapter.getItem(position);
            String word = bean.getWord();
            postRequestArray(word); //进入搜索部分
            // The non-empty text only shows the delete icon through afterTextChanged; it starts no
            // second request.
            et_search.setText(word);
        });

    }

    private void requestWordRead(String word) {
        // The word is URI-encoded so spaces and symbols survive inside the query string.
        String url = "http://tts.baidu.com/text2audio?idx=1&tex="
                + Uri.encode(word)
                + "&cuid=baidu_speech_demo&cod=2&lan=en&ctp=1&pdt=1&spd=3&per=0&vol=9&pit=5";
        // A new player for every tap with a network. onCompletion releases it after one playback.
        boolean isInternet = CheckIntent.isNetworkAvailable(this);
        if (isInternet) {
            // The field is overwritten on each call; the disabled button keeps a second player
            // from starting before onCompletion releases this one.
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url); //设置下载源
                mediaPlayer.prepareAsync();//分配空间准备播放
                mediaPlayer.setOnPreparedListener(this);//设置准备完毕监听器
                mediaPlayer.setOnCompletionListener(this);//设置播放完毕监听器
            } catch (Exception e) {
                e.printStackTrace();
                // If setDataSource or prepareAsync throws, the player is released and the button
                // re-enabled, so the user can try again.
                mediaPlayer.release();
                mediaPlayer = null;
                iv_readWord.setEnabled(true);
            }
        } else {
            iv_readWord.setEnabled(true);
            ToastUtil.show(this, R.string.not_net);
        }

    }

    private void set_eSearch_TextChanged() {
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text shows the history again and reloads it, so words saved by
                // showWordDetail since the last load appear.
                String tmp = s.toString();
                if (tmp.length() == 0) { //检测输入是否为空
                    lv_search.setVisibility(View.VISIBLE);//是就继续展示listView
                    ll_detail.setVisibility(View.GONE); //单词详情不展示
                    iv_deleteText.setVisibility(View.GONE);//删除按钮隐藏
                    showListView();//再次加载listView里面的单词
                } else {
                    iv_deleteText.setVisibility(View.VISIBLE); //当输入文本时，才显示删除按钮
                }
            }

        });

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // The Send action or an Enter key is consumed by returning true and keeps focus;
                // it does not start a search.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    et_search.requestFocus();//保持输入框焦点
                    flag = true;
                }
                return flag;
            }
        });
        et_search.setOnFocusChangeListener((v, hasFocus) -> {
            // With focus the history replaces the tips; without focus the tips come back.
            if (hasFocus) {
                rl_tips.setVisibility(View.GONE);
                lv_search.setVisibility(View.VISIBLE);
            } else {
                rl_tips.setVisibility(View.VISIBLE);
                lv_search.setVisibility(View.GONE);
            }
        });
    }

    private void showListView() {
        // A fresh list replaces wordBeans, so the history reload discards any reply list.
        wordBeans = new ArrayList<>();
        db = helper.getReadableDatabase();//读取数据库文件
        // "distinct *" removes only rows equal in every column. Values are read by position 1 and
        // 2, so word and content must stay at those column positions.
        Cursor cursor = db.rawQuery("select distinct * from words", null);
        if (!(cursor.getCount() == 0)) { //查询到相关查询条件的数据
            while (cursor.moveToNext()) {
                WordBean bean = new WordBean();
                String word = cursor.getString(1);
                String detail = cursor.getString(2);
                bean.setWord(word);
                bean.setDetail(detail);
                //所有查过的单词都放在一个对象集合里面
                wordBeans.add(bean);
            }
        }
        cursor.close();//关闭游标
        db.close(); //关闭数据库
        // Called even when the table is empty; setAdapter then leaves the current adapter in
        // place.
        setAdapter();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the async prepare finishes.
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Re-enabled before releasing, so the button comes back even if release throws.
        iv_readWord.setEnabled(true);
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Releases a player that is still preparing or playing when the screen closes.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
