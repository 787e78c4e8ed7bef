/*
 * Shows the user's practice scores and rankings for the current week as two MPAndroidChart line
 * charts. onCreate prepares the window, measures the screen width, wires the return button, starts
 * the loading animation and posts the stored token with xUtils. The response callback fills three
 * parallel lists (score entries, ranking entries and date labels) indexed by position in the
 * returned array, then setData hands them to both charts. A failed request or an unreadable
 * response refills the lists with seven zero points so the charts still draw, while a non-zero
 * status shows a dialog instead.
 */
package com.galvevo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 查看最近一周得分Activity
 * Activity to view the score of the latest week.
 */
public class StatisticsActivity extends Activity implements View.OnClickListener {

    /**
     * lineChartWeek plots scores and lineChartRanking plots rankings; both are bound in initVeiws
     * and filled only by setData.
     */
    private LineChart lineChartWeek, lineChartRanking;
    private RelativeLayout iv_return;
    /**
     * list and rankings hold one Entry per returned day with x equal to the array index, and dates
     * holds that day's label at the same index, so the three lists must stay the same length for
     * the x axis formatter to find a label for each point.
     */
    private ArrayList<Entry> list, rankings;
    private ArrayList<String> dates;
    private PreferencesService mService;
    /**
     * 92 percent of the screen width in pixels, set by setViewHight; setXYstyle allots a seventh
     * of it to each day, and it stays zero until measured.
     */
    private int widthWindowlineChart = 0;

    // Activity启动函数 / Activity launching function
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout failure is only logged, so the findViewById calls in initVeiws would then
        // return null.
        try {
            setContentView(R.layout.activity_statistics);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // When App.flag is -1 the activity is passed to ManageUtil.protectApp before the rest of
        // the setup.
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        // Must run before the request is sent, because setXYstyle reads the measured width when
        // the response arrives.
        setViewHight();
        mService = new PreferencesService(this);
        CheckState.check99(this, HomeActivity.token);
        // Views have to be bound before the request starts, since its callback ends in setData,
        // which uses both charts; the animation started next is stopped on the success, failure
        // and error paths.
        initVeiws();
        Anim.startAnim(this);
        requestScoreByPost();
    }

    private void initVeiws() {
        lineChartWeek =  findViewById(R.id.lineChartWeekScore);
        lineChartRanking =  findViewById(R.id.lineChartRanking);
        iv_return = findViewById(R.id.iv_returnStatistics);
        iv_return.setOnClickListener(this);
    }

