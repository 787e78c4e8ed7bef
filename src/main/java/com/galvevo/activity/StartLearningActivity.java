/*
 * Runs a word-reading practice screen. It loads rows from the local words_list table, builds one
 * FragmentLearning page per row in a ViewPager, and lets the user hold a button to record their
 * pronunciation of the current word. When the button is released, a background thread turns the
 * recording into text with OtherUtils.turnWordToString and posts it to a server with the token and
 * the current word. The reply's status, routed through mHandler, decides whether the page shows a
 * correct or a retry message and whether the in-memory lists and the database row are updated. The
 * lists words, hasReads and flages share indexes with the pages, and initFragmentList sizes
 * parseWord and isTranslate from them, so message 0 must run before any page or recording code
 * uses those arrays. A second handler, sHandler, repaints a volume meter while recording.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.fragment.FragmentLearning;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.PermissionUtils;
import com.galvevo.util.RecordUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.NoslideSeekbar;
import com.galvevo.view.ZoomOutPageTransformer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Serves as the click listener for the return layout and the touch listener for the record button,
 * so onClick and onTouch each switch on the event they receive.
 */
public class StartLearningActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener {


    private TextView tv_surplus;
    private NoslideSeekbar seekbar;
    private ViewPager vp_learning;
    private Button btn_readWord;
    private ImageView iv_volume;
    private LinearLayout ll_record;

    private MyPagerAdapter adapter;
    private ArrayList<Fragment> fragments;
    //录音信息
    private String recordPath = Constants.RECORDS_FILE_PATH + "/audioword.amr";
    /**
     * Holds the recognition result as array text; WordThread writes it and message 1 reads it. It
     * starts as "[]", which the cleanup in message 1 reduces to an empty string.
     */
    private String translates = "[]";
    private RecordUtils mRecorduUtil;

    private String token;
    /**
     * Stores the cleaned recognition text for each page, at the page's index, so message 4 can
     * show it again when the user comes back to that page.
     */
    private String[] parseWord;
    /**
     * Holds the status from the last server reply; the HTTP callback sets it before it sends
     * message 1.
     */
    private String myStatus;
    /**
     * Holds one flag per page, which WordThread sets and clears around the conversion step for
     * that page.
     */
    private boolean[] isTranslate;

    private SqlDBHelper helper;
    private SQLiteDatabase db;
    /**
     * The lists words, hasReads and flages run in parallel, filled from columns 1, 2 and 3 of
     * words_list in query order; one index refers to the same page in all three lists.
     */
    private ArrayList<String> words;
    private ArrayList<String> hasReads;
    private ArrayList<String> flages;
    /**
     * read and flag hold columns 2 and 3 of the row that matches the selected page; onPageSelected
     * captures them just before it posts message 4.
     */
    private String read = "";
    private String flag = "";
    /**
     * Index of the selected page; the message handlers and translateWord use it to find the page
     * that is being graded.
     */
    private int currentPosition = 0;

