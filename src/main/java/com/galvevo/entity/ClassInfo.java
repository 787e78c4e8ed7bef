/*
 * Plain holder for a class's grade, type, name, number, ranking, average, highest score and
 * school, all kept as strings.
 */
package com.galvevo.entity;

public class ClassInfo {

    private String grade;
    private String classType;
    private String className;
    private String classNum;
    /**
     * Ranking, average and highest are text, so comparing them as numbers needs parsing by the
     * caller.
     */
    private String ranking;
    private String average;
    private String highest;
    /**
     * Has a setter but no getter, so it is written but never read through this class.
     */
    private String school;

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassNum() {
        return classNum;
    }

    public void setClassNum(String classNum) {
        this.classNum = classNum;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public String getAverage() {
        return average;
    }

    public void setAverage(String average) {
        this.average = average;
    }

    public String getHighest() {
        return highest;
    }

    public void setHighest(String highest) {
        this.highest = highest;
    }

    public void setSchool(String school) {
        this.school = school;
    }
}
