/*
 * Binds a list of ClassInfo rows as a ranking table, with a rank icon, grade, type, class,
 * average, highest score and an activation count. Rows are recycled through a ClassHolder stored
 * in the view's tag. The holder also remembers the row's top padding as first inflated. The
 * first-place row changes that padding, so each bind restores the top padding before choosing the
 * rank look.
 */
package com.galvevo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.entity.ClassInfo;
import com.galvevo.view.CircleImageView;

import java.util.List;

public class ClassHolderAdapter extends BaseAdapter {
	private List<ClassInfo> infos;
	private LayoutInflater inflater;
	public ClassHolderAdapter(List<ClassInfo> infos, Context context) {
		this.infos = infos;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public ClassInfo getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "SetTextI18n", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClassInfo info = infos.get(position);
		ClassHolder holder;
		if (convertView == null) {
			holder = new ClassHolder();

			convertView = inflater.inflate(R.layout.item_class_holder, null);
			holder.civ_rankIcon = (CircleImageView) convertView.findViewById(R.id.civ_rangkingIcon);
			holder.tv_ranking = (TextView)convertView.findViewById(R.id.tv_ranking);
			holder.tv_grade = (TextView) convertView.findViewById(R.id.tv_grade);
			holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			holder.tv_class = (TextView) convertView.findViewById(R.id.tv_class);
			holder.tv_average = (TextView) convertView.findViewById(R.id.tv_average);
			holder.tv_highest = (TextView) convertView.findViewById(R.id.tv_highest);
			holder.tv_studentsHave = (TextView) convertView.findViewById(R.id.tv_studentsHave);
			// Captured once, at inflation, because a rank "1" bind later overwrites the padding.
			// Without this value a recycled row could not get its original top padding back.
			holder.paddingTop = convertView.getPaddingTop();
			convertView.setTag(holder);
		} else {
			holder = (ClassHolder) convertView.getTag();
		}
		String ranking = info.getRanking();
		// Only the top padding comes from the holder. Left, right and bottom keep the view's
		// current values, so after a rank "1" bind they stay 0.
		convertView.setPadding(convertView.getPaddingLeft(), holder.paddingTop, convertView.getPaddingRight(), convertView.getPaddingBottom());
		// The switch compares the ranking as a string. "1", "2" and "3" each get their own icon,
		// and any other value, such as "4" or "", gets the default icon. A null ranking throws
		// NullPointerException.
		switch (ranking){
			case "1":
				holder.civ_rankIcon.setImageResource(R.drawable.cheack_gold);
				// The first-place row gets 50 px of top padding, and its other sides are set to 0.
				convertView.setPadding(0,50,0,0);
				break;
			case "2":
				holder.civ_rankIcon.setImageResource(R.drawable.cheack_copper);
				break;
			case "3":
				holder.civ_rankIcon.setImageResource(R.drawable.cheack_silve);
				break;
			default:
				holder.civ_rankIcon.setImageResource(R.drawable.cheack_other);
				break;
		}
		holder.tv_grade.setText(info.getGrade());
		holder.tv_type.setText(info.getClassType());
		holder.tv_class.setText(info.getClassName());
		holder.tv_average.setText(info.getAverage());
		holder.tv_highest.setText(info.getHighest());
		// A fixed label is followed by the class count from getClassNum.
		holder.tv_studentsHave.setText("激活人数:"+info.getClassNum());
		holder.tv_ranking.setText(ranking);
		return convertView;
	}

	/**
	 * Caches a row's views and its initial top padding so recycled rows skip findViewById.
	 */
	class ClassHolder {
		CircleImageView civ_rankIcon;
		TextView tv_grade;
		TextView tv_type;
		TextView tv_class;
		TextView tv_average;
		TextView tv_highest;
		TextView tv_studentsHave;
		TextView tv_ranking;
		int paddingTop;
	}
}
