/*
 * Lists the subjects that already have saved answer recordings, with the total play time of each.
 * onCreate starts a worker thread running checkRecordFile. That method scans the record folder of
 * every subject, fills the parallel lists positions and durations, then posts message 0 to
 * mHandler. mHandler runs requestData on the main thread to build the Tape rows. Because the
 * handler only runs after onCreate returns, initViews has already bound the views by then. A row
 * click turns the row number back into a subject index through positions and passes the ten
 * recording paths to TapePartActivity.
 */
package com.galvevo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.TapePairAdapter;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.StringInfo;
import com.galvevo.entity.Tape;
import com.galvevo.mode.CheckState;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 *	磁带管理
 */
public class TapeManagerActivity extends Activity implements View.OnClickListener{

	private App app;
	
	private ListView lv_tape;		//磁带列表
	private TapePairAdapter adapter; 	//适配器
	private ImageView iv_return;	//返回
	private ProgressBar pbar;		//加载进度条
	
	private LinearLayout ll_bgTips;		//提示信息

	private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
	/**
	 * Rebuilt for each subject inside checkRecordFile; it holds that subject's ten candidate
	 * recording files in a fixed order.
	 */
	private ArrayList<File> files;	//录音文件
	/**
	 * Indexes into the "file" and "text" lists of subjects with at least one recording; row n of
	 * the list shows subject positions.get(n).
	 */
	private ArrayList<Integer> positions;	//有录音的位置
	private ArrayList<Tape> tapes; //磁带科目
	/**
	 * Parallel to positions: entry n is the summed length in milliseconds of the existing
	 * recordings of subject positions.get(n).
	 */
	private ArrayList<Long> durations; //录音总时长

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.activity_tape_manager);
		}catch(Exception e){
			e.printStackTrace();
		}
		SystemUtil.setWindowStatusBarColor(TapeManagerActivity.this, R.color.colorMain);
		ManageUtil.addActivity(TapeManagerActivity.this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	//屏幕方向
		if(App.flag == -1){
			ManageUtil.protectApp(TapeManagerActivity.this);
		}
		app = (App) getApplicationContext();
		
		// Off the main thread because it checks up to ten files per subject and opens each
		// existing one with MediaPlayer to read its length.
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkRecordFile();	//检查录音
			}
		}).start();

		CheckState.check99(TapeManagerActivity.this, HomeActivity.token);

		initViews();
	}
	
	//加载数据
	private void requestData(){
		// Same "text" list that checkRecordFile indexed, so positions values are valid indexes
		// here.
		ArrayList<StringInfo> infos = (ArrayList<StringInfo>) app.getAllMap().get("text");
		tapes = new ArrayList<Tape>();
		for (int i = 0; i < positions.size(); i++) {
			Tape tape = new Tape();
			StringInfo info = infos.get(positions.get(i));
			tape.setImage(info.getImage());
			tape.setName(info.getName());
			// Milliseconds to mm:ss, for example 125000 gives 125000/60000 = 2 and 125000/1000 %
			// 60 = 5, so "02:05"; minutes are not wrapped, so 3900000 gives "65:00".
			tape.setTime(String.format("%02d:%02d", durations.get(i) / 60000, durations.get(i) / 1000 % 60));
			tapes.add(tape);
		}
		// The adapter is set only when some subject has recordings; otherwise the tip layout is
		// shown instead of the list.
		if(tapes.size() > 0){
			adapter = new TapePairAdapter(TapeManagerActivity.this, tapes, lv_tape);
			lv_tape.setAdapter(adapter);
			ll_bgTips.setVisibility(View.GONE);
		}else{
			ll_bgTips.setVisibility(View.VISIBLE);
		}
		// Runs in both branches, so the spinner goes away even when nothing was found.
		pbar.setVisibility(View.GONE);
	}
	
	//检查录音存在科目
	private void checkRecordFile(){
		// Fresh lists on each scan; they are read on the main thread only after the message below
		// is handled.
		durations = new ArrayList<Long>();
		positions = new ArrayList<Integer>();
		ArrayList<FileInfo> infos = (ArrayList<FileInfo>) app.getAllMap().get("file");
		ArrayList<StringInfo> stringInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");
		// Loops over the "file" list but reads "text" with the same index, so both lists must line
		// up subject by subject.
		for (int i = 0; i < infos.size(); i++) {
			StringInfo info = stringInfos.get(i);
			files = new ArrayList<File>();
			FileInfo fileInfo = infos.get(i);

			//获得路径名称
			String partAvideo_path = fileInfo.getPartAvideo();
			// lastIndexOf returns -1 when there is no slash, so substring(0) keeps the whole
			// string as the file name.
			int a = partAvideo_path.lastIndexOf("/");
			String partAvideo = partAvideo_path.substring(a+1);//获得视频名称
			String answer1tape_path = fileInfo.getAnswer1();
			int a1 = answer1tape_path.lastIndexOf("/");
			String answer1tape = answer1tape_path.substring(a1+1);//文件名称
			String answer2tape_path = fileInfo.getAnswer2();
			int a2 = answer2tape_path.lastIndexOf("/");
			String answer2tape = answer2tape_path.substring(a2+1);//文件名称
			String answer3tape_path = fileInfo.getAnswer3();
			int a3 = answer3tape_path.lastIndexOf("/");
			String answer3tape = answer3tape_path.substring(a3+1);//文件名称
			String question1tape_path = fileInfo.getQuestion1();
			int a4 = question1tape_path.lastIndexOf("/");
			String question1tape = question1tape_path.substring(a4+1);//文件名称
			String question2tape_path = fileInfo.getQuestion2();
			int a5 = question2tape_path.lastIndexOf("/");
			String question2tape = question2tape_path.substring(a5+1);//文件名称
			String question3tape_path = fileInfo.getQuestion3();
			int a6 = question3tape_path.lastIndexOf("/");
			String question3tape = question3tape_path.substring(a6+1);//文件名称
			String question4tape_path = fileInfo.getQuestion4();
			int a7 = question4tape_path.lastIndexOf("/");
			String question4tape = question4tape_path.substring(a7+1);//文件名称
			String question5tape_path = fileInfo.getQuestion5();
			int a8 = question5tape_path.lastIndexOf("/");
			String question5tape = question5tape_path.substring(a8+1);//文件名称
			String partCvoice_path = fileInfo.getPartCvoice();
			int a9 = partCvoice_path.lastIndexOf("/");
			String partCvoice = partCvoice_path.substring(a9+1);//文件名称

			// Keeps the name up to the first dot and adds .amr, for example "p1.mp4" gives
			// "p1.amr" and "a.b.mp4" gives "a.amr"; a name with no dot makes substring throw.
			String PartA_Record = partAvideo.substring(0, partAvideo.indexOf(".")) + ".amr";	//PartA录音文件名
			String PartB_RecordAnswer1 = answer1tape.substring(0, answer1tape.indexOf(".")) + ".amr";	//PartB录音文件名
			String PartB_RecordAnswer2 = answer2tape.substring(0, answer2tape.indexOf(".")) + ".amr";	//PartB录音文件名
			String PartB_RecordAnswer3 = answer3tape.substring(0, answer3tape.indexOf(".")) + ".amr";	//PartB录音文件名
			String PartB_RecordQuestion1 = question1tape.substring(0, question1tape.indexOf(".")) + ".amr";	//PartB录音文件名
			String PartB_RecordQuestion2 = question2tape.substring(0, question2tape.indexOf(".")) + ".amr";	//PartB录音文件名
			String PartB_RecordQuestion3 = question3tape.substring(0, question3tape.indexOf(".")) + ".amr";	//PartB录音文件名
			String PartB_RecordQuestion4 = question4tape.substring(0, question4tape.indexOf(".")) + ".amr";	//PartB录音文件名
			String PartB_RecordQuestion5 = question5tape.substring(0, question5tape.indexOf(".")) + ".amr";	//PartB录音文件名
			String PartC_Record = partCvoice.substring(0, partCvoice.indexOf(".")) + ".amr";	//PartC录音文件名

			// Each recording lives at RECORDS_FILE_PATH/<subject name>/<name>.amr, the same paths
			// the item click later sends on.
			File file1 = new File(Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartA_Record);
			File file2 = new File(Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordAnswer1);
			File file3 = new File(Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordAnswer2);
			File file4 = new File(Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordAnswer3);
			File file5 = new File(Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordQuestion1);
			File file6 = new File(Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordQuestion2);
			File file7 = new File(Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordQuestion3);
			File file8 = new File(Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordQuestion4);
			File file9 = new File(Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordQuestion5);
			File file10= new File(Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartC_Record);

			// A subject qualifies if any one of the ten recordings exists. All ten are still
			// added, and existence is checked again when the lengths are summed.
			if(file1.exists() || file2.exists() || file3.exists() || file4.exists() || file5.exists() || file6.exists() || file7.exists() || file8.exists() || file9.exists() || file10.exists()){
				files.add(file1);
				files.add(file2);
				files.add(file3);
				files.add(file4);
				files.add(file5);
				files.add(file6);
				files.add(file7);
				files.add(file8);
				files.add(file9);
				files.add(file10);
				// Added before the duration so positions and durations grow together, one entry
				// each per qualifying subject.
				positions.add(i);
				long duration = 0;
				for (int j = 0; j < files.size(); j++) {
					if(files.get(j).exists()){
						try {
							// MediaPlayer.create returns null when it cannot open the file; the
							// resulting exception is caught, so that file adds nothing to the
							// total.
							MediaPlayer mediaPlayer = MediaPlayer.create(TapeManagerActivity.this, Uri.fromFile(files.get(j)));
							duration += mediaPlayer.getDuration();
							mediaPlayer.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				durations.add(duration);
			}
		}
		// The result is handed to the main thread because requestData changes views.
		Message msg = new Message();
		msg.what = 0;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Built during field setup on the main thread, so it is tied to the main looper; only what ==
	 * 0 is acted on.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					requestData();
					break;

				default:
					break;
			}
		}
	};

	//添加监听
	private void setListener(){
		iv_return.setOnClickListener(TapeManagerActivity.this);
		// position is the row in the list, not the subject index; positions.get(position) maps it
		// back to the "file" and "text" entries.
		lv_tape.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rebuilds the recording names exactly as checkRecordFile does, so both must
				// change together to keep the paths matching.
				FileInfo fileInfo = ((ArrayList<FileInfo>)app.getAllMap().get("file")).get(positions.get(position));
				StringInfo info = ((ArrayList<StringInfo>)app.getAllMap().get("text")).get(positions.get(position));

				Intent intent = new Intent(TapeManagerActivity.this, TapePartActivity.class);

				//获得路径名称
				String partAvideo_path = fileInfo.getPartAvideo();
				int a = partAvideo_path.lastIndexOf("/");
				String partAvideo = partAvideo_path.substring(a+1);//获得视频名称
				String answer1tape_path = fileInfo.getAnswer1();
				int a1 = answer1tape_path.lastIndexOf("/");
				String answer1tape = answer1tape_path.substring(a1+1);//文件名称
				String answer2tape_path = fileInfo.getAnswer2();
				int a2 = answer2tape_path.lastIndexOf("/");
				String answer2tape = answer2tape_path.substring(a2+1);//文件名称
				String answer3tape_path = fileInfo.getAnswer3();
				int a3 = answer3tape_path.lastIndexOf("/");
				String answer3tape = answer3tape_path.substring(a3+1);//文件名称
				String question1tape_path = fileInfo.getQuestion1();
				int a4 = question1tape_path.lastIndexOf("/");
				String question1tape = question1tape_path.substring(a4+1);//文件名称
				String question2tape_path = fileInfo.getQuestion2();
				int a5 = question2tape_path.lastIndexOf("/");
				String question2tape = question2tape_path.substring(a5+1);//文件名称
				String question3tape_path = fileInfo.getQuestion3();
				int a6 = question3tape_path.lastIndexOf("/");
				String question3tape = question3tape_path.substring(a6+1);//文件名称
				String question4tape_path = fileInfo.getQuestion4();
				int a7 = question4tape_path.lastIndexOf("/");
				String question4tape = question4tape_path.substring(a7+1);//文件名称
				String question5tape_path = fileInfo.getQuestion5();
				int a8 = question5tape_path.lastIndexOf("/");
				String question5tape = question5tape_path.substring(a8+1);//文件名称
				String partCvoice_path = fileInfo.getPartCvoice();
				int a9 = partCvoice_path.lastIndexOf("/");
				String partCvoice = partCvoice_path.substring(a9+1);//文件名称

				String PartA_Record = partAvideo.substring(0, partAvideo.indexOf(".")) + ".amr";	//PartA录音文件名
				String PartB_RecordAnswer1 = answer1tape.substring(0, answer1tape.indexOf(".")) + ".amr";	//PartB录音文件名
				String PartB_RecordAnswer2 = answer2tape.substring(0, answer2tape.indexOf(".")) + ".amr";	//PartB录音文件名
				String PartB_RecordAnswer3 = answer3tape.substring(0, answer3tape.indexOf(".")) + ".amr";	//PartB录音文件名
				String PartB_RecordQuestion1 = question1tape.substring(0, question1tape.indexOf(".")) + ".amr";	//PartB录音文件名
				String PartB_RecordQuestion2 = question2tape.substring(0, question2tape.indexOf(".")) + ".amr";	//PartB录音文件名
				String PartB_RecordQuestion3 = question3tape.substring(0, question3tape.indexOf(".")) + ".amr";	//PartB录音文件名
				String PartB_RecordQuestion4 = question4tape.substring(0, question4tape.indexOf(".")) + ".amr";	//PartB录音文件名
				String PartB_RecordQuestion5 = question5tape.substring(0, question5tape.indexOf(".")) + ".amr";	//PartB录音文件名
				String PartC_Record = partCvoice.substring(0, partCvoice.indexOf(".")) + ".amr";	//PartC录音文件名

				// Sends the subject name, its id and the full path of each of the ten recordings,
				// whether or not that file exists.
				intent.putExtra("title", info.getName());
				intent.putExtra("ktid",info.getId());
				intent.putExtra("PartA_Record", Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartA_Record);
				intent.putExtra("PartB_RecordAnswer1", Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordAnswer1);
				intent.putExtra("PartB_RecordAnswer2", Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordAnswer2);
				intent.putExtra("PartB_RecordAnswer3", Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordAnswer3);
				intent.putExtra("PartB_RecordQuestion1", Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordQuestion1);
				intent.putExtra("PartB_RecordQuestion2", Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordQuestion2);
				intent.putExtra("PartB_RecordQuestion3", Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordQuestion3);
				intent.putExtra("PartB_RecordQuestion4", Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordQuestion4);
				intent.putExtra("PartB_RecordQuestion5", Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartB_RecordQuestion5);
				intent.putExtra("PartC_Record", Constants.RECORDS_FILE_PATH + "/" + info.getName() + "/"  + PartC_Record);
				
				startActivity(intent);
			}
		});
	}
	
	private void initViews() {
		// mkdir creates only the last folder, so the parent of FILE_PATH must already exist. The
		// .nomedia marker, which tells the Android media scanner to skip the folder, is made only
		// when the folder is new, and a failure to create it is ignored.
		File file = new File(Constants.FILE_PATH);
	       if (!file.exists()) {
	    	   file.mkdir();
	    	   File filePath = new File(Constants.FILE_PATH + "/" + ".nomedia");
	    	   if (!filePath.exists()) {
	    		try {
	    			filePath.createNewFile();
				} catch (Exception e) {
				}
			}
		}
		lv_tape = (ListView) findViewById(R.id.lv_tape);
		iv_return = (ImageView) findViewById(R.id.iv_returnTape);
		pbar = (ProgressBar) findViewById(R.id.loading_progressBar);
		ll_bgTips = (LinearLayout) findViewById(R.id.ll_bgTips);
		// Hidden until requestData knows whether any subject has recordings.
		ll_bgTips.setVisibility(View.GONE);
		setListener();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_returnTape:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
