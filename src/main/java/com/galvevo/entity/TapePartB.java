/*
 * Plain holder for a part-B recording: a tape name, an id, a path, a title, a duration and a date,
 * all as strings.
 */
package com.galvevo.entity;

public class TapePartB {

    private String tapeName;
    private String id;
    private String path;
    private String title;
    /**
     * The duration is text, so any timing arithmetic needs parsing.
     */
    private String duration;
    /**
     * Has a setter but no getter, so it is written but never read through this class.
     */
    private String date;

    public String getTapeName() {
        return tapeName;
    }

    public void setTapeName(String tapeName) {
        this.tapeName = tapeName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
