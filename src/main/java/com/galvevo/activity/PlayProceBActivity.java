/*
 * Runs a timed speaking exercise in landscape, in which a static step counter from 1 to 29 leads
 * the user through bundled clips, a video, played answers and questions, preparation countdowns
 * and microphone recordings, and ends by submitting the recordings for a score. autoHandler
 * performs a step, meaning it plays the step's clip or starts its countdown and recorder, while
 * mHandler only redraws the screen for a step after previous or next; pressing start then hands
 * the current step to autoHandler. Playback completion listeners and TimeCount.onFinish advance
 * step and post it back to autoHandler, so the run continues without input. Each recording is
 * uploaded on a worker thread and then passed to OtherUtils.turnWordToString, whose result goes
 * into translates. When the last recording has been converted, mHandler message 199 starts the
 * scoring requests, whose replies travel through messages 200, 201 and 222 and the shared status
 * field.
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
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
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
import android.view.View.OnClickListener;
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
import com.galvevo.entity.PartB;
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
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Implements the player callbacks itself: onPrepared starts any player that playMp3Tips or
 * playMp3ByPath registered it on, and onCompletion advances step after tip sounds and the video.
 */
public class PlayProceBActivity extends Activity implements OnClickListener, OnPreparedListener, OnCompletionListener{
	private TextView tv_commitRecordsTips;// 评分解析
	private TextView tv_RecordSco; // 评分词条

	private ImageView iv_commitRecords;
	private RelativeLayout rl_commitRecords;
	private TextView tv_reCommitting; // 重新提交词条
	private TextView tv_tipsCommit;
	private Button btn_out2;
	private SharedPreferences sharedPreferences;

	private SurfaceView surfaceView;
	private ScrollView sv_content;
	private LinearLayout ll_titleAndContent, ll_time; // 指引标题内容一
	private JustifyTextView tv_content, tv_title, tv_tips;
	private Button btn_out;// 返回
	private ImageView btn_play_tape, iv_videoPic;// 视频和录音
	private ImageView ll_guide;

	private RelativeLayout rl_start;// 开始按钮
	private RelativeLayout rl_pause;// 暂停按钮
	private RelativeLayout rl_last; // 上一个
	private RelativeLayout rl_next; // 下一个
	private ImageView iv_last, iv_next; // 上一个图标字体
	private ImageView iv_committing;
	private SeekBar seekbar;// 播放进度

	private TextView tv_timeContent; // 时间词条
	private TextView tv_timeDown; // 指定时间
	private TextView tv_s;
	private TextView tv_preTime, tv_allTime; // 当前时间

	/**
	 * Countdown for the current preparation or recording step; each timed step in autoHandler
	 * replaces it with a new TimeCount, and onPause, releaseM and the pause button cancel it.
	 */
	private TimeCount timer = null;

	/**
	 * Formats millisecond positions as minutes and seconds; onCreate sets it to UTC so the
	 * device's zone offset is not added, which in a +05:30 zone would turn 95000 ms into 31:35
	 * instead of 01:35; durations of an hour or more wrap, so 3700000 ms shows 01:40.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
	/**
	 * One player shared by every step; it is released or replaced before each new clip and set to
	 * null afterwards, and many paths test it for null before using it.
	 */
	private MediaPlayer mediaPlayer; // 视频播放器
	private Thread seekBarThread; // 进度条线程

	private SurfaceHolder surfaceHolder = null; // 视频容器
	private Bitmap bitmap;
	private OkHttpClient client;
	/**
	 * Root for recordings; getIntentData and getTapePath both build paths from this root, the item
	 * name, a slash and a file name ending in .amr.
	 */
	private final String filePath=Constants.RECORDS_FILE_PATH+"/";  // 录音路劲
	/**
	 * True from startRecord until stopRecord; mPollTask reads the amplitude and stopRecord
	 * releases the recorder only while it is set.
	 */
	private boolean recording = false; // 录音状态标记
	private MediaRecorder mediaRecorder;//录音对象
	/**
	 * Submission id returned by postRecordsToServer; case 200 saves it and sends it to
	 * postRecordsToServerByAnid.
	 */
	private String anid;
	private boolean guide;
	/**
	 * Session id from getLearningId; onPause and finishSession end the session through
	 * LearningTimeUtil.destroyLearningId and then set it back to null.
	 */
	private String learningId = null;
	private ImageView sdv_record;// 录音标志
	/**
	 * Server file names, used only by playTape to derive the local recording paths.
	 */
	private FileInfo fileInfo = null;
	/**
	 * Step saved by onPause so onRestart can restore it after onStop has put the static step back
	 * to 1.
	 */
	private int currentStep = 1;
	private StringInfo stringInfo = null;//词条信息，包含词条名字、词条id
	/**
	 * Read from PreferencesService in onCreate and again after a login in onActivityResult; the
	 * learning id and scoring requests send it.
	 */
	private String token = "";
	// 录音上传状态：99,账号异常；0，成功；1，失败
	private String status = "";
	/**
	 * step is static, so one value is shared by every instance. Each exit path (onStop, onDestroy,
	 * finishSession, playTape) puts it back to 1, so a new run starts at the welcome step.
	 */
	private static int step = 1;// 当前进行到的步骤
	/**
	 * Holds the one-time guide flag under key partb; initViews shows the guide image while the
	 * flag is true and then stores false.
	 */
	private SharedPreferences preferences;
	private PreferencesService pService;
	/**
	 * Layout modes for showOrHideStepLayout: 1 scroll text with seek bar, 2 video, 3 title and
	 * tips over the video area, 4 title with countdown, 5 scroll text with countdown, and 6 the
	 * scoring panel.
	 */
	private final int FLAG1 = 1;
	private final int FLAG2 = 2;
	private final int FLAG3 = 3;
	private final int FLAG4 = 4;
	private final int FLAG5 = 5;
	private final int FLAG6 = 6;
	/**
	 * Request code for the login screen opened when a reply has status 99; onActivityResult
	 * matches it to refresh the token and show the retry prompt.
	 */
	private final int POST_CODE  = 0b100001100;
	/**
	 * Item id from stringInfo; it names the preferences file and the anid key and is sent as ktid.
	 */
	private String InfoId = "";
	/**
	 * Texts for the scroll view during answer steps 4 to 12, taken from the PartB extra.
	 */
	private String partBTxtA1 = "";
	private String partBTxtA2 = "";
	private String partBTxtA3 = "";
	/**
	 * Local .amr targets for the eight recordings, three answers and then five questions;
	 * recording steps write them, and TimeCount.onFinish or step 29 uploads them.
	 */
	private String answer1 = "";
	private  String answer2 = "";
	private String answer3 = "";
	private String question1 ="";
	private String question2 = "";
	private String question3 = "";
	private String question4 = "";
	private String question5 = "";

	/**
	 * Playback sources under Constants.FILE_PATH and the item name; the capitalised fields are
	 * played, while the lower-case fields above are recorded into.
	 */
	private String PartBvideo;
	private String Answer1;
	private String Answer2;
	private String Answer3;
	private String Question1;
	private String Question2;
	private String Question3;
	private String Question4;
	private String Question5;
	/**
	 * Passed to PermissionUtils for the request in onCreate and for its result; its switch has
	 * only a default branch, so no request code triggers any action here.
	 */
	private PermissionUtils.PermissionGrant mPermissionGrant = requestCode -> {
		switch (requestCode) {
		default:
			break;
		}
	};


