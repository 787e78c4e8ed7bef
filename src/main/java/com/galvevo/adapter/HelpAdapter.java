/*
 * Binds each HelpBean's title and time into a row inflated from item_help, reusing recycled rows
 * when the list view offers them.
 */
package com.galvevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.entity.HelpBean;

import java.util.ArrayList;

/**
 * Help articles: one row per article with its title and date.
 */
public class HelpAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<HelpBean> list;

    /**
     * Keeps the caller's list itself, not a copy, so the caller's later changes appear after
     * notifyDataSetChanged. The list must be non-null, since getCount reads its size.
     */
    public HelpAdapter(Context context, ArrayList<HelpBean> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public HelpBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an item's id changes when items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered. The parent supplies layout params, but
        // the row is not attached to it, because the list view attaches it itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_help, parent, false);
        }
        HelpBean bean = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_helpTitle)).setText(bean.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_helpTime)).setText(bean.getTime());
        return convertView;
    }
}
