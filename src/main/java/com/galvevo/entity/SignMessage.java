/*
 * Plain holder for one sign-in entry: an int item type, a text type, points, an id and a date.
 */
package com.galvevo.entity;

public class SignMessage {

    /**
     * An int, unlike the String field named type below.
     */
    private int itemType;
    private String type;
    private String integal;
    /**
     * Has a setter but no getter, so it is written but never read through this class.
     */
    private String id;
    private String date;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIntegal() {
        return integal;
    }

    public void setIntegal(String integal) {
        this.integal = integal;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
