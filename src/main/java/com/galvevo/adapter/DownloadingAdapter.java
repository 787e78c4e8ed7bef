/*
 * Feeds a ListView with one row per entry still downloading, drawn from the StringInfo list given
 * to the constructor. getView reuses row views through a DownLoadHolder kept as each row's tag. It
 * loads the entry image with an ImageLoader tied to the same ListView, then fills in the name,
 * date, type label and a percent bar. Clicks on a row's delete view come to this adapter and go
 * straight on to the callback passed at construction.
 */
package com.galvevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.entity.StringInfo;
import com.galvevo.util.ImageLoader;

import java.util.List;

public class DownloadingAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<StringInfo> infos;
    private LayoutInflater inflater;
    /**
     * Gets every delete click and is called without a null check, so the constructor must receive
     * a non-null callback.
     */
    private DownloadedAdapter.Callback mCallback;
    public interface Callback {
        public void click(View v);
    }
    @Override
    public void onClick(View v) {
        mCallback.click(v);
    }

    /**
     * The list is kept by reference, so changes to it appear after notifyDataSetChanged; the
     * ListView is only handed to the ImageLoader.
     */
    public DownloadingAdapter(Context context, List<StringInfo> infos, ListView listView, DownloadedAdapter.Callback callback) {

        this.context = context;
        this.infos = infos;
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context, listView);
        this.mCallback = callback;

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while filling the row, such as an unparsable progress string, is printed,
        // and the row is returned as far as it was filled.
        try {

            DownLoadHolder holder = null;

            StringInfo info = infos.get(position);

            // A row is inflated only when the ListView has none to recycle; a recycled row brings
            // back its holder through getTag, so the findViewById lookups run once per row view.
            if (convertView == null) {
                holder = new DownLoadHolder();
                convertView = inflater.inflate(R.layout.item_downloading, null);
                holder.iv_downloading = (ImageView)convertView.findViewById(R.id.iv_downloading);
                holder.tv_downloading = (TextView)convertView.findViewById(R.id.tv_downloading);
                holder.tv_dateD = (TextView) convertView.findViewById(R.id.tv_dateD);
                holder.tv_typeD = (TextView) convertView.findViewById(R.id.tv_typeD);
                holder.pb_downloading = (ProgressBar) convertView.findViewById(R.id.pb_downloading);
                holder.tv_Deletedownloading = (TextView) convertView.findViewById(R.id.tv_Deletedownloading);
                holder.tv_downloadProgress = (TextView) convertView.findViewById(R.id.tv_downloadProgress);
                convertView.setTag(holder);
            } else {
                holder = (DownLoadHolder)convertView.getTag();
            }
            // Position tags are reset on every bind because a recycled row may have shown another
            // entry; code holding one of these views reads the tag to find its entry.
            holder.tv_Deletedownloading.setTag(position);
            holder.pb_downloading.setTag(position);
            holder.tv_downloadProgress.setTag(position);
            holder.tv_Deletedownloading.setOnClickListener(this);
            // An image failure is caught here so the text fields below still get filled.
            try {
                imageLoader.displayImage(holder.iv_downloading, info.getImage());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Type codes 0 to 4 pick fixed labels; any other code leaves the label view as it was.
            switch (info.getType()) {
                case 0:
                    holder.tv_typeD.setText("历届真题套题");
                    break;
                case 1:
                    holder.tv_typeD.setText("PART-A");
                    break;
                case 2:
                    holder.tv_typeD.setText("PART-B");
                    break;
                case 3:
                    holder.tv_typeD.setText("PART-C");
                    break;
                case 4:
                    holder.tv_typeD.setText("模拟测试套题");
                    break;
                default:
                    break;
            }


            holder.tv_downloading.setText(info.getName());
            holder.tv_dateD.setText(info.getCreateDate());
            // The progress string must parse as an int, so "45" sets the bar to 45 and shows
            // "45%"; the text is read back from the bar, so it shows the value after the bar
            // clamps it to its range, and a null progress shows 0%.
            if (info.getProgress() != null) {
                holder.pb_downloading.setProgress(Integer.parseInt(info.getProgress()));
                holder.tv_downloadProgress.setText(holder.pb_downloading.getProgress() + "%");
            } else {
                holder.pb_downloading.setProgress(0);
                holder.tv_downloadProgress.setText(holder.pb_downloading.getProgress() + "%");
            }

        }catch (Exception e){
            e.printStackTrace();
        }


        return convertView;
    }

    class DownLoadHolder {
        ImageView iv_downloading;
        TextView tv_downloading;
        TextView tv_dateD;
        TextView tv_typeD;
        ProgressBar pb_downloading;
        TextView tv_Deletedownloading;
        TextView tv_downloadProgress;
    }
    private ImageLoader imageLoader;
}
