/*
 * Shows a class's results in two views: line charts of daily part A, B, C and total averages plus
 * daily student counts over a chosen date range, and a student ranking list for one chosen day.
 * onCreate reads the grade, class and class size from the Intent and the token from preferences,
 * fills the range text views and requests chart data at once. Date picks either rewrite a range
 * text view and reload the charts, or set `date` and reload the ranking. Ranking rows are parsed
 * in the HTTP callback, stored in `infos`, and shown when message 0 reaches mHandler, which
 * rebuilds the adapter. onClick switches between the two views by toggling visibility, and the
 * ranking tab flips the sort order on every tap.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;
import cn.qqtheme.framework.util.ConvertUtils;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.StudentsRankingAdapter;
import com.galvevo.entity.StudentsInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.RefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CheckTheClassInfoActivity extends Activity implements View.OnClickListener {

    private ImageView iv_date, iv_sort;
    private TextView tv_partA, tv_partAll, tv_partB, tv_partC, tv_endTime, tv_startTime;
    private TextView tv_timeScore, tv_byScore;
    private LineChart lct_partAll, lineChartStudents, lct_partA, lct_partB, lct_partC;
    private ScrollView sv_chart;
    private View view_lineX;
    private RefreshListView lv_classInfo;
    private StudentsRankingAdapter adapter;
    private List<StudentsInfo> infos;
    private LinearLayout ll_nodata, ll_dataSelect;
    /**
     * `date` is the ranking day as yyyyMMdd with no dashes, or empty until a day is picked;
     * `banji` may lose a leading "无" inside requestClassData and keeps that change; `mark` ("1" or
     * "2") is the ranking sort order sent to the server.
     */
    private String date = "", nianji = "", banji = "", mark = "1";
    /**
     * Tracks which sort order the next tap on tv_byScore requests: false gives mark "1" with the
     * down icon, true gives mark "2" with the up icon, and each tap flips it.
     */
    private boolean isScore = false;
    private Map mapUser;
    private String token;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Period averages from the chart response, kept as the server's strings and set to "0" when a
     * key is missing.
     */
    private String partaAvg, partbAvg, partcAvg, partAllAvg;
    /**
     * Class size from the Intent (100 if the extra is absent); it sets the y-axis maximum of the
     * student-count chart only when it is positive.
     */
    private float classNum = 0;
    /**
     * Base chart width in pixels, 92% of the screen width; it must be set before setXYstyle runs,
     * because every chart width is derived from it.
     */
    private int widthWindowlineChart = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_check_the_class_info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        // 设置竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        //获取屏幕宽度，画图控件宽度为屏幕的92%
        setViewHight();
        // The application object holds the user map; its "school" entry is later sent with the
        // ranking request.
        App app = (App) getApplicationContext();
        CheckState.check99(this, HomeActivity.token);
        mapUser = app.getUserData();
        PreferencesService pService = new PreferencesService(this);
        // This stored token goes with both the chart request and the ranking request.
        token = (String) pService.getPreferences().get("token");
        Intent intent = getIntent();
        nianji = intent.getStringExtra("nianji");
        banji = intent.getStringExtra("banji");
        // Read nianji and banji before initViews, because initViews builds the page title from
        // them.
        classNum = intent.getFloatExtra("classNum", 100);
        // The views must exist before the range text is set below and before requestPingjunData
        // reads it back.
        initViews();
        // 获取时间后，默认显示最近一周的平均值数据
        String endTime = format.format(new Date().getTime());
        String startTime = OtherUtils.beforeSevendates();
        tv_endTime.setText(endTime);
        tv_startTime.setText(startTime);
        // An empty date goes with the ranking request until the user picks a day with iv_date.
        date = "";
        requestPingjunData();
    }

    //获取画图控件的宽度，等于屏幕宽度的92%
    private void setViewHight() {
        // Integer math truncates; for example, a 1080 px wide screen gives 1080 * 92 / 100 = 993
        // px.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthView = dm.widthPixels * 92 / 100;
        widthWindowlineChart = widthView;
    }

    //选择时间段后，查询时间段内的1,2,3和总分平均值变化情况，和每日参与练习的学生人数
    private void requestPingjunData() {
        // Each exit path stops this loading animation: both early returns do, and so do onSuccess
        // and onError.
        Anim.startAnim(this);
        // 表的固定底边数据
        final ArrayList<String> labels = new ArrayList<String>();
        // 画线的数据
        final List<Entry> datassAll = new ArrayList<Entry>();
        final List<Entry> datassA = new ArrayList<Entry>();
        final List<Entry> datassB = new ArrayList<Entry>();
        final List<Entry> datassC = new ArrayList<Entry>();
        final List<Entry> datassStu = new ArrayList<Entry>();

        String startTime1 = tv_startTime.getText().toString();
        String endTime1 = tv_endTime.getText().toString();
        // A result of 1 means the start date is after the end date; that case, or a span over 30
        // days, shows a dialog and sends no request.
        int compare = OtherUtils.compare_date(startTime1, endTime1);
        if (compare == 1) {
            Anim.stopAnim();
            showTipsDialog("所选的“结束时间”必须大于“开始时间”。");
            return;
        } else if (!OtherUtils.Differ30(startTime1, endTime1)) {
            Anim.stopAnim();
            showTipsDialog("时间段跨度不支持超过30天，目前支持最多显示30天的数据。");
            return;
        } else {
            // The server takes dates without dashes, so the yyyy-MM-dd text becomes yyyyMMdd.
            String startTime = startTime1.replace("-", "");
            String endTime = endTime1.replace("-", "");
            String url = "https://edu.example/app/classTj_fx";
            RequestParams requestParams = new RequestParams(url);
            requestParams.addBodyParameter("token", token);
            // The chart request always sends mark "1"; the `mark` field only affects the ranking
            // request.
            requestParams.addBodyParameter("mark", "1");
            requestParams.addBodyParameter("nianji", nianji);
            requestParams.addBodyParameter("banji", banji);
            requestParams.addBodyParameter("sdate", startTime);
            requestParams.addBodyParameter("edate", endTime);

            x.http().post(requestParams, new CommonCallback<String>() {

                @SuppressLint("SetTextI18n")
                @Override
                public void onSuccess(String result) {
                    // Stopped before parsing, so a JSONException below still leaves the animation
                    // stopped.
                    Anim.stopAnim();
                    try {
                        JSONObject jsonObject1 = new JSONObject(result);
                        String state;
                        if (jsonObject1.has("status")) {
                            state = jsonObject1.getString("status");
                        } else {
                            state = "";
                        }
                        // Only status "0" counts as success; a missing status becomes "" and shows
                        // the "no data" dialog.
                        if (state.equals("0")) {
                            JSONObject jsonObject = new JSONObject(jsonObject1.getString("data"));
                            partaAvg = jsonObject.has("partaAvg") ? jsonObject.getString("partaAvg") : "0";
                            partbAvg = jsonObject.has("partbAvg") ? jsonObject.getString("partbAvg") : "0";
                            partcAvg = jsonObject.has("partcAvg") ? jsonObject.getString("partcAvg") : "0";
                            partAllAvg = jsonObject.has("partAllAvg") ? jsonObject.getString("partAllAvg") : "0";
                            // All six arrays are required: getJSONArray throws on a missing key,
                            // and the catch below only logs it, so the charts keep their old data.
                            JSONArray jsonArray = jsonObject.getJSONArray("date");
                            JSONArray jsonArrayA = jsonObject.getJSONArray("dataA");
                            JSONArray jsonArrayB = jsonObject.getJSONArray("dataB");
                            JSONArray jsonArrayC = jsonObject.getJSONArray("dataC");
                            JSONArray jsonArrayAll = jsonObject.getJSONArray("dataAll");
                            JSONArray jsonArrayStu = jsonObject.getJSONArray("dataStu");
                            // The date array sets the count; each value array is read at the same
                            // index, and a shorter one throws JSONException before any chart is
                            // updated.
                            int len = jsonArray.length();
                            if (len <= 0) {
                                showTipsDialog("时间太遥远，模糊了记忆:没有练习数据。");
                                return;
                            }
                            // X values are the index i, not dates; for three dates the entries get
                            // x = 0, 1, 2, and the axis formatter in setXYstyle turns each index
                            // back into labels[i].
                            for (int i = 0; i < len; i++) {
                                String date = jsonArray.getString(i);
                                labels.add(date);
                                float yA = Float.parseFloat(jsonArrayA.getString(i));
                                float yB = Float.parseFloat(jsonArrayB.getString(i));
                                float yC = Float.parseFloat(jsonArrayC.getString(i));
                                float yAll = Float.parseFloat(jsonArrayAll.getString(i));
                                int yStu = Integer.parseInt(jsonArrayStu.getString(i));
                                datassA.add(new Entry(i, yA));
                                datassB.add(new Entry(i, yB));
                                datassC.add(new Entry(i, yC));
                                datassAll.add(new Entry(i, yAll));
                                datassStu.add(new Entry(i, yStu));
                            }
                            // Data is attached first; setXYstyle then sizes and styles each chart,
                            // and notifyDataSetChanged plus invalidate make the charts recompute
                            // and redraw.
                            lct_partAll.setData(getLineData(datassAll, "套题:（日期X，Y分数）"));
                            lct_partA.setData(getLineData(datassA, "part A:（日期X，Y分数）"));
                            lct_partB.setData(getLineData(datassB, "part B:（日期X，Y分数）"));
                            lct_partC.setData(getLineData(datassC, "part C:（日期X，Y分数）"));
                            lineChartStudents.setData(getLineDataStu(datassStu));

                            // The type number picks the y-axis maximum in setXYstyle: 0 total, 1
                            // to 3 parts A to C, 4 student count.
                            setXYstyle(lct_partAll, 0, labels);
                            setXYstyle(lct_partA, 1, labels);
                            setXYstyle(lct_partB, 2, labels);
                            setXYstyle(lct_partC, 3, labels);
                            setXYstyle(lineChartStudents, 4, labels);

                            tv_partAll.setText("所选时间段套题平均分:" + partAllAvg);
                            tv_partA.setText("所选时间段part A平均分:" + partaAvg);
                            tv_partB.setText("所选时间段part B平均分:" + partbAvg);
                            tv_partC.setText("所选时间段part C平均分:" + partcAvg);

                            lct_partAll.notifyDataSetChanged();
                            lct_partA.notifyDataSetChanged();
                            lct_partB.notifyDataSetChanged();
                            lct_partC.notifyDataSetChanged();
                            lineChartStudents.notifyDataSetChanged();
                            lct_partAll.invalidate();
                            lct_partA.invalidate();
                            lct_partB.invalidate();
                            lct_partC.invalidate();
                            lineChartStudents.invalidate();

                        } else {
                            showTipsDialog("所选时间段没有数据。");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ToastUtil.show(CheckTheClassInfoActivity.this, R.string.not_net);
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
    }

    //每个折线图的样式（x,y轴）
    private void setXYstyle(LineChart lineChart, int type, ArrayList<String> labels) {
        // About seven points fit in one base width: with a 993 px base, 993 / 7 = 141 px per
        // label, so 30 labels give 4230 px, while 5 labels give 705 px and fall back to the 993 px
        // minimum.
        int width = labels.size() * (widthWindowlineChart / 7);
        int paramsWidth;
        if (width < widthWindowlineChart) {
            paramsWidth = widthWindowlineChart;
        } else {
            paramsWidth = width;
        }
        // The cast needs the chart's parent to be a LinearLayout; if the layout changes, this
        // throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineChart.getLayoutParams();
        layoutParams.width = paramsWidth;
        lineChart.setLayoutParams(layoutParams);
        // 3.ChartData的各种属性
        lineChart.setPinchZoom(false);//禁用缩放
        lineChart.setDoubleTapToZoomEnabled(false);//禁用双击缩放

// 4.x轴
        XAxis xAxis = lineChart.getXAxis();
        //x轴的位置
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        //隐藏x轴的网格线
        xAxis.setDrawGridLines(false);
        //x轴倾斜
        xAxis.setLabelRotationAngle(-20);
        xAxis.setTextSize(8);
        xAxis.setGranularity(1f);
        xAxis.setYOffset(10f);//图标便签向下偏移
        // Two more labels than points, with granularity 1 keeping the ticks on whole indices.
        xAxis.setLabelCount(labels.size() + 2);
        //格式化x轴的显示
        xAxis.setValueFormatter((v, axisBase) -> {
            if (v < 0 || v > (labels.size() - 1)) {
                return "";
            } else {
                return labels.get((int) v);
            }
        });
// 5.y轴
        YAxis mLeftYAxis = lineChart.getAxis(YAxis.AxisDependency.LEFT);
        YAxis mRightYAxis = lineChart.getAxis(YAxis.AxisDependency.RIGHT);
        //设置y轴上刻度显示个数
        mLeftYAxis.setLabelCount(3, true);
        mRightYAxis.setLabelCount(3, true);

        //y轴最小值
        mLeftYAxis.setAxisMinimum(0f);
        mRightYAxis.setAxisMinimum(0f);
        // An empty description stops the chart from drawing its default description text.
        Description description = new Description();
        description.setText("");
        lineChart.setDescription(description);

        //y轴最大值
        switch (type) {
            case 0:
                mLeftYAxis.setAxisMaximum(60f);
                mRightYAxis.setAxisMaximum(60f);
                break;
            case 1:
                mLeftYAxis.setAxisMaximum(20f);
                mRightYAxis.setAxisMaximum(20f);
                break;
            case 2:
                mLeftYAxis.setAxisMaximum(16f);
                mRightYAxis.setAxisMaximum(16f);
                break;
            case 3:
                mLeftYAxis.setAxisMaximum(24f);
                mRightYAxis.setAxisMaximum(24f);
                break;
            case 4:
                // If classNum is zero or negative, no maximum is set and the axis scales to the
                // data.
                if (classNum > 0) {
                    mLeftYAxis.setAxisMaximum(classNum);
                    mRightYAxis.setAxisMaximum(classNum);
                }
                break;
        }
    }

    //获取1,2,3，总分数数据
    private LineData getLineData(List<Entry> entries, String title) {
        // Builds a single-series LineData with orange line and hollow circles; the title becomes
        // the legend text.
        LineDataSet dataSetA = new LineDataSet(entries, title);
        dataSetA.setColor(Color.parseColor("#ffa101"));
        dataSetA.setCircleColor(Color.parseColor("#ffffff"));
        dataSetA.setCircleColorHole(3);
        dataSetA.setDrawCircleHole(true);
        // This later call sets the hole colour that is drawn.
        dataSetA.setCircleColorHole(Color.parseColor("#ffa101"));

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSetA);

        LineData lineData = new LineData(dataSets);
        return lineData;
    }


    //获取参与练习人数数据
    private LineData getLineDataStu(List<Entry> entries) {
        // The same styling as getLineData but in green, with a formatter for whole-number counts.
        LineDataSet dataSetA = new LineDataSet(entries, "参与练习学生人数:（日期X，Y人数）");
        dataSetA.setColor(Color.parseColor("#41d7a7"));
        dataSetA.setCircleColor(Color.parseColor("#ffffff"));
        dataSetA.setCircleColorHole(3);
        dataSetA.setDrawCircleHole(true);
        dataSetA.setCircleColorHole(Color.parseColor("#34ac86"));

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSetA);
        // Point labels are cut to int, so a count of 12.0 shows as "12".
        dataSetA.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> {
            int IValue = (int) value;
            return String.valueOf(IValue);
        });
        LineData lineData = new LineData(dataSets);
        return lineData;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    Anim.stopAnim();
                    if (lv_classInfo != null) {
                        // Ends the pull-to-refresh state for refreshes started with
                        // requestClassData(1).
                        lv_classInfo.onRefreshComplete();
                    }
                    // `infos` was replaced by the response rows just before the message was sent;
                    // an empty list shows the no-data view and resets the sort header to grey with
                    // the default icon.
                    if (infos.size() <= 0) {
                        ll_nodata.setVisibility(View.VISIBLE);
                        tv_byScore.setTextColor(Color.parseColor("#9EA3A1"));
                        iv_sort.setImageResource(R.drawable.sort_defaults);
                    } else {
                        ll_nodata.setVisibility(View.GONE);
                        // A new adapter is built on every response instead of updating the old
                        // one; the item-click handler reads from this adapter.
                        adapter = new StudentsRankingAdapter(infos, CheckTheClassInfoActivity.this, lv_classInfo);
                        lv_classInfo.setAdapter(adapter);
                    }
                    break;
                default:
                    break;

            }
        }
    };

    //请求学生排名数据
    private void requestClassData(final int i) {
        // i is 0 for tab taps and picked dates, which show the loading animation, and 1 for
        // pull-to-refresh, which has its own indicator.
        infos = new ArrayList<StudentsInfo>();
        if (i == 0) {
            Anim.startAnim(this);
        }
        String school = (String) mapUser.get("school");
        // 请求数据
        String url = "https://edu.example/app/schoIndex_users";
        RequestParams params = new RequestParams(url);
        // A class name that starts with "无" loses that first character; because the field itself
        // is changed, the title and later requests keep the shorter form.
        if (banji.substring(0, 1).equals("无")) {
            banji = banji.substring(1, banji.length());
        }
        params.addBodyParameter("token", token);
        params.addBodyParameter("mark", mark);
        params.addBodyParameter("school", school);
        params.addBodyParameter("nianji", nianji);
        params.addBodyParameter("banji", banji);
        params.addBodyParameter("date", date);

        x.http().post(params, new CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                String data;
                final List<StudentsInfo> rows = new ArrayList<StudentsInfo>();
                try {
                    JSONObject object = new JSONObject(result);
                    // A missing or empty data field leaves rows empty, so the handler shows the
                    // no-data view.
                    if (object.has("data")) {
                        data = object.getString("data");
                    } else {
                        data = "";
                    }
                    if ((!data.equals(""))) {
                        JSONArray jsonArray = new JSONArray(data);

                        for (int j = 0; j < jsonArray.length(); j++) {
                            // 获取jsonArray中第j个JSONObject对象
                            JSONObject jsonObject = (JSONObject) jsonArray.get(j);
                            String jSchool;
                            if (jsonObject.has("school")) {
                                jSchool = jsonObject.getString("school");
                            } else {
                                jSchool = "";
                            }
                            String jScore;
                            if (jsonObject.has("total")) {
                                jScore = jsonObject.getString("total");
                            } else {
                                jScore = "";
                            }

                            String jTime;
                            if (jsonObject.has("time")) {
                                jTime = jsonObject.getString("time");
                            } else {
                                jTime = "";
                            }

                            String jPartA;
                            if (jsonObject.has("partA")) {
                                jPartA = jsonObject.getString("partA");
                            } else {
                                jPartA = "";
                            }

                            String jPartB;
                            if (jsonObject.has("partB")) {
                                jPartB = jsonObject.getString("partB");
                            } else {
                                jPartB = "";
                            }

                            String jPartC;
                            if (jsonObject.has("partC")) {
                                jPartC = jsonObject.getString("partC");
                            } else {
                                jPartC = "";
                            }
                            String jName;
                            if (jsonObject.has("username")) {
                                jName = jsonObject.getString("username");
                            } else {
                                jName = "";
                            }
                            String uid;
                            if (jsonObject.has("userId")) {
                                uid = jsonObject.getString("userId");
                            } else {
                                uid = "";
                            }
                            String loginname;
                            if (jsonObject.has("loginname")) {
                                loginname = jsonObject.getString("loginname");
                            } else {
                                loginname = "";
                            }

                            // 用户今日总时长
                            String jAllTime;
                            // Study time defaults to "0", which later becomes a fixed "0时0分" text
                            // instead of being parsed.
                            if (jsonObject.has("studyTime")) {
                                jAllTime = jsonObject.getString("studyTime");
                            } else {
                                jAllTime = "0";
                            }
                            // 头像
                            String image;
                            if (jsonObject.has("image")) {
                                image = jsonObject.getString("image");
                            } else {
                                image = "";
                            }
                            // 最后一次练习的时间
                            String date;
                            if (jsonObject.has("date")) {
                                date = jsonObject.getString("date");
                            } else {
                                // Students with no date get the "未开启练习" text in their
                                // last-practice line.
                                date = "未开启练习";
                            }
                            StudentsInfo info = new StudentsInfo();
                            info.setName(jName);
                            // Any value other than "0" is parsed as a long and formatted by
                            // OtherUtils.formatTime; a non-numeric value throws, and the outer
                            // catch drops the whole response.
                            info.setAllDuration("今日练习时长：" + (jAllTime.equals("0") ? "0时0分" : OtherUtils.formatTime(Long.parseLong(jAllTime))));
                            info.setLastTime("最近练习：" + date);
                            info.setUid(uid);
                            info.setLoginName(loginname);
                            // Rank is the 1-based position in the server's order, so j = 0 gives
                            // "1"; the sort order itself comes from the server according to mark.
                            info.setRanking("" + (j + 1));
                            info.setImage(image);
                            info.setTime(jTime);
                            info.setSchool(jSchool);
                            info.setPartA(jPartA);
                            info.setPartB(jPartB);
                            info.setPartC(jPartC);
                            info.setScore(jScore + "分");

                            rows.add(info);
                        }
                    }

                    // The list is replaced by this response's rows, which are empty when the data
                    // field is missing or empty; the view change goes through mHandler as message 0.
                    infos = rows;
                    android.os.Message msg = new android.os.Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On network failure the refresh state and animation still end, and a toast
                // reports the error.
                if (lv_classInfo != null) {
                    lv_classInfo.onRefreshComplete();
                }
                ToastUtil.show(CheckTheClassInfoActivity.this, R.string.not_net);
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
     * 初始化views
     */
    @SuppressLint("SetTextI18n")
    private void initViews() {
        view_lineX = findViewById(R.id.view_lineX);
        iv_date = (ImageView) findViewById(R.id.iv_date);
        iv_sort = (ImageView) findViewById(R.id.iv_sort);
        RelativeLayout iv_return = (RelativeLayout) findViewById(R.id.iv_returnData);
        TextView tv_pageName = (TextView) findViewById(R.id.tv_pageName);
        tv_partA = (TextView) findViewById(R.id.tv_partA);
        tv_partAll = (TextView) findViewById(R.id.tv_partAll);
        tv_partB = (TextView) findViewById(R.id.tv_partB);
        tv_partC = (TextView) findViewById(R.id.tv_partC);
        lct_partAll = (LineChart) findViewById(R.id.lineChartPartAll);
        lineChartStudents = (LineChart) findViewById(R.id.lineChartWeekScore);
        lct_partA = (LineChart) findViewById(R.id.lineChartPartA);
        lct_partB = (LineChart) findViewById(R.id.lineChartPartB);
        lct_partC = (LineChart) findViewById(R.id.lineChartPartC);
        tv_byScore = (TextView) findViewById(R.id.tv_byScore);
        tv_timeScore = (TextView) findViewById(R.id.tv_timeScore);
        sv_chart = (ScrollView) findViewById(R.id.sv_chart);
        // The title joins grade and class text with no separator.
        tv_pageName.setText(nianji + banji);

        lv_classInfo = (RefreshListView) findViewById(R.id.lv_students_ranking);

        ll_nodata = (LinearLayout) findViewById(R.id.ll_nodata);
        ll_dataSelect = (LinearLayout) findViewById(R.id.ll_dataSelect);

        LinearLayout ll_startTime = (LinearLayout) findViewById(R.id.ll_startTime);
        LinearLayout ll_endTime = (LinearLayout) findViewById(R.id.ll_endTime);
        tv_startTime = (TextView) findViewById(R.id.tv_startTime);
        tv_endTime = (TextView) findViewById(R.id.tv_endTime);
        // Hidden at start, because the chart view shows first; the ranking tab shows it until rows
        // arrive.
        ll_nodata.setVisibility(View.GONE);
        //设置点击事件
        iv_return.setOnClickListener(this);
        iv_date.setOnClickListener(this);
        tv_byScore.setOnClickListener(this);
        ll_startTime.setOnClickListener(this);
        ll_endTime.setOnClickListener(this);
        tv_timeScore.setOnClickListener(this);
        // 设置刷新监听和点击事件
        lv_classInfo.setonRefreshListener(() -> requestClassData(1));
        lv_classInfo.setOnItemClickListener((parent, view, p, id) -> {
            // The clicked position is one more than the adapter index, so the first student at p =
            // 1 is item 0.
            int position = p - 1;
            StudentsInfo info = adapter.getItem(position);
            Intent intent = new Intent(CheckTheClassInfoActivity.this, ShowStudentChartActivity.class);
            intent.putExtra("uid", info.getUid());
            intent.putExtra("userName", info.getName());
            intent.putExtra("loginName", info.getLoginName());
            startActivity(intent);
        });
    }

    @Override
    public void onClick(View v) {
        // The ranking tab (tv_byScore) and the average tab (tv_timeScore) show opposite sets of
        // views; the date icon works only on the ranking tab.
        switch (v.getId()) {
            case R.id.iv_date:
                //查询学生排名
                showDateSelector("go");
                break;
            case R.id.iv_returnData:
                this.finish();
                break;
            case R.id.ll_endTime:
                //选择结束时间
                showDateSelector("end");
                break;
            case R.id.ll_startTime:
                //选择开始时长
                showDateSelector("start");
                break;
            case R.id.tv_byScore:
                //点击学生排名
                view_lineX.setVisibility(View.GONE);
                iv_date.setVisibility(View.VISIBLE);
                ll_dataSelect.setVisibility(View.GONE);
                sv_chart.setVisibility(View.GONE);
                lv_classInfo.setVisibility(View.VISIBLE);
                // Shown here and hidden by mHandler when rows arrive, so an empty or failed
                // response leaves it visible.
                ll_nodata.setVisibility(View.VISIBLE);
                tv_timeScore.setTextColor(Color.parseColor("#9EA3A1"));
                // 判断排序方式，默认，由高到低，由低到高
                if (!isScore) {
                    tv_byScore.setTextColor(Color.parseColor("#20C993"));
                    iv_sort.setImageResource(R.drawable.sort_down);
                    mark = "1";
                    isScore = true;
                    requestClassData(0);
                } else {
                    tv_byScore.setTextColor(Color.parseColor("#20C993"));
                    iv_sort.setImageResource(R.drawable.sort_up);
                    mark = "2";
                    isScore = false;
                    requestClassData(0);
                }
                break;
            case R.id.tv_timeScore:
                // 点击平均值
                view_lineX.setVisibility(View.VISIBLE);
                tv_timeScore.setTextColor(Color.parseColor("#41d7a7"));
                iv_sort.setImageResource(R.drawable.sort_defaults);
                tv_byScore.setTextColor(Color.parseColor("#9EA3A1"));
                iv_date.setVisibility(View.INVISIBLE);
                ll_dataSelect.setVisibility(View.VISIBLE);
                sv_chart.setVisibility(View.VISIBLE);
                lv_classInfo.setVisibility(View.GONE);
                ll_nodata.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    //选择时间
    private void showDateSelector(String tag) {
        // The picker allows dates from 2015-1-1 up to today and starts on today; Calendar months
        // start at zero, so one is added.
        final Calendar now = Calendar.getInstance();
        final DatePicker picker = new DatePicker(this);
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(ConvertUtils.toPx(this, 10));
        picker.setRangeEnd(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        picker.setRangeStart(2015, 1, 1);
        picker.setSelectedItem(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        picker.setResetWhileWheel(false);
        picker.setTopLineColor(Color.parseColor("#41d7a7"));
        picker.setDividerColor(Color.parseColor("#41d7a7"));
        picker.setPressedTextColor(Color.parseColor("#20C993"));
        picker.setSubmitTextColor(Color.parseColor("#20C993"));
        picker.setTitleTextColor(Color.parseColor("#20C993"));
        picker.setCancelTextColor(Color.parseColor("#D4D7D7"));
        picker.setTextColor(Color.parseColor("#20C993"));
        // Month and day are padded to two digits, so month "3" and day "7" become "03" and "07".
        picker.setOnDatePickListener((DatePicker.OnYearMonthDayPickListener) (year, month, day) -> {
            String mon, d;
            if (month.length() == 1) {
                mon = "0" + month;
            } else {
                mon = month;
            }
            if (day.length() == 1) {
                d = "0" + day;
            } else {
                d = day;
            }
            String date1 = year + "-" + mon + "-" + d;
            // The tag picks the target: "start" and "end" write the dashed date into the range
            // field and reload the charts, even if the check there then rejects the range, while
            // "go" stores yyyyMMdd for the ranking.
            switch (tag) {
                case "start":
                    tv_startTime.setText(date1);
                    requestPingjunData();
                    break;
                case "end":
                    tv_endTime.setText(date1);
                    requestPingjunData();
                    break;
                case "go":
                    date = year + mon + d;
                    requestClassData(0);
                    break;
            }
        });
        // The title follows the wheels as they move, built from the moved wheel's value and the
        // picker's current values for the other two.
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
                picker.setTitleText(year + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthWheeled(int index, String month) {
                picker.setTitleText(picker.getSelectedYear() + "-" + month + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDayWheeled(int index, String day) {
                picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + day);
            }
        });
        picker.show();
    }

    /**
     * Shows a modal message with one confirm button that only closes the dialog; it is used for
     * range and empty-data notices.
     */
    private void showTipsDialog(String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("确定", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }
}
