/*
 * Holds ten strings, one Part A value, one Part C value and Part B question and answer slots, and
 * can be serialized. Part B has five question slots but only three answer slots, so questions four
 * and five have no matching answer field. Every field starts null and is set only through its
 * setter. toString lists fields by name order, not declaration order.
 */
package com.galvevo.entity;

import java.io.Serializable;

public class HuiFang implements Serializable {

    private String parta;
    private String partbQueOne;
    private String partbAnswerOne;
    private String partbQueTwo;
    private String partbAnswerTwo;
    private String partbQueThree;
    private String partbAnswerThree;
    /**
     * Unlike questions one to three, this one has no paired answer field.
     */
    private String partbQueFour;
    private String partbQueFive;
    private String partc;

    public String getParta() {
        return parta;
    }

    public void setParta(String parta) {
        this.parta = parta;
    }

    public String getPartbAnswerOne() {
        return partbAnswerOne;
    }

    public void setPartbAnswerOne(String partbAnswerOne) {
        this.partbAnswerOne = partbAnswerOne;
    }

    public String getPartbAnswerThree() {
        return partbAnswerThree;
    }

    public void setPartbAnswerThree(String partbAnswerThree) {
        this.partbAnswerThree = partbAnswerThree;
    }

    public String getPartbAnswerTwo() {
        return partbAnswerTwo;
    }

    public void setPartbAnswerTwo(String partbAnswerTwo) {
        this.partbAnswerTwo = partbAnswerTwo;
    }

    public String getPartbQueFive() {
        return partbQueFive;
    }

    public void setPartbQueFive(String partbQueFive) {
        this.partbQueFive = partbQueFive;
    }

    public String getPartbQueFour() {
        return partbQueFour;
    }

    public void setPartbQueFour(String partbQueFour) {
        this.partbQueFour = partbQueFour;
    }

    public String getPartbQueOne() {
        return partbQueOne;
    }

    public void setPartbQueOne(String partbQueOne) {
        this.partbQueOne = partbQueOne;
    }

    public String getPartbQueThree() {
        return partbQueThree;
    }

    public void setPartbQueThree(String partbQueThree) {
        this.partbQueThree = partbQueThree;
    }

    public String getPartbQueTwo() {
        return partbQueTwo;
    }

    public void setPartbQueTwo(String partbQueTwo) {
        this.partbQueTwo = partbQueTwo;
    }

    public String getPartc() {
        return partc;
    }

    public void setPartc(String partc) {
        this.partc = partc;
    }

    /**
     * Prints answers before questions and sorts the numbers by word, One, Three, Two, so the
     * output does not follow the declaration sequence.
     */
    @Override
    public String toString() {
        return "HuiFang{" +
                "parta='" + parta + '\'' +
                ", partbAnswerOne='" + partbAnswerOne + '\'' +
                ", partbAnswerThree='" + partbAnswerThree + '\'' +
                ", partbAnswerTwo='" + partbAnswerTwo + '\'' +
                ", partbQueFive='" + partbQueFive + '\'' +
                ", partbQueFour='" + partbQueFour + '\'' +
                ", partbQueOne='" + partbQueOne + '\'' +
                ", partbQueThree='" + partbQueThree + '\'' +
                ", partbQueTwo='" + partbQueTwo + '\'' +
                ", partc='" + partc + '\'' +
                '}';
    }
}
