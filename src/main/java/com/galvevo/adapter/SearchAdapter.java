/*
 * Binds each WordBean's word and detail into a row inflated from item_search, reusing recycled
 * rows when the list view offers them.
 */
package com.galvevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.entity.WordBean;

import java.util.ArrayList;

/**
 * Search history: one row per word with its meaning.
 */
public class SearchAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<WordBean> list;

    /**
     * Keeps the caller's list itself, not a copy, so the caller's later changes appear after
     * notifyDataSetChanged. The list must be non-null, since getCount reads its size.
     */
    public SearchAdapter(Context context, ArrayList<WordBean> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WordBean getItem(int position) {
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
            convertView = inflater.inflate(R.layout.item_search, parent, false);
        }
        WordBean bean = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_searchWord)).setText(bean.getWord());
        ((TextView) convertView.findViewById(R.id.tv_searchDetail)).setText(bean.getDetail());
        return convertView;
    }
}
