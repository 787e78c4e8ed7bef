/*
 * Abstract mapping from a list position to the SignView.DayType shown there.
 */
package com.galvevo.adapter;

import com.galvevo.view.SignView;

public abstract class  CalendarAdapter {
    public abstract SignView.DayType getType(int position);
}
