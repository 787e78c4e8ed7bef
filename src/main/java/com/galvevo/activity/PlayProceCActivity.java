/*
 * Runs one timed speaking exercise. It plays an intro prompt, shows a text for reading, plays a
 * passage twice, counts down preparation time, beeps, records the answer for up to 120 seconds,
 * then submits the recording and shows a score out of 24. The static step counter drives the
 * sequence: autoHandler carries out the action for each step, and the end of playback or of a
 * TimeCount increments step and posts the next value back to it. mHandler redraws a step's screen
 * when the user moves back or forward, updates the seekbar, and receives the submission results.
 * Submission is a chain: a multipart upload with OkHttp, then OtherUtils.turnWordToString on a
 * worker thread, then a text upload and a score request with xUtils; each link reports through
 * mHandler codes 199, 200 and 201, and 222 offers a resubmit. The lifecycle callbacks save and
 * restore step and release the player, timer and recorder.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.PartC;
import com.galvevo.entity.StringInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Constants;
import com.galvevo.util.LearningTimeUtil;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.PermissionUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.JustifyTextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Part C单独录音测试
 */
public class PlayProceCActivity extends Activity implements View.OnClickListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener{
    /**
     * Request code for LoginActivity. onActivityResult matches it to reread the token and show the
     * resubmit prompt.
     */
    private final int POST_CODE = 0x10c;
    private TimeCount timer = null;
    /**
     * Formats millisecond positions and durations as minutes and seconds. The time zone is set in
     * onCreate so that the values read as durations.
     */
    @SuppressLint("SimpleDateFormat") private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");

    /**
     * Stage of the sequence, from 1 to 7: 1 intro prompt, 2 a 16-second reading, 3 the passage
     * played twice, 4 a 60-second preparation, 5 a 5-second preparation and beep, 6 a 120-second
     * recording, 7 submission. It is static, so it outlives an instance. onStop, onDestroy,
     * playTape and finishSession set it back to 1.
     */
    private  static int step =1;
    /**
     * Root folder for local recordings. It ends with a slash so that a folder name can be appended
     * directly.
     */
    private final String filePath = Constants.RECORDS_FILE_PATH +"/";
    private MediaRecorder mediaRecorder;
    /**
     * Guards stopRecord against releasing a recorder twice, and lets mPollTask read the amplitude
     * only while a recording is running.
     */
    private boolean recording = false;
    /**
     * FLAG1 to FLAG6 have two roles. They are step numbers in the handlers, preLast and preNext,
     * and they are layout selectors for showOrHideStepLayout. The same number means a different
     * screen in each role: for example, step FLAG2 draws layout FLAG5.
     */
    private final int FLAG1 = 1;
    private final int FLAG2 = 2;
    private final int FLAG3 = 3;
    private final int FLAG4 = 4;
    private final int FLAG5 = 5;
    private final int FLAG6 = 6;

