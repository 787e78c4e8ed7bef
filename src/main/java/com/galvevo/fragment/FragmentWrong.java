/*
 * Shows the user's wrong-word list from the server as a paged, expandable list, with each word's
 * phonetics and explanations fetched and its pronunciation played on request. postRequestData
 * posts the token with xUtils and takes the response's keys as words. loadBaseData then fills list
 * with up to 15 placeholder beans, each filled in later by a background detail request.
 * loadMoreData appends further batches of up to 15 when the list view asks for them. Worker
 * threads hand their results back through mHandler, which also refreshes the adapter and runs the
 * batch loading.
 */
package com.galvevo.fragment;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.adapter.ExpandAdapter;
import com.galvevo.entity.WordBean;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.CheckIntent;
import com.galvevo.util.HttpUtils;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.PagedListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 错词本
 */
public class FragmentWrong extends Fragment implements ExpandAdapter.Callback,MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener,PagedListView.ListViewLoadListener {

    /**
     * Token read once in onCreateView and sent with every detail request.
     */
    private String token;
    private PagedListView lv_today;
    /**
     * Words taken from the wrong-word response; index i matches bean i in list.
     */
    private ArrayList<String> words;
    /**
     * Beans shown so far, shared with the adapter and grown in batches of at most 15.
     */
    private List<WordBean> list;
    private TextView tv_wordsNumT;
    /**
     * Kept so postRequestData can read the token from preferences again.
     */
    private PreferencesService mService;
    /**
     * Per-row expanded flags, sized to all words so rows from later batches stay in range.
     */
    private boolean[] showControl;
    private ExpandAdapter adapter;
    /**
     * True from onPrepared until onCompletion; word taps are ignored meanwhile.
     */
    private boolean isPlaying = false;
    private MediaPlayer mediaPlayer;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    loadMoreData();
                    break;
            }

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_words,null);
        mService = new PreferencesService(getActivity());
        token = (String) mService.getPreferences().get("token");
        // initViews must run first because loadBaseData, reached from the request callback, uses
        // the list view and the label.
        try {
            initViews(view);
            postRequestData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private void postRequestData() {
        words = new ArrayList<String>();
        // The request is asynchronous, so onCreateView returns the view before any word arrives.
        RequestParams params = new RequestParams("https://edu.wordapp.example/app/errorWords");
        params.addBodyParameter("token",(String)mService.getPreferences().get("token"));
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    String status = "";
                    if (obj.has("status")){
                        status = obj.getString("status");
                    }
                    // Status 99 calls finishAll and then reLogin; no words are loaded.
                    if (status.equals("99")){
                        ManageUtil.finishAll();
                        ManageUtil.reLogin(getActivity());
                    }else {
                        // Every top-level key of the response except "status" becomes a word in
                        // iterator order.
                        Iterator<String> it = obj.keys();
                        while(it.hasNext () ){
                            String key = it.next();
                            if (!key.equals("status")){
                                words.add(key);
                            }
                        }
                        // Runs even when only status was present; loadBaseData then shows the
                        // empty-list toast and sets an adapter with no rows.
                        loadBaseData();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed request shows a toast and leaves words empty with no adapter set.
                ToastUtil.show(getActivity(), R.string.load_fail);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void loadBaseData() {
        // Counts every word returned, not just the first batch.
        tv_wordsNumT.setText("单词数：" + words.size() + "个");
        int size = words.size();
        if (size <= 0){
            ToastUtil.show(getActivity(),"尚未有单词可获取..");
        }else if (size <= 15){
            for (int i =0 ;i < size; i ++){
                WordBean bean = new WordBean();
                String word = words.get(i);
                bean.setWord(word);
                // Empty detail and phonetics mark a placeholder; tapping such a row requests its
                // details again.
                bean.setDetail("");
                bean.setPhon("");
                list.add(bean);
                getWordDetail(i,word);
            }
        }else {
            // 取前15个 显示
            for (int i = 0;i < 15;i++){
                WordBean bean = new WordBean();
                String word = words.get(i);
                bean.setWord(word);
                bean.setDetail("");
                bean.setPhon("");
                list.add(bean);
                getWordDetail(i,word);
            }
        }
        // The adapter is built on placeholders; detail results later update the beans in place.
        setAdapter();
    }

    /**
     * Requests one word's details on a new thread and stores them in the bean at position through
     * mHandler.
     */
    private void getWordDetail(int position,String word) {
        Map<String,String> map = new HashMap<>();
        map.put("token", token);
        map.put("word",word);
        new Thread(()->{
            try {
                // Blocking POST of token and word; network or parse errors are printed and the
                // bean stays a placeholder.
                String result = HttpUtils.isToString(HttpUtils.post("https://edu.wordapp.example/app/gainWords",map));
                JSONObject obj = new JSONObject(result);
                String status = "";
                if (obj.has("status")){
                    status = obj.getString("status");
                }
                // Status 99 asks the user to log in again and leaves the bean as it was.
                if (status.equals("99")){
                    ManageUtil.reLogin(getActivity());
                }else {
                    String en = obj.getString("en_pro");
                    String us = obj.getString("us_pro");
                    String array = obj.getString("explain");
                    JSONArray jsonArray = new JSONArray(array);
                    String detail = "";
                    // Every explain entry appends prop, then content, then a newline: entries (a,
                    // b) and (c, d) give "ab\ncd\n".
                    for (int j = 0;j < jsonArray.length();j ++){
                        JSONObject job = (JSONObject) jsonArray.get(j);
                        String prop = job.getString("prop");
                        String content = job.getString("content");
                        detail = detail + prop + content + "\n";
                    }
                    // Phonetics are shown as en, two spaces, then us.
                    final String phon = en + "  " + us;
                    final String fullDetail = detail;
                    // Posted before message 0 on the same handler, so the refresh runs after the
                    // bean is updated.
                    mHandler.post(() -> {
                        WordBean bean = list.get(position);
                        bean.setWord(word);
                        bean.setPhon(phon);
                        bean.setDetail(fullDetail);
                        list.set(position,bean);
                    });
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }).start();
    }

    private void setAdapter() {
        try {
            // All flags start false, so rows open collapsed.
            showControl = new boolean[words.size()];
            adapter = new ExpandAdapter(getActivity(),list,showControl,this);
            lv_today.setAdapter(adapter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initViews(View view) {
        list = new ArrayList<>();
        lv_today = (PagedListView) view.findViewById(R.id.lv_words);
        tv_wordsNumT = (TextView) view.findViewById(R.id.tv_wordsNum);
        // Reaching the end of the list now calls loadData.
        lv_today.setListViewLoadInterface(this);

        lv_today.setOnItemClickListener((parent, arg1, position, arg3) -> {
            WordBean bean = list.get(position);
            // Rows still lacking details, from a failed or pending request, fetch them again
            // before toggling.
            if (bean.getPhon().equals("") || bean.getDetail().equals("")){
                getWordDetail(position,bean.getWord());
            }
            // Flips this row's expanded state; the adapter reads showControl when it redraws.
            showControl[position] = !showControl[position];
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void click(View v) {
        // The tapped view carries the word as its tag.
        String word = (String) v.getTag();
        requestWordRead(word);
    }

    /**
     * Plays the word through a text-to-speech URL with a fresh MediaPlayer, unless a word is
     * already playing.
     */
    private void requestWordRead(String word) {
        if(! isPlaying){
            String url = "http://tts.baidu.com/text2audio?idx=1&tex="+
                    Uri.encode(word)+"&cuid=baidu_speech_demo&cod=2&lan=en&ctp=1&pdt=1&spd=3&per=0&vol=9&pit=5";
            // Frees the previous player before the field is replaced.
            if (mediaPlayer != null){
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            boolean isInternet = CheckIntent.isNetworkAvailable(getActivity());
            if (isInternet){
                try {
                    mediaPlayer.setDataSource(url);
                    // onPrepared starts playback once asynchronous preparation finishes;
                    // onCompletion releases the player.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnCompletionListener(this);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else {
                // Without a network the toast is shown and the new player stays unprepared.
                ToastUtil.show(getActivity(),R.string.not_net);
                isPlaying = false;
            }
        }
    }

    /**
     * Stops and frees any player when the view is destroyed; a stop in a wrong state throws, which
     * is caught and printed.
     */
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if(mediaPlayer!=null){
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // isPlaying becomes true only when audio is ready, so a tap during preparation
            // replaces the player.
            isPlaying = true ;
            mp.start();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // isPlaying makes release happen once per playback; the field is cleared only when mp
            // is still the current player.
            if(mp!=null && isPlaying){
                isPlaying = false ;
                mp.stop();
                mp.reset();
                mp.release();
                if (mp == mediaPlayer){
                    mediaPlayer = null;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void loadData() {
        // Delays 1500 ms on a timer thread, then sends message 1 so loadMoreData runs on
        // mHandler's thread.
        Timer timer = new Timer();
        TimerTask timerTaskly;
        timerTaskly = new TimerTask(){
            @Override
            public void run(){
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        };
        timer.schedule(timerTaskly, 1500);
    }

    /**
     * Adds the next up to 15 words after the adapter's current count, then calls loadComplete on
     * every path.
     */
    private void loadMoreData() {
        // With 35 words: count 15 leaves 20, adding positions 15 to 29; count 30 leaves 5, adding
        // 30 to 34; count 35 adds nothing.
        int count = adapter.getCount();
        int size = words.size();
        if (size - count == 0){
            loadComplete();
        }else {
            if (size - count < 15){
                int left = size - count;
                for (int i = 0;i < left ;i ++){
                    int position = i + count;
                    WordBean bean = new WordBean();
                    String word = words.get(position);
                    bean.setWord(word);
                    bean.setDetail("");
                    bean.setPhon("");
                    list.add(bean);
                    getWordDetail(position,word);
                }
                loadComplete();
            }else {
                for (int i = 0;i < 15;i ++){
                    int position = i + count;
                    WordBean bean = new WordBean();
                    String word = words.get(position);
                    bean.setWord(word);
                    bean.setDetail("");
                    bean.setPhon("");
                    list.add(bean);
                    getWordDetail(position,word);
                }
                loadComplete();
            }
        }
    }

    /**
     * Ends the list view's loading state and redraws rows, including the new placeholders.
     */
    private void loadComplete() {
        lv_today.onLoadComplete();
        adapter.notifyDataSetChanged();
    }
}
