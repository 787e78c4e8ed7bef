/*
 * Lists downloaded DeInfo items with an icon, name, date, part label, "new" badge, playback and
 * delete controls, and an optional selection checkbox. Selection state is kept in a static
 * SparseBooleanArray keyed by position. Each construction replaces it, and static accessors expose
 * it, so outside code and every instance share one map. Delete and playback taps reach the
 * Callback with a tag made of a text prefix plus the position. User taps on a checkbox update the
 * map and notify the CheckAllListener.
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
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.entity.DeInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.util.ImageLoader;
import com.galvevo.util.OtherUtils;

import java.util.ArrayList;

public class DownloadedAdapterCopy extends BaseAdapter implements View.OnClickListener{
	private LayoutInflater inflater = null;
	private ImageLoader imageLoader;
	/**
	 * When true, each row shows its selection checkbox; when false, the checkbox is hidden.
	 */
	private boolean flag = false;
	private Callback mCallBack;
	private ArrayList<DeInfo> infos;
	private CheckAllListener mListener;
    /**
     * Static, so one map is shared across instances. Building a new adapter discards the
     * selections of the previous one.
     */
    private static SparseBooleanArray isSelected;

    public DownloadedAdapterCopy(Context context, ArrayList<DeInfo> infos, ListView listView, boolean flag, Callback mCallBack) {
        this.infos = infos;
        inflater = LayoutInflater.from(context);
        this.mCallBack = mCallBack;
        imageLoader = new ImageLoader(context, listView);
        isSelected = new SparseBooleanArray();//存放被点击的item的选择状态
        this.flag = flag;
        initData();
    }

    public void setCheckedAllListener(CheckAllListener mListener) {
		this.mListener = mListener;
	}

    /**
     * Marks positions 0 to size-1 as unselected; with 3 items, keys 0, 1 and 2 are false. A
     * position without an entry also reads as false from SparseBooleanArray.get.
     */
    private void initData() {
        for (int i = 0; i < infos.size(); i++) {
            getIsSelected().put(i, false);
        }
        notifyDataSetChanged();
    }

    public static SparseBooleanArray getIsSelected() {
        return isSelected;
    }
    /**
     * Swaps the map that every instance and getView read from.
     */
    public static void setIsSelected(SparseBooleanArray isSelected) {
        DownloadedAdapterCopy.isSelected = isSelected;
    }
	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public DeInfo getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int pos = position;
		final DeInfo info = getItem(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_downloaded_list, parent, false);
			holder.iv_partIco = (ImageView) convertView.findViewById(R.id.iv_partIcos);
			holder.iv_new = (ImageView)convertView.findViewById(R.id.iv_new);
			holder.tv_fileName = (TextView) convertView.findViewById(R.id.tv_fileNameParts);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_dates);
			holder.cb_selectDownload = (CheckBox) convertView.findViewById(R.id.cb_selectDownloads);
			holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			holder.tv_playTape = (TextView) convertView.findViewById(R.id.tv_playTapes);
			holder.pb_download = (ProgressBar) convertView.findViewById(R.id.pb_downloads);
			holder.tv_progress = (TextView) convertView.findViewById(R.id.tv_progresss);
			holder.tv_delete = (TextView) convertView.findViewById( R.id.tv_Deletedownloaded );
			holder.pb_download.setVisibility(View.GONE);
			holder.tv_progress.setVisibility(View.INVISIBLE);
			holder.tv_type.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.cb_selectDownload.setTag(info.getId());
		holder.pb_download.setTag(info.getId());
		// The prefix plus position lets one Callback method tell the two controls and the row
		// apart. At position 2 the tags are "删除2" and "回放2".
		holder.tv_delete.setTag( "删除"+position);
		holder.tv_playTape.setTag( "回放"+position );
		holder.tv_delete.setOnClickListener(this);
		holder.tv_playTape.setOnClickListener(this);
		if (flag) {
			holder.cb_selectDownload.setVisibility(View.VISIBLE);
		} else {
			holder.cb_selectDownload.setVisibility(View.GONE);
		}
		// Playback is styled green and enabled only when checkTapeState returns true for the name.
		// Otherwise it is grey and disabled, so its taps never reach onClick.
		boolean isShow = CheckState.checkTapeState(info.getKaotiName());
		if (isShow){
			holder.tv_playTape.setBackgroundResource(R.drawable.tape_bg1_ico);
			holder.tv_playTape.setTextColor(Color.parseColor("#20C993"));
			holder.tv_playTape.setEnabled(true);
		}   else{
			holder.tv_playTape.setBackgroundResource(R.drawable.tape_bg_ico);
			holder.tv_playTape.setTextColor(Color.parseColor("#9EA3A1"));
			holder.tv_playTape.setEnabled(false);
		}
		try {
			imageLoader.displayImage(holder.iv_partIco, info.getKaitiImage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.tv_fileName.setText(info.getKaotiName());
		holder.tv_date.setText(info.getKaotiDate());
		// Selection is read by position from the shared map, not from info.
		final boolean is = isSelected.get(position);

		// The old listener is removed before the recycled checkbox is set. Otherwise restoring the
		// state would fire the previous row's listener and write into the map.
		holder.cb_selectDownload.setOnCheckedChangeListener(null);
		holder.cb_selectDownload.setChecked(is);
		holder.cb_selectDownload.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Only user presses update the map and call mListener, which must already be set
			// through setCheckedAllListener. Changes made in code update only info's checked flag.
			if(buttonView.isPressed()) {
				isSelected.put(pos, isChecked);
				mListener.checkAll(isSelected);
			}
			info.setChecked(isChecked);
		});
		String type = info.getKaotiType();
        // The label depends on the type's last character. "q" lists all three parts, and "A", "B"
        // or "C" lists one part. Any other character leaves the recycled text as it was. An empty
        // type makes substring throw.
        String substring = type.substring(type.length() - 1, type.length());
		switch (substring){
			case "q":
				holder.tv_type.setText("PART-A" + "  " + "PART-B" + "  " + "PART-C");
				break;
			case "A":
				holder.tv_type.setText("PART-A");
				break;
			case "B":
				holder.tv_type.setText("PART-B");
				break;
			case "C":
				holder.tv_type.setText("PART-C");
				break;
		}
		// The progress widgets are always hidden in this list of finished downloads, and playback
		// is always visible, whether enabled or not.
		holder.pb_download.setVisibility(View.GONE);
		holder.tv_progress.setVisibility(View.GONE);
		holder.tv_playTape.setVisibility(View.VISIBLE);
		// The badge is shown only when OtherUtils.showNew accepts the creation time. Otherwise it
		// is INVISIBLE, which keeps its space.
		if (OtherUtils.showNew(info.getKaotiCreateTime())) {
			holder.iv_new.setVisibility(View.VISIBLE);
		}else {
			holder.iv_new.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		mCallBack.click(v);
	}
	public interface Callback {
		void click(View v);
	}

    public interface CheckAllListener {
		void checkAll(SparseBooleanArray is);
	}

	public class ViewHolder {
		ImageView iv_partIco;
		ImageView iv_new;
		TextView tv_fileName;
		TextView tv_date;
		CheckBox cb_selectDownload;
		TextView tv_type;
		TextView tv_playTape;
		ProgressBar pb_download;
		TextView tv_progress;
		TextView tv_delete;
	}
}
