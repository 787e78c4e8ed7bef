/*
 * Binds a list of downloaded exam items (StringInfo) to rows that show an icon, name, date, type,
 * a selection checkbox, a delete button and a playback button. Selection lives in a static
 * SparseBooleanArray keyed by row position: user taps write into it and report the whole array to
 * CheckAllListener. Delete clicks go to the Callback, with the row position stored in the view's
 * tag. A per-position states list decides whether playback is greyed out or depends on recordings
 * found on disk. showAndClickTape builds local .amr paths into shared fields, and the playback
 * click passes those fields to TapePartActivity.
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

public class DownloadedAdapter extends BaseAdapter implements View.OnClickListener {
	private ArrayList<StringInfo> infos;
	private LayoutInflater inflater = null;
	private ViewHolder holder = null;
	private ListView listView;// 列表控件
	private Context context;
	private boolean flag = false;
	private ImageLoader imageLoader;
	/**
	 * Static, so every adapter instance shares one selection array; each constructor replaces it,
	 * which drops the selection held by any earlier instance.
	 */
	private static SparseBooleanArray isSelected;
	/**
	 * Scratch value copied from states for the row being bound; it is only meaningful inside one
	 * getView call.
	 */
	private int STATE = 0;
	/**
	 * True when the row's progress bar is not VISIBLE; getView uses it to show or hide the
	 * playback button before the STATE branch runs.
	 */
	private boolean tapeState = false;
	/**
	 * Root folder for recordings. Each recording path is this root, then the item name, then a
	 * folder separator, then the file name.
	 */
	private static String filePath = Constants.RECORDS_FILE_PATH + "/";//本地下载录音文件夹
	/**
	 * These ten path fields are shared by every row. showAndClickTape overwrites them on each
	 * call, so they hold the paths of whichever row was checked last. The playback click
	 * recomputes them for its own row before reading them.
	 */
	String PartA_Record;//PartA题录音文件的地址
	String PartB_RecordAnswer1;//PartB回答题1录音文件地址
	String PartB_RecordAnswer2;//PartB回答题2录音文件地址
	String PartB_RecordAnswer3;//PartB回答题3录音文件地址
	String PartB_RecordQuestion1;//PartB提问题1录音文件地址
	String PartB_RecordQuestion2;//PartB提问题2录音文件地址
	String PartB_RecordQuestion3;//PartB提问题3录音文件地址
	String PartB_RecordQuestion4;//PartB提问题4录音文件地址
	String PartB_RecordQuestion5;//PartB提问题5录音文件地址
	String PartC_Record;//PartC题录音文件地址
	private App app;
	private ArrayList<Integer> states;//类型
	/**
	 * Holds the last result of showAndClickTape; that method writes it and returns it.
	 */
	boolean showAndClickTape = false;
	/**
	 * Must be set through setCheckedAllListener before the user ticks a checkbox, because the
	 * check listener calls it without a null test.
	 */
	private CheckAllListener mListener; //回调方法
	private ArrayList<String> urls;//各个题目数据
	private ArrayList<ArrayList> bigUrlsList;
	CheckState checkState;
	/**
	 * Receives clicks on each row's delete button; it can read the clicked row's position from the
	 * view tag.
	 */
	private Callback mCallBack;

	/**
	 * Gives other code the live selection array, indexed by list position.
	 */
	public static SparseBooleanArray getIsSelected() {
		return isSelected;
	}

	/**
	 * Lets other code swap in its own selection array; this affects all instances because the
	 * field is static.
	 */
	public static void setIsSelected(SparseBooleanArray isSelected) {
		DownloadedAdapter.isSelected = isSelected;
	}

	// 设置listener
	public void setCheckedAllListener(CheckAllListener Listener) {
		mListener = Listener;
	}

	/**
	 * flag controls checkbox visibility. states must have an entry for every position in list, or
	 * getView fails on states.get. The ImageLoader receives the ListView so it can load icons for
	 * rows.
	 */
	public DownloadedAdapter(Context context, ArrayList<StringInfo> list,
			ListView listView, boolean flag,ArrayList<Integer> states,Callback callback) {
		this.context = context;
		infos = list;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(context, listView);
		this.states = states;
		this.app = (App)context.getApplicationContext();//全局变量
		isSelected = new SparseBooleanArray();
		this.flag = flag;
		this.listView = listView;
		this.mCallBack = callback;
		initData();
	}
	/**
	 * Puts false for every index from 0 to size minus one, so isSelected.get answers for each row.
	 * Example: with 3 items, keys 0, 1 and 2 are all unchecked.
	 */
	private void initData(){
		for(int i=0;i<infos.size();i++){
			getIsSelected().put(i, false);
		}
		notifyDataSetChanged();
	}
	public int getCount() {
		return infos.size();
	}

	public Object getItem(int position) {
		return infos.get(position);
	}

	/**
	 * The id is just the position, so ids are not stable if the list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's child views in the row's tag, so a recycled row skips findViewById.
	 */
	public class ViewHolder {// 变量
		ImageView iv_partIco;
		TextView tv_fileName;
		TextView tv_date;
		CheckBox cb_selectDownload;
		TextView tv_type;
		TextView tv_playTape;
		ProgressBar pb_download;
		TextView tv_progress;
		TextView tv_delete;
	}

	/**
	 * Binding order matters: tags and visibility are set first, then checkbox state, then the
	 * playback button from states. A non-numeric getPosition stops binding partway through, and
	 * the row is returned with only some fields updated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			final StringInfo stringInfo = infos.get(position);//Bean类
			if (convertView == null) {
				holder = new ViewHolder();// holder对象避免重复创造对象
				convertView = this.inflater.inflate(
						R.layout.item_downloaded_list, parent, false);
				holder.iv_partIco = (ImageView) convertView//Part图标
						.findViewById(R.id.iv_partIcos);
				holder.tv_fileName = (TextView) convertView//名称
						.findViewById(R.id.tv_fileNameParts);
				holder.tv_date = (TextView) convertView//时间
						.findViewById(R.id.tv_dates);
				holder.cb_selectDownload = (CheckBox) convertView//复选框
						.findViewById(R.id.cb_selectDownloads);
				holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
				holder.tv_playTape = (TextView) convertView
						.findViewById(R.id.tv_playTapes);
				holder.pb_download = (ProgressBar) convertView
						.findViewById(R.id.pb_downloads);//下载过度条
				holder.tv_progress = (TextView) convertView
						.findViewById(R.id.tv_progresss);
				holder.tv_delete = (TextView) convertView.findViewById(R.id.tv_Deletedownloaded);
				// Defaults apply only to freshly inflated rows; a recycled row keeps whatever
				// visibility other code gave its progress bar.
				holder.pb_download.setVisibility(View.GONE);
				holder.tv_progress.setVisibility(View.INVISIBLE);
				holder.tv_type.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The item id goes into the playback, checkbox and progress-bar tags, so these views
			// can be located per item. The delete button instead carries the position.
			holder.tv_playTape.setTag(stringInfo.getId());
			holder.cb_selectDownload.setTag(stringInfo.getId());
			holder.pb_download.setTag(stringInfo.getId());
			holder.tv_delete.setTag(position);
			
			// The adapter itself is the delete listener; onClick forwards to mCallBack.
			holder.tv_delete.setOnClickListener(this);
			
			holder.tv_type.setText(stringInfo.getDownloadType());
			// flag is fixed at construction, so switching checkboxes on or off needs a new
			// adapter.
			if (flag) {// CheckBox显示判断
				holder.cb_selectDownload.setVisibility(View.VISIBLE);
			} else {
				holder.cb_selectDownload.setVisibility(View.GONE);
			}
			// A visible progress bar hides playback. The STATE branches below set it VISIBLE again
			// for states 0, 1 and 2, so this only decides the outcome for other states.
			if (holder.pb_download.getVisibility() == View.VISIBLE) {
				tapeState = false;
			} else {
				tapeState = true;
			}
			if (tapeState) {// 控制播放录音按钮显示
				holder.tv_playTape.setVisibility(View.VISIBLE);
			} else {
				holder.tv_playTape.setVisibility(View.GONE);
			}

			// 网络图片加载
			try {
				// Icon load errors are caught here so that a failed image still lets the name,
				// date and checkbox bind.
				imageLoader.displayImage(holder.iv_partIco,
						stringInfo.getImage());
			} catch (Exception e) {
				e.printStackTrace();
			}
			holder.tv_fileName.setText(stringInfo.getName());
			holder.tv_date.setText(stringInfo.getCreateDate());
			
			// Captured so the listener writes to this row's position, not whatever position the
			// recycled view is bound to later.
			final int pos = position;
			boolean is = isSelected.get(position);
			// The listener a recycled row still carries from its earlier item is cleared before setChecked.
			// The isPressed check in that listener keeps this from writing into isSelected.
			holder.cb_selectDownload.setOnCheckedChangeListener(null);
			holder.cb_selectDownload.setChecked(is);
			holder.cb_selectDownload
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Only a real tap updates the shared selection and notifies mListener.
							// Programmatic changes never reach isSelected or the listener.
							if(buttonView.isPressed()){
								isSelected.put(pos, isChecked);
								mListener.checkAll(isSelected);
							}
							// Runs for both taps and programmatic changes, keeping the bean's
							// checked flag in line with the box.
							stringInfo.setChecked(isChecked);
						}
					});

			// states is indexed by list position and must be as long as infos.
			STATE = states.get(position);
			// States 0 and 1 look identical: a grey, disabled playback button. Neither state
			// attaches a click listener here.
			if (STATE == 0) {
				holder.tv_playTape.setVisibility(View.VISIBLE);
				holder.tv_playTape.setText("回放录音");
				holder.tv_playTape
						.setBackgroundResource(R.drawable.tape_bg_ico);
				holder.tv_playTape.setTextColor(Color.parseColor("#9EA3A1"));
				holder.tv_playTape.setEnabled(false);
			} else if (STATE == 1) {
				holder.tv_playTape.setVisibility(View.VISIBLE);
				holder.tv_playTape.setText("回放录音");
				holder.tv_playTape
						.setBackgroundResource(R.drawable.tape_bg_ico);
				holder.tv_playTape.setTextColor(Color.parseColor("#9EA3A1"));
				holder.tv_playTape.setEnabled(false);
			} else if (STATE == 2) {
				holder.tv_playTape.setVisibility(View.VISIBLE);
				holder.tv_playTape.setText("回放录音");
				// Uses the item's own type and parsed position to pick a data map and index. The
				// button is enabled only if at least one recording file for that item exists.
				showAndClickTape = showAndClickTape(stringInfo.getType(), Integer.parseInt(stringInfo.getPosition()));
				if (showAndClickTape) {
					holder.tv_playTape
							.setBackgroundResource(R.drawable.tape_bg1_ico);//圆角按钮
					holder.tv_playTape.setTextColor(Color.parseColor("#20C993"));//变色
					holder.tv_playTape.setEnabled(true);
				} else {
					holder.tv_playTape
							.setBackgroundResource(R.drawable.tape_bg_ico);
					holder.tv_playTape.setTextColor(Color.parseColor("#9EA3A1"));
					holder.tv_playTape.setEnabled(false);
				}
				// Attached even when the button is disabled; it only fires once enabled.
				holder.tv_playTape.setOnClickListener(//播放按钮点击监听
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Only the size of this list is used: it splits positions between
								// the previous map and the simulation map.
								ArrayList<StringInfo> previousTitle = (ArrayList<StringInfo>) app.getPreviousMap().get("text");
								if(stringInfo.getType()==4){
									showAndClickTape(4,Integer.parseInt(stringInfo.getPosition()));
								}else{
									// Positions past the end of the previous list are moved into
									// the simulation list. Example: with 3 previous items and
									// position 5, 5 > 2, so simulation index 5 − 3 = 2 is used.
									// Position 1 stays type 0 at index 1.
									if (Integer.parseInt(stringInfo.getPosition()) > (previousTitle.size()-1)) {
										showAndClickTape(4,Integer.parseInt(stringInfo.getPosition()) - previousTitle.size());
									} else {
										showAndClickTape(0,Integer.parseInt(stringInfo.getPosition()));
									}		
								}
													
								// All ten path fields are sent. They were just refilled by
								// showAndClickTape with type 0 or 4, both of which set every field
								// for this row.
								Intent intent = new Intent(context,
										TapePartActivity.class);
								intent.putExtra("title", stringInfo.getName());
								intent.putExtra("ktid", stringInfo.getId());
								intent.putExtra("PartA_Record", PartA_Record);
								intent.putExtra("PartB_RecordAnswer1", PartB_RecordAnswer1);
								intent.putExtra("PartB_RecordAnswer2", PartB_RecordAnswer2);
								intent.putExtra("PartB_RecordAnswer3", PartB_RecordAnswer3);
								intent.putExtra("PartB_RecordQuestion1", PartB_RecordQuestion1);
								intent.putExtra("PartB_RecordQuestion2", PartB_RecordQuestion2);
								intent.putExtra("PartB_RecordQuestion3", PartB_RecordQuestion3);
								intent.putExtra("PartB_RecordQuestion4", PartB_RecordQuestion4);
								intent.putExtra("PartB_RecordQuestion5", PartB_RecordQuestion5);
								intent.putExtra("PartC_Record", PartC_Record);
								context.startActivity(intent);
							}
						});
			}
		} catch (NumberFormatException e) {
			// Only parse failures of getPosition are caught here. Any other exception leaves
			// getView.
			e.printStackTrace();
		}
		return convertView;
	}
	/**
	 * Maps type to a source: 0 uses the previous map, 1 to 3 use the all map, and 4 uses the
	 * simulation map, each indexed by position in its "file" and "text" lists. It rebuilds the
	 * shared path fields and returns true if any of them names an existing file.
	 */
	private boolean showAndClickTape(int type,int position) {//检查对应的录音文件是否存在
		switch (type) {
		case 0:
			FileInfo fileA = ((ArrayList<FileInfo>) app.getPreviousMap().get("file")).get(position);
			StringInfo stringInfoA = ((ArrayList<StringInfo>) app.getPreviousMap().get("text")).get(position);
			// File name is the URL's last segment cut at its first dot, with .amr added. Example:
			// getPartAvideo "dir/abc.mp4" with item name "T1" gives filePath + "T1/abc.amr".
			PartA_Record = filePath + stringInfoA.getName() + "/" +  fileA.getPartAvideo().substring(fileA.getPartAvideo().lastIndexOf("/")+1)
					.substring(0,fileA.getPartAvideo().substring(fileA.getPartAvideo().lastIndexOf("/")+1).indexOf("."))+".amr";//文件名
			PartB_RecordAnswer1 = filePath + stringInfoA.getName() + "/" +  fileA.getAnswer1().substring(fileA.getAnswer1().lastIndexOf("/")+1)
					.substring(0,fileA.getAnswer1().substring(fileA.getAnswer1().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordAnswer2 = filePath + stringInfoA.getName() + "/" +  fileA.getAnswer2().substring(fileA.getAnswer2().lastIndexOf("/")+1)
					.substring(0,fileA.getAnswer2().substring(fileA.getAnswer2().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordAnswer3 = filePath + stringInfoA.getName() + "/" +  fileA.getAnswer3().substring(fileA.getAnswer3().lastIndexOf("/")+1)
					.substring(0,fileA.getAnswer3().substring(fileA.getAnswer3().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion1 = filePath + stringInfoA.getName() + "/" +  fileA.getQuestion1().substring(fileA.getQuestion1().lastIndexOf("/")+1)
					.substring(0,fileA.getQuestion1().substring(fileA.getQuestion1().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion2 = filePath + stringInfoA.getName() + "/" +  fileA.getQuestion2().substring(fileA.getQuestion2().lastIndexOf("/")+1)
					.substring(0,fileA.getQuestion2().substring(fileA.getQuestion2().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion3 = filePath + stringInfoA.getName() + "/" +  fileA.getQuestion3().substring(fileA.getQuestion3().lastIndexOf("/")+1)
					.substring(0,fileA.getQuestion3().substring(fileA.getQuestion3().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion4 = filePath + stringInfoA.getName() + "/" +  fileA.getQuestion4().substring(fileA.getQuestion4().lastIndexOf("/")+1)
					.substring(0,fileA.getQuestion4().substring(fileA.getQuestion4().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion5 = filePath + stringInfoA.getName() + "/" +  fileA.getQuestion5().substring(fileA.getQuestion5().lastIndexOf("/")+1)
					.substring(0,fileA.getQuestion5().substring(fileA.getQuestion5().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartC_Record = filePath + stringInfoA.getName() + "/" +  fileA.getPartCvoice().substring(fileA.getPartCvoice().lastIndexOf("/")+1)
					.substring(0,fileA.getPartCvoice().substring(fileA.getPartCvoice().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			File fileAA01 = new File(PartA_Record);
			File fileAA11 = new File(PartB_RecordAnswer1);
			File fileAA21 = new File(PartB_RecordAnswer2);
			File fileAA31 = new File(PartB_RecordAnswer3);
			File fileAA41 = new File(PartB_RecordQuestion1);
			File fileAA51 = new File(PartB_RecordQuestion2);
			File fileAA61 = new File(PartB_RecordQuestion3);
			File fileAA71 = new File(PartB_RecordQuestion4);
			File fileAA81 = new File(PartB_RecordQuestion5);
			File fileAA91 = new File(PartC_Record);
			// One existing recording among the ten is enough to enable playback.
			if (fileAA01.exists() || fileAA11.exists() || fileAA21.exists()|| fileAA31.exists() || fileAA41.exists() || fileAA51.exists() || fileAA61.exists() || fileAA71.exists() || fileAA81.exists() || fileAA91.exists()) {//文件存在
				showAndClickTape = true;
			}else{
				showAndClickTape = false;
			}
			break;
		// Builds only the Part A path; the other nine fields keep values from earlier calls.
		case 1:
			StringInfo stringInfoPartA = ((ArrayList<StringInfo>) app.getAllMap().get("text")).get(position);
			FileInfo filePartA = ((ArrayList<FileInfo>) app.getAllMap().get("file")).get(position);
			PartA_Record = filePath + stringInfoPartA.getName() + "/" +  filePartA.getPartAvideo().substring(filePartA.getPartAvideo().lastIndexOf("/")+1)
					.substring(0,filePartA.getPartAvideo().substring(filePartA.getPartAvideo().lastIndexOf("/")+1).indexOf("."))+".amr";//文件名
			File filePartAA = new File(PartA_Record);
			if (filePartAA.exists()) {//文件存在
				showAndClickTape = true;
			}else{
				showAndClickTape = false;
			}
			break;
		// Builds only the eight Part B paths; PartA_Record and PartC_Record keep their earlier
		// values.
		case 2:
			FileInfo fileB = ((ArrayList<FileInfo>) app.getAllMap().get("file")).get(position);
			StringInfo stringInfoB = ((ArrayList<StringInfo>) app.getAllMap().get("text")).get(position);
			PartB_RecordAnswer1 = filePath + stringInfoB.getName() + "/" +  fileB.getAnswer1().substring(fileB.getAnswer1().lastIndexOf("/")+1)
					.substring(0,fileB.getAnswer1().substring(fileB.getAnswer1().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordAnswer2 = filePath + stringInfoB.getName() + "/" +  fileB.getAnswer2().substring(fileB.getAnswer2().lastIndexOf("/")+1)
					.substring(0,fileB.getAnswer2().substring(fileB.getAnswer2().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordAnswer3 = filePath + stringInfoB.getName() + "/" +  fileB.getAnswer3().substring(fileB.getAnswer3().lastIndexOf("/")+1)
					.substring(0,fileB.getAnswer3().substring(fileB.getAnswer3().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion1 = filePath + stringInfoB.getName() + "/" +  fileB.getQuestion1().substring(fileB.getQuestion1().lastIndexOf("/")+1)
					.substring(0,fileB.getQuestion1().substring(fileB.getQuestion1().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion2 = filePath + stringInfoB.getName() + "/" +  fileB.getQuestion2().substring(fileB.getQuestion2().lastIndexOf("/")+1)
					.substring(0,fileB.getQuestion2().substring(fileB.getQuestion2().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion3 = filePath + stringInfoB.getName() + "/" +  fileB.getQuestion3().substring(fileB.getQuestion3().lastIndexOf("/")+1)
					.substring(0,fileB.getQuestion3().substring(fileB.getQuestion3().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion4 = filePath + stringInfoB.getName() + "/" +  fileB.getQuestion4().substring(fileB.getQuestion4().lastIndexOf("/")+1)
					.substring(0,fileB.getQuestion4().substring(fileB.getQuestion4().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion5 = filePath + stringInfoB.getName() + "/" +  fileB.getQuestion5().substring(fileB.getQuestion5().lastIndexOf("/")+1)
					.substring(0,fileB.getQuestion5().substring(fileB.getQuestion5().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			File fileBB1 = new File(PartB_RecordAnswer1);
			File fileBB2 = new File(PartB_RecordAnswer2);
			File fileBB3 = new File(PartB_RecordAnswer3);
			File fileBB4 = new File(PartB_RecordQuestion1);
			File fileBB5 = new File(PartB_RecordQuestion2);
			File fileBB6 = new File(PartB_RecordQuestion3);
			File fileBB7 = new File(PartB_RecordQuestion4);
			File fileBB8 = new File(PartB_RecordQuestion5);
			if (fileBB1.exists() || fileBB2.exists() || fileBB3.exists()|| fileBB4.exists() || fileBB5.exists() || fileBB6.exists() || fileBB7.exists() || fileBB8.exists()) {//文件存在
				showAndClickTape = true;
			}else{
				showAndClickTape = false;
			}
			break;
		// Builds only the Part C path and checks just that file.
		case 3:
			FileInfo fileC = ((ArrayList<FileInfo>) app.getAllMap().get("file")).get(position);
			StringInfo stringInfoC = ((ArrayList<StringInfo>) app.getAllMap().get("text")).get(position);
			PartC_Record = filePath + stringInfoC.getName() + "/" +  fileC.getPartCvoice().substring(fileC.getPartCvoice().lastIndexOf("/")+1)
					.substring(0,fileC.getPartCvoice().substring(fileC.getPartCvoice().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			File fileCC = new File(PartC_Record);
			if (fileCC.exists()) {//文件存在
				showAndClickTape = true;
			}else{
				showAndClickTape = false;
			}
			break;
		// Same ten paths as case 0, but read from the simulation map.
		case 4:
			FileInfo fileD = ((ArrayList<FileInfo>) app.getSimulationMap().get("file")).get(position);
			StringInfo stringInfoD = ((ArrayList<StringInfo>) app.getSimulationMap().get("text")).get(position);
			PartA_Record = filePath + stringInfoD.getName() + "/" +  fileD.getPartAvideo().substring(fileD.getPartAvideo().lastIndexOf("/")+1)
					.substring(0,fileD.getPartAvideo().substring(fileD.getPartAvideo().lastIndexOf("/")+1).indexOf("."))+".amr";//文件名
			PartB_RecordAnswer1 = filePath + stringInfoD.getName() + "/" +  fileD.getAnswer1().substring(fileD.getAnswer1().lastIndexOf("/")+1)
					.substring(0,fileD.getAnswer1().substring(fileD.getAnswer1().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordAnswer2 = filePath + stringInfoD.getName() + "/" +  fileD.getAnswer2().substring(fileD.getAnswer2().lastIndexOf("/")+1)
					.substring(0,fileD.getAnswer2().substring(fileD.getAnswer2().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordAnswer3 = filePath + stringInfoD.getName() + "/" +  fileD.getAnswer3().substring(fileD.getAnswer3().lastIndexOf("/")+1)
					.substring(0,fileD.getAnswer3().substring(fileD.getAnswer3().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion1 = filePath + stringInfoD.getName() + "/" +  fileD.getQuestion1().substring(fileD.getQuestion1().lastIndexOf("/")+1)
					.substring(0,fileD.getQuestion1().substring(fileD.getQuestion1().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion2 = filePath + stringInfoD.getName() + "/" +  fileD.getQuestion2().substring(fileD.getQuestion2().lastIndexOf("/")+1)
					.substring(0,fileD.getQuestion2().substring(fileD.getQuestion2().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion3 = filePath + stringInfoD.getName() + "/" +  fileD.getQuestion3().substring(fileD.getQuestion3().lastIndexOf("/")+1)
					.substring(0,fileD.getQuestion3().substring(fileD.getQuestion3().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion4 = filePath + stringInfoD.getName() + "/" +  fileD.getQuestion4().substring(fileD.getQuestion4().lastIndexOf("/")+1)
					.substring(0,fileD.getQuestion4().substring(fileD.getQuestion4().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartB_RecordQuestion5 = filePath + stringInfoD.getName() + "/" +  fileD.getQuestion5().substring(fileD.getQuestion5().lastIndexOf("/")+1)
					.substring(0,fileD.getQuestion5().substring(fileD.getQuestion5().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			PartC_Record = filePath + stringInfoD.getName() + "/" +  fileD.getPartCvoice().substring(fileD.getPartCvoice().lastIndexOf("/")+1)
					.substring(0,fileD.getPartCvoice().substring(fileD.getPartCvoice().lastIndexOf("/")+1).indexOf(".")) +".amr";//文件名
			File fileDD01 = new File(PartA_Record);
			File fileDD11 = new File(PartB_RecordAnswer1);
			File fileDD21 = new File(PartB_RecordAnswer2);
			File fileDD31 = new File(PartB_RecordAnswer3);
			File fileDD41 = new File(PartB_RecordQuestion1);
			File fileDD51 = new File(PartB_RecordQuestion2);
			File fileDD61 = new File(PartB_RecordQuestion3);
			File fileDD71 = new File(PartB_RecordQuestion4);
			File fileDD81 = new File(PartB_RecordQuestion5);
			File fileDD91 = new File(PartC_Record);
			if (fileDD01.exists() || fileDD11.exists() || fileDD21.exists()|| fileDD31.exists() || fileDD41.exists() || fileDD51.exists() || fileDD61.exists() || fileDD71.exists() || fileDD81.exists() || fileDD91.exists()) {//文件存在
				showAndClickTape = true;
			}else{
				showAndClickTape = false;
			}
			break;
		// An unknown type changes nothing and returns the previous result.
		default:
			break;
		}
		return showAndClickTape;
	}
	
	/**
	 * Receives the whole shared selection array after each user tap on a checkbox.
	 */
	public interface CheckAllListener{
		public void checkAll(SparseBooleanArray state);
	}

	/**
	 * Fires only for delete buttons, since those are the only views given this listener.
	 */
	@Override
	public void onClick(View v) {
		mCallBack.click(v);
	}
	   /**
     * 定义回调函数
     */
    public interface Callback {
    	
        /**
         * v is the delete view, whose tag holds the row position as an Integer.
         */
        public void click(View v);
    }
}
