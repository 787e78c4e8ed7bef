/*
 * Carries one record's details as strings, string arrays, a flag and two long values, and can be
 * serialized. Callers fill and read it only through plain getters and setters, which do no checks
 * or conversion. String and array fields start as null, checked starts as false, and the long
 * fields start at 0 until set. No serialVersionUID is declared, so Java computes one from the
 * class shape. Adding, removing or retyping a field therefore stops previously serialized
 * instances from deserializing.
 */
package com.galvevo.entity;

import java.io.Serializable;

public class DeInfo implements Serializable {

    private String id;
    private String kaotiId;
    private String kaotiName;
    private String kaotiDate;
    /**
     * The setter stores the caller's array as is and the getter returns that same array, so
     * changes made to it outside are seen here.
     */
    private String[] kaotiUrls;//url
    /**
     * Kept apart from kaotiUrls, and nothing here keeps the two arrays the same length or in
     * matching order.
     */
    private String[] allSize;
    private String kaotiProgress;
    private String kaotiType;
    private String kaotiState;
    /**
     * Defaults to false for a new instance.
     */
    private boolean checked;
    private String kaitiImage;
    private String kaotiFlag;
    /**
     * Stays 0 until setKaotiCreateTime is called.
     */
    private long kaotiCreateTime;
    private String kaoti_position;
    private String kaoti_grade;



    public long getKaotiCreateTime() {
        return kaotiCreateTime;
    }

    public void setKaotiCreateTime(long kaotiCreateTime) {
        this.kaotiCreateTime = kaotiCreateTime;
    }

    public String getKaoti_position() {
        return kaoti_position;
    }

    public void setKaoti_position(String kaoti_position) {
        this.kaoti_position = kaoti_position;
    }

    public String getKaoti_grade() {
        return kaoti_grade;
    }

    public void setKaoti_grade(String kaoti_grade) {
        this.kaoti_grade = kaoti_grade;
    }

    /**
     * Declared among the accessors but still an ordinary instance field, so it is serialized like
     * the others.
     */
    private long tapeDuration;

    public long getTapeDuration() {
        return tapeDuration;
    }

    public void setTapeDuration(long tapeDuration) {
        this.tapeDuration = tapeDuration;
    }

    /**
     * A single string value; nothing in this class parses or checks its contents.
     */
    private String kaotiJson;

    public String getKaotiJson() {
        return kaotiJson;
    }

    public void setKaotiJson(String kaotiJson) {
        this.kaotiJson = kaotiJson;
    }

    public String getKaotiState() {
        return kaotiState;
    }

    public void setKaotiState(String kaotiState) {
        this.kaotiState = kaotiState;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }


    public String[] getAllSize() {
        return allSize;
    }

    public void setAllSize(String[] allSize) {
        this.allSize = allSize;
    }

    public String getKaotiProgress() {
        return kaotiProgress;
    }

    public void setKaotiProgress(String kaotiProgress) {
        this.kaotiProgress = kaotiProgress;
    }

    public String getKaotiDate() {
        return kaotiDate;
    }

    public void setKaotiDate(String kaotiDate) {
        this.kaotiDate = kaotiDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKaotiId() {
        return kaotiId;
    }

    public void setKaotiId(String kaotiId) {
        this.kaotiId = kaotiId;
    }

    public String getKaotiName() {
        return kaotiName;
    }

    public void setKaotiName(String kaotiName) {
        this.kaotiName = kaotiName;
    }


    public String getKaotiType() {
        return kaotiType;
    }

    public void setKaotiType(String kaotiType) {
        this.kaotiType = kaotiType;
    }


    public String getKaitiImage() {
        return kaitiImage;
    }

    public void setKaitiImage(String kaitiImage) {
        this.kaitiImage = kaitiImage;
    }

    public String[] getKaotiUrls() {
        return kaotiUrls;
    }

    public void setKaotiUrls(String[] kaotiUrls) {
        this.kaotiUrls = kaotiUrls;
    }

    public String getKaotiFlag() {
        return kaotiFlag;
    }

    public void setKaotiFlag(String kaotiFlag) {
        this.kaotiFlag = kaotiFlag;
    }
}
