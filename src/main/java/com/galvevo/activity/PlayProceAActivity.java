/*
 * Runs one timed speaking exercise as a numbered sequence of steps: spoken prompts, a video, a
 * reading passage with countdowns, then a microphone recording made while a second video plays,
 * followed by upload and scoring. The static step counter is the shared cursor. autoHandler
 * carries out a step by playing media or starting a countdown, and when that media or countdown
 * ends the step is incremented and posted back to autoHandler. The previous and next buttons
 * instead move step by hand and post it to mHandler, which only redraws the layout. After step 11
 * the recording is uploaded with OkHttp, converted by OtherUtils.turnWordToString on a worker
 * thread, posted as analysis JSON, and its score fetched with xUtils; each stage reports to
 * mHandler by message code (199, 200, 201, 222), and the stages share the status, images, anid and
 * obj2 fields. Lifecycle callbacks release the player, recorder and countdown, end the
 * learning-time session on the server, and restore the step on restart.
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
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Acts as its own click, prepared and completion listener. onCompletion is registered on every
 * player that playMp3Tips and playMp4ByPath create, and it is what chains one step into the next
 * without a tap.
 */
public class PlayProceAActivity extends Activity implements View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private PreferencesService pService;
    private SharedPreferences preferences;
    private SharedPreferences sharedPreferences;
    /**
     * Absolute path of the first video, under Constants.FILE_PATH/<topic name>/, built in
     * getIntentData. It plays in steps 2 and 7 and is the source of the preview frame held in
     * bitmap.
     */
    private String PartAvideo;
    /**
     * Path of the second video, built the same way; it plays in step 10 while the microphone
     * records.
     */
    private String PartAvideoXy;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Single player shared by prompt audio and both videos. Each play method releases the previous
     * player before replacing it, and releaseM, onPause and somePhoneError set it to null.
     * SeekBarThread, the seek bar listener and autoHandler all read it, so every use checks for
     * null first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Static, so the value outlives the instance. onStop, onDestroy, playTape and finishSession all
     * set it back to FLAG1 so the next launch starts at step 1.
     */
    private static int step = 1;
    private Button btn_out;
    private Button btn_out2;
    private LinearLayout ll_time;
    private ScrollView sv_content;
    private LinearLayout ll_titleAndContent;
    private JustifyTextView tv_title;
    private JustifyTextView tv_content;
    private JustifyTextView tv_tips;
    private TextView tv_tipsCommit;
    private ImageView btn_play_tape;
    private ImageView ll_guide;
    /**
     * True until the guide overlay has been shown once; initViews writes false back to the
     * com.galvevo.guide preferences at that point.
     */
    private boolean guide;
    private RelativeLayout rl_start;//播放
    private RelativeLayout rl_pause;//暂停
    private RelativeLayout rl_last;//上一步
    private RelativeLayout rl_next;//下一步
    private RelativeLayout rl_commitRecords;//提交评分布局
    private ImageView iv_commitRecords;//评分某图片
    private TextView tv_commitRecordsTips;//评分提示
    private TextView tv_RecordSco;//评分
    /**
     * Frame taken from PartAvideo in getIntentData; mHandler shows it as a still preview for steps
     * 2 and 10 when the user browses to them without playing.
     */
    private Bitmap bitmap;
    private TextView tv_timeDown;//文本倒数
    private TextView tv_preTime;//当前时间
    private TextView tv_allTime;//总时间
    private SeekBar seekbar;//音频进展条
    private ImageView iv_last;//上一步图标
    private ImageView iv_next;//下一步
    private ImageView sdv_record;//录音状态图
    private ImageView iv_committing;
    private ImageView iv_videoPic;//视频界面
    private TextView tv_reCommitting;//重新提交词条
    /**
     * Most recently started progress poller. Several can run at the same time, and each one exits
     * on its own once the player is no longer playing.
     */
    private Thread seekBarThread;//滚动条线程
    /**
     * Countdown for steps 4, 6 and 9. Pausing, releaseM and onPause cancel it, and a cancelled
     * CountDownTimer cannot resume, so pressing start again creates a new one from the full
     * length.
     */
    private TimeCount timer = null;
    /**
     * Set at the start of startRecord and cleared when stopRecord releases the recorder; mPollTask
     * reads the amplitude only while it is set.
     */
    private boolean recording = false;
    private MediaRecorder mediaRecorder;
    /**
     * Request code for the login screen opened on status 99; onActivityResult matches it to reload
     * the token and offer a retry.
     */
    private final int POST_CODE = 268;
    /**
     * Formats a millisecond count as minutes:seconds. onCreate sets UTC, so the epoch-based Date
     * carries no zone offset. Example: 95000 ms formats as 01:35. Only minutes and seconds are
     * printed, so media of an hour or more loses its hour digit.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
    /**
     * Recordings live under RECORDS_FILE_PATH/<topic name>/. The trailing slash is added here, so
     * callers only append the folder and file name.
     */
    private final String filePath = Constants.RECORDS_FILE_PATH + "/";
    /**
     * Server session id for learning-time tracking. getLearningId sets it asynchronously, and it
     * is cleared right after destroyLearningId, so each id is ended at most once.
     */
    private String learningId = null;//计时Id
    private FileInfo fileInfo;
    private StringInfo stringInfo;
    /**
     * Topic id from stringInfo. It is sent as ktid, and it also serves as the SharedPreferences
     * file name and as the key prefix for the stored anid and date.
     */
    private String InfoId = "";
    /**
     * Passage text from the PartA extra, shown in steps 4 and 7.
     */
    private String partATxt = "";
    /**
     * Output file for the step 10 recording. postFileToServer uploads it, and the retry button
     * uploads the same file again.
     */
    private String PartA_Record = "";
    private String token = "";//账户口令
    /**
     * Value from the upload response, stored only when the upload status is 0 or 99; case 199
     * passes it on when the status is 0.
     */
    private String images = "";
    /**
     * Result code of the latest network stage. The OkHttp and xUtils callbacks write it and
     * mHandler cases 199, 200 and 201 read it: 0 means success and 99 sends the user to log in.
     * postFileToServer and the error branches reset it to empty.
     */
    private String status = "";
    /**
     * Parsed score response from postRecordsToServerByAnid; mHandler case 201 reads the parta
     * score and the partaJiexi text from it.
     */
    JSONObject obj2;
    /**
     * FLAG values have two roles: step numbers 1 to 6, and layout codes for showOrHideStepLayout.
     * The two do not line up; for example, step 4 draws layout FLAG5 and step 6 draws layout
     * FLAG4.
     */
    private final int FLAG1 = 1;
    private final int FLAG2 = 2;
    private final int FLAG3 = 3;
    private final int FLAG4 = 4;
    private final int FLAG5 = 5;
    private final int FLAG6 = 6;
    /**
     * Copy of the static step saved in onPause, because onStop then resets step to FLAG1;
     * onRestart copies it back.
     */
    private int currentStep = FLAG1;
    /**
     * OkHttp client built in onCreate and used only by post_file for the multipart upload.
     */
    private OkHttpClient client;
    /**
     * Permission callback passed to PermissionUtils. It takes no action for any request code, so a
     * grant changes nothing here, and a missing microphone permission surfaces only through
     * startRecord's own error handling.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                default:
                    break;
            }
        }
    };

    /**
     * Order matters here. The layout must be set before initViews looks up views, getIntentData
     * must succeed before the step layout is drawn, and showOrHideStepLayout needs the views that
     * initViews found. Any exception, such as a missing intent extra, closes the activity through
     * the catch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any formatting. Without UTC the local zone offset would be added to the
        // millisecond values, and in zones with a non-whole-hour offset the minutes would shift.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            setContentView(R.layout.activity_proce);
            SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
            ManageUtil.addActivity(this);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (App.flag == -1) {//app状态为-1时，保护应用
                ManageUtil.protectApp(this);
            }
            pService = new PreferencesService(this);
            preferences = getSharedPreferences("com.galvevo.guide", Context.MODE_PRIVATE);
            // Defaults to true, so the guide overlay appears on first launch; initViews stores
            // false as soon as it shows it.
            guide = preferences.getBoolean("parta", true);
            token = (String) pService.getPreferences().get("token");
            CheckState.check99(this, token);
            // Throws, and so ends the activity through the catch below, if an extra is missing,
            // the video file name has no dot, or the video cannot be opened.
            getIntentData();//第一部分获取取跳转过来的数据，即StringInfo,FileInfo 对象
            client = OtherUtils.initOkHttp();
            Constants.verifyStoragePermissions(this);
            Constants.createFileDirc();
            initViews();
            // Step 1 starts on the title and tips panel, which initViews has already filled with
            // the At1 texts. Nothing plays until the user presses start.
            showOrHideStepLayout(FLAG3);
            // Asynchronous: learningId stays null until the server answers, so an onPause that
            // comes before the answer ends no session.
            getLearningId(token);//第二部分计时，  启动计时
            PermissionUtils.requestPermission(this, 0, mPermissionGrant);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here because onStop, which follows, resets the static step to FLAG1.
        currentStep = step;
        // The start button is shown again, so after a pause the step can be restarted by hand.
        rl_start.setVisibility(View.VISIBLE);
        rl_pause.setVisibility(View.GONE);

        // The player is released rather than paused. When onRestart posts the step again,
        // autoHandler finds no player and plays that step's media from the beginning.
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
        // A recording in progress at step 10 ends here, and the file keeps what was captured so
        // far.
        if (recording) {
            stopRecord();
        }
        // Ends the learning-time session; onRestart requests a new id.
        if (learningId != null) {
            LearningTimeUtil.destroyLearningId(token, learningId, getApplicationContext());
            learningId = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Undoes the FLAG1 reset that onStop made, so the screen continues at the step it left.
        step = currentStep;
        getLearningId(token);
        // Step 11 is not posted again, because its handler would upload the recording a second
        // time; the scoring panel stays as it was.
        if (step != 11) {
            Message msg1 = new Message();
            msg1.what = step;
            autoHandler.sendMessage(msg1);
        }
    }

    /**
     * Runs after onPause, so these calls mostly find the recorder and player already released. The
     * step reset here is overwritten by onRestart, which copies currentStep back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopRecord();
        releaseM();
        step = FLAG1;
    }

    /**
     * 获取跳转过来的数据
     */
    private void getIntentData() throws IOException {
        Intent intent = this.getIntent();
        stringInfo = (StringInfo) intent.getSerializableExtra("stringInfo");
        fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
        PartA parta = (PartA) intent.getSerializableExtra("partA");
        // All three extras are cast directly, so a missing one causes a NullPointerException;
        // onCreate catches it and finishes the activity.
        InfoId = stringInfo.getId();//KTid
        partATxt = parta.getPartAtext();//part a 文本
        // Example: topic name Unit1 and extra intro.mp4 give Constants.FILE_PATH/Unit1/intro.mp4.
        PartAvideo = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("PartAvideo");
        PartAvideoXy = Constants.FILE_PATH + "/" + stringInfo.getName() + "/" + intent.getStringExtra("PartAvideoXy");
        // The recording name is the video file name cut at its first dot, plus .amr. Example:
        // extra intro.mp4 under Unit1 gives RECORDS_FILE_PATH/Unit1/intro.amr, and a.b.mp4 gives
        // a.amr. A name without a dot makes indexOf return -1, so substring throws.
        PartA_Record = filePath + stringInfo.getName() + "/" +
                intent.getStringExtra("PartAvideo").substring(0, intent.getStringExtra("PartAvideo").indexOf("."))
                + ".amr";
        // Created here so that startRecord can later create the .amr file inside it; mkdirs also
        // creates any missing parent folders.
        File dirFirstFolder = new File(filePath + stringInfo.getName());
        if (!dirFirstFolder.exists()) {//如果文件夹不存在
            dirFirstFolder.mkdirs();//创建文件夹
        }
        // If the video path cannot be opened, setDataSource throws and onCreate finishes the
        // activity. getFrameAtTime with no argument returns a representative frame, which is kept
        // for the preview image.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(PartAvideo);
        bitmap = mmr.getFrameAtTime();
        mmr.release();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        surfaceView = findViewById(R.id.vv_player);
        sv_content = findViewById(R.id.sv_content);
        ImageView contentback = findViewById(R.id.vv_background);
        ll_titleAndContent = findViewById(R.id.ll_detail);
        ll_time = findViewById(R.id.ll_time);
        tv_content = findViewById(R.id.tv_content);
        tv_title = findViewById(R.id.tv_title);
        tv_tips = findViewById(R.id.tv_detail);
        btn_out = findViewById(R.id.btn_quit);//退出按钮
        btn_out2 = findViewById(R.id.btn_quit1);//退出学习
        btn_play_tape = findViewById(R.id.btn_play_tape);
        rl_start = findViewById(R.id.rl_start);//开始按钮
        rl_last = findViewById(R.id.rl_last);//后退按钮
        rl_pause = findViewById(R.id.rl_pause);//暂停按钮
        rl_next = findViewById(R.id.rl_next);//next按钮
        rl_commitRecords = findViewById(R.id.rl_commitRecords);
        iv_commitRecords = findViewById(R.id.iv_commitRecords);
        tv_commitRecordsTips = findViewById(R.id.tv_commitRecordsTips);//评分提示
        tv_RecordSco = findViewById(R.id.tv_RecordSco);
        tv_reCommitting = findViewById(R.id.tv_reCommitting);//重提按钮
        iv_committing = findViewById(R.id.iv_committing);
        ll_guide = findViewById(R.id.ll_guide);
        // The overlay is shown once only: false is stored immediately, so later launches skip it.
        // Tapping the overlay hides it through onClick.
        if (guide) {
            Bitmap bitmap = OtherUtils.readBitMap(this, R.drawable.singer_part);
            ll_guide.setImageBitmap(bitmap);
            ll_guide.setVisibility(View.VISIBLE);
            this.preferences.edit().putBoolean("parta", false).apply();
        }
        Bitmap bitmap = OtherUtils.readBitMap(this, R.drawable.top_bg);
        contentback.setImageBitmap(bitmap);
        tv_preTime = findViewById(R.id.tv_timePre);
        tv_allTime = findViewById(R.id.tv_timeCount);
        seekbar = findViewById(R.id.sb_play);
        tv_timeDown = findViewById(R.id.tv_timer);
        iv_last = findViewById(R.id.iv_last);
        iv_next = findViewById(R.id.iv_next);
        sdv_record = findViewById(R.id.sdv_recordStart);
        iv_videoPic = findViewById(R.id.iv_videoPic);
        tv_tipsCommit = findViewById(R.id.tv_tips);//词条评分
        // Texts for step 1; mHandler case 1 sets the same texts when the user browses back to this
        // step.
        tv_title.setText(R.string.At1);
        tv_tips.setText(R.string.At1_1);
        // Disabled at step 1 because preLast cannot go below FLAG1; steps from 2 onward enable it
        // again.
        rl_last.setEnabled(false);
        btn_out.setOnClickListener(this);
        btn_out2.setOnClickListener(this);
        btn_play_tape.setOnClickListener(this);
        ll_guide.setOnClickListener(this);
        rl_last.setOnClickListener(this);
        rl_pause.setOnClickListener(this);
        rl_next.setOnClickListener(this);
        rl_start.setOnClickListener(this);

        //进展条
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags during playback take effect; a drag while paused is ignored.
                // Progress ticks from SeekBarThread arrive with fromUser false, so they never
                // seek. Each drag that does take effect starts another SeekBarThread.
                if (fromUser && mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(progress);
                        mediaPlayer.start();
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    }
                }
            }
        });
    }

    /**
     * Previous and next only change step and redraw its layout; rl_start is the button that
     * carries out a step, by posting it to autoHandler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play_tape:
                playTape();
                break;
            case R.id.btn_quit:
                showAlertDialog(PlayProceAActivity.this, getString(R.string.exit_test_tips));
                break;
            case R.id.btn_quit1:
                showAlertDialog(PlayProceAActivity.this, getString(R.string.exit_test_tips));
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
            // Pause stops the player and cancels the countdown. A cancelled timer cannot resume,
            // so a countdown step starts again from its full length when start is pressed.
            case R.id.rl_pause:
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
                if (timer != null) {
                    timer.cancel();
                }
                rl_pause.setVisibility(View.GONE);
                rl_start.setVisibility(View.VISIBLE);
                break;
            // autoHandler resumes a paused player if its position allows; otherwise it starts the
            // step's media or countdown from the beginning.
            case R.id.rl_start:
                Message msg = new Message();
                msg.what = step;
                autoHandler.sendMessage(msg);
                break;
            default:
                break;
        }
    }

    /**
     * 录音评估
     */
    private void playTape() {
        // Hands off to TapePartActivity with the topic's name, its id and local recording paths,
        // then closes this screen.
        String name = stringInfo.getName();
        String id = stringInfo.getId();
        Intent intent = new Intent(this, TapePartActivity.class);
        intent.putExtra("title", name);
        intent.putExtra("ktid", id);
        // Each path is the local .amr name that getTapePath derives from a fileInfo URL; ten
        // entries are passed in all.
        intent.putExtra("PartA_Record", getTapePath(fileInfo.getPartAvideo(), name));
        intent.putExtra("PartB_RecordAnswer1", getTapePath(fileInfo.getAnswer1(), name));
        intent.putExtra("PartB_RecordAnswer2", getTapePath(fileInfo.getAnswer2(), name));
        intent.putExtra("PartB_RecordAnswer3", getTapePath(fileInfo.getAnswer3(), name));
        intent.putExtra("PartB_RecordQuestion1", getTapePath(fileInfo.getQuestion1(), name));
        intent.putExtra("PartB_RecordQuestion2", getTapePath(fileInfo.getQuestion2(), name));
        intent.putExtra("PartB_RecordQuestion3", getTapePath(fileInfo.getQuestion3(), name));
        intent.putExtra("PartB_RecordQuestion4", getTapePath(fileInfo.getQuestion4(), name));
        intent.putExtra("PartB_RecordQuestion5", getTapePath(fileInfo.getQuestion5(), name));
        intent.putExtra("PartC_Record", getTapePath(fileInfo.getPartCvoice(), name));
        startActivity(intent);
        // Reset before finishing so that a later launch of this screen begins at step 1.
        step = FLAG1;
        finish();
    }

    /**
     * 获取文件路径
     */
    private String getTapePath(String url, String name) {
        // Keeps only the file name after the last slash, then replaces the last three characters
        // with amr. Example: url .../media/q1.mp3 with name Unit1 gives filePath + Unit1/q1.amr. A
        // URL without a slash is used whole, because lastIndexOf returns -1. The replacement
        // expects a three-character extension.
        String path = filePath + name + "/" + url.substring(url.lastIndexOf("/") + 1);
        String path2 = path.substring(0, path.length() - 3);
        return path2 + "amr";
    }

    /**
     * Prepared listener that playMp3Tips registers. It starts playback, shows the total length,
     * sets the seek bar range in milliseconds, and starts a SeekBarThread to move the bar.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            mediaPlayer.start();
            tipsDuration = sdf.format(new Date(mediaPlayer.getDuration()));
            tv_allTime.setText(tipsDuration);
            seekbar.setMax(mediaPlayer.getDuration());
            seekBarThread = new Thread(new SeekBarThread());
            seekBarThread.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every prompt, beep and video ends here. The player is released, the labels are reset, and
     * step is advanced and posted to autoHandler, so steps 1, 2, 3, 5, 7, 8, 9 and 10 run on into
     * the next one. stopRecord matters at step 10, where the recording ends with the second video
     * and step 11 then uploads it.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            stopRecord();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            seekbar.setProgress(0);
            tv_preTime.setText("00:00");
            tv_allTime.setText("00:00");
            // Example: when the step 3 prompt finishes, step becomes 4 and autoHandler starts the
            // 61-second reading countdown.
            step++;
            Message msg = new Message();
            msg.what = step;
            autoHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 响铃，用以提示阶段
     */
    private void playMp3Tips(int res) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            }
            mediaPlayer = null;
            // MediaPlayer.create returns a player that is already prepared, or null if the
            // resource cannot be opened.
            mediaPlayer = MediaPlayer.create(this.getApplicationContext(), res);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listeners point at this activity, so the end of the prompt advances the step.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * 传入视频路径，并播放
     *
     * @param path 视频路径
     */
    private void playMp4ByPath(String path) {
        // prepare below is synchronous. An IOException is only logged, and the listeners are still
        // attached afterwards.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, Uri.parse(path));
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sizes the surface to fit the video into the ll_sfv container, then starts playback and
        // the progress display.
        mediaPlayer.setOnPreparedListener(mediaPlayer -> {
            int vWidth = mediaPlayer.getVideoWidth();
            int vHeight = mediaPlayer.getVideoHeight();
            LinearLayout linearLayout = findViewById(R.id.ll_sfv);
            int lw = linearLayout.getWidth();
            int lh = linearLayout.getHeight();
            // A video at least as large as the container in both dimensions keeps its own size.
            if ((vWidth >= lw) && (vHeight >= lh)) {
                ;
            } else {
                // Both sides are divided by the larger of the two ratios, so one side fills the
                // container and the aspect ratio is kept. Example: a 640x480 video in a 1280x720
                // container gives ratios 0.5 and 0.667; dividing by 0.667 gives 960x720.
                float wRatio = (float) vWidth / (float) lw;
                float hRatio = (float) vHeight / (float) lh;
                float Ratio = Math.max(wRatio, hRatio);

                vWidth = (int) Math.ceil((float) vWidth / Ratio);
                vHeight = (int) Math.ceil((float) vHeight / Ratio);
            }
            //设置surfaceView大小并居中
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vWidth, vHeight);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            surfaceView.setLayoutParams(lp);
            mediaPlayer.start();
            try {
                // The display is attached after start. SurfaceCallback also attaches the player if
                // the surface is created later.
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                surfaceHolder.addCallback(new SurfaceCallback());
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(true);
                surfaceHolder.setKeepScreenOn(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Duration label and seek bar range, computed the same way as in onPrepared.
            tipsDuration = sdf.format(new Date(mediaPlayer.getDuration()));
            tv_allTime.setText(tipsDuration);
            seekbar.setMax(mediaPlayer.getDuration());
            seekBarThread = new Thread(new SeekBarThread());
            seekBarThread.start();
        });
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Receives the level from mPollTask on the main thread. Negative values are ignored, and
     * levels 0 to 7 choose a meter image in updateVolume.
     */
    private final Handler sHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int db = msg.what;
            if (db >= 0) {
                updateVolume(db);//音量更新
            }
        }
    };
    /**
     * Main-thread handler with three jobs. Code 0 moves the seek bar and clock for SeekBarThread.
     * Codes 1 to 10 redraw a step's layout without starting media, for preLast and preNext. Codes
     * 199, 200, 201 and 222 drive the upload, analysis and score stages.
     */
    private Handler mHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        // The player can be released between the moment a tick is posted and the
                        // moment it is handled, so errors are caught and that tick is dropped.
                        seekbar.setProgress(mediaPlayer.getCurrentPosition());
                        tipsCurrent = sdf.format(new Date(mediaPlayer.getCurrentPosition()));
                        tv_preTime.setText(tipsCurrent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case FLAG1://处于视频1准备阶段
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At1);
                    tv_tips.setText(R.string.At1_1);
                    iv_last.setImageResource(R.drawable.prev);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_last.setEnabled(false);
                    iv_videoPic.setVisibility(View.GONE);
                    break;
                case FLAG2://初始化界面,默认视频1界面
                    showOrHideStepLayout(FLAG2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_last.setEnabled(true);
                    iv_videoPic.setImageBitmap(bitmap);
                    iv_videoPic.setVisibility(View.VISIBLE);
                    break;
                case FLAG3:
                    showOrHideStepLayout(FLAG3);
                    iv_videoPic.setVisibility(View.GONE);
                    tv_title.setText(R.string.At2);
                    tv_tips.setText(R.string.At2_2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                // Step 4 uses layout FLAG5, the passage with the countdown label, preset to 60
                // without starting the timer.
                case FLAG4:
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partATxt);
                    tv_timeDown.setText("60");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case FLAG5:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At3);
                    tv_tips.setText(R.string.At3_3);
                    seekbar.setProgress(0);
                    tv_preTime.setText("00:00");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case FLAG6:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                // Step 7 uses layout FLAG1, which shows the passage text and player bar with the
                // video surface hidden.
                case 7:
                    showOrHideStepLayout(FLAG1);
                    tv_content.setText(partATxt);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    break;
                case 8:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    iv_videoPic.setVisibility(View.GONE);
                    break;
                case 9:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    iv_videoPic.setVisibility(View.GONE);
                    break;
                // Last step that can be reached by browsing: next is disabled and its icon
                // changed, so preNext cannot be used to move past it.
                case 10:
                    showOrHideStepLayout(FLAG2);
                    rl_next.setEnabled(false);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next);
                    rl_next.setEnabled(false);
                    iv_videoPic.setImageBitmap(bitmap);
                    iv_videoPic.setVisibility(View.VISIBLE);
                    break;
                // Posted by WordThread once the recording is converted; status still holds the
                // upload result. 0 sends the analysis, 99 opens login, and 1 or any other value
                // shows the retry screen.
                case 199:
                    tv_tipsCommit.setText("正在评分..");
                    switch (status) {
                        case "0":
                            postRecordsToServer(images);
                            break;
                        case "1":
                            Message message = new Message();
                            message.what = 222;
                            mHandler.sendMessage(message);
                            break;
                        default:
                            if (status.equals("99")) {
                                Intent intent = new Intent(PlayProceAActivity.this, LoginActivity.class);
                                ToastUtil.show(PlayProceAActivity.this, "账号异常，请重新登录后操作");
                                intent.putExtra("NEED_TOKEN", 0);
                                startActivityForResult(intent, POST_CODE);
                                status = "";
                            } else {
                                mHandler.sendEmptyMessage(222);
                            }
                            break;
                    }
                    break;
                // After the analysis post, status 0 or 1 stores anid under InfoId + anid in the
                // topic's preferences, which postRecordsToServer opened, and requests the score.
                // Status 99 opens login; any other value leaves the screen unchanged.
                case 200://获取关键字和语义分析成功
                    tv_tipsCommit.setText("已取得评分..");
                    if (status.equals("0") || status.equals("1")) {
                        String key = InfoId + "anid";
                        sharedPreferences.edit().putString(key, anid).apply();
                        postRecordsToServerByAnid(token, anid);
                    } else {
                        if (status.equals("99")) {
                            Intent intent = new Intent(PlayProceAActivity.this, LoginActivity.class);
                            ToastUtil.show(PlayProceAActivity.this, "账号异常，请重新登录后操作");
                            intent.putExtra("NEED_TOKEN", 0);
                            startActivityForResult(intent, POST_CODE);
                            status = "";
                        }
                    }
                    break;
                // Score bands: 16 or more gives gold_1, 12 up to 16 gold_2, above 0 and below 12
                // gold_3, and 0 or less gold_4. Example: a parta of 13.5 gives gold_2. A
                // non-numeric score throws NumberFormatException after the text views are filled,
                // so only the image is left unchanged.
                case 201://录音提交服务器成功
                    try {
                        tv_tipsCommit.setText("公布评分..");
                        switch (status) {
                            case "0":
                                // A missing key falls back to an empty analysis text and a score
                                // of 0.
                                partAtext = obj2.has("partaJiexi") ? obj2.getString("partaJiexi") : "";
                                partAsco = obj2.has("parta") ? obj2.getString("parta") : "0";
                                iv_committing.setVisibility(View.GONE);
                                tv_tipsCommit.setVisibility(View.GONE);
                                tv_reCommitting.setVisibility(View.GONE);
                                btn_play_tape.setVisibility(View.VISIBLE);
                                tv_RecordSco.setVisibility(View.VISIBLE);
                                tv_RecordSco.setText("分数:" + partAsco + "分,总分20分");
                                tv_commitRecordsTips.setText("PART A:" + partAtext);
                                Double score = Double.parseDouble(partAsco);
                                if (score >= 16) {//成绩图片展示
                                    iv_commitRecords.setImageResource(R.drawable.gold_1);
                                } else if (score < 16 && score >= 12) {
                                    iv_commitRecords.setImageResource(R.drawable.gold_2);
                                } else if (score < 12 && score > 0) {
                                    iv_commitRecords.setImageResource(R.drawable.gold_3);
                                } else {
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
                                    Intent intent = new Intent(PlayProceAActivity.this, LoginActivity.class);
                                    ToastUtil.show(PlayProceAActivity.this, "账号异常，请重新登录后操作");
                                    intent.putExtra("NEED_TOKEN", 0);
                                    startActivityForResult(intent, POST_CODE);
                                    status = "";
                                }
                                break;
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    //获取服务器评分，且公布评分成绩
                    break;
                // Shared failure screen. It clears status and offers a retry that uploads the same
                // recording again through postFileToServer; the click listener is replaced each
                // time this case runs.
                case 222://未能取得网络连接
                    tv_tipsCommit.setText("点击重试或退出评分系统..");
                    status = "";
                    btn_play_tape.setVisibility(View.GONE);
                    tv_reCommitting.setText("点击重新提交");
                    tv_reCommitting.setEnabled(true);
                    tv_reCommitting.setVisibility(View.VISIBLE);
                    tv_reCommitting.setOnClickListener(v -> {
                        postFileToServer(PartA_Record);
                        tv_reCommitting.setVisibility(View.GONE);
                        tv_tipsCommit.setText("重新提交录音数据给评分系统..");
                    });
                    break;
                default:
                    break;
            }
        }
    };
    String tipsDuration = "";
    String tipsCurrent = "";

    /**
     * Amplitude poller. Its first run is on the thread that startRecord creates; after that it
     * reposts itself on sHandler every 100 ms, so later runs happen on the main thread until
     * stopRecord removes it.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            int db = 0;// 分贝
            if (mediaRecorder != null && recording) {
                // getMaxAmplitude returns the peak since the previous call, at most 32767. The
                // peak is divided by 650 as an integer, converted with 10·log10, then divided by
                // 3. Example: 32767 gives ratio 50, about 16.99, cast to 16, then 5; 6500 gives
                // ratio 10, then 10, then 3; anything below 650 gives level 0. So the level stays
                // between 0 and 5.
                int ratio = mediaRecorder.getMaxAmplitude() / 650;
                if (ratio != 0) {
                    db = (int) (10 * Math.log10(ratio));
                    db = db / 3;
                }
            }
            Message message = new Message();
            // Level 0 is also sent while nothing is recording.
            message.what = db;
            sHandler.sendMessage(message);
            sHandler.postDelayed(mPollTask, 100);

        }
    };

    /**
     * Starts the amplitude poller and an AMR narrowband recording from the microphone into
     * fileName; step 10 of autoHandler calls it with PartA_Record.
     */
    private void startRecord(String fileName) {//开始录音
        // Set before the recorder exists, so the poll thread, which starts at once, reports level
        // 0 until the recorder is ready.
        recording = true;
        Thread t = new Thread(mPollTask);
        t.start();
        File file = new File(fileName);
        // A file of the same name from an earlier attempt is deleted, so a replayed step 10 starts
        // a fresh file. If the new file cannot be created, the IllegalStateException leaves this
        // method.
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
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, then prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setOutputFile(fileName);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                mediaRecorder.prepare();
            } catch (IOException e) {
            }
            try {
                mediaRecorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any other failure, such as a denied microphone permission, only shows a toast;
            // recording stays true with no recorder until stopRecord clears it.
            ToastUtil.show(this.getApplicationContext(), "请授予录音权限");
        }
    }

    /**
     * Ends recording and the level meter. It can be called repeatedly: after the first call the
     * recorder is null, and later calls only hide the meter again.
     */
    private void stopRecord() {
        // Removes the next scheduled poll before the recorder is released.
        sHandler.removeCallbacks(mPollTask);
        if(sdv_record!=null){
            sdv_record.setVisibility(View.GONE);
        }
        if(mediaRecorder==null){
            recording = false;
        }
        try {
            if (mediaRecorder != null && recording) {
                recording = false;
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves step back by one, except that 10 goes to 8 and 7 goes to 5, skipping the countdown
     * steps 9 and 6. releaseM first stops the current media and countdown. Example: at step 7,
     * previous gives step 5; mHandler draws its layout, and the prompt plays only when start is
     * pressed. At step 1, step stays at 1 and that layout is redrawn.
     */
    @SuppressLint("SetTextI18n")
    private void preLast() {
        releaseM();
        if (step > FLAG1) {
            if (step == 10) {
                step -= 2;
            } else if (step == 7) {
                step -= 2;
            } else {
                step--;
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

    /**
     * Moves step forward by one, except that 5 goes to 7 and 8 goes to 10, skipping the countdown
     * steps 6 and 9. Like preLast, it only redraws through mHandler, and nothing plays until start
     * is pressed.
     */
    @SuppressLint("SetTextI18n")
    private void preNext() {
        releaseM();
        if (step < 12) {
            if (step == 5) {
                step += 2;
            } else if (step == 8) {
                step += 2;
            } else {
                step++;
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

    /**
     * Releases the recorder and player, then clears the references and per-launch values.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecord();
        releaseM();
        step = FLAG1;
        InfoId = "";
        token = "";
        PartA_Record = "";
        stringInfo = null;
        fileInfo = null;
        bitmap = null;
    }

    /**
     * Countdown used by steps 4, 6 and 9. Its callbacks run on the main thread, which started it
     * from autoHandler, and they move the step forward when time runs out.
     */
    class TimeCount extends CountDownTimer {
        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, by integer division. The reading timer is 61000 ms, so the first
            // tick, a few milliseconds below that, reads 60 and matches the preset label; the 6000
            // ms timers start at 5 in the same way.
            tv_timeDown.setText(millisUntilFinished / 1000 + "");
        }

        @Override
        public void onFinish() {
            // step is not advanced here. The beep's onCompletion advances it to 10, so the
            // recording starts after the beep.
            if (step == 9) {//第9步倒数结束时播放提示音
                playMp3Tips(R.raw.beep);
            } else {
                step++;
                this.cancel();
                Message msg = new Message();
                msg.what = step;
                autoHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Stops whatever the current step is doing, both countdown and player. preLast, preNext,
     * onStop and onDestroy call it before the step changes or the screen goes away.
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
     * Exit confirmation built on the dialog_show layout. Confirming ends the learning session and
     * finishes the screen; cancelling only closes the dialog and leaves the step running.
     */
    private void showAlertDialog(Context context, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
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
     * Ends the learning session if there is one, resets step for the next launch, and closes the
     * screen.
     */
    private void finishSession() {
        if (learningId != null) {
            LearningTimeUtil.destroyLearningId(token, learningId, this);
            learningId = null;
        }
        step = FLAG1;
        finish();
    }

    /**
     * Back is turned into the exit dialog. super is not called for this key, so the default back
     * action, which would close the screen, does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showAlertDialog(PlayProceAActivity.this, getString(R.string.exit_test_tips));
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides every step panel, then shows one set. FLAG1 shows the passage with the player bar,
     * FLAG2 the video with the player bar, FLAG3 the video with title and tips, FLAG4 title and
     * tips with the countdown, FLAG5 the passage with the countdown, and FLAG6 the scoring panel
     * with the second exit button. Any other value leaves everything hidden.
     */
    @SuppressLint("ClickableViewAccessibility")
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
        // Lets the seek bar take touches again. Step 10 locks it afterwards by calling
        // setSeekBarState(true).
        setSeekBarState(false);
        switch (flag) {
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
            case FLAG4:
                ll_titleAndContent.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                ll_time.setVisibility(View.VISIBLE);
                break;
            case FLAG5:
                sv_content.setVisibility(View.VISIBLE);
                rl_start.setVisibility(View.VISIBLE);
                ll_time.setVisibility(View.VISIBLE);
                break;
            case FLAG6:
                rl_commitRecords.setVisibility(View.VISIBLE);
                // The score text stays hidden until case 201 shows it.
                tv_RecordSco.setVisibility(View.GONE);
                btn_out2.setVisibility(View.VISIBLE);
                btn_out.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the poll level to a meter image; levels 0 and 1 share p00. A level outside 0 to 7 sets
     * a null bitmap, which clears the image. Each call decodes the image again, ten times a second
     * while recording.
     */
    private void updateVolume(int volume) {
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
            default:
                break;
        }
        sdv_record.setImageBitmap(bitmap);

    }

    /**
     * Attaches the player to the surface once it exists, because setDisplay needs a live surface.
     * With no player, it creates an empty one that holds the display.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {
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

    /**
     * Posts a progress tick every 100 ms while the player is playing. It ends on its own on pause,
     * completion or release, which is why a new one is started on every resume.
     */
    private class SeekBarThread implements Runnable {
        @Override
        public void run() {
            try {
                // mediaPlayer is read from this background thread while the main thread may
                // release it; the outer catch ends the loop if that call throws.
                while (mediaPlayer != null && mediaPlayer.isPlaying()) {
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
     * Carries out a step: it draws the step's layout, then starts its media or countdown. For
     * media steps it first lets somePhoneError drop any player under 800 ms. It then resumes a
     * remaining player whose position is below 180000 ms, or else starts the step's file from the
     * beginning.
     */
    @SuppressLint("HandlerLeak")
    private Handler autoHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Example: paused at 12000 ms in the intro prompt, start resumes at 12000 ms.
                // Paused at 500 ms, the player is dropped and the prompt starts again.
                case 1://part A 准备阶段
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();
                        seekbar.setMax(mediaPlayer.getDuration());
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_aintro);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    sdv_record.setVisibility(View.GONE);
                    break;
                case 2://播放part A 第一段视频
                    showOrHideStepLayout(FLAG2);
                    iv_videoPic.setVisibility(View.GONE);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    rl_last.setEnabled(true);
                    somePhoneError();
                    // There is no position > 0 test here, since somePhoneError has already removed
                    // any player under 800 ms. Playback restarts in the seek-complete callback
                    // rather than directly after seekTo.
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < 180000) {
                        int position = mediaPlayer.getCurrentPosition();
                        mediaPlayer.seekTo(position);
                        mediaPlayer.setOnSeekCompleteListener(mp -> {
                            mediaPlayer.start();
                            seekbar.setMax(mediaPlayer.getDuration());
                            seekBarThread = new Thread(new SeekBarThread());
                            seekBarThread.start();
                        });
                    } else {
                        playMp4ByPath(PartAvideo);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case FLAG3://显示第二段阅读
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At2);
                    tv_tips.setText(R.string.At2_2);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();
                        seekbar.setMax(mediaPlayer.getDuration());
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_a_1min);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case FLAG4://显示第三段阶段测试   填充时倒数
                    showOrHideStepLayout(FLAG5);
                    tv_content.setText(partATxt);
                    tv_timeDown.setText("60");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    // 61 s to read the passage; onFinish then advances to step 5.
                    timer = new TimeCount(61000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.INVISIBLE);
                    break;
                case FLAG5://显示第三段阶段测试   填充时没计时
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At3);
                    tv_tips.setText(R.string.At3_3);
                    seekbar.setProgress(0);
                    tv_preTime.setText("00:00");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < 180000) {
                        int position = mediaPlayer.getCurrentPosition();
                        mediaPlayer.seekTo(position);
                        mediaPlayer.start();
                        seekbar.setMax(mediaPlayer.getDuration());
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_a_again);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case FLAG6://倒数5秒
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.At3);
                    tv_tips.setText(R.string.At3_3);
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    // 6 s countdown; onFinish then posts step 7, which plays the first video again
                    // with the passage shown.
                    timer = new TimeCount(6000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.INVISIBLE);
                    break;
                case 7:
                    showOrHideStepLayout(FLAG1);
                    tv_content.setText(partATxt);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();
                        seekbar.setMax(mediaPlayer.getDuration());
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp4ByPath(PartAvideo);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    showOrHideStepLayout(FLAG3);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    somePhoneError();
                    if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0 && mediaPlayer.getCurrentPosition() < 180000) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();
                        seekbar.setMax(mediaPlayer.getDuration());
                        seekBarThread = new Thread(new SeekBarThread());
                        seekBarThread.start();
                    } else {
                        playMp3Tips(R.raw.part_a_rec);
                    }
                    rl_start.setVisibility(View.GONE);
                    rl_pause.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    showOrHideStepLayout(FLAG4);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    tv_timeDown.setText("5");
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next1);
                    // 6 s countdown; when it ends, onFinish plays the beep instead of advancing.
                    timer = new TimeCount(6000, 1000);
                    timer.start();
                    rl_start.setVisibility(View.GONE);
                    break;
                case 10:
                    showOrHideStepLayout(FLAG2);
                    rl_next.setEnabled(false);
                    iv_last.setImageResource(R.drawable.prev1);
                    iv_next.setImageResource(R.drawable.next);
                    rl_next.setEnabled(false);
                    iv_videoPic.setVisibility(View.GONE);
                    // Recording starts before the second video is prepared, so the file covers the
                    // whole video; onCompletion stops it and moves to step 11. The navigation
                    // buttons are hidden and the seek bar is locked, so the user cannot seek or
                    // change step while recording.
                    startRecord(PartA_Record);
                    sdv_record.setVisibility(View.VISIBLE);
                    playMp4ByPath(PartAvideoXy);
                    rl_start.setVisibility(View.GONE);
                    rl_last.setVisibility(View.GONE);
                    rl_next.setVisibility(View.GONE);
                    setSeekBarState(true);
                    break;
                case 11://录音评估
                    // Shows the scoring panel and uploads the recording; the rest of the pipeline
                    // continues through mHandler from code 199 on.
                    showOrHideStepLayout(FLAG6);//显示presenting 页面
                    Bitmap bitmap = OtherUtils.readBitMap(PlayProceAActivity.this, R.drawable.committing_records);
                    iv_committing.setImageBitmap(bitmap);
                    iv_committing.setVisibility(View.VISIBLE);
                    tv_tipsCommit.setVisibility(View.VISIBLE);
                    postFileToServer(PartA_Record);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * true installs a touch listener that consumes every touch, so the seek bar cannot be dragged;
     * false passes touches through to the bar.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setSeekBarState(boolean is) {
        seekbar.setOnTouchListener((v, event) -> is);
    }

    /**
     * 向服务器请求计时Id
     */
    private void getLearningId(String token) {
        // Posts the token to start a learning-time session; the reply fills learningId.
        RequestParams params = new RequestParams("https://app-server.example/app/learningIndex");
        params.addBodyParameter("token", token);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                String status;
                try {
                    JSONObject obj = new JSONObject(result);

                    if (obj.has("status")) {
                        status = obj.getString("status");
                    } else {
                        status = "";
                    }

                    // learningId stays null unless status is "0" and learnid is present. onPause
                    // and finishSession end a session only when the id is set.
                    if (status.equals("0")) {
                        learningId = obj.has("learnid") ? obj.getString("learnid") : null;
                    } else {
                        learningId = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Network errors and cancellation are ignored, and learningId keeps its value, so the
            // session is not tracked.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException e) {
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * A return from login with RESULT_OK reloads the token from preferences and shows the retry
     * screen (222), so the user resubmits with the new token. A failure while reading the token
     * shows the same screen, and other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case POST_CODE:
                    try {
                        pService = new PreferencesService(this.getApplicationContext());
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
                default:
                    break;

            }
        }
    }

    /**
     * Releases the player if it has played less than 800 ms, so autoHandler treats it as not
     * started and creates a new one instead of resuming. If getCurrentPosition throws
     * IllegalStateException, the error is logged and the player is kept.
     */
    private void somePhoneError() {
        try {
            if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < 800) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void postFileToServer(String path) {
        // Both values are reset so that a retry runs the whole pipeline again: status must not
        // carry an earlier result into case 199, and a false isTranslate[0] lets WordThread
        // convert the file again.
        status = "";
        isTranslate[0] = false;
        // The upload runs on its own thread, and the conversion starts once it has answered, so
        // case 199 reads the status of this upload.
        new Thread(() -> post_file("https://app-server.example/app/_upimages", path)).start();
    }

    private void postRecordsToServer(String path) {
        String translatess, oldAnid;
        // Builds the analysis JSON by pasting the raw strings from translates. Only slot 0 is
        // filled here; the other nine stay []. Example: translates[0] = ["a"] gives
        // {"parta":["a"],"partb":{"ans1":[],...,"que5":[]},"partc":[]}.
        translatess = "{\"parta\":" + translates[0] + ",\"partb\":{\"ans1\":" + translates[1] + ",\"ans2\":" + translates[2] + ",\"ans3\":" + translates[3]
                + ",\"que1\":" + translates[4] + ",\"que2\":" + translates[5] + ",\"que3\":" + translates[6] + ",\"que4\":" + translates[7]
                + ",\"que5\":" + translates[8] + "},\"partc\":" + translates[9] + "}";
        String key = InfoId + "anid";
        // The preference file named by InfoId holds two entries: key InfoId keeps the last date,
        // and key InfoId + anid keeps the anid.
        sharedPreferences = getSharedPreferences(InfoId, Context.MODE_PRIVATE);
        String date = OtherUtils.getTimeByCalendar();
        String anidDate = sharedPreferences.getString(InfoId, "");
        // When the date differs from the stored one, the stored anid is cleared and today's date
        // saved. The first post of a day therefore sends an empty anid, and later posts that day
        // send the anid that case 200 stored.
        if (!date.equals(anidDate)) {
            sharedPreferences.edit().putString(key, "").apply();
            sharedPreferences.edit().putString(InfoId, date).apply();
        }
        oldAnid = sharedPreferences.getString(key, "");
        RequestParams params = new RequestParams("https://app-server.example/app/upanswerStrNoTIndex");
        // 60 s connect and read limits for the analysis post.
        params.setConnectTimeout(60000);
        params.setReadTimeout(60000);
        params.addBodyParameter("anid", oldAnid);
        params.addBodyParameter("ktid", InfoId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("type", "0");
        params.addBodyParameter("analysis", translatess);
        String finalOldAnid = oldAnid;
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    status = obj.has("status") ? obj.getString("status") : "";
                    // When the response has no anid, the one that was sent is used.
                    anid = obj.has("anid") ? obj.getString("anid") : finalOldAnid;
                } catch (Exception e) {
                    // An unparsable response goes to the retry screen instead of case 200.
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
                ToastUtil.show(PlayProceAActivity.this, "录音已保存至本地，请选择重新提交或退出");
                Message msg = new Message();
                msg.what = 222;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onCancelled(CancelledException e) {
            }

            @Override
            public void onFinished() {

            }
        });
    }

    protected void post_file(String url, String path) {
        File file = new File(path);
        RequestBody fileBody = RequestBody.create(MediaType.parse("audio/*"), file);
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
                translateWord(path);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    // The body is read before the success check. A parse error is swallowed by the
                    // empty catch, and status keeps whatever was set before the error.
                    String str = response.body().string();
                    if (response.isSuccessful()) {
                        JSONObject obj = new JSONObject(str);
                        status = obj.has("status") ? obj.getString("status") : "";
                        // Only "0" is kept, together with images, and "99" is kept for the
                        // login screen; any other status is stored as empty.
                        if (!status.equals("0") && !status.equals("99")) {
                            status = "";
                        } else {
                            images = obj.has("images") ? obj.getString("images") : "";
                        }
                    }
                } catch (Exception e) {
                }
                // Conversion starts only after the upload has answered or failed, so status is
                // final by the time case 199 reads it.
                translateWord(path);
            }
        });
    }

    //获取到评分数据
    private void postRecordsToServerByAnid(String token, String anid) {
        // Fetches the score for the given anid, with type 0 as in postRecordsToServer.
        RequestParams params = new RequestParams("https://app-server.example/app/showscoreIndex");
        params.setConnectTimeout(60000);
        params.setReadTimeout(60000);
        params.addBodyParameter("token", token);
        params.addBodyParameter("id", anid);
        params.addBodyParameter("type", "0");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    try {
                        obj2 = new JSONObject(result);
                        // A missing status counts as 1, which case 201 turns into the retry
                        // screen.
                        status = obj2.has("status") ? obj2.getString("status") : "1";
                        Message msg = new Message();
                        msg.what = 201;
                        mHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        // Unparsable JSON sends no message, so the scoring panel keeps showing its
                        // progress text.
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.show(PlayProceAActivity.this, "录音已保存至本地，请选择重新提交或退出");
                Message msg = new Message();
                msg.what = 222;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onCancelled(CancelledException e) {
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /*-----------------------------------开启线程分解word---------------------------------*/
    private String anid;
    /**
     * Analysis text shown if the score response has none to replace it.
     */
    String partAtext = "获取失败";
    /**
     * Score text used before a response arrives; case 201 overwrites it.
     */
    String partAsco = "0.0";
    /**
     * Ten analysis slots in the order the JSON uses: parta, ans1 to ans3, que1 to que5, then
     * partc. Each starts as the empty JSON array [].
     */
    private String[] translates = {"[]", "[]", "[]", "[]", "[]", "[]", "[]", "[]", "[]", "[]"};
    /**
     * Done flags, one per slot. WordThread loops until its slot's flag is true, and
     * postFileToServer clears slot 0 before each upload.
     */
    private boolean[] isTranslate = {false, false, false, false, false, false, false, false, false, false};

    /**
     * Converts only slot 0, the recording at path, on a new thread.
     */
    private void translateWord(String path) {
        Runnable run = new WordThread(path, 0);
        Thread thread = new Thread(run);
        thread.start();
    }

    /**
     * Worker that converts one recording with OtherUtils.turnWordToString and stores the result in
     * translates[p].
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
            // The loop runs at most once per reset, because it stores the result and sets the flag
            // in the same pass. For slot 0 it then posts 199, so mHandler moves on to the analysis
            // post. If isTranslate[0] is already true, the body is skipped and no 199 is sent.
            while (!isTranslate[p]) {
                String result = OtherUtils.turnWordToString(path);
                translates[p] = result;
                isTranslate[p] = true;
                if (p == 0 && isTranslate[0]) {
                    Message msg = new Message();
                    msg.what = 199;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }
}
