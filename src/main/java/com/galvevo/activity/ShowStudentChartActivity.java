/*
 * Shows one student's practice scores over a chosen date range as four line charts (whole set,
 * part A, part B, part C), with per-range averages and a collapsible block of practice statistics.
 * onCreate measures the screen, reads the token from preferences and the student's uid, loginName
 * and userName from the intent, binds the views, fills in a default date range and loads it.
 * requestPingjunData checks the range, posts it to the server and, when the reply's status is "0",
 * turns the parallel date and score arrays into chart entries through getLineData and setXYstyle.
 * Picking a new start or end date in showDateSelector writes it into the matching TextView and
 * reloads through the same method, so the two date TextViews are the only state the request reads
 * its range from.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ShowStudentChartActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tv_endTime, tv_startTime, tv_studentDetail, tv_partAll, tv_partA, tv_partB, tv_partC;
    private View view_lineD;
    private ImageView iv_turnOff;
    private LineChart lct_partA, lct_partB, lct_partC, lct_partAll;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    private String loginAccount;
    private String token, uid, userName;
    /**
     * Tracks whether the detail panel is expanded; it starts false to match the up_detail icon set
     * in initViews and is flipped only by showOrHideStudentDetail.
     */
    private boolean isShow = false;
    /**
     * Both values are overwritten by setViewHight from the screen metrics; widthWindowlineChart
     * stays 0 until then, which would make every chart width computed in setXYstyle zero.
     */
    private int height = 400, widthWindowlineChart = 0;
    /**
     * Averages are kept as the server's strings and become "0" when a key is missing.
     */
    private String partaAvg, partbAvg, partcAvg, partAllAvg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to inflate the layout is only logged, and onCreate goes on to initViews
        // regardless.
        try {
            setContentView(R.layout.activity_show_student_chart);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(ShowStudentChartActivity.this, R.color.colorMain);
        ManageUtil.addActivity(ShowStudentChartActivity.this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1)
            ManageUtil.protectApp(ShowStudentChartActivity.this);
        CheckState.check99(ShowStudentChartActivity.this, HomeActivity.token);
        // Must run before any request so that setXYstyle has a real screen width to size the
        // charts with.
        setViewHight();
        //取值
        PreferencesService preferencesService = new PreferencesService(ShowStudentChartActivity.this);
        token = (String) preferencesService.getPreferences().get("token");
        uid = getIntent().getStringExtra("uid");
        loginAccount = getIntent().getStringExtra("loginName");
        userName = getIntent().getStringExtra("userName");
        // Views are bound here before the date TextViews are written below, since they are null
        // until initViews assigns them.
        initViews();

        // The end date defaults to today in yyyy-MM-dd form; the start comes from
        // OtherUtils.beforeSevendates.
        String endTime = format.format(new Date().getTime());
        String startTime = OtherUtils.beforeSevendates();
        //赋值
        tv_endTime.setText(endTime);
        tv_startTime.setText(startTime);
        //请求数据
        requestPingjunData();
    }

    /**
     * 请求平均数据
     */
    private void requestPingjunData() {
        // The loading animation is stopped on each validation failure, at the top of onSuccess and
        // in onError.
        Anim.startAnim(this);
        // Fresh lists on every call, so a reload after a date pick never appends to the previous
        // range's points.
        ArrayList<String> labels = new ArrayList<>();
        //总分
        List<Entry> datassAll = new ArrayList<>();
        List<Entry> datassA = new ArrayList<>();
        List<Entry> datassB = new ArrayList<>();
        List<Entry> datassC = new ArrayList<>();

        String startTime1 = tv_startTime.getText().toString();
        String endTime1 = tv_endTime.getText().toString();
        // A result of 1 is treated as start later than end; equal dates pass this check.
        if (OtherUtils.compare_date(startTime1, endTime1) == 1) {
            Anim.stopAnim();
            showTipsDialog("所选的“结束时间”必须大于“开始时间”。");
        } else if (!OtherUtils.Differ30(startTime1, endTime1)) {
            Anim.stopAnim();
            showTipsDialog("时间段跨度不支持超过30天，目前支持最多显示30天的数据。");
        } else {
            // Dashes are stripped, so yyyy-MM-dd is sent as yyyyMMdd; this relies on the picker
            // zero-padding month and day.
            String startTime = startTime1.replace("-", "");
            String endTime = endTime1.replace("-", "");
            // 定义请求对象
            RequestParams requestParams = new RequestParams("https://api.example/app/studentTj_fx");
            requestParams.addBodyParameter("token", token);
            requestParams.addBodyParameter("mark", "1");
            requestParams.addBodyParameter("loginName", loginAccount);
            requestParams.addBodyParameter("uid", uid);
            requestParams.addBodyParameter("sdate", startTime);
            requestParams.addBodyParameter("edate", endTime);
            x.http().post(requestParams, new Callback.CommonCallback<String>() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onSuccess(String result) {
                    Anim.stopAnim();
                    try {
                        JSONObject jsonObject1 = new JSONObject(result);
                        // A missing status stays "", and any status other than "0" only shows the
                        // no-data dialog, leaving the previous charts on screen.
                        String state = "";
                        if (jsonObject1.has("status"))
                            state = jsonObject1.getString("status");
                        if (!state.equals("0"))
                            showTipsDialog("所选时间段没有数据。");
                        else {
                            // The data field holds JSON text that is parsed a second time.
                            JSONObject jsonObject = new JSONObject(jsonObject1.getString("data"));
                            //平均分
                            partaAvg = jsonObject.has("partaAvg") ? jsonObject.getString("partaAvg") : "0";
                            partbAvg = jsonObject.has("partbAvg") ? jsonObject.getString("partbAvg") : "0";
                            partcAvg = jsonObject.has("partcAvg") ? jsonObject.getString("partcAvg") : "0";
                            partAllAvg = jsonObject.has("partAllAvg") ? jsonObject.getString("partAllAvg") : "0";
                            //练习的统计数据
                            String times = jsonObject.has("times") ? jsonObject.getString("times") : "0";
                            String lastlogin = jsonObject.has("lastlogin") ? jsonObject.getString("lastlogin") : "0";
                            String learning = jsonObject.has("learning") ? jsonObject.getString("learning") : "0";
                            String alltime = jsonObject.has("alltime") ? jsonObject.getString("alltime") : "0";
                            // The detail text is set before the chart arrays are read, so it
                            // updates even when those arrays are absent and getJSONArray throws.
                            setStudentDetail(times, lastlogin, learning, alltime);

                            //图表数据
                            JSONArray jsonArray = jsonObject.getJSONArray("date");
                            JSONArray jsonArrayA = jsonObject.getJSONArray("dataA");
                            JSONArray jsonArrayB = jsonObject.getJSONArray("dataB");
                            JSONArray jsonArrayC = jsonObject.getJSONArray("dataC");
                            JSONArray jsonArrayAll = jsonObject.getJSONArray("dataAll");
                            int len = jsonArray.length();
                            // An empty date array leaves the existing charts untouched and shows a
                            // dialog.
                            if (len <= 0)
                                showTipsDialog("时间太遥远，模糊了记忆:没有练习数据。");
                            else {
                                String date;
                                float yA, yB, yC, yAll;
                                for (int i = 0; i < len; i++) {
                                    date = jsonArray.getString(i);
                                    labels.add(date);
                                    //y坐标
                                    yA = Float.parseFloat(jsonArrayA.getString(i));
                                    yB = Float.parseFloat(jsonArrayB.getString(i));
                                    yC = Float.parseFloat(jsonArrayC.getString(i));
                                    yAll = Float.parseFloat(jsonArrayAll.getString(i));
                                    //存入集合
                                    datassA.add(new Entry(i, yA));
                                    datassB.add(new Entry(i, yB));
                                    datassC.add(new Entry(i, yC));
                                    datassAll.add(new Entry(i, yAll));
                                }
                                lct_partAll.setData(getLineData(datassAll, "套题:（日期X，Y分数）"));
                                lct_partA.setData(getLineData(datassA, "part A:（日期X，Y分数）"));
                                lct_partB.setData(getLineData(datassB, "part B:（日期X，Y分数）"));
                                lct_partC.setData(getLineData(datassC, "part C:（日期X，Y分数）"));

                                //设置样式
                                setXYstyle(lct_partAll, 0, labels);
                                setXYstyle(lct_partA, 1, labels);
                                setXYstyle(lct_partB, 2, labels);
                                setXYstyle(lct_partC, 3, labels);

                                //平均分
                                tv_partAll.setText("所选时间段套题平均分:" + partAllAvg);
                                tv_partA.setText("所选时间段part A平均分:" + partaAvg);
                                tv_partB.setText("所选时间段part B平均分:" + partbAvg);
                                tv_partC.setText("所选时间段part C平均分:" + partcAvg);
                                // notifyDataSetChanged followed by invalidate makes each chart
                                // recompute its bounds and redraw with the new data.
                                lct_partAll.notifyDataSetChanged();
                                lct_partA.notifyDataSetChanged();
                                lct_partB.notifyDataSetChanged();
                                lct_partC.notifyDataSetChanged();
                                lct_partAll.invalidate();
                                lct_partA.invalidate();
                                lct_partB.invalidate();
                                lct_partC.invalidate();
                            }
                        }
                    } catch (JSONException e) {
                        // JSON errors are only logged; the animation has already been stopped at
                        // the top of onSuccess.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Network failures show a toast; the charts keep whatever they showed before.
                    ToastUtil.show(ShowStudentChartActivity.this, R.string.not_net);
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
    }

    /**
     * 练习的统计数据
     */
    private void setStudentDetail(String times, String lastlogin, String learning, String alltime) {
        // A value of "0" is written out directly; any other learning or alltime value is parsed as
        // a long and formatted by OtherUtils.formatTime.
        String builder = "最近练习时间：" + lastlogin + "\n" + "最近练习次数：" + times + "次" + "\n"
                + "最近练习时长：" + (learning.equals("0") ? "0时0分" : OtherUtils.formatTime(Long.parseLong(learning))) + "\n\n"
                + "练习总时长：" + (alltime.equals("0") ? "0时0分" : OtherUtils.formatTime(Long.parseLong(alltime)));
        tv_studentDetail.setText(builder);
    }

    /**
     * 设置XY样式
     */
    private void setXYstyle(LineChart lineChart, int type, ArrayList<String> labels) {
        //设置图表动态宽度
        int width = labels.size() * (widthWindowlineChart / 7);
        if (width < widthWindowlineChart)
            width = widthWindowlineChart;
        // The cast requires the chart's parent layout to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineChart.getLayoutParams();
        layoutParams.width = width;
        lineChart.setLayoutParams(layoutParams);
        //图表样式
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        //设置XY轴
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelRotationAngle(-20);
        xAxis.setTextSize(8);
        // A granularity of 1 keeps axis labels on whole indices, matching the integer x values of
        // the entries.
        xAxis.setGranularity(1f);
        xAxis.setYOffset(10f);
        xAxis.setLabelCount(labels.size() + 2);

        // Values outside the label range yield an empty label. With 5 labels, v = -1 or 5 gives
        // "", and v = 2.0 gives labels.get(2); the cast truncates fractional values.
        xAxis.setValueFormatter((v, axisBase) ->
                (v < 0 || v > labels.size() - 1) ? ""
                        : labels.get((int) (v)));
        YAxis mLeftYAxis = lineChart.getAxis(YAxis.AxisDependency.LEFT);
        YAxis mRightYAxis = lineChart.getAxis(YAxis.AxisDependency.RIGHT);
        //Y label
        mLeftYAxis.setLabelCount(3, true);
        mRightYAxis.setLabelCount(3, true);
        //Y min-max
        mLeftYAxis.setAxisMinimum(0);
        mRightYAxis.setAxisMinimum(0);
        Description description = new Description();
        description.setText("");
        lineChart.setDescription(description);
        // Type 0 (whole set) caps the axis at 60, 1 (part A) at 20, 2 (part B) at 16 and 3 (part
        // C) at 24; any other type leaves the maximum to the chart.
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
        }
    }

    /**
     * @return lineData
     */
    private LineData getLineData(List<Entry> entries, String title) {
        // Each chart holds a single data set drawn in orange with white point circles.
        LineDataSet dataSetA = new LineDataSet(entries, title);
        dataSetA.setColor(Color.parseColor("#ffa101"));
        dataSetA.setCircleColor(Color.parseColor("#ffffff"));
        dataSetA.setCircleColorHole(3);
        dataSetA.setDrawCircleHole(true);
        dataSetA.setCircleColorHole(Color.parseColor("#ffa101"));
        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSetA);
        return new LineData(dataSets);
    }

    @Override
    public void onClick(View v) {
        // The ids handled here are the ones given this listener in initViews.
        switch (v.getId()) {
            case R.id.iv_returnData:
                finish();
                break;

            case R.id.ll_startTime:
                showDateSelector("start");
                break;

            case R.id.ll_endTime:
                showDateSelector("end");
                break;

            case R.id.tv_sss:
                //显示或隐藏事件
                showOrHideStudentDetail();
                break;
        }
    }

    /**
     * 设置图表控件高度
     */
    private void setViewHight() {
        //获取屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A quarter of the screen height, passed as the size of the detail panel when it is shown
        // or hidden; for example, 1920 gives 480.
        height = dm.heightPixels / 4;
        // Integer arithmetic, so 1080 * 92 / 100 gives 993.
        widthWindowlineChart = dm.widthPixels * 92 / 100;
    }

    /**
     * 显示和隐藏学生练习详情
     */
    private void showOrHideStudentDetail() {
        Bitmap bitmap;
        // The current state picks the branch, which then swaps the arrow icon and flips isShow so
        // the next tap does the opposite.
        if (isShow) {
            OtherUtils.hideView(tv_studentDetail, height);
            OtherUtils.hideView(view_lineD, 5 * 4);
            bitmap = OtherUtils.bitmapDecodeImage(R.drawable.up_detail, getApplicationContext());
            iv_turnOff.setImageBitmap(bitmap);
            isShow = false;
        } else {
            OtherUtils.showView(tv_studentDetail, height);
            OtherUtils.showView(view_lineD, 5 * 4);
            // Visibility is set explicitly after the showView calls so that both views are VISIBLE
            // when expanded.
            tv_studentDetail.setVisibility(View.VISIBLE);
            view_lineD.setVisibility(View.VISIBLE);
            bitmap = OtherUtils.bitmapDecodeImage(R.drawable.down_detail, getApplicationContext());
            iv_turnOff.setImageBitmap(bitmap);
            isShow = true;
        }
    }

    /**
     * init控件
     */
    private void initViews() {
        // The back control is a RelativeLayout whose clicks are routed to onClick and end the
        // activity there.
        RelativeLayout iv_return = (RelativeLayout) findViewById(R.id.iv_returnData);
        iv_turnOff = (ImageView) findViewById(R.id.iv_turnOff);
        view_lineD = findViewById(R.id.view_lineD);
        TextView tv_pageName = (TextView) findViewById(R.id.tv_pageName);

        tv_partAll = (TextView) findViewById(R.id.tv_partAll);
        tv_partA = (TextView) findViewById(R.id.tv_partA);
        tv_partB = (TextView) findViewById(R.id.tv_partB);
        tv_partC = (TextView) findViewById(R.id.tv_partC);

        lct_partAll = (LineChart) findViewById(R.id.lineChartPartAll);
        lct_partA = (LineChart) findViewById(R.id.lineChartPartA);
        lct_partB = (LineChart) findViewById(R.id.lineChartPartB);
        lct_partC = (LineChart) findViewById(R.id.lineChartPartC);

        LinearLayout ll_startTime = (LinearLayout) findViewById(R.id.ll_startTime);
        LinearLayout ll_endTime = (LinearLayout) findViewById(R.id.ll_endTime);
        tv_startTime = (TextView) findViewById(R.id.tv_startTime);
        tv_endTime = (TextView) findViewById(R.id.tv_endTime);
        tv_startTime = (TextView) findViewById(R.id.tv_startTime);
        tv_endTime = (TextView) findViewById(R.id.tv_endTime);

        tv_studentDetail = (TextView) findViewById(R.id.tv_studentDetail);
        TextView tv_sss = (TextView) findViewById(R.id.tv_sss);
        //设置点击事件
        iv_return.setOnClickListener(this);
        ll_startTime.setOnClickListener(this);
        ll_endTime.setOnClickListener(this);
        tv_sss.setOnClickListener(this);
        // The page title is the student's userName from the intent.
        tv_pageName.setText(userName);

        // The initial icon matches the collapsed state, isShow being false.
        Bitmap bitmap = OtherUtils.bitmapDecodeImage(R.drawable.up_detail, getApplicationContext());
        iv_turnOff.setImageBitmap(bitmap);
    }

    /**
     * 显示时间下拉选择器
     *
     * @param tag start end
     */
    private void showDateSelector(String tag) {
        Calendar now = Calendar.getInstance();
        DatePicker picker = new DatePicker(this);
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(ConvertUtils.toPx(this, 10));
        // Calendar.MONTH is zero-based, so 1 is added to give the picker a 1-based month; today is
        // the latest date that can be picked.
        picker.setRangeEnd(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        picker.setRangeStart(2015, 1, 1);
        picker.setSelectedItem(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        picker.setResetWhileWheel(false);

        picker.setTopLineColor(Color.parseColor("#41d7a7"));
        picker.setDividerColor(Color.parseColor("#41d7a7"));
        picker.setPressedTextColor(Color.parseColor("#20C993"));
        picker.setSubmitTextColor(Color.parseColor("#20C993"));
        picker.setTitleTextColor(Color.parseColor("#20C993"));//title
        picker.setCancelTextColor(Color.parseColor("#D4D7D7"));//cancel
        picker.setTextColor(Color.parseColor("#20C993"));

        // Month and day are zero-padded, so "3" becomes "03" and the text stays in yyyy-MM-dd form
        // for the dash stripping in requestPingjunData.
        picker.setOnDatePickListener((DatePicker.OnYearMonthDayPickListener) (year, month, day) -> {
            String m, d;
            if (month.length() == 1) {
                m = "0" + month;
            } else {
                m = month;
            }
            if (day.length() == 1) {
                d = "0" + day;
            } else {
                d = day;
            }
            String date = year + "-" + m + "-" + d;
            // Each pick reloads at once; the range checks in requestPingjunData can still reject
            // it with a dialog.
            switch (tag) {
                case "start":
                    tv_startTime.setText(date);
                    requestPingjunData();
                    break;
                case "end":
                    tv_endTime.setText(date);
                    requestPingjunData();
                    break;
            }
        });
        // While the user scrolls the wheels, the title shows the date currently selected on them.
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
     * 显示对话框提示
     *
     * @param msg 提示信息
     */
    private void showTipsDialog(String msg) {
        // The dialog only informs the user; its one button dismisses it with no further action.
        new AlertDialog.Builder(ShowStudentChartActivity.this)
                .setMessage(msg)
                .setPositiveButton("确定", (dialog, which) -> dialog.dismiss())
                .create().show();
    }
}
