/*
 * Shows the recordings of one session in three sections, A, B and C, and lets the user play A or C
 * or expand the list of B recordings. onCreate reads file paths from the launching Intent, sets up
 * the views and starts the loading animation, then measures each recording on a worker thread.
 * When measuring is done, the worker posts a single message to mHandler, which fills in or hides
 * each section on the UI thread. Taps on the A or C row open PlayTapeActivity with that section's
 * path, and a tap on the B row shows or hides the B list.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.TapePartBAdapter;
import com.galvevo.entity.TapePartB;
import com.galvevo.mode.CheckState;
import com.galvevo.util.Anim;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.SystemUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class TapePartActivity extends Activity implements View.OnClickListener{

	/**
	 * Eight Part B entries built by requestData on the worker thread, then handed to the list
	 * adapter by mHandler.
	 */
	private ArrayList<TapePartB> tapes;
	private ListView lv_tape_partB;
	private LinearLayout ll_tape_partA,ll_tape_partB,ll_tapeB_part,ll_tape_partC;
	private TextView tv_titleA,tv_titleB,tv_titleC,tv_titleB_duration,tv_titleA_duration,
							tv_titleC_duration;
	private MediaPlayer  player;
	/**
	 * With the UTC zone set in onCreate, this formats a length in milliseconds as minutes and
	 * seconds, so 75000 ms becomes "01:15".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
	/**
	 * True while the Part B list is collapsed, which matches its hidden state after initViews;
	 * each enabled tap on the Part B row flips it.
	 */
	private boolean selected = true;
	private View view1,view2,view3;
	
	private String title = null;
	private String ktid = null;
	/**
	 * Holds the eight Part B paths in a fixed order, three answer paths and then five question
	 * paths, which requestData reads by index 0 to 7.
	 */
	private String[] stringPath = new String[]{};
	/**
	 * Total length in milliseconds of all eight Part B files, summed on the worker thread and read
	 * by mHandler only after the message is sent.
	 */
	private long bDuration = 0;
	private String PartA_Record,PartC_Record,aDuration=null,cDuration=null;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@SuppressLint("SetTextI18n")
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 0:
				// getTapeDuration returns "00:00" for an empty path or a missing file, so such a
				// recording hides the whole A row and its divider.
				if(aDuration ==null || aDuration.equals("00:00")){
					ll_tape_partA.setVisibility(View.GONE);
					view1.setVisibility(View.GONE);
				}else{
					tv_titleA.setText("PART A  "+title);
					tv_titleA_duration.setText(aDuration);
				}
				
				// Part B is kept only when the summed length is over one second, so 800 ms in
				// total hides the row.
				if(bDuration > 1000){
					tv_titleB.setText("PART B  "+title);
					tv_titleB_duration.setText(""+sdf.format(new Date(bDuration)));
				}else{
					ll_tape_partB.setVisibility(View.GONE);
					view2.setVisibility(View.GONE);
				}
				
				if(cDuration == null || cDuration.equals("00:00")){
					ll_tape_partC.setVisibility(View.GONE);
					view3.setVisibility(View.GONE);
				}else{
					tv_titleC.setText("PART C  "+title);
					tv_titleC_duration.setText(cDuration);
				}
				TapePartBAdapter adapter =new TapePartBAdapter(TapePartActivity.this,tapes);
				lv_tape_partB.setAdapter(adapter);
				
				// Ends the loading animation started in onCreate, once all sections are filled in.
				Anim.stopAnim();
				break;

			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
		setContentView(R.layout.activity_tape_part);
		}catch(Exception e){
			e.printStackTrace();
		}
		SystemUtil.setWindowStatusBarColor(TapePartActivity.this, R.color.colorMain);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if(App.flag==-1){
			ManageUtil.protectApp(TapePartActivity.this);
		}
		ManageUtil.addActivity(this);
		CheckState.check99(TapePartActivity.this, HomeActivity.token);
		// The zone must be set before the worker thread formats any length. Otherwise the local
		// offset would be added, and 75000 ms could show a shifted time instead of "01:15".
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Intent data must be read and the views found before the worker starts, because the
		// worker reads these fields and the handler writes to the views.
		getIntentData();
		initViews();
		Anim.startAnim(TapePartActivity.this);
		// Each MediaPlayer.create prepares a file, so measuring all ten recordings runs off the UI
		// thread.
		new Thread(this::requestData).start();
	}
	
	
	private void getIntentData(){
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		ktid = intent.getStringExtra("ktid");
		PartA_Record = intent.getStringExtra("PartA_Record");
		String partB_RecordAnswer1 = intent.getStringExtra("PartB_RecordAnswer1");
		String PartB_RecordAnswer2 = intent.getStringExtra("PartB_RecordAnswer2");
		String PartB_RecordAnswer3 = intent.getStringExtra("PartB_RecordAnswer3");
		String PartB_RecordQuestion1 = intent.getStringExtra("PartB_RecordQuestion1");
		String PartB_RecordQuestion2 = intent.getStringExtra("PartB_RecordQuestion2");
		String PartB_RecordQuestion3 = intent.getStringExtra("PartB_RecordQuestion3");
		String PartB_RecordQuestion4 = intent.getStringExtra("PartB_RecordQuestion4");
		String PartB_RecordQuestion5 = intent.getStringExtra("PartB_RecordQuestion5");
		PartC_Record = intent.getStringExtra("PartC_Record");
		stringPath = new String[]{partB_RecordAnswer1,PartB_RecordAnswer2,PartB_RecordAnswer3,
				PartB_RecordQuestion1,PartB_RecordQuestion2,PartB_RecordQuestion3,PartB_RecordQuestion4,
				PartB_RecordQuestion5};
	}
	
	private void requestData(){

			// Defaulted so labels such as "PART A  " plus the title never show the word null.
			if(title==null)title="";
			tapes = new ArrayList<TapePartB>();
			// Indexes 0 to 2 get the first name pattern numbered 1 to 3, and indexes 3 to 7 get
			// the second pattern numbered 1 to 5 through i-2.
			for(int i=0;i<8;i++){
				TapePartB tape = new TapePartB();
				if(i<=2){
					tape.setTapeName("提问的第"+(i+1)+"个问题的录音和答案");
				}else{
					tape.setTapeName("回答的第"+(i-2)+"个问题的录音和答案");
				}
				tape.setId(ktid);
				tape.setPath(stringPath[i]);
				tape.setTitle(title);
				tape.setDuration(getTapeDuration(stringPath[i]));
				tape.setDate(OtherUtils.getModifiedTime(stringPath[i]));
				// Every file's length in milliseconds is added, and an unreadable file adds 0.
				bDuration += getTapeDurationLong(stringPath[i]);
				tapes.add(tape);
			}
			
			aDuration = ""+getTapeDuration(PartA_Record);
			cDuration = ""+getTapeDuration(PartC_Record);
			
			Message message =new Message();
			message.what = 0;
			mHandler.sendMessage(message);
	}
	
	
	
	/**
	 * Starts from "00:00" and replaces it only when a real file is found and measured. A
	 * directory, a missing file or a failed create, which returns null and is caught here, leaves
	 * "00:00".
	 */
	private String getTapeDuration(String path){
		String duration = "00:00";
		if("".equals(path))return duration;
		File file = new File(path);
		if(file.exists()&&file.isFile()){
			try {
				// The shared player field is used only as a temporary and is released at once, so
				// no decoder stays open between files.
				player = MediaPlayer.create(this, Uri.fromFile(file));
				duration = sdf.format(new Date(player.getDuration()));
				player.release();
				player = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			duration="00:00";
		}
		return duration;
	}
	
	/**
	 * Unlike the string version, this does not check that the file exists: any failure is caught
	 * and yields 0 milliseconds.
	 */
	private long getTapeDurationLong(String path){
		long duration = 0;
		if("".equals(path))return duration;
		try {
			player = MediaPlayer.create(this, Uri.fromFile(new File(path)));
			duration = player.getDuration();
			player.release();
			player = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duration;
	}
	
	private void initViews(){
		ll_tape_partA = (LinearLayout) findViewById(R.id.ll_tape_partA);
		ll_tape_partB = (LinearLayout) findViewById(R.id.ll_tape_partB);
		ll_tape_partC = (LinearLayout) findViewById(R.id.ll_tape_partC);
		lv_tape_partB =(ListView) findViewById(R.id.lv_tape_partB);
		ll_tapeB_part = (LinearLayout) findViewById(R.id.ll_tapeB_part);
		tv_titleA = (TextView) findViewById(R.id.tv_tapeA_tapeName);
		tv_titleB = (TextView) findViewById(R.id.tv_tapeB_tapeName);
		tv_titleC = (TextView) findViewById(R.id.tv_tapeC_tapeName);
		tv_titleA_duration = (TextView) findViewById(R.id.tv_tapeA_duration);
		tv_titleB_duration = (TextView) findViewById(R.id.tv_tapeB_duration);
		tv_titleC_duration = (TextView) findViewById(R.id.tv_tapeC_duration);
		RelativeLayout iv_return = (RelativeLayout) findViewById(R.id.iv_returnTapePart);
		view1 = (View) findViewById(R.id.tape_view1);
		view2 = (View) findViewById(R.id.tape_view2);
		view3 = (View) findViewById(R.id.tape_view3);
		// The B list starts hidden and is opened only by tapping the Part B row.
		ll_tapeB_part.setVisibility(View.GONE);
		ll_tape_partA.setOnClickListener(this);
		ll_tape_partB.setOnClickListener(this);
		ll_tape_partC.setOnClickListener(this);
		iv_return.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.iv_returnTapePart:
			finish();
			break;
		case R.id.ll_tape_partA:
			// The A row opens the player only when its label holds a real length, and type 1 with
			// position -1 marks a single Part A recording.
			if("00:00".equals(tv_titleA_duration.getText().toString())){
				ll_tape_partA.setEnabled(false);
			}else{
				ll_tape_partA.setEnabled(true);
				Intent intent =new Intent(TapePartActivity.this, PlayTapeActivity.class);
				intent.putExtra("type", 1);
			    intent.putExtra("position", -1);
			    intent.putExtra("ktid", ktid);
			    intent.putExtra("tapePath", PartA_Record);
			    intent.putExtra("title", title);
			    startActivity(intent);
			}
			break;
		case R.id.ll_tape_partB:
			// Part B is checked against its own summed label, so the list opens whenever any B
			// file has a length.
			if("00:00".equals(tv_titleB_duration.getText().toString())){
				ll_tape_partB.setEnabled(false);
			}else{
				ll_tape_partB.setEnabled(true);
				// toggles the Part B recording list
				if(!selected){
					ll_tapeB_part.setVisibility(View.GONE);
					view2.setVisibility(View.GONE);
					selected = true;
				}else{
					ll_tapeB_part.setVisibility(View.VISIBLE);
					view2.setVisibility(View.VISIBLE);
					selected = false;
				}
			}
			break;
		case R.id.ll_tape_partC:
			if("00:00".equals(tv_titleC_duration.getText().toString())){
				ll_tape_partC.setEnabled(false);
			}else{
				ll_tape_partC.setEnabled(true);
				Intent intent =new Intent(TapePartActivity.this, PlayTapeActivity.class);
				// Part C uses type 3 and its own path, and the other extras are the same as for
				// Part A.
				intent.putExtra("type", 3);
				intent.putExtra("position", -1);
				intent.putExtra("ktid", ktid);
				intent.putExtra("tapePath", PartC_Record);
				intent.putExtra("title", title);
				startActivity(intent);
			}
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
