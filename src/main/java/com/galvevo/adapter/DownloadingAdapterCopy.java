/*
 * Lists in-progress downloads with an icon, name, date, part label, progress bar, percent text,
 * "new" badge and a delete control. Delete taps go to the Callback, and the row position is in the
 * control's tag. Binding runs inside one try block, so a row whose data fails to bind is still
 * returned, filled as far as it got.
 */
package com.galvevo.adapter;

import android.annotation.SuppressLint;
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
import com.galvevo.entity.DeInfo;
import com.galvevo.util.ImageLoader;
import com.galvevo.util.OtherUtils;

import java.util.List;

public class DownloadingAdapterCopy extends BaseAdapter implements View.OnClickListener{
    private LayoutInflater inflater;
    private List<DeInfo> infos;
    private ImageLoader imageLoader;
    private Callback mCallback;

    @Override
    public void onClick(View v) {
        // Passes the delete control on unchanged. mCallback must be non-null.
        mCallback.click( v );
    }

    public interface Callback {
        void click(View v);
    }
    public DownloadingAdapterCopy(Context context, List<DeInfo> infos, ListView listView, Callback callBack) {
        this.infos = infos;
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context,listView);
        mCallback = callBack;
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public DeInfo getItem(int i) {
        return infos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView,ViewGroup viewGroup) {
        // Any exception during binding is logged. If it happens before inflation, for example from
        // getItem, the method returns the null convertView.
        try {
            DeInfo info = getItem(position);
            DownLoadHolder holder;
            if (convertView == null) {
                holder = new DownLoadHolder();
                convertView = inflater.inflate(R.layout.item_downloading, null);
                holder.iv_downloading = (ImageView) convertView.findViewById(R.id.iv_partIcos);
                holder.iv_new = (ImageView) convertView.findViewById(R.id.iv_new);
                holder.tv_downloading = (TextView) convertView.findViewById(R.id.tv_downloading);
                holder.tv_dateD = (TextView) convertView.findViewById(R.id.tv_dateD);
                holder.tv_typeD = (TextView) convertView.findViewById(R.id.tv_typeD);
                holder.pb_downloading = (ProgressBar) convertView.findViewById(R.id.pb_downloading);
                holder.tv_Deletedownloading = (TextView) convertView.findViewById(R.id.tv_Deletedownloading);
                holder.tv_downloadProgress = (TextView)convertView.findViewById(R.id.tv_downloadProgress);
                convertView.setTag(holder);
            } else {
               holder = (DownLoadHolder) convertView.getTag();
            }
            // This runs on every bind, not only at inflation, because recycled rows must carry
            // their current position.
            holder.tv_Deletedownloading.setTag(position);//设置Tag相当于给View打标记，方便在OnClick对其点击事件进行区别
            holder.tv_Deletedownloading.setOnClickListener( this );
            // A separate catch means an image failure does not stop the text and progress below
            // from being set.
            try {
                imageLoader.displayImage(holder.iv_downloading, info.getKaitiImage());
            } catch (Exception e) {
                e.printStackTrace();
            }
            String type = info.getKaotiType();
            // The last character picks the label, as in the downloaded list. An empty type throws
            // here, and the outer catch handles it.
            String substring = type.substring(type.length() - 1, type.length());
            switch (substring){
                case "q":
                    holder.tv_typeD.setText("PART-A" + "  " + "PART-B" + "  " + "PART-C");
                    break;
                case "A":
                    holder.tv_typeD.setText("PART-A");
                    break;
                case "B":
                    holder.tv_typeD.setText("PART-B");
                    break;
                case "C":
                    holder.tv_typeD.setText("PART-C");
                    break;
            }
            holder.tv_downloading.setText(info.getKaotiName());
            holder.tv_dateD.setText(info.getKaotiDate());
            // The progress string is parsed as an int: "45" sets the bar to 45 and the text to
            // "45%". Null shows 0 and "0%". A non-numeric value such as "45.5" throws, so progress
            // and badge keep the values from the row last shown in this view.
            if (info.getKaotiProgress() != null) {
                holder.pb_downloading.setProgress(Integer.parseInt(info.getKaotiProgress()));
                holder.tv_downloadProgress.setText(info.getKaotiProgress() + "%");
            } else {
                holder.pb_downloading.setProgress(0);
                holder.tv_downloadProgress.setText("0%");
            }
            if (OtherUtils.showNew(info.getKaotiCreateTime())) {
                holder.iv_new.setVisibility(View.VISIBLE);
            } else {
                holder.iv_new.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
    /**
     * Caches one downloading row's views for reuse through the view tag.
     */
    class DownLoadHolder{
        ImageView iv_downloading;
        ImageView iv_new;
        TextView tv_downloading;
        TextView tv_dateD;
        TextView tv_typeD;
        ProgressBar pb_downloading;
        TextView tv_Deletedownloading;
        TextView tv_downloadProgress;
    }
}
