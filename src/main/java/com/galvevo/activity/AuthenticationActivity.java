/*
 * Binds an account to this device: the user enters a phone number, an SMS verification code, an
 * email and two names, and picks grade, subject track and class from a bottom wheel dialog. The
 * code button posts the phone number to the phone_code endpoint; a reply with status "0" or "1"
 * sets flag, and status "0" also starts a 30-second countdown on the button. Confirming the dialog
 * from the commit button validates the form and posts everything to the activate endpoint. Both
 * network callbacks report only through numbered messages to mHandler, which shows tips,
 * re-enables the commit button, or on success saves the session and opens HomeActivity. Back
 * navigation clears the saved preferences and returns to LoginActivity.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.PhoneFormatCheckUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.WheelViews;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Registers itself as the click listener for the return area, both buttons and both selector
 * frames, and dispatches on view id in onClick.
 */
public class AuthenticationActivity extends Activity implements View.OnClickListener {

        /**
         * Message text from the last code-request reply; message 0 shows it.
         */
        private String jsonMessage;
        private EditText et_phone, et_idCode, et_email, et_nicName, et_nicName2;
        private TextView tv_grade, tv_class, tv_gradeType, tv_schoolName;
        private Button btn_getCode, btn_commitNew;
        private App app;
        /**
         * Pending wheel choices. They are copied into the grade, class and type text views only
         * when the dialog's confirm button is pressed.
         */
        private String setGradeName, setClassName, setGradeType;
        private PreferencesService pService;
        /**
         * Phone number that requested the code. The activation request sends this value, not
         * whatever the phone field holds at commit time.
         */
        private String PhoneNumC = "";
        /**
         * The empty default for userId is replaced in onCreate by getStringExtra, which yields
         * null when the launching intent has no "userId" extra.
         */
        private String schoolName, token, userId = "";
        // timer
        TimeCount timer;

        //状态
        private boolean flag = false;
        /**
         * Message text from the last activation reply. It stays null until a reply is parsed, and
         * message 3 shows it; showTips shows nothing for null or empty text.
         */
        private String bindMessage;

        //wv配置数据
        private String[] WV_TYPE;
        private String[] WV_GRADE;
        private String[] WV_CLASS;
        //判断是否为第一次登陆
        private SharedPreferences sharedPreferences;
        /**
         * Read from Constants once, when the activity is constructed; later changes to
         * Constants.IMEI are not seen here.
         */
        private String IMEI = Constants.IMEI;

        /**
         * sign and phoneNumber are filled from a successful activation reply and passed to
         * pService.save when message 2 is handled.
         */
        private String sign = "";
        private String phoneNumber = "";
        /**
         * Phone field text captured at commit time. It is written to SharedPreferences under
         * "phone" on success.
         */
        private String PhoneNum;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // A failure to inflate the layout is only printed, but intiViews below calls
                // findViewById and assumes these views exist.
                try {
                        setContentView(R.layout.activity_authentication);
                } catch (Exception e) {
                        e.printStackTrace();
                }
                SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
                ManageUtil.addActivity(this);
                // Runs only when App.flag equals -1.
                if (App.flag == -1)
                        ManageUtil.protectApp(this);
                app = (App) getApplicationContext();
                // Holds the "hasFinish" flag and the bound phone number, written after a
                // successful activation.
                sharedPreferences = this.getSharedPreferences("com.muco.firstTimeLogin",
                    Activity.MODE_PRIVATE);
                pService = new PreferencesService(this);
                // school, token and userId come from the launching intent. The school is shown
                // read-only, the token is sent with activation, and the userId appears in the
                // confirmation prompt.
                Intent intent = getIntent();
                schoolName = intent.getStringExtra("school");
                token = intent.getStringExtra("token");
                userId = intent.getStringExtra("userId");
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                DisplayMetrics dm = new DisplayMetrics();
                this.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(dm);
                // Views are wired before the wheel arrays are built. That order is enough because
                // the arrays are read only when a selector is clicked.
                intiViews();
                initDatas();

