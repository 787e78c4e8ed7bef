/*
 * One calendar day, whose dayType SignAdapter treats as signed when it is 0.
 */
package com.galvevo.entity;

public class SignEntity {

    private int dayType;

    public int getDayType() {
        return dayType;
    }

    public void setDayType(int dayType) {
        this.dayType = dayType;
    }
}
