/*
 * Wraps one string for Part A that can be serialized, set either through the constructor or the
 * setter and null by default.
 */
package com.galvevo.entity;

import java.io.Serializable;

public class PartA implements Serializable {

    private String PartAtext;

    public PartA() {
    }

    public PartA(String partAtext) {
        PartAtext = partAtext;
    }

    public void setPartAtext(String PartAtext){
        this.PartAtext = PartAtext;
    }
    public String getPartAtext(){
        return this.PartAtext;
    }

    @Override
    public String toString() {
        return "PartA{" +
                "PartAtext='" + PartAtext + '\'' +
                '}';
    }
}
