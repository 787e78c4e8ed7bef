/*
 * Holds twelve string slots that match the twelve string fields of FileInfo one for one, each with
 * a Size suffix, and can be serialized. It has only the implicit no-argument constructor, so every
 * slot starts null and is filled through its setter. The values are kept as strings and are never
 * parsed. A size like "2048" therefore stays text, and nothing checks that it is numeric.
 */
package com.galvevo.entity;

import java.io.Serializable;

public class FileSize  implements Serializable {
    private String Answer1Size;
    private String Answer2Size;
    private String Answer3Size;
    private String Question1Size;
    private String Question2Size;
    private String Question3Size;
    private String Question4Size;
    private String Question5Size;
    private String PartAvideoSize;
    private String PartAvideoXySize;
    private String PartBvideoSize;
    private String PartCvoiceSize;


    public String getAnswer1Size() {
        return Answer1Size;
    }

    /**
     * The parameter starts with a lowercase letter and the field with an uppercase one, so the
     * bare assignment reaches the field. Giving the parameter the field's exact name would make
     * this line assign to the parameter and leave the field unchanged.
     */
    public void setAnswer1Size(String answer1Size) {
        Answer1Size = answer1Size;
    }

    public String getAnswer2Size() {
        return Answer2Size;
    }

    public void setAnswer2Size(String answer2Size) {
        Answer2Size = answer2Size;
    }

    public String getAnswer3Size() {
        return Answer3Size;
    }

    public void setAnswer3Size(String answer3Size) {
        Answer3Size = answer3Size;
    }

    public String getPartAvideoSize() {
        return PartAvideoSize;
    }

    public void setPartAvideoSize(String partAvideoSize) {
        PartAvideoSize = partAvideoSize;
    }

    public String getPartAvideoXySize() {
        return PartAvideoXySize;
    }

    public void setPartAvideoXySize(String partAvideoXySize) {
        PartAvideoXySize = partAvideoXySize;
    }

    public String getPartBvideoSize() {
        return PartBvideoSize;
    }

    public void setPartBvideoSize(String partBvideoSize) {
        PartBvideoSize = partBvideoSize;
    }

    public String getPartCvoiceSize() {
        return PartCvoiceSize;
    }

    public void setPartCvoiceSize(String partCvoiceSize) {
        PartCvoiceSize = partCvoiceSize;
    }

    public String getQuestion1Size() {
        return Question1Size;
    }

    public void setQuestion1Size(String question1Size) {
        Question1Size = question1Size;
    }

    public String getQuestion2Size() {
        return Question2Size;
    }

    public void setQuestion2Size(String question2Size) {
        Question2Size = question2Size;
    }

    public String getQuestion3Size() {
        return Question3Size;
    }

    public void setQuestion3Size(String question3Size) {
        Question3Size = question3Size;
    }

    public String getQuestion4Size() {
        return Question4Size;
    }

    public void setQuestion4Size(String question4Size) {
        Question4Size = question4Size;
    }

    public String getQuestion5Size() {
        return Question5Size;
    }

    public void setQuestion5Size(String question5Size) {
        Question5Size = question5Size;
    }



    /**
     * Lists the fields in a different order from their declarations: answers first, then the four
     * Part sizes, then questions. Code that compares this output must expect that order.
     */
    @Override
    public String toString() {
        return "FileSize{" +
                "Answer1Size='" + Answer1Size + '\'' +
                ", Answer2Size='" + Answer2Size + '\'' +
                ", Answer3Size='" + Answer3Size + '\'' +
                ", PartAvideoSize='" + PartAvideoSize + '\'' +
                ", PartAvideoXySize='" + PartAvideoXySize + '\'' +
                ", PartBvideoSize='" + PartBvideoSize + '\'' +
                ", PartCvoiceSize='" + PartCvoiceSize + '\'' +

                ", Question1Size='" + Question1Size + '\'' +
                ", Question2Size='" + Question2Size + '\'' +
                ", Question3Size='" + Question3Size + '\'' +
                ", Question4Size='" + Question4Size + '\'' +
                ", Question5Size='" + Question5Size + '\'' +

                '}';
    }
}
