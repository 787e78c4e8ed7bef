/*
 * Lists the rows stored in the downloaded table, split across two pages: entries that CheckState
 * reports as state 2, and all the others. reQueryDB reads each row into a DeInfo, sorts it into
 * one of two lists, and then builds a ViewPager with one child fragment per list, passing each
 * list as the "data" argument. The radio buttons and the page-change listener keep the selected
 * tab and the visible page in step. intiViews must run before reQueryDB, because
 * setViewPagerAdapter uses the viewPager field it assigns.
 */
package com.galvevo.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.galvevo.R;
import com.galvevo.adapter.MyViewPagerAdapter;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.DeInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.util.Constants;
import com.galvevo.util.ObjectToJson;

import java.io.File;
import java.util.ArrayList;

public class FragmentPage3Copy extends Fragment implements View.OnClickListener {
    private ViewPager viewPager;
    /**
     * Index 0 of the pager belongs to rb_downloading and index 1 to rb_downloaded.
     */
    private RadioButton rb_downloading, rb_downloaded;
    private SqlDBHelper helper;
    /**
     * Rows that CheckState does not report as state 2.
     */
    private ArrayList<DeInfo> deInfos_ing;
    /**
     * Rows that CheckState reports as state 2.
     */
    private ArrayList<DeInfo> deInfos_ed;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page3, null);
        try {
            // A new helper is created each time the view is built, before any query runs.
            helper = Constants.createSqlHelperAndRequestPower(getActivity());
            intiViews(view);
            reQueryDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * 重新查询数据库，更新数据
     */
    private void reQueryDB() {
        // New lists on each call, so a repeated query cannot duplicate entries.
        deInfos_ing = new ArrayList<DeInfo>();
        deInfos_ed = new ArrayList<DeInfo>();
        /** 查詢數據庫 **/
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select distinct * from downloaded", null);
        try {
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                DeInfo deInfo = new DeInfo();
                String id = cursor.getString(1);
                String name = cursor.getString(2);
                String type = cursor.getString(3);
                String image = cursor.getString(4);
                String flag = cursor.getString(5);
                // The url column stores comma-separated URLs ending with a comma. For example,
                // "a,b," is trimmed to "a,b" and split into ["a", "b"]. An empty value makes
                // substring throw; the finally block still closes the cursor, but the pager is
                // then not built.
                String url = cursor.getString(6).substring(0, cursor.getString(6).length() - 1);
                String date = cursor.getString(7);
                //以逗号结束
                String[] size = cursor.getString(8).substring(0, cursor.getString(8).length() - 1).split(",");
                String stateToken = cursor.getString(9);
                String kaotiJson = cursor.getString(10);
                String kaoti_position = cursor.getString(11);
                String kaoti_grade = cursor.getString(12);
                // The creation time comes from the JSON stored in the same row, not from a
                // separate column.
                long createTime = ObjectToJson.jsonToJavaBean(kaotiJson).getStringInfo().getCreateTime();

                String[] urls = url.split(",");
                deInfo.setKaotiId(id);
                deInfo.setKaotiName(name);
                deInfo.setKaotiType(type);
                deInfo.setKaitiImage(image);
                deInfo.setKaotiFlag(flag);
                deInfo.setKaotiUrls(urls);
                deInfo.setKaotiDate(date);
                // Every entry starts with progress "0" when it is loaded.
                deInfo.setKaotiProgress("0");
                deInfo.setAllSize(size);
                deInfo.setKaotiState(stateToken);
                deInfo.setKaotiJson(kaotiJson);
                deInfo.setKaoti_position(kaoti_position);
                deInfo.setKaoti_grade(kaoti_grade);
                deInfo.setKaotiCreateTime(createTime);
                // The entry's URLs and name decide which page it goes to; only state 2 goes to the
                // second list.
                int state = CheckState.checkState(urls, name);
                if (state == 2) {
                    deInfos_ed.add(deInfo);
                } else {
                    deInfos_ing.add(deInfo);
                }
            }
        }
        } finally {
        // Cursor and database are closed even if a row fails to parse.
        cursor.close();
        db.close();
        }
        setViewPagerAdapter();
    }

    /**
     * 设置viewpager适配器
     */
    private void setViewPagerAdapter() {
        // New child fragments are built on each call, and their order fixes page 0 and page 1.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        Fragment fragment_downloading = new FragmentDownloadingCopy();
        Fragment fragment_downloaded = new FragmentDownloadedCopy();

        Bundle bundle = new Bundle();
        // Each child receives its list as a Serializable under the key "data".
        bundle.putSerializable("data", deInfos_ing);
        fragment_downloading.setArguments(bundle);

        Bundle bundle1 = new Bundle();
        bundle1.putSerializable("data", deInfos_ed);
        fragment_downloaded.setArguments(bundle1);
        fragments.add(fragment_downloading);
        fragments.add(fragment_downloaded);
        MyViewPagerAdapter adapter = new MyViewPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
    }


    /**
     * 初始化views等
     */
    private void intiViews(View view) {

        // Makes sure the folder at Constants.RECORDS_FILE_PATH exists before the pages are shown.
        File file = new File(Constants.RECORDS_FILE_PATH);
        if (!file.exists()) {
            try {
                file.mkdirs();    //创建文件夹
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        viewPager = (ViewPager) view.findViewById(R.id.vp_download_manager);
        rb_downloading = (RadioButton) view.findViewById(R.id.rb_downloading);
        rb_downloaded = (RadioButton) view.findViewById(R.id.rb_downloaded);
        rb_downloading.setOnClickListener(this);
        rb_downloaded.setOnClickListener(this);
        // A swipe updates the matching radio button; taps move the page through onClick.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        rb_downloading.setChecked(true);
                        break;
                    case 1:
                        rb_downloaded.setChecked(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rb_downloading:
                viewPager.setCurrentItem(0);
                break;
            case R.id.rb_downloaded:
                viewPager.setCurrentItem(1);
                break;
        }
    }
}
