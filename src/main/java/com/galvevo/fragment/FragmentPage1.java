/*
 * Builds the home screen. On view creation it reads the stored user type and token, wires the
 * controls, and sends two xUtils POST requests: one for a ranking list with the user's own
 * standing, one for banner ads. The ranking callback fills a fresh list and the shared fields
 * status, message, pm and paiming, then posts a code to mHandler. The handler updates the rank
 * text, list adapter and refresh state: code 0 for data, code 1 to toast the message, code 2 to
 * close every activity and open login. The ad callback fills two parallel arrays read by the
 * looping pager adapter and its click listener, and a pull-to-refresh repeats both requests.
 */
package com.galvevo.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.activity.AllActivityCopy;
import com.galvevo.activity.CheckStudentsInfoActivity;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.PartActivityCopy;
import com.galvevo.activity.RankingActivity;
import com.galvevo.activity.StatisticsActivity;
import com.galvevo.activity.TestActivityCopy;
import com.galvevo.adapter.RankHomeAdapter;
import com.galvevo.entity.Ranking;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.PullToRefreshView;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.adapter.LoopPagerAdapter;

import io.github.rockerhieu.emojiconize.Emojiconize;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 首页面
 *
 * 在这里，请求排行和广告数据，并更新到UI界面上。
 */

