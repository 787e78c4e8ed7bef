/*
 * Plain holder for one ranking row, with the same shape as Ranking but with fields named school,
 * username and total.
 */
package com.galvevo.entity;

public class RankingData {

    private int type;
    private int rank;
    private String image;
    private String school;
    private String username;
    /**
     * The total is text, so ordering rows by it needs parsing.
     */
    private String total;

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

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
