/*
 * Shows the shared "text" entries as type-3 rows and lets the user download each entry's voice
 * file, pause it and resume it. Each row's download state lives in the SQLite table partcInfo,
 * read by column index: 1 is position, 2 is status and 3 is progress. Status values are 0 for not
 * started, 1 for downloading, 2 for paused and 3 for completed. onCreate fills infos and the table
 * before onCreateView wires the views. A runnable then copies the table into infos every 800 ms
 * and broadcasts progress. FileDownloader callbacks write to the table, and a local
 * "startDownloadAll" broadcast pauses or resumes every active row.
 */
package com.galvevo.fragment;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.activity.PlayProceCActivity;
import com.galvevo.adapter.FragmentsAdapter;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.StringInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.util.CheckIntent;
import com.galvevo.util.Constants;
import com.galvevo.util.ToastUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The adapter calls checkAll when row checkboxes change and calls click when a row's download
 * control is tapped.
 */
public class FragmentPartC extends Fragment implements View.OnClickListener,
		FragmentsAdapter.CheckAllListener, FragmentsAdapter.Callback {

	private ListView lv_partC;
	private TextView tv_countPartC;
	private ArrayList<StringInfo> infos;
	private FragmentsAdapter adapter;
	/**
	 * Mirrors the select-all checkbox; the click listener and checkAll both write it.
	 */
	private boolean flag = false;
	private ImageView ib_moreImgPartC;
	private Button btn_downloadSelectedPartC;
	private LinearLayout ll_selectAllPartC;
	private SparseBooleanArray isCheckeds;
	private CheckBox cb_selectAllPartC;
	private TextView tv_allDownloadPartC;
	/**
	 * Shared between the network check and the mobile-data dialog, which reads it only when the
	 * user later answers.
	 */
	private ArrayList<Integer> selectedList;
	/**
	 * Full height of the download-selected button, set to one fourteenth of the screen height; a
	 * 1920 px screen gives 137 px.
	 */
	private int height;
	private LocalBroadcastManager broadcastManagerC;
	/**
	 * True means the last "startDownloadAll" broadcast asked to pause.
	 */
	private boolean isPause = false;

	/**
	 * Reassigned by every database access and closed after each one.
	 */
	private SQLiteDatabase dbC;
	private SqlDBHelper helperC;
	private App app;
	private ValueAnimator va;
	/**
	 * Polling period of the progress runnable, in milliseconds.
	 */
	private long TIME = 800;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the receiver lasts as long as the
		// fragment.
		receiveDownloadInfo();
		helperC = new SqlDBHelper(getActivity());
		app = (App) getActivity().getApplicationContext();
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		height = dm.heightPixels / 14;
		isCheckeds = new SparseBooleanArray();
		try {
			// Must run before onCreateView, because initViews reads infos.size() and installs
			// adapter; an exception here is only printed.
			requestData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = null;
		try {
			// If inflation or view setup throws, the error is printed and the method may return
			// null.
			view = inflater.inflate(R.layout.fragment_part_c, null);
			initViews(view);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	private void requestData() throws Exception {
		infos = new ArrayList<StringInfo>();

		// The application keeps one shared map; "text" holds the entries shown here, and "file"
		// holds the matching download data at the same indexes.
		ArrayList<StringInfo> stringInfos = (ArrayList<StringInfo>) app
				.getAllMap().get("text");

		for (int i = 0; i < stringInfos.size(); i++) {
			StringInfo info = new StringInfo();
			info.setType(3);
			info.setName(stringInfos.get(i).getName());
			info.setCreateDate(stringInfos.get(i).getCreateDate());
			info.setImage(stringInfos.get(i).getImage());
			info.setId(stringInfos.get(i).getId());
			infos.add(info);
		}

		dbC = helperC.getWritableDatabase();
		Cursor c = dbC.rawQuery("select * from partcInfo", null);
		int number = c.getCount();
		try {
			// With rows already stored, the nth cursor row updates the nth list entry. This relies
			// on the rows being kept in seeding order and on the table having no more rows than
			// infos.
			if (number != 0) {
				dbC = helperC.getReadableDatabase();
				Cursor cursor = dbC.rawQuery("select distinct * from partcInfo", null);
				if (cursor.getCount() != 0) {
					while (cursor.moveToNext()) {
						int position = cursor.getPosition();
						String state = cursor.getString(2);
						String progre = cursor.getString(3);
						infos.get(position).setProgress(progre);
						infos.get(position).setState(Integer.parseInt(state));
					}
				}

				cursor.close();
			} else {
				// On first use, seeds one row per entry with status 0 and progress 0, keyed by the
				// entry's index.
				for (int i = 0; i < infos.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("position", i);
					values.put("status", 0);
					values.put("progress", 0);
					values.put("flag", 0);
					dbC.insert("partcInfo", null, values);
				}
			}
			// The false argument matches the mode without selection controls; showAllChecked
			// rebuilds the adapter with true when the user enters selection mode.
			adapter = new FragmentsAdapter(getActivity(), infos, lv_partC,
					false, 3, this);
			adapter.setCheckedAllListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			dbC.close();
		}

	}

	/**
	 * Handles adapter swaps after the current click returns; showAllChecked(boolean) posts to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showAllChecked(msg);
		}

	};

	/**
	 * A what of 1 installs an adapter in selection mode and 0 installs one without it; other
	 * values are ignored. The replacement becomes the adapter that the download callbacks refresh.
	 */
	private void showAllChecked(Message msg) {
		if (msg.what == 1) {
			adapter = new FragmentsAdapter(getActivity(), infos, lv_partC,
					true, 3, this);
			adapter.setCheckedAllListener(this);
			lv_partC.setAdapter(adapter);
		} else if (msg.what == 0) {
			adapter = new FragmentsAdapter(getActivity(), infos, lv_partC,
					false, 3, this);
			adapter.setCheckedAllListener(this);
			lv_partC.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		// Entering selection mode shows the checkboxes. The download button collects the checked
		// rows, leaves selection mode and sets each entry's progress to "0" in memory; the
		// runnable restores the stored values on its next tick.
		switch (v.getId()) {
			case R.id.ib_moreImgC:
				showAllChecked(true);
				break;
			case R.id.btn_downloadSelectedC:
				CheckedCount();
				showAllChecked(false);
				for (int i = 0; i < infos.size(); i++) {
					infos.get(i).setProgress("0");
				}
				break;
			case R.id.tv_allDownloadC:
				showAllChecked(false);
				break;
		}
	}

	/**
	 * Views change at once, while the adapter swap is queued. Leaving selection mode also clears
	 * the select-all box.
	 */
	private void showAllChecked(boolean flag) {
		if (flag) {
			setViewsState(0);
			Message message = Message.obtain();
			message.what = 1;
			handler.sendMessage(message);
		} else {
			setViewsState(1);
			Message message = Message.obtain();
			message.what = 0;
			handler.sendMessage(message);
			cb_selectAllPartC.setChecked(false);
		}
	}

	/**
	 * A value of 0 shows the selection controls and grows the button, 1 reverses both, and any
	 * other value does nothing.
	 */
	private void setViewsState(int hidden) {
		if (hidden == 0) {
			ib_moreImgPartC.setVisibility(View.GONE);
			tv_countPartC.setVisibility(View.GONE);
			tv_allDownloadPartC.setVisibility(View.VISIBLE);
			ll_selectAllPartC.setVisibility(View.VISIBLE);
			showDownloadView();
		} else if (hidden == 1) {
			ib_moreImgPartC.setVisibility(View.VISIBLE);
			tv_countPartC.setVisibility(View.VISIBLE);
			tv_allDownloadPartC.setVisibility(View.GONE);
			ll_selectAllPartC.setVisibility(View.GONE);
			hideDownloadView();
		}
	}

	private void initViews(View view) throws Exception {
		lv_partC = (ListView) view.findViewById(R.id.lv_partC);
		tv_countPartC = (TextView) view.findViewById(R.id.tv_countPartC);
		tv_allDownloadPartC = (TextView) view.findViewById(R.id.tv_allDownloadC);
		ll_selectAllPartC = (LinearLayout) view
				.findViewById(R.id.ll_selectAllPartC);
		cb_selectAllPartC = (CheckBox) view.findViewById(R.id.cb_selectAllPartC);
		ib_moreImgPartC = (ImageView) view.findViewById(R.id.ib_moreImgC);
		btn_downloadSelectedPartC = (Button) view
				.findViewById(R.id.btn_downloadSelectedC);
		// The button is made visible with zero height so that showDownloadView can animate it
		// open.
		btn_downloadSelectedPartC.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_downloadSelectedPartC
				.getLayoutParams();
		params.height = 0;
		tv_countPartC.setText("共有" + infos.size() + "道题");
		ib_moreImgPartC.setOnClickListener(this);
		btn_downloadSelectedPartC.setOnClickListener(this);
		tv_allDownloadPartC.setOnClickListener(this);
		lv_partC.setAdapter(adapter);
		// Starts the polling loop, which onDestroyView stops.
		updateHandler.postDelayed(runnable, TIME);
		lv_partC.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// The row index selects the FileInfo, and the file name is the text after the last
				// '/'; for example, "a/b/c.mp3" gives "c.mp3". The player opens only when
				// CheckState reports 2 for the row; otherwise a toast is shown.
				ArrayList<FileInfo> files = (ArrayList<FileInfo>) app
						.getAllMap().get("file");
				FileInfo info = files.get(position);
				String PartCvoice = info.getPartCvoice().substring(
						info.getPartCvoice().lastIndexOf("/") + 1);
				CheckState state = new CheckState(app, 3);
				if (state.checkState(position) != 2) {
					ToastUtil.show(getActivity(), "请下载完成再进行测试！");
				} else {
					Intent intent = new Intent(getContext(),
							PlayProceCActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("type", 3);
					intent.putExtra("PartCvoice", PartCvoice);
					startActivity(intent);
				}
			}
		});

		// Stores the box's state for every index and passes the array to the adapter's static
		// selection, so any adapter instance sees it.
		cb_selectAllPartC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cb_selectAllPartC.isChecked()) {
					flag = true;
				} else {
					flag = false;
				}
				if (flag) {
					for (int i = 0; i < infos.size(); i++) {
						isCheckeds.put(i, true);
						FragmentsAdapter.setIsSelected(isCheckeds);
					}
				} else {
					for (int i = 0; i < infos.size(); i++) {
						isCheckeds.put(i, false);
						FragmentsAdapter.setIsSelected(isCheckeds);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Posted so that it runs after the current message. It animates the button from height to 0
	 * over 100 ms and cancels right away when the button is already at 0.
	 */
	private void hideDownloadView() {

		new Handler().post(new Runnable() {

			@Override
			public void run() {
				va = ValueAnimator.ofInt(height, 0);
				va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int h = (Integer) animation.getAnimatedValue();
						btn_downloadSelectedPartC.getLayoutParams().height = h;
						btn_downloadSelectedPartC.requestLayout();
					}
				});
				va.setDuration(100);
				va.start();
				if (btn_downloadSelectedPartC.getHeight() == 0) {
					btn_downloadSelectedPartC.getLayoutParams().height = 0;
					va.cancel();
				}
			}
		});
	}

	/**
	 * Mirrors hideDownloadView, growing the button from 0 to height and cancelling when it is
	 * already full height.
	 */
	private void showDownloadView() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				va = ValueAnimator.ofInt(0, height);
				va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						int h = (Integer) animation.getAnimatedValue();
						btn_downloadSelectedPartC.getLayoutParams().height = h;
						btn_downloadSelectedPartC.requestLayout();
					}
				});
				va.setDuration(100);
				va.start();
				if (btn_downloadSelectedPartC.getHeight() == height) {
					btn_downloadSelectedPartC.getLayoutParams().height = height;
					va.cancel();
				}
			}
		});

	}

	/**
	 * Reads keys 0 to size-1 with get(key), treating each key as a list position. This works when
	 * the keys run from 0 without gaps, as the select-all loop stores them.
	 */
	private void CheckedCount() {

		selectedList = new ArrayList<Integer>();
		SparseBooleanArray isSelecteds = FragmentsAdapter.getIsSelected();
		for (int i = 0; i < isSelecteds.size(); i++) {
			if (isSelecteds.get(i)) {
				selectedList.add(i);
			}
		}
		checkIntentAskDownload(selectedList);
	}

	/**
	 * The positive button, labelled "no", drops the selection. The negative button, labelled
	 * "yes", starts the downloads. Both close the dialog.
	 */
	private void showAskUserIsDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final AlertDialog alertDialog = builder.create();
		View view = View.inflate(getActivity(), R.layout.dialog_show, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_dialogTitle);
		Button bt_negative = (Button) view.findViewById(R.id.btn_negative);
		Button bt_positive = (Button) view.findViewById(R.id.btn_positive);
		tv_title.setText("非WIFI状态是否继续下载？");
		bt_positive.setText("否");
		bt_negative.setText("是");
		bt_positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				selectedList.clear();
				alertDialog.dismiss();
			}
		});
		bt_negative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToastUtil.show(getActivity(), "已加入下载队列");
				downloadSelected(selectedList);
				alertDialog.dismiss();
			}
		});
		alertDialog.setView(view);
		alertDialog.show();
	}

	/**
	 * Checks run in order: storage mounted, network available, then Wi-Fi (download now) or mobile
	 * data (ask first). A connection that CheckIntent reports as neither leads to no action.
	 */
	private void checkIntentAskDownload(ArrayList<Integer> selectedList) {

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ToastUtil.show(getActivity(), "SD卡不可用，请插入SD卡");
		} else {
			if (CheckIntent.isNetworkAvailable(getActivity())) {
				if (CheckIntent.isWifi(getActivity())) {
					ToastUtil.show(getActivity(), "已加入下载队列");
					downloadSelected(selectedList);
				} else if (CheckIntent.is3rd(getActivity())) {
					// mobile data: ask the user before downloading
					showAskUserIsDownload();
				}
			} else {
				ToastUtil.show(getActivity(), R.string.not_net);
			}
		}
	}

	/**
	 * Reads the application's "text" list instead of the field infos. Each selected position gets
	 * its own download of one URL into FILE_PATH/<entry name>.
	 */
	private void downloadSelected(ArrayList<Integer> selectedList) {

		ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) app.getAllMap()
				.get("file");
		ArrayList<StringInfo> infos = (ArrayList<StringInfo>) app.getAllMap()
				.get("text");

		for (int i = 0; i < selectedList.size(); i++) {
			ArrayList<String> urls = new ArrayList<String>();
			int position = selectedList.get(i);
			FileInfo url = fileInfos.get(position);
			urls.add(url.getPartCvoice());
			String pathName = Constants.FILE_PATH + "/"
					+ infos.get(position).getName();

			startDownload(urls, position, pathName);
		}
	}

	/**
	 * Opens a connection per URL on a new thread to add up the reported content lengths. A length
	 * of -1 for unknown sizes can keep the total at zero or below, and then no download starts.
	 * With a non-empty list, size ends as the last index, so the first check passes.
	 */
	private void startDownload(final ArrayList<String> urls, final int pos,
							   final String path) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				int size = 0;
				long fileLength = 0;
				for (int i = 0; i < urls.size(); i++) {
					URL u;
					try {
						u = new URL(urls.get(i));

						HttpURLConnection urlcon = (HttpURLConnection) u
								.openConnection();
						fileLength += urlcon.getContentLength();
						urlcon.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					size = i;
				}

				if (size == urls.size() - 1 && fileLength > 0) {
					startDownloading(path, urls, fileLength, pos);
				}
			}
		}).start();
	}

	/**
	 * Each URL is saved as pathName/<last path segment>. lengths holds the bytes received per URL
	 * and is summed against totalSize to give the percentage.
	 */
	private void startDownloading(final String pathName,
								  final ArrayList<String> urls, final long Length, final int index) {

		int size = urls.size();
		final Long[] lengths = new Long[size];
		final long totalSize = Length;
		for (int i = 0; i < size; i++) {
			lengths[i] = (long) 0;
			final int pos = i;
			String url = urls.get(i);
			final String fileName = pathName + "/"
					+ url.substring(url.lastIndexOf("/") + 1);
			FileDownloader.getImpl().create(url).setPath(fileName)
					.setListener(new FileDownloadListener() {

						@Override
						protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
							// A queued task marks its row as downloading in both the table and the
							// list.
							dbC = helperC.getWritableDatabase();
							ContentValues value = new ContentValues();
							value.put("status", 1);
							dbC.update("partcInfo", value, "position=?", new String[]{("" + index)});
							dbC.close();
							infos.get(index).setState(1);
							adapter.notifyDataSetChanged();
						}

						@Override
						protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
							// Finds the row at this item's cursor position. Pausing works through
							// this check: click and the pause-all handler only write status 2, and
							// the running task pauses itself the next time it sees a status other
							// than 1.
							dbC = helperC.getWritableDatabase();
							String state = "0";
							int oldProgress = 0 ;
							Cursor cursor = dbC.rawQuery("select distinct * from partcInfo", null);
							while (cursor.moveToNext()) {
								if (cursor.getPosition() == index) {
									state = cursor.getString(2);
									oldProgress = Integer.parseInt(cursor.getString(3));
								}
							}

							if (!state.equals("1")) {
								task.pause();
								adapter.notifyDataSetChanged();
								cursor.close();
								dbC.close();
							} else {
								lengths[pos] = task.getLargeFileSoFarBytes();
								long currentSize = 0;
								for (int i = 0; i < lengths.length; i++) {
									currentSize += lengths[i];
								}

								int progress;
								// For example, 300 of 1200 bytes gives 25. A stored value that is
								// higher is kept, so the bar never moves back; for example, 40
								// stays 40. A stored value above 100 is shown as 99.
								progress = (int) (currentSize * 100 / totalSize);
								if (oldProgress > progress) {
									progress = oldProgress;
									if (progress > 100) {
										progress = 99;
									}
								}
								infos.get(index).setProgress("" + progress);
								ContentValues value = new ContentValues();
								value.put("progress", progress);
								dbC.update("partcInfo", value, "position=?", new String[]{("" + index)});
								cursor.close();
								dbC.close();
							}
						}

						@Override
						protected void error(BaseDownloadTask task, Throwable e) {
						}

						@Override
						protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

						}

						@Override
						protected void completed(BaseDownloadTask task) {
							// The item's one file is done: stored as status 3 at 100, so a later
							// start-all does not download it again.
							dbC = helperC.getWritableDatabase();
							ContentValues value = new ContentValues();
							value.put("status", 3);
							value.put("progress", 100);
							dbC.update("partcInfo", value, "position=?", new String[]{("" + index)});
							dbC.close();
							infos.get(index).setState(3);
							infos.get(index).setProgress("100");
							adapter.notifyDataSetChanged();
						}

						@Override
						protected void warn(BaseDownloadTask task) {
						}
					}).start();
		}
	}

	private void sendData() {
		Intent intent = new Intent();
		intent.setAction("UPDATE_PROGRESS");
		broadcastManagerC.sendBroadcast(intent);
	}

	/**
	 * The boolean extra "startORpause" chooses pause (true) or resume (false).
	 */
	private void receiveDownloadInfo() {
		broadcastManagerC = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("startDownloadAll");
		broadcastManagerC.registerReceiver(mDownLoadInfoReceiverA, intentFilter);
	}

	/**
	 * Saves the request and passes it to mHandler as what 404, where the table work is done.
	 */
	BroadcastReceiver mDownLoadInfoReceiverA = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isPause = intent.getBooleanExtra("startORpause", false);
			Message msg = new Message();
			msg.what = 404;
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Pausing stops every FileDownloader task and marks rows at status 1 or 2 as 2, matched by
	 * cursor position. Resuming restarts each row at status 1 or 2 by its stored position column,
	 * through downloadSelected, so the storage and network checks are skipped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 404:
					dbC = helperC.getWritableDatabase();
					Cursor cursor = dbC.rawQuery("select distinct * from partcInfo", null);
					if (isPause) {
						FileDownloader.getImpl().pauseAll();
						if (cursor.getCount() != 0) {
							while (cursor.moveToNext()) {
								int ps = cursor.getPosition();
								String state = cursor.getString(2);
								if (state.equals("1") || state.equals("2")) {
									ContentValues value = new ContentValues();
									value.put("status", 2);
									dbC.update("partcInfo", value, "position=?", new String[]{("" + ps)});
								}
							}
						}
					} else {
						if (cursor.getCount() != 0) {
							while (cursor.moveToNext()) {
								String position = cursor.getString(1);
								String state = cursor.getString(2);
								if (state.equals("2")|| state.equals("1")) {
									selectedList = new ArrayList<Integer>();
									selectedList.add(Integer.valueOf(position));
									downloadSelected(selectedList);
								}
							}
						}
					}
					cursor.close();
					dbC.close();
					break;
			}
		}
	};

	/**
	 * Refreshes the list on request; any exception is only printed.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}

		}
	};

	/**
	 * Reschedules itself first, so the loop continues even when the body throws. It copies each
	 * row into infos by cursor position. For rows at status 1 or 2, it broadcasts UPDATE_PROGRESS
	 * with partType 3 and queues a list refresh, so with no active row the list is not refreshed
	 * by this loop.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			try {
				updateHandler.postDelayed(this, TIME);
				dbC = helperC.getReadableDatabase();
				Cursor cursor = dbC.rawQuery("select distinct * from partcInfo", null);
				if (cursor.getCount() != 0) {
					while (cursor.moveToNext()) {
						int position = cursor.getPosition();
						String progress = cursor.getString(3);
						infos.get(position).setProgress(progress);
						int state = Integer.parseInt(cursor.getString(2));
						infos.get(position).setState(state);
						if (state == 1 || state ==2) {
							int progressNum = Integer.parseInt(progress);
							String name = infos.get(position).getName();
							Intent intent = new Intent();
							intent.setAction("UPDATE_PROGRESS");
							intent.putExtra("partType", 3);
							intent.putExtra("position", position);
							intent.putExtra("name", name);
							intent.putExtra("count", 0);
							intent.putExtra("progress", progressNum);
							broadcastManagerC.sendBroadcast(intent);

							Message msg = new Message();
							msg.what = 0;
							updateHandler.sendMessage(msg);
						}
					}
				}

				cursor.close();
				dbC.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stops the polling started in initViews.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		updateHandler.removeCallbacks(runnable);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		broadcastManagerC.unregisterReceiver(mDownLoadInfoReceiverA);
	}

	/**
	 * Keeps the select-all box in step with the rows. It clears the box when no row is checked, an
	 * empty array included, sets it when every row is checked, and clears it for a mix.
	 */
	@Override
	public void checkAll(SparseBooleanArray checkAll) {
		int falseIndex = checkAll.indexOfValue(false);
		int trueIndex = checkAll.indexOfValue(true);
		System.out.println(falseIndex + "----" + trueIndex);
		if (checkAll.indexOfValue(true) < 0) {
			if (cb_selectAllPartC.isChecked()) {
				flag = false;
				cb_selectAllPartC.setChecked(false);
			}
		} else if (checkAll.indexOfValue(false) < 0) {
			if (!cb_selectAllPartC.isChecked()) {
				flag = false;
				cb_selectAllPartC.setChecked(true);
			}
		} else if (checkAll.indexOfValue(false) >= 0
				&& checkAll.indexOfValue(true) >= 0) {
			if (cb_selectAllPartC.isChecked()) {
				flag = true;
				cb_selectAllPartC.setChecked(false);
			}
		}
	}

	/**
	 * The view tag holds the row index as a string. Status 0 starts a download after the checks,
	 * and status 1 stores 2 so that the task pauses itself. Status 2 resumes and shows 1 at once,
	 * though the stored status stays 2 until the task is pending again. Status 3 changes nothing.
	 */
	@Override
	public void click(View v) {
		int position = Integer.parseInt((String)v.getTag());
		int status = infos.get(position).getState();
		dbC = helperC.getWritableDatabase();
		switch (status) {
			case 0:
				selectedList = new ArrayList<Integer>();
				selectedList.add(Integer.valueOf(position));
				checkIntentAskDownload(selectedList);
				break;
			case 1:
				Cursor cursor = dbC.rawQuery("select distinct * from partcInfo", null);
				ContentValues value = new ContentValues();
				value.put("status", 2);
				dbC.update("partcInfo", value, "position=?", new String[]{("" + position)});
				cursor.close();
				infos.get(position).setState(2);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				selectedList = new ArrayList<Integer>();
				selectedList.add(Integer.valueOf(position));
				checkIntentAskDownload(selectedList);
				infos.get(position).setState(1);
				adapter.notifyDataSetChanged();
				break;
		}
		dbC.close();
	}

}
