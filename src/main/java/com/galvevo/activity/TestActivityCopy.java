/*
 * Shows a student's exam items for one grade as two swipeable pages, filled by a chain of network
 * requests. onCreate reads the type id and token from preferences and the grade from the app's
 * user data, builds the views, and calls getCategoryId. That request stores the returned category
 * ids and titles and fetches the first category's items. getDataByCategoryId fetches the second
 * category only when exactly two came back, and initFragmentList turns listLijie and listMoni into
 * two FragmentPartCopy pages. Each callback compares the listLijie it captured with the current
 * field and drops its result if they differ, so picking another grade from the popup makes answers
 * to an earlier chain be ignored.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.entity.Kaoti;
import com.galvevo.fragment.FragmentPartCopy;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.Constants;
import com.galvevo.util.JSONParser;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.MyViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Handles its own clicks. The callback interface lets it receive the result of the storage
 * permission request made through Constants.
 */
public class TestActivityCopy extends FragmentActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private MyViewPager viewPager;
    private View view_background;
    private PopupWindow popupWindow;
    private RadioButton rb_partA, rb_partB;
    private String token;
    private TextView tv_grade;
    /**
     * Items whose category title is "历届真题" go to listLijie and "模拟试题" to listMoni. Both lists are
     * replaced at the start of each getCategoryId call, and that replaced listLijie is what
     * callbacks compare against to detect a newer chain.
     */
    private ArrayList<Kaoti> listLijie, listMoni;
    /**
     * Parallel arrays from the category list response: ids[i] and titles[i] come from the same
     * JSON element.
     */
    private String[] ids;
    private String[] titles;
    /**
     * When this is "3", initViews disables the grade picker.
     */
    private String currentTypeId;
    private String gradea;
    /**
     * The two pages shown by the pager, rebuilt by every initFragmentList call and read by
     * ViewpagerAdapter.
     */
    private ArrayList<Fragment> fragments;
    private LinearLayout ll_title;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to inflate the layout is only printed, so the later findViewById calls would
        // then return null and land in the catch below.
        try {
            setContentView(R.layout.activity_all);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(TestActivityCopy.this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // protectApp is called only while App.flag is -1.
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        CheckState.check99(TestActivityCopy.this, HomeActivity.token);
        // Any exception during setup closes every activity tracked by ManageUtil and opens the
        // login screen. For example, a missing "type" preference leaves currentTypeId null, and
        // initViews then throws NullPointerException on equals.
        try {
            App app = (App) this.getApplicationContext();
            PreferencesService preferencesService = new PreferencesService(this);
            this.currentTypeId = (String) preferencesService.getPreferences().get("type");
            this.token = (String) preferencesService.getPreferences().get("token");
            this.gradea = (String) app.getUserData().get("gradea");
            Constants.verifyStoragePermissions(this);  //数据写入SD卡
            Constants.createFileDirc();

            // initViews must come first because getCategoryId writes to tv_grade.
            initViews();
            getCategoryId(this, gradea, token);
        } catch (Exception e) {
            ManageUtil.finishAll();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

    }


    /**
     * 获取真题子栏目id
     */
    public void getCategoryId(Context context, String gradea, String token) {
        // Started here and stopped by the callbacks that end or abort the chain.
        Anim.startAnim(this);
        // Fresh list objects invalidate the chainData captured by callbacks still pending from a
        // previous grade, so their results are dropped.
        listLijie = new ArrayList<>();
        listMoni = new ArrayList<>();
        final ArrayList<Kaoti> chainData = listLijie;

        // Maps the grade label to the request's type code, defaulting to "2" for any label not in
        // the switch.
        String type = "2";
        switch (gradea) {
            case "高一":
                type = "0";
                break;
            case "高二":
                type = "1";
                break;
            case "高三":
                type = "2";
                break;
        }
        // Turns the code back into a label, so an unrecognized grade is shown as "高三". For
        // example, "高二" gives type "1" and label "高二".
        String grade = type.equals("0") ? "高一" : type.equals("1") ? "高二" : type.equals("2") ? "高三" : "高三";
        tv_grade.setText(grade);

        RequestParams requestParams = new RequestParams("https://edu.example/app/categoryList");
        requestParams.addBodyParameter("token", token);
        requestParams.addBodyParameter("type", type);
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            public void onSuccess(String result) {
                // Ignores a response belonging to a chain that a later grade choice has replaced.
                if (chainData != listLijie) return;
                try {
                    // nextValue reads only the first JSON value, which is enough to tell an array
                    // from an object before the full parse.
                    Object object = new JSONTokener(result).nextValue();
                    // Only a JSON array response is processed. Any other JSON value is reported
                    // like a failed request and stops the animation.
                    if (object instanceof JSONArray) {
                        JSONArray jsonArray = new JSONArray(result);
                        int len = jsonArray.length();
                        ids = new String[len];
                        titles = new String[len];

                        for (int i = 0; i < len; i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            // getString throws JSONException when id or title is absent, which the
                            // handler below reports as a network error.
                            String id = jsonObject.getString("id");
                            String title = jsonObject.getString("title");
                            ids[i] = id;
                            titles[i] = title;
                        }
                        //获取到categoryID之后请求该子栏目下的内容
                        if (len > 0) {
                            // Only the first category is fetched here; the second is fetched from
                            // that request's success callback.
                            getDataByCategoryId(ids[0], token, titles[0]);
                        } else {
                            // With no categories, both pages are built from the empty lists.
                            initFragmentList();
                            Anim.stopAnim();
                        }
                    } else {
                        ToastUtil.show(context, R.string.not_net);
                        Anim.stopAnim();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(context, R.string.not_net);
                    Anim.stopAnim();
                }
            }

            // Network failure on the category list shows the error toast without building pages.
            public void onError(Throwable ex, boolean isOnCallback) {
                if (chainData != listLijie) return;
                ToastUtil.show(context, R.string.not_net);
                Anim.stopAnim();
            }

            public void onCancelled(Callback.CancelledException cex) {
            }

            public void onFinished() {
            }
        });

    }

    /**
     * Fetches the items of the first category and either continues the chain with the second
     * category or ends it by building the pages.
     */
    private void getDataByCategoryId(String categoryId, final String token, final String title) {
        final ArrayList<Kaoti> chainData = listLijie;
        RequestParams params = new RequestParams("https://edu.example/app/kaoti3");
        // Both timeouts are 30 seconds, written in milliseconds.
        params.setAutoResume(true);
        params.setReadTimeout(30 * 1000);
        params.setConnectTimeout(30 * 1000);
        params.addBodyParameter("token", token);
        params.addBodyParameter("categoryid", categoryId);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (chainData != listLijie) return;
                try {
                    Object object = new JSONTokener(result).nextValue();
                    if (object instanceof JSONArray) {
                        JSONArray jsonArray = new JSONArray(result);
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            Kaoti kaoti = new Kaoti();
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            // The category title is passed into the parsed info along with each
                            // item's own fields.
                            kaoti.setStringInfo(JSONParser.parseStringInfo(obj, title));
                            kaoti.setPartA(JSONParser.parsePartA(obj));
                            kaoti.setPartB(JSONParser.parsePartB(obj));
                            kaoti.setPartC(JSONParser.parsePartC(obj));
                            kaoti.setFileInfo(JSONParser.parseFileInfo(obj));
                            kaoti.setHuiFang(JSONParser.parseHuiFang(obj));
                            kaoti.setFileSize(JSONParser.parseFileSize(obj));
                            // An item lands in a list only by its category title; a title matching
                            // neither case is parsed and then discarded.
                            switch (title) {
                                case "历届真题":
                                    listLijie.add(kaoti);
                                    break;
                                case "模拟试题":
                                    listMoni.add(kaoti);
                                    break;
                            }
                        }


                        // The chain continues only when exactly two categories exist. With one
                        // category, or with three or more, the pages are built now and only the
                        // first category's items are used.
                        if (ids.length == 2) {
                            String id = ids[1];
                            String title = titles[1];
                            getDataByCategoryId2(id, token, title);
                        } else {
                            initFragmentList();
                            Anim.stopAnim();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Anim.stopAnim();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure here also stops the animation without building pages.
                if (chainData != listLijie) return;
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

    /**
     * Fetches the second category and always ends the chain.
     */
    public void getDataByCategoryId2(String categoryId, final String token, final String title) {
        final ArrayList<Kaoti> chainData = listLijie;
        RequestParams params = new RequestParams("https://edu.example/app/kaoti3");
        params.setAutoResume(true);
        params.setReadTimeout(30 * 1000);
        params.setConnectTimeout(30 * 1000);
        params.addBodyParameter("token", token);
        params.addBodyParameter("categoryid", categoryId);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Same guard as the first request, against a chain that has been replaced.
                if (chainData != listLijie) return;
                try {
                    Object object = new JSONTokener(result).nextValue();
                    if (object instanceof JSONArray) {
                        JSONArray jsonArray = new JSONArray(result);
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            Kaoti kaoti = new Kaoti();
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            kaoti.setStringInfo(JSONParser.parseStringInfo(obj, title));
                            kaoti.setPartA(JSONParser.parsePartA(obj));
                            kaoti.setPartB(JSONParser.parsePartB(obj));
                            kaoti.setPartC(JSONParser.parsePartC(obj));
                            kaoti.setFileInfo(JSONParser.parseFileInfo(obj));
                            kaoti.setHuiFang(JSONParser.parseHuiFang(obj));
                            kaoti.setFileSize(JSONParser.parseFileSize(obj));
                            switch (title) {
                                case "历届真题":
                                    listLijie.add(kaoti);
                                    break;
                                case "模拟试题":
                                    listMoni.add(kaoti);
                                    break;
                            }
                        }
                        // Pages are built from both lists once the second category's items are
                        // added.
                        initFragmentList();
                        Anim.stopAnim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show(TestActivityCopy.this, R.string.not_net);
                    initFragmentList();
                    Anim.stopAnim();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (chainData != listLijie) return;
                ToastUtil.show(TestActivityCopy.this, R.string.not_net);
                initFragmentList();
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

    @SuppressLint("ClickableViewAccessibility")
    private void initFragmentList() {
        // Drops pages from a previous grade before building new ones.
        if (fragments != null && fragments.size() > 0) {
            viewPager.removeAllViews();
            fragments = null;
        }
        fragments = new ArrayList<>();

        // The label may have been changed by the grade popup, so gradea is refreshed from it
        // before being passed to the pages.
        gradea = tv_grade.getText().toString();

        // Page 0 gets listLijie and page 1 gets listMoni. Both receive the same token, grade, part
        // and page name.
        FragmentPartCopy fragmentA = new FragmentPartCopy();
        Bundle bundleA = new Bundle();
        bundleA.putSerializable("data", listLijie);
        bundleA.putString("token", token);
        bundleA.putString("grade", gradea);
        bundleA.putString("part", "soq");
        bundleA.putString("pageName", getClass().getSimpleName());
        fragmentA.setArguments(bundleA);

        FragmentPartCopy fragmentB = new FragmentPartCopy();
        Bundle bundleB = new Bundle();
        bundleB.putSerializable("data", listMoni);
        bundleB.putString("token", token);
        bundleB.putString("grade", gradea);
        bundleB.putString("part", "soq");
        bundleB.putString("pageName", getClass().getSimpleName());
        fragmentB.setArguments(bundleB);

        fragments.add(fragmentA);
        fragments.add(fragmentB);

        // A new adapter is set on each rebuild so the pager reads the new fragments list.
        ViewpagerAdapter myPagerAdapterView = new ViewpagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myPagerAdapterView);

        //若某一项为空，则只显示另一个，不能滑动
        Anim.stopAnim();
        // Picks which tabs show and whether swiping is allowed. For example, 3 past items and 0
        // mock items hide tab B, select page 0 and set isScroll false.
        int aSize = listLijie.size();
        int bSize = listMoni.size();

        if (aSize > 0 && bSize > 0) {
            rb_partA.setVisibility(View.VISIBLE);
            rb_partB.setVisibility(View.VISIBLE);
            rb_partA.setChecked(true);
            viewPager.setCurrentItem(0);
            viewPager.isScroll = true;

        } else if (aSize == 0 && bSize == 0 && tv_grade.getText().toString().equals("高三")) { //初始状态高三的时候两个都显示
            rb_partA.setVisibility(View.VISIBLE);
            rb_partB.setVisibility(View.VISIBLE);
            rb_partA.setChecked(true);
            viewPager.setCurrentItem(0);
            viewPager.isScroll = true;

        } else if (aSize == 0 && bSize > 0) {
            rb_partA.setVisibility(View.GONE);
            rb_partB.setVisibility(View.VISIBLE);
            rb_partB.setChecked(true);
            viewPager.setCurrentItem(1);
            viewPager.isScroll = false;

        } else if (bSize == 0 && aSize > 0) {
            rb_partB.setVisibility(View.GONE);
            rb_partA.setVisibility(View.VISIBLE);
            rb_partA.setChecked(true);
            viewPager.setCurrentItem(0);
            viewPager.isScroll = false;

        } else {
            rb_partA.setVisibility(View.GONE);
            rb_partB.setVisibility(View.VISIBLE);
            rb_partB.setChecked(true);
            viewPager.setCurrentItem(1);
            viewPager.isScroll = false;
        }
    }

    /**
     * Serves pages straight from the fragments field, so getCount is 2 after every
     * initFragmentList.
     */
    class ViewpagerAdapter extends FragmentStatePagerAdapter {
        private FragmentManager fm;

        ViewpagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment instantiateItem(ViewGroup container, int position) {
            // Explicitly shows each fragment the pager attaches. commitAllowingStateLoss lets this
            // run even after the activity's state has been saved.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fm.beginTransaction().show(fragment).commitAllowingStateLoss();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Hides the fragment at this position in the current list once the pager detaches it.
            super.destroyItem(container, position, object);
            Fragment fragment = fragments.get(position);
            fm.beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
    }


    /**
     * 初始化控件
     *
     * @throws Exception
     */
    private void initViews() throws Exception {
        RelativeLayout iv_returnPart = (RelativeLayout) findViewById(R.id.iv_returnPart);
        ImageView iv_tag = (ImageView) findViewById(R.id.iv_tag);
        RelativeLayout rl_grade = (RelativeLayout) findViewById(R.id.rl_grade);
        tv_grade = (TextView) findViewById(R.id.tv_grade);
        ll_title = (LinearLayout) findViewById(R.id.ll_title);
        view_background = findViewById(R.id.view_background);

        viewPager = (MyViewPager) findViewById(R.id.vp_part);
        rb_partA = (RadioButton) findViewById(R.id.rb_partA);
        rb_partB = (RadioButton) findViewById(R.id.rb_partB);

        rb_partA.setOnClickListener(this);
        rb_partB.setOnClickListener(this);
        iv_returnPart.setOnClickListener(this);
        rl_grade.setOnClickListener(this);
        view_background.setOnClickListener(this);
        // Type "3" locks the grade picker and hides its indicator image.
        if (currentTypeId.equals("3")) {
            rl_grade.setEnabled(false);
            iv_tag.setVisibility(View.GONE);
        }

        // Keeps the radio buttons in step with swipes; onClick does the reverse, moving the pager
        // when a radio button is tapped.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        rb_partA.setChecked(true);
                        break;
                    case 1:
                        rb_partB.setChecked(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_returnPart://返回
                finish();
                break;
            case R.id.rb_partA:
                viewPager.setCurrentItem(0);
                break;
            case R.id.rb_partB:
                viewPager.setCurrentItem(1);
                break;
            case R.id.rl_grade://选择年级
                // Tapping the grade bar toggles the popup, hiding the overlay when it closes.
                if (popupWindow != null && popupWindow.isShowing()) {
                    view_background.setVisibility(View.GONE);
                    popupWindow.dismiss();
                } else {
                    showSelectPopWindow();
                }
                break;
            case R.id.view_background:
                // Tapping the dimmed overlay hides it and closes the popup.
                view_background.setVisibility(View.VISIBLE);
                view_background.setVisibility(View.GONE);
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
        }
    }

    /**
     * 弹出年级选择框
     */
    private void showSelectPopWindow() {
        View view = View.inflate(this, R.layout.dialog_show_grade, null);
        // A new popup is built each time and replaces the field, which onClick and onDestroy use
        // to dismiss it.
        popupWindow = new PopupWindow(view,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        // Overrides the focusable true passed to the constructor.
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);

        Button btn_one = (Button) view.findViewById(R.id.btn_one);
        Button btn_two = (Button) view.findViewById(R.id.btn_two);
        Button btn_three = (Button) view.findViewById(R.id.btn_three);

        //当前年级的按钮不可选，其余按钮变灰色
        String name = tv_grade.getText().toString();
        // If the label matches no grade, flag stays -1 and the buttons keep their layout defaults.
        int flag = -1;
        switch (name) {
            case "高一":
                flag = 0;
                break;
            case "高二":
                flag = 1;
                break;
            case "高三":
                flag = 2;
                break;
        }
        // The current grade's button is disabled and the other two get the grey text color.
        switch (flag) {
            case 0:
                btn_one.setEnabled(false);
                btn_two.setEnabled(true);
                btn_three.setEnabled(true);
                btn_three.setTextColor(Color.parseColor("#9EA3A1"));
                btn_two.setTextColor(Color.parseColor("#9EA3A1"));
                break;
            case 1:
                btn_one.setEnabled(true);
                btn_two.setEnabled(false);
                btn_three.setEnabled(true);
                btn_three.setTextColor(Color.parseColor("#9EA3A1"));
                btn_one.setTextColor(Color.parseColor("#9EA3A1"));
                break;
            case 2:
                btn_one.setEnabled(true);
                btn_two.setEnabled(true);
                btn_three.setEnabled(false);
                btn_one.setTextColor(Color.parseColor("#9EA3A1"));
                btn_two.setTextColor(Color.parseColor("#9EA3A1"));
                break;
        }

        btn_one.setOnClickListener(v -> {
            // The label is set before the request so that initFragmentList later reads the chosen
            // grade back from it. getCategoryId then starts a new chain, replacing the lists.
            tv_grade.setText("高一");
            getCategoryId(this, "高一", token);
            popupWindow.dismiss();
            view_background.setVisibility(View.GONE);
        });

        btn_two.setOnClickListener(v -> {
            tv_grade.setText("高二");
            this.getCategoryId(this, "高二", token);
            popupWindow.dismiss();
            view_background.setVisibility(View.GONE);
        });

        btn_three.setOnClickListener(v -> {
            tv_grade.setText("高三");
            this.getCategoryId(this, "高三", token);
            popupWindow.dismiss();
            view_background.setVisibility(View.GONE);
        });

        // Drops the popup below the title bar.
        popupWindow.showAsDropDown(ll_title);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a popup still on screen so it is not left attached to the finished activity.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

}
