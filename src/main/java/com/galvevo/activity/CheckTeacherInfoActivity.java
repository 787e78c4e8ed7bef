/*
 * Shows the teacher's profile fields and the classes they teach, lets them add classes with three
 * wheel pickers or remove them after a confirm dialog, and submits the whole list to the server.
 * onCreate parses the "classa" JSON from the App's user-data map into infos, and ClassInfoAdapter
 * displays that list directly. Adding or removing a class edits infos and calls
 * notifyDataSetChanged; the server sees these changes only when the commit button posts them. The
 * reply's status and message are kept in fields, and mHandler turns them into a toast or, for
 * "99", a return to login. After each add or remove, the tip view is shown only while infos is
 * empty.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.ClassInfoAdapter;
import com.galvevo.entity.ClassInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.WheelViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CheckTeacherInfoActivity extends Activity implements View.OnClickListener, ClassInfoAdapter.Callback {

    //年级和班级的wheelView显示值
    private String[] WV_GRADE;
    /**
     * Picking "无" on the type wheel is stored as an empty class type, matching classes whose banji
     * had no 文 or 理 prefix.
     */
    private String[] WV_TYPE;
    private String[] WV_CLASS;
    /**
     * Built in initDatas over the same infos list, so edits to infos appear after
     * notifyDataSetChanged.
     */
    private ClassInfoAdapter adapter;

    private String token;
    private LinearLayout ll_tips_select;
    /**
     * User data from App.getUserData. It supplies the profile texts and the "classa" array, and
     * its "classa" entry is replaced after a successful submit.
     */
    private Map<String, String> map;
    /**
     * Holds the payload of the latest commit; onSuccess copies it into map, so it holds whatever
     * list was last built when the reply arrives.
     */
    private String jsonString;
    /**
     * setGradeName, setClassName and setGradeType hold the current wheel picks. They are reset to
     * the wheels' starting selections each time the picker opens and read when it is confirmed.
     */
    private String setGradeName;
    private String setClassName;
    private String setGradeType;
    /**
     * Working list of the teacher's classes; the adapter shows it and a commit sends all of it.
     */
    private List<ClassInfo> infos;
    private ListView lv_class_select;
    /**
     * status and bindMessage are filled from the submit reply in onSuccess and read by mHandler.
     */
    private String status = "";
    private String bindMessage = "";

    private void showTips(String msg) {
        ToastUtil.show(CheckTeacherInfoActivity.this, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_check_teacher_info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(CheckTeacherInfoActivity.this, R.color.colorMain);

        ManageUtil.addActivity(CheckTeacherInfoActivity.this);
        //设置竖屏
        CheckTeacherInfoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (App.flag == -1) {
            ManageUtil.protectApp(CheckTeacherInfoActivity.this);
        }

        App app = (App) getApplicationContext();
        PreferencesService pService = new PreferencesService(CheckTeacherInfoActivity.this);
        CheckState.check99(CheckTeacherInfoActivity.this, HomeActivity.token);
        // map and infos are set before intiViews and initDatas, which both read them.
        map = app.getUserData();
        infos = new ArrayList<>();
        token = (String) pService.getPreferences().get("token");
        String data = map.get("classa");
        ClassInfo info;
        String className;
        try {
            // An element is kept only if it has a non-empty banji; other elements are skipped. A
            // missing nianji gives grade "".
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                info = new ClassInfo();
                String banji = "";
                if (jsonObject.has("nianji")) {
                    banji = jsonObject.getString("nianji");
                }

                String banjiType;
                String bj;
                if (jsonObject.has("banji")) {
                    className = jsonObject.getString("banji");
                    if (!className.equals("")) {
                        // The first character decides the type: "文2班" gives type "文" and name
                        // "2班", while "2班" gives type "" and name "2班".
                        if (className.substring(0, 1).equals("文")) {
                            banjiType = "文";
                        } else if (className.substring(0, 1).equals("理")) {
                            banjiType = "理";
                        } else {
                            banjiType = "";
                        }
                        if (className.substring(0, 1).equals("文")) {
                            bj = className.substring(1, className.length());
                        } else if (className.substring(0, 1).equals("理")) {
                            bj = className.substring(1, className.length());
                        } else {
                            bj = className;
                        }

                        info.setGrade(banji);
                        info.setClassType(banjiType);
                        info.setClassName(bj);
                        infos.add(info);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error ends the loop, keeping the classes added before the bad element.
            e.printStackTrace();
        }
        intiViews();
        initDatas();

    }

    private void intiViews() {
        TextView tv_nicName = (TextView) findViewById(R.id.tv_after_nicName);
        TextView tv_email = (TextView) findViewById(R.id.tv_email);
        TextView tv_school = (TextView) findViewById(R.id.tv_after_schoolName);
        TextView tv_phone = (TextView) findViewById(R.id.tv_phone);
        RelativeLayout iv_returnUserData = (RelativeLayout) findViewById(R.id.iv_returnData);
        lv_class_select = (ListView) findViewById(R.id.lv_select_class);

        Button btn_select = (Button) findViewById(R.id.btn_addClass);
        Button btn_commit = (Button) findViewById(R.id.btn_commitNew);
        ll_tips_select = (LinearLayout) findViewById(R.id.ll_tips_select);

        tv_nicName.setText(map.get("nickName"));
        tv_email.setText(map.get("email"));
        tv_school.setText(map.get("school"));
        tv_phone.setText(map.get("phone"));
        iv_returnUserData.setOnClickListener(this);
        btn_select.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
        //额外判断
        if (infos.size() > 0) {
            ll_tips_select.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commitNew:
                checkInputAndShowDialog();
                break;
            case R.id.btn_addClass:
                showWheelView();
                break;
            case R.id.iv_returnData:
                this.finish();
                break;
            default:
                break;
        }

    }

    /**
     * Runs after intiViews, since lv_class_select is looked up there.
     */
    private void initDatas() {
        WV_GRADE = new String[]{"高一", "高二", "高三"};
        WV_TYPE = new String[]{"无", "文", "理"};
        WV_CLASS = new String[50];
        for (int i = 0; i < WV_CLASS.length; i++) {

            // Index i holds the name of class i+1, so names run from "1班" to "50班".
            WV_CLASS[i] = (i + 1) + "班";
        }
        adapter = new ClassInfoAdapter(infos, CheckTeacherInfoActivity.this, this);
        lv_class_select.setAdapter(adapter);
    }

    private void checkInputAndShowDialog() {

        // A null or empty list is refused with a toast, so no request is sent without at least one
        // class.
        if (infos != null && infos.size() > 0) {

            jsonString = "";
            String one = "{";
            String type = "banji";
            String type1 = "nianji";
            String two = "}";
            ClassInfo info;
            for (int i = 0; i < infos.size(); i++) {

                info = infos.get(i);

                // Each class becomes {"banji":"<type><name>","nianji":"<grade>"} followed by a
                // comma. For example, grade 高二, type 文, name 3班 gives
                // {"banji":"文3班","nianji":"高二"}, which rebuilds the banji form parsed in onCreate.
                jsonString += (one + "\"" + type + "\"" + ":" + "\"" + info.getClassType() + info.getClassName() + "\"" + "," + "\"" + type1 + "\"" + ":" + "\"" + info.getGrade() + "\"" + two + ",");
            }
            // Drops the trailing comma and wraps the entries in brackets, e.g. one class gives
            // [{"banji":"文3班","nianji":"高二"}]. The list is non-empty here, so there is always a
            // comma to drop.
            jsonString = "[" + jsonString.substring(0, jsonString.length() - 1) + "]";

            RequestParams params = new RequestParams("https://api.school.example/app/teacher");

            params.addBodyParameter("token", token);
            if (!jsonString.equals("")) {
                params.addBodyParameter("bjArr", jsonString);
            }
            x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {

                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                        bindMessage = jsonObject.has("message") ? jsonObject.getString("message") : "";
                        // Status "0" is success and also updates the user-data map, and "1" only
                        // shows the message. Any other status goes to message 4, which acts only
                        // on "99".
                        switch (status) {
                            case "0":
                                // Replacing "classa" with the submitted array keeps the map in the
                                // same format that onCreate parses.
                                map.remove("classa");
                                map.put("classa", jsonString);
                                Message msg = new Message();
                                msg.what = 2;
                                mHandler.sendMessage(msg);
                                break;
                            case "1":
                                Message msg1 = new Message();
                                msg1.what = 3;
                                mHandler.sendMessage(msg1);
                                break;
                            default:
                                Message msg2 = new Message();
                                msg2.what = 4;
                                mHandler.sendMessage(msg2);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                    // A network failure only shows a toast; infos keeps the local edits, so the
                    // user can submit again.
                    ToastUtil.show(CheckTeacherInfoActivity.this, R.string.not_net);
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });

        } else {
            ToastUtil.show(CheckTeacherInfoActivity.this, "请至少选择或保留一个班级");
        }
    }

    private void showWheelView() {
        // These defaults match the wheels' starting selections below: index 1 of grades, index 1
        // of types and index 2 of classes. Confirming without scrolling therefore adds 高二文3班.
        setGradeName = "高二";
        setClassName = "3班";
        setGradeType = "文";

        final Dialog bottomDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(
                R.layout.wheel_layout, null);
        bottomDialog.setContentView(contentView);
        final WheelViews wv_grade = (WheelViews) contentView
                .findViewById(R.id.wv_grade);
        final WheelViews wv_type = (WheelViews) contentView
                .findViewById(R.id.wv_type);
        final WheelViews wv_class = (WheelViews) contentView
                .findViewById(R.id.wv_class);
        TextView tv_cancel = (TextView) contentView
                .findViewById(R.id.tv_cancel);
        TextView tv_chose = (TextView) contentView.findViewById(R.id.tv_sure);
        //设置属性


        wv_grade.setOffset(2);
        wv_grade.setItems(Arrays.asList(WV_GRADE));
        wv_grade.setSeletion(1);
        wv_grade.setOnWheelViewListener(new WheelViews.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                setGradeName = item;
            }
        });

        wv_type.setOffset(2);
        wv_type.setItems(Arrays.asList(WV_TYPE));
        wv_type.setSeletion(1);
        wv_type.setOnWheelViewListener(new WheelViews.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                setGradeType = item.equals("无") ? "" : item;
            }
        });
        wv_class.setOffset(2);
        wv_class.setItems(Arrays.asList(WV_CLASS));
        wv_class.setSeletion(2);
        wv_class.setOnWheelViewListener(new WheelViews.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                setClassName = item;
            }
        });

        tv_cancel.setOnClickListener(v -> bottomDialog.dismiss());
        // Confirming closes the dialog first, then checks the pick against existing classes and
        // adds it only if it is new.
        tv_chose.setOnClickListener(v -> {
            bottomDialog.dismiss();

            // The pick's key joins grade, type and name, e.g. "高二" + "文" + "3班" gives "高二文3班";
            // each existing class gets the same kind of key below.
            String getBj = setGradeName + setGradeType + setClassName;

            // flags[i] is true when class i has the picked key, while flags1 stays all false. The
            // two joined strings are therefore equal only when no class matches: "falsetrue"
            // against "falsefalse" means a duplicate.
            boolean[] flags = new boolean[infos.size()];
            boolean[] flags1 = new boolean[infos.size()];

            for (int i = 0; i < infos.size(); i++) {

                flags1[i] = false;
                ClassInfo info1 = infos.get(i);
                String setGrade = info1.getGrade();
                String setType = info1.getClassType();
                String setClass = info1.getClassName();
                String bj = setGrade + setType + setClass;
                flags[i] = bj.equals(getBj);
            }

            // An empty list skips the duplicate check and adds the pick directly.
            if (infos.size() > 0) {
                String a = "";
                String b = "";

                for (int i = 0; i < flags.length; i++) {
                    a = a + flags[i];
                    b = b + flags1[i];
                }

                if (a.equals(b)) {


                    ClassInfo info = new ClassInfo();
                    info.setGrade(setGradeName);
                    info.setClassType(setGradeType);
                    info.setClassName(setClassName);
                    infos.add(info);
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(CheckTeacherInfoActivity.this, "该班级已经被选择");
                }
            } else {

                ClassInfo info = new ClassInfo();
                info.setGrade(setGradeName);
                info.setClassType(setGradeType);
                info.setClassName(setClassName);
                infos.add(info);
                adapter.notifyDataSetChanged();
            }

            // Shows the tip again only when the list is empty.
            if (infos.size() > 0) {
                ll_tips_select.setVisibility(View.GONE);
            } else {
                ll_tips_select.setVisibility(View.VISIBLE);
            }

        });

        // Stretches the picker to the full screen width and docks it at the bottom with the
        // dialog's animation.
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        layoutParams.width = dm.widthPixels;
        contentView.setLayoutParams(layoutParams);

        Window window = bottomDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomDialog_Animation);
        bottomDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Messages 2 and 3 both toast the server message. Message 4 gives no feedback unless
            // status is "99", in which case it closes every registered activity and opens login.
            switch (msg.what) {
                case 2:
                    showTips(bindMessage);
                    break;
                case 3:
                    showTips(bindMessage);
                    break;
                case 4:
                    if(status.equals("99")){
                        ManageUtil.finishAll();
                        Intent intent = new Intent(CheckTeacherInfoActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    /**
     * Called by ClassInfoAdapter; the clicked view's tag must hold the row's Integer index, which
     * is passed on as the position to delete.
     */
    @Override
    public void click(View v) {
        int positon = (Integer) v.getTag();
        showDeleteClassDialog(positon);
    }

    /**
     * Asks for confirmation before removing the class at positon. Removal only edits infos, so the
     * server learns of it at the next commit.
     */
    public void showDeleteClassDialog(final int positon) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder1.create();

        View child = View.inflate(CheckTeacherInfoActivity.this, R.layout.dialog_show, null);
        TextView tv_title = (TextView) child.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = (Button) child.findViewById(R.id.btn_negative);
        Button bt_positive = (Button) child.findViewById(R.id.btn_positive);

        //设置显示属性
        tv_title.setText("是否删除该班级？");

        //为按钮绑定点击监听器
        bt_positive.setOnClickListener(v -> {

            alertDialog.dismiss();

            infos.remove(positon);
            adapter.notifyDataSetChanged();
            // Brings the tip back once the last class is removed.
            if (infos.size() > 0) {
                ll_tips_select.setVisibility(View.GONE);
            } else {
                ll_tips_select.setVisibility(View.VISIBLE);
            }
        });

        bt_negative.setOnClickListener(v -> alertDialog.dismiss());

        alertDialog.setView(child);
        alertDialog.show();
    }
}