    private OkHttpClient client;
    /**
     * Id from stringInfo. It is sent as ktid, and it also names the SharedPreferences file and
     * prefixes the cached anid key.
     */
    private String InfoId = "";
    private String partCTxt="";
    /**
     * Local .amr path for the answer. getIntentData sets it; startRecord writes it;
     * postFileToServer uploads it, including on resubmit.
     */
    private String PartC_Record ="";
    private JustifyTextView tv_content;
    private JustifyTextView tv_title;
    private JustifyTextView tv_tips;
    private Button btn_out, btn_out2;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private ImageView sdv_record,btn_play_tape,iv_next,iv_last;
    private RelativeLayout rl_next,rl_last,rl_pause,rl_start, rl_commitRecords ;
    private ScrollView sv_content;
    private LinearLayout ll_titleAndContent, ll_time;
    private SeekBar seekbar;
    private TextView tv_preTime,tv_allTime,tv_timeContent,tv_timeDown,tv_s,tv_tipsCommit,tv_reCommitting,tv_commitRecordsTips,tv_RecordSco;
    private String PartCvoice;
    private StringInfo stringInfo = null;
    private String learningId = null;
    private FileInfo fileInfo = null;
    private String token = "";
    private boolean guide;
    /**
     * Filled from the upload response only when its status is "0" or "99". Message 199 passes it
     * to postRecordsToServer.
     */
    private String images = "";
    /**
     * Shared by the whole submission chain. Each network callback writes the server's status here,
     * and the next mHandler message branches on it. post_file writes it from the OkHttp callback
     * thread.
     */
    private String status = "";
    /**
     * Answer id returned by the text upload. Message 200 caches it under InfoId + "anid" and uses
     * it to request the score.
     */
    private String anid;
    /**
     * Snapshot of step taken in onPause and restored in onRestart. It is needed because onStop
     * resets step to 1 in between.
     */
    private int currentStep = 1;
    private PreferencesService pService;
    private SharedPreferences preferences, sharedPreferences;
    private ImageView  ll_guide,iv_committing,iv_commitRecords;
    private Thread seekBarThread;
    /**
     * Last score response. Message 201 reads partc and partcJiexi from it.
     */
    private JSONObject obj2;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        // SeekBarThread queues these ticks asynchronously, so one can arrive after
                        // the player has been released and set to null. The catch absorbs that
                        // exception.
                        seekbar.setProgress(mediaPlayer.getCurrentPosition());
                        String tipsCurrent = sdf.format(new Date(mediaPlayer.getCurrentPosition()));
                        tv_preTime.setText(tipsCurrent);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                // Cases FLAG1 to FLAG6 draw the same screen as the matching autoHandler step but
                // start no player, timer or recorder. The user starts the step with rl_start,
                // which sends step to autoHandler.
                case FLAG1:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Ct1);
                    tv_tips.setText(R.string.Ct1_1);
                    iv_last.setImageResource(R.drawable.prev);
                    iv_next.setImageResource(R.drawable.next1);
                    // Nothing comes before step 1, so back navigation is disabled here.
                    rl_last.setEnabled(false);
                    break;
                case FLAG2:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partCTxt);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    // Static value that matches the 16-second timer autoHandler starts for this
                    // step. TimeCount ticks overwrite it once the step runs.
                    tv_timeDown.setText("15");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_last.setEnabled(true);
                    break;
                case FLAG3:
                    showOrHideStepLayout(FLAG1);
                    tv_content.setText(partCTxt);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case FLAG4:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partCTxt);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setVisibility(View.VISIBLE);
                    // Static value for the 60-second preparation timer of step 4. preNext and
                    // preLast skip this step, so it is drawn only if step is 4 when a message
                    // arrives.
                    tv_timeDown.setText("60");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case FLAG5:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Ct4);
                    tv_tips.setText(R.string.Ct4_4);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case FLAG6:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Ct4);
                    tv_tips.setText(R.string.Ct4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("开始录音：");
                    tv_timeDown.setVisibility(View.VISIBLE);
                    // Step 6 is the last one reachable by preNext, so Next is disabled and its
                    // icon swapped. Recording starts only when rl_start sends the step to
                    // autoHandler.
                    tv_timeDown.setText("120");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next);
                    rl_next.setEnabled(false);
                    break;
                // WordThread sends 199 once transcription ends, which starts after the upload
                // answered. A status other than "0" or "99" offers a retry through message 222.
                case 199: //正在评分
                    tv_tipsCommit.setText("正在评分..");
                    switch (status){
                        case "1":
                            Message msg2 = new Message();
                            msg2.what = 222;
                            mHandler.sendMessage(msg2);
                            break;
                        case "0":
                            // The upload was accepted, so the text is sent next. Its answer comes
                            // back as message 200.
                            postRecordsToServer(images);
                            break;
                        default:
                            if(status.equals("99")){
                                // Status "99" opens the login screen. onActivityResult with
                                // POST_CODE then shows the resubmit prompt. Clearing status keeps
                                // a later message from opening login again.
                                Intent intent = new Intent(PlayProceCActivity.this, LoginActivity.class); //跳转：登陆
                                ToastUtil.show(PlayProceCActivity.this,"账号异常，请重新登录后操作");
                                intent.putExtra("NEED_TOKEN",0);
                                startActivityForResult(intent, POST_CODE);
                                status = "";
                            } else {
                                Message retry = new Message();
                                retry.what = 222;
                                mHandler.sendMessage(retry);
                            }
                            break;
                    }
                    break;
                // Sent after the text upload answers, with status and anid already set from that
                // response.
                case 200:
                    tv_tipsCommit.setText("已取得评分..");
                    if (status.equals("0") || status.equals("1")) {
                        // The anid is cached per task so that the next postRecordsToServer call
                        // can send it again. sharedPreferences is assigned in postRecordsToServer,
                        // which always runs before this message.
                        String anidKey = InfoId + "anid";
                        sharedPreferences.edit().putString(anidKey, anid).apply();
                        postRecordsToServerByAnid(token, anid);
                    }else {
                        if(status.equals("99")){
                            Intent intent = new Intent(PlayProceCActivity.this, LoginActivity.class); //跳转：登陆
                            ToastUtil.show(PlayProceCActivity.this,"账号异常，请重新登录后操作");
                            intent.putExtra("NEED_TOKEN",0);
                            startActivityForResult(intent, POST_CODE);
                            status = "";
                        }
                    }
                    break;
                // Sent after the score request, with obj2 and status set from its response.
                case 201:
                    try {
                        tv_tipsCommit.setText("公布评分..");
                        switch (status){
                            case "1":
                                Message msg3 = new Message();
                                msg3.what = 222;
                                mHandler.sendMessage(msg3);
                                status = "";
                                break;
                            case "0":
                                String partCtext, partCsco;
                                // A missing analysis shows as empty text. A missing score counts
                                // as "0", which selects the gold_4 icon.
                                if (obj2.has("partcJiexi")){
                                    partCtext = obj2.getString("partcJiexi");
                                }else {partCtext = "";}

                                if (obj2.has("partc")){
                                    partCsco = obj2.getString("partc");
                                }else {partCsco = "0";}
                                btn_play_tape.setVisibility(View.VISIBLE);
                                tv_reCommitting.setVisibility(View.GONE);
                                iv_committing.setVisibility(View.GONE);
                                tv_tipsCommit.setVisibility(View.GONE);

                                tv_RecordSco.setVisibility(View.VISIBLE);
                                tv_RecordSco.setText("分数:" + partCsco + "分,总分24分");
                                tv_commitRecordsTips.setText("PART C:" + partCtext);
                                // Medal thresholds: "16.5" gives 16.5, which is at least 14 and
                                // below 19, so gold_2. "19" gives gold_1, "0" gives gold_4. A
                                // non-numeric score throws NumberFormatException after the texts
                                // are set, so the icon stays unchanged.
                                Double ranking = Double.parseDouble(partCsco);
                                if (ranking >= 19) {
                                    iv_commitRecords.setImageResource(R.drawable.gold_1);
                                } else if (ranking < 19 && ranking >= 14) {
                                    iv_commitRecords.setImageResource(R.drawable.gold_2);
                                } else if (ranking < 14 && ranking > 0) {
                                    iv_commitRecords.setImageResource(R.drawable.gold_3);
                                } else {
                                    iv_commitRecords.setImageResource(R.drawable.gold_4);
                                }
                                break;
                            default:
                                if(status.equals("99")){
                                    Intent intent = new Intent(PlayProceCActivity.this, LoginActivity.class); //跳转：登陆
                                    ToastUtil.show(PlayProceCActivity.this,"账号异常，请重新登录后操作");
                                    intent.putExtra("NEED_TOKEN",0);
                                    startActivityForResult(intent, POST_CODE);
                                    status = "";
                                }
                                break;
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case 222:
                    // Resubmit prompt. The click listener uploads the recording kept at
                    // PartC_Record again, restarting the whole chain from postFileToServer. Each
                    // 222 replaces the previous listener.
                    tv_tipsCommit.setText("点击重试或退出评分系统..");
                    status = "";
                    btn_play_tape.setVisibility(View.GONE);
                    tv_reCommitting.setText("点击重新提交");
                    tv_reCommitting.setEnabled(true);
                    tv_reCommitting.setVisibility(View.VISIBLE);
                    tv_reCommitting.setOnClickListener(v -> {
                        postFileToServer(PartC_Record);
                        tv_reCommitting.setVisibility(View.GONE);
                        tv_tipsCommit.setText("重新提交录音数据给评分系统..");
                    });
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler sHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Receives the volume level that mPollTask sends as the message code, and passes it to
            // updateVolume to pick an icon.
            int mVolume = msg.what;
            if (mVolume >= 0){
                updateVolume(mVolume);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sdf formats positions as Date values, so UTC keeps any local offset out of the
        // result. 75000 ms prints "01:15". Durations of an hour or more wrap: 3660000 ms prints
        // "01:00".
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Order matters here. The token and the guide flag must be read before check99, initViews
        // and getLearningId use them, and the views must exist before showOrHideStepLayout. Any
        // exception leaves the screen only partly set up, so it closes.
        try {
            setContentView(R.layout.activity_proce);
            SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
            ManageUtil.addActivity(PlayProceCActivity.this);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (App.flag == -1) {
                ManageUtil.protectApp(PlayProceCActivity.this);
            }

            pService = new PreferencesService(this);
            token = (String)pService.getPreferences().get("token");

            preferences = getSharedPreferences("com.galvevo.guide",MODE_PRIVATE);
            // Defaults to true, so the guide image appears on the first visit. initViews then
            // stores false.
            guide = preferences.getBoolean("partc",true);

            CheckState.check99(PlayProceCActivity.this,token);
            getIntentData();

            client = OtherUtils.initOkHttp();
            Constants.verifyStoragePermissions(PlayProceCActivity.this);
            Constants.createFileDirc();
            initViews();
            showOrHideStepLayout(FLAG3);
            // The learning id arrives asynchronously and stays null until the server answers with
            // status "0". onPause and finishSession release it only when it is non-null.
            getLearningId(token);

            // Permission request code 0. mPermissionGrant takes no action for it.
            PermissionUtils.requestPermission(PlayProceCActivity.this, 0, mPermissionGrant);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.requestPermissionsResult(PlayProceCActivity.this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onStop sets step to 1 right after this, so the snapshot taken here is what onRestart
        // restores.
        currentStep = step;
        //本页面存在录音，播放mp3或者录音时切换到其他app，都会清空动作
        //step不进行 +1 动作
        if (mediaPlayer != null){
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            // The player is released rather than paused, so resuming the step plays its audio from
            // the start. The start button is shown so the user can trigger that.
            mediaPlayer.release();
            rl_start.setVisibility(View.VISIBLE);
            rl_pause.setVisibility(View.GONE);
        }
        mediaPlayer = null;
        // A canceled CountDownTimer cannot resume. Resending the step creates a new full-length
        // TimeCount.
        if (timer != null){timer.cancel();}
        // If the user leaves during step 6, restarting reruns that step. startRecord deletes the
        // earlier file first, so the new recording replaces it.
        if (recording){stopRecord();}
        if(learningId!=null) {
            // Closes the server learning session for this visit. onRestart requests a new one.
            LearningTimeUtil.destroyLearningId(token, learningId,getApplicationContext());
            learningId = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //恢复离开前的步骤
        step = currentStep;
        getLearningId(token);
        //step为7（提交录音）时不再重新执行
        if(step != 7) {
            Message msg1 = new Message();
            msg1.what = step;
            autoHandler.sendMessage(msg1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //step进行还原
        stopRecord();
        releaseM();
        // This reset is the reason currentStep exists. A later onRestart overwrites it with the
        // saved step.
        step = 1;
    }

    /**
     * 获取intent传递过来的数据
     */
    private void getIntentData() {
        Intent intent = getIntent();
        // The stringInfo, fileInfo and partC extras must be present. A missing one throws here,
        // and the catch in onCreate closes the screen.
        stringInfo = (StringInfo)intent.getSerializableExtra("stringInfo");
        fileInfo =  (FileInfo)intent.getSerializableExtra("fileInfo");
        PartC partc  = (PartC)intent.getSerializableExtra("partC");

        // Passage audio for step 3, read from the task's folder under Constants.FILE_PATH.
        PartCvoice = Constants.FILE_PATH + "/" + stringInfo.getName()+"/" + intent.getStringExtra("PartCvoice");
        // The recording name is the PartCvoice extra cut at its first dot, plus ".amr". "c01.mp3"
        // gives filePath + name + "/c01.amr". A name without a dot makes substring throw, and
        // onCreate closes the screen.
        PartC_Record = filePath + stringInfo.getName() + "/" + intent.getStringExtra("PartCvoice").substring(0, intent.getStringExtra("PartCvoice").indexOf(".")) + ".amr";

        File dirFirstFolder = new File(filePath + stringInfo.getName());//本地录音地址
        if(!dirFirstFolder.exists()){//如果文件夹不存在
            // Creates the task folder now, so that createNewFile in startRecord has a parent
            // directory.
            dirFirstFolder.mkdirs();//创建文件夹
        }
        InfoId = stringInfo.getId();

        partCTxt = partc.getParctCtext();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        surfaceView = (SurfaceView) findViewById(R.id.vv_player);
        sv_content= (ScrollView) findViewById(R.id.sv_content);
        ll_titleAndContent= (LinearLayout) findViewById(R.id.ll_detail);
        ll_time= (LinearLayout) findViewById(R.id.ll_time);
        tv_content = (JustifyTextView)findViewById(R.id.tv_content);
        tv_title = (JustifyTextView)findViewById(R.id.tv_title);
        tv_tips = (JustifyTextView)findViewById(R.id.tv_detail);

        tv_reCommitting = (TextView)findViewById(R.id.tv_reCommitting);//重新提交
        rl_start = (RelativeLayout)findViewById(R.id.rl_start); //开始
        rl_last = (RelativeLayout)findViewById(R.id.rl_last);//上一个
        rl_pause= (RelativeLayout)findViewById(R.id.rl_pause); //暂停
        rl_next= (RelativeLayout)findViewById(R.id.rl_next); //下一个
        btn_out = (Button)findViewById(R.id.btn_quit);
        btn_out2 = (Button)findViewById(R.id.btn_quit1);//退出 测试界面
        btn_play_tape = (ImageView)findViewById(R.id.btn_play_tape);//听录音
        ll_guide = (ImageView)findViewById(R.id.ll_guide);
        if (guide) {
            Bitmap bitmap = OtherUtils.readBitMap(PlayProceCActivity.this, R.drawable.singer_part);
            ll_guide.setImageBitmap(bitmap);
            ll_guide.setVisibility(View.VISIBLE);
            // Stored right after the guide is shown, so the guide appears only once for part C.
            preferences.edit().putBoolean("partc",false).apply();
        }

        ImageView vv_background = (ImageView) findViewById(R.id.vv_background);
        Bitmap bitmap = OtherUtils.readBitMap(PlayProceCActivity.this,R.drawable.top_bg);
        vv_background.setImageBitmap(bitmap);

        rl_commitRecords = (RelativeLayout) findViewById(R.id.rl_commitRecords);
        iv_commitRecords = (ImageView) findViewById(R.id.iv_commitRecords);
        tv_commitRecordsTips = (TextView) findViewById(R.id.tv_commitRecordsTips);
        tv_RecordSco = (TextView) findViewById(R.id.tv_RecordSco);

        tv_title.setText(R.string.Ct1);
        tv_tips.setText(R.string.Ct1_1);
        //滑动条时间控件
        tv_preTime = (TextView)findViewById(R.id.tv_timePre);
        tv_allTime = (TextView) findViewById(R.id.tv_timeCount);
        seekbar = (SeekBar)findViewById(R.id.sb_play);
        //时间控件
        tv_timeContent = (TextView)findViewById(R.id.tv_timeContent);
        tv_timeDown =(TextView) findViewById(R.id.tv_timer);
        tv_s = (TextView)findViewById(R.id.tv_s);
        tv_tipsCommit = (TextView)findViewById(R.id.tv_tips);

        iv_last = (ImageView) findViewById(R.id.iv_last);
        iv_next = (ImageView) findViewById(R.id.iv_next);
        tv_content.setText(R.string.WelCome);

        sdv_record = (ImageView)findViewById(R.id.sdv_recordStart);
        iv_committing = (ImageView)findViewById(R.id.iv_committing);

        rl_last.setEnabled(false);

        btn_out.setOnClickListener(this);
        btn_out2.setOnClickListener(this);
        btn_play_tape.setOnClickListener(this);
        ll_guide.setOnClickListener(this);

        rl_last.setOnClickListener(this);
        rl_pause.setOnClickListener(this);
        rl_next.setOnClickListener(this);
        rl_start.setOnClickListener(this);
        // Playback progress is driven by SeekBarThread ticks through mHandler. This listener only
        // reacts to drags by the user.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag seeks only while audio is playing and starts a new SeekBarThread. A drag
                // while paused or stopped is ignored.
                if (fromUser) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()){
                        mediaPlayer.seekTo(progress);
                        mediaPlayer.start();

                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    }else {
                        return;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_quit:
            case R.id.btn_quit1:
                showAlertDialog(PlayProceCActivity.this, getString(R.string.exit_test_tips));
                break;
            case R.id.rl_start:
                // The start button resends the current step. autoHandler resumes a paused player,
                // or starts the step's audio, timer or recording again.
                Message message = new Message();
                message.what = step;
                autoHandler.sendMessage(message);
                break;
            case R.id.rl_pause:
                // The timer is canceled, not paused. Pressing start later creates a new timer at
                // the step's full length.
                if (mediaPlayer.isPlaying()){mediaPlayer.pause();}
                if (timer != null) {
                    timer.cancel();
                }
                rl_pause.setVisibility(View.GONE);
                rl_start.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_last:
                preLast();
                break;
            case R.id.rl_next:
                preNext();
                break;
            case R.id.btn_play_tape:
                playTape();
                break;
            case R.id.ll_guide:
                ll_guide.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 跳转到录音回放页面
     */
    private void playTape(){
        // Opens playback of the stored answers for this task. Each path is derived from the
        // matching server file name in fileInfo.
        String name =  stringInfo.getName();
        String id =  stringInfo.getId();
        Intent intent = new Intent(PlayProceCActivity.this,TapePartActivity.class);
        intent.putExtra("title",name);
        intent.putExtra("ktid",id);

        //录音地址
        intent.putExtra("PartA_Record", getTapePath(fileInfo.getPartAvideo(),name));
        intent.putExtra("PartB_RecordAnswer1",getTapePath(fileInfo.getAnswer1(),name));
        intent.putExtra("PartB_RecordAnswer2",getTapePath(fileInfo.getAnswer2(),name));
        intent.putExtra("PartB_RecordAnswer3",getTapePath(fileInfo.getAnswer3(),name));

        intent.putExtra("PartB_RecordQuestion1",getTapePath(fileInfo.getQuestion1(),name));
        intent.putExtra("PartB_RecordQuestion2",getTapePath(fileInfo.getQuestion2(),name));
        intent.putExtra("PartB_RecordQuestion3",getTapePath(fileInfo.getQuestion3(),name));
        intent.putExtra("PartB_RecordQuestion4",getTapePath(fileInfo.getQuestion4(),name));
        intent.putExtra("PartB_RecordQuestion5",getTapePath(fileInfo.getQuestion5(),name));

        intent.putExtra("PartC_Record",getTapePath(fileInfo.getPartCvoice(),name));
        startActivity(intent);
        // This screen closes after handing over, so step goes back to 1 for the next visit.
        step = 1;
        finish();
    }

    /**
     * 根据名字和url生成 录音文件的路径
     * @param url URL
     * @param name 名字，文件夹名字
     * @return String 本地录音路径
     */
    private String getTapePath(String url, String name){
        // Keeps the last path segment of url, drops its last three characters and appends "amr".
        // "dir/a1.mp3" with name "T1" gives filePath + "T1/a1.amr". The url must end in a
        // three-letter extension.
        String path = filePath + name + "/" + url.substring(url.lastIndexOf("/")+1);
        path = path.substring(0,path.length()-3);
        path = path + "amr";
        return path;
    }
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // Called once prepareAsync in playMp3ByPath finishes. The seekbar max is set to the
            // duration in milliseconds, so positions map directly to progress.
            mediaPlayer.start();
            String tipsDuration = sdf.format(new Date(mediaPlayer.getDuration()));
            tv_allTime.setText(tipsDuration);
            seekbar.setMax(mediaPlayer.getDuration());      //设置seekbar进度条的最大刻度
            seekBarThread = new Thread(new SeekBarThread());
            seekBarThread.start();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }
    @Override
    @SuppressLint("SetTextI18n")
    public void onCompletion(MediaPlayer mp) {
        try {
            // Completion listener for the players made by playMp3Tips: the intro prompt in step 1
            // and the beep after step 5.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            seekbar.setProgress(0);
            tv_preTime.setText("00:00");
            tv_allTime.setText("00:00");
            // Advances to the next step. The prompt ends step 1 and sends 2; the beep ends step 5
            // and sends 6.
            step += 1;
            Message msg = new Message();
            msg.what = step;
            autoHandler.sendMessage(msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void playMp3ByPath(final String path, final  boolean again) {
        // Releases any earlier player and cancels the timer, so only this player drives the step.
        releaseM();
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // If setDataSource throws, prepareAsync is skipped. Neither listener then fires, and
            // the step does not advance.
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(mp -> {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                seekbar.setProgress(0);
                tv_preTime.setText("00:00");

                //again为true时再播放一遍，否则进入下一步
                if (again) {
                    playMp3ByPath(path, false);
                } else {
                    step += 1;
                    Message msg = new Message();
                    msg.what = step;
                    autoHandler.sendMessage(msg);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    private void playMp3Tips(int res){
        try {
            // Stops and releases the current player only when it is playing, then makes a new one
            // from the raw resource. Its completion goes to onCompletion.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            mediaPlayer = null;
            mediaPlayer = MediaPlayer.create(getApplication(), res);
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    private void startRecord(String fileName) {
        // Volume polling starts before the recorder exists. Polls taken before the recorder is
        // ready report level 0.
        recording = true;
        Thread t = new Thread(mPollTask);
        t.start();

        File file = new File(fileName);
        // An existing file is deleted first, so every attempt records into an empty file.
        if (file.exists()) { //文件已经存在,先删除
            file.delete();
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            // Failing to create the file ends the recording step with this exception. The flag is
            // already true at this point.
            throw new IllegalStateException("未能创建" + file.toString());
        }
        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, output format, output file, encoder,
            // prepare, then start. RAW_AMR with AMR_NB writes the .amr file that the upload and
            // getTapePath expect.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
            mediaRecorder.setOutputFile(fileName);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                mediaRecorder.prepare();
            } catch (IOException e) {}
            try {
                mediaRecorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            // Any other failure while setting up the recorder shows a toast asking for the
            // recording permission.
            ToastUtil.show(getApplicationContext(),"请授予录音权限");
        }
    }

    private void stopRecord() {
        // Removes the pending repost of mPollTask, which ends the 100 ms polling cycle.
        sHandler.removeCallbacks(mPollTask);
        if (sdv_record != null) sdv_record.setVisibility(View.GONE);
        try {
            // The null check and the recording flag let onPause, onStop, onDestroy and
            // TimeCount.onFinish all call this without releasing twice.
            if (mediaRecorder != null && recording) {
                recording = false;
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    //每100ms采集一次音量等级
    private Runnable mPollTask = new Runnable() {
        // Sends the current volume level to sHandler, then reposts itself on sHandler after 100
        // ms. Only stopRecord ends the cycle.
        public void run() {
            double ratio = 0;
            int db = 0;// 分贝
            int ration = 650;
            if (mediaRecorder != null && recording) {
                // getMaxAmplitude() / 650 is integer division. Worked examples: 32767 gives 50,
                // then 10·log10(50) = 16, then 16 / 3 = level 5. 3000 gives 4, then 6, then level
                // 2. Any value below 650 gives ratio 0 and level 0.
                ratio = mediaRecorder.getMaxAmplitude() / ration;
                if (ratio != 0) { db = (int) (10 * Math.log10(ratio)); }
                db= db/3;
            }
            Message message = new Message();
            message.what = db;
            sHandler.sendMessage(message);
            sHandler.postDelayed(mPollTask, 100);
        }
    };

    @SuppressLint("SetTextI18n")
    private void preLast() {
        releaseM();
        // Going back from step 5 returns to step 3, so step 4 is skipped. Step 1 has nothing
        // before it and stays 1. mHandler then redraws the screen without starting it.
        if (step >1){
            if (step == FLAG5){
                step -=2;
            }else{
                --step;
            }
            rl_next.setEnabled(true);
            iv_next.setImageResource(R.drawable.next1);
        }
        seekbar.setProgress(0);
        tv_preTime.setText("00:00");
        tv_allTime.setText("00:00");
        Message msg = new Message();
        msg.what = step;
        mHandler.sendMessage(msg);
    }

    @SuppressLint("SetTextI18n")
    private void preNext() {
        releaseM();
        // Going forward from step 3 jumps to step 5, skipping step 4. Steps 1, 2, 4 and 5 advance
        // by one. Step 6 stays put, which keeps step 7 out of manual navigation.
        if (step < FLAG6){
            if (step == FLAG3){
                step +=2;
            }else{
                ++step;
            }
            rl_last.setEnabled(true);
            iv_last.setImageResource(R.drawable.prev1);
        }
        seekbar.setProgress(0);
        tv_preTime.setText("00:00");
        tv_allTime.setText("00:00");
        Message msg = new Message();
        msg.what = step;
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecord();
        releaseM();
        step = 1;
    }

    /**
     * 释放播放器并取消计时器
     */
    private void releaseM(){
        mHandler.removeCallbacks(seekBarThread);
        if (timer != null){timer.cancel();}
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void showAlertDialog(Context context, String title){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        final android.app.AlertDialog alertDialog = builder.create();
        View view = View.inflate(context, R.layout.dialog_show, null);
        TextView tv_title = (TextView)view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = (Button)view.findViewById(R.id.btn_negative);
        Button bt_positive = (Button)view.findViewById(R.id.btn_positive);

        bt_negative.setTextColor(Color.parseColor("#20C993"));
        bt_positive.setTextColor(Color.parseColor("#3C3B3C"));

        tv_title.setText(title);
        // Confirming closes the dialog and ends the session. Cancel only closes the dialog.
        bt_positive.setOnClickListener(v -> { alertDialog.dismiss();
        finishSession();
        });
        bt_negative.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * 销毁时间
     */
    private void finishSession(){
        // Closes the server learning session, then resets step so the next visit starts at 1.
        if (learningId != null){
            LearningTimeUtil.destroyLearningId(token,learningId,getApplicationContext());
            learningId = null;
        }
        step = 1;
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the exit dialog instead of being passed to the default handling.
        if (keyCode ==  KeyEvent.KEYCODE_BACK){
            showAlertDialog(PlayProceCActivity.this, getString(R.string.exit_test_tips));
            return false;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Countdown for steps 2, 4, 5 and 6. Each length is one second longer than the displayed
     * value: for example, 16000 ms shows 15 on its first tick.
     */
    class TimeCount extends CountDownTimer { //倒计时

        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, rounded down: 15999 ms shows "15", and 1500 ms shows "1".
            tv_timeDown.setText(""+millisUntilFinished/1000);
        }

        @Override
        public void onFinish() {
            // Ends the step-6 recording when its time runs out. In other steps nothing is
            // recording, so the call does nothing.
            stopRecord();
            // Step 5 does not advance here. The beep's completion in onCompletion moves step to 6,
            // so recording starts after the beep.
            if (step == FLAG5){//part C准备
                playMp3Tips(R.raw.beep);
            }else {
                step += 1;
                cancel();
                Message msg = new Message();
                msg.what = step;
                autoHandler.sendMessage(msg);
            }
        }
    }

    private class SeekBarThread implements Runnable{
        @Override
        public void run() {
            try{
                // Sends a tick every 100 ms while the player exists and is playing. The loop ends
                // once playback pauses or the player is released.
                while (mediaPlayer != null && mediaPlayer.isPlaying()){
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 按步骤显示或隐藏控件
     * @param flag 布局类型
     */
    private void showOrHideStepLayout(int flag){
        // Every step view is hidden first. The switch then shows only the set for the chosen
        // layout, so no views are left over from an earlier step.
        surfaceView.setVisibility(View.INVISIBLE);
        sv_content.setVisibility(View.GONE);
        ll_titleAndContent.setVisibility(View.GONE);
        ll_time.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);
        tv_preTime.setVisibility(View.GONE);
        tv_allTime.setVisibility(View.GONE);
        rl_pause.setVisibility(View.GONE);
        rl_start.setVisibility(View.GONE);
        sdv_record.setVisibility(View.GONE);
        rl_commitRecords.setVisibility(View.GONE);
        // Passing false makes the touch listener leave events to the seekbar, so it stays
        // draggable.
        setSeekbarState(false);
        switch (flag){
            //播放录音，进度条
            case FLAG1:
                sv_content.setVisibility(View.VISIBLE);
                seekbar.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                tv_preTime.setVisibility(View.VISIBLE);
                tv_allTime.setVisibility(View.VISIBLE);
                break;
            case FLAG2:
                surfaceView.setVisibility(View.VISIBLE);
                seekbar.setVisibility(View.VISIBLE);
                tv_preTime.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                tv_allTime.setVisibility(View.VISIBLE);
                break;
            case FLAG3:
                surfaceView.setVisibility(View.VISIBLE);
                ll_titleAndContent.setVisibility(View.VISIBLE);
                tv_preTime.setVisibility(View.VISIBLE);
                seekbar.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                tv_allTime.setVisibility(View.VISIBLE);
                break;
            //part C准备时间
            case FLAG4:
                ll_titleAndContent.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                ll_time.setVisibility(View.VISIBLE);
                break;
            //Part C阅读
            case FLAG5:
                sv_content.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                ll_time.setVisibility(View.VISIBLE);
                break;
            case FLAG6:
                // Layout FLAG6 shows the commit panel with the score hidden, and swaps in the
                // second quit button.
                rl_commitRecords.setVisibility(View.VISIBLE);
                tv_RecordSco.setVisibility(View.GONE);
                btn_out2.setVisibility(View.VISIBLE);
                btn_out.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    //设置进度条控制状态
    @SuppressLint("ClickableViewAccessibility")
    private void setSeekbarState(boolean is){
        // The listener returns the value passed in. false lets the seekbar process touches; true
        // consumes them and blocks dragging.
        seekbar.setOnTouchListener((v, event) -> is);
    }

    private void updateVolume(int volume){
        Bitmap bitmap = null;
        // Maps levels 0 to 7 to icons: 0 and 1 share p00, and 6 and 7 share p50. Any other value
        // leaves the bitmap null, which clears the image.
        switch (volume){
            case 0:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p00,getApplicationContext());
                break;
            case 1:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p00,getApplicationContext());
                break;
            case 2:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p10,getApplicationContext());
                break;
            case 3:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p20,getApplicationContext());
                break;
            case 4:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p30,getApplicationContext());
                break;
            case 5:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p40,getApplicationContext());
                break;
            case 6:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p50,getApplicationContext());
                break;
            case 7:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p50,getApplicationContext());
                break;
        }
        sdv_record.setImageBitmap(bitmap);
    }

    /**
     * 播放位置小于800ms时释放播放器，下次从头播放
     */
    private void somePhoneError(){
        // A player paused before 800 ms is released, so the step plays its audio again from the
        // start. Paused at 500 ms it restarts; paused at 3000 ms it resumes there.
        if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < 800){
            try{
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 按步骤自动执行播放、计时、录音与提交
     */
    @SuppressLint("HandlerLeak")
    private Handler autoHandler = new Handler(){
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            switch (msg.what){
                //播放题干录音
                case 1:
                    somePhoneError();
                    // A player that survived a pause with a position above 0 is resumed in place,
                    // with a new SeekBarThread for the progress.
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0){
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();
                        seekbar.setMax(mediaPlayer.getDuration());
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    }else {
                        playMp3Tips(R.raw.part_c_record);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                //part C准备
                case FLAG2:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partCTxt);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");

                    //定时器
                    timer = new TimeCount(16000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_last.setEnabled(true);
                    break;
                //播放Part C音频
                case 3:
                    showOrHideStepLayout(FLAG1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0){
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();
                        seekbar.setMax(mediaPlayer.getDuration());
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    }else {
                        // No resumable player exists, so the passage starts and plays twice before
                        // the step advances.
                        playMp3ByPath(PartCvoice,true);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case FLAG4:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partCTxt);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_timeDown.setText("60");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    //定时器
                    timer = new TimeCount(61000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case FLAG5:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Ct4);
                    tv_tips.setText(R.string.Ct4_4);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    // A 6000 ms timer shows 5 first. On finish it plays the beep instead of
                    // advancing.
                    timer = new TimeCount(6000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case FLAG6:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Ct4);
                    tv_tips.setText(R.string.Ct4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    // Recording and the volume icon start together. The 121000 ms timer stops the
                    // recording and advances to step 7 when it ends.
                    startRecord(PartC_Record);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(121000, 1000);
                    timer.start();
                    // Navigation and start are hidden while recording, so the answer can only end
                    // when the timer runs out.
                    rl_next.setVisibility(View.GONE);
                    rl_last.setVisibility(View.GONE);
                    rl_start.setVisibility(View.GONE);
                    break;
                case 7:
                    showOrHideStepLayout(FLAG6);
                    Bitmap bitmap = OtherUtils.readBitMap(PlayProceCActivity.this, R.drawable.committing_records);
                    iv_committing.setImageBitmap(bitmap);
                    iv_committing.setVisibility(View.VISIBLE);
                    tv_tipsCommit.setVisibility(View.VISIBLE);
                    //发送录音文件
                    postFileToServer(PartC_Record);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获取学习记录id
     */
    private void getLearningId(String token){
        RequestParams params = new RequestParams("https://edu.example/app/learningIndex");
        params.addBodyParameter("token", token);
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject obj;
                String status;
                try {
                    obj = new JSONObject(result);
                    if (obj.has("status")){
                        status = obj.getString("status");
                    }else {
                        status = "";
                    }
                    if (status.equals("0")) {
                        // Only status "0" sets an id. Any other status clears learningId. A
                        // network error or a parse failure leaves it unchanged.
                        learningId = obj.has("learnid") ? obj.getString("learnid") : null;
                    }else{
                        learningId = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) { }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) { }

            @Override
            public void onFinished() { }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful login the token is reread and the resubmit prompt is shown, so the
        // user can send the kept recording with the new token.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case POST_CODE:
                    try {
                        pService = new PreferencesService(getApplicationContext());
                        token = (String)pService.getPreferences().get("token");
                        Message message = new Message();
                        message.what = 222;
                        mHandler.sendMessage(message);
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 222;
                        mHandler.sendMessage(message);
                    }
                    break;
            }
        }
    }

    private void postFileToServer(String path){
        // Status and the Part C transcription flag are cleared so that this submission's upload
        // and WordThread start fresh. WordThread starts once the upload has answered, so message
        // 199 reads the status of this upload.
        status = "";
        isTranslate[9] = false;
        // The upload runs on a new thread. post_file itself also queues the request through
        // OkHttp.
        new Thread(() ->post_file("https://edu.example/app/_upimages", path)).start();
    }

    /**
     * @param token token
     * @param anid anid
     */
    private void postRecordsToServerByAnid(String token,String anid){
        //获取评分
        RequestParams params = new RequestParams("https://edu.example/app/showscoreIndex");
        //读取超时
        params.setConnectTimeout(60000);
        params.setReadTimeout(60000);
        params.addBodyParameter("token", token);
        params.addBodyParameter("id", anid);
        params.addBodyParameter("type", "2");

        // The score response always leads to message 201, and transport errors lead to 222.
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // If the body is not JSON, obj2 and status keep their earlier values, and 201
                    // still runs with them.
                    obj2 = new JSONObject(result);
                    status = obj2.has("status") ? obj2.getString("status") : "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = 201;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network error keeps the recording on disk and offers a resubmit.
                ToastUtil.show(PlayProceCActivity.this,"录音已保存至本地，请选择重新提交或退出");
                Message msg = new Message();
                msg.what = 222;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {}
            @Override
            public void onFinished() {}
        });
    }

    /**
     * 发送文字识别得到的文本给服务器  /app/upanswerStrNoTIndex
     */
    private void postRecordsToServer(String path){
        //发送文字给服务器
        String translatess;
        //9为part C
        translatess = "{\"parta\":" + translates[0] + ",\"partb\":{\"ans1\":" + translates[1]
                + ",\"ans2\":" + translates[2] + ",\"ans3\":" + translates[3]
                + ",\"que1\":" + translates[4] + ",\"que2\":" + translates[5]
                + ",\"que3\":" + translates[6] + ",\"que4\":" + translates[7]
                + ",\"que5\":" + translates[8]
                + "},\"partc\":" + translates[9] + "}";
        //anid
        String key = InfoId + "anid";
        // One preferences file per task. The key InfoId holds the stored time value, and the key
        // InfoId + "anid" holds the cached anid.
        sharedPreferences = getSharedPreferences(InfoId, 0);
        String date = OtherUtils.getTimeByCalendar();
        String anidDate = sharedPreferences.getString(InfoId, "");
        // When OtherUtils.getTimeByCalendar returns a value other than the stored one, the cached
        // anid is cleared and the new value stored. The request then goes out with an empty anid.
        if (!date.equals(anidDate)) {
            sharedPreferences.edit().putString(key, "").apply();
            sharedPreferences.edit().putString(InfoId, date).apply();
        }
        String oldAnid = sharedPreferences.getString(key, "");

        RequestParams params = new RequestParams("https://edu.example/app/upanswerStrNoTIndex");
        //读取超时
        params.setConnectTimeout(60000);
        params.setReadTimeout(60000);
        // The cached or empty anid is sent back, so the server can tie this text to an answer it
        // already returned.
        params.addBodyParameter("anid", oldAnid);
        params.addBodyParameter("ktid", InfoId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("type", "2");
        // Each translates entry is inserted without quoting, so each must already be valid JSON.
        // Entries not yet set stay "[]", the empty-array default.
        params.addBodyParameter("analysis", translatess);
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    status = obj.has("status") ? obj.getString("status") : "";
                    // If the response has no anid, the one that was sent is kept.
                    anid = obj.has("anid") ? obj.getString("anid") : oldAnid;
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unparsable response goes straight to the resubmit prompt, and message 200
                    // is not sent.
                    Message failMsg = new Message();
                    failMsg.what = 222;
                    mHandler.sendMessage(failMsg);
                    return;
                }
                Message msg = new Message();
                msg.what = 200;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.show(PlayProceCActivity.this,"录音已保存至本地，请选择重新提交或退出");
                Message msg = new Message();
                msg.what = 222;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * Multipart上传的方式上传文件
     * @param url URL
     * @param path path
     * */
    protected void post_file(String url,String path){
        File file = new File(path);
        RequestBody fileBody=RequestBody.create(MediaType.parse("audio/*"), file);
        RequestBody requestBody = new MultipartBody.Builder()
                .addFormDataPart("upfiles", file.getName(), fileBody)
                .build();
        Request requestPostFile = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        client.newCall(requestPostFile).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A failed request still runs WordThread. status stays "", as postFileToServer set
                // it, so message 199 then offers a resubmit.
                translateWord(path);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try  {
                    String str = response.body().string();
                    // Only a successful HTTP response updates status and images. Otherwise status
                    // stays "" from postFileToServer.
                    if (response.isSuccessful()) {
                        JSONObject obj = new JSONObject(str);
                        status = obj.has("status") ? obj.getString("status") : "";
                        // Only status "0" and "99" are kept. Any other status is stored as "".
                        if (status.equals("0") || status.equals("99")) {
                            images = obj.has("images") ? obj.getString("images") : "";
                        }else{
                            status = "";
                        }
                    }
                }catch (Exception e){
                }
                // Runs whether or not the body parsed, so message 199 always follows an upload
                // that got an answer.
                translateWord(path);
            }
        });
    }

    /**
     * Text results, one per recording: 0 for part A, 1 to 3 for the part B answers, 4 to 8 for the
     * part B questions, 9 for part C. Only index 9 is filled in this screen.
     */
    private String [] translates = {"[]","[]","[]","[]","[]","[]","[]","[]","[]","[]"};
    /**
     * Marks which entries of translates hold a result for the current submission. postFileToServer
     * clears index 9 before each upload.
     */
    private boolean [] isTranslate = {false,false,false,false,false,false,false,false,false,false};

    private void translateWord(String path){
        // Index 9 is the part C slot.
        Runnable run = new WordThread(path,9);
        Thread thread = new Thread(run);
        thread.start();
    }

    private class WordThread implements Runnable{
        private int index ;
        private String path ;
        WordThread(String path, int index){
            this.index = index;
            this.path = path;
        }
        public void run(){
            // The flag is set inside the loop, so one pass stores the result and sends message
            // 199. The loop exits right after.
            while (!isTranslate[index]){
                String result = OtherUtils.turnWordToString(path);
                translates[index] = result;
                isTranslate[index] = true;
                if (9 == index){ //Part C转换
                    if (isTranslate[9]){
                        Message msg = new Message();
                        msg.what = 199;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    //权限申请
    private PermissionUtils.PermissionGrant mPermissionGrant = requestCode -> {
        // Permission callback for request 0. It takes no action whatever the outcome.
        switch (requestCode) {
            case 0:
                break;
            default:
                break;
        }
    };
}
