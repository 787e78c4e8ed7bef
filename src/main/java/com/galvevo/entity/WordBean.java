/*
 * Plain holder for a word, its phon and its detail, all as strings.
 */
package com.galvevo.entity;

public class WordBean {

    private String word;
    /**
     * SearchAdapter shows word and detail only, so this field does not appear in its rows.
     */
    private String phon;
    private String detail;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getPhon() {
        return phon;
    }

    public void setPhon(String phon) {
        this.phon = phon;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