                // 30000 ms total with a tick every 1000 ms. The timer is created here but starts
                // only after a code request answered with status "0".
                timer = new TimeCount(30000, 1000);// 构造CountDownTimer对象
        }

        /**
         * Builds the fixed wheel data: three grade labels, three track options whose first option
         * means none, and fifty class labels.
         */
        private void initDatas() {
                WV_GRADE = new String[]{"高一", "高二", "高三"};
                //文理选项
                WV_TYPE = new String[]{"无", "文科", "理科"};
                //1~50班
                WV_CLASS = new String[50];
                // i + 1 is added as an int before the string is appended, so i = 0 gives "1班" and
                // i = 49 gives "50班".
                for (int i = 0, len = WV_CLASS.length; i < len; i++) {
                        WV_CLASS[i] = i + 1 + "班";
                }
        }

        /**
         * Finds the views, attaches the input filters, shows the school name, and registers the
         * click and text listeners.
         */
        private void intiViews() {
                //authentication_back
                RelativeLayout iv_returnAT = findViewById(R.id.iv_returnATTT);
                btn_commitNew = findViewById(R.id.btn_commitNew);
                et_phone = findViewById(R.id.et_phone);
                et_idCode = findViewById(R.id.et_idCode);
                btn_getCode = findViewById(R.id.btn_getCode);
                et_email = findViewById(R.id.et_email);
                FrameLayout iv_openSelectGrade = findViewById(R.id.flgm_openSelectGrade);
                FrameLayout iv_openSelectClass = findViewById(R.id.flgm_openSelectClass);
                tv_grade = findViewById(R.id.tv_gradeF);
                tv_class = findViewById(R.id.tv_classNameF);
                tv_gradeType = findViewById(R.id.tv_gradeType);
                tv_schoolName = findViewById(R.id.tv_schoolName);
                et_nicName = findViewById(R.id.et_nicName);
                et_nicName2 = findViewById(R.id.et_nicName2);
                // emojiFilter is a field initializer, so it already exists here even though it is
                // declared further down. Each setFilters call replaces any filters set in the
                // layout.
                et_phone.setFilters(new InputFilter[]{emojiFilter});
                et_idCode.setFilters(new InputFilter[]{emojiFilter});
                et_email.setFilters(new InputFilter[]{emojiFilter});
                // The nickname gets both filters: the emoji check and a cap of 8 characters. The
                // second name field gets no filter.
                et_nicName.setFilters(new InputFilter[]{
                        emojiFilter, new InputFilter.LengthFilter(8)
                });
                //显示学校
                tv_schoolName.setText(schoolName);
                iv_returnAT.setOnClickListener(this);
                btn_commitNew.setOnClickListener(this);
                btn_getCode.setOnClickListener(this);
                iv_openSelectGrade.setOnClickListener(this);
                iv_openSelectClass.setOnClickListener(this);
                // Watches the code field so that editing it can cancel a running countdown.
                et_idCode.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                // Runs before each edit and reads the text as it was before the
                                // change. If the code already had more than 3 characters, or the
                                // phone field is not exactly 11 characters long (for example 10),
                                // the countdown is reset.
                                if (AuthenticationActivity.this.et_idCode.getText()
                                    .toString()
                                    .length() > 3 ||
                                    AuthenticationActivity.this.et_phone.getText()
                                        .toString()
                                        .length() != 11) {
                                        // cancel stops further ticks but does not call onFinish
                                        // itself, so onFinish is called directly to restore the
                                        // button's text, color and enabled state.
                                        AuthenticationActivity.this.timer.cancel();
                                        AuthenticationActivity.this.timer.onFinish();
                                        AuthenticationActivity.this.btn_getCode.setEnabled(true);
                                }
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                });
        }

        @Override
        public void onClick(View v) {
                // The commit button only asks for confirmation here; validation and the request
                // run in checkInputAndShowDialog once the user confirms.
                switch (v.getId()) {
                        case R.id.btn_commitNew:
                                // The prompt embeds userId by string concatenation, so a null
                                // userId appears as the text "null".
                                String tips = "是否使用本机绑定账号" + userId + "？\n一旦绑定此账号只能在本机使用";
                                try {
                                        showAlertDialog(tips);
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                                break;
                        case R.id.btn_getCode:
                                //获取验证码请求
                                checkInputPhone();
                                break;
                        case R.id.iv_returnATTT:
                                // Saving six empty strings clears the stored session before going
                                // back to login. onBackPressed does the same.
                                pService.save("", "", "", "", "", "");
                                Intent intent = new Intent(this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                                break;
                        case R.id.flgm_openSelectClass:
                        // Both selector frames open the same dialog, which sets grade, track and
                        // class together.
                        case R.id.flgm_openSelectGrade:
                                showWheelView();
                                break;
                }

        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
                // Stops the countdown so that no tick updates btn_getCode after the activity is
                // gone.
                timer.cancel();

        }

        // 添加选择班级和年级选择框
        private void showWheelView() {
                // The defaults match the items at the indices later passed to setSeletion: grade
                // index 1, track index 1, class index 2 ("3班"). Confirming without scrolling
                // therefore writes the same values the wheels start on, even if no onSelected
                // arrives. Opening the dialog again resets them.
                setGradeName = "高二";
                setClassName = "3班";
                setGradeType = "文科";
                final Dialog bottomDialog = new Dialog(this, R.style.BottomDialog);
                View contentView = LayoutInflater.from(this)
                    .inflate(R.layout.wheel_layout, null);
                bottomDialog.setContentView(contentView);
                // The three wheels are configured the same way: offset 2, items from the arrays
                // built in initDatas, a starting index, and a listener that updates the pending
                // field.
                WheelViews wv_grade = ( WheelViews ) contentView.findViewById(R.id.wv_grade);
                WheelViews wv_type = contentView.findViewById(R.id.wv_type);
                WheelViews wv_class = contentView.findViewById(R.id.wv_class);
                //取消
                TextView tv_cancel = contentView.findViewById(R.id.tv_cancel);
                //确定
                TextView tv_chose = contentView.findViewById(R.id.tv_sure);
                //年级
                wv_grade.setOffset(2);
                //设置数据
                wv_grade.setItems(Arrays.asList(WV_GRADE));
                wv_grade.setSeletion(1);
                wv_grade.setOnWheelViewListener(new WheelViews.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                                setGradeName = item;
                        }
                });
                //文科理科
                wv_type.setOffset(2);
                wv_type.setItems(Arrays.asList(WV_TYPE));
                wv_type.setSeletion(1);
                wv_type.setOnWheelViewListener(new WheelViews.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                                // The track option that means none is stored as an empty string.
                                // checkInputAndShowDialog then sends no track prefix.
                                setGradeType = ( item.equals("无") ) ? "" : item;
                        }
                });

                //班级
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
                // Confirm copies all three pending values, whether or not the user moved each
                // wheel.
                tv_chose.setOnClickListener(v -> {
                        tv_grade.setText(setGradeName);
                        tv_class.setText(setClassName);
                        tv_gradeType.setText(setGradeType);
                        bottomDialog.dismiss();
                });
                // Stretches the content to the full screen width before showing. The dialog window
                // is pinned to the bottom with the BottomDialog animation.
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                contentView.setLayoutParams(layoutParams);
                bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
                bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                bottomDialog.show();
        }

        //请求手机验证码
        private void checkInputPhone() {
                // The trimmed phone text is kept in PhoneNumC even when it fails validation, so
                // activation always sends the most recently tried number.
                PhoneNumC = et_phone.getText().toString()
                    .trim();
                // An invalid number never reaches the network; it only shows the insert-phone tip.
                boolean mobileNo = PhoneFormatCheckUtils.isMobileNO(PhoneNumC);
                if (mobileNo) {
                        RequestParams params = new RequestParams("https://api.example/app/phone_code");
                        params.addBodyParameter("phone", PhoneNumC);
                        // Posts phone plus type "s"; the reply is JSON with "status" and
                        // "message".
                        params.addBodyParameter("type", "s");
                        x.http()
                            .post(params, new Callback.CommonCallback < String >() {
                                    @Override
                                    public void onSuccess(String result) {
                                            try {
                                                    JSONObject object = new JSONObject(result);
                                                    jsonMessage = object.getString("message");
                                                    // Status "0" or "1" counts as success and sets flag,
                                                    // which lets activation proceed. Only "0" starts the
                                                    // countdown, so "1" leaves the button usable right
                                                    // away.
                                                    if (object.getString("status")
                                                        .equals("0") || object.getString("status")
                                                        .equals("1")) {
                                                            Message msg = new Message();
                                                            msg.what = 0;
                                                            mHandler.sendMessage(msg);
                                                            // flag is set after the message is posted, but
                                                            // handleMessage 0 does not read it.
                                                            flag = true;
                                                            //手机号获取成功
                                                            if (object.getString("status")
                                                                .equals("0")) {
                                                                    timer.start();// 开始计时
                                                            }
                                                    } else {
                                                            // Any other status clears flag, so activation is
                                                            // blocked again until a later request succeeds.
                                                            Message msg = new Message();
                                                            msg.what = 1;
                                                            mHandler.sendMessage(msg);
                                                            flag = false;
                                                    }
                                            } catch (JSONException e) {
                                                    // A missing "message" or "status" key throws here,
                                                    // and no handler message is sent, so the user sees
                                                    // nothing.
                                                    e.printStackTrace();
                                            }
                                    }

                                    @Override
                                    public void onError(Throwable ex, boolean isOnCallback) {
                                            // A network error shows a toast only; flag and the
                                            // countdown are left as they were.
                                            ToastUtil.show(getApplication(), R.string.not_net);
                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException cex) {

                                    }

                                    @Override
                                    public void onFinished() {

                                    }
                            });
                } else {
                        // Validates the form and, if it passes, posts the activation request.
                        showTips(getString(R.string.tipsInsertPhone));
                }
        }

        //点击是对数据规范进行检测
        private void checkInputAndShowDialog() {
                // Reads all inputs fresh from the views; only the phone value is kept in a field,
                // for the success path.
                PhoneNum = et_phone.getText()
                    .toString()
                    .trim();
                String idCode = et_idCode.getText()
                    .toString()
                    .trim();
                String email = et_email.getText()
                    .toString()
                    .trim();
                schoolName = tv_schoolName.getText()
                    .toString()
                    .trim();
                // The grade text is empty until the wheel dialog is confirmed. The track is cut to
                // its first character, so track "文科" and class "3班" are sent as classa "文3班", and
                // an empty track sends just "3班".
                String gradeName = tv_grade.getText()
                    .toString();
                //截取文理字符串
                String typyName = tv_gradeType.getText()
                    .toString()
                    .equals("") ? "" : tv_gradeType.getText()
                    .toString()
                    .substring(0, 1);
                String className = tv_class.getText()
                    .toString();
                String nicName = et_nicName.getText()
                    .toString()
                    .trim();
                String nicName2 = et_nicName2.getText()
                    .toString()
                    .trim();

                // Checks run in order and only the first failure is shown: school, grade,
                // nickname, then whether a code request succeeded (flag). Email and the second
                // name are not checked. If flag is set but the code has fewer than 4 characters,
                // no tip is shown and nothing is sent.
                if (schoolName.equals("")) {
                        showTips(getString(R.string.insertSchoolName));
                } else if (gradeName.equals("")) {
                        showTips(getString(R.string.setGradeAndClass));
                } else if (nicName.equals("")) {
                        showTips(getString(R.string.insertUserName));
                } else if (!flag) {
                        showTips(getString(R.string.finishPhone));
                } else if (flag && ( et_idCode.getText()
                    .toString()
                    .trim()
                    .length() >= 4 )) {
                        // Shows the loading animation and disables the commit button so a second
                        // request cannot be started. Messages 2 and 3 both stop the animation, and
                        // 3 re-enables the button.
                        Anim.startAnim(AuthenticationActivity.this);
                        //禁止点击 设置颜色
                        btn_commitNew.setEnabled(false);
                        btn_commitNew.setBackgroundResource(R.drawable.shape_select_f2);

                        // The form fields are sent along with the intent token and the device IMEI
                        // as "no".
                        RequestParams params = new RequestParams("https://api.example/app/activate");
                        params.addBodyParameter("name", nicName);
                        params.addBodyParameter("school", schoolName);
                        // Sends PhoneNumC, the number the code was requested for, rather than the
                        // current field text.
                        params.addBodyParameter("phone", PhoneNumC);
                        params.addBodyParameter("classa", typyName + className);
                        params.addBodyParameter("gradea", gradeName);
                        params.addBodyParameter("yzcode", idCode);
                        // The device identifier is part of the request, which ties the account to
                        // this device as the confirmation prompt warns.
                        params.addBodyParameter("no", IMEI);
                        params.addBodyParameter("token", token);
                        params.addBodyParameter("email", email);
                        params.addBodyParameter("nickName", nicName2);

                        // Every outcome ends in message 2 or 3 except onCancelled, which sends
                        // nothing.
                        x.http()
                            .post(params, new Callback.CommonCallback < String >() {
                                    @Override
                                    public void onSuccess(String result) {

                                            try {
                                                    // "message" and "status" must both be present;
                                                    // either missing throws JSONException and is handled
                                                    // as failure 3.
                                                    JSONObject obj = new JSONObject(result);
                                                    bindMessage = obj.getString("message");
                                                    String status = obj.getString("status");
                                                    // Only status "0" is success. Missing optional keys
                                                    // become empty strings; gradea alone defaults to
                                                    // "高三".
                                                    if (( status.equals("0") )) {
                                                            // phoneNumber and sign are kept in fields because
                                                            // message 2 saves them through pService.
                                                            phoneNumber = ( obj.has("phone") ? obj.getString("phone") : "" );
                                                            sign = ( obj.has("sign") ? obj.getString("sign") : "" );
                                                            // The user map is handed to App via setUserData,
                                                            // where other screens can read it.
                                                            Map < String, String > map = new HashMap <>();
                                                            map.put("id", ( obj.has("id") ? obj.getString("id") : "" ));
                                                            map.put("token", ( obj.has("token") ? obj.getString("token") : "" ));
                                                            map.put("type", ( obj.has("type") ? obj.getString("type") : "" ));
                                                            map.put("email", ( obj.has("email") ? obj.getString("email") : "" ));
                                                            map.put("jifen", ( obj.has("jifen") ? obj.getString("jifen") : "" ));
                                                            map.put("StudyTime", ( obj.has("StudyTime") ? obj.getString("StudyTime") : "" ));
                                                            map.put("photo", ( obj.has("photo") ? obj.getString("photo") : "" ));
                                                            map.put("nickName", ( obj.has("nickName") ? obj.getString("nickName") : "" ));
                                                            map.put("city", ( obj.has("city") ? obj.getString("city") : "" ));
                                                            map.put("school", ( obj.has("school") ? obj.getString("school") : "" ));
                                                            map.put("gradea", ( obj.has("gradea") ? obj.getString("gradea") : "高三" ));
                                                            map.put("classa", ( obj.has("classa") ? obj.getString("classa") : "" ));
                                                            map.put("phone", ( obj.has("phone") ? obj.getString("phone") : "" ));
                                                            map.put("username", ( obj.has("username") ? obj.getString("username") : "" ));
                                                            map.put("name", ( obj.has("name") ? obj.getString("name") : "" ));
                                                            map.put("sign", ( obj.has("sign") ? obj.getString("sign") : "" ));
                                                            map.put("truename", ( obj.has("truename") ? obj.getString("truename") : "" ));
                                                            //存入app
                                                            app.setUserData(map);

                                                            // UI changes and navigation are left to mHandler;
                                                            // this callback only builds data and posts message
                                                            // 2.
                                                            Message message = new Message();
                                                            message.what = 2;
                                                            mHandler.sendMessage(message);

                                                    } else if (status.equals("1") || ( status.equals("99") )) {
                                                            // Statuses "1" and "99" and any other status all
                                                            // lead to message 3, which shows the server's
                                                            // message text.
                                                            Message message = new Message();
                                                            message.what = 3;
                                                            mHandler.sendMessage(message);

                                                    } else {
                                                            mHandler.sendEmptyMessage(3);
                                                    }
                                            } catch (JSONException e) {
                                                    // A reply that cannot be parsed also re-enables the
                                                    // commit button through message 3. bindMessage may
                                                    // be stale or null in this case.
                                                    e.printStackTrace();
                                                    mHandler.sendEmptyMessage(3);
                                            }
                                    }

                                    @Override
                                    public void onError(Throwable ex, boolean isOnCallback) {
                                            // After the toast, message 3 restores the button.
                                            // bindMessage may still be null here, and then no tip
                                            // dialog appears.
                                            ToastUtil.show(getApplication(), R.string.not_net);
                                            Message message = new Message();
                                            message.what = 3;
                                            mHandler.sendMessage(message);
                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException cex) {

                                    }

                                    @Override
                                    public void onFinished() {

                                    }
                            });
                }
        }

        /**
         * Created during construction, so it binds to the looper of the thread that built the
         * activity. All UI work for the network results runs here.
         */
        @SuppressLint("HandlerLeak") private Handler mHandler = new Handler() {
                // Message codes: 0 code sent, 1 code request failed, 2 activation succeeded, 3
                // activation failed.
                @SuppressLint("ApplySharedPref") public void handleMessage(Message msg) {

                        // Codes other than 0 to 3 are ignored.
                        switch (msg.what) {
                                case 0:
                                        //获取验证码成功
                                        showTips(jsonMessage);
                                        break;
                                case 1:
                                        //获取验证码失败
                                        showTips(getString(R.string.tipsFailed));
                                        break;
                                case 2:
                                        // On success: save the session through pService, mark
                                        // first login finished, store the phone number, then
                                        // replace this screen with HomeActivity.
                                        Anim.stopAnim();
                                        //存储信息
                                        pService.save(token, IMEI, schoolName, "3", phoneNumber, sign);
                                        // commit writes synchronously on this thread. The two
                                        // edits are committed separately, so "hasFinish" is
                                        // written before "phone".
                                        sharedPreferences.edit()
                                            .putBoolean("hasFinish", true)
                                            .commit();
                                        sharedPreferences.edit()
                                            .putString("phone", PhoneNum)
                                            .commit();
                                        // finish removes this screen, so back from HomeActivity
                                        // does not return to binding.
                                        Toast.makeText(AuthenticationActivity.this, "绑定成功", Toast.LENGTH_SHORT)
                                            .show();
                                        //进入主页
                                        Intent intent = new Intent(AuthenticationActivity.this, HomeActivity.class);
                                        startActivity(intent);
                                        finish();
                                        break;
                                case 3:
                                        Anim.stopAnim();
                                        // Restores the commit button's enabled state and normal
                                        // background after the failed attempt.
                                        btn_commitNew.setEnabled(true);
                                        btn_commitNew.setBackgroundResource(R.drawable.shape_login);
                                        //绑定失败
                                        showTips(bindMessage);
                                        break;
                        }
                }
        };

        /*
         * 定义一个倒计时的内部类
         */
        class TimeCount extends CountDownTimer {

                /**
                 * Called only from onCreate with a 30-second total and a 1-second interval.
                 */
                TimeCount(long millisInFuture, long countDownInterval) {
                        super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
                }

                /**
                 * Each tick shows whole seconds left, rounded down: 29500 ms shows "29s". The
                 * button stays disabled while the countdown runs.
                 */
                @SuppressLint("SetTextI18n") public void onTick(long millisUntilFinished) {
                        btn_getCode.setText(millisUntilFinished / 1000 + "s");
                        btn_getCode.setBackgroundColor(Color.parseColor(getString(R.string.colorF7)));
                        btn_getCode.setEnabled(false);
                }

                /**
                 * Also called directly by the code-field watcher after cancel, so it must only
                 * reset the button's text, color and enabled state.
                 */
                public void onFinish() {
                        btn_getCode.setText(R.string.getCode);
                        btn_getCode.setBackgroundColor(Color.parseColor(getString(R.string.colorsF1)));
                        btn_getCode.setEnabled(true);
                }
        }

        /* 禁止edittext输入表情 */
        InputFilter emojiFilter = new InputFilter() {
                // Matches any character in the listed code ranges, including surrogate pairs. The
                // case flags do not affect a pattern built only from character ranges.
                Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

                // Checks only the inserted text (source), not what the field already holds.
                @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        Matcher emojiMatcher = emoji.matcher(source);
                        // A single match anywhere in the inserted text rejects all of it, so
                        // pasted text that mixes plain characters with one matching character is
                        // dropped whole.
                        if (emojiMatcher.find()) {
                                ToastUtil.show(AuthenticationActivity.this, "不支持输入表情");
                                // Returning an empty string tells the framework to insert nothing;
                                // returning null keeps the source unchanged.
                                return "";
                        }
                        return null;
                }
        };

        /**
         * Shows the binding confirmation with a custom layout. Only the positive button leads on
         * to validation and the request.
         */
        public void showAlertDialog(final String title) throws Exception {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog is created before its view is set, so the button listeners can
                // capture alertDialog and dismiss it.
                final AlertDialog alertDialog = builder.create();

                View view = View.inflate(this, R.layout.dialog_show, null);
                TextView tv_title = view.findViewById(R.id.tv_dialogTitle);
                Button bt_negative = view.findViewById(R.id.btn_negative);
                Button bt_positive = view.findViewById(R.id.btn_positive);

                tv_title.setText(title);
                tv_title.setTextColor(Color.parseColor("#a0000000"));
                //确定
                bt_positive.setOnClickListener(v -> {
                        // Validation runs before dismissal; its tip dialogs appear over this one,
                        // which closes right after.
                        checkInputAndShowDialog();
                        alertDialog.dismiss();
                });
                //取消
                bt_negative.setOnClickListener(v -> alertDialog.dismiss());

                // The inflated view is attached with setView just before show.
                alertDialog.setView(view);
                alertDialog.show();
        }

        /**
         * 错误时提示框
         */
        private void showTips(String str) {
                // Shows a one-button dialog. Any exception, for example from showing a dialog on a
                // closing activity, is printed instead of crashing.
                try {
                        // Null or empty text shows nothing, so callers can pass message fields
                        // that were never filled.
                        if (str != null && str.length() > 0) {
                                new AlertDialog.Builder(AuthenticationActivity.this).setMessage(str)
                                    .setPositiveButton("确定", null)
                                    .create()
                                    .show();
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        @Override public void onBackPressed() {
                super.onBackPressed();
                // After the default back handling, clears the session as the return button does
                // and opens LoginActivity. finish keeps this screen from staying on the stack.
                pService.save("", "", "", "", "", "");
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
        }
}
