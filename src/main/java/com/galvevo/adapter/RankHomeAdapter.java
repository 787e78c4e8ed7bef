/*
 * Turns a list of Ranking items into ranking rows built from the "_mine" layouts. Type 0 uses the
 * first-place layout with a gold icon, and type 1 uses the regular row with a rank column. The
 * item's type decides both the view type and the layout chosen in getView, so each recycled row
 * returns with the holder it was inflated with. Nickname, school name and score come from the
 * Ranking fields, and avatars load through ImageLoader unless the image string is empty, in which
 * case a default logo is used.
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
import com.galvevo.entity.Ranking;
import com.galvevo.util.ImageLoader;
import com.galvevo.view.CircleImageView;
import com.galvevo.view.MarqureeTextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class RankHomeAdapter extends BaseAdapter{

	// 填充数据
	private ArrayList<Ranking> rankings;
	// 填充数据的适配器的初始化
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	/**
	 * Two layouts; each Ranking type must be 0 or 1 because ListView requires view types to be
	 * below getViewTypeCount.
	 */
	private static final int maxType=2;
	
	public RankHomeAdapter(Context context,
			ArrayList<Ranking> daysRankList, ListView listView) {
		// 填充数据
		inflater = LayoutInflater.from(context);
		rankings = daysRankList;
		imageLoader=new ImageLoader(context, listView);
	}

	@Override
	public int getViewTypeCount() {
		return maxType;
	}

	@Override
	public int getItemViewType(int position) {
		// Taken directly from the data, so the caller's list decides which rows use the
		// first-place layout.
		return rankings.get(position).getType();
	}

	@Override
	public int getCount() {
		return rankings.size();
	}

	@Override
	public Object getItem(int position) {
		return rankings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Regular-row holder; its avatar is a plain ImageView, while the first-place holder uses a
	 * CircleImageView.
	 */
	class RankViewHolder {
		TextView tvUserRank;// 排名
		ImageView ivUserIcon;// 头像
		EmojiconTextView tvUserName;// 用户名
		MarqureeTextView tvUserSchool;// 学院
		TextView tvRankScore;// 分数
	}

	/**
	 * First-place holder, kept in the tag of rows inflated from item_ranking_first_mine.
	 */
	class FirstRankViewHolder {
		ImageView rankFirstIcon;//第一名金牌
		CircleImageView userIcon;//头像
		EmojiconTextView userName;//用户名
		MarqureeTextView userSchool;//学院
		TextView rankScore;//分数
	}

	@SuppressLint({ "SetTextI18n", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RankViewHolder rankingHolder;// 初进入界面时候的排行
		FirstRankViewHolder firstHolder;

		Ranking ranking = (Ranking) getItem(position);
		int type = getItemViewType(position);
		if(type==0){//第一个人
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_ranking_first_mine, null);
				firstHolder = new FirstRankViewHolder();
				firstHolder.rankFirstIcon = convertView.findViewById(R.id.iv_gold_mine);
				firstHolder.userIcon = convertView.findViewById(R.id.civ_firstPic_mine);
				firstHolder.userName = convertView.findViewById(R.id.tv_first_nicName_mine);
				firstHolder.userSchool = convertView.findViewById(R.id.tv_first_schoolName_mine);
				firstHolder.rankScore = convertView.findViewById(R.id.tv_first_score_mine);
				
				convertView.setTag(firstHolder);
			} else {
				firstHolder = (FirstRankViewHolder) convertView.getTag();
			}
			// Here the avatar is bound before the text, and an empty image string shows logo_180
			// instead of calling ImageLoader.
			if (!ranking.getImage().equals("")) {
				imageLoader.displayImage(firstHolder.userIcon, ranking.getImage());
			} else {
				firstHolder.userIcon.setImageResource(R.drawable.logo_180);
			}

			firstHolder.userName.setText(ranking.getNicName());
			// The gold icon is set again on every bind, not only at inflation.
			firstHolder.rankFirstIcon.setImageResource(R.drawable.gold);
			firstHolder.userSchool.setText(ranking.getSchoolName());
			firstHolder.rankScore.setText(ranking.getScore()+"分");
		}else if(type==1){//后面的成员
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_ranking_after_first_mine, null);
				rankingHolder = new RankViewHolder();
				rankingHolder.tvUserRank = convertView
						.findViewById(R.id.tv_afterFirst_ranking);
				rankingHolder.ivUserIcon = convertView
						.findViewById(R.id.civ_Pic_mine);
				rankingHolder.tvUserName = convertView
						.findViewById(R.id.tv_nicName_mine);
				rankingHolder.tvUserSchool = convertView
						.findViewById(R.id.tv_schoolName_mine);
				rankingHolder.tvRankScore = convertView
						.findViewById(R.id.tv_score_mine);
				convertView.setTag(rankingHolder);
			} else {
				rankingHolder = (RankViewHolder) convertView.getTag();
			}
			// Ranks 1 and 2 show medal backgrounds with empty text, and other ranks show the rank
			// plus one; for example, rank 3 displays "4".
			if(ranking.getRank()==1){
				rankingHolder.tvUserRank.setBackgroundResource(R.drawable.gold2);
				rankingHolder.tvUserRank.setText("");
			}else if(ranking.getRank()==2){
				rankingHolder.tvUserRank.setBackgroundResource(R.drawable.gold3);
				rankingHolder.tvUserRank.setText("");
			}else{
				// Background id 0 removes any medal left on a recycled row that last showed rank 1
				// or 2.
				rankingHolder.tvUserRank.setBackgroundResource(0);
				rankingHolder.tvUserRank.setText("" + (ranking.getRank() + 1));
			}
			if (!ranking.getImage().equals("")) {
				imageLoader.displayImage(rankingHolder.ivUserIcon, ranking.getImage());
			} else {
				rankingHolder.ivUserIcon.setImageResource(R.drawable.logo_180);
			}
			rankingHolder.tvUserName.setText(ranking.getNicName());
			rankingHolder.tvUserSchool.setText(ranking.getSchoolName());
			// The score gets a suffix appended; for example, 120 shows "120分".
			rankingHolder.tvRankScore.setText(ranking.getScore()+"分");
		}
		return convertView;
	}

}
