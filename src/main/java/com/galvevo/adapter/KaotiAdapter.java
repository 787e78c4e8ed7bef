/*
 * Binds a list of StringInfo rows into item_pair_list views, pairing each row by position with a
 * String[] from listUrls. Each row shows an icon, name, date, a badge, a selection checkbox and
 * either a download area or a playback button. getView chooses between download and playback from
 * CheckState.checkState and the item's type; in the mode set by isBack it hides both and shows the
 * checkbox. Checkbox state lives in the static isSelected map keyed by position, which the
 * constructor seeds and getView reads and updates, and user taps are reported to CheckAllListener.
 * Clicks on the download area and the playback button are passed as views to the Callback given at
 * construction.
 */
package com.galvevo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.entity.StringInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.util.ImageLoader;
import com.galvevo.util.OtherUtils;

import java.util.ArrayList;

public class KaotiAdapter extends BaseAdapter implements View.OnClickListener {
	// 填充数据
	private ArrayList<StringInfo> infos;
	// 加载布局文件
	private LayoutInflater inflater = null;
	/**
	 * Static, so every instance shares one map; each constructor replaces it, and setIsSelected
	 * lets callers swap in their own.
	 */
	private static SparseBooleanArray isSelected;
	/**
	 * Set from isBack; when true, getView shows the checkbox and hides the playback, download and
	 * progress views.
	 */
	private boolean flag = false;
	private Callback mCallback;

	public interface Callback {
		void click(View v);
	}

	/**
	 * Receives the whole selection map after each checkbox change made by the user; it is set
	 * through setCheckedAllListener.
	 */
	private CheckAllListener mListener;

	@Override
	public void onClick(View v) {

		// The view passed on still carries the tag set in getView, a label plus the row position,
		// so the handler can tell which row and button were clicked.
		mCallback.click(v);
	}

	public interface CheckAllListener {

		void checkAll(SparseBooleanArray isChecked);
	}

	public void setCheckedAllListener(CheckAllListener Listener) {
		mListener = Listener;
	}

	/**
	 * Indexed by the same position as infos, so it needs at least as many entries as infos or
	 * listUrls.get in getView throws.
	 */
	private ArrayList<String[]> listUrls;
	private ImageLoader imageLoader;

	public KaotiAdapter(Context context, ArrayList<StringInfo> list,
			ListView listView, boolean isBack, Callback callback,
			ArrayList<String[]> listUrls) {
		super();
		this.infos = list;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(context, listView);
		isSelected = new SparseBooleanArray();
		this.flag = isBack;
		this.mCallback = callback;
		this.listUrls = listUrls;
		// Seeding runs after infos is assigned, so positions 0 to size-1 start unchecked; for
		// example, a list of 3 gives keys 0, 1 and 2, all false.
		initData();
	}

	private void initData() {
		for (int i = 0; i < infos.size(); i++) {
			getIsSelected().put(i, false);
		}
	}

	public static SparseBooleanArray getIsSelected() {
		return isSelected;
	}

