/*
 * Turns a list of RankingData into ranking rows using two layouts. Type 0 items get the
 * first-place layout with a gold icon, and type 1 items get the regular row with a rank column.
 * The item's own type field drives both getItemViewType and the branch in getView, so a recycled
 * view always comes back with the matching holder class in its tag. Avatars load through
 * ImageLoader, with a default logo when the image string is empty.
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
import com.galvevo.entity.RankingData;
import com.galvevo.util.ImageLoader;
import com.galvevo.view.CircleImageView;
import com.galvevo.view.MarqureeTextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class RankAdapter extends BaseAdapter{

	// 填充数据
	private ArrayList<RankingData> rankings;
	// 填充数据的适配器的初始化
	private LayoutInflater inflater;

	private ImageLoader imageLoader;

	/**
	 * Number of row layouts; ListView requires every getItemViewType result to lie between 0 and
	 * maxType-1, so each RankingData type must be 0 or 1.
	 */
	private static final int maxType=2;
	
	public RankAdapter(Context context,
			ArrayList<RankingData> daysRankList, ListView listView) {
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
		// The type comes straight from the data, so the list itself decides which rows use the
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
	 * Holder for regular rows, kept in the row's tag and reused when the row is recycled.
	 */
	class RankViewHolder {
		TextView tvUserRank;// 排名
		CircleImageView ivUserIcon;// 头像
		EmojiconTextView tvUserName;// 用户名
		MarqureeTextView tvUserSchool;// 学院
		TextView tvRankScore;// 分数
	}

	/**
	 * Holder for the first-place row; it is a different class from RankViewHolder, so getView can
	 * cast a tag only when the view type matches.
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

		RankingData ranking = (RankingData) getItem(position);
		int type = getItemViewType(position);
		if(type==0){
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_ranking_first, null);
				firstHolder = new FirstRankViewHolder();
				firstHolder.rankFirstIcon = convertView.findViewById(R.id.iv_gold);
				firstHolder.userIcon = convertView.findViewById(R.id.civ_firstPic);
				firstHolder.userName = convertView.findViewById(R.id.tv_first_nicName);
				firstHolder.userSchool = convertView.findViewById(R.id.tv_first_schoolName);
				firstHolder.rankScore = convertView.findViewById(R.id.tv_first_score);
				convertView.setTag(firstHolder);
			} else {
				firstHolder = (FirstRankViewHolder) convertView.getTag();
			}

			firstHolder.userName.setText(ranking.getUsername());
			// The gold icon is set on every bind, not only when the row is inflated.
			firstHolder.rankFirstIcon.setImageResource(R.drawable.gold);
			firstHolder.userSchool.setText(ranking.getSchool());
			// The score gets a suffix appended; for example, a total of 88 shows "88分".
			firstHolder.rankScore.setText(ranking.getTotal()+"分");
			// An empty image string gives the default logo; any other value goes to ImageLoader.
			if (!ranking.getImage().equals("")) {
				imageLoader.displayImage(firstHolder.userIcon, ranking.getImage());
			} else {
				firstHolder.userIcon.setImageResource(R.drawable.logo_180);
			}
		}else if(type==1){
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_ranking_after_first, null);
				rankingHolder = new RankViewHolder();
				rankingHolder.tvUserRank = convertView
						.findViewById(R.id.tv_after_ranking);
				rankingHolder.ivUserIcon = convertView
						.findViewById(R.id.civ_after_rankingPic);
				rankingHolder.tvUserName = convertView
						.findViewById(R.id.tv_after_nicName);
				rankingHolder.tvUserSchool = convertView
						.findViewById(R.id.tv_after_schoolName);
				rankingHolder.tvRankScore = convertView
						.findViewById(R.id.tv_after_score);
				convertView.setTag(rankingHolder);
			} else {
				rankingHolder = (RankViewHolder) convertView.getTag();
			}
			// Ranks 1 and 2 get medal backgrounds and empty text; other ranks clear the
			// background, which a recycled row may still carry, and show the rank plus one, so
			// rank 5 displays "6".
			if(ranking.getRank()==1){
				rankingHolder.tvUserRank.setBackgroundResource(R.drawable.gold2);
				rankingHolder.tvUserRank.setText("");
			}else if(ranking.getRank()==2){
				rankingHolder.tvUserRank.setBackgroundResource(R.drawable.gold3);
				rankingHolder.tvUserRank.setText("");
			}else{
				rankingHolder.tvUserRank.setBackgroundResource(0);
				rankingHolder.tvUserRank.setText("" + (ranking.getRank() + 1));
			}
			rankingHolder.tvUserName.setText(ranking.getUsername());
			rankingHolder.tvUserSchool.setText(ranking.getSchool());
			rankingHolder.tvRankScore.setText(ranking.getTotal()+"分");
			if (!ranking.getImage().equals("")) {
				imageLoader.displayImage(rankingHolder.ivUserIcon, ranking.getImage());
			} else {
				rankingHolder.ivUserIcon.setImageResource(R.drawable.logo_180);
			}
		}
		return convertView;
	}

}
