/*
 * Plain holder for a recording's image, name and time, all as strings.
 */
package com.galvevo.entity;

public class Tape {

    private String image;
    private String name;
    /**
     * Kept as text and shown as given.
     */
    private String time;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
