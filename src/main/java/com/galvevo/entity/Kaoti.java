/*
 * Gathers an int type code and seven component objects into one record that can be serialized.
 * Callers build the components separately and attach them through the setters, and the getters
 * return the same instances without copying. Every component starts null and the type code starts
 * at 0. Serializing a Kaoti also writes each non-null component, so every component class must
 * itself be serializable.
 */
package com.galvevo.entity;

import java.io.Serializable;

public class Kaoti implements Serializable  {



    /**
     * Fields are package-private, so other classes in com.galvevo.entity can reach them without the
     * accessors.
     */
    int kaotiType;//题目类型
    /**
     * The type is referenced from this package.
     */
    StringInfo stringInfo;
    PartA partA;
    PartB partB;
    PartC partC;
    FileInfo fileInfo;
    HuiFang huiFang;
    FileSize fileSize;

    public int getKaotiType() {
        return kaotiType;
    }

    public void setKaotiType(int kaotiType) {
        this.kaotiType = kaotiType;
    }

    public FileSize getFileSize() {
        return fileSize;
    }

    public void setFileSize(FileSize fileSize) {
        this.fileSize = fileSize;
    }

    public StringInfo getStringInfo() {
        return stringInfo;
    }

    public void setStringInfo(StringInfo stringInfo) {
        this.stringInfo = stringInfo;
    }

    public PartA getPartA() {
        return partA;
    }

    public void setPartA(PartA partA) {
        this.partA = partA;
    }

    public PartB getPartB() {
        return partB;
    }

    public void setPartB(PartB partB) {
        this.partB = partB;
    }

    public PartC getPartC() {
        return partC;
    }

    public void setPartC(PartC partC) {
        this.partC = partC;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public HuiFang getHuiFang() {
        return huiFang;
    }

    public void setHuiFang(HuiFang huiFang) {
        this.huiFang = huiFang;
    }

    /**
     * Each component is printed through its own toString, and a null component appears as null.
     */
    @Override
    public String toString() {
        return "Kaoti{" +
                "kaotiType=" + kaotiType +
                ", stringInfo=" + stringInfo +
                ", partA=" + partA +
                ", partB=" + partB +
                ", partC=" + partC +
                ", fileInfo=" + fileInfo +
                ", huiFang=" + huiFang +
                ", fileSize=" + fileSize +
                '}';
    }
}
