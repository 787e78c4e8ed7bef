/*
 * Plain holder of three public string fields, with no accessors or checks.
 */
package com.galvevo.entity;

public class CateogoryId {
    public String id;
    public String title;
    public String pid;
}
