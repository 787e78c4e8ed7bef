/*
 * Wraps three Part B answer strings and can be serialized. The three-argument constructor fills
 * them in order one, two, three, while the empty constructor leaves all of them null for later
 * setters.
 */
package com.galvevo.entity;

import java.io.Serializable;

public class PartB  implements Serializable {

    private String Answer1txt;
    private String Answer2txt;
    private String Answer3txt;

    public PartB() {
    }

    /**
     * All three arguments are strings, so swapping two of them still compiles and stores the text
     * in the wrong slot.
     */
    public PartB(String answer1txt, String answer2txt, String answer3txt) {
        Answer1txt = answer1txt;
        Answer2txt = answer2txt;
        Answer3txt = answer3txt;
    }

    public void setAnswer1txt(String Answer1txt){
        this.Answer1txt = Answer1txt;
    }
    public String getAnswer1txt(){
        return this.Answer1txt;
    }

    public void setAnswer2txt(String Answer2txt){
        this.Answer2txt = Answer2txt;
    }
    public String getAnswer2txt(){
        return this.Answer2txt;
    }

    public void setAnswer3txt(String Answer3txt){
        this.Answer3txt = Answer3txt;
    }

    public String getAnswer3txt(){
        return this.Answer3txt;
    }

    @Override
    public String toString() {
        return "PartB{" +
                "Answer1txt='" + Answer1txt + '\'' +
                ", Answer2txt='" + Answer2txt + '\'' +
                ", Answer3txt='" + Answer3txt + '\'' +
                '}';
    }
}
