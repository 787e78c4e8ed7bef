/*
 * Lists downloaded exams that have recorded answers, showing each exam's total recording length,
 * and opens a playback screen for the exam the user taps. onCreate checks storage permissions,
 * creates the folders and the SQLite helper, then runs requestDatas on a worker thread. That
 * method reads the downloaded table, adds up each exam's recording durations with MediaPlayer,
 * keeps the qualifying rows in infos and posts message 0 to mHandler. On the main thread the
 * handler stops the loading animation and fills the list. List positions match infos entries one
 * to one, and playTape depends on that.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.TapePairAdapter;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.DeInfo;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.Kaoti;
import com.galvevo.entity.Tape;
import com.galvevo.mode.CheckState;
import com.galvevo.util.Anim;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.ObjectToJson;
import com.galvevo.util.SystemUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * 录音管理Activity
 * Activity to manage the audio of the completed exams.
 */
public class TapeManagerActivityCopy extends Activity implements View.OnClickListener{

    /**
     * Filled on the worker thread and read on the main thread only after message 0 arrives; index
     * i is list row i.
     */
    private ArrayList<DeInfo> infos;
    private RelativeLayout iv_return;
    private ListView lv_tape;
    private SqlDBHelper helper;
    private LinearLayout ll_bgTips;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");


