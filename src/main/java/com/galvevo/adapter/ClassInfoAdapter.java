/*
 * Lists classes by grade, type and name, each row with a delete icon. The adapter is the single
 * click listener for every icon and passes each click straight to the Callback given at
 * construction. The icon's tag holds the row position, so the Callback can use getTag() to tell
 * which row was tapped.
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
import com.galvevo.entity.ClassInfo;

import java.util.List;

public class ClassInfoAdapter extends BaseAdapter implements View.OnClickListener {
	private LayoutInflater inflater;
	private List<ClassInfo> infos;
	private Callback mCallback;
	public ClassInfoAdapter(List<ClassInfo> infos , Context context,Callback callback){
		this.infos = infos;
		inflater = LayoutInflater.from(context);
		mCallback = callback;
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

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClassInfo info = (ClassInfo)getItem(position);
		ClassViewHolder holder;
		if (convertView==null){
			convertView = inflater.inflate(R.layout.item_class_select,null);
			holder = new ClassViewHolder();
			holder.tv_grade = (TextView)convertView.findViewById(R.id.tv_grade1);
			holder.tv_type = (TextView)convertView.findViewById(R.id.tv_classType);
			holder.tv_class = (TextView)convertView.findViewById(R.id.tv_class1);
			holder.iv_delete = (ImageView)convertView.findViewById(R.id.iv_deleteClass);
			convertView.setTag( holder );
		}else {
			holder = (ClassViewHolder)convertView.getTag();
		}
		// The tag is reset on every bind, because a recycled row still carries the position of the
		// row it showed before.
		holder.iv_delete.setTag( position );
		// One listener, the adapter, serves every row; the tag is what tells the rows apart.
		holder.iv_delete.setOnClickListener( this );

		holder.tv_grade.setText(info.getGrade());
		holder.tv_type.setText(info.getClassType());
		holder.tv_class.setText(info.getClassName());
		return convertView;
	}
	class ClassViewHolder{
		TextView tv_grade;
		TextView tv_type;
		TextView tv_class;
		ImageView iv_delete;
	}
	@Override
	public void onClick(View v) {
		// Passes the clicked view on unchanged. mCallback must be non-null, or the click throws.
		mCallback.click( v );
	}
	public interface Callback {
		void click(View v);
	}
}
