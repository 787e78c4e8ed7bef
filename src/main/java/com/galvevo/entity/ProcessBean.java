/*
 * Describes one step of a flow through mutable fields read and written by plain accessors. It
 * covers a title and content, a wait time, audio and video sources, a hidden flag, a microphone
 * flag and a file name. Unlike the other classes in this package, it does not implement
 * Serializable. Numeric and boolean fields start at 0 and false, and strings start null.
 */
package com.galvevo.entity;

public class ProcessBean {
    private String title;//题目
    private String content;//内容
    /**
     * Stored as an int, while afterWaitTime is stored as a string, so callers must convert between
     * the two when they compare them.
     */
    private int waitTime;//准备时间
    private String mp3Url;//A部分音频
    private int mp3ReplayTime;//A部分准备和回放时间
    private boolean mp4IsHidden;//A部分是否隐藏问题
    private String mp4Url;//B,C部分视频
    private String afterWaitTime;//B,C部分准备时间
    private boolean openMic;//ABC,部分是否开启麦克风录音
    private String micFileName;//接受ABC部分录音问题答案

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public String getMp3Url() {
        return mp3Url;
    }

    public void setMp3Url(String mp3Url) {
        this.mp3Url = mp3Url;
    }

    public int getMp3ReplayTime() {
        return mp3ReplayTime;
    }

    public void setMp3ReplayTime(int mp3ReplayTime) {
        this.mp3ReplayTime = mp3ReplayTime;
    }

    public String getMp4Url() {
        return mp4Url;
    }

    public void setMp4Url(String mp4Url) {
        this.mp4Url = mp4Url;
    }

    /**
     * The getter keeps the boolean is prefix in front of a field that already starts with mp4Is.
     */
    public boolean isMp4IsHidden() {
        return mp4IsHidden;
    }

    public void setMp4IsHidden(boolean mp4IsHidden) {
        this.mp4IsHidden = mp4IsHidden;
    }

    public String getAfterWaitTime() {
        return afterWaitTime;
    }

    public void setAfterWaitTime(String afterWaitTime) {
        this.afterWaitTime = afterWaitTime;
    }

    public boolean isOpenMic() {
        return openMic;
    }

    public void setOpenMic(boolean openMic) {
        this.openMic = openMic;
    }

    public String getMicFileName() {
        return micFileName;
    }

    public void setMicFileName(String micFileName) {
        this.micFileName = micFileName;
    }
}
