/*
 * Serializable holder for one test paper's listing and download state. It carries identity and
 * display data, a creation date and time, the last score, a selection mark, type and state codes,
 * and progress, position and download type as text.
 */
package com.galvevo.entity;

import java.io.Serializable;

/**
 * Carried as the "stringInfo" extra and inside Kaoti's Gson JSON (kaoti_tojson), so field names are its JSON keys.
 */
public class StringInfo implements Serializable {

    private String id;
    private String name;
    private String image;
    private String createDate;
    /**
     * A number, while createDate is text; nothing here keeps the two in step.
     */
    private long createTime;
    private String lastScore;
    private String flag;
    /**
     * Starts as false. The getter is named getChecked, not isChecked, which does not matter to
     * Gson because Gson reads fields directly.
     */
    private boolean checked;
    /**
     * Both type and state are ints with no range defined here. Each is 0 in a new object or in a
     * JSON record that lacks the key.
     */
    private int type;
    private int state;
    /**
     * Progress, position and download type are held as strings, so readers must parse them before
     * doing arithmetic.
     */
    private String progress;
    private String position;
    private String downloadType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getLastScore() {
        return lastScore;
    }

    public void setLastScore(String lastScore) {
        this.lastScore = lastScore;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(String downloadType) {
        this.downloadType = downloadType;
    }
}
