/*
 * Binds a word list in which each row shows the word, its phonetic text, a detail text and a play
 * button. Each row shows either the detail layout or the ll_maSaiKe layout, depending on
 * showControl[position]. The array is kept by reference, so a caller can flip entries and call
 * notifyDataSetChanged to switch rows. Play taps go to the Callback, and the button's tag holds
 * the word.
 */
package com.galvevo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.entity.WordBean;

import java.util.List;

public class ExpandAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * Held by reference from the caller and read by position. Its length must be at least
     * list.size(); a shorter array throws, and the catch in getView leaves that row partly bound.
     */
    private boolean[] showControl;
    private LayoutInflater inflater;
    private List<WordBean> list;
    private Callback callback;

    public ExpandAdapter(Context context, List<WordBean> list, boolean[] showControl, Callback callback) {
        this.list = list;
        inflater = LayoutInflater.from(context);
        this.showControl = showControl;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WordBean getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        WordBean bean = list.get(position);
        ExpandHolder holder;
        if (convertView == null){
            holder = new ExpandHolder();
            convertView = inflater.inflate(R.layout.item_words_list, null);
            holder.ll_showLayout = (LinearLayout)convertView.findViewById(R.id.ll_showLayout);
            holder.tv_wordPre = (TextView)convertView.findViewById(R.id.tv_wordPre);
            holder.tv_wordPhon = (TextView)convertView.findViewById(R.id.tv_wordPhon);
            holder.iv_play_Pron = (ImageView)convertView.findViewById(R.id.iv_play_wordPron);
            holder.ll_maSaiKe = (LinearLayout)convertView.findViewById(R.id.ll_maSaiKe);
            holder.ll_hiddenLayout = (LinearLayout)convertView.findViewById(R.id.ll_hideLayout);
            holder.tv_theWordDetail = (TextView)convertView.findViewById(R.id.tv_theWordDetail);
            holder.iv_play_Pron.setTag(bean.getWord());
            convertView.setTag(holder);
        }else{
            holder = (ExpandHolder)convertView.getTag();
        }
        try {
            // The tag is set again on every bind, because a recycled view still holds the word of
            // its earlier row. The tag set at inflation covers only the first row to use the view.
            holder.iv_play_Pron.setTag(bean.getWord());
            holder.iv_play_Pron.setOnClickListener(this);
            holder.tv_wordPre.setText(bean.getWord());
            holder.tv_wordPhon.setText(bean.getPhon());
            holder.tv_theWordDetail.setText(bean.getDetail());
            // True shows the detail and hides ll_maSaiKe; false does the reverse. With {false,
            // true}, row 0 shows ll_maSaiKe and row 1 shows the detail.
            if (showControl[position]){
                holder.ll_hiddenLayout.setVisibility(View.VISIBLE);
                holder.ll_maSaiKe.setVisibility(View.GONE);
            }else{
                holder.ll_hiddenLayout.setVisibility(View.GONE);
                holder.ll_maSaiKe.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
    class ExpandHolder{
        LinearLayout ll_showLayout;
        TextView  tv_wordPre;
        TextView tv_wordPhon;
        ImageView iv_play_Pron;
        LinearLayout ll_maSaiKe;
        LinearLayout ll_hiddenLayout;
        TextView tv_theWordDetail;
    }

    @Override
    public void onClick(View view) {
        // Passes the play button on unchanged, and the Callback reads the word from its tag.
        // callback must be non-null.
        callback.click(view);

    }
    public interface Callback{
        void click(View view);
    }
}
