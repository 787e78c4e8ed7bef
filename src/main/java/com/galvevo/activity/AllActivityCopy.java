package com.galvevo.activity;

/**
 * 套题回放：TestActivityCopy 的列表，pageName 为类名 "AllActivityCopy"，试卷打开 PlayPreviousActivity
 */
public class AllActivityCopy extends TestActivityCopy {
}
