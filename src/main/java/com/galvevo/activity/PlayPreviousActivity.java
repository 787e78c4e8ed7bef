/*
 * Runs a timed three-part spoken practice exam on one landscape screen, records the learner's
 * answers and then shows a score for them. The static step counter picks one of 46 steps:
 * autoHandler runs a step by playing its tip, video or model answer, starting a TimeCount
 * countdown or starting a microphone take, while mHandler's cases 1 to 45 only lay a step out so
 * the learner can browse with previous and next and then press start. Finished playback, a
 * finished beep and most finished countdowns raise step and post it back to autoHandler, so the
 * exam moves forward by itself. After each upload a WordThread fills one slot of translates, and
 * the Part C slot starts the 199, 200 and 201 sequence on mHandler, which posts all answers, keeps
 * the returned anid and shows the score, with 222 as the retry screen. onPause saves step into
 * currentStep, onStop resets step to 1, and onRestart restores and reruns it.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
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
import com.galvevo.entity.PartA;
import com.galvevo.entity.PartB;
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
 * Acts as its own click, prepared and completion listener, so any MediaPlayer given this as a
 * listener reports to onPrepared and onCompletion, and onCompletion moves the exam to the next
 * step.
 */
public class PlayPreviousActivity extends Activity implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * The exam position, from 1 to 46. It is static, so every instance shares it. Every way out of
     * the activity (onStop, onDestroy, finishSession and playTape) sets it back to 1, so the next
     * instance starts at the welcome step. currentStep carries the position across a stop and
     * restart instead.
     */
    private static int step = 1;
    /**
     * Request code for the login screen opened from the scoring branches; onActivityResult acts on
     * this code only when the result is RESULT_OK.
     */
    private final int POST_CODE = 268;
    private RelativeLayout rl_last, rl_next, rl_commitRecords, rl_pause, rl_start;
    private ImageView iv_last, iv_next, btn_play_tape, sdv_record, ll_guide, iv_commitRecords,
            iv_committing, iv_videoPic;
    private JustifyTextView tv_title, tv_tips;
    private Button btn_out, btn_out2;
    private JustifyTextView tv_content;
    private SurfaceView surfaceView;
    private OkHttpClient client;
    private MediaPlayer mediaPlayer;
    private boolean guide;
    private SharedPreferences preferences;
    private LinearLayout ll_time, ll_titleAndContent;
    private TextView tv_reCommitting, tv_tips_commit, tv_allTime, tv_preTime,
            tv_timeContent, tv_timeDown, tv_s, tv_commitRecordsTips, tv_RecordSco;
    private Thread seekBarThread;
    private SeekBar seekbar;
    /**
     * The countdown of the current step; autoHandler replaces it whenever a step starts one, and
     * releaseM, onPause and the pause button cancel it so its onFinish cannot advance a step that
     * was left.
     */
    private TimeCount timer = null;
    /**
     * Formats millisecond positions and durations as minutes and seconds for the two time labels;
     * onCreate sets its zone before anything is formatted.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
    private SurfaceHolder surfaceHolder = null;
    private ScrollView sv_content;

    //录音相关
    private MediaRecorder mediaRecorder;
    private final String filePath = Constants.RECORDS_FILE_PATH + "/"; // 保存文件路径
    /**
     * True from startRecord until stopRecord, or until startRecord's catch; stopRecord and
     * TimeCount.onFinish read it to tell whether a take actually ran and needs uploading, and
     * mPollTask reads the amplitude only while it is set.
     */
    private boolean recording = false; // 是否正在录音

    /**
     * Id returned by the learning id request; null while none is held, which is the test onPause
     * and finishSession use before releasing it.
     */
    private String learningId = null;
    /**
     * Local paths of the downloaded exam media, built in getIntentData; autoHandler plays
     * PartAvideo at steps 3 and 8, PartAvideoXy at 11, PartBvideo at 13, Answer1 to Answer3 at 17,
     * 20 and 23, Question1 to Question5 at 25, 28, 31, 34 and 37, and PartCvoice at 42.
     */
    private String PartAvideo, PartBvideo, PartCvoice, PartAvideoXy
            , Answer1, Answer2, Answer3, Question1, Question2, Question3, Question4, Question5;
    private PreferencesService pService;
    private FileInfo fileInfo = null;
    private String InfoId = "";//考试信息ID
    private String partATxt = "";//a中的题目
    private String partBTxtA1 = "";//b中的问题1的文本信息
    private String partBTxtA2 = "";
    private String partBTxtA3 = "";
    private String partCTxt = "";//c中的文本信息

    /**
     * This field, the eight answer and question fields below and partCPath are the files the
     * learner's takes are written to, each the records folder, the exam name and the matching
     * media name with its extension replaced by .amr.
     */
    private String partAPath = "";//录制路径
    private String answer1 = "";
    private String answer2 = "";
    private String answer3 = "";
    private String question1 = "";
    private String question2 = "";
    private String question3 = "";
    private String question4 = "";
    private String question5 = "";
    private String partCPath = "";
    private StringInfo stringInfo = null;
    /**
     * Copy of step taken in onPause; it survives onStop resetting the static step to 1 and is
     * copied back in onRestart.
     */
    private int currentStep = 1;//当前的测试步骤
    private String tipsDuration = "";//媒体的总时长
    /**
     * token is the login credential sent with the learning id, submission and score requests, and
     * is reloaded after a re-login. status is written by the upload and request callbacks and read
     * by mHandler's 199, 200 and 201 branches, so the last reply to arrive decides the next move.
     */
    private String token = "", status = "";
    /**
     * Answer id from the submission reply; case 200 stores it for the day and asks the server for
     * its score.
     */
    private String anid;
    /**
     * Stills taken from the Part A and Part B videos; mHandler shows bitmap at steps 3 and 11 and
     * bitmap2 at step 13 while the video is not yet playing.
     */
    private Bitmap bitmap, bitmap2;
    /**
     * Layout codes for showOrHideStepLayout; each value picks one of its cases.
     */
    private final int FLAG1 = 1, FLAG2 = 2, FLAG3 = 3, FLAG4 = 4, FLAG5 = 5, FLAG6 = 6;
    /**
     * Score reply kept by postRecordsToServerByAnid for case 201 to read.
     */
    JSONObject obj2;
    /**
     * Preferences file named after InfoId, opened in postRecordsToServer; case 200 writes the anid
     * into it, and 200 is only sent after that method has run.
     */
    private SharedPreferences sharedPreferences;
    // 权限回调
    private PermissionUtils.PermissionGrant mPermissionGrant = requestCode -> {
        switch (requestCode) {
            default:
                break;
        }
    };

    /**
     * Sets up the screen in a fixed order: preferences and token first, then getIntentData for
     * paths and texts, the HTTP client, the storage folders, initViews, the welcome layout and the
     * learning id. Nothing plays yet; the exam begins when start sends step 1 to autoHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UTC keeps a duration from being shifted by the device zone: 75000 ms prints as 01:15.
        // The pattern has no hours, so 3660000 ms (61 minutes) prints as 01:00.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Any exception during setup is printed and the rest of the setup is skipped. Later views
        // and fields may then stay null, so the screen closes.
        try {
            setContentView(R.layout.activity_proce);
            SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
            ManageUtil.addActivity(this);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (App.flag == -1) {
                ManageUtil.protectApp(this);
            }
            pService = new PreferencesService(this);
            // The guide flag lives in its own preferences file and reads true until initViews
            // shows the overlay and writes false, so the overlay appears on the first visit.
            preferences = getSharedPreferences("com.galvevo.guide", 0);
            guide = preferences.getBoolean("previous", true);
            token = (String) pService.getPreferences().get("token");
            CheckState.check99(this, token);
            // Must run before initViews and the first layout, which use the paths, texts and
            // stills it fills; a missing extra or an unreadable video makes it throw, and the
            // catch below closes the screen.
            getIntentData();
            // Only post_file uses this client, so it has to exist before the first upload at step
            // 11.
            client = OtherUtils.initOkHttp();
            Constants.verifyStoragePermissions(this);
            Constants.createFileDirc();//创建一个存放文件的文件夹
            initViews();
            // Lays out the welcome step; nothing plays until the start button sends step 1 to
            // autoHandler.
            showOrHideStepLayout(FLAG1);
            // Asked for on every start of the screen; onRestart asks again after onPause has
            // released the previous id.
            getLearningId(token);
            PermissionUtils.requestPermission(this, 0, mPermissionGrant);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Passes permission results to PermissionUtils with the same grant callback that onCreate's
     * request used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // 获取intent携带信息
    private void getIntentData() throws IOException {
        // Reads the exam handed over by the previous screen: the three part objects with their
        // texts, the exam info, the server file info and one file name per media item. From these
        // it builds the media paths, the recording paths and the two stills; any exception here
        // ends setup through onCreate's catch.
        Intent intent = getIntent();
        PartA parta = (PartA) intent.getSerializableExtra("partA");
        PartB partb = (PartB) intent.getSerializableExtra("partB");
        PartC partc = (PartC) intent.getSerializableExtra("partC");
        stringInfo = (StringInfo) intent.getSerializableExtra("stringInfo");
        fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
        // Downloaded media for this exam sit in a folder named after stringInfo's name under the
        // media root.
        PartAvideo = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("PartAvideo");
        PartAvideoXy = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("PartAvideoXy");
        PartBvideo = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("PartBvideo");
        Answer1 = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("Answer1");
        Answer2 = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("Answer2");
        Answer3 = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("Answer3");
        Question1 = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("Question1");
        Question2 = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("Question2");
        Question3 = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("Question3");
        Question4 = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("Question4");
        Question5 = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("Question5");
        PartCvoice = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("PartCvoice");

        // Each recording name is the matching media name up to its first dot plus .amr, e.g.
        // a1.mp4 gives a1.amr. A name with no dot gives indexOf -1, substring then throws, and
        // onCreate's catch closes the screen; a missing extra throws the same way.
        String PartA_Record = intent.getStringExtra("PartAvideo").substring(0, intent.getStringExtra("PartAvideo").indexOf(".")) + ".amr";
        String PartB_RecordAnswer1 = intent.getStringExtra("Answer1").substring(0, intent.getStringExtra("Answer1").indexOf(".")) + ".amr";
        String PartB_RecordAnswer2 = intent.getStringExtra("Answer2").substring(0, intent.getStringExtra("Answer2").indexOf(".")) + ".amr";
        String PartB_RecordAnswer3 = intent.getStringExtra("Answer3").substring(0, intent.getStringExtra("Answer3").indexOf(".")) + ".amr";
        String PartB_RecordQuestion1 = intent.getStringExtra("Question1").substring(0, intent.getStringExtra("Question1").indexOf(".")) + ".amr";
        String PartB_RecordQuestion2 = intent.getStringExtra("Question2").substring(0, intent.getStringExtra("Question2").indexOf(".")) + ".amr";
        String PartB_RecordQuestion3 = intent.getStringExtra("Question3").substring(0, intent.getStringExtra("Question3").indexOf(".")) + ".amr";
        String PartB_RecordQuestion4 = intent.getStringExtra("Question4").substring(0, intent.getStringExtra("Question4").indexOf(".")) + ".amr";
        String PartB_RecordQuestion5 = intent.getStringExtra("Question5").substring(0, intent.getStringExtra("Question5").indexOf(".")) + ".amr";

        String PartC_Record = intent.getStringExtra("PartCvoice").substring(0, intent.getStringExtra("PartCvoice").indexOf(".")) + ".amr";

        // InfoId identifies the exam in the submission request and names the preferences file that
        // keeps the day's anid.
        InfoId = stringInfo.getId();
        // partATxt is shown at steps 5 and 8, the three Part B texts at steps 15 to 23, and
        // partCTxt at steps 41 to 43.
        partATxt = parta.getPartAtext();
        partBTxtA1 = partb.getAnswer1txt();
        partBTxtA2 = partb.getAnswer2txt();
        partBTxtA3 = partb.getAnswer3txt();
        partCTxt = partc.getParctCtext();
        // Takes go to the records root, not the media root, in a subfolder named after the exam;
        // getTapePath builds the same paths again for replay.
        partAPath = filePath + stringInfo.getName() + "/" + PartA_Record;
        answer1 = filePath + stringInfo.getName() + "/" + PartB_RecordAnswer1;
        answer2 = filePath + stringInfo.getName() + "/" + PartB_RecordAnswer2;
        answer3 = filePath + stringInfo.getName() + "/" + PartB_RecordAnswer3;
        question1 = filePath + stringInfo.getName() + "/" + PartB_RecordQuestion1;
        question2 = filePath + stringInfo.getName() + "/" + PartB_RecordQuestion2;
        question3 = filePath + stringInfo.getName() + "/" + PartB_RecordQuestion3;
        question4 = filePath + stringInfo.getName() + "/" + PartB_RecordQuestion4;
        question5 = filePath + stringInfo.getName() + "/" + PartB_RecordQuestion5;
        partCPath = filePath + stringInfo.getName() + "/" + PartC_Record;

        // MediaRecorder writes into this folder, so it must exist before the first take; mkdirs
        // also creates any missing parent folders.
        File dirFirstFolder = new File(filePath + stringInfo.getName());//新建一级主目录
        if (!dirFirstFolder.exists()) {
            dirFirstFolder.mkdirs();//新建目录
        }
        //分别获取两个视频的第一帧来作为展示图
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // setDataSource throws for a file it cannot open, which ends setup through onCreate's
        // catch; getFrameAtTime with no time returns a representative frame of the video as a
        // Bitmap.
        mmr.setDataSource(PartAvideo);
        bitmap = mmr.getFrameAtTime();
        mmr.release();

        MediaMetadataRetriever mmr1 = new MediaMetadataRetriever();
        // Same extraction for the Part B video, used as the still of step 13.
        mmr1.setDataSource(PartBvideo);
        bitmap2 = mmr1.getFrameAtTime();
        mmr1.release();

    }

    // 控件初始化
    private void initViews() {
        // Binds every view used by the two handlers and showOrHideStepLayout, shows the guide
        // overlay once and wires the listeners; it must run before any layout or handler message,
        // since those use these fields without null checks.
        surfaceView = (SurfaceView) this.findViewById(R.id.vv_player);
        sv_content = this.findViewById(R.id.sv_content);
        ll_titleAndContent = this.findViewById(R.id.ll_detail);
        rl_start = this.findViewById(R.id.rl_start);
        rl_last = this.findViewById(R.id.rl_last);
        rl_pause = this.findViewById(R.id.rl_pause);
        rl_next = this.findViewById(R.id.rl_next);
        ll_time = this.findViewById(R.id.ll_time);
        ll_guide = this.findViewById(R.id.ll_guide);
        // The overlay covers the screen until tapped; onClick hides it, and the flag is written
        // false at once so it does not return on a later visit.
        if (guide) {
            Bitmap bitmap = OtherUtils.readBitMap(this, R.drawable.part_test);
            ll_guide.setImageBitmap(bitmap);
            ll_guide.setVisibility(View.VISIBLE);
            preferences.edit().putBoolean("previous", false).apply();
        }
        tv_content = this.findViewById(R.id.tv_content);
        tv_title = this.findViewById(R.id.tv_title);
        tv_tips = this.findViewById(R.id.tv_detail);
        btn_out = this.findViewById(R.id.btn_quit);
        btn_out2 = this.findViewById(R.id.btn_quit1);
        btn_play_tape = this.findViewById(R.id.btn_play_tape);
        ImageView vv_background = this.findViewById(R.id.vv_background);
        // The background image is decoded through OtherUtils and set as a bitmap.
        Bitmap bitmap = OtherUtils.readBitMap(this, R.drawable.top_bg);//设置背景
        vv_background.setImageBitmap(bitmap);
        rl_commitRecords = this.findViewById(R.id.rl_commitRecords);
        iv_commitRecords = this.findViewById(R.id.iv_commitRecords);
        iv_videoPic = this.findViewById(R.id.iv_videoPic);
        tv_commitRecordsTips = this.findViewById(R.id.tv_commitRecordsTips);
        tv_RecordSco = this.findViewById(R.id.tv_RecordSco);
        tv_reCommitting = this.findViewById(R.id.tv_reCommitting);
        tv_tips_commit = this.findViewById(R.id.tv_tips);
        iv_committing = this.findViewById(R.id.iv_committing);
        tv_preTime = this.findViewById(R.id.tv_timePre);
        tv_allTime = this.findViewById(R.id.tv_timeCount);
        seekbar = this.findViewById(R.id.sb_play);
        tv_timeContent = this.findViewById(R.id.tv_timeContent);
        tv_timeDown = this.findViewById(R.id.tv_timer);
        tv_s = this.findViewById(R.id.tv_s);
        iv_last = this.findViewById(R.id.iv_last);
        iv_next = this.findViewById(R.id.iv_next);
        tv_content.setText(R.string.WelCome);
        sdv_record = this.findViewById(R.id.sdv_recordStart);
        // Previous starts disabled on the welcome step; preNext and mHandler's step 2 enable it
        // again.
        rl_last.setEnabled(false);
        //点击事件
        btn_out.setOnClickListener(this);
        btn_out2.setOnClickListener(this);
        btn_play_tape.setOnClickListener(this);
        ll_guide.setOnClickListener(this);
        rl_last.setOnClickListener(this);
        rl_pause.setOnClickListener(this);
        rl_next.setOnClickListener(this);
        rl_start.setOnClickListener(this);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a drag by the user while media is playing seeks; setProgress calls from
                // mHandler's case 0 arrive with fromUser false and are ignored. A new
                // SeekBarThread is started with the seek, and each such thread runs until playback
                // stops.
                if (fromUser && mediaPlayer != null && mediaPlayer.isPlaying()) {//滑动有变化时
                    mediaPlayer.seekTo(progress);//控制进度
                    mediaPlayer.start();
                    seekBarThread = new Thread(new SeekBarThread());//刷新进度条进度
                    seekBarThread.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Routes taps: both quit buttons open the same confirmation, the guide overlay hides
        // itself, previous and next only lay out a step through mHandler, and start runs the
        // current step through autoHandler.
        switch (v.getId()) {
            case R.id.btn_play_tape:
                playTape();
                break;
            case R.id.btn_quit:
                showAlertDialog(PlayPreviousActivity.this, getString(R.string.exit_test_tips));
                break;
            case R.id.btn_quit1:
                showAlertDialog(PlayPreviousActivity.this, getString(R.string.exit_test_tips));
                break;
            case R.id.ll_guide:
                ll_guide.setVisibility(View.GONE);
                break;
            case R.id.rl_last:
                preLast();
                break;
            case R.id.rl_next:
                preNext();
                break;
            // Pause keeps the player and its position, so start can resume it through autoHandler;
            // the countdown is cancelled, and running a countdown step again creates a new
            // TimeCount for its full time.
            case R.id.rl_pause:
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                if (timer != null) {
                    timer.cancel();
                }
                rl_pause.setVisibility(View.GONE);
                rl_start.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_start:
                // autoHandler resumes a paused player whose position lies from 800 ms up to 3
                // minutes and otherwise starts the step's media or countdown from the beginning.
                Message message = new Message();
                message.what = step;
                autoHandler.sendMessage(message);
                break;
        }
    }

    // 开始播放录音
    private void playTape() {
        // Opens TapePartActivity to replay this exam's takes; each extra is the local .amr path
        // getTapePath derives from the server path in fileInfo. step is reset before finishing so
        // the next exam begins at the welcome step.
        String title = stringInfo.getName();
        String ktid = stringInfo.getId();
        Intent intent = new Intent(PlayPreviousActivity.this, TapePartActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("ktid", ktid);
        intent.putExtra("PartA_Record", getTapePath(fileInfo.getPartAvideo(), title));
        intent.putExtra("PartB_RecordAnswer1", getTapePath(fileInfo.getAnswer1(), title));
        intent.putExtra("PartB_RecordAnswer2", getTapePath(fileInfo.getAnswer2(), title));
        intent.putExtra("PartB_RecordAnswer3", getTapePath(fileInfo.getAnswer3(), title));
        intent.putExtra("PartB_RecordQuestion1", getTapePath(fileInfo.getQuestion1(), title));
        intent.putExtra("PartB_RecordQuestion2", getTapePath(fileInfo.getQuestion2(), title));
        intent.putExtra("PartB_RecordQuestion3", getTapePath(fileInfo.getQuestion3(), title));
        intent.putExtra("PartB_RecordQuestion4", getTapePath(fileInfo.getQuestion4(), title));
        intent.putExtra("PartB_RecordQuestion5", getTapePath(fileInfo.getQuestion5(), title));
        intent.putExtra("PartC_Record", getTapePath(fileInfo.getPartCvoice(), title));
        startActivity(intent);
        step = 1;
        finish();
    }

    //将服务器的路径换成本地路径，用来实例化 TapePartActivity
    private String getTapePath(String url, String title) {
        // Keeps the part after the last slash, puts it in the exam's records folder and replaces
        // the last three characters with amr; e.g. media/x/q1.mp3 with title T gives the records
        // root plus T/q1.amr. The swap relies on a three-letter extension.
        String localPath = filePath + title + "/" + url.substring(url.lastIndexOf("/") + 1);
        String flePath = localPath.substring(0, localPath.length() - 3) + "amr";
        return flePath;
    }

    //播放MP3或MP4时视频准备好之后播放
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Prepared handler for players from playMp3Tips and playMp3ByPath; playMp4ByPath sets its
        // own. It starts playback, shows the length as mm:ss, sizes the seek bar in milliseconds
        // so progress can be set from getCurrentPosition directly, and starts the progress thread.
        try {
            mediaPlayer.start();
            tipsDuration = sdf.format(new Date(mediaPlayer.getDuration()));
            tv_allTime.setText(tipsDuration);
            seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
            seekBarThread = new Thread(new SeekBarThread());//刷新进度条
            seekBarThread.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // 播放结束
    @SuppressLint("SetTextI18n")
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reached when a tip, a beep or a video finishes. stopRecord comes before step++ so a Part
        // A take at step 11 is closed and uploaded while step is still 11; raising step first
        // would skip that upload. Example: the beep after step 10's countdown ends here and step
        // 11 starts.
        stopRecord();//关闭录音
        try {
            // The finished player is freed and the field cleared, so the next step builds a new
            // one and the autoHandler resume test sees no player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            seekbar.setProgress(0);
            tv_preTime.setText("00:00");
            tv_allTime.setText("00:00");
            step++; //进行下一步操作
            Message msg = new Message();
            msg.what = step;
            autoHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the place and releases media, the countdown, any live take and the learning id, so
        // nothing plays or records while the screen is hidden; stopRecord here also uploads an
        // interrupted Part A take at step 11.
        currentStep = step;
        rl_start.setVisibility(View.VISIBLE);
        rl_pause.setVisibility(View.GONE);
        // stop on a player in a state that does not allow it throws IllegalStateException; the
        // catch lets the rest of onPause run.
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
        if (timer != null) {
            timer.cancel();
        }
        if (recording) {
            stopRecord();
        }
        if (learningId != null) {
            LearningTimeUtil.destroyLearningId(token, learningId, getApplicationContext());
            learningId = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop has reset step to 1, so it is taken back from currentStep. The step is then run
        // again from its beginning, e.g. a take cut off at step 27 is recorded again for its full
        // 10 seconds. Step 46, the scoring screen, is not sent, since running it would upload Part
        // C again.
        step = currentStep;
        getLearningId(token);
        if (step != 46) {
            Message msg1 = new Message();
            msg1.what = step;
            autoHandler.sendMessage(msg1);
        }
    }

    @Override
    protected void onStop() {
        // stopRecord releases the recorder only while recording is true, so after onPause has
        // stopped a take this call only clears the indicator and the seek bar lock.
        super.onStop();
        stopRecord();
        releaseM();
        step = 1;
    }

    /**
     * Replaces any current player with one created for a raw sound resource and routes its events
     * to onPrepared and onCompletion, so the end of the sound advances the step.
     * MediaPlayer.create returns a player that is already prepared. A player that is not playing
     * is released without stop and reset.
     */
    private void playMp3Tips(int res) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                mediaPlayer.release();
            }
            mediaPlayer = null;
            mediaPlayer = MediaPlayer.create(getApplicationContext(), res);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(this);//准备完成时
        mediaPlayer.setOnCompletionListener(this);//播放结束时
    }

    /**
     * Plays a media file by path, twice when again is true: the first completion calls this method
     * again with false, and only the second raises step and runs it through autoHandler. Steps 17,
     * 20, 23, 25, 28, 31, 34, 37 and 42 pass true. releaseM first cancels any countdown and frees
     * the old player, so a new one is built here.
     */
    @SuppressLint("SetTextI18n")
    private void playMp3ByPath(final String path, final boolean again) {
        releaseM();
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.setDataSource(path);//设置播放指定mp3的地址
            // prepareAsync returns at once; onPrepared starts playback once loading is done.
            mediaPlayer.prepareAsync();//播放准备完成时
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(this);//准备完成时
        // This completion handler does not call stopRecord, unlike onCompletion; the steps that
        // use this method do not record.
        mediaPlayer.setOnCompletionListener(mp -> {   //播放结束时
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            seekbar.setProgress(0);
            tv_preTime.setText("00:00");
            if (again) {
                playMp3ByPath(path, false);
            } else {
                step++; //进行下一步操作
                Message msg = new Message();
                msg.what = step;
                autoHandler.sendMessage(msg);
            }
        });
    }

    //播放MP4
    private void playMp4ByPath(String uri) {
        // Plays a video on surfaceView at steps 3, 8 and 13, and at step 11 during the Part A
        // take. Its prepared handler fits the surface to the video, attaches the display and
        // starts playback; completion goes to onCompletion, which closes a Part A take and
        // advances.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//设置流媒体
            mediaPlayer.setDataSource(this, Uri.parse(uri));//设置视频源
            mediaPlayer.prepareAsync();//准备完成时
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The lambda parameter named mediaPlayer hides the field, so the calls inside act on the
        // player that became prepared.
        mediaPlayer.setOnPreparedListener(mediaPlayer -> {
            // 设置视频自适应分辨率,使不变形
            int vWidth = mediaPlayer.getVideoWidth();
            int vHeight = mediaPlayer.getVideoHeight();
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_sfv);
            int lw = linearLayout.getWidth();
            int lh = linearLayout.getHeight();
            /**
             * 如果视频的分辨率小于SurfaceView, 则进行计算,去填充SurfaceView
             */
            if (vWidth < lw || vHeight < lh) {
                // A video smaller than the container on either side is scaled by the larger of the
                // two ratios, so it grows until one side fills and the other stays inside.
                // Example: 640x480 in 1280x720 gives ratios 0.5 and about 0.667; dividing by 0.667
                // makes the surface 960x720. A video at least as large as the container on both
                // sides keeps its own size.
                float wRatio = (float) vWidth / (float) lw;
                float hRatio = (float) vHeight / (float) lh;
                // 选择大的一个进行缩放
                float ratio = Math.max(wRatio, hRatio);
                // 然后计算出需要设置的surfaceView的大小
                vWidth = (int) Math.ceil((float) vWidth / ratio);
                vHeight = (int) Math.ceil((float) vHeight / ratio);
            }
            // The sized surface is centered inside the container.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vWidth, vHeight);
            lp.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(lp);
            // Playback starts before the display is attached; SurfaceCallback also attaches it
            // whenever the surface is created.
            mediaPlayer.start();//开始播放视频
            try {
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                surfaceHolder.addCallback(new SurfaceCallback());
                mediaPlayer.setDisplay(surfaceHolder);
                // Keeps the screen awake during the video, both through the player and through the
                // holder.
                mediaPlayer.setScreenOnWhilePlaying(true);
                surfaceHolder.setKeepScreenOn(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Same duration display and progress thread as onPrepared, for videos.
            tipsDuration = sdf.format(new Date(mediaPlayer.getDuration()));
            tv_allTime.setText(tipsDuration);//获取视频总时间
            seekbar.setMax(mediaPlayer.getDuration());
            seekBarThread = new Thread(new SeekBarThread());//刷新进度条
            seekBarThread.start();
        });
        mediaPlayer.setOnCompletionListener(this);
    }

    //开始实时录音
    @SuppressLint("ClickableViewAccessibility")
    private void startRecord(String name) {
        // Deletes any earlier take at name, creates an empty file and records the microphone into
        // it as AMR narrowband in a raw AMR file. recording is set before the recorder exists, so
        // the first poll of mPollTask, run on a new thread, sees no recorder and reports level 0;
        // later polls run every 100 ms through sHandler. A file that cannot be created throws out
        // of this method, past the catch below.
        recording = true;
        Thread t = new Thread(mPollTask);
        t.start();
        File file = new File(name);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("未能创建" + file.toString());
        }
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // The raw AMR format matches the .amr names that getIntentData and getTapePath give
            // the takes.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
            mediaRecorder.setOutputFile(name);//录制的音频保存的路径
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 准备、开始
            try {
                mediaRecorder.prepare();
            } catch (IOException e) {
                // 准备错误
                throw e;
            }
            try {
                mediaRecorder.start();//开始录音
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            setSeekBarState(true);//录音时禁止拖动进度条
        } catch (Exception e) {
            // Any failure while building the recorder is reported as a missing microphone
            // permission. The seek bar lock above is then not applied, and the recorder is
            // released with recording cleared, so nothing is uploaded for this take.
            ToastUtil.show(getApplicationContext(), "请授予录音权限");
            recording = false;
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    // 滑动开关
    @SuppressLint("ClickableViewAccessibility")
    private void setSeekBarState(boolean is) {
        // A touch listener that returns true consumes every touch, so the seek bar cannot be
        // dragged while is is true. With false, touches reach the SeekBar again. A screen that
        // closed before initViews has no seek bar.
        if (seekbar != null) {
            seekbar.setOnTouchListener((v, event) -> is);
        }
    }

    // 停止录音
    @SuppressLint("ClickableViewAccessibility")
    private void stopRecord() {
        // Part A's recording has no countdown and ends with its video, so its upload to slot 0
        // lives here instead of in TimeCount.onFinish. A stopRecord call made while step is 11
        // uploads partAPath only while recording, so each take is uploaded once, after its
        // recorder is released.
        boolean partATake = step == 11 && recording;
        // Removes the pending volume poll so the indicator stops updating.
        sHandler.removeCallbacks(mPollTask);
        if (sdv_record != null) {
            sdv_record.setVisibility(View.GONE);
        }
        try {
            // recording is cleared before release, so a second stopRecord, e.g. onStop after
            // onPause, leaves the recorder alone.
            if (mediaRecorder != null && recording) {
                recording = false;
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The seek bar is unlocked on every call, whether or not a take was running.
        setSeekBarState(false);
        if (partATake) {
            postFileToServer(partAPath, 0);
        }
    }

    // 上一步
    @SuppressLint("SetTextI18n")
    private void preLast() {
        // Moves back one step without playing anything: releaseM stops media and the countdown,
        // and mHandler only lays out the new step until start is pressed. The eight listed steps
        // go back two, past the countdown before them, e.g. 30 goes to 28 (question 2 playback)
        // rather than 29 (its preparation), and 11 goes to 9 rather than the step 10 countdown. At
        // step 1 step stays 1.
        releaseM();
        if (step > 1) {
            if (44 == step) {
                step -= 2;
            } else if (39 == step) {
                step -= 2;
            } else if (36 == step) {
                step -= 2;
            } else if (33 == step) {
                step -= 2;
            } else if (30 == step) {
                step -= 2;
            } else if (27 == step) {
                step -= 2;
            } else if (11 == step) {
                step -= 2;
            } else if (8 == step) {
                step -= 2;
            } else {
                step--;
            }
            // Leaving a step by going back enables next again, which step 45 disables.
            rl_next.setEnabled(true);
            iv_next.setImageResource(R.drawable.next1);
        }
        // Progress and both time labels are cleared because the player was just released.
        seekbar.setProgress(0);
        tv_preTime.setText("00:00");
        tv_allTime.setText("00:00");
        Message msg = new Message();
        msg.what = step;
        mHandler.sendMessage(msg);
    }

    // 下一步
    @SuppressLint("SetTextI18n")
    private void preNext() {
        // Mirrors preLast forward, up to step 45: the eight listed steps jump two, past the
        // countdown that follows them, e.g. 6 goes to 8 past the step 7 countdown, 25 to 27 past
        // question 1's preparation, and 42 to 44 past the Part C reading time. At 45 step is
        // unchanged and mHandler lays out 45 again.
        mHandler.removeCallbacks(seekBarThread);
        releaseM();
        if (step < 45) {
            if (6 == step) {
                step += 2;
            } else if (9 == step) {
                step += 2;
            } else if (25 == step) {
                step += 2;
            } else if (28 == step) {
                step += 2;
            } else if (31 == step) {
                step += 2;
            } else if (34 == step) {
                step += 2;
            } else if (37 == step) {
                step += 2;
            } else if (42 == step) {
                step += 2;
            } else {
                step++;
            }
            // Moving forward enables previous, which the welcome step disables.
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

    /**
     * Also reached straight after the finish in onCreate's catch, possibly before initViews ran;
     * stopRecord touches views only behind null checks and releaseM touches none, so this cleanup
     * runs there too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecord();
        releaseM();
        step = 1;
    }

    /**
     * Stops the countdown and frees the player but leaves the recorder alone; used before every
     * step change and on pause, stop and exit. If the player throws on stop, the exception is
     * printed and mediaPlayer keeps its old reference.
     */
    private void releaseM() {
        mHandler.removeCallbacks(seekBarThread);
        if (timer != null) {
            timer.cancel();
        }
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

    /**
     * Builds the exit confirmation from the dialog_show layout; confirming runs finishSession, and
     * cancelling only dismisses, leaving the exam as it was.
     */
    private void showAlertDialog(Context context, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(context, R.layout.dialog_show, null);
        TextView tv_title = view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = view.findViewById(R.id.btn_negative);
        Button bt_positive = view.findViewById(R.id.btn_positive);
        bt_negative.setTextColor(Color.parseColor("#20C993"));
        bt_positive.setTextColor(Color.parseColor("#3C3B3C"));
        tv_title.setText(title);
        bt_positive.setOnClickListener(v -> {
            alertDialog.dismiss();
            finishSession();
        });
        bt_negative.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Exit path from the dialog: returns the learning id, stops the take, the player and the
     * countdown, and resets the shared step before finishing. A Part A take cut short here at step
     * 11 is still uploaded by stopRecord.
     */
    private void finishSession() {
        if (learningId != null) {
            LearningTimeUtil.destroyLearningId(token, learningId, getApplicationContext());
            learningId = null;
        }
        stopRecord();
        releaseM();
        step = 1;
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the exit confirmation instead of the default handling; confirming goes
        // through finishSession.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showAlertDialog(PlayPreviousActivity.this, getString(R.string.exit_test_tips));
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }


    /**
     * Main-thread handler for three kinds of message: 0 refreshes the seek bar and elapsed time, 1
     * to 45 lay out a step for browsing without starting media, countdowns or takes, and 199 to
     * 222 drive scoring after the Part C upload. Messages come from SeekBarThread, preLast,
     * preNext, WordThread, the two scoring requests, onActivityResult and its own branches.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://刷新进度条
                    try {
                        // The player can be released between the post and this handling, so it is
                        // checked again here.
                        if (mediaPlayer != null) {
                            int position = mediaPlayer.getCurrentPosition();
                            seekbar.setProgress(position);
                            String tipsCurrent = sdf.format(new Date(position));
                            tv_preTime.setText(tipsCurrent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Steps 17, 20 and 23 replay the model answers of Part B; when browsing they show
                // the answer text and a note in place of the countdown.
                case 17:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partBTxtA1);
                    tv_timeDown.setVisibility(View.GONE);
                    tv_s.setVisibility(View.GONE);
                    tv_timeContent.setText("录音完成后，点击播放回答");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 20:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partBTxtA2);
                    tv_timeDown.setVisibility(View.GONE);
                    tv_s.setVisibility(View.GONE);
                    tv_timeContent.setText("录音完成后，点击播放回答");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                // Welcome step: previous is disabled and given the prev image, so browsing cannot
                // go below step 1.
                case 1://欢迎
                    showOrHideStepLayout(FLAG1);
                    tv_content.setText(R.string.WelCome);
                    iv_last.setImageResource(R.drawable.prev);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_last.setEnabled(false);
                    break;
                case 2:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At1);
                    tv_tips.setText(R.string.At1_1);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    iv_videoPic.setVisibility(View.GONE);
                    rl_last.setEnabled(true);
                    break;
                case 3:
                    showOrHideStepLayout(FLAG2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_last.setEnabled(true);
                    iv_videoPic.setImageBitmap(bitmap);
                    iv_videoPic.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At2);
                    tv_tips.setText(R.string.At2_2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_videoPic.setVisibility(View.GONE);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 5:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partATxt);
                    // Step 5 presets the 60 s reading time that autoHandler then counts down.
                    tv_timeDown.setText("60");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 6:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At3);
                    tv_tips.setText(R.string.At3_3);
                    seekbar.setProgress(0);
                    tv_preTime.setText("00:00");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 7:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    // Step 7 presets the 5 s countdown that autoHandler runs before Part A's video
                    // is played again.
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 8:
                    showOrHideStepLayout(FLAG1);
                    tv_content.setText(partATxt);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 9:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    iv_videoPic.setVisibility(View.GONE);
                    break;
                case 10:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    iv_videoPic.setVisibility(View.GONE);
                    break;
                case 11:
                    showOrHideStepLayout(FLAG2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    iv_videoPic.setVisibility(View.VISIBLE);
                    iv_videoPic.setImageBitmap(bitmap);
                    break;

                case 12:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Bt1);
                    tv_tips.setText(R.string.Bt1_1);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    iv_videoPic.setVisibility(View.GONE);
                    break;
                case 13: {
                    showOrHideStepLayout(FLAG2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    iv_videoPic.setImageBitmap(bitmap2);
                    iv_videoPic.setVisibility(View.VISIBLE);
                }
                break;
                case 14:
                    showOrHideStepLayout(FLAG3);
                    iv_videoPic.setVisibility(View.GONE);
                    tv_title.setText(R.string.Bt2);
                    tv_tips.setText(R.string.Bt2_2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 15:
                    showOrHideStepLayout(FLAG5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("20");
                    tv_content.setText(partBTxtA1);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 16:
                    showOrHideStepLayout(FLAG5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("点击开始：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 18:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partBTxtA2);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("20");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 19:
                    showOrHideStepLayout(FLAG5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeDown.setText("10");
                    tv_timeContent.setText("点击开始：");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 21:
                    showOrHideStepLayout(FLAG5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_content.setText(partBTxtA3);
                    tv_timeDown.setText("20");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 22:
                    showOrHideStepLayout(FLAG5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("点击开始：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;

                case 23:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partBTxtA3);
                    tv_timeDown.setVisibility(View.GONE);
                    tv_s.setVisibility(View.GONE);
                    tv_timeContent.setText("录音完成后，点击播放回答");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 24:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Bt3);
                    tv_tips.setText(R.string.Bt3_3);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 25://问题1 准备
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Question1);
                    tv_tips.setText(R.string.Question1_1);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 26:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question1);
                    tv_tips.setText(R.string.Question1_1);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 27:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question1);
                    tv_tips.setText(R.string.Question1_1);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("点击录音：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 28: //问题2
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Question2);
                    tv_tips.setText(R.string.Question2_2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 29:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question2);
                    tv_tips.setText(R.string.Question2_2);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 30:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question2);
                    tv_tips.setText(R.string.Question2_2);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("点击录音：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 31:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Question3);
                    tv_tips.setText(R.string.Question3_3);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 32:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question3);
                    tv_tips.setText(R.string.Question3_3);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 33:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question3);
                    tv_tips.setText(R.string.Question3_3);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("点击录音：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 34:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Question4);
                    tv_tips.setText(R.string.Question4_4);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 35:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question4);
                    tv_tips.setText(R.string.Question4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 36:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question4);
                    tv_tips.setText(R.string.Question4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("点击开始：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 37:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Question5);
                    tv_tips.setText(R.string.Question5_5);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 38:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question5);
                    tv_tips.setText(R.string.Question5_5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 39:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question5);
                    tv_tips.setText(R.string.Question5_5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeDown.setText("10");
                    tv_timeContent.setText("点击开始：");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;

                case 40:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Ct1);
                    tv_tips.setText(R.string.Ct1_1);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;

                case 41:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partCTxt);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    // Step 41 presets the 15 s Part C preparation time.
                    tv_timeDown.setText("15");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_last.setEnabled(true);
                    break;

                case 42:
                    showOrHideStepLayout(FLAG1);
                    tv_content.setText(partCTxt);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;

                case 43:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partCTxt);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_timeDown.setText("60");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;

                case 44:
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
                case 45:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Ct4);
                    tv_tips.setText(R.string.Ct4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("开始录音：");
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_timeDown.setText("120");
                    iv_last.setImageResource(R.drawable.prev1);
                    // Step 45 is the last step reachable by browsing: next is disabled and gets
                    // the other image, so step 46 is only reached when the Part C take's countdown
                    // ends.
                    iv_next.setImageResource(R.drawable.next);
                    rl_next.setEnabled(false);
                    break;

                case 199:
                    tv_tips_commit.setText("正在评分..");
                    // status here is the value post_file stored from the upload responses: "0"
                    // after a successful one, otherwise "". If the Part C response has not arrived
                    // or has failed, status is "" and this message shows the retry screen (222).
                    switch (status) {
                        // postRecordsToServer sends all ten slots of translates, including any
                        // still holding the default [].
                        case "0":
                            postRecordsToServer();
                            break;
                        case "1":
                            Message message = new Message();
                            message.what = 222;
                            mHandler.sendMessage(message);
                            break;
                        default:
                            // Status 99 sends the learner to LoginActivity; after a successful
                            // login onActivityResult reloads the token and shows the retry screen.
                            if (status.equals("99")) {
                                Intent intent = new Intent(PlayPreviousActivity.this, LoginActivity.class);
                                ToastUtil.show(PlayPreviousActivity.this, "账号异常，请重新登录后操作");
                                intent.putExtra("NEED_TOKEN", 0);
                                startActivityForResult(intent, POST_CODE);
                                status = "";
                            } else {
                                Message retryMessage = new Message();
                                retryMessage.what = 222;
                                mHandler.sendMessage(retryMessage);
                            }
                            break;
                    }
                    break;
                // Reached after the submission reply. Status 0 or 1 stores the anid under InfoId
                // plus anid in the file opened by postRecordsToServer, so a later submission on
                // the same day reuses it, and then asks for that anid's score. Other statuses
                // except 99 leave the screen as it is.
                case 200:
                    tv_tips_commit.setText("已取得评分..");
                    if (status.equals("0") || status.equals("1")) {
                        String id = InfoId + "anid";
                        sharedPreferences.edit().putString(id, anid).apply();
                        postRecordsToServerByAnid(token, anid);
                    } else {
                        if (status.equals("99")) {
                            Intent intent = new Intent(PlayPreviousActivity.this, LoginActivity.class);
                            ToastUtil.show(PlayPreviousActivity.this, "账号异常，请重新登录后操作");
                            intent.putExtra("NEED_TOKEN", 0);
                            startActivityForResult(intent, POST_CODE);
                            status = "";
                        }
                    }
                    break;
                case 201:
                    // Renders the score in obj2: the three per-part analyses, empty when absent,
                    // and total, 0 when absent, over the fixed maximum of 60.
                    try {
                        tv_tips_commit.setText("公布评分..");
                        switch (status) {
                            case "0":
                                String partA = "";
                                if (obj2.has("partaJiexi")) {
                                    partA = obj2.getString("partaJiexi");
                                }
                                String partB = "";
                                if (obj2.has("partbJiexi")) {
                                    partB = obj2.getString("partbJiexi");
                                }
                                String partC = "";
                                if (obj2.has("partcJiexi")) {
                                    partC = obj2.getString("partcJiexi");
                                }
                                String Sum = "0";
                                if (obj2.has("total")) {
                                    Sum = obj2.getString("total");
                                }
                                tv_reCommitting.setVisibility(View.GONE);
                                iv_committing.setVisibility(View.GONE);
                                tv_tips_commit.setVisibility(View.GONE);
                                btn_play_tape.setVisibility(View.VISIBLE);
                                tv_RecordSco.setVisibility(View.VISIBLE);
                                tv_RecordSco.setText("分数:" + Sum + "分,总分60分");
                                tv_commitRecordsTips.setText("PART A:" + partA + "\nPART B:" + partB + "\nPART C:" + partC + "\n");
                                // Medal by total: 48 and above gives gold_1, 36 up to below 48
                                // gold_2, above 0 and below 36 gold_3, and 0 or less gold_4; e.g.
                                // 40 gives gold_2, and a missing total counts as 0 and gives
                                // gold_4. A total that is not a number throws after the texts are
                                // set, so the medal image is left unchanged.
                                Double ranking = Double.parseDouble(Sum);
                                if (ranking >= 48) {//金奖
                                    iv_commitRecords.setImageResource(R.drawable.gold_1);
                                } else if (ranking < 48 && ranking >= 36) {//银牌
                                    iv_commitRecords.setImageResource(R.drawable.gold_2);
                                } else if (ranking < 36 && ranking > 0) {//铜牌
                                    iv_commitRecords.setImageResource(R.drawable.gold_3);
                                } else {//鼓励奖
                                    iv_commitRecords.setImageResource(R.drawable.gold_4);
                                }
                                break;
                            case "1":
                                Message message = new Message();
                                message.what = 222;
                                mHandler.sendMessage(message);
                                status = "";
                                break;
                            default:
                                if (status.equals("99")) {
                                    Intent intent = new Intent(PlayPreviousActivity.this, LoginActivity.class);
                                    ToastUtil.show(PlayPreviousActivity.this, "账号异常，请重新登录后操作");
                                    intent.putExtra("NEED_TOKEN", 0);
                                    startActivityForResult(intent, POST_CODE);
                                    status = "";
                                }
                                break;
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                // Retry screen, also reached from request failures and after re-login. It clears
                // status, hides the replay button and offers a resubmit that uploads Part C again
                // in slot 9; the other slots keep their stored text, and the new Part C
                // transcription starts the 199, 200, 201 sequence again.
                case 222:
                    tv_tips_commit.setText("点击重试或退出评分系统..");
                    status = "";
                    btn_play_tape.setVisibility(View.GONE);
                    tv_reCommitting.setText("点击重新提交");
                    tv_reCommitting.setVisibility(View.VISIBLE);
                    // setOnClickListener replaces the listener from an earlier visit, and the
                    // button hides itself on tap, so one tap sends one upload.
                    tv_reCommitting.setOnClickListener(v -> {
                        postFileToServer(partCPath, 9);
                        tv_reCommitting.setVisibility(View.GONE);
                        tv_tips_commit.setText("重新提交录音数据给评分系统..");
                    });
                    break;
            }
        }
    };

    /**
     * Hides every step control and then shows one set per flag: 1 text with the seek bar, times
     * and start; 2 the video with those controls; 3 the video area with title, tips and those
     * controls; 4 title and tips with the countdown; 5 text with the countdown; 6 the scoring
     * panel with the second quit button in place of the first. Any other flag leaves everything
     * hidden. surfaceView becomes INVISIBLE rather than GONE, so it keeps its place in the layout.
     */
    private void showOrHideStepLayout(int flag) {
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
        switch (flag) {
            case 1:
                sv_content.setVisibility(View.VISIBLE);
                seekbar.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                tv_preTime.setVisibility(View.VISIBLE);
                tv_allTime.setVisibility(View.VISIBLE);
                break;
            case 2:
                surfaceView.setVisibility(View.VISIBLE);
                seekbar.setVisibility(View.VISIBLE);
                tv_preTime.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                tv_allTime.setVisibility(View.VISIBLE);
                break;
            case 3:
                surfaceView.setVisibility(View.VISIBLE);
                ll_titleAndContent.setVisibility(View.VISIBLE);
                tv_preTime.setVisibility(View.VISIBLE);
                seekbar.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                tv_allTime.setVisibility(View.VISIBLE);
                break;
            case 4:
                ll_titleAndContent.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                ll_time.setVisibility(View.VISIBLE);
                break;
            case 5:
                sv_content.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                ll_time.setVisibility(View.VISIBLE);
                break;
            case 6:
                rl_commitRecords.setVisibility(View.VISIBLE);
                tv_RecordSco.setVisibility(View.GONE);
                btn_out2.setVisibility(View.VISIBLE);
                btn_out.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Receives the volume level from mPollTask on the main thread and updates the recording
     * indicator; levels below 0 are ignored.
     */
    private Handler sHandler = new Handler() {
        public void handleMessage(Message msg) {
            int mVolume = msg.what;
            if (mVolume >= 0) {
                updateVolume(mVolume);//根据分贝大小作出反馈
            }
        }
    };

    /**
     * 根据分贝大小作出反馈
     *
     * @param volume 音量大小
     */
    private void updateVolume(final int volume) {
        // Picks one indicator image for levels 0 to 7; 0 and 1 share the lowest image and 6 and 7
        // the highest. A level outside 0 to 7 leaves bitmap null, which clears the indicator.
        Bitmap bitmap = null;
        switch (volume) {
            case 0:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p00, getApplicationContext());
                break;
            case 1:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p00, getApplicationContext());
                break;
            case 2:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p10, getApplicationContext());
                break;
            case 3:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p20, getApplicationContext());
                break;
            case 4:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p30, getApplicationContext());
                break;
            case 5:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p40, getApplicationContext());
                break;
            case 6:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p50, getApplicationContext());
                break;
            case 7:
                bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p50, getApplicationContext());
                break;
        }
        sdv_record.setImageBitmap(bitmap);
    }

    /**
     * Samples loudness about every 100 ms while a take runs. getMaxAmplitude returns the peak
     * since its previous call; the peak is divided by 650, and a nonzero result becomes 10 x log10
     * of it, truncated and then divided by 3 in integers. A peak below 650 divides to 0 and is
     * sent as level 0. The task reposts itself until stopRecord removes it, and sends 0 when no
     * take is running.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            int amp = 0;
            if (mediaRecorder != null && recording) {
                amp = mediaRecorder.getMaxAmplitude() / 650;/* 得到最大的振幅，返回值越大说明录到的音量越大 */
                if (amp != 0) {
                    // Examples: a peak of 6500 gives 10, 10 x log10(10) is 10, and 10 / 3 is 3; a
                    // peak of 32767 gives 50, 10 x log10(50) is about 16.99, truncated to 16, and
                    // 16 / 3 is 5.
                    amp = (int) (10 * Math.log10(amp)) / 3;
                }
            }
            Message message = new Message();
            message.what = amp;
            sHandler.sendMessage(message);
            sHandler.postDelayed(mPollTask, 100);
        }
    };


    //视频画面的SurfaceHolder回调
    private class SurfaceCallback implements SurfaceHolder.Callback {
        /**
         * Attaches the video output whenever the surface is created. Without a player it creates
         * an unconfigured MediaPlayer to hold the display; playMp4ByPath releases any existing
         * player before building its own.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            } else {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    //设置视频播放进度条
    private class SeekBarThread implements Runnable {
        /**
         * Background loop posting message 0 to mHandler every 100 ms while the player exists and
         * plays; mHandler reads the position on the main thread. It ends when playback stops or
         * the player is released, and an exception from a released player only ends the loop.
         */
        @Override
        public void run() {
            try {
                while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // 每100毫秒更新一次位置
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                    try {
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
     * 处理媒体音频部分手机部分问题
     */
    private void somePhoneError() {
        // Called by autoHandler before it chooses between resuming and restarting: a player that
        // had played less than 800 ms is released, so the step's media starts again from the
        // beginning. Example: paused at 500 ms, start plays the step from scratch; paused at 30 s,
        // start resumes at 30 s.
        if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < 800) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取学习ID
     *
     * @param token 凭证
     */
    private void getLearningId(String token) {
        // Requests a learning id for this session. onPause and finishSession release it, and onRestart
        // asks for a new one.
        RequestParams params = new RequestParams("https://app-server.example/app/learningIndex");
        // The current token identifies the learner for the learning id.
        params.addBodyParameter("token", token);
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            // This callback's own status field hides the activity's status, so the learning id
            // reply does not change the upload status that mHandler reads.
            String status = "";

            @Override
            public void onSuccess(String request) {
                try {
                    JSONObject obj = new JSONObject(request);
                    status = obj.has("status") ? obj.getString("status") : "";
                    // learningId stays null on any status other than "0". onPause and finishSession
                    // release an id only when it is not null.
                    if (status.equals("0")) {
                        learningId = obj.has("learnid") ? obj.getString("learnid") : null;
                    } else {
                        learningId = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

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
     * Countdown for reading, preparation and take steps, created with one second more than the
     * number the step shows, e.g. 61000 ms for 60 and 11000 ms for 10. onTick drops the remainder
     * of the division by 1000, and its first call comes a few milliseconds after start, so e.g.
     * 60990 ms left shows 60.
     */
    private class TimeCount extends CountDownTimer {
        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        /**
         * Runs on the main thread; e.g. 10400 ms left shows 10.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            tv_timeDown.setText("" + millisUntilFinished / 1000);
        }//计时过程显示

        /**
         * What happens when a countdown ends depends on step. The recording steps in the switch
         * (16, 19, 22, 27, 30, 33, 36, 39) upload their file to slots 1 to 8 if the recording was
         * running; every step first stops any recording. The preparation steps 10, 15, 18, 21,
         * 26, 29, 32, 35, 38 and 44 only play a beep and leave step unchanged; the beep's
         * completion reaches onCompletion, which advances. Every other step, including 5, 7, 41,
         * 43 and the Part C recording at 45, advances here directly.
         */
        @Override
        public void onFinish() {//计时完毕时触发
            // recording is read before stopRecord clears it, so only a take that actually ran is
            // uploaded; a take whose recorder failed in startRecord has recording false and is not
            // sent.
            boolean recorded = recording;
            stopRecord();
            // Without a take the switch gets 0, which matches no case, so nothing is uploaded.
            switch (recorded ? step : 0) {
                case 16:
                    postFileToServer(answer1, 1);//第一段语音的录制
                    break;
                case 19:
                    postFileToServer(answer2, 2);//第二段语音的录制
                    break;
                case 22:
                    postFileToServer(answer3, 3);//第三段语音的录制
                    break;
                case 27:
                    postFileToServer(question1, 4);//问题1
                    break;
                case 30:
                    postFileToServer(question2, 5);//问题2
                    break;
                case 33:
                    postFileToServer(question3, 6);//问题3
                    break;
                case 36:
                    postFileToServer(question4, 7);//问题4
                    break;
                case 39:
                    postFileToServer(question5, 8);//问题5
                    break;
            }
            // Example: step 15's 20 s preparation ends, the beep plays, and its completion starts
            // step 16, which records answer 1 for 10 s.
            if (step == 10) {//准备结束-播放哔声
                playMp3Tips(R.raw.beep);
            } else if (step == 15) {
                playMp3Tips(R.raw.beep);
            } else if (step == 18) {
                playMp3Tips(R.raw.beep);
            } else if (step == 21) {
                playMp3Tips(R.raw.beep);
            } else if (step == 26) {
                playMp3Tips(R.raw.beep);
            } else if (step == 29) {//问题2准备
                playMp3Tips(R.raw.beep);
            } else if (step == 32) {//问题3准备
                playMp3Tips(R.raw.beep);
            } else if (step == 35) {//问题4准备
                playMp3Tips(R.raw.beep);
            } else if (step == 38) {//问题5准备
                playMp3Tips(R.raw.beep);
            } else if (step == 44) {
                playMp3Tips(R.raw.beep);
            } else {//录制完成
                // Take steps hid the navigation buttons; they are shown again before the next step
                // runs.
                rl_last.setVisibility(View.VISIBLE);
                rl_next.setVisibility(View.VISIBLE);
                step++; //进行下一步操作
                cancel();
                Message msg = new Message();
                msg.what = step;
                autoHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs a step: it lays the step out as mHandler does and then plays its media, starts its
     * countdown or starts a take. Media steps first call somePhoneError and resume a paused player
     * whose position is above 0 and below 180000 ms (3 minutes); otherwise they start the step's
     * media from the beginning. Messages come from the start button, onCompletion, playMp3ByPath,
     * TimeCount.onFinish and onRestart.
     */
    @SuppressLint("HandlerLeak")
    private Handler autoHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://欢迎
                    showOrHideStepLayout(FLAG1);
                    rl_start.setVisibility(View.GONE);
                    tv_content.setText(R.string.WelCome);
                    somePhoneError();
                    // Resume branch: seek to the current position and start again, with a new
                    // progress thread; the same test and branch recur in every media step below.
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放视频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());//刷新进度条进度
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.intro);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At1);
                    tv_tips.setText(R.string.At1_1);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_last.setEnabled(true);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_aintro);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;

                case 3: //播放示例视频
                    showOrHideStepLayout(FLAG2);
                    iv_videoPic.setVisibility(View.GONE);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放视频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp4ByPath(PartAvideo);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At2);
                    tv_tips.setText(R.string.At2_2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_a_1min);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partATxt);
                    tv_timeDown.setText("60");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    // 61000 ms gives a 60 s reading time for the Part A text; its end advances
                    // straight to step 6.
                    timer = new TimeCount(61000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;

                case 6:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At3);
                    tv_tips.setText(R.string.At3_3);
                    seekbar.setProgress(0);
                    tv_preTime.setText("00:00");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_a_again);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;

                case 7:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.At3);
                    tv_tips.setText(R.string.At3_3);
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    // 6000 ms gives 5 s; its end advances straight to step 8, where the Part A
                    // video plays again.
                    timer = new TimeCount(6000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;

                case 8:
                    showOrHideStepLayout(FLAG1);
                    tv_content.setText(partATxt);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp4ByPath(PartAvideo);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;

                case 9:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_a_rec);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 10: //显示倒计时,时间走完后开始录制
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    // 5 s countdown before the Part A take; its end plays the beep, and the beep's
                    // completion starts step 11.
                    timer = new TimeCount(6000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;

                case 11:
                    showOrHideStepLayout(FLAG2);
                    iv_videoPic.setVisibility(View.GONE);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    // Part A take: recording starts before the video and lasts until the video
                    // ends, when onCompletion's stopRecord closes the take and uploads it to slot
                    // 0. Navigation is hidden for the length of the take.
                    startRecord(partAPath);
                    sdv_record.setVisibility(View.VISIBLE);
                    playMp4ByPath(PartAvideoXy);
                    rl_start.setVisibility(View.GONE);
                    rl_last.setVisibility(View.GONE);
                    rl_next.setVisibility(View.GONE);
                    break;

                case 12:
                    showOrHideStepLayout(FLAG3);
                    // Navigation hidden by step 11 is shown again.
                    rl_last.setVisibility(View.VISIBLE);
                    rl_next.setVisibility(View.VISIBLE);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_b_intro);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 13:
                    showOrHideStepLayout(FLAG2);
                    iv_videoPic.setVisibility(View.GONE);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp4ByPath(PartBvideo);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 14:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Bt2);
                    tv_tips.setText(R.string.Bt2_2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_b_answer);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;

                case 15:
                    showOrHideStepLayout(FLAG5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("20");
                    tv_content.setText(partBTxtA1);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    // 21000 ms for the 20 s preparation of answer 1; its end plays the beep that
                    // leads to step 16.
                    timer = new TimeCount(21000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);

                    break;

                case 16:
                    showOrHideStepLayout(FLAG5);
                    // 10 s take for answer 1; onFinish uploads it to slot 1 and advances to 17.
                    // Pause and navigation are hidden during the take; steps 19 and 22 do the same
                    // for slots 2 and 3.
                    startRecord(answer1);
                    sdv_record.setVisibility(View.VISIBLE);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_last.setVisibility(View.GONE);
                    rl_next.setVisibility(View.GONE);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.GONE);
                    break;

                case 17://答案回放
                    // Plays Answer1 twice through playMp3ByPath. The layout is not reset here, so
                    // step 16's text layout stays and only the countdown views are swapped for the
                    // player views.
                    tv_content.setText(partBTxtA1);
                    tv_timeDown.setVisibility(View.GONE);
                    tv_s.setVisibility(View.GONE);
                    tv_timeContent.setText("");
                    tv_allTime.setVisibility(View.VISIBLE);
                    tv_preTime.setVisibility(View.VISIBLE);
                    seekbar.setVisibility(View.VISIBLE);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();
                        seekbar.setMax(mediaPlayer.getDuration());
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3ByPath(Answer1, true);
                    }
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 18:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partBTxtA2);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("20");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    timer = new TimeCount(21000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case 19:
                    showOrHideStepLayout(FLAG5);
                    startRecord(answer2);
                    sdv_record.setVisibility(View.VISIBLE);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_last.setVisibility(View.GONE);
                    rl_next.setVisibility(View.GONE);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.GONE);
                    break;
                case 20://答案回放
                    tv_content.setText(partBTxtA2);
                    tv_timeDown.setVisibility(View.GONE);
                    tv_s.setVisibility(View.GONE);
                    tv_timeContent.setText("");
                    tv_allTime.setVisibility(View.VISIBLE);
                    tv_preTime.setVisibility(View.VISIBLE);
                    seekbar.setVisibility(View.VISIBLE);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();
                        seekbar.setMax(mediaPlayer.getDuration());
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3ByPath(Answer2, true);
                    }
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 21:
                    showOrHideStepLayout(FLAG5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_content.setText(partBTxtA3);
                    tv_timeDown.setText("20");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    timer = new TimeCount(21000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case 22:
                    showOrHideStepLayout(FLAG5);
                    startRecord(answer3);
                    sdv_record.setVisibility(View.VISIBLE);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_last.setVisibility(View.GONE);
                    rl_next.setVisibility(View.GONE);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.GONE);
                    break;
                case 23://答案回放
                    tv_content.setText(partBTxtA3);
                    tv_timeDown.setVisibility(View.GONE);
                    tv_s.setVisibility(View.GONE);
                    tv_timeContent.setText("");
                    tv_allTime.setVisibility(View.VISIBLE);
                    tv_preTime.setVisibility(View.VISIBLE);
                    seekbar.setVisibility(View.VISIBLE);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();
                        seekbar.setMax(mediaPlayer.getDuration());
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3ByPath(Answer3, true);
                    }
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 24://问题
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Bt3);
                    tv_tips.setText(R.string.Bt3_3);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_b_question);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 25://问题1
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Question1);
                    tv_tips.setText(R.string.Question1_1);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        // Plays question 1 twice; then step 26 gives 10 s of preparation, its beep
                        // starts step 27, and step 27's 10 s take is uploaded to slot 4. Questions
                        // 2 to 5 follow the same three steps with slots 5 to 8.
                        playMp3ByPath(Question1, true);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 26://问题1准备
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question1);
                    tv_tips.setText(R.string.Question1_1);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case 27://问题1录制
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question1);
                    tv_tips.setText(R.string.Question1_1);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    tv_timeDown.setText("10");
                    startRecord(question1);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_last.setVisibility(View.GONE);
                    rl_next.setVisibility(View.GONE);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.GONE);
                    break;

                case 28: //问题2
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Question2);
                    tv_tips.setText(R.string.Question2_2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3ByPath(Question2, true);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 29://问题2准备
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question2);
                    tv_tips.setText(R.string.Question2_2);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case 30://问题2录制
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question2);
                    tv_tips.setText(R.string.Question2_2);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    tv_timeDown.setText("10");
                    startRecord(question2);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_last.setVisibility(View.GONE);
                    rl_next.setVisibility(View.GONE);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.GONE);
                    break;
                case 31: //问题3
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Question3);
                    tv_tips.setText(R.string.Question3_3);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3ByPath(Question3, true);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 32://问题3准备
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question3);
                    tv_tips.setText(R.string.Question3_3);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case 33://问题3录制
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question3);
                    tv_tips.setText(R.string.Question3_3);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    tv_timeDown.setText("10");
                    startRecord(question3);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_last.setVisibility(View.GONE);
                    rl_next.setVisibility(View.GONE);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.GONE);
                    break;
                case 34://问题4
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Question4);
                    tv_tips.setText(R.string.Question4_4);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3ByPath(Question4, true);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 35: //问题4准备
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question4);
                    tv_tips.setText(R.string.Question4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case 36://问题4录制
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question4);
                    tv_tips.setText(R.string.Question4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    tv_timeDown.setText("10");
                    startRecord(question4);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_last.setVisibility(View.GONE);
                    rl_next.setVisibility(View.GONE);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.GONE);
                    break;
                case 37://问题5
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Question5);
                    tv_tips.setText(R.string.Question5_5);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3ByPath(Question5, true);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 38: //问题5准备
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question5);
                    tv_tips.setText(R.string.Question5_5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("10");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case 39://问题5录制
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Question5);
                    tv_tips.setText(R.string.Question5_5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    tv_timeDown.setText("10");
                    startRecord(question5);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    rl_last.setVisibility(View.GONE);
                    rl_next.setVisibility(View.GONE);
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.GONE);
                    break;

                case 40:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.Ct1);
                    tv_tips.setText(R.string.Ct1_1);
                    rl_last.setVisibility(View.VISIBLE);
                    rl_next.setVisibility(View.VISIBLE);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_c_record);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 41:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partCTxt);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    // 16000 ms for the 15 s Part C preparation; tv_timeDown is not preset in this
                    // handler, so the first tick fills it.
                    timer = new TimeCount(16000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_last.setEnabled(true);
                    break;
                case 42:
                    showOrHideStepLayout(FLAG1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();//开始播放音频
                        seekbar.setMax(mediaPlayer.getDuration());//拖动条最大值
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        // Plays the Part C audio twice, after which step 43 gives 60 s with the
                        // text.
                        playMp3ByPath(PartCvoice, true);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 43:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partCTxt);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_timeDown.setText("60");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    timer = new TimeCount(61000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case 44:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Ct4);
                    tv_tips.setText(R.string.Ct4_4);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    // 5 s before the Part C take; its end plays the beep that starts step 45.
                    timer = new TimeCount(6000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case 45:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.Ct4);
                    tv_tips.setText(R.string.Ct4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    startRecord(partCPath);
                    sdv_record.setVisibility(View.VISIBLE);
                    // 121000 ms for a 120 s Part C take. onFinish has no upload for step 45; it
                    // advances to 46, which uploads the file.
                    timer = new TimeCount(121000, 1000);
                    timer.start();
                    rl_next.setVisibility(View.GONE);
                    rl_last.setVisibility(View.GONE);
                    rl_start.setVisibility(View.GONE);
                    break;

                case 46:
                    // Scoring screen: shows the committing image and uploads the Part C take to
                    // slot 9, whose transcription leads to mHandler's 199.
                    showOrHideStepLayout(FLAG6);
                    Bitmap bitmap = OtherUtils.readBitMap(PlayPreviousActivity.this, R.drawable.committing_records);
                    iv_committing.setImageBitmap(bitmap);
                    iv_committing.setVisibility(View.VISIBLE);
                    tv_tips_commit.setVisibility(View.VISIBLE);
                    postFileToServer(partCPath, 9);
                    break;
            }
        }
    };

    /**
     * 提交某个文件至服务器
     */
    private void postFileToServer(String file, int position) {
        // Slot numbers: 0 is Part A, 1 to 3 the Part B answers, 4 to 8 the five questions and 9
        // Part C; they index translates and isTranslate. status is cleared so this upload's
        // response decides it. The slot's done flag is cleared before WordThread starts once the
        // upload has answered, so the thread transcribes instead of exiting at once.
        status = "";
        isTranslate[position] = false;
        // The new thread only builds and enqueues the OkHttp call; the reply arrives on an OkHttp
        // thread.
        new Thread(() -> post_file("https://app-server.example/app/_upimages", file, position)).start();
    }

    /**
     * 上传录音文件
     */
    protected void post_file(String url, String path, int position) {
        File file = new File(path);
        RequestBody fileBody = RequestBody.create(MediaType.parse("audio/*"), file);
        RequestBody requestBody = new MultipartBody.Builder()
                .addFormDataPart("upfiles", file.getName(), fileBody)
                .build();

        //构造Request
        Request requestPostFile = new Request.Builder().url(url).post(requestBody).build();
        client.newCall(requestPostFile).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                translateWord(path, position);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    String responseStr = response.body().string();
                    if (response.isSuccessful()) {
                        JSONObject obj = new JSONObject(responseStr);
                        status = obj.has("status") ? obj.getString("status") : "";
                        if (!status.equals("0")) {
                            status = "";
                        }
                    }
                } catch (Exception e) {
                }
                translateWord(path, position);
            }
        });
    }

    /**
     * 提交分数等信息至服务器
     */
    private void postRecordsToServer() {
        // Posts the ten transcriptions as one JSON text under analysis, with slots 0 to 9 in order
        // as parta, the eight partb entries and partc. Values are joined in unquoted, so each slot
        // must already hold JSON text; the default [] keeps a slot with no transcription valid,
        // e.g. all defaults give parta, every partb entry and partc as empty arrays.
        String translatess = "{\"parta\":"
                + translates[0]
                + ",\"partb\":{"
                + "\"ans1\":"
                + translates[1]
                + ",\"ans2\":"
                + translates[2]
                + ",\"ans3\":"
                + translates[3]
                + ",\"que1\":"
                + translates[4]
                + ",\"que2\":"
                + translates[5]
                + ",\"que3\":"
                + translates[6]
                + ",\"que4\":"
                + translates[7]
                + ",\"que5\":"
                + translates[8]
                + "},"
                + "\"partc\":"
                + translates[9]
                + "}";
        String id = InfoId + "anid";
        sharedPreferences = this.getSharedPreferences(InfoId, 0);
        // InfoId 下保存日期, InfoId+"anid" 下保存当天的 anid
        String date = OtherUtils.getTimeByCalendar();
        String anidDate = sharedPreferences.getString(InfoId, "");
        // On the first submission of a new day the stored anid is cleared and the date updated, so
        // that submission sends an empty anid; later submissions on the same day send the anid
        // case 200 stored.
        if (!date.equals(anidDate)) {
            sharedPreferences.edit().putString(id, "").apply();
            sharedPreferences.edit().putString(InfoId, date).apply();
        }
        final String oldAnid = sharedPreferences.getString(id, "");
        RequestParams params = new RequestParams("https://app-server.example/app/upanswerStrNoTIndex");
        // Both timeouts are 60 s for the submission, and the same for the score request below.
        params.setConnectTimeout(60000);
        params.setReadTimeout(60000);
        params.addBodyParameter("anid", oldAnid);
        params.addBodyParameter("ktid", InfoId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("type", "3");
        params.addBodyParameter("analysis", translatess);
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String request) {
                // The anid from the reply is kept, or the anid that was sent when the reply has
                // none; a reply that is not JSON shows the retry screen instead of 200.
                try {
                    JSONObject obj = new JSONObject(request);
                    status = obj.has("status") ? obj.getString("status") : "";
                    anid = obj.has("anid") ? obj.getString("anid") : oldAnid;
                } catch (Exception e) {
                    e.printStackTrace();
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
                // Network failure: the takes stay on disk, and 222 offers to submit again.
                ToastUtil.show(PlayPreviousActivity.this, "录音已保存至本地,请选择重新提交或退出");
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
     * 提交anID至服务器获取等级信息
     *
     * @param token 凭证
     * @param anid  当前anid
     */
    private void postRecordsToServerByAnid(String token, String anid) {
        // Asks for the score of anid; the reply is kept in obj2 and 201 renders it. A reply that
        // is not JSON leaves obj2 and status unchanged, and 201 still runs with them.
        RequestParams params = new RequestParams("https://app-server.example/app/showscoreIndex");
        params.setConnectTimeout(60000);
        params.setReadTimeout(60000);
        params.addBodyParameter("token", token);
        params.addBodyParameter("id", anid);
        params.addBodyParameter("type", "3");
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String request) {
                try {
                    obj2 = new JSONObject(request);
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
                ToastUtil.show(PlayPreviousActivity.this, "录音已保存至本地，请选择重新提交或退出");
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
     * 各段录音转换成的文字结果及其完成状态
     */
    private String[] translates = {"[]", "[]", "[]", "[]", "[]", "[]", "[]", "[]", "[]", "[]"};
    /**
     * isTranslate[i] marks slot i of translates as filled; postFileToServer clears it before each
     * upload and WordThread sets it after storing the text.
     */
    private boolean[] isTranslate = {false, false, false, false, false, false, false, false, false, false};

    /**
     * Starts a WordThread for one slot on its own thread; called from both the failure and the
     * reply callback of post_file.
     */
    private void translateWord(String path, int p) {
        Runnable run = new WordThread(path, p);
        Thread thread = new Thread(run);
        thread.start();
    }

    /**
     * Transcribes the file at path into translates[p] unless the slot is already marked filled,
     * then exits; the loop body runs at most twice. For slot 9 it also posts 199 to mHandler, so
     * the Part C transcription is what starts scoring, while slots 0 to 8 only store their text.
     */
    private class WordThread implements Runnable {
        private int p;
        private String path;

        WordThread(String path, int p) {
            this.p = p;
            this.path = path;
        }

        @Override
        public void run() {
            while (true) {
                if (isTranslate[p]) {
                    break;
                } else {
                    String result = OtherUtils.turnWordToString(path);
                    translates[p] = result;
                    isTranslate[p] = true;
                    if (9 == p && isTranslate[9]) {
                        Message msg = new Message();
                        msg.what = 199;
                        mHandler.sendMessage(msg);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles only a RESULT_OK return from the login screen opened with POST_CODE: the new token
     * is read and the retry screen shown, also when reading fails, so the learner submits again
     * with the new token.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case POST_CODE:
                    try {
                        pService = new PreferencesService(getApplicationContext());
                        token = (String) pService.getPreferences().get("token");
                        Message message = new Message();
                        message.what = 222;
                        mHandler.sendMessage(message);
                    } catch (Exception e) {
                        Message message = new Message();
                        message.what = 222;
                        mHandler.sendMessage(message);
                    }
                    break;
            }
        }
    }
}
