/*
 * Plays back a recorded answer from a file path passed in the launching Intent, and fetches that
 * recording's text and scores from a server by ktid to show beside it. onCreate reads the extras,
 * which also starts the request, binds the views, and builds a MediaPlayer from the file to show
 * its duration. Play, pause and seekbar drags then drive that player. While the player is playing,
 * a SeekBarThread polls it every 100 ms and posts code 0 to mHandler. The network callback posts
 * codes 1 to 3 to the same handler, which writes results into the views. The player, the poller
 * thread field and the part strings are shared by the UI thread, the poller and the network
 * callback.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.JustifyTextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PlayTapeActivity extends Activity implements View.OnClickListener {

    private ImageView iv_start, iv_pause;
    /**
     * position selects which partB entry onSuccess reads, from 0 to 7, and type selects which part
     * mHandler shows, from 1 to 3. Both default to -1 when the extra is absent, which matches no
     * case in either switch.
     */
    int position, type;
    String ktid;
    /**
     * Path of the recording, used to build the player in onCreate, to rebuild it after a failed
     * seek, and in playMp3ByPath.
     */
    String tapePath;
    private TextView tv_preTime, tv_allTime;
    private SeekBar seekbar;
    /**
     * Seek and resume start a new poller only when this one is null or finished, so at most one of
     * them runs from those paths.
     */
    private Thread seekBarThread;
    /**
     * Written by the poller thread and read by mHandler case 0 on the main thread.
     */
    String tipsCurrent;
    /**
     * Formats a millisecond count as minutes and seconds. With the UTC zone set in onCreate, 83500
     * ms shows as 01:23, and the local zone offset cannot shift the minutes.
     */
    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
    MediaPlayer mediaPlayer = null;
    private PreferencesService preferencesService;
    /**
     * Set by onSuccess just before it posts code 2.
     */
    private String returnMessage;
    private String title;
    private JustifyTextView tv_content;
    private TextView tv_after_score,tv_totalScore;
    /**
     * Stay empty until onSuccess fills them from the server reply, then posts code 1 so mHandler
     * shows them.
     */
    String partAyw = "", partAtext = "", partAsco = "",
            partBtxt = "", partBAns = "", partBsco = "",
            partCywda = "", partCyw = "", partCsco = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_play_tape);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }

        preferencesService = new PreferencesService(this);
        CheckState.check99(this,HomeActivity.token);
        // Must run before initViews, which sets the title from it, and before the player is built
        // from tapePath.
        getIntentData();
        initViews();
        // Set before the first format call so the duration below already renders in UTC.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // This player is used to show the duration and for drags or resume. Because a fresh player
        // sits at position 0, the first play goes through playMp3ByPath, which releases it and
        // builds a new one.
        mediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(tapePath)));
        tv_allTime.setText(sdf.format(new Date(mediaPlayer.getDuration())));

    }

    private void getIntentData() {
        Intent intent = getIntent();
        position = intent.getIntExtra("position", -1);
        type = intent.getIntExtra("type", -1);
        ktid = intent.getStringExtra("ktid");
        tapePath = intent.getStringExtra("tapePath");
        title = intent.getStringExtra("title");
        // The reply reaches the views only through mHandler messages, so the fields can be filled
        // off the view code.
        requestDataByKtid(ktid);
    }

    private void initViews() {
        RelativeLayout iv_return = findViewById(R.id.iv_returnPlayTape);
        iv_start = findViewById(R.id.iv_playT);
        iv_pause = findViewById(R.id.iv_pauseT);
        tv_preTime = findViewById(R.id.tv_timePreT);
        tv_allTime = findViewById(R.id.tv_timeCountT);
        seekbar = findViewById(R.id.sb_playT);
        tv_content = findViewById(R.id.tv_content1);
        tv_after_score = findViewById(R.id.tv_after_score);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_totalScore = findViewById(R.id.tv_totalScore);

        iv_return.setOnClickListener(this);
        iv_start.setOnClickListener(this);
        iv_pause.setOnClickListener(this);
        tv_title.setText(title);

        // Progress units are milliseconds once startTape or the prepared listener sets the max to
        // the duration.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                try {
                    // The boolean is true only for user drags, so progress set by the poller does
                    // not seek back into the player.
                    setSeekbar(b, i);
                } catch (IllegalStateException e) {
                    // If seeking throws IllegalStateException, the player is rebuilt from the file
                    // and the duration shown again. The dragged position is not applied to the new
                    // player.
                    if (mediaPlayer != null) mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(PlayTapeActivity.this, Uri.fromFile(new File(tapePath)));
                    tv_allTime.setText(sdf.format(new Date(mediaPlayer.getDuration())));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //开始拖动时干什么
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //停止拖动时干什么
            }
        });
    }

    private void setSeekbar(boolean b, int i) throws IllegalStateException {
        if (mediaPlayer != null && b) {
            // Jumps playback to the dragged millisecond offset before the poller is checked.
            mediaPlayer.seekTo(i);
            // A user seek starts an updater thread only when none is still running. It exits at
            // once if the player is not playing.
            if (seekBarThread == null || !seekBarThread.isAlive()) {
                seekBarThread = new Thread(new SeekBarThread());
                seekBarThread.start();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Anim.stopAnim();
                    tv_preTime.setText(tipsCurrent);
                    break;
                case 1:
                    Anim.stopAnim();
                    // type picks one part. Any other value, including -1, shows nothing but still
                    // stops the animation.
                    switch (type) {
                        case 1:
                            tv_content.setText(partAyw);
                            tv_after_score.setText(partAsco);
                            tv_totalScore.setText("(总分20分)");
                            break;
                        case 2:
                            tv_after_score.setText(partBsco);
                            tv_totalScore.setText("(总分2分)");
                            // onSuccess sets partBtxt only for positions 0 to 2. For positions 3
                            // to 7 it stays empty and only the answer line is shown.
                            if (!partBtxt.equals("")) {
                                tv_content.setText(partBtxt + "\n\n"+ partBAns);
                            } else {
                                tv_content.setText(partBAns);
                            }
                            break;
                        case 3:
                            // Part C shows yw on one line with ywda below it.
                            tv_content.setText(partCyw + "\n" + partCywda);
                            tv_after_score.setText(partCsco);
                            tv_totalScore.setText("(总分24分)");
                            break;
                    }
                    break;
                case 2://请求录音数据时，后台返回了提示信息
                    Anim.stopAnim();
                    ToastUtil.show(PlayTapeActivity.this, returnMessage);
                    break;
                case 3://请求录音数据时，用户未完成练习
                    Anim.stopAnim();
                    ToastUtil.show(PlayTapeActivity.this, "未完成练习，无法获取");
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_playT:
                startTape();
                break;
            case R.id.iv_pauseT:
                pauseTape();
                break;
            case R.id.iv_returnPlayTape:
                finish();
                break;
        }
    }

    private void pauseTape() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // The icons swap even when nothing was playing, so the start icon is always the one left
        // visible.
        iv_pause.setVisibility(View.GONE);
        iv_start.setVisibility(View.VISIBLE);
    }

    private void startTape() {
        // A position above zero means playback was paused mid-file, so it resumes there on the
        // same player. Zero, or a null player after completion, starts over.
        if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0) {      //开始状态是0，停止和暂停是大于0
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
            mediaPlayer.start();
            // The max is set again to the duration so seekbar progress stays in milliseconds.
            seekbar.setMax(mediaPlayer.getDuration());
            if (seekBarThread == null || !seekBarThread.isAlive()) {
                seekBarThread = new Thread(new SeekBarThread());
                seekBarThread.start();
            }
        } else {
            try {
                // A failure from building or preparing the player is printed, and the icons still
                // switch to the pause state.
                playMp3ByPath(tapePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        iv_start.setVisibility(View.GONE);
        iv_pause.setVisibility(View.VISIBLE);
    }

    /**
     * seekBar线程
     */
    private class SeekBarThread implements Runnable {
        @Override
        public void run() {
            try {
                while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    //将SeekBar位置设置到当前播放位置  
                    seekbar.setProgress(mediaPlayer.getCurrentPosition());
                    // For example, a position of 61200 ms becomes 01:01, which mHandler shows via
                    // case 0.
                    tipsCurrent = sdf.format(new Date(mediaPlayer.getCurrentPosition()));    //播放时实时更新的时间提示  
                    Message msg = new Message();
                    msg.what = 0;

                    mHandler.sendMessage(msg);
                    try {
                        // The 100 ms sleep gives about ten updates per second.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 播放音乐文件
     */
    @SuppressLint("SetTextI18n")
    private void playMp3ByPath(String mp3Path) throws Exception {
        // Releases the earlier player, including the one from onCreate, before the field is
        // replaced.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            mediaPlayer.setDataSource(mp3Path);
            // prepare() is synchronous and an IOException from it is only printed, so the
            // listeners below are still registered.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When prepared, this starts playback, sets the seekbar max to the duration, and starts a
        // new poller without checking for a running one.
        mediaPlayer.setOnPreparedListener(mp -> {
            try {
                mediaPlayer.start();
                seekbar.setMax(mediaPlayer.getDuration());

                seekBarThread = new Thread(new SeekBarThread());        //seekBar随音乐播放而移动  
                seekBarThread.start();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            }
        });

        // On completion, the player is released and nulled, the bar and time reset, and the start
        // icon shown. The next startTape then takes the fresh-start branch.
        mediaPlayer.setOnCompletionListener(mp -> {
            seekbar.setProgress(0);
            mediaPlayer.release(); //释放资源
            mediaPlayer = null;
            tv_preTime.setText("00:00");
            iv_pause.setVisibility(View.GONE);
            iv_start.setVisibility(View.VISIBLE);
        });
    }

    /**
     * 按ktid请求服务器接口，获取录音对应的文本和得分
     */
    private void requestDataByKtid(final String ktid) {
        Anim.startAnim(this);
        RequestParams params = new RequestParams("https://edu.example/app/huifang");
        params.addBodyParameter("ktid", ktid);
        // The token is read from stored preferences and cast to String for the body parameter.
        params.addBodyParameter("token", (String) preferencesService.getPreferences().get("token"));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // nextValue peeks at the first JSON value. An object is a server message, and
                    // anything else is parsed as the data array.
                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONObject) {
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing message key falls back to a fixed failure text.
                        returnMessage = jsonObject.has("message") ? jsonObject.getString("message") : "获取失败";
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    } else {
                        JSONArray jsonArray = new JSONArray(result);
                        if (jsonArray.length() == 0) {      //数组为空，是未完成练习。
                            Message msg = new Message();
                            msg.what = 3;
                            mHandler.sendMessage(msg);
                        } else {
                            // Only the first element of the array is read, and it must hold partA,
                            // partB and partC.
                            JSONObject allObject = (JSONObject) jsonArray.get(0);
                            JSONObject partAObject = allObject.getJSONObject("partA");
                            JSONObject partBObject = allObject.getJSONObject("partB");
                            JSONObject partCObject = allObject.getJSONObject("partC");

                            partAyw = partAObject.getString("yw");
                            partAtext = partAObject.getString("Answertxt");
                            // A sco value of "15" becomes a score label with 15 wrapped in fixed
                            // text, and the other parts follow the same pattern.
                            partAsco = "得分" + partAObject.getString("sco") + "分";
                            JSONArray jsonArray1;
                            JSONObject answerOne;
                            // Positions 0 to 2 read answerOne to answerThree, including their txt.
                            // Positions 3 to 7 read questionOne to questionFive, and their first
                            // Ans is prefixed with a fixed label. Any other position leaves the
                            // partB strings unchanged.
                            switch (position) {
                                case 0:
                                    answerOne = partBObject.getJSONObject("answerOne");
                                    jsonArray1 = answerOne.getJSONArray("Ans");
                                    partBtxt = answerOne.getString("txt");
                                    // Only the first entry of Ans is shown, cast to String.
                                    partBAns = (String) jsonArray1.get(0);
                                    partBsco = "得分" + answerOne.getString("sco") + "分";
                                    break;
                                case 1:
                                    answerOne = partBObject.getJSONObject("answerTwo");
                                    jsonArray1 = answerOne.getJSONArray("Ans");
                                    partBtxt = answerOne.getString("txt");
                                    partBAns = (String) jsonArray1.get(0);
                                    partBsco = "得分" + answerOne.getString("sco") + "分";
                                    break;
                                case 2:
                                    answerOne = partBObject.getJSONObject("answerThree");
                                    jsonArray1 = answerOne.getJSONArray("Ans");
                                    partBtxt = answerOne.getString("txt");
                                    partBAns = (String) jsonArray1.get(0);
                                    partBsco = "得分" + answerOne.getString("sco") + "分";
                                    break;
                                case 3:
                                    answerOne = partBObject.getJSONObject("questionOne");
                                    jsonArray1 = answerOne.getJSONArray("Ans");
                                    partBAns = "正确回答：" + jsonArray1.get(0);
                                    partBsco = "得分" + answerOne.getString("sco") + "分";
                                    break;
                                case 4:
                                    answerOne = partBObject.getJSONObject("questionTwo");
                                    jsonArray1 = answerOne.getJSONArray("Ans");
                                    partBAns = "正确回答：" + jsonArray1.get(0);
                                    partBsco = "得分" + answerOne.getString("sco") + "分";
                                    break;
                                case 5:
                                    answerOne = partBObject.getJSONObject("questionThree");
                                    jsonArray1 = answerOne.getJSONArray("Ans");
                                    partBAns = "正确回答：" + jsonArray1.get(0);
                                    partBsco = "得分" + answerOne.getString("sco") + "分";
                                    break;
                                case 6:
                                    answerOne = partBObject.getJSONObject("questionFour");
                                    jsonArray1 = answerOne.getJSONArray("Ans");
                                    partBAns = "正确回答：" + jsonArray1.get(0);
                                    partBsco = "得分" + answerOne.getString("sco") + "分";
                                    break;
                                case 7:
                                    answerOne = partBObject.getJSONObject("questionFive");
                                    jsonArray1 = answerOne.getJSONArray("Ans");
                                    partBAns = "正确回答：" + jsonArray1.get(0);
                                    partBsco = "得分" + answerOne.getString("sco") + "分";
                                    break;
                            }
                            // Part C, like part A, is read whatever the position is.
                            partCywda = partCObject.getString("ywda");
                            partCyw = partCObject.getString("yw");
                            partCsco = "得分" + partCObject.getString("sco") + "分";
                            Message msg = new Message();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    // A missing key or wrong type ends parsing here, and no message is posted, so
                    // the views keep their earlier text.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure stops the loading animation and shows a no-network toast
                // instead of posting to mHandler.
                Anim.stopAnim();
                ToastUtil.show(PlayTapeActivity.this, R.string.not_net);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop, reset and release run in turn inside one try, so an exception from any of them is
        // printed and destruction still completes.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
