/*
 * Runs a timed spoken test as a chain of numbered steps. The static step counter is sent as a
 * message to mHandler, whose switch lays out the screen and then starts one asynchronous action: a
 * tip sound, a video, a local audio file, a countdown or a recording. Three completion paths each
 * increment step and send the next message: onCompletion, the completion lambda in playMp3ByPath
 * and TimeCount.onFinish. Each of the ten recordings is uploaded on a background thread and then
 * transcribed into translates. The Part C transcript triggers messages 199, 200, 201 and 222,
 * which submit the answers, fetch the score and show it, or offer a retry. The shared status field
 * carries the server's answer between the callbacks and those handler steps.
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
import com.galvevo.view.NoslideSeekbar;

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

public class StartTestActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, View.OnClickListener {

    /**
     * Request code for the login screen that the handler opens when the server reports status
     * "99". onActivityResult matches it to re-read the token and show the retry screen.
     */
    private final int POST_CODE = 0x10c;
    /**
     * Static, so it outlives this instance. onStop, onDestroy, finishSession and playTape all put it
     * back to 1, so a new test opens on the welcome step instead of where the last one stopped.
     */
    private static int step = 1;
    /**
     * One-time guide overlay. initViews shows it while the "startTest" preference is still true,
     * and a tap hides it.
     */
    private ImageView ll_guide;
    /**
     * The single player shared by every step. Each play method releases it and replaces it, and
     * the completion handlers set it to null. Code that touches it later has to allow for null.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    /**
     * tv_timeDown shows the whole seconds left, written by TimeCount.onTick. tv_preTime and
     * tv_allTime show the playback position and the duration as mm:ss.
     */
    private TextView tv_timeDown, tv_preTime, tv_allTime, tv_tipsCommit, tv_RecordSco, tv_reCommitting;
    private TextView tv_commitRecordsTips, tv_timeContent, tv_s;
    private Button btn_out, btn_out2;
    private ImageView iv_last, iv_next, iv_start, iv_pause, iv_committing, sdv_record, btn_play_tape,
            iv_commitRecords;
    private JustifyTextView tv_title;
    private JustifyTextView tv_tips;
    private JustifyTextView tv_content;

    private NoslideSeekbar seekbar;

    /**
     * Stays null until postRecordsToServer assigns the per-test preference file named by InfoId.
     * Step 200 writes the anid into it, and only runs after that assignment.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Holds only the "startTest" flag that decides whether the guide overlay is shown.
     */
    private SharedPreferences preferences;
    /**
     * Read from preferences in onCreate before initViews, which uses it to show the overlay once.
     */
    private boolean guide;

    /**
     * Formatted by sdf from the player's position and duration, e.g. 75000 ms gives "01:15".
     */
    String tipsDuration = "",
            tipsCurrent = "";
    /**
     * The countdown currently running. Each countdown step replaces it, and onPause and releaseM
     * cancel it so its onFinish cannot advance the step after the screen has left.
     */
    private TimeCount timer = null;

    /**
     * Created in startRecord and released and nulled in stopRecord. mPollTask samples it only
     * while recording is true.
     */
    private MediaRecorder mediaRecorder;
    private ScrollView sv_content;
    private RelativeLayout rl_commitRecords;
    /**
     * onCreate sets this formatter to UTC so a millisecond count prints as elapsed time. In a zone
     * five and a half hours off UTC, 75000 ms would otherwise print as "31:15" instead of "01:15".
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
    /**
     * Root folder for recordings. getIntentData adds one subfolder per test, named by
     * stringInfo.getName().
     */
    private final String filePath = Constants.RECORDS_FILE_PATH + "/";
    private LinearLayout ll_titleAndContent, ll_time;

    /**
     * True between startRecord and stopRecord. mPollTask reads it to decide whether to sample
     * amplitude, and onPause reads it to decide whether to stop recording.
     */
    private boolean recording = false;
    /**
     * Session id from getLearningId. It is non-null only after a status "0" reply carrying
     * "learnid". onPause and finishSession close it and set it back to null.
     */
    private String learningId = null;

    /**
     * Absolute paths of the media this test plays, each built in getIntentData as
     * Constants.FILE_PATH/<test name>/<intent extra>.
     */
    private String PartAvideo;
    private String PartAvideoXy;
    private String PartBvideo;
    private String Answer1;
    private String Answer2;
    private String Answer3;
    private String Question1;
    private String Question2;
    private String Question3;
    private String Question4;
    private String Question5;
    private String PartCvoice;

    /**
     * Output paths of the ten recordings. Each uses the base name of the matching media file with
     * ".amr", placed under filePath/<test name>/. In postFileToServer calls they are positions 0
     * (Part A), 1–3 (answers), 4–8 (questions) and 9 (Part C).
     */
    private String partAPath = "";
    private String answer1 = "";
    private String answer2 = "";
    private String answer3 = "";
    private String question1 = "";

    private String question2 = "";
    private String question3 = "";
    private String question4 = "";
    private String question5 = "";
    private String partCPath = "";
    /**
     * Kept for playTape, which rebuilds the recording paths from its file names.
     */
    private FileInfo fileInfo = null;
    /**
     * Copy of step taken in onPause. onStop then resets the static step to 1, and onRestart
     * restores the step from this copy.
     */
    private int currentStep = 1;
    private StringInfo stringInfo = null;
    /**
     * Texts shown in tv_content during the Part A, Part B answer and Part C reading steps, filled
     * from the intent in getIntentData.
     */
    private String partATxt = "";
    /**
     * Test id. It names the per-test preference file, forms the "anid" key and is sent as "ktid".
     */
    private String InfoId = "";
    private String partBTxtA1 = "";
    private String partBTxtA2 = "";
    private String partBTxtA3 = "";
    private String partCTxt = "";
    /**
     * Holds the latest progress thread started by onPrepared or by the video prepared listener.
     */
    private Thread seekBarThread;
    private final int FLAG1 = 0x01;
    private final int FLAG2 = 0x02;
    private final int FLAG3 = 0x03;
    private final int FLAG4 = 0x04;
    private final int FLAG5 = 0x05;
    private final int FLAG6 = 0x06;
    /**
     * Read from PreferencesService in onCreate, and read again in onActivityResult after a login.
     */
    private String token = "";
    /**
     * Last status string from a server reply. Uploads, the submit and the score callbacks write
     * it, and steps 199, 200, 201 and 222 read it. postFileToServer, the "99" login redirects and
     * step 222 reset it to "".
     */
    private String status = "";
    /**
     * Last parsed score reply from postRecordsToServerByAnid. Step 201 reads its parta, partb and
     * partc analysis fields and its total.
     */
    JSONObject obj2;
    private PreferencesService pService;
    /**
     * OkHttp client used by post_file for the multipart uploads.
     */
    private OkHttpClient client;
    /**
     * Answer id from the submit reply, or the stored id when the reply has none. Step 200 saves it
     * and uses it to fetch the score.
     */
    private String anid;

    /**
     * Callback for permission request results
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = requestCode -> {
        // Passed to PermissionUtils in onCreate and onRequestPermissionsResult. The switch has
        // only a default branch, so a result does not change the test flow.
        switch (requestCode) {
            default:
                break;
        }
    };


    /**
     * Step dispatcher, built on the main thread so every case can touch views. what 0 refreshes
     * progress. what 1–58 are test steps matching the static step. 199, 200, 201 and 222 are the
     * scoring stages. Each test step calls showOrHideStepLayout, adjusts single widgets, then
     * starts one action whose completion increments step.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            // Part A runs 1 to 13 (tips, video, a 61 s reading countdown, video again, then
            // recording while a video plays). Part B runs 14 to 49 (three answers, then five
            // questions). Part C runs 50 to 58 (listen twice, read, record, submit).
            switch (msg.what) {
                case 0:
                    // A queued progress message can arrive after a completion handler has released
                    // or nulled mediaPlayer. The catch absorbs the exception that access then
                    // throws.
                    try {
                        seekbar.setProgress(mediaPlayer.getCurrentPosition());

                        tipsCurrent = sdf.format(new Date(mediaPlayer.getCurrentPosition()));
                        tv_preTime.setText(tipsCurrent);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // Welcome step. It is reached by a tap on iv_start, since nothing else sends 1.
                // The intro sound's completion moves to 2 through onCompletion.
                case 1:
//                     播放公告音
                    showOrHideStepLayout(1);
                    iv_start.setVisibility(View.GONE);
                    tv_content.setText(R.string.WelCome);
                    playMp3Tips(R.raw.intro);
                    break;
                // Part A intro tip. Its completion moves to 3, which plays the Part A video
                // through playMp4ByPath.
                case 2:
//                    播放partA音频简介
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.At1);
                    tv_tips.setText(R.string.At1_1);
                    playMp3Tips(R.raw.part_aintro);
                    break;
                // onCompletion on the video advances to 4.
                case 3:
//                    播放PartA 视频
                    showOrHideStepLayout(2);
                    playMp4ByPath(PartAvideo);
                    break;
                case 4:
//                    播放partAPre音频
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.At2);
                    tv_tips.setText(R.string.At2_2);
                    playMp3Tips(R.raw.part_a_1min);
                    break;
                // Reading countdown for the Part A text. Its onFinish advances to 6.
                case 5:
//                    开始计时
                    showOrHideStepLayout(5);
                    tv_content.setText(partATxt);
                    // 61000 ms with 1000 ms ticks. onTick divides the remaining time by 1000 with
                    // truncation, so about 60999 ms shows as 60 and the display counts down from
                    // about 60.
                    timer = new TimeCount(61000, 1000);
                    timer.start();
                    break;
                case 6:
//                    播放partAStartRecord音频
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.At3);
                    tv_tips.setText(R.string.At3_3);
                    playMp3Tips(R.raw.part_a_again);
                    break;
                case 7:
//                    开始倒计时
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.At3);
                    tv_tips.setText(R.string.At3_3);
                    // Short 6000 ms pause shown in layout 4. Its onFinish also calls stopRecord,
                    // which does nothing to a recorder here because none was started.
                    timer = new TimeCount(6000, 1000);
                    timer.start();
                    break;
                case 8:
//                    partA视频2
                    showOrHideStepLayout(1);
                    tv_content.setText(partATxt);
                    iv_start.setVisibility(View.GONE);
                    playMp4ByPath(PartAvideo);
                    break;
                case 9:
//                    partA再次录音
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    playMp3Tips(R.raw.part_a_rec);
                    break;
                case 10:
//                    倒计时
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    timer = new TimeCount(6000, 1000);
                    timer.start();
                    break;
                case 11:
//                    播放beep声
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.At4);
                    tv_tips.setText(R.string.At4_4);
                    // Layout 3 has just made the progress widgets visible, so they are hidden
                    // again for the beep. The beep's completion moves to 12.
                    tv_preTime.setVisibility(View.INVISIBLE);
                    tv_allTime.setVisibility(View.INVISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    playMp3Tips(R.raw.beep);
                    break;
                // Part A answer. Recording starts before the video plays, and no timer runs. The
                // recording lasts until PartAvideoXy completes, when onCompletion sends 13.
                case 12:
                    //                    partA录音
                    showOrHideStepLayout(2);
                    iv_next.setVisibility(View.INVISIBLE);
                    iv_last.setVisibility(View.INVISIBLE);
                    // startRecord deletes any file already at partAPath, so a repeated step 12
                    // overwrites the earlier take.
                    startRecord(partAPath);
                    sdv_record.setVisibility(View.VISIBLE);
                    playMp4ByPath(PartAvideoXy);
                    break;
                // The recorder is stopped and released before the upload thread reads partAPath.
                // Position 0 later fills the "parta" entry of the submission.
                case 13:
                    //                    录音结束
                    stopRecord();

                    postFileToServer(partAPath, 0);

                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Bt1);
                    tv_tips.setText(R.string.Bt1_1);
                    playMp3Tips(R.raw.part_b_intro);
                    break;
                // Part B video. Its completion moves to 15, a tip, and then to 16.
                case 14:
//                    播放视频选择
                    showOrHideStepLayout(2);
                    playMp4ByPath(PartBvideo);
                    break;
                case 15:
//                    partB介绍
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Bt2);
                    tv_tips.setText(R.string.Bt2_2);
                    playMp3Tips(R.raw.part_b_answer);
                    break;
                // First answer. 16 is a 21000 ms preparation countdown with the preparation label,
                // 17 is a beep, 18 records for 11000 ms, and 19 uploads. Steps 20–23 and 24–27
                // repeat this for the second and third answers.
                case 16:
//                    partB1准备时间
                    showOrHideStepLayout(5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    // The same tv_timeContent label switches between a preparation label here and
                    // a recording label in step 18, so each step sets it explicitly.
                    tv_timeContent.setText("准备时间：");
                    tv_content.setText(partBTxtA1);
                    timer = new TimeCount(21000, 1000);
                    timer.start();
                    break;
                // Layout 1 shows iv_start, so it is hidden again at once to keep a tap from
                // re-sending this step while the beep plays.
                case 17:
                    //                    播放beep声
                    showOrHideStepLayout(1);
                    iv_start.setVisibility(View.GONE);
                    tv_content.setText(partBTxtA1);
                    tv_preTime.setVisibility(View.INVISIBLE);
                    tv_allTime.setVisibility(View.INVISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    playMp3Tips(R.raw.beep);
                    break;
                // TimeCount.onFinish for this 11000 ms countdown calls stopRecord before it sends
                // 19, so the file is complete when 19 uploads it.
                case 18:

                    //                    开始倒计时录音
                    showOrHideStepLayout(5);
                    startRecord(answer1);
                    iv_next.setVisibility(View.INVISIBLE);
                    iv_last.setVisibility(View.INVISIBLE);
                    sdv_record.setVisibility(View.VISIBLE);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    break;
                // Uploads the first answer as position 1. The countdown widgets are then hidden
                // and the progress widgets restored for the reference audio.
                case 19:

                    //                    倒计时结束录音
                    postFileToServer(answer1, 1);
                    showOrHideStepLayout(5);
                    tv_content.setText(partBTxtA1);
                    tv_timeDown.setVisibility(View.GONE);
                    tv_s.setVisibility(View.GONE);
                    seekbar.setVisibility(View.VISIBLE);
                    tv_preTime.setVisibility(View.VISIBLE);
                    tv_allTime.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("");
                    // again is true, so Answer1 plays twice. Only the second completion advances
                    // to 20.
                    playMp3ByPath(Answer1, true);
                    break;
                // Same as 16 for the second answer text. The recording in 22 goes to answer2 and
                // is uploaded as position 2 in 23.
                case 20:
                    //                    partB2准备时间
                    showOrHideStepLayout(5);
                    tv_content.setText(partBTxtA2);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    timer = new TimeCount(21000, 1000);
                    timer.start();
                    break;

                case 21:
                    //                    播放beep声
                    showOrHideStepLayout(1);
                    iv_start.setVisibility(View.GONE);
                    tv_content.setText(partBTxtA2);
                    tv_preTime.setVisibility(View.INVISIBLE);
                    tv_allTime.setVisibility(View.INVISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    playMp3Tips(R.raw.beep);
                    break;
                case 22:

                    //                    开始倒计时录音
                    showOrHideStepLayout(5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    startRecord(answer2);
                    iv_next.setVisibility(View.INVISIBLE);
                    iv_last.setVisibility(View.INVISIBLE);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();

                    break;
                // Uploads the second answer as position 2 and then plays Answer2 twice before 24.
                case 23:

                    //                    倒计时结束录音
                    postFileToServer(answer2, 2);
                    showOrHideStepLayout(5);
                    tv_content.setText(partBTxtA2);
                    tv_timeDown.setVisibility(View.GONE);
                    tv_s.setVisibility(View.GONE);
                    seekbar.setVisibility(View.VISIBLE);
                    tv_preTime.setVisibility(View.VISIBLE);
                    tv_allTime.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("");
                    playMp3ByPath(Answer2, true);
                    break;
                // Third answer. 26 records answer3, and 27 uploads it as position 3 and plays
                // Answer3 twice before 28.
                case 24:
                    //                    partB3准备时间
                    showOrHideStepLayout(5);
                    tv_content.setText(partBTxtA3);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    timer = new TimeCount(21000, 1000);
                    timer.start();
                    break;
                case 25:
                    //                    播放beep声
                    showOrHideStepLayout(1);
                    iv_start.setVisibility(View.GONE);
                    tv_content.setText(partBTxtA3);
                    tv_preTime.setVisibility(View.INVISIBLE);
                    tv_allTime.setVisibility(View.INVISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    playMp3Tips(R.raw.beep);
                    break;
                case 26:

                    //                    开始倒计时录音
                    showOrHideStepLayout(5);

                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    startRecord(answer3);
                    iv_next.setVisibility(View.INVISIBLE);
                    iv_last.setVisibility(View.INVISIBLE);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();

                    break;
                case 27:

                    //                    倒计时结束录音
                    postFileToServer(answer3, 3);
                    showOrHideStepLayout(5);
                    tv_content.setText(partBTxtA3);
                    tv_timeDown.setVisibility(View.GONE);
                    tv_s.setVisibility(View.GONE);
                    seekbar.setVisibility(View.VISIBLE);
                    tv_preTime.setVisibility(View.VISIBLE);
                    tv_allTime.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("");
                    playMp3ByPath(Answer3, true);
                    break;
                // Tip before the five questions. Its completion moves to 29.
                case 28:
//                    partB结束
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Bt3);
                    tv_tips.setText(R.string.Bt3_3);
                    playMp3Tips(R.raw.part_b_question);
                    break;

                // Question pattern: play the question audio twice, 11000 ms preparation, beep,
                // 11000 ms recording. The step after the recording uploads it and plays the next
                // question, so cases 33, 37, 41 and 45 each start the next question.
                case 29:
//                    question1听音播放介绍
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Question1);
                    tv_tips.setText(R.string.Question1_1);
                    // The second completion of Question1 advances to 30.
                    playMp3ByPath(Question1, true);
                    break;

                // Preparation countdown in layout 4. Its onFinish advances to the beep in 31.
                case 30:
                    //                    question1准备时间
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Question1);
                    tv_tips.setText(R.string.Question1_1);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    // 11000 ms shows about 10 seconds of preparation.
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    break;

                // Beep before the first question answer. Its completion moves to 32.
                case 31:

                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Question1);
                    tv_tips.setText(R.string.Question1_1);
                    tv_preTime.setVisibility(View.INVISIBLE);
                    tv_allTime.setVisibility(View.INVISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    playMp3Tips(R.raw.beep);
                    break;

                // Records question1. The countdown's onFinish stops the recorder and sends 33.
                case 32:
                    //                    开始录音问题1
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Question1);
                    tv_tips.setText(R.string.Question1_1);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    startRecord(question1);
                    iv_next.setVisibility(View.INVISIBLE);
                    iv_last.setVisibility(View.INVISIBLE);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();

                    break;

                // Uploads question1 as position 4. Question2 plays at once, so the upload and
                // transcription run while the next question is heard.
                case 33:

                    // Question answers occupy positions 4 to 8, the "que1" to "que5" entries of
                    // the submission.
                    postFileToServer(question1, 4);
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Question2);
                    tv_tips.setText(R.string.Question2_2);
                    playMp3ByPath(Question2, true);
                    break;
                //---------问题2---------------
                case 34:
                    //                    问题2准备时间
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Question2);
                    tv_tips.setText(R.string.Question2_2);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    timer = new TimeCount(11000, 1000);
                    timer.start();

                    break;

                case 35:

                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Question2);
                    tv_tips.setText(R.string.Question2_2);
                    tv_preTime.setVisibility(View.INVISIBLE);
                    tv_allTime.setVisibility(View.INVISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    playMp3Tips(R.raw.beep);
                    break;

                case 36:
                    //                    开始录音问题2
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Question2);
                    tv_tips.setText(R.string.Question2_2);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    startRecord(question2);
                    iv_next.setVisibility(View.INVISIBLE);
                    iv_last.setVisibility(View.INVISIBLE);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();
                    break;

                // Uploads question2 as position 5, then plays Question3 twice before the 38–40
                // preparation, beep and recording.
                case 37:

                    postFileToServer(question2, 5);
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Question3);
                    tv_tips.setText(R.string.Question3_3);
                    playMp3ByPath(Question3, true);
                    break;
                //---------问题3---------------
                case 38:
                    //                    问题3准备时间
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Question3);
                    tv_tips.setText(R.string.Question3_3);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    timer = new TimeCount(11000, 1000);
                    timer.start();

                    break;

                case 39:

                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Question3);
                    tv_tips.setText(R.string.Question3_3);
                    tv_preTime.setVisibility(View.INVISIBLE);
                    tv_allTime.setVisibility(View.INVISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    playMp3Tips(R.raw.beep);
                    break;

                case 40:
                    //                    开始录音问题3
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Question3);
                    tv_tips.setText(R.string.Question3_3);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    startRecord(question3);
                    iv_next.setVisibility(View.INVISIBLE);
                    iv_last.setVisibility(View.INVISIBLE);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();

                    break;

                // Uploads question3 as position 6, then plays Question4 twice before 42–44.
                case 41:

                    postFileToServer(question3, 6);
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Question4);
                    tv_tips.setText(R.string.Question4_4);
                    playMp3ByPath(Question4, true);
                    break;
                //---------问题4---------------
                case 42:
                    //                    问题4准备时间
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Question4);
                    tv_tips.setText(R.string.Question4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    timer = new TimeCount(11000, 1000);
                    timer.start();

                    break;

                case 43:

                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Question4);
                    tv_tips.setText(R.string.Question4_4);
                    tv_preTime.setVisibility(View.INVISIBLE);
                    tv_allTime.setVisibility(View.INVISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    playMp3Tips(R.raw.beep);
                    break;

                case 44:
                    //                    开始录音问题4
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Question4);
                    tv_tips.setText(R.string.Question4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    startRecord(question4);
                    iv_next.setVisibility(View.INVISIBLE);
                    iv_last.setVisibility(View.INVISIBLE);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();

                    break;
                // Uploads question4 as position 7, then plays Question5 twice before 46–48.
                case 45:
                    postFileToServer(question4, 7);
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Question5);
                    tv_tips.setText(R.string.Question5_5);
                    playMp3ByPath(Question5, true);
                    break;
                //---------问题5---------------
                case 46:
                    //                    问题5准备时间
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Question5);
                    tv_tips.setText(R.string.Question5_5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    timer = new TimeCount(11000, 1000);
                    timer.start();

                    break;

                case 47:

                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Question5);
                    tv_tips.setText(R.string.Question5_5);
                    tv_preTime.setVisibility(View.INVISIBLE);
                    tv_allTime.setVisibility(View.INVISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    playMp3Tips(R.raw.beep);
                    break;

                case 48:
                    //                    开始录音问题5
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Question5);
                    tv_tips.setText(R.string.Question5_5);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    startRecord(question5);
                    iv_next.setVisibility(View.INVISIBLE);
                    iv_last.setVisibility(View.INVISIBLE);
                    sdv_record.setVisibility(View.VISIBLE);
                    timer = new TimeCount(11000, 1000);
                    timer.start();

                    break;

                // Uploads question5 as position 8 and plays the Part C intro tip. Its completion
                // moves to 50.
                case 49:
                    postFileToServer(question5, 8);
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Ct1);
                    tv_tips.setText(R.string.Ct1_1);
                    playMp3Tips(R.raw.part_c_intro);
                    break;

                // Part C preparation with the Part C text on screen.
                case 50:
//                    partC准备时间
                    showOrHideStepLayout(5);
                    tv_content.setText(partCTxt);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("准备时间：");
                    // 16000 ms shows about 15 seconds of preparation before the first listening.
                    timer = new TimeCount(16000, 1000);
                    timer.start();
                    break;
                // First listening. again is false, so a single play of PartCvoice advances to 52.
                case 51:
                    //听音1
                    showOrHideStepLayout(1);
                    iv_start.setVisibility(View.GONE);
                    tv_content.setText(partCTxt);
                    // Unlike the Part B files, this file is not repeated inside playMp3ByPath. The
                    // second listening is its own step, 53.
                    playMp3ByPath(PartCvoice, false);

                    break;

                // 6000 ms pause between the two listenings.
                case 52:
//                    听音2
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Ct2);
                    tv_tips.setText(R.string.Ct2_2);
                    timer = new TimeCount(6000, 1000);
                    timer.start();
                    break;

                // Second listening of PartCvoice. Its completion advances to 54.
                case 53:
                    //听音2
                    showOrHideStepLayout(1);
                    iv_start.setVisibility(View.GONE);
                    tv_content.setText(partCTxt);
                    playMp3ByPath(PartCvoice, false);

                    break;

                // 6000 ms pause before the reading countdown in 55.
                case 54:
//                    倒计时
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Ct3);
                    tv_tips.setText(R.string.Ct3_3);
                    timer = new TimeCount(6000, 1000);
                    timer.start();
                    break;

                // 61000 ms reading time for the Part C text. It shows about 60 seconds, then goes
                // to the beep in 56.
                case 55:
//                    识读1
                    showOrHideStepLayout(5);
                    tv_content.setText(partCTxt);
                    timer = new TimeCount(61000, 1000);
                    timer.start();
                    break;

                // Beep before the Part C recording. Its completion moves to 57.
                case 56:
//                    识读2
                    showOrHideStepLayout(3);
                    tv_title.setText(R.string.Ct4);
                    tv_tips.setText(R.string.Ct4_4);
                    tv_preTime.setVisibility(View.INVISIBLE);
                    tv_allTime.setVisibility(View.INVISIBLE);
                    seekbar.setVisibility(View.INVISIBLE);
                    playMp3Tips(R.raw.beep);
                    break;

                // Longest recording. The countdown's onFinish stops the recorder and sends 58.
                case 57:
                    //--------------------------识读2------------------------------
                    showOrHideStepLayout(4);
                    tv_title.setText(R.string.Ct4);
                    tv_tips.setText(R.string.Ct4_4);
                    tv_timeDown.setVisibility(View.VISIBLE);
                    tv_s.setVisibility(View.VISIBLE);
                    tv_timeContent.setText("正在录音：");
                    startRecord(partCPath);
                    iv_next.setVisibility(View.INVISIBLE);
                    iv_last.setVisibility(View.INVISIBLE);
                    sdv_record.setVisibility(View.VISIBLE);
                    // 121000 ms, displayed from about 120 seconds.
                    timer = new TimeCount(121000, 1000);
                    timer.start();
                    break;
                // Commit screen. Uploading position 9 ends in WordThread sending 199 once the Part
                // C transcript is stored. onRestart does not re-send this step.
                case 58:
                    showOrHideStepLayout(6);
                    Bitmap bmp = OtherUtils.readBitMap(StartTestActivity.this, R.drawable.committing_records);

                    iv_committing.setImageBitmap(bmp);
                    iv_committing.setVisibility(View.VISIBLE);
                    tv_tipsCommit.setVisibility(View.VISIBLE);
                    // partCPath is also the file the retry link in 222 uploads again.
                    postFileToServer(partCPath, 9);
                    break;
                // Reached only from the WordThread for position 9, after translates[9] has been
                // written.
                case 199:
                    //提交评分
                    tv_tipsCommit.setText("正在评分..");
                    // status is whatever the last asynchronous callback wrote. "0" submits the
                    // transcripts and "1" goes to the retry screen. In the default branch "99"
                    // sends the user to login. Any other value, including empty, goes to the
                    // retry screen.
                    switch (status) {
                        // post_file leaves status either "0" or empty after an upload reply, so
                        // the "1" and "99" branches here depend on another callback having written
                        // status.
                        case "0":
                            postRecordsToServer();
                            break;
                        case "1":
                            Message message = new Message();
                            message.what = 222;
                            mHandler.sendMessage(message);
                            break;
                        default:
                            // The login screen is opened for a result, so onActivityResult can
                            // refresh the token. Clearing status keeps a later message from
                            // repeating this redirect.
                            if (status.equals("99")) {
                                Intent intent = new Intent(StartTestActivity.this, LoginActivity.class);
                                ToastUtil.show(StartTestActivity.this, "账号异常，请重新登录后操作");
                                intent.putExtra("NEED_TOKEN", 0);
                                startActivityForResult(intent, POST_CODE);
                                status = "";

                            } else {
                                mHandler.sendEmptyMessage(222);
                            }
                            break;
                    }
                    break;
                // Sent only by postRecordsToServer's onSuccess, including when its parsing failed.
                // Statuses "0" and "1" both fetch the score, and any value other than "99" leaves
                // the screen as it is.
                case 200:
                    //提交评分code200
                    tv_tipsCommit.setText("已取得评分..");

                    if (status.equals("0") || status.equals("1")) {
                        //保存anid
                        String key = InfoId + "anid";
                        // sharedPreferences was assigned in postRecordsToServer before this
                        // message existed. On a same-day resubmission, postRecordsToServer sends
                        // the id saved here as "anid".
                        sharedPreferences.edit().putString(key, anid).apply();
                        postRecordsToServerByAnid(token, anid);
                    } else if (status.equals("99")) {
                        {
                            Intent intent = new Intent(StartTestActivity.this, LoginActivity.class);
                            ToastUtil.show(StartTestActivity.this, "账号异常，请重新登录后操作");
                            intent.putExtra("NEED_TOKEN", 0);
                            startActivityForResult(intent, POST_CODE);
                            status = "";
                        }
                    }
                    break;

                // Sent only by postRecordsToServerByAnid's onSuccess. obj2 holds the reply parsed
                // there.
                case 201:

                    // The text views are written before the total is parsed. A total that is not a
                    // number throws NumberFormatException after the texts are shown, and the medal
                    // image is then left as it was.
                    try {
                        tv_tipsCommit.setText("公布评分..");
                        switch (status) {
                            case "0":
                                //取得评分
                                String partAtext = "";
                                String partBtext = "";
                                String partCtext = "";
                                String total = "0";
                                // Each analysis field is optional. A missing one shows as an empty
                                // line after its part label.
                                if (obj2.has("partaJiexi")) {
                                    partAtext = obj2.getString("partaJiexi");
                                }

                                if (obj2.has("partbJiexi")) {
                                    partBtext = obj2.getString("partbJiexi");
                                }
                                if (obj2.has("partcJiexi")) {
                                    partCtext = obj2.getString("partcJiexi");
                                }
                                // A missing total stays "0", which the ranking below maps to
                                // gold_4.
                                if (obj2.has("total")) {
                                    total = obj2.getString("total");
                                }


                                tv_reCommitting.setVisibility(View.GONE);
                                iv_committing.setVisibility(View.GONE);
                                tv_tipsCommit.setVisibility(View.GONE);
                                btn_play_tape.setVisibility(View.VISIBLE);
                                tv_RecordSco.setVisibility(View.VISIBLE);
                                // The displayed score is the server's total string as given, set
                                // against the maximum of 60 written in the text.
                                tv_RecordSco.setText("分数:" + total + "分,总分60分");
                                tv_commitRecordsTips.setText("PART A:" + partAtext + "\n" +
                                        "PART B:" + partBtext + "\n" +
                                        "PART C:" + partCtext + "\n");
                                // Thresholds: 50 gives gold_1, 40 gives gold_2 (36 to under 48),
                                // and 20 gives gold_3 (above 0 to under 36). 0 or a negative total
                                // gives gold_4.
                                Double ranking = Double.parseDouble(total);
                                if (ranking >= 48.0) {
                                    iv_commitRecords.setImageResource(R.drawable.gold_1);
                                } else if (ranking < 48.0 && ranking >= 36.0) {
                                    iv_commitRecords.setImageResource(R.drawable.gold_2);

                                } else if (ranking < 36.0 && ranking > 0.0) {
                                    iv_commitRecords.setImageResource(R.drawable.gold_3);

                                } else {
                                    iv_commitRecords.setImageResource(R.drawable.gold_4);

                                }
                                break;
                            // Status "1" shows the retry screen and clears status.
                            case "1":
                                Message message = new Message();
                                message.what = 222;
                                mHandler.sendMessage(message);
                                status = "";

                                break;
                            default:
                                if (status.equals("99")) {
                                    Intent intent = new Intent(StartTestActivity.this, LoginActivity.class);
                                    ToastUtil.show(StartTestActivity.this, "账号异常，请重新登录后操作");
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
                // Retry screen. The link re-uploads only the Part C file. Its transcription then
                // sends 199 again, and the other nine transcripts stay as they are in translates.
                case 222:
                    tv_tipsCommit.setText("点击重试或退出评分系统..");
                    status = "";

                    btn_play_tape.setVisibility(View.GONE);
                    tv_reCommitting.setText("点击重新提交");
                    tv_reCommitting.setVisibility(View.VISIBLE);
                    // A new listener replaces the previous one each time 222 runs, so one tap
                    // starts one upload.
                    tv_reCommitting.setOnClickListener(v -> {
                        postFileToServer(partCPath, 9);
                        tv_reCommitting.setVisibility(View.GONE);
                        tv_tipsCommit.setText("重新提交录音数据给评分系统..");
                    });
                    break;
            }
        }

    };

    /**
     * Receives volume levels from mPollTask and redraws the recording indicator. mPollTask also
     * reposts itself through this handler, so removing its callbacks here ends the polling.
     */
    @SuppressLint("HandlerLeak")
    private Handler sHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int mVolume = msg.what;
            if (mVolume >= 0) {
                updateVolume(mVolume);
            }
        }
    };
    /**
     * One JSON fragment per recording, indexed as in postFileToServer. The "[]" default is an
     * empty JSON array, so postRecordsToServer still builds well-formed JSON for an entry that was
     * never transcribed.
     */
    private String[] translates = new String[]{"[]", "[]", "[]", "[]", "[]", "[]",
            "[]", "[]", "[]", "[]"};
    /**
     * Set by WordThread once translates[p] is written. postFileToServer clears it, so an upload of
     * the same position transcribes again.
     */
    private boolean[] isTranslate = new boolean[]{false, false, false, false, false,
            false, false, false, false, false};

    /**
     * Samples the recorder's peak amplitude every 100 ms. The first run happens on the thread
     * started in startRecord, and later runs come from sHandler.
     */
    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            int volume = 0;
            if ((mediaRecorder != null) && (recording)) {
                // getMaxAmplitude returns at most 32767. Dividing by 650 gives 0 to 50, and any
                // amplitude below 650 becomes 0.
                volume = (mediaRecorder.getMaxAmplitude() / 650);
                if (volume != 0) {
                    // Log scale: 50 gives 10*log10(50) = 16.99, truncated to 16, then 16/3 = 5. An
                    // amplitude of 6500 gives 10, which becomes 10/3 = 3. A value of 1 gives 0, so
                    // the levels run from 0 to 5.
                    volume = (int) (10 * Math.log10(volume)) / 3;
                }
            }
            Message message = new Message();
            message.what = volume;
            sHandler.sendMessage(message);
            // Reposting keeps the loop alive until stopRecord removes mPollTask from sHandler.
            sHandler.postDelayed(mPollTask, 100);
        }
    };

    /**
     * Sets up in order: UTC formatting, layout, landscape orientation, token, guide flag, intent
     * data with its paths, the HTTP client, storage folders and views. The test does not start
     * here: step 1 waits for a tap on iv_start. Any exception, such as a missing intent extra,
     * closes all activities and opens the login screen.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before any duration or position is formatted. See the note at sdf.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            setContentView(R.layout.activity_start_test);

            SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // App.flag == -1 leads to ManageUtil.protectApp. Activity registration and all later
            // setup still run.
            if (App.flag == -1) {
                ManageUtil.protectApp(this);
            }

            ManageUtil.addActivity(this);
            mediaPlayer = new MediaPlayer();

            pService = new PreferencesService(this);
            // The token is used by check99, by the learning-session request and by every scoring
            // request.
            token = (String) pService.getPreferences().get("token");

            preferences = getSharedPreferences("com.galvevo.guide", MODE_PRIVATE);
            guide = preferences.getBoolean("startTest", true);

            CheckState.check99(this, token);
            // Must come before initViews and the handler steps, since it fills every media path,
            // recording path and text they use.
            getIntentData();

            //实例化okhttp
            client = OtherUtils.initOkHttp();

            Constants.verifyStoragePermissions(this);
            //创建存储文件夹
            Constants.createFileDirc();
            // 其他视图操作及播放相关操作
            initViews();
            // Starts on the text layout showing the welcome text that initViews set.
            showOrHideStepLayout(1);
            // Opens a learning session. onPause closes it, and onRestart opens a new one.
            getLearningId(token);
            PermissionUtils.requestPermission(
                    this,
                    0,
                    mPermissionGrant);

        } catch (Exception e) {
            // Clears the activity stack before the login screen, so the user cannot come back to a
            // half-initialised test.
            ManageUtil.finishAll();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Hands the permission result to PermissionUtils, which reports through mPermissionGrant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions,
                grantResults, mPermissionGrant);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Leaving the screen abandons the current step's media, countdown and recording instead of
     * suspending them. onRestart restarts that step from its beginning.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saved here because onStop resets the static step to 1 before onRestart can read it.
        currentStep = step;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                iv_start.setVisibility(View.VISIBLE);
                iv_pause.setVisibility(View.GONE);
            }
            // The player is released even when it was not playing. Playback is not resumed on
            // return; the step is replayed.
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (timer != null) {
            timer.cancel();
        }
        if (recording) {
            stopRecord();
        }
        // Closes the session opened by getLearningId, so each visible period of the screen has its
        // own session.
        if (learningId != null) {
            LearningTimeUtil.destroyLearningId(token, learningId, this.getApplicationContext());
            learningId = null;
        }
    }

    /**
     * Restores the step saved in onPause, opens a new session and re-sends the step so it runs
     * from its start. A recording step re-records over its file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        step = currentStep;
        getLearningId(token);

        // Step 58 is not re-sent, because doing so would upload the Part C recording again and
        // redraw the commit screen.
        if (step != 58) {
            Message msg1 = new Message();
            msg1.what = step;
            mHandler.sendMessage(msg1);
        }
    }

    /**
     * The player and recorder are freed here as well as in onPause. Resetting step means a later
     * instance starts at the welcome step unless onRestart restores currentStep.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopRecord();
        releaseM();
        // onRestart puts currentStep back, so a return to this same instance continues where it
        // left off.
        step = 1;
    }


    /**
     * 获取Intent中的传参数据,初始化音频文件所在的位置url
     */
    private void getIntentData() {

        // Every extra read here is assumed present. A missing part object, stringInfo or media
        // name throws, and onCreate's catch turns that into a redirect to login.
        Intent intent = getIntent();
        PartA parta = (PartA) intent.getSerializableExtra("partA");
        PartB partb = (PartB) intent.getSerializableExtra("partB");
        PartC partc = (PartC) intent.getSerializableExtra("partC");
        stringInfo = (StringInfo) intent.getSerializableExtra("stringInfo");
        fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");

        // Example: extra "a.mp4" with test name "T1" gives Constants.FILE_PATH + "/T1/a.mp4".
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

        //获取vido后缀名，替换成amr
        String partA_Record = intent.getStringExtra("PartAvideo").substring(0, intent.getStringExtra("PartAvideo").indexOf(".")) + ".amr";
        // Each recording name keeps the text before the first dot and appends ".amr", so "q1.mp3"
        // gives "q1.amr" and "a.b.mp3" gives "a.amr". A name with no dot makes indexOf return -1,
        // and substring then throws.
        String partB_RecordAnswer1 = intent.getStringExtra("Answer1").substring(0, intent.getStringExtra("Answer1").indexOf(".")) + ".amr";
        String partB_RecordAnswer2 = intent.getStringExtra("Answer2").substring(0, intent.getStringExtra("Answer2").indexOf(".")) + ".amr";
        String partB_RecordAnswer3 = intent.getStringExtra("Answer3").substring(0, intent.getStringExtra("Answer3").indexOf(".")) + ".amr";
        String partB_RecordQuestion1 = intent.getStringExtra("Question1").substring(0, intent.getStringExtra("Question1").indexOf(".")) + ".amr";
        String partB_RecordQuestion2 = intent.getStringExtra("Question2").substring(0, intent.getStringExtra("Question2").indexOf(".")) + ".amr";
        String partB_RecordQuestion3 = intent.getStringExtra("Question3").substring(0, intent.getStringExtra("Question3").indexOf(".")) + ".amr";
        String partB_RecordQuestion4 = intent.getStringExtra("Question4").substring(0, intent.getStringExtra("Question4").indexOf(".")) + ".amr";
        String partB_RecordQuestion5 = intent.getStringExtra("Question5").substring(0, intent.getStringExtra("Question5").indexOf(".")) + ".amr";

        String partC_Record = intent.getStringExtra("PartCvoice").substring(0, intent.getStringExtra("PartCvoice").indexOf(".")) + ".amr";

        // Example: filePath + "T1/a.amr" for the Part A recording of test "T1".
        partAPath = filePath + stringInfo.getName() + "/" + partA_Record;
        answer1 = filePath + stringInfo.getName() + "/" + partB_RecordAnswer1;
        answer2 = filePath + stringInfo.getName() + "/" + partB_RecordAnswer2;
        answer3 = filePath + stringInfo.getName() + "/" + partB_RecordAnswer3;
        question1 = filePath + stringInfo.getName() + "/" + partB_RecordQuestion1;
        question2 = filePath + stringInfo.getName() + "/" + partB_RecordQuestion2;
        question3 = filePath + stringInfo.getName() + "/" + partB_RecordQuestion3;
        question4 = filePath + stringInfo.getName() + "/" + partB_RecordQuestion4;
        question5 = filePath + stringInfo.getName() + "/" + partB_RecordQuestion5;
        partCPath = filePath + stringInfo.getName() + "/" + partC_Record;

        // The test folder must exist before startRecord calls createNewFile inside it.
        File dirFirst = new File(filePath + stringInfo.getName());
        if (!dirFirst.exists()) {
            //文件夹不存在，创建
            dirFirst.mkdirs();
        }

        // InfoId is fixed here and later names the per-test preference file and the "ktid"
        // parameter.
        InfoId = stringInfo.getId();

        // These texts are shown at the reading steps. A null part object throws here and ends
        // onCreate in its catch.
        partATxt = parta.getPartAtext();
        partBTxtA1 = partb.getAnswer1txt();

        partBTxtA2 = partb.getAnswer2txt();

        partBTxtA3 = partb.getAnswer3txt();
        partCTxt = partc.getParctCtext();
    }

    /**
     * Prepared listener for playMp3Tips and playMp3ByPath. It starts playback, then sets the
     * seekbar range in milliseconds so the progress messages can use getCurrentPosition directly.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        tipsDuration = sdf.format(new Date(mediaPlayer.getDuration()));
        tv_allTime.setText(tipsDuration);
        seekbar.setMax(mediaPlayer.getDuration());

        // A new progress thread is started for each playback. It ends on its own once the player
        // stops playing or becomes null.
        seekBarThread = new Thread(new SeekBarThread());
        seekBarThread.start();
    }

    /**
     * Completion listener for tip sounds and videos. Audio files played by playMp3ByPath use their
     * own completion lambda instead.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCompletion(MediaPlayer mp) {

        // The finished player is released and nulled before the next step runs, so the next play
        // method creates its own.
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;

        // Resets the progress display so the next step does not briefly show the old position.
        seekbar.setProgress(0);
        tv_preTime.setText("00:00");
        tv_allTime.setText("00:00");

        // Increments the shared static step and sends it, which starts the next case in mHandler.
        step++;
        Message msg = new Message();
        msg.what = step;
        mHandler.sendMessage(msg);

    }


    /**
     * 启动音频录制
     */
    private void startRecord(String file_name) {
        // Set before the poll thread starts. Until mediaRecorder is assigned below, the poll's
        // recorder check fails and it reports level 0.
        recording = true;
        Thread t = new Thread(mPollTask);
        t.start();

        // Any old file is deleted and an empty one created, so a repeated step replaces the
        // earlier recording. If createNewFile fails, the IllegalStateException is thrown out of
        // this method to the handler step.
        final File mFile = new File(file_name);
        if (mFile.exists()) {
            mFile.delete();
        }
        try {
            mFile.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("未能创建" + mFile.toString());
        }

        // MediaRecorder needs the audio source, then the output format, then the output file and
        // encoder, all before prepare.
        try {
            mediaRecorder = new MediaRecorder();
            //设置音源麦克风
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置输出格式为AMR, 这是手机支持的比较流行的格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            //设置输出文件,此路径为刚才创建的同名文件路径
            mediaRecorder.setOutputFile(file_name);
            //设置音频编码
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // A failed prepare is ignored here. The following start then throws
            // IllegalStateException, which is printed, and the step's countdown still runs and
            // advances the test.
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
            // Any other exception during recorder setup, such as one from a denied microphone
            // permission, only shows a toast. The step still advances when its countdown ends.
            ToastUtil.show(getApplicationContext(), "请授予录音权限");
        }

    }


    /**
     * 结束音频录制
     */
    private void stopRecord() {
        // Stops the volume polling loop, since every run of mPollTask reposts itself on sHandler.
        sHandler.removeCallbacks(mPollTask);
        // Null check because onStop and onDestroy call this even when onCreate failed before
        // initViews bound the views.
        if (sdv_record != null) {
            sdv_record.setVisibility(View.GONE);
        }
        recording = false;
        try {
            // Releases any assigned recorder, so the calls from every TimeCount finish,
            // including countdowns that never recorded, leave no recorder behind.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放mp3
     *
     */
    private void playMp3Tips(int res) {
        // Plays a raw resource through MediaPlayer.create. The listeners set below make onPrepared
        // start it and onCompletion advance the step. Only IllegalStateException is caught around
        // the replacement.
        try {
            //防止MediaPlay出现40,-2147483648无法播放
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop(); // 添加的资源重置方法.
                    mediaPlayer.reset();
                }
                mediaPlayer.release();
            }

            mediaPlayer = null;
            // The old player has been released above, so each tip gets a fresh player.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), res);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // The listeners are attached after create returns. onPrepared starts playback and
        // onCompletion moves to the next step.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * 停止播放音频媒体
     */
    private void releaseM() {
        // Stops the countdown and the player together. It is called before each audio file in
        // playMp3ByPath, and from onStop, onDestroy and finishSession.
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
     * 根据路径播放音频
     *
     * @param path 音频路径
     */
    @SuppressLint("SetTextI18n")
    private void playMp3ByPath(String path, boolean again) {
        // releaseM leaves mediaPlayer null, so a new player is created. prepareAsync then leads to
        // onPrepared, which starts playback. An exception in setDataSource is only printed, and
        // the listeners are still attached.
        releaseM();

        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }

        mediaPlayer.setOnPreparedListener(this);

        // The completion lambda runs instead of onCompletion, so it must also release the player
        // and reset the progress display itself.
        mediaPlayer.setOnCompletionListener(mp -> {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            seekbar.setProgress(0);
            tv_preTime.setText("00:00");

            // again=true replays the same path once with again=false, so the file plays twice.
            // Only the second completion advances the step: step 29 plays Question1 twice, then
            // sends 30.
            if (again) {
                playMp3ByPath(path, false);
            } else {
                step++;
                Message msg = new Message();
                msg.what = step;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 根据路径播放视频
     *
     * @param path 视频路径
     */
    private void playMp4ByPath(String path) {
        // Plays a video from a path into surfaceView. The prepared lambda sizes the view, starts
        // playback and binds the display, and onCompletion advances the step.
        try {

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // A new player is created for every video after the previous one is released.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(getApplication(), Uri.parse(path));
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }
        //视频媒体预加载
        mediaPlayer.setOnPreparedListener(mediaPlayer -> {
            //获取视频真实高宽
            int vWidth = mediaPlayer.getVideoWidth();
            // The container size is read at prepare time, so the layout must already have been
            // measured.
            int vHeight = mediaPlayer.getVideoHeight();

            LinearLayout linearLayout = findViewById(R.id.ll_sfv);
            int lw = linearLayout.getWidth();
            int lh = linearLayout.getHeight();
            // Scaling runs only when the video is smaller than the container in width or height.
            // Dividing by the larger ratio fits the video inside while keeping its shape. 640x480
            // in 1280x720 gives ratios 0.5 and 0.667, so 960x720.
            if (vWidth < lw || vHeight < lh) {
                float wRatio = (float) vWidth / (float) lw;
                float hRatio = (float) vHeight / (float) lh;
                // With 1920x600 in 1280x720 the ratios are 1.5 and 0.833. Dividing by 1.5 shrinks
                // the video to 1280x400, so a video wider than the container still fits.
                float ratio = Math.max(wRatio, hRatio);
                vWidth = (int) Math.ceil(vWidth / ratio);
                vHeight = (int) Math.ceil(vHeight / ratio);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(vWidth, vHeight);
            lp.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(lp);
            // 设置显示视频内容
            mediaPlayer.start();
            try {
                // The display is bound after start. SurfaceCallback binds it again whenever the
                // surface is created.
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                surfaceHolder.addCallback(new SurfaceCallback());
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(true);
                surfaceHolder.setKeepScreenOn(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            tipsDuration = sdf.format(new Date(mediaPlayer.getDuration()));
            tv_allTime.setText(tipsDuration);
            seekbar.setMax(mediaPlayer.getDuration());

            // Same progress thread as in onPrepared. It feeds message 0 to mHandler while the
            // video plays.
            seekBarThread = new Thread(new SeekBarThread());
            seekBarThread.start();

        });

        // The video's completion uses onCompletion, which releases the player and advances the
        // step.
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Both quit buttons and the back key go through the same confirmation dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_quit:
                showAlertDialog(StartTestActivity.this, getString(R.string.exit_test_tips));
                break;
            case R.id.btn_quit1:
                showAlertDialog(StartTestActivity.this, getString(R.string.exit_test_tips));
                break;
            // Re-sends the current step, restarting it from its start. At step 1 this tap is what
            // begins the test.
            case R.id.iv_start:
                Message msg = new Message();
                msg.what = step;
                mHandler.sendMessage(msg);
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
     * 跳转到录音回听界面
     */
    private void playTape() {

        // Opens the recording playback screen with the ten recording paths rebuilt from fileInfo.
        // It then resets step and finishes, so a new test starts at the welcome step.
        String name = stringInfo.getName();
        String id = stringInfo.getId();
        Intent intent = new Intent(this, TapePartActivity.class);

        intent.putExtra("title", name);
        intent.putExtra("ktid", id);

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
        // Reset before finish so onStop and onDestroy, which also reset step, are not relied on
        // for the next instance.
        step = 1;
        finish();
    }

    /**
     * Example: "dir/q1.mp3" with name "T1" gives filePath + "T1/q1.mp3", and dropping three
     * characters then appending "amr" gives filePath + "T1/q1.amr".
     */
    private String getTapePath(String url, String name) {
        String path = filePath + name + "/" + url.substring(url.lastIndexOf("/") + 1);
        // Removes exactly three characters, so the result matches getIntentData's recording name
        // when the file name has one dot and a three-letter extension.
        path = path.substring(0, path.length() - 3);
        path += "amr";
        return path;
    }

    /**
     * Back shows the exit dialog and returns false without calling the superclass, so the activity
     * only closes through the dialog's positive button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showAlertDialog(StartTestActivity.this, getString(R.string.exit_test_tips));
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }


    /**
     * Releases the recorder and player and resets step, in case the activity is destroyed while a
     * step is running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRecord();
        releaseM();
        step = 1;
    }

    /**
     * 显示退出测试窗口
     */
    private void showAlertDialog(Context context, String title) {
        // Builds the exit dialog from dialog_show. The positive button ends the session through
        // finishSession, and the negative one only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alertDialog = builder.create();
        View view = View.inflate(context, R.layout.dialog_show, null);
        TextView tv_title = view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = view.findViewById(R.id.btn_negative);
        Button bt_positive = view.findViewById(R.id.btn_positive);

        bt_negative.setTextColor(Color.parseColor("#20C993"));
        bt_positive.setTextColor(Color.parseColor("#3C3B3C"));
        tv_title.setText(title);

        // The dialog is dismissed before finishSession so it is not left attached to a finishing
        // activity.
        bt_positive.setOnClickListener(v -> {
            alertDialog.dismiss();
            finishSession();
        });
        bt_negative.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        alertDialog.setView(view);
        alertDialog.show();

    }

    /**
     * Closes the learning session, stops recording and playback, resets step and finishes. It is
     * the only exit path offered by the dialog.
     */
    private void finishSession() {
        if (learningId != null) {
            LearningTimeUtil.destroyLearningId(token, learningId, this.getApplicationContext());
            learningId = null;
        }
        stopRecord();
        releaseM();
        step = 1;

        StartTestActivity.this.finish();
    }

    /**
     * Binds the views and click listeners used by every step. It must run after guide and
     * preferences are read in onCreate.
     */
    private void initViews() {
        surfaceView = findViewById(R.id.vv_player);
        sv_content = findViewById(R.id.sv_content);
        ll_titleAndContent = findViewById(R.id.ll_detail);
        ll_time = findViewById(R.id.ll_time);

        tv_content = findViewById(R.id.tv_content);
        tv_title = findViewById(R.id.tv_title);
        // tv_tips is bound to R.id.tv_detail, while tv_tipsCommit is bound to R.id.tv_tips. Mind
        // the difference when editing the layout.
        tv_tips = findViewById(R.id.tv_detail);
        btn_out = findViewById(R.id.btn_quit);
        btn_out2 = findViewById(R.id.btn_quit1);
        btn_play_tape = findViewById(R.id.btn_play_tape);
        ll_guide = findViewById(R.id.ll_guide);
        // The guide is shown once: the flag is written back as false as soon as it is displayed.
        if (guide) {
            Bitmap bmp = OtherUtils.readBitMap(this, R.drawable.start_test);
            ll_guide.setImageBitmap(bmp);
            ll_guide.setVisibility(View.VISIBLE);
            preferences.edit().putBoolean("startTest", false).apply();
        }
        rl_commitRecords = findViewById(R.id.rl_commitRecords);
        iv_commitRecords = findViewById(R.id.iv_commitRecords);
        tv_commitRecordsTips = findViewById(R.id.tv_commitRecordsTips);
        tv_RecordSco = findViewById(R.id.tv_RecordSco);
        // Shows the scoring progress text on the commit screen.
        tv_tipsCommit = findViewById(R.id.tv_tips);
        tv_reCommitting = findViewById(R.id.tv_reCommitting);

        ImageView vv_background = findViewById(R.id.vv_background1);

        Bitmap bmp3 = OtherUtils.readBitMap(this, R.drawable.top_bg);
        vv_background.setImageBitmap(bmp3);

        tv_preTime = findViewById(R.id.tv_timePre);
        tv_allTime = findViewById(R.id.tv_timeCount);
        seekbar = findViewById(R.id.sb_play);
        tv_timeContent = findViewById(R.id.tv_timeContent);
        tv_timeDown = findViewById(R.id.tv_timer);
        tv_s = findViewById(R.id.tv_s);
        iv_last = findViewById(R.id.iv_last);
        iv_next = findViewById(R.id.iv_next);
        iv_start = findViewById(R.id.iv_start);
        iv_pause = findViewById(R.id.iv_pause);
        iv_committing = findViewById(R.id.iv_committing);

        sdv_record = findViewById(R.id.sdv_recordStart);

        tv_content.setText(R.string.WelCome);
        iv_start.setOnClickListener(this);

        btn_out.setOnClickListener(this);
        btn_out2.setOnClickListener(this);
        btn_play_tape.setOnClickListener(this);
        ll_guide.setOnClickListener(this);
    }

    /**
     * Hides every shared widget first, then shows one set per flag. Callers adjust single widgets
     * afterwards, so this must run first in each step. A flag outside 1–6 leaves them all hidden.
     */
    private void showOrHideStepLayout(int flag) {
        surfaceView.setVisibility(View.INVISIBLE);
        sv_content.setVisibility(View.GONE);
        ll_titleAndContent.setVisibility(View.GONE);
        ll_time.setVisibility(View.GONE);
        seekbar.setVisibility(View.GONE);
        tv_preTime.setVisibility(View.GONE);
        tv_allTime.setVisibility(View.GONE);

        iv_last.setVisibility(View.GONE);
        iv_next.setVisibility(View.GONE);
        iv_start.setVisibility(View.GONE);
        iv_pause.setVisibility(View.GONE);
        sdv_record.setVisibility(View.GONE);
        // 1 shows the text with progress and the start button. 2 shows the video with progress. 3
        // shows the video area with title, tips and progress. 4 shows title and tips with the
        // countdown, 5 the text with the countdown, and 6 the commit screen.
        switch (flag) {
            case 1://显示顶部
                sv_content.setVisibility(View.VISIBLE);
                seekbar.setVisibility(View.VISIBLE);
                tv_preTime.setVisibility(View.VISIBLE);
                tv_allTime.setVisibility(View.VISIBLE);
                iv_start.setVisibility(View.VISIBLE);
                rl_commitRecords.setVisibility(View.GONE);
                break;
            case 2://显示底部
                surfaceView.setVisibility(View.VISIBLE);
                seekbar.setVisibility(View.VISIBLE);
                tv_preTime.setVisibility(View.VISIBLE);
                tv_allTime.setVisibility(View.VISIBLE);
                break;
            case 3://显示中部

                surfaceView.setVisibility(View.VISIBLE);
                ll_titleAndContent.setVisibility(View.VISIBLE);
                tv_preTime.setVisibility(View.VISIBLE);
                seekbar.setVisibility(View.VISIBLE);
                tv_allTime.setVisibility(View.VISIBLE);
                break;
            case 4:
                ll_titleAndContent.setVisibility(View.VISIBLE);
                ll_time.setVisibility(View.VISIBLE);
                break;
            case 5:
                sv_content.setVisibility(View.VISIBLE);
                ll_time.setVisibility(View.VISIBLE);
                break;
            // rl_commitRecords is shown only here and hidden only by flag 1. On the commit screen,
            // btn_out2 replaces btn_out as the quit button.
            case 6:
                rl_commitRecords.setVisibility(View.VISIBLE);
                tv_RecordSco.setVisibility(View.GONE);

                btn_out2.setVisibility(View.VISIBLE);
                btn_out.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Countdown for preparation, pause and recording steps. Its ticks update tv_timeDown, and its
     * onFinish advances the shared step exactly like a media completion.
     */
    class TimeCount extends CountDownTimer {
        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 10999 ms left shows "10".
            StartTestActivity.this.tv_timeDown.setText((millisUntilFinished / 1000) + "");
        }

        /**
         * Uses the static step, so the increment is counted from whatever step is current when the
         * timer ends.
         */
        @Override
        public void onFinish() {
            // 计时结束，停止录音并进入下一步
            stopRecord();
            step++;
            Message msg = new Message();
            msg.what = step;
            mHandler.sendMessage(msg);

            this.cancel();
        }
    }

    /**
     * Sends progress message 0 every 10 ms while the current player is playing.
     */
    private class SeekBarThread implements Runnable {

        @Override
        public void run() {
            try {
                // The loop ends when a completion handler nulls the player or playback stops. An
                // exception from a released player is caught below and also ends it.
                while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // 将SeekBar位置设置到当前播放位置
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                    try {
                        // 每10毫秒更新一次位置
                        Thread.sleep(10);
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
     * Keeps the player bound to surfaceView's surface, which can be recreated while a video is set
     * up.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // surfaceview尺寸发生改变时的回调

        }

        /**
         * If no player exists, an idle one is created only to hold the display.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // surfaceview创建出来之后的回调
            if (mediaPlayer != null) {//将sfv和player绑定起来
                mediaPlayer.setDisplay(holder);
            } else {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDisplay(holder);
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // surfaceview被销毁了之后的回调

        }

    }

    /**
     * 逐帧动画
     *
     * @param volume 音量大小
     */
    private void updateVolume(int volume) {

        // Maps the poll levels to frames: 0 and 1 give p00, then 2 to 6 give p10 through p50, and
        // 7 also gives p50. A level above 7 leaves the bitmap null and clears the indicator.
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
        // The indicator view is hidden by stopRecord, so frames drawn after a recording ends are
        // not visible.
        sdv_record.setImageBitmap(bitmap);

    }

    /**
     * Requests a learning-session id with the token. It is called from onCreate and onRestart.
     */
    private void getLearningId(String token) {
        RequestParams params = new RequestParams("https://edu.school.example/app/learningIndex");
        params.addBodyParameter("token", token);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject obj = new JSONObject(result);

                    // This local status hides the field of the same name, so this reply never
                    // affects the scoring steps.
                    String status = "";
                    //区分服务器返回的状态码
                    if (obj.has("status")) {
                        status = obj.getString("status");
                    }
                    // learningId is set only for status "0" with a learnid present. Otherwise it
                    // stays null, and onPause and finishSession then have no session to close. Network
                    // errors are ignored.
                    if (status.equals("0")) {

                        learningId = null;
                        if (obj.has("learnid")) {
                            learningId = obj.getString("learnid");
                        }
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
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * After login returns RESULT_OK for POST_CODE, the token is re-read and the retry screen
     * shown, whether or not the re-read succeeds. Any other result leaves the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case POST_CODE://如果是提交评分操作，返回时检测账号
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


    /**
     * Position indexes translates and isTranslate, from 0 (Part A) to 9 (Part C).
     */
    private void postFileToServer(String path, int position) {
        status = "";
        isTranslate[position] = false;
        // The translation starts once the upload has answered, so step 199 reads the status of
        // this upload. The upload only affects status, and the translation only fills
        // translates[position].
        new Thread(() -> post_file("https://edu.school.example/app/_upimages", path, position)).start();
    }


    /**
     * 将本地文件上传到服务器
     * 这里是提交表单方式，也即是multipart/form-data
     */
    protected void post_file(String url, String path, int p) {

        //创建文件
        File file = new File(path);
        RequestBody fileBody = RequestBody.create(MediaType.parse("audio/*"), file);

        //创建RequestBody
        RequestBody requestBody = new MultipartBody.Builder()
                .addFormDataPart("upfiles", file.getName(), fileBody)
                .build();

        //创建一个请求对象
        Request requestPostFile = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // 创建一个Call
        Call call = client.newCall(requestPostFile);

        //加入队列 异步操作
        call.enqueue(new okhttp3.Callback() {
            // A network failure leaves status as postFileToServer set it, so step 199 shows the
            // retry screen unless another callback changes status.
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                //失败调用
                translateWord(path, p);
            }

            // Runs on an OkHttp thread. Body or JSON errors are swallowed, and transcription still
            // follows.
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    String str = response.body().string();

                    // An unsuccessful HTTP code leaves status unchanged here.
                    if (response.isSuccessful()) {
                        JSONObject obj = new JSONObject(str);
                        status = "";
                        if (obj.has("status")) {
                            status = obj.getString("status");
                        }
                        // Any status other than "0" is reduced to empty, so for an upload step 199
                        // sees only "0" or empty.
                        if (!status.equals("0")) {

                            status = "";
                        }
                    }
                } catch (Exception e) {
                }
                // Transcription starts only after the upload has answered, which keeps status
                // settled before the position-9 transcript sends 199.
                translateWord(path, p);
            }

        });
    }

    /**
     * 上传录音识别结果,提交评分
     */
    private void postRecordsToServer() {


        // Joins the ten transcripts into one JSON object. With all defaults the result is
        // {"parta":[],"partb":{"ans1":[],"ans2":[],"ans3":[],"que1":[],...,"que5":[]},"partc":[]}.
        String translatess = "{\"parta\":" + translates[0] + ",\"partb\":{\"ans1\":"
                + translates[1] + ",\"ans2\":" + translates[2]
                + ",\"ans3\":" + translates[3] + ",\"que1\":" + translates[4] + ",\"que2\":"
                + translates[5] + ",\"que3\":" + translates[6]
                + ",\"que4\":" + translates[7] + ",\"que5\":" + translates[8]
                + "},\"partc\":" + translates[9] + "}";

        // The per-test file keeps the date of the stored id under InfoId and the id itself under
        // InfoId + "anid".
        String key = InfoId + "anid";
        sharedPreferences = this.getSharedPreferences(InfoId, MODE_PRIVATE);

        String date = OtherUtils.getTimeByCalendar();
        String anidDate = sharedPreferences.getString(InfoId, "");

        // When the stored date differs from today's value, the saved id is cleared and today's
        // value stored. An anid is then reused only for submissions with the same date value.
        if (!date.equals(anidDate)) {
            sharedPreferences.edit().putString(key, "").apply();
            sharedPreferences.edit().putString(InfoId, date).apply();
        }

        // An empty oldAnid is sent when no id is saved for the current date.
        String oldAnid = sharedPreferences.getString(key, "");

        RequestParams params = new RequestParams("https://edu.school.example/app/upanswerStrNoTIndex");
        params.setConnectTimeout(60000);
        params.setReadTimeout(60000);
        params.addBodyParameter("anid", oldAnid);
        params.addBodyParameter("ktid", InfoId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("type", "3");
        params.addBodyParameter("analysis", translatess);
        // The 60000 ms timeouts set above give the server time to score. A reply, even one that
        // fails to parse, leads to 200, and a request error leads to 222.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                try {

                    // Parse errors leave status and anid as far as they got, and 200 is still
                    // sent.
                    JSONObject obj = new JSONObject(result);
                    status = "";

                    //区分服务器返回的状态码
                    if (obj.has("status")) {
                        status = obj.getString("status");
                    }
                    // A reply without "anid" keeps the id sent with the request, which can be
                    // empty.
                    if (obj.has("anid")) {
                        anid = obj.getString("anid");
                    } else {
                        anid = oldAnid;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = 200;
                mHandler.sendMessage(msg);
            }

            // The recordings stay on disk, and the retry screen lets the user upload the Part C
            // file again.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.show(StartTestActivity.this, "录音已保存至本地," +
                        "请选择重新提交或退出");

                Message msg = new Message();
                msg.what = 222;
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

    /**
     * 获取code200状态,再次公布分数
     */
    private void postRecordsToServerByAnid(String token, String anid) {

        // Fetches the score for the anid with the same 60000 ms timeouts. A reply goes to 201, and
        // a request error goes to the retry screen.
        RequestParams params = new RequestParams("https://edu.school.example/app/showscoreIndex");
        params.setConnectTimeout(60000);
        params.setReadTimeout(60000);
        params.addBodyParameter("token", token);
        params.addBodyParameter("id", anid);
        params.addBodyParameter("type", "3");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                try {
                    // status is cleared only after the new reply has parsed, so a parse failure
                    // leaves obj2 and status at their earlier values.
                    obj2 = new JSONObject(result);
                    status = "";
                    //区分服务器返回的状态码
                    if (obj2.has("status")) {
                        status = obj2.getString("status");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 201 is sent whether or not parsing succeeded.
                Message msg = new Message();
                msg.what = 201;
                mHandler.sendMessage(msg);
            }

            // The recordings stay on disk, and the retry screen is shown.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.show(StartTestActivity.this, "录音已保存至本地，请选择重新提交或退出");
                Message msg = new Message();
                msg.what = 222;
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

    /**
     * 在后台线程中将录音识别为文字
     *
     * @param path 录音路径
     * @param p    录音序号
     */
    private void translateWord(String path, int p) {
        // Starts one new thread per call, so transcriptions of different positions can overlap.
        Runnable run = new WordThread(path, p);

        Thread thread = new Thread(run);
        thread.start();
    }

    /**
     * 录音转文字
     *
     */
    private class WordThread implements Runnable {
        //录音路径和标识

        private int p;
        /**
         * Recording path and position, fixed at construction, telling run which file to transcribe
         * and which slot to fill.
         */
        private String path;

        //初始化
        WordThread(String path, int p) {

            // Position p selects the translates slot to fill and the isTranslate flag to set.
            this.p = p;
            this.path = path;
        }

        /**
         * Transcribes one recording into translates[p]. For position 9 it also starts the scoring
         * stage.
         */
        @Override
        public void run() {

            // The body sets isTranslate[p], so it runs once. If the flag is already true when the
            // thread starts, nothing is transcribed and, for position 9, 199 is not sent.
            while (!isTranslate[p]) {
                String result = OtherUtils.turnWordToString(path);

                translates[p] = result;
                isTranslate[p] = true;

                // isTranslate[9] was just set, so this reduces to p == 9: only the Part C
                // transcript sends 199.
                if (p == 9 && isTranslate[9]) {
                    Message msg = new Message();
                    msg.what = 199;
                    mHandler.sendMessage(msg);
                }

            }
        }
    }

}