    private void setViewHight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Integer arithmetic, so a 1080-pixel-wide screen gives 1080 * 92 / 100 = 993 pixels.
        widthWindowlineChart = dm.widthPixels * 92 / 100;
    }
    /**
     * 请求Service，下载本周练习的成绩和排名。
     * Request the scores to show, and the dates to show on x axis, download from net.
     */
    private void requestScoreByPost() {
        // Each request starts from empty lists so earlier results are not mixed in.
        list = new ArrayList<>();
        dates = new ArrayList<>();
        rankings = new ArrayList<>();
        String url = "https://app-server.example/app/useWeekIndex";
        RequestParams params = new RequestParams(url);
        // The token is read from stored preferences and cast to String.
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));

        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Defaults to an empty string, so a response without a status falls through to
                    // the no-data dialog.
                    String state = "";
                    if (jsonObject.has("status")) {
                        state = jsonObject.getString("status");
                    }
                    if (state.equals("0")) {
                        // Each element is a day object whose date, score and pm keys are optional;
                        // a missing date becomes the label "0", and a missing score or pm becomes
                        // 0.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject jsonObject1 = (JSONObject) jsonArray.get(i);

                            String date = "0";
                            if (jsonObject1.has("date")) {
                                date = jsonObject1.getString("date");
                            }
                            String scoreString = "0";
                            float y = 0f;
                            if(jsonObject1.has("score")){
                                scoreString = jsonObject1.getString("score");
                                // "0.0" is turned into "0"; both parse to 0f, so the plotted value
                                // does not change.
                                if(scoreString.equals("0.0")){
                                    scoreString = "0";
                                }
                            }
                            // A score that is not numeric throws here and is handled by the catch
                            // below, which discards the whole week.
                            y = Float.parseFloat(scoreString);
                            float ranking = 0f;
                            if (jsonObject1.has("pm")) {
                                ranking = Float.parseFloat(jsonObject1.getString("pm"));
                            }
                            // Both entries use x = i, keeping scores, rankings and labels aligned
                            // by index.
                            rankings.add(new Entry(i, ranking));
                            list.add(new Entry(i, y));
                            dates.add(date);
                        }
                        setData();
                    } else {
                        Anim.stopAnim();
                        showTipsDialog();
                    }
                } catch (Exception e) {
                    // Any parsing error, such as a missing data array or a bad number, clears the
                    // partial results and plots seven zero points with generated labels, after a
                    // load-failure toast.
                    Anim.stopAnim();
                    ToastUtil.show(StatisticsActivity.this, R.string.load_fail);
                    list.clear();
                    rankings.clear();
                    dates.clear();
                    // Seven values, one per day of the week.
                    String[] ranking = {"0", "0", "0", "0", "0", "0", "0"};
                    int len = ranking.length;
                    for (int i = 0; i < len; i++) {
                        // The label is a fixed prefix followed by the day number i + 1.
                        String date = "2018-01-" + (i + 1);
                        float y = Float.parseFloat("0");
                        list.add(new Entry(i, y));
                        rankings.add(new Entry(i, Float.parseFloat(ranking[i])));
                        dates.add(date);
                    }
                    setData();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network or server failure also shows the toast and plots seven zero points, so
                // both charts always receive data.
                Anim.stopAnim();
                ToastUtil.show(StatisticsActivity.this, R.string.load_fail);
                String[] score = {"0", "0", "0", "0", "0", "0", "0"};
                String[] ranking = {"0", "0", "0", "0", "0", "0", "0"};
                int len = score.length;
                for (int i = 0; i < len; i++) {
                    String date = "2018-01-" + (i + 1);
                    float y = Float.parseFloat(score[i]);
                    list.add(new Entry(i, y));
                    rankings.add(new Entry(i, Float.parseFloat(ranking[i])));
                    dates.add(date);
                }
                setData();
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
     * 根据成绩和排名设置两个MPAndroidChart图表。
     * The chart to show the scores and rankings.
     */
    private void setData() {
        // Stopping the animation here covers the successful path; the failure paths stop it before
        // calling this method.
        Anim.stopAnim();
        // The title strings become the data set labels shown in each chart's legend.
        lineChartWeek.setData(getLineData(list, "本周练习分数：（日期X，Y分数）"));
        lineChartRanking.setData(getLineDataToInt(rankings, "本周练习排名：（日期X，Y排名）"));
        // Type 0 caps the score chart's Y axis at 60; type 5 matches no case, so the ranking chart
        // keeps an automatic maximum.
        setXYstyle(lineChartWeek, 0, dates);
        setXYstyle(lineChartRanking, 5, dates);
        // notifyDataSetChanged makes each chart recompute its ranges from the new data, and
        // invalidate then redraws it.
        lineChartWeek.notifyDataSetChanged();
        lineChartRanking.notifyDataSetChanged();
        lineChartWeek.invalidate();
        lineChartRanking.invalidate();
    }

    /**
     * 给MPAndroidChart添加数据。
     * Put the data into the chart.
     * @param entries 数据
     * @param title 图表标题
     */
    private LineData getLineData(List<Entry> entries, String title) {
        // Wraps the entries in one coloured line data set with circle markers.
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
    /**
     * 和getLineData的区别，只是y显示为int。
     */
    private LineData getLineDataToInt(List<Entry> entries, String title) {
        LineDataSet dataSetA = new LineDataSet(entries, title);
        dataSetA.setColor(Color.parseColor("#41d7a7"));
        dataSetA.setCircleColor(Color.parseColor("#ffffff"));
        dataSetA.setCircleColorHole(3);
        dataSetA.setDrawCircleHole(true);
        dataSetA.setCircleColorHole(Color.parseColor("#34ac86"));

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSetA);
        // Casting to int truncates, so a rank of 3.0 shows as "3" and 2.7 shows as "2".
        dataSetA.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> {
            int IValue = (int) value;
            return String.valueOf(IValue);
        });

        return new LineData(dataSets);
    }

    private void setXYstyle(LineChart lineChart, int type, ArrayList<String> labels) {
        int paramsWidth;
        // Each label gets a seventh of the base width, but the chart is never narrower than the
        // base: with 7 labels and a base of 993, 7 * 141 = 987 falls below 993, so 993 is used;
        // with 10 labels the chart becomes 1410 pixels wide.
        int width = labels.size() * (widthWindowlineChart / 7);
        if (width < widthWindowlineChart) {
            paramsWidth = widthWindowlineChart;
        } else {
            paramsWidth = width;
        }

        // The cast assumes the chart's parent is a LinearLayout; any other parent would throw
        // ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineChart.getLayoutParams();
        layoutParams.width = paramsWidth;
        lineChart.setLayoutParams(layoutParams);

        //表的样式
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelRotationAngle(-20);
        xAxis.setTextSize(8f);
        // Granularity 1 keeps the axis on whole-number steps, which match the integer x values of
        // the entries.
        xAxis.setGranularity(1f);
        xAxis.setYOffset(10f);
        xAxis.setLabelCount(labels.size() + 2);

        // Turns an axis position into its date label. With 7 labels, v = -1 or v = 7 gives an
        // empty string, and v = 2.0 gives dates.get(2); the cast truncates fractional positions.
        xAxis.setValueFormatter((v, axisBase) -> {
            if (v < 0 || v > labels.size() - 1) {
                return "";
            } else {
                return labels.get((int) v);
            }
        });

        YAxis mLeftYAxis = lineChart.getAxis(YAxis.AxisDependency.LEFT);
        YAxis mRightYAxis = lineChart.getAxis(YAxis.AxisDependency.RIGHT);

        // Both Y axes get exactly three evenly spaced labels starting at zero.
        mLeftYAxis.setLabelCount(3, true);
        mRightYAxis.setLabelCount(3, true);
        mLeftYAxis.setAxisMinimum(0);
        mRightYAxis.setAxisMinimum(0);

        // An empty description replaces the chart's default description text.
        Description description = new Description();
        description.setText("");
        lineChart.setDescription(description);

        switch (type) {
            case 0:
                mLeftYAxis.setAxisMaximum(60);
                mRightYAxis.setAxisMaximum(60);
                break;
        }
    }

    /**
     *
     * 点击事件
     * click event
     */
    @Override
    public void onClick(View v) {
        // Only the return button is handled, and it closes this screen.
        switch (v.getId()) {
            case R.id.iv_returnStatistics:
                finish();
                break;
        }

    }

    /**
     * 返回按钮事件
     * back click event
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     *
     * 显示错误dialog
     * Tips dialog
     */
    private void showTipsDialog() {
        // Shown when the server status is not "0"; the button only dismisses the dialog, and the
        // charts receive no data.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("没有数据..")
                .setPositiveButton(
                        "确定",
                        (dialog1, which) -> dialog1.dismiss()).create();
        dialog.show();
    }

}
