/*
 * Shows past-paper and mock exam items for a chosen school grade in a three-page pager, with one
 * page per exam part. On start it reads the stored type and token and the user's grade, then
 * chains POST requests: first the category list for the grade, then the items of the first
 * category, and then the items of the second category when exactly two come back. Parsed items are
 * sorted into listData or listMoni by category title, merged, and handed to three FragmentPartCopy
 * pages that differ only in their "part" argument. Picking another grade in the drop-down popup
 * restarts the chain. Callbacks from an earlier chain are dropped by comparing the list they
 * captured with the current listData.
 */
package com.galvevo.activity;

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
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.FileSize;
import com.galvevo.entity.HuiFang;
import com.galvevo.entity.Kaoti;
import com.galvevo.entity.PartA;
import com.galvevo.entity.PartB;
import com.galvevo.entity.PartC;
import com.galvevo.entity.StringInfo;
import com.galvevo.fragment.FragmentPartCopy;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.Constants;
import com.galvevo.util.JSONParser;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Radio buttons and the pager stay in step both ways: a button click sets the page, and a page
 * change checks the matching button.
 */
public class PartActivityCopy extends FragmentActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback{
    private ViewPager viewPager;
    private RadioButton rb_partA;
    private RadioButton rb_partB;
    private RadioButton rb_partC;
    /**
     * The three page fragments, rebuilt by initFragmentList; the adapter reads this field on every
     * call, so it must be filled before an adapter is set.
     */
    private ArrayList <Fragment> fragments;
    /**
     * Grade label such as 高一; first read from user data, later overwritten from tv_grade each time
     * the pages are built.
     */
    private String gradea;
    private PopupWindow popupWindow;
    /**
     * Stored "type" preference; the value "3" locks the grade selector in initViews, and a missing
     * value makes initViews throw so onCreate sends the user to login.
     */
    private String currentTypeId;
    private TextView tv_grade;
    /**
     * Category ids and titles from the latest category response, matched by index; only indices 0
     * and 1 are ever requested.
     */
    private String[] ids;
    private String[] titles;
    private String token;
    private LinearLayout ll_title;
    private View view_background;
    /**
     * Items from the 历届真题 category; its object identity also marks the current request chain,
     * since getCategoryId swaps in a new list each time.
     */
    private ArrayList <Kaoti> listData;
    /**
     * Items from the 模拟试题 category, appended to listData before the pages are built.
     */
    private ArrayList <Kaoti> listMoni;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // A layout failure is only logged here; the first listener call in initViews then
            // throws on a missing view, and the outer catch sends the user to login.
            setContentView(R.layout.activity_part);
        }catch (Exception e){
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this,R.color.colorMain);
        ManageUtil.addActivity(PartActivityCopy.this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(App.flag ==-1){
            ManageUtil.protectApp(this);
        }
        CheckState.check99(PartActivityCopy.this,HomeActivity.token);
        // Any exception from the preference reads through the start of the first request ends all
        // tracked activities and opens login instead. Examples are a missing "type", a non-String
        // value, or a null grade reaching the switch.
        try {
            App app = (App) getApplicationContext();
            PreferencesService service = new PreferencesService(this);
            currentTypeId = (String) service.getPreferences().get("type");
            token = (String) service.getPreferences().get("token");
            gradea = (String) app.getUserData().get("gradea");

            // Permission and directory setup happen before initViews, which also creates the
            // records folder.
            Constants.verifyStoragePermissions(PartActivityCopy.this);
            Constants.createFileDirc();

            initViews();
            //请求数据
            getCategoryId(PartActivityCopy.this, gradea, token);
        } catch (Exception e) {
            ManageUtil.finishAll();
            Intent intentLogin = new Intent(PartActivityCopy.this, LoginActivity.class);
            startActivity(intentLogin);
        }
    }

    /**
     * Restarts the loading chain for one grade: it shows the spinner, replaces both result lists,
     * sends the grade code and leaves the rest to the callbacks. Grade text outside the three
     * cases falls back to code "2"; a null grade throws from the String switch.
     */
    public void getCategoryId(final Context context, final String grade, final String token) {
        Anim.startAnim(PartActivityCopy.this);
        // New list objects mark a new chain. If the user picks 高一 and then quickly 高二, the late 高一
        // response holds an old chainData that no longer equals listData, so it returns at once.
        listData = new ArrayList<>();
        listMoni = new ArrayList<>();
        final ArrayList<Kaoti> chainData = listData;
        String type = "2";
        switch (grade) {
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
        // The label is rebuilt from the code, so grade text outside the three cases is shown as
        // 高三, matching the fallback code "2".
        String zTitle;
        if(type.equals("0")){
             zTitle = "高一";
        }else if(type.equals("1")){
            zTitle = "高二";
        }else if(type.equals("2")){
             zTitle = "高三";
        }else{
             zTitle = "高三";
        }
        tv_grade.setText(zTitle);

        RequestParams params = new RequestParams("https://api.example/app/categoryList");
        // The form body carries only the token and the grade code.
        params.addBodyParameter("token", token);
        params.addBodyParameter("type",type);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (chainData != listData) return;
                JSONObject item = null;
                try {
                    // Only a top-level JSON array is handled; any other response value leaves this
                    // callback with no further action.
                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONArray) {
                        JSONArray array = new JSONArray(result);
                        int length = array.length();
                        // Both arrays are replaced in full, so they always describe the latest
                        // category response of the current chain.
                        ids = new String[length];
                        titles = new String[length];
                        for (int i = 0; i < length; i++) {
                            item = (JSONObject) array.get(i);
                            String id = item.getString("id");
                            String title = item.getString("title");
                            ids[i] = id;
                            titles[i] = title;
                        }
                        //默认获取第一个类别
                        getDataByCategoryId(ids[0], token,titles[0]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed category response shows the network toast and stops the spinner,
                    // and no pages are built.
                    ToastUtil.show(context, R.string.not_net);
                    Anim.stopAnim();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Stale failures are ignored too, so an old chain cannot stop the spinner of a
                // newer one.
                if (chainData != listData) return;
                ToastUtil.show(context, R.string.not_net);
                Anim.stopAnim();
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
     * Loads the items of the first category. Depending on how many categories came back, it either
     * chains to the second category or builds the pages.
     */
    private void getDataByCategoryId(String id, String token,final String cTtile) {
        final ArrayList<Kaoti> chainData = listData;
        RequestParams params2 = new RequestParams("https://api.example/app/kaoti3");
        // Both timeouts are 30000 ms; the same settings are repeated in getDataByCategoryId2.
        params2.setAutoResume(true);
        params2.setReadTimeout(30000);
        params2.setConnectTimeout(30000);
        params2.addBodyParameter("token",token);
        params2.addBodyParameter("categoryid",id);

        x.http().post(params2, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (chainData != listData) return;
                JSONObject item = null;
                try {
                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONArray) {
                        JSONArray array = new JSONArray(result);
                        int length = array.length();
                        // Each array element becomes one Kaoti holding every parsed section.
                        // cTtile is passed to parseStringInfo as well as used to choose the target
                        // list.
                        for (int i = 0; i < length; i++) {
                            Kaoti kaoti = new Kaoti();
                            item = (JSONObject) array.get(i);
                            StringInfo stringInfo = JSONParser.parseStringInfo(item, cTtile);
                            kaoti.setStringInfo(stringInfo);
                            PartA partA = JSONParser.parsePartA(item);
                            kaoti.setPartA(partA);
                            PartB partB = JSONParser.parsePartB(item);
                            kaoti.setPartB(partB);
                            PartC partC = JSONParser.parsePartC(item);
                            kaoti.setPartC(partC);

                            FileInfo fileInfo = JSONParser.parseFileInfo(item);
                            kaoti.setFileInfo(fileInfo);
                            HuiFang huiFang = JSONParser.parseHuiFang(item);
                            kaoti.setHuiFang(huiFang);

                            FileSize fileSize = JSONParser.parseFileSize(item);
                            kaoti.setFileSize(fileSize);
                            // 历届真题 items go to listData and 模拟试题 items go to listMoni; items under
                            // any other title are parsed but kept nowhere.
                            switch (cTtile){
                                case "历届真题":
                                    listData.add(kaoti);
                                    break;
                                case "模拟试题":
                                    listMoni.add(kaoti);
                                    break;

                            }

                        }
                        // Only a count of exactly two triggers the second request; with one or
                        // three categories the pages are built from the first category alone.
                        if (ids.length == 2) {
                            //再请求第二个类别
                            String id = ids[1];
                            String title = titles[1];
                            getDataByCategoryId2(id, token,title);
                        } else {
                            initFragmentList();
                            Anim.stopAnim();

                        }
                    }
                } catch (Exception e) {
                    // Any failure here, including a cast of a non-object element, only stops the
                    // spinner; no pages are built and no toast is shown.
                    e.printStackTrace();
                    Anim.stopAnim();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure on this request stops the spinner without the toast the
                // category request shows.
                if (chainData != listData) return;
                Anim.stopAnim();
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
     * Runs the same request and parsing as getDataByCategoryId for the second category. It builds
     * the pages whether it succeeds or fails, so items gathered from the first category still
     * appear.
     */
    public void getDataByCategoryId2(String id, String token,final String cTtile) {
        final ArrayList<Kaoti> chainData = listData;
        RequestParams params2 = new RequestParams("https://api.example/app/kaoti3");
        params2.setAutoResume(true);
        params2.setReadTimeout(30000);
        params2.setConnectTimeout(30000);
        params2.addBodyParameter("token",token);
        params2.addBodyParameter("categoryid",id);

        x.http().post(params2, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (chainData != listData) return;
                JSONObject item = null;
                try {
                    Object json = new JSONTokener(result).nextValue();
                    if (json instanceof JSONArray) {
                        JSONArray array = new JSONArray(result);
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            Kaoti kaoti = new Kaoti();
                            item = (JSONObject) array.get(i);
                            StringInfo stringInfo = JSONParser.parseStringInfo(item, cTtile);
                            kaoti.setStringInfo(stringInfo);
                            PartA partA = JSONParser.parsePartA(item);
                            kaoti.setPartA(partA);
                            PartB partB = JSONParser.parsePartB(item);
                            kaoti.setPartB(partB);
                            PartC partC = JSONParser.parsePartC(item);
                            kaoti.setPartC(partC);

                            FileInfo fileInfo = JSONParser.parseFileInfo(item);
                            kaoti.setFileInfo(fileInfo);
                            HuiFang huiFang = JSONParser.parseHuiFang(item);
                            kaoti.setHuiFang(huiFang);

                            FileSize fileSize = JSONParser.parseFileSize(item);
                            kaoti.setFileSize(fileSize);

                            switch (cTtile){
                                case "历届真题":
                                    listData.add(kaoti);
                                    break;
                                case "模拟试题":
                                    listMoni.add(kaoti);
                                    break;

                            }
                        }
                        initFragmentList();
                        Anim.stopAnim();
                    }
                } catch (Exception e) {
                    // On a parse failure the toast is shown and pages are built from what was
                    // gathered so far; items added before the failing element stay in the lists.
                    e.printStackTrace();
                    ToastUtil.show(PartActivityCopy.this, R.string.not_net);
                    initFragmentList();
                    Anim.stopAnim();

                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (chainData != listData) return;
                ToastUtil.show(PartActivityCopy.this, R.string.not_net);
                // Network failure still builds the pages from the first category's items.
                initFragmentList();
                Anim.stopAnim();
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
     * Merges the two lists and builds three pages over the merged list, then selects the first
     * page.
     */
    private void initFragmentList() {
        int sizes = listMoni.size();

        // Mock items go after past-paper items. With 3 past and 2 mock items, listData ends with 5
        // entries: indices 0 to 2 are past papers and 3 to 4 are mocks. listMoni is not cleared
        // here; getCategoryId supplies fresh lists before each chain.
        for(int i = 0;i<sizes;i++){
            listData.add(listMoni.get(i));
        }

        // Pages from an earlier grade are removed from the pager before the fragment list is
        // replaced.
        if(fragments!=null&&fragments.size()>0){
            viewPager.removeAllViews();
            fragments = null;
        }
        fragments = new ArrayList<>();
        // gradea follows the label, which the popup buttons set before reloading.
        gradea = tv_grade.getText().toString();
        Fragment fragmentA = new FragmentPartCopy();
        Bundle bundleA = new Bundle();
        // All three pages get the same list, token and grade; only "part" differs, which selects
        // the section each FragmentPartCopy shows.
        bundleA.putSerializable("data",listData );
        bundleA.putString("token", token);
        bundleA.putString("grade", gradea);
        bundleA.putString("part", "partA");
        bundleA.putString("pageName", "PartActivityCopy");

        fragmentA.setArguments(bundleA);


        Fragment fragmentB = new FragmentPartCopy();
        Bundle bundleB = new Bundle();
        bundleB.putSerializable("data", listData);
        bundleB.putString("token", token);
        bundleB.putString("grade",gradea);
        bundleB.putString("part", "partB");
        bundleB.putString("pageName", "PartActivityCopy");
        fragmentB.setArguments(bundleB);

        Fragment fragmentC = new FragmentPartCopy();
        Bundle bundleC = new Bundle();
        bundleC.putSerializable("data",listData);
        bundleC.putString("token", token);
        bundleC.putString("grade",gradea);
        bundleC.putString("part", "partC");
        bundleC.putString("pageName", "PartActivityCopy");

        fragmentC.setArguments(bundleC);

        // These positions match the radio button order and the cases in onPageSelected and
        // onClick.
        fragments.add(0, fragmentA);
        fragments.add(1, fragmentB);
        fragments.add(2, fragmentC);
        // A new adapter is set on every build so the pager drops references to the old fragments.
        ViewpagerAdapter myPagerAdapterView = new ViewpagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myPagerAdapterView);
        Anim.stopAnim();
        rb_partA.setChecked(true);
        viewPager.setCurrentItem(0);
    }

    /**
     * Binds views and listeners. Failures propagate to onCreate's catch, including a null
     * currentTypeId at the "3" check.
     */
    private void initViews()throws Exception {
        //生成文件存储路径
        File file = new File(Constants.RECORDS_FILE_PATH);
        // An existing folder is left alone; a failed mkdirs is not detected here.
        if (!file.exists()) {
            try {
                file.mkdirs();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RelativeLayout iv_returnPart = (RelativeLayout) findViewById(R.id.iv_returnPart);
        RelativeLayout rl_grade = (RelativeLayout) findViewById(R.id.rl_grade);
        tv_grade = (TextView) findViewById(R.id.tv_grade);
        ll_title = (LinearLayout) findViewById(R.id.ll_title);
        view_background = findViewById(R.id.view_background);
        ImageView iv_tag = (ImageView) findViewById(R.id.iv_tag);
        viewPager = (ViewPager) findViewById(R.id.vp_part);
        rb_partA = (RadioButton) findViewById(R.id.rb_partA);
        rb_partB = (RadioButton) findViewById(R.id.rb_partB);
        rb_partC = (RadioButton) findViewById(R.id.rb_partC);
        rb_partA.setOnClickListener(this);
        rb_partB.setOnClickListener(this);
        rb_partC.setOnClickListener(this);

        iv_returnPart.setOnClickListener(this);
        rl_grade.setOnClickListener(this);
        view_background.setOnClickListener(this);


        // Type "3" disables grade switching and hides the drop-down icon.
        if (currentTypeId.equals("3")) {
            rl_grade.setEnabled(false);
            iv_tag.setVisibility(View.GONE);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 to 2 exist, matching the three fragments.
                switch (position) {
                    case 0:
                        rb_partA.setChecked(true);
                        break;
                    case 1:
                        rb_partB.setChecked(true);
                        break;
                    case 2:
                        rb_partC.setChecked(true);
                        break;


                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_returnPart:
                finish();
                break;
            case R.id.rb_partA:
                viewPager.setCurrentItem(0);
                break;

            case R.id.rb_partB:
                viewPager.setCurrentItem(1);
                break;

            case R.id.rb_partC:
                viewPager.setCurrentItem(2);
                break;
            // The backdrop is shown first and hidden again if the popup was already open, so the
            // grade row toggles the popup and the backdrop together.
            case R.id.rl_grade:
                view_background.setVisibility(View.VISIBLE);
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    view_background.setVisibility(View.GONE);
                } else {
                    showSelectPopWindow();
                }
                break;
            case R.id.view_background:
                // Tapping the backdrop hides it and closes any open popup.
                view_background.setVisibility(View.GONE);
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
        }
    }

    /**
     * Builds a fresh popup below the title bar each time. The current grade's button is disabled,
     * and the other two get a grey text color.
     */
    private void showSelectPopWindow() {
        View contentView = View.inflate(this, R.layout.dialog_show_grade, null);
        // The constructor requests focus, and setFocusable(false) turns it off again before the
        // popup is shown; outside touches stay enabled.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);

        Button btn_one = (Button) contentView.findViewById(R.id.btn_one);
        Button btn_two = (Button) contentView.findViewById(R.id.btn_two);
        Button btn_three = (Button) contentView.findViewById(R.id.btn_three);
        // index stays -1 when the label holds none of the three grades, so every button keeps its
        // default state.
        int index = -1;
        String name = tv_grade.getText().toString();
        switch (name) {
            case "高一":
                index = 0;
                break;

            case "高二":
                index = 1;
                break;

            case "高三":
                index = 2;
                break;
        }
        switch (index) {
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

        // Each grade button sets the label first and then restarts the chain with that grade;
        // initFragmentList later copies the label into gradea.
        btn_one.setOnClickListener(v -> {
            tv_grade.setText("高一");
            getCategoryId(PartActivityCopy.this, "高一", token);
            popupWindow.dismiss();
            view_background.setVisibility(View.GONE);
        });
        btn_two.setOnClickListener(v -> {
            tv_grade.setText("高二");
            getCategoryId(PartActivityCopy.this, "高二", token);
            popupWindow.dismiss();
            view_background.setVisibility(View.GONE);
        });
        btn_three.setOnClickListener(v -> {
            tv_grade.setText("高三");
            getCategoryId(PartActivityCopy.this, "高三", token);
            popupWindow.dismiss();
            view_background.setVisibility(View.GONE);
        });
        popupWindow.showAsDropDown(ll_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() runs after the default back handling.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An open popup is dismissed when the activity is destroyed, so its window does not
        // outlive the activity.
        if(popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Serves the prebuilt fragments by position and never creates them, so fragments must hold
     * three entries before setAdapter.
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
            // After the base class adds or reattaches the fragment, the fragment is also shown,
            // which undoes the hide in destroyItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fm.beginTransaction().show(fragment).commitAllowingStateLoss();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The fragment is looked up in the current list by position rather than taken from
            // object. commitAllowingStateLoss lets this hide and the show in instantiateItem
            // commit even after state has been saved.
            Fragment fragment = fragments.get(position);
            fm.beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
    }
}
