/*
 * Lists the locally stored practice content: complete sets (all three parts present) and single
 * parts A, B and C, each row able to open a player or test screen and to be deleted. onCreateView
 * starts checkAndLoad on the executor, which has checkHadDoadloaded fill three per-index flag
 * lists through CheckState and then posts message 0 to mHandler. On the main thread,
 * setListViewData turns those flags into the parallel lists infos, fileInfos and types and hands
 * them to a DownloadedAdapter. Deletion goes from a selection (select-all checkbox, adapter
 * callbacks or a single row) through a confirm popup to deleteSelected, which removes files,
 * resets database rows and posts message 7 so the whole list is rebuilt.
 */
package com.galvevo.fragment;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.PlayPreviousActivity;
import com.galvevo.activity.PlayProceAActivity;
import com.galvevo.activity.PlayProceBActivity;
import com.galvevo.activity.PlayProceCActivity;
import com.galvevo.activity.StartTestActivity;
import com.galvevo.adapter.DownloadedAdapter;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.StringInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.util.Anim;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.MyListView2;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own listener for the adapter's check-all and per-row callbacks, for view clicks and
 * for pull-to-refresh on the list, so every user action ends up in one of the methods below.
 */
public class FragmentDownloaded extends Fragment implements DownloadedAdapter.CheckAllListener, View.OnClickListener,
		DownloadedAdapter.Callback, MyListView2.OnRefreshListener {
	private MyListView2 lv_downloaded;
	private DownloadedAdapter adapter;
	private CheckBox cb_selectAllPartA;
	private Button btn_downloadSelectedPartA;
	private TextView tv_allDownloadPartA, tv_countPartA;
	private ImageView ib_moreImgPartA;
	/**
	 * Selection state keyed by row index, filled by the select-all checkbox and handed to
	 * DownloadedAdapter.setIsSelected; checkCount reads it back through
	 * DownloadedAdapter.getIsSelected.
	 */
	private SparseBooleanArray isCheckeds;
	private LinearLayout ll_selectAllPartA, ll_bgTips;
	private SqlDBHelper helper;
	private ArrayList<FileInfo> fileInfos;
	private SQLiteDatabase db;
	private ValueAnimator va;
	/**
	 * Full pixel height the delete button grows to and shrinks from, set in onCreateView as one
	 * fourteenth of the screen height.
	 */
	private int height;
	/**
	 * Follows the select-all checkbox state; the click listener reads it right after setting it to
	 * decide whether to mark every row checked or unchecked.
	 */
	private boolean flag = false;
	private CheckState checkState;
	/**
	 * Row data for the list. infos, fileInfos and types are parallel: the same index in each
	 * describes the same row, and all three are rebuilt together by setListViewData.
	 */
	private ArrayList<StringInfo> infos;
	private ArrayList<Integer> types;
	private ArrayList<Integer> selectedList;
	private KProgressHUD loadingDialog;
	private App app;
	/**
	 * Folder for recordings: deleteSelected builds .amr paths as this prefix + item name + "/" +
	 * media file stem + ".amr".
	 */
	private static final String filePath = Constants.RECORDS_FILE_PATH + "/";
	/**
	 * One flag per index of the app-wide "file" list, true when CheckState for that part returned
	 * 2; setListViewData clears the flags of indices it lists as complete sets.
	 */
	ArrayList<Boolean> partaBoolean, partbBoolean, partcBoolean;
	ArrayList<Integer> partaType, partbType, partcType;
	ArrayList<StringInfo> stringInfos, stringInfos1;
	ArrayList<FileInfo> fileInfoss;
	/**
	 * A cached pool, so each execute can run on its own thread; isChecking is what keeps refreshes
	 * started from onRefresh from overlapping.
	 */
	ExecutorService singleThreadExecutor = Executors.newCachedThreadPool();
	/**
	 * True from the start of checkHadDoadloaded until setAdapter finishes, so onRefresh can refuse
	 * a second load while one is running.
	 */
	private boolean isChecking;
	/**
	 * Receives what=1 or what=0 from showAllChecked(boolean) and rebuilds the adapter on the main
	 * thread; any exception from the rebuild is only printed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				showAllChecked(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * initViews must run before the background load starts, because the load ends by posting to
	 * mHandler, which fills lv_downloaded and the count text; if initViews throws, the load is
	 * never started.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_downloaded, null);
		app = (App) getActivity().getApplicationContext();
		helper = new SqlDBHelper(getActivity());
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a 1920-pixel-high screen gives 1920 / 14 = 137 pixels for the expanded delete
		// button.
		height = dm.heightPixels / 14;
		try {
			initViews(view);
			// Created before the load starts so the select-all checkbox always has a map to write
			// into.
			isCheckeds = new SparseBooleanArray();
			singleThreadExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					checkAndLoad();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * what=1 builds the adapter in selection mode (the boolean argument true) and what=0 in normal
	 * mode. With an empty infos the current adapter is kept as is, and any other what value does
	 * nothing.
	 */
	private void showAllChecked(android.os.Message msg) throws Exception {
		if (msg.what == 1) {
			if (infos.size() > 0) {
				adapter = new DownloadedAdapter(getActivity(), infos, lv_downloaded, true, types, this);
				adapter.setCheckedAllListener(this);
				lv_downloaded.setAdapter(adapter);
			}
		} else if (msg.what == 0) {
			if (infos.size() > 0) {
				adapter = new DownloadedAdapter(getActivity(), infos, lv_downloaded, false, types, this);
				adapter.setCheckedAllListener(this);
				lv_downloaded.setAdapter(adapter);
			}
		}
	}

	/**
	 * true enters selection mode: shows the select-all row, grows the delete button and rebuilds
	 * the adapter with checkboxes. false reverses all of this and also unchecks the select-all
	 * box, so the next selection starts from an unchecked box.
	 */
	private void showAllChecked(boolean flag) {
		if (flag) {
			// 改变按钮的状态
			setViewsState(0);
			android.os.Message message = android.os.Message.obtain();
			message.what = 1;
			handler.sendMessage(message);
		} else {
			setViewsState(1);
			android.os.Message message = android.os.Message.obtain();
			message.what = 0;
			handler.sendMessage(message);
			cb_selectAllPartA.setChecked(false);
		}
	}

	/**
	 * 0 shows the selection controls and hides the count and more icon; 1 does the opposite. Any
	 * other value changes nothing.
	 */
	private void setViewsState(int hidden) {
		if (hidden == 0) {
			ib_moreImgPartA.setVisibility(View.GONE);
			tv_countPartA.setVisibility(View.GONE);
			tv_allDownloadPartA.setVisibility(View.VISIBLE);
			ll_selectAllPartA.setVisibility(View.VISIBLE);
			showDownloadView();
		} else if (hidden == 1) {

			ib_moreImgPartA.setVisibility(View.VISIBLE);
			tv_countPartA.setVisibility(View.VISIBLE);
			tv_allDownloadPartA.setVisibility(View.GONE);
			ll_selectAllPartA.setVisibility(View.GONE);
			hideDownloadView();
		}
	}

	/**
	 * Binds the views and their listeners. The delete button stays VISIBLE but with a layout
	 * height of 0, so showDownloadView can animate it open without also changing its visibility.
	 */
	private void initViews(View view) {
		lv_downloaded = (MyListView2) view.findViewById(R.id.lv_downloaded);
		tv_countPartA = (TextView) view.findViewById(R.id.tv_countDownloaded);
		tv_allDownloadPartA = (TextView) view.findViewById(R.id.tv_allDownloaded);
		ll_selectAllPartA = (LinearLayout) view.findViewById(R.id.ll_selectAllPartA);
		cb_selectAllPartA = (CheckBox) view.findViewById(R.id.cb_selectDownloaded);
		ib_moreImgPartA = (ImageView) view.findViewById(R.id.ib_moreDownloaded);
		btn_downloadSelectedPartA = (Button) view.findViewById(R.id.btn_deleteDownloaded);
		btn_downloadSelectedPartA.setVisibility(View.VISIBLE);
		ll_bgTips = (LinearLayout) view.findViewById(R.id.ll_bgTips);
		ll_bgTips.setVisibility(View.GONE);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_downloadSelectedPartA.getLayoutParams();
		params.height = 0;
		ib_moreImgPartA.setOnClickListener(this);
		btn_downloadSelectedPartA.setOnClickListener(this);
		tv_allDownloadPartA.setOnClickListener(this);
		lv_downloaded.setonRefreshListener(this);
		// Because setChecked called from checkAll does not fire this OnClickListener, the mark-all
		// or clear-all loop below runs only on a real tap.
		cb_selectAllPartA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cb_selectAllPartA.isChecked()) {
					flag = true;
				} else {
					flag = false;
				}
				// Writes keys 0..size-1 so every row in infos has an entry; checkCount later walks
				// the same key range.
				if (flag) {
					int len = infos.size();
					for (int i = 0; i < len; i++) {
						isCheckeds.put(i, true);
						DownloadedAdapter.setIsSelected(isCheckeds);
					}
				} else {
					int len = infos.size();
					for (int i = 0; i < len; i++) {
						isCheckeds.put(i, false);
						DownloadedAdapter.setIsSelected(isCheckeds);
					}
				}
				// The adapter exists only once infos has had a row, so an empty list skips the
				// refresh.
				if (infos.size() > 0) {
					adapter.notifyDataSetChanged();
				}
			}
		});

		// Opens the tapped row: complete sets get a mode chooser, single parts start their player
		// activity directly with the part number as "type".
		lv_downloaded.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// List positions are offset by one from infos and fileInfos, so list row 1
					// maps to element 0; a tap at position 0 makes get(-1) throw, which the catch
					// below only prints.
					StringInfo info = infos.get(position - 1);
					FileInfo fileInfo = fileInfos.get(position - 1);
					// Each extra keeps only the text after the last "/": "dir/sub/q1.mp3" becomes
					// "q1.mp3", and a value with no "/" gives lastIndexOf -1, so substring(0)
					// keeps it whole.
					String PartAvideo = fileInfo.getPartAvideo().substring(
							fileInfo.getPartAvideo().lastIndexOf("/") + 1);
					String PartAvideoXy = fileInfo.getPartAvideoXy().substring(
							fileInfo.getPartAvideoXy().lastIndexOf("/") + 1);
					String PartBvideo = fileInfo.getPartBvideo().substring(
							fileInfo.getPartBvideo().lastIndexOf("/") + 1);
					String Answer1 = fileInfo.getAnswer1().substring(fileInfo.getAnswer1().lastIndexOf("/") + 1);
					String Answer2 = fileInfo.getAnswer2().substring(fileInfo.getAnswer2().lastIndexOf("/") + 1);
					String Answer3 = fileInfo.getAnswer3().substring(fileInfo.getAnswer3().lastIndexOf("/") + 1);
					String Question1 = fileInfo.getQuestion1().substring(fileInfo.getQuestion1().lastIndexOf("/") + 1);
					String Question2 = fileInfo.getQuestion2().substring(fileInfo.getQuestion2().lastIndexOf("/") + 1);
					String Question3 = fileInfo.getQuestion3().substring(fileInfo.getQuestion3().lastIndexOf("/") + 1);
					String Question4 = fileInfo.getQuestion4().substring(fileInfo.getQuestion4().lastIndexOf("/") + 1);
					String Question5 = fileInfo.getQuestion5().substring(fileInfo.getQuestion5().lastIndexOf("/") + 1);
					String PartCvoice = fileInfo.getPartCvoice().substring(
							fileInfo.getPartCvoice().lastIndexOf("/") + 1);
					// The download type strings are the ones setListViewData and the sort methods
					// write; a complete set passes 0 or 4 on to the chooser, and any other string
					// does nothing.
					switch (info.getDownloadType()) {
					case "历届真题套题":
						seletedInto(getActivity(), "请选择训练模式", fileInfo, 0);
						break;
					case "模拟测试套题":
						seletedInto(getActivity(), "请选择训练模式", fileInfo, 4);
						break;
					case "PARTA":
						Intent intent2 = new Intent(getActivity(), PlayProceAActivity.class);
						intent2.putExtra("position", fileInfo.getPosition());
						intent2.putExtra("type", 1);
						intent2.putExtra("PartAvideo", PartAvideo);
						intent2.putExtra("PartAvideoXy", PartAvideoXy);
						startActivity(intent2);
						break;
					case "PARTB":
						Intent intent3 = new Intent(getActivity(), PlayProceBActivity.class);
						intent3.putExtra("position", fileInfo.getPosition());
						intent3.putExtra("type", 2);
						intent3.putExtra("PartBvideo", PartBvideo);
						intent3.putExtra("Answer1", Answer1);
						intent3.putExtra("Answer2", Answer2);
						intent3.putExtra("Answer3", Answer3);
						intent3.putExtra("Question1", Question1);
						intent3.putExtra("Question2", Question2);
						intent3.putExtra("Question3", Question3);
						intent3.putExtra("Question4", Question4);
						intent3.putExtra("Question5", Question5);
						startActivity(intent3);
						break;
					case "PARTC":
						Intent intent4 = new Intent(getActivity(), PlayProceCActivity.class);
						intent4.putExtra("position", fileInfo.getPosition());
						intent4.putExtra("type", 3);
						intent4.putExtra("PartCvoice", PartCvoice);
						startActivity(intent4);
						break;
					default:
						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows a two-button dialog for a complete set. The extras are cut down to file names here and
	 * made final so both button listeners can capture them; each button starts its activity and
	 * then dismisses the dialog.
	 */
	private void seletedInto(Context context, String title, final FileInfo fileInfo, final int type) throws Exception {
		final String PartAvideo = fileInfo.getPartAvideo().substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1);
		final String PartAvideoXy = fileInfo.getPartAvideoXy()
				.substring(fileInfo.getPartAvideoXy().lastIndexOf("/") + 1);
		final String PartBvideo = fileInfo.getPartBvideo().substring(fileInfo.getPartBvideo().lastIndexOf("/") + 1);
		final String Answer1 = fileInfo.getAnswer1().substring(fileInfo.getAnswer1().lastIndexOf("/") + 1);
		final String Answer2 = fileInfo.getAnswer2().substring(fileInfo.getAnswer2().lastIndexOf("/") + 1);
		final String Answer3 = fileInfo.getAnswer3().substring(fileInfo.getAnswer3().lastIndexOf("/") + 1);
		final String Question1 = fileInfo.getQuestion1().substring(fileInfo.getQuestion1().lastIndexOf("/") + 1);
		final String Question2 = fileInfo.getQuestion2().substring(fileInfo.getQuestion2().lastIndexOf("/") + 1);
		final String Question3 = fileInfo.getQuestion3().substring(fileInfo.getQuestion3().lastIndexOf("/") + 1);
		final String Question4 = fileInfo.getQuestion4().substring(fileInfo.getQuestion4().lastIndexOf("/") + 1);
		final String Question5 = fileInfo.getQuestion5().substring(fileInfo.getQuestion5().lastIndexOf("/") + 1);
		final String PartCvoice = fileInfo.getPartCvoice().substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1);
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		View view = View.inflate(context, R.layout.dialog_show, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_dialogTitle);
		Button bt_negative = (Button) view.findViewById(R.id.btn_negative);
		Button bt_positive = (Button) view.findViewById(R.id.btn_positive);
		bt_negative.setText("套题训练");
		bt_positive.setText("开始考试");
		tv_title.setTextColor(Color.parseColor("#3C3B3C"));
		bt_negative.setTextColor(Color.parseColor("#FFA101"));
		bt_positive.setTextColor(Color.parseColor("#ff5d68"));
		tv_title.setText(title);
		// The practice button passes on the caller's type, 0 or 4, so PlayPreviousActivity gets
		// the kind of set that was tapped.
		bt_negative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PlayPreviousActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("position", fileInfo.getPosition());
				intent.putExtra("PartAvideo", PartAvideo);
				intent.putExtra("PartAvideoXy", PartAvideoXy);
				intent.putExtra("PartBvideo", PartBvideo);
				intent.putExtra("Answer1", Answer1);
				intent.putExtra("Answer2", Answer2);
				intent.putExtra("Answer3", Answer3);
				intent.putExtra("Question1", Question1);
				intent.putExtra("Question2", Question2);
				intent.putExtra("Question3", Question3);
				intent.putExtra("Question4", Question4);
				intent.putExtra("Question5", Question5);
				intent.putExtra("PartCvoice", PartCvoice);
				startActivity(intent);
				alertDialog.dismiss();
			}
		});
		bt_positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent(getActivity(), StartTestActivity.class);
				// The exam button always sends type 4, whatever type the dialog was opened with.
				intent1.putExtra("type", 4);
				intent1.putExtra("position", fileInfo.getPosition());
				intent1.putExtra("PartAvideo", PartAvideo);
				intent1.putExtra("PartAvideoXy", PartAvideoXy);
				intent1.putExtra("PartBvideo", PartBvideo);
				intent1.putExtra("Answer1", Answer1);
				intent1.putExtra("Answer2", Answer2);
				intent1.putExtra("Answer3", Answer3);
				intent1.putExtra("Question1", Question1);
				intent1.putExtra("Question2", Question2);
				intent1.putExtra("Question3", Question3);
				intent1.putExtra("Question4", Question4);
				intent1.putExtra("Question5", Question5);
				intent1.putExtra("PartCvoice", PartCvoice);
				startActivity(intent1);
				alertDialog.dismiss();
			}
		});

		alertDialog.setView(view);
		alertDialog.show();
	}

	/**
	 * Called by the adapter with the current selection and keeps the select-all checkbox in line
	 * with it.
	 */
	@Override
	public void checkAll(SparseBooleanArray checkAll) {
		int a = checkAll.indexOfValue(false);
		int b = checkAll.indexOfValue(true);
		System.out.println(a + "----" + b);
		// No true value (which includes an empty array) unchecks the box; no false value checks
		// it; a mix of both unchecks it. Each branch acts only when the box is in the wrong state,
		// and setChecked does not re-run the checkbox click listener.
		if (checkAll.indexOfValue(true) < 0) {
			if (cb_selectAllPartA.isChecked()) {
				flag = false;
				cb_selectAllPartA.setChecked(false);
			}
		} else if (checkAll.indexOfValue(false) < 0) {
			if (!cb_selectAllPartA.isChecked()) {
				flag = false;
				cb_selectAllPartA.setChecked(true);
			}
		} else if (checkAll.indexOfValue(false) >= 0 && checkAll.indexOfValue(true) >= 0) {
			if (cb_selectAllPartA.isChecked()) {
				flag = true;
				cb_selectAllPartA.setChecked(false);
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_moreDownloaded:
			// The more icon enters selection mode only when there are rows to select.
			if (infos != null && infos.size() > 0) {
				showAllChecked(true);
			}
			break;
		// Order matters: checkCount must copy the selection into selectedList before
		// showAllChecked(false) rebuilds the adapter, and the popup's confirm button then deletes
		// from that copy.
		case R.id.btn_deleteDownloaded:
			checkCount();
			showPopwindow();
			showAllChecked(false);
			break;
		// Leaving selection mode through this text drops any collected selection, so a later
		// confirm cannot act on it.
		case R.id.tv_allDownloaded:
			showAllChecked(false);
			if (selectedList != null && selectedList.size() > 0) {
				selectedList.clear();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Collects the selected row indices in ascending order and resets each one to false. It reads
	 * keys 0..size-1, so it relies on the keys being contiguous from 0, as the select-all loop
	 * writes them. Example: {0:true, 1:false, 2:true} gives selectedList [0, 2].
	 */
	private void checkCount() {
		selectedList = new ArrayList<>();
		SparseBooleanArray arrayList = DownloadedAdapter.getIsSelected();
		int len = arrayList.size();
		for (int i = 0; i < len; i++) {
			if (arrayList.get(i)) {
				selectedList.add(i);
				arrayList.put(i, false);
			}
		}
	}

	/**
	 * Shows a confirm popup covering the whole screen, anchored to the first child of the
	 * activity's content view.
	 */
	private void showPopwindow() {
		View parent = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
		View popView = View.inflate(getActivity(), R.layout.finish_project_popuwindow, null);
		Button btnCamera = (Button) popView.findViewById(R.id.btn_camera_pop_album);
		Button btnCancel = (Button) popView.findViewById(R.id.btn_camera_pop_cancel);
		btnCamera.setTextColor(Color.parseColor("#ff5d68"));

		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;

		// Width and height are the full display size, so taps on the area around the buttons land
		// on popView, whose listener below only dismisses.
		final PopupWindow popWindow = new PopupWindow(popView, width, height);
		popWindow.setAnimationStyle(R.style.dialog_animation);
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(false);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {

				case R.id.btn_camera_pop_album:

					// After dismissing, the confirm button starts the busy animation and deletes
					// at once; Anim.stopAnim runs later when mHandler receives message 7 from
					// deleteSelected.
					popWindow.dismiss();
					// 点击删除
					Anim.startAnim(getActivity());
					deleteSelected();
					break;
				case R.id.btn_camera_pop_cancel:
					// Cancel clears the pending selection; dismissing by tapping the surrounding
					// area (popView's listener below) keeps selectedList as it is.
					selectedList.clear();
					popWindow.dismiss();
					break;
				}
				popWindow.dismiss();

			}
		};
		btnCamera.setOnClickListener(listener);
		btnCancel.setOnClickListener(listener);
		ColorDrawable dw = new ColorDrawable(0x30000000);
		popWindow.setBackgroundDrawable(dw);
		popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popWindow.dismiss();
			}
		});
	}

	/**
	 * Runs on the executor thread. For each index of the app-wide "file" list it asks CheckState
	 * for parts 1, 2 and 3 and records whether the result is 2. It then posts message 0 so the
	 * lists are turned into rows on the main thread. An exception here, such as a missing "file"
	 * entry, is handled by checkAndLoad.
	 */
	private void checkHadDoadloaded() throws Exception {
		isChecking = true;
		partaBoolean = new ArrayList<>();
		partbBoolean = new ArrayList<>();
		partcBoolean = new ArrayList<>();
		partaType = new ArrayList<>();
		partbType = new ArrayList<>();
		partcType = new ArrayList<>();
		// This local list only supplies the count; setListViewData later indexes the flag lists by
		// the "text" list, so both lists are expected to have the same length.
		ArrayList<FileInfo> infos = (ArrayList<FileInfo>) app.getAllMap().get("file");
		for (int i = 0, len = infos.size(); i < len; i++) {
			// A new CheckState is made for every index, with the second argument picking the part
			// that is checked.
			checkState = new CheckState(app, 1);
			if (checkState.checkState(i) == 2) {
				partaBoolean.add(true);
			} else {
				partaBoolean.add(false);
			}
			partaType.add(1);
		}
		for (int i = 0, len = infos.size(); i < len; i++) {
			checkState = new CheckState(app, 2);
			if (checkState.checkState(i) == 2) {
				partbBoolean.add(true);
			} else {
				partbBoolean.add(false);
			}
			partbType.add(2);
		}
		for (int i = 0, len = infos.size(); i < len; i++) {
			checkState = new CheckState(app, 3);
			if (checkState.checkState(i) == 2) {
				partcBoolean.add(true);
			} else {
				partcBoolean.add(false);
			}
			partcType.add(3);
		}
		android.os.Message msg = new android.os.Message();
		msg.what = 0;
		mHandler.sendMessage(msg);
	}

	/**
	 * Runs the check on whichever thread calls it: the executor from onCreateView, or directly
	 * from onRefresh and from mHandler. If the check throws, it finishes all activities through
	 * ManageUtil and opens LoginActivity.
	 */
	private void checkAndLoad() {
		try {
			checkHadDoadloaded();
		} catch (Exception e) {
			ManageUtil.finishAll();
			startActivity(new Intent(getActivity(), LoginActivity.class));
		}
	}

	/**
	 * Installs a normal-mode adapter and writes the row count, or shows the empty tips panel when
	 * there are no rows. Either way it clears isChecking and ends the list's refresh state, so a
	 * new refresh is accepted.
	 */
	private void setAdapter() {
		if (infos.size() > 0) {
			ll_bgTips.setVisibility(View.GONE);
			try {
				adapter = new DownloadedAdapter(getActivity(), infos, lv_downloaded, false, types, this);
				adapter.setCheckedAllListener(this);
				lv_downloaded.setAdapter(adapter);
				tv_countPartA.setText("共有" + infos.size() + "道题");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (infos.size() == 0) {
			tv_countPartA.setText("共有" + infos.size() + "道题");
			ll_bgTips.setVisibility(View.VISIBLE);

		} else {
			tv_countPartA.setText("共有" + "0" + "道题");
			ll_bgTips.setVisibility(View.VISIBLE);
		}
		isChecking = false;
		lv_downloaded.onRefreshComplete();
	}

	/**
	 * Main-thread side of the load and delete cycle: 0 builds the rows after checkHadDoadloaded, 7
	 * stops the busy animation and reloads after deleteSelected.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// A failure while building rows opens LoginActivity; unlike checkAndLoad, it does not
			// finish the other activities first.
			case 0:
				try {
					setListViewData();
				} catch (Exception e1) {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				break;
			case 7:
				Anim.stopAnim();
				checkAndLoad();
				break;
			}
		};
	};

	/**
	 * Rebuilds infos, fileInfos and types from scratch. Complete sets come first, in index order,
	 * followed by single A, then B, then C parts. For complete sets the app-wide StringInfo and
	 * FileInfo objects are changed in place, while the sort methods add new copies.
	 */
	private void setListViewData() throws Exception {
		types = new ArrayList<>();
		infos = new ArrayList<>();
		fileInfos = new ArrayList<>();
		// stringInfos1 is the list of earlier sets; its size P splits the combined "text" list
		// into earlier sets (index below P) and mock sets (index P and above).
		stringInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");
		stringInfos1 = (ArrayList<StringInfo>) app.getPreviousMap().get("text");
		fileInfoss = (ArrayList<FileInfo>) app.getAllMap().get("file");
		for (int i = 0; i < stringInfos.size(); i++) {
			// all three parts downloaded: list it as a complete set
			if (partaBoolean.get(i) && partbBoolean.get(i) && partcBoolean.get(i)) {
				StringInfo info = stringInfos.get(i);
				FileInfo fileInfo = fileInfoss.get(i);
				// Example with P = 10: index 3 becomes an earlier set with position 3 and type 0.
				if (i <= stringInfos1.size() - 1) {
					info.setPosition(i + "");
					fileInfo.setPosition(i);
					fileInfos.add(fileInfo);
					CheckState checkState = new CheckState(app, 0);
					types.add(checkState.checkState(i));
					info.setDownloadType("历届真题套题");
					info.setType(0);
					infos.add(info);
				} else {
					// Example with P = 10: index 12 becomes a mock set with position 12 - 10 = 2,
					// and CheckState type 4 is asked about position 2, not 12.
					int p = i - stringInfos1.size();
					info.setPosition(p + "");
					fileInfo.setPosition(p);
					fileInfos.add(fileInfo);
					CheckState checkState = new CheckState(app, 4);
					types.add(checkState.checkState(p));
					info.setDownloadType("模拟测试套题");
					info.setType(4);
					infos.add(info);
				}
				// Each remove-then-add pair puts false at index i without shifting the list, so
				// the sort methods below do not also list this set's parts one by one.
				partaBoolean.remove(i);
				partaBoolean.add(i, false);
				partbBoolean.remove(i);
				partbBoolean.add(i, false);
				partcBoolean.remove(i);
				partcBoolean.add(i, false);
			}
		}
		// These must run after the loop above, because they read the flags it cleared, and before
		// setAdapter, because they append to the same three parallel lists.
		sortParta();
		sortPartb();
		sortPartc();
		setAdapter();
	}

	/**
	 * Adds one row per index whose part-A flag is still true. The new StringInfo copies display
	 * fields from the shared "text" entry, and its position is the index in the combined list,
	 * with no previous/mock offset applied.
	 */
	private void sortParta() {
		ArrayList<StringInfo> stringInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");
		for (int k = 0, len = partaBoolean.size(); k < len; k++) {
			if (true == partaBoolean.get(k)) {
				StringInfo info1 = new StringInfo();
				info1.setPosition(k + "");
				info1.setChecked(stringInfos.get(k).getChecked());
				info1.setId(stringInfos.get(k).getId());
				info1.setCreateDate(stringInfos.get(k).getCreateDate());
				info1.setImage(stringInfos.get(k).getImage());
				info1.setLastScore(stringInfos.get(k).getLastScore());
				info1.setName(stringInfos.get(k).getName());
				info1.setDownloadType("PARTA");
				info1.setType(1);
				// setFileInfo returns a copy, so the shared FileInfo keeps whatever position
				// setListViewData gave it.
				FileInfo fileInfo3 = setFileInfo(k);
				CheckState checkState = new CheckState(app, 1);
				types.add(checkState.checkState(k));
				fileInfos.add(fileInfo3);
				infos.add(info1);

			}
		}
	}

	/**
	 * Same as sortParta for part B: rows of type 2 labeled "PARTB", with the state taken from
	 * CheckState type 2.
	 */
	private void sortPartb() {
		ArrayList<StringInfo> stringInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");

		for (int j = 0, len = partbBoolean.size(); j < len; j++) {
			if (true == partbBoolean.get(j)) {
				StringInfo info1 = new StringInfo();
				info1.setPosition(j + "");
				info1.setChecked(stringInfos.get(j).getChecked());
				info1.setId(stringInfos.get(j).getId());
				info1.setCreateDate(stringInfos.get(j).getCreateDate());
				info1.setImage(stringInfos.get(j).getImage());
				info1.setLastScore(stringInfos.get(j).getLastScore());
				info1.setName(stringInfos.get(j).getName());
				info1.setType(2);
				info1.setDownloadType("PARTB");
				FileInfo fileInfo3 = setFileInfo(j);
				CheckState checkState = new CheckState(app, 2);
				types.add(checkState.checkState(j));
				fileInfos.add(fileInfo3);
				infos.add(info1);
			}
		}

	}

	/**
	 * Same as sortParta for part C: rows of type 3 labeled "PARTC"; infos is appended before types
	 * here, which keeps both lists the same length.
	 */
	private void sortPartc() {
		ArrayList<StringInfo> stringInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");
		for (int i = 0, len = partcBoolean.size(); i < len; i++) {
			if (true == partcBoolean.get(i)) {
				StringInfo info1 = new StringInfo();
				info1.setPosition(i + "");
				info1.setChecked(stringInfos.get(i).getChecked());
				info1.setId(stringInfos.get(i).getId());
				info1.setCreateDate(stringInfos.get(i).getCreateDate());
				info1.setImage(stringInfos.get(i).getImage());
				info1.setLastScore(stringInfos.get(i).getLastScore());
				info1.setName(stringInfos.get(i).getName());
				info1.setDownloadType("PARTC");
				info1.setType(3);
				FileInfo fileInfo3 = setFileInfo(i);
				CheckState checkState = new CheckState(app, 3);
				infos.add(info1);
				types.add(checkState.checkState(i));
				fileInfos.add(fileInfo3);
			}
		}
	}

	/**
	 * Builds a new FileInfo from the combined "file" list entry at index i, copying the twelve
	 * path fields and setting the position to i.
	 */
	private FileInfo setFileInfo(int i) {
		ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) app.getAllMap().get("file");
		FileInfo fileInfo = fileInfos.get(i);
		FileInfo fileInfo3 = new FileInfo();
		fileInfo3.setAnswer1(fileInfo.getAnswer1());
		fileInfo3.setAnswer2(fileInfo.getAnswer2());
		fileInfo3.setAnswer3(fileInfo.getAnswer3());
		fileInfo3.setQuestion1(fileInfo.getQuestion1());
		fileInfo3.setQuestion2(fileInfo.getQuestion2());
		fileInfo3.setQuestion3(fileInfo.getQuestion3());
		fileInfo3.setQuestion4(fileInfo.getQuestion4());
		fileInfo3.setQuestion5(fileInfo.getQuestion5());
		fileInfo3.setPartAvideo(fileInfo.getPartAvideo());
		fileInfo3.setPartAvideoXy(fileInfo.getPartAvideoXy());
		fileInfo3.setPartBvideo(fileInfo.getPartBvideo());
		fileInfo3.setPartCvoice(fileInfo.getPartCvoice());
		fileInfo3.setPosition(i);
		return fileInfo3;
	}

	/**
	 * Deletes the files, the recordings and the database progress for every index in selectedList,
	 * then posts message 7 so the list is rebuilt from the refreshed state. It runs on the thread
	 * that handles the popup's confirm click.
	 */
	private void deleteSelected() {
		ArrayList<StringInfo> sInfos = (ArrayList<StringInfo>) app.getSimulationMap().get("text");
		ArrayList<StringInfo> pInfos = (ArrayList<StringInfo>) app.getPreviousMap().get("text");
		ArrayList<StringInfo> aInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");
		// One writable database is held across the whole loop and closed once after it.
		db = helper.getWritableDatabase();
		// walk the selection from the end so removals don't shift the remaining indices
		for (int i = 0, len = selectedList.size(); i < len; i++) {
			// selectedList.size() stays fixed during the loop, so position runs from size-1 down
			// to 0: for [0, 2] the rows are handled as index 2, then index 0, and removing row 2
			// leaves index 0 valid.
			int position = selectedList.size() - (i + 1);
			int index = selectedList.get(position);
			StringInfo info = infos.get(index);
			FileInfo fileInfo = fileInfos.get(index);
			int type = info.getType();
			// Single part C: deletes the voice file and its recording, then resets that part's row
			// in partcInfo.
			if (type == 3) {
				String path12 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getPartCvoice().substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1);
				// The recording name is the media file name up to its first ".", plus ".amr":
				// "dir/c1.mp3" gives c1.amr under filePath/name/. A file name with no "." makes
				// substring(0, -1) throw.
				String PartC_Record = filePath + info.getName() + "/" + fileInfo.getPartCvoice()
						.substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1).substring(0, fileInfo.getPartCvoice()
								.substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				File file = new File(path12);
				if (file.exists()) {
					file.delete();
				}
				File file1 = new File(PartC_Record);
				if (file1.exists()) {
					file1.delete();
				}
				// The database position is the index of the first "text" entry with the same name;
				// if no name matches, pos stays 0 and row 0 is the one updated.
				int pos = 0;
				for (int j = 0, le = aInfos.size(); j < le; j++) {
					String name = aInfos.get(j).getName();
					if (name.equals(info.getName())) {
						pos = j;
						break;
					}
				}
				ContentValues value = new ContentValues();
				value.put("status", 0);
				value.put("progress", 0);
				value.put("flag", 0);
				// Setting status, progress and flag to 0 is the reset for this part's row; the
				// same three values are written for every type below.
				db.update("partcInfo", value, "position=?", new String[] { String.valueOf(pos) });
				// Removing rows keeps infos and types the same length until message 7 rebuilds all
				// the lists.
				infos.remove(index);
				types.remove(index);
			} else if (type == 2) {
				String path3 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getPartBvideo().substring(fileInfo.getPartBvideo().lastIndexOf("/") + 1);
				String path4 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getAnswer1().substring(fileInfo.getAnswer1().lastIndexOf("/") + 1);
				String path5 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getAnswer2().substring(fileInfo.getAnswer2().lastIndexOf("/") + 1);
				String path6 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getAnswer3().substring(fileInfo.getAnswer3().lastIndexOf("/") + 1);
				String path7 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getQuestion1().substring(fileInfo.getQuestion1().lastIndexOf("/") + 1);
				String path8 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getQuestion2().substring(fileInfo.getQuestion2().lastIndexOf("/") + 1);
				String path9 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getQuestion3().substring(fileInfo.getQuestion3().lastIndexOf("/") + 1);
				String path10 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getQuestion4().substring(fileInfo.getQuestion4().lastIndexOf("/") + 1);
				String path11 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getQuestion5().substring(fileInfo.getQuestion5().lastIndexOf("/") + 1);
				String PartB_RecordAnswer1 = filePath + info.getName() + "/" + fileInfo.getAnswer1()
						.substring(fileInfo.getAnswer1().lastIndexOf("/") + 1).substring(0, fileInfo.getAnswer1()
								.substring(fileInfo.getAnswer1().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordAnswer2 = filePath + info.getName() + "/" + fileInfo.getAnswer2()
						.substring(fileInfo.getAnswer2().lastIndexOf("/") + 1).substring(0, fileInfo.getAnswer2()
								.substring(fileInfo.getAnswer2().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordAnswer3 = filePath + info.getName() + "/" + fileInfo.getAnswer3()
						.substring(fileInfo.getAnswer3().lastIndexOf("/") + 1).substring(0, fileInfo.getAnswer3()
								.substring(fileInfo.getAnswer3().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordQuestion1 = filePath + info.getName() + "/" + fileInfo.getQuestion1()
						.substring(fileInfo.getQuestion1().lastIndexOf("/") + 1).substring(0, fileInfo.getQuestion1()
								.substring(fileInfo.getQuestion1().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordQuestion2 = filePath + info.getName() + "/" + fileInfo.getQuestion2()
						.substring(fileInfo.getQuestion2().lastIndexOf("/") + 1).substring(0, fileInfo.getQuestion2()
								.substring(fileInfo.getQuestion2().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordQuestion3 = filePath + info.getName() + "/" + fileInfo.getQuestion3()
						.substring(fileInfo.getQuestion3().lastIndexOf("/") + 1).substring(0, fileInfo.getQuestion3()
								.substring(fileInfo.getQuestion3().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordQuestion4 = filePath + info.getName() + "/" + fileInfo.getQuestion4()
						.substring(fileInfo.getQuestion4().lastIndexOf("/") + 1).substring(0, fileInfo.getQuestion4()
								.substring(fileInfo.getQuestion4().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordQuestion5 = filePath + info.getName() + "/" + fileInfo.getQuestion5()
						.substring(fileInfo.getQuestion5().lastIndexOf("/") + 1).substring(0, fileInfo.getQuestion5()
								.substring(fileInfo.getQuestion5().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				// Nine media files (video, three answers, five questions) and eight recordings for
				// the answers and questions; the video has no recording entry.
				String path[] = { path3, path4, path5, path6, path7, path8, path9, path10, path11 };
				String recordPath[] = { PartB_RecordAnswer1, PartB_RecordAnswer2, PartB_RecordAnswer3,
						PartB_RecordQuestion1, PartB_RecordQuestion2, PartB_RecordQuestion3, PartB_RecordQuestion4,
						PartB_RecordQuestion5 };
				for (int r = 0, len1 = recordPath.length; r < len1; r++) {
					File file = new File(recordPath[r]);
					if (file.exists()) {
						file.delete();
					}
				}
				for (int j = 0, len2 = path.length; j < len2; j++) {
					File file = new File(path[j]);
					if (file.exists()) {
						file.delete();
					}
				}
				int pos = 0;
				for (int j = 0, len3 = aInfos.size(); j < len3; j++) {
					String name = aInfos.get(j).getName();
					if (name.equals(info.getName())) {
						pos = j;
						break;
					}
				}
				ContentValues value = new ContentValues();
				value.put("status", 0);
				value.put("progress", 0);
				value.put("flag", 0);
				db.update("partbInfo", value, "position=?", new String[] { String.valueOf(pos) });
				infos.remove(index);
				types.remove(index);
			} else if (type == 1) {
				String path1 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getPartAvideo().substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1);
				String path2 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getPartAvideoXy().substring(fileInfo.getPartAvideoXy().lastIndexOf("/") + 1);
				String PartA_Record = filePath + info.getName() + "/" + fileInfo.getPartAvideo()
						.substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1).substring(0,
								fileInfo.getPartAvideo().substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1)
										.indexOf("."))
						+ ".amr";
				String[] path = { path1, path2 };
				File file1 = new File(PartA_Record);
				if (file1.exists()) {
					file1.delete();
				}
				for (int j = 0, len4 = path.length; j < len4; j++) {
					File file = new File(path[j]);
					if (file.exists()) {
						file.delete();
					}
				}
				int pos = 0;
				for (int j = 0, len5 = aInfos.size(); j < len5; j++) {
					String name = aInfos.get(j).getName();
					if (name.equals(info.getName())) {
						pos = j;
						break;
					}
				}
				ContentValues value = new ContentValues();
				value.put("status", 0);
				value.put("progress", 0);
				value.put("flag", 0);
				db.update("partaInfo", value, "position=?", new String[] { String.valueOf(pos) });
				infos.remove(index);
				types.remove(index);
			} else if (type == 0 || type == 4) {
				String path1 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getPartAvideo().substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1);
				String path2 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getPartAvideoXy().substring(fileInfo.getPartAvideoXy().lastIndexOf("/") + 1);
				String path3 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getPartBvideo().substring(fileInfo.getPartBvideo().lastIndexOf("/") + 1);
				String path4 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getAnswer1().substring(fileInfo.getAnswer1().lastIndexOf("/") + 1);
				String path5 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getAnswer2().substring(fileInfo.getAnswer2().lastIndexOf("/") + 1);
				String path6 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getAnswer3().substring(fileInfo.getAnswer3().lastIndexOf("/") + 1);
				String path7 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getQuestion1().substring(fileInfo.getQuestion1().lastIndexOf("/") + 1);
				String path8 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getQuestion2().substring(fileInfo.getQuestion2().lastIndexOf("/") + 1);
				String path9 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getQuestion3().substring(fileInfo.getQuestion3().lastIndexOf("/") + 1);
				String path10 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getQuestion4().substring(fileInfo.getQuestion4().lastIndexOf("/") + 1);
				String path11 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getQuestion5().substring(fileInfo.getQuestion5().lastIndexOf("/") + 1);
				String path12 = Constants.FILE_PATH + "/" + info.getName() + "/"
						+ fileInfo.getPartCvoice().substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1);
				String PartA_Record = filePath + info.getName() + "/" + fileInfo.getPartAvideo()
						.substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1).substring(0,
								fileInfo.getPartAvideo().substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1)
										.indexOf("."))
						+ ".amr";

				String PartB_RecordAnswer1 = filePath + info.getName() + "/" + fileInfo.getAnswer1()
						.substring(fileInfo.getAnswer1().lastIndexOf("/") + 1).substring(0, fileInfo.getAnswer1()
								.substring(fileInfo.getAnswer1().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordAnswer2 = filePath + info.getName() + "/" + fileInfo.getAnswer2()
						.substring(fileInfo.getAnswer2().lastIndexOf("/") + 1).substring(0, fileInfo.getAnswer2()
								.substring(fileInfo.getAnswer2().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordAnswer3 = filePath + info.getName() + "/" + fileInfo.getAnswer3()
						.substring(fileInfo.getAnswer3().lastIndexOf("/") + 1).substring(0, fileInfo.getAnswer3()
								.substring(fileInfo.getAnswer3().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordQuestion1 = filePath + info.getName() + "/" + fileInfo.getQuestion1()
						.substring(fileInfo.getQuestion1().lastIndexOf("/") + 1).substring(0, fileInfo.getQuestion1()
								.substring(fileInfo.getQuestion1().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordQuestion2 = filePath + info.getName() + "/" + fileInfo.getQuestion2()
						.substring(fileInfo.getQuestion2().lastIndexOf("/") + 1).substring(0, fileInfo.getQuestion2()
								.substring(fileInfo.getQuestion2().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordQuestion3 = filePath + info.getName() + "/" + fileInfo.getQuestion3()
						.substring(fileInfo.getQuestion3().lastIndexOf("/") + 1).substring(0, fileInfo.getQuestion3()
								.substring(fileInfo.getQuestion3().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordQuestion4 = filePath + info.getName() + "/" + fileInfo.getQuestion4()
						.substring(fileInfo.getQuestion4().lastIndexOf("/") + 1).substring(0, fileInfo.getQuestion4()
								.substring(fileInfo.getQuestion4().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartB_RecordQuestion5 = filePath + info.getName() + "/" + fileInfo.getQuestion5()
						.substring(fileInfo.getQuestion5().lastIndexOf("/") + 1).substring(0, fileInfo.getQuestion5()
								.substring(fileInfo.getQuestion5().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String PartC_Record = filePath + info.getName() + "/" + fileInfo.getPartCvoice()
						.substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1).substring(0, fileInfo.getPartCvoice()
								.substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1).indexOf("."))
						+ ".amr";
				String[] path = { path1, path2, path3, path4, path5, path6, path7, path8, path9, path10, path11, path12 };
				String[] recordPath = { PartA_Record, PartB_RecordAnswer1, PartB_RecordAnswer2, PartB_RecordAnswer3,
						PartB_RecordQuestion1, PartB_RecordQuestion2, PartB_RecordQuestion3, PartB_RecordQuestion4,
						PartB_RecordQuestion5, PartC_Record };
				for (int j = 0, len6 = path.length; j < len6; j++) {
					File file = new File(path[j]);
					if (file.exists()) {
						file.delete();
					}
				}
				for (int r = 0, len7 = recordPath.length; r < len7; r++) {
					File file = new File(recordPath[r]);
					if (file.exists()) {
						file.delete();
					}
				}
				// Complete sets remove the files and recordings of all three parts; mock sets
				// (type 4) are then looked up in the simulation list, and earlier sets (type 0) in
				// the combined list.
				if (type == 4) {
					int pos = 0;
					for (int j = 0, len8 = sInfos.size(); j < len8; j++) {
						String name = sInfos.get(j).getName();
						if (name.equals(info.getName())) {
							pos = j;
							break;
						}
					}
					ContentValues value = new ContentValues();
					value.put("status", 0);
					value.put("progress", 0);
					value.put("flag", 0);
					db.update("partsInfo", value, "position=?", new String[] { String.valueOf(pos) });
					// The part tables store mock sets after the earlier ones, so their rows sit at
					// P + pos. Example: P = 10 and the mock set found at 2 resets partsInfo row 2
					// and row 12 in partaInfo, partbInfo and partcInfo.
					db.update("partaInfo", value, "position=?", new String[] { String.valueOf(pInfos.size() + pos) });
					db.update("partbInfo", value, "position=?", new String[] { String.valueOf(pInfos.size() + pos) });
					db.update("partcInfo", value, "position=?", new String[] { String.valueOf(pInfos.size() + pos) });
				} else {
					int pos = 0;
					for (int j = 0, len9 = aInfos.size(); j < len9; j++) {
						String name = aInfos.get(j).getName();
						if (name.equals(info.getName())) {
							pos = j;
							break;
						}
					}
					ContentValues value = new ContentValues();
					value.put("status", 0);
					value.put("progress", 0);
					value.put("flag", 0);
					// For earlier sets the combined-list index is used for the set table and for
					// all three part tables.
					db.update("partpInfo", value, "position=?", new String[] { String.valueOf(pos) });
					db.update("partaInfo", value, "position=?", new String[] { String.valueOf(pos) });
					db.update("partbInfo", value, "position=?", new String[] { String.valueOf(pos) });
					db.update("partcInfo", value, "position=?", new String[] { String.valueOf(pos) });
				}
				infos.remove(index);
				types.remove(index);
			}
		}
		// selectedList is set to null after clearing, so the next selection must build a new list,
		// as checkCount and click do.
		db.close();
		selectedList.clear();
		selectedList = null;
		android.os.Message message = new android.os.Message();
		message.what = 7;
		mHandler.sendMessage(message);
	}

	/**
	 * Animates the delete button from the full height to 0 over 100 ms by rewriting its layout
	 * height on every frame. The work is posted through a Handler on the calling thread's looper.
	 */
	private void hideDownloadView() {
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				// A new animator replaces the reference in va each time; older animators keep
				// running with their own listeners.
				va = ValueAnimator.ofInt(height, 0);
				va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int h = (Integer) animation.getAnimatedValue();
						btn_downloadSelectedPartA.getLayoutParams().height = h;
						btn_downloadSelectedPartA.requestLayout();
					}
				});
				va.setDuration(100);
				va.start();
				// If the button is already collapsed, the animation is cancelled and the height is
				// pinned at 0.
				if (btn_downloadSelectedPartA.getHeight() == 0) {
					btn_downloadSelectedPartA.getLayoutParams().height = 0;
					va.cancel();
				}
			}
		});

	}

	/**
	 * Reverse of hideDownloadView: grows the button from 0 to height over 100 ms, and cancels at
	 * once if it is already at full height.
	 */
	private void showDownloadView() {
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				va = ValueAnimator.ofInt(0, height);
				va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int h = (Integer) animation.getAnimatedValue();
						btn_downloadSelectedPartA.getLayoutParams().height = h;
						btn_downloadSelectedPartA.requestLayout();
					}
				});
				va.setDuration(100);
				va.start();
				if (btn_downloadSelectedPartA.getHeight() == height) {
					btn_downloadSelectedPartA.getLayoutParams().height = height;
					va.cancel();
				}
			}
		});

	}

	/**
	 * Per-row delete from the adapter: the view's tag carries the row index into infos, and it
	 * replaces any earlier selection with this one row before asking for confirmation.
	 */
	@Override
	public void click(View v) {
		int position = (Integer) v.getTag();
		selectedList = new ArrayList<>();
		selectedList.add(position);
		showPopwindow();
	}


	/**
	 * Pull-to-refresh from MyListView2. While a load is running it shows a toast and does nothing
	 * else; otherwise it reloads directly on the calling thread, not through the executor.
	 */
	@Override
	public void onRefresh() {
		if (isChecking) {
			ToastUtil.show(getActivity(), "刷新中，请勿频繁操作");
		} else {
			checkAndLoad();
		}
	}
}
