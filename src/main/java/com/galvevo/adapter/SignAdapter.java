package com.galvevo.adapter;

import com.galvevo.entity.SignEntity;
import com.galvevo.view.SignView;

import java.util.ArrayList;

/**
 * Day types for SignView: dayType 0 is signed (or today), any other is not.
 */
public class SignAdapter extends CalendarAdapter {
    private ArrayList<SignEntity> data;

    public SignAdapter(ArrayList<SignEntity> data) {
        this.data = data;
    }

    @Override
    public SignView.DayType getType(int position) {
        return data.get(position).getDayType() == 0 ? SignView.DayType.SIGNED : SignView.DayType.UNSIGNED;
    }
}
