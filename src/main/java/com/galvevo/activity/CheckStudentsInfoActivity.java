/*
 * Loads a ranking of the teacher's school classes and shows it in a pull-to-refresh list; tapping
 * a row opens CheckTheClassInfoActivity for that class. onCreate reads token and school from
 * preferences, builds the views, then requests the ranking. The request callback parses the reply
 * into ClassInfo objects or into an error message and status, then posts a message. mHandler then
 * shows the list, or shows the error and, on status "99", closes the registered activities and
 * opens the login screen. The fields returnMessage and status carry the error reply from the
 * callback to the handler.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.ClassHolderAdapter;
import com.galvevo.entity.ClassInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.RefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CheckStudentsInfoActivity extends Activity{

    /**
     * Both token and school are read from preferences in onCreate and sent as body parameters with
     * every ranking request.
     */
    private String token = "";
    private String school = "";
    /**
     * Holds the rows currently shown; it stays null until the first array reply reaches mHandler,
     * and item clicks index into it.
     */
    private List<ClassInfo> infos;
    private RefreshListView lv_ranking_class;
    /**
     * Set from an object reply in onSuccess and read by mHandler case 1; status "99" sends the
     * user back to login.
     */
    private String returnMessage = "";
    private String status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_check_students_info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SystemUtil.setWindowStatusBarColor(CheckStudentsInfoActivity.this, R.color.colorMain);

        ManageUtil.addActivity(CheckStudentsInfoActivity.this);
        //设置竖屏
        CheckStudentsInfoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (App.flag == -1) {
            ManageUtil.protectApp(CheckStudentsInfoActivity.this);
        }
        CheckState.check99(CheckStudentsInfoActivity.this, HomeActivity.token);
        PreferencesService mService = new PreferencesService(this);
        token = (String) mService.getPreferences().get("token");
        school = (String) mService.getPreferences().get("school");

        // initviews runs before the first request so that lv_ranking_class exists when the handler
        // sets its adapter.
        initviews();

        getTeachClassRanking(0);
    }

    //老师所教班级排名
    private void getTeachClassRanking(final int t) {

        // t is 0 for the first load, which starts the loading animation, and 1 for
        // pull-to-refresh, which skips it.
        if (t == 0) {
            Anim.startAnim(this);
        }
        // A fresh list is built for each request, and only this request's reply fills it. infos
        // and the adapter are switched to it only when message 0 is handled.
        final List<ClassInfo> list = new ArrayList<>();

        RequestParams params = new RequestParams("https://api.school.example/app/schoIndex_class");
        params.addBodyParameter("token", token);
        params.addBodyParameter("school", school);
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Anim.stopAnim();
                ClassInfo info = null;
                try {
                    // nextValue peeks at the reply's top-level type: an array is the ranking and
                    // an object is a status and message reply. Any other type, or a JSON error,
                    // posts no message.
                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONArray) {
                        JSONArray jsonArray = new JSONArray(result);
                        if (jsonArray.length() > 0) {
                            // Rank comes from array order alone: element i gets rank i+1, so the
                            // server's order decides the ranks.
                            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                info = new ClassInfo();
                                String className = "";
                                if (jsonObject.has("banji")) {
                                    className = jsonObject.getString("banji");
                                }
                                // Missing score fields default to "0", and each score is stored
                                // with its display label already in front, e.g. pingjun 85.5
                                // becomes "平均分:85.5".
                                info.setAverage("平均分:" + (jsonObject.has("pingjun") ? jsonObject.getString("pingjun") : "0"));
                                info.setHighest("最高分:" + (jsonObject.has("zuigao") ? jsonObject.getString("zuigao") : "0"));
                                info.setSchool(jsonObject.has("school") ? jsonObject.getString("school") : "");
                                info.setClassNum(jsonObject.has("students") ? jsonObject.getString("students") : "0");
                                info.setGrade(jsonObject.has("nianji") ? jsonObject.getString("nianji") : "");
                                // A leading 文 or 理 is split off as the class type and removed from
                                // the name, e.g. banji "理3班" gives type "理" and name "3班". Any
                                // other name gets type "" and stays whole.
                                info.setClassType(className.startsWith("文") ? "文" : className.startsWith("理") ? "理" : "");
                                if (className.startsWith("文") || className.startsWith("理")) {
                                    className = className.substring(1, className.length());
                                }
                                info.setClassName(className);
                                info.setRanking(i + 1 + "");
                                list.add(info);
                            }
                        }
                        // Sent even for an empty array, so the list is then replaced by an empty
                        // adapter.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = list;
                        mHandler.sendMessage(msg);
                    } else if (json instanceof JSONObject) {
                        JSONObject jsonObject = new JSONObject(result);
                        returnMessage = jsonObject.has("message") ? jsonObject.getString("message") : "";
                        status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Ends the refresh header and the animation so neither stays showing after a
                // failed request.
                if (lv_ranking_class != null) {
                    lv_ranking_class.onRefreshComplete();
                }
                ToastUtil.show(CheckStudentsInfoActivity.this, R.string.not_net);
                Anim.stopAnim();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    Anim.stopAnim();
                    if (lv_ranking_class != null) {
                        lv_ranking_class.onRefreshComplete();
                    }
                    // The list in msg.obj becomes infos, and a new adapter is built on it each
                    // time rather than updating the old one.
                    infos = (List<ClassInfo>) msg.obj;
                    ClassHolderAdapter adapter = new ClassHolderAdapter(infos, CheckStudentsInfoActivity.this);
                    lv_ranking_class.setAdapter(adapter);
                    break;
                case 1:
                    Anim.stopAnim();
                    if (lv_ranking_class != null) {
                        lv_ranking_class.onRefreshComplete();
                    }
                    ToastUtil.show(CheckStudentsInfoActivity.this, returnMessage);
                    if (status.equals("99")) {
                        ManageUtil.finishAll();
                        Intent intent = new Intent(CheckStudentsInfoActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    private void initviews() {

        lv_ranking_class = (RefreshListView) findViewById(R.id.lv_ranking_class);
        RelativeLayout iv_return = (RelativeLayout) findViewById(R.id.iv_returnRanking);
        iv_return.setOnClickListener(v -> finish());

        //设置下拉刷新监听
        lv_ranking_class.setonRefreshListener(() -> getTeachClassRanking(1));

        lv_ranking_class.setOnItemClickListener((parent, view, position, id) -> {

            // Row position 1 maps to infos index 0, so the list's first row is not a data row.
            ClassInfo info = infos.get(position-1);
            String banji = info.getGrade();
            // students is parsed as a float, so the default "0" gives 0.0 and a non-numeric value
            // throws NumberFormatException here.
            float classNum = Float.parseFloat(info.getClassNum());
            String banji1 = info.getClassType();
            String banji2 = info.getClassName();

            Intent intent = new Intent(CheckStudentsInfoActivity.this, CheckTheClassInfoActivity.class);
            intent.putExtra("nianji", banji);
            // Type and name are joined back, e.g. "理" + "3班" gives "理3班", the form the server sent
            // in banji.
            intent.putExtra("banji", banji1 + banji2);
            intent.putExtra("classNum", classNum);
            startActivity(intent);
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
