/*
 * Binds each `StringInfo` row of a `ListView` to an icon, name, date, a selection checkbox and
 * either a download control or a replay button. `getView` asks `CheckState` for the row's state. A
 * result of 2 shows the replay button, whose enabled look comes from `showAndClickTape`; any other
 * result shows download status and progress from the item itself. `showAndClickTape` derives local
 * `.amr` paths from remote file names in the app's shared maps, checks whether any exist, and
 * leaves those paths in fields that the replay click handler passes to `TapePartActivity`. Row
 * selection lives in a static `SparseBooleanArray` that each new adapter replaces. User checkbox
 * changes are reported through `CheckAllListener`, and download-area clicks are forwarded to
 * `Callback`.
 */
package com.galvevo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.activity.TapePartActivity;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.StringInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.util.Constants;
import com.galvevo.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * The adapter itself is the click listener of every row's download area, so all such clicks reach
 * the single `onClick` below.
 */
public class FragmentsAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	/**
	 * Recordings for an item live in a folder named after the item under this root; the trailing
	 * slash lets the item name be appended directly.
	 */
	private static final String filePath = Constants.RECORDS_FILE_PATH + "/";
	private ArrayList<StringInfo> infos;
	private LayoutInflater inflater = null;
	private ImageLoader imageLoader;
	private App app;

	/**
	 * `flag` switches rows into selection mode, `Which` picks the data source `showAndClickTape`
	 * reads when binding, and `callback` receives download-area clicks. The field initializers
	 * declared below run before this body, so the values assigned here are the ones that stick.
	 */
	public FragmentsAdapter(Context context, ArrayList<StringInfo> list,
			ListView listView, boolean flag, int Which, Callback callback) {
		this.context = context;
		this.infos = list;
		inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context, listView);
		app = (App) context.getApplicationContext();
		// Replacing the static map here discards any selection held by an earlier adapter. It must
		// be set before `initData`, which writes into it.
		isSelected = new SparseBooleanArray();
		this.flag = flag;
		this.listView = listView;
		this.downloadType = Which;
		this.mCallback = callback;
		checkState = new CheckState(app, Which);
		// Seeds a false entry for every current position, so the first bind shows all boxes
		// unchecked.
		initData();
	}

	/**
	 * Reassigned on every `getView` call and only meaningful during that call; listeners created
	 * there do not read it.
	 */
	private ViewHolder holder = null;
	private boolean flag = false;
	/**
	 * Holds the last `checkState` result; only the current `getView` call uses it.
	 */
	private int STATE = 0;
	private int downloadType;
	private ListView listView;
	private Callback mCallback;
	private boolean tapeState = false;

	@Override
	public void onClick(View v) {
		// `mCallback` is never null-checked, so the constructor must receive one. The clicked
		// view's tag is the row position as a `String` (set in `getView`), which the callback can
		// use to find the row.
		mCallback.click(v);
	}

	public interface Callback {
		public void click(View v);
	}

	/**
	 * Stays null until `setCheckedAllListener` is called. The checkbox handler calls it without a
	 * null check whenever the user presses a box, so it must be set before selection mode is used.
	 */
	private CheckAllListener mListener;

	public void setCheckedAllListener(CheckAllListener Listener) {
		this.mListener = Listener;
	}

	public interface CheckAllListener {
		public void checkAll(SparseBooleanArray isSelect);
	}

	/**
	 * Static, so every adapter instance and any outside caller of the static accessors share one
	 * map, keyed by list position.
	 */
	private static SparseBooleanArray isSelected;

	/**
	 * Positions added to `infos` later get no entry. `SparseBooleanArray.get` returns false for a
	 * missing key, so such rows still show unchecked.
	 */
	private void initData() {
		for (int i = 0; i < infos.size(); i++) {
			getIsSelected().put(i, false);
		}
	}

	public static SparseBooleanArray getIsSelected() {
		return isSelected;
	}

	/**
	 * `getView` reads the field directly on each bind, so a replacement map takes effect the next
	 * time rows are drawn.
	 */
	public static void setIsSelected(SparseBooleanArray isSelected) {
		FragmentsAdapter.isSelected = isSelected;
	}

	/**
	 * Caches the row's child views and is stored as the row's tag, so a recycled row skips the
	 * `findViewById` lookups.
	 */
	class ViewHolder {
		ImageView iv_partIco;
		TextView tv_fileName;
		TextView tv_date;
		CheckBox cb_selectDownload;
		RelativeLayout rl_download;
		TextView tv_download_status, tv_progress, tv_playTape;
		ProgressBar pb_download;
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever items are inserted or removed ahead of
		// a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final StringInfo info = infos.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_pair_list, parent,
					false);
			holder.iv_partIco = (ImageView) convertView
					.findViewById(R.id.iv_partIcos);
			holder.tv_fileName = (TextView) convertView
					.findViewById(R.id.tv_fileNameParts);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_dates);
			holder.cb_selectDownload = (CheckBox) convertView
					.findViewById(R.id.cb_selectDownloads);
			holder.rl_download = (RelativeLayout) convertView
					.findViewById(R.id.rl_startDownload);
			holder.tv_playTape = (TextView) convertView
					.findViewById(R.id.tv_playTapes);
			holder.tv_download_status = (TextView) convertView
					.findViewById(R.id.tv_download_status);
			holder.pb_download = (ProgressBar) convertView
					.findViewById(R.id.pb_downloads);
			holder.tv_progress = (TextView) convertView
					.findViewById(R.id.tv_progresss);

			// Inflation defaults hide the progress and download controls until the state logic
			// below decides what to show.
			holder.pb_download.setVisibility(View.GONE);
			holder.tv_progress.setVisibility(View.INVISIBLE);
			holder.rl_download.setVisibility(View.GONE);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Tags are rewritten on each bind so they name the current position, not the recycled
		// row's old one. The download area gets a `String` tag, while the others get an `Integer`
		// or the item type.
		holder.tv_playTape.setTag(position);
		holder.cb_selectDownload.setTag(position);
		holder.pb_download.setTag(position);
		holder.tv_progress.setTag(info.getType());
		holder.rl_download.setTag(position + "");
		// Re-registering each time is harmless; it is always this adapter.
		holder.rl_download.setOnClickListener(this);

		// In selection mode only the checkbox is usable. `INVISIBLE` keeps the row layout's
		// spacing while `GONE` removes the checkbox from layout outside selection mode.
		if (flag) {
			holder.cb_selectDownload.setVisibility(View.VISIBLE);
			holder.tv_playTape.setVisibility(View.INVISIBLE);
			holder.rl_download.setVisibility(View.INVISIBLE);
			holder.pb_download.setVisibility(View.INVISIBLE);
		} else {
			holder.cb_selectDownload.setVisibility(View.GONE);
		}

		// 下载进度条显示时隐藏回放录音按钮
		if (holder.pb_download.getVisibility() == View.VISIBLE) {
			// The visibility tested here is whatever the previous bind or inflation left, because
			// this bind's state branch has not run yet. In selection mode it was just set to
			// `INVISIBLE`, so `tapeState` becomes true.
			tapeState = false;
		} else {
			tapeState = true;
		}
		if (tapeState) {
			holder.tv_playTape.setVisibility(View.VISIBLE);
		} else {
			holder.tv_playTape.setVisibility(View.GONE);
		}
		// 缓存图片
		try {
			// A failing image load is only logged, so the name and date below are still bound.
			imageLoader.displayImage(holder.iv_partIco, info.getImage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.tv_fileName.setText(info.getName());
		holder.tv_date.setText(info.getCreateDate());
		// 记录选中状态
		boolean is = isSelected.get(position);
		// Detaching first stops `setChecked` from firing the listener left by the row's previous
		// position. For example, a row recycled from position 3 to 10 would otherwise mark item
		// 3's `info` with item 10's state.
		holder.cb_selectDownload.setOnCheckedChangeListener(null);
		holder.cb_selectDownload.setChecked(is);
		holder.cb_selectDownload
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// `isPressed` separates a user tap from the programmatic `setChecked`
						// above, so only real taps change the shared map and notify `mListener`.
						// The item's own checked flag follows every change.
						if (buttonView.isPressed()) {
							isSelected.put(position, isChecked);
							mListener.checkAll(isSelected);
						}
						info.setChecked(isChecked);
					}
				});
		// 检查下载状态
		STATE = checkState.checkState(position);
		if (STATE == 2) {
			holder.tv_progress.setText("0");
			holder.rl_download.setVisibility(View.GONE);
			holder.tv_progress.setVisibility(View.INVISIBLE);
			holder.pb_download.setVisibility(View.GONE);
			holder.tv_playTape.setVisibility(View.VISIBLE);
			holder.tv_playTape.setText("回放录音");

			// Besides returning whether any recording exists, this call overwrites the path fields
			// with this row's paths. Because many rows bind in turn, those fields end up holding
			// the last bound row's paths, which is why the click handler recomputes them.
			boolean show = showAndClickTape(downloadType, position);
			if (show) {
				// At least one recording found: green, enabled button. None found: grey, disabled
				// button, so the click handler below cannot run.
				holder.tv_playTape.setBackgroundResource(R.drawable.tape_bg1_ico);
				holder.tv_playTape.setTextColor(Color.parseColor("#20C993"));
				holder.tv_playTape.setEnabled(true);
			} else {
				holder.tv_playTape.setBackgroundResource(R.drawable.tape_bg_ico);
				holder.tv_playTape.setTextColor(Color.parseColor("#9EA3A1"));
				holder.tv_playTape.setEnabled(false);
			}
			// 点击回放录音，打开录音回放页面
			holder.tv_playTape.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					@SuppressWarnings("unchecked")
					ArrayList<FileInfo> previous = (ArrayList<FileInfo>) app.getPreviousMap().get("file");
					// Any `downloadType` other than 4 is routed here to case 0 or case 666,
					// whichever matches the position. Example: with 5 previous items, position 7
					// calls case 666 with 2, which reads simulation item 2 and `infos` item 7,
					// while positions 0 to 4 use case 0.
					if (downloadType == 4) {
						showAndClickTape(4, position);
					} else {
						if (position > previous.size() - 1) {
							showAndClickTape(666, position - previous.size());
						} else {
							showAndClickTape(0, position);
						}
					}
					// Cases 0, 4 and 666 each assign all ten path fields, so every extra sent here
					// belongs to the clicked row and not to the last row drawn.
					Intent intent = new Intent(context,
							TapePartActivity.class);
					intent.putExtra("title", info.getName());
					intent.putExtra("ktid", info.getId());
					intent.putExtra("PartA_Record", PartA_Record);
					intent.putExtra("PartB_RecordAnswer1", PartB_RecordAnswer1);
					intent.putExtra("PartB_RecordAnswer2", PartB_RecordAnswer2);
					intent.putExtra("PartB_RecordAnswer3", PartB_RecordAnswer3);
					intent.putExtra("PartB_RecordQuestion1",
							PartB_RecordQuestion1);
					intent.putExtra("PartB_RecordQuestion2",
							PartB_RecordQuestion2);
					intent.putExtra("PartB_RecordQuestion3",
							PartB_RecordQuestion3);
					intent.putExtra("PartB_RecordQuestion4",
							PartB_RecordQuestion4);
					intent.putExtra("PartB_RecordQuestion5",
							PartB_RecordQuestion5);
					intent.putExtra("PartC_Record", PartC_Record);
					context.startActivity(intent);
				}
			});
		} else {
			// Statuses 0, 1 and 2 each get their own icon and progress display. Any other value
			// leaves the progress views as the previous bind of this recycled row left them.
			int status = info.getState();
			holder.rl_download.setVisibility(View.VISIBLE);
			holder.tv_playTape.setVisibility(View.GONE);

			if (0 == status) {
				holder.tv_progress.setVisibility(View.INVISIBLE);
				holder.pb_download.setVisibility(View.GONE);
				holder.tv_download_status.setBackgroundResource(R.drawable.download_ico);
				holder.tv_progress.setText("");

			} else if (1 == status) {
				holder.tv_progress.setVisibility(View.VISIBLE);
				holder.pb_download.setVisibility(View.VISIBLE);
				holder.tv_download_status.setBackgroundResource(R.drawable.download_stop);

				if (info.getProgress() != null) {
					// The progress string is parsed as a double and truncated, so "42.7" gives a
					// bar at 42 and the text "42%". A non-numeric string throws
					// `NumberFormatException` out of `getView`.
					int progress = (int) Double.parseDouble(info.getProgress());
					holder.pb_download.setProgress(progress);
					holder.tv_progress.setText(progress + "%");
				} else {
					holder.tv_progress.setText("0%");
					holder.pb_download.setProgress(0);
				}
			} else if (2 == status) {
				holder.tv_progress.setVisibility(View.VISIBLE);
				holder.pb_download.setVisibility(View.VISIBLE);
				holder.tv_download_status.setBackgroundResource(R.drawable.downloading_restart);

				if (info.getProgress() != null) {
					// Unlike status 1, the text shows the raw string, so "42.7" displays "42.7%"
					// while the bar sits at 42.
					holder.pb_download.setProgress((int) Double.parseDouble(info
							.getProgress()));
					holder.tv_progress.setText(info.getProgress() + "%");
				} else {
					holder.tv_progress.setText("0%");
					holder.pb_download.setProgress(0);
				}
			}
		}
		// The state branch may have made these controls visible again, so selection mode hides
		// them a second time. Their tags and listeners stay in place.
		if (flag) {
			holder.tv_playTape.setVisibility(View.INVISIBLE);
			holder.rl_download.setVisibility(View.INVISIBLE);
			holder.pb_download.setVisibility(View.INVISIBLE);
		}
		return convertView;

	}

	/**
	 * Last result of the method of the same name. The method's `default` case returns it
	 * unchanged.
	 */
	boolean showAndClickTape = false;

	/**
	 * Local recording paths written by `showAndClickTape` and read by the replay click handler.
	 * They stay "" until the first call, and fields a given case does not assign keep earlier
	 * values.
	 */
	String PartA_Record = "";
	String PartB_RecordAnswer1 = "";
	String PartB_RecordAnswer2 = "";
	String PartB_RecordAnswer3 = "";
	String PartB_RecordQuestion1 = "";
	String PartB_RecordQuestion2 = "";
	String PartB_RecordQuestion3 = "";
	String PartB_RecordQuestion4 = "";
	String PartB_RecordQuestion5 = "";
	String PartC_Record = "";

	/**
	 * Assigned in the constructor from the app and the download type.
	 */
	CheckState checkState;

	// 判断是否有录音文件，有的话是否播放录音按钮亮起可点击播放，没有的话是否灰暗不可点击。
	@SuppressWarnings("unchecked")
	private boolean showAndClickTape(int downloadType, int pos) {
		File file01;
		File file11;
		File file21;
		File file31;
		File file41;
		File file51;
		File file61;
		File file71;
		File file81;
		File file91;
		File file02;
		File file12;
		File file22;
		File file32;
		File file42;
		File file52;
		File file62;
		File file72;
		File file82;
		File file92;
		File file03;
		File file13;
		File file23;
		File file33;
		File file43;
		File file53;
		File file63;
		File file73;
		File file83;
		File file93;
		FileInfo info1;
		ArrayList<FileInfo> previous;
		// The parameter shadows the field of the same name, so the caller's value, not the
		// constructor's, picks the case.
		switch (downloadType) {
		case 0:
			// Reads the previous list at `pos` while the folder name comes from `infos` at the
			// same `pos`, so both lists must line up index by index.
			info1 = ((ArrayList<FileInfo>) app.getPreviousMap().get("file"))
					.get(pos);
			PartA_Record = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getPartAvideo()
							.substring(info1.getPartAvideo().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getPartAvideo()
											.substring(info1.getPartAvideo().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer1 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer1()
							.substring(info1.getAnswer1().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer1()
											.substring(info1.getAnswer1().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer2 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer2()
							.substring(info1.getAnswer2().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer2()
											.substring(info1.getAnswer2().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer3 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer3()
							.substring(info1.getAnswer3().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer3()
											.substring(info1.getAnswer3().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion1 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion1()
							.substring(info1.getQuestion1().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion1()
											.substring(info1.getQuestion1().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion2 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion2()
							.substring(info1.getQuestion2().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion2()
											.substring(info1.getQuestion2().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion3 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion3()
							.substring(info1.getQuestion3().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion3()
											.substring(info1.getQuestion3().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion4 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion4()
							.substring(info1.getQuestion4().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion4()
											.substring(info1.getQuestion4().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion5 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion5()
							.substring(info1.getQuestion5().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion5()
											.substring(info1.getQuestion5().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartC_Record = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getPartCvoice()
							.substring(info1.getPartCvoice().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getPartCvoice()
											.substring(info1.getPartCvoice().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			file01 = new File(PartA_Record);
			file11 = new File(PartB_RecordAnswer1);
			file21 = new File(PartB_RecordAnswer2);
			file31 = new File(PartB_RecordAnswer3);
			file41 = new File(PartB_RecordQuestion1);
			file51 = new File(PartB_RecordQuestion2);
			file61 = new File(PartB_RecordQuestion3);
			file71 = new File(PartB_RecordQuestion4);
			file81 = new File(PartB_RecordQuestion5);
			file91 = new File(PartC_Record);
			// True as soon as any one of the ten recordings exists; `||` stops checking at the
			// first hit.
			if (file01.exists() || file11.exists() || file21.exists()
					|| file31.exists() || file41.exists() || file51.exists()
					|| file61.exists() || file71.exists() || file81.exists()
					|| file91.exists()) {
				showAndClickTape = true;
			} else {
				showAndClickTape = false;
			}
			break;
		case 1:
			// Reads the all list and checks only the Part A recording; the other nine path fields
			// keep earlier values.
			info1 = ((ArrayList<FileInfo>) app.getAllMap().get("file")).get(pos);
			PartA_Record = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getPartAvideo()
							.substring(info1.getPartAvideo().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getPartAvideo()
											.substring(info1.getPartAvideo().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			file02 = new File(PartA_Record);
			if (file02.exists()) {
				showAndClickTape = true;
			} else {
				showAndClickTape = false;
			}
			break;
		case 2:
			// Checks only the eight Part B recordings; the Part A and Part C fields are left as
			// before.
			info1 = ((ArrayList<FileInfo>) app.getAllMap().get("file")).get(pos);
			PartB_RecordAnswer1 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer1()
							.substring(info1.getAnswer1().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer1()
											.substring(info1.getAnswer1().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer2 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer2()
							.substring(info1.getAnswer2().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer2()
											.substring(info1.getAnswer2().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer3 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer3()
							.substring(info1.getAnswer3().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer3()
											.substring(info1.getAnswer3().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion1 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion1()
							.substring(info1.getQuestion1().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion1()
											.substring(info1.getQuestion1().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion2 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion2()
							.substring(info1.getQuestion2().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion2()
											.substring(info1.getQuestion2().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion3 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion3()
							.substring(info1.getQuestion3().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion3()
											.substring(info1.getQuestion3().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion4 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion4()
							.substring(info1.getQuestion4().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion4()
											.substring(info1.getQuestion4().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion5 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion5()
							.substring(info1.getQuestion5().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion5()
											.substring(info1.getQuestion5().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			file12 = new File(PartB_RecordAnswer1);
			file22 = new File(PartB_RecordAnswer2);
			file32 = new File(PartB_RecordAnswer3);
			file42 = new File(PartB_RecordQuestion1);
			file52 = new File(PartB_RecordQuestion2);
			file62 = new File(PartB_RecordQuestion3);
			file72 = new File(PartB_RecordQuestion4);
			file82 = new File(PartB_RecordQuestion5);
			if (file12.exists() || file22.exists() || file32.exists()
					|| file42.exists() || file52.exists() || file62.exists()
					|| file72.exists() || file82.exists()) {
				showAndClickTape = true;
			} else {
				showAndClickTape = false;
			}
			break;
		case 3:
			info1 = ((ArrayList<FileInfo>) app.getAllMap().get("file")).get(pos);
			// Checks only the Part C recording from the all list.
			PartC_Record = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getPartCvoice()
							.substring(info1.getPartCvoice().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getPartCvoice()
											.substring(info1.getPartCvoice().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			
			file93 = new File(PartC_Record);
			if (file93.exists()) {
				showAndClickTape = true;
			} else {
				showAndClickTape = false;
			}
			break;
		case 4:
			previous = (ArrayList<FileInfo>) app.getPreviousMap().get("file");
			// Reads the simulation list at `pos` and builds all ten paths under the `infos` item
			// at the same `pos`.
			info1 = ((ArrayList<FileInfo>) app.getSimulationMap()
					.get("file")).get(pos);
			PartA_Record = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getPartAvideo()
							.substring(info1.getPartAvideo().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getPartAvideo()
											.substring(info1.getPartAvideo().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer1 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer1()
							.substring(info1.getAnswer1().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer1()
											.substring(info1.getAnswer1().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer2 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer2()
							.substring(info1.getAnswer2().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer2()
											.substring(info1.getAnswer2().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer3 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer3()
							.substring(info1.getAnswer3().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer3()
											.substring(info1.getAnswer3().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion1 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion1()
							.substring(info1.getQuestion1().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion1()
											.substring(info1.getQuestion1().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion2 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion2()
							.substring(info1.getQuestion2().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion2()
											.substring(info1.getQuestion2().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion3 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion3()
							.substring(info1.getQuestion3().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion3()
											.substring(info1.getQuestion3().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion4 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion4()
							.substring(info1.getQuestion4().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion4()
											.substring(info1.getQuestion4().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion5 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion5()
							.substring(info1.getQuestion5().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion5()
											.substring(info1.getQuestion5().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartC_Record = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getPartCvoice()
							.substring(info1.getPartCvoice().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getPartCvoice()
											.substring(info1.getPartCvoice().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			file02 = new File(PartA_Record);
			file12 = new File(PartB_RecordAnswer1);
			file22 = new File(PartB_RecordAnswer2);
			file32 = new File(PartB_RecordAnswer3);
			file42 = new File(PartB_RecordQuestion1);
			file52 = new File(PartB_RecordQuestion2);
			file62 = new File(PartB_RecordQuestion3);
			file72 = new File(PartB_RecordQuestion4);
			file82 = new File(PartB_RecordQuestion5);
			file92 = new File(PartC_Record);
			if (file02.exists() || file12.exists() || file22.exists()
					|| file32.exists() || file42.exists() || file52.exists()
					|| file62.exists() || file72.exists() || file82.exists()
					|| file92.exists()) {
				showAndClickTape = true;
			} else {
				showAndClickTape = false;
			}
			break;
		case 666:
			previous = (ArrayList<FileInfo>) app.getPreviousMap().get("file");

			// `pos` is shifted up so that `infos` is indexed by the combined-list position, while
			// the simulation index `pos - previous.size()` equals the original argument. Example:
			// previous size 5, argument 2, so `pos` becomes 7, then `get(2)` on simulation and
			// `infos.get(7)`.
			pos = pos + previous.size();
			info1 = ((ArrayList<FileInfo>) app.getSimulationMap()
					.get("file")).get(pos - previous.size());
			PartA_Record = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getPartAvideo()
							.substring(info1.getPartAvideo().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getPartAvideo()
											.substring(info1.getPartAvideo().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer1 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer1()
							.substring(info1.getAnswer1().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer1()
											.substring(info1.getAnswer1().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer2 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer2()
							.substring(info1.getAnswer2().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer2()
											.substring(info1.getAnswer2().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordAnswer3 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getAnswer3()
							.substring(info1.getAnswer3().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getAnswer3()
											.substring(info1.getAnswer3().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion1 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion1()
							.substring(info1.getQuestion1().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion1()
											.substring(info1.getQuestion1().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion2 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion2()
							.substring(info1.getQuestion2().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion2()
											.substring(info1.getQuestion2().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion3 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion3()
							.substring(info1.getQuestion3().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion3()
											.substring(info1.getQuestion3().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion4 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion4()
							.substring(info1.getQuestion4().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion4()
											.substring(info1.getQuestion4().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartB_RecordQuestion5 = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getQuestion5()
							.substring(info1.getQuestion5().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getQuestion5()
											.substring(info1.getQuestion5().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			PartC_Record = filePath
					+ infos.get(pos).getName()
					+ "/"
					+ info1.getPartCvoice()
							.substring(info1.getPartCvoice().lastIndexOf("/") + 1)
							.substring(
									0,
									info1.getPartCvoice()
											.substring(info1.getPartCvoice().lastIndexOf("/") + 1).indexOf(".")) + ".amr";
			file03 = new File(PartA_Record);
			file13 = new File(PartB_RecordAnswer1);
			file23 = new File(PartB_RecordAnswer2);
			file33 = new File(PartB_RecordAnswer3);
			file43 = new File(PartB_RecordQuestion1);
			file53 = new File(PartB_RecordQuestion2);
			file63 = new File(PartB_RecordQuestion3);
			file73 = new File(PartB_RecordQuestion4);
			file83 = new File(PartB_RecordQuestion5);
			file93 = new File(PartC_Record);
			// True if any of the ten recordings exists, the same rule as case 0.
			if (file03.exists() || file13.exists() || file23.exists()
					|| file33.exists() || file43.exists() || file53.exists()
					|| file63.exists() || file73.exists() || file83.exists()
					|| file93.exists()) {
				showAndClickTape = true;
			} else {
				showAndClickTape = false;
			}
			break;
		// An unmatched type assigns nothing, so the call returns the previous call's result, or
		// false before any match.
		default:
			break;
		}

		return showAndClickTape;
	}
}
