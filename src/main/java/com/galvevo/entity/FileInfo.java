/*
 * Holds twelve string slots, three answers, five questions, two Part A values and one each for
 * Part B and Part C, plus an int position, and can be serialized. Callers either fill every string
 * at once through the twelve-argument constructor or start empty and use the setters. position is
 * set only by setPosition, so it stays 0 after either constructor. toString prints position first
 * and then every string, with unset ones shown as null.
 */
package com.galvevo.entity;

import java.io.Serializable;

public class FileInfo implements Serializable {

    private String Answer1;
    private String Answer2;
    private String Answer3;
    private String Question1;
    private String Question2;
    private String Question3;
    private String Question4;
    private String Question5;
    private String PartAvideo;
    private String PartAvideoXy;
    private String PartBvideo;
    private String PartCvoice;
    /**
     * Not an argument of the full constructor; callers that rely on it must call setPosition
     * separately.
     */
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Leaves all twelve strings null and position at 0.
     */
    public FileInfo() {
    }

    /**
     * All twelve parameters are strings in the order answers 1 to 3, questions 1 to 5, PartAvideo,
     * PartAvideoXy, PartBvideo, PartCvoice. Passing them in the wrong order still compiles and
     * silently fills the wrong fields.
     */
    public FileInfo(String mAnswer1, String mAnswer2, String mAnswer3, String mQuestion1, String mQuestion2, String mQuestion3, String mQuestion4, String mQuestion5, String mPartAvideo, String mPartAvideoXy, String mPartBvideo, String mPartCvoice) {
        // The parameters carry an m prefix, so they do not shadow the fields and no this qualifier
        // is needed.
        Answer1 = mAnswer1;
        Answer2 = mAnswer2;
        Answer3 = mAnswer3;
        Question1 = mQuestion1;
        Question2 = mQuestion2;
        Question3 = mQuestion3;
        Question4 = mQuestion4;
        Question5 = mQuestion5;
        PartAvideo = mPartAvideo;
        PartAvideoXy = mPartAvideoXy;
        PartBvideo = mPartBvideo;
        PartCvoice = mPartCvoice;
    }

    /**
     * The parameter has the same name as the field, so this is required; without it the value
     * would be assigned to the parameter itself.
     */
    public void setAnswer1(String Answer1) {
        this.Answer1 = Answer1;
    }

    public String getAnswer1() {
        return this.Answer1;
    }

    public void setAnswer2(String Answer2) {
        this.Answer2 = Answer2;
    }

    public String getAnswer2() {
        return this.Answer2;
    }

    public void setAnswer3(String Answer3) {
        this.Answer3 = Answer3;
    }

    public String getAnswer3() {
        return this.Answer3;
    }

    public void setQuestion1(String Question1) {
        this.Question1 = Question1;
    }

    public String getQuestion1() {
        return this.Question1;
    }

    public void setQuestion2(String Question2) {
        this.Question2 = Question2;
    }

    public String getQuestion2() {
        return this.Question2;
    }

    public void setQuestion3(String Question3) {
        this.Question3 = Question3;
    }

    public String getQuestion3() {
        return this.Question3;
    }

    public void setQuestion4(String Question4) {
        this.Question4 = Question4;
    }

    public String getQuestion4() {
        return this.Question4;
    }

    public void setQuestion5(String Question5) {
        this.Question5 = Question5;
    }

    public String getQuestion5() {
        return this.Question5;
    }

    public void setPartAvideo(String PartAvideo) {
        this.PartAvideo = PartAvideo;
    }

    public String getPartAvideo() {
        return this.PartAvideo;
    }

    public void setPartAvideoXy(String PartAvideoXy) {
        this.PartAvideoXy = PartAvideoXy;
    }

    public String getPartAvideoXy() {
        return this.PartAvideoXy;
    }

    public void setPartBvideo(String PartBvideo) {
        this.PartBvideo = PartBvideo;
    }

    public String getPartBvideo() {
        return this.PartBvideo;
    }

    public void setPartCvoice(String PartCvoice) {
        this.PartCvoice = PartCvoice;
    }

    public String getPartCvoice() {
        return this.PartCvoice;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "position=" + position +
                ", Answer1='" + Answer1 + '\'' +
                ", Answer2='" + Answer2 + '\'' +
                ", Answer3='" + Answer3 + '\'' +
                ", Question1='" + Question1 + '\'' +
                ", Question2='" + Question2 + '\'' +
                ", Question3='" + Question3 + '\'' +
                ", Question4='" + Question4 + '\'' +
                ", Question5='" + Question5 + '\'' +
                ", PartAvideo='" + PartAvideo + '\'' +
                ", PartAvideoXy='" + PartAvideoXy + '\'' +
                ", PartBvideo='" + PartBvideo + '\'' +
                ", PartCvoice='" + PartCvoice + '\'' +
                '}';
    }
}
