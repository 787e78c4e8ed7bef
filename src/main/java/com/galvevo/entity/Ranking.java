/*
 * Plain holder for one ranking row: a type, an integer rank, an image string, a school name, a
 * nickname and a score.
 */
package com.galvevo.entity;

public class Ranking {

    /**
     * Values are set by callers; nothing in this class limits their range.
     */
    private int type;
    private int rank;
    private String image;
    private String schoolName;
    private String nicName;
    /**
     * The score is text, so ordering rows by it needs parsing.
     */
    private String score;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getNicName() {
        return nicName;
    }

    public void setNicName(String nicName) {
        this.nicName = nicName;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