public class FragmentPage1 extends Fragment implements View.OnClickListener,
        PullToRefreshView.OnRefreshListener {
    /**
     * The three entry images, whose drawables are set again in every onStart, open separate
     * activities from onClick.
     */
    private ImageView civ_part;

    private ImageView civ_test;

    private ImageView civ_pair;

    /**
     * 用来加载广告的viewpager
     */
    private RollPagerView viewPager;

    /**
     *下拉刷新控件
     */
    private PullToRefreshView refreshView;

    /**
     * Background image also reset in onStart.
     */
    private ImageView iv_processImg;

    /**
     * Shown and hidden together with the pager by setAdvAdapter.
     */
    private View view_adv;

    private ImageView iv_bac;

    private ListView lv_ranking;

    /**
     * Points at the list of the most recent ranking request; handler case 0 reads it.
     */
    private ArrayList<Ranking> Rankings;

    /**
     * Rebuilt on each code 0 message, over at most the first ten rankings.
     */
    private RankHomeAdapter adapter;

    private TextView tv_myRanking, tv_tips;

    private Button btn_score_thisWeek;

    /**
     * Made visible only when pm parses to a number above 100.
     */
    private ImageView iv_flag;

    /**
     * Set true by onRefresh after both requests start. It is cleared by handler cases 0 and 1, by
     * the parse catch and by onError, so a second pull is ignored while one is pending.
     */
    private boolean isRefreshing = false;

    /**
     * Overwritten in onCreateView from the stored "type" value; "2" changes the week button's
     * label and target.
     */
    private String typeId = "1";

    /**
     * Written by the ranking callback and read by handler case 0; each is empty when its key is
     * absent.
     */
    private String pm, paiming;

    /**
     * Status of the last ranking response; case 2 acts only when it is still "99".
     */
    private String status = "";

    /**
     * Text toasted by handler case 1.
     */
    private String message;

    private PreferencesService mService;

    /**
     * Parallel arrays of equal length, indexed by pager position; both stay null until the first
     * ad response parses.
     */
    private String[] advImages, advUrls;

    /**
     * Kept in a field so onDestroy can dismiss it if it is still showing.
     */
    private Dialog dialog;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        // Example: pm "150" shows the flag and the text "99"; pm "7" shows "7" and
                        // hides the flag. An empty pm throws NumberFormatException, which jumps to
                        // the catch below.
                        if (Integer.parseInt(pm) > 100) {
                            iv_flag.setVisibility(View.VISIBLE);
                            tv_myRanking.setText("99");
                        } else {
                            tv_myRanking.setText(pm);
                            iv_flag.setVisibility(View.INVISIBLE);
                        }
                        tv_tips.setText(paiming + "!");
                        try {
                            ArrayList<Ranking> rankingss = new ArrayList<Ranking>();
                            // Example: 25 rankings give a copy of entries 0 to 9; 10 or fewer use
                            // the list itself.
                            if (Rankings.size() > 10) {
                                for (int i = 0; i < 10; i++) {
                                    rankingss.add(Rankings.get(i));
                                }
                                adapter = new RankHomeAdapter(getActivity(),
                                                rankingss, lv_ranking);
                            } else {
                                adapter = new RankHomeAdapter(getActivity(),
                                                Rankings, lv_ranking);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // If building the adapter threw, the previous adapter is set again, or
                        // null on the first load.
                        lv_ranking.setAdapter(adapter);
                        isRefreshing = false;
                        // Runs on the first load as well as after a pull, not only when
                        // isRefreshing is true.
                        refreshView.onRefreshComplete();
                        break;
                    case 1:
                        ToastUtil.show(getActivity(), message);
                        if (isRefreshing) {
                            isRefreshing = false;
                            refreshView.onRefreshComplete();
                        }
                        break;
                    case 2:
                        if (status.equals("99")) {
                            ManageUtil.finishAll();
                            Intent intent = new Intent(getActivity(),
                                    LoginActivity.class);
                            startActivity(intent);
                        }
                        break;
                }
            } catch (NumberFormatException e) {
                isRefreshing = false;
                refreshView.onRefreshComplete();
            }
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_page1, null);

        Emojiconize.view(view).go();
        mService = new PreferencesService(getActivity());
        // The phone tips flag lives in its own preferences file, separate from PreferencesService.
        SharedPreferences preferences = getActivity().getSharedPreferences(
                "com.galvevo.guide", Context.MODE_PRIVATE);
        // 是否需要显示手机提示弹窗
        boolean isFirst = preferences.getBoolean("isPhoneTips", true);
        typeId = (String) mService.getPreferences().get("type");
        // A failure anywhere in setup is printed and the view is still returned. The tips flag is
        // cleared only after showPhoneTips returns, so the dialog appears on later starts until
        // that succeeds.
        try {
            initViews(view);
            requestData();
            loadAdv();
            if (isFirst) {
                showPhoneTips();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isPhoneTips", false).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return view;
    }

    /**
     * 显示弹窗
     */
    protected void showPhoneTips() {
        // A transparent window background leaves only the layout content visible; the dialog
        // closes by the cancel image, by back or by a touch outside.
        dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_show_phone);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        ImageView iv_cancel = (ImageView)dialog.findViewById(R.id.iv_updateCancel);

        iv_cancel.setOnClickListener((v) -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the fragment becomes visible, not only after the view is created.
        civ_part.setImageResource(R.drawable.btn_01);
        civ_test.setImageResource(R.drawable.btn_02);
        civ_pair.setImageResource(R.drawable.btn_03);
        iv_processImg.setImageResource(R.drawable.ranking_bg);
        iv_bac.setBackgroundResource(R.drawable.rank_line);
    }

    private void requestData() throws Exception {
        // Each request gets a fresh list, which only its own response fills. The adapter built in
        // the handler wraps the latest request's list.
        final ArrayList<Ranking> list = new ArrayList<Ranking>();
        Rankings = list;

        RequestParams params = new RequestParams("https://edu.example/app/pmyxIndex");
        params.addBodyParameter("token",
                (String) mService.getPreferences().get("token"));
        // The type sent is always "1", whatever typeId holds.
        params.addBodyParameter("type", "1");
        x.http().post(params, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    status = jsonObj.has("status") ? jsonObj.getString("status")
                            : "";
                    message = jsonObj.has("message") ? jsonObj
                            .getString("message") : "";
                    // Status "99" skips parsing, so the fresh list stays empty and only code 2 is
                    // sent.
                    if (status.equals("99")) {
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    } else {
                        pm = jsonObj.has("pm") ? jsonObj.getString("pm") : "";
                        paiming = jsonObj.has("paiming") ? jsonObj
                                .getString("paiming") : "";
                        // Throws when "users" is absent, which routes to code 1 with the message
                        // already read from this response.
                        JSONArray jsonArray = jsonObj.getJSONArray("users");
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject obj = (JSONObject) jsonArray
                                    .get(i);
                            Ranking data = new Ranking();
                            // The first entry gets type 0 and every other entry type 1; the rank
                            // stored is the zero-based array index.
                            if (i == 0) {
                                data.setType(0);
                            } else {
                                data.setType(1);
                            }
                            data.setRank(i);
                            data.setImage(obj.has("image") ? obj
                                    .getString("image") : "");
                            data.setSchoolName(obj.has("school") ? obj
                                    .getString("school") : "");
                            // Prefers nickName, falls back to username, then to an empty string.
                            data.setNicName(obj.has("nickName") ? obj
                                    .getString("nickName")
                                    : obj.has("username") ? obj
                                    .getString("username") : "");
                            data.setScore(obj.has("total") ? obj
                                    .getString("total") : "");
                            list.add(data);
                        }
                        Message msg = new Message();
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // When the body is not valid JSON, status and message keep their earlier
                    // values, so the toast repeats the last message.
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a network failure it toasts directly, clears the refresh state and stops the
                // shared animation without going through mHandler.
                ToastUtil.show(getActivity(), R.string.not_net);
                if(isRefreshing){
                    isRefreshing = false;
                    refreshView.onRefreshComplete();
                }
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

    private void loadAdv() {
        RequestParams params = new RequestParams("https://edu.example/app/showad");
        params.addBodyParameter("token",
                (String) mService.getPreferences().get("token"));
        x.http().post(params, new CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.has("status") ? jsonObject
                            .getString("status") : "";
                    String data = jsonObject.has("data") ? jsonObject
                            .getString("data") : "";
                    // Only status "0" parses the "data" string as a JSON array; any other status
                    // empties both arrays, which hides the pager.
                    if (status.equals("0")) {
                        JSONArray jsonArray = new JSONArray(data);
                        int len = jsonArray.length();
                        advUrls = new String[len];
                        advImages = new String[len];
                        // Example: two entries give arrays of length 2. An entry without "url"
                        // stores an empty string, which requestExport ignores.
                        for (int i = 0; i < len; i++) {
                            JSONObject object = (JSONObject) jsonArray.get(i);
                            String image = object.has("image") ? object.getString("image")
                                    : "";
                            String s = object.has("url") ? object.getString("url") : "";
                            advUrls[i] = s;
                            advImages[i] = image;
                        }
                    } else {
                        advUrls = new String[0];
                        advImages = new String[0];
                    }
                    // Reached only when parsing succeeded; a JSONException leaves the earlier
                    // arrays and pager as they were.
                    setAdvAdapter();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network failures of the ad request are ignored, so the pager keeps its current
            // state.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void setAdvAdapter() {
        // Shows the pager only when there is at least one ad; advUrls is null before any
        // successful response.
        if (advUrls != null && advUrls.length > 0) {
            viewPager.setVisibility(View.VISIBLE);
            view_adv.setVisibility(View.VISIBLE);
            // A new adapter is set on each response so the pager picks up the newly assigned
            // arrays.
            viewPager
                    .setAdapter(new TestLoopAdapter(viewPager));
        } else {
            viewPager.setVisibility(View.GONE);
            view_adv.setVisibility(View.GONE);
        }
    }

    private void initViews(View view) throws Exception {

        refreshView = (PullToRefreshView) view.findViewById(R.id.sv_sv);
        civ_part = (ImageView) view.findViewById(R.id.civ_part);
        civ_test = (ImageView) view.findViewById(R.id.civ_test);
        civ_pair = (ImageView) view.findViewById(R.id.civ_pair);
        viewPager = (RollPagerView) view.findViewById(R.id.vp_adv);
        iv_processImg = (ImageView) view.findViewById(R.id.iv_processImg);
        view_adv = view.findViewById(R.id.view_adv);
        iv_bac = (ImageView) view.findViewById(R.id.iv_bac);
        lv_ranking = (ListView) view.findViewById(R.id.lv_ranking_home);
        TextView tv_checkMore = (TextView) view
                .findViewById(R.id.tv_check_more);
        btn_score_thisWeek = (Button) view
                .findViewById(R.id.btn_checkThisWeek);
        tv_myRanking = (TextView) view.findViewById(R.id.tv_myRanking_today);
        iv_flag = (ImageView) view.findViewById(R.id.iv_flag_today);
        tv_tips = (TextView) view.findViewById(R.id.tv_planRec_today);

        civ_part.setOnClickListener(this);
        civ_test.setOnClickListener(this);
        civ_pair.setOnClickListener(this);
        tv_checkMore.setOnClickListener(this);
        btn_score_thisWeek.setOnClickListener(this);

        // The position indexes advUrls, which was filled in step with advImages, so the tapped
        // page and the opened link match.
        viewPager.setOnItemClickListener((int position) -> {
            requestExport(advUrls[position]);
        });
        refreshView.setOnRefreshListener(this);

        // Changes only the label; onClick checks typeId again to choose the target.
        if (typeId.equals("2")) {
            btn_score_thisWeek.setText("查看学生");
        }
    }

    private void requestExport(String advUrl) {
        // A null or empty link does nothing; otherwise ACTION_VIEW lets the system pick an app for
        // the URI.
        if (advUrl == null || advUrl.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(advUrl);
        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_part:
                Intent inPart = new Intent(getActivity(), PartActivityCopy.class);
                startActivity(inPart);
                break;
            case R.id.civ_test:
                Intent inTest = new Intent(getActivity(), AllActivityCopy.class);
                startActivity(inTest);
                break;
            case R.id.civ_pair:
                Intent inPair = new Intent(getActivity(), TestActivityCopy.class);
                startActivity(inPair);
                break;
            case R.id.tv_check_more:
                Intent inRanking = new Intent(getActivity(), RankingActivity.class);
                startActivity(inRanking);
                break;
            // Type "2" opens CheckStudentsInfoActivity; any other type opens StatisticsActivity.
            case R.id.btn_checkThisWeek:
                if (typeId.equals("2")) {
                    Intent inVoice = new Intent(getActivity(), CheckStudentsInfoActivity.class);
                    startActivity(inVoice);
                } else {
                    Intent inCount = new Intent(getActivity(), StatisticsActivity.class);
                    startActivity(inCount);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        try {
            // Both requests start before the flag is set. If requestData throws, the flag stays
            // false and the next pull tries again.
            if (!isRefreshing) {
                requestData();
                loadAdv();
                isRefreshing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loops the ad images; getRealCount gives the true page count, from which the pager computes
     * looping positions.
     */
    private class TestLoopAdapter extends LoopPagerAdapter {

        TestLoopAdapter(RollPagerView viewPager) {
            super(viewPager);
        }

        @Override
        public View getView(ViewGroup container, int position) {
            ImageView view = new ImageView(container.getContext());
            // The image loads asynchronously from the URL at this position into a new ImageView
            // built for each page.
            x.image().bind(view, advImages[position]);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public int getRealCount() {
            return advImages.length;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing before its activity goes away avoids a
        // leaked-window error.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

}