    private PermissionUtils.PermissionGrant mPermissionGrant = requestCode -> {
    };
    String status = "";
    /**
     * Handles messages on the main thread: 0 builds the pages, 1 applies a server verdict, 2
     * restores the page after a failed request, 3 shows the loading state while recognition runs,
     * and 4 shows a page's saved result again.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // Sent by getWordsFromDatabase once it has read the last row, so pages are built
                // only when the table has at least one row.
                case 0:
                    try {
                        initFragmentList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    //解析得到的单词
                    vp_learning.setOnTouchListener(((v, event) -> false));

                    FragmentLearning item = (FragmentLearning) adapter.getItem(currentPosition);
                    if (item != null) {
                        item.tv_audioText.findViewById(R.id.tv_audioText);
                        item.tv_wordParse.findViewById(R.id.tv_wordParse);
                        item.gif_loading.findViewById(R.id.gif_loading);
                        // For example, ["hi","","yo"] becomes "hi","","yo", then hi,,yo, then
                        // hi,yo after repeated commas are collapsed and edge commas trimmed, and
                        // finally one line per word: hi and yo.
                        String result = translates.replace("[", "").replace("]", "");
                        result = result.replace("\"", "").replaceAll(",{2,}", ",").replaceAll("^,|,$", "");
                        result = result.replace(",", "\n");

                        // Status "1" means a wrong reading, "0" a correct one and "99" sends the
                        // user to login; onSuccess forwards only these three values here.
                        switch (myStatus) {
                            case "1":
                                vp_learning.setOnTouchListener(((v, event) -> false));
                                item.tv_audioText.setText("朗读错误:尝试再读一次吧");
                                item.tv_audioText.setVisibility(View.VISIBLE);
                                item.gif_loading.setVisibility(View.GONE);
                                item.tv_audioText.setTextColor(Color.parseColor("#ff5d68"));
                                // Removing the entry and adding it back at the same index replaces
                                // it without changing list size or order; flag "1" marks the word
                                // as attempted.
                                hasReads.remove(currentPosition);
                                flages.remove(currentPosition);
                                flages.add(currentPosition, "1");
                                hasReads.add(currentPosition, "false");
                                try {
                                    // Writes the verdict to the database row for this word, so the
                                    // result is still there the next time the list is loaded.
                                    updateDataBase(currentPosition, "false");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "0":
                                item.tv_audioText.setText("朗读正确!真棒！");
                                item.tv_audioText.setVisibility(View.VISIBLE);
                                item.gif_loading.setVisibility(View.GONE);
                                item.tv_audioText.setTextColor(Color.parseColor("#20C993"));
                                hasReads.remove(currentPosition);
                                flages.remove(currentPosition);
                                flages.add(currentPosition, "1");
                                hasReads.add(currentPosition, "true");
                                try {
                                    updateDataBase(currentPosition, "true");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                // Status "99" finishes every activity tracked by ManageUtil and
                                // opens LoginActivity; the return skips the result text below.
                                if(myStatus.equals("99")){
                                    ManageUtil.finishAll();
                                    Intent intent = new Intent(StartLearningActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    return;
                                }else{
                                    ToastUtil.showCenter(StartLearningActivity.this, "Frequently,please try again. ^_^");
                                }
                                break;
                        }
                        item.tv_wordParse.setText("以下为系统识别语音的结果：\n" + result);
                        // Saved per page so that message 4 shows this recognition text again after
                        // the user swipes away and back.
                        parseWord[currentPosition] = result;
                    }
                    break;
                case 2:
                    //服务请求失败
                    vp_learning.setOnTouchListener(((v, event) -> false));
                    // Handles a failed or unusable reply: it hides the spinner and shows the text
                    // view again, leaving the earlier result text in place.
                    FragmentLearning item2 = (FragmentLearning) adapter.getItem(currentPosition);
                    if (item2 != null) {
                        item2.tv_audioText.findViewById(R.id.tv_audioText);
                        item2.gif_loading.findViewById(R.id.gif_loading);
                        item2.tv_audioText.setVisibility(View.VISIBLE);
                        item2.gif_loading.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    // A touch listener that returns true consumes touches on the ViewPager, so the
                    // page cannot change while recognition for it is still pending.
                    vp_learning.setOnTouchListener(((v, event) -> true));
                    FragmentLearning item3 = (FragmentLearning) adapter.getItem(currentPosition);
                    if (item3 != null) {
                        item3.tv_audioText.findViewById(R.id.tv_audioText);
                        item3.gif_loading.findViewById(R.id.gif_loading);
                        item3.tv_audioText.setVisibility(View.GONE);
                        item3.gif_loading.setVisibility(View.VISIBLE);
                    }
                    break;
                case 4:
                    // Sent from onPageSelected, which filled read and flag from the database row
                    // at this page's index.
                    String parseWord = StartLearningActivity.this.parseWord[currentPosition];
                    FragmentLearning item1 = (FragmentLearning) adapter.getItem(currentPosition);
                    if (item1 != null) {
                        item1.tv_audioText.findViewById(R.id.tv_audioText);
                        item1.tv_wordParse.findViewById(R.id.tv_wordParse);
                        // A row read as "false" whose flag is "0" shows a blank line; any other
                        // flag shows the red retry text. Any other read value shows the green
                        // success text.
                        if (read.equals("false")) {
                            if(flag.equals("0")){
                                item1.tv_audioText.setText(" ");
                            }else{
                                item1.tv_audioText.setText("朗读错误:尝试再读一次吧");
                            }
                            item1.tv_audioText.setTextColor(Color.parseColor("#ff5d68"));
                        } else {
                            item1.tv_audioText.setText("朗读正确!真棒!");
                            item1.tv_audioText.setTextColor(Color.parseColor("#20C993"));
                        }
                        // An empty saved result hides the heading entirely instead of showing it
                        // with nothing under it.
                        item1.tv_wordParse.setText(parseWord.equals("") ? "" : "以下为系统识别语音的结果：\n" + parseWord);
                    }
                    break;
            }
        }

        ;
    };
    /**
     * Time of the last ACTION_DOWN in milliseconds, reset to 0 after each release or cancel;
     * onTouch uses it to measure how long the button was held.
     */
    private long firstTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_start_learning);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        //设置屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1){
            ManageUtil.protectApp(this);
        }
        // This helper opens every database read and write in the class.
        helper = Constants.createSqlHelperAndRequestPower(this);

        PreferencesService mService = new PreferencesService(this);
        // The token from preferences is sent with each upload in upRecordToService.
        token = (String) mService.getPreferences().get("token");
        mRecorduUtil = new RecordUtils();
        CheckState.check99(StartLearningActivity.this, HomeActivity.token);
        // Any exception stops the remaining steps. Message 0 from getWordsFromDatabase is handled
        // on the main loop only after onCreate returns, so the pages are built after setListener
        // has attached the page listener.
        try {
            Constants.verifyStoragePermissions(this);
            Constants.createFileDirc();
            initViews();
            getWordsFromDatabase();
            setListener();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Android6.0权限适配
        PermissionUtils.requestPermission(this, 0, mPermissionGrant);

    }

    //Android6.0权限适配
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    /**
     * Runs a "select distinct *" over words_list and fills the three parallel lists. An empty
     * table posts no message, so fragments stays null and onPageSelected returns early.
     */
    private void getWordsFromDatabase() throws Exception {
        words = new ArrayList<>();
        hasReads = new ArrayList<>();
        flages = new ArrayList<>();
        db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select distinct * from words_list", null);

        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                // Columns are read by position; column 0 is skipped.
                String word = cursor.getString(1);
                String readWord = cursor.getString(2);
                String flage = cursor.getString(3);
                words.add(word);
                hasReads.add(readWord);
                flages.add(flage);
                // The check on the last row makes sure message 0 is posted once, after every row
                // has been added.
                if (cursor.isLast()) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            }
        }
        cursor.close();
        db.close();
    }

    /**
     * Matches rows by word text, so every row with the same word gets the new flag value and
     * content "1". The parameter shadows the field of the same name.
     */
    private void updateDataBase(int currentPosition, String flagValue) throws Exception {
        String word = this.words.get(currentPosition);
        db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("flag", flagValue);
        values.put("content", "1");
        db.update("words_list", values, "word=?", new String[]{word});
        db.close();
    }

    private void setListener() throws Exception {
        vp_learning.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onPageSelected(int position) {
                // currentPosition is set before the guard. When no pages exist, the return leaves
                // the method and skips the counter updates below.
                currentPosition = position;
                try {
                    if (fragments == null || fragments.size() <= 0) {
                        return;
                    }
                    //查询数据的对应的数据
                    db = helper.getReadableDatabase();
                    // Reads the whole table again and picks the row whose cursor position equals
                    // the page index. This depends on the query returning rows in the same order
                    // as when the pages were built.
                    Cursor cursor = db.rawQuery("select distinct * from words_list", null);
                    if (cursor.getCount() != 0) {
                        while (cursor.moveToNext()) {
                            int pos = cursor.getPosition();
                            if (pos == currentPosition) {
                                read = cursor.getString(2);
                                flag=cursor.getString(3);
                                android.os.Message msg = new android.os.Message();
                                msg.what = 4;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                    cursor.close();
                    db.close();
                } catch (Exception e) {
                    ToastUtil.show(StartLearningActivity.this,"发生了一些问题");
                }
                // Shows how many pages remain after this one: with 10 pages at position 3 it shows
                // "6", and the seekbar is set to 4 out of 10.
                tv_surplus.setText("" + (fragments.size() - currentPosition - 1));
                seekbar.setProgress(currentPosition + 1);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });
    }

    @SuppressLint("SetTextI18n")
    private void initFragmentList() throws Exception {
        // Each page receives its word, index, read value and flag as fragment arguments taken from
        // the parallel lists.
        fragments = new ArrayList<>();
        for (int i = 0, len = words.size(); i < len; i++) {
            FragmentLearning fragment = new FragmentLearning();
            Bundle bundle = new Bundle();
            bundle.putString("words", words.get(i));
            bundle.putInt("currentPosition", i);
            bundle.putString("read", hasReads.get(i));
            bundle.putString("flag", flages.get(i));
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        //初始化解析单词数组大小
        parseWord = new String[words.size()];
        isTranslate = new boolean[words.size()];
        for (int i = 0, len = parseWord.length; i < len; i++) {
            parseWord[i] = "";
        }
        // Sets the starting counters: with 10 words the remaining count is "9" and the seekbar
        // shows 1 out of 10.
        tv_surplus.setText("" + (fragments.size() - 1));
        seekbar.setMax(fragments.size());
        seekbar.setProgress(1);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        vp_learning.setAdapter(adapter);
        vp_learning.setPageTransformer(true, new ZoomOutPageTransformer());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() throws Exception {
        tv_surplus = (TextView) findViewById(R.id.tv_surplus);
        seekbar = (NoslideSeekbar) findViewById(R.id.sb_learning);
        vp_learning = (ViewPager) findViewById(R.id.vp_learning);
        RelativeLayout iv_returnStart = (RelativeLayout) findViewById(R.id.iv_returnStart);
        btn_readWord = (Button) findViewById(R.id.btn_readWord);
        iv_volume = (ImageView) findViewById(R.id.iv_volume);
        ll_record = (LinearLayout) findViewById(R.id.ll_record);

        // The volume meter stays hidden until a recording actually starts in onTouch.
        ll_record.setVisibility(View.GONE);

        iv_returnStart.setOnClickListener(this);
        btn_readWord.setOnTouchListener(this);
    }

    /**
     * 单词页面适配器
     */
    class MyPagerAdapter extends FragmentStatePagerAdapter {
        FragmentManager fm;

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }

        @Override
        public Fragment getItem(int currentPosition) {
            return fragments.get(currentPosition);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public float getPageWidth(int position) {
            return (1f);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // The back key stops any recording in progress and returns result 0 through resultData;
        // all other keys use the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mRecorduUtil.stopRecord();
            resultData();
            finish();
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private void upRecordToService(String data) {

        // data is inserted without quoting, so it must already be JSON: the array text ["hi"]
        // becomes {"word":["hi"]}.
        String analysis = "{\"word\":" + data + "}";
        // The word comes from the ViewPager's current item, which cannot change while message 3
        // blocks swiping.
        String word = words.get(vp_learning.getCurrentItem());
        RequestParams params = new RequestParams("https://learning.example/app/submitStrWords");
        // Connect and read timeouts of 3000 ms each; a timeout reaches onError, which sends
        // message 2.
        params.setConnectTimeout(3000);
        params.setReadTimeout(3000);
        params.addBodyParameter("token", token);
        params.addBodyParameter("word", word);
        params.addBodyParameter("analysis", analysis);

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onCancelled(Callback.CancelledException arg0) {
            }

            @Override
            public void onError(Throwable ex, boolean arg1) {
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // A reply without "status" gives "". "0", "1" and "99" are forwarded to message
                    // 1; any other status sends message 2, which restores the page.
                    myStatus = obj.has("status") ? obj.getString("status") : "";
                    if (myStatus.equals("1") || myStatus.equals("0") || myStatus.equals("99")) {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Maps a volume level from 0 to 7 to a meter image: 0 and 1 share the first image and 6 and 7
     * share the last. Any other level leaves bitmap null, which clears the image.
     */
    private void updateVolume(int volume){
        Bitmap bitmap = null;
        switch (volume) {
            case 0:
            case 1:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p0, getApplicationContext());
                break;
            case 2:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p1, getApplicationContext());
                break;
            case 3:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p2, getApplicationContext());
                break;
            case 4:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p3, getApplicationContext());
                break;
            case 5:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p4, getApplicationContext());
                break;
            case 6:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p5, getApplicationContext());
                break;
            case 7:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p5, getApplicationContext());
                break;
            default:
                break;
        }
        iv_volume.setImageBitmap(bitmap);

    }

    /**
     * Each message's what field carries the volume level itself, not a message code.
     */
    @SuppressLint("HandlerLeak")
    Handler sHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            int mVolume = msg.what;
            updateVolume(mVolume);
        }
    };
    //更新语音控件状态
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {

            // If getVolume throws, the level stays 0 and the meter shows its lowest image.
            int mVolume = 0;
            try {
                mVolume = mRecorduUtil.getVolume();
            } catch (Exception e) {
                e.printStackTrace();
            }
            android.os.Message volumeMessage = new android.os.Message();
            volumeMessage.what = mVolume;
            sHandler.sendMessage(volumeMessage);

            // The first run is posted on sHandler from onTouch. After that it
            // reschedules itself on sHandler every 100 ms until ACTION_UP or ACTION_CANCEL
            // removes the pending post.
            sHandler.postDelayed(mPollTask, 100);
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_returnStart:
                resultData();
                break;

            default:
                break;
        }
    }

    /**
     * Returns the extra "result" = 0 with RESULT_OK to the caller and closes the screen.
     */
    private void resultData() {
        Intent intent = new Intent();
        intent.putExtra("result", 0);
        setResult(RESULT_OK,intent);
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded before startRecord, so a release still measures the hold time even when
                // recording failed to start.
                firstTime = System.currentTimeMillis();
                //Touch down code
                btn_readWord.setText("松开结束");
                btn_readWord.setBackgroundResource(R.drawable.selector_pre1);
                try {
                    mRecorduUtil.startRecord();
                } catch (Exception e) {
                    ToastUtil.show(getApplicationContext(), "请授予录音权限");
                    break;
                }

                // The meter is shown and polling starts only when the recorder reports that it is
                // recording.
                if (mRecorduUtil.isRecording()) {
                    ll_record.setVisibility(View.VISIBLE);
                    sHandler.post(mPollTask);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                btn_readWord.setBackgroundResource(R.drawable.selector_pre);
                btn_readWord.setText("按住录音");
                sHandler.removeCallbacks(mPollTask);
                ll_record.setVisibility(View.GONE);
                mRecorduUtil.stopRecord();
                firstTime = 0;
                break;
            case MotionEvent.ACTION_UP:
                try {
                    long secondTime = System.currentTimeMillis();
                    //Touch up code
                    btn_readWord.setBackgroundResource(R.drawable.selector_pre);
                    btn_readWord.setText("按住录音");
                    sHandler.removeCallbacks(mPollTask);
                    ll_record.setVisibility(View.GONE);
                    mRecorduUtil.stopRecord();
                    // Holds under 200 ms are ignored without a message, holds from 200 to 499 ms
                    // show a "too short" toast, and holds of 500 ms or more are sent for
                    // recognition. For example, a press at 1000 ms and a release at 1350 ms gives
                    // 350, so the toast is shown.
                    if (secondTime - firstTime < 500) {
                        if (secondTime - firstTime < 200) {
                            firstTime = 0;
                            return true;
                        } else {
                            ToastUtil.show(this, "录音太短");
                            firstTime = 0;
                            return true;
                        }
                    } else {
                        firstTime = 0;
                        // Starts recognition on a background thread, then message 3 shows the
                        // loading animation and blocks swiping until message 1 or 2 arrives.
                        translateWord(recordPath);
                        android.os.Message message = new android.os.Message();
                        message.what = 3;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Returning true consumes the press, so the button keeps receiving the rest of the
        // gesture, including the ACTION_UP that stops recording.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes any pending volume poll so that mPollTask stops rescheduling itself once the
        // screen is gone.
        sHandler.removeCallbacks(mPollTask);
        super.onDestroy();
    }

    /**
     * Captures the page index at the moment of release and passes it to a new thread, so the
     * conversion works on the isTranslate slot for that page.
     */
    private void translateWord(String path) {
        int position = currentPosition;
        Runnable run = new WordThread(path, position);
        Thread thread = new Thread(run);
        thread.start();
    }

    private class WordThread implements Runnable {
        private String path;
        private int position;

        WordThread(String path, int position) {
            this.path = path;
            this.position = position;
        }
        @Override
        public void run() {
            // When the slot is false, the loop body runs once, because it sets the slot to true.
            // The check below then clears the slot, so a later recording of the same page converts
            // again, and uploads the text through upRecordToService.
            while (!isTranslate[position]) {
                translates = OtherUtils.turnWordToString(path);
                isTranslate[position] = true;
            }
            if (isTranslate[position]) {
                isTranslate[position] = false;
                upRecordToService(translates);
            }

        }
    }
}
