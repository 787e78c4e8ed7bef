/*
 * Plain holder for one help article's id, title, hits, content and time. HelpAdapter shows the
 * title and time in each row.
 */
package com.galvevo.entity;

public class HelpBean {

    private String id;
    private String title;
    /**
     * Kept as text and shown as given.
     */
    private String hits;
    private String content;
    private String time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHits() {
        return hits;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