	/**
	 * Builds the screen in a fixed order: it reads the token and guide flag, builds paths from the
	 * intent, creates the HTTP client, makes directories, binds views, shows the first step's
	 * layout and asks the server for a learning id. Nothing plays until the start button sends
	 * step to autoHandler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			setContentView(R.layout.activity_proce);
			SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
			ManageUtil.addActivity(this);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (App.flag == -1) {
				ManageUtil.protectApp(this);
			}
			pService = new PreferencesService(this);
			token = (String) pService.getPreferences().get("token");
			preferences = getSharedPreferences("com.galvevo.guide", MODE_PRIVATE);
			// Defaults to true, so the guide image shows on the first visit, and initViews then
			// stores false.
			guide = preferences.getBoolean("partb", true);
			CheckState.check99(PlayProceBActivity.this, token);
			// getIntentData has to run before any step: it builds the playback and recording paths
			// and the still frame. Any exception in this block is printed and closes the screen,
			// which is then only partly set up.
			getIntentData();
			client = OtherUtils.initOkHttp();

			Constants.verifyStoragePermissions(this); // 检查是否获取了读写权限
			Constants.createFileDirc(); // 创建文件目录
			initViews();
			// FLAG3 matches what mHandler shows for step 1; initViews has already filled the title
			// and tips.
			showOrHideStepLayout(FLAG3);
			// Asynchronous, so learningId stays null until the reply arrives, and an onPause
			// before that has no session to end.
			getLearningId(token);
			PermissionUtils.requestPermission(this, 0,
					mPermissionGrant);

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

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
	 * Tears down everything running for the step but keeps the step number in currentStep; the
	 * start button becomes visible only when a player existed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		currentStep = step;
		// A playing player is paused first; any player is released before the reference is
		// dropped.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			mediaPlayer.release();
			rl_start.setVisibility(View.VISIBLE);
			rl_pause.setVisibility(View.GONE);
		}
		mediaPlayer = null;
		// Cancelling the timer keeps TimeCount.onFinish from firing later, which would upload or
		// advance the step while the screen is away.
		if (timer != null) {
			timer.cancel();
		}

		if (recording) {
			stopRecord();
		}
		// Ends the server-side session for this id; onRestart asks for a new one.
		if (learningId != null) {
			LearningTimeUtil.destroyLearningId(token, learningId, getApplicationContext());
			learningId = null;
		}
	}

	/**
	 * Restores the step saved in onPause and runs it again through autoHandler, so a recording
	 * step restarts its recording and countdown from the beginning. Step 29 is not run again, so
	 * returning does not send the final upload a second time.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		step = currentStep;
		getLearningId(token);
		if (step != 29) {
			Message msg = new Message();
			msg.what = step;
			autoHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs after onPause, so the player and recorder are usually gone already and these calls find
	 * nothing; currentStep, saved in onPause, is what survives the reset of step.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopRecord();
		releaseM();
		step = 1;
	}

	/**
	 * 读取传入的题目数据并生成播放和录音路径
	 */

	private void getIntentData() throws IOException {
		// Reads three serialized extras and nine file-name extras; a missing extra throws here and
		// onCreate then closes the screen. Each recording name keeps the text before the first dot
		// and adds .amr, so an extra q1.mp3 becomes q1.amr and a.b.mp3 becomes a.amr. A name
		// without a dot makes indexOf return -1, and substring then throws.
		Intent intent = getIntent();
		stringInfo = (StringInfo) intent.getSerializableExtra("stringInfo");
		fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
		PartB partb = (PartB) intent.getSerializableExtra("partB");
		PartBvideo = Constants.FILE_PATH + "/"+stringInfo.getName()+"/"+intent.getStringExtra("PartBvideo");
		Answer1 = Constants.FILE_PATH + "/"+stringInfo.getName()+"/"+intent.getStringExtra("Answer1");
		Answer2 = Constants.FILE_PATH + "/"+stringInfo.getName()+"/"+intent.getStringExtra("Answer2");
		Answer3 = Constants.FILE_PATH + "/"+stringInfo.getName()+"/"+intent.getStringExtra("Answer3");
		Question1 = Constants.FILE_PATH + "/"+stringInfo.getName()+"/"+intent.getStringExtra("Question1");
		Question2 = Constants.FILE_PATH + "/"+stringInfo.getName()+"/"+intent.getStringExtra("Question2");
		Question3 = Constants.FILE_PATH + "/"+stringInfo.getName()+"/"+intent.getStringExtra("Question3");
		Question4 = Constants.FILE_PATH + "/"+stringInfo.getName()+"/"+intent.getStringExtra("Question4");
		Question5 = Constants.FILE_PATH + "/"+stringInfo.getName()+"/"+intent.getStringExtra("Question5");
		String partBRecordAnswer1 = intent.getStringExtra("Answer1").substring(0, intent.getStringExtra("Answer1").indexOf("."))+".amr";
		String partBRecordAnswer2 = intent.getStringExtra("Answer2").substring(0, intent.getStringExtra("Answer2").indexOf("."))+".amr";
		String partBRecordAnswer3 = intent.getStringExtra("Answer3").substring(0, intent.getStringExtra("Answer3").indexOf("."))+".amr";
		String partBRecordQuestion1 = intent.getStringExtra("Question1").substring(0, intent.getStringExtra("Question1").indexOf("."))+".amr";
		String partBRecordQuestion2 = intent.getStringExtra("Question2").substring(0, intent.getStringExtra("Question2").indexOf("."))+".amr";
		String partBRecordQuestion3 = intent.getStringExtra("Question3").substring(0, intent.getStringExtra("Question3").indexOf("."))+".amr";
		String partBRecordQuestion4 = intent.getStringExtra("Question4").substring(0, intent.getStringExtra("Question4").indexOf("."))+".amr";
		String partBRecordQuestion5 = intent.getStringExtra("Question5").substring(0, intent.getStringExtra("Question5").indexOf("."))+".amr";

		InfoId = stringInfo.getId();
		partBTxtA1 =  partb.getAnswer1txt();
		partBTxtA2 = partb.getAnswer2txt();
		partBTxtA3 = partb.getAnswer3txt();

		answer1 = filePath+stringInfo.getName()+"/"+partBRecordAnswer1;
		answer2 = filePath+stringInfo.getName()+"/"+partBRecordAnswer2;
		answer3 = filePath+stringInfo.getName()+"/"+partBRecordAnswer3;
		question1 = filePath+stringInfo.getName()+"/"+partBRecordQuestion1;
		question2 = filePath+stringInfo.getName()+"/"+partBRecordQuestion2;
		question3 = filePath+stringInfo.getName()+"/"+partBRecordQuestion3;
		question4 = filePath+stringInfo.getName()+"/"+partBRecordQuestion4;
		question5 = filePath+stringInfo.getName()+"/"+partBRecordQuestion5;

		// Creates the item folder under the recordings root, because startRecord creates its
		// output file directly inside it.
		File dirFirstFolder = new File(filePath+stringInfo.getName());
		if(!dirFirstFolder.exists())
			dirFirstFolder.mkdirs();
		// Takes a frame from the video for iv_videoPic, which mHandler shows on step 2 until
		// autoHandler hides it and plays the video; the retriever is released right after use.
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(PartBvideo);
		bitmap = mmr.getFrameAtTime();
		mmr.release();
	}

	/**
	 * 获取xml文件的控件
	 */

