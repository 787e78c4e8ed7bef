/*
 * Shows the newest account the server lists for the stored token and lets the user create another
 * one for a chosen grade and class. onCreate binds the views, fills the picker arrays and calls
 * showUser. Both network callbacks store parsed fields in activity fields and post a message to
 * mHandler, which updates the screen. Message 0 fills the account panel, message 1 shows the empty
 * panel, and message 3, sent after a successful create, reloads through showUser. The picker
 * dialog writes its choice into three text views that the create button later reads to build the
 * request.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.WheelViews;

import java.text.ParseException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CreateNewInfoActivity extends Activity implements View.OnClickListener{

    private PreferencesService mService;
    private LinearLayout ll_info;
    //是否是第一次来到此界面的标志
    private boolean isComing = true;
    private RelativeLayout ll_tips_no;
    private TextView tv_account,tv_passWord,tv_tips, tv_studentsTips,tv_grade,tv_type,tv_class,tv_tipsL;
    private Button btn_copy;
    /**
     * Set from the last parsed response of either request; the copy actions read account and
     * password from here rather than from the text views.
     */
    private String account, password,time, invalid, timeStart, timeEnd,school,totalMembers,creatMembers;
    /**
     * Picker items built by initDatas, which has to run before showWheelView hands them to the
     * wheels.
     */
    private String[] WV_GRADE,WV_TYPE,WV_CLASS;
    /**
     * The pending picker choice; showWheelView resets it each time the dialog opens, and the
     * confirm button copies it to the text views.
     */
    private String setGradeName,setGradeType,setClassName;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Anim.stopAnim();
                    btn_copy.setEnabled(true);
                    btn_copy.setTextColor(Color.parseColor("#20C993"));
                    btn_copy.setBackgroundResource(R.drawable.tape_bg1_ico);
                    try {
                        // If time or invalid is not a number, the exception is caught and
                        // timeStart/timeEnd keep their previous values (null before the first
                        // successful parse), which then appear in the tip text.
                        timeStart = OtherUtils.dateToString(Long.parseLong(time), "yyyy-MM-dd HH:mm:ss");
                        timeEnd = OtherUtils.dateToString(Long.parseLong(invalid), "yyyy-MM-dd HH:mm:ss");
                    }catch (ParseException | NumberFormatException e){
                        e.printStackTrace();
                    }
                    // Swaps the empty-state panel for the account panel; message 1 does the
                    // reverse.
                    ll_tips_no.setVisibility(View.GONE);
                    ll_info.setVisibility(View.VISIBLE);
                    tv_account.setText("账号："+account);
                    tv_passWord.setText("密码："+password);
                    tv_tips.setText("账号被激活时间："+timeStart+";\n账号失效时间："+timeEnd+";\n48小时内必须被激活，否则账号将失效。");
                    tv_tipsL.setText(school+"账号总数"+totalMembers+"个,剩余"+creatMembers+"个");
                    // The first load from onCreate (here or in message 1) only fills the panel.
                    // Every later load follows a successful create (message 3 calls showUser
                    // again), so it also pops the copy dialog for the new account.
                    if (isComing){
                        isComing = false;
                    }else{
                        showCopyDialog();
                    }
                    break;
                case 1:
                    // status holds the value from whichever request answered last; on "99" every
                    // tracked activity is finished and login is opened, yet the rest of this case
                    // still runs.
                    if (status.equals("99")){
                        ManageUtil.finishAll();
                        Intent intent = new Intent(CreateNewInfoActivity.this,LoginActivity.class);
                        startActivity(intent);
                    }
                    Anim.stopAnim();
                    // Clearing the flag here means the next message 0 opens the copy dialog even
                    // if the first load found no account.
                    isComing = false;
                    // No account is shown in this state, so copying is disabled again.
                    btn_copy.setEnabled(false);
                    btn_copy.setTextColor(Color.parseColor("#9EA3A1"));
                    btn_copy.setBackgroundResource(R.drawable.tape_bg_ico);
                    ll_tips_no.setVisibility(View.VISIBLE);
                    ll_info.setVisibility(View.GONE);
                    break;
                // Sent only by postRequest when the create response has status "0"; the reload
                // then reaches message 0 with isComing false.
                case 3:
                    Anim.stopAnim();
                    showUser();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Starts empty and is replaced by each response's "status" value, or by "" when the key is
     * absent.
     */
    private String status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_create_new_info);
        }catch (Exception e){
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(CreateNewInfoActivity.this, R.color.colorMain);
        ManageUtil.addActivity(this);//添加Activity，方便随时finish
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1){
            ManageUtil.protectApp(this);
        }
        mService = new PreferencesService(this);
        CheckState.check99(this,HomeActivity.token);
        // Views must be bound before showUser, because the handler messages it triggers write to
        // them.
        initViews();
        initDatas();
        showUser();
    }

    private void showUser() {
        // Posts the stored token and, on success, shows the last entry of the returned users
        // array. For example, with three users the entry at index 2 is shown. An absent key
        // becomes "[]", giving message 1.
        Anim.startAnim(this);
        RequestParams params = new RequestParams(
                "https://api.example/app/show_user");
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a network error only a toast is shown and the animation stopped; the panels
                // stay as they were.
                ToastUtil.show(CreateNewInfoActivity.this, R.string.not_net);
                Anim.stopAnim();
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                Anim.stopAnim();
                String users;
                try {
                    JSONObject obj = new JSONObject(result);
                    status = obj.has("status") ? obj.getString("status") : "";
                    totalMembers = obj.has("totalMembers") ? obj.getString("totalMembers") : "";
                    creatMembers = obj.has("creatMembers") ? obj.getString("creatMembers") : "";
                    users = obj.has("users") ? obj.getString("users") : "[]";
                    JSONArray jsonArray = new JSONArray(users);
                    if (jsonArray.length()>0){
                        // Takes the last element, so with several accounts only the newest in list
                        // order reaches the panel.
                        JSONObject jsonObj = (JSONObject) jsonArray.get(jsonArray.length()-1);
                        account = jsonObj.has("username") ? jsonObj.getString("username") : "";
                        password = jsonObj.has("password") ? jsonObj.getString("password") : "";
                        time = jsonObj.has("time") ? jsonObj.getString("time") : "";
                        invalid = jsonObj.has("invalid") ? jsonObj.getString("invalid") : "";
                        school = jsonObj.has("school") ? jsonObj.getString("school") : "";

                        Message msg = new Message();
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    }else{
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                }catch (Exception e){
                    // A malformed response sends no message, so the panels stay unchanged; the
                    // animation was already stopped above.
                    e.printStackTrace();
                }
            }
        });
    }

    private void initDatas() {
        WV_GRADE = new String[3];
        WV_GRADE[0] = "高一";
        WV_GRADE[1] = "高二";
        WV_GRADE[2] = "高三";

        WV_TYPE = new String[3];
        WV_TYPE[0] = "无";
        WV_TYPE[1] = "文";
        WV_TYPE[2] = "理";

        // Labels are 1-based: i = 0 gives "1班" and i = 49 gives "50班".
        WV_CLASS = new String[50];
        for (int i = 0;i<WV_CLASS.length;i++){
            WV_CLASS[i] = i+1+"班";
        }
    }

    private void showWheelView() {
        // These defaults equal WV_GRADE[1], WV_CLASS[2] and WV_TYPE[1], the indices passed to
        // setSeletion below, so confirming without scrolling yields the items shown on the wheels.
        setGradeName = "高二";
        setClassName = "3班";
        setGradeType = "文";
        final Dialog bottomDialog = new Dialog(this, R.style.BottomDialog);
        // 1.得到contentView
        View view = LayoutInflater.from(this).inflate(R.layout.wheel_layout, null);
        bottomDialog.setContentView(view);

        WheelViews wv_grade = view.findViewById(R.id.wv_grade);
        WheelViews wv_type = view.findViewById(R.id.wv_type);
        WheelViews wv_class = view.findViewById(R.id.wv_class);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_chose = view.findViewById(R.id.tv_sure);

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
                // "无" maps to an empty type, so it adds nothing to the class string built in
                // onClick: choosing 无 and 3班 sends "3班".
                if (item.equals("无")){
                    setGradeType = "";
                }else{
                    setGradeType = item;
                }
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

        tv_cancel.setOnClickListener(v -> {
            bottomDialog.dismiss();
        });

        tv_chose.setOnClickListener(v -> {
            bottomDialog.dismiss();
            // Writes the choice into the views that the create button reads, and hides the hint so
            // the three values show instead.
            tv_grade.setText(setGradeName);
            tv_type.setText(setGradeType);
            tv_class.setText(setClassName);
            tv_studentsTips.setVisibility(View.GONE);
            tv_grade.setVisibility(View.VISIBLE);
            tv_type.setVisibility(View.VISIBLE);
            tv_class.setVisibility(View.VISIBLE);
        });
        // 3.设置DialogView的相关属性
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Stretches the picker to the full screen width so the bottom-gravity window spans the
        // display.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        bottomDialog.show();
    }

    private void initViews() {
        ll_tips_no = findViewById(R.id.ll_tips_no);
        ll_info = findViewById(R.id.ll_accountInfo);
        LinearLayout ll_selectClass = findViewById(R.id.ll_select_class);
        tv_account = findViewById(R.id.tv_account);
        tv_passWord = findViewById(R.id.tv_passWord);
        tv_tips = findViewById(R.id.tv_account_tips);
        Button btn_createNow = findViewById(R.id.btn_createNow);
        btn_copy = findViewById(R.id.btn_copyNum);
        tv_tipsL = findViewById(R.id.tv_tipsL);
        tv_studentsTips = findViewById(R.id.tv_studentsTips);
        tv_grade = findViewById(R.id.tv_grade);
        tv_type = findViewById(R.id.tv_type);
        tv_class = findViewById(R.id.tv_class);
        RelativeLayout iv_return = findViewById(R.id.iv_returnATTT);

        iv_return.setOnClickListener(this);
        ll_selectClass.setOnClickListener(this);
        btn_createNow.setOnClickListener(this);
        btn_copy.setOnClickListener(this);
        // Copying stays disabled until message 0 has filled account and password.
        btn_copy.setEnabled(false);
        btn_copy.setTextColor(Color.parseColor("#9EA3A1"));
        btn_copy.setBackgroundResource(R.drawable.tape_bg_ico);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_returnATTT:
                finish();
                break;
            case R.id.ll_select_class:      //进入WhellView来选择年班信息
                showWheelView();
                break;
            case R.id.btn_createNow:        //创建新的账号信息
                // The class string is type plus class, e.g. "文" + "3班" = "文3班"; it is empty only
                // when both views are empty, and then a toast is shown instead of sending.
                String banji = tv_type.getText().toString()+tv_class.getText().toString();
                String nianji = tv_grade.getText().toString();
                if (banji.equals("")||nianji.equals("")){
                    ToastUtil.show(this,"请选择班级信息");
                }else{
                    postRequest(nianji,banji);
                }
                break;
            case R.id.btn_copyNum:          //复制展示的数据
                ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the account and password separated by a newline.
                clip.setText(account+"\n"+password);
                ToastUtil.show(this,"复制成功");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Fills its text from the main panel's views, so it is only meaningful after message 0 has set
     * them; tapping the dialog content or its copy button dismisses it.
     */
    private void showCopyDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(this, R.layout.dialog_show_copy, null);
        TextView tv_account1 = view.findViewById(R.id.tv_account);
        TextView tv_passWord1 = view.findViewById(R.id.tv_passWord);
        TextView tv_accountTips= view.findViewById(R.id.tv_account_tips);
        // This local button shadows the btn_copy field and only belongs to the dialog.
        Button btn_copy = view.findViewById(R.id.btn_copy);
        tv_account1.setText(tv_account.getText().toString());
        tv_passWord1.setText(tv_passWord.getText().toString());
        tv_accountTips.setText(tv_tips.getText().toString());
        btn_copy.setOnClickListener(v -> {
            ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clip.setText(account+"\n"+password);
            ToastUtil.show(this,"复制成功");
            alertDialog.dismiss();
        });
        view.setOnClickListener(v -> {
            alertDialog.dismiss();
        });
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Sends the token with the grade n and class string b; the server's answer decides between
     * reloading (message 3) and the empty panel (message 1).
     */
    private void postRequest(String n,String b) {
        Anim.startAnim(this);
        RequestParams params = new RequestParams(
                "https://api.example/app/creat_user");
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
        params.addBodyParameter("nianji", n);
        params.addBodyParameter("banji", b);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.show(CreateNewInfoActivity.this, R.string.not_net);
                Anim.stopAnim();
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                Anim.stopAnim();
                try {
                    String userJson;
                    JSONObject obj = new JSONObject(result);
                    status = obj.has("status") ? obj.getString("status") : "";
                    userJson = obj.has("user") ? obj.getString("user") : "{}";
                    JSONObject jsonObj = new JSONObject(userJson);
                        // These fields are overwritten before status is checked, whatever the
                        // outcome; an absent "user" key becomes "{}", so all five become "".
                        account = jsonObj.has("username") ? jsonObj.getString("username") : "";
                        password = jsonObj.has("password") ? jsonObj.getString("password") : "";
                        time = jsonObj.has("time") ? jsonObj.getString("time") : "";
                        invalid = jsonObj.has("invalid") ? jsonObj.getString("invalid") : "";
                        school = jsonObj.has("school") ? jsonObj.getString("school") : "";

                    if (status.equals("0")){
                        Message msg = new Message();
                        msg.what = 3;
                        mHandler.sendMessage(msg);
                    }else{
                        Message msg = new Message();
                        // Any status other than "0", including a missing one, shows the empty
                        // panel and disables copying.
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
