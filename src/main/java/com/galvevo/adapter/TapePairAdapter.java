/*
 * Shows Tape entries in a ListView, each row giving the tape's name, its time and an icon. Rows
 * are inflated from item_tape_list_pair only when the ListView has none to recycle, and a
 * ViewHolder kept in the row's tag holds the three child views for reuse. The icon comes from the
 * tape's image value through an ImageLoader tied to the same ListView.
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
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.entity.Tape;
import com.galvevo.util.ImageLoader;

import java.util.ArrayList;

public class TapePairAdapter extends BaseAdapter {

    private ArrayList<Tape> tapes;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public TapePairAdapter(Context mContext, ArrayList<Tape> tapes, ListView mList) {
        this.tapes = tapes;
        inflater = LayoutInflater.from(mContext);
        imageLoader = new ImageLoader(mContext,mList);
    }

    @Override
    public int getCount() {
        return tapes.size();
    }

    @Override
    public Object getItem(int i) {
        // Returned as an Object, so callers must cast it to Tape.
        return tapes.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_tape_list_pair, null);
            // The holder fields have pair names but are bound to this layout's tv_tape_* and
            // iv_tapeIco ids.
            holder.tv_pair_tapeName = (TextView) convertView.findViewById(R.id.tv_tape_tapeName);
            holder.tv_pair_duration = (TextView) convertView.findViewById(R.id.tv_tape_duration);
            holder.iv_pair_playTape = (ImageView) convertView.findViewById(R.id.iv_tapeIco);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Tape tape = tapes.get(position);
        holder.tv_pair_tapeName.setText(tape.getName());
        holder.tv_pair_duration.setText(tape.getTime());
        // Every image value, empty or not, goes to the ImageLoader; an exception is printed and
        // the row is returned with its text already set.
        try {
            imageLoader.displayImage(holder.iv_pair_playTape,tape.getImage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_pair_tapeName, tv_pair_duration;
        ImageView iv_pair_playTape;
    }
}
