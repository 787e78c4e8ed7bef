/*
 * Screen for changing the learning plan: the user picks one of three word books from a collapsible
 * list and a words-per-day plan from a wheel, then saves or cancels. initSomeData fills the book
 * list with generated entries. Tapping the header expands ll_listView, and tapping a book copies
 * its cover, title and count into the header and collapses the list again. Save only shows a toast
 * and finishes. Both the back key and the return button go through a confirmation dialog.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.entity.BookBean;
import com.galvevo.mode.CheckState;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectLearningActivity extends Activity implements View.OnClickListener {
    private LinearLayout ll_listView;
    private TextView tv_bookTitle;
    private TextView tv_wordNum;
    private ImageView iv_offSet;//开开合合的图标
    private ListView lv_wordBook;
    private ImageView iv_planImg;

    private BookAdapter adapter;
    /**
     * firstFlag decides whether the layout listener records ll_height, and showWordBooks expands
     * the list only while ll_height is 0.
     */
    private boolean firstFlag;
    private int ll_height;

    /**
     * Each label gives words per day, then days; for example "30个50天" is 30 words a day for 50
     * days.
     */
    private static final String[] PLANETS = new String[]{"10个150天",
            "20个75天", "30个50天", "50个30天", "100个15天", "150个10天", "200个8天", "250个6天"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_change_learning);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        CheckState.check99(this, HomeActivity.token);//检测99状态
        initViews();
        initSomeData();
    }

    private void initSomeData() {
        List<BookBean> books = new ArrayList<>();
        // Builds exactly three books, picking a cover for each i; the word count is 1800 + i * 20,
        // so 1800, 1820, 1840.
        for (int i = 0; i < 3; i++) {
            BookBean bean = new BookBean();
            switch (i) {
                case 0:
                    bean.setImage(R.drawable.book);
                    break;
                case 1:
                    bean.setImage(R.drawable.book1);
                    break;
                case 2:
                    bean.setImage(R.drawable.book2);
                    break;
            }
            bean.setBookName("201" + (5 + i) + "年广东高考听说词汇必备单词本");
            bean.setBookWordCount("单词数：" + (1800 + i * 20));
            books.add(bean);
        }
        adapter = new BookAdapter(this, books);
        lv_wordBook.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; initViews registers this activity as listener on all four views.
        switch (view.getId()) {
            case R.id.ll_bookDetail://展开单词书
                showWordBooks();
                break;
            case R.id.iv_offSet://关闭单词书
                closeWordBooks();
                break;
            case R.id.iv_returnLearning://返回
                showTipsDialog();
                break;
            case R.id.tv_savePlan://计划完毕
                ToastUtil.showCenter(this, "计划已更改。");
                finish();
                break;
        }
    }

    /**
     * Both buttons dismiss the dialog, and only "是" closes the activity. "是" sits on the negative button and
     * "否" on the positive one.
     */
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        // A custom layout supplies the title and both buttons, so the builder's own buttons are
        // not used.
        View view = View.inflate(this, R.layout.dialog_show, null);
        TextView tv_title = view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = view.findViewById(R.id.btn_negative);
        Button bt_positive = view.findViewById(R.id.btn_positive);
        tv_title.setText("是否取消更改计划？");
        bt_negative.setText("是");
        bt_positive.setText("否");
        bt_positive.setOnClickListener(v -> {
            alertDialog.dismiss();
        });
        bt_negative.setOnClickListener(v -> {
            alertDialog.dismiss();
            finish();
        });
        // The view is set on the created dialog before show, which is when it takes effect.
        alertDialog.setView(view);
        alertDialog.show();
    }

    private void showWordBooks() {
        // Expands by giving the container new MATCH_PARENT params; the weight and any margins of
        // the old params are not carried over.
        if (ll_height == 0) {
            iv_offSet.setImageResource(R.drawable.open_ico);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            ll_listView.setLayoutParams(params);
        }
    }

    private void closeWordBooks() {
        // Edits the existing params in place, so fields other than height and weight are kept;
        // zero for both collapses the container inside its LinearLayout parent.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_listView.getLayoutParams();
        params.height = 0;
        params.weight=0;
        ll_listView.setLayoutParams(params);
        iv_offSet.setImageResource(R.drawable.close_ico);
    }

    private void initViews() {
        LinearLayout ll_bookDetail = (LinearLayout) findViewById(R.id.ll_bookDetail);
        ll_listView = (LinearLayout) findViewById(R.id.ll_listView);
        lv_wordBook = (ListView) findViewById(R.id.lv_wordBook);
        RelativeLayout iv_return = (RelativeLayout) findViewById(R.id.iv_returnLearning);
        WheelView wv_plan = (WheelView) findViewById(R.id.wv_plan);
        iv_offSet = (ImageView) findViewById(R.id.iv_offSet);
        TextView tv_savePlan = (TextView) findViewById(R.id.tv_savePlan);
        iv_planImg = (ImageView) findViewById(R.id.iv_planImg);
        tv_bookTitle = (TextView) findViewById(R.id.tv_bookTitle);
        tv_wordNum = (TextView) findViewById(R.id.tv_wordNum);

        ll_bookDetail.setOnClickListener(this);
        iv_return.setOnClickListener(this);
        iv_offSet.setOnClickListener(this);
        tv_savePlan.setOnClickListener(this);

        // A tap copies the chosen book into the header and collapses the list, so one choice needs
        // one tap.
        lv_wordBook.setOnItemClickListener((adapterView, view, i, l) -> {
            // The toast counts books from 1, so it shows position i plus one.
            ToastUtil.showCenter(this, "选择了第" + (i + 1) + "本");
            closeWordBooks();
            BookBean bean = (BookBean) adapter.getItem(i);
            iv_planImg.setImageResource(bean.getImage());
            tv_bookTitle.setText(bean.getBookName());
            tv_wordNum.setText(bean.getBookWordCount());
            iv_offSet.setImageResource(R.drawable.close_ico);
        });
        wv_plan.setOffset(2);//偏离的距离
        wv_plan.setItems(Arrays.asList(PLANETS));//装载常量数据
        // With the items above, index 2 makes "30个50天" the default.
        wv_plan.setSeletion(2);//默认选中的项
        wv_plan.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            //滚动完毕
            @Override
            public void onSelected(int selectedIndex, String item) {
            }
        });
        ViewTreeObserver vto = ll_listView.getViewTreeObserver();
        // Runs on every layout pass, but records the height only while firstFlag is true and then
        // clears the flag.
        vto.addOnGlobalLayoutListener(() -> {
            if (firstFlag) {
                firstFlag = false;
                ll_height = ll_listView.getMeasuredHeight();//第一次打开ListView时记录ListView的高度，只用于计算
            }
        });

    }

    /**
     * super is not called, so the back key closes the screen only through the dialog's "是" button.
     */
    @Override
    public void onBackPressed() {
        showTipsDialog();
    }

    class BookAdapter extends BaseAdapter {
        private List<BookBean> books;
        private LayoutInflater inflater;

        BookAdapter(Context context, List<BookBean> books) {
            this.books = books;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int i) {
            return books.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids, since the three books have no other key.
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            BookHolder holder;
            // A recycled row keeps its holder in its tag, so findViewById runs once per row view
            // rather than on every bind.
            if (view == null) {
                holder = new BookHolder();
                // Inflated with a null parent, so layout params from the item's root are not
                // applied; the lint warning is suppressed above.
                view = inflater.inflate(R.layout.item_word_book, null);
                holder.iv_bookImage = view.findViewById(R.id.iv_bookIco);
                holder.tv_bookName = view.findViewById(R.id.tv_bookName);
                holder.tv_wordCount = view.findViewById(R.id.tv_wordCount);
                view.setTag(holder);
            } else {
                holder = (BookHolder) view.getTag();
            }
            // Every holder field is rebound here, so a recycled row never shows the previous book.
            BookBean bean = books.get(i);//决定显示的内容
            holder.iv_bookImage.setImageResource(bean.getImage());
            holder.tv_bookName.setText(bean.getBookName());
            holder.tv_wordCount.setText(bean.getBookWordCount());
            return view;
        }

        class BookHolder {
            ImageView iv_bookImage;//单词书封面
            TextView tv_bookName; //单词书名称
            TextView tv_wordCount;//单词个数统计
        }

    }
}
