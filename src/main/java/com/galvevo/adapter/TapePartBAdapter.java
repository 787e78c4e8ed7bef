/*
 * Lists TapePartB entries, each row showing a tape name and duration with a play area that opens
 * PlayTapeActivity. getView reuses rows through a tag-held ViewHolder, binds the text, then
 * decides from the shown duration whether the play area is clickable. A click builds an Intent
 * carrying type 2, the row position and the tape's path, id and title, and starts it from the
 * constructor's Context.
 */
package com.galvevo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.activity.PlayTapeActivity;
import com.galvevo.entity.TapePartB;

import java.util.List;

public class TapePartBAdapter extends BaseAdapter {

    private List<TapePartB> lists;
    /**
     * Kept so that row clicks can build and start the play Intent.
     */
    private Context context;
    private LayoutInflater inflater;

    public TapePartBAdapter(Context context, List<TapePartB> lists) {
        this.lists = lists;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int i) {
        return lists.get(i);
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
            convertView = inflater.inflate(R.layout.item_tape_list_part, null);
            holder.tv_pair_tapeName = (TextView) convertView.findViewById(R.id.tv_partB_tapeName);
            holder.tv_pair_duration = (TextView) convertView.findViewById(R.id.tv_partB_duration);
            holder.ll_playTape = (LinearLayout) convertView.findViewById(R.id.ll_playTape);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TapePartB tape = lists.get(position);
        holder.tv_pair_tapeName.setText(tape.getTapeName());
        holder.tv_pair_duration.setText(tape.getDuration());
        // The check reads the TextView after setText, so it compares what is shown: "00:00"
        // disables the play area, and any other text, an empty one included, enables it.
        if (!holder.tv_pair_duration.getText().toString().equals("00:00")) {
            holder.ll_playTape.setEnabled(true);
            // A fresh listener is set on every enabled bind, replacing whatever a recycled row
            // carried. The lambda captures this bind's position and tape, so a click launches the
            // entry currently shown.
            holder.ll_playTape.setOnClickListener(v -> {
                Intent playTape = new Intent(context, PlayTapeActivity.class);
                playTape.putExtra("type", 2);
                playTape.putExtra("position", position);
                playTape.putExtra("tapePath", tape.getPath());
                playTape.putExtra("ktid", tape.getId());
                playTape.putExtra("title", tape.getTitle());
                context.startActivity(playTape);
            });
        } else {
            // The old listener of a recycled row stays attached, but a disabled view does not
            // deliver clicks to it.
            holder.ll_playTape.setEnabled(false);
        }

        return convertView;
    }

    class ViewHolder {
        TextView tv_pair_tapeName, tv_pair_duration;
        LinearLayout ll_playTape;
    }
}