	private void initViews() {
		// Binds every view the step logic touches, so it has to run before any
		// showOrHideStepLayout call or handler message. It also fills the step 1 title and tips
		// and disables previous, because nothing comes before step 1.
		surfaceView = (SurfaceView) findViewById(R.id.vv_player);
		sv_content = (ScrollView) findViewById(R.id.sv_content);
		ll_titleAndContent = (LinearLayout) findViewById(R.id.ll_detail);
		ll_time = (LinearLayout) findViewById(R.id.ll_time);
		tv_content = (JustifyTextView) findViewById(R.id.tv_content);
		tv_title = (JustifyTextView)findViewById(R.id.tv_title);
		tv_tips = (JustifyTextView)findViewById(R.id.tv_detail);
		btn_out = (Button) findViewById(R.id.btn_quit);
		btn_out2 =  (Button) findViewById(R.id.btn_quit1);
		btn_play_tape = (ImageView) findViewById(R.id.btn_play_tape);
		rl_start = (RelativeLayout) findViewById(R.id.rl_start);
		rl_last = (RelativeLayout) findViewById(R.id.rl_last);
		rl_pause = (RelativeLayout) findViewById(R.id.rl_pause);
		rl_next = (RelativeLayout) findViewById(R.id.rl_next);
		rl_commitRecords = (RelativeLayout) findViewById(R.id.rl_commitRecords);
		iv_commitRecords = (ImageView) findViewById(R.id.iv_commitRecords);
		tv_commitRecordsTips = (TextView) findViewById(R.id.tv_commitRecordsTips);
		tv_RecordSco = (TextView)findViewById(R.id.tv_RecordSco);
		tv_reCommitting = (TextView) findViewById(R.id.tv_reCommitting);
		tv_tipsCommit = (TextView) findViewById(R.id.tv_tips);
		ll_guide = (ImageView) findViewById(R.id.ll_guide);
		// The guide overlay appears once: storing false makes later visits skip it, and tapping
		// the overlay hides it through onClick.
		if (guide) {
			Bitmap bitmap = OtherUtils.readBitMap(PlayProceBActivity.this, R.drawable.singer_part);
			ll_guide.setImageBitmap(bitmap);
			ll_guide.setVisibility(View.VISIBLE);
			preferences.edit().putBoolean("partb", false).apply();
		}
		ImageView vv_background = (ImageView) findViewById(R.id.vv_background);
		Bitmap bitmap = OtherUtils.readBitMap(PlayProceBActivity.this,R.drawable.top_bg);
		vv_background.setImageBitmap(bitmap);
		tv_preTime = (TextView) findViewById(R.id.tv_timePre);
		tv_allTime = (TextView) findViewById(R.id.tv_timeCount);
		seekbar = (SeekBar) findViewById(R.id.sb_play);
		tv_timeContent = (TextView) findViewById(R.id.tv_timeContent);
		tv_timeDown = (TextView) findViewById(R.id.tv_timer);
		tv_s = (TextView) findViewById(R.id.tv_s);
		iv_last = (ImageView) findViewById(R.id.iv_last);
		iv_next = (ImageView)findViewById(R.id.iv_next);
		iv_committing = (ImageView)findViewById(R.id.iv_committing);
		tv_content.setText(R.string.WelCome);
		sdv_record = (ImageView) findViewById(R.id.sdv_recordStart);
		iv_videoPic = (ImageView)findViewById(R.id.iv_videoPic);
		tv_title.setText(R.string.Bt1);
		tv_tips.setText(R.string.Bt1_1);
		rl_last.setEnabled(false);

		btn_out.setOnClickListener(this);
		btn_out2.setOnClickListener(this);
		btn_play_tape.setOnClickListener(this);
		ll_guide.setOnClickListener(this);
		rl_last.setOnClickListener(this);
		rl_pause.setOnClickListener(this);
		rl_next.setOnClickListener(this);
		rl_start.setOnClickListener(this);
		// Only user drags made while playing move the player; a drag on a paused player is
		// ignored. Each accepted drag starts another SeekBarThread, which stops by itself when
		// playback stops.
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.seekTo(progress);
					mediaPlayer.start();
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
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

	/**
	 * 按钮的点击事件
	 */
	@Override
	public void onClick(View v) {
		// Both exit buttons share the confirmation dialog with the back key. Pause keeps the
		// player so the next start can resume it, and start sends the current step to autoHandler,
		// which either resumes the step or restarts it.
		switch (v.getId()) {

		case R.id.btn_play_tape:

			playTape();

			break;
		case R.id.btn_quit:

			showAlertDialog(this, getString(R.string.exit_test_tips));

			break;
		case R.id.btn_quit1:

			showAlertDialog(this, getString(R.string.exit_test_tips));

			break;
		case R.id.ll_guide:

			ll_guide.setVisibility(View.GONE);

			break;
		case R.id.rl_last: //上一个


			preLast();

			break;
		case R.id.rl_next:  // 下一个


			preNext();

			break;
		case R.id.rl_pause: // 暂停

			if (mediaPlayer.isPlaying()) {

				mediaPlayer.pause();
			}
			// A cancelled countdown is not resumed; a later start builds a new TimeCount with the
			// full length.
			if (timer != null) {
				timer.cancel();
			}
			rl_pause.setVisibility(View.GONE);
			rl_start.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_start: // 继续

			Message message = new Message();
			message.what = step;
			autoHandler.sendMessage(message);

			break;
		default:

			break;
		}
	}

	/**
	 * Passes local recording paths for every part to TapePartActivity, deriving each from the
	 * server file name in fileInfo through getTapePath. It then resets step and closes this
	 * screen.
	 */
	private void playTape() {
		String name = stringInfo.getName();
		String id = stringInfo.getId();
		Intent intent = new Intent(this, TapePartActivity.class);
		intent.putExtra("title", name);
		intent.putExtra("ktid", id);
		intent.putExtra("PartA_Record",
				getTapePath(fileInfo.getPartAvideo(), name));
		intent.putExtra("PartB_RecordAnswer1",
				getTapePath (fileInfo.getAnswer1(), name));
		intent.putExtra("PartB_RecordAnswer2",
				getTapePath(fileInfo.getAnswer2(), name));
		intent.putExtra("PartB_RecordAnswer3",
				getTapePath(fileInfo.getAnswer3(), name));
		intent.putExtra("PartB_RecordQuestion1",
				getTapePath(fileInfo.getQuestion1(), name));
		intent.putExtra("PartB_RecordQuestion2",
				getTapePath(fileInfo.getQuestion2(), name));
		intent.putExtra("PartB_RecordQuestion3",
				getTapePath(fileInfo.getQuestion3(), name));
		intent.putExtra("PartB_RecordQuestion4",
				getTapePath(fileInfo.getQuestion4(), name));
		intent.putExtra("PartB_RecordQuestion5",
				getTapePath(fileInfo.getQuestion5(), name));
		intent.putExtra("PartC_Record",
				getTapePath(fileInfo.getPartCvoice(), name));
		startActivity(intent);
		step = 1;
		finish();
	}
	/**
	 * Keeps the text after the last slash of the URL, puts it under the recordings root and item
	 * name, and replaces the last three characters with amr; for a/b/q1.mp3 and name N the result
	 * is the root followed by N/q1.amr. It cuts exactly three characters, whereas getIntentData
	 * cuts at the first dot.
	 */
	private String getTapePath(String url , String name){
		String path =filePath+name+"/"+url.substring(url.lastIndexOf("/") +1);
		String path2 = path.substring(0, path.length()-3);
		path=path2+"amr";
		return path;
	}
	/**
	 * 准备好后播放
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts playback, shows the duration, sets the seek bar range in milliseconds and then
		// starts SeekBarThread. That thread loops only while isPlaying is true, so it has to start
		// after start().
		try {
			mediaPlayer.start();
			tipsDuration = sdf.format(new Date(mediaPlayer.getDuration()));
			tv_allTime.setText(tipsDuration);
			seekbar.setMax(mediaPlayer.getDuration());
			// 开启线程实时更新SeekBar进度
			seekBarThread = new Thread(new SeekBarThread());
			seekBarThread.start();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 播放完成后的处理
	 */
	@SuppressLint("SetTextI18n")
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion listener for tip sounds and the video: it frees the player, clears the labels
		// and advances step by one. The beep after a preparation countdown therefore leads into
		// the recording step, for example 4 to 5, and the video on step 2 leads to step 3.
		try {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			seekbar.setProgress(0);
			tv_preTime.setText("00:00");
			tv_allTime.setText("00:00");
			step = step + 1;
			Message msg = new Message();
			msg.what = step;
			autoHandler.sendMessage(msg);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 播放本地问答音，提示音mp3
	 */
	private void playMp3Tips(int res) {
		// Replaces the player with one built from a raw resource; MediaPlayer.create returns it
		// already prepared, so no prepare call follows, unlike playMp3ByPath.
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
			}
			mediaPlayer = null;
			mediaPlayer = MediaPlayer.create(getApplication(), res);
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		}
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	/**
	 * 播放 mp3
	 */
	@SuppressLint("SetTextI18n")
	private void playMp3ByPath(final String path, final boolean again) {

		// Plays a file from storage, twice in a row when again is true: the first completion calls
		// this method again with again set to false, and only the second completion advances step.
		// releaseM runs first, so it also cancels any countdown.
		releaseM();

		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			mediaPlayer.setDataSource(path);
			// 准备播放
			mediaPlayer.prepareAsync();

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					seekbar.setProgress(0);
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
					tv_preTime.setText("00:00");
					// For example, step 14 plays Question1, plays it again, and only then posts
					// step 15.
					if (again) {
						playMp3ByPath(path, false);
					} else {
						step = step + 1;
						Message msg = new Message();
						msg.what = step;
						autoHandler.sendMessage(msg);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * 播放视频
	 */
	private void playMp4ByPath(final String path) {
		// Builds a fresh player for the video from a Uri and prepares it synchronously; completion
		// goes to the activity's onCompletion, which advances to step 3.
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
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				int vWidth = mediaPlayer.getVideoWidth();
				int vHeight = mediaPlayer.getVideoHeight();
				LinearLayout linearLayout=(LinearLayout) findViewById(R.id.ll_sfv);
				int lw =linearLayout.getWidth();
				int lh =linearLayout.getHeight();
				// Scales only when the video is narrower or shorter than the ll_sfv container;
				// both sides are divided by the larger ratio, so one side fills the container and
				// the other fits. A 640x480 video in 1280x720 gives ratios 0.5 and 0.667, so it
				// becomes 960x720. A video at least as large as the container in both directions
				// keeps its own size.
				if (vWidth < lw || vHeight < lh) {
					// 宽或高小于容器时，按比例缩放到适合容器
					float wRatio = (float) vWidth / (float) lw;
					float hRatio = (float) vHeight / (float) lh;

					// 选择大的一个进行缩放
					float ratio = Math.max(wRatio, hRatio);

					vWidth = (int) Math.ceil((float) vWidth / ratio);
					vHeight = (int) Math.ceil((float) vHeight / ratio);
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						vWidth, vHeight);
				lp.gravity = Gravity.CENTER;
				surfaceView.setLayoutParams(lp);

				mediaPlayer.start();
				// The display is attached through the surface holder after start, and
				// SurfaceCallback attaches it again once the surface has been created.
				try {
					// 初始化容器
					surfaceHolder = surfaceView.getHolder();
					surfaceHolder
							.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					surfaceHolder.addCallback(new SurfaceCallback());
					mediaPlayer.setDisplay(surfaceHolder);
					mediaPlayer.setScreenOnWhilePlaying(true);// 保持屏幕常亮，不黑屏
					surfaceHolder.setKeepScreenOn(true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				tipsDuration = sdf
						.format(new Date(mediaPlayer.getDuration()));
				tv_allTime.setText(tipsDuration);
				seekbar.setMax(mediaPlayer.getDuration());
				// 开启线程实时更新SeekBar进度
				seekBarThread = new Thread(new SeekBarThread());
				seekBarThread.start();
			}
		});
		mediaPlayer.setOnCompletionListener(this);
	}

	/**
	 * 开始录音
	 *
	 * @param fileName
	 *            录音保存路劲
	 */
	private void startRecord(String fileName) {
		
		// Marks recording and starts the volume poll on a new thread; from then on the poll
		// reposts itself on sHandler every 100 ms until stopRecord removes it. Any old file at the
		// path is replaced by an empty one, and if that cannot be created, an
		// IllegalStateException goes to the handler that called this method. The MediaRecorder
		// calls follow the order the platform requires: source, format, output file, encoder,
		// prepare, start.
		recording = true;
		Thread t=new Thread(mPollTask);
		t.start();

		final File file = new File(fileName);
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

			// 设置音频录入源
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// 设置音频输出格式
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			// 设置音频输出文件全路径
			mediaRecorder.setOutputFile(fileName);
			// 设置音频编码格式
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
			// Other setup failures, such as a refused microphone permission, end here with a
			// toast; recording stays true, so stopRecord still releases any recorder that was
			// created.
			ToastUtil.show(getApplicationContext(), "请授予录音权限");
		}
	}
	/**
	 * Always stops the volume poll and hides the level icon, but releases the recorder only when
	 * one exists and recording is true, and then clears both. When nothing is recording, it
	 * changes only the icon and the poll, so onPause, onStop, onDestroy and TimeCount can all call
	 * it.
	 */
	private void stopRecord() {
		sHandler.removeCallbacks(mPollTask);
		// 隐藏录音动画层
		if(sdv_record!=null)
			sdv_record.setVisibility(View.GONE);
		try {
			// 停止录音
			if (mediaRecorder != null && recording) {
				recording = false;
				// 释放资源
				mediaRecorder.release();
				mediaRecorder = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			
		}

	}
	/**
	 * 前一个
	 */
	@SuppressLint("SetTextI18n")
	private void preLast() {
		// Moves back without playing anything: it stops the player and timer, changes step and
		// sends the new step to mHandler, which only redraws, so start must be pressed to run it.
		// From the question recording steps 16, 19, 22, 25 and 28 it goes back two steps, past
		// preparation, to the step that plays the question; for example 19 becomes 17. Any other
		// step above 1 goes back one, and at step 1 step stays the same.
		releaseM();
		if (step > 1) {
			if (step == 28) {
				step = step - 2;
			}else if (step == 25) {
				step = step - 2;
			}else if (step == 22) {
				step = step - 2;
			}else if (step == 19) {
				step = step - 2;
			}else if (step == 16) {
				step = step - 2;
			}else {
				step = step - 1;
			}
			// After going back there is always a later step, so next is enabled again in case step
			// 28 had disabled it.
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
	 * 下一个
	 */
	@SuppressLint("SetTextI18n")
	private void preNext() {
		// Mirrors preLast: from the question-playing steps 14, 17, 20, 23 and 26, which the binary
		// literals spell out, it skips preparation and lands on the recording step, so 17 becomes
		// 19. Other steps below 28 move forward one, and step 28 stays where it is.
		releaseM();
		if (step < 28) {
			 if (step == 0b1110) {
				step=step+2;
			}else if (step == 0b10001) {
				step = step+2;
			}else if (step == 0b10100) {
				step = step +2;
			}else if (step == 0b10111) {
				step = step +2;
			}else if (step == 0b11010) {
				step = step +2;
			}else {
				step=step+1;
			}

		// These run only inside the branch, so pressing next on step 28 leaves previous unchanged.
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
	 * 播放时间更新
	 */
	String tipsDuration = "";
	/**
	 * tipsDuration and tipsCurrent hold the formatted total and current time; partBsco and
	 * partBScheme hold the score and explanation read in message 201.
	 */
	String tipsCurrent = "";
	String partBsco = "", partBScheme = "";
	/**
	 * Main-thread handler with two roles. Message 0 from SeekBarThread refreshes the seek bar and
	 * current time, and messages 1 to 28 redraw a step after previous or next without starting
	 * playback, timers or recording. Messages 199, 200, 201 and 222 drive the scoring sequence
	 * after the last upload.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressLint("SetTextI18n")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// If the player has been released and nulled between the post and this call, the
			// exception is printed and the update is skipped.
			case 0:
				try {
					seekbar.setProgress(mediaPlayer.getCurrentPosition());
					tipsCurrent = sdf.format(new Date(mediaPlayer
							.getCurrentPosition()));
					tv_preTime.setText(tipsCurrent);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;

			// Step 1 disables previous and shows the plain prev image, matching the state set by
			// initViews.
			case 1: // 播放指引 一

				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Bt1);
				tv_tips.setText(R.string.Bt1_1);
				iv_last.setImageResource(R.drawable.prev);
				iv_next.setImageResource(R.drawable.next1);
				rl_last.setEnabled(false);
				iv_videoPic.setVisibility(View.GONE);
				break;
			// Shows the still frame from getIntentData in place of the video until autoHandler
			// step 2 runs.
			case 2: //播放问答题目

				showOrHideStepLayout(FLAG2);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				rl_last.setEnabled(true);
				iv_videoPic.setImageBitmap(bitmap);
				iv_videoPic.setVisibility(View.VISIBLE);
				break;
			case 3:  // 播放指引二

				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Bt2);
				tv_tips.setText(R.string.Bt2_2);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				iv_videoPic.setVisibility(View.GONE);
				break;
			case 4:// 作答准备
			
				// These screens set the countdown label to the full time, 20 for answer
				// preparation and 10 otherwise; here the number is text only, because mHandler
				// starts no TimeCount.
				showOrHideStepLayout(FLAG5);
				tv_timeDown.setVisibility(View.VISIBLE);
				tv_s.setVisibility(View.VISIBLE);
				tv_timeContent.setText("准备时间：");
			    tv_timeDown.setText("20");
				tv_content.setText(partBTxtA1);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 5: // 作答
				showOrHideStepLayout(FLAG5);
				tv_timeDown.setVisibility(View.VISIBLE);
				tv_s.setVisibility(View.VISIBLE);
				tv_timeContent.setText("点击开始：");
				tv_timeDown.setText("10");
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 6: // 再次播放问题

				showOrHideStepLayout(FLAG5);
				tv_content.setText(partBTxtA1);
				tv_timeDown.setVisibility(View.GONE);
				tv_s.setVisibility(View.GONE);
				tv_timeContent.setText("录音完成后，点击播放回答");
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);

				break;
			case 7:  // 作答

				showOrHideStepLayout(FLAG5);
				tv_content.setText(partBTxtA2);
				tv_timeDown.setVisibility(View.VISIBLE);
				tv_s.setVisibility(View.VISIBLE);
				tv_timeContent.setText("准备时间：");
				tv_timeDown.setText("20");
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 8: // 作答准备

				showOrHideStepLayout(FLAG5);
				tv_timeDown.setVisibility(View.VISIBLE);
				tv_s.setVisibility(View.VISIBLE);
				tv_timeDown.setText("10");
				tv_timeContent.setText("点击开始：");
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);

				break;
			case 9: // 再次播放问题

				showOrHideStepLayout(FLAG5);
				tv_content.setText(partBTxtA2);
				tv_timeDown.setVisibility(View.GONE);
				tv_s.setVisibility(View.GONE);
				tv_timeContent.setText("录音完成后，点击播放回答");
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);

				break;
			case 10:  // 作答

				showOrHideStepLayout(FLAG5);
				tv_timeDown.setVisibility(View.VISIBLE);
				tv_s.setVisibility(View.VISIBLE);
				tv_timeContent.setText("准备时间：");
				tv_content.setText(partBTxtA3);
				tv_timeDown.setText("20");
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 11:// 作答准备
				showOrHideStepLayout(FLAG5);
				tv_timeDown.setVisibility(View.VISIBLE);
				tv_s.setVisibility(View.VISIBLE);
				tv_timeContent.setText("点击开始：");
				tv_timeDown.setText("10");
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 12: // 再次播放问题
				showOrHideStepLayout(FLAG5);
				tv_content.setText(partBTxtA3);
				tv_timeDown.setVisibility(View.GONE);
				tv_s.setVisibility(View.GONE);
				tv_timeContent.setText("录音完成后，点击播放回答");
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 13: // 播放指引三

				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Bt3);
				tv_tips.setText(R.string.Bt3_3);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 14:  // 播放问题一

				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Question1);
				tv_tips.setText(R.string.Question1_1);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 15: // 作答准备问题一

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
			case 16: // 作答问题一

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
			case 17:  // 播放问题二

				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Question2);
				tv_tips.setText(R.string.Question2_2);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 18: // 作答准备问题二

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
			case 19: // 作答问题二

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
			case 20:  // 播放问题三

				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Question3);
				tv_tips.setText(R.string.Question3_3);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 21: // 作答准备问题三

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
			case 22: // 作答问题三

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
			case 23:  // 播放问题四

				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Question4);
				tv_tips.setText(R.string.Question4_4);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 24: // 作答准备 问题四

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
			case 25: // 作答问题四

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
			case 26: // 播放问题五

				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Question5);
				tv_tips.setText(R.string.Question5_5);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				break;
			case 27:// 作答准备问题五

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
			case 28:// 作答问题五

				showOrHideStepLayout(FLAG4);
				tv_title.setText(R.string.Question5);
				tv_tips.setText(R.string.Question5_5);
				tv_timeDown.setVisibility(View.VISIBLE);
				tv_s.setVisibility(View.VISIBLE);
				tv_timeDown.setText("10");
				tv_timeContent.setText("点击开始：");
				iv_last.setImageResource(R.drawable.prev1);
				// Step 28 is the last step next can reach, so next is disabled and shown with the
				// inactive image; preLast enables it again.
				iv_next.setImageResource(R.drawable.next);
				rl_next.setEnabled(false);
				break;
			// WordThread posts this message from its own thread after slot 8, the fifth question's
			// recording, has been converted; mHandler handles it on the main thread.
			case 199:
				tv_tipsCommit.setText("正在评分..");
				// status is whatever the last upload reply left, because post_file keeps "0" and
				// "99" and turns any other value into "". If no reply has arrived yet, status is
				// still the "" set in postFileToServer. Any value other than "0" or "99" offers a
				// retry through message 222.
				switch (status) {
				// Status 0 sends all stored conversions to the server in postRecordsToServer.
				case "0":

					postRecordsToServer();

					break;

				case "1": //提交解析失败

					Message message = new Message();
					message.what = 222;
					mHandler.sendMessage(message);
					break;
				default:
					// Status 99 opens the login screen with POST_CODE and clears status; when
					// login returns, onActivityResult shows the retry prompt.
					if (status.equals("99")) {
						Intent intent = new Intent(PlayProceBActivity.this, LoginActivity.class);
						ToastUtil.show(PlayProceBActivity.this, "账号异常，请重新登录后操作");
						intent.putExtra("NEED_TOKEN", 0);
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

			// Posted by postRecordsToServer after a reply that parsed. Status 0 or 1 stores the
			// returned anid under the item id plus anid, in the preferences file that
			// postRecordsToServer opened, so a resubmission on the same day reuses it, and then
			// requests the score. Status 99 opens login, and any other status leaves the panel on
			// its current text.
			case 200: // 发送保存anid

				tv_tipsCommit.setText("已取得评分..");
				if (!status.equals("0") && !status.equals("1")) {
					if (status.equals("99")) {
						Intent intent = new Intent(PlayProceBActivity.this,
								LoginActivity.class);
						ToastUtil.show(PlayProceBActivity.this, "账号异常，请重新登录后操作");
						intent.putExtra("NEED_TOKEN", 0);
						startActivityForResult(intent, POST_CODE);
						status = "";
					}
				} else {


					String key = InfoId + "anid";
					sharedPreferences.edit().putString(key, anid).apply();
					postRecordsToServerByAnid(token, anid);
				}
				break;

			// Posted by postRecordsToServerByAnid with the parsed reply in obj2. Status 0 shows
			// the score and explanation, 1 leads to the retry prompt, 99 opens login, and any
			// other status changes nothing further.
			case 201: // 获取分数
				try {
					tv_tipsCommit.setText("公布评分..");
					int flag = 0;
					switch (status) {
					case "0":
						flag = 0;
						break;
					case "1":
						flag = 1;
						break;
					default:
						flag = -1;
						break;
					}
					switch (flag) {
					case 0: //提交服务器解析成功！

						partBScheme = obj2.has("partbJiexi") ? obj2
								.getString("partbJiexi") : "";// 答题解析
						partBsco =  obj2.has("partb") ? obj2.getString("partb") :"0";// partB 部分得分
						btn_play_tape.setVisibility(View.VISIBLE); // 播放按钮显示
						iv_committing.setVisibility(View.GONE);
						tv_tipsCommit.setVisibility(View.GONE);
						tv_reCommitting.setVisibility(View.GONE);
						tv_RecordSco.setVisibility(View.VISIBLE);
						tv_RecordSco.setText("分数:"+partBsco+"分,总分16分");
						tv_commitRecordsTips.setText("PART B:"+partBScheme);
						// The medal depends on the score out of 16: 12 or more gives gold_1, 9 up
						// to 12 gives gold_2, above 0 and below 9 gives gold_3, and 0 or less
						// gives gold_4; a score of 10.5 gives gold_2. A score that is not a number
						// throws NumberFormatException after the texts are already set, so the
						// medal image stays as it was.
						Double ranking = Double.parseDouble(partBsco);
						if (ranking >= 12)
							iv_commitRecords.setImageResource(R.drawable.gold_1);
						else if (ranking < 12 && ranking >= 9)
							iv_commitRecords.setImageResource(R.drawable.gold_2);
						else if (ranking < 9 && ranking > 0 )
							iv_commitRecords.setImageResource(R.drawable.gold_3);
						else
							iv_commitRecords.setImageResource(R.drawable.gold_4);
						break;
					case 1: //本地保存分析失败

						Message message = new Message();
						message.what = 222;
						mHandler.sendMessage(message);
						status = "";
						break;

					default:
						if (status.equals("99")) {
							Intent intent = new Intent(PlayProceBActivity.this,
									LoginActivity.class);
							ToastUtil.show(PlayProceBActivity.this, "账号异常，请重新登录后操作");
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
				// Retry prompt: hides the tape button and offers to submit again. The click
				// uploads only the fifth question's recording, with index 7; its conversion
				// refills translates[8] and leads back to message 199, while slots 1 to 7 keep
				// their earlier results.
				case 222:
						tv_tipsCommit.setText("点击重试或退出评分系统..");
						status = "";
						btn_play_tape.setVisibility(View.GONE);
						tv_reCommitting.setText("点击重新提交");
						tv_reCommitting.setVisibility(View.VISIBLE);
						// Each retry replaces the previous listener, so repeated retries do not
						// stack.
						tv_reCommitting.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								postFileToServer(question5, 7);
								tv_reCommitting.setVisibility(View.GONE);
								tv_tipsCommit.setText("重新提交录音数据给评分系统..");
							}

						});

					break;
			default:
				break;
			}
		}
	};
	/**
	 * 计时器类
	 */
	class TimeCount extends CountDownTimer {
		/**
		 * Countdown used by autoHandler for preparation and recording steps, with ticks every 1000
		 * ms; with 21000 ms the first tick reports just under 21000 ms, which the label shows as
		 * 20.
		 */
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@SuppressLint("SetTextI18n")
		@Override
		public void onTick(long millisUntilFinished) {

				// Shows whole seconds left, rounded down, so 10400 ms left shows 10.
				tv_timeDown.setText(""+(millisUntilFinished / 1000));

		}

		@Override
		public void onFinish() {

			// Recording steps 5, 8 and 11, then 0b10000 = 16, 0b10011 = 19, 0b10110 = 22 and
			// 0b11001 = 25, upload their file when the timer runs out, with upload index 0 to 6.
			// Step 28 is not listed; it moves on to step 29, which uploads question5 with index 7.
			// The recorder is stopped first so the uploaded file is complete. On steps that are not
			// recording, recording is false and this call only hides the record icon.
			stopRecord();
			switch (step) {

			case 5: //提交文件给服务器评分

				postFileToServer(answer1,0);
				break;
			case 8: //提交文件给服务器评分

				postFileToServer(answer2,1);
				break;
			case 0b1011: //提交文件给服务器评分

				postFileToServer(answer3,2);

				break;
			case 0b10000:
				postFileToServer(question1,3);
				break;
			case 0b10011:
				postFileToServer(question2,4);
				break;
			case 0b10110:
				postFileToServer(question3,5);
				break;
			case 0b11001:
				postFileToServer(question4,6);
				break;
			}

			// The previous and next buttons, hidden during recording, reappear here after every
			// timed step.
			rl_last.setVisibility(View.VISIBLE);
			rl_next.setVisibility(View.VISIBLE);

			// Preparation steps 4, 7, 10, 15, 18, 21, 24 and 27 end with a beep instead of
			// advancing directly; when the beep ends, onCompletion moves on to the recording step.
			// Every other timed step advances at once below.
			if (step == 4) {

				playMp3Tips(R.raw.beep);

			} else if (step == 7) {

				playMp3Tips(R.raw.beep);

			} else if (step == 10) {

				playMp3Tips(R.raw.beep);
			} else if (step == 15) {

				playMp3Tips(R.raw.beep);
			} else if (step == 18) {
				playMp3Tips(R.raw.beep);
			} else if (step == 21) {
				playMp3Tips(R.raw.beep);
			} else if (step == 24) {
				playMp3Tips(R.raw.beep);
			} else if (step == 27) {
				playMp3Tips(R.raw.beep);
			} else {

				// After a recording step this moves to the next part; for example 5 goes to 6,
				// which plays Answer1 twice.
				step = step + 1;
				cancel();
				Message msg = new Message();
				msg.what = step;
				autoHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler sHandler = new Handler() {

		// Runs on the main thread and turns each level posted by mPollTask into the matching icon;
		// mPollTask also schedules itself through this handler.
		@Override
		public void handleMessage(Message msg) {
			int volume = msg.what;

			if (volume >= 0) {
				updateVolume(volume);
			}
		}
	};

	/**
	 * Polls the microphone peak every 100 ms: the first run happens on the thread startRecord
	 * creates, and later runs happen on sHandler's thread because the task reposts itself there.
	 * It keeps reposting while not recording and then reports level 0, until stopRecord removes
	 * it.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			int i = 0;
			if (mediaRecorder != null && recording) {
				// The level is the peak since the last read divided by 650, then ten times its
				// base-10 logarithm, cast to int and divided by 3. A peak of 32767 gives 50, then
				// 16.99 cast to 16, then 5; a peak of 6500 gives 10, then 10, then 3; a peak below
				// 650 gives 0. With the 16-bit peak limit, the level stays between 0 and 5.
				i = mediaRecorder.getMaxAmplitude() / 650;
				if (i != 0) {
					i = (int) (10 * Math.log10(i)) / 3;
				}
			}
			Message msg = new Message();
			msg.what = i;
			sHandler.sendMessage(msg);
			sHandler.postDelayed(mPollTask, 100);
		}

	};
	/**
	 * 播放自动判断 录音结束部分
	 */
	@SuppressLint("HandlerLeak")
	private Handler autoHandler = new Handler() {
		// Performs a step: it plays the step's clip or video, or starts its countdown and, on
		// recording steps, the recorder, and leaves advancing to the completion listeners and
		// TimeCount. Messages come from the start button, onRestart, onCompletion, playMp3ByPath's
		// completion and TimeCount.onFinish, each carrying the step number.
		@SuppressLint("SetTextI18n")
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;

			switch (what) {

			case 1: //播放欢迎

				// somePhoneError drops a player below 800 ms, so the check below resumes only a
				// player paused between 800 and 180000 ms; in every other case the step's clip
				// starts from the beginning.
				somePhoneError();

				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
					seekBarThread.start();
				} else {
					// A fresh clip goes through playMp3Tips, whose completion listener is
					// onCompletion, so step 1 moves to step 2 when the clip ends.
					playMp3Tips(R.raw.part_b_intro);
				}
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.VISIBLE);
				break;
			case 2: //播放第一部分题目

				showOrHideStepLayout(FLAG2);
				iv_videoPic.setVisibility(View.GONE);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				rl_last.setEnabled(true);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
					seekBarThread.start();
				} else {
					// The video finishes through onCompletion, which posts step 3.
					playMp4ByPath(PartBvideo);
				}
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.VISIBLE);
				break;
			case 3: // 播放指引 二


				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Bt2);
				tv_tips.setText(R.string.Bt2_2);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
					seekBarThread.start();
				} else {
					playMp3Tips(R.raw.part_b_answer);
				}
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.VISIBLE);
				break;
			case 4: //做问答 一 准备

				showOrHideStepLayout(FLAG5);
				tv_timeDown.setVisibility(View.VISIBLE);
				tv_s.setVisibility(View.VISIBLE);
				tv_timeContent.setText("准备时间：");
			    tv_timeDown.setText("20");
				tv_content.setText(partBTxtA1);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				// 21000 ms of preparation; when it ends, onFinish plays the beep, and the beep
				// leads to step 5.
				timer = new TimeCount(21000, 1000);
				timer.start();
				rl_start.setVisibility(View.GONE);
				break;
			case 5:// 做问答 一 答

				showOrHideStepLayout(FLAG5);
				// Recording starts before the 11000 ms countdown; onFinish stops it, uploads
				// answer1 with index 0 and moves to step 6. Previous, next, start and pause are
				// hidden, so these buttons cannot interrupt the countdown.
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

			case 6: // 再次播放问题一

				tv_content.setText(partBTxtA1);
				tv_timeDown.setVisibility(View.GONE);
				tv_s.setVisibility(View.GONE);
				tv_timeContent.setText("");
				tv_allTime.setVisibility(View.VISIBLE);
				tv_preTime.setVisibility(View.VISIBLE);
				seekbar.setVisibility(View.VISIBLE);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
					seekBarThread.start();
				} else {
					// Answer1 plays twice, then step 7 starts the next preparation.
					playMp3ByPath(Answer1, true);
				}
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.VISIBLE);
				break;

			case 7: // 准备 二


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
			case 8: //做问答 二 答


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
			case 9: // 再次播放问题二

				tv_content.setText(partBTxtA2);
				tv_timeDown.setVisibility(View.GONE);
				tv_s.setVisibility(View.GONE);
				tv_timeContent.setText("");
				tv_allTime.setVisibility(View.VISIBLE);
				tv_preTime.setVisibility(View.VISIBLE);
				seekbar.setVisibility(View.VISIBLE);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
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

			case 10: //准备 三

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
			case 11://做问答 三 答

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
			case 12: // 再次播放问题三
				tv_content.setText(partBTxtA3);
				tv_timeDown.setVisibility(View.GONE);
				tv_s.setVisibility(View.GONE);
				tv_timeContent.setText("");
				tv_allTime.setVisibility(View.VISIBLE);
				tv_preTime.setVisibility(View.VISIBLE);
				seekbar.setVisibility(View.VISIBLE);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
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
			case 13: // 播放指引三


				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Bt3);
				tv_tips.setText(R.string.Bt3_3);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
					seekBarThread.start();
				} else {
					// When this clip ends, onCompletion posts step 14.
					playMp3Tips(R.raw.part_b_question);
				}
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.VISIBLE);
				break;
			case 14: // 播放问题一


				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Question1);
				tv_tips.setText(R.string.Question1_1);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
					seekBarThread.start();
				} else {
					// Question1 plays twice before step 15 starts its 11000 ms preparation.
					playMp3ByPath(Question1, true);
				}
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.VISIBLE);
				break;
			case 15://准备 问题一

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
			case 16://作答 问题一

				showOrHideStepLayout(FLAG4);
				tv_title.setText(R.string.Question1);
				tv_tips.setText(R.string.Question1_1);
				tv_timeDown.setVisibility(View.VISIBLE);
				tv_s.setVisibility(View.VISIBLE);
				tv_timeContent.setText("正在录音：");
				tv_timeDown.setText("10");
				// Records into question1; onFinish uploads it with index 3, which fills
				// translates[4], and moves on to step 17.
				startRecord(question1);
				sdv_record.setVisibility(View.VISIBLE);
				timer = new TimeCount(11000, 1000);
				timer.start();
				rl_last.setVisibility(View.GONE);
				rl_next.setVisibility(View.GONE);
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.GONE);
				break;
			case 17: // 播放问题二


				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Question2);
				tv_tips.setText(R.string.Question2_2);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
					seekBarThread.start();
				} else {
					playMp3ByPath(Question2, true);
				}
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.VISIBLE);
				break;
			case 18://准备 问题二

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
			case 19://作答 问题二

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
			case 20: // 播放问题三


				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Question3);
				tv_tips.setText(R.string.Question3_3);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
					seekBarThread.start();
				} else {
					playMp3ByPath(Question3, true);
				}
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.VISIBLE);
				break;
			case 21: //准备 问题三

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
			case 22: // 作答问题三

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
			case 23: // 播放问题四


				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Question4);
				tv_tips.setText(R.string.Question4_4);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
					seekBarThread.start();
				} else {
					playMp3ByPath(Question4, true);
				}
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.VISIBLE);
				break;
			case 24://准备 问题四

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
			case 25: // 作答问题四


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
			case 26: // 播放问题五


				showOrHideStepLayout(FLAG3);
				tv_title.setText(R.string.Question5);
				tv_tips.setText(R.string.Question5_5);
				iv_last.setImageResource(R.drawable.prev1);
				iv_next.setImageResource(R.drawable.next1);

				somePhoneError();
				if (mediaPlayer != null
						&& mediaPlayer.getCurrentPosition() > 0
						&& mediaPlayer.getCurrentPosition() < 180000) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					seekbar.setMax(mediaPlayer.getDuration());
					// 开启线程实时更新SeekBar进度
					seekBarThread = new Thread(new SeekBarThread());
					seekBarThread.start();
				} else {
					playMp3ByPath(Question5, true);
				}
				rl_start.setVisibility(View.GONE);
				rl_pause.setVisibility(View.VISIBLE);
				break;
			case 27://准备 问题五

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
			case 28: // 作答问题五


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

			case 29: // 录音完成


				// FLAG6 replaces the exercise with the scoring panel and swaps the top exit button
				// for btn_out2.
				showOrHideStepLayout(FLAG6);
				Bitmap bitmap = OtherUtils.readBitMap(PlayProceBActivity.this, R.drawable.committing_records);
				iv_committing.setImageBitmap(bitmap);
				iv_committing.setVisibility(View.VISIBLE);
				tv_tipsCommit.setVisibility(View.VISIBLE);
				// Its conversion lands in translates[8], and WordThread then posts message 199, so
				// scoring starts only after this step.
				postFileToServer(question5,7);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 实时更新进度条
	 */
	private class SeekBarThread implements Runnable {
		/**
		 * Background loop that posts message 0 to mHandler every 100 ms while the shared player is
		 * playing. It ends when playback pauses or ends or the player becomes null, so each new
		 * playback start launches a new instance.
		 */
		@Override
		public void run() {
			try {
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
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 释放资源
	 */
	private void releaseM() {
		// Stops the countdown and the player and drops the player, so the next step starts with no
		// player or timer left over. The recorder is not touched; onStop, onDestroy and
		// finishSession call stopRecord separately.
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
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * Same clean-up as onStop; when onStop has already run, these calls find nothing left.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopRecord();
		releaseM();
		step = 1;
	}

	/**
	 * SurfaceHolder.Callback 接口的实现
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback {

		/**
		 * Attaches the surface to the player once the surface exists; if there is no player, a new
		 * empty one is created only to hold the display.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder surfaceholder) {
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(surfaceholder);
			} else {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDisplay(surfaceholder);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceholder, int format,
				int width, int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceholder) {

		}

	}

	/**
	 * 退出铵钮提示方法
	 */
	private void showAlertDialog(Context context, String title) {
		// Builds a dialog from the dialog_show layout with the given title. Confirming dismisses
		// it and runs finishSession, cancelling only dismisses it, and any playback or countdown
		// keeps running while the dialog is open.
		AlertDialog alertDialog;
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		alertDialog = builder.create();
		View view = View.inflate(context, R.layout.dialog_show, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_dialogTitle);
		Button bt_negative = (Button) view.findViewById(R.id.btn_negative);
		Button bt_positive = (Button) view.findViewById(R.id.btn_positive);
		bt_negative.setTextColor(Color.parseColor("#20C993"));
		bt_positive.setTextColor(Color.parseColor("#3C3B3C"));
		tv_title.setText(title);
		bt_positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				finishSession(); // 销毁方法
			}
		});
		bt_negative.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				alertDialog.dismiss();
			}
		});
		alertDialog.setView(view);
		alertDialog.show();
	}

	/**
	 *
	 * 一系列的销毁方法，给可能没释放的资源进行释放
	 */
	private void finishSession() {
		// Ends the learning session, recording and playback, resets step and closes the screen;
		// its only caller is the confirm button of the exit dialog.
		if (learningId != null) {
			LearningTimeUtil.destroyLearningId(token,learningId,getApplicationContext());
			learningId = null;
		}
		stopRecord();
		releaseM();
		step = 1;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the confirmation dialog and does not reach super, so leaving by back always
		// goes through finishSession; other keys keep their default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				showAlertDialog(this, getString(R.string.exit_test_tips));
				return false;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 根据标志阶段显示 xml 中的不同 View
	 *
	 * @param flag
	 *            阶段单位
	 */
	private void showOrHideStepLayout(int flag) {
		// Hides every switchable view first and then shows only the set for the given mode, so
		// each call fully defines what is visible and callers adjust only labels and buttons
		// afterwards. A mode outside 1 to 6 leaves them all hidden.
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
			// Mode 6 also hides the top exit button and shows btn_out2; no mode shows btn_out
			// again.
			case FLAG6:
				rl_commitRecords.setVisibility(View.VISIBLE);
				tv_RecordSco.setVisibility(View.GONE);
				btn_out2.setVisibility(View.VISIBLE);
				btn_out.setVisibility(View.GONE);
				break;

		default:
			break;
		}
	}
	/**
	 * 更新录音音量图标
	 *
	 * @param volume
	 *            音量等级
	 */
	private void updateVolume(int volume) {
		// Maps a level to an icon: 0 and 1 share p00, 2 to 5 step through p10 to p40, and 6 and 7
		// share p50; any other value sets no image. mPollTask produces only 0 to 5.
		Bitmap bitmap = null;
		switch (volume) {
		case 0:
			bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p00,
					getApplicationContext());
			break;
		case 1:
			bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p00,
					getApplicationContext());
			break;
		case 2:
			bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p10,
					getApplicationContext());
			break;
		case 3:
			bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p20,
					getApplicationContext());
			break;
		case 4:
			bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p30,
					getApplicationContext());
			break;
		case 5:
			bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p40,
					getApplicationContext());
			break;
		case 6:
			bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p50,
					getApplicationContext());
			break;

		case 7:
			bitmap = OtherUtils.bitmapDecodeImage(R.drawable.p50,
					getApplicationContext());
			break;

		}
		sdv_record.setImageBitmap(bitmap);
	}
	/**
	 * Drops a player that has played less than 800 ms, including one that never started, so
	 * autoHandler restarts such a step instead of resuming it.
	 */
	private void somePhoneError() {

		if (mediaPlayer != null && mediaPlayer.getCurrentPosition() < 800) {
			try {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;

			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			}

		}
	}
	/**
	 * 获取学习id
	 */
	private void getLearningId(String token) {
		// Asynchronous request run in onCreate and onRestart; errors and cancellation are ignored
		// and leave learningId as it was.
		RequestParams params = new RequestParams("https://api.learning.example/app/learningIndex");
		params.addBodyParameter("token",token);
		x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				String s = null;
				try {
					JSONObject obj =new JSONObject(result);
					String status;
					if(obj.has("status")){
						status = obj.getString("status");
					}else{
						status = "";
					}
					if(status.equals("0")){
						// learningId stays null unless status is "0". onPause and finishSession end
						// the session only when it is set.
						learningId=obj.has("learnid")?obj.getString("learnid"):s;
					}else{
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
	 * 回调函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the login screen opened with POST_CODE does anything. The
		// token is read again and the retry prompt is shown even if reading fails, so later
		// requests carry the new token.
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
	/**
	 * Clears the shared status and marks the target slot as unconverted, then starts the upload on
	 * its own thread. p is the upload index from 0 to 7 and the slot is p plus one, so question1
	 * with p 3 uses translates[4].
	 */
	private void postFileToServer(final String path,final int p){
		status = ""; //这个参数主要用来采集传输过来的状态
		int position = p+1;
		isTranslate[position] = false;
		// The conversion starts in post_file once the upload has answered.
		new Thread(() -> post_file("https://api.learning.example/app/_upimages", path, p)).start(); //开启上传文件线程
	}
	///////////////////////OKhttp//////////////////////////
	protected void post_file(String url, String path, int p) {
		File file = new File(path);
		RequestBody fileBody = RequestBody.create(MediaType.parse("audio/*"), file);
		RequestBody requestBody = new MultipartBody.Builder()
				.addFormDataPart("upfiles", file.getName(), fileBody)
				.build();

		Request requestPostFile = new Request.Builder().url(url).post(requestBody).build();
		client.newCall(requestPostFile).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				// A network failure leaves status as postFileToServer set it and still converts
				// the file.
				translateWord(path, p + 1);
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
				try {
					String str = response.body().string();
					if (response.isSuccessful()) {
						JSONObject obj = new JSONObject(str);
						status = obj.has("status") ? obj.getString("status") : "";
						// Only status "0" and "99" are kept; any other upload status becomes "".
						// Network failures and unsuccessful responses leave the "" set by
						// postFileToServer.
						if (!status.equals("0") && !status.equals("99")) {
							status = "";
						}
					}
				} catch (Exception e) {
				}
				translateWord(path, p + 1);
			}
		});
	}
	/**
	 * Builds the analysis text by joining the ten translates entries into a JSON-shaped string of
	 * parta, the partb answers and questions, and partc. Each entry is inserted as it is, so each
	 * must already be JSON text; the [] defaults keep the string valid. Slots 0 and 9 are never
	 * written in this class and stay [].
	 */
	private void postRecordsToServer(){
		String allTranslate = "{\"parta\":"+ translates[0] +",\"partb\":{\"ans1\":"+translates[1]+
				",\"ans2\":"+translates[2]+",\"ans3\":"+translates[3]+",\"que1\":"+translates[4]+
				",\"que2\":"+translates[5]+",\"que3\":"+translates[6]+",\"que4\":"+translates[7]+
				",\"que5\":"+translates[8]+"},\"partc\":"+translates[9]+"}";
		String key = InfoId+"anid";
		// The preferences file is named by the item id and holds two keys: the item id itself,
		// with the value stored alongside the anid, and the item id plus anid, with the anid. Case
		// 200 later writes through this same object.
		sharedPreferences =  getSharedPreferences(InfoId, Activity.MODE_PRIVATE);
		String date = OtherUtils.getTimeByCalendar();
		String anidDate = sharedPreferences.getString(InfoId,"");
		// When the stored value differs from the current getTimeByCalendar value, the anid is
		// cleared and the new value stored, so a saved anid is reused only while that value stays
		// the same.
		if(!date.equals(anidDate)){
			sharedPreferences.edit().putString(key,"").apply();
			sharedPreferences.edit().putString(InfoId,date).apply();
		}
		String oldAnid = sharedPreferences.getString(key,""); // 如果本地过的今日的有此次课文答案,则拿出来使用,没有的话传一个空给后台,让后台处理

		RequestParams params = new RequestParams("https://api.learning.example/app/upanswerStrNoTIndex");
		params.setConnectTimeout(60000);
		params.setReadTimeout(60000);
			params.addBodyParameter("anid",oldAnid);
			params.addBodyParameter("ktid",InfoId);
			params.addBodyParameter("token",token);
			params.addBodyParameter("type","1");
			params.addBodyParameter("analysis",allTranslate);
		String finalOldAnid = oldAnid;
					x.http().post(params, new CommonCallback<String>() {
						@Override
						public void onSuccess(String result) {

									try {
										JSONObject obj = new JSONObject(result);
										status =  obj.has("status")?obj.getString("status"):"";
										// A reply without anid falls back to the one that was
										// sent, so case 200 stores the old id again.
										anid =  obj.has("anid")?obj.getString("anid"):finalOldAnid;
									} catch (Exception e) {
										e.printStackTrace();
										Message failMsg = new Message();
										failMsg.what = 222;
										mHandler.sendMessage(failMsg);
										return;
									}

									// Only a reply that parsed reaches case 200, and its status
									// decides there whether the score is requested.
									Message msg =new Message();
									msg.what = 200;
									mHandler.sendMessage(msg);
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {
							// Any request error shows the toast and the retry prompt; the
							// recordings stay on disk for resubmission.
							ToastUtil.show(PlayProceBActivity.this,"录音已保存至本地,请选择重新提交或退出");
							Message msg =new Message();
							msg.what = 222;
							mHandler.sendMessage(msg);
							OtherUtils.exLog(ex);
						}

						@Override
						public void onCancelled(CancelledException cex) {

						}

						@Override
						public void onFinished() {

						}
					});

	}
	/**
	 * Asks for the score of the submission identified by anid, with a connect timeout of 600000 ms
	 * and a read timeout of 60000 ms. The parsed reply is kept in obj2 for case 201, which reads
	 * partb and partbJiexi from it.
	 */
	private void postRecordsToServerByAnid(String token,String anid){
		RequestParams params = new RequestParams("https://api.learning.example/app/showscoreIndex");
		params.setConnectTimeout(600000);
		params.setReadTimeout(60000);
		params.addBodyParameter("token", token);
		params.addBodyParameter("id", anid);
		params.addBodyParameter("type", "1");
		x.http().post(params, new CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					try {
						// A reply that is not JSON is only printed and no message follows, so the
						// panel stays on its current text.
						obj2 = new JSONObject(result);
						status = obj2.has("status") ? obj2.getString("status") : "";
						Message msg =new Message();
						msg.what = 201;
						mHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				ToastUtil.show(PlayProceBActivity.this,"录音已保存至本地，请选择重新提交或退出");
				Message msg =new Message();
				msg.what = 222;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onCancelled(CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});

	}
	/**
	 * Last score reply; it is written in the request callback and read by mHandler case 201.
	 */
	JSONObject obj2;
	/**
	 * Per-slot flag that WordThread sets once its result is stored; postFileToServer clears the
	 * slot before each upload, so a resubmission converts the file again.
	 */
	private boolean[] isTranslate = new boolean[] {false,false,false,false,false,false,false,false,false,false};
	/**
	 * Results in the order postRecordsToServer joins them: slot 0 parta, 1 to 3 the answers, 4 to
	 * 8 the questions, and 9 partc, each starting as [].
	 */
	private String[] translates = new String[]{"[]","[]","[]","[]","[]","[]","[]","[]","[]","[]"};
	/**
	 * Converts one recording on a new thread, storing the result in slot p.
	 */
	private void translateWord(final String path,final int p){
		Runnable run = new WordThread(path,p);
		Thread thread = new Thread(run);
		thread.start();
	}
	/**
	 * Converts one recording through OtherUtils.turnWordToString and stores the result in its
	 * slot. The loop body sets the flag, so it runs at most once per thread, and not at all if the
	 * slot is already marked.
	 */
	private class WordThread implements Runnable{
		private int p;
		private String path;
		WordThread(String path,int p){
			this.p = p;
			this.path = path;
		}
		@Override
		public void run() {
			while (!isTranslate[p]) {
				String result = OtherUtils.turnWordToString(path);
				translates[p] = result;
				isTranslate[p] = true;
				// Slot 8 holds the fifth question, the last upload of a run, so its conversion
				// alone triggers scoring through message 199; the other slots are not checked.
				if (p == 8 && isTranslate[8]) {
					Message msg = new Message();
					msg.what = 199;
					mHandler.sendMessage(msg);
				}
			}
		}
	}
}
