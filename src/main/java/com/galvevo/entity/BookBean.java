/*
 * Plain holder for a book's image, name and word count.
 */
package com.galvevo.entity;

public class BookBean {

    /**
     * Stored as an int, unlike the String image fields of the other entities.
     */
    private int image;
    private String bookName;
    /**
     * The word count is text, so any arithmetic on it needs parsing.
     */
    private String bookWordCount;

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookWordCount() {
        return bookWordCount;
    }

    public void setBookWordCount(String bookWordCount) {
        this.bookWordCount = bookWordCount;
    }
}