    // Actiivty启动函数 / Activity launching function
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_tape_manager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        initViews();
        // Permission checking and folder creation come before the helper is built and before the
        // database is read.
        Constants.verifyStoragePermissions(this);		// 检查权限
        Constants.createFileDirc();
        helper = Constants.createSqlHelperAndRequestPower(this);
        CheckState.check99(this, HomeActivity.token);
        // Runs off the main thread because building a MediaPlayer for every recording file does
        // file I/O.
        new Thread(this::requestDatas).start();
    }

    // 查找全部题的录音文件的时长
    // Get the duration of a kaoti
    private long getdurations(FileInfo fileInfo, String title) {
        // Adds up, in milliseconds, the lengths of ten fixed recording slots: part A, three
        // answers, five questions and part C. Missing files add nothing, and a file whose player
        // fails is logged and skipped, so files of 12000 and 8500 ms give 20500. Each player is
        // released right after its duration is read.
        long d = 0;
        File[] files = new File[10];
        files[0] = new File(CheckState.amrPath(fileInfo.getPartAvideo(), title));
        files[1] = new File(CheckState.amrPath(fileInfo.getAnswer1(), title));
        files[2] = new File(CheckState.amrPath(fileInfo.getAnswer2(), title));
        files[3] = new File(CheckState.amrPath(fileInfo.getAnswer3(), title));
        files[4] = new File(CheckState.amrPath(fileInfo.getQuestion1(), title));
        files[5] = new File(CheckState.amrPath(fileInfo.getQuestion2(), title));
        files[6] = new File(CheckState.amrPath(fileInfo.getQuestion3(), title));
        files[7] = new File(CheckState.amrPath(fileInfo.getQuestion4(), title));
        files[8] = new File(CheckState.amrPath(fileInfo.getQuestion5(), title));
        files[9] = new File(CheckState.amrPath(fileInfo.getPartCvoice(), title));
        MediaPlayer player;
        for (File file : files) {
            if (file.exists()) {
                try {
                    player = MediaPlayer.create(this, Uri.fromFile(file));
                    //播放器处于准备好的状态才能获取到时长
                    d += player.getDuration();
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return d;
    }

    private void requestDatas() {
        infos = new ArrayList<>();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Columns are read by position: 1 is the exam id, 2 the title, 4 the image URL, 6 a
        // comma-separated path list and 10 the exam JSON, so the table's column order must not
        // change.
        Cursor cursor = db.rawQuery("select distinct * from downloaded", null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                DeInfo deInfo = new DeInfo();
                String id = cursor.getString(1);//id
                String title = cursor.getString(2);
                String url = cursor.getString(4);
                // Drops the last character before splitting, so "a,b," becomes "a,b" and then two
                // paths.
                String path = cursor.getString(6).substring(0, cursor.getString(6).length() - 1);
                String json = cursor.getString(10);
                Kaoti kaoti = ObjectToJson.jsonToJavaBean(json);
                FileInfo fileInfo = kaoti.getFileInfo();
                long d = getdurations(fileInfo, title);
                String[] urls = path.split(",");
                deInfo.setKaotiId(id);
                deInfo.setKaotiName(title);
                deInfo.setKaitiImage(url);
                deInfo.setKaotiUrls(urls);
                deInfo.setKaotiJson(json);
                int state = CheckState.checkState(urls, title);
                boolean hasThis = false;
                int len = infos.size();
                // Looks for an exam with the same title among those already kept; a row whose
                // title was seen is marked and never added.
                for (int i = 0; i < len; i++) {
                    if (title.equals(infos.get(i).getKaotiName())) {
                        hasThis = true;
                        d += infos.get(i).getTapeDuration();
                    }
                }
                deInfo.setTapeDuration(d);
                // A row is kept only when its check state is 2, its title has not been kept yet
                // and its recordings total more than 1000 ms.
                if (state == 2 && !hasThis && d > 1000) {
                    infos.add(deInfo);
                }
            }
        }
        cursor.close();
        db.close();
        // Sent only after the cursor and database are closed, and infos is complete by then.
        Message message = new Message();
        message.what = 0;
        mHandler.sendMessage(message);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Anim.stopAnim();
                    setAdapter();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Builds rows in infos order so each row position maps back to the same entry in playTape.
     */
    private void setAdapter() {
        ArrayList<Tape> tapes = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            Tape tape = new Tape();
            DeInfo info = infos.get(i);
            tape.setImage(info.getKaitiImage());
            tape.setName(info.getKaotiName());
            tape.setTime(sdf.format(new Date(info.getTapeDuration())));
            tapes.add(tape);
        }
        // With no qualifying exams, the tips background is shown instead of the list.
        if (tapes.size() > 0) {
            TapePairAdapter adapter = new TapePairAdapter(this, tapes, lv_tape);
            lv_tape.setAdapter(adapter);
            ll_bgTips.setVisibility(View.GONE);
        } else {
            ll_bgTips.setVisibility(View.VISIBLE);
        }

    }

    private void setListener() {
        iv_return.setOnClickListener(this);
        // The clicked position is used directly as an index into infos.
        lv_tape.setOnItemClickListener((parent, view, position, id) -> playTape(position));
    }


    /**
     * Parses the stored exam JSON again to rebuild the same ten recording paths used by
     * getdurations, and passes them to TapePartActivity along with the title and exam id.
     */
    private void playTape(int position) {
        DeInfo info = infos.get(position);
        String title = info.getKaotiName();
        String ktid = info.getKaotiId();
        Kaoti kaoti = ObjectToJson.jsonToJavaBean(info.getKaotiJson());
        FileInfo fileInfo = kaoti.getFileInfo();
        Intent intent =new Intent(this,TapePartActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("ktid", ktid);
        intent.putExtra("PartA_Record", CheckState.amrPath(fileInfo.getPartAvideo(),title));
        intent.putExtra("PartB_RecordAnswer1", CheckState.amrPath(fileInfo.getAnswer1(),title));
        intent.putExtra("PartB_RecordAnswer2", CheckState.amrPath(fileInfo.getAnswer2(), title));
        intent.putExtra("PartB_RecordAnswer3", CheckState.amrPath(fileInfo.getAnswer3(), title));
        intent.putExtra("PartB_RecordQuestion1", CheckState.amrPath(fileInfo.getQuestion1(), title));
        intent.putExtra("PartB_RecordQuestion2", CheckState.amrPath(fileInfo.getQuestion2(), title));
        intent.putExtra("PartB_RecordQuestion3", CheckState.amrPath(fileInfo.getQuestion3(), title));
        intent.putExtra("PartB_RecordQuestion4", CheckState.amrPath(fileInfo.getQuestion4(), title));
        intent.putExtra("PartB_RecordQuestion5", CheckState.amrPath(fileInfo.getQuestion5(), title));
        intent.putExtra("PartC_Record", CheckState.amrPath(fileInfo.getPartCvoice(),title));
        startActivity(intent);
    }
    /**
     *
     * 控件初始化，设置监听器
     * Initializes the view and set listener.
     */
    private void initViews() {
        lv_tape = findViewById(R.id.lv_tape);
        iv_return = findViewById(R.id.iv_returnTape);
        ll_bgTips = findViewById(R.id.ll_bgTips);
        // Hidden until setAdapter decides whether any exams qualify.
        ll_bgTips.setVisibility(View.GONE);
        setListener();
    }
    /**
     *
     * 点击事件
     * click event
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_returnTape:
                finish();
                break;
        }
    }

    /**
     * 返回事件
     * back click event
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
