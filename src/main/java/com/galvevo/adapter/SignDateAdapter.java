/*
 * Lists SignMessage entries in two layouts chosen by each message's item type. Type 0 rows show a
 * message over fixed images, and rows of any other type show integral, type and date texts. Each
 * layout keeps its own holder in the row tag, and getItemViewType lets ListView recycle a row only
 * into the same layout.
 */
package com.galvevo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.entity.SignMessage;

import java.util.ArrayList;

public class SignDateAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private ArrayList<SignMessage> messages;
	/**
	 * ListView requires each getItemType value to be below this count, so it must be 0 or 1;
	 * getView sends any nonzero type to the second layout.
	 */
	private static final int maxType=2;

	public SignDateAdapter(Context context, ArrayList<SignMessage> messages) {
		inflater = LayoutInflater.from(context);
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public SignMessage getItem(int position) {
		return messages.get(position);
	}
	/**
	 * Holder for type 0 rows inflated from item_sign_first.
	 */
	class FirstViewHolder {
		TextView tv_message;
		ImageView schilling_background;
		ImageView iv_schilling;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public int getViewTypeCount() {
		return maxType;
	}

	@Override
	public int getItemViewType(int position) {
		return messages.get(position).getItemType();
	}

	/**
	 * Holder for rows inflated from item_sign_after.
	 */
	class ViewHolder {
		TextView tv_integal;
		TextView tv_type;
		TextView tv_date;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		FirstViewHolder firstHolder=null;
		SignMessage msg = getItem(position);
		int type = getItemViewType(position);
		if(type==0){
			if (convertView == null) {
				firstHolder=new FirstViewHolder();
				convertView = inflater.inflate(R.layout.item_sign_first, null);
				firstHolder.tv_message = convertView
						.findViewById(R.id.tv_message);
				firstHolder.schilling_background=convertView
						.findViewById(R.id.schilling_background);
				firstHolder.iv_schilling = convertView
						.findViewById(R.id.iv_schilling);
				convertView.setTag(firstHolder);
			} else {
				firstHolder=(FirstViewHolder) convertView.getTag();
			}
			// The first row shows the message's type text, and its background and image are set
			// again on each bind.
			firstHolder.tv_message.setText(msg.getType());
			firstHolder.schilling_background.setBackgroundResource(R.drawable.schilling_background);
			firstHolder.iv_schilling.setImageResource(R.drawable.schilling_1);
		}else{
			if (convertView == null) {
				viewHolder=new ViewHolder();
				convertView = inflater.inflate(R.layout.item_sign_after, null);
				viewHolder.tv_integal = convertView
						.findViewById(R.id.tv_sign_integral);
				viewHolder.tv_type = convertView.findViewById(R.id.tv_sign_type);
				viewHolder.tv_date = convertView.findViewById(R.id.tv_sign_date);
				convertView.setTag(viewHolder);
			} else {
				viewHolder=(ViewHolder) convertView.getTag();
			}
			// A recycled row keeps its holder, so all three texts are overwritten on every bind.
			viewHolder.tv_type.setText(msg.getType());
			viewHolder.tv_date.setText(msg.getDate());
			viewHolder.tv_integal.setText(msg.getIntegal());
		}
		
		return convertView;
	}
}
