/*
 * Binds a list of StudentsInfo records to ListView rows, one row per record in list order. getView
 * inflates item_students_ranking only when no row is offered for reuse, and caches its six child
 * views in a ClassHolder stored as the row's tag, so later binds skip the findViewById lookups.
 * Each bind then fills the avatar and five text fields from the record at that position, and
 * avatars are loaded through an ImageLoader built with the same ListView.
 */
package com.galvevo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.entity.StudentsInfo;
import com.galvevo.util.ImageLoader;
import com.galvevo.view.CircleImageView;

import java.util.List;

public class StudentsRankingAdapter extends BaseAdapter {

    private List<StudentsInfo> infos;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    /**
     * The list is kept by reference and must not be null, since getCount calls size on it. The
     * ImageLoader is given the ListView as well as the context.
     */
    public StudentsRankingAdapter(List<StudentsInfo> infos, Context mContext, ListView mList) {
        this.infos = infos;
        inflater = LayoutInflater.from(mContext);
        imageLoader = new ImageLoader(mContext,mList);
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public StudentsInfo getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item if the list is reordered.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassHolder holder;
        StudentsInfo info = infos.get(position);
        if (convertView == null) {
            holder = new ClassHolder();
            // Inflating with a null parent ignores the root's XML layout params; the lint warning
            // about this is suppressed above.
            convertView = inflater.inflate(R.layout.item_students_ranking, null);
            holder.civ_firstPic_mine = (CircleImageView) convertView.findViewById(R.id.civ_firstPic_mine);
            holder.tv_ranking = (TextView) convertView.findViewById(R.id.tv_gold_mine);
            holder.tv_studentName = (TextView) convertView.findViewById(R.id.tv_studentName);
            holder.tv_lastTime = (TextView) convertView.findViewById(R.id.tv_lastTime);
            holder.tv_allDuration = (TextView) convertView.findViewById(R.id.tv_allDuration);
            holder.tv_score = (TextView) convertView.findViewById(R.id.tv_score);
            convertView.setTag(holder);
        } else {
            holder = (ClassHolder) convertView.getTag();
        }
        // An empty image string shows the bundled logo. Any other value goes to the ImageLoader,
        // and an exception from it is only printed, so the row still gets its text.
        if (info.getImage().equals("")) {
            holder.civ_firstPic_mine.setImageResource(R.drawable.logo_180);
        } else {
            try {
                imageLoader.displayImage(holder.civ_firstPic_mine, info.getImage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        holder.tv_ranking.setText(info.getRanking());
        holder.tv_studentName.setText(info.getName());
        holder.tv_lastTime.setText(info.getLastTime());
        holder.tv_allDuration.setText(info.getAllDuration());
        holder.tv_score.setText(info.getScore());

        return convertView;
    }

    class ClassHolder {
        CircleImageView civ_firstPic_mine;
        TextView tv_ranking;
        TextView tv_studentName;
        TextView tv_lastTime;
        TextView tv_allDuration;
        TextView tv_score;
    }
}
