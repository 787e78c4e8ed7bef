/*
 * Plain holder for one student's name, total duration, last time, uid, login name, ranking, image,
 * score, time, school and three part values, all as strings.
 */
package com.galvevo.entity;

public class StudentsInfo {

    private String name;
    /**
     * Text, so any summing or comparison needs parsing.
     */
    private String allDuration;
    private String lastTime;
    private String uid;
    private String loginName;
    private String ranking;
    private String image;
    private String score;
    /**
     * time, school, partA, partB and partC have setters but no getters, so they are written but
     * never read through this class.
     */
    private String time;
    private String school;
    private String partA;
    private String partB;
    private String partC;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAllDuration() {
        return allDuration;
    }

    public void setAllDuration(String allDuration) {
        this.allDuration = allDuration;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public void setPartA(String partA) {
        this.partA = partA;
    }

    public void setPartB(String partB) {
        this.partB = partB;
    }

    public void setPartC(String partC) {
        this.partC = partC;
    }
}