	/**
	 * Replaces the map that all instances share, so later getView calls on any KaotiAdapter read
	 * the new states.
	 */
	public static void setIsSelected(SparseBooleanArray isSelected) {
		KaotiAdapter.isSelected = isSelected;
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public StringInfo getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	class ViewHolder {
		ImageView iv_partIco;
		TextView tv_fileName;
		ImageView iv_new;
		TextView tv_date;
		CheckBox cb_selectDownload;
		RelativeLayout rl_download;
		TextView tv_playTape;
		TextView tv_download_status;
		ProgressBar pb_download;
		TextView tv_progress;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final StringInfo info = getItem(position);
		final String[] urls = listUrls.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_pair_list, parent,
					false);
			viewHolder.iv_partIco = convertView.findViewById(R.id.iv_partIcos);
			viewHolder.tv_fileName = convertView
					.findViewById(R.id.tv_fileNameParts);
			viewHolder.iv_new = convertView.findViewById(R.id.iv_new);
			viewHolder.tv_date = convertView.findViewById(R.id.tv_dates);
			viewHolder.cb_selectDownload = convertView
					.findViewById(R.id.cb_selectDownloads);
			viewHolder.rl_download = convertView
					.findViewById(R.id.rl_startDownload);
			viewHolder.tv_playTape = convertView
					.findViewById(R.id.tv_playTapes);
			viewHolder.tv_download_status = convertView
					.findViewById(R.id.tv_download_status);
			viewHolder.pb_download = convertView
					.findViewById(R.id.pb_downloads);
			viewHolder.tv_progress = convertView
					.findViewById(R.id.tv_progresss);
			// On a new row the progress bar, percentage and download area start hidden, and the
			// rest of getView decides which to show.
			viewHolder.pb_download.setVisibility(View.GONE);
			viewHolder.tv_progress.setVisibility(View.INVISIBLE);
			viewHolder.rl_download.setVisibility(View.GONE);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Tags are rewritten on every bind because a recycled row may have belonged to another
		// position; for example, position 3 gets "回放3" here and "下载3" on the download views.
		viewHolder.tv_playTape.setTag("回放" + position);
		viewHolder.cb_selectDownload.setTag(position);
		viewHolder.rl_download.setTag("下载" + position);
		viewHolder.tv_download_status.setTag("下载" + position);
		// This tag holds the item's image value and is compared again in the progress case below.
		viewHolder.pb_download.setTag(info.getImage());
		viewHolder.tv_progress.setTag(info.getId());

		// Both listeners are this adapter, whose onClick hands the clicked view to mCallback.
		viewHolder.rl_download.setOnClickListener(this);
		viewHolder.tv_playTape.setOnClickListener(this);

		// 初始化数据
		if (flag) {
			// In selection mode the checkbox is shown and the action views are hidden here, then
			// hidden again after the status branch, which may have made them visible.
			viewHolder.cb_selectDownload.setVisibility(View.VISIBLE);
			viewHolder.tv_playTape.setVisibility(View.INVISIBLE);
			viewHolder.rl_download.setVisibility(View.INVISIBLE);
			viewHolder.pb_download.setVisibility(View.GONE);
		} else {
			viewHolder.cb_selectDownload.setVisibility(View.GONE);
		}

		// An image-loading error is printed, and the row still binds its name and date.
		try {
			imageLoader.displayImage(viewHolder.iv_partIco, info.getImage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewHolder.tv_fileName.setText(info.getName());
		viewHolder.tv_date.setText(info.getCreateDate());

		boolean is = isSelected.get(position);
		// The listener from a recycled row's previous position is detached before setChecked
		// runs here, and a new one is attached just below.
		viewHolder.cb_selectDownload.setOnCheckedChangeListener(null);
		viewHolder.cb_selectDownload.setChecked(is);
		viewHolder.cb_selectDownload
				.setOnCheckedChangeListener((buttonView, isChecked) -> {
					// isPressed limits map updates and listener calls to user taps, while
					// info.setChecked below runs on every change.
					if (buttonView.isPressed()) {
						isSelected.put(position, isChecked);
						mListener.checkAll(isSelected);
					}
					info.setChecked(isChecked);
				});

		// A status of 2 shows the playback button and hides the download area; any other status
		// shows the download area, styled by the item's type.
		int status = CheckState.checkState(urls, info.getName());
		if (2 == status) {
			viewHolder.rl_download.setVisibility(View.INVISIBLE);
			viewHolder.pb_download.setVisibility(View.GONE);
			viewHolder.tv_progress.setVisibility(View.INVISIBLE);
			viewHolder.tv_playTape.setVisibility(View.VISIBLE);
			// checkTapeState chooses between an enabled button with green text and a disabled
			// button with grey text.
			boolean isShow = CheckState.checkTapeState(info.getName());
			if (isShow) {
				viewHolder.tv_playTape.setBackgroundResource(R.drawable.tape_bg1_ico);
				viewHolder.tv_playTape.setTextColor(Color.parseColor("#20C993"));
				viewHolder.tv_playTape.setEnabled(true);
			} else {
				viewHolder.tv_playTape.setBackgroundResource(R.drawable.tape_bg_ico);
				viewHolder.tv_playTape.setTextColor(Color.parseColor("#9EA3A1"));
				viewHolder.tv_playTape.setEnabled(false);
			}
		} else {
			viewHolder.rl_download.setVisibility(View.VISIBLE);
			viewHolder.tv_playTape.setVisibility(View.GONE);
			// Types 0 and 1 differ only in icon and keep progress hidden, type 2 shows progress,
			// and type 3 shows the playback button as status 2 does but without restyling it.
			switch (info.getType()) {
			case 0:
				viewHolder.tv_download_status
						.setBackgroundResource(R.drawable.download);
				viewHolder.tv_download_status.setVisibility(View.VISIBLE);
				viewHolder.pb_download.setVisibility(View.GONE);
				viewHolder.tv_progress.setVisibility(View.INVISIBLE);
				break;
			case 1:
				viewHolder.tv_download_status
						.setBackgroundResource(R.drawable.downloading_restart);
				viewHolder.tv_download_status.setVisibility(View.VISIBLE);
				viewHolder.pb_download.setVisibility(View.GONE);
				viewHolder.tv_progress.setVisibility(View.INVISIBLE);
				break;
			case 2:
				viewHolder.tv_download_status
						.setBackgroundResource(R.drawable.download_stop);
				viewHolder.tv_download_status.setVisibility(View.VISIBLE);
				String progress = info.getProgress();
				int progres = 0;
				// A null or empty progress shows 0%, and a value above 100 is clamped; for
				// example, "130" shows 100% and a full bar.
				if (progress != null && !progress.equals("")) {
					progres = Integer.parseInt(progress);
					if (progres > 100) {
						progres = 100;
					}
				}
				viewHolder.tv_progress.setText(progres + "%");
				viewHolder.pb_download.setProgress(progres);
				// The tag was set to this item's image earlier in this bind, so the progress views
				// appear for the row's current item.
				if (viewHolder.pb_download.getTag().equals(info.getImage())) {
					viewHolder.pb_download.setVisibility(View.VISIBLE);
					viewHolder.tv_progress.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				viewHolder.rl_download.setVisibility(View.INVISIBLE);
				viewHolder.pb_download.setVisibility(View.GONE);
				viewHolder.tv_progress.setVisibility(View.INVISIBLE);
				viewHolder.tv_playTape.setVisibility(View.VISIBLE);
				break;
			}
		}
		// This runs last so that selection mode overrides whatever the status branch showed.
		if (flag) {
			viewHolder.tv_playTape.setVisibility(View.INVISIBLE);
			viewHolder.rl_download.setVisibility(View.INVISIBLE);
			viewHolder.pb_download.setVisibility(View.GONE);
			viewHolder.tv_progress.setVisibility(View.INVISIBLE);
		}
		// The badge is shown or hidden on every bind, so a recycled row does not keep the previous
		// item's badge.
		if (OtherUtils.showNew(info.getCreateTime())) {
			viewHolder.iv_new.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iv_new.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
